package kmi.utilities;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import javax.swing.JFrame;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;

public class Q8TestFrame extends JFrame 
{
	public static ConfigFile _cfg = null;
	
	/**
	 * Cache keyed by absolute data file path, shared by all instances.
	 */
	static Hashtable _fileDetails = new Hashtable();
	
	class BatchTestWorker extends Thread
	{
		void preScanSomeData()
		{
			// 1000 / 100 = 10 ms per sample, which assumes 100 samples per second.
			long millisPerSample = 1000 / 100;
			for(int i = 0;i < Q8BTestUnit.count();i++)
			{
				String sn = Q8BTestUnit.getSN(i);
				String base = _cfg.getValue("Q8Dir","C:\\Q8\\");
				String q8progs = _cfg.getValue("Q8Programs","C:\\Q8\\Programs\\");
				String[] chans;
				if (resModeChannels(_cfg.getInt("ChannelCount", 6)) == 3)
				{
					chans = new String[3];
					chans[0] = "ELZ";
					chans[1] = "ELN";
					chans[2] = "ELE";
				}
				else
				{
					chans = new String[6];
					chans[0] = "ELZ";
					chans[1] = "ELN";
					chans[2] = "ELE";
					chans[3] = "EHZ";
					chans[4] = "EHN";
					chans[5] = "EHE";
				}
				File dataPath = new File(base + "Units" + File.separator + sn + "_1" 
						+ File.separator + "DATA");
				
				if (dataPath != null)
				{
					File[] dataFiles = dataPath.listFiles();
					if (dataFiles != null)
					{									
						String[] files = new String[dataFiles.length];
						int j;
						for(j = 0;j < dataFiles.length;j++)
							files[j] = dataFiles[j].getAbsolutePath();
						// Sort by name
						boolean sorted = true;
						// Bubble sort on the full path, ascending by String.compareTo. It repeats
						// until a pass makes no swap.
						for(sorted = true;sorted;)
						{
							sorted = false;
							for(j = 0;j < dataFiles.length - 1;j++)
							{
								String s1 = files[j];
								String s2 = files[j + 1];
								if (s1.compareTo(s2) > 0)
								{
									files[j] = s2;
									files[j+1] = s1;
									sorted = true;
								}
							}
						}
						
						for(j = 0;j < dataFiles.length;j++)
						{
							String datafile = files[j];
							String tmpfile = base + sn + ".txt";
							// The text output is removed first so an earlier run's output is never
							// parsed as this file's result. This happens for every file in the
							// loop, even ones that are not rescanned.
							if (new File(tmpfile).exists())
								new File(tmpfile).delete();
							
							long newestData = 0;

							long fileSize = new File(datafile).length();
							
							Q8ChamberFileDetails details = 
								(Q8ChamberFileDetails)_fileDetails.get(datafile);
							// A file is rescanned when it has no cache entry, or when its size
							// changed and at least 5 * 60 * 1000 = 300000 ms have passed since it
							// was last checked. A file whose size is unchanged keeps its cached
							// result.
							if (details == null || 
									(details.fileSize() != fileSize && System.currentTimeMillis() -
										details.timeChecked() >= 5 * 60 * 1000L))
							{
							
								// run mseed2ascii to see the last data the Q8 has.
								String[] chamlinks = new String[4];
								chamlinks[0] = q8progs + "mseed2ascii.exe";
								chamlinks[1] = "-o";
								chamlinks[2] = "\"" + tmpfile + "\"";
								chamlinks[3] = "\"" + datafile + "\"";						
								try
								{
									String cmd = chamlinks[0] + " " + chamlinks[1] + " " + 
										chamlinks[2] + " " + chamlinks[3];								
									String toclaunch = 
										System.getProperty("user.home") + 
										File.separatorChar + "toclaunch.bat";
									File f = new File(toclaunch);
									if (f.exists())
										f.delete();
									FileWriter fw = new FileWriter(toclaunch);
									// "start /WAIT" makes the batch file wait for the converter to
									// finish, so the output file is complete before it is read
									// below.
									fw.write("start /WAIT " + cmd);
									fw.close();
									SystemCall.run(toclaunch, true);										
								}	
								catch(Exception ex)
								{
									System.err.println("Prescan fail1: " + ex.toString());
									// On failure nothing is cached for this file, so the next call
									// tries it again.
									return;
								}
								
								String line;
								try
								{
									BufferedReader in = 
										new BufferedReader(new FileReader(tmpfile));
									for(;(line = in.readLine()) != null;)
									{
										if (line.startsWith("TIMESERIES"))
										{
											StringTokenizer st = new StringTokenizer(line);
											if (st.countTokens() >= 7)
											{
												st.nextToken(); // TIMESERIES
												String id = st.nextToken();
												int nSamps = Misc.atoi(st.nextToken()); // # samps
												st.nextToken();
												st.nextToken();
												st.nextToken();
												String lastSamp = st.nextToken();
												
												StringTokenizer idst = new StringTokenizer(id,"_");
												// The third '_' field of the id is the channel code.
												// It is matched without regard to case against the
												// wanted channels.
												if (idst.countTokens() >= 4)
												{
													idst.nextToken();
													idst.nextToken();
													String compText = idst.nextToken();
													idst.nextToken();
													// Check if we want this channel for calcs
													boolean wanted = false;
													for(int chEi = 0;chEi < chans.length;chEi++)
													{
														if (compText.equalsIgnoreCase(chans[chEi]))
														{
															wanted = true;
															break;
														}
													}
													if (wanted)
													{
														// Splitting on '-', 'T' and ':' gives six fields:
														// year, month, day, hour, minute and seconds with a
														// fraction.
														st = new StringTokenizer(lastSamp,"-T:");
														if (st.countTokens() >= 6)
														{
															int year = Misc.atoi(st.nextToken());
															int month = Misc.atoi(st.nextToken());
															int day = Misc.atoi(st.nextToken());
															int hour = Misc.atoi(st.nextToken());
															int min = Misc.atoi(st.nextToken());
															double sec = Misc.atod(st.nextToken());
															// if this stamp is later than the
															// current newestData, update newestData						
															Calendar cal = Calendar.getInstance(
																TimeZone.getTimeZone("GMT"));
															cal.set(Calendar.YEAR, year);
															// Calendar months start at 0, so month 1 is stored
															// as 0.
															cal.set(Calendar.MONTH, month - 1);
															cal.set(Calendar.DAY_OF_MONTH, day);
															cal.set(Calendar.HOUR_OF_DAY, hour);
															cal.set(Calendar.MINUTE, min);
															cal.set(Calendar.SECOND, (int)sec);
															// Keeps the fractional seconds. For example, sec =
															// 12.345 gives (int)12345 % 1000 = 345 ms.
															cal.set(Calendar.MILLISECOND, (int)(sec * 1000) % 1000);
															long stampMillis = cal.getTime().getTime();
															// Adjust stamp for # valid samples
															stampMillis = stampMillis + 
																((nSamps - 1) * millisPerSample);
															if (stampMillis > newestData)
																newestData = stampMillis;															
														}
													}
												}
											}
										}
									}
									in.close();
								}
								catch(IOException e)
								{
									System.err.println("Prescan fail2: " + e.toString());
									return;
								}
								
								// A zero newestData is cached when no wanted channel was found.
								_fileDetails.put(datafile, 
										new Q8ChamberFileDetails(newestData,fileSize,
												System.currentTimeMillis()));
								// Only one data file is rescanned per call: once a file is parsed
								// and cached, the whole prescan returns, so later files and later
								// units wait for the next call.
								return;
							}							
						}
					}
				}
			}
		}		
	}

