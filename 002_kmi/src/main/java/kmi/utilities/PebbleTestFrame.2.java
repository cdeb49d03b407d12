package kmi.utilities;

import gnu.io.CommPortIdentifier;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.parameditor.ParamEditor;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * Swing frame that checks a test script, estimates its run time, finds serial ports and starts,
 * aborts and configures batch tests across PebbleBTestUnit entries.
 */
public class PebbleTestFrame extends JFrame {

	JTextArea textArea = new JTextArea();
	public static JScrollPane jScrollPane1 = new JScrollPane();
	/**
	 * The static jScrollPane1 is set up when the class loads, before any instance field, so it is
	 * never null here.
	 */
	ScrollPaneScroller kScroller = new ScrollPaneScroller(PebbleTestFrame.jScrollPane1);
	JLabel statusBar = new JLabel();
	JLabel scriptBar = new JLabel();

	private String _cfgName = null;
	public static ConfigFile _cfg = null;
	/**
	 * This is static and polled by the thread in allCOMButton_actionPerformed, so every frame
	 * shares it.
	 */
	private static int _comFindState = 0;							// 0 = searching, < 0 = failed
	private PebbleTestFrame _testGUI = null;
	public static BatchTestWorker _batchTestWorker = null;
	long _testStartTime = 0;
	public static Vector _commPortList = new Vector();

	String _version = "0.16";			// version of this program
	Parameters _csvResults = new Parameters();		// results of last test
	String _selectedRange = "NA";

	// ********************************************************************************************

