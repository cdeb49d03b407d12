package kmi.utilities;
import java.io.OutputStream;
import java.util.StringTokenizer;
import javax.swing.JFrame;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;

public class Q8TestFrame  extends JFrame {
	/**
	 * Holds "NA" until setRange confirms or sets a range.
	 */
	static String _currentRange = "NA";
	public static ConfigFile _cfg = null;
	
	/**
	 * Worker that sends commands to a unit's WS and LBB channels and collects the responses
	 */
	class CommandWorkerThread extends Thread {
		String _sn;
		int _uix;
		long _shortTimeout;
		
		Parameters _response;
		boolean _wantResponse;
		boolean _result;
		String _localerror;
		
		void doWSCommand(String command) {
			if (Q8BTestUnit.tooManyErrors(_uix))
				return;
			// Up to 5 attempts. Each ends in a break on success or when countThisAsAnError signals
			// the unit has used up its error budget.
			for (int cyc = 0; cyc < 5; ++cyc) {
				try {
					int ch = -1;
					if (Q8BTestUnit.getWSSocket(_uix) == null) {
						SimpleSocket s = new SimpleSocket(Q8BTestUnit.getEth1(_uix), 18821);
						if (s == null) {
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							for (int i = 0; i < 600; ++i)
								Misc.sleep(100);
							continue;
						}
						Q8BTestUnit.setWSSocket(_uix, s);
					}
					
					if (!Q8BTestUnit.getWSSocket(_uix).isConnected())
						Q8BTestUnit.getWSSocket(_uix).connect();
					
					// discard anything still pending on the input
					while (Q8BTestUnit.getWSSocket(_uix).getInputStream().available() > 0) {
						ch = Q8BTestUnit.getWSSocket(_uix).getInputStream().read();
						if (ch == -1)
							break;
					}
					
					OutputStream os = Q8BTestUnit.getWSSocket(_uix).getOutputStream();
					String send = command + "\r";
					os.write(send.getBytes());
					os.flush();
					
					Misc.sleep(200);
					// REBOOT gets no echo or PASS check, since the unit goes down. It is reported
					// as success right after sending.
					if (command.equalsIgnoreCase("REBOOT")) {
						_localerror = null;
						break;
					}
					
					long timeout = System.currentTimeMillis() + _shortTimeout;
					String resp = getLineWS(Q8BTestUnit.getWSSocket(_uix), timeout);
					if (resp != null) {
						System.out.println("WS Command " + command);
						// The first line back must start with the upper-cased command. Otherwise
						// the socket is dropped, WS660 is restarted and the attempt is repeated.
						if (!resp.startsWith(command.toUpperCase())) {
							_localerror = "No echo of WS command " + command;
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							System.err.println("Retry: " + _localerror);
							
							Misc.sleep(1000);
							if (Q8BTestUnit.getWSSocket(_uix) != null) {
								Q8BTestUnit.getWSSocket(_uix).disconnect();
								Misc.sleep(2000);
								Q8BTestUnit.setWSSocket(_uix, null);
							}
							restartWS660();
							continue;
						}
						String echo = resp;
						timeout = System.currentTimeMillis() + _shortTimeout;
						while (true) {
							resp = getLineWS(Q8BTestUnit.getWSSocket(_uix), timeout);
							System.out.println("resp: " + resp);
							if (resp == null) {
								break;
							}
							
							// Only a newline after the first character truncates the line. A line
							// that begins with '\n' (nl == 0) is kept whole.
							int nl = resp.indexOf('\n');
							if (nl > 0)
								resp = resp.substring(0,nl);
							
							// PASS ends the exchange. If a response was wanted, PASS without any
							// name=value line before it still counts as an error.
							if (resp.startsWith("PASS")) {
								if (_wantResponse && _response == null)
									_localerror = "FAIL: No response";
								else
									_localerror = null;
								break;
							}
							else if (resp.startsWith("FAIL")) {
								System.out.println("Echo on fail: " + echo);
								_localerror = resp;
								break;
							}
							
							// When no response is wanted, the first line that is neither PASS nor
							// FAIL ends the read and leaves _localerror unchanged.
							if (!_wantResponse)
								break;
							
							if (_response == null)
								_response = new Parameters();
							// Each data line must split into exactly two tokens around '='.
							// StringTokenizer drops empty tokens, so "A=" gives one token and
							// "A=B=C" gives three, and both end the exchange as a FAIL.
							StringTokenizer strtok = new StringTokenizer(resp, "=");
							if (strtok.countTokens() != 2) {
								System.out.println("Odd response: " + resp);
								_localerror = "FAIL: " + resp;
								break;
							}
							else {
								String pn = strtok.nextToken();
								String pv = strtok.nextToken();
								_response.setValue(pn, pv);
								continue;
							}
						}
						
						// Retries only when a response was wanted and no name=value line was
						// collected. The wait is 600 x 100 ms = 60 s before the next attempt.
						if (_localerror != null && _wantResponse && _response == null) {
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							for (int i = 0; i < 600; ++i)
								Misc.sleep(100);
							continue;
						}
						break;
					}
					
					// Reached only when no echo line arrived within _shortTimeout.
					_localerror = "No response to WS command " + command;
					if (Q8BTestUnit.countThisAsAnError(_uix))
						break;
					
					System.err.println("Retry: " + _localerror);
					
					Misc.sleep(1000);
					if (Q8BTestUnit.getWSSocket(_uix) != null) {
						Q8BTestUnit.getWSSocket(_uix).disconnect();
						Misc.sleep(2000);
						Q8BTestUnit.setWSSocket(_uix, null);
					}
					restartWS660();
				} catch (Exception e1) {
					System.err.println("IO e2: " + e1.toString());
					_localerror = _sn + ": WS connection cannot be made";
					if (!Q8BTestUnit.countThisAsAnError(_uix)) {
						if (Q8BTestUnit.getWSSocket(_uix) != null) {
							Q8BTestUnit.getWSSocket(_uix).disconnect();
							Misc.sleep(2000);
							Q8BTestUnit.setWSSocket(_uix, null);
						}
						restartWS660();
					}
				}
			}
			if (_localerror != null) {
				System.out.println("* WS Error " + _localerror);
				_result = false;
			}
			else {
				_result = true;
			}
		}
		
