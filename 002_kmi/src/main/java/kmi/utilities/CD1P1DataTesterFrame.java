/*
 * Swing window that asks for a data directory and searches it recursively for files ending in
 * "11bin". It lists their unit names, lets the user pick units and enter a start and end date,
 * then runs CD1p1Extract on each matching file dated in that range. Per-unit text builds up in
 * resultsByUnit and a Pass or Failed flag in unitPassOrFail; both maps and resultsText are
 * instance state reset at the start of each run. The collected text is written to a time-stamped
 * file under /cd1p1_tests/ and opened in the desktop editor. Only the open button is placed on the
 * toolbar and wired to an action.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import kmi.guiutil.GUI;
import kmi.guiutil.MultiSelectDialog;
import kmi.guiutil.ScrollPaneScroller;
import kmi.tools.UserMsg;

public class CD1P1DataTesterFrame extends JFrame
	{
		JPanel contentPane;
		ImageIcon image0;
		ImageIcon image1;
		ImageIcon image3;

		JTextArea textArea = new JTextArea();
		JScrollPane jScrollPane1 = new JScrollPane();
		/**
		 * addToGUI calls scroll on this after each append, so the text area follows its newest
		 * line.
		 */
		ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);
		JButton setupButton = new JButton();
		JButton aboutButton = new JButton();
		JButton openButton = new JButton();
		JToolBar toolBar = new JToolBar();
		BorderLayout borderLayout1 = new BorderLayout();
		JPanel jPanel2 = new JPanel();
		JLabel statusBar = new JLabel();
		BorderLayout borderLayout3 = new BorderLayout();
		
		String[] _dfiles = null;
		String _filePath = null;

		int _earliestYear = 1982;
		int _latestYear = 2016;
		
 		/**
 		 * Maps a unit name to its accumulated report text; unitPassOrFail maps the same name to "
 		 * Pass" or " Failed - See Below".
 		 */
 		HashMap resultsByUnit = new HashMap();
 		HashMap unitPassOrFail = new HashMap();
		String resultsText ="";

		//some constants
		private final static long OFFSET_1024 = 619315200000L;


		public CD1P1DataTesterFrame(String[] args)
		{

			// Enabling window events lets processWindowEvent see WINDOW_CLOSING without a
			// registered listener.
			enableEvents(AWTEvent.WINDOW_EVENT_MASK);

			try
				{
					// Exceptions from layout setup are only printed, and the frame is still built.
					jbInit();
				}
			catch(Exception e)
				{
					e.printStackTrace();
				}

		}
		
		private void jbInit() throws Exception
		{
			GUI.setIconFile("kmilogo.gif");
			GUI.setGUIObject(this);

			// Every image is found relative to the class EvtTsFixFrame, resolved on first use and
			// cached in evtTsFixFrameClass. A missing class raises NoClassDefFoundError, an Error
			// that the constructor's catch of Exception does not stop.
			setIconImage(Toolkit.getDefaultToolkit()
						.getImage(((evtTsFixFrameClass == null) ? (evtTsFixFrameClass = loadClass("kmi.utilities.EvtTsFixFrame")) : evtTsFixFrameClass)
									.getResource("kmilogo.gif")));
			image0 = new ImageIcon(((evtTsFixFrameClass == null) ? (evtTsFixFrameClass = loadClass("kmi.utilities.EvtTsFixFrame")) : evtTsFixFrameClass).getResource("Wizard.gif"));
			image1 = new ImageIcon(((evtTsFixFrameClass == null) ? (evtTsFixFrameClass = loadClass("kmi.utilities.EvtTsFixFrame")) : evtTsFixFrameClass).getResource("open.gif"));
			image3 = new ImageIcon(((evtTsFixFrameClass == null) ? (evtTsFixFrameClass = loadClass("kmi.utilities.EvtTsFixFrame")) : evtTsFixFrameClass).getResource("help.gif"));
			contentPane = (JPanel) this.getContentPane();
			contentPane.setLayout(borderLayout1);
			this.setSize(new Dimension(600, 300));
			this.setTitle("CD1P1Tester");
			textArea.setBorder(BorderFactory.createRaisedBevelBorder());
			textArea.setText("");
			setupButton.setIcon(image0);
			setupButton.setToolTipText("Setup EvtTsFix");
			aboutButton.setIcon(image3);
			aboutButton.setToolTipText("Help");
			openButton.setIcon(image1);
			openButton.addActionListener(new CD1P1DataTesterFrame_openButton_actionAdapter(this));
			openButton.setToolTipText("Open EVT files to potentially fix");
			statusBar.setBackground(Color.black);
			statusBar.setForeground(Color.red);
			statusBar.setText("Ready");
			jPanel2.setLayout(borderLayout3);
			// Toolbar goes north, the scrolling text area in the centre and the status bar in a
			// south panel.
			contentPane.add(toolBar, BorderLayout.NORTH);
			toolBar.add(openButton);
			contentPane.add(jScrollPane1, BorderLayout.CENTER);
			jScrollPane1.getViewport().add(textArea, null);
			contentPane.add(jPanel2, BorderLayout.SOUTH);
			jPanel2.add(statusBar, BorderLayout.SOUTH);
			
		}

		//File | Exit action performed
		public void fileExit_actionPerformed(ActionEvent e)
		{
			System.exit(0);
		}

		//Overridden so we can exit when window is closed
		protected void processWindowEvent(WindowEvent e)
		{
			super.processWindowEvent(e);
			// Closing the window ends the whole JVM after the default handling has run.
			if(e.getID() == WindowEvent.WINDOW_CLOSING)
				{
					System.exit(0);
				}
		}

		//Setup button action performed
		void setupButton_actionPerformed(ActionEvent e)
		{
 
		}

		//Help | About action performed
		void aboutButton_actionPerformed(ActionEvent e)
		{
			GUI.info("CD1P1Tester - v1.0\r\nCopyright (c) 2018, Example Instruments, Inc.");
		}
		
		//Collects the unit names (first part of each 11bin file name) below startPath.
		public void searchForUnitData(File startPath, Vector units)
		{
			// listFiles gives null for a non-directory or an I/O error; both null and empty end
			// this branch.
			File[] listFiles = startPath.listFiles();
	
			  if(listFiles == null || listFiles.length==0)
			  {	  
				 return;
			  }
			  
			
			 for(int i=0; i<listFiles.length; i++)
			 {

				File dFile = listFiles[i];
				if(dFile.isDirectory())
				{
					searchForUnitData(dFile,units);
				}
				else if(dFile.getAbsolutePath().endsWith("11bin"))
				{
					String tmp = dFile.getName();
					StringTokenizer st = new StringTokenizer(tmp,".");
					String tmp2 = st.nextToken();
					// Keeps each unit once, in the order first found.
					if(!units.contains(tmp2))
					{
						units.add(tmp2);
					}

				}
			 }
		 }
		
		public void processSingleFile(File file)
		{
		}
		
		public void processFiles(File startPath, Vector units,  String[] fromparts,String[] upparts) 
		{
			File dFile = startPath;
			File[] listfiles = startPath.listFiles();
			long timeExcFront;
			long timeExcBack;
			try
			{
				// Only year, month and day are used; the hour in index 3 is ignored. Each date
				// parses to midnight in the default time zone, and the parse is repeated on every
				// recursive call because the same arrays are passed down.
				String tmpOne ="";
				tmpOne = fromparts[0] + fromparts[1] + fromparts[2];
				Date df = new SimpleDateFormat("yyyyMMdd").parse(tmpOne);
				timeExcFront = df.getTime();	
				
				tmpOne = upparts[0] + upparts[1] + upparts[2];
				Date dt = new SimpleDateFormat("yyyyMMdd").parse(tmpOne);
				timeExcBack = dt.getTime();

			}
			catch(Exception e)
			{
				System.out.println("Error: " + e);	
				return;
			}
			
			// Reached only when both dates parsed, so a bad date ends the walk before any file is
			// read.
			if(listfiles == null)
				return;
			
			for(int i=0; i<listfiles.length; i++)
			{
				
				dFile = listfiles[i];
				if(dFile.isDirectory())
				{
					processFiles(dFile,units,fromparts,upparts);
				}
				else
				{
					if(dFile.getAbsolutePath().endsWith("11bin"))
					{ 
						// Unit names taken from searchForUnitData hold no dot, so a file matches
						// at most one of them.
						for(int f=0; f<units.size(); f++)
						{
							// The unit is the name's part before the first dot, as searchForUnitData takes it.
							if(dFile.getName().startsWith((String)units.elementAt(f) + "."))
							{ 
								//does the date work?
								if(checkDate(dFile.getName(),timeExcFront,timeExcBack))
								{
									// " Pass" is set only when the unit has no entry yet, so a
									// later passing file never replaces an earlier " Failed" flag.
									System.out.println("File found: " + dFile.getAbsolutePath());
									
									//Add to HashMap that this unit DID have some data.
									if(!unitPassOrFail.containsKey((String) units.elementAt(f))) 
										unitPassOrFail.put((String)units.elementAt(f)," Pass");
							
								//Call CD1p1Extract with the array of args!
								String[] args =  
									{ dFile.getAbsolutePath() };
									// A true value from getTestResult counts as a failure here,
									// and false as a pass.
									CD1p1Extract cd1p1extract = new CD1p1Extract(args,true);
								String tmpResult="";
								boolean result = cd1p1extract.getTestResult();

								if(!result) 
								{
									tmpResult =  "Passed";

								}
								else
								{ 
									//Update the Unit pass or fail to failed.
									tmpResult = "Failed----------------------------------";
 									unitPassOrFail.put((String)units.elementAt(f), " Failed - See Below");
								}
								
								//Add to the resultsByUnit - unit name -> result text

								
 								if(resultsByUnit.containsKey((String) (units.elementAt(f))))
 								{
 									// Each file adds a "File:" line and a "Result:" line to the
 									// unit's text, in walk order.
 									resultsByUnit.put((String) (units.elementAt(f)), resultsByUnit.get((String) (units.elementAt(f))) + "File: "  + dFile +  "\r\n Result: " + tmpResult + "\r\n");
 								}
 								else
 								{
 									resultsByUnit.put((String) (units.elementAt(f)), "File: "  + dFile +  "\r\n Result: " + tmpResult + "\r\n");
 								}
 							
								//if Failure reason, then add it.
				                 if(result)
				                 {
 									// The reason text from getResults is added only for a failed
 									// file.
 									resultsByUnit.put((String) (units.elementAt(f)), resultsByUnit.get((String) (units.elementAt(f))) + "Reason: "  + cd1p1extract.getResults() + "\r\n");
				                 }
 								
								//Add the channels found
								Vector channelIDs = cd1p1extract.channelIDs;
								// Each channel ID is appended as "Channel Found: " plus the ID,
								// with no line break added.
								for(int c=0; c<channelIDs.size(); c++)
								{
									resultsByUnit.put((String) (units.elementAt(f)), resultsByUnit.get((String) (units.elementAt(f))) + "Channel Found: " + channelIDs.elementAt(c));
								}
								}
							} 
							
						}
						
					}
				}

			}
		}

		
		//Date here is in millis.
		public boolean checkDate(String file, long daterangeFront, long daterangeBack)
		{
			//get portion
			StringTokenizer st = new StringTokenizer(file,".");
			// The second dot-separated part is read as yyyyMMdd. A name with fewer than three
			// parts makes nextToken throw NoSuchElementException, which is outside the try and
			// reaches the caller.
			String delim = st.nextToken();
			String date = st.nextToken();
			delim = st.nextToken();
			
			try
			{
				Date df = new SimpleDateFormat("yyyyMMdd").parse(date);
				
				// Both ends are inclusive: a file dated on the end day parses to exactly
				// daterangeBack and is accepted. A ParseException falls through to return false.
				if(df.getTime() < daterangeFront || df.getTime() > daterangeBack )
				{
					return false;
				}
				return true;
			}
			catch(Exception e)
			{
				System.out.println("Error: " + e);
			}
			return false;
			
		}
		
		void openButton_actionPerformed(ActionEvent e)
		{
			// The chooser starts at the file system root and accepts directories only.
			JFileChooser chooser = new JFileChooser("/");
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setDialogTitle("Select Data Directory");
			if(chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
			
			File startPath = chooser.getSelectedFile();
			Vector searchThese = new Vector();

			//have the directory now search for the unit names.
			searchForUnitData(startPath, searchThese);
			
			if(searchThese.size() ==0)
			{
				GUI.info("No unit data found.");
				return;
			}
			String[] tmparray = new String[searchThese.size()];
			//Let the user select which ones to do!
			for(int i=0; i<searchThese.size(); i++)
			{
				tmparray[i] = (String) searchThese.elementAt(i);
			}

			// The selection is read as a comma-separated list of unit names; null ends the action.
			String tmp = new MultiSelectDialog(this, "Select Units:", tmparray, "", 1, 100, true).getSelections();
			if(tmp ==null) return;
			
			StringTokenizer name = new StringTokenizer(tmp,",");
			Vector selectedNames = new Vector();
			while(name.hasMoreTokens())
			{
				selectedNames.add(name.nextToken());
			}

			UserMsg.info("Units selected: " + tmp);
			
			//set date ranges 
			String inputOne = "Starting date/time: (format YYYY-MM-DD-HH)";  
			String inputTwo = "(format YYYY-MM-DD-HH)";
			
			boolean valid = false;
			String startY = "";
			String startM = "";
			String startD = "";
			String startH = "";
			
			// Repeats until the input has four dash-separated parts. Month, day and hour are
			// zero-padded to two characters, so "2015-3-4-9" gives "03", "04" and "09"; any longer
			// part is rejected. Digits are not checked here, and a non-numeric part fails later in
			// the parse in processFiles, which prints the error and returns.
			while(!valid)
			{
			    String dateentered = GUI.getString(inputOne,inputTwo);
				// Cancel ends the whole action before any state is reset.
				if(dateentered == null)
				{
					GUI.error("No Date Entered or canceled.");
					return;
				}
				else
				{
					StringTokenizer st = new StringTokenizer(dateentered,"-");
					int toks = st.countTokens();
					if(toks != 4)
						GUI.error("Incorrect Date Format.  Try again.");
					else
					{
						startY = st.nextToken();
						startM = st.nextToken();
						while(startM.length() < 2) startM = "0" +startM;
						startD = st.nextToken();
						while(startD.length() < 2) startD = "0" + startD;
						startH = st.nextToken();
						while(startH.length() < 2) startH=  "0" + startH;
						if(startY.length() > 4 ||  startM.length() > 2|| startD.length()>2 || startH.length() > 2)
							GUI.error("Incorrect Date Format.  Try again.");
						else
						{
							valid=true;
							System.out.println("Starting date set: " + dateentered);
							System.out.println("Year: " + startY + "  Month: " + startM + " Day: " + startD + " Hour: " + startH);
						}
					}
				}
			}
			
			// The end date uses the same loop and rules; only the prompt title changes.
			inputOne = "Ending date/time: (format YYYY-MM-DD-HH)"; 
			
			valid = false;
			String endY = "";
			String endM = "";
			String endD = "";
			String endH = "";
			
			while(!valid)
			{
			    String dateentered = GUI.getString(inputOne,inputTwo);
				if(dateentered == null)
				{
					GUI.error("Date not entered or canceled.");
					return;
				}
				else
				{
					StringTokenizer st = new StringTokenizer(dateentered,"-");
					int toks = st.countTokens();
					if(toks != 4)
						GUI.error("Incorrect Date Format.  Try again.");
					else
					{
						endY = st.nextToken();
						endM = st.nextToken();
						while(endM.length() < 2) endM = "0" +endM;
						endD = st.nextToken();
						while(endD.length() < 2) endD = "0" + endD;
						endH = st.nextToken();
						while(endH.length() < 2) endH=  "0" + endH;
						if(endY.length() > 4 ||  endM.length() > 2|| endD.length()>2 || endH.length() > 2)
							GUI.error("Incorrect Date Format.  Try again.");
						else
						{
							valid=true;
							System.out.println("Ending date set: " + dateentered);
						}
					}
				}
			}
			
			String[] from = {startY,startM,startD,startH};
			String[] to = {endY,endM,endD,endH}; 

			// Clearing before processFiles keeps the previous run's results out of this report.
			resultsText="";
			resultsByUnit.clear();
			unitPassOrFail.clear();
			//time stamp for the output file name
			long currTimeMS = System.currentTimeMillis();
			// The run's start time, as yyyyMMddHHmmss, goes into the report file name so each run
			// writes a new file.
			SimpleDateFormat fmtresult = new SimpleDateFormat("yyyyMMddHHmmss");
			String dateStampForFuture = fmtresult.format(new Date(currTimeMS));
			
			// processFiles runs on the calling thread, and the button stays disabled until it
			// returns.
			openButton.setEnabled(false);
			statusMsg("Running test...  Please wait.");

			//Call processing engine.
			processFiles(startPath,selectedNames,from,to);
		
			//write the results file
			String fileName = "/cd1p1_tests/";
			File d = new File(fileName);
			d.mkdirs();

			File outputFile = new File(fileName + "DataTest-" + dateStampForFuture + ".txt");
			for(int j=0; j< selectedNames.size(); j++)
				{
					// Each selected unit gets a "Unit:" line with its flag followed by its text. A
					// unit with no matching file gets null from both maps, which concatenation
					// prints as "null".
					resultsText = resultsText + "Unit: " + ((String) selectedNames.elementAt(j))  + "" + unitPassOrFail.get((String) selectedNames.elementAt(j))+ "\r\n" + resultsByUnit.get((String) selectedNames.elementAt(j))+"\r\n";
				}
			try 
			{
				BufferedWriter results;
				
				results = new BufferedWriter(new FileWriter(outputFile));
				results.write(resultsText);
				results.flush();
				results.close();
				// Opening the file in the system editor shares the catch with the write, so a
				// failure of either shows the same error.
				Desktop.getDesktop().edit(outputFile);
			} 
			catch (Exception ex) 
			{
				GUI.error("Failed to write results file: " + ex);
			}
	
			// Every earlier return happens before the button is disabled, so it is never left
			// disabled.
			openButton.setEnabled(true);
			statusMsg("Ready.");
		}
		
		void statusMsg(String txt)
		{
			statusBar.setText(txt);
		}

		void initGUIForTest()
		{
			textArea.setText("");
		}
		
		/**
		 * Appends one line ending in the platform line separator, then scrolls to it.
		 */
		void addToGUI(String txt)
		{
			textArea.append(txt);
			textArea.append(System.getProperty("line.separator"));
			kScroller.scroll();
		}

	
		//Class used to load the image resources
		static Class evtTsFixFrameClass;

		/**
		 * A missing class becomes NoClassDefFoundError, carrying over the original message.
		 */
		static Class loadClass(String name)
		{
			try
				{
					return Class.forName(name);
				}
			catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
		}
	}