	class CommandWorkerThread extends Thread
	{
		boolean _done;
		
		String _sn;
		String _cmd;
		int _uix;
		long _shortTimeout;
		Parameters _response;
		Vector _responseVector;
		boolean _wantResponse;
		boolean _result;
		boolean _aborted;
		String _localerror;
		
		CommandWorkerThread(int uix,String sn,String cmd)
		{
			_done = false;
			_shortTimeout = 4000L;
			_sn = sn;
			_uix = uix;
			_cmd = cmd;
			_done = false;
			_response = null;
			_responseVector = null;
			_result = false;
			_aborted = false;
		}
		
		public void interrupt()
		{
			super.interrupt();
			// The flag is set after the thread's interrupt so that running command loops can see
			// the abort.
			_aborted = true;
		}
		
		boolean done()
		{
			return _done;
		}

		String error()
		{
			return _localerror;
		}
		
		Vector runFERequest(String request,long timeout)
		{
			_wantResponse = true;
			_shortTimeout = timeout;
			doFECommand(request);
			return _responseVector;
		}
		
		Parameters runWSRequest(String request)
		{
			_wantResponse = true;
			_shortTimeout = 4000L;
			Q8BTestUnit.currentTest(_uix, request);
			doWSCommand(request);
			Q8BTestUnit.currentTest(_uix, "");
			return _response;
		}
		
