/*
 * Prepares a unit for a bench test from inside the constructor, which ends with System.exit. A
 * config file in the user's home names the main config, and the main config supplies the base
 * directories. The operator then enters a tag and picks 3 or 6 channels. Configuration goes ahead
 * only if the tag's stanza in stations.ini has a dir= line and the unit's station.ini gives both
 * q330eth= and q330sn=. In that case values are set on the hardware, transient and front-end
 * ConfigFile objects, and then a batch file is written and launched.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

public class Q330SPlusATE {

	/**
	 * Path of the config file in the user's home whose Q330CfgDB key names the main config file.
	 */
	String _icfgName;

	String _cfgName;

	String _rhBase;				// Rockhound base dir

	String _q330Base;

	String _q330Progs;

	String _unitSN;

	String _unitDir;

	String _debugMode = null;

	ConfigFile _cfg;

	ConfigFile _icfg;

	/**
	 * Set to 3 or 6 from the channel dialog, or 0 when the dialog is cancelled; doubled, it gives
	 * the digitizer channel count.
	 */
	int _channels = 0;

	/**
	 * Constructor
	 * 
	 * @param args
	 *            command-line arguments
	 */

	public Q330SPlusATE(String[] args) {

		GUI
				.info("Q330S+ Bench Test v1.6\n\nPlease turn on sensor power!\n\nMake sure no copies of Willard, Pecos or Rockhound are running talking to this unit!");

		/*
		 * Get path to Q330CfgDB.cfg
		 */

		_icfgName = System.getProperty("user.home") + File.separatorChar
				+ "Q330CfgDB.cfg";

		_icfg = new ConfigFile(_icfgName);

		try {
			// Without this file there is no way to locate the main config, so the program exits at
			// once with status 0.
			_icfg.read();

		} catch (IOException x) {

			GUI.error("Can't find home/Q330CfgDB.cfg");

			System.exit(0);
		}

		/*
		 * Read config file
		 */

		_cfgName = _icfg.getValue("Q330CfgDB",
				"H:\\Q330S+\\ATECfg\\Q330Test.cfg");

		_cfg = new ConfigFile(_cfgName);

		// Use system look and feel

		try {
			// Failures are ignored and the default look is kept; the dialogs shown before this
			// call use the default look as well.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		} catch (Exception e) {
		}

		try {
			_cfg.read();

		} catch (IOException x) {

			// These in-memory values stand in when the main config can't be read, so the lookups
			// below still resolve.
			_cfg.setValue("Q330Dir", "H:\\Q330S+\\");
			_cfg.setValue("Q330Progs", null);
			_cfg.setValue("RHDir", "C:\\Rockhound\\SMARTSDist\\");
		}

		_rhBase = _cfg.getValue("RHDir", "C:\\Rockhound\\SMARTSDist\\");

		_q330Base = _cfg.getValue("Q330Dir", "H:\\Q330S+\\");

		// When no Q330Progs value is given, it is derived from Q330Dir; for example, H:\Q330S+\
		// gives H:\Q330S+\Programs\.
		_q330Progs = _cfg.getValue("Q330Progs", _q330Base + "Programs\\");

		/*
		 * Bring up selection dialog for Q330S+ and # of channels
		 */

		_unitSN = GUI.getString("Q330S+ Tag number?", "Which Q330S+");

		String chans = GUI.getChoice("Number of channels", "Channels",
				new String[] { "3", "6" }, "3");

		if (chans != null) {

			if (chans.equalsIgnoreCase("3")) {
				_channels = 3;
			}

			if (chans.equalsIgnoreCase("6")) {
				_channels = 6;
			}

		} else {

			// Cancelling the channel choice clears the tag, so the stanza lookup and all
			// configuration are skipped and the program goes straight to exit.
			_unitSN = null;

			_channels = 0;
		}

		/*
		 * Get unit directory
		 */

		String line;

		String path = _q330Progs + "stations.ini";

		String tag = "[" + _unitSN + "]";

	// The label lets break setpt leave the whole lookup, either when a dir= line is found in the
	// tag's stanza or when the file ends.
	setpt: if (_unitSN != null) {

			try {

				BufferedReader in = new BufferedReader(new FileReader(path));

				List errs = new ArrayList();

				boolean inStanza = false;

				for (;;) {

					line = in.readLine();

					if (line == null) {
						in.close();
						break setpt;
					}

					if (line.startsWith("[")) {

						// Every header line ends the current stanza, and the check that follows
						// reopens it only for the line starting with [tag]; so only dir= lines
						// between [tag] and the next header count.
						inStanza = false;
					}

					if (line.startsWith(tag)) {

						inStanza = true;
					}

					if (inStanza && line.startsWith("dir=")) {

						// Strips the 4-character dir= prefix; below, _unitDir only decides whether
						// to continue, since the station.ini path is built from the tag.
						_unitDir = line.substring(4);

						in.close();
						break setpt;
					}
				}

			} catch (IOException x) {

				GUI.error(x.toString());
			}
		}

		/*
		 * Read station.ini under Units\<tag>
		 */

		if (_unitDir != null) {

			path = _q330Base + "Units" + Misc.FILESEP + _unitSN + Misc.FILESEP + "station.ini";

			String qhost = null;

			String qserial = null;

			try {

				BufferedReader in = new BufferedReader(new FileReader(path));

				List errs = new ArrayList();

				for (;;) {

					line = in.readLine();

					if (line == null) {
						break;
					}

					// The loop reads to the end, so if a key repeats its last occurrence wins;
					// substring(8) and substring(7) strip the key prefixes.
					if (line.startsWith("q330eth=")) {

						qhost = line.substring(8);
					}

					if (line.startsWith("q330sn=")) {

						qserial = line.substring(7);
					}
				}

				in.close();

			} catch (IOException x) {
				GUI.error(x.toString());
			}

			// If either value is missing, nothing is configured and the program exits.
			if (qhost != null && qserial != null) {

				/*
				 * Access files
				 */

				ConfigFile hardwareCfg = new ConfigFile(_rhBase
						+ "config" + Misc.FILESEP + "hardware.cfg");

				ConfigFile transientCfg = new ConfigFile(_rhBase
						+ "config" + Misc.FILESEP + "transient.cfg");

				ConfigFile frontEndCfg = new ConfigFile(_rhBase
						+ "config" + Misc.FILESEP + "modules" + Misc.FILESEP + "_dig1_1_Q330FrontEnd.cfg");

				ConfigFile integratorCfg = new ConfigFile(_rhBase
						+ "config" + Misc.FILESEP + "modules" + Misc.FILESEP + "DataIntegrator.cfg");

				// Two digitizer channels for each physical channel; for example, 3 gives 6.
				int totalCh = _channels * 2;

				/*
				 * Modify hardware.cfg
				 */

				try {

					hardwareCfg.read();

					hardwareCfg.setValue("dig1.Name", _unitSN);

					hardwareCfg.setValue("dig1.SerialNo", qserial);

					hardwareCfg.setValue("dig1.Host", qhost);

					hardwareCfg.setValue("NChannels", "" + totalCh);

					/*
					 * Modify transient.cfg
					 */

					transientCfg.read();

					transientCfg.setValue(
							"_dig1_1_Q330FrontEnd.PastFailedLives", "0");

					transientCfg.setValue("TestsActive", "false");

					transientCfg.setValue("DoTests", null);

					transientCfg.setValue("DontTests", null);

					/*
					 * Read DataIntegrator.cfg
					 */

					integratorCfg.read();

					/*
					 * Modify _dig1_1_Q330FrontEnd.cfg
					 */

					frontEndCfg.read();

					frontEndCfg.setValue("NPhysicalChannels", "" + _channels);

					frontEndCfg.setValue("NDigitizerChannels", "" + totalCh);

					String SPS = "200sps";

					// All 12 slots are filled, and VCh1 to VCh12 are cleared, so that after the
					// next loop only the first totalCh VCh entries hold values, whatever the
					// earlier contents were.
					for (int ii = 0; ii < 12; ii++) {

						hardwareCfg.setValue("dig1.ch" + (ii + 1)
								+ ".FullScaleADCCounts", "8388608");

						hardwareCfg.setValue("dig1.ch" + (ii + 1) + ".Id", "C"
								+ (ii + 1));

						frontEndCfg.setValue("VCh" + (ii + 1), null);
					}

					for (int ii = 0; ii < totalCh; ii++) {

						// _channels is 3 or 6 here, never 0, because a zero count clears the tag
						// earlier. The first _channels entries get 100sps and the next _channels
						// get 1000sps, while ii % _channels gives the physical channel. With 3
						// channels, VCh1 to VCh3 become ch1 to ch3 at 100sps and VCh4 to VCh6
						// become ch1 to ch3 at 1000sps.
						switch (ii / _channels) {

						case 0:
							SPS = "100sps";
							break;

						case 1:
							SPS = "1000sps";
							break;

						default:
							break;
						}

						frontEndCfg
								.setValue("VCh" + (ii + 1), "ch"
										+ ((ii % _channels) + 1) + " " + SPS);
					}

					/*
					 * Run batch file for Rockhound
					 */

					try {

						path = System.getProperty("user.home")
								+ File.separatorChar + "rclaunch.bat";

						File batFile = new File(path);

						// Any existing batch file is deleted and rewritten on each run. Its three
						// lines turn echo off, change to the RHDir base, and run winrun.bat from
						// there.
						if (batFile.exists()) {
							batFile.delete();
						}

						BufferedWriter out = new BufferedWriter(
								new FileWriter(path));

						out.write("@echo off");
						out.newLine();
						out.write("cd \"" + _rhBase + "\"");
						out.newLine();
						out.write("." + Misc.FILESEP + "winrun.bat");
						out.newLine();

						out.close();

						out = null;

						// Waits 2 s after writing the batch file, launches it, then waits 5 s
						// before falling through to exit.
						Misc.sleep(2000);

						String[] args_ = new String[] { path };

						SystemCall.run(args_, false);

						Misc.sleep(5 * 1000);

					} catch (Exception e) {

						GUI.error(e.toString());
					}

				} catch (IOException x) {
					GUI.error(x.toString());
				}
			}
		}

		// Reached after success, cancellation and lookup failures alike.
		System.exit(0);
	}

	// Main entry

	public static void main(String[] args) {
		new Q330SPlusATE(args);
	}
}
