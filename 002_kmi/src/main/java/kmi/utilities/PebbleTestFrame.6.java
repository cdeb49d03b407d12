package kmi.utilities;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SystemCall;

public class PebbleTestFrame extends JFrame
	{
	///////////////////////
	// GUI stuff for Java
	///////////////////////
	
	public static JScrollPane jScrollPane1 = new JScrollPane();
	public static JButton _abortButton = new JButton();
	public static ConfigFile _cfg = null;

	///////////////////////
	// additional functionality
	///////////////////////
	public static BatchTestWorker _batchTestWorker = null;
	/**
	 * Worker thread that prepares every unit, then runs the sequence script line by line and
	 * finally processes the reports.
	 */
	class BatchTestWorker extends Thread
		{
		/**
		 * Checked by the script, ramp and sleep loops, so clearing it stops the run at the next
		 * check.
		 */
		boolean running;
		public void run()
			{

			// Replaced at the start of each run, so entries from an earlier run are not carried
			// over.
			_fileDetails = new Hashtable ();
			_abortButton.setEnabled( true );
			running = true;
			updateGUIDisplay( jScrollPane1 );
			//Start program on all units
			for (int unitIndex=0; unitIndex< PebbleBTestUnit.count(); unitIndex++)
				{			    
				try
					{  
						// Starts the remote program on every unit before any local checks run. A
						// failure on any one unit aborts the whole run.
						SystemCall.run( "plink -no-antispoof -ssh root@" + PebbleBTestUnit.getEth1( unitIndex ) + " -pw PASSWORD \"kmiex @KMITester\"", true );
						
						statusMsg("Running");
					}
				catch (Exception e)
					{  //Unable to start application
					statusMsg("Aborted");
					abortTest( 1 );
					
					return;      	
					}
				}
			
			
			//Get max errors from config file
			_maxErrorsAllowed = _cfg.getInt("MaxErrorsAllowed", 1000000);
			
			// Get all the communications sockets set up
			long startTime = System.currentTimeMillis();
			// Assume unreasonably wide ranges for the tests to seed min & max
			                                                                           
			int overallMinTemp = Integer.MAX_VALUE; 
			int overallMaxTemp = Integer.MIN_VALUE;
			// This is the commanded temperature until a numeric TEMP line sets it.
			_commandedTemperature = 25; //just to be set to something
			boolean testAborted = false;
			
			for (int i=0; i< PebbleBTestUnit.count(); i++)
				{
				
				String SN = PebbleBTestUnit.getSN( i ); 
				String eth1 = PebbleBTestUnit.getEth1( i );
				String commPort = PebbleBTestUnit.getCommPort( i );
				
				// Every unit's COMM port, LBB and database entry are checked before the script is
				// opened. The first missing item aborts the run.
				if ( commPort.length() <= 0 )
					{ 
					GUI.error("The COMM Port is not specified for unit "+SN);
					statusMsg("Aborted");
					abortTest( 1 );
					
					return;      	
					}
				
				String LBB = PebbleBTestUnit.currentLBB(i).getText();
				
				if ( LBB.length() <= 0 )
					{ 
					GUI.error("The LBB is not specified for unit "+SN);
					statusMsg("Aborted");
					abortTest( 1 );
					
					return;      	
					}
					
				// Normalises the LBB to a number and left-pads it to 7 digits, e.g. "42" becomes
				// "0000042", which is then looked up as LBB_0000042.cfg. Values already 7 or more
				// digits long are left as they are.
				LBB = ""+ Misc.atoi(LBB);
				while (LBB.length() < 7)
					LBB = "0" + LBB;
				
				PebbleBTestUnit.currentLBB(i).setText( LBB );
				
				//Check for current LBB in database
				String DBDir = _cfg.getValue("DBDir", "C:\\Temp\\");
				
				// Appended so that the file name built below joins the directory correctly.
				if (!DBDir.endsWith( File.separator ))
					DBDir += File.separator;
				
				File dbDirFile = new File(DBDir);
				if (!dbDirFile.exists())
					dbDirFile.mkdirs(); //Create any parent folders that don't exist
				
				String fileName = DBDir + "LBB_" + LBB + ".cfg";
				
				// The LBB must already have a database file, named from the padded value, in
				// DBDir.
				boolean found = new File(fileName).exists();
				
				if (!found)
					{
					GUI.error("Database entry not found for LBB "+LBB+"!");
					statusMsg("Aborted");
					abortTest( 1 );
					return;      	
					}
				
				
				// Makes up to 3 connection attempts with a 15 s wait after each failure. The
				// serial port object is created once and reused across attempts.
				int connected=0, numTries = 3;
				for (int j=0; j<numTries; j++)
					{
					
					
					if (PebbleBTestUnit.getLBBSocket(i) == null)
						PebbleBTestUnit.setLBBSocket( i, new SimpleSerialPort( PebbleBTestUnit.getCommPort( i ), 115200, "8N1N" ));
					
					try
						{
						if (!PebbleBTestUnit.getLBBSocket(i).isConnected())
							{
							PebbleBTestUnit.getLBBSocket(i).connect();
							}
						connected = 1;
						break;
						}
					catch (Exception e)
						{
						//Wait before the next attempt
						Misc.sleep( 15000 );
						continue;
						}
					}
				
				if ( connected==0 )
					{
					GUI.error("Cannot connect "+SN+" LBB socket");
					statusMsg("Aborted");
					abortTest( 1 );
					
					return;      	
					}
				
				}
			
			String seqFile = _cfg.getValue("Script", "blank.seq"); 
			//Check crc04s
			String errorCode = FileUtil.crcCheck( seqFile, ";" );
			
			// A null result lets the run go ahead. An empty string means the script could not be
			// opened, and a leading '*' marks an informational message that is shown without the
			// '*'. Any other text aborts the run.
			if ( errorCode != null )
				{
				if ( errorCode.equals( "" ) )
					{
					statusMsg("Script file could not be opened");
					abortTest( 1 );
					return;      	
					}
				else if ( !errorCode.startsWith( "*" ))
					{
					GUI.error(errorCode); 
					statusMsg(errorCode);
					
					abortTest( 1 );
					return;
					}
				else
					{
					GUI.info(errorCode.substring( 1 ));
					}
				}
			
			BufferedReader sequenceFile = null;
			
			if (sequenceFile == null)
				{
				try
					{
					File f = new File(_cfg.getValue("Script", "blank.seq"));
					FileReader fr = new FileReader(f);
					sequenceFile = new BufferedReader(fr);
					}
				catch (FileNotFoundException fnfe)
					{
					statusMsg("Script file not found at run!");
					abortTest( 1 );
					
					return;
					}
				}
			
			
			LocalCalendar c = new LocalCalendar(startTime);
			
			String fn = c.toFileName();
			
			String defaultIntermedDir = "C:\\Temp\\Intermediate\\";
			// The intermediate folder is the configured root plus a name derived from the start
			// time, so each run gets its own folder.
			String intermedDir =  _cfg.getValue("IntermedDir", defaultIntermedDir) + File.separatorChar;
			intermedDir += fn;
			
			//Ensure intermediate dir exists
			(new File(intermedDir)).mkdirs();
			
			
			
			//Set intermediate dir for each unit
			
			String pebbleDir = _cfg.getValue("PebbleDir", "C:\\Pebble\\");
			String progDir = _cfg.getValue("PebblePrograms", "C:\\Pebble\\Programs\\");
			
			//Save values to unitdirs.cfg
			ConfigFile unitdirs = new ConfigFile(intermedDir + File.separator + "unitdirs.cfg");
			for (int i=0; i<PebbleBTestUnit.count(); i++)
				{
				String SN = PebbleBTestUnit.getSN( i );
				String dataDir = pebbleDir + "Units" + File.separator + SN + "_1" + File.separator + "Data";
				
				// Keys are numbered from 1, so unit 0 is written as UnitData1, UnitSN1 and so on.
				unitdirs.setValue( "UnitData"+(i+1), dataDir );
				unitdirs.setValue( "UnitSN"+(i+1), SN );
				unitdirs.setValue( "UnitESN"+(i+1), PebbleBTestUnit.getESN( i ));
				unitdirs.setValue( "UnitEth1"+(i+1), PebbleBTestUnit.getEth1( i ));
				unitdirs.setValue( "UnitLBB"+(i+1), PebbleBTestUnit.currentLBB(i).getText());
				
				PebbleBTestUnit.setIntermediate( i, intermedDir );
				}
			
			_digitizerTests = new Vector ();
			
			if (sequenceFile != null)
				{
				String nextLine = null, lastNonReportLine = null, lastTestName = null;
				
				//Stop running at the first invalid or failed line
				boolean nonBlankLinesRemain = true, readyForNextLine = true;
				
				int lineCount = 0;
				// The loop stops at end of file, at END, when running is cleared, or at the first
				// line that sets nonBlankLinesRemain to false.
				while (running && nonBlankLinesRemain)
					{
					
					try
						{
						nextLine = sequenceFile.readLine();
						}
					catch (IOException ioe)
						{
						break;
						}
					
					if (nextLine == null)
						{
						statusMsg("Ready");
						break;
						}
					
					// Blank lines are skipped without being counted, so status line numbers count
					// only non-blank lines.
					if (nextLine.length() == 0)
						{
						statusMsg("Ready");
						continue;
						}

					//Process next line here
					lineCount++;
					// The empty-line check above guarantees index 0 exists. Lines starting with
					// ';' or '#' are skipped but still counted in lineCount.
					byte firstChar = nextLine.getBytes()[0];
					
					switch (firstChar)
						{ //Explicitly mention each type but take the default action: assume a test name 
						case ';' :
						case '#' : //Don't process these
							break;
							
						default : //Assume test name but ensure a proper complement of items
							StringTokenizer testDetailsTokens = new StringTokenizer(nextLine); 
							String testName = testDetailsTokens.nextToken();
							
							statusMsg("Line "+lineCount+": "+nextLine);
							allIntermediateMsg(System.currentTimeMillis(), nextLine );
				
							// Keywords match as case-insensitive prefixes of the whole line, and
							// the first match in this chain wins. Keywords written with a trailing
							// space, such as "TEMP " or "RAMP ", need a separator before their
							// arguments. The countTokens checks count only the arguments, because
							// the name was already taken at 295.
							if (nextLine.toUpperCase().indexOf("ADCSHORT") == 0)
								{
								// Zero-argument commands send the upper-case keyword itself.
								// Commands such as CALDAC pass the script line through unchanged.
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("ADCSHORT", "1000", 500, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("CALDAC") == 0)
								{
								if (testDetailsTokens.countTokens() == 3)
									runOnAllUnits(nextLine, "800", 800, true);   
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("CMRR") == 0)
								{
								if (testDetailsTokens.countTokens() == 3)
									{
									int time= (Misc.atoi( testDetailsTokens.nextToken() )+10)*8+90;
									runOnAllUnits(nextLine, "3000", 1000, true);
									}
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("DEVICES") == 0)
								{
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("DEVICES", "300", 240, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("END") == 0)
								{
								statusMsg("Ready");
								// Clearing running makes the while condition fail, so continue
								// ends the script here.
								running = false;
								continue;
								}
							
							else if (nextLine.toUpperCase().indexOf("HIGHRANGE") == 0)
								{
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("HIGHRANGE", "450", 240, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("HIGHSPAN") == 0)
								{
								if (testDetailsTokens.countTokens() == 2)
									runOnAllUnits(nextLine, "800", 400, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("LOWRANGE") == 0)
								{
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("LOWRANGE", "450", 240, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("LOWSPAN") == 0)
								{
								if (testDetailsTokens.countTokens() == 2)
									runOnAllUnits(nextLine, "800", 400, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("MPOSSHORT") == 0)
								{
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("MPOSSHORT", "1500", 500, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("MPOSSPAN") == 0)
								{
								if (testDetailsTokens.countTokens() == 3)
									{
									double diff0to2 = 0;
									double diff2to0 = 0;
									double diff01to2 = 0;
									
									
									diff0to2 = Misc.atod(testDetailsTokens.nextToken());
									
									diff2to0 = Misc.atod(testDetailsTokens.nextToken());
									
									diff01to2 = Misc.atod(testDetailsTokens.nextToken());
									
									// The command is rebuilt from the parsed doubles, so an
									// argument of "1" is sent as "1.0".
									runOnAllUnits("MPOSSPAN "+diff0to2+" "+diff2to0+" "+diff01to2, "1500", 500, true);
									}
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("NOISETEST ") == 0)
								{
									int minutes;
									double sampleRate;
									
								if (testDetailsTokens.countTokens() == 2)
									{
										minutes = Misc.atoi(testDetailsTokens.nextToken());
										sampleRate = Misc.atod(testDetailsTokens.nextToken());
										// NOISETEST first runs SHORTADC and pauses 2 s. Its own
										// timeout is the minute count plus 240.
										runOnAllUnits("SHORTADC", "30", 10, true);
										Misc.sleep(2000);
										runOnAllUnits("NOISETEST "+minutes+" "+sampleRate, minutes+240+"", minutes + 240, true);
									}
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
									
							else if (nextLine.toUpperCase().indexOf("SDTEST") == 0)
								{
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("SDTEST", "300", 240, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							
									
							else if (nextLine.toUpperCase().indexOf("SENSORCTRL") == 0)
								{
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("SENSORCTRL", "2400", 900, true);  
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("SUBTITLE ") == 0)
								{
								if (testDetailsTokens.countTokens() < 1)
									nonBlankLinesRemain = false; //Likely input error!
								else
									{
									// Joins the remaining words with underscores, e.g. "SUBTITLE
									// Lot A 3" gives "Lot_A_3".
									String _subTitleA = "";
									while (testDetailsTokens.hasMoreTokens())
										{
										if (_subTitleA.length() > 0)
											_subTitleA += "_";
									
										_subTitleA = _subTitleA + testDetailsTokens.nextToken();
										}
									
									_subTitle = _subTitleA;									  
									}
								}
							
						
							
							else if (nextLine.toUpperCase().indexOf("RAMP ") == 0)
								{
										// This runs before the argument count is checked, so it
										// happens even for a malformed RAMP line.
										PebbleBTestUnit.reportUnitErrors(null);
										
								
								if (testDetailsTokens.countTokens() == 3)
									{
									String startRamp = testDetailsTokens.nextToken();
									
									 if (validateNumber(startRamp, true) != null)
										{
										String endRamp = testDetailsTokens.nextToken();
										if (validateNumber(endRamp, true) != null)
											{
											String duration = testDetailsTokens.nextToken();
											if (validateNumber(duration, true) != null)
												{
												int rampStart = Misc.atoi(startRamp);
												int rampEnd = Misc.atoi(endRamp);
												int rampTime = Misc.atoi(duration);
												
												// The run-wide range is widened before stepping, so
												// it still covers the ramp if a set-point fails.
												if (rampStart > overallMaxTemp)
													overallMaxTemp = rampStart;
												if (rampStart < overallMinTemp)
													overallMinTemp = rampStart;
												if (rampEnd > overallMaxTemp)
													overallMaxTemp = rampEnd;
												if (rampEnd < overallMinTemp)
													overallMinTemp = rampEnd;
												
												// Equal start and end values take the descending
												// branch and run a single set-point.
												if (rampStart < rampEnd) //if range is 25 - 30 then step from start to end (low to high)
													{
													for (int i=rampStart; i<=rampEnd; i++)
														{
														if (!setTheTemperature( "" + i ))
															{
															statusMsg("Could not set temperature: "+i);
															nonBlankLinesRemain = false; //Stop execution
															break;
															}
														
														// Each set-point is held for rampTime seconds, slept
														// in 5 s slices so that clearing running or a failed
														// line stops within about 5 s. For example, rampTime
														// 12 sleeps 5000, 5000 and then 2000 ms.
														for (long remaining = rampTime*1000; running && nonBlankLinesRemain && remaining > 0; remaining -= 5000)
															{
															statusMsg("Line "+lineCount+": RAMPING "+rampStart+" to "+rampEnd+" ("+i+": "+timeToHHMMSS(remaining)+")");
															if (remaining >= 5000)
																Misc.sleep(5000);
															else
																Misc.sleep(remaining);
															}
														}
													}
													
												else //if range is 30 to 25 then step from start to end (high to low)
													{
													for (int i=rampStart; i>=rampEnd; i--)
														{
														
														if (!setTheTemperature( "" + i ))
															{
															statusMsg("Could not set temperature: "+i);
															nonBlankLinesRemain = false; //Stop execution
															break;
															}
														
														for (long remaining = rampTime*1000; running && nonBlankLinesRemain && remaining > 0; remaining -= 5000)
															{
															statusMsg("Line "+lineCount+": RAMPING "+rampStart+" to "+rampEnd+" ("+i+": "+timeToHHMMSS(remaining)+")");
															if (remaining >= 5000)
																Misc.sleep(5000);
															else
																Misc.sleep(remaining);
															}
														}
													}
												
												}

											else
												nonBlankLinesRemain = false; //Likely input error!
											}
										
										else
											nonBlankLinesRemain = false; //Likely input error!
										}
									
									else
										nonBlankLinesRemain = false; //Likely input error!
									}
								else
									nonBlankLinesRemain = false; //Likely input error!
								
								
								}
							
							else if (nextLine.toUpperCase().indexOf("TEMP ") == 0)
								{
								// Accepts a number, "off" or "on". Only a numeric value updates
								// the commanded temperature and the run-wide range.
								if (testDetailsTokens.countTokens() == 1)
									{
									String theTemperature = testDetailsTokens.nextToken();
									if (validateNumber(theTemperature, true) != null)
										{
										int setTemp = Misc.atoi(theTemperature);
										_commandedTemperature = setTemp;
										
										if (setTemp > overallMaxTemp)
											overallMaxTemp = setTemp;
										if (setTemp < overallMinTemp)
											overallMinTemp = setTemp;
										
										if (!setTheTemperature(theTemperature))
											{
											statusMsg("Could not set temperature: "+nextLine);
											nonBlankLinesRemain = false; //Stop execution
											}
										}
									
									else if (theTemperature.equalsIgnoreCase("off"))
										{ 
										if (!setTheTemperature(theTemperature))
											{
											statusMsg("Could not turn off chamber: "+nextLine);
											nonBlankLinesRemain = false; //Stop execution
											}
										}
									
									else if (theTemperature.equalsIgnoreCase("on"))
										{
										if (!setTheTemperature(theTemperature))
											{
											statusMsg("Could not turn on chamber: "+nextLine);
											nonBlankLinesRemain = false; //Stop execution
											}
										}
									
									else
										nonBlankLinesRemain = false; //Likely input error!
									}
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
						
							else if (nextLine.toUpperCase().indexOf("TIMING ") == 0)
								{
								if (testDetailsTokens.countTokens() == 1)
									{
									String gpsOrPtp = testDetailsTokens.nextToken();
									// Only "gps" or "ptp" are accepted, in any case.
									if (gpsOrPtp.equalsIgnoreCase("gps") || gpsOrPtp.equalsIgnoreCase("ptp"))
										runOnAllUnits("TIMING "+gpsOrPtp, "300", 240, true);
									else
										nonBlankLinesRemain = false; //Likely input error!
									}
								else
									nonBlankLinesRemain = false; //Likely input error!	
								}
							
							else if (nextLine.toUpperCase().indexOf("VCOCHECK") == 0)
								{
								// The four arguments are passed on re-joined with single spaces.
								if (testDetailsTokens.countTokens() == 4)
									runOnAllUnits("VCOCHECK "+testDetailsTokens.nextToken()+" "+testDetailsTokens.nextToken()+" "+testDetailsTokens.nextToken()+" "+testDetailsTokens.nextToken(), "1000", 500, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("VCOVERIFY") == 0)
								{
								if (testDetailsTokens.countTokens() == 1)
									runOnAllUnits("VCOVERIFY "+ testDetailsTokens.nextToken(), "1000", 500, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("WAITGPS ") == 0)
								{
								if (testDetailsTokens.countTokens() == 2)
									{
									runOnAllUnits("WAITGPS "+ testDetailsTokens.nextToken(), testDetailsTokens.nextToken(), 60, true);
									}
								else
									nonBlankLinesRemain = false; //Likely input error!
									}
							
							
								
							
							else if (nextLine.toUpperCase().indexOf("SLEEP ") == 0)
								{
								//Sleep time is given as hours:minutes
								long waitTime = 0;
								// The argument is hours:minutes, e.g. "1:30" gives
								// (1*60+30)*60*1000 = 5,400,000 ms. A malformed value leaves
								// waitTime at 0 and clears nonBlankLinesRemain, so the wait loop
								// below does not run.
								if (testDetailsTokens.countTokens() == 1)
									{
									nextLine = testDetailsTokens.nextToken();
									
									StringTokenizer numDetails = new StringTokenizer(nextLine, ":");
									if (numDetails.countTokens() == 2)
										{
										String hoursString = validateNumber(numDetails.nextToken(), false);
										String minutesString = validateNumber(numDetails.nextToken(), false);
										if (hoursString != null && minutesString != null)
											waitTime += (long) ((Misc.atoi(hoursString)*60 + Misc.atoi(minutesString))*60*1000); //Convert hours to minutes, then to milliseconds
										else
											nonBlankLinesRemain = false; //Likely input error!
										}
									else
										nonBlankLinesRemain = false; //Likely input error!					
									}
								else
									nonBlankLinesRemain = false; //Likely input error!
								
								long resumeTime = System.currentTimeMillis()+waitTime;
								
								// Polls every 5 s so that clearing running is noticed. The wait
								// may end up to 5 s after resumeTime.
								while (running && nonBlankLinesRemain && resumeTime > System.currentTimeMillis())
									{
									long timeLeft = resumeTime-System.currentTimeMillis();
									statusMsg("Line "+lineCount+": Sleeping "+timeToHHMMSS(timeLeft));
									
									Misc.sleep(5000);
									}
								}
							
							else if (nextLine.toUpperCase().indexOf("USB0TEST") == 0)
								{
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("USB0TEST", "300", 240, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("USB1TEST") == 0)
								{
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("USB1TEST", "300", 240, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							
							
							
								
							else //Invalid test name
								{
								statusMsg("Invalid sequence command: "+nextLine);
								nonBlankLinesRemain = false; //Stop execution
								}
						
							break;
						}
					}
				
				// The summary is written whenever the script loop ends, including after an invalid
				// line or END. If no TEMP or RAMP line ran, LowTemp and HighTemp keep their seed
				// values.
				long endTime = System.currentTimeMillis(); // Log how long test took;
				unitdirs.setValue("LowTemp", ""+overallMinTemp);
				unitdirs.setValue("HighTemp", ""+overallMaxTemp);
				unitdirs.setValue("StartTime", ""+startTime);
				unitdirs.setValue("EndTime", ""+endTime);
				unitdirs.setValue("Aborted", ""+testAborted);
				sequenceFile = null;
				
				//Complete the intermediate file here
				closeAllIntermediates();
				
				processReports(intermedDir);
				statusMsg("Tests complete");
				}
			
			// Resets the run state and clears the static worker reference once the script has
			// finished or no script reader exists.
			_abortButton.setEnabled( false );
			
			running = false;
			_testStartTime = 0;
			System.out.println("Kill batch test worker");
			_batchTestWorker = null; 					
			updateGUIDisplay( jScrollPane1 ); 
			}
    	
    	
		}
	static Hashtable _fileDetails = new Hashtable();
	long _testStartTime = 0;
	
	public static int _commandedTemperature = 25;
	public static int  _maxErrorsAllowed = 1000000;
	Vector _digitizerTests = null;
	String _subTitle = null;

	
}
