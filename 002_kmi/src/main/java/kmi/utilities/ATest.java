/*
 * Registers bench tests for a multi-channel digitiser, each with a checkbox and a status field,
 * and runs them one per call by mnemonic against the unit selected in the shared Q8BenchFrame.
 * init must run before any ATest is built, because the constructor appends itself to the static
 * list. The index-based accessors, estimate and runTest all read that list. runTest drives the
 * unit through LBB and WS commands, waits with countdown, then fetches the recorded samples with
 * getData, which extracts mseed files to text and rebuilds per-channel DataSets. Most tests write
 * their figures into the result ConfigFile, log each failed check through log, and return false
 * when a check fails or a command cannot run.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;

/**
 * One registered test: its mnemonic, description, GUI widgets and last mode. Instances are reached
 * only through the static methods, by their position in _tests, which is the order in which they
 * were constructed.
 */
class ATest
{
	/**
	 * Counts constructor calls since the last init. It agrees with _tests.size() because both
	 * change only in init and in the constructor.
	 */
	static int _count;
	/**
	 * Registry of every ATest in construction order. The index i taken by the static accessors is
	 * a position in this Vector.
	 */
	static Vector _tests;
	/**
	 * Shared frame used for status messages, the selected unit and LBB, the WS socket and the
	 * channel-7 weight.
	 */
	static Q8BenchFrame _stf;
	/**
	 * Path of the result log. It stays null until setLog is called, and while it is null log()
	 * writes nothing.
	 */
	static String _logfile;

	String _mnemonic;
	String _description;
	/**
	 * Checkbox shown for this test. It starts selected, and enabled(i) reads it, which also
	 * decides whether estimate counts the test.
	 */
	JCheckBox _checkbox;
	/**
	 * Status field, starting as NA and overwritten through setState.
	 */
	JTextField _state;
	/**
	 * Returned by needPecos. The constructor always overwrites the true default with its argument.
	 */
	boolean _needsPecos = true;
	
	/**
	 * Last mode passed to setState, 0 until then. getMode returns it, or -1 for an index past the
	 * end.
	 */
	int _mode;
	
	/**
	 * Resets the shared registry and log path and remembers the frame. Calling it again drops
	 * every test built before. Until it has run, _tests is null and the constructor would throw,
	 * so it must be called first.
	 */
	public static void init(Q8BenchFrame stf)
	{
		_count = 0;
		_tests = new Vector();
		_stf = stf;
		_logfile = null;
	}

	/**
	 * Builds a test and appends it to _tests, so its index equals the number of tests built since
	 * init. The checkbox starts ticked, so a new test is enabled by default.
	 */
	ATest(String mnemonic, String description, boolean needsPecos)
	{
		_mode = 0;
		_tests.add(this);
		_mnemonic = mnemonic;
		_description = description;
		_needsPecos = needsPecos;
		_checkbox = new JCheckBox();
		_checkbox.setSelected(true);
		_state = new JTextField("NA");
		_count++;
	}
	
	static int count()
	{
		return _count;
	}
	
	/**
	 * Each index-based accessor below returns a neutral value (null, false or -1) for an index at
	 * or past the end, so callers can probe past the list without a check. A negative index is not
	 * guarded, and Vector.get throws for it.
	 */
	static JCheckBox getCheck(int i)
	{
		if (i>=_tests.size())
			return null;
		return ((ATest)_tests.get(i))._checkbox;
	}

	static String getDescription(int i)
	{
		if (i>=_tests.size())
			return null;
		return ((ATest)_tests.get(i))._description;
	}

	static boolean needPecos(int i)
	{
		if (i>=_tests.size())
			return false;
		return ((ATest)_tests.get(i))._needsPecos;
	}

	static String getMnemonic(int i)
	{
		if (i>=_tests.size())
			return null;
		return ((ATest)_tests.get(i))._mnemonic;
	}
	
	static void setCheck(int i)
	{
		if (i>=_tests.size())
			return;
		((ATest)_tests.get(i))._checkbox.setSelected(true);
	}

	static void clearCheck(int i)
	{
		if (i>=_tests.size())
			return;
		((ATest)_tests.get(i))._checkbox.setSelected(false);
	}

	static boolean enabled(int i)
	{
		if (i>=_tests.size())
			return false;
		return ((ATest)_tests.get(i))._checkbox.isSelected();
	}
	
	/**
	 * Writes the display text and records the mode together, so getMode matches the last text set
	 * through this method.
	 */
	static void setState(int i, String state, int mode)
	{
		if (i>=_tests.size())
			return;
		((ATest)_tests.get(i))._state.setText(state);
		((ATest)_tests.get(i))._mode = mode;
	}
		
	/**
	 * Appends one line to the log file, opening and closing the file on every call so each entry
	 * is on disk before the next test step. A file that does not exist yet first gets a header:
	 * version, selected LBB serial, channel count and a blank line. An IOException is printed and
	 * the entry is lost; the caller is not told.
	 */
	static void log(String entry)
	{
		if (_logfile == null)
			return;
		try
		{
			BufferedWriter bw;
			// Existence is checked before opening, because FileWriter creates the file. Checking
			// afterwards would always find it present and never write the header.
			boolean exists = (new File(_logfile)).exists();
			// Write a header when the log file is new
			if (!exists)
			{
				bw = new BufferedWriter(new FileWriter(_logfile));
				if (bw == null)
					return;
				bw.write("BENCH TEST "+_stf._version);
				bw.newLine();
				bw.write("Using LBB s/n " + _stf._selectedLBB);
				bw.newLine();
				bw.write("Channels: " + Q8BenchFrame._numChannels);
				bw.newLine();
				bw.newLine();
			}
			else
			{
				// The true flag makes FileWriter append instead of truncating, so earlier entries
				// survive.
				bw = new BufferedWriter(new FileWriter(_logfile,true));
				if (bw == null)
					return;
			}
			bw.write(entry);
			bw.newLine();
			bw.close();
			bw = null;
		}
		catch (IOException e)
		{
			System.out.println("Log: " + e.toString());
		}
	}
	
	/**
	 * Sums the learned duration of every enabled test, read in seconds from the config key
	 * mnemonic plus _Duration, and formats the total as [hh:]mm:ss. A single enabled test with no
	 * stored duration makes the whole estimate unknown, so the learning message is returned
	 * instead of a partial sum. Disabled tests are ignored, even when they have no duration.
	 */
	static String estimate()
	{
		String none = "Test Time unknown. The system will learn as tests run.";
		
		int totalSeconds = 0;
		for (int t = 0; t < count(); t++)
		{
			if (enabled(t))
			{
				String dur = Q8BenchFrame._cfg.getValue(getMnemonic(t)+"_Duration");
				if (dur == null)
					return none;
				totalSeconds += Misc.atoi(dur);
			}
		}
		
		// Example: 3725 seconds gives hh=1, leaving 125; then mm=2, leaving 5 seconds. The text is
		// Test Time approx 01:02:05.
		int hh = totalSeconds/3600;
		totalSeconds -= hh*3600;
		int mm = totalSeconds/60;
		totalSeconds -= mm*60;
		
		String hhs = "";
		// Hours appear only when non-zero, so 65 seconds shows as 01:05. Minutes and seconds are
		// always padded to two digits.
		if (hh > 0)
		{
			hhs = ""+hh;
			if (hhs.length() < 2)
				hhs = "0"+hhs;
			hhs += ":";
		}
		
		String mms = ""+mm;
		if (mms.length() < 2)
			mms = "0"+mms;
		mms += ":";
		
		String sss = ""+totalSeconds;
		if (sss.length() < 2)
			sss = "0"+sss;
		
		return "Test Time approx " + hhs + mms + sss;
	}
	
	static JTextField getState(int i)
	{
		if (i>=_tests.size())
			return null;
		return ((ATest)_tests.get(i))._state;
	}
	
	static int getMode(int i)
	{
		if (i>=_tests.size())
			return -1;
		return ((ATest)_tests.get(i))._mode;
	}
	
	static void setLog(String logfile)
	{
		_logfile = logfile;
	}
	
	static String getLog()
	{
		return _logfile;
	}
	
	/**
	 * Reports a setRange or setResMode failure. With rowOfOne it beeps and shows an error dialog;
	 * otherwise it only writes a log line prefixed setRange, even for setResMode messages. runTest
	 * always passes false, so failures during a test run go only to the log.
	 */
	static void conditionalMessage(String msg, boolean rowOfOne)
	{
		if (rowOfOne)
		{
			Misc.beep();
			GUI.error(msg);
		}
		else
			ATest.log("setRange: " + msg);
	}

	/**
	 * Puts every channel into the requested range (High1, High8, Low8 or Low64, in any case) and
	 * returns true once the WS link answers again. It reads the current range first and returns at
	 * once when the reporting channels already agree with the request, so repeated calls within
	 * one run are cheap. Otherwise it sends the range and APPLYCHANGES, drops the WS socket, waits
	 * 90 seconds, reconnects and polls TIMEQUAL. Every failure returns false after
	 * conditionalMessage.
	 */
	static boolean setRange(String range, boolean rowOfOne)
	{
		// Check existing range
		QTestUnit unit = QTestUnit.getUnit(_stf._selectedUnit);
		// CHECKRANGE is answered with CHANNEL1, CHANNEL2 and so on. A null reply means the request
		// failed and nothing is changed.
		Parameters p = unit.runWSRequest("CHECKRANGE", 4000L);
		if (p == null)
		{
			conditionalMessage("Cannot request range", rowOfOne);
			return false;
		}
		
		// currentRange takes channel 1's range and keeps it only while each later channel reports
		// the same one. Any disagreement or unrecognised value turns it to Unknown and stops the
		// scan. A missing CHANNELn stops the scan but keeps what was found: if only channels 1 and
		// 2 answer, both HIGH1, the range is High1. If channel 1 itself is missing, it stays
		// Unknown and a change is commanded.
		String currentRange = "Unknown";
		for (int chan = 0; chan < Q8BenchFrame._rangeNumChan; chan++)
		{
			String res = p.getValue("CHANNEL"+(chan+1));
			if (res == null)
				break;
			if (res.equalsIgnoreCase("HIGH1"))
			{
				if (chan == 0)
					currentRange = "High1";
				else
				if (!currentRange.equalsIgnoreCase("High1"))
				{
					currentRange = "Unknown";
					break;
				}
			}
			else
			if (res.equalsIgnoreCase("HIGH8"))
			{
				if (chan == 0)
					currentRange = "High8";
				else
				if (!currentRange.equalsIgnoreCase("High8"))
				{
					currentRange = "Unknown";
					break;
				}
			}
			else
			if (res.equalsIgnoreCase("LOW8"))
			{
				if (chan == 0)
					currentRange = "Low8";
				else
				if (!currentRange.equalsIgnoreCase("Low8"))
				{
					currentRange = "Unknown";
					break;
				}
			}
			else
			if (res.equalsIgnoreCase("LOW64"))
			{
				if (chan == 0)
					currentRange = "Low64";
				else
				if (!currentRange.equalsIgnoreCase("Low64"))
				{
					currentRange = "Unknown";
					break;
				}
			}
			else
			{
				currentRange = "Unknown";
				break;
			}
		}
		String command = null;
		// The comparison ignores case, so High1 and HIGH1 match. This early return skips the 90
		// second restart.
		if (currentRange.equalsIgnoreCase(range))
			return true;
		
		// Each mapped command puts the same value in both fields after RANGE. These four names are
		// the only ranges mapped to a command.
		if (range.equalsIgnoreCase("High1"))
			command = "RANGE,HIGH1,HIGH1";
		if (range.equalsIgnoreCase("High8"))
			command = "RANGE,HIGH8,HIGH8";
		if (range.equalsIgnoreCase("Low8"))
			command = "RANGE,LOW8,LOW8";
		if (range.equalsIgnoreCase("Low64"))
			command = "RANGE,LOW64,LOW64";
		
		if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand(command))
		{
			conditionalMessage("Cannot command " + range + " range", rowOfOne);
			return false;
		}
		