		void doLBBCommand(String command, int cycles) {
			// Waits are counted in 100 ms steps: 600 gives 60 s, and 20 for LBBSN gives 2 s.
			int waitCycles = 600;
			if (command.equals("LBBSN"))
				waitCycles = 20;
			if (Q8BTestUnit.tooManyErrors(_uix))
				return;
			for (int cyc = 0; cyc < cycles; ++cyc) {
				try {
					int ch = -1;
					if (Q8BTestUnit.getLBBSocket(_uix) == null) {
						DataConnection s;
						// LBBViaSerial switches the LBB channel from TCP port 18801 on eth1 to the
						// unit's comm port at 115200 baud, "8N1N".
						if (_cfg.getBoolean("LBBViaSerial", false))
							s = new SimpleSerialPort(Q8BTestUnit.getCommPort(_uix), 
									115200, "8N1N");
						else
							s = new SimpleSocket(Q8BTestUnit.getEth1(_uix), 18801);
						if (s == null) {
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							
							for (int i = 0; i < waitCycles; ++i)
								Misc.sleep(100);
							continue;
						}
						Q8BTestUnit.setLBBSocket(_uix, s);
					}
					
					if (!Q8BTestUnit.getLBBSocket(_uix).isConnected())
						Q8BTestUnit.getLBBSocket(_uix).connect();
					
					// discard anything still pending on the input
					while (Q8BTestUnit.getLBBSocket(_uix).getInputStream().available() > 0) {
						ch = Q8BTestUnit.getLBBSocket(_uix).getInputStream().read();
						if (ch == -1)
							break;
					}
					
					OutputStream os = Q8BTestUnit.getLBBSocket(_uix).getOutputStream();
					// The command and its CR are written separately here, while the WS path sends
					// them as one string.
					os.write(command.getBytes());
					os.write("\r".getBytes());
					os.flush();
					
					Misc.sleep(200);
					
					long timeout = System.currentTimeMillis() + _shortTimeout;
					String resp = getLineLBB(Q8BTestUnit.getLBBSocket(_uix), timeout);
					if (resp != null) {
						System.out.println("LBB Command " + command);
						if (!resp.startsWith(command.toUpperCase())) {
							_localerror = "No echo of LBB command " + command;
							System.err.println("Retry: " + _localerror);
							
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							
							if (Q8BTestUnit.getLBBSocket(_uix) != null) {
								Q8BTestUnit.getLBBSocket(_uix).disconnect();
								// switch the unit's USB power back on and keep it awake
								SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(_uix) + " -pw PASSWORD \"usbpwr on\"", true);
								SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(_uix) + " -pw PASSWORD \"echo '604800\n' > /tmp/stayon", true);
								Misc.sleep(4000);
								Q8BTestUnit.setLBBSocket(_uix, null);
							}
							continue;
						}
						String echo = resp;
						timeout = System.currentTimeMillis() + _shortTimeout;
						while (true) {
							resp = getLineLBB(Q8BTestUnit.getLBBSocket(_uix), timeout);
							System.out.println("resp: " + resp);
							if (resp == null) {
								break;
							}
							
							int nl = resp.indexOf('\n');
							if (nl > 0)
								resp = resp.substring(0,nl);
							
							if (resp.startsWith("PASS")) {
								if (_wantResponse && _response == null)
									_localerror = "FAIL: No response";
								else
									_localerror = null;
								break;
							}
							else if (resp.startsWith("FAIL")) {
								System.out.println("Echo on fail: " + echo);
								_localerror = resp;
								break;
							}
							
							if (!_wantResponse)
								break;
							
							if (_response == null)
								_response = new Parameters();
							StringTokenizer strtok = new StringTokenizer(resp, "=");
							if (strtok.countTokens() != 2) {
								System.out.println("Odd response: " + resp);
								_localerror = "FAIL: " + resp;
								break;
							}
							else {
								String pn = strtok.nextToken();
								String pv = strtok.nextToken();
								_response.setValue(pn, pv);
								continue;
							}
						}
						
						if (_localerror != null && _wantResponse && _response == null) {
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							
							// With a single cycle there is no later attempt, so the wait is
							// skipped.
							if (cycles == 1)
								;
							else
								for (int i = 0; i < waitCycles; ++i)
									Misc.sleep(100);
							continue;
						}
						break;
					}
					
					_localerror = "No response to LBB command " + command;
					System.err.println("Retry: " + _localerror);
					if (Q8BTestUnit.countThisAsAnError(_uix))
						break;
					
					Misc.sleep(1000);
					if (Q8BTestUnit.getLBBSocket(_uix) != null) {
						Q8BTestUnit.getLBBSocket(_uix).disconnect();
						SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(_uix) + " -pw PASSWORD \"usbpwr on\"", true);
						SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(_uix) + " -pw PASSWORD \"echo '604800\n' > /tmp/stayon", true);
						Misc.sleep(4000);
						Q8BTestUnit.setLBBSocket(_uix, null);
					}
				} catch (Exception e2) {
					System.err.println("IO e1: " + e2.toString());
					_localerror = _sn + ": LBB connection cannot be made";
					// Recovery runs only when retries remain and a socket exists. plink failures
					// are caught so the socket is still cleared afterwards.
					if (!Q8BTestUnit.countThisAsAnError(_uix) && Q8BTestUnit.getLBBSocket(_uix) != null) {
						Q8BTestUnit.getLBBSocket(_uix).disconnect();
						try {
							SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(_uix) + " -pw PASSWORD \"usbpwr on\"", true);
							SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(_uix) + " -pw PASSWORD \"echo '604800\n' > /tmp/stayon", true);
						} catch (Exception e3) {
							System.err.println("USBPWR e2: " + e3.toString());
						}
						Misc.sleep(4000);
						Q8BTestUnit.setLBBSocket(_uix, null);
					}
				}
			}
			if (_localerror != null) {
				System.out.println("* LBB Error " + _localerror);
				_result = false;
			}
			else {
				_result = true;
			}
		}
		
		void message(String msg) {
			System.out.println(msg);
		}
		
		/**
		 * True only when every tested channel reports the same known range as range, matched
		 * case-insensitively. A missing CHANNELn stops the scan with what was found so far, so
		 * CHANNEL1=LOW8 with no CHANNEL2 gives "Low8". A mix such as HIGH1 then LOW8 gives
		 * "Unknown".
		 */
		boolean rangeVerify(String range) {
			Parameters checkRange = runWSRequest("CHECKRANGE");
			if (checkRange == null) {
				message("Cannot request range");
				return false;
			}
			
			String reportedRange = "Unknown";
			int chan2test = resModeChannels(_cfg.getInt("ChannelCount", 6));
			for (int i = 0; i < chan2test; ++i) {
				String modeChan = checkRange.getValue("CHANNEL" + (i+1));
				if (modeChan == null)
					break;
				else if (modeChan.equalsIgnoreCase("HIGH1")) {
					if (i == 0)
						reportedRange = "High1";
					else if (!reportedRange.equalsIgnoreCase("High1")) {
						reportedRange = "Unknown";
						break;
					}
				}
				else if (modeChan.equalsIgnoreCase("HIGH8")) {
					if (i == 0)
						reportedRange = "High8";
					else if (!reportedRange.equalsIgnoreCase("High8")) {
						reportedRange = "Unknown";
						break;
					}
				}
				else if (modeChan.equalsIgnoreCase("LOW8")) {
					if (i == 0)
						reportedRange = "Low8";
					else if (!reportedRange.equalsIgnoreCase("Low8")) {
						reportedRange = "Unknown";
						break;
					}
				}
				else if (modeChan.equalsIgnoreCase("LOW64")) {
					if (i == 0)
						reportedRange = "Low64";
					else if (!reportedRange.equalsIgnoreCase("Low64")) {
						reportedRange = "Unknown";
						break;
					}
				}
				else if (modeChan.equalsIgnoreCase("LOW128")) {
					if (i == 0)
						reportedRange = "Low128";
					else if (!reportedRange.equalsIgnoreCase("Low128")) {
						reportedRange = "Unknown";
						break;
					}
				}
				else {
					reportedRange = "Unknown";
					break;
				}
			}
			
			if (reportedRange.equalsIgnoreCase(range))
				return true;
			return false;
		}
		
		/**
		 * atTop marks the outermost call. Only it retries, with up to 3 nested calls where atTop
		 * is false, and only it bumps _feBootCount. A nested call first runs rangeVerify, so it
		 * returns at once if the range has settled.
		 */
		boolean setRange(String range, boolean atTop) {
			if (rangeVerify(range)) {
				_currentRange = range;
				return true;
			}
			
			String rangeCommand = null;
			if (range.equalsIgnoreCase("High1"))
				rangeCommand = "RANGE,HIGH1,HIGH1";
			if (range.equalsIgnoreCase("High8"))
				rangeCommand = "RANGE,HIGH8,HIGH8";
			if (range.equalsIgnoreCase("Low8"))
				rangeCommand = "RANGE,LOW8,LOW8";
			if (range.equalsIgnoreCase("Low64"))
				rangeCommand = "RANGE,LOW64,LOW64";
			if (range.equalsIgnoreCase("Low128"))
				rangeCommand = "RANGE,LOW128,LOW128";
			
			if (!runWSCommand(rangeCommand)) {
				message("Cannot command " + range + " range");
				return false;
			}

			statusMsg("Waiting for command to accept");
			Misc.sleep(2000);
			
			if (!runWSCommand("APPLYCHANGES")) {
				message("Cannot apply changes");
				return false;
			}
			
			// The unit restarts after APPLYCHANGES, so the old WS socket is dropped and a new one
			// is made after the wait.
			if (Q8BTestUnit.getWSSocket(_uix) != null) {
				Q8BTestUnit.getWSSocket(_uix).disconnect();
				Q8BTestUnit.setWSSocket(_uix, null);
			}

			// 180 s countdown in 2 s steps, which gives 90 status updates.
			int waitDown = 180;
			while (waitDown > 0) {
				statusMsg("Waiting for restart: " + waitDown + "s");
				Misc.sleep(2000);
				waitDown -= 2;
			}
			
			Q8BTestUnit.setWSSocket(_uix, new SimpleSocket(Q8BTestUnit.getEth1(_uix), 18821));
			// Up to 10 connect attempts, 1 s apart after each failure.
			for (int cyc = 0; cyc < 10; ++cyc) {
				try {
					if (Q8BTestUnit.getWSSocket(_uix).isConnected())
						continue;
					System.out.println("Try connect");
					Q8BTestUnit.getWSSocket(_uix).connect();
					System.out.println("Connected");
					break;
				} catch (Exception e) {
					Misc.sleep(1000);
				}
			}
			if (Q8BTestUnit.getWSSocket(_uix).isConnected()) {
				// TIMEQUAL is polled up to 10 times, 1 s apart. The first reply carrying a
				// TIMEQUAL value is taken as the unit being ready for the range check.
				for (int timeout = 0; timeout < 10; ++timeout) {
					Parameters timeEqual = runWSRequest("TIMEQUAL");
					if (timeEqual != null) {
						String modeChan = timeEqual.getValue("TIMEQUAL");
						if (modeChan != null) {
							if (!rangeVerify(range)) {
								if (atTop) {
									for (int retry = 0; retry < 3; ++retry) {
										if (setRange(range, false)) {
											if (atTop)
												Q8BTestUnit.getUnit(_uix)._feBootCount += 1;
											_currentRange = range;
											return true;
										}
									}
									message("Range change to " + range + " failed after multiple retries");
									return false;
								}
								return false;
							}
							
							if (atTop)
								Q8BTestUnit.getUnit(_uix)._feBootCount += 1;
							statusMsg(range + " range set");
							_currentRange = range;
							return true;
						}
					}
					Misc.sleep(1000);
				}
				message("Cannot re-establish WS socket");
				return false;
			}
			else {
				message("Cannot reconnect WS socket");
				return false;
			}
		}
		
		/**
		 * range is "ON" or "OFF" and is compared case-insensitively with the HIGHRES value. If it
		 * already matches, the method returns without any restart.
		 */
		boolean setResMode(String range, boolean atTop) {
			Parameters checkRange = runWSRequest("GETHIGHRES");
			if (checkRange == null) {
				message("Cannot request resolution mode");
				return false;
			}
			
			String reportedRange = "Unknown";
			String modeChan = checkRange.getValue("HIGHRES");
			if (modeChan == null) {
				message("Cannot change high resolution to " + range);
				return false;
			}
			
			String rangeCommand = null;
			if (modeChan.equalsIgnoreCase(range))
				return true;
			
			if (range.equalsIgnoreCase("OFF"))
				rangeCommand = "HIGHRES_OFF";
			if (range.equalsIgnoreCase("ON"))
				rangeCommand = "HIGHRES_ON";
			
			if (!runWSCommand(rangeCommand)) {
				message("Cannot command high resolution to " + range);
				return false;
			}
	
			statusMsg("Waiting for command to accept");
			Misc.sleep(2000);
			
			if (!runWSCommand("APPLYCHANGES")) {
				message("Cannot apply changes");
				return false;
			}
			
			// Counted once APPLYCHANGES succeeds, before the restart wait. A successful top-level
			// call adds one more at the end.
			Q8BTestUnit.getUnit(_uix)._feBootCount += 1;
			
			if (Q8BTestUnit.getWSSocket(_uix) != null) {
				Q8BTestUnit.getWSSocket(_uix).disconnect();
				Q8BTestUnit.setWSSocket(_uix, null);
			}
	
			int waitDown = 180;
			while (waitDown > 0) {
				statusMsg("Waiting for restart: " + waitDown + "s");
				Misc.sleep(2000);
				waitDown -= 2;
			}
			
			Q8BTestUnit.setWSSocket(_uix, new SimpleSocket(Q8BTestUnit.getEth1(_uix), 18821));
			for (int cyc = 0; cyc < 10; ++cyc) {
				try {
					if (Q8BTestUnit.getWSSocket(_uix).isConnected())
						continue;
					System.out.println("Try connect");
					Q8BTestUnit.getWSSocket(_uix).connect();
					System.out.println("Connected");
					break;
				} catch (Exception e) {
					Misc.sleep(1000);
				}
			}
			if (Q8BTestUnit.getWSSocket(_uix).isConnected()) {
				for (int timeout = 0; timeout < 10; ++timeout) {
					Parameters timeEqual = runWSRequest("TIMEQUAL");
					if (timeEqual != null) {
						modeChan = timeEqual.getValue("TIMEQUAL");
						if (modeChan != null) {
							boolean passed = true;

							// After the restart the mode is read again. A failed request, a
							// missing HIGHRES value or a different value all clear passed.
							checkRange = runWSRequest("GETHIGHRES");
							if (checkRange == null) {
								message("Cannot request resolution mode");
								passed = false;
							}
							
							reportedRange = "Unknown";
							modeChan = (checkRange != null) ? checkRange.getValue("HIGHRES") : null;
							if (checkRange != null && modeChan == null) {
								message("Cannot change high resolution to " + range);
								passed = false;
							}
							
							if (modeChan != null && !modeChan.equalsIgnoreCase(range))
								passed = false;
							
							if (!passed) {
								if (atTop) {
									for (int retry = 0; retry < 3; ++retry) {
										if (setResMode(range, false)) {
											if (atTop)
												Q8BTestUnit.getUnit(_uix)._feBootCount += 1;
											return true;
										}
									}
									message("Mode change to " + range + " failed after multiple retries");
									return false;
								}
								return false;
							}
							
							if (atTop)
								Q8BTestUnit.getUnit(_uix)._feBootCount += 1;
							statusMsg("High res set " + range);
							return true;
						}
					}
					Misc.sleep(1000);
				}
				message("Cannot re-establish WS socket");
				return false;
			}
			else {
				message("Cannot reconnect WS socket");
				return false;
			}
		}
	}
}
