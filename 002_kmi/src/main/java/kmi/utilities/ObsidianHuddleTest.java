/*
 * Runs a group test of networked units, driven by a config in the user's home directory that names
 * a directory of ObsidianHuddleTest*.cfg test configs, one of which the user picks. scan2 starts
 * one FxWorker thread per host address; each worker pings the host and reads a line from WFV_PORT,
 * adding responders to _results. Each responder is then queried in turn through getDetails, which
 * logs in with sendPassword and parses rtparams output read by getLine. Units whose type and
 * channel count match are offered for selection and sorted by serial. Each selected unit gets a
 * config jar over SCP and a validate command, then the tool waits, writes a CSV log, copies a
 * model config tree, sets values on the target hardware.cfg, and launches a batch file.
 */
package kmi.utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.guiutil.GUI;
import kmi.guiutil.StringSelectDialog;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.SCPCom;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;

/**
* A utility that allows group testing of units
*/
public class ObsidianHuddleTest  {

	/**
	 * Console port used by getDetails and sendValidate for the prompt, password and command
	 * exchange.
	 */
	static final int	RHCONSOLEPORT		= 9900;

	/** Scan results as list of addresses found */
	private	Vector		_results = new Vector();
	/** Network candidates */
	private	Vector		_candidates = new Vector();
	/** Units selected by user */
	private	Vector		_unitsUsed = new Vector();

	/**
	 * Port each scan worker connects to after a successful ping; the host counts as found only if
	 * it sends a line with at least one non-blank token before a newline.
	 */
	static final int	WFV_PORT		= 9999;

	/**
	 * Cap on live workers; scan2 sleeps one second at a time while _threadCount is at or above it.
	 */
	static final int	MAX_THREADS		= 200;

	/**
	 * scan2 overwrites these for each range; FX_THREADS sizes _threads, and THR_LAST above 255
	 * makes workers build addresses with two host octets.
	 */
	int 				FX_THREADS 		= 255;
	int					THR_FIRST		= 1;
	int					THR_LAST		= 254;

	/** Number of possible units found by the scan */
	private int			_found			= 0;
	/** IP subnet prefix sn.sn.sx */
	private	String		_subnet;
	/** scan threads */
	private FxWorker[]	_threads;

	/**
	 * Lock guarding _threadCount and _found, which the scan threads and scan2 share; _results is a
	 * Vector, whose add is itself synchronized.
	 */
	Object				_sync			= new Object();
	int					_threadCount;