		Parameters runWSRequest(String request,long timeout)
		{
			_wantResponse = true;
			_shortTimeout = timeout;
			Q8BTestUnit.currentTest(_uix, request);
			doWSCommand(request);
			Q8BTestUnit.currentTest(_uix, "");
			return _response;
		}
		
		boolean runWSCommand(String command)
		{
			// The do*Command methods read _wantResponse and _shortTimeout from fields, so every
			// run* method must set both first.
			_wantResponse = false;
			_shortTimeout = 4000L;
			Q8BTestUnit.currentTest(_uix, command);
			doWSCommand(command);
			Q8BTestUnit.currentTest(_uix, "");
			return _result;
		}
		
		/**
		 * The idle states are never cycled. Any other I2CBITS or BITSOUT command is toggled
		 * against its idle state _relayCycles times, one second apart, and always ends on the
		 * requested state.
		 */
		void chatterRelays(String s,int connectCount)
		{
			if (s.equals("I2CBITS 0 0 0 0") || s.equals("BITINIT"))
				return;
			
			if (s.startsWith("I2CBITS"))
			{
				for(int i = 0;i < _relayCycles;i++)
				{
					Misc.sleep(1000L);
					_wantResponse = true;
					_shortTimeout = 4000L;
					Q8BTestUnit.currentTest(_uix, 
						"I2CBITS 0 0 0 0");
					doLBBCommand("I2CBITS 0 0 0 0",connectCount);
					Misc.sleep(1000L);
					_wantResponse = true;
					_shortTimeout = 4000L;
					Q8BTestUnit.currentTest(_uix, s);
					doLBBCommand(s,connectCount);
				}
			}
			else if (s.startsWith("BITSOUT"))
			{
				for(int i = 0;i < _relayCycles;i++)
				{
					Misc.sleep(1000L);
					_wantResponse = true;
					_shortTimeout = 4000L;
					Q8BTestUnit.currentTest(_uix, "BITINIT");
					doLBBCommand("BITINIT",connectCount);
					Misc.sleep(1000L);
					_wantResponse = true;
					_shortTimeout = 4000L;
					Q8BTestUnit.currentTest(_uix, s);
					doLBBCommand(s,connectCount);
				}			
			}
		}
		
		/**
		 * Uses 5 for connectCount and then cycles the relays. The Quick variant uses 2, and
		 * runLBBCommandQuick uses 1 with no cycling.
		 */
		Parameters runLBBRequest(String request)
		{
			_wantResponse = true;
			_shortTimeout = 4000L;
			{
				Q8BTestUnit.currentTest(_uix, request);
				doLBBCommand(request,5);
				chatterRelays(request,5);
				Q8BTestUnit.currentTest(_uix, "");
			}
			return _response;
		}

		Parameters runLBBRequestQuick(String request)
		{
			_wantResponse = true;
			_shortTimeout = 4000L;
			{
				Q8BTestUnit.currentTest(_uix, request);
				doLBBCommand(request,2);
				chatterRelays(request,2);
				Q8BTestUnit.currentTest(_uix, "");
			}
			return _response;
		}
		
		boolean runLBBCommand(String request)
		{
			_wantResponse = false;
			_shortTimeout = 4000L;
			{
				Q8BTestUnit.currentTest(_uix, request);
				doLBBCommand(request,5);
				Q8BTestUnit.currentTest(_uix, "");
			}
			return _result;
		}

