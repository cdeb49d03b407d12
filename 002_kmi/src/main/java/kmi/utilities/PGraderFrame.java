package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.guiutil.StringSelectDialog;
import kmi.parameditor.ParamEditor;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.GMTCalendar;
import kmi.tools.SystemCall;

/*
 * This program is intended to read the report directory of data from a pebble batch
 * and produce the corresponding peacesetter (simulated) data files for use in the
 * QGrader.
 *
 **/
public class PGraderFrame extends JFrame {
	static PGraderFrame primaryFrame = null;
	JPanel contentPane;
	ImageIcon image2;
	ImageIcon image3;
	ImageIcon image4;
	ImageIcon image6;
	ImageIcon image7;
	JTextArea textArea = new JTextArea();
	JScrollPane jScrollPane1 = new JScrollPane();
	ScrollPaneScroller scrollPaneScroller = new ScrollPaneScroller(jScrollPane1);
	JButton aboutButton = new JButton();
	JButton setupButton = new JButton();
	JButton procButton = new JButton();
	JButton qgrButton = new JButton();
	JToolBar toolBar = new JToolBar();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel3 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JPanel jPanel1 = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	static JLabel statusBar = new JLabel();
	BorderLayout borderLayout3 = new BorderLayout();
	BorderLayout borderLayout4 = new BorderLayout();
	JMenuBar jMenuBar1 = new JMenuBar();
	JMenu jMenu2 = new JMenu();
	JMenuItem jMenuItem4 = new JMenuItem();
	JMenuItem jMenuItem5 = new JMenuItem();
	JMenuItem jMenuItem7 = new JMenuItem();
	JMenu jMenu3 = new JMenu();
	JMenuItem jMenuItem6 = new JMenuItem();


	private static final int DEFAULT_MSEED_EXP = 9;

	/**constructor*/
	public PGraderFrame()
	{
		// Needed for processWindowEvent to receive window events, and so for the close box to
		// exit.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Set only after jbInit, so the static dialogs below see this frame once construction
		// finishes.
		primaryFrame = this;
	}


  /*** Constant for max array length */
	final int MAX_ARRAY = 52*1000000;
	final int RAMSAMPLES = 1000000;

	String _cfgName = null;
	ConfigFile _cfg = null;

	long _extractionStart = 0;
	long _extractionEnd = 0;
	/** The window start the first unit's C01 channel gave each section, by descriptor. */
	HashMap<String, Long> _sectionStart = new HashMap<String, Long>();
	long _lastFileStartTime = 0;
	long _timeOfRoom2Data = 0;
	int _sps = 0;
	int _offset = 0;
	/** Component initialization */
	private void jbInit() throws Exception
	{
		GUI.setIconFile("kmilogo.gif");
		GUI.setGUIObject(this);

		setIconImage(Toolkit.getDefaultToolkit().getImage(PGraderFrame.class.getResource("kmilogo.gif")));
		image2 = new ImageIcon(PGraderFrame.class.getResource("Wizard.gif"));
		image3 = new ImageIcon(PGraderFrame.class.getResource("help.gif"));
		image4 = new ImageIcon(PGraderFrame.class.getResource("multich.gif"));
		image6 = new ImageIcon(PGraderFrame.class.getResource("open.gif"));
		image7 = new ImageIcon(PGraderFrame.class.getResource("save.gif"));
		contentPane = (JPanel)this.getContentPane();
		contentPane.setLayout(borderLayout1);
		this.setSize(new Dimension(600, 300));
		this.setTitle("KMI PGrader");
		textArea.setBorder(BorderFactory.createRaisedBevelBorder());
		textArea.setText("");
		setupButton.setIcon(image2);
		setupButton.addActionListener(new PGraderFrame_setupButton_actionAdapter(this));
		setupButton.setToolTipText("Setup");
		aboutButton.setIcon(image3);
		aboutButton.addActionListener(new PGraderFrame_aboutButton_actionAdapter(this));
		aboutButton.setToolTipText("Help");
		procButton.setIcon(image6);
		procButton.addActionListener(new PGraderFrame_procButton_actionAdapter(this));
		procButton.setToolTipText("Process Batch");
		qgrButton.setIcon(image4);
		qgrButton.addActionListener(new PGraderFrame_qgrButton_actionAdapter(this));
		qgrButton.setToolTipText("Launch QGrader");
		jPanel1.setLayout(borderLayout2);
		statusBar.setBackground(Color.black);
		statusBar.setForeground(Color.red);
		statusBar.setText("Ready");
		jPanel2.setLayout(borderLayout3);
		jPanel3.setLayout(borderLayout4);
		jMenu2.setText("Process");
		jMenuItem4.addActionListener(new PGraderFrame_setupButton_actionAdapter(this));
		jMenuItem4.setText("PGrader Setup");
		jMenuItem5.addActionListener(new PGraderFrame_procButton_actionAdapter(this));
		jMenuItem5.setText("Process Pebble Batch");
		jMenuItem7.addActionListener(new PGraderFrame_qgrButton_actionAdapter(this));
		jMenuItem7.setText("Launch QGrader");
		jMenu3.setText("Help");
		jMenuItem6.addActionListener(new PGraderFrame_aboutButton_actionAdapter(this));
		jMenuItem6.setText("About");
		jPanel3.add(jMenuBar1, BorderLayout.NORTH);
		jPanel3.add(toolBar, BorderLayout.SOUTH);
		contentPane.add(jPanel3, BorderLayout.NORTH);
		toolBar.add(setupButton);
		toolBar.add(procButton);
		toolBar.add(qgrButton);
		toolBar.add(aboutButton);
		contentPane.add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(textArea, null);
		contentPane.add(jPanel2, BorderLayout.SOUTH);
		jPanel2.add(statusBar, BorderLayout.SOUTH);
		jPanel2.add(jPanel1, BorderLayout.NORTH);
		jMenuBar1.add(jMenu2);
		jMenuBar1.add(jMenu3);
		jMenu2.add(jMenuItem4);
		jMenu2.add(jMenuItem5);
		jMenu2.add(jMenuItem7);
		jMenu3.add(jMenuItem6);

		// Read the config file...
		_cfgName = System.getProperty("user.home") + File.separatorChar + "PGrader.cfg";
		// A missing config file is not read, so later getValue calls fall back to null or the
		// defaults.
		_cfg = new ConfigFile(_cfgName);
		if(_cfg.exists()) {
			_cfg.read();
		}
	}