	/**
	* Creates a new instance (just once)
	*/
    public ObsidianHuddleTest(String[] args)  {
		ConfigFile	globafc;
		ConfigFile testfc;

		String		testdir;
		File		fent;

		String		test;
		String[]	tests;
		Vector		testv;
		String		cfgname;

		String		netrange;
		String		rdstype;
		int			chcount;
		int			maxunits;
		double		minswver;
		String		userdir;

		Vector		uisv;
		UnitInfo	ui;
		String[]	uils;
		String[]	uisel;
		String		unitcfg;

		boolean		needlong;
		int			waitsec;
		int			sendres;
		int			slicesec;
		String		testlogs;
		LocalCalendar lcal;
		String		lgfile;
		BufferedWriter	lgf;

		String		err;

		String		rockmdl;
		String		rockhndir;

		int			sps;
		String		prefix;
		String		smcfg;
		ConfigFile	sfc;
		int			unitid;
		String		dxtr;
		int			unit;

		String		raddx;



		// Global config is read from the home directory; a missing or unreadable file ends the
		// program with status 1.
		userdir = System.getProperty("user.home");

		cfgname = userdir + File.separatorChar + "ObsidianHuddleTest.cfg";
		globafc = new ConfigFile(cfgname);

		try {
			globafc.read();
		} catch (IOException e) {
			System.err.println("* No ObsidianHuddleTest.cfg defined");
			System.exit(1);
		}

		// Common names a path; when it does not end in a separator, everything after the last
		// separator is dropped, so "/tests/Common.cfg" becomes "/tests/". If the separator is
		// absent or at position 0, the value is kept as is.
		testdir = globafc.getValue("Common");
		if (testdir == null)  {
			System.err.println("* No Common cfg file in config");
			System.exit(1);
		}
		if (!testdir.endsWith(File.separator))  {
			int pos;

			pos = testdir.lastIndexOf(File.separator);
			if (pos > 0)  {
				testdir = testdir.substring(0, pos + 1);
			}
		}

		testv = new Vector();
		fent = new File(testdir);
		// File.list returns null when the path is not a readable directory, which is treated as
		// fatal.
		tests = fent.list();
		if (tests == null)  {
			System.err.println("* Cannot read Common directory " + testdir);
			System.exit(1);
		}
		// Collects base names of the test configs, e.g. "ObsidianHuddleTestB.cfg" gives
		// "ObsidianHuddleTestB"; the cut is at the first ".cfg" in the name.
		for (int ix = 0; ix < tests.length; ix++)  {
			if (tests[ix].startsWith("ObsidianHuddleTest") &&
				tests[ix].endsWith(".cfg"))  {

				int pos;

				pos = tests[ix].indexOf(".cfg");
				testv.add(tests[ix].substring(0, pos));
			}
		}

		tests = new String[testv.size()];
		for (int ix = 0; ix < testv.size(); ix++)  {
			tests[ix] = (String)testv.get(ix);
		}

		// A null choice means the dialog was cancelled.
		test = GUI.getChoice("Select Test Configuration", "Test Select", tests, null);
		if (test == null)  {
			System.err.println("* No test selected");
			System.exit(1);
		}

		// The chosen name is joined directly to testdir, which relies on testdir ending in a
		// separator after the trimming above.
		cfgname = testdir + test + ".cfg";
		testfc = new ConfigFile(cfgname);

		try {
			testfc.read();
		} catch (IOException e) {
			System.err.println("* No Common ObsidianHuddleTest.cfg defined");
			System.exit(1);
		}

		// Network is a comma-separated list of address prefixes; each one is scanned separately by
		// scan2.
		netrange = testfc.getValue("Network");
		if (netrange == null)  {
			System.err.println("* No Network defined in config");
			System.exit(1);
		}
		// Defaults apply when keys are absent; the type compare below ignores case, so "obsidian"
		// matches the "Obsidian" value getDetails sets.
		rdstype = testfc.getValue("Type", "obsidian");
		chcount = testfc.getInt("Channels", 4);
		maxunits = testfc.getInt("MaxUnits", 6);
		minswver = testfc.getDouble("MinSwVer", 3.11d);


		System.out.println("Obsidian Huddle Test v1.6");
		System.out.println("");



		// do the network scan here
		try {
			System.out.println("Scanning for units on " + netrange + "X...");
			// Cleared once so that hits from every range collect in the same list.
			_results.clear();
			{
				StringTokenizer st;
				String range;

				st = new StringTokenizer(netrange, ",");
				while (st.hasMoreTokens())  {
					range = st.nextToken();
					// The program arguments go to each scan as the optional hex host range.
					scan2(range, args);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		_candidates = new Vector();

		if (_results.size() > 0)  {
			for (int rx = 0; rx < _results.size(); rx++)  {
				String	item;

				item = (String)_results.elementAt(rx);
				{
					StringTokenizer st;
					String ipaddr;

					// The first whitespace token of each result is taken as the address; blank
					// entries are skipped.
					st = new StringTokenizer(item);
					if (st.countTokens() > 0)  {
						ipaddr = st.nextToken();
						ui = new UnitInfo(ipaddr);
						_candidates.add(ui);
					}
				}
			}
		}


		// now interrogate each candidate
		uisv = new Vector();
		// Candidates are queried one at a time, each taking at least a few seconds; the progress
		// uses integer math, so the 3rd of 12 (ix 2) shows 16%.
		for (int ix = 0; ix < _candidates.size(); ix++)  {
			ui = (UnitInfo)_candidates.get(ix);

			System.out.print("Checking units " + 
				100 * ix / _candidates.size() + "%\r");

			// Kept only if the query succeeded and both type (ignoring case) and channel count
			// equal the test config.
			if (getDetails(ui) && 
				ui._rockType.equalsIgnoreCase(rdstype) && ui._chCount == chcount)  {

				uisv.add(ui);
			}
		}

		uils = new String[uisv.size()];
		for (int ix = 0; ix < uisv.size(); ix++)  {
			uils[ix] = ((UnitInfo)uisv.get(ix))._unitTag;
		}

		System.out.println("Selecting units...        ");
		{
			StringSelectDialog	sldlg;

			sldlg = new StringSelectDialog(null, "Select Units", "Units", uils, true);
			uisel = sldlg.getSelections();
			if (uisel == null)  System.exit(1);
		}


		_unitsUsed = new Vector();
		// Each selected tag is mapped back to the first unit whose tag matches ignoring case.
		for (int ix = 0; ix < uisel.length; ix++)  {
			for (int ux = 0; ux < uisv.size(); ux++)  {
				ui = (UnitInfo)uisv.get(ux);
				if (uisel[ix].equalsIgnoreCase(ui._unitTag))  {
					_unitsUsed.add(ui);
					break;
				}
			}
		}

		// bubble sort
		{
			boolean done;

			// done here means a swap happened; each swap restarts the pass from the start, and the
			// loop ends after a pass with no swap. Tags are compared as numbers, so "12","3"
			// becomes "3","12".
			done = true;		//force once thru
			while (done)  {
				done = false;

				for (int x = 0; x < _unitsUsed.size() - 1; x++)  {
					int y;
					UnitInfo	ui1;
					UnitInfo	ui2;

					y = x + 1;
					ui1 = (UnitInfo)_unitsUsed.get(x);
					ui2 = (UnitInfo)_unitsUsed.get(y);
					if (Misc.atoi(ui1._unitTag) > Misc.atoi(ui2._unitTag))  {
						_unitsUsed.set(x, ui2);
						_unitsUsed.set(y, ui1);
						done = true;
						break;
					}
				}
			}
		}

		// The limit is checked only after selection, and exceeding it ends the program.
		if (_unitsUsed.size() > maxunits)  {
			System.err.println("* Too many units selected, max is " + maxunits);
			System.exit(1);
		}

		if (!GUI.getYesNo("Found and selected " + _unitsUsed.size() + " units. Is this correct?", "Found all?"))  {
			System.exit(1);
		}


		System.out.println("Reconfiguring the units...");
		// needlong turns true as soon as any unit is configured, so the LongRestart wait applies
		// whenever at least one unit was selected.
		needlong = false;


		unitcfg = testfc.getValue("UnitConfig");
		if (unitcfg == null)  {
			System.err.println("* Unit configuration file not defined");
			System.exit(1);
		}

		for (int ux = 0; ux < _unitsUsed.size(); ux++)  {
			ui = (UnitInfo)_unitsUsed.get(ux);

			needlong = true;

			System.out.println("Configuring " + ui._unitTag + "...");

			// Copies the unit config file to the unit as ftpconfig.jar with a 30 second limit;
			// only results 1, 2 and 3 map to an error message and exit, and any other value
			// continues.
			sendres = SCPCom.put(30000, ui._ipaddr, 22, "root", "<password>", 
				FileUtil.fixPath(unitcfg), "/usr/rock/SMARTSDist/injar", "ftpconfig.jar");
			err = null;
			switch(sendres)  {
				case 1: err = "Failed to connect";
				  break;
				case 2: err = "Failed to authenticate";
				  break;
				case 3: err = "Failed transfer";
				  break;
			}
			if (err != null)  {
				System.err.println("* Could not send configuration to unit " +
					ui._unitTag + ": " + err);
				System.exit(1);
			}

			// sleep and then trigger the flash config
			if (!sendValidate(ui))  {
				System.err.println("* Could not send validation command to unit " + 
					ui._unitTag);
				System.exit(1);
			}
		}



		// wait for the units to restart...
		System.out.println("Waiting for units to restart and stabilize...");
		// Counts down in 5 second slices; a wait of 302 runs 61 slices, 305 seconds, because the
		// loop stops only once the count is at or below zero.
		waitsec = testfc.getInt("UnitRestart", 300);
		if (needlong)  {
			waitsec = testfc.getInt("LongRestart", 1200);
		}
		slicesec = 5;
		while (waitsec > 0)  {
			System.out.print("Waiting... " + waitsec + "    \r");

			Misc.sleep(slicesec * 1000);

			waitsec -= slicesec;
		}
		System.out.println("\r\nRestart wait complete");




		// write the test log
		testlogs = testfc.getValue("TestLog");
		// Logs go into a subdirectory named after the chosen test, created with any missing
		// parents.
		if (testlogs == null)  {
			System.err.println("* No test log directory defined in config");
			System.exit(1);
		}

		if (!testlogs.endsWith(File.separator))  {
			testlogs += File.separator;
		}

		lcal = new LocalCalendar(System.currentTimeMillis());

		testlogs += test;
		new File(testlogs).mkdirs();

		// One CSV per run, named from the current local time.
		lgfile = testlogs + File.separator + "ObsidianHuddleTest_" + lcal.toFileName() + ".csv";
		try {
			lgf = new BufferedWriter(new FileWriter(lgfile));
			for (int ix = 0; ix < _unitsUsed.size(); ix++)  {
				ui = (UnitInfo)_unitsUsed.get(ix);

				lgf.write(ui._rockType + "-" + ui._chCount + "," + ui._unitTag + "," + ui._ipaddr + "\r\n");
			}
			lgf.close();
		} catch (IOException e) {
			System.err.println("* Log entry:" + e.toString());
			System.exit(1);
		}


		
		System.out.println("Configuring Rockhound...");
		
		System.out.println("Copying base configuration...");
		rockmdl = testfc.getValue("RockhoundModel");
		if (rockmdl == null)  {
			System.err.println("* Rockhound model directory not defined");
			System.exit(1);
		}
		// Both directories must exist; a trailing separator is added because moveDir joins names
		// directly onto these paths.
		if (!(new File(rockmdl)).exists())  {
			System.err.println("* Rockhound model directory does not exist");
			System.exit(1);
		}
		if (!rockmdl.endsWith(File.separator))  rockmdl += File.separator;

		rockhndir = testfc.getValue("RockhoundDir");
		if (rockhndir == null)  {
			System.err.println("* Rockhound target directory not defined");
			System.exit(1);
		}
		if (!(new File(rockhndir)).exists())  {
			System.err.println("* Rockhound target directory does not exist");
			System.exit(1);
		}
		if (!rockhndir.endsWith(File.separator))  {
			rockhndir += File.separator;
		}
		// The copy target is the config subdirectory of RockhoundDir.
		rockhndir += "config";
		rockhndir += File.separator;

		moveDir(rockmdl, rockhndir);


		System.out.println("Setting channel IDs...");
		sps = testfc.getInt("SPS", 100);
		prefix = null;
		// Maps the sample rate to a one-letter channel ID prefix; any rate not listed ends the
		// program.
		switch (sps)  {
			case 2000:  prefix = "H";
				break;
			case 1000:  prefix = "M";
				break;
			case 500:   prefix = "D";
				break;
			case 250:   prefix = "S";
				break;
			case 200:   prefix = "B";
				break;
			case 100:   prefix = "C";
				break;
			case 50:    prefix = "L";
				break;
			case 40:    prefix = "F";
				break;
			case 20:    prefix = "T";
				break;
			case 10:    prefix = "X";
				break;
			case 1:     prefix = "I";
				break;
		}
		if (prefix == null)  {
			System.err.println("* Can't set SPS prefix for " + sps + " sps");
			System.exit(1);
		}

		// Read after the copy, so it is the hardware.cfg now in the target config directory.
		smcfg = rockhndir + "hardware.cfg";
		sfc = new ConfigFile(smcfg);
		try {
			sfc.read();
		} catch (IOException e) {
			System.err.println("* No target hardware.cfg defined");
			System.exit(1);
		}

		// IDs run on across units and channels for every slot up to maxunits, padded to at least
		// two digits; with 4 channels and prefix C, dig1 gets C01 to C04 and dig2.ch1 gets C05.
		unitid = 1;
		for (int ux = 1; ux <= maxunits; ux++)  {
			for (int cx = 1; cx <= chcount; cx++)  {
				dxtr = "" + (unitid++);
				while (dxtr.length() < 2)  {
					dxtr = "0" + dxtr;
				}
				sfc.setValue("dig" + ux + ".ch" + cx + ".Id", prefix + dxtr);
			}
		}

		System.out.println("Setting IP addresses IDs...");
		// Slots beyond the selected units get this machine's own inside address; with 2 units and
		// maxunits 6, dig3 to dig6 point here.
		raddx = Misc.getMyInsideIPAddress(false);
		for (int ux = 0; ux < maxunits; ux++)  {
			String	dig;
			String	addr;

			unit = ux + 1;
			if (ux < _unitsUsed.size())  {
				ui = (UnitInfo)_unitsUsed.get(ux);

				dig = "dig" + unit + ".RBServer";
				addr = ui._ipaddr;
			} else {
				//just on me
				dig = "dig" + unit + ".RBServer";
				addr = raddx;
			}

			sfc.setValue(dig, addr);
		}

		for (int ux = 0; ux < _unitsUsed.size(); ux++)  {
			ui = (UnitInfo)_unitsUsed.get(ux);
		}

		// now start Rockhound
		System.out.println("Starting Rockhound...");
		// Re-read because rockhndir was extended with the config subdirectory above.
		rockhndir = testfc.getValue("RockhoundDir");
		if (!rockhndir.endsWith(File.separator))  {
			rockhndir += File.separator;
		}

		try {
			String	cmdfile;
			BufferedWriter	bwf;
			File	fbat;

			// The launcher batch file in the home directory is replaced each run; it changes into
			// RockhoundDir and runs winrun.bat there.
			cmdfile = userdir + File.separatorChar + "rclaunch.bat";
			fbat = new File(cmdfile);
			if (fbat.exists())  fbat.delete();
			bwf = new BufferedWriter(new FileWriter(cmdfile));
			bwf.write("@echo off");
			bwf.newLine();
			bwf.write("cd " + rockhndir);
			bwf.newLine();
			bwf.write("." + Misc.FILESEP + "winrun.bat");
			bwf.newLine();
			bwf.close();
			SystemCall.run(new String[] { cmdfile }, false);
		} catch (Exception e) {
			System.err.println("* Count not start Rockhound: " + e.toString());
			System.exit(1);
		}

		if (_unitsUsed.size() > maxunits)  {
			System.err.println("* Too many units selected, max is " + maxunits);
			System.exit(1);
		}

		// Reached only after the launcher is started; every failure above exits with status 1.
		System.exit(0);
	}






	/**
	 * Copies a directory tree from srcdir to trgdir, recursing into subdirectories; both paths
	 * must end with a separator since names are appended directly. Registration, done.tag and
	 * descr.cfg files and any name containing ".jar" are not copied, and any copy failure ends the
	 * program.
	 */
	void moveDir(String srcdir, String trgdir)  {
		File	fthis;
		String[]	files;

		fthis = new File(srcdir);
		files = fthis.list();
		for (int ix = 0; ix < files.length; ix++)  {
			String fp;

			// The absolute path is built only to test whether the entry is a directory.
			fp = fthis.getAbsolutePath() + Misc.FILESEP + files[ix];
			if (new File(fp).isDirectory())  {
				moveDir(srcdir + files[ix] + File.separator, trgdir + files[ix] + File.separator);
			} else if (files[ix].equalsIgnoreCase("smartsregistration.cfg") || 
				files[ix].equalsIgnoreCase("done.tag"))  {
				//skip this one
			} else if (files[ix].equalsIgnoreCase("descr.cfg"))  {
				//skip this one too
			} else if (files[ix].indexOf(".jar") < 0)  {
				//do the copy
				try {
					FileUtil.copy(srcdir + files[ix], trgdir + files[ix]);
				} catch (IOException e) {
					System.err.println("* Cannot copy to " + trgdir + files[ix] + ": " + e.toString());
					System.exit(1);
				}
			}
		}
	}



	/**
	* Sends the validate command to a unit
	* @param ui unit info
	* @return true if sent
	*/
	public boolean sendValidate(UnitInfo ui)  {
		String		ipaddr;
		SimpleSocket	rhcon;

		// Opens the console, waits for the first byte, pauses 2 seconds, logs in, then sends
		// "validate update" with CR; any exception yields false, and the socket is always
		// disconnected in finally.
		ipaddr = ui._ipaddr;
		rhcon = new SimpleSocket(ipaddr, RHCONSOLEPORT);
		try {
			int		duration;

			rhcon.connect();
			// Blocks until the unit sends its first byte, so the login starts only after the
			// console responds.
			rhcon.getInputStream().read();

			duration = 2000;
			Misc.sleep(duration);
			if (!sendPassword(rhcon))  throw new Exception("Can't send password");

			String		nwcmd;
			OutputStream os;

			nwcmd = "validate update" + "\r";
			os = rhcon.getOutputStream();
			os.write(nwcmd.getBytes());
			os.flush();
			// Pause so the command can go out before the finally block disconnects.
			Misc.sleep(1000);
			return true;
		} catch (Exception e) {
			//nothing
		} finally {
			rhcon.disconnect();
		}
		return false;
	}






	/**
	* Attaches to RH and fetches the details
	* @param ui unit info
	* @return true if got it
	*/
	public boolean getDetails(UnitInfo ui)  {
		String		ipaddr;
		SimpleSocket	rhcon;

		ipaddr = ui._ipaddr;
		// Logs in like sendValidate, sends rtparams and scans key=value lines until all four
		// wanted values are seen; true means they were stored on ui.
		rhcon = new SimpleSocket(ipaddr, RHCONSOLEPORT);
		try {
			long	until;
			int		duration;
			String	line;
			String	rdstype;
			String	chcount;
			String	unitid;
			String	swver;

			rhcon.connect();

			rhcon.getInputStream().read();

			duration = 2000;
			Misc.sleep(duration);
			if (!sendPassword(rhcon))  throw new Exception("Can't send password");

			String		nwcmd;
			OutputStream os;

			nwcmd = "rtparams" + "\r";
			os = rhcon.getOutputStream();
			os.write(nwcmd.getBytes());
			os.flush();
			Misc.sleep(1000);

			duration = 2000;
			until = System.currentTimeMillis() + duration;
			// Starts as Rock, so it is never null and the check below waits only on the other
			// three; a Rock2=true line switches it to Obsidian.
			rdstype = "Rock";
			chcount = null;
			unitid = null;
			swver = null;
			// Reading stops after 2 seconds without a two-part line, since each such line pushes
			// the deadline out again.
			while (System.currentTimeMillis() < until)  {
				line = getLine(rhcon, until);
				if (line != null)  {
					StringTokenizer	st;
					String key;
					String	val;

					st = new StringTokenizer(line, "=");
					// Only lines splitting into exactly two parts on '=' count, so empty values or
					// values containing '=' are ignored.
					if (st.countTokens() == 2)  {
						key = st.nextToken();
						val = st.nextToken();

						if (key.equalsIgnoreCase("Rock2") && val.equalsIgnoreCase("true"))  {
							rdstype = "Obsidian";
						}
						// The channel count is taken from the first digitizer's setting only.
						if (key.equalsIgnoreCase("dig1.NPhysicalChannels"))  {
							chcount = val;
						}
						if (key.equalsIgnoreCase("SerialNumber"))  {
							unitid = val;
						}
						if (key.equalsIgnoreCase("SMARTS.SWVersion"))  {
							swver = val;
						}
						// Returns as soon as all values are present, whatever order the keys
						// arrive in.
						if (rdstype != null && 
							chcount != null && 
							unitid != null && 
							swver != null)  {

							ui._rockType = rdstype;
							ui._chCount = Misc.atoi(chcount);
							ui._unitTag = unitid;
							ui._swVer = swver;

							return true;
						}
						until = System.currentTimeMillis() + duration;
					}
				} else {
					Misc.sleep(1000);
				}
			}
			rhcon.disconnect();

			return false;
		} catch (Exception e) {
		} finally {
			rhcon.disconnect();
		}
		return false;
	}






	/**
	 * Reads one line of printable ASCII, ending at CR, LF, the deadline or disconnect; the outer
	 * loop always returns on its first pass. With CRLF input the LF is left for the next call,
	 * which then returns an empty string that getDetails ignores.
	 */
	public String getLine(SimpleSocket ss, long until) throws IOException  {
		StringBuffer sb = new StringBuffer();
		int ch;

		while (true)  {
			sb.setLength(0);
			InputStream is = ss.getInputStream();
			// A null stream is treated as a dead unit and reported as no line.
			if (is == null)  {
				// Likely unit went dead.
				return (null);
			}
			ch = -1;
			while (System.currentTimeMillis() < until && 
				ss.isConnected() && 
				ch != '\r' && 
				ch != '\n')  {

				if (is.available() > 0)  {
					char pref;

					// Keeps the previous character so an LF right after CR inside this loop is
					// skipped.
					pref = (char)ch;
					ch = is.read();
					if (ch == -1)  {
						// End of input stream detected...
						return (null);
					}
					if (ch == (int)'\n' && pref == (int)'\r')  {
						ch = 0;
						continue;
					}
					// Only characters from space to tilde are kept; the mask does not change them
					// in that range.
					if (ch >= (int)' ' && ch <= (int)'~')  {
						sb.append ((char)(0x000000ff & ((char)ch)));
					}
				} else {
					// Polls every 100 ms instead of blocking, so the deadline is checked between
					// reads.
					Misc.sleep (100);
				}
			} // end of read a line
			return(sb.toString());
		}
	}









	/**
	 * Reads whatever arrives until a one-second quiet gap; a '>' anywhere in that burst means a
	 * prompt and returns true. With no bytes at all it returns false; otherwise the password is
	 * sent once and the next burst is checked the same way, returning false if it still lacks '>'.
	 */
	public boolean sendPassword(SimpleSocket ss) throws IOException  {
		String password = "<password>\n";
		int ch;
		boolean sentpwd = false;
		boolean pwdsent = false;
		int nbytes;

		while (true)  {
			gotpwd:
			{
				nbytes = 0;
				while (true)  {
					if (ss.getInputStream().available() > 0)  {
						ch = ss.getInputStream().read();
						nbytes++;
						if ((char)ch == '>')  {
							sentpwd = true;
						}
					} else {
						Misc.sleep (1000);
						if (ss.getInputStream().available() <= 0)  {
							// No bytes in a pass means the unit went quiet, including after the
							// password was sent.
							if (nbytes == 0)  {
								return(false);
							} else {
								break;
							}
						}
					}
				}
				if (sentpwd)  {
					return(true);
				}
				// The password was sent and still no prompt: it was not accepted
				if (pwdsent)  {
					return(false);
				}

				// Sends password....
				{
					OutputStream os;

					os = ss.getOutputStream();
					os.write(password.getBytes());
					os.flush();
					pwdsent = true;
					Misc.sleep (1000);
				}
			} // end of test for password
		} // end of retry until not timed out
	}





	/**
	* Does a scan and returns a Vector of String (addresses)
	* @param domain subnet address to search
	* @param uv optional start and end of the host range, in hex
	* @return list of devices found
	* @exception InterruptedException on signal
	*/
	public Vector scan2(String domain, String[] uv) throws InterruptedException   {
		int		sx;
		int		ex;

		if (domain == null)  {
			return(_results);
		}

		// Hosts default to 1 to 254; exactly two arguments replace them as hex, so "1" "3FF" scans
		// 1 to 1023, and a start below 0 or an end not above the start abandons this range.
		sx = 1;
		ex = 254;
		if (uv.length == 2)  {

			sx = Misc.htoi(uv[0]);
			ex = Misc.htoi(uv[1]);
			if (sx < 0 || ex <= sx)  {
				System.err.println("Invalid network size: " + sx + " - " + ex);
				return(_results);
			}
		}

		// Get the first 3 octets
		{
			int	pt;



			pt = domain.lastIndexOf(".");
			if (ex > 255)  {
				int		po;

				po = domain.substring(0, pt).lastIndexOf(".");
				if (po <= 0)  {
					System.err.println("* Invalid local address: " + domain);
					return(_results);
				}
				_subnet = domain.substring(0, po);
			} else {
				if (pt <= 0)  {
					System.err.println("* Invalid local address: " + domain);
					return(_results);
				}
				_subnet = domain.substring(0, pt);
			}
		}


		// This can be long because of timeouts. So do each one in a separate thread.
		THR_FIRST = sx;
		THR_LAST = ex; // Not device 0 or 255

		// One slot per possible host index; thx never exceeds the number of hosts, so it fits.
		FX_THREADS = ex + 1;
		_threads = new FxWorker[FX_THREADS];

		int					thx;

		thx = 0;
		for (int ix = THR_FIRST; ix <= THR_LAST; ix++)  {
			while (_threadCount >= MAX_THREADS)  {
				Misc.sleep(1000);	//msec
			}
			// Hosts whose low byte is 0 or 255 are skipped; in 1 to 1023 these are 255, 256, 511,
			// 512, 767, 768 and 1023.
			if ((ix % 256) != 0 && (ix % 256) != 255)  {
				// Each worker covers exactly one host, the same value as its first and last index.
				_threads[thx] = new FxWorker(this, thx, ix, ix);
				_threads[thx].start();
				thx++;
			}
		}

		// Wait for all threads to exit
		boolean alldone = false;

		// Workers clear their own slot when done, so polling every 500 ms for all-null slots waits
		// for every worker.
		while (!alldone)  {
			alldone = true;

			for (int ix = 0; ix < FX_THREADS; ix++)  {
				if (_threads[ix] != null)  alldone = false;
			}

			if (!alldone)  {
				Misc.sleep(500);
			}
		}

		// _found is never reset, so with several ranges this prints the running total.
		System.out.println("Found " + _found + " possibilities");

		return(_results);
	}










	/**
	* Spawned from the main to scan the local LAN in parallel
	*/
	protected static class FxWorker extends Thread  {
		int		_ix;		// thread index
		int		_sx;		// first host index
		int		_ex;		// last host index


		/**
		 * Scan state shared with scan2 through the owner: subnet, thread slots, results and
		 * counters.
		 */
		private final ObsidianHuddleTest owner;

		/**
		* Creates a new instance
		* @param sx first host index
		* @param ex last host index
		*/
		public FxWorker(ObsidianHuddleTest parent, int ix, int sx, int ex)  {
			owner = parent;
			_ix = ix;
			_sx = sx;
			_ex = ex;

			// Counted in the constructor, before start, so the throttle in scan2 sees the new
			// worker at once.
			synchronized (owner._sync)  {
				owner._threadCount++;
			}
		}


		/**
		* Do a whole block as a thread
		*/
		@Override
		public void run()  {
			String	dest;

			for (int ix = _sx; ix <= _ex; ix++)  {
				StringBuffer	sb;
				int		port;
				dest = null;

				sb = new StringBuffer();


				// With two host octets, host 300 becomes subnet plus ".1.44".
				if (owner.THR_LAST > 255)  {
					dest = owner._subnet + "." + ix / 256 + "." + ix % 256;
				} else {
					dest = owner._subnet + "." + ix;
				}
				port = WFV_PORT;

				try {
					int res;

					// Uses Windows ping options: 3 echo requests, each waiting 500 ms; exit code 0
					// means a reply.
					res = SystemCall.run("ping -n 3 -w 500 " + dest, true);
					if (res == 0)  {
						SimpleSocket rhcon;

						rhcon = new SimpleSocket(dest, port);
						rhcon.connect();

						try {
						while (true)  {
							int	ch;

							// Reads byte by byte up to the newline; end of stream disconnects and
							// rethrows, dropping the host.
							ch = rhcon.getInputStream().read();
							if (ch == '\n')  {
								break;
							}
							if (ch == -1)  {
								// End of input stream detected..
								throw new IOException("End of input stream.");
							}
							sb.append((char)ch);
							yield();
						}
						} catch (IOException ioe)  { rhcon.disconnect(); throw ioe; }
						rhcon.disconnect();
						// A line with at least one non-blank token marks the host as found.
						if ((new StringTokenizer(sb.toString())).countTokens() > 0)  {
							owner._results.add(dest);
							synchronized (owner._sync)  {  owner._found++;  }
						}
					}
				} catch (Exception autoe) {
				}
			}


			// finished
			owner._threads[_ix] = null;

			// Decremented after the slot is cleared, releasing room for scan2's throttle.
			synchronized (owner._sync)  {
				owner._threadCount--;
			}
		}
	}







	/**
	* Unit info class
	*/
class UnitInfo {

		/** network address */
		String		_ipaddr;
		/** RD type */
		String		_rockType;
		/** chcount */
		int			_chCount;
		/** Serial */
		String		_unitTag;
		/** SW version as 3.22 */
		String		_swVer;

		/**
		 * Only the address is set here; getDetails fills the remaining fields.
		 */
		public UnitInfo(String ipaddr)  {
			_ipaddr = ipaddr;
		}
	}








	/**
	 * Arguments, when exactly two, are the hex start and end of the host range for every scanned
	 * network.
	 */
	public static void main(String[] args) {
		new ObsidianHuddleTest(args);
	}
}
