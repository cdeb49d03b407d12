package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;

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
import kmi.guiutil.ScrollPaneScroller;
import kmi.parameditor.ParamEditor;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

/**
 * Main frame for Q8 Convert.
 */
public class Q8ConvertFrame extends JFrame {
    JPanel contentPane;

    ImageIcon image0;
    ImageIcon image1;
    ImageIcon image3;

    JTextArea textArea = new JTextArea();
    JScrollPane jScrollPane1 = new JScrollPane();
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

    private String _cfgName = null;

    public static ConfigFile _cfg = null;

    private Q8ConvertFrame _testGUI = null;

    final int MAX_ARRAY = 1000000;
    final int RAMSAMPLES = 800000;
    final int STEIM1 = 10;
    final int STEIM2 = 11;
    final int DEFAULT_MSEED_EXP = 9;

    Hashtable dataHolders = new Hashtable();
    Hashtable existingFiles = new Hashtable();
    boolean writeFailed = false;
    final Object processLock = new Object();

    //Construct the frame
    /**
     * Constructor.
     * @param args params (ignored)
     */
    public Q8ConvertFrame(String[] args) {
	// Without this mask, processWindowEvent would not receive the closing event used below to
	// exit.
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	try {
	    jbInit();
	    // _testGUI is set only when jbInit succeeds, and it serves as the parent for ParamEditor.
	    _testGUI = this;
	} catch(Exception e) {
	    e.printStackTrace();
	}
    }

    //Component initialization
    /**
     * Initialize the GUI.
     * @exception Exception on error
     */
    private void jbInit() throws Exception {
	GUI.setIconFile("kmilogo.gif");
	GUI.setGUIObject(this);
	setIconImage(Toolkit.getDefaultToolkit().getImage
		     ((ownClass==null?(ownClass=loadClass("kmi.utilities.Q8ConvertFrame")):ownClass).getResource("kmilogo.gif")));
	image0 = new ImageIcon
		((ownClass==null?(ownClass=loadClass("kmi.utilities.Q8ConvertFrame")):ownClass).getResource("Wizard.gif"));
	image1 = new ImageIcon
		((ownClass==null?(ownClass=loadClass("kmi.utilities.Q8ConvertFrame")):ownClass).getResource("open.gif"));
	image3 = new ImageIcon
		((ownClass==null?(ownClass=loadClass("kmi.utilities.Q8ConvertFrame")):ownClass).getResource("help.gif"));

	contentPane = (JPanel) this.getContentPane();
	contentPane.setLayout(borderLayout1);
	this.setSize(new Dimension(600, 300));
	this.setTitle("Q8Convert");

	textArea.setBorder(BorderFactory.createRaisedBevelBorder());
	textArea.setText("");

	setupButton.setIcon(image0);
	setupButton.addActionListener(new Q8ConvertFrame_setupButton_actionAdapter(this));
	setupButton.setToolTipText("Setup Q8Convert");

	aboutButton.setIcon(image3);
	aboutButton.addActionListener(new Q8ConvertFrame_aboutButton_actionAdapter(this));
	aboutButton.setToolTipText("Help");

	openButton.setIcon(image1);
	openButton.addActionListener(new Q8ConvertFrame_openButton_actionAdapter(this));
	openButton.setToolTipText("Open Q8 data to convert to old Cimarron format");

	statusBar.setBackground(Color.black);
	statusBar.setForeground(Color.red);
	statusBar.setText("Ready");

	jPanel2.setLayout(borderLayout3);

	contentPane.add(toolBar, BorderLayout.NORTH);
	toolBar.add(setupButton);
	toolBar.add(openButton);
	toolBar.add(aboutButton);
	contentPane.add(jScrollPane1, BorderLayout.CENTER);
	jScrollPane1.getViewport().add(textArea, null);
	contentPane.add(jPanel2, BorderLayout.SOUTH);
	jPanel2.add(statusBar, BorderLayout.SOUTH);

	_cfgName = System.getProperty("user.home") + File.separatorChar + "Q8Convert.cfg";
	_cfg = new ConfigFile(_cfgName);
	_cfg.read();
    }

    //File | Exit action performed
    /**
     * Exit action.
     * @param e the causing event
     */
    public void fileExit_actionPerformed(ActionEvent e) {
	System.exit(0);
    }

    //Overridden so we can exit when window is closed
    /**
     * Overridden so we can exit when window is closed.
     * @param e the causing event
     */
    protected void processWindowEvent(WindowEvent e) {
	// Default window handling runs first, before the process exits on closing.
	super.processWindowEvent(e);
	if (e.getID() == WindowEvent.WINDOW_CLOSING) {
	    System.exit(0);
	}
    }