  //File | Exit action performed
  public void fileExit_actionPerformed(ActionEvent e) {
    System.exit(0);
  }

   //Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e) {
    // The superclass handles the event first, then the process exits on a closing event.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
    }
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      System.exit(0);
    }
  }

  //Help | About action performed
  void aboutButton_actionPerformed(ActionEvent e) {
    GUI.info("KMI PGrader Program - Version 1.3\n\n" +
			 	   "This program will process the results of a Pebble chamber batch\n" +
					 "and will convert it to the necessary data format to be opened by\n" +
					 "the QGrader for manual analysis. You select the chamber output\n" +
					 "folder and the data from the end of the Room2 part of the data\n" +
					 "will be located and converted.\n\n" +
					 "Copyright (c) 2023, Example Instruments, Inc.");
  }

  //Process | Setup action performed
  void setupButton_actionPerformed(ActionEvent e) {
	// After the editor closes without cancelling, the configuration is reloaded from the file.
	ParamEditor ped = new ParamEditor(primaryFrame, "PGrader Parameters", "PGrader.ped", _cfgName);
	// User Cancel...
	if(ped.isCancelled()) {
		return;
	}
	_cfg = new ConfigFile(_cfgName);
	if(_cfg.exists()) {
		try {_cfg.read(); } catch (IOException ex) {
			GUI.error("Can't read CFG: " + ex.toString());
		}
	}
  }

  /** Sort the array of priority/name strings into sequence */
  void sortNames(String[] fileNames) {
	  // Bubble sort by String.compareTo. "dir|file" entries are ordered by directory name, then
	  // file name, which is chronological only if the names sort that way. Null entries throw.
	  if(fileNames.length<=1) {
		  return;
	  }
	  boolean swapped = true;
	  String s1, s2;
	  while(swapped) {
		  swapped = false;
		  for(int i=0; i<fileNames.length-1; i++) {
			  s1 = fileNames[i];
			  s2 = fileNames[i+1];
			  if(s1.compareTo(s2)>0) {
				  fileNames[i] = s2;
				  fileNames[i+1] = s1;
				  swapped = true;
			  }
		  }
	  }
  }
	/** Find the data with a temp lower than the indicated temp.  Return its index. */
	int getBelowTemp(String outputDir, String[] fileNames, int startIndex, int temp) {
		// Returns the index of the first entry, from startIndex on, whose first sample is strictly
		// below temp, or -1 if none matches. Only sample 0 of each file is tested. Entries that
		// are not exactly "dir|file" are passed over. Unreadable files are logged and skipped.
		int index = -1;
		StringTokenizer st;
		String unitName;
		String chanName;
		String fName;
		for(int i=startIndex; i<fileNames.length; i++) {
			st = new StringTokenizer(fileNames[i], "|");
			if(st.countTokens()==2) {
				unitName = st.nextToken();
				chanName = st.nextToken();
				fName = outputDir + File.separator + unitName + File.separator + chanName;
				try {
					MiniSeedChannelHolder holder = new MiniSeedChannelHolder(DEFAULT_MSEED_EXP);
					// Read a compressed mseed file...
					if(holder.readFile(fName, new StringBuffer())) {
						// Set for every file read, not only a match. Callers rely on the loop
						// stopping at the match.
						_lastFileStartTime = holder.getStartTimeMsec();
						if(holder.getScanCount()>0) {
							if(holder.getMData(0) < temp) {
								index = i;
							}
						}
						holder.cleanupBeforeExit();
						holder = null;
					} else {
						// File not read...
						addToGUI("*** File: " + fName + " not read.");
					}
				} catch(IOException ex) {
					addToGUI("*** Can't deal with input file " + fName);
				}
			}
			if(index>=0) {
				break;
			}
		}
		return index;
	}
	/** Find the data with a temp higher than the indicated temp.  Return its index. */
	int getAboveTemp(String outputDir, String[] fileNames, int startIndex, int temp) {
		// Same as getBelowTemp but matches a first sample strictly above temp.
		int index = -1;
		StringTokenizer st;
		String unitName;
		String chanName;
		String fName;
		for(int i=startIndex; i<fileNames.length; i++) {
			st = new StringTokenizer(fileNames[i], "|");
			if(st.countTokens()==2) {
				unitName = st.nextToken();
				chanName = st.nextToken();
				fName = outputDir + File.separator + unitName + File.separator + chanName;
				try {
					MiniSeedChannelHolder holder = new MiniSeedChannelHolder(DEFAULT_MSEED_EXP);
					// Read a compressed mseed file...
					if(holder.readFile(fName, new StringBuffer())) {
						_lastFileStartTime = holder.getStartTimeMsec();
						if(holder.getScanCount()>0) {
							if(holder.getMData(0) > temp) {
								index = i;
							}
						}
						holder.cleanupBeforeExit();
						holder = null;
					} else {
						// File not read...
						addToGUI("*** File: " + fName + " not read.");
					}
				} catch(IOException ex) {
					addToGUI("*** Can't deal with input file " + fName);
				}
			}
			if(index>=0) {
				break;
			}
		}
		return index;
	}
	/** Get the total number of samples in the fileNames data */
	int getSampleCount(long startTime, String outputDir, String[] fileNames) {
		// Counts samples only in files whose start time is at or after startTime. The test is per
		// file, so a file that starts before startTime is left out entirely even if it runs past
		// it. Unreadable files are skipped, not treated as errors.
		int sampleCount = 0;
		StringTokenizer st;
		String unitName;
		String chanName;
		String fName;
		for(int i=0; i<fileNames.length; i++) {
			st = new StringTokenizer(fileNames[i], "|");
			if(st.countTokens()==2) {
				unitName = st.nextToken();
				chanName = st.nextToken();
				fName = outputDir + File.separator + unitName + File.separator + chanName;
				try {
					MiniSeedChannelHolder holder = new MiniSeedChannelHolder(DEFAULT_MSEED_EXP);
					// Read a compressed mseed file...
					if(holder.readFile(fName, new StringBuffer())) {
						long tStart = holder.getStartTimeMsec();
						if(tStart>=startTime) {
							sampleCount += holder.getScanCount();
						}
						holder.cleanupBeforeExit();
						holder = null;
					} else {
						// File not read...
						addToGUI("*** File: " + fName + " not read.");
					}
				} catch(IOException ex) {
					addToGUI("*** Can't deal with input file " + fName);
				}
			}
		}
		return sampleCount;
	}
	/** Get an array of all the sample values */
	int[] getSamples(long startTime, String outputDir, String[] fileNames, int allocSize) {
		// Fills an array of allocSize with samples from files starting at or after startTime.
		// Returns null as soon as any file cannot be read. If the files hold more than allocSize
		// samples, the copy runs past the array.
		int[] samples = new int[allocSize];
		int sampleCount = 0;
		StringTokenizer st;
		int scanCount;
		String unitName;
		String chanName;
		String fName;
		_timeOfRoom2Data = 0;
		for(int i=0; i<fileNames.length; i++) {
			st = new StringTokenizer(fileNames[i], "|");
			if(st.countTokens()==2) {
				unitName = st.nextToken();
				chanName = st.nextToken();
				fName = outputDir + File.separator + unitName + File.separator + chanName;
				try {
					MiniSeedChannelHolder holder = new MiniSeedChannelHolder(DEFAULT_MSEED_EXP);
					// Read a compressed mseed file...
					if(holder.readFile(fName, new StringBuffer())) {
						long tStart = holder.getStartTimeMsec();
						if(tStart>=startTime) {
							// _timeOfRoom2Data becomes the start time of the first included file.
							// It is the time base for every sample index later on.
							if(_timeOfRoom2Data<=0) {
								_timeOfRoom2Data = tStart;
							}
							scanCount = holder.getScanCount();
							for(int j=0; j<scanCount; j++) {
								samples[sampleCount++] = holder.getMData(j);
							}
						}
						// Set from every file read, including excluded ones, so it ends as the
						// last file's rate.
						_sps = holder.getSamplerate();
						holder.cleanupBeforeExit();
						holder = null;
					} else {
						// File not read...
						addToGUI("*** File: " + fName + " not read.");
						return null;
					}
				} catch(IOException ex) {
					addToGUI("*** Can't deal with input file " + fName);
					return null;
				}
			}
		}
		return samples;
	}

  /** Enable or disable the top level buttons */
  void buttonStates(boolean enabled) {
    aboutButton.setEnabled(enabled);
    setupButton.setEnabled(enabled);
    procButton.setEnabled(enabled);
    qgrButton.setEnabled(enabled);
    jMenuItem5.setEnabled(enabled);
  }

  /** Process the data in a batch folder. */
  void processThread() {
  		// The toolbar buttons and the Process menu item are disabled. Every return path
  		// below must call buttonStates(true) again.
  		buttonStates(false);
	    String outputDir = _cfg.getValue("BatchDir");
	    if(outputDir==null) {
	    	GUI.error("No batch directory defined");
	    	buttonStates(true);
	    	return;
	    }
	    if(!outputDir.endsWith(File.separator)) {
	    	outputDir = outputDir + File.separator;
	    }
	    // Get the simulated temps...
	    int lowTempSim = _cfg.getInt("TempLow", -20);
	    int highTempSim = _cfg.getInt("TempHigh", 50);
	    int room2TempSim = _cfg.getInt("TempRoom2", 30);
	    // Ask the user where the batch files are.
    	JFileChooser fileSel = new JFileChooser(outputDir);
    	// Only folder selections.
    	fileSel.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    	fileSel.setDialogTitle("Select a batch directory to process");
    	int retVal = fileSel.showOpenDialog(this);
    	if(retVal != JFileChooser.APPROVE_OPTION) {
    		buttonStates(true);
    		return;
    	}
    	// User gave us a directory...
    	File uname = fileSel.getSelectedFile();
    	// Paths below are built by concatenation, so the selected directory must end with a
    	// separator.
    	outputDir = uname.getAbsolutePath() + File.separator;
    	// Clean up the temp file area...
    	String qrptdir = null;
    	String uName = null;
    	long timeStampLowCold = 0;
    	long timeStampHighHot = 0;
    	long timeStampRoom2 = 0;
    	// Before processing, stale .RDX, .ZIP and .M files are removed from the batch's qrpttemp.
    	// C:\qrpttemp and C:\Q330\Data are emptied completely. Each directory is created first
    	// because File.list returns null for a missing one.
    	qrptdir = outputDir + "qrpttemp";
    	File qrptDir = new File(qrptdir);
    	if(!qrptDir.exists()) {
    		qrptDir.mkdirs();
    	}
        String files[] = new File(qrptdir).list();
        int fNum = files.length;
        if(fNum>0) {
			int index = 0;
			while(index<fNum) {
				qrptDir = new File(qrptdir + File.separator + files[index]);
				String fname = files[index++].toUpperCase();
				if(fname.endsWith(".RDX") || fname.endsWith(".ZIP") || fname.endsWith(".M")) {
					qrptDir.delete();
				}
			}
        }
    	qrptdir = "C:\\qrpttemp";
    	qrptDir = new File(qrptdir);
    	if(!qrptDir.exists()) {
    		qrptDir.mkdirs();
    	}
        files = new File(qrptdir).list();
        fNum = files.length;
        if(fNum>0) {
			int index = 0;
			while(index<fNum) {
				qrptDir = new File(qrptdir + File.separator + files[index++]);
				qrptDir.delete();
			}
        }
    	qrptdir = "C:\\Q330\\Data";
    	qrptDir = new File(qrptdir);
    	if(!qrptDir.exists()) {
    		qrptDir.mkdirs();
    	}
        files = new File(qrptdir).list();
        fNum = files.length;
        if(fNum>0) {
			int index = 0;
			while(index<fNum) {
				qrptDir = new File(qrptdir + File.separator + files[index++]);
				qrptDir.delete();
			}
        }
	    addToGUI("Processing " + outputDir);
	    // Set up the full path to the qrptDir...
	    qrptdir = outputDir + "qrpttemp";
	    // Get a list of the unit sub-directories under the outputdir.
		int unitCount = 0;
		Vector<String> uList = new Vector<String>();
		String uname1;
		File[] uName1 = new File(outputDir).listFiles();
		for(int u=0; u<uName1.length; u++) {
			uname1 = uName1[u].getName();
			if(uName1[u].isDirectory() && uname1.startsWith("unit_") && uname1.endsWith("_data")) {
				uList.add(uname1);
				unitCount++;
			}
		}
		if(unitCount<1) {
			GUI.error("Sorry, no units found in " + outputDir);
			buttonStates(true);
			return;
		}
		addToGUI(unitCount + " Units found");
		_extractionStart = 0;
		_extractionEnd = 0;
		for(int u=0; u<unitCount; u++) {
			uName = uList.get(u);
			// Only the first unit is scanned for the temperature marks. The three timestamps it
			// finds are used for every unit.
			if(u==0) {
				// Only do this for the first unit...
				// Find the names of the files that contain our low temp, high temp,
				// and room2 temp baseline sections.
				Vector<String> fileNames = new Vector<String>();
				String fName;	// .deg file name
				String uniqueName;	// the dir name + "|" + fName
				uname1 = outputDir + uName;
				File[] fNames = new File(uname1).listFiles();
				// First, build a list of all the .deg files for this unit.
				for(int f=0; f<fNames.length; f++) {
					// Each entry of the unit directory is itself listed. A plain file here makes
					// listFiles return null.
					fName = fNames[f].getName();
					File[] namelist = new File(uname1 + File.separator + fName).listFiles();
					if(namelist==null) {
						continue;
					}
					for(int g=0; g<namelist.length; g++) {
						fName = namelist[g].getName();
						if(fName.endsWith(".deg")) {
							uniqueName = fNames[f].getName() + "|" + fName;
							fileNames.add(uniqueName);
						}
					}
				}
				// We have a list of files (looking only at files with
				// "deg" (deglitched sections) as part of the name. Sort these and
				// find the sections that match the low, high and room temperature
				// references.
				String[] fNamesN = new String[fileNames.size()];
				for(int f=0; f<fNamesN.length; f++) {
					fNamesN[f] = fileNames.get(f);
				}
				sortNames(fNamesN);
				// Now read the sorted deglitched section files and look for each temperature mark.
				int lowLoc = getBelowTemp(uname1,  fNamesN, 0, lowTempSim);
				// The three searches are chained: low from the start, high after the low match,
				// room2 after the high match. The marks must therefore appear in that order in the
				// sorted list.
				if(lowLoc<0) {
					GUI.error("Could not find low temperature of " + lowTempSim + " used to mark the low temperature test times. Please check achieved temperatures.");
			    	buttonStates(true);
					return;
				}
				addToGUI("Found below " + lowTempSim + " at " + fNamesN[lowLoc]);
				// Reads the start time that getBelowTemp left in _lastFileStartTime. Because the
				// search stops at the match, this is the matching file's start. No other holder
				// read may come between the call and this line.
				timeStampLowCold = _lastFileStartTime;
				// Now find the section with the high temperature mark.
				int highLoc = getAboveTemp(uname1,  fNamesN, lowLoc+1, highTempSim);
				if(highLoc<0) {
					GUI.error("Could not find high temperature of " + highTempSim + " used to mark the high temperature test times. Please check achieved temperatures.");
			    	buttonStates(true);
					return;
				}
				addToGUI("Found above " + highTempSim + " at " + fNamesN[highLoc]);
				timeStampHighHot = _lastFileStartTime;
				// Now find the place where we jump "below" the room2_temp section
				int room2Loc = getBelowTemp(uname1, fNamesN, highLoc+1, room2TempSim);
				if(room2Loc<0) {
					GUI.error("Could not find room2 temperature of " + room2TempSim + ". Please check achieved temperatures.");
			    	buttonStates(true);
					return;
				}
				addToGUI("Found back below " + room2TempSim + " at " + fNamesN[room2Loc]);
				timeStampRoom2 = _lastFileStartTime;
			}
			// Make a report at each temperature point.
			_offset = 0;
			// Each section starts from its timestamp. A section whose report count is 0 is skipped
			// and still counts as success.
			if(!processASection(timeStampLowCold, outputDir, uName, u, "Cold", "TempLowReport")){
		    	buttonStates(true);
				return;
			}
			if(!processASection(timeStampHighHot, outputDir, uName, u, "Hot", "TempHighReport")){
		    	buttonStates(true);
				return;
			}
			if(!processASection(timeStampRoom2, outputDir, uName, u, "Room2", "TempRoom2Report")){
		    	buttonStates(true);
				return;
			}
		}
		// Build the ZIP file that is to be archived.
		addToGUI("Compressing...");
		// Delete the old one quietly.
		try{new File(outputDir + "rdxarchive.zip").delete();} catch (Exception ex) {}
		// Now zip them (*.rdx) into a file called rdxarchive.zip
		String[] cmd = new String[3];
		try {
			cmd[0] = "zip";
			cmd[1] = "\"" + qrptdir + File.separator + "rdxarchive.zip\"";
			cmd[2] = "C:\\Q330\\Data\\*.rdx";
			SystemCall.runWithStdIO(cmd, null, null);
		} catch(Exception ex) {
			GUI.error("Can't start ZIP1 to compress results: " + ex);
	    	buttonStates(true);
			return;
		}
		addToGUI("Cleaning up...");
		// Cleanup the qrptDir location...
        files = new File(qrptdir).list();
        fNum = files.length;
        if(fNum>0) {
			for(int i=0; i<fNum; i++) {
				qrptDir = new File(qrptdir + File.separator + files[i]);
				String fname = files[i].toUpperCase();
				// Only .RDX and .M are removed, so the rdxarchive.zip just created is kept.
				if(fname.endsWith(".RDX") || fname.endsWith(".M")) {
					qrptDir.delete();
				}
			}
        }
		// Delete unarchived junk...
        files = new File("C:\\qrpttemp").list();
        fNum = files.length;
        if(fNum>0) {
			for(int i=0; i<fNum; i++) {
				qrptDir = new File("C:\\qrpttemp" + File.separator + files[i]);
				qrptDir.delete();
			}
        }
		files = new File("C:\\Q330\\Data").list();
        fNum = files.length;
        if(fNum>0) {
			for(int i=0; i<fNum; i++) {
				qrptDir = new File("C:\\Q330\\Data" + File.separator + files[i]);
				qrptDir.delete();
			}
        }
    	addToGUI("Done");
    	buttonStates(true);
  }

  //Proc Button
  void procButton_actionPerformed(ActionEvent e) {
	  // Processing runs on a new thread so the window stays responsive during the long file reads.
	  Runnable processTask = new Runnable() {
	      public void run() {
	    	  processThread();
	      }
	    };
	    new Thread(processTask).start();
  }
  /** Process a section from the batch */
  boolean processASection(long tBegin, String outputDir, String uname, int unitIndex, String descriptor, String reportItem) {
	    String qrptdir = null;
    	addToGUI("Processing section.  Outputdir: " + outputDir + " uname: ");
    	qrptdir = outputDir + "qrpttemp";
	    // Set up constants for processing...
	    _lastFileStartTime = tBegin;
	    // Threshold in counts is (PulseDetect / 20) * 8388608, truncated. The default 1.5 gives
	    // 0.075 * 8388608 = 629145.
	    int pulseDetectThreshold = (int)((_cfg.getDouble("PulseDetect", 1.5) / 20.0) * 8388608);
	    int extractionHours = _cfg.getInt("ExtractDur", 2);
	    int extractionPadding = _cfg.getInt("ExtractPad", 30);
	    // Report count from the config item named by reportItem. A value of 0 means this section
	    // is skipped.
	    int count = _cfg.getInt(reportItem, 0);
	    if(count==0) {
	    	return true;
	    }
		// Now for each of the three channels of the instrument, find the matching data files.
		String[] chExt = {".C01", ".C02", ".C03"};
		String[] chan = {"C1", "C2", "C3"};
		String[][] chanFiles = new String[3][];
		int[] samples;
		String fileName;
		// First, find the channel files that match the desired channel extension, and make a list
		// by reading the subdirectories for this unit.
		String uName = null;
		String dirName = null;
		Vector<String> fList = null;
		// Now process each of the channels...
		for(int ch=0; ch<3; ch++) {
			fList = new Vector<String>();
			String uCName;
			String sName;
			fileName = chExt[ch];
			uCName = outputDir + uname;
			File[] fNames = new File(uCName).listFiles();
			for(int f=0; f<fNames.length; f++) {
				dirName = fNames[f].getName();
				uName = dirName;
				sName = uCName + File.separator + dirName;
				// Read all the channels in this dir and make a list of the files
				// that match the channel we are working on.
				File[] fNames2 = new File(sName).listFiles();
				if(fNames2==null) {
					continue;
				}
				String chanName;
				for(int g=0; g<fNames2.length; g++) {
					chanName = fNames2[g].getName();
					if(chanName.endsWith(fileName)) {
						// File is of the selected channel type...
						// Log the dir and name.  We will use it later.
						fList.add(uName + "|" + chanName);
					}
				}
			}
			chanFiles[ch] = new String[fList.size()];
			for(int f=0; f<chanFiles[ch].length; f++) {
				chanFiles[ch][f] = fList.get(f);
			}
			// Now sort the list into chronological order...
			sortNames(chanFiles[ch]);
			// Find the number of samples in this data...
			int sampleCount = getSampleCount(_lastFileStartTime, uCName, chanFiles[ch]);
			// getSampleCount and getSamples apply the same start-time filter, so the array sized
			// here holds exactly what getSamples copies. This only holds if the files do not
			// change between the two calls.
			if(sampleCount<=0) {
				GUI.error(uname + "." + fileName + " has no samples");
				return false;
			}
			// Collect the sample data...
			samples = getSamples(_lastFileStartTime, uCName, chanFiles[ch], sampleCount);
			if(samples==null) {
				GUI.error(uname + "." + fileName + " cannot extract");
				return false;
			}
			StringTokenizer st;
			String chanName;
			// The first channel is where we find the pulse for the first part...
			// In order to find the pulse, we first look for a big burst of signal.  Do
			// this on the C01 channel only.
			if(unitIndex==0 && ch==0) {
				int pulseLoc = -1;
				for(int t=0; t<sampleCount; t++) {
					if(Math.abs(samples[t])>pulseDetectThreshold) {
						pulseLoc = t;
						break;
					}
				}
				// A pulse at sample 0 is treated the same as no pulse.
				if(pulseLoc<=0) {
					GUI.error(uname + "." + fileName + " testing pulse not found");
					return false;
				}
				// Go back by the extraction duration plus the padding.
				int eStart = pulseLoc - (extractionHours * 3600 * _sps) - (extractionPadding * 60 * _sps);
				// Walks back from the pulse by the extraction length plus the padding. At 100 sps
				// with the defaults (2 hours, 30 minutes) that is 2*3600*100 + 30*60*100 = 720000
				// + 180000 = 900000 samples. If the pulse is closer to the start than that, the
				// section is rejected.
				if(eStart<0) {
					GUI.error(uname + "." + fileName + " Not enough data to extract from");
					return false;
				}
				// Converts the sample index to milliseconds using an integer step of 1000/_sps, so
				// _sps must be nonzero. At 100 sps the step is 10 ms, so eStart 900000 lands
				// 9,000,000 ms after _timeOfRoom2Data. A rate that does not divide 1000 truncates
				// the step, for example 1000/3 gives 333.
				_extractionStart = _timeOfRoom2Data + (eStart * (1000/_sps));
				// The window is exactly the extraction length in wall time. The default 2 hours
				// gives 7,200,000 ms.
				_extractionEnd = _extractionStart + (extractionHours * 3600 * 1000);
				addToGUI(descriptor + " extracted " + (new GMTCalendar(_extractionStart)).toUSAString() + " through " + (new GMTCalendar(_extractionEnd)).toUSAString());
				_sectionStart.put(descriptor, _extractionStart);
			}
			_extractionStart = _sectionStart.get(descriptor);
			_extractionEnd = _extractionStart + (extractionHours * 3600 * 1000);
			// Now copy the desired segment into its own array.
			int newLength = (int)(((_extractionEnd - _extractionStart) * _sps) / 1000);
			// Only the first unit's C01 channel computes the window. Every other channel, and
			// every later unit, takes the window it found for this section.
			if(ch==0) {
				addToGUI(uname + " " +  descriptor + " section sampleCount: " + newLength);
			}
			// Holds (end - start) * sps / 1000 samples. For example, 7,200,000 ms at 100 sps gives
			// 720000. If fewer samples fall in the window, the remaining entries stay 0.
			int[] nArray = new int[newLength];
			int newOffset = 0;
			// Sample times are rebuilt by stepping from the first included file's start at a fixed
			// 1000/_sps. This assumes the included files are back to back with no gaps.
			long tt = _timeOfRoom2Data;
			long timeCall = 1000/_sps;
			for(int z=0; z<sampleCount; z++) {
				// Both bounds are inclusive, so one more sample can match than newLength holds.
				// The newOffset guard drops it.
				if(tt>=_extractionStart && tt<=_extractionEnd) {
					if(newOffset<newLength) {
						nArray[newOffset++] = samples[z];
					}
				}
				tt += timeCall;
			}
			samples = null;
			// Station ID is four characters. "unit_12_data" gives "0012" and "unit_123456_data"
			// gives "3456". A name that does not split into exactly three "_" tokens falls back to
			// the unit's 1-based index, for example "0001".
			String desc = "" + (unitIndex+1);
			st = new StringTokenizer(uname,"_");
			if(st.countTokens() == 3) {
				// Get rid of "unit"
				st.nextToken();
				// The middle token is used as the descriptor (last 4 characters at most).
				desc = st.nextToken();
				if(desc.length()>4) {
					int len = desc.length();
					desc = desc.substring(len-4, len);
				}
			}
			while(desc.length()<4) {
				desc = "0" + desc;
			}
			chanName = chan[ch];
			// _offset advances once per call, time series then PSD, six per section. Because
			// processThread resets it only before a unit's three sections, Cold uses 0-5, Hot 6-11
			// and Room2 12-17.
			processAChannel(desc, chanName, qrptdir, nArray, _extractionStart, _sps, "F", "Time Series", descriptor, count, _offset++);
			// Process the PSD
			processAChannel(desc, chanName, qrptdir, nArray, _extractionStart, _sps, "P", "PSD", descriptor, count, _offset++);
		}
		return true;
  }

  /** Create a compressed miniSEED file for this channel, and launch QGrader after the last channel. */
  void processAChannel(String stationID, String chanName, String qrptdir, int[] samples, long tStart, int sps, String suffix, String desc, String section, int count, int offset) {
	    FileBasedTempDataArray dataArray = null;
	    String ofname = null;
	    try {
	    	dataArray = new FileBasedTempDataArray("samples", RAMSAMPLES, samples.length);
	    	double scaleFactor = 1.0;
	    	// PSD data ("P") is multiplied by 1000 before being stored as ints. The time series
	    	// uses a factor of 1.0.
	    	if(suffix.indexOf("P")>=0) {
	    		scaleFactor *= 1000.0;
	    	}
	    	for(int t=0; t<samples.length; t++) {
	    		dataArray.set((int)Math.round((double)samples[t] * scaleFactor), t);
	    	}
			// Got the data loaded.  Now compress and save it...
			MiniSeedChannelHolder blockHolder = new MiniSeedChannelHolder(samples.length, DEFAULT_MSEED_EXP, sps);
			blockHolder.setStationName(stationID.getBytes());
			blockHolder.setNetworkCode("KMI".getBytes());
			blockHolder.setLocationCode("".getBytes());
			blockHolder.loadData(dataArray);
			blockHolder.setChannelName(chanName.getBytes());
			// Splits milliseconds into seconds and a millisecond remainder. For example, 1234567
			// becomes 1234 s and 567 ms.
			blockHolder.setTime((int)(tStart/1000), (short)(tStart%1000));
			int numblocks = blockHolder.compress_steim1(false);
			// Now write out the file, named station.channel.m
            ofname = qrptdir + File.separator + stationID + "." + chanName + ".m";
            // Any previous file for this station and channel is removed before the stream is
            // opened with append off.
            File oFile = new File(ofname);
            if(oFile.exists()) {
            	oFile.delete();
            }
	        try (DataOutputStream ooo = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(ofname,false)))) {
			FileBasedIntArray cData = blockHolder.getCompressedData();
			// Number of ints to write is record length in bytes / 4 per block. For example, a
			// 512-byte record gives 128 ints, and 3 blocks gives 384.
			int scanCount = (blockHolder.getDataRecLen()/4) * numblocks;
			for(int i=0; i<scanCount; i++) {
				ooo.writeInt(cData.get(i));
			}
			addToGUI("Processed channel: " + chanName + " qrptdir: " + qrptdir + " ofname: " + ofname);
			ooo.flush();
	        } finally { blockHolder.cleanup(); }
	    } catch (Exception ex) {
			// Clearing ofname on any failure keeps QGrader from being launched for a channel whose
			// file was not written. The temp array below is still cleaned up.
			ofname = null;
			GUI.error("QGrader failed to process for channel " + chanName + ":" + ex);
	    }
	    if(dataArray!=null) {
	    	dataArray.cleanup();
	    	dataArray = null;
	    }
	    // If that worked, and this is the last channel, execute QGrader to continue processing...
	    if(ofname!=null) {
	    	// Both C3 calls reach here, the "F" one and the "P" one, so QGrader is started once
	    	// per suffix for each section. It is started only when the file was written and
	    	// QGraderPath is set.
	    	if(chanName.equalsIgnoreCase("C3")) {
	    		// We are on the last channel...
			    String qgraderApp = _cfg.getValue("QGraderPath");
			    if(qgraderApp!=null) {
			        try {
						String[] cmd = new String[2];
						// cmd[1] looks like "<qrptdir>\0012|4|100sps, 5C (Time Series)|Cold|F".
						// The fields are the file base, offset, rate, the report count, the
						// description, the section and the suffix.
						cmd[0] = qgraderApp;
						// The second token carries the output file base and the
						// section details.
					    cmd[1] = qrptdir + File.separator + stationID + "|" + offset + "|" + sps + "sps, " + count + 
				    	 "C (" + desc + ")|" + section + "|" + suffix;
						addToGUI("Launching :" + cmd[1]);
						SystemCall.run(cmd, true);
					} catch(Exception ex) {
						GUI.error("Can't start QGrader: " + ex);
					}
			    }
	    	}
	   }
  }

  /** QGrader Button */
  void qgrButton_actionPerformed(ActionEvent e) {
	    String qgraderApp = _cfg.getValue("QGraderPath");
	    if(qgraderApp!=null && qgraderApp.length()>0) {
		    try {
				String[] cmd = new String[1];
				cmd[0] = qgraderApp;
				SystemCall.run(cmd, false);
			} catch(Exception ex) {
				GUI.error("Can't start QGrader: " + ex);
			}
	    } else {
	    	GUI.error("No QGrader executable has been specified!");
	    }
  }

  /**
   * Bring up the selection dialog with a list of choices.
  **/
  public static String choiceSelect(String title, String[] choices) {
    StringSelectDialog ss = new StringSelectDialog(primaryFrame, title, "ModuleDoc", choices);
    return ss.getSelection();
  }

  /**
   * Bring up the selection dialog with a list of choices.
  **/
  public static String[] multiChoiceSelect(String title, String[] choices) {
    StringSelectDialog ss = new StringSelectDialog(primaryFrame, title, "ModuleDoc", choices, true);
    return ss.getSelections();
  }

  /**
   * Get a yes/no response.
   */
  public static boolean confirm(String msg) {
    // Bring up a yes/no question...
    return GUI.getYesNo("Are you sure you want to do this?", msg);
  }

  /** Update the status line */
  public static void statusMsg(String s) {
    statusBar.setText(s);
  }

   /** Clear the text area in prep for a test. */
    void initGUIForTest() {
      textArea.setText("");
    }

    /** Add a line to the GUI */
    void addToGUI(String line) {
    	System.out.println(line);
      textArea.append(line);
      textArea.append("\n");
      scrollPaneScroller.scroll();
    }

  class PGraderFrame_exitButton_actionAdapter implements java.awt.event.ActionListener {
    PGraderFrame adaptee;

    PGraderFrame_exitButton_actionAdapter(PGraderFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.fileExit_actionPerformed(e);
    }
  }
  class PGraderFrame_setupButton_actionAdapter implements java.awt.event.ActionListener {
    PGraderFrame adaptee;

    PGraderFrame_setupButton_actionAdapter(PGraderFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.setupButton_actionPerformed(e);
    }
  }
  class PGraderFrame_procButton_actionAdapter implements java.awt.event.ActionListener {
    PGraderFrame adaptee;

    PGraderFrame_procButton_actionAdapter(PGraderFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.procButton_actionPerformed(e);
    }
  }
  class PGraderFrame_aboutButton_actionAdapter implements java.awt.event.ActionListener {
    PGraderFrame adaptee;

    PGraderFrame_aboutButton_actionAdapter(PGraderFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.aboutButton_actionPerformed(e);
    }
  }
  class PGraderFrame_qgrButton_actionAdapter implements java.awt.event.ActionListener {
	    PGraderFrame adaptee;

	    PGraderFrame_qgrButton_actionAdapter(PGraderFrame adaptee) {
	      this.adaptee = adaptee;
	    }
	    public void actionPerformed(ActionEvent e) {
	      adaptee.qgrButton_actionPerformed(e);
	    }
	  }
}