		// A 2 second pause lets the unit take the range command before APPLYCHANGES is sent.
		_stf.statusMsg("Waiting for command to accept");
		Misc.sleep(2000);
		if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand("APPLYCHANGES"))
		{
			conditionalMessage("Cannot apply changes", rowOfOne);
			return false;
		}
		
		// The WS socket is closed and cleared before the restart wait; a new SimpleSocket replaces
		// it afterwards.
		if (_stf._wsSocket != null)
		{
			_stf._wsSocket.disconnect();
			_stf._wsSocket = null;
		}
		// Give the system time to restart
		for (int t = 90; t > 0; t -= 2)
		{
			// The loop counts 90, 88 and so on down to 2, sleeping 2 seconds each time, so the
			// status line counts down 90 seconds in 45 steps.
			_stf.statusMsg("Waiting for restart: " + t + " sec");
			Misc.sleep(2000);
		}
		// Now try to reconnect
		_stf._wsSocket = new SimpleSocket(QTestUnit.getUnit(_stf._selectedUnit)._eth1,18821);
		// Makes up to ten connect attempts to port 18821 on the unit's eth1 address, sleeping one
		// second after each failure. If the socket already reports itself connected, the loop runs
		// through without connecting.
		for (int attempts = 0; attempts < 10; attempts++)
		{
			try
			{
				if (!_stf._wsSocket.isConnected())
				{
					System.out.println("Try connect");
					_stf._wsSocket.connect();
					System.out.println("Connected");
					break;
				}
			}
			catch(Exception e)
			{
				Misc.sleep(1000);
			}
		}
		// Being connected is not enough. The unit must also return a TIMEQUAL value to a TIMEQUAL
		// request, tried up to ten times one second apart, before the range counts as set.
		if (_stf._wsSocket.isConnected())
		{
			for (int attempts = 0; attempts < 10; attempts++)
			{
				p = QTestUnit.getUnit(_stf._selectedUnit).runWSRequest("TIMEQUAL", 4000L);
				if (p != null)
				{
					String s = p.getValue("TIMEQUAL");
					if (s != null)
					{
						_stf.statusMsg(range + " range set");
						return true;
					}
				}
				Misc.sleep(1000);
			}
			
			// Could not reconnect WS
			conditionalMessage("Cannot re-establish WS socket", rowOfOne);
			return false;
		}
		else
		{
			conditionalMessage("Cannot reconnect WS socket", rowOfOne);
			return false;
		}
	}

	/**
	 * Follows the same sequence as setRange for the high-resolution setting. GETHIGHRES is read
	 * and its HIGHRES value compared with hrmode, ignoring case; only ON and OFF map to a command,
	 * and a reply without HIGHRES fails at once. After APPLYCHANGES the WS socket is replaced, the
	 * 90 second restart wait runs, and TIMEQUAL must answer before true is returned.
	 */
	static boolean setResMode(String hrmode, boolean rowOfOne)
	{
		// Check existing resolution mode
		QTestUnit unit = QTestUnit.getUnit(_stf._selectedUnit);
		Parameters p = unit.runWSRequest("GETHIGHRES", 4000L);
		if (p == null)
		{
			conditionalMessage("Cannot request resolution mode", rowOfOne);
			return false;
		}
		
		String currentHR = "Unknown";
		String s = p.getValue("HIGHRES");
		if (s == null)
		{
			conditionalMessage("Cannot change high resolution to " + hrmode, rowOfOne);
			return false;
		}
		
		String command = null;
		if (s.equalsIgnoreCase(hrmode))
			return true;
		
		if (hrmode.equalsIgnoreCase("OFF"))
			command = "HIGHRES_OFF";
		if (hrmode.equalsIgnoreCase("ON"))
			command = "HIGHRES_ON";
		
		if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand(command))
		{
			conditionalMessage("Cannot command high resolution to " + hrmode, rowOfOne);
			return false;
		}
		
		_stf.statusMsg("Waiting for command to accept");
		Misc.sleep(2000);
		if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand("APPLYCHANGES"))
		{
			conditionalMessage("Cannot apply changes", rowOfOne);
			return false;
		}
		
		if (_stf._wsSocket != null)
		{
			_stf._wsSocket.disconnect();
			_stf._wsSocket = null;
		}
		// Give the system time to restart
		for (int t = 90; t > 0; t -= 2)
		{
			_stf.statusMsg("Waiting for restart: " + t + "s");
			Misc.sleep(2000);
		}
		// Now try to reconnect
		_stf._wsSocket = new SimpleSocket(QTestUnit.getUnit(_stf._selectedUnit)._eth1,18821);
		for (int attempts = 0; attempts < 10; attempts++)
		{
			try
			{
				if (!_stf._wsSocket.isConnected())
				{
					System.out.println("Try connect");
					_stf._wsSocket.connect();
					System.out.println("Connected");
					break;
				}
			}
			catch(Exception e)
			{
				Misc.sleep(1000);
			}
		}
		if (_stf._wsSocket.isConnected())
		{
			for (int attempts = 0; attempts < 10; attempts++)
			{
				p = QTestUnit.getUnit(_stf._selectedUnit).runWSRequest("TIMEQUAL", 4000L);
				if (p != null)
				{
					s = p.getValue("TIMEQUAL");
					if (s != null)
					{
						_stf.statusMsg(hrmode + " mode set");
						return true;
					}
				}
				Misc.sleep(1000);
			}
			
			// Could not reconnect WS
			conditionalMessage("Cannot re-establish WS socket", rowOfOne);
			return false;
		}
		else
		{
			conditionalMessage("Cannot reconnect WS socket", rowOfOne);
			return false;
		}
	}
	
	//
	// Blocks until we get the data sets requested or we time out.
	// Returns null on timeout, abort or extraction failure.
	//
	static DataSet[] getData(String[]channels, long from, int minutes, int timeoutSeconds)
	{
		// Polls the unit's DATA directory until every named channel has fs times the minutes
		// argument samples at or after from. It then returns one DataSet per channel, with null
		// wherever the channel name is null. Callers pass the elapsed run time in seconds as
		// minutes, so 100 samples per second over 135 seconds asks for 13500 samples. Each pass
		// extracts each data file, in path order, to one text file and copies matching sample
		// blocks into temp.
		_stf.statusMsg("Waiting for data");
		// Example: from=1234567 becomes 1000*1235 = 1235000, while an exact 1235000 is unchanged.
		// Sample times are later compared with this whole-second value.
		from = 1000*((from+999)/1000);	// Round up to next second
		// The deadline allows the requested span plus timeoutSeconds, counted from the call. A 135
		// second run with 600 extra seconds gives up about 735 seconds after the call.
		long deadline = System.currentTimeMillis() + 1000*(minutes+timeoutSeconds);
		DataSet[] results = new DataSet[channels.length];
		// resultpointer[d] is both the number of samples of channel d already in temp and the next
		// slot to write. Reaching numpoints marks the channel complete.
		int[] resultpointer = new int[channels.length]; // Remember where to start finding next blocks
		int recent = 0;
		// Create raw integer sets as we'll be sometime adding them incrementally
		int fs = Q8BenchFrame._cfg.getInt("SampleRate", 100);
		// interval is the sample spacing in whole milliseconds: 10 at the default 100 per second.
		// Integer division truncates, so 3 per second would give 333.
		long interval = (long)(1000/fs);
		int numpoints = fs*minutes;
		// Writes stop at numpoints, so the 100 spare slots per channel stay zero. The returned
		// DataSet is built from the whole row and ends with those 100 zeros.
		int[][] temp = new int[channels.length][numpoints+100];  // Extra to avoid rounding problems
		for (int d = 0; d < channels.length; d++)
			resultpointer[d] = 0;
		
		while(true)
		{
			// The path is Q8Dir, then Units, then the serial with _1 appended, then DATA. Serial
			// and Q8Dir are re-read on every pass.
			String sn = QTestUnit.getSN(_stf._selectedUnit);
			String q8dir = Q8BenchFrame._cfg.getValue("Q8Dir", "C:\\Q8\\");

			File dataDir = new File(q8dir + "Units" + File.separator + sn + "_1" + File.separator + "DATA");

			if (dataDir != null)
			{
				// listFiles gives null when the directory is missing or unreadable. The pass then
				// does nothing and goes straight to the abort and timeout checks.
				File[] files = dataDir.listFiles();
				//
				// Sort files by pathname so that the data blocks are
				// processed in order.
				//
				if (files != null)
				{
					String[] names = new String[files.length];
					for (int p = 0; p < files.length; p++)
						names[p] = files[p].getAbsolutePath();
					
					// Bubble sort
					boolean noSwap = false;
					// Bubble sort on absolute paths using String.compareTo, repeated until a full
					// sweep makes no swap. Only names is sorted; the loop below uses files[] only
					// for its length.
					while(!noSwap)
					{
						noSwap = true;
						for (int k = 0; k < files.length-1; k++)
						{
							String s0 = names[k];
							String s1 = names[k+1];
							if(s0.compareTo(s1) > 0)
							{
								names[k] = s1;
								names[k+1] = s0;
								noSwap = false;
							}
						}
					}
					//
					// Now run mseed2ascii on each file, unless we remember files we've already got details of
					//
					// Q8BenchFrame._fileDetails is static and contains record of previous extractions.
					for (int f = 0; f < files.length; f++)
					{
						// Every file shares one output text file. It is deleted first so the
						// extractor's output for this file is not mixed with text left from an
						// earlier one.
						String fName = names[f];
						String outFile = q8dir + sn + ".txt"; // Same place each time
						
						// Delete the results file so it does not accumulate all files
						if ((new File(outFile)).exists())
							(new File(outFile)).delete();

						// Q8BenchFrame._fileDetails maps a path to its size and latest sample time
						// at the last extraction. A file is skipped only when its size is
						// unchanged and from is later than that latest time, so it cannot hold
						// wanted samples. A file that grew, or that still reaches from, is
						// extracted again on every pass.
						long thisLength = (new File(fName)).length();
						ExtractFileDetails details = (ExtractFileDetails)Q8BenchFrame._fileDetails.get(fName);
						boolean skip = false;
						if (details != null)
						{
							if (details.fileSize() == thisLength)
							{
								if (from > details.latestTime()) // File has not grown since last time && our data is newer
								{
									skip=true;
								}
							}
						}
						if (!skip)
						{
							// Both paths are wrapped in double quotes so that spaces in them
							// survive the command line.
							String[]extcommand = new String[4];
							extcommand[0] = q8dir+"Programs"+File.separator+"mseed2ascii.exe";
							extcommand[1] = "-o";
							extcommand[2] = "\"" + outFile + "\"";
							extcommand[3] = "\"" + fName + "\"";
							long latestTime = 0;
							try
							{
								//
								// Run the extraction through a batch file started with "start /WAIT"
								//
								String batchCommand = extcommand[0] + " " + extcommand[1] + " " + extcommand[2] + " " + extcommand[3];
								// The command is written to a batch file in the user's home
								// directory, replaced on each use, and run under start /WAIT so
								// the extractor finishes before the text file is read. Any
								// exception here ends getData with null.
								String batFileName = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";
								File batFile = new File(batFileName);
								if (batFile.exists())
									batFile.delete();
								FileWriter tF = new FileWriter(batFileName);
								tF.write("start /WAIT " + batchCommand);
								tF.close();
								SystemCall.run(batFileName,true);
							}
							catch(Exception e)
							{
								System.err.println("Extraction fail1: " + e.toString());
								return null;
							}

							// Each channel still short of numpoints rescans the whole text file
							// from the top. Channels whose name is null, or that are already
							// complete, are skipped.
							for (int ch = 0; ch < channels.length; ch++)
							{
								if (channels[ch] == null)
									continue;
								if (resultpointer[ch] >= numpoints)
									continue;
								
								// For each channel, scan the mseed2ascii file and wait for the requested channel
								BufferedReader br = null;
								try
								{
									br = new BufferedReader(new FileReader(outFile));
									while(true)
									{
										String s = br.readLine();
										if (s == null)
											break;
										
										// A header has at least seven whitespace tokens:
										// TIMESERIES, a source id, a sample count, three further
										// tokens and a start time. The sample lines after it are
										// plain numbers, so samples of other channels and of
										// skipped blocks fall through this test and are ignored.
										if (s.startsWith("TIMESERIES"))
										{
											StringTokenizer st = new StringTokenizer(s);
											if (st.countTokens() >= 7)
											{
												st.nextToken();	// TIMESERIES
												String source = st.nextToken();
												int points = Misc.atoi(st.nextToken());
												st.nextToken(); // 1
												st.nextToken(); // 100.0
												st.nextToken(); // d
												String timeString = st.nextToken();
												
												// The source id is split on underscores. The third
												// of at least four parts is the channel code,
												// compared with channels[ch] ignoring case.
												st = new StringTokenizer(source,"_");
												if (st.countTokens() >= 4)
												{
													st.nextToken(); // 3T
													st.nextToken(); // X5
													String thisChan = st.nextToken();
													st.nextToken();	// R

													if (!thisChan.equalsIgnoreCase(channels[ch]))
														continue;
													
													// Get the time of this block and start extracting
													// But first remember end time
													st = new StringTokenizer(timeString,"-T:");
													// The start time is split on dash, T and colon into
													// year, month, day, hour, minute and fractional
													// seconds. A time with fewer than six parts skips
													// the block.
													if (st.countTokens() >= 6)
													{
														int year = Misc.atoi(st.nextToken());
														int month = Misc.atoi(st.nextToken());
														int day = Misc.atoi(st.nextToken());
														int hour = Misc.atoi(st.nextToken());
														int min = Misc.atoi(st.nextToken());
														double sec0 = Misc.atod(st.nextToken());
														
														// The calendar is in GMT, and every field from year
														// to millisecond is set, so nothing of the current
														// time from getInstance remains. start is then epoch
														// milliseconds, comparable with from and with the
														// System.currentTimeMillis values callers pass.
														Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
														c.set(c.YEAR,year);
														c.set(c.MONTH,month-1); // Calendar months are 0 based
														c.set(c.DAY_OF_MONTH,day);
														c.set(c.HOUR_OF_DAY,hour);
														c.set(c.MINUTE,min);
														long msec = Math.round(sec0*1000);
														c.set(c.SECOND,(int)(msec/1000));
														// sec0 = 5.25 gives 5250 % 1000 = 250 ms.
														c.set(c.MILLISECOND,(int)(msec%1000));
														long start = c.getTime().getTime();		// Note: GMT
														// end is the time of the block's last sample: 500
														// samples starting 12:00:00.000 at 10 ms end at
														// 12:00:04.990. latestTime keeps the largest end
														// among the matching blocks read from this file, for
														// its cache entry.
														long end = start + (points-1)*interval;
														if (end > latestTime)
															latestTime = end;
														// Only bother with reading this data if it's new
														if (end >= from)
														{
															//
															// Read this data block, put in temp array and pick
															// out the relevant bits
															//
															int[]block = new int[points];
															// The whole block is read even when only its tail is
															// new, which also moves the reader past these sample
															// lines. A header promising more lines than the file
															// holds ends getData with null.
															for (int m = 0; m < points; m++)
															{
																String s1 = br.readLine();
																if (s1 == null)
																{
																	System.err.println("End of samples unexpectedly looking for " + thisChan);
																	return null;
																}
																block[m] = Misc.atoi(s1);
															}
															// Samples are placed by time: the first is at start
															// and each later one interval further on, and those
															// before from are dropped. From 12:00:00.000 at 10
															// ms with from at 12:00:01.000, samples 0 to 99 are
															// dropped and sample 100 goes into slot putpointer.
															// Copying stops at numpoints.
															int putpointer = resultpointer[ch];
															long time= start;
															
															for (int r = 0; r < points; r++)
															{
																// points are time slices in msec
																if (time >= from)
																{
																	temp[ch][putpointer++] = block[r];
																	if (putpointer >= numpoints)
																		break;	// Got enough
																}
																time += interval;
															}
															resultpointer[ch] = putpointer;
														}
													}
												}
											}
										}
									}
								}
								catch (IOException e)
								{
								}
								finally
								{
									// A read error ends this channel's scan silently, keeping the
									// samples already copied. The reader is closed either way.
									if (br != null)
									{
										try
										{
											br.close();
										}
										catch (IOException e)
										{
										}
										br = null;
									}
								}
								
							}
							// Record information on this file
							Q8BenchFrame._fileDetails.put(fName, new ExtractFileDetails(latestTime,thisLength));
							
							// Size and latest time are cached even when no channel matched, so an
							// unchanged old file is skipped on later passes. Completion is checked
							// after each file, so getData can return before later files are read.
							// With every name null, the first extracted file already counts as
							// complete.
							boolean allDone = true;
							for (int ch = 0; ch < channels.length; ch++)
							{
								if (channels[ch] == null)
									continue;
								if (resultpointer[ch] < numpoints)
								{
									allDone = false;
									break;
								}
							}
							if (allDone)
							{
								// Build the DataSets from the collected samples
								for (int dd =0; dd < channels.length; dd++)
								{
									// Each DataSet takes the whole temp row: numpoints samples
									// followed by the 100 spare zeros.
									if (channels[dd] == null)
										results[dd] = null;
									else
										results[dd] = new DataSet(temp[dd]);
								}
								_stf.statusMsg("Got data");
								return results;
							}
						}
					}
				}
			}
			// Abort means the shared batch worker is null or no longer running; both return null,
			// as does passing the deadline. These checks run only after a full pass over the
			// files.
			if (Q8BenchFrame._batchTestWorker == null)
			{
				_stf.statusMsg("Aborted");
				return null;
			}
			if (!Q8BenchFrame._batchTestWorker.isRunning())
			{
				_stf.statusMsg("Aborted");
				return null;
			}
			if (System.currentTimeMillis() > deadline)
			{
				_stf.statusMsg("Data timeout");
				return null;
			}
			// If we have not got all new data but still have time, wait a while
			int maxdone = Integer.MAX_VALUE;
			// maxdone is the smallest fill among the named channels, shown as progress; it stays
			// at Integer.MAX_VALUE if every name is null. All pointers are then reset to zero, so
			// the next pass refills temp from the first kept block instead of appending to what
			// this pass copied.
			for (int ch = 0; ch < channels.length; ch++)
			{
				if (channels[ch] != null)
				{
					if (resultpointer[ch] < maxdone)
						maxdone = resultpointer[ch];
				}
				resultpointer[ch] = 0;
			}
			_stf.statusMsg("Collecting " + maxdone + "/" + numpoints);
			
			// The 30 second wait is taken in one-second sleeps so that an abort is noticed within
			// about a second.
			int watched = 0;
			// Wait 30 seconds, checking for an abort every second
			while (watched < 30)
			{
				if ((Q8BenchFrame._batchTestWorker == null) || (!Q8BenchFrame._batchTestWorker.isRunning()))
				{
					_stf.statusMsg("Aborted");
					return null;
				}
				Misc.sleep(1000);
				watched++;
			}
		}
	}
	
	//
	// Wait for a number of seconds, showing a countdown on the status line.
	// Stops early if the batch test is aborted.
	//
	
	static void countdown(String msg, int sec)
	{
		// Shows msg: n for n from sec down to 1, one second apart; a sec of zero or less returns
		// at once. An abort returns silently, and the caller carries on with its next step.
		while (sec > 0)
		{
			if (Q8BenchFrame._batchTestWorker == null)
				return;
			if (!Q8BenchFrame._batchTestWorker.isRunning())
				return;
			
			_stf.statusMsg(msg+": "+sec);
			Misc.sleep(1000);
			sec--;
		}
	}
	
	//
	// Copy len*div samples starting at start, padding with zeros past the end
	//
	static DataSet extract(DataSet ds, int start, int len, int div)
	{
		// The copy holds len times div samples, callers passing seconds and the sample rate: len 8
		// and div 100 gives 800. Positions at or past the end become zeros, which count in any
		// later mean. With 1000 points and start 950, 50 real samples are followed by 750 zeros.
		int extlen = len*div;
		int[] horkysample = new int[extlen];
		int p = 0;
		int points = ds.points();
		while (extlen > 0)
		{
			if (start < points)
				horkysample[p++] = (int)ds.valueAt(start++);
			else
				horkysample[p++] = 0;
			extlen--;
		}
		return new DataSet(horkysample);
	}
	
	/**
	 * Renders the first points samples as integers separated by spaces. Misc.EOL follows every
	 * twentieth value, at indexes 19, 39 and so on.
	 */
	static String dumpECASamples(DataSet samples, int points)
	{
		String result = "";
		int lineMax = 20;
		for (int s = 0; s < points; s++)
		{
			int v = (int)samples.valueAt(s);
			result += (v + " ");
			if (s % lineMax == lineMax-1)
				result += (Misc.EOL);
		}
		return result;
	}
	
	//
	// Get information from the Linux system using plink & root.
	//
	// Returns Vector of strings, 1 for each non-empty line of response.
	//

	static Vector getInfo(String address, String command)
	{
		// Runs the command on the given host through the plink SSH client as root and returns the
		// non-empty output lines in order. No output, no response or an exception leaves the
		// Vector empty after a message on standard error, so callers cannot tell a failure from an
		// empty answer.
		Vector results = new Vector();
		try
		{
			String plinkcommand="plink -ssh root@"+address+" -pw PASSWORD \""+command+"\"";
			String[]result = SystemCall.runWithStdIO(plinkcommand,null,null);
			if (result != null)
			{
				if (result.length > 0)
				{
					for (int r = 0; r < result.length; r++)
						if (result[r].length() == 0)
							continue;
						else
							results.add(result[r]);
				}
				else
					System.err.println("* No data from " + command);
			}
			else
				System.err.println("* No response to " + command);
		}
		catch (Exception e)
		{
			System.err.println("* " + command + ": " +e.toString());
		}
		return results;
	}
	
	// 
	// Find out how many channels we have: 7 if the channel 7 bit weight
	// is between 3 and 4 uV per count, otherwise nc
	//
	static int lookupNumberOfChannels(int nc)
	{
		// The unit fetches its own status page on local port 7330 with wget, trying three times
		// with a three second timeout. html2text then flattens the page to lines at most 128
		// characters wide, which getInfo returns.
		Vector v = getInfo(QTestUnit.getUnit(_stf._selectedUnit)._eth1,"wget -t3 -T3 -O - 127.0.0.1:7330/Q/ 2> /dev/null | html2text -width 128");
		
		for (int i = 0; i < v.size(); i++)
		{
			String s = (String)v.get(i);
			// The sixth token of the first matching line is the weight, stored in the frame where
			// the span tests read it for channel 7's scale. A weight of 3.5 gives 7, while 4.0 or
			// 2.9 keeps nc. If no line matches, the stored weight is left unchanged.
			if (s.startsWith("Channel 7 uV per count"))
			{
				StringTokenizer st = new StringTokenizer(s);
				st.nextToken(); // Channel
				st.nextToken(); // 7
				st.nextToken(); // uV
				st.nextToken(); // per
				st.nextToken(); // count
				
				_stf._ch7Weight = Misc.atod(st.nextToken());
				if ((_stf._ch7Weight > 3.0) && (_stf._ch7Weight < 4.0))
					nc = 7;
				System.out.println("Ch7 Bit Weight: " + _stf._ch7Weight);
				break;
			}
		}
		System.out.println("Number of channels detected: " + nc);
		return nc;
	}
	
	
	//
	// Static routine to run the nth test 
	// 
	static boolean runTest(int n, ConfigFile result)
	{
		// Dispatches on the test's mnemonic, case-sensitively, to one of the bench tests below. An
		// unknown mnemonic or an index past the end returns false. Limits and timings are re-read
		// from the configuration on every call, so edits apply to the next test run.
		if (n>= _tests.size())
			return false;
		String mnemonic = ((ATest)_tests.get(n))._mnemonic;
		
		boolean status = false;
		
		// Copy some configuration parameters locally for convenience
		
		final double LN10 = Math.log(10.0);
		final double D24BIT = 8388608.0;	// Full scale counts of the 24 bit ADC
		final double D6 = 1000000.0;
		// The channel count comes from the frame's static value and decides which channel names
		// each test asks getData for.
		int _numChannels = Q8BenchFrame._numChannels;
		// Durations here are in seconds and become sample offsets when multiplied by _sampleRate.
		// With the defaults, shortDelay 10 at 100 per second is 1000 samples.
		int _shortDelay = Q8BenchFrame._cfg.getInt("ShortDelay", 10);
		int _zeroSize = Q8BenchFrame._cfg.getInt("ZeroSize", 60);
		int _sampleSize = Q8BenchFrame._cfg.getInt("SampleSize", 10);
		int _cmrrSize = Q8BenchFrame._cfg.getInt("CMRRSize", 30);
		int _zeroLimitCounts  = Q8BenchFrame._cfg.getInt("ZeroLimitCounts", 100); // For ch 1..6
		int _ch7ZeroLimitCounts  = Q8BenchFrame._cfg.getInt("Ch7ZeroLimitCounts", 70); // For ch 7
		int _calStop = Q8BenchFrame._cfg.getInt("CalStop", 15);
		int _calWait = Q8BenchFrame._cfg.getInt("CalWait", 90);
		int _sampleRate = Q8BenchFrame._cfg.getInt("SampleRate", 100);
		int _mposSettle = Q8BenchFrame._cfg.getInt("MPOSSettle", 20);
		int _isoSettle = Q8BenchFrame._cfg.getInt("ISOSettle", 30);
		int _isoLimit = Q8BenchFrame._cfg.getInt("ISOLimit", 10);
		double _symmetryLimit  = Q8BenchFrame._cfg.getDouble("SymmetryLimit", 8.0); // For ch 1..6
		double _ch7SymmetryLimit  = Q8BenchFrame._cfg.getDouble("Ch7SymmetryLimit", 8.0); // For ch 7
		double _spanError  = Q8BenchFrame._cfg.getDouble("SpanError", 0.25); // For ch 1..6
		double _ch7SpanError  = Q8BenchFrame._cfg.getDouble("Ch7SpanError", 0.25); // For ch 7
		double _highNoiseLimit = Q8BenchFrame._cfg.getDouble("HighNoiseLimit", 132.0); // For ch 1..6
		double _ch7HighNoiseLimit = Q8BenchFrame._cfg.getDouble("Ch7HighNoiseLimit", 132.0); // For ch 7
		double _lowNoiseLimit = Q8BenchFrame._cfg.getDouble("LowNoiseLimit", 131.0); // For ch 1..6
		double _ch7LowNoiseLimit = Q8BenchFrame._cfg.getDouble("Ch7LowNoiseLimit", 131.0); // For ch 7
		double _cmrrHiLimit = Q8BenchFrame._cfg.getDouble("CMRRHiLimit", 76.0);
		double _ch7CmrrHiLimit = Q8BenchFrame._cfg.getDouble("Ch7CMRRHiLimit", 76.0);
		double _cmrrLoLimit = Q8BenchFrame._cfg.getDouble("CMRRLoLimit", 76.0);
		double _ch7CmrrLoLimit = Q8BenchFrame._cfg.getDouble("Ch7CMRRLoLimit", 76.0);
		double _calStepNoload = Q8BenchFrame._cfg.getDouble("CalStepNoload", 9.9);
		double _calStepLoaded = Q8BenchFrame._cfg.getDouble("CalStepLoaded", 9.6);
		double _ecaSpanError = Q8BenchFrame._cfg.getDouble("ECASpanError", 0.8);
		double _ecaNoiseLimit = Q8BenchFrame._cfg.getDouble("ECANoiseLimit", 128.0);
		double _mposStepLimit = Q8BenchFrame._cfg.getDouble("MPOSStepLimit", 1.0);
		// The rail limits are written into static frame fields, which the SNSPWR rail checks read.
		Q8BenchFrame.railUpperLimit = Q8BenchFrame._cfg.getDouble("RailUpperLimit", 12.25);
		Q8BenchFrame.railLowerLimit = Q8BenchFrame._cfg.getDouble("RailLowerLimit", 11.95);
		
		// MASSPOS reply keys in input order. The MPOS tests use the first four on a 7-channel unit
		// and the first _numChannels otherwise.
		String[] mposNames = {"MASSPOSA1", "MASSPOSA2", "MASSPOSA3", 
				"MASSPOSB1", "MASSPOSB2", "MASSPOSB3"};
		
		int _sensorSettle = 3;  // Sensor power settle time

		// Expected mass-position readings for an open, grounded, plus and minus input. A reading
		// passes when it is within MPOSStepLimit of the expected value.
		double _mposOpenV = 1.68;
		double _mposGndV = 0.0;
		double _mposPlusV = 9.0;
		double _mposMinusV = -9.0;
		
		String command = null;
		
		//
		// Make sure we have the LBB calibration data - will probably need it
		//
		ConfigFile lbbConfig = new ConfigFile(_stf._lbbName);
		try
		{
			lbbConfig.read();
		}
		catch (IOException e)
		{
			Misc.beep();
			GUI.info("Could not open LBB entry");
			return false;
		}
		double highRangeRef = lbbConfig.getDouble("HighRangeRef", 19.504762);
		double lowRangeRef = lbbConfig.getDouble("LowRangeRef", 2.048);
		double lowRangeRef8 = lowRangeRef*8.0;
		
		System.out.println("Running " + mnemonic);
		// The underline is eight dashes longer than the mnemonic.
		for (int m = 0; m < mnemonic.length()+8; m++)
			System.out.print("-");
		System.out.println("");

		// ADCSHORTING
		//
	
		if (mnemonic.equals("ADCShort"))
		{
			// ADCShort steps each channel alone and checks that no other channel follows it. Range
			// High1 is set first because the step search uses the high reference level.
			if (!setRange("High1",false))
				return false;
			
			// scale8 converts counts to volts on channels 1 to 6: 20 V over 8388608 counts is
			// about 2.384 uV per count.
			double scale8 = (20.0)/D24BIT; // Volts per count on channels 1..6
			// With the looked-up weight in uV per count, ch7Weight_mV_per_bit is the weight times
			// 8388608 over a million, and scale7 reduces to the weight over a million volts per
			// count. A weight of 3.5 gives about 29.36 and 3.5e-6.
			double ch7Weight_mV_per_bit =  (_stf._ch7Weight)*D24BIT/D6;
			double scale7 = (ch7Weight_mV_per_bit)/D24BIT;
			
			QTestUnit unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITINIT"))
				return false;
			// Leaves all at zero
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 0 0 0"))
				return false;
			// mask doubles each pass (1, 2, 4, up to 32), giving each of channels 1 to 6 its own
			// I2CBITS value; channel 7 uses a fixed command instead. Each channel is stepped for
			// one second and released for one second, so the steps appear in channel order along
			// the record.
			int mask = 1;
			// savedTime marks the start of stepping. getData keeps only samples from this time
			// onward, rounded up to the second.
			long savedTime = System.currentTimeMillis();	// To put in result file
			for (int af = 0; af < _numChannels; af++)
			{
				// Channel 7 is stepped through the 240 bits
				if (af < 6)
					command = "I2CBITS 0 " + mask + " 24 0";
				else
					command = "I2CBITS 240 " + 0 + " 24 0";
				if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand(command))
					return false;
				countdown("Step up", 1);
				// Turn it off
				if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 0 0 0"))
					return false;
				countdown("Step down", 1);
				mask *= 2;
			}
			countdown("Settling", 2);
			// runtime is the whole stepping period in seconds, used as the length of record to
			// fetch.
			int runtime = (int)((System.currentTimeMillis()-savedTime)/1000);

			// Now extract data from each channel
			String[] names = null;
			// Channel names follow the count: 3 asks for ELZ, ELN and ELE; 6 adds EHZ, EHN and
			// EHE; any other count also adds ECA as the seventh.
			if (_numChannels == 3)
			{
				names = new String[3];
				names[0] = "ELZ";
				names[1] = "ELN";
				names[2] = "ELE";
			}
			else if (_numChannels == 6)
			{
				names = new String[6];
				names[0] = "ELZ";
				names[1] = "ELN";
				names[2] = "ELE";
				names[3] = "EHZ";
				names[4] = "EHN";
				names[5] = "EHE";
			}
			else
			{
				names = new String[7];
				names[0] = "ELZ";
				names[1] = "ELN";
				names[2] = "ELE";
				names[3] = "EHZ";
				names[4] = "EHN";
				names[5] = "EHE";
				names[6] = "ECA";
			}
			// 600 seconds beyond the run length are allowed for the data to arrive.
			DataSet[] sets = getData(names,savedTime,runtime,600);
			if (sets == null)
			{
				ATest.log(mnemonic + ": ADC Shorting extraction timeout");
				return false;
			}
			status = true;
			for (int c = 0; c < _numChannels; c++)
			{
				// Find the step up on this channel
				
				int p = 0;
				// hu is 80% of the high reference, about 15.60 V with the default 19.504762, and
				// hi is 20%, about 3.90 V. Each channel's first sample above hu is its own step,
				// because the channels were stepped at different times.
				double hu=highRangeRef*0.8;
				double hi=highRangeRef*0.2;
				double scale = c < 6?scale8:scale7;
				
				while (p < sets[c].points())
				{
					if (sets[c].valueAt(p++)*scale > hu)
						break;
				}
				// A channel with no step fails the test and ends the checks for every remaining
				// channel.
				if (p >= sets[c].points())
				{
					ATest.log(mnemonic + ": ADCShort could not find step up");
					status = false;
					break;
				}
				// Look half a second after the step for leakage into other channels
				p += (_sampleRate/2);
				// Half a second after the crossing (50 samples at 100 per second), every other
				// channel must read below hi in magnitude. Those that do not are listed by
				// one-based number, for example 2,5.
				String others = "";
				for (int other = 0; other < _numChannels; other++)
				{
					if (other == c)
						continue;
					if (Math.abs(sets[other].valueAt(p)*(other < 6?scale8:scale7)) >= hi)
					{
						if (others.length() > 0)
							others += ",";
						others += ("" + (other+1));
					}
				}
				if (others.length() > 0)
				{
					ATest.log(mnemonic + ": Channel " + (c+1) + " is shorted with channels " + others);
					status = false;
				}
			}
			return status;
		}
		
		//
		// Full scale span, symmetry and noise test in the high range
		//
	
		if (mnemonic.equals("HiSpan"))
		{
			// HiSpan records zero, plus, minus and zero again on all channels at once in range
			// High1, then checks offset, symmetry, span and noise per channel.
			if (!setRange("High1",false))
				return false;
			
			double scale8 = (20.0)/D24BIT; // Volts per count on channels 1..6
			double ch7Weight_mV_per_bit =  (_stf._ch7Weight)*D24BIT/D6;
			double scale7 = (ch7Weight_mV_per_bit)/D24BIT;
			
			QTestUnit unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITINIT"))
				return false;
			
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 0 0 0"))
				return false;
			
			// The timeline after savedTime is: settle, zero 1 for _sampleSize, plus step, settle,
			// plus for _sampleSize, minus step, settle, minus, release, settle, and zero 2 for
			// _zeroSize. The analysis below walks the record in the same order.
			long savedTime = System.currentTimeMillis();	// To put in result file
			countdown("Settling",_shortDelay);

			countdown("Get Zero 1",_sampleSize);
			if (_numChannels != 7)
				command = "I2CBITS 0 63 24 0";
			else
				command = "I2CBITS 240 63 24 0";
			
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand(command))
				return false;
			countdown("Settling",_shortDelay);
			countdown("Get Plus",_sampleSize);
			if (_numChannels != 7)
				command = "I2CBITS 0 63 28 0";
			else
				command = "I2CBITS 240 63 28 0";
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand(command))
				return false;
			countdown("Settling",_shortDelay);
			countdown("Get Minus",_sampleSize);
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 0 0 0"))
				return false;
			countdown("Settling",_shortDelay);
			countdown("Get Zero 2", _zeroSize);
			
			int runtime = (int)((System.currentTimeMillis()-savedTime)/1000);

			// Now extract data from each channel
			String[] names = null;
			if (_numChannels == 3)
			{
				names = new String[3];
				names[0] = "ELZ";
				names[1] = "ELN";
				names[2] = "ELE";
			}
			else if (_numChannels == 6)
			{
				names = new String[6];
				names[0] = "ELZ";
				names[1] = "ELN";
				names[2] = "ELE";
				names[3] = "EHZ";
				names[4] = "EHN";
				names[5] = "EHE";
			}
			else
			{
				names = new String[7];
				names[0] = "ELZ";
				names[1] = "ELN";
				names[2] = "ELE";
				names[3] = "EHZ";
				names[4] = "EHN";
				names[5] = "EHE";
				names[6] = "ECA";
				// In high-resolution mode the EHZ, EHN and EHE names are nulled, so getData leaves
				// them out and both loops below skip them.
				if (Q8BenchFrame._highResMode)
				{
					names[3] = null;
					names[4] = null;
					names[5] = null;
				}
			}
			// These arrays have 7 slots whatever the channel count; only the first _numChannels
			// are used.
			int [] zero1 = new int[7];
			int [] plus = new int[7];
			int [] minus = new int[7];
			int [] zero2 = new int[7];
			DataSet[] fullSets = new DataSet[7];	// Need later for noise calculation
			
			DataSet[] sets = getData(names,savedTime,runtime,600);
			
			if (sets == null)
			{
				ATest.log(mnemonic + ": Data extraction timeout");
				return false;
			}
			for (int c=0; c < _numChannels; c++)
			{	
				if (names[c] == null)
					continue;
				
				// Walk-through with shortDelay 10, sampleSize 10 and rate 100: zero 1 is the 800
				// samples starting at 1000. p then moves to 1800, the step search starts there,
				// and the plus window starts 1000 samples after the crossing.
				int p = _shortDelay*_sampleRate;	// Now at point 1: Zero 1	- Should be zero

				double scale = c < 6?scale8:scale7;
				
				DataSet satellite = extract(sets[c],p,_sampleSize-2,_sampleRate);
				zero1[c] = (int)(satellite.mean());
				(result).setValue("HR_Zero1_"+(c+1), "" + zero1[c]);
				(result).setValue("HR_Zero1V_"+(c+1), Misc.places(zero1[c]*scale,6));

				p += (_sampleSize-2)*_sampleRate;	// Now at point 2: Step Up
				// Wait till data shows 80% of ref
				double hu=highRangeRef*0.8;
				// The search leaves p one sample past the first reading above 80% of the
				// reference. The settling delay is then counted from that point, so a slow edge
				// still gives a fixed reference.
				while (p < sets[c].points())
				{
					if (sets[c].valueAt(p++)*scale > hu)
						break;
				}
				// A missing transition on any channel fails the whole test at once, and no further
				// channels are examined.
				if (p >= sets[c].points())
				{
					ATest.log(mnemonic + ": Could not find step up");
					return false;
				}
				p += _shortDelay*_sampleRate;	// Now at point 3: Plus
				satellite = extract(sets[c],p,_sampleSize-2,_sampleRate);
				plus[c] = (int)(satellite.mean());
				(result).setValue("HR_Plus_"+(c+1), "" + plus[c]);
				(result).setValue("HR_PlusV_"+(c+1), Misc.places(plus[c]*scale,6));

				p += (_sampleSize-2)*_sampleRate;	// Now at point 4: Step Down
				// Wait till data shows -80% of ref
				double hm=-highRangeRef*0.8;
				while (p < sets[c].points())
				{
					if (sets[c].valueAt(p++)*scale < hm)
						break;
				}
				if (p >= sets[c].points())
				{
					ATest.log(mnemonic + ": Could not find step down");
					return false;
				}
				p += _shortDelay*_sampleRate;	// Now at point 5: Minus
				satellite = extract(sets[c],p,_sampleSize-2,_sampleRate);
				minus[c] = (int)(satellite.mean());
				(result).setValue("HR_Minus_"+(c+1), "" + minus[c]);
				(result).setValue("HR_MinusV_"+(c+1), Misc.places(minus[c]*scale,6));

				p += (_sampleSize-2)*_sampleRate;	// Now at point 6: return to zero
				// Wait till data is within 10% of ref
				double hl=highRangeRef*0.1;
				// Return to zero is the first sample within 10% of the reference in magnitude,
				// about 1.95 V with the default.
				while (p < sets[c].points())
				{
					if (Math.abs(sets[c].valueAt(p++)*scale) < hl)
						break;
				}
				if (p >= sets[c].points())
				{
					ATest.log(mnemonic + ": Could not find return to zero");
					return false;
				}
				p += _shortDelay*_sampleRate;	// Now at point 7: Zero 2

				// Zero 2 uses the longer _zeroSize window, and the same window is kept for the
				// noise figure.
				satellite = extract(sets[c],p,_zeroSize-2,_sampleRate);
				zero2[c] = (int)(satellite.mean());
				
				// Also keep the zero clip for this channel to get RMS later
				fullSets[c] = satellite;
				(result).setValue("HR_Zero2_"+(c+1), "" + zero2[c]);
				(result).setValue("HR_Zero2V_"+(c+1), Misc.places(zero2[c]*scale,6));
			}
			//
			// Now examine the results
			//
			status = true;
			for (int c = 0; c < _numChannels; c++)
			{
				if (names[c] == null)
					continue;

				double scale = 0.0;
				double zeroLimitCounts = 0.0;
				double symmetryLimit = 0.0;
				double spanError = 0.0;
				double noiseLimit = 0.0;
				double refV = 0.0;

				if (c < 6)
				{
					scale = scale8;
					zeroLimitCounts = _zeroLimitCounts;
					symmetryLimit = _symmetryLimit;
					spanError = _spanError;
					noiseLimit = _highNoiseLimit;
					refV = 20.0;
				}
				else
				{
					scale = scale7;
					zeroLimitCounts = _ch7ZeroLimitCounts;
					symmetryLimit = _ch7SymmetryLimit;
					spanError = _ch7SpanError;
					noiseLimit = _ch7HighNoiseLimit;
					refV = ch7Weight_mV_per_bit;
				}

				// Offsets are checked in counts, not volts, against ZeroLimitCounts or the
				// channel-7 limit.
				if (Math.abs(zero1[c]) > zeroLimitCounts)
				{
					ATest.log(mnemonic + ": Zero1, channel " + (c+1) + " (" + Misc.places(zero1[c]*scale,6) + "V) exceeds limit");
					status = false;
				}
				if (Math.abs(zero2[c]) > zeroLimitCounts)
				{
					ATest.log(mnemonic + ": Zero2, channel " + (c+1) + " (" + Misc.places(zero2[c]*scale,6) + "V) exceeds limit");
					status = false;
				}
				// Symmetry is the gap between the mean of the two zeros and the mean of plus and
				// minus, in parts per million of 8388608 counts. Zeros of 10 and 14 average 12;
				// plus 8000000 and minus -7999960 average 20. The gap of 8 counts is about 0.95
				// ppm.
				double ppm = 1000000.0*(Math.abs(((zero1[c]+zero2[c])/2.0) - ((plus[c]+minus[c])/2.0))/D24BIT);
				(result).setValue("HR_Symmetry_"+(c+1), Misc.places(ppm,1));
				if (ppm > symmetryLimit)
				{
					ATest.log(mnemonic + ": Symmetry, channel " + (c+1) + " (" + Misc.places(ppm,1) + "ppm) exceeds limit");
					status = false;
				}
				// Span error is the percentage by which half the plus-to-minus swing, in volts,
				// misses the reference. Plus 8180000 and minus -8180000 counts give 19.50264 V,
				// which is 0.00212 V short of 19.504762, about 0.011%.
				double se = (100.0/highRangeRef)*Math.abs((((plus[c]-minus[c])*scale)/2.0) - highRangeRef);
				(result).setValue("HR_Span_"+(c+1), Misc.places(se,2));
				if (se > spanError)
				{
					ATest.log(mnemonic + ": Span, channel " + (c+1) + " (" + Misc.places(se,2) + "%) exceeds limit");
					status = false;
				}
				// Remove offset from the zero set
				fullSets[c].meanType(2);
				// The offset is removed only after the zero-2 mean has been stored, so the
				// recorded Zero2 values are unaffected.
				fullSets[c].removeMean();
				
				// Noise is 20 log10 of the rms in volts over refV divided by the square root of
				// two, made positive and rounded to one place. Higher is better, and a value below
				// the limit fails. An rms of 1 count at 20/8388608 V per count gives about 135.5
				// dB and passes 132; 10 counts give about 115.5 dB and fail.
				double noiseResult = Misc.atod(Misc.places(Math.abs(20.0*(Math.log(fullSets[c].rms()*scale/((2.0*refV)/(2.0 * Math.sqrt(2.0))))/LN10)),1));
				(result).setValue("HR_Noise_"+(c+1), Misc.places(noiseResult,1));
				if (noiseResult < noiseLimit)
				{
					ATest.log(mnemonic + ": Noise, channel " + (c+1) + " (" + Misc.places(noiseResult,1) + "dB) exceeds limit");
					status = false;
				}
			}
			return status;
		}

		// CMRR (ADCCMRR)
		
		if (mnemonic.equals("CMRR"))
		{
			// Start in the low range
			
			if (!setRange("Low8",false))
				return false;
			
			// CMRR measures each channel with a plus and then a minus input, each first
			// uncompensated and then compensated with BITSOUT 5 0 1, in Low8 and then High1. In
			// the low range scale8 is 2.5 V over 8388608 counts, about 0.298 uV per count.
			double scale8 = (2.5)/D24BIT; // Volts per count on channels 1..6
			double ch7Weight_mV_per_bit =  (_stf._ch7Weight)*D24BIT/D6;
			double scale7 = (ch7Weight_mV_per_bit)/D24BIT;
			
			QTestUnit unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITINIT"))
				return false;
			
			long savedTime = System.currentTimeMillis();	// To put in result file
			if (_numChannels != 7)
				command = "I2CBITS 0 63 16 0";	// LowRange Plus
			else
				command = "I2CBITS 240 63 16 0";
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand(command))
				return false;
			countdown("Settling",_shortDelay);
			countdown("Get LR Plus",_cmrrSize); // Measure uncomped PLUS
			// Each duration is the whole seconds from savedTime to the end of a capture, and marks
			// where the next setting begins. With shortDelay 10 and CMRRSize 30, lrPlusDur is
			// about 40, so the compensated plus window starts at (40+10)*100, sample 5000.
			int lrPlusDur = (int)(System.currentTimeMillis() - savedTime)/1000;
			
			unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITSOUT 5 0 1"))
				return false;
			countdown("Settling",_shortDelay);
			countdown("Get Comped LR Plus", _cmrrSize); // Measure compensated PLUS
			int lrNonCompDur = (int)(System.currentTimeMillis() - savedTime)/1000;
			
			unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITSOUT 5 0 0"))
				return false;
			if (_numChannels != 7)
				command = "I2CBITS 0 63 20 0";	// LowRange Minus
			else
				command = "I2CBITS 240 63 20 0";
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand(command))
				return false;
			countdown("Settling",_shortDelay);
			countdown("Get LR Minus",_cmrrSize); // Measure uncomped MINUS
			int lrMinusDur = (int)(System.currentTimeMillis() - savedTime)/1000;
			
			unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITSOUT 5 0 1"))
				return false;
			countdown("Settling",_shortDelay);
			countdown("Get Comped LR Minus", _cmrrSize); // Measure compensated MINUS
			long lrEndTime = System.currentTimeMillis();
			// Next set HighRange
			
			unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITSOUT 5 0 0"))
				return false;
			
			// Switching to High1 can include setRange's 90 second restart. hrStartTime is taken
			// only afterwards, so the high-range record starts at the high-range plus step.
			if (!setRange("High1",false))
				return false;
			unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITINIT"))
				return false;
			long hrStartTime = System.currentTimeMillis();	// Remember beginning of high range test
			if (_numChannels != 7)
				command = "I2CBITS 0 63 24 0";	// HighRange Plus
			else
				command = "I2CBITS 240 63 24 0";
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand(command))
				return false;
			countdown("Settling",_shortDelay);
			countdown("Get HR Plus",_cmrrSize); // Measure uncomped PLUS
			int hrPlusDur = (int)(System.currentTimeMillis() - hrStartTime)/1000;
			
			unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITSOUT 5 0 1"))
				return false;
			countdown("Settling",_shortDelay);
			countdown("Get Comped HR Plus", _cmrrSize); // Measure compensated PLUS
			int hrNoncompDur = (int)(System.currentTimeMillis() - hrStartTime)/1000;

			unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITSOUT 5 0 0"))
				return false;
			if (_numChannels != 7)
				command = "I2CBITS 0 63 28 0";	// HighRange Minus
			else
				command = "I2CBITS 240 63 28 0";
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand(command))
				return false;
			countdown("Settling",_shortDelay);
			countdown("Get HR Minus",_cmrrSize); // Measure uncomped MINUS
			int hrMinusDur = (int)(System.currentTimeMillis() - hrStartTime)/1000;
			
			unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITSOUT 5 0 1"))
				return false;
			countdown("Settling",_shortDelay);
			countdown("Get Comped HR Minus", _cmrrSize); // Measure compensated MINUS
			// totalEndTime closes the high-range record; the span from hrStartTime in seconds is
			// what getData waits for.
			long totalEndTime = System.currentTimeMillis();

			// BITINIT and all bits off leave the board idle before the data is fetched.
			unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITINIT"))
				return false;
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 0 0 0"))
				return false;
			
			// Leaves all at zero

			String[] names = null;
			if (_numChannels == 3)
			{
				names = new String[3];
				names[0] = "ELZ";
				names[1] = "ELN";
				names[2] = "ELE";
			}
			else if (_numChannels == 6)
			{
				names = new String[6];
				names[0] = "ELZ";
				names[1] = "ELN";
				names[2] = "ELE";
				names[3] = "EHZ";
				names[4] = "EHN";
				names[5] = "EHE";
			}
			else
			{
				names = new String[7];
				names[0] = "ELZ";
				names[1] = "ELN";
				names[2] = "ELE";
				names[3] = "EHZ";
				names[4] = "EHN";
				names[5] = "EHE";
				names[6] = "ECA";
			}
			// These arrays reuse the span test's names: zero1 holds the uncompensated plus, plus
			// the compensated plus, minus the uncompensated minus and zero2 the compensated minus.
			// This matches the LPN, LPC, LMN and LMC keys.
			int [] zero1 = new int[7];
			int [] plus = new int[7];
			int [] minus = new int[7];
			int [] zero2 = new int[7];

			// First LOW Range
			
			DataSet[] sets = getData(names,savedTime,(int)((lrEndTime-savedTime)/1000),600);
			// The low-range record runs from savedTime to lrEndTime, before the range switch, so
			// no high-range samples are requested here.
			if (sets == null)
			{
				ATest.log(mnemonic + ": Data extraction timeout");
				return false;
			}
			
			double ref = 2.5;
			double scale = ref/D24BIT;
			
			(result).setValue("lnoncompPlusStart", ""+savedTime);
			(result).setValue("lcompPlusOffs", ""+(lrPlusDur+_shortDelay));
			(result).setValue("lnoncompMinusOffs", ""+(lrNonCompDur+_shortDelay));
			(result).setValue("lcompMinusOffs", ""+(lrMinusDur+_shortDelay));
			
			// Four windows of CMRRSize-2 seconds are averaged per channel, each starting
			// shortDelay seconds after its setting began. The first starts at shortDelay because
			// savedTime is the first switch.
			for (int c=0; c < _numChannels; c++)
			{	
				// No need to handle NULL possibility as we can start from beginning of data
				
				int p = _shortDelay*_sampleRate;	// Now at point 1: Low Plus
				double scale2 = (c < 6 ? scale8 : scale7);
				zero1[c] = (int)(extract(sets[c],p, _cmrrSize-2,_sampleRate).mean());
				(result).setValue("LR_CMRR_LPN_"+(c+1), "" + zero1[c]);
				(result).setValue("LR_CMRR_LPNV_"+(c+1), Misc.places(zero1[c]*scale2,6));

				plus[c] = (int)(extract(sets[c],(lrPlusDur+_shortDelay)*_sampleRate, _cmrrSize-2,_sampleRate).mean());
				(result).setValue("LR_CMRR_LPC_"+(c+1), "" + plus[c]);
				(result).setValue("LR_CMRR_LPCV_"+(c+1), Misc.places(plus[c]*scale2,6));
				
				minus[c] = (int)(extract(sets[c],(lrNonCompDur+_shortDelay)*_sampleRate, _cmrrSize-2,_sampleRate).mean());
				(result).setValue("LR_CMRR_LMN_"+(c+1), "" + minus[c]);
				(result).setValue("LR_CMRR_LMNV_"+(c+1), Misc.places(minus[c]*scale2,6));
				
				zero2[c] = (int)(extract(sets[c],(lrMinusDur+_shortDelay)*_sampleRate, _cmrrSize-2,_sampleRate).mean());
				(result).setValue("LR_CMRR_LMC_"+(c+1), "" + zero2[c]);
				(result).setValue("LR_CMRR_LMCV_"+(c+1), Misc.places(zero2[c]*scale2,6));
			}

			// The hr arrays follow the same mapping: hrZero1 is the uncompensated plus, hrPlus the
			// compensated plus, hrMinus the uncompensated minus and hrZero2 the compensated minus.
			int [] hrZero1 = new int[7];
			int [] hrPlus = new int[7];
			int [] hrMinus = new int[7];
			int [] hrZero2 = new int[7];
			
			// The high-range record is fetched separately from hrStartTime, so its indexes start
			// at the high-range plus step and the same offsets apply.
			sets = getData(names,hrStartTime,(int)((totalEndTime-hrStartTime)/1000),600);
			if (sets == null)
			{
				ATest.log(mnemonic + ": Data extraction timeout");
				return false;
			}

			ref = 20;
			scale = ref/D24BIT;

			(result).setValue("hnoncompPlusStart", ""+hrStartTime);
			(result).setValue("hcompPlusOffs", ""+(hrPlusDur+_shortDelay));
			(result).setValue("hnoncompMinusOffs", ""+(hrNoncompDur+_shortDelay));
			(result).setValue("hcompMinusOffs", ""+(hrMinusDur+_shortDelay));
			
			for (int c=0; c < _numChannels; c++)
			{	
				int p = _shortDelay*_sampleRate;	// Now at point 1: High Plus
				double scale2 = (c < 6 ? scale : scale7);
				hrZero1[c] = (int)(extract(sets[c],p, _cmrrSize-2,_sampleRate).mean());
				(result).setValue("HR_CMRR_HPN_"+(c+1), "" + hrZero1[c]);
				(result).setValue("HR_CMRR_HPNV_"+(c+1), Misc.places(hrZero1[c]*scale2,6));

				hrPlus[c] = (int)(extract(sets[c],(hrPlusDur+_shortDelay)*_sampleRate, _cmrrSize-2,_sampleRate).mean());
				(result).setValue("HR_CMRR_HPC_"+(c+1), "" + hrPlus[c]);
				(result).setValue("HR_CMRR_HPCV_"+(c+1), Misc.places(hrPlus[c]*scale2,6));
				
				hrMinus[c] = (int)(extract(sets[c],(hrNoncompDur+_shortDelay)*_sampleRate, _cmrrSize-2,_sampleRate).mean());
				(result).setValue("HR_CMRR_HMN_"+(c+1), "" + hrMinus[c]);
				(result).setValue("HR_CMRR_HMNV_"+(c+1), Misc.places(hrMinus[c]*scale2,6));
				
				hrZero2[c] = (int)(extract(sets[c],(hrMinusDur+_shortDelay)*_sampleRate, _cmrrSize-2,_sampleRate).mean());
				(result).setValue("HR_CMRR_HMC_"+(c+1), "" + hrZero2[c]);
				(result).setValue("HR_CMRR_HMCV_"+(c+1), Misc.places(hrZero2[c]*scale2,6));
			}
			
			// Now process the results and determine the pass/fail status.
			// CMRR in dB is 20*log10(|comped plus - comped minus| / |uncomped plus - uncomped minus|).
			// Evaluate the HiCMRR first, then LoCMRR.
			//
			
			boolean overallStatus = true;
			
			// The high range is checked first. loV compares the two uncompensated levels and hiV
			// the two compensated ones, and a channel passes when the dB ratio, made positive, is
			// at least the limit. hiV 0.001 V and loV 10 V give 20 log10(0.0001) = -80, so 80 dB
			// passes 76.
			ref = 20;
			scale = ref/D24BIT;	
			for (int c = 0; c < _numChannels; c++)
			{
				double scale2 = (c < 6 ? scale : scale7);
				double limit = (c < 6 ? _cmrrHiLimit : _ch7CmrrHiLimit);
				double hezero1 = ((double)hrZero1[c])*scale2;
				double heplus = ((double)hrPlus[c])*scale2;
				double hfminus = ((double)hrMinus[c])*scale2;
				double hezero2 = ((double)hrZero2[c])*scale2;
				double loV = Math.abs(hezero1-hfminus);
				double hiV = Math.abs(heplus-hezero2);
				double result1 = 20.0*Math.log(hiV/loV)/2.302585093;
				
				if (result1 < 0.0)
					result1 = -result1;
				(result).setValue("HR_CMRR_"+(c+1), Misc.places(result1,1));
				System.out.println("HrCMRRdB compare: " + (c+1) + " " + result1 + " " + limit);
				// Test the result
				if (result1 < limit)
				{
					ATest.log(mnemonic + ": Hi CMRR, channel " + (c+1) + " (" + Misc.places(result1,1) + "dB) exceeds limit");
					overallStatus = false;
				}
			}
			ref = 2.5;
			scale = ref/D24BIT;	
			// Low-range results use scale8 on channels 1 to 6 and the same channel-7 scale. A
			// failure in either range fails the test, but every channel is still checked and
			// logged.
			for (int c = 0; c < _numChannels; c++)
			{
				double scale2 = (c < 6 ? scale8 : scale7);
				double limit = (c < 6 ? _cmrrLoLimit : _ch7CmrrLoLimit);
				double lezero1 = ((double)zero1[c])*scale2;
				double leplus = ((double)plus[c])*scale2;
				double lfminus = ((double)minus[c])*scale2;
				double lezero2 = ((double)zero2[c])*scale2;
				double loV = Math.abs(lezero1-lfminus);
				double hiV = Math.abs(leplus-lezero2);
				double result1= 20.0*Math.log(hiV/loV)/2.302585093;
				
				if (result1 < 0.0)
					result1 = -result1;
				(result).setValue("LR_CMRR_"+(c+1), Misc.places(result1,1));
				System.out.println("LrCMRRdB compare: " + (c+1) + " " + result1 + " " + limit);
				// Test the result
				if (result1 < limit)
				{
					ATest.log(mnemonic + ": Lo CMRR, channel " + (c+1) + " (" + Misc.places(result1,1) + "dB) exceeds limit");
					overallStatus = false;
				}
			}
			return overallStatus;
		}
		
		// LORANGE SPAN
		//
		
		if (mnemonic.equals("LoSpan"))
		{
			// LoSpan repeats HiSpan in Low8, with lowRangeRef (default 2.048 V) and scale8 of 2.5
			// V over 8388608 counts, so the 80% threshold is about 1.638 V.
			if (!setRange("Low8",false))
				return false;
			
			double ref = lowRangeRef;
			double scale8 = (2.5)/D24BIT; // Volts per count on channels 1..6
			double ch7Weight_mV_per_bit =  (_stf._ch7Weight)*D24BIT/D6;
			double scale7 = (ch7Weight_mV_per_bit)/D24BIT;
			
			QTestUnit unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITINIT"))
				return false;
			
			// Leaves all at zero
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 0 0 0"))
				return false;
			
			long savedTime = System.currentTimeMillis();	// To put in result file
			countdown("Settling",_shortDelay);
			countdown("Get Zero 1",_sampleSize);
			if (_numChannels != 7)
				command = "I2CBITS 0 63 16 0";
			else
				command = "I2CBITS 240 63 16 0";
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand(command))
				return false;
			countdown("Settling",_shortDelay);
			countdown("Get Plus",_sampleSize);
			
			// Between plus and minus all bits go off for a rest of _shortDelay seconds. The
			// step-down search passes over that rest because it stops only below -80% of the
			// reference.
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 0 0 0"))
				return false;
			countdown("Resting",_shortDelay);
			if (_numChannels != 7)
				command = "I2CBITS 0 63 20 0";
			else
				command = "I2CBITS 240 63 20 0";
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand(command))
				return false;
			countdown("Settling",_shortDelay);
			countdown("Get Minus",_sampleSize);
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 0 0 0"))
				return false;
			countdown("Settling",_shortDelay);
			countdown("Get Zero 2", _zeroSize);
			
			int runtime = (int)((System.currentTimeMillis()-savedTime)/1000);

			String[] names = null;
			if (_numChannels == 3)
			{
				names = new String[3];
				names[0] = "ELZ";
				names[1] = "ELN";
				names[2] = "ELE";
			}
			else if (_numChannels == 6)
			{
				names = new String[6];
				names[0] = "ELZ";
				names[1] = "ELN";
				names[2] = "ELE";
				names[3] = "EHZ";
				names[4] = "EHN";
				names[5] = "EHE";
			}
			else
			{
				names = new String[7];
				names[0] = "ELZ";
				names[1] = "ELN";
				names[2] = "ELE";
				names[3] = "EHZ";
				names[4] = "EHN";
				names[5] = "EHE";
				names[6] = "ECA";
				if (Q8BenchFrame._highResMode)
				{
					names[3] = null;
					names[4] = null;
					names[5] = null;
				}
			}
			
			int [] zero1 = new int[7];
			int [] plus = new int[7];
			int [] minus = new int[7];
			int [] zero2 = new int[7];
			DataSet[] fullSets = new DataSet[7];	// Need later for noise calculation
			
			DataSet[] sets = getData(names,savedTime,runtime,600);
			if (sets == null)
			{
				ATest.log(mnemonic + ": Data extraction timeout");
				return false;
			}
			for (int c=0; c < _numChannels; c++)
			{	
				if (names[c] == null)
					continue;
				int p = _shortDelay*_sampleRate;	// Now at point 1: Zero 1	- Should be zero
	
				double scale2 = (c < 6 ? scale8 : scale7);
				
				DataSet satellite = extract(sets[c],p,_sampleSize-2,_sampleRate);
				zero1[c] = (int)(satellite.mean());
				(result).setValue("LR_Zero1_"+(c+1), "" + zero1[c]);
				(result).setValue("LR_Zero1V_"+(c+1), Misc.places(zero1[c]*scale2,6));

				p += (_sampleSize-2)*_sampleRate;	// Now at point 2: Step Up
				// Wait till data shows 80% of ref
				double hu=ref*0.8;
				while (p < sets[c].points())
				{
					if (sets[c].valueAt(p++)*scale2 > hu)
						break;
				}
				if (p >= sets[c].points())
				{
					ATest.log(mnemonic + ": Could not find step up");
					return false;
				}
				p += _shortDelay*_sampleRate;	// Now at point 3: Plus
				satellite = extract(sets[c],p,_sampleSize-2,_sampleRate);
				plus[c] = (int)(satellite.mean());
				(result).setValue("LR_Plus_"+(c+1), "" + plus[c]);
				(result).setValue("LR_PlusV_"+(c+1), Misc.places(plus[c]*scale2,6));

				p += (_sampleSize-2)*_sampleRate;	// Now at point 4: Step Down
				// Wait till data shows -80% of ref
				double hm=-ref*0.8;
				while (p < sets[c].points())
				{
					if (sets[c].valueAt(p++)*scale2 < hm)
						break;
				}
				if (p >= sets[c].points())
				{
					ATest.log(mnemonic + ": Could not find step down");
					return false;
				}
				p += _shortDelay*_sampleRate;	// Now at point 5: Minus
				satellite = extract(sets[c],p,_sampleSize-2,_sampleRate);
				minus[c] = (int)(satellite.mean());
				(result).setValue("LR_Minus_"+(c+1), "" + minus[c]);
				(result).setValue("LR_MinusV_"+(c+1), Misc.places(minus[c]*scale2,6));

				p += (_sampleSize-2)*_sampleRate;	// Now at point 6: return to zero

				// Wait till data is within 10% of ref
				double hl=ref*0.1;
				while (p < sets[c].points())
				{
					if (Math.abs(sets[c].valueAt(p++)*scale2) < hl)
						break;
				}
				if (p >= sets[c].points())
				{
					ATest.log(mnemonic + ": Could not find return to zero");
					return false;
				}
				
				p += _shortDelay*_sampleRate;	// Now at point 7: Zero 2

				satellite = extract(sets[c],p,_zeroSize-2,_sampleRate);
				zero2[c] = (int)(satellite.mean());
				
				// Also keep the zero clip for this channel to get RMS later
				fullSets[c] = satellite;
				(result).setValue("LR_Zero2_"+(c+1), "" + zero2[c]);
				(result).setValue("LR_Zero2V_"+(c+1), Misc.places(zero2[c]*scale2,6));
			}
			//
			// Now examine the results
			//
			status = true;
			for (int c = 0; c < _numChannels; c++)
			{
				if (names[c] == null)
					continue;
				
				double scale = 0.0;
				double zeroLimitCounts = 0.0;
				double symmetryLimit = 0.0;
				double spanError = 0.0;
				double noiseLimit = 0.0;
				double refV = 0.0;

				if (c < 6)
				{
					scale = scale8;
					zeroLimitCounts = _zeroLimitCounts;
					symmetryLimit = _symmetryLimit;
					spanError = _spanError;
					noiseLimit = _lowNoiseLimit;
					refV = 2.5;
				}
				else
				{
					scale = scale7;
					zeroLimitCounts = _ch7ZeroLimitCounts;
					symmetryLimit = _ch7SymmetryLimit;
					spanError = _ch7SpanError;
					noiseLimit = _ch7LowNoiseLimit;
					refV = ch7Weight_mV_per_bit;
				}

				if (Math.abs(zero1[c]) > zeroLimitCounts)
				{
					ATest.log(mnemonic + ": Zero1, channel " + (c+1) + " (" + Misc.places(zero1[c]*scale,6) + "V) exceeds limit");
					status = false;
				}
				if (Math.abs(zero2[c]) > zeroLimitCounts)
				{
					ATest.log(mnemonic + ": Zero2, channel " + (c+1) + " (" + Misc.places(zero2[c]*scale,6) + "V) exceeds limit");
					status = false;
				}
				double ppm = 1000000.0*(Math.abs(((zero1[c]+zero2[c])/2.0) - ((plus[c]+minus[c])/2.0))/D24BIT);
				(result).setValue("LR_Symmetry_"+(c+1), Misc.places(ppm,1));
				if (ppm > symmetryLimit)
				{
					ATest.log(mnemonic + ": Symmetry, channel " + (c+1) + " (" + Misc.places(ppm,1) + "ppm) exceeds limit");
					status = false;
				}
				// Span error uses lowRangeRef for every channel, including channel 7 with its own
				// scale.
				double se = (100.0/ref)*Math.abs((((plus[c]-minus[c])*scale)/2.0) - ref); 
				(result).setValue("LR_Span_"+(c+1), Misc.places(se,2));
				if (se > spanError)
				{
					ATest.log(mnemonic + ": Span, channel " + (c+1) + " (" + Misc.places(se,2) + "%) exceeds limit");
					status = false;
				}
				// Remove offset from the zero set
				fullSets[c].meanType(2);
				fullSets[c].removeMean();
				
				// The noise reference is 2.5 V on channels 1 to 6, so 1 count of rms noise, about
				// 2.98e-7 V, again gives about 135.5 dB; scale and reference shrink together.
				double noiseResult = Misc.atod(Misc.places(Math.abs(20.0*(Math.log(fullSets[c].rms()*scale/((2.0*refV)/(2.0 * Math.sqrt(2.0))))/LN10)),1));
				(result).setValue("LR_Noise_"+(c+1), Misc.places(noiseResult,1));
				if (noiseResult < noiseLimit)
				{
					ATest.log(mnemonic + ": Noise, channel " + (c+1) + " (" + Misc.places(noiseResult,1) + "dB) exceeds limit");
					status = false;
				}
			}
			return status;
		}
		// ----------------------------------------------------------------------------------------------------------
		//
		// DACSPAN
		//

		if (mnemonic.equals("DACSpan"))
		{
			// DACSpan drives the calibration step on channel A, plus then minus, and on B as well
			// for 6 or more channels. Each level is checked without and with load, and the ECA
			// reading is checked except on 7-channel units.
			if (!setRange("High1",false))
				return false;
			
			double scale8 = (20.0)/D24BIT; // Volts per count
			// scaleEca is the ECA channel's volts per count. The expected ECA level is a fixed
			// count times that scale, and the minus level is its negative.
			double scaleEca = 41.94304/D24BIT;	// Volts per count on the ECA channel
			double _ecaVPlusVRef = 1.00546E06*scaleEca;	// Expected ECA level
			double _ecaVMinusVRef = -_ecaVPlusVRef;

			int ecaVCount = 0;
			// ECA step detection threshold, 1.25 V.
			double ecaTestLimit = 1.25;
			int ecaV = 0;
			double ecaVPlus = 0.0;
			double ecaVMinus = 0.0;
			double ecaVPlusError = 0.0;
			double ecaVMinusError = 0.0;
			
			QTestUnit unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITINIT"))
				return false;
			
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 1 1 0"))
				return false;
		
			long calStartTime = System.currentTimeMillis();
			// Each SENSCAL_STEP command is followed by _calWait, shortDelay+20 seconds of settling
			// and a no-load capture, then a loaded capture after further settling. The minus
			// command differs from the plus only in its second field.
			if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand("SENSCAL_STEP_A,600,0,0,0,0"))
				return false;
			countdown("Waiting Cal Start",_calWait);
			
			// Here, we want to measure both polarities and both load conditions for channel A and B
			// get plus unloaded
			countdown("Settling",_shortDelay+20);
			countdown("Get Plus, no load",_sampleSize);
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 1 129 0"))
				return false;
			countdown("Settling",_shortDelay);
			countdown("Get Plus, loaded",_sampleSize);

			long calStopTime = System.currentTimeMillis();
			if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand("STOPCAL"))
				return false;
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 1 1 0"))
				return false;
			countdown("Wait Cal stop",_calStop);

			// Get minus unloaded
			long calStartTimeB = System.currentTimeMillis();
			if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand("SENSCAL_STEP_A,600,1,0,0,0"))
				return false;
			countdown("Waiting Cal Start",_calWait);
			countdown("Settling",_shortDelay+20);
			countdown("Get Minus, no load",_sampleSize);
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 1 129 0"))
				return false;
			countdown("Settling",_shortDelay);
			countdown("Get Minus, loaded",_sampleSize);
			long calStopTimeB = System.currentTimeMillis();
			
			// Only on 3-channel units, the calibration runs 120 seconds longer before STOPCAL
			// here; 6-channel units do the same after the B minus.
			if (_numChannels == 3)
				countdown("Wait full ECA",120);
			
			if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand("STOPCAL"))
				return false;
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 0 0 0"))
				return false;
			countdown("Wait Cal stop",_calStop);
			
			// Now try to check B
			long calStartTimeC = 0;
			long calStopTimeC = 0;
			long calStartTimeD = 0;
			long calStopTimeD = 0;
			
			if (_numChannels >= 6)
			{
				if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 8 2 0"))
					return false;

				// get plus to channel B unloaded
				calStartTimeC = System.currentTimeMillis();
				if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand("SENSCAL_STEP_B,600,0,0,0,0"))
					return false;
				countdown("Waiting Cal Start",_calWait);
				countdown("Settling",_shortDelay+20);
				countdown("Get Plus, no load",_sampleSize);
				if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 8 130 0"))
					return false;
				countdown("Settling",_shortDelay);
				countdown("Get Plus, loaded",_sampleSize);
				calStopTimeC = System.currentTimeMillis();
				if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand("STOPCAL"))
					return false;
				if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 8 2 0"))
					return false;
				countdown("Wait Cal stop",_calStop);


				// get minus to channel B unloaded
				calStartTimeD = System.currentTimeMillis();			
				if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand("SENSCAL_STEP_B,600,1,0,0,0"))
					return false;
				countdown("Waiting Cal Start",_calWait);
				countdown("Settling",_shortDelay+20);
				countdown("Get Minus, no load",_sampleSize);
				if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 8 130 0"))
					return false;
				countdown("Settling",_shortDelay);
				countdown("Get Minus, loaded",_sampleSize);
				calStopTimeD = System.currentTimeMillis();
				if (_numChannels == 6)
					countdown("Wait full ECA",120);
				if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand("STOPCAL"))
					return false;
			}
			// All bits off
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 0 0 0"))
				return false;
			
			boolean overallStatus = true;

			// Process A channels
			int runtime = (int)((calStopTime-calStartTime)/1000);
	
			String[] names = null;
			
			// 7-channel units fetch only ELZ; the others also fetch ECA at index 1. sets[c], with
			// c 0, is the sensor channel in every case.
			if (_numChannels != 7)
			{
				names = new String[2];
				names[0] = "ELZ";
				names[1] = "ECA";
			}
			else
			{
				names = new String[1];
				names[0] = "ELZ";
			}
			int c = 0;
			double dendigitised = 0.0;
			int extractIndex = 0;
				
			int calAPlusNoLoad = 0;
			int calAMinusNoLoad = 0;
			int calAPlusLoaded = 0;
			int calAMinusLoaded = 0;

			DataSet[] sets = getData(names,calStartTime,runtime,600);
			if (sets == null)
			{
				ATest.log(mnemonic + ": Cal+ A extraction timeout");
				return false;
			}			
			
			// Find start of the step, after the cal start wait
			extractIndex = _calWait*_sampleRate;
			// The search starts _calWait seconds in, 9000 samples at the defaults, and stops one
			// sample past the first reading above CalStepNoload volts (9.9 by default).
			while (extractIndex < sets[c].points())
			{
				dendigitised = sets[c].valueAt(extractIndex++)*scale8;
				if (dendigitised > _calStepNoload)
					break;
			}
			if (extractIndex >= sets[c].points())
			{
				ATest.log(mnemonic + ": Cal+ A could not find step up");
				return false;
			}
			// Get average of settled steady state that comes after _shortDelay
			extractIndex+=_shortDelay*_sampleRate;
			// The unloaded level is the mean of _sampleSize-2 seconds starting _shortDelay seconds
			// after the edge.
			calAPlusNoLoad = (int)(extract(sets[c],extractIndex,_sampleSize-2,_sampleRate).mean());
			(result).setValue("CALA_Plus_NoLoad", ""+calAPlusNoLoad);
			(result).setValue("CALA_Plus_NoLoadV", Misc.places(calAPlusNoLoad*scale8,6));
			
			// The ECA channel is checked unless there are 7 channels
			if (_numChannels != 7)
			{
				// ECA is searched from the start of the record for the first reading above 1.25 V,
				// then averaged from shortDelay+20 seconds later. The error is the percentage
				// distance from the expected level, so 0.4% off passes the default 0.8.
				int ecaIndex = 0;
				while (ecaIndex < sets[1].points())
				{
					dendigitised = sets[1].valueAt(ecaIndex++)*scaleEca;
					if (dendigitised > ecaTestLimit)
						break;
				}
				if (ecaIndex >= sets[1].points())
				{
					ATest.log(mnemonic + ": ECA+ A could not find step up");
					return false;
				}
				// Get average of settled steady state
				ecaIndex+=(_shortDelay+20)*_sampleRate;
				DataSet satellite = extract(sets[1],ecaIndex,_sampleSize-2,_sampleRate);
				ecaV = (int)(satellite.mean());
				ecaVPlus = ecaV*scaleEca;
				ecaVPlusError = 100*Math.abs((ecaVPlus-_ecaVPlusVRef)/_ecaVPlusVRef);
				(result).setValue("ECA_A_Plus", ""+ecaV);
				(result).setValue("ECA_A_PlusV", Misc.places(ecaV*scaleEca,6));
				(result).setValue("ECA_A_PlusError", Misc.places(ecaVPlusError,2));
				if (ecaVPlusError > _ecaSpanError)
				{
					ATest.log(mnemonic + ": ECA+ A Error (" + Misc.places(ecaVPlusError,2) + "%) exceeds limit");
					overallStatus = false;
				}
				
				// rmsIndB at full scale 8388608 is made positive and must reach ECANoiseLimit, 128
				// dB by default.
				double aNoiseDB = satellite.rmsIndB(8388608.0);
				if (aNoiseDB < 0.0)
					aNoiseDB = -aNoiseDB;
				System.out.println("ECA_A+: " + ecaV + " " + Misc.places(ecaVPlus,6) + "V " + Misc.places(aNoiseDB,1) + "dB");
				(result).setValue("ECA_A_PlusRMS", Misc.places(aNoiseDB,1));
				
				if (aNoiseDB < _ecaNoiseLimit)
				{
					ATest.log(mnemonic + ": ECA_A_Plus RMS (" + Misc.places(aNoiseDB,1) + "dB) exceeds limit");
					overallStatus = false;
				}
			}
			// The unloaded plus must reach CalStepNoload volts. The minus checks further down use
			// the negated limits, so with the defaults -9.95 V passes and -9.8 V fails.
			if (calAPlusNoLoad*scale8 < _calStepNoload)
			{
				ATest.log(mnemonic + ": Cal+ A unloaded too low");
				overallStatus = false;
			}
			// Now see what we get when we put on the load: skip the no-load period and let the load settle
			extractIndex+=_sampleSize*_sampleRate;
			// The loaded window starts _sampleSize plus shortDelay+20 seconds after the unloaded
			// window, 4000 samples at the defaults, and must reach CalStepLoaded, 9.6 V by
			// default.
			calAPlusLoaded = (int)(extract(sets[c],extractIndex+(_shortDelay+20)*_sampleRate,_sampleSize-2,_sampleRate).mean());
			(result).setValue("CALA_Plus_Loaded", ""+calAPlusLoaded);
			(result).setValue("CALA_Plus_LoadedV", Misc.places(calAPlusLoaded*scale8,6));
			if (calAPlusLoaded*scale8 < _calStepLoaded)
			{
				ATest.log(mnemonic + ": Cal+ A loaded too low");
				overallStatus = false;
			}
			
			// The minus run is fetched as its own record from calStartTimeB, so its indexes
			// restart at zero.
			runtime = (int)((calStopTimeB-calStartTimeB)/1000);
			if (_numChannels != 7)
			{
				names = new String[2];
				names[0] = "ELZ";
				names[1] = "ECA";
			}
			else
			{
				names = new String[1];
				names[0] = "ELZ";
			}
			sets = getData(names,calStartTimeB,runtime,600); // Wait till the minus cal starts

			if (sets == null)
			{
				ATest.log(mnemonic + ": Cal- A extraction timeout");
				return false;
			}			

			// Now process minus no load on A
			c = 0;
			extractIndex = _calWait*_sampleRate;
			// For minus, the search waits for a reading below the negated CalStepNoload.
			while (extractIndex < sets[c].points())
			{
				dendigitised = sets[c].valueAt(extractIndex++)*scale8;
				if (dendigitised < -_calStepNoload)
					break;
			}
			if (extractIndex >= sets[c].points())
			{
				ATest.log(mnemonic + ": Cal- A could not find step down");
				return false;
			}
			// Get average of settled steady state that comes after _shortDelay
			extractIndex+=_shortDelay*_sampleRate;
			calAMinusNoLoad = (int)(extract(sets[c],extractIndex,_sampleSize-2,_sampleRate).mean());
			(result).setValue("CALA_Minus_NoLoad", ""+calAMinusNoLoad);
			(result).setValue("CALA_Minus_NoLoadV", Misc.places(calAMinusNoLoad*scale8,6));
			
			// The ECA channel is checked unless there are 7 channels
			if (_numChannels != 7)
			{
				int ecaIndex = 0;
				while (ecaIndex < sets[1].points())
				{
					dendigitised = sets[1].valueAt(ecaIndex++)*scaleEca;
					if (dendigitised < -ecaTestLimit)
						break;
				}
				if (ecaIndex >= sets[1].points())
				{
					ATest.log(mnemonic + ": ECA- A could not find step up");
					return false;
				}
				// Get average of settled steady state
				ecaIndex+=(_shortDelay+20)*_sampleRate;
				DataSet satellite = extract(sets[1],ecaIndex,_sampleSize-2,_sampleRate);
				ecaV = (int)(satellite.mean());
				ecaVMinus = ecaV*scaleEca;
				ecaVMinusError = 100*Math.abs((ecaVMinus-_ecaVMinusVRef)/_ecaVMinusVRef);
				(result).setValue("ECA_A_Minus", ""+ecaV);
				(result).setValue("ECA_A_MinusV", Misc.places(ecaV*scaleEca,6));
				(result).setValue("ECA_A_MinusError", Misc.places(ecaVMinusError,2));
				if (ecaVMinusError > _ecaSpanError)
				{
					ATest.log(mnemonic + ": ECA- A Error (" + Misc.places(ecaVMinusError,2) + "%) exceeds limit");
					overallStatus = false;
				}

				// Get full settled data for noise RMS
				double bNoiseDB = satellite.rmsIndB(8388608.0);
				if (bNoiseDB < 0.0)
					bNoiseDB = -bNoiseDB;
				System.out.println("ECA_A-: " + ecaV + " " + Misc.places(ecaVMinus,6) + "V " + Misc.places(bNoiseDB,1) + "dB");
				(result).setValue("ECA_A_MinusRMS", Misc.places(bNoiseDB,1));
				if (bNoiseDB < _ecaNoiseLimit)
				{
					ATest.log(mnemonic + ": ECA_A_Minus RMS (" + Misc.places(bNoiseDB,1) + "dB) exceeds limit");
					overallStatus = false;
				}
			}
			
			
			if (calAMinusNoLoad*scale8 > -_calStepNoload)
			{
				ATest.log(mnemonic + ": Cal- A unloaded too low");
				overallStatus = false;
			}
			// Now see what we get when we put on the load: skip the no-load period and let the load settle
			extractIndex+=_sampleSize*_sampleRate;
			calAMinusLoaded = (int)(extract(sets[c],extractIndex+(_shortDelay+20)*_sampleRate,_sampleSize-2,_sampleRate).mean());
			(result).setValue("CALA_Minus_Loaded", ""+calAMinusLoaded);
			(result).setValue("CALA_Minus_LoadedV", Misc.places(calAMinusLoaded*scale8,6));
			if (calAMinusLoaded*scale8 > -_calStepLoaded)
			{
				ATest.log(mnemonic + ": Cal- A loaded too low");
				overallStatus = false;
			}

			// Now process B channels
			if (_numChannels >= 6)
			{
				// Process C
				runtime = (int)((calStopTimeC-calStartTimeC)/1000);
				// Channel B repeats the A analysis on EHZ, storing under the CALB and ECA_B keys
				// while reusing the calA variables.
				names = null;
				if (_numChannels != 7)
				{
					names = new String[2];
					names[0] = "EHZ";
					names[1] = "ECA";
				}
				else
				{
					names = new String[1];
					names[0] = "EHZ";
				}
				c = 0;
				dendigitised = 0.0;
					
				calAPlusNoLoad = 0;
				calAMinusNoLoad = 0;
				calAPlusLoaded = 0;
				calAMinusLoaded = 0;

				sets = getData(names,calStartTimeC,runtime,600); // Wait till the cal starts

				if (sets == null)
				{
					ATest.log(mnemonic + ": Cal+ B extraction timeout");
					return false;
				}			
				
				// Find start of the step, after the cal start wait
				extractIndex = _calWait*_sampleRate;
				while (extractIndex < sets[c].points())
				{
					dendigitised = sets[c].valueAt(extractIndex++)*scale8;
					if (dendigitised > _calStepNoload)
						break;
				}
				if (extractIndex >= sets[c].points())
				{
					ATest.log(mnemonic + ": Cal+ B could not find step up");
					return false;
				}
				// Get average of settled steady state that comes after _shortDelay
				extractIndex+=_shortDelay*_sampleRate;
				calAPlusNoLoad = (int)(extract(sets[c],extractIndex,_sampleSize-2,_sampleRate).mean());
				(result).setValue("CALB_Plus_NoLoad", ""+calAPlusNoLoad);
				(result).setValue("CALB_Plus_NoLoadV", Misc.places(calAPlusNoLoad*scale8,6));
				
				// The ECA channel is checked unless there are 7 channels
				if (_numChannels != 7)
				{
					int ecaIndex = 0;
					while (ecaIndex < sets[1].points())
					{
						dendigitised = sets[1].valueAt(ecaIndex++)*scaleEca;
						if (dendigitised > ecaTestLimit)
							break;
					}
					if (ecaIndex >= sets[1].points())
					{
						ATest.log(mnemonic + ": ECA+ B could not find step up");
						return false;
					}
					// Get average of settled steady state
					ecaIndex+=(_shortDelay+20)*_sampleRate;
					DataSet satellite = extract(sets[1],ecaIndex,_sampleSize-2,_sampleRate);
					ecaV = (int)(satellite.mean());
					ecaVPlus = ecaV*scaleEca;
					ecaVPlusError = 100*Math.abs((ecaVPlus-_ecaVPlusVRef)/_ecaVPlusVRef);
					(result).setValue("ECA_B_Plus", ""+ecaV);
					(result).setValue("ECA_B_PlusV", Misc.places(ecaV*scaleEca,6));
					(result).setValue("ECA_B_PlusError", Misc.places(ecaVPlusError,2));
					if (ecaVPlusError > _ecaSpanError)
					{
						ATest.log(mnemonic + ": ECA+ B Error (" + Misc.places(ecaVPlusError,2) + "%) exceeds limit");
						overallStatus = false;
					}
									
					
					double b2NoiseDB = satellite.rmsIndB(8388608.0);
					if (b2NoiseDB < 0.0)
						b2NoiseDB = -b2NoiseDB;
					System.out.println("ECA_B+: " + ecaV + " " + Misc.places(ecaVPlus,6) + "V " + Misc.places(b2NoiseDB,1) + "dB");
					(result).setValue("ECA_B_PlusRMS", Misc.places(b2NoiseDB,1));
					if (b2NoiseDB < _ecaNoiseLimit)
					{
						ATest.log(mnemonic + ": ECA_B_Plus RMS (" + Misc.places(b2NoiseDB,1) + "dB) exceeds limit");
						overallStatus = false;
					}
				}

				if (calAPlusNoLoad*scale8 < _calStepNoload)
				{
					ATest.log(mnemonic + ": Cal+ B unloaded too low");
					overallStatus = false;
				}
				// Now see what we get when we put on the load: skip the no-load period and let the load settle
				extractIndex+=_sampleSize*_sampleRate;
				calAPlusLoaded = (int)(extract(sets[c],extractIndex+(_shortDelay+20)*_sampleRate,_sampleSize-2,_sampleRate).mean());
				(result).setValue("CALB_Plus_Loaded", ""+calAPlusLoaded);
				(result).setValue("CALB_Plus_LoadedV", Misc.places(calAPlusLoaded*scale8,6));
				if (calAPlusLoaded*scale8 < _calStepLoaded)
				{
					ATest.log(mnemonic + ": Cal+ B loaded too low");
					overallStatus = false;
				}
				
				// Process D
				runtime = (int)((calStopTimeD-calStartTimeD)/1000);
				if (_numChannels != 7)
				{
					names = new String[2];
					names[0] = "EHZ";
					names[1] = "ECA";
				}
				else
				{
					names = new String[1];
					names[0] = "EHZ";
				}
				c = 0;
				dendigitised = 0.0;
				extractIndex = 0;
					
				calAMinusNoLoad = 0;
				calAMinusLoaded = 0;

				// Now process minus no load on B
				sets = getData(names,calStartTimeD,runtime,600); // Wait till the minus cal starts
				if (sets == null)
				{
					ATest.log(mnemonic + ": Cal- B extraction timeout");
					return false;
				}			
				c = 0;
				extractIndex = _calWait*_sampleRate;
				while (extractIndex < sets[c].points())
				{
					dendigitised = sets[c].valueAt(extractIndex++)*scale8;
					if (dendigitised < -_calStepNoload)
						break;
				}
				if (extractIndex >= sets[c].points())
				{
					ATest.log(mnemonic + ": Cal- B could not find step down");
					return false;
				}
				// Get average of settled steady state that comes after _shortDelay
				extractIndex+=_shortDelay*_sampleRate;
				calAMinusNoLoad = (int)(extract(sets[c],extractIndex,_sampleSize-2,_sampleRate).mean());
				(result).setValue("CALB_Minus_NoLoad", ""+calAMinusNoLoad);
				(result).setValue("CALB_Minus_NoLoadV", Misc.places(calAMinusNoLoad*scale8,6));
				
				// The ECA channel is checked unless there are 7 channels
				if (_numChannels != 7)
				{
					int ecaIndex = 0;
					while (ecaIndex < sets[1].points())
					{
						dendigitised = sets[1].valueAt(ecaIndex++)*scaleEca;
						if (dendigitised < -ecaTestLimit)
							break;
					}
					if (ecaIndex >= sets[1].points())
					{
						ATest.log(mnemonic + ": ECA- B could not find step up");
						return false;
					}
					// Get average of settled steady state
					ecaIndex+=(_shortDelay+20)*_sampleRate;
					DataSet satellite = extract(sets[1],ecaIndex,_sampleSize-2,_sampleRate);
					ecaV = (int)(satellite.mean());
					ecaVMinus = ecaV*scaleEca;
					ecaVMinusError = 100*Math.abs((ecaVMinus-_ecaVMinusVRef)/_ecaVMinusVRef);
					(result).setValue("ECA_B_Minus", ""+ecaV);
					(result).setValue("ECA_B_MinusV", Misc.places(ecaV*scaleEca,6));
					(result).setValue("ECA_B_MinusError", Misc.places(ecaVMinusError,2));
					if (ecaVMinusError > _ecaSpanError)
					{
						ATest.log(mnemonic + ": ECA- B Error (" + Misc.places(ecaVMinusError,2) + "%) exceeds limit");
						overallStatus = false;
					}
										
					double b2x = satellite.rmsIndB(8388608.0);
					if (b2x < 0.0)
						b2x = -b2x;
					System.out.println("ECA_B-: " + ecaV + " " + Misc.places(ecaVMinus,6) + "V " + Misc.places(b2x,1) + "dB");
					(result).setValue("ECA_B_MinusRMS", Misc.places(b2x,1));
					if (b2x < _ecaNoiseLimit)
					{
						ATest.log(mnemonic + ": ECA_B_Minus RMS (" + Misc.places(b2x,1) + "dB) exceeds limit");
						overallStatus = false;
					}
				}
				
				if (calAMinusNoLoad*scale8 > -_calStepNoload)
				{
					ATest.log(mnemonic + ": Cal- B unloaded too low");
					overallStatus = false;
				}
				// Now see what we get when we put on the load: skip the no-load period and let the load settle
				extractIndex+=_sampleSize*_sampleRate;
				calAMinusLoaded = (int)(extract(sets[c],extractIndex+(_shortDelay+20)*_sampleRate,_sampleSize-2,_sampleRate).mean());
				(result).setValue("CALB_Minus_Loaded", ""+calAMinusLoaded);
				(result).setValue("CALB_Minus_LoadedV", Misc.places(calAMinusLoaded*scale8,6));
				if (calAMinusLoaded*scale8 > -_calStepLoaded)
				{
					ATest.log(mnemonic + ": Cal- B loaded too low");
					overallStatus = false;
				}
			}

			return overallStatus;
		}
		
		// --------------------------------------------------------------------------------------------------------------------
		//
		// MASS POS test - Can identify open and short circuits.
		//
	
		if (mnemonic.equals("MPOSShort"))
		{
			// MPOSShort grounds one mass-position input at a time and then drives it plus. Each
			// time it checks that this input reaches the expected level while the others stay at
			// the open level.
			status = true;
			QTestUnit unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITINIT"))
				return false;

			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 0 0 0"))
				return false;
			int mask = 1;
			// A 7-channel unit checks four inputs; other units check one per channel.
			int limit = _numChannels == 7 ? 4 : _numChannels;
			
			for (int af = 0; af < limit; af++)
			{
				// Short this channel to ground and check the others stay open
				if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS " + mask + " 0 32 0"))
					return false;
				countdown("Short MPOS"+(af+1),_mposSettle);

				Parameters p = QTestUnit.getUnit(_stf._selectedUnit).runWSRequest("MASSPOS", 4000L);
				if (p == null)
					return false;

				String shorts = "";
				// A missing key reads as -500, so anything below -100 is treated as no response;
				// such a reading also fails the level check.
				double thisV = p.getDouble(mposNames[af], -500.0);
				if (thisV < -100.0)
				{
					ATest.log(mnemonic + ": MPOS"+(af+1) +" no response");
					status = false;
				}
				if (Math.abs(thisV - _mposGndV) > _mposStepLimit)
				{
					ATest.log(mnemonic + ": MPOS"+(af+1) +" not set to zero");
					status = false;
				}
				double others = 0;
				for (int af2 = 0; af2 < limit; af2++)
				{
					if (af2 == af)
						continue;
					// Another input counts as shorted when it is at least MPOSStepLimit from 1.68
					// V, so 0.5 V is listed and 1.2 V is not. A missing key reads -500 and is
					// listed too.
					others = Math.abs(p.getDouble(mposNames[af2], -500.0) - _mposOpenV);
					if (others >= _mposStepLimit)
					{
						if (shorts.length() > 0)
							shorts += ",";
						shorts += ("" + (af2+1));
					}
				}
				if (shorts.length() > 0)
				{
					ATest.log(mnemonic + ": MPOS"+(af+1) +" is shorted with channels " + shorts);
					status = false;
				}
				// Now make sure it responds to PLUS
				if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS " + mask + " 0 120 0"))	// Make it PLUS
					return false;
				countdown("Step MPOS"+(af+1),_mposSettle);
				p = QTestUnit.getUnit(_stf._selectedUnit).runWSRequest("MASSPOS", 4000L);
				if (p == null)
					return false;

				shorts = "";
				thisV = p.getDouble(mposNames[af], -500.0);
				if (thisV < -100.0)
				{
					ATest.log(mnemonic + ": MPOS"+(af+1) +" no response");
					status = false;
				}
				if (Math.abs(thisV - _mposPlusV) > _mposStepLimit)
				{
					ATest.log(mnemonic + ": MPOS"+(af+1) +" not set to plus");
					status = false;
				}
				others = 0;
				for (int af2 = 0; af2 < limit; af2++)
				{
					if (af2 == af)
						continue;
					others = Math.abs(p.getDouble(mposNames[af2], -500.0) - _mposOpenV);
					if (others >= _mposStepLimit)
					{
						if (shorts.length() > 0)
							shorts += ",";
						shorts += ("" + (af2+1));
					}
				}
				if (shorts.length() > 0)
				{
					ATest.log(mnemonic + ": MPOS"+(af+1) +" is shorted with channels " + shorts);
					status = false;
				}
				// mask doubles per input (1, 2, 4, 8), so each pass puts the next input's value
				// into the I2CBITS command.
				mask *= 2;
			}
			// Make sure we put it back to all zeroes
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 0 0 0"))
				return false;
			return status;
		}
		
		// --------------------------------------------------------------------------------------------------------------------
		//
		// MASS POS test - Checks open, ground, plus and minus levels on all channels.
		//
	
		if (mnemonic.equals("MPOSSpan"))
		{
			// MPOSSpan sets all inputs together to open, ground, plus and minus, and checks each
			// reading against 1.68, 0, 9 and -9 V within MPOSStepLimit. offMask is 63 normally and
			// 15 on a 7-channel unit, where four inputs are checked.
			int offMask = 63;
			
			status = true;
			QTestUnit unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITINIT"))
				return false;

			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 0 0 0"))
				return false;
			int limit = _numChannels;
			
			if(_numChannels == 7)
			{
				limit = 4;
				offMask = 15;
			}
			countdown("Open MPOS",_mposSettle);
			Parameters p = QTestUnit.getUnit(_stf._selectedUnit).runWSRequest("MASSPOS", 4000L);
			if (p == null)
				return false;
			for (int af = 0; af < limit; af++)	// No answers if disconnected
			{
				// Each reading is stored as text before it is judged, so a -500 from a missing key
				// also appears in the result.
				double thisV = p.getDouble(mposNames[af], -500.0);
				(result).setValue("MPOSOpen_"+(af+1), ""+thisV);
				if (thisV < -100.0)
				{
					ATest.log(mnemonic + ": MPOS"+(af+1) +" Open: no response");
					status = false;
				}
				if (Math.abs(thisV - _mposOpenV) > _mposStepLimit)
				{
					ATest.log(mnemonic + ": MPOS"+(af+1) +" not set open");
					status = false;
				}
			}
			// Short them all to ground
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS " + offMask + " 0 32 0"))
				return false;
			countdown("Short MPOS",_mposSettle);
			p = QTestUnit.getUnit(_stf._selectedUnit).runWSRequest("MASSPOS", 4000L);
			if (p == null)
				return false;

			for (int af = 0; af < limit; af++)	// No answers if disconnected
			{
				double thisV = p.getDouble(mposNames[af], -500.0);
				(result).setValue("MPOSGnd_"+(af+1), ""+thisV);
				if (thisV < -100.0)
				{
					ATest.log(mnemonic + ": MPOS"+(af+1) +" Gnd: no response");
					status = false;
				}

				if (Math.abs(thisV - _mposGndV) > _mposStepLimit)
				{
					ATest.log(mnemonic + ": MPOS"+(af+1) +" not set GND");
					status = false;
				}
			}

			// Now make sure it responds to PLUS 
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS " + offMask + " 0 "+ 120 + " 0"))	// Make it PLUS
				return false;

			countdown("Plus MPOS",_mposSettle);
			p = QTestUnit.getUnit(_stf._selectedUnit).runWSRequest("MASSPOS", 4000L);
			if (p == null)
				return false;
			for (int af = 0; af < limit; af++)
			{
				double thisV = p.getDouble(mposNames[af], -500.0);
				(result).setValue("MPOSPlus_"+(af+1), ""+thisV);
				if (thisV < -100.0)
				{
					ATest.log(mnemonic + ": MPOS"+(af+1) +" Plus: no response");
					status = false;
				}
				if (Math.abs(thisV - _mposPlusV) > _mposStepLimit)
				{
					ATest.log(mnemonic + ": MPOS"+(af+1) +" not set plus");
					status = false;
				}
			}
			
			// Now make sure it responds to MINUS
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS " + offMask + " 0 "+ 124 + " 0"))	// Make it MINUS
				return false;
			countdown("Minus MPOS",_mposSettle);
			p = QTestUnit.getUnit(_stf._selectedUnit).runWSRequest("MASSPOS", 4000L);
			if (p == null)
				return false;

			for (int af = 0; af < limit; af++)	// No answers if disconnected
			{
				double thisV = p.getDouble(mposNames[af], -500.0);
				(result).setValue("MPOSMinus_"+(af+1), ""+thisV);
				if (thisV < -100.0)
				{
					ATest.log(mnemonic + ": MPOS"+(af+1) +" Minus: no response");
					status = false;
				}
				if (Math.abs(thisV - _mposMinusV) > _mposStepLimit)
				{
					ATest.log(mnemonic + ": MPOS"+(af+1) +" not set minus");
					status = false;
				}
			}
			// Make sure we put it back to all zeroes
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 0 0 0"))
				return false;
			return status;
		}

		// -------------------------------------------------------------------------------------------------------------
		// SENSCTRL
		//
	
		if (mnemonic.equals("SNSCTRL"))
		{
			// SNSCTRL checks ten sensor-control lines, five on A and five on B. Each line is set
			// through WS and read back on the LBB unloaded, loaded and released, while the other
			// lines on the same side must stay near zero.
			String sensCommand;
			String bitsOn = "I2CBITS 0 ";
			String bitsOff = "I2CBITS 0 192 0 255";
			int delStep = 3;		// Wait after setting sensor control
			int quickStep = 2;		// Wait after loading a bit
			// Voltage windows: the active line must read 4.2 to 5.2 V unloaded and 1.9 to 2.5 V
			// loaded, and an inactive line must stay within 1 V of zero. The release counts as
			// done below 0.5 V.
			double pressed = 4.2;
			double unPressed = 5.2;
			double otherLimit = 1.9;
			double otherNotLimit = 2.5;
			// The 40 seconds are counted from the start of each bit's pass, not from the release.
			long settleTime = 40000;	// Time allowed for the bit to clear
			
			status = true;
			QTestUnit unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITINIT"))
				return false;
	
			for (int bit = 0; bit < 10; bit++)
			{
				if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand(bitsOff))
					return false;
				long savedTime = System.currentTimeMillis();
				int start=0, end=5;
				if (bit < 5)
				{
					command =  "SENSCTRL_A";
					start = 0;
					end = 5;
				}
				else
				{
					command = "SENSCTRL_B";
					start = 5;
					end = 10;
				}
				// The WS command carries the line number within its side, then 20. Bit 7, for
				// example, sends SENSCTRL_B,2,20.
				sensCommand = command + "," + (bit%5) + ",20";
				if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand(sensCommand))
					return false;
	
				countdown("Sensor Control set",delStep);
				for (int p = start; p < end; p++)
				{
					command = "ADCVAL" + " ";
					String satelliteCommand=null;
					if (p < 5)
					{
						satelliteCommand = "SENAB.A.PR" + p%5;
						command += p;
					}
					else
					{
						satelliteCommand = "SENAB.B.PR" + p%5;
						command += (8 + p - 5);
					}
					Parameters q = QTestUnit.getUnit(_stf._selectedUnit).runLBBRequest(command);
					if (q == null)
						return false;
					double sig = q.getDouble(satelliteCommand, 500.0);
					if (bit == p)
					{
						if ((sig < pressed) || (sig >unPressed))
						{
							ATest.log(mnemonic + ": Unloaded SC bit " +(p+1) + " out of range (" + (sig) + "V)");
							status = false;
						}
					}
					else
					{
						if (Math.abs(sig - 0.0) > 1.0)	// Left this value at zero, effectively
						{
							ATest.log(mnemonic + ": Unloaded SC bit " +(p+1) + " shorted with " + (bit+1));
							status = false;
						}
					}
				}
				
				// Load each bit
				String bitsPress = bitsOn;
				// Each bit has its own I2CBITS tail for loading its line.
				switch (bit)
				{
				case 0:
					bitsPress += "128 0 255";
					break;
				case 1:
					bitsPress += "64 0 255";
					break;
				case 2:
					bitsPress += "192 0 254";
					break;
				case 3:
					bitsPress += "192 0 253";
					break;
				case 4:
					bitsPress += "192 0 251";
					break;
				case 5:
					bitsPress += "192 0 247";
					break;
				case 6:
					bitsPress += "192 0 239";
					break;
				case 7:
					bitsPress += "192 0 223";
					break;
				case 8:
					bitsPress += "192 0 191";
					break;
				case 9:
					bitsPress += "192 0 127";
					break;
				default:
					break;
				}
				if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand(bitsPress))
					return false;
				
				countdown("Sensor Load set",quickStep);
				
				command = "ADCVAL" + " ";
				String satelliteCommand=null;
				if (bit < 5)
				{
					command += bit;
					satelliteCommand = "SENAB.A.PR" + bit;
				}
				else
				{
					command += (8 + bit - 5);
					satelliteCommand = "SENAB.B.PR" + bit%5;
				}
				Parameters q = QTestUnit.getUnit(_stf._selectedUnit).runLBBRequest(command);
				if (q == null)
					return false;
				double sig = q.getDouble(satelliteCommand, 500.0);
				if ((sig < otherLimit) || (sig > otherNotLimit))
				{
					ATest.log(mnemonic + ": Loaded SC bit " +(bit+1) + " out of range (" + (sig) + "V)");
					status = false;
				}
	
				if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand(bitsOff))
					return false;
				// Wait until the input reaches zero
				boolean cleared = false;
				// Polls every 2 seconds through countdown until the line reads within 0.5 V of
				// zero or the bit's 40 seconds run out. A line that does not clear fails the test,
				// but the loop still moves on to the next bit.
				while (System.currentTimeMillis() < savedTime+settleTime)
				{
					q = QTestUnit.getUnit(_stf._selectedUnit).runLBBRequest(command);
					if (q == null)
						return false;
					sig = q.getDouble(satelliteCommand, 500.0);
					if (Math.abs(sig - 0.0) < 0.5)
					{
						cleared = true;
						break;
					}
					countdown("Bit clear wait",2);
				}
				if (!cleared)
				{
					ATest.log(mnemonic + ": SC bit " +(bit+1) + " did not clear (" + (sig) + "V)");
					status = false;
				}
			}
			
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("I2CBITS 0 0 0 0"))
				return false;
	
			return status;
		}
	
		// SNSPWR
		//
		if (mnemonic.equals("SNSPWR"))
		{
			// SNSPWR switches sensor power to both on, B only and A only, checks the switch states
			// reported by BITSIN, then reads the supply rails and the reference.
			status = true;
			QTestUnit unit;
			
			unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITINIT"))
				return false;

			// First test both A and B turned on
			if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand("SENSPWR_ON"))
				return false;
			countdown("Sensor Pwr A&B",_sensorSettle);
			Parameters q = QTestUnit.getUnit(_stf._selectedUnit).runLBBRequest("BITSIN");	
			if (q == null)
				return false;
			String comp = q.getValue("P1");
			if (comp == null)
				return false;
			// In the P1 string, zero-based character 6 is read as AON and character 5 as BON, with
			// '1' for on and '0' for off.
			char c1 = comp.charAt(6);
			if (c1 != '1')
			{
				ATest.log(mnemonic + ": AON is not on for AB");
				status = false;
			}
			c1 = comp.charAt(5);
			if (c1 != '1')
			{
				ATest.log(mnemonic + ": BON is not on for AB");
				status = false;
			}
			
			GUI.floater("Reading Currents (AB)");
			// GETCURRENTS is given 120000 instead of the 4000 used elsewhere, with a floating
			// notice shown meanwhile. GUI.floater(null) is called whether or not the request
			// answers.
			q = QTestUnit.getUnit(_stf._selectedUnit).runWSRequest("GETCURRENTS", 120000);	
			GUI.floater(null);
			if (q == null)
			{
				ATest.log(mnemonic + ": Unable to read currents");
				status = false;
			}
			else
			{
				String system = q.getValue("SYSTEM", "NA");
				String sensorSys1 = q.getValue("SENSA", "NA");
				String sensorSys2 = q.getValue("SENSB", "NA");
				String antenna = q.getValue("ANTENNA", "NA");
				(result).setValue("SNSPWR_AB_SYSTEM", system);
				(result).setValue("SNSPWR_AB_SENSA", sensorSys1);
				(result).setValue("SNSPWR_AB_SENSB", sensorSys2);
				(result).setValue("SNSPWR_AB_ANTENNA", antenna);
				// Only the both-on case checks a value: the antenna current must be 7 to 20 mA,
				// and a missing ANTENNA reads 0.0 and fails. The B-only and A-only readings are
				// only recorded.
				double antennaDouble = q.getDouble("ANTENNA", 0.0);
				if ((antennaDouble < 7.0) || (antennaDouble > 20.0))
				{
					ATest.log(mnemonic + ": Antenna current out of range (" + antenna + "mA)");
					status = false;
				}
			}
			
			// Now turn off A, on B
			if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand("SENSPWR_AOFF_BON"))
				return false;
			countdown("Sensor Pwr B",_sensorSettle);
			q = QTestUnit.getUnit(_stf._selectedUnit).runLBBRequest("BITSIN");	
			if (q == null)
				return false;
			comp = q.getValue("P1");
			if (comp == null)
				return false;
			c1 = comp.charAt(6);
			if (c1 != '0')
			{
				ATest.log(mnemonic + ": AON is not off for B");
				status = false;
			}
			c1 = comp.charAt(5);
			if (c1 != '1')
			{
				ATest.log(mnemonic + ": BON is not on for B");
				status = false;
			}
			GUI.floater("Reading Currents (B)");
			q = QTestUnit.getUnit(_stf._selectedUnit).runWSRequest("GETCURRENTS", 120000);	
			GUI.floater(null);
			if (q == null)
			{
				ATest.log(mnemonic + ": Unable to read currents");
				status = false;
			}
			else
			{
				String system = q.getValue("SYSTEM", "NA");
				String sensorSys1 = q.getValue("SENSA", "NA");
				String sensorSys2 = q.getValue("SENSB", "NA");
				String antenna = q.getValue("ANTENNA", "NA");
				(result).setValue("SNSPWR_BONLY_ANTENNA", antenna);
				(result).setValue("SNSPWR_BONLY_SYSTEM", system);
				(result).setValue("SNSPWR_BONLY_SENSA", sensorSys1);
				(result).setValue("SNSPWR_BONLY_SENSB", sensorSys2);
			}
			
			// Now turn off B, on A
			if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand("SENSPWR_AON_BOFF"))
				return false;
			countdown("Sensor Pwr A",_sensorSettle);
			q = QTestUnit.getUnit(_stf._selectedUnit).runLBBRequest("BITSIN");	
			if (q == null)
				return false;
			comp = q.getValue("P1");
			if (comp == null)
				return false;
			c1 = comp.charAt(6);
			if (c1 != '1')
			{
				ATest.log(mnemonic + ": AON is not on for A");
				status = false;
			}
			c1 = comp.charAt(5);
			if (c1 != '0')
			{
				ATest.log(mnemonic + ": BON is not off for A");
				status = false;
			}
			GUI.floater("Reading Currents (A)");
			q = QTestUnit.getUnit(_stf._selectedUnit).runWSRequest("GETCURRENTS", 120000);	
			GUI.floater(null);
			if (q == null)
			{
				ATest.log(mnemonic + ": Unable to read currents");
				status = false;
			}
			else
			{
				String system = q.getValue("SYSTEM", "NA");
				String sensorSys1 = q.getValue("SENSA", "NA");
				String sensorSys2 = q.getValue("SENSB", "NA");
				String antenna = q.getValue("ANTENNA", "NA");
				(result).setValue("SNSPWR_AONLY_ANTENNA", antenna);
				(result).setValue("SNSPWR_AONLY_SYSTEM", system);
				(result).setValue("SNSPWR_AONLY_SENSA", sensorSys1);
				(result).setValue("SNSPWR_AONLY_SENSB", sensorSys2);
			}

			// and finally put both back on
			
			if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand("SENSPWR_ON"))
				return false;
			// This BITSIN read, after power is restored, is checked only for an answer.
			q = QTestUnit.getUnit(_stf._selectedUnit).runLBBRequest("BITSIN");	
			if (q == null)
				return false;
 
			// Check the supply rails and the reference
			
			q = QTestUnit.getUnit(_stf._selectedUnit).runLBBRequest("ADCVAL 5");	
			if (q == null)
				return false;
			// +RAIL must lie between RailLowerLimit and RailUpperLimit, 11.95 to 12.25 V by
			// default, and -RAIL between their negatives, -12.25 to -11.95 V. A missing key reads
			// 500 and fails.
			double voltage = q.getDouble("+RAIL", 500.0);
			if ((voltage < Q8BenchFrame.railLowerLimit) || (voltage > Q8BenchFrame.railUpperLimit)) 
			{
				ATest.log(mnemonic + ": +RAIL out of range (" + voltage + "V)");
				status = false;
			}

			q = QTestUnit.getUnit(_stf._selectedUnit).runLBBRequest("ADCVAL 6");	
			if (q == null)
				return false;
			voltage = q.getDouble("-RAIL", 500.0);
			if ((voltage > -Q8BenchFrame.railLowerLimit) || (voltage < -Q8BenchFrame.railUpperLimit)) 
			{
				ATest.log(mnemonic + ": -RAIL out of range (" + voltage + "V)");
				status = false;
			}

			q = QTestUnit.getUnit(_stf._selectedUnit).runLBBRequest("ADCVAL 7");
			if (q == null)
				return false;
			voltage = q.getDouble("V3P3P", 500.0);
			// The V3P3P and REF2P048 limits are static frame fields that runTest does not set.
			if ((voltage < Q8BenchFrame.v3p3pLowerLimit) || (voltage > Q8BenchFrame.v3p3pUpperLimit)) 
			{
				ATest.log(mnemonic + ": V3P3P out of range (" + voltage + "V)");
				status = false;
			}

			q = QTestUnit.getUnit(_stf._selectedUnit).runLBBRequest("ADCVAL 13");
			if (q == null)
				return false;
			voltage = q.getDouble("REF2P048", 500.0);
			if ((voltage < Q8BenchFrame.ref2p048LowerLimit) || (voltage > Q8BenchFrame.rep2p048UpperLimit)) 
			{
				ATest.log(mnemonic + ": REF2P048 out of range (" + voltage + "V)");
				status = false;
			}
			
			return status;
		}
		
		// --------------------------------------------------------------------------------------------------------------------
		//
		// Isolator IO and digitiser IO bit test
		//
			
		if (mnemonic.equals("ISOPWR"))
		{
			// ISOPWR checks the isolated input undriven and driven: ISOINPUT must be within
			// ISOLimit of 0 and then 100 percent, and X.COM within 1 V of 0 and then 4 V. It then
			// switches the isolated output off and on, expecting X.IO- within 1 V of 0 and then 4
			// V.
			int isoInputHi = 100;		// Expected ISO input level when driven
			status = true;
			QTestUnit unit = QTestUnit.getUnit(_stf._selectedUnit);
			if (!unit.runLBBCommand("BITINIT"))
				return false;

			countdown("ISO input off",_isoSettle);
			Parameters q = QTestUnit.getUnit(_stf._selectedUnit).runWSRequest("ISOINPUT", 4000L);
			if (q == null)
				return false;
			// A missing ISOINPUT reads 500, far from both 0 and 100, so it fails.
			int thisInt = q.getInt("ISOINPUT", 500);	// No answers if disconnected

			if (Math.abs(thisInt - 0) > _isoLimit)
			{
				ATest.log(mnemonic + ": ISO input not OFF (" + thisInt + "%)");
				status = false;
			}
			
			// X.COM is read from LBB ADC input 15 while the input is undriven.
			q = QTestUnit.getUnit(_stf._selectedUnit).runLBBRequest("ADCVAL 15");
			if (q == null)
				return false;
			double voltage = q.getDouble("X.COM", 500.0);
			if (Math.abs(voltage-0.0) > 1.0)
			{
				ATest.log(mnemonic + ": X.COM input not near zero" + " (" + (voltage) + "V)");
				status = false;
			}

			// Now drive input line to get ON behaviour
			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("BITSOUT 5 1 1"))
				return false;

			// BITSOUT 5 1 1 drives the input line, and after _isoSettle seconds both readings are
			// taken again.
			countdown("ISO input on",_isoSettle);
			q = QTestUnit.getUnit(_stf._selectedUnit).runWSRequest("ISOINPUT", 4000L);
			if (q == null)
				return false;

			thisInt = q.getInt("ISOINPUT", 500);	// No answers if disconnected
			if (Math.abs(thisInt - isoInputHi) > _isoLimit)
			{
				ATest.log(mnemonic + ": ISO input not ON (" + thisInt + "%)");
				status = false;
			}
			
			q = QTestUnit.getUnit(_stf._selectedUnit).runLBBRequest("ADCVAL 15");
			if (q == null)
				return false;
			voltage = q.getDouble("X.COM", 500.0);
			if (Math.abs(voltage-4.0) > 1.0)
			{
				ATest.log(mnemonic + ": X.COM input not near 4V" + " (" + (voltage) + "V)");
				status = false;
			}

			// The output is switched through WS and read back on the LBB at ADCVAL 14 as X.IO-.
			if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand("ISOOUTPUT_OFF"))
				return false;
						
			// The measured input here should be low
			countdown("ISO output off",_isoSettle);
			q = QTestUnit.getUnit(_stf._selectedUnit).runLBBRequest("ADCVAL 14");
			if (q == null)
				return false;
			voltage = q.getDouble("X.IO-", 500.0);
			if (Math.abs(voltage-0.0) > 1.0)
			{
				ATest.log(mnemonic + ": X.IO input not near zero" + " (" + (voltage) + "V)");
				status = false;
			}

			if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand("ISOOUTPUT_ON"))
				return false;
			
			// The measured input here should be high
			countdown("ISO output on",_isoSettle);
			q = QTestUnit.getUnit(_stf._selectedUnit).runLBBRequest("ADCVAL 14");
			if (q == null)
				return false;
			voltage = q.getDouble("X.IO-", 500.0);
			if (Math.abs(voltage-4.0) > 1.0)
			{
				ATest.log(mnemonic + ": X.IO input not near 4V" + " (" + (voltage) + "V)");
				status = false;
			}

			// The test ends with the output off and BITINIT run, whatever the checks found.
			if (!QTestUnit.getUnit(_stf._selectedUnit).runWSCommand("ISOOUTPUT_OFF"))
				return false;

			if (!QTestUnit.getUnit(_stf._selectedUnit).runLBBCommand("BITINIT"))
				return false;

			return status;
		}
		// No mnemonic matched.
		return false;
	}
	
}