    //Setup action performed
    /**
     * Setup action.
     * @param e the causing event
     */
    void setupButton_actionPerformed(ActionEvent e) {
	// If parameter file doesn't exist, say so and return
	if(new File("Q8Convert.ped").exists() == false) {
	    GUI.error("Q8Convert.ped does not exist!");
	    return;
	}

	// get parameters from user
	ParamEditor pe = new ParamEditor(_testGUI, "Q8 Convert Parameter Editor", "Q8Convert.ped", _cfgName);
	// The configuration is only re-read when the editor was closed without cancelling.
	if(pe.isCancelled() == false ) {
	    try {
		_cfg.read();
	    } catch (IOException ioe) {
	    }
	}
    }

    //Help | About action performed
    /**
     * About action.
     * @param e the causing event
     */
    void aboutButton_actionPerformed(ActionEvent e) {
	GUI.info("Q8Convert - v1.3\nCopyright (c) 2019, Example Instruments, Inc.");
    }

    void openButton_actionPerformed(ActionEvent e) {
	// Spin off the processing, so GUI doesn't get clobbered
	Runnable runner = new Runnable() {
		public void run() {
		    // One run at a time: a second Open waits for the first to finish.
		    synchronized (processLock) {
			doProcessing();
		    }
		}
	    };
	// Processing runs on its own thread so the button handler returns at once.
	new Thread(runner).start();
    }

    /**
     * Process Q8 data into old format.
     */
    void doProcessing() {
	String[] channels={
	    // short and broadband
	    "ELZ","ELN","ELE",
	    "EHZ","EHN","EHE",
	    "ECA",
	    "ENZ","ENN","ENE",
	    "BNZ","BNN","BNE",

	    // Long period
	    "LLZ","LLN","LLE",
	    "LHZ","LHN","LHE", 
	    "LCA", "LNZ", "LNN", "LNE", "LCE", "LCQ", "LCL", // Angular positions
	    "LEP", "LEA", "LES", "LED", "LEC", "LEB", "LEM",
	};

	String[] slowChannels={
	    "VEA", "VCA", "VCB",
	    // Seismometer state of health
	    "VMZ", "VMN", "VME", "VMA", "VMB", "VMC",
	    // other misc state of health
	    "VKI", "VI1", "VEP", "VCO", "VEN", "VEI",
	    // GPS state of health
	    "VG1", "VG2",
	    // Computed arrays
	    "VEC", "VEU", "VAX", "VEO", "VPB",
	};

	// Both tables are recreated on each run, so holders and recorded paths from a previous run are
	// not reused.
	dataHolders = new Hashtable();
	existingFiles = new Hashtable();
	writeFailed = false;
	statusMsg("Ready");

	//
	// Get configuration from cfg file
	//
	ConfigFile cfg = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "Q8Convert.cfg");
	try {
	    cfg.read();
	} catch (IOException ioe) {
	    GUI.error("Q8Convert.cfg does not exist!");
	    statusMsg("Aborted");
	    return;
	}

	//
	// Warn about processing
	//
	GUI.warning("NOTE!\n\nThis program processes lots of data, so it copies\ndata from the network drive to the local drive.\nThis is MUCH FASTER than on the network drive.\n\nThe unit's \"_OC\" folder is burned down and\nrebuilt using data copied to and processed\ntemporarily on the local drive.");