	void scanButton_actionPerformed(ActionEvent e) {
		// A null CRC result passes. An empty result means the file could not be opened. A leading
		// "*" is a notice to show before scanning goes on. Any other text aborts the scan.
		String errMsg;

		// first check the CRC
		errMsg = FileUtil.crcCheck(_cfg.getValue("Script", "blank.seq"), ";");
		if (errMsg != null) {
			if (errMsg.equals("")) {
				GUI.error("Script file could not be opened");
				return;
			}
			if (!errMsg.startsWith("*")) {
				GUI.error(errMsg);
				statusMsg(errMsg);
				return;
			}
			GUI.info(errMsg.substring(1));
		}


		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(new File(_cfg.getValue("Script", "blank.seq"))));
		}
		catch (FileNotFoundException ex) {
			GUI.error("Script file not found at scan!");
			return;
		}


		String line = null;
		String keyword = null;
		String timeStr = null;
		long totalTime = 0;					// total test time in milliseconds
		byte[] c;
		boolean valid = true;
		boolean isOK = true;
		// The results and range are reset before the script is read, even if the scan later fails.
		_csvResults = new Parameters();		// start a-fresh
		_selectedRange = "NA";

		// Reading stops at the first bad command. line and keyword keep that command for the
		// status message.
		while (isOK) {
			try {
				line = br.readLine();
			}
			catch (IOException ex1) {
				line = null;
			}
			
			if (line == null)
				break;
			if (line.length() == 0)
				continue;

			c = line.getBytes();
			boolean isCommand = true;
			// Lines whose first character is '#' or ';' are comments. A command must start at the
			// first character, because every match below uses indexOf(...) == 0.
			switch (c[0]) {
				case '#':
				case ';':
					isCommand = false;
			}

			if (isCommand) {
				// The keyword is taken first, so countTokens() below counts only the arguments.
				StringTokenizer et = new StringTokenizer(line);

				keyword = et.nextToken();

				// Matching is by prefix, so a line such as "ENDX" is taken as END. The keywords
				// with a trailing space require at least one argument after them.
				if (line.toUpperCase().indexOf("ADCSHORT") == 0) {
					// ADCSHORT
					if (et.countTokens() > 0)
						isOK = false;
					totalTime += 144000;
				} else if (line.toUpperCase().indexOf("CALDAC") == 0) {
					// CALDAC <CAL channel> <gain> <seconds>
					if (et.countTokens() == 3) {
						totalTime += 656000;
					}
					else
						isOK = false;
				} else if (line.toUpperCase().indexOf("CMRR") == 0) {
					// CMRR (three arguments)
					if (et.countTokens() == 3) {
						int a1;
						double a2;
						double a3;
						a1 = Misc.atoi(et.nextToken());
						a2 = Misc.atod(et.nextToken());
						a3 = Misc.atod(et.nextToken());
						if (a2 > 20 && a2 < 140) {
							if (a3 > 20 && a3 < 140) {
								// For example, a first argument of 5 gives ((15 * 8) + 90) * 1000
								// = 210000 ms. Both other arguments must lie strictly between 20
								// and 140.
								int tt = ((((a1 + 10) * 8) + 90) * 1000);
								totalTime += tt;
							}
							else {
								isOK = false;
							}
						}
						else {
							isOK = false;
						}
					}
					else {
						isOK = false;
					}
				} else if (line.toUpperCase().indexOf("DEVICES") == 0) {
					// DEVICES
					if (et.countTokens() == 0)
						totalTime += 120000;
					else
						isOK = false;
				} else if (line.toUpperCase().indexOf("END") == 0) {
					// END
					if (et.countTokens() > 0)
						isOK = false;

				} else if (line.toUpperCase().indexOf("HIGHRANGE") == 0) {
					// HIGHRANGE
					if (et.countTokens() > 0)
						isOK = false;
					totalTime += 90000;

				} else if (line.toUpperCase().indexOf("HIGHSPAN") == 0) {
					// HIGHSPAN <+%> <-%>
					if (et.countTokens() == 2) {
						double d1 = Misc.atod(et.nextToken());
						double d2 = Misc.atod(et.nextToken());
						if (!(d1 > 0.0 && d1 < 100.0)) {
							isOK = false;
						}
						else if (!(d2 > 0.0 && d2 < 100.0)) {
							isOK = false;
						}
						else
							totalTime += 50000+50000;
					}
					else {
						isOK = false;
					}

				} else if (line.toUpperCase().indexOf("LOWRANGE") == 0) {
					// LOWRANGE
					if (et.countTokens() > 0)
						isOK = false;
					totalTime += 90000;

				} else if (line.toUpperCase().indexOf("LOWSPAN") == 0) {
					// LOWSPAN <+%> <-%>
					if (et.countTokens() == 2) {
						double d1 = Misc.atod(et.nextToken());
						double d2 = Misc.atod(et.nextToken());
						if (!(d1 > 0.0 && d1 < 100.0)) {
							isOK = false;
						}
						else if (!(d2 > 0.0 && d2 < 100.0)) {
							isOK = false;
						}
						else
							totalTime += 50000+50000;
					}
					else {
						isOK = false;
					}

				} else if (line.toUpperCase().indexOf("MPOSSHORT") == 0) {
					// MPOSSHORT
					if (et.countTokens() > 0)
						isOK = false;
					totalTime += 282000;

				} else if (line.toUpperCase().indexOf("MPOSSPAN") == 0) {
					// MPOSSPAN <+%> <-%> <seconds>
					if (et.countTokens() != 3)
						isOK = false;
					// This time is added even when the argument count is wrong. The loop ends
					// anyway because isOK is false.
					totalTime += 50000+50000;

				} else if (line.toUpperCase().indexOf("NOISETEST ") == 0) {
					// NOISETEST <seconds> <sample-rate>
					if (et.countTokens() == 2) {
						int a1 = Misc.atoi(et.nextToken());
						double a2 = Misc.atod(et.nextToken());
						if (a1 > 30) {
							if (a2 > 40.0) {
								// Duration must be over 30 s and sample rate over 40, for example
								// "NOISETEST 60 100" adds 60000 ms.
								totalTime += (a1 * 1000);
							}
							else
								isOK = false;
						}
						else
							isOK = false;
					}
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("SDTEST") == 0) {
					// SDTEST
					if (et.countTokens() == 0)
						totalTime += 120000;
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("SENSORCTRL") == 0) {
					// SENSORCTRL
					if (et.countTokens() == 0)
						totalTime += 450000;
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("SLEEP ") == 0) {
					// SLEEP <hours>:<minutes>
					if (et.countTokens() == 1) {
						timeStr = et.nextToken();
						StringTokenizer ts = new StringTokenizer(timeStr, ":");
						if (ts.countTokens() == 2) {
							String h = ts.nextToken();
							String m = ts.nextToken();
							if ((h = validateNumber(h, false)) == null || (m = validateNumber(m, false)) == null)
								isOK = false;
							else {
								// Signs are not allowed here. For example, "SLEEP 1:30" adds (60 +
								// 30) * 60 * 1000 = 5400000 ms.
								totalTime += ((Misc.atoi(h) * 60 + Misc.atoi(m)) * 60 * 1000);
							}
						}
						else
							isOK = false;
					}
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("SUBTITLE ") == 0) {
					// SUBTITLE <title>
					if (et.countTokens() >= 1)
						;	// should check for other keywords, but we ignore it
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("RAMP ") == 0) {
					// RAMP [from] [to] [seconds]
					if (et.countTokens() == 3) {
						String s1 = et.nextToken();
						String s2 = et.nextToken();
						String s3 = et.nextToken();
						if (validateNumber(s1, true) == null) isOK = false;
						if (validateNumber(s2, true) == null) isOK = false;
						if (validateNumber(s3, true) == null) isOK = false;
						if (isOK) {
							int a1 = Misc.atoi(s2);
							int a2 = Misc.atoi(s1);
							int a3 = Misc.atoi(s3);
							// The third argument is multiplied by the size of the step. For
							// example, "RAMP 20 25 60" adds 5 * 60 * 1000 = 300000 ms. A ramp in
							// either direction counts the same.
							totalTime += Math.abs(a1 - a2) * a3 * 1000;
						}
					}
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("TEMP ") == 0) {
					// TEMP [set-temp] OR
					// TEMP (ON | OFF)
					if (et.countTokens() == 1) {
						String s1 = et.nextToken();
						if (validateNumber(s1, true) == null && !s1.equalsIgnoreCase("off") && !s1.equalsIgnoreCase("on"))
							isOK = false;
					}
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("TIMING ") == 0) {
					// TIMING [ptp | gps]
					if (et.countTokens() == 1) {
						String s1 = et.nextToken();
						if (s1.equalsIgnoreCase("gps") || s1.equalsIgnoreCase("ptp"))
							totalTime += 240000;
						else
							isOK = false;
					}
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("USB1TEST") == 0) {
					// USB1TEST
					if (et.countTokens() == 0)
						totalTime += 120000;
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("USB0TEST") == 0) {
					// USB0TEST
					if (et.countTokens() == 0)
						totalTime += 120000;
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("VCOCHECK") == 0) {
					// VCOCHECK <seconds> (at least three more arguments)
					if (et.countTokens() >= 4) {
						// Only the first of the at least four arguments adds time, as seconds.
						totalTime += (Misc.atoi(et.nextToken()) * 1000);
					}
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("VCOVERIFY") == 0) {
					// VCOVERIFY LOCKED | UNLOCKED [seconds]
					if (et.countTokens() >= 1)
						;	// should check these but we ignore it
					else
						isOK = false;
					// no time allocated for this

				} else if (line.toUpperCase().indexOf("WAITGPS ") == 0) {
					// WAITGPS (at least two arguments)
					if (et.countTokens() >= 2)
						;	// should check these but we ignore it
					else
						isOK = false;

				} else {
					// don't know this command!
					GUI.error("Invalid sequence command: " + line);
					// valid is cleared only for unknown commands. They have already been reported,
					// so the status message below is skipped.
					valid = false;
					isOK = false;
				}

			}
		}


		if (isOK) {
			if (_testStartTime == 0)
				GUI.info("Estimated run time: " + timeToHHMM(totalTime) + " (hh:mm)");
			else {
				// While a test is running, the time already used is taken off the estimate. A
				// negative remainder means the test has overrun.
				totalTime -= (System.currentTimeMillis() - _testStartTime);
				if (totalTime >= 0)
					GUI.info("Test should complete in: " + timeToHHMM(totalTime) + " (hh:mm)");
				else
					GUI.info("Test should have completed: " + timeToHHMM(-totalTime) + " (hh:mm) ago");
			}
		}
		else {
			if (valid)
				statusMsg("Invalid " + keyword + " command: " + line);
		}
	}

	// ********************************************************************************************

	void discoverButton_actionPerformed(ActionEvent e) {
		// The list is replaced, not cleared, so a holder of the old Vector keeps the old contents.
		_commPortList = new Vector();			// clear out any previous search
		CommPortIdentifier portId;
		Enumeration en = CommPortIdentifier.getPortIdentifiers();

		// iterate through the ports
		while (en.hasMoreElements()) {
			portId = (CommPortIdentifier) en.nextElement();
			// Only serial ports are kept.
			switch (portId.getPortType()) {
				case CommPortIdentifier.PORT_SERIAL:
					_commPortList.add(portId.getName());
			}
		}

		new DiscoveryWorker(this, this).start();
	}

	// ********************************************************************************************

	void allLBBButton_actionPerformed(ActionEvent e) {
		String input;
		PebbleBTestUnit puBT;

		GUI.info("510xxxx LBBs supported.\nAn entry like 47 will become 5100047\nor you can enter the full 7 digits");
		for (int i = 0; i < PebbleBTestUnit.count(); i++) {
			input = GUI.getString("Low 2-4 digits of LBB SN", PebbleBTestUnit.getSN(i));
			puBT = PebbleBTestUnit.getUnit(i);

			// Shorter entries are zero-padded to four digits and prefixed with "510", so "47"
			// becomes "5100047". Exactly seven characters are taken as given.
			if (input.length() != 7) {
				while (input.length() < 4)
					input = "0" + input;
				input = "510" + input;
			}

			puBT.setLBBSN(input);
		}

		updateGUIDisplay(jScrollPane1);
	}

	// ********************************************************************************************

	void allCOMButton_actionPerformed(ActionEvent e) {
		// run in separate thread
		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < PebbleBTestUnit.count(); i++) {
					_comFindState = 0;
					startAComTest(i);
					// This waits until the test started for unit i sets _comFindState non-zero. It
					// never ends if the test leaves it at 0.
					while (_comFindState == 0)
						Misc.sleep(2000);
					// A negative state skips all the remaining units.
					if (_comFindState < 0)				// break out on fail
						break;
				}
	
				updateGUIDisplay(jScrollPane1);
			}
		}).start();
	}

	// ********************************************************************************************

	void startButton_actionPerformed(ActionEvent e) {
		_testStartTime = System.currentTimeMillis();
		_batchTestWorker = new BatchTestWorker(this, this);
		_batchTestWorker.start();			// start testing
		statusMsg("Test running");
	}

	// ********************************************************************************************

	void abortButton_actionPerformed(ActionEvent e) {
		if (_batchTestWorker != null) {
			System.out.println("ABORT button");
			_batchTestWorker.abortTest(0);			// abort all of'em
			statusMsg("Test aborted");
		}
		// Clearing the start time makes a later scan report a fresh estimate instead of the time
		// remaining.
		_testStartTime = 0;
	}

	// ********************************************************************************************

	void setupButton_actionPerformed(ActionEvent e) {
		// (see if configuration file exists)
		String edFileName = "PebbleTest.ped";
		File f = new File(edFileName);
		if (f.exists() == false) {
			GUI.error(edFileName + " does not exist!");
			return;
		}

		// get edited values
		ParamEditor PEd = new ParamEditor (_testGUI, "Pebble Chamber Test Parameter Editor", edFileName, _cfgName);

		// if we clicked OK in the parameter editor...
		if (!PEd.isCancelled()) {
			// The configuration is read again only when the editor was closed with OK.
			try {
				_cfg.read();			// get the new settings
			}
			catch (IOException ex) {
			}
		}
	}

	// ********************************************************************************************

	void aboutButton_actionPerformed(ActionEvent e) {
		GUI.info("PebbleTest - v" + _version + "\nCopyright (c) 2022-2023, Example Instruments, Inc.");
	}

	// ********************************************************************************************
	// *** MISC and UTILITY ROUTINES **************************************************************
	// ********************************************************************************************

	String validateNumber(String s, boolean canBeNeg) {
		// Only the allowed characters are checked, not the form of the number. "1.2.3", "-+5" and
		// the empty string all pass. The input is returned unchanged on success and null
		// otherwise.
		char[] c = s.toCharArray();

		for (int i = 0; i < s.length(); i++) {
			if ((c[i] >= '0' && c[i] <= '9') || c[i] == '.' || ((c[i] == '-' || c[i] == '+') && canBeNeg))
				;
			else
				return null;
		}
		return s;
	}

	// ********************************************************************************************

	boolean setTheTemperature(String t) {
		// With IgnoreChamber set, no command is run and the result is always true.
		if (_cfg.getBoolean("IgnoreChamber", false) == false) {
			try {
				SystemCall.run("settemp " + t, false);
			}
			catch (Exception ex) {
				UserMsg.error("*** Can't set temperature: " + ex.getMessage());
				return false;
			}
		}
		return true;
	}

	// ********************************************************************************************
	// *** TIME ROUTINES **************************************************************************
	// ********************************************************************************************

	public static String convertTime(long m, boolean useLocal) {
		// A time of 0 is taken as unset.
		if (m == 0)
			return "none";

		GregorianCalendar gc = null;
		if (useLocal)
			gc = new LocalCalendar(m);
		else
			gc = new GMTCalendar(m);
		StringBuffer sb = new StringBuffer();
		String monthStr = "JanFebMarAprMayJunJulAugSepOctNovDec";
		// Each month name is three letters, so index * 3 is its offset, for example March (2)
		// gives 6.
		m = gc.get(Calendar.MONTH) * 3;				// reuse m
		sb.append(monthStr.substring((int)m, (int)m + 3));
		sb.append(" " + gc.get(Calendar.DAY_OF_MONTH));
		sb.append(", " + gc.get(Calendar.YEAR));
		sb.append("  " + Misc.itoa(gc.get(Calendar.HOUR_OF_DAY), 2));
		sb.append(":" + Misc.itoa(gc.get(Calendar.MINUTE), 2));
		sb.append(":" + Misc.itoa(gc.get(Calendar.SECOND), 2));
		sb.append("." + Misc.itoa(gc.get(Calendar.MILLISECOND), 3));
		return sb.toString();
	}

	// ********************************************************************************************

	String timeToHHMM(long t) {
		DecimalFormat fmt = new DecimalFormat();
		fmt.setMinimumFractionDigits(0);
		fmt.setMaximumFractionDigits(0);
		fmt.setMinimumIntegerDigits(2);
		fmt.setGroupingUsed(false);
		String s = "";
		if (t < 0) {
			s = "-";
			t = -t;
		}

		// Milliseconds are rounded to the nearest second, then adding 30 rounds to the nearest
		// minute. For example, 5400000 ms gives "01:30", and 89500 ms gives 90 s, which gives
		// "00:02". The hours are not capped at 99.
		t = (t + 500) / 1000;
		t += 30;
		t /= 60;		// now minutes

		String mm = ":" + fmt.format(t % 60);
		s = s + fmt.format(t / 60) + mm;
		return (s);
	}

	// ********************************************************************************************

	String timeToHHMMSS(long t) {
		DecimalFormat fmt = new DecimalFormat();
		fmt.setMinimumFractionDigits(0);
		fmt.setMaximumFractionDigits(0);
		fmt.setMinimumIntegerDigits(2);
		fmt.setGroupingUsed(false);
		String s = "";
		if (t < 0) {
			s = "-";
			t = -t;
		}

		// Milliseconds are rounded to the nearest second. For example, 3725400 ms gives 3725 s,
		// which gives "01:02:05".
		t = (t + 500) / 1000;

		String rest = ":" + fmt.format(t % 60);
		t /= 60;		// now minutes
		rest = ":" + fmt.format(t % 60) + rest;
		s = s + fmt.format(t / 60) + rest;
		return (s);
	}

	// ********************************************************************************************
	// *** GUI HANDLING ROUTINES ******************************************************************
	// ********************************************************************************************

	void statusMsg(String s) {
		statusBar.setText(s);
	}

	// ********************************************************************************************

	void scriptMsg(String s) {
		scriptBar.setText(s);
	}

	// ********************************************************************************************

	void initGUIForTest() {
		textArea.setText("");
	}
	// ********************************************************************************************

	void addToGUI(String s) {
		textArea.append(s);
		textArea.append(System.getProperty("line.separator"));
		// This keeps the newest output in view after each appended line.
		kScroller.scroll();
	}
}