		boolean runLBBCommandQuick(String request)
		{
			_wantResponse = false;
			_shortTimeout = 4000L;
			{
				Q8BTestUnit.currentTest(_uix, request);
				doLBBCommand(request,1);
				Q8BTestUnit.currentTest(_uix, "");
			}
			return _result;
		}
		
		public String getLineFE(SimpleSocket s,long maxTime)
			throws IOException
		{
			StringBuffer line = new StringBuffer();
			line.setLength(0);
			int loop = 0;
			InputStream in = s.getInputStream();
			if (in == null)
				return null;
			while(System.currentTimeMillis() < maxTime && s.isConnected())
			{
				// A terminator read on the previous pass ends the line here. A '\n' ends it only
				// after some text, because a leading '\n' is skipped below.
				if (loop == '\r' || loop == '\n')
					break;
				if (in.available() > 0)
				{
					loop = in.read();
					if (loop == -1)
						return null;
					// Carriage returns and the '>' prompt are dropped, and so is every byte
					// outside printable ASCII 32..126.
					if (loop == '\r' || loop == '>')
					{
						loop = 0;
						continue;
					}
					if (loop == '\n' && line.length() == 0)
					{
						loop = 0;
						continue;
					}
					if (loop >= 32 && loop <= 126)
						line.append((char)(loop & 0xff));
				}
				else
					Misc.sleep(100L);
			}
			// On timeout or disconnect this returns whatever was collected, possibly an empty
			// string. Null means end of stream or no input stream.
			return line.toString();
		}

		public String getLineWS(SimpleSocket s,long maxTime)
			throws IOException
		{
			StringBuffer line = new StringBuffer();
			line.setLength(0);
			int loop = 0;
			InputStream i = s.getInputStream();
			if (i == null)
				return null;
			while(System.currentTimeMillis() < maxTime && s.isConnected())
			{
				if (loop == '\r' || loop == '\n')
					break;
				if (i.available() > 0)
				{
					loop = i.read();
					if (loop == -1)
						return null;
					// Unlike the FE and LBB readers, here '\n' is dropped and '\r' ends the line.
					if (loop == '\n' || loop == '>')
					{
						loop = 0;
						continue;
					}
					if (loop == '\r' && line.length() == 0)
					{
						loop = 0;
						continue;
					}
					if (loop >= 32 && loop <= 126)
						line.append((char)(loop & 0xff));
				}
				else
					Misc.sleep(100L);
			}
			return line.toString();
		}

		public String getLineLBB(DataConnection s,long maxTime)
			throws IOException
		{
			StringBuffer line = new StringBuffer();
			line.setLength(0);
			int loop = 0;
			InputStream i = s.getInputStream();
			if (i == null)
				return null;
			while(System.currentTimeMillis() < maxTime && s.isConnected())
			{
				if (loop == '\r' || loop == '\n')
					break;
				if (i.available() > 0)
				{
					loop = i.read();
					if (loop == -1)
						return null;
					if (loop == '\r' || loop == '>')
					{
						loop = 0;
						continue;
					}
					if (loop == '\n' && line.length() == 0)
					{
						loop = 0;
						continue;
					}
					if (loop >= 32 && loop <= 126)
						line.append((char)(loop & 0xff));
				}
				else
					Misc.sleep(100L);
			}
			return line.toString();
		}

		void restartWS660()
		{
			try
			{
				SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(_uix) + " -pw PASSWORD_PLACEHOLDER \"killall -9 ws660\"",true);
				countdown("ws660",20);
			}
			catch(Exception e)
			{
				System.err.println("killall ws660: " + e.toString());
			}
		}
		