	//
	// Get tag number of unit
	//
	String tag = GUI.getString("Enter the instrument's Tag number", "Tag number");
	if (tag != null) {
	    while (tag.length() < 4) tag = "0" + tag;
	    String fulltag = tag + "_1";

	    // These values are joined to names without a separator, so each must end in a backslash,
	    // e.g. "X:\Q8\" + "Units".
	    String q8Dir = cfg.getValue("Q8Dir", "X:\\Q8\\"); // ends in backslash
	    String q8Local = cfg.getValue("Q8Local", "C:\\Q8\\"); // ends in backslash
	    String q8Programs = cfg.getValue("Q8Programs", "X:\\Q8\\Programs\\"); // ends in backslash
	    String oldPrograms = cfg.getValue("OldPrograms", "X:\\Q8\\OldPrograms\\"); // ends in backslash
	    String oldModels = cfg.getValue("OldModels", "X:\\Q8\\OldModels\\"); // ends in backslash

	    String tagPath = q8Dir + "Units" + File.separatorChar + fulltag;
	    if (new File(tagPath).exists() == false) {
		GUI.error("Unit " + fulltag + " unit folder does not exist!");
		statusMsg("Aborted");
		return;
	    }
	    String tagDataPath = tagPath + File.separatorChar + "Data";
	    if (new File(tagDataPath).exists() == false) {
		GUI.error("Unit " + fulltag + " unit/data folder does not exist!");
		statusMsg("Aborted");
		return;
	    }
	    String localPath = q8Local + "Units" + File.separatorChar + fulltag + File.separatorChar + "Data";
	    if (new File(localPath).exists() == false) {
		new File(localPath).mkdirs();
	    }

	    //
	    // Make sure this unit has data
	    //
	    File uDataDir = new File(tagDataPath);
	    if (uDataDir != null) {
		File[] files = uDataDir.listFiles();
		if (files == null || files.length <= 0) {
		    GUI.error("Unit " + fulltag + " has no data files!");
		    statusMsg("Aborted");
		    return;
		}

		//
		// Copy all remote input data to local input data
		//
		File[] entries = new File(tagDataPath).listFiles();
		for (int i = 0; i < entries.length; i++) {
		    String fPart = entries[i].getName();
		    GUI.floater("Localizing " + fPart);
		    // Only plain files are copied, and subfolders of the remote Data folder are ignored.
		    // The floater is cleared after each entry.
		    if (entries[i].isDirectory() == false) {
			try {
			    FileUtil.copy(tagDataPath + File.separatorChar + fPart, localPath + File.separatorChar + fPart);
			} catch(IOException ioe) {
			    GUI.error("Could not copy remote input data!");
			    statusMsg("Aborted");
			    return;
			}
		    }
		    GUI.floater(null);
		}

		//
		// Choose file (on local drive) to process to and from
		//
		JFileChooser jfc = new JFileChooser(localPath);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jfc.setDialogTitle("Choose starting point of conversion");
		if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
		    statusMsg("Aborted");
		    return;
		}
		String fromFile = jfc.getSelectedFile().getAbsolutePath();


		//
		// Setup output directory (on the local drive) for temporary holding of intermediate data
		//
		String localOutPath = q8Local + "Units" + File.separatorChar + fulltag + "_OC";
		if (new File(localOutPath).exists() == false) {
		    new File(localOutPath).mkdirs();
		}
		//   make mandatory DATA folder
		if (new File(localOutPath + File.separator + "DATA").exists() == false) {
		    new File(localOutPath + File.separator + "DATA").mkdirs();
		}

		//
		// Setup output directory on q8remote for final data storage
		//
		String remoteOutPath = q8Dir + "Units" + File.separatorChar + fulltag + "_OC";
		if (new File(remoteOutPath).exists() == false) {
		    new File(remoteOutPath).mkdirs();
		}
		//  make remote DATA folder
		if (new File(remoteOutPath + File.separator + "DATA").exists() == false) {
		    new File(remoteOutPath + File.separator + "DATA").mkdirs();
		}

		//
		// Purge the sub-folders of the remote DATA output folder
		//
		GUI.floater("Purging remote output data");
		File remOutFile = new File(remoteOutPath + File.separator + "DATA");
		if (remOutFile != null) {
		    entries = remOutFile.listFiles();
		    if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
			    String fPart = entries[i].getAbsolutePath();
			    //
			    // Handle directories
			    //
			    File file = new File(fPart);
			    // Only plain files one level inside each subfolder are removed. If a deeper folder
			    // remains, deleting the subfolder fails, because File.delete does not remove a
			    // non-empty folder. Plain files placed directly in DATA are kept.
			    if (file.isDirectory() == true) {
				File[] list = new File(fPart).listFiles();
				if (list != null) {
				    for (int j = 0; j < list.length; j++) {
					String fulldir = list[j].getAbsolutePath();
					File fd = new File(fulldir);
					if (fd.isDirectory() == true) {
					}
					else {
					    fd.delete();
					}
				    }
				}

				//
				// Now, delete the directory itself
				//
				file.delete();
			    }
			}
		    }
		}
		GUI.floater(null);

		//
		// Create stations.ini file
		//
		// General concept is that the Pecos stations.ini model file
		// is copied and then some dirs modified accordingly and used
		// in the stations.ini that is shared by Cimarron and Pecos.
		//
		// So, delete out the copied model station.ini as well as the
		// model stations.old and stations.ini.
		//
		new File(remoteOutPath + File.separator + "station.ini").delete();

		//
		// copy and modify the station.ini file here
		//
		try {
		    BufferedReader reader = new BufferedReader(new FileReader(oldModels + "station.ini"));
		    BufferedWriter writer = null;
		    try {
		    writer = new BufferedWriter(new FileWriter(remoteOutPath + File.separator + "station.ini"));
		    while (true) {
			if (reader == null) break;
			String line = reader.readLine();
			if (line == null) break;
			// Only these path keys are redirected into the unit's remote _OC folder. All other
			// lines of the model file are copied unchanged.
			if (line.startsWith("data=") == true) {
			    writer.write("data=" + remoteOutPath + File.separator + "DATA"); writer.newLine();
			}
			else if (line.startsWith("idx=") == true) {
			    writer.write("idx=" + remoteOutPath + File.separator + "IDX"); writer.newLine();
			}
			else if (line.startsWith("msg=") == true) {
			    writer.write("msg=" + remoteOutPath + File.separator + "LOGS"); writer.newLine();
			}
			else if (line.startsWith("fourk=") == true) {
			    writer.write("fourk=" + remoteOutPath + File.separator + "FOURK"); writer.newLine();
			}
			else if (line.startsWith("askdir=") == true) {
			    writer.write("askdir=" + remoteOutPath + File.separator + "ASL"); writer.newLine();
			}
			else {
			    writer.write(line); writer.newLine();
			}
		    }
		    reader.close(); reader = null;
		    writer.close(); writer = null;
		    } finally {
			if (reader != null) reader.close();
			if (writer != null) writer.close();
		    }
		} catch(FileNotFoundException fnfe) {
		    GUI.error("Model station.ini not found");
		    statusMsg("Aborted");
		    return;
		} catch(IOException ioe) {
		    GUI.error("station.ini: " + ioe.toString());
		    statusMsg("Aborted");
		    return;
		}


		//
		// Copy stations.ini up the Cimarron tree
		//
		new File(oldPrograms + "stations.old").delete();
		new File(oldPrograms + "stations.ini").renameTo(new File(oldPrograms + "stations.old"));
		try {
		    BufferedReader reader = new BufferedReader(new FileReader(oldPrograms + "stations.old"));
		    BufferedWriter writer = null;
		    try {
		    writer = new BufferedWriter(new FileWriter(oldPrograms + "stations.ini"));
		    boolean found = false;
		    while (true) {
			if (reader == null) break;
			String line = reader.readLine();
			if (line == null) break;
			// A section for this unit is inserted just before [Pecos2_Stations], but only when the
			// section has not already appeared above that line.
			if (found == false && line.equals("[" + fulltag + "_OC]") == true) found = true;
			if (line.equals("[Pecos2_Stations]") == true && found == false) {
			    writer.write("[" + fulltag + "_OC]"); writer.newLine();
			    writer.write("desc="); writer.newLine();
			    writer.write("dir=" + remoteOutPath); writer.newLine(); 
			    writer.write("source=q330"); writer.newLine(); 
			}
			writer.write(line); writer.newLine();
		    }
		    reader.close(); reader = null;
		    writer.close(); writer = null;
		    } finally {
			if (reader != null) reader.close();
			if (writer != null) writer.close();
		    }
		} catch(FileNotFoundException fnfe) {
		    GUI.error("stations.old not found");
		    statusMsg("Aborted");
		    return;
		} catch(IOException ioe) {
		    GUI.error("stations.ini: " + ioe.toString());
		    statusMsg("Aborted");
		    return;
		}

		//
		// Check the local folder output DATA folder for pre-existing data
		// Note that this DATA folder CAN be set up with pre-existing data
		// if processing has aborted on an earlier attempt! 
		//
		File locDataFile = new File(localOutPath + File.separator + "DATA");
		// This folder is only non-empty when an earlier run stopped before the local output folder
		// was removed at the end.
		if (locDataFile != null) {
		    //
		    // Get existing directories
		    //
		    entries = locDataFile.listFiles();
		    if (entries != null && entries.length > 0) {
			for (int i = 0; i < entries.length; i++) {
			    //
			    // Handle directories
			    //
			    if (entries[i].isDirectory() == true) {
				File[] list = entries[i].listFiles();
				if (list != null && list.length > 0) {
				    for (int j = 0; j < list.length; j++) {
					if (list[j].isDirectory() == false) {
					    String full = list[j].getAbsolutePath();
					    existingFiles.put(full, full);
					}
				    }
				}
			    }
			}
		    }
		}

		//
		// Get, sort and save all the input filenames
		//
		String[] data = null;
		File ddir = new File(localPath);
		if (ddir != null) {
		    files = ddir.listFiles();
		    if (files != null && files.length > 0) {
			data = new String[files.length];
			for (int i = 0; i < files.length; i++) {
			    data[i] = files[i].getAbsolutePath();
			}
		    }
		}
		// do a bubble sort
		boolean doneSwap = true;
		// A string sort of the absolute paths puts the files in name order. The start-point test
		// below compares against these same absolute paths.
		while(doneSwap == true) {
		    doneSwap = false;
		    for (int i = 0; i < files.length - 1; i++) {
			String a = data[i];
			String b = data[i+1];
			if (a.compareTo(b) > 0) {
			    data[i] = b;
			    data[i+1] = a;
			    doneSwap = true;
			}
		    }
		}

		//
		// Process all Q8 mseed filenames
		//
		boolean started = false;
		for (int sindex = 0; sindex < files.length; sindex++) {

		    // As we cycle through the files, make sure we don't start
		    // prescanning the data until after we've gotten to the
		    // "from" file as noted by the user
		    String s = "Process: " + data[sindex];
		    // Files that sort before the chosen file are skipped. If the chosen path never
		    // matches, no file is converted and the holders stay empty.
		    if (started == false) {
			if (data[sindex].equals(fromFile) == false) {
			    continue;
			}
			started = true;
		    }
		    addToGUI(s);

		    //
		    //
		    // Prescan the data
		    //
		    //

		    // For this file, cycle through all the samples in it to
		    // find the samples, which will be separated by channel name.

		    // Verify the temp file does not already exist
		    String txtName = q8Local + fulltag + ".txt";
		    if (new File(txtName).exists() == true) {
			new File(txtName).delete();
		    }

		    // Convert the mseed file to ascii
		    // e.g:  q8Programs\mseed2ascii.exe -o "txtName" <mseedFile>
		    String[] cmd0 = new String[4];
		    cmd0[0] = q8Programs + "mseed2ascii.exe";
		    // The paths are quoted so the batch line still works when they contain spaces.
		    cmd0[1] = "-o"; cmd0[2] = "\"" + txtName + "\""; cmd0[3] = "\"" + data[sindex] + "\"";
		    try {
			// Run the converter through a batch file and wait for it
			String berp = cmd0[0] + " " + cmd0[1] + " " + cmd0[2] + " " + cmd0[3];
			String javaBat = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";
			File file = new File(javaBat);
			if (file.exists() == true) {
			    file.delete();
			}
			FileWriter fw = new FileWriter(javaBat);
			// "start /WAIT" makes the batch wait for the converter to exit before the text file is
			// read.
			fw.write("start /WAIT " + berp);
			fw.close(); fw = null;
			SystemCall.run(javaBat, true);
		    } catch(Exception e) {
			System.err.println("Prescan fail1: " + e.toString());
			statusMsg("Aborted");
			return;
		    }

		    // Read the text file
		    try {
			// Read the file to get the channel names and number of samples
			BufferedReader reader = new BufferedReader(new FileReader(txtName));
			String line;
			try {
			while (true) {
			    if ((line = reader.readLine()) == null) break;


			    // TIMESERIES FB_2011_EHZ_VEP_D, 1800 samples, 400 sps, 2011,345,21:41:29.0000, SLIST, INTEGER, Counts
			    // DMX_2017_LCL_Inh 1800 samples, 1 sps, 2017-11-15T19:21:00.000000Z, SLIST, INTEGER, Counts


			    // We only care about timeseries data lines
			    if (line.startsWith("TIMESERIES") == false) {
				continue;
			    }
			    //TIMESERIES FC_2011_ELZ_VEP_D, 1800 samples, 100 sps, 2011,345,22:30:0.0000, SLIST, INTEGER, Counts
			    StringTokenizer st = new StringTokenizer(line);
			    // At least seven tokens are needed, because the reads below go up to the
			    // start-time token, which is the seventh.
			    if (st.countTokens() < 7) {
				continue;
			    }
			    st.nextToken();          // String Timeseries
			    String sourceId = st.nextToken();	// Source id: e.g. FB_2011_EHZ_VEP_D
			    int numSamples = Misc.atoi(st.nextToken());
			    st.nextToken(); // "samples,"
			    int sampleRate = Misc.atoi(st.nextToken());
			    if (sampleRate == 0) sampleRate = 1;
			    // The period is in whole milliseconds and integer division truncates it. 400 sps
			    // gives 2 ms, while 3 sps gives 333 ms. A rate of zero was forced to 1 above to
			    // avoid dividing by zero.
			    long sPeriod = 1000 / sampleRate;

			    st.nextToken(); // "sps,"
			    String stime = st.nextToken();

			    // Parse (e.g) FC_2011_ELZ_VEP_D to get channel name (e.g) ELZ
			    StringTokenizer stn = new StringTokenizer(sourceId, "_");
			    // The source id needs at least four underscore-separated parts. The channel is
			    // always the third, e.g. EHZ in FB_2011_EHZ_VEP_D.
			    if (stn.countTokens() < 4) {
				continue;
			    }
			    String network = stn.nextToken();
			    stn.nextToken(); // not used
			    String chan = stn.nextToken();
			    stn.nextToken(); // not used
			    boolean ok = false;
			    boolean longPeriod = false;
			    for (int i = 0; i < channels.length; i++) {
				if (chan.equalsIgnoreCase(channels[i]) == true) {
				    ok = true;
				    break;
				}
			    }
			    // Check for a slow channel
			    for (int i = 0; i < slowChannels.length; i++) {
				if (chan.equalsIgnoreCase(slowChannels[i]) == true) {
				    longPeriod = true;
				    ok = true;
				    break;
				}
			    }
			    if (ok == false) {
				// we don't need this data
				continue;
			    }

			    // Get precise sample time
			    StringTokenizer sttime = new StringTokenizer(stime, "-T:,");
			    if (sttime.countTokens() < 6) {
				// we don't need this data
				continue;
			    }
			    int year = Misc.atoi(sttime.nextToken());
			    int month = Misc.atoi(sttime.nextToken());
			    int day = Misc.atoi(sttime.nextToken());
			    int hour = Misc.atoi(sttime.nextToken());
			    int minute = Misc.atoi(sttime.nextToken());
			    double second = Misc.atod(sttime.nextToken());

			    // The calendar is in GMT and every field from year to millisecond is set, so
			    // nothing from the current clock time carries into the result.
			    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			    calendar.set(Calendar.YEAR, year);
			    calendar.set(Calendar.MONTH, month-1);
			    calendar.set(Calendar.DATE, day);
			    calendar.set(Calendar.HOUR_OF_DAY, hour);
			    calendar.set(Calendar.MINUTE, minute);
			    long msec = Math.round(second * (double)1000);
			    calendar.set(Calendar.SECOND, (int)(msec / 1000));
			    // Example: a second value of 29.5 gives 29 s and 500 ms.
			    int millis = (int)(msec % 1000);
			    calendar.set(Calendar.MILLISECOND, millis);
			    long time = calendar.getTime().getTime();
			    // Account for slow channels
			    if (longPeriod == true) {
				// Slow channel times are floored to a 10-second boundary. For example, 12,345,678
				// ms becomes 12,340,000.
				time /= 10000;
				time *= 10000;
			    }

			    // remember the very last sample time of the data
			    long endTime = time + ((numSamples-1) * sPeriod);
			    if (longPeriod == true) {
				// Example: 1800 slow samples at 1 sps give time + 1799 * 1000 * 10 ms.
				endTime = time + ((numSamples-1) * sPeriod * 10); // multiply by 10 to make up for the actual line times
			    }


			    // Cycle through the samples for this channel to get them
			    Q8DataHolder hold = (Q8DataHolder)dataHolders.get(chan+"_"+sampleRate);
			    if (hold == null) {
				// Create a temporary data holder if one for this channel does not exist yet
				hold = new Q8DataHolder(chan,
							tag,
							network,
							"XX",
							localOutPath + File.separator + "DATA",
							sampleRate,
							sPeriod);
				dataHolders.put(chan+"_"+sampleRate, hold);
			    }


			    // accumulate the samples
			    GUI.floater(chan);
			    // Slow channel values are repeated 10 times each
			    int[] samples;
			    if (longPeriod == true) {
				// Each slow value is stored 10 times in a row, so 1800 values become 18,000
				// entries, each advanced by _sPeriod inside accumulate.
				samples = new int[numSamples*10];
				int idx1 = 0;
				for (int i = 0; i < numSamples; i++) {
				    line = reader.readLine();
				    // If the file holds fewer sample lines than its header announced, the whole
				    // run stops here.
				    if (line == null) {
					System.err.println("End of samples unexpectedly looking for " + chan);
					statusMsg("Aborted");
					return;
				    }
				    int sample = Misc.atoi(line);
				    for (int isub = 0; isub < 10; isub++) {
					samples[idx1++] = sample;
				    }
				}
			    }
			    else {
				samples = new int[numSamples];
				int idx1 = 0;
				for (int i = 0; i < numSamples; i++) {
				    line = reader.readLine();
				    if (line == null) {
					System.err.println("End of samples unexpectedly looking for " + chan);
					statusMsg("Aborted");
					return;
				    }
				    samples[idx1++] = Misc.atoi(line);
				}
			    }

			    hold.accumulate(time, endTime, samples);
			    GUI.floater(null);

			}
			} finally {
			    reader.close();
			}
		    }
		    catch(IOException ioe) {
			System.err.println("Prescan fail2: " + ioe.toString());
			statusMsg("Aborted");
			return;
		    }

		}

		//
		//
		// All data has been saved in hour chunks, so purge for the final time
		//
		//
		Enumeration e = dataHolders.keys();
		while (e.hasMoreElements()) {
		    String ref = null;
		    ref = (String)e.nextElement();
		    Q8DataHolder hold = (Q8DataHolder)dataHolders.get(ref);
		    hold.purge();
		}
		if (writeFailed == true) {
		    GUI.error("Could not write converted data!");
		    statusMsg("Aborted");
		    return;
		}

		//
		// Copy all this data from the local to remote data folder
		//
		File[] datDirs = new File(localOutPath + File.separator + "DATA").listFiles();
		GUI.floater("Storing processed data");
		for (int i = 0; i < datDirs.length; i++) {
		    String fPart = datDirs[i].getName();
		    //
		    // Handle directories
		    //
		    if (datDirs[i].isDirectory() == true) {
			String destPath = remoteOutPath + File.separator + "DATA" + File.separatorChar + fPart;
			new File(destPath).mkdirs();

			File[] list = new File(localOutPath + File.separator + "DATA" + File.separatorChar + fPart).listFiles();
			for (int j = 0; j < list.length; j++) {
			    String fName = list[j].getName();
			    if (list[j].isDirectory() == false) {
				try {
				    FileUtil.copy(localOutPath + File.separator + "DATA" + File.separatorChar + fPart + File.separatorChar + fName,
						  destPath + File.separatorChar + fName);
				} catch(IOException ioe) {
				    GUI.error("Could not copy back to remote data!");
				    statusMsg("Aborted");
				    return;
				}
			    }
			}
		    }
		    else {
			try {
			    FileUtil.copy(localOutPath + File.separator + "DATA" + File.separatorChar + fPart,
					  remoteOutPath + File.separator + "DATA" + File.separatorChar + fPart);
			} catch(IOException ioe) {
			    GUI.error("Could not copy back to remote data!");
			    statusMsg("Aborted");
			    return;
			}
		    }
		}
		GUI.floater(null);

		//
		// Purge everything from the local DATA input folder
		//
		GUI.floater("Purging local input data");
		File locInFile = new File(localPath);
		if (locInFile != null) {
		    entries = locInFile.listFiles();
		    if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
			    String fPart = entries[i].getAbsolutePath();
			    File file = new File(fPart);
			    file.delete();
			}

			// Each delete succeeds only once the folder is empty: first the Data folder, then the
			// unit folder above it.
			locInFile.delete();
			String dirToKill = q8Local + "Units" + File.separatorChar + fulltag;
			new File(dirToKill).delete();
		    }
		}
		GUI.floater(null);

		//
		// Purge everything from the local output folder
		//
		GUI.floater("Purging local output data");
		File locOutFile = new File(localOutPath);
		if (locOutFile != null) {
		    entries = locOutFile.listFiles();
		    if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
			    String fPart = entries[i].getAbsolutePath();
			    //
			    // Handle directories
			    //
			    File file = new File(fPart);
			    if (file.isDirectory() == true) {
				File[] list = new File(fPart).listFiles();
				if (list != null) {
				    for (int j = 0; j < list.length; j++) {
					String fulldir = list[j].getAbsolutePath();
					File fd = new File(fulldir);
					if (fd.isDirectory() == true) {
					    File[] dlist = new File(fulldir).listFiles();
					    if (dlist != null) {
						for (int k = 0; k < dlist.length; k++) {
						    File fmf = new File(dlist[k].getAbsolutePath());
						    if (fmf.isDirectory() == false) {
							fmf.delete();
						    }
						}
					    }
					    fd.delete();
					}
					else {
					    fd.delete();
					}
				    }
				}

				//
				// Now, delete the directory itself
				//
				file.delete();
			    }
			    else {
				file.delete();
			    }
			}

			locOutFile.delete();
		    }
		}
		GUI.floater(null);


		//
		//
		// We're done with the conversion, so start Cimarron
		//
		//
		try {
		    String rTempBatch = System.getProperty("user.home") + File.separatorChar + "rclaunch.bat";
		    File f1 = new File(rTempBatch);
		    if (f1.exists()) {
			f1.delete();
		    }
		    BufferedWriter bw = new BufferedWriter(new FileWriter(rTempBatch));
		    // In cmd, cd alone does not change the current drive, so "X:\Q8\OldPrograms\" is
		    // written as the line "X:" followed by "cd \Q8\OldPrograms\".
		    int dofm = oldPrograms.indexOf(":");
		    if (dofm > 0) {
			String ltr = oldPrograms.substring(0, dofm+1);
			String dir = oldPrograms.substring(dofm+1);
			bw.write(ltr);
			bw.newLine();
			bw.write("cd " + dir);
			bw.newLine();
		    }
		    else {
			bw.write("cd " + oldPrograms);
			bw.newLine();
		    }
		    bw.write("start ." + File.separatorChar + "Cimarron.exe");
		    bw.newLine();
		    bw.close(); bw = null;

		    String[] cmd = new String[1];
		    cmd[0] = rTempBatch;
		    SystemCall.run(cmd, false);
		}
		catch(Exception ioe) {
		    GUI.error("Cannot start Cimarron: " + ioe.toString());
		    return;
		}
	    }

	    statusMsg("Conversion completed");
	    return;
	}

	statusMsg("Aborted");
    }

    void statusMsg(String s) {
	statusBar.setText(s);
    }

    void initGUIForTest() {
	textArea.setText("");
    }

    //
    // Append a line to the text area and scroll to it
    //
    void addToGUI(String s) {
	textArea.append(s);
	textArea.append(System.getProperty("line.separator"));
	kScroller.scroll();
    }

    class Q8DataHolder {
	String _chan, _station, _network, _location, _basedir;
	int _sps;
	long _sPeriod;
	int _nsamples;
	int[] _samples;
	long _lastSampleSeen;
	long _startingSample;

	long _hourStart, _hourNext;

	Q8DataHolder(String chan, String station, String network, String location, String basedir, int sps, long sPeriod) {
	    _chan = chan;
	    _station = station;
	    _network = network;
	    _location = location;
	    _basedir = basedir;
	    _sps = sps;
	    _sPeriod = sPeriod;
	    _nsamples = 0;
	    // Create a holder big enough to not overrun anything (4000 seconds of data)
	    _samples = new int[4000 * sps];
	    _lastSampleSeen = Long.MIN_VALUE;
	}

	boolean accumulate(long sampleTime1, long sampleTime2, int[] samples) {

	    // see if any big gap between now and last sample
	    if (Math.abs(sampleTime1 - _lastSampleSeen) > _sPeriod) {
		purge();
	    }
	    if (_nsamples == 0) {
		_startingSample = sampleTime1;
		setNewStart(sampleTime1);
	    }
	    
	    // cycle through and put these samples away in big array
	    long time = sampleTime1;
	    for (int i = 0; i < samples.length; i++) {
		// A sample outside the current hour flushes what has been gathered and opens a new hour
		// window at that sample's time. One input block can therefore be split across two output
		// files.
		if (time >= _hourStart && time < _hourNext) {
		    _samples[_nsamples++] = samples[i];
		}
		else {
		    // Is outside this hour's range, so we need to purge for an overlap
		    purge();
		    // _startingSample is the time of the first sample actually held, which can lie after
		    // _hourStart. The record time is taken from it, while the file name is taken from
		    // _hourStart.
		    _startingSample = time;
		    setNewStart(time);
		    _samples[_nsamples++] = samples[i];
		}
		_lastSampleSeen = time;
		time += _sPeriod;
	    }

	    return true;
	}

	void setNewStart(long sampleTime1) {
	    // Floors the time to the start of its UTC hour. For example, 7,385,123 ms becomes
	    // 7,200,000 and _hourNext becomes 10,800,000, so each output file covers at most one clock
	    // hour.
	    _hourStart = (sampleTime1 / (long)(60*60*1000)) * (long)(60*60*1000);
	    _hourNext = _hourStart + (long)(60*60*1000);
	}

	void purge() {
	    // Write the accumulated samples out as a miniSEED file
	    if (_nsamples > 0) {
		FileBasedTempDataArray tda = null;
		try {
		    tda = new FileBasedTempDataArray("samples", RAMSAMPLES, MAX_ARRAY);
		}
		catch(IOException ioe) {
		    // If the temp array cannot be created, the method returns before _nsamples is reset,
		    // so the held samples remain for the next purge.
		    return;
		}
		for (int i = 0; i < _nsamples; i++) {
		    tda.set(_samples[i],i);
		    tda.setClock((byte)100,i);
		}

		MiniSeedChannelHolder mal = new MiniSeedChannelHolder(_nsamples, DEFAULT_MSEED_EXP, _sps);
		mal.setStationName(_station.getBytes());
		mal.setNetworkCode(_network.getBytes());
		mal.setLocationCode(_location.getBytes());
		mal.loadData(tda);
		mal.setChannelName(_chan.getBytes());
		// Splits the start time into whole seconds and milliseconds. For example, 1,500 ms gives 1
		// s and 500 ms.
		mal.setTime( (int)(_startingSample/(long)1000), (short)(int)(_startingSample%(long)1000) );

		// Compress data
		int compLen = 0;
		boolean isFullRecord = false;
		int nRec = mal.compress_steim2(isFullRecord);
		
		// Setup directories
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		calendar.setTime(new Date(_hourStart));
		// The folder name is "D" followed by year mod 100, month (1-12) and day of the hour start,
		// each passed to Misc.itoa with width 2.
		String dir = _basedir + File.separator +
		    "D" + Misc.itoa(calendar.get(calendar.YEAR)%100,2) +
		    Misc.itoa(calendar.get(calendar.MONTH)+1,2) + 
		    Misc.itoa(calendar.get(calendar.DATE),2);
		if (new File(dir).exists() == false) new File(dir).mkdirs();

		// Make destination filename
		String fName = mal.makeFileName((int)(_hourStart/(long)1000), _station.getBytes(), _network.getBytes(), _location.getBytes(), 0, _chan.getBytes(), false, true, false, 0, false);
		String fPath = dir + File.separator + fName;

		// Get the output file pointer
		if ((String)existingFiles.get(fPath) == null) {
		    boolean second = false;


		    File file = new File(fPath);
		    if (file.exists() == true) {
			second = true;
		    }

		    DataOutputStream dos = null;
		    try {
			// The second argument is true when the file exists, so a later chunk of the same hour
			// is appended rather than overwriting the earlier one.
			dos = new DataOutputStream(new FileOutputStream(fPath,second));

			// Write the buffer to disk
			FileBasedIntArray fbia = mal.getCompressedData();
			// Writes getDataRecLen() * nRec bytes as four-byte ints. For example, a record length
			// of 512 and 3 records give 384 ints.
			int size = mal.getDataRecLen() / 4 * nRec;
			for (int idx = 0; idx < size; idx++) {
			    dos.writeInt(fbia.get(idx));
			}
			mal.cleanup();

			dos.flush();
			dos.close();
		    }
		    catch(IOException ioe) {
			System.err.println("Could not write: " + fPath);
			writeFailed = true;
			mal.cleanup();
			try {
			    if (dos != null) dos.close();
			} catch(IOException ioe2) {
			}
		    }
		}
		else {
		    // This file already existed before processing, so skip converting it
		    mal.cleanup();
		}

		tda.cleanup();

		// Resetting the count here makes the next accumulate call set a new start time and hour
		// window.
		_nsamples = 0;
	    }

	}
    }

    //
    // Cached class object used to look up the image resources.
    //
    static Class ownClass;
    
    static Class loadClass(String className) {
	try {
	    return Class.forName(className);
	} catch(ClassNotFoundException e) {
	    // The checked lookup failure is rethrown as an Error, so callers need no catch.
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
