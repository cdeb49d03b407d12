package kmi.utilities;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JFrame;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.SCPCom;
import kmi.tools.SystemCall;

public class PebbleTestFrame extends JFrame {

	public static ConfigFile _cfg = null;
	
	String _selectedRange = "NA";

	/** Worker thread that runs one test command for a unit */
	static class CommandWorkerThread extends Thread {
		boolean _done;
		String _cmd;
		int _uix;
		boolean _aborted;
		private final PebbleTestFrame _parent;
		public CommandWorkerThread(PebbleTestFrame aParent, String cmd, int uix) {
			_parent = aParent;
			_cmd = cmd;
			_uix = uix;
		}
		
		public void run() {
			// Read the current LBB file
			ConfigFile lbbCfg;
			// Requires _cfg to be set before any worker runs, or this throws. A separator is added
			// when missing, so the default gives C:\Temp\LBB_<text>.cfg.
			String dbDir = PebbleTestFrame._cfg.getValue("DBDir", "C:\\Temp\\");
			if (!dbDir.endsWith(File.separator)) {
				dbDir = dbDir + File.separator;
			}
			String filename = dbDir + "LBB_" + PebbleBTestUnit.currentLBB(_uix).getText() + ".cfg";
			lbbCfg = new ConfigFile(filename);
			try {
				// If the LBB entry cannot be read, the worker returns with _done still false.
				lbbCfg.read();
			} catch (IOException ex) {
				GUI.error("Could not open LBB entry(2): " + filename);
				return;
			}
			
			// Each pass runs the command once. A helper that returns false prints a message, then
			// falls through to the two-second sleep at the bottom and tries again. Only
			// tooManyErrors, _aborted or a branch that returns ends the loop. A name that matches
			// no branch just sleeps and repeats.
			while (true) {
				// The tokenizer is rebuilt on every pass so that a retry reads its arguments from
				// the start again. A blank or empty command throws on the first nextToken.
				StringTokenizer toker = new StringTokenizer(_cmd);
				String name = toker.nextToken();
				
				// First thing is to see if we need to abort?
				if (PebbleBTestUnit.tooManyErrors(_uix)) {
					_done = true;
					return;
				}
				// An abort breaks out with _done still false, while too many errors returns with
				// _done set. That is how the two cases stay apart.
				if (_aborted) {
					break;
				}
				
				if (name.equalsIgnoreCase("ADCSHORT")) {
					// The result of the helper decides between finishing and retrying, not the
					// pass or fail of the test itself.
					if (_parent.adcShortingTest()) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test ADCs for shorts");
					}
				} else if (name.equalsIgnoreCase("CALDAC")) {
					if (_parent.caldacTest(Misc.atod(toker.nextToken()), Misc.atod(toker.nextToken()), 
								   Misc.atod(toker.nextToken()))) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test CALDAC");
					}
				} else if (name.equalsIgnoreCase("CMRR")) {
					if (_parent.cmrrTest(toker.nextToken(), toker.nextToken(), toker.nextToken())) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test CMRR");
					}
				} else if (name.equalsIgnoreCase("DEVICES")) {
					boolean passedDevices = false;
					long startTime = System.currentTimeMillis();
					try {
						String eth1 = PebbleBTestUnit.getEth1(_uix);
						// Run the test
						String cmd = "plink -no-antispoof -ssh root@" + eth1 + " -pw PASSWORD \"/root/bin/test_mediacomp\"";
						
						// The test passes if any output line starts with "PASS". Lines starting
						// with "Error:" are logged only up to that point. Any exception is
						// swallowed and counts as a failure.
						String[] results = SystemCall.runWithStdIO(cmd, null, null);
						if ((results != null) && (results.length > 0)) {
							for (int ii=0; ii<results.length; ii++) {
								if (results[ii].startsWith("Error:")) {
									PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "DEVICES" + ": " + results[ii]);
								}
								if (results[ii].startsWith("PASS")) {
									passedDevices = true;
									break;
								}
							}
						}
						// The stored LBB socket is disconnected, and after a two-second wait it is
						// cleared for this unit.
						if (PebbleBTestUnit.getLBBSocket(_uix) != null) {
							PebbleBTestUnit.getLBBSocket(_uix).disconnect();
						}
						Misc.sleep(2000);
						PebbleBTestUnit.setLBBSocket(_uix, null);
						
					} catch (Exception ex) { }					
					if (passedDevices) {
						System.out.println("- " + PebbleBTestUnit.getSN(_uix) + ": DEVICES OK");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "INFO DEVICES OK");
						_parent.accumRawData(name, _uix, "OK");
					} else {
						System.out.println("* " + PebbleBTestUnit.getSN(_uix) + ": DEVICES FAIL");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR DEVICES FAIL");
						_parent.accumRawData(name, _uix, "FAIL");
					}
					if (!passedDevices) {
						long elapsedTime = System.currentTimeMillis() - startTime;
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "DEVICES" + ": " + "Failed storage device test");
						System.out.println("* Failed storage device test");
					}
					// Pass or fail, this command is never retried.
					_done = true;
					return;
				} else if (name.equalsIgnoreCase("HIGHSPAN")) {
					if (_parent.adcHighSpanTest(toker.nextToken(), toker.nextToken())) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test ADC high span/zero");
					}
				} else if (name.equalsIgnoreCase("HIGHRANGE")) {
					// The range value is passed as text, "20.0" for high and "2.5" for low.
					// _selectedRange changes only if setRange succeeds.
					if (_parent.setRange(_uix, "20.0")) {
						_parent._selectedRange = "HIGH";
						_done = true;
						return;
					} else {
						System.out.println("* Unable to set high range");
					}
				} else if (name.equalsIgnoreCase("LOWRANGE")) {
					if (_parent.setRange(_uix, "2.5")) {
						_parent._selectedRange = "LOW";
						_done = true;
						return;
					} else {
						System.out.println("* Unable to set low range");
					}
				} else if (name.equalsIgnoreCase("LOWSPAN")) {
					if (_parent.adcLowSpanTest(toker.nextToken(), toker.nextToken())) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test ADC low span/zero");
					}
				} else if (name.equalsIgnoreCase("MPOSSHORT")) {
					if (_parent.mposShortingTest()) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test MPOS for shorts");
					}
				} else if (name.equalsIgnoreCase("MPOSSPAN")) {
					if (_parent.mposSpanTest(toker.nextToken(), toker.nextToken(), toker.nextToken())) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test MPOS span/zero");
					}
				} else if (name.equalsIgnoreCase("SDTEST")) {
					long startTime = System.currentTimeMillis();
					boolean passedTest = false;
					try {

						String eth1 = PebbleBTestUnit.getEth1(_uix);
						String cmd = "plink -no-antispoof -ssh root@" + eth1 + " -pw PASSWORD \"/root/bin/test_sd2\"";
						String[] results = SystemCall.runWithStdIO(cmd, null, null);
						if ((results != null) && (results.length > 0)) {
							for (int ii=0; ii<results.length; ii++) {
								if (results[ii].startsWith("Error:")) {
									PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "SDTEST" + ": " + results[ii]);
								}
								if (results[ii].startsWith("PASS")) {
									passedTest = true;
									break;
								}
							}
						}
						if (PebbleBTestUnit.getLBBSocket(_uix) != null) {
							PebbleBTestUnit.getLBBSocket(_uix).disconnect();
						}
						Misc.sleep(2000);
						PebbleBTestUnit.setLBBSocket(_uix, null);
						
					} catch (Exception ex) { }					
					if (passedTest) {
						System.out.println("- " + PebbleBTestUnit.getSN(_uix) + ": SDTEST OK");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "INFO SDTEST OK");
						_parent.accumRawData(name, _uix, "OK");
					} else {
						System.out.println("* " + PebbleBTestUnit.getSN(_uix) + ": SDTEST FAIL");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR SDTEST FAIL");
						_parent.accumRawData(name, _uix, "FAIL");
					}
					if (!passedTest) {
						long elapsedTime = System.currentTimeMillis() - startTime;
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "SDTEST" + ": " + "Failed SD card test");
						System.out.println("* Failed SD card test");
					}
					_done = true;
					return;
				} else if (name.equalsIgnoreCase("SENSORCTRL")) {
					if (_parent.sensorCtrlTest()) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test SENSORCTRL");
					}
				} else if (name.equalsIgnoreCase("SHORTADC")) {
					// If BITINIT succeeds the command counts as done, even when I2CBITS then
					// fails. Only a BITINIT failure leads to a retry.
					if (_parent.runLBBCommand("BITINIT")) {
						if (!_parent.runLBBCommand("I2CBITS 0 0 0 0")) {
							System.out.println("* Unable to short ADC inputs (2)");
						}
						_done = true;
						return;
					} else {
						System.out.println("* Unable to short ADC inputs (1)");
					}
				} else if (name.equalsIgnoreCase("NOISETEST")) {
					int noiseTestTimeSeconds = Misc.atoi(toker.nextToken());
					double maxNoise = Misc.atod(toker.nextToken());
					// The timeout is the test length plus 180, so a 60-second noise test waits up
					// to 240 for the reply.
					Vector reply = PebbleTestFrame.runRHRequest(_uix, "noisetest ext " + noiseTestTimeSeconds + " 0 0 0\r", noiseTestTimeSeconds + 180);
					if (reply != null) {
						boolean worked = false;
						boolean failed = false;
						long startTime = System.currentTimeMillis();
						int chNum = 0;
						for (int ii=0; ii < reply.size(); ii++) {
							String s2 = (String) reply.get(ii);
							// Only the text from "Ch" onward is used, and it must split into
							// exactly three tokens. The first is the channel name with any
							// trailing colon dropped, and the second is the noise value.
							int ix = s2.indexOf("Ch");
							if (ix >= 0) {
								String s3 = s2.substring(ix);
								StringTokenizer tok3 = new StringTokenizer(s3);
								if (tok3.countTokens() == 3) {
									
									String chNameStr = tok3.nextToken();
									if (chNameStr.endsWith(":")) {
										chNameStr = chNameStr.substring(0, chNameStr.length() - 1);
									}
									double noise = Misc.atod(tok3.nextToken());
									// The key takes the range last set by HIGHRANGE or LOWRANGE,
									// for example NOISETEST_HIGH_<channel>. It is
									// NOISETEST_NA_<channel> if neither has run. _selectedRange
									// lives on the parent, so any unit's worker can change it.
									_parent.accumRawData(name + "_" + _parent._selectedRange + "_" + chNameStr, _uix, "" + noise);
									
									chNum++;
									// A value below the limit fails, so the limit is a minimum in
									// dB, not a maximum.
									if (noise < maxNoise) {
										// Didn't pass
										PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + chNameStr + ": " + 
												Misc.places(noise, 1) + "dB (vs " +
												Misc.places(maxNoise, 1) + ")");
										System.out.println("* " + s3 + " (limit " + maxNoise + ")");
										failed = true;
									} else {
										PebbleBTestUnit.intermediateMsg(_uix, startTime, "INFO " + chNameStr + ": " + 
												Misc.places(noise, 1) + "dB (vs " +
												Misc.places(maxNoise, 1) + ")");
									}
									worked = true;
								}
							}
						}
						// Exactly three channel lines are expected. Any other count fails the test
						// even if every value met the limit.
						if (chNum != 3) {
							PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR NOISETEST Invalid");
							failed = true;
						}
						// Once any channel was parsed, the command counts as done even when it
						// failed. A reply with no channel lines returns without setting _done and
						// is not retried.
						if (worked) {
							if (!failed) {
								PebbleBTestUnit.intermediateMsg(_uix, startTime, "INFO NoiseTest OK");
							}
							_done = true;
						}
						return;
					} else {
						System.out.println("* Unable to perform noise test");
					}
				} else if (name.equalsIgnoreCase("TIMING")) {
					boolean passedTest = false;
					// TIMING gps|ptp
					long startTime = System.currentTimeMillis();
					String mode = toker.nextToken();
					
					String eth1 = PebbleBTestUnit.getEth1(_uix);
					String sn = PebbleBTestUnit.getSN(_uix);
					
					String configFile = "_dig1_1_PebbleFrontEnd.cfg";
					String remoteConfigDir = "/usr/rock/SMARTSDist/config/modules/";
					String remoteConfigFile = remoteConfigDir + configFile;
					String timeSource = null;
					// Only "gps" and "ptp" map to a time source value.
					if (mode.equalsIgnoreCase("gps")) {
						timeSource = "2-GPS Internal";
					}
					if (mode.equalsIgnoreCase("ptp")) {
						timeSource = "7-PTP Slave";
					}
					
					String tempDir = "C:\\Temp\\";
					if (!new File(tempDir).exists()) {
						new File(tempDir).mkdirs();
					}
					// A temp directory per serial number keeps units tested at the same time from
					// overwriting each other's copy of the config.
					tempDir = tempDir + sn + "\\";
					if (!new File(tempDir).exists()) {
						new File(tempDir).mkdirs();
					}
					String localFile = tempDir + configFile;
					// The old local copy is deleted first so that a failed download cannot leave a
					// stale file to be read.
					new File(localFile).delete();
					try {
						if (_parent.download(eth1, remoteConfigFile, tempDir)) {
							ConfigFile cfg = new ConfigFile(localFile);
							cfg.read();
							// The file is written, uploaded and the unit restarted only when the
							// time source differs. The restart runs only when the upload returns
							// 0.
							if (!cfg.getValue("TimeSource").equalsIgnoreCase(timeSource)) {
								// Change and upload
								cfg.setValue("TimeSource", timeSource);
								cfg.write();
								String keyFile = null;
								if (SCPCom.put(60, eth1, 22, "root", "PASSWORD",
										localFile, remoteConfigDir, configFile) == 0) {
									// Restart the device
									System.out.println("Unit " + sn + ": Timing changed to " + mode);
									String cmd = "plink -no-antispoof -ssh root@" + eth1 + " -pw PASSWORD \"rock restart\"";
									SystemCall.run(cmd, true);
								}
							} else {
								System.out.println("Unit " + sn + ": Timing is already " + mode);
							}
							passedTest = true;
						}					
					} catch (Exception ex) { }
					// The local copy is removed whether or not the download or upload worked.
					if (new File(localFile).exists()) {
						new File(localFile).delete();
					}
					if (passedTest) {
						System.out.println("- " + PebbleBTestUnit.getSN(_uix) + ": TIMING OK");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "INFO TIMING OK");
						_parent.accumRawData(name, _uix, "OK");
					} else {
						System.out.println("* " + PebbleBTestUnit.getSN(_uix) + ": TIMING FAIL");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR TIMING FAIL");
						_parent.accumRawData(name, _uix, "FAIL");
					}
					if (!passedTest) {
						long elapsedTime = System.currentTimeMillis() - startTime;
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "TIMING" + ": " + "Failed timing mode change to " + mode);
						System.out.println("* Failed TIMING test");
					}
					_done = true;
					return;
					
				} else if (name.equalsIgnoreCase("USB0TEST")) {
					boolean passedTest = false;
					long startTime = System.currentTimeMillis();
					try {
						String eth1 = PebbleBTestUnit.getEth1(_uix);
						String cmd = "plink -no-antispoof -ssh root@" + eth1 + " -pw PASSWORD \"/root/bin/test_usbdrv usb0\"";
						String[] results = SystemCall.runWithStdIO(cmd, null, null);
						if ((results != null) && (results.length > 0)) {
							for (int ii=0; ii<results.length; ii++) {
								if (results[ii].startsWith("Error:")) {
									PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "USB0TEST" + ": " + results[ii]);
								}
								if (results[ii].startsWith("PASS")) {
									passedTest = true;
									break;
								}
							}
						}
						if (PebbleBTestUnit.getLBBSocket(_uix) != null) {
							PebbleBTestUnit.getLBBSocket(_uix).disconnect();
						}
						Misc.sleep(2000);
						PebbleBTestUnit.setLBBSocket(_uix, null);
	
					} catch (Exception ex) { }					
					if (passedTest) {
						System.out.println("- " + PebbleBTestUnit.getSN(_uix) + ": USB0TEST OK");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "INFO USB0TEST OK");
						_parent.accumRawData(name, _uix, "OK");
					} else {
						System.out.println("* " + PebbleBTestUnit.getSN(_uix) + ": USB0TEST FAIL");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR USB0TEST FAIL");
						_parent.accumRawData(name, _uix, "FAIL");
					}
					if (!passedTest) {
						long elapsedTime = System.currentTimeMillis() - startTime;
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "USB0TEST" + ": " + "Failed USB0 test");
						System.out.println("* Failed USB0 test");
					}
					_done = true;
					return;
				} else if (name.equalsIgnoreCase("USB1TEST")) {
					boolean passedTest = false;
					long startTime = System.currentTimeMillis();
					try {
						String eth1 = PebbleBTestUnit.getEth1(_uix);
						String cmd = "plink -no-antispoof -ssh root@" + eth1 + " -pw PASSWORD \"/root/bin/test_usbdrv usb1\"";
						String[] results = SystemCall.runWithStdIO(cmd, null, null);
						if ((results != null) && (results.length > 0)) {
							for (int ii=0; ii<results.length; ii++) {
								if (results[ii].startsWith("Error:")) {
									PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "USB1TEST" + ": " + results[ii]);
								}
								if (results[ii].startsWith("PASS")) {
									passedTest = true;
									break;
								}
							}
						}
						if (PebbleBTestUnit.getLBBSocket(_uix) != null) {
							PebbleBTestUnit.getLBBSocket(_uix).disconnect();
						}
						Misc.sleep(2000);
						PebbleBTestUnit.setLBBSocket(_uix, null);
						
					} catch (Exception ex) { }					
					if (passedTest) {
						System.out.println("- " + PebbleBTestUnit.getSN(_uix) + ": USB1TEST OK");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "INFO USB1TEST OK");
						_parent.accumRawData(name, _uix, "OK");
					} else {
						System.out.println("* " + PebbleBTestUnit.getSN(_uix) + ": USB1TEST FAIL");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR USB1TEST FAIL");
						_parent.accumRawData(name, _uix, "FAIL");
					}
					if (!passedTest) {
						long elapsedTime = System.currentTimeMillis() - startTime;
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "USB1TEST" + ": " + "Failed USB1 test");
						System.out.println("* Failed USB1 test");
					}
					_done = true;
					return;
				} else if (name.equalsIgnoreCase("VCOCHECK")) {
					if (_parent.vcoCheckTest(Misc.atoi(toker.nextToken()), Misc.atoi(toker.nextToken()), 
							Misc.atoi(toker.nextToken()), Misc.atoi(toker.nextToken()))) 
					{
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test VCO pull");
					}
				} else if (name.equalsIgnoreCase("VCOVERIFY")) {
					if (_parent.vcoVerifyTest(Misc.atoi(toker.nextToken()))) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test VCO Return");
					}
				} else if (name.equalsIgnoreCase("WAITGPS")) {
					// First parameter is time quality to wait for
					int expectedTQ = Misc.atoi(toker.nextToken());
					
					// Peek at time quality
					int lastTQ = 0;
					// Time quality is polled with a 5-second timeout. lastTQ keeps the highest TQ
					// seen in this reply, and it is logged on every poll.
					Vector v = PebbleTestFrame.runRHRequest(_uix, "pbltq\r", 5L);
					if (v != null) {
						for (int ii=0; ii<v.size(); ii++) {
							String s = (String) v.get(ii);
							StringTokenizer tok2 = new StringTokenizer(s, "=");
							// Only lines of the form TQ=<n> are read. Other lines and lines with
							// extra '=' signs are skipped.
							if ((tok2.countTokens() == 2) && (tok2.nextToken().equalsIgnoreCase("TQ"))) {
								int tq = Misc.atoi(tok2.nextToken());
								if (tq > lastTQ) {
									lastTQ = tq;
								}								

								if (tq >= expectedTQ) {
									_done = true;
									break;
								}
							}
						}
						// Log last TQ
						_parent.accumRawData(name, _uix, "" + lastTQ);
					} else {
						System.out.println("* Unable to request time quality");
					}
				}
				Misc.sleep(2000);
			}
		}
	}


}
