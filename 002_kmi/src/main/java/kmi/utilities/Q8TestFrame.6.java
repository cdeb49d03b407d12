package kmi.utilities;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;

/**
 * Test frame whose shared state is static, so the worker thread and the GUI see the same config,
 * abort button and unit settings.
 */
public class Q8TestFrame extends JFrame {
	public static JScrollPane jScrollPane1 = new JScrollPane();
	public static ConfigFile _cfg = null;
	public static BatchTestWorker _batchTestWorker = null;
	public static JButton _abortButton = new JButton();
	static Hashtable _fileDetails = new Hashtable();
	long _testStartTime = 0;
	long _lastUSBCommand = 0;
	public static int _commandedTemperature = 25;
	public static int _maxErrorsAllowed = 1000000;
	Vector _digitizerTests = null;
	
	/** Worker thread that prepares all units and runs the test script on them.
	 */
	class BatchTestWorker extends Thread {
		/** Keepgoing flag. */
		boolean running;

		/** Prepare the units and Pecos4, then execute the script line by line. */
		public void run() {
			String commandLine;
			// File details start empty for each run.
			_fileDetails = new Hashtable();
			_abortButton.setEnabled(true);
			running = true;
			updateGUIDisplay(jScrollPane1);

			// check the list of units; they must all have the same number of channels.
			int nchna = -1;
			// The first unit's channel count is the reference; any unit that differs stops the run
			// before anything is commanded.
			for (int i=0; i<Q8BTestUnit.count(); i++) {
				int nch = Q8BTestUnit.getNCh(i);
				if (nchna < 0) {
					nchna = nch;
				} else if (nchna != nch) {
					GUI.error("Unit "+Q8BTestUnit.getSN(i)+" has "+nch+" channels, others have "+nchna);
					statusMsg("Aborted");
					abortTest(1);
					return;
				}
			}
			
			// whenever the test program starts, turn USB power ON for all units
			statusMsg("Commanding USB power on");
			// A failure on any unit aborts the whole run. Units earlier in the list have already
			// received these commands.
			for (int i=0; i<Q8BTestUnit.count(); i++) {
				try {
					commandLine = "plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(i)+" -pw CHANGE_ME \"usbpwr on\"";
					SystemCall.run(commandLine, true);
					commandLine = "plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(i)+" -pw CHANGE_ME \"echo '604800\n' > /tmp/stayon\"";
					SystemCall.run(commandLine, true);
					commandLine = "plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(i)+" -pw CHANGE_ME \"kmiex @KMITester\"";
					SystemCall.run(commandLine, true);
					commandLine = "plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(i)+" -pw CHANGE_ME \"/root/bin/testphase chamber\"";
					SystemCall.run(commandLine, true);
					
					Q8BTestUnit.getUnit(i)._feBootCount = -1;
					Q8BTestUnit.showWifiStateOn(i, false);
					
					statusMsg("Running");
				} catch (Exception ex) {
					GUI.error("Could not turn on USB power: "+ex);
					statusMsg("Aborted");
					abortTest(1);
					return;
				}
			}
			// Records when USB commands were last sent to the units.
			_lastUSBCommand = System.currentTimeMillis();
			
			// check pre-requisites for ALL units
			_maxErrorsAllowed = _cfg.getInt("MaxErrorsAllowed", 1000000);
			// Captured after USB power-up. It serves as both the intermediate folder name and the
			// recorded StartTime.
			long testStartAt = System.currentTimeMillis();
			int lowTemp = Integer.MAX_VALUE;
			int highTemp = Integer.MIN_VALUE;
			// Reset to 25 on every run, so a TEMP value from a previous run does not carry over.
			_commandedTemperature = 25;
			boolean aborted = false;
			for (int i=0; i<Q8BTestUnit.count(); i++) {
				String sn = Q8BTestUnit.getSN(i);
				String eth = Q8BTestUnit.getEth1(i);
				if (_cfg.getBoolean("LBBViaSerial", false)) { // is lbb serial port specified yet?
					if (Q8BTestUnit.getCommPort(i).length() <= 0) {
						GUI.error("The COMM Port is not specified for unit "+sn);
						statusMsg("Aborted");
						abortTest(1);
						return;
					}
				}
				String lbb = Q8BTestUnit.currentLBB(i).getText();
				if (lbb.length() <= 0) {
					GUI.error("The LBB is not specified for unit "+sn);
					statusMsg("Aborted");
					abortTest(1);
					return;
				}
				// always store and operate on the LBB zero-padded to 7 digits
				lbb = Misc.atoi(lbb)+"";
				while (lbb.length() < 7) lbb = "0" + lbb;
				Q8BTestUnit.currentLBB(i).setText(lbb);
				
				String dbDir = _cfg.getValue("DBDir", "C:\\Temp\\");
				if (!dbDir.endsWith(File.separator)) dbDir += File.separator;
				File dbF = new File(dbDir);
				if (!dbF.exists()) dbF.mkdirs();
				// The unit's database file must already exist as LBB_<7 digits>.cfg. Creating the
				// directory above does not create this file.
				String dbFullPath = dbDir + "LBB_"+lbb+".cfg";
				if (!new File(dbFullPath).exists()) {
					GUI.error("Database entry not found for LBB "+lbb+"!");
					statusMsg("Aborted");
					abortTest(1);
					return;
				}
				// The WS socket is created once per unit, reused on later runs, and reconnected
				// only when it is not already connected.
				if (Q8BTestUnit.getWSSocket(i) == null) {
					Q8BTestUnit.setWSSocket(i, new SimpleSocket(eth, 18821));
				}
				try {
					if (!Q8BTestUnit.getWSSocket(i).isConnected()) {
						Q8BTestUnit.getWSSocket(i).connect();
					}
				} catch (Exception ex) {
					GUI.error("Cannot connect "+sn+" WS socket: "+ex.toString());
					statusMsg("Aborted");
					abortTest(1);
					return;
				}
				boolean connected = false;
				// Up to three attempts. The same connection object is kept across retries, and 15
				// s are slept after every failure including the last, so a unit that never
				// connects costs about 45 s before the abort.
				for (int ii=0; ii<3; ii++) {
					if (Q8BTestUnit.getLBBSocket(i) == null) {
						DataConnection dataConn;
						if (_cfg.getBoolean("LBBViaSerial", false)) {
							dataConn = new SimpleSerialPort(Q8BTestUnit.getCommPort(i), 115200, "8N1N");
						} else {
							dataConn = new SimpleSocket(eth, 18801);
						}
						Q8BTestUnit.setLBBSocket(i, dataConn);
					}
					try {
						if (!Q8BTestUnit.getLBBSocket(i).isConnected()) {
							Q8BTestUnit.getLBBSocket(i).connect();
						}
						connected = true;
						break;
					} catch (Exception ex) {
						Misc.sleep(15000);	// up to three tries, fifteen seconds between retries
					}
				}
				if (!connected) {
					GUI.error("Cannot connect "+sn+" LBB socket");
					statusMsg("Aborted");
					abortTest(1);
					return;
				}
			}

			// Answering No runs the full Pecos4 preparation and launch. Answering Yes skips
			// straight to the script, and then no purge is offered.
			if (!GUI.getYesNo("Pecos4 MUST be running.\nIs it already running?", "Pecos4?")) {
				
				// now prepare the pecos station file
				boolean purgeData = false;
				if (GUI.getYesNo("Purge the data directories before starting (recommended)?", "Purge?")) {
					purgeData = true;
				}
				int maxKB = 0;
				int maxMB = 0;
				String desiredMax = _cfg.getValue("Pecos4Storage", "2GB");
				// maxKB is always twice maxMB in KB. For example, "2GB" gives filemax=4194304 and
				// totaldisk=2048. Any value not in this list leaves both at 0, and 0 is what goes
				// into station.ini.
				if (desiredMax.equals("64MB")) {
					maxKB = 128 * 1024;
					maxMB = 64;
				} else if (desiredMax.equals("128MB")) {
					maxKB = 256 * 1024;
					maxMB = 128;
				} else if (desiredMax.equals("256MB")) {
					maxKB = 512 * 1024;
					maxMB = 256;
				} else if (desiredMax.equals("512MB")) {
					maxKB = 1024 * 1024;
					maxMB = 512;
				} else if (desiredMax.equals("1GB")) {
					maxKB = 2 * 1024 * 1024;
					maxMB = 1024;
				} else if (desiredMax.equals("2GB")) {
					maxKB = 4 * 1024 * 1024;
					maxMB = 2048;
				} else if (desiredMax.equals("4GB")) {
					maxKB = 8 * 1024 * 1024;
					maxMB = 4096;
				} else if (desiredMax.equals("8GB")) {
					maxKB = 16 * 1024 * 1024;
					maxMB = 8192;
				} else if (desiredMax.equals("16GB")) {
					maxKB = 32 * 1024 * 1024;
					maxMB = 16384;
				}
				
				String q8Dir = _cfg.getValue("Q8Dir", "C:\\Q8\\");
				String q8Progs = _cfg.getValue("Q8Programs", "C:\\Q8\\Programs\\");
				File s660Old = new File(q8Progs + "stations660.old");
				s660Old.delete();		// ignore return code
				// The current stations660.ini becomes stations660.old, and the old .old was
				// deleted first so the rename has a free name. If there is no .ini to rename,
				// reading .old fails and the test aborts.
				File s660Ini = new File(q8Progs + "stations660.ini");
				s660Ini.renameTo(new File(q8Progs + "stations660.old"));
				try {
					BufferedReader br = new BufferedReader(new FileReader(q8Progs + "stations660.old"));
					BufferedWriter bw = new BufferedWriter(new FileWriter(q8Progs + "stations660.ini"));
					boolean skipRead = false;
					for (;;) {
						String cline;					
						if (br == null) break;
						cline = br.readLine();
						if (cline == null) break;
						// Once the [Pecos4_Stations] header is seen, that line and everything
						// after it are dropped. The section is written fresh at the end of the
						// file after all unit stanzas.
						if (!skipRead) {
							if (cline.equals("[Pecos4_Stations]")) {
								skipRead = true;
								continue;
							}
							bw.write(cline);
							bw.newLine();
						}
					}
					br.close();
					br = null;
					bw.close();
					bw = null;
				} catch (FileNotFoundException fnfe) {
					statusMsg("stations660.old not found");
					abortTest(1);
					return;
				} catch (IOException io) {
					statusMsg("stations660.ini: "+io.toString());
					abortTest(1);
					return;
				}
				for (int i=0; i<Q8BTestUnit.count(); i++) {
					String sn = Q8BTestUnit.getSN(i);
					String eth = Q8BTestUnit.getEth1(i);
					String esn = Q8BTestUnit.getESN(i);
					boolean haveBase = false;
					boolean haveWifi = false;
					try {
						BufferedReader br = new BufferedReader(new FileReader(q8Progs + "stations660.ini"));
						for (;;) {
							String cline;					
							if (br == null) break;
							cline = br.readLine();
							if (cline == null) break;
							if (cline.equals("["+sn+"_1]")) {
								haveBase = true;
							}
							if (cline.equals("["+sn+"-1-W]")) {
								haveWifi = true;
							}
						}
						br.close();
						br = null;
					} catch (FileNotFoundException fnfe) {
						statusMsg("stations660.ini not found");
						abortTest(1);
						return;
					} catch (IOException io) {
						statusMsg("stations660.ini: "+io.toString());
						abortTest(1);
						return;
					}
					
					// A stanza is appended only when its exact header line is missing, so repeated
					// runs do not duplicate [SN_1] or [SN-1-W].
					if (!haveBase || !haveWifi) {
						try {
							BufferedWriter bw = new BufferedWriter(new FileWriter(q8Progs + "stations660.ini", true));

							if (!haveBase) {
								bw.write("["+sn+"_1]");
								bw.newLine();
								bw.write("desc=");
								bw.newLine();
								bw.write("dir="+q8Dir+"UNITS"+File.separator+sn+"_1"+File.separator);
								bw.newLine();
								bw.write("source=Pecos");
								bw.newLine();
							}
							if (!haveWifi) {
								bw.write("["+sn+"-1-W]");
								bw.newLine();
								bw.write("desc=");
								bw.newLine();
								bw.write("dir="+q8Dir+"UNITS"+File.separator+sn+"-1-W"+File.separator);
								bw.newLine();
								bw.write("source=Cimarron");
								bw.newLine();
							}
							
							bw.close();
							bw = null;
						} catch (IOException io) {
							statusMsg("stations660.ini: "+io.toString());
							abortTest(1);
							return;
						}
					}
					
					// Got stanza(s) into stations660.ini.  Now create the directories

					File unitDir = new File(q8Dir+"Units");
					if (!unitDir.exists()) unitDir.mkdirs();
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"_1");
					if (!unitDir.exists()) unitDir.mkdirs();
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"DATA");
					if (!unitDir.exists()) unitDir.mkdirs();
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"IDX");
					if (!unitDir.exists()) unitDir.mkdirs();
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"-1-W");
					if (!unitDir.exists()) unitDir.mkdirs();
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"-1-W"+File.separator+"ASL");
					if (!unitDir.exists()) unitDir.mkdirs();
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"-1-W"+File.separator+"DATASETS");
					if (!unitDir.exists()) unitDir.mkdirs();
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"-1-W"+File.separator+"FOURK");
					if (!unitDir.exists()) unitDir.mkdirs();
					
					// now create the station.ini file in the base station.
					// delete the existing one first (ignore return code)
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"station.ini");
					unitDir.delete();
					try {
						BufferedReader br = 
							new BufferedReader(new FileReader(q8Dir+"Models"+File.separator+"station.ini"));
						BufferedWriter bw = 
							new BufferedWriter(new FileWriter(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"station.ini"));
						for (;;) {
							String cline;					
							if (br == null) break;
							cline = br.readLine();
							if (cline == null) break;
							// Only lines starting with these keys are replaced; every other line
							// of the model file is copied unchanged.
							if (cline.startsWith("data=")) {
								bw.write("data="+q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"DATA");
								bw.newLine();
							} else if (cline.startsWith("idx=")) {
								bw.write("idx="+q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"IDX");
								bw.newLine();
							} else if (cline.startsWith("q660eth=")) {
								bw.write("q660eth="+eth);
								bw.newLine();
							} else if (cline.startsWith("q660sn=")) {
								bw.write("q660sn="+esn);
								bw.newLine();
							} else if (cline.startsWith("webport=")) {
								// The serial number is joined as text. For SN "1234" this gives
								// webport=11234, and line 366 gives station=XX-01234.
								bw.write("webport=1"+sn);
								bw.newLine();
							} else if (cline.startsWith("station=")) {
								bw.write("station=XX-0"+sn);
								bw.newLine();
							} else if (cline.startsWith("filemax=")) {
								bw.write("filemax="+maxKB);
								bw.newLine();
							} else if (cline.startsWith("totaldisk=")) {
								bw.write("totaldisk="+maxMB);
								bw.newLine();
							} else {
								bw.write(cline);
								bw.newLine();
							}
						}
						br.close();
						br = null;
						bw.close();
						bw = null;
					} catch (FileNotFoundException fnfe) {
						statusMsg("Model station.ini not found");
						abortTest(1);
						return;
					} catch (IOException io) {
						statusMsg("station.ini: "+io.toString());
						abortTest(1);
						return;
					}
					
					// now create the station660.ini file in the base station.
					// delete the existing one first (ignore return code)
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"station660.ini");
					unitDir.delete();
					try {
						BufferedReader br = 
							new BufferedReader(new FileReader(q8Dir+"Models"+File.separator+"station660.ini"));
						BufferedWriter bw = 
							new BufferedWriter(new FileWriter(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"station660.ini"));
						for (;;) {
							String cline;					
							if (br == null) break;
							cline = br.readLine();
							if (cline == null) break;
							if (cline.startsWith("path_0=")) {
								bw.write("path_0="+q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"FOURK");
								bw.newLine();
							} else if (cline.startsWith("id=")) {
								bw.write("id="+sn+"_1");
								bw.newLine();
							} else if (cline.startsWith("name_0=")) {
								bw.write("name_0="+sn+"_1");
								bw.newLine();
							} else {
								bw.write(cline);
								bw.newLine();
							}
						}
						br.close();
						br = null;
						bw.close();
						bw = null;
					} catch (FileNotFoundException fnfe) {
						statusMsg("Model station660.ini not found");
						abortTest(1);
						return;
					} catch (IOException io) {
						statusMsg("station660.ini: "+io.toString());
						abortTest(1);
						return;
					}
					
					// now create the station660.ini file in the wifi station.
					// delete the existing one first (ignore return code)
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"-1-W"+File.separator+"station660.ini");
					unitDir.delete();
					try {
						FileUtil.copy(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"station660.ini", 
								q8Dir+"Units"+File.separator+sn+"-1-W"+File.separator+"station660.ini");
					} catch (IOException ioe) {
						GUI.error(sn+": Cannot copy station660.ini");
						abortTest(1);
						return;
					}
					
					// if not in auth.ini, create a hash key
					try {
						BufferedReader br = 
							new BufferedReader(new FileReader(q8Progs + "auth.ini"));
						boolean matched = false;
						for (;;) {
							String cline;					
							if (br == null) break;
							cline = br.readLine();
							if (cline == null) break;
							// A prefix match, so any line that begins with the ESN counts as an
							// existing entry. A hash is created and appended only when none is
							// found.
							if (cline.startsWith(esn)) {
								matched = true;
								break;
							}
						}
						br.close();
						br = null;
						if (!matched) {
							// must create a database entry.
							// But, must know the Q8Programs drive serial number.
							// To find that, write a batch file.  Then call it via SystemCall.runWithStdIO()
							String q8SN = null;
					        String batFullPath = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";
					        File batF = new File(batFullPath);
					        if (batF.exists()) {
					            batF.delete();
					        }
					        FileWriter bwf = new FileWriter(batFullPath);
							// Writes "vol" followed by the first two characters of Q8Dir, so Q8Dir
							// is expected to start with a drive letter and colon.
							bwf.write("vol "+q8Dir.substring(0,2));	// "c:" typically
							bwf.close();
							String rdata[] = SystemCall.runWithStdIO(new String [] {batFullPath}, null, null);
							if (rdata == null) {
								GUI.error("Could not request Q8 programs volume!");
								abortTest(1);
								return;
							}
							// look for the line with "Volume Serial Number"
							// will look like " Volume Serial Number is 3921-06D3" 
							// the tokenizer splits on both spaces and the dash.
							for (int ii=0; ii<rdata.length; ii++) {
								// Requires "Volume Serial Number" after the first character, as in
								// the indented vol output. The line is split on blanks and '-' and
								// must give exactly 6 tokens. The 5th and 6th are joined: "3921"
								// and "06D3" become "392106D3".
								if (rdata[ii].indexOf("Volume Serial Number") > 0) {
									StringTokenizer st = new StringTokenizer(rdata[ii].toUpperCase(), " -");
									if (st.countTokens() == 6) {
										st.nextToken();
										st.nextToken();
										st.nextToken();
										st.nextToken();
										String sn1 = st.nextToken();
										String sn2 = st.nextToken();
										q8SN = sn1 + sn2;
									}
								}
							}
							if (q8SN == null) {
								GUI.error("Could not extract Q8 programs volume!");
								abortTest(1);
								return;
							}
							// hash the S/N
							String hash = encrypt(esn, q8SN, "Data Priority 1");
							BufferedWriter bw = 
								new BufferedWriter(new FileWriter(q8Progs + "auth.ini", true));
							bw.write(esn+"="+hash);
							bw.newLine();
							bw.close();
							bw = null;
						}
					} catch (FileNotFoundException fnfe) {
						statusMsg("auth.ini not found");
						abortTest(1);
						return;
					} catch (IOException io) {
						statusMsg("auth.ini: "+io.toString());
						abortTest(1);
						return;
					} catch (Exception io) {
						statusMsg("auth.ini: "+io.toString());
						abortTest(1);
						return;
					}
					
					// Only files directly inside IDX and DATA are deleted. A missing directory
					// gives a null listing and is skipped.
					if (purgeData) {
						GUI.floater("Purging data directories");
						File f = new File(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"IDX");
						if (f != null) {
							File[] fa = f.listFiles();
							if (fa != null) {
								for (int ii=0; ii<fa.length; ii++) {
									String fname = fa[ii].getAbsolutePath();
									f = new File(fname);
									f.delete();
								}
							}
						}
						f = new File(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"DATA");
						if (f != null) {
							File[] fa = f.listFiles();
							if (fa != null) {
								for (int ii=0; ii<fa.length; ii++) {
									String fname = fa[ii].getAbsolutePath();
									f = new File(fname);
									f.delete();
								}
							}
						}
						GUI.floater(null);
					}
				}
		
				
				// now add the station pointers to the stations660.ini file
				try {
					// Appends the station list after the per-unit stanzas, numbered from 0. For
					// example, units "101" and "102" give name_0=101_1 and name_1=102_1.
					BufferedWriter bw = new BufferedWriter(new FileWriter(q8Progs + "stations660.ini", true));
					bw.write("[Pecos4_Stations]");
					bw.newLine();
					for (int i=0; i<Q8BTestUnit.count(); i++) {
						String sn = Q8BTestUnit.getSN(i);
						bw.write("name_"+i+"="+sn+"_1");
						bw.newLine();
					}
					bw.close();
					bw = null;
				} catch (IOException io) {
					statusMsg("stations660.ini: "+io.toString());
					abortTest(1);
					return;
				}
				
				
				// finally, launch pecos4.exe
				try {
					String infoDir = System.getProperty("user.home");
					String scriptSpec = infoDir + File.separatorChar + "rclaunch.bat";
				    File scriptF = new File(scriptSpec);
				    if (scriptF.exists()) {
				    	scriptF.delete();
				    }
				    BufferedWriter bw = new BufferedWriter(new FileWriter(scriptSpec));
				    int colonAt = q8Dir.indexOf(":");
				    if (colonAt > 0) {
				    	String drive = q8Progs.substring(0, colonAt+1);	// should be "c:"
				    	String pathPortion = q8Progs.substring(colonAt+1);
				    	bw.write(drive);
				    	bw.newLine();
				        bw.write("cd "+pathPortion);
				        bw.newLine();
				    } else {
				        bw.write("cd "+q8Progs);
				        bw.newLine();
				    }
				    // "start" opens Pecos4 in its own window, so this script returns without
				    // waiting for it.
				    bw.write("start ."+File.separatorChar+"Pecos4.exe"); // run it in its own command window.
				    bw.newLine();
				    bw.close();
				    bw = null;
				    SystemCall.run(new String [] {scriptSpec}, false);
				} catch (Exception e) {
					GUI.error("Cannot start Pecos4: "+e.toString());
					abortTest(1);
					return;
				}
				// A fixed 8 s pause lets Pecos4 come up before the operator is asked to start
				// collection.
				Misc.sleep(8000);
				GUI.info("Start Pecos4 collecting data on all stations");
			}
			
			
			String scriptName = _cfg.getValue("Script", "blank.seq");
			// A null result means no check was reported, and the run continues. "" means the file
			// could not be opened. Text starting with '*' is shown as information with the '*'
			// removed. Any other text is an error and aborts.
			String scriptExists = FileUtil.crcCheck(scriptName, ";");
			if (scriptExists != null) {
					if (scriptExists.equals("")) {
						statusMsg("Script file could not be opened");
						abortTest(1);
						return;
					} else if (!scriptExists.startsWith("*")) {
						GUI.error(scriptExists);
						statusMsg(scriptExists);
						abortTest(1);
						return;
					} else {
						GUI.info(scriptExists.substring(1));
					}
			}
			GUI.warning("Make SURE all units are producing 6 channels.\n\n" +
					"If they aren't, you will waste your time\n" +
					"running this test."
			);
			BufferedReader pscript = null;
			try {
				pscript = new BufferedReader(new FileReader(new File(scriptName)));
			} catch (FileNotFoundException e) {
				statusMsg("Script file not found at run!");
				abortTest(1);
				return;
			}

			String nowAsFile = new LocalCalendar(testStartAt).toFileName();
			// The folder is named from testStartAt, the time taken before the pre-checks, so it is
			// the same value recorded as StartTime.
			String intermediateStartLocation = _cfg.getValue("IntermedDir", "C:\\Temp\\Intermediate\\")+File.separatorChar+nowAsFile;
			File idir = new File(intermediateStartLocation);
			idir.mkdirs();

			String q8Dir2 = _cfg.getValue("Q8Dir", "C:\\Q8\\");
			_cfg.getValue("Q8Programs", "C:\\Q8\\Programs\\");
			ConfigFile unitDirs = new ConfigFile(intermediateStartLocation+File.separator+"unitdirs.cfg");

			// tell the units where to place their data copies...
			for (int i=0; i<Q8BTestUnit.count(); i++) {
				String sn = Q8BTestUnit.getSN(i);
				// Keys are numbered from 1, so unit index 0 is written as UnitData1, UnitSN1, and
				// so on.
				unitDirs.setValue("UnitData"+(i+1), q8Dir2+"Units"+File.separator+sn+"_1"+File.separator+"Data");
				unitDirs.setValue("UnitSN"+(i+1), sn);
				unitDirs.setValue("UnitESN"+(i+1), Q8BTestUnit.getESN(i));
				unitDirs.setValue("UnitEth1"+(i+1), Q8BTestUnit.getEth1(i));
				unitDirs.setValue("UnitLBB"+(i+1), Q8BTestUnit.currentLBB(i).getText());
				Q8BTestUnit.setIntermediate(i, intermediateStartLocation);
			}

			_digitizerTests = new Vector();

			if (pscript != null) {
				StringTokenizer st;
				String txtline = "";
				boolean lineIsOk = true;	// sequence file line is valid?
				int lineNum = 0;

				_cfg.getBoolean("FastLevelChecks", false);
				outer_loop:
					while (running && lineIsOk) {
						try {
							txtline = pscript.readLine();
						} catch (IOException e) {
							break outer_loop;
						}
						if (txtline == null) {
							statusMsg("Ready");
							break;
						}
						if (txtline.length() == 0) {
							statusMsg("Ready");
							continue;
						}
						// lineNum counts only non-blank lines, so it matches the file's line
						// number only when the script has no empty lines above.
						lineNum++;
						// Only the first byte is checked, so a line whose very first character is
						// '#' or ';' is a comment. A marker after leading blanks does not count,
						// and the line goes on to the command branches.
						switch(txtline.getBytes()[0]) {
						case '#':
						case ';':
							break;
						default:
							st = new StringTokenizer(txtline);
							// After the command word is consumed, countTokens() is the number of
							// arguments. Every branch checks its argument count against this.
							st.nextToken();		// skip the command itself
							statusMsg("Line "+lineNum+": "+txtline);
							// Every non-comment line is recorded with its timestamp before it
							// runs, including lines that are then rejected.
							allIntermediateMsg(System.currentTimeMillis(), txtline);
							// Commands match case-insensitively as a prefix of the line.
							// "ADCSHORTX" would still run ADCSHORT. A trailing space in the
							// pattern (for example "TEMP ") means the command must be followed by
							// an argument.
							if (txtline.toUpperCase().indexOf("ADCSHORT") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("ADCSHORT", "200", 60, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("CALDAC") == 0) {
								if (st.countTokens() == 3) {
									// Commands that take arguments pass the whole script line
									// through, not only the command word.
									runOnAllUnits(txtline, "800", 800, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("CMRR") == 0) {
								if (st.countTokens() == 5) {
									String token = st.nextToken();
									int amplifier = (Misc.atoi(token) + 10) * 8 + 6 + 84;
									runOnAllUnits(txtline, "3000", 1000, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("DEVICES") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("DEVICES", "300", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("END") == 0) {
								statusMsg("Ready");
								running = false;
							} else if (txtline.toUpperCase().indexOf("FESTART") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("FESTART", "180", 60, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("FETESTMODE") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("FETESTMODE", "1200", 450, false);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("FEVERIFY") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("FEVERIFY", "180", 60, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("HIGH1RANGE") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("HIGH1RANGE", "450", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("HIGH8RANGE") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("HIGH8RANGE", "450", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("HIGH1SPAN") == 0) {
								if (st.countTokens() == 4) {
									runOnAllUnits(txtline, "800", 400, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("HIGH8SPAN") == 0) {
								if (st.countTokens() == 4) {
									runOnAllUnits(txtline, "800", 400, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("HIGHRES") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("HIGHRES", "450", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("ISOPWR") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("ISOPWR", "600", 200, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("LOW8RANGE") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("LOW8RANGE", "450", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("LOW64RANGE") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("LOW64RANGE", "450", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("LOW128RANGE") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("LOW128RANGE", "450", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("LOW8SPAN") == 0) {
								if (st.countTokens() == 4) {
									runOnAllUnits(txtline, "800", 400, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("LOWRES") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("LOWRES", "450", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("MEMTEST") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("MEMTEST", "2400", 2400, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("MPOSSHORT") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("MPOSSHORT", "1500", 500, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("MPOSSPAN") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("MPOSSPAN", "1500", 500, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("NOISETEST ") == 0) {
								int ntokens = st.countTokens();
								// Four or more arguments are accepted. A fifth, the pulse width,
								// is read only when there are exactly five; any extra arguments
								// are ignored.
								if (ntokens >= 4) {
									int lowChannel = Misc.atoi(st.nextToken());
									int nseconds = Misc.atoi(st.nextToken());
									double stdev = Misc.atod(st.nextToken());
									double mean = Misc.atod(st.nextToken());
									int pdPulseWidth = 0;
									if (ntokens == 5) pdPulseWidth = Misc.atoi(st.nextToken());
									// Seconds become milliseconds and count down in 5 s steps. For
									// example, 60 s gives 12 status updates.
									nseconds *= 1000;
									runOnAllUnits("SHORTADC", "30", 10, true);
									Misc.sleep(2000);
									long edgeStart = System.currentTimeMillis();
									while ((nseconds > 0) && running) {
										String completionText = "Line " + lineNum + ": Noisetest " + timeToHHMMSS(nseconds);
										statusMsg(completionText);
										Misc.sleep(5000);
										nseconds -= 5000;
									}
									// The NTEDGES time window is logged only when the wait was not
									// stopped, so an aborted noise test leaves no edge record.
									if (running) {
										long edgeEnd = System.currentTimeMillis();
										allIntermediateMsg(System.currentTimeMillis(), "NTEDGES " + edgeStart + " " + edgeEnd + " " + pdPulseWidth);
									}
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("NTZLIMIT ") == 0) {
								if (st.countTokens() < 1) {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("VCOVKI ") == 0) {
								int ntokens = st.countTokens();
								if (ntokens == 5) {
									int timeSeconds = Misc.atoi(st.nextToken());
									double pdrms = Misc.atod(st.nextToken());
									double pdLowFreq = Misc.atod(st.nextToken());
									double pdHighFreq = Misc.atod(st.nextToken());
									double dohm = Misc.atod(st.nextToken());
									timeSeconds *= 1000;
									long vvEdgeStart = System.currentTimeMillis();
									// For example, VCOVKI 600 ... ends 600000 ms after start. The
									// deadline is fixed here, so time spent in usbkeepup and
									// preScanSomeData inside the loop counts against it.
									long vvEdgeEnd = System.currentTimeMillis() + timeSeconds;
									while ((running) && lineIsOk && (vvEdgeEnd > System.currentTimeMillis())) {
										usbkeepup();
										long dt = vvEdgeEnd - System.currentTimeMillis();
										String completionText = "Line " + lineNum + ": VCOVKI " + timeToHHMMSS(dt);
										statusMsg(completionText);
										preScanSomeData();
										Misc.sleep(5000);
									}
									if (running) {
										allIntermediateMsg(System.currentTimeMillis(), "VVEDGES "+vvEdgeStart + " " + vvEdgeEnd);
									}
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("POWEROFF") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("POWEROFF", "800", 740, false);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("REBOOT") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("REBOOT", "800", 740, false);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("SENSORCTRL") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("SENSORCTRL", "2400", 900, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("SENSORPWR") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("SENSORPWR", "400", 120, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("SUBTITLE ") == 0) {
								if (st.countTokens() < 1) {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("RAMP ") == 0) {
								Q8BTestUnit.reportUnitErrors(null);
								if (st.countTokens() == 3) {
									String stmp = st.nextToken();
									if (validateNumber(stmp, true) != null) {
										int fromt = Misc.atoi(stmp);
										stmp = st.nextToken();
										if (validateNumber(stmp, true) != null) {
											int tot = Misc.atoi(stmp);
											stmp = st.nextToken();
											if (validateNumber(stmp, true) != null) {
												int sds = Misc.atoi(stmp);
												// Ramp endpoints widen the LowTemp/HighTemp range
												// recorded at the end of the run, even if the ramp
												// is later stopped.
												if (fromt > highTemp) highTemp = fromt;
												if (fromt < lowTemp) lowTemp = fromt;
												if (tot > highTemp) highTemp = tot;
												if (tot < lowTemp) lowTemp = tot;
												if (fromt < tot) {
													// Steps one degree at a time, including both ends,
													// and holds each setpoint for sds seconds in 5 s
													// slices with a shorter last slice. For example,
													// RAMP 20 23 12 sets 20, 21, 22, 23, and each hold
													// is 5+5+2 s.
													for (int ii=fromt; ii<=tot; ii++) {
														if (!setTheTemperature(""+ii)) {
															statusMsg("Could not set temperature: " + ii);
															lineIsOk = false;
															break;
														}
														long ms = sds * 1000;
														while (running && lineIsOk && (ms > 0)) {
															usbkeepup();
															statusMsg("Line " + lineNum + ": RAMPING " + fromt + " to " + tot + " (" + ii + ": " + timeToHHMMSS(ms) + ")");
															if (ms >= 5000) {
																Misc.sleep(5000);
															} else {
																Misc.sleep(ms);
															}
															ms -= 5000;
														}
													}
												} else {
													for (int ii=fromt; ii>=tot; ii--) {
														if (!setTheTemperature(""+ii)) {
															statusMsg("Could not set temperature: " + ii);
															lineIsOk = false;
															break;
														}
														long ms = sds * 1000;
														while (running && lineIsOk && (ms > 0)) {
															usbkeepup();
															statusMsg("Line " + lineNum + ": RAMPING " + fromt + " to " + tot + " (" + ii + ": " + timeToHHMMSS(ms) + ")");
															if (ms >= 5000) {
																Misc.sleep(5000);
															} else {
																Misc.sleep(ms);
															}
															ms -= 5000;
														}
													}
												}
											} else {
												lineIsOk = false;
											}
										} else {
											lineIsOk = false;
										}
									} else {
										lineIsOk = false;
									}
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("TCXO_BORN") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("TCXO_BORN", "180", 60, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("TEMP ") == 0) {
								if (st.countTokens() == 1) {
									String stmp = st.nextToken();
									if (validateNumber(stmp, true) != null) {
										// Only a numeric setpoint updates _commandedTemperature
										// and the recorded range. "on" and "off" go to the chamber
										// unchanged and leave both alone.
										_commandedTemperature = Misc.atoi(stmp);
										if (_commandedTemperature > highTemp) highTemp = _commandedTemperature;
										if (_commandedTemperature < lowTemp) lowTemp = _commandedTemperature;
										if (!setTheTemperature(stmp)) {
											statusMsg("Could not set temperature: " + txtline);
											lineIsOk = false;
										}
									} else {
										if (stmp.equalsIgnoreCase("off")) {
											if (!setTheTemperature(stmp)) {
												statusMsg("Could not turn off chamber: " + txtline);
												lineIsOk = false;
											}
										} else if (stmp.equalsIgnoreCase("on")) {
											if (!setTheTemperature(stmp)) {
												statusMsg("Could not turn on chamber: " + txtline);
												lineIsOk = false;
											}
										} else {
											lineIsOk = false;
										}
									}
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("USB1TEST") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("USB1TEST", "300", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("SLEEP ") == 0) {
								long ms = 0;
								if (st.countTokens() == 1) {
									String stmp = st.nextToken();
									StringTokenizer st2 = new StringTokenizer(stmp, ":");
									int ntok = st2.countTokens();
									if (ntok == 2) {
										String mins, secs;
										mins = validateNumber(st2.nextToken(), false);
										secs = validateNumber(st2.nextToken(), false);
										if ((mins != null) && (secs != null)) {
											int minutes = Misc.atoi(mins);
											int seconds = Misc.atoi(secs);
											seconds += minutes * 60;
											seconds *= 60;
											ms += seconds * 1000;
										} else {
											lineIsOk = false;
										}
									} else {
										lineIsOk = false;
									}
								} else {
									lineIsOk = false;
								}
								long ms0 = System.currentTimeMillis();
								ms0 += ms;
								while (running && lineIsOk && (ms0 > System.currentTimeMillis())) {
									usbkeepup();
									long dt = ms0 - System.currentTimeMillis();
									statusMsg("Line " + lineNum + ": Sleeping " + timeToHHMMSS(dt));
									preScanSomeData();
									Misc.sleep(5000);
								}
							} else if (txtline.toUpperCase().indexOf("WAITGPS ") == 0) {
								if (st.countTokens() == 2) {
									// The first argument is added to the command. The second takes
									// the place of the fixed string the other commands pass in
									// this position.
									runOnAllUnits("WAITGPS " + st.nextToken(), st.nextToken(), 60, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("WIFI ") == 0) {
								if (st.countTokens() == 1) {
									runOnAllUnits("WIFI " + st.nextToken(), "120", 30, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("HUMIDITY ") == 0) {
								if (st.countTokens() == 1) {
									runOnAllUnits("HUMIDITY " + st.nextToken(), "240", 60, true);
								} else {
									lineIsOk = false;
								}
							} else {
								statusMsg("Invalid sequence command: " + txtline);
								lineIsOk = false;
							}
							break;
						}
					}
				long testEndAt = System.currentTimeMillis();
				// If no numeric TEMP or RAMP ran, these keep their initial Integer.MAX_VALUE and
				// Integer.MIN_VALUE.
				unitDirs.setValue("LowTemp", ""+lowTemp);
				unitDirs.setValue("HighTemp", ""+highTemp);
				unitDirs.setValue("StartTime", ""+testStartAt);
				unitDirs.setValue("EndTime", ""+testEndAt);
				unitDirs.setValue("Aborted", ""+aborted);
				unitDirs = null;

				// Summary values are set before the intermediate files are closed and the reports
				// are built from this folder.
				closeAllIntermediates();	// now allow the process tests to complete
				processReports(intermediateStartLocation);
				statusMsg("Tests complete");
			}

			// Reached only when the script finishes. Every earlier return goes through abortTest
			// instead of this cleanup.
			_abortButton.setEnabled(false);
			running = false;
			_testStartTime = 0;
			System.out.println("Kill batch test worker");
			// Clears the shared reference so a new worker can be started.
			_batchTestWorker = null;
			updateGUIDisplay(jScrollPane1);
		}
	}
}