		void doFECommand(String cmd)
		{
			_localerror = null;
			// Returns with _localerror null and leaves _result at its previous value.
			if (Q8BTestUnit.tooManyErrors(_uix))
				return;
			// Up to 5 attempts. A failed attempt drops the socket so the next attempt reopens it.
			for(int rloop = 0;rloop < 5;rloop++)
			{		
				try
				{
					int count = -1;
					String line = null;
					// Open the socket
					if (Q8BTestUnit.getFESocket(_uix) == null)
					{
						SimpleSocket s = new SimpleSocket(
								Q8BTestUnit.getEth1(_uix), 18811);
						if (s == null)
						{
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							// 600 sleeps of 100 ms wait 60 s before the next attempt.
							for(int i = 0;i < 600;i++)
								Misc.sleep(100L);
							continue;
						}
						Q8BTestUnit.setFESocket(_uix, s);
					}
					if (!Q8BTestUnit.getFESocket(_uix).isConnected())
					{
						Q8BTestUnit.getFESocket(_uix).connect();
						// Waits 2 s after connecting before any bytes are read or sent.
						Misc.sleep(2000L);
					}
					// Eat up anything that's there
					while(Q8BTestUnit.getFESocket(_uix).getInputStream().available() > 0)
						if (Q8BTestUnit.getFESocket(_uix).getInputStream().read() == -1)
							break;
					// Send the command
					OutputStream o = Q8BTestUnit.getFESocket(_uix).getOutputStream();
					// The FE side takes '\r' as the command terminator.
					o.write((cmd + '\r').getBytes());
					o.flush();
					Misc.sleep(200L);
					// Get the response
					_responseVector = new Vector();
					long maxTime = System.currentTimeMillis() + _shortTimeout;
					line = getLineFE(Q8BTestUnit.getFESocket(_uix),maxTime);
					// First line must be echo of the cmd
					if (line != null)
					{				
						System.out.println("FE Command " + cmd);
						// The first line must echo the command in upper case. Otherwise the socket
						// is dropped and the command retried.
						if (line.startsWith(cmd.toUpperCase()))
						{
							String echo = line;
							// Read the other lines
							maxTime = System.currentTimeMillis() + _shortTimeout;
							while(true)
							{
								line = getLineFE(Q8BTestUnit.getFESocket(_uix),maxTime);
								// An empty line or a timeout ends the response.
								if (line == null || line.length() < 1)
									break;
								if (line.length() > 0)
									System.out.println("resp: *" + line + "*");
								int idx = line.indexOf('\n');
								if (idx > 0)
									line = line.substring(0,idx);
								if (line.startsWith("[OK"))
								{
									if (_wantResponse && _responseVector == null)
										_localerror = "FAIL: No response";
									else if (!_wantResponse)
										_localerror = null;
									else
									{
										if (_responseVector == null)
											_responseVector = new Vector();
										_responseVector.add(line.toString());
										continue;
									}
								}
								else if (line.startsWith("FAIL"))
								{
									System.out.println("Echo on fail: " + echo);
									_localerror = line;
								}
								else if (_wantResponse)
								{
									if (_responseVector == null)
										_responseVector = new Vector();
									_responseVector.add(line.toString());
									continue;
								}
								break;
							}
							if (_localerror == null || !_wantResponse || 
								_responseVector != null)
								break;
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							for(int i = 0;i < 600;i++)
								Misc.sleep(100L);
						}
						else
						{
							_localerror = "No echo of FE command " + cmd;
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							System.err.println("Retry: " + _localerror);
							Misc.sleep(1000L);
							if (Q8BTestUnit.getFESocket(_uix) != null)
							{
								Q8BTestUnit.getFESocket(_uix).disconnect();
								Misc.sleep(2000L);
								Q8BTestUnit.setFESocket(_uix, null);
							}
						}
					}
					else
					{
						_localerror = "No response to FE command " + cmd;
						if (Q8BTestUnit.countThisAsAnError(_uix))
							break;
						System.err.println("Retry: " + _localerror);
						Misc.sleep(1000L);
						if (Q8BTestUnit.getFESocket(_uix) != null)
						{
							Q8BTestUnit.getFESocket(_uix).disconnect();
							Misc.sleep(2000L);
							Q8BTestUnit.setFESocket(_uix, null);
						}						
					}
				}
				catch(Exception e)
				{
					System.err.println("IO e8: " + e.toString());
					_localerror = _sn + ": FE connection cannot be made";
					if (!Q8BTestUnit.countThisAsAnError(_uix))
					{
						if (Q8BTestUnit.getFESocket(_uix) != null)
						{
							Q8BTestUnit.getFESocket(_uix).disconnect();
							Misc.sleep(2000L);
							Q8BTestUnit.setFESocket(_uix, null);
						}
					}
				}
			}
			// Success means only that no error text remains after the attempts.
			if (_localerror != null)
				_result = false;
			else
				_result = true;
		}
	}
}
