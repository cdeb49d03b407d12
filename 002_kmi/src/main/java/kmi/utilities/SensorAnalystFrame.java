/*
 * Opens an event record, works out whether its channels hold SRT or FT records from recognised
 * sensor types, and analyses them in a Swing frame. loadFile reads the record through GenericEvent
 * and gives each channel a code in sensorArray: 0 not analysed, 1 FBA, and 2 or 3 for sensor type
 * 32. For an SRT record it aligns each pulse into _valuesSRT. For an FT record it writes natural
 * frequency and damping straight to the text panel. TFCompute then scales each aligned pulse and
 * compares it with a generated reference pulse through TFDataSet, giving gain and phase curves
 * plus pass flags against theoretical limits; viewTF plots these in four panels, and the open
 * action runs the three calls in that order. Reports, reference files, printing and channel
 * stepping all read the arrays and static flags those calls leave behind, so they expect a loaded
 * and computed record.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import kmi.altus.GenericEvent;
import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.KGraphicPanel;
import kmi.guiutil.KPrintPanel;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.FBANFDAMPDataSet;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.TFDataSet;

/**
 * GUI for analysing EpiSensor SRT and FBA FT records.
 */
public class SensorAnalystFrame extends JFrame
{
    /**
     * VER, DATE and CRYEAR feed only the About box. fileSaveReport writes its own version text, so
     * changing VER does not change the header of saved reports.
     */
    private final static String VER = " 2.3 ";
    private final static String DATE = "16 DEC 2021  07:36";
    private final static String CRYEAR = "2005..2021";
	
    private static final int PHASE_DISPLAY = 120;
    /**
     * Upper bin index, exclusive, of the phase pass test. TFCompute sets it to NtfFreq120 for each
     * analysed channel.
     */
    private int	pDisplayLimit = 0;

    String frameTitle = "Sensor Analyst";
    /**
     * Path of the event file being analysed. The file chooser in loadFile sets it, or
     * loadNonGUIFile does in batch mode. determineApplicationTitle builds the frame title from it
     * only while it is non-null.
     */
    String fstr = "";
    /**
     * Batch mode flag. When true, loadFile skips the file chooser, uses fstr exactly as given and
     * names fstr in its error messages. No code in this class sets it back to false once
     * loadNonGUIFile has set it.
     */
    public boolean nonGUI = false;
    
    BufferedWriter sfFile = null;

    final static boolean sadebug = false;
    final static boolean makdebug = false;
    final static boolean pedebug = false;
    final static boolean grdebug = false;
    final static boolean ftdebug = false;
    
    /**
     * Set only on the batch path of loadFile, and only when no channel survives SRT pulse
     * alignment. This lets a caller see the failure without a dialog.
     */
    public boolean SRTLoadFailed = false;
    
    /**
     * Preferences file in the user's home directory. Its keys are PATH, the last directory opened,
     * and GRID, the grid toggle state. A missing file is ignored in jbInit, so the defaults apply.
     */
    ConfigFile _cfg = null;
    String _filePath = null;
    
    JPanel contentPane;
    private JMenuBar jMenuBar = new JMenuBar();
    private JMenu jMenuFile = new JMenu();
    private JMenuItem jMenuFileOpen = new JMenuItem();
    private JMenuItem jMenuFilePrint = new JMenuItem();
    private JMenuItem jMenuFileSaveReport = new JMenuItem();
    private JMenuItem jMenuFileSaveTFReference = new JMenuItem();
    private JMenuItem jMenuFileLoadTFReference = new JMenuItem();
    private JMenuItem jMenuFileExit = new JMenuItem();
    private JMenu jMenuView = new JMenu();
    private JMenuItem jMenuViewDataTF = new JMenuItem();
    private JMenuItem jMenuViewGrid = new JMenuItem();
    private JMenuItem jMenuViewDataCursor = new JMenuItem();
    private JMenuItem jMenuViewDataDac = new JMenuItem();
    private JMenuItem jMenuViewMultiTF = new JMenuItem();
    private JMenuItem jMenuViewTFRefRemove = new JMenuItem();
    private JMenu jMenuHelp = new JMenu();
    private JMenuItem jMenuHelpAbout = new JMenuItem();
    /**
     * Prompt text for the serial-number input dialog. loadFile rebuilds it for each channel it
     * asks about.
     */
    private String _snchStr = "";
    /**
     * Frequency-axis DataSet built by the last viewTF call. It is exposed so that other code can
     * reach the same axis the TF panels use.
     */
    public DataSet gain1 = null;
    
    /**
     * textPanel0 shows FT results, graphicPanel1 holds the time-series DataArea, and graphicPanel2
     * holds the four TF panels. loadFile, viewTF and viewDataTF swap these so that one of them
     * sits in BorderLayout.CENTER at a time.
     */
    JTextArea textPanel0 = new JTextArea();
    KPrintPanel graphicPanel1 = new KPrintPanel();
    KPrintPanel graphicPanel2 = new KPrintPanel();
    KGraphicPanel DataArea = new KGraphicPanel();
    KGraphicPanel TFGainArea1 = new KGraphicPanel();
    KGraphicPanel TFGainArea2 = new KGraphicPanel();
    KGraphicPanel TFPhaseArea1 = new KGraphicPanel();
    KGraphicPanel TFPhaseArea2 = new KGraphicPanel();
    
    JButton fileOpenButton = new JButton();
    JButton filePrintButton = new JButton();
    JButton fileSaveReportButton = new JButton();
    JButton fileSaveTFReferenceButton = new JButton();
    JButton fileLoadTFReferenceButton = new JButton();
    JToggleButton viewDataTFButton = new JToggleButton();
    JToggleButton viewGridButton = new JToggleButton();
    JToggleButton viewDataCursorButton = new JToggleButton();
    JToggleButton viewDataDacButton = new JToggleButton();
    JButton aboutButton = new JButton();
    JButton sensorHeaderButton = new JButton();
    JButton upButton = new JButton("up Ch");
    JButton downButton = new JButton("down Ch");
    JButton allButton = new JButton("all Ch");
    JToolBar toolBar = new JToolBar();

    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanel2 = new JPanel();
    JLabel statusBar = new JLabel();
    BorderLayout borderLayout3 = new BorderLayout();
    GridLayout gridLayout1 = new GridLayout();
    GridLayout gridLayout2 = new GridLayout();
    /**
     * Plot limits shared by viewDataTF and the phase panel in viewTF. They are static, so every
     * instance of this frame shares them.
     */
    static double left = 0.0;
    static double right = 0.0;
    static double top = 0.0;
    static double bottom = 0.0;
    
	/**
	 * View-state flags. They are static, so all frames share them, and loadFile resets gridMode,
	 * dacMode and dataView on each load.
	 */
	static boolean gridMode = false;
	static boolean dacMode = false;
	static boolean mouseedit = false;
	static boolean dataView = false;
	static boolean viewMultiTF = false;
	
	/**
	 * Palette indexed by number throughout the class. 0 is blue for passing curves, 1 is white for
	 * the background and for series kept hidden on it, 3 is black for titles, 4 is green for
	 * limits and the fitted phase, 5 is red for failures, and 6 is light grey for dimmed channels.
	 */
	Color[] colors = null;
	
	Font titleFont = new Font("Dialog", Font.PLAIN, 14);
	Font superFont = new Font("Dialog", Font.PLAIN, 10);
	
	/**
	 * Status and print legend parts. [0] is the instrument name and serial number, [1] the gain
	 * verdict, [2] the phase verdict, and [3] the note for the channel shown by
	 * displayCurrentChannel_TF.
	 */
	String[] rlegend = new String[4];
	
	// transfer function parameters
	static final double tfFreq100 = 100.0;
	static final double tfFreq120 = 120.0;
	static final double tfFreq200 = 200.0;
	/**
	 * Index of the last TF bin at or below tfFreq100, tfFreq120 and tfFreq200, set in TFCompute.
	 * These are static and are assigned only when a bin qualifies, so a record with no such bin
	 * keeps the index from the previous record.
	 */
	static int NtfFreq100 = 0;
  	static int NtfFreq120 = 0;
	static int NtfFreq200 = 0;
	/**
	 * Passed unchanged, together with tfOverlap, to every TFDataSet built in TFCompute.
	 */
	static double tfCornerFreq = 200.0;		// Hz
	static double tfOverlap = 0.63;
	
	/**
	 * Mode value passed to TFDataSet and EPITFGainTheoDataSet. Nothing in this class changes it
	 * from 0.
	 */
	static int tfDB = 0;		// for analysing SRT data
	/**
	 * Number of rows in the theoretical arrays: row 0 is the nominal curve, row 1 the upper limit
	 * and row 2 the lower limit.
	 */
	static final int nTheoChannel = 3;
	
	/**
	 * loadTFRef becomes true once viewTFR has drawn a reference. viewTFRefRemove hides the
	 * reference again in displayCurrentChannel_TF. loadFile clears both.
	 */
	static boolean loadTFRef = false;
	static boolean viewTFRefRemove = false;
	
	/**
	 * Record classification from loadFile. The two Check flags come from the stream flag bits, and
	 * the two Yes flags say whether any channel matched a recognised sensor type.
	 */
	static boolean sensorSRTCheck = false;
	static boolean sensorFTCheck = false;
	static boolean EpiSensorYes = false;
	static boolean FBASensorYes = false;
	
	/**
	 * Per-channel code: 0 not analysed, 1 FBA, 2 sensor type 32 on unit types other than 4 and 41
	 * to 47, and 3 sensor type 32 on those unit types. It is sized for the 18-channel maximum, and
	 * codes can drop to 0 during SRT alignment.
	 */
	static int[] sensorArray = new int[18];
	
	static boolean sensitivityAnalysisYes = false;
	/**
	 * Adds the debug section and the .asc dump to saved reports. setDebugLevel is the only code
	 * here that sets it, and nothing here clears it.
	 */
	static boolean debugYes = false;
	static boolean debugStart = false;
	/**
	 * Gain band half-width in dB and phase band half-width. Below the 100 Hz bin the gain band is
	 * ±gainLimit, and from that bin on it is ±2×gainLimit. The phase error band is ±phaseLimit at
	 * every bin.
	 */
	static double gainLimit = 1.0;
	static double phaseLimit = 10.0;

	/**
	 * Serial-number strings per channel, where "0000" marks an unknown serial. jbInit fills every
	 * entry with "0000", and loadFile overwrites entries for channels with a non-zero code.
	 */
	static String[] scsn = new String[18];
	
	/**
	 * Natural frequency and damping per channel for FT records. Channel 0 is always computed,
	 * other channels only when coded 1, so the rest keep Java's 0.0 default.
	 */
	double[] NF = null;
	double[] Damping = null;
	
	/**
	 * values holds raw samples as [channel][scan]. _valuesSRT holds the aligned pulses,
	 * _valuesSRTAdj the mean-removed and scaled pulses, and _valuesEPIPRN the generated reference
	 * pulse. All three SRT arrays are scanCountAdj long.
	 */
	double[][] values = null;
	double[] _valuesEPIPRN = null;
	double[][] _valuesSRT = null;
	double[][] _valuesSRTAdj = null;
	
	double[] tfFreq = null;
	double[] tfPeriod = null;
	/**
	 * TF results indexed as [channel][bin], with tfPoints bins each. The reference arrays stay
	 * zero until a reference file is loaded. Nothing in the shown code writes DBzero after it is
	 * allocated, and gainPSD and phasePSD are never set here.
	 */
	double[][] gainDB = null;
	double[][] gain_theoDB = null;
	double[][] gainDBErr = null;
	double[][] phaseDB = null;
	double[][] phase_theoDBErr = null;
	double[][] phaseDBErr = null;
	double[][] phase_theoDB_LS = null;
	double[][] gainDBRef = null;
	double[][] phaseDBRef = null;
	double[][] phaseDBErrRef = null;
	double[][] DBzero = null;
	double[][] gainPSD = null;
	double[][] phasePSD = null;
	
	/**
	 * Per-channel calibration inputs and outputs, rebuilt by each TFCompute call. gainFactor0 is
	 * the measured-to-reference gain ratio, and sensitivityComputed equals sensitivity times that
	 * ratio.
	 */
	double[] gainFactor0 = null; 
	double[] sensitivityComputed = null;
	double[] outputScaleFactor = null; 
	double[] calCoilSensitivity = null;
	double[] sensitivity = null;
	double[] instFS = null;

	/**
	 * chanCount is the number of used channels in the record. scanCount is the sample count per
	 * channel, and scanCountAdj is the length kept after SRT alignment.
	 */
	int chanCount;
	int scanCountAdj;
	int scanCount;

	int tfPoints;
	int channelIndex;
	int channelIndexDisplay;
	int serialNumber;
	int unitType;
	/**
	 * 18 for header versions 120 and 150, otherwise 12. Classification and the serial prompts loop
	 * up to this value rather than chanCount.
	 */
	int maxChanCount;
	/**
	 * Number of channels left to analyse. Classification raises it, failed alignment or shape
	 * checks lower it, and a value below 1 stops loadFile, TFCompute and viewTF.
	 */
	int numberChanDisplayed;
	int[] epiSensorGain = null;
	int[] epiSensorRange = null;
	int sampleRate = 200;
	
	boolean[] gainDBPass = null; 
	boolean[] phaseDBPass = null;

	String instType = "";
	String _debugLevel = "";
	String stationID = "";
	
	GenericEvent evt = null;
    /**
     * Accepted sensor type codes. Type 32 gives code 2 or 3, and types 11 to 16 and 20 give code
     * 1. Type 10 is in the list but matches neither branch in loadFile, so its channel keeps code
     * 0.
     */
    protected int[] _sensorListInt = { 10, 11, 12, 13, 14, 15, 16, 20, 32 };
    
    
    /** the current working directory default */
    String _defaultDir = null;

    /** Sets the debug level; "-1" or "-2" turn on debug output. */
    public void setDebugLevel(String level) {
        _debugLevel = level;
        // The match ignores case. Because debugYes is static and never cleared here, one call with
        // "-1" or "-2" affects every later report in the process.
        if (_debugLevel.equalsIgnoreCase("-1") || _debugLevel.equalsIgnoreCase("-2")) debugYes = true;
    }

    //Construct the frame
    public SensorAnalystFrame() 
    {
	
	// Without this mask, processWindowEvent would not see the window closing event, and the close
	// box would not release the event file or exit.
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);	
		try {
	    	// An exception here is only printed, so the frame may come up partly built.
	    	jbInit();
		 }
		 catch ( Exception e ) {
	    	e.printStackTrace();
		 }
    }

    /**
     * Returns null when the resource is missing. Buttons given a null icon appear with no image,
     * and jbInit carries on.
     */
    ImageIcon loadImage ( String s ) 
	{
		URL url = getClass().getResource(s);
		if(url != null) {
			return new ImageIcon( url );
		}
		else {
			return null;
		}
	}
    
    //Component initialization
    private void jbInit() throws Exception  
    {
	// The index order matters, because the rest of the class refers to these colours by position
	// only.
	colors = new Color[7];
	colors[0] = Color.blue;
	colors[1] = Color.white;
	colors[2] = Color.gray;
	colors[3] = Color.black;
	colors[4] = Color.green;
	colors[5] = Color.red;
	colors[6] = Color.lightGray;

	// Registers the icon and this frame with the shared GUI helper before any dialog can open, so
	// GUI.error and GUI.info have a parent window.
	GUI.setIconFile("kmilogo.gif"); // program icon
	GUI.setGUIObject(this);	// application's bckgrnd frame
	
	// < program icon >
	setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("kmilogo.gif")));
	// </ program icon >

	contentPane = (JPanel) this.getContentPane();
	contentPane.setLayout(borderLayout1);
	this.setSize(new Dimension(800, 600));
	this.setTitle("Acme Sensor Analyst");
	
    // A FileNotFoundException is ignored so that the defaults apply. Any other exception from read
    // propagates out of jbInit to the constructor's catch.
    _cfg = new ConfigFile( System.getProperty("user.home") + File.separatorChar + "SensorAnalystPreferences.cfg");
   
    try {
      _cfg.read();
    }
    catch(FileNotFoundException fnfe) {
      // ignore
    }	
    
    // The chooser starts in the saved PATH, or in the home directory if none is saved. GRID is
    // read here, but loadFile sets gridMode back to false on each load.
    _filePath = _cfg.getValue("PATH", System.getProperty("user.home"));
    gridMode = _cfg.getBoolean("GRID", false);

    // Every channel starts with the unknown-serial marker, so a channel loadFile never asks about
    // still prints as "0000".
    for (int scn = 0; scn < 18; scn++) 				scsn[scn] = "0000";

    //Set item parameters
	jMenuFile.setMnemonic('F');
	jMenuFile.setText("File");
	jMenuFileOpen.setMnemonic('O');
	jMenuFileOpen.setText("Open");
	jMenuFileOpen.addActionListener(new SensorAnalystFrame_fileOpen_actionAdapter(this));
	// Items that need a loaded record start disabled. loadFile, viewTF and viewDataTF enable them
	// later.
	jMenuFilePrint.setEnabled(false);
	jMenuFilePrint.setMnemonic('P');
	jMenuFilePrint.setText("Print");
	jMenuFilePrint.addActionListener(new SensorAnalystFrame_filePrint_actionAdapter(this));
	jMenuFileSaveReport.setEnabled(false);
	jMenuFileSaveReport.setMnemonic('S');
	jMenuFileSaveReport.setText("Save Report");
	jMenuFileSaveReport.addActionListener(new SensorAnalystFrame_fileSaveReport_actionAdapter(this));
	jMenuFileLoadTFReference.setEnabled(false);
	jMenuFileLoadTFReference.setMnemonic('L');
	jMenuFileLoadTFReference.setText("Load TF Reference");
	jMenuFileLoadTFReference.addActionListener(new SensorAnalystFrame_loadTFReference_actionAdapter(this));
	jMenuFileSaveTFReference.setEnabled(false);
	jMenuFileSaveTFReference.setMnemonic('R');
	jMenuFileSaveTFReference.setText("Save TF Reference");
	jMenuFileSaveTFReference.addActionListener(new SensorAnalystFrame_saveTFReference_actionAdapter(this));
	jMenuFileExit.setMnemonic('X');
	jMenuFileExit.setText("Exit");
	jMenuFileExit.addActionListener(new SensorAnalystFrame_fileExit_actionAdapter(this));
	jMenuView.setMnemonic('V');
	jMenuView.setText("View");
	jMenuViewDataTF.setEnabled(false);
	jMenuViewDataTF.setMnemonic('D');
	jMenuViewDataTF.setText("Data/TF");
	jMenuViewDataTF.addActionListener(new SensorAnalystFrame_viewDataTFMenu_actionAdapter(this));
	jMenuViewGrid.setEnabled(false);
	jMenuViewGrid.setMnemonic('G');
	jMenuViewGrid.setText("Grid Line");
	jMenuViewGrid.addActionListener(new SensorAnalystFrame_viewGridMenu_actionAdapter(this));
	jMenuViewDataCursor.setEnabled(false);
	jMenuViewDataCursor.setMnemonic('C');
	jMenuViewDataCursor.setText("Data Cursor");
	jMenuViewDataCursor.addActionListener(new SensorAnalystFrame_viewDataCursorMenu_actionAdapter(this));
	jMenuViewDataDac.setEnabled(false);
	jMenuViewDataDac.setMnemonic('U');
	jMenuViewDataDac.setText("Data DacMode");
	jMenuViewDataDac.addActionListener(new SensorAnalystFrame_viewDataDacMenu_actionAdapter(this));
	jMenuViewMultiTF.setEnabled(false);
	jMenuViewMultiTF.setMnemonic('M');
	jMenuViewMultiTF.setText("View Multiple TF");
	jMenuViewMultiTF.addActionListener(new SensorAnalystFrame_viewMultiTFMenu_actionAdapter(this));
	jMenuViewTFRefRemove.setEnabled(false);
	jMenuViewTFRefRemove.setMnemonic('E');
	jMenuViewTFRefRemove.setText("Remove TF Ref");
	jMenuViewTFRefRemove.addActionListener(new SensorAnalystFrame_viewTFRefRemoveMenu_actionAdapter(this));
	jMenuHelp.setMnemonic('H');
	jMenuHelp.setText("Help");
	jMenuHelpAbout.setMnemonic('A');
	jMenuHelpAbout.setText("About");
	jMenuHelpAbout.addActionListener(new SensorAnalystFrame_about_actionAdapter(this));
	
    // Add Border near graphic items
    TFGainArea1.setBorder(BorderFactory.createRaisedBevelBorder());
    TFGainArea2.setBorder(BorderFactory.createRaisedBevelBorder());
    TFPhaseArea1.setBorder(BorderFactory.createRaisedBevelBorder());
    TFPhaseArea2.setBorder(BorderFactory.createRaisedBevelBorder());
    
    // Set up the buttons
    
    fileOpenButton.setIcon(loadImage("fileOpen.gif"));
    // Toolbar buttons reuse the same action adapters as their menu items, so both routes run the
    // same handler.
    fileOpenButton.addActionListener(new SensorAnalystFrame_fileOpen_actionAdapter(this));
    fileOpenButton.setToolTipText("Open a SRT file");
    
    filePrintButton.setEnabled(false);
    filePrintButton.setIcon(loadImage("filePrint.gif"));
    filePrintButton.addActionListener(new SensorAnalystFrame_filePrint_actionAdapter(this));
    filePrintButton.setToolTipText("Print");
    
    fileSaveReportButton.setEnabled(false);
    fileSaveReportButton.setIcon(loadImage("fileSaveReport.gif"));
    fileSaveReportButton.addActionListener(new SensorAnalystFrame_fileSaveReport_actionAdapter(this));
    fileSaveReportButton.setToolTipText("Save Report");
    
    fileLoadTFReferenceButton.setEnabled(false);
    fileLoadTFReferenceButton.setIcon(loadImage("fileLoadTFRef.gif"));
    fileLoadTFReferenceButton.addActionListener(new SensorAnalystFrame_loadTFReference_actionAdapter(this));
    fileLoadTFReferenceButton.setToolTipText("Load TF Reference");
    
    fileSaveTFReferenceButton.setEnabled(false);
    fileSaveTFReferenceButton.setIcon(loadImage("fileSaveTFRef.gif"));
    fileSaveTFReferenceButton.addActionListener(new SensorAnalystFrame_saveTFReference_actionAdapter(this));
    fileSaveTFReferenceButton.setToolTipText("Save TF Reference");
    
    viewDataTFButton.setEnabled(false);
    viewDataTFButton.setSelected(false);
    viewDataTFButton.setIcon(loadImage("viewDataTF.gif"));
    // Toggle buttons use their own adapters. The matching menu items use separate adapters that
    // pass fromMenu=true, so the handler flips the toggle itself and the button stays in step with
    // the menu.
    viewDataTFButton.addActionListener(new SensorAnalystFrame_viewDataTFButton_actionAdapter(this));
    viewDataTFButton.setToolTipText("Data/TF");
    
    viewGridButton.setEnabled(false);
    viewGridButton.setSelected(false);
    viewGridButton.setIcon(loadImage("viewGrid.gif"));
    viewGridButton.addActionListener(new SensorAnalystFrame_viewGridButton_actionAdapter(this));
    viewGridButton.setToolTipText("Grid Line");

    viewDataCursorButton.setEnabled(false);
    viewDataCursorButton.setSelected(false);
    viewDataCursorButton.setIcon(loadImage("viewDataCursor.gif"));
    viewDataCursorButton.addActionListener(new SensorAnalystFrame_viewDataCursorButton_actionAdapter(this));
    viewDataCursorButton.setToolTipText("Data Cursor View");

    viewDataDacButton.setEnabled(false);
    viewDataDacButton.setSelected(false);
    viewDataDacButton.setIcon(loadImage("viewDataDac.gif"));
    viewDataDacButton.addActionListener(new SensorAnalystFrame_viewDataDacButton_actionAdapter(this));
    viewDataDacButton.setToolTipText("DAC View");

    sensorHeaderButton.setEnabled(false);
    sensorHeaderButton.setIcon(loadImage("header.gif"));
    sensorHeaderButton.addActionListener(new SensorAnalystFrame_sensorHeaderButton_actionAdapter(this));
    sensorHeaderButton.setToolTipText("Sensor Header");

    upButton.setEnabled(false);
    upButton.addActionListener(new SensorAnalystFrame_upButton_actionAdapter(this));
    upButton.setToolTipText("Display next channel up, Page Up");

    downButton.setEnabled(false);
    downButton.addActionListener(new SensorAnalystFrame_downButton_actionAdapter(this));
    downButton.setToolTipText("Display next channel down, Page Down");

    allButton.setEnabled(false);
    allButton.addActionListener(new SensorAnalystFrame_allButton_actionAdapter(this));
    allButton.setToolTipText("Display all channels");
    
    aboutButton.setIcon(loadImage("help.gif"));
    aboutButton.addActionListener(new SensorAnalystFrame_about_actionAdapter(this));
    
    aboutButton.setToolTipText("Help");
    
    // Set up font and color for status bar
    Font font = new Font("Dialog", Font.BOLD, 15);
    // Both the status bar text and its colour carry the test verdict: viewTF turns the foreground
    // red through colors[5] when a channel fails.
    statusBar.setBackground(colors[1]);
    statusBar.setForeground(colors[0]);
    statusBar.setFont(font);
    
    
    // Add the Sensor Analyst status bar
    statusBar.setText("Ready");
    jPanel2.setLayout(borderLayout3);
    
    // Add the Sensor Analyst toolbar
    contentPane.add(toolBar, BorderLayout.NORTH);
    
    //  Add the buttons onto the toolbar
    
    toolBar.add(fileOpenButton);
    
	toolBar.addSeparator(new Dimension(20,20));
    
    toolBar.add(filePrintButton);
    toolBar.add(fileSaveReportButton);
    
    toolBar.addSeparator(new Dimension(20,20));
    
    toolBar.add(fileLoadTFReferenceButton);
    toolBar.add(fileSaveTFReferenceButton);
   
    toolBar.addSeparator(new Dimension(20,20));
    
    toolBar.add(viewDataTFButton);
    toolBar.add(viewGridButton);
    toolBar.add(viewDataCursorButton);
    toolBar.add(viewDataDacButton);
    
    toolBar.addSeparator(new Dimension(20,20));
    
    toolBar.add(sensorHeaderButton);  
    
    toolBar.addSeparator(new Dimension(20,20));
 
    toolBar.add(upButton);
    toolBar.add(downButton);
    toolBar.add(allButton);
    
    toolBar.addSeparator(new Dimension(20,20));
    
    toolBar.add(aboutButton);
    
    // Set up the Layout for panels
    gridLayout1.setColumns(1);
    // One cell for DataArea in graphicPanel1, and a 2×2 grid with 4-pixel gaps for the TF panels
    // in graphicPanel2.
    gridLayout1.setRows(1);
    graphicPanel1.setLayout(gridLayout1);
    gridLayout2.setColumns(2);
    gridLayout2.setRows(2);
    gridLayout2.setHgap(4);
    gridLayout2.setVgap(4);
    graphicPanel2.setLayout(gridLayout2);
    
    // place the graphic panels together
    graphicPanel1.add(DataArea);
    // GridLayout fills row by row, so this add order puts the two gain panels on top and the phase
    // error and phase panels below.
    graphicPanel2.add(TFGainArea1);
    graphicPanel2.add(TFGainArea2);
    graphicPanel2.add(TFPhaseArea1);
    graphicPanel2.add(TFPhaseArea2);
   
    contentPane.add(jPanel2, BorderLayout.SOUTH);
    jPanel2.add(statusBar, BorderLayout.SOUTH);
    
    jMenuFile.add(jMenuFileOpen);
    jMenuFile.add(jMenuFilePrint);
    jMenuFile.add(jMenuFileSaveReport);
    jMenuFile.add(jMenuFileLoadTFReference);
    jMenuFile.add(jMenuFileSaveTFReference);
    jMenuFile.add(jMenuFileExit);
    jMenuBar.add(jMenuFile);
    jMenuView.add(jMenuViewDataTF);
    jMenuView.add(jMenuViewGrid);
    jMenuView.add(jMenuViewDataCursor);
    jMenuView.add(jMenuViewDataDac);
    jMenuView.add(jMenuViewMultiTF);
    jMenuView.add(jMenuViewTFRefRemove);
    jMenuBar.add(jMenuView);
    jMenuHelp.add(jMenuHelpAbout);
    jMenuBar.add(jMenuHelp);
    this.setJMenuBar(jMenuBar);
    
    // The text panel starts in the centre. Later code must remove whichever panel is there before
    // adding another.
    contentPane.add(textPanel0, BorderLayout.CENTER);
    
    // Time series data
	DataArea.setBackground(colors[1]);
	// These are start-up styles only. loadFile restyles every panel with black titles once a
	// record loads.
	DataArea.setDataColor(0, colors[4]);
	DataArea.setBottomTitle("Time (Second)", titleFont, colors[1]);
	DataArea.setLeftTitle("Volts", titleFont, colors[1]);
	DataArea.setAxisLegends(titleFont, superFont, colors[1], colors[2]);
	DataArea.setYAxisFormat(0.001, 6);
	DataArea.setZoom(true);
	DataArea.extendedRightLegendFont(titleFont, colors[1]);

	// Transfer Function Gain
	TFGainArea1.setBackground(colors[1]);
	TFGainArea1.setDataColor(0, colors[4]);
	TFGainArea1.setBottomTitle("Frequency (Hz)", titleFont, colors[1]);
	TFGainArea1.setLeftTitle("Gain", titleFont, colors[1]);
	TFGainArea1.setSps(1.0);
	TFGainArea1.setAxisLegends(titleFont, superFont, colors[1], colors[2]);
	TFGainArea1.setYAxisFormat(1.0,2);
	TFGainArea1.setZoom(true);
	
	// Transfer Function Gain
	TFGainArea2.setBackground(colors[1]);
	TFGainArea2.setDataColor(0, colors[4]);
	TFGainArea2.setBottomTitle("Frequency (Hz)", titleFont, colors[1]);
	TFGainArea2.setLeftTitle("Gain", titleFont, colors[1]);	
	TFGainArea2.setSps(1.0);
	TFGainArea2.setAxisLegends(titleFont, superFont, colors[1], colors[2]);
	TFGainArea2.setYAxisFormat(1.0,2);
	TFGainArea2.setZoom(true);
	
	// Transfer Function Phase Error
	TFPhaseArea1.setBackground(colors[1]);
	TFPhaseArea1.setDataColor(0, colors[4]);
	TFPhaseArea1.setBottomTitle("Frequency (Hz)", titleFont, colors[1]);
	TFPhaseArea1.setLeftTitle("Phase Error", titleFont, colors[1]);    
	TFPhaseArea1.setSps(1.0);
	TFPhaseArea1.setAxisLegends(titleFont, superFont, colors[1], colors[2]);
	TFPhaseArea1.setYAxisFormat(1.0,2);
	TFPhaseArea1.setZoom(true);	
	
	// Transfer Function Phase
	TFPhaseArea2.setBackground(colors[1]);
	TFPhaseArea2.setDataColor(0, colors[4]);
	TFPhaseArea2.setBottomTitle("Frequency (Hz)", titleFont, colors[1]);
	TFPhaseArea2.setLeftTitle("Phase", titleFont, colors[1]);    
	TFPhaseArea2.setSps(1.0);
	TFPhaseArea2.setAxisLegends(titleFont, superFont, colors[1], colors[2]);
	TFPhaseArea2.setYAxisFormat(1.0,2);
	TFPhaseArea2.setZoom(true);
	TFPhaseArea2.extendedRightLegendFont(titleFont, colors[1]);	

    } // End jbInit

    
    // Determine the Application title
    //
    void determineApplicationTitle()
    {
	// Needs evt to be loaded, because evt.getStartTime is read below. loadFile calls this only
	// after GenericEvent has loaded the record.
	if (fstr != null) {
	    frameTitle = new String(fstr+"  "+ instType +" S/N "+serialNumber );
	    
	    if (EpiSensorYes) {
	    	frameTitle = frameTitle+ "  EpiSensor " ;
	    	
	    	// Serial numbers are appended in channel order: codes 2 and 3 in the first list, code
	    	// 1 in the FBA list. A record with both kinds gets both lists.
	    	for (int i = 0; i < maxChanCount; i++) {
	    			if ( (sensorArray[i] == 2) || (sensorArray[i] == 3) )
	    							frameTitle = frameTitle+ scsn[i] +"  " ;
	    	}
	    }
	    	
	    if (FBASensorYes) {
	    	frameTitle = frameTitle+ "  FBA  " ;
	    	
	    	for (int i = 0; i < maxChanCount; i++) {
	    			if (sensorArray[i] == 1)
	    							frameTitle = frameTitle+ scsn[i] +"  " ;
	    	}
	    }
	    	
	    // Start times of 1000000 ms or less are treated as unset and are left out of the title.
	    if ( evt.getStartTime() > 1000000 )
			frameTitle = frameTitle + " - " + convertTime(evt.getStartTime(), false );
	} else {
	    frameTitle = Language.translate("Sensor Analyst");
	}			

	setTitle(frameTitle);
    }	
    
    /** Return a string from a time in millis
     * @param time the time in millis (unix epoch time)
     * @param local true for local time, false for GMT
     * @return a string representing the date/time
     */
    private String convertTime(long time, boolean local) {

      // A time of 0 prints as "none" instead of the epoch.
      if( time == 0 ) return ("none");

      GregorianCalendar now;
      if( local )
        now = new LocalCalendar(time);
      else
        now = new GMTCalendar(time);

      StringBuffer sb = new StringBuffer();
      String mths = "JanFebMarAprMayJunJulAugSepOctNovDec";
      // MONTH is 0-based, so the index times 3 picks the abbreviation from the packed string.
      // March gives 2, then mi = 6, then substring(6, 9), which is "Mar".
      int mi = now.get(GregorianCalendar.MONTH) * 3;
      sb.append( mths.substring(mi, mi+3) );

      sb.append(" "+now.get(GregorianCalendar.DAY_OF_MONTH));
      sb.append(", "+now.get(GregorianCalendar.YEAR));

      sb.append("  "+Misc.itoa(now.get(GregorianCalendar.HOUR_OF_DAY), 2));
      sb.append(":"+Misc.itoa(now.get(GregorianCalendar.MINUTE), 2));
      sb.append(":"+Misc.itoa(now.get(GregorianCalendar.SECOND), 2));

      sb.append("."+Misc.itoa(now.get(GregorianCalendar.MILLISECOND), 3));

      return sb.toString();
    }

    /** Used for processing non-interactive batch data files.
     * 
     * @param fstr the event file to load
     */
    public void loadNonGUIFile(String fstr) {
      // wait 2s before reading in the data
      Misc.sleep(2000);
      // loadFile reads nonGUI and fstr, so both must be set before the call. This does not run
      // TFCompute or viewTF, so a batch caller has to call them afterwards.
      nonGUI = true;
      this.fstr = fstr;
      loadFile();
    }

    /** Used to set the currently displayed channel.
     * 
     * @param ch
     */
    public void setCurrentChannel(int ch) {
      // No bounds check is made. Callers must pass a value from 0 to chanCount-1, because the
      // display methods index per-channel arrays with it.
      channelIndex = ch;
    }

    //File | Open action performed
    void fileOpen_actionPerformed(ActionEvent e) 
    {
      // The TF analysis runs only for an SRT record with sensor type 32 channels. FT results have
      // already gone to the text panel inside loadFile.
      loadFile();
      if (EpiSensorYes && sensorSRTCheck) {
        TFCompute();
        viewTF();
      }
    }

	void loadFile() {

	    String evtfile="";
	    
	    // Enable menubar item
	    jMenuFileSaveReport.setEnabled(true);
	    jMenuFilePrint.setEnabled(true);
	    jMenuViewDataTF.setEnabled(true);
	    jMenuViewGrid.setEnabled(true);
	    jMenuViewTFRefRemove.setEnabled(false);
	    
	    //Enable toolbar button
	    filePrintButton.setEnabled(true);
	    fileSaveReportButton.setEnabled(true);
	    viewDataTFButton.setEnabled(true);
	    viewDataTFButton.setSelected(false);
	    viewGridButton.setEnabled(true);
	    viewGridButton.setSelected(false);
	    viewDataCursorButton.setEnabled(false);
	    viewDataCursorButton.setSelected(false);
	    viewDataDacButton.setEnabled(false);
	    viewDataDacButton.setSelected(false);
	    sensorHeaderButton.setEnabled(true);
		upButton.setEnabled(true);
		downButton.setEnabled(true);
		allButton.setEnabled(true);
		  
	    // Reset the Graphic Area
	    
	    DataArea.setZoom(true);
		TFGainArea1.setZoom(true);
		TFGainArea2.setZoom(true);
		TFPhaseArea1.setZoom(true);
		TFPhaseArea2.setZoom(true);
    
    	// This resets the grid state for the display only. The GRID preference is left as it was.
    	gridMode = false;
	    DataArea.setGridMode(gridMode);
		TFGainArea1.setGridMode(gridMode);
	    TFGainArea2.setGridMode(gridMode);
	    TFPhaseArea1.setGridMode(gridMode);
	    TFPhaseArea2.setGridMode(gridMode);
	    
		dacMode = false;
	    DataArea.setDacMode( dacMode );
		TFGainArea1.setDacMode( dacMode );
	    TFGainArea2.setDacMode( dacMode );
	    TFPhaseArea1.setDacMode( dacMode );
	    TFPhaseArea2.setDacMode( dacMode );
	    
	    // Reset the status bar
	    Font font = new Font("Dialog", Font.BOLD, 15);
	    statusBar.setFont(font);
	    
	    dataView = false;
	    loadTFRef = false;
	    viewTFRefRemove = false;
		  
		// The classification flags are cleared before reading, so a rejected file cannot inherit
		// the previous record's SRT or FT branch.
		sensorSRTCheck = false;
		sensorFTCheck = false;
		EpiSensorYes = false;
		FBASensorYes = false;
	    
	    // The TF and data panels are taken off and the empty text panel is shown while the new
	    // file loads.
	    contentPane.remove(graphicPanel1);
	    contentPane.remove(graphicPanel2);
	    contentPane.add(textPanel0, BorderLayout.CENTER);
	    
	    textPanel0.setText("");
	    textPanel0.repaint();

	    JFileChooser fc = new JFileChooser(_filePath);
	    int returnVal;
	    DecimalFormat df = new DecimalFormat();
	    df.setMinimumFractionDigits(5);
	    df.setMaximumFractionDigits(5);
	    df.setGroupingUsed(false);

	    // Interactive mode only. Cancel returns silently, and any other non-approve result shows
	    // an error. Batch mode goes straight on with fstr.
	    if (! nonGUI ) {
	      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	      fc.setDialogTitle("Open an EVT file");
	      fc.setFileFilter(new ExtFileFilter(".evt"));
	      if (_defaultDir != null) fc.setCurrentDirectory(new File(_defaultDir));
	      returnVal = fc.showOpenDialog(this);	

	      if (returnVal != JFileChooser.APPROVE_OPTION) {
	        if (returnVal == JFileChooser.CANCEL_OPTION) ;
	        else GUI.error("Can't open input file!");
	        return;
	      }
	    }
	    if (! nonGUI ) {
	      fstr =  fc.getSelectedFile().getPath();
	      // default directory
	      _defaultDir = "" + fc.getCurrentDirectory();
	      // The chosen directory becomes both the chooser default and the saved PATH preference.
	      _filePath = fc.getCurrentDirectory().getPath();
	      _cfg.setValue("PATH", _filePath);

	      // ".evt" is appended when missing, so "run7" becomes "run7.evt", while "RUN7.EVT" is
	      // kept because the test ignores case.
	      if ( !fstr.toLowerCase().endsWith(".evt") ) {
	        fstr = fstr + ".evt";		
	      }

	    }

	    try {
	      // The previous GenericEvent is released before a new one is created.
	      if (evt != null) {
	        evt.cleanupBeforeExit();
	        evt = null;
	      }
	      evt = new GenericEvent();
	      StringBuffer sb = new StringBuffer();
	      
	      // The channel count, header version and classification are set only when the header
	      // loads.
	      if (evt.loadFromFile(fstr)) {
	        chanCount = evt.getUsedChannels();
	        numberChanDisplayed = 0;
	        int hdvers = evt.getHeaderVersion();
	        // Header versions 120 and 150 allow 18 channels, and all others allow 12.
	        // Classification and the serial prompts use this limit even when chanCount is smaller.
	        if (hdvers == 120 || hdvers == 150) maxChanCount = 18;
	          else maxChanCount = 12;
	        // A failed time-series read shows the reader's message and stops. Next, stream flag
	        // value 2 marks SRT and value 1 marks FT. Both can be set, and the SRT branch is tried
	        // first further down.
	        if (! evt.readTimeSeriesFromFile(fstr, sb) ) {
	          GUI.error( "* "+sb.toString() );
	          return;
	        }
	        // is it a SRT file?
	        if ( (evt.getStreamFlags() & 2) == 2 ) sensorSRTCheck = true;
	        // is it a FT file?
	        if ( (evt.getStreamFlags() & 1) == 1 ) sensorFTCheck = true;
	        // no SRT or FT?
			if ( ! sensorSRTCheck && ! sensorFTCheck ) {
			  if (! nonGUI ) {
	            GUI.error("** "+fc.getSelectedFile().getPath()+" is not a SRT or FT record file **");
			  } else {
	            GUI.error("** "+fstr+" is not a SRT or FT record file **");
			  }
			  return;
			}

		  // Maps the unit type code to a display name, with "Other" for unknown codes. Names that
		  // none of the alignment branches below list leave every pulse offset at 0.
		  unitType = evt.getExtUnitType();
		  if (unitType == 0) instType = "K2";
		  else if (unitType == 1) instType = "ETNA";
		  else if (unitType == 2) instType = "Whitney";
		  else if (unitType == 3) instType = "Makalu";
		  else if (unitType == 4) instType = "Rock";
          else if (unitType == 5) instType = "QDR";
          else if (unitType == 6) instType = "SSA";
		  else if (unitType == 7) instType = "Etna-SI";
		  else if (unitType == 8) instType = "Etna-JM";
		  else if (unitType == 41) instType = "Basalt";
		  else if (unitType == 42) instType = "Granite";
		  else if (unitType == 43) instType = "Obsidian";
		  else if (unitType == 44) instType = "Obsidian L";
		  else if (unitType == 45) instType = "Etna2";
		  else if (unitType == 46) instType = "iCOBI3";
		  else if (unitType == 47) instType = "Pebble";
		  else instType = "Other";
		  // check the channels to see whether they are EpiSensor(s)
		  EpiSensorYes = false;
		  FBASensorYes = false;
          // Example: sensor type 32 on unit type 1 gives code 2, on unit type 45 it gives code 3,
          // type 14 gives code 1, and type 10 or an unlisted type gives 0. Each matching channel
          // adds one to numberChanDisplayed.
          for (int i = 0; i < maxChanCount; i++) {
              int ss = evt.getSensorType(i);
              sensorArray[i] = 0;
              for (int js = 0; js < _sensorListInt.length; js++) {
                  if (ss == _sensorListInt[js]) {
                      if (ss == 32) {
				    EpiSensorYes = true;
                    numberChanDisplayed = numberChanDisplayed + 1;
					// The unit type set 4 and 41 to 47 recurs in the scanCountAdj choice and
					// matches the instType names of the total-search branch and of TFCompute's
					// full-scale scaling. Changing it means changing all of them together.
					if (unitType != 4 && unitType != 41 && unitType != 42 && unitType != 43 
					&& unitType != 44 && unitType != 45 && unitType != 46 && unitType != 47) sensorArray[i] = 2;
					else sensorArray[i] = 3;
                    break;
                      }
					  if ( (ss >= 11) && (ss <= 16) || (ss == 20) ) { //// FBA sensor
				    FBASensorYes = true;
                    numberChanDisplayed = numberChanDisplayed + 1;
					sensorArray[i] = 1;
                    break;
					  }
                  }
              }
          }
		  // A record with no recognised sensor channel is rejected before any data is read into
		  // values.
		  if (!EpiSensorYes && !FBASensorYes) {
	        if (! nonGUI ) GUI.error("** "+fc.getSelectedFile().getPath()+"  is not an EpiSensor or FBA record file **");
			else         GUI.error("** "+fstr+"  is not an EpiSensor or FBA record file **");
			return;
		  }
		  
		  // A count outside 1 to 18 would not fit sensorArray and scsn, which both hold 18
		  // entries.
		  if (chanCount < 1 || chanCount > 18) {
			GUI.error("** Number of channels must be within 1 to 18 **");
			return;
		  }
	      }


	} catch (IOException ioe) {
	    if (! nonGUI ) GUI.error( "** Can't open input file "+fc.getSelectedFile().getPath()+"! **");
	    else GUI.error("** Can't open input file "+fstr+"! **");
	    return;
	}
	    	
	// Loads the header into SensorAnalystDlg's static state. TFCompute later reads calibration
	// values from it through static getters, so this must happen before TFCompute.
	SensorAnalystDlg.read(evt);

	sampleRate = evt.getSampleRate();

	serialNumber = evt.getSerialNumber();
	scanCount = evt.getScanCount();
	stationID = evt.getStationID();
	
	channelIndex = 0;
	
	// Reallocated on each load, sized chanCount by scanCount.
	values = new double[chanCount][scanCount];

	// prompt for the S/N of each sensor that has none in the header
	int ask_serial = 1;
	// ask_serial turns to 0 once the user declines to continue, and check_once makes sure that
	// question is asked once per load.
	int check_once = 0;
	for (int serial = 0; serial < maxChanCount; serial++) {
        if (sensorArray[serial] != 0) {
            int sc = evt.getSensorSN( serial ); 
	    	_snchStr = "Enter Sensor serial number for Ch " + (serial+1);
	        if (sc == 0) {
	            if (ask_serial != 0) {
	                String ph = "";
	                // Cancel gives null, which is treated as "0000". The first "0000" entry stores
	                // it and asks whether to go on, and answering No (value 1) turns off the
	                // remaining prompts. A later "0000" entry assigns nothing to scsn[serial],
	                // while any other text is stored as the serial.
	                ph = JOptionPane.showInputDialog(this, _snchStr, "0000");
	                if (ph == null) ph = "0000";
	                if (ph.equals("0000")) {
	                    if (check_once == 0) {
	                        scsn[serial] = ph;
	                        //// after setting scsn, ask if users still want to read in more scsn's
	                        if (JOptionPane.showConfirmDialog(this, "Continue entering S/Ns?", "...",
	                                                          JOptionPane.YES_NO_OPTION) == 1) ask_serial = 0;
	                        check_once = 1;
	                    }
	                }
	                else {
	                    scsn[serial] = ph;
	                }
	            }
	            else {
	                scsn[serial] = "0000";
	            }
	        }
	        else {	
	            // A serial number in the header is used without asking, formatted by Misc.itoa
	            // with width 5.
	            scsn[serial] = Misc.itoa(sc,5);
	        } // end of else
        } // end if
	} // end for-loop

	// The title lists scsn entries, so it is set after the prompts.
	determineApplicationTitle();	
	
	// Every used channel is copied, whatever its code. Alignment below reads these raw samples.
	for (int i = 0; i < chanCount; i++) {
    	for (int j = 0; j < scanCount; j++) {
			values[i][j] = evt.getEvtData( i, j );
    	}
	}


	/************** for SRT samples *******************************/

	int[] n = new int[chanCount];
	
	// n[kk] is each channel's start offset into values for the SRT pulse, and _valuesSRT[i][j] =
	// values[i][j+n[i]]. Unit types 0 and 2 use a fixed offset of 45, and unit type 3 uses 158.
	if (EpiSensorYes && sensorSRTCheck) {
		if (instType.equals("K2") || instType.equals("Whitney")) {
			for (int kk = 0; kk < chanCount; kk++) {
    					n[kk] = 45;
    			}
    	}
    	else if (instType.equals("ETNA")) {
			// Unit type 1 looks for a local minimum among samples 35 to 44, testing later minima
			// first, so the latest matching one wins.
			int N = 35;
			double a1,a2,a3,a4,a5,a6,a7,a8,a9,a10;

			for (int kk = 0; kk < chanCount; kk++) {
    					a1 = values[kk][N];
    					a2 = values[kk][N+1];
    					a3 = values[kk][N+2];
    					a4 = values[kk][N+3];
    					a5 = values[kk][N+4];
    					a6 = values[kk][N+5];
    					a7 = values[kk][N+6];
    					a8 = values[kk][N+7];
    					a9 = values[kk][N+8];
    					a10 = values[kk][N+9];

				// Worked case: a minimum at a8 (index 42) with a9-a8 = 10 gives n = 37. With a
				// rise of 3, the "+5" test fails and n = 38. Most branches start five samples
				// before the minimum, or four when the rise is weak.
				if ( a7>a8 && a8<a9 ) {
		 			n[kk] = N+2;
		 				if ( !(a9>a8+5) )      {
		 	    			n[kk] = N+3;
		 				}
		 		}
		 		else if ( a6>a7 && a7<a8 ) {
		 			n[kk] = N+1;
		 				if ( !(a8>a7+5) ) {
		 	    			n[kk] = N+2;
		 				}
				}
				else if ( a5>a6 && a6<a7 ) {
	 				n[kk] = N;
	 				if ( !(a7>a6+5) )   {
	 	    				n[kk] = N+1;
	 				}
				}
				else if ( a4>a5 && a5<a6 ) {
	 				n[kk] = N-1;
	 				    if ( !(a6>a5+5) )      {
	 	    					n[kk] = N;
	 				    }
		 		}
	 			else if ( a3>a4 && a4<a5 ) {
	 				n[kk] = N-2;
	 				    if ( !(a5>a4+5) ) {
	 	    					n[kk] = N;
	 				    }
		        	}
				else {
					// If none of the five minima matches, the offset defaults to 34.
					n[kk] = N-1;
		      	}
    		}
		}
		else if (instType.equals("Makalu")) {
			for (int kk = 0; kk < chanCount; kk++) {
    				n[kk] = 158;
    			}
    	}
    	else if (instType.equals("Rock") || instType.equals("Basalt") 
    			 || instType.equals("Granite") || instType.equals("Obsidian") 
    			 || instType.equals("Obsidian L") || instType.equals("Etna2") || instType.equals("iCOBI3") 
				 || instType.equals("Pebble")) {
			// Unit types 4 and 41 to 47 search each sensor type 32 channel from index 7001.
			// Channels with other codes get offset 0 and are not searched.
			for (int kk =0; kk < chanCount; kk++) {
			  	if ( (sensorArray[kk] == 2) || (sensorArray[kk] == 3) ) {
				  	// search for the start of the SRT pulse by total search
				  	boolean nn = false;
				  	// Scans indices 7001 to 177999 and reads up to ii+9, so a shorter channel is
				  	// scanned only as far as its last sample.
				  	for (int ii = 7001; ii<178000 && ii+9<scanCount; ii++ ) {
	    				// Only a1 to a8 enter the test. The ii+9 bound also keeps a9 and a10 in
	    				// range.
	    				double a1 = values[kk][ii];
	    				double a2 = values[kk][ii+1];
	    				double a3 = values[kk][ii+2];
						double a4 = values[kk][ii+3];
						double a5 = values[kk][ii+4];
						double a6 = values[kk][ii+5];
						double a7 = values[kk][ii+6];
						double a8 = values[kk][ii+7];
						double a9 = values[kk][ii+8];
						double a10 = values[kk][ii+9];
						// The pattern is three falls, three rises, then a fall. It is accepted
						// only when the peak a7 is larger in magnitude than √2 times a1, since a7²
						// > 2·a1².
						if (a1 > a2 && a2 > a3 && a3 > a4 && a4 < a5 && a5 < a6 && a6 < a7 && a7 > a8) {
							if (a7*a7 > 2.0*a1*a1) {
						 		// The pulse is taken to start two samples before the window, so a
						 		// match at ii = 9000 gives an offset of 8998.
						 		n[kk] = ii-2;
							  	nn = true;
							  	break;
							}
						}
				  	} // end for
				  	// A channel with no match is dropped from the analysis: its code becomes 0 and
				  	// the count falls by one.
				  	if (!nn) { 
							n[kk] = 0;
						sensorArray[kk] = 0;
						numberChanDisplayed = numberChanDisplayed - 1;
				  	}
			  	} // end if
				else n[kk] = 0;
			} // end for
		} // end if

	
		// For other unit types, the kept length is scanCount minus the largest offset, so every
		// channel's slice stays in range. Offsets 37, 36 and 38 with scanCount 2000 give 1962. The
		// listed unit types keep a fixed 21600 samples, which needs n[i]+21600 ≤ scanCount.
		if (unitType != 4 && unitType != 41 && unitType != 42 && unitType != 43 
				&& unitType != 44 && unitType != 45 && unitType != 46 && unitType != 47) {
		  	// find the highest offset
		  	scanCountAdj = 0;
			for (int i = 0; i < chanCount; i++) {
	    		if (n[i] >= scanCountAdj) scanCountAdj = n[i];
			}
			scanCountAdj = scanCount - scanCountAdj;
		}
		else scanCountAdj = 21600;

		// Channels with offset 0, such as unanalysed ones, copy from the first sample.
		_valuesSRT = new double[chanCount][scanCountAdj];


		for (int i = 0; i < chanCount; i++) {
	    	for (int j = 0; j < scanCountAdj; j++) {
				_valuesSRT[i][j] = values[i][j + n[i]];
			}
		}

		//// check the shape of the pulse start; drop channels that do not match
		for (int i = 0; i < chanCount; i++) {
			// Checks the aligned start of each sensor type 32 channel against the expected pulse
			// shape using samples 2 to 7. Channels that fail are dropped like unmatched ones.
			if ( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
	    			double a1 = _valuesSRT[i][0];
	    			double a2 = _valuesSRT[i][1];
	    			double a3 = _valuesSRT[i][2];
				double a4 = _valuesSRT[i][3];
				double a5 = _valuesSRT[i][4];
				double a6 = _valuesSRT[i][5];
				double a7 = _valuesSRT[i][6];
				double a8 = _valuesSRT[i][7];
				double a9 = _valuesSRT[i][8];

				// Unit type 3 expects a rise then a fall. All other types expect three falls then
				// two rises, and unit type 1 also accepts the trough one sample earlier (falls to
				// a5, then rises).
				if (instType.equals("Makalu")) {
					if (!((a3<a4) && (a4<a5) && (a5<a6) && (a6>a7) && (a7>a8))) {
						sensorArray[i] = 0;
						numberChanDisplayed = numberChanDisplayed - 1;
					}
				}	
				else {
					if (!((a3>a4) && (a4>a5) && (a5>a6) && (a6<a7) && (a7<a8))) {
						if (instType.equals("ETNA")) {	
							if (!((a3>a4) && (a4>a5) && (a5<a6) && (a6<a7) && (a7<a8))) {
								sensorArray[i] = 0;
								numberChanDisplayed = numberChanDisplayed - 1;
							}
						}
						else {
							sensorArray[i] = 0;
							numberChanDisplayed = numberChanDisplayed - 1;
						}
					}
				}
			}
		}
		
		 
		// If no SRT channel is left, interactive mode shows an error. Batch mode sets
		// SRTLoadFailed and shows a floating message for 2 s, then clears it.
		if (numberChanDisplayed < 1) {
				if (! nonGUI ) GUI.error("** File " +fc.getSelectedFile().getPath()+" Unable to identify SRT records **");
					else {
						SRTLoadFailed = true;
						GUI.floater("** File " +fstr+" Unable to identify SRT records");
						Misc.sleep(2000);           
						GUI.floater( null );
					}
				return;
		}
		// The multiple-TF view needs TF results, so it is offered only on the SRT path.
		jMenuViewMultiTF.setEnabled(true);
		statusBar.setText("Analysing SRT data...");
	}
	else if ( FBASensorYes && sensorFTCheck ) {
		// The FT path produces text only, so print, reference and header controls are switched
		// off.
		jMenuFilePrint.setEnabled(false);
		jMenuFileLoadTFReference.setEnabled(false);
		jMenuFileSaveTFReference.setEnabled(false);
		jMenuViewMultiTF.setEnabled(false);
		filePrintButton.setEnabled(false);
		fileLoadTFReferenceButton.setEnabled(false);
		fileSaveTFReferenceButton.setEnabled(false);
		sensorHeaderButton.setEnabled(false);
		upButton.setEnabled(true);
		downButton.setEnabled(true);
		allButton.setEnabled(true);
		for (int i = 0; i < chanCount; i++) {
    		for (int j = 0; j < scanCount; j++) {
				values[i][j] = evt.getEvtData( i, j );
    		}
		}	

		// FT records are analysed over the full length with no alignment. Only code 1 channels are
		// copied, and the rest stay at zero.
		scanCountAdj = scanCount;
		_valuesSRT = new double[chanCount][scanCountAdj];

		for (int i = 0; i < chanCount; i++) {
			if (sensorArray[i] == 1) {
				numberChanDisplayed = numberChanDisplayed + 1;
	    		for (int j = 0; j < scanCountAdj; j++) {
					_valuesSRT[i][j] = values[i][j];
				}
			}
		}

		// NF and Damping are reallocated per load. Code 1 channels are filled, and channel 0 is
		// filled whatever its code.
		NF = new double[chanCount];
		Damping = new double[chanCount];

		FBANFDAMPDataSet frfb = new FBANFDAMPDataSet(_valuesSRT[0], scanCountAdj, sampleRate);	
		// sensitivity(1000.0) is set on each FBANFDAMPDataSet before its frequency and damping are
		// read.
		frfb.sensitivity(1000.0);
		NF[0] = frfb.SRTFreq();
		Damping[0] = frfb.SRTDamping();
		
		for (int i = 1; i < chanCount; i++) {
			if (sensorArray[i] == 1) {
				frfb = new FBANFDAMPDataSet(_valuesSRT[i], scanCountAdj, sampleRate);	
				frfb.sensitivity(1000.0);
				NF[i] = frfb.SRTFreq();
				Damping[i] = frfb.SRTDamping();
			}
		}
		textPanel0.append(instType + " " +serialNumber+"\n");
		textPanel0.append(" Computed Results:\n\n");
		DecimalFormat tdf = new DecimalFormat();
		tdf.setMinimumFractionDigits(2);
		tdf.setMaximumFractionDigits(2);
		tdf.setGroupingUsed(false);
		// One line per FBA channel, with two decimals. Only channels 1 to 3 show a serial number.
		for (int i = 0; i < chanCount; i++) {
			if (sensorArray[i] == 1) {
				channelIndexDisplay = i+1;
				if (i < 3) textPanel0.append(" Channel[" + channelIndexDisplay + "], S/N " + scsn[i] + ",  Natural Frequency= " + tdf.format(NF[i]) + ", Damping= " + tdf.format(Damping[i]) + "\n");
				else textPanel0.append(" Channel[" + channelIndexDisplay + "], Natural Frequency= " + tdf.format(NF[i]) + ", Damping= " + tdf.format(Damping[i]) + "\n");
			}
		}
		statusBar.setText("FBA Sensor Check");
	}
	else {
		// Reached when the SRT branch does not apply and the FT branch does not either. An example
		// is an SRT file whose only sensors are FBA channels.
		if (! nonGUI ) GUI.error("** File " +fc.getSelectedFile().getPath()+" does not contain FBA FT records **");
					else GUI.error("** File " +fstr+" does not contain FBA FT records **");
		return;
	}
	
	// If the file contains no channels to analyse
	if (numberChanDisplayed < 1) {
		// Interactive use gets the chooser path in this message.
		GUI.error("** File " +fc.getSelectedFile().getPath()+" cannot be analyzed **");
		return;
	}

	// Reset Graphic Areas
	DataArea.setBackground(colors[1]);
	// Restyles every panel with black titles and a red zoom box after each successful load.
	DataArea.setZoomColor(colors[5]);
	DataArea.setBottomTitle("Time (Second)", titleFont, colors[3]);
	DataArea.setLeftTitle("Volts", titleFont, colors[3]);
	DataArea.setAxisLegends(titleFont, superFont, colors[3], colors[2]);
	DataArea.extendedRightLegendFont(titleFont,colors[3]);
	
	TFGainArea1.setBackground(colors[1]);
	TFGainArea1.setZoomColor(colors[5]);
	TFGainArea1.setLeftTitle("Gain dB", titleFont, colors[3]);
	TFGainArea1.setBottomTitle("Freq (Hz)", titleFont, colors[3]);
	TFGainArea1.setAxisLegends(titleFont, superFont, colors[3], colors[2]);

	TFGainArea2.setBackground(colors[1]);
	TFGainArea2.setZoomColor(colors[5]);
	TFGainArea2.setLeftTitle("Gain dB", titleFont, colors[3]);
	TFGainArea2.setBottomTitle("Freq (Hz)", titleFont, colors[3]);
	TFGainArea2.setAxisLegends(titleFont, superFont, colors[3], colors[2]);
	    
	TFPhaseArea1.setBackground(colors[1]);
	TFPhaseArea1.setZoomColor(colors[5]);
	TFPhaseArea1.setLeftTitle("Phase Error", titleFont, colors[3]);
	TFPhaseArea1.setBottomTitle("Freq (Hz)", titleFont, colors[3]);
	TFPhaseArea1.setAxisLegends(titleFont, superFont, colors[3], colors[2]);
	    
	TFPhaseArea2.setBackground(colors[1]);
	TFPhaseArea2.setZoomColor(colors[5]);
	// The debug title shows the first three pulse offsets, so it needs at least three channels.
	if (debugStart)  {
		String phz12 = "Phase "+n[0]+" "+n[1]+" "+n[2];
		TFPhaseArea2.setLeftTitle(phz12,titleFont, colors[3]);
	} else TFPhaseArea2.setLeftTitle("Phase deg",titleFont, colors[3]);
	TFPhaseArea2.setBottomTitle("Freq (Hz)", titleFont, colors[3]);
	TFPhaseArea2.setAxisLegends(titleFont, superFont, colors[3], colors[2]);
	TFPhaseArea2.extendedRightLegendFont(titleFont,colors[3]);
	
	validate();
	
	}  // end loadFile()


    // =========================
    // TFCompute
    // =========================   
	/*********************************************************
	
				Derive the TRANSFER FUNCTION

    ********************************************************/
    public void TFCompute_actionPerformed(ActionEvent e) //// until ViewData is called, display is not updated
    {
    	    // Computes results only. Nothing is redrawn until viewTF or a display method runs.
    	    TFCompute();
    }
    
    

    /**
     * Exposes the first gain panel and the 2×2 print panel so other code can reach the TF display.
     */
    public KGraphicPanel getKPanel() {
    	return TFGainArea1;
    }

    public KPrintPanel getKPrintPanel() {
    	return graphicPanel2;
    }

	/**
	 * Must follow a successful SRT loadFile, because it reads _valuesSRT, sensorArray and the
	 * static SensorAnalystDlg values. It needs at least one channel coded 2 or 3, because the
	 * frequency axis comes from the last TFDataSet built for such a channel.
	 */
	public void TFCompute()	
	{
		String phz12 = "";
	
		DecimalFormat df0 = new DecimalFormat();
		df0.setMinimumFractionDigits(3);
		df0.setMaximumFractionDigits(3);
		df0.setGroupingUsed(false);
	
		DecimalFormat df1 = new DecimalFormat();
		df1.setMinimumFractionDigits(5);
		df1.setMaximumFractionDigits(5);
		df1.setGroupingUsed(false);	
	
		DecimalFormat df9 = new DecimalFormat();
		df9.setMinimumFractionDigits(7);
		df9.setMaximumFractionDigits(7);
		df9.setGroupingUsed(false);


		// With nothing to analyse, the arrays from the previous record are left unchanged.
		if (numberChanDisplayed < 1) return;


		double mxp = 0.0;
		
		TFDataSet gain0 = null;	 
		DataSet mx = null;
	
		// All per-channel results are reallocated, so nothing from an earlier record carries over
		// into them.
		outputScaleFactor = new double[chanCount];
		calCoilSensitivity = new double[chanCount];
		sensitivity = new double[chanCount];
		instFS = new double[chanCount];
		epiSensorGain = new int[chanCount];
		epiSensorRange = new int[chanCount];
		gainFactor0= new double[chanCount]; 
		sensitivityComputed = new double[chanCount];


		// The division below changes _valuesSRT in place. A further TFCompute call on the same
		// load divides again.
		_valuesSRTAdj = new double[chanCount][scanCountAdj];
		for (int i = 0; i < chanCount; i++) {
			instFS[i] = evt.getFullScale( i );
			if ( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {	
					if ( instType.equals("Rock") || instType.equals("Basalt") || instType.equals("Granite") 
						 || instType.equals("Obsidian") || instType.equals("Obsidian L") || instType.equals("Etna2")|| instType.equals("iCOBI3") 
						 || instType.equals("Pebble")) {
						 // For unit types 4 and 41 to 47, full scale 20 divides the samples by 8
						 // and full scale 5 by 2; any other full scale leaves them as read. A 4.0
						 // sample at 20 full scale becomes 0.5.
						 if (instFS[i] == 20.0) {
							 for (int ii=0; ii<scanCountAdj; ii++)  {
								_valuesSRT[i][ii] = _valuesSRT[i][ii]/8.0;		 
							}
						}
						else if (instFS[i] == 5.0) {
							for (int ii=0; ii<scanCountAdj; ii++)  {
								_valuesSRT[i][ii] = _valuesSRT[i][ii]/2.0;		 
							}
						}
					}
					else if (instType == "Makalu") { }
			}
		}

		// Channels not coded 2 or 3 get neutral values and zero adjusted data, so later loops can
		// skip them without a null check.
		for (int i = 0; i < chanCount; i++) {

			if ( (sensorArray[i] != 2) && (sensorArray[i] != 3) ) {
				outputScaleFactor[i] = 1.0;							//// for FBA
				calCoilSensitivity[i] = 0.05;
				sensitivity[i] = 1.25;
				epiSensorGain[i] = 1;
				epiSensorRange[i] = 2;
				gainFactor0[i] = 1.0;									//// for FBA
				sensitivityComputed[i]= 1.0;					//// for FBA
				outputScaleFactor[i] = 1.0;							//// for FBA	
				for (int ii=0; ii<scanCountAdj; ii++)  {
					_valuesSRTAdj[i][ii] = 0.0;					//// for FBA
				}
			}
			else {

				// The pulse has its DC mean removed before scaling, so the offset does not bias
				// the gain comparison.
				DataSet adjdata0 = new DataSet(_valuesSRT[i]);
				adjdata0.mean();
				adjdata0.meanType(DataSet.REMOVE_DC_MEAN);
				adjdata0.removeMean();
				outputScaleFactor[i] = 1.0;
				calCoilSensitivity[i] = 0.05;
				sensitivity[i] = 1.25;
				epiSensorGain[i] = 1;
				epiSensorRange[i] = 2;

				_valuesEPIPRN = new double[scanCountAdj];


				// Each default (cal coil 0.05, sensitivity 1.25, gain 1, range code 2) is replaced
				// by the header value when that value is non-zero. The range code is not used in
				// the scale factor.
				if (SensorAnalystDlg.getCalCoilSensitivity(i) != 0)  {
					calCoilSensitivity[i] = SensorAnalystDlg.getCalCoilSensitivity(i);
				}

				if (SensorAnalystDlg.getSensitivity(i) != 0)  {
					sensitivity[i] = SensorAnalystDlg.getSensitivity(i);
				}

				if (SensorAnalystDlg.getEpiSensorGain(i) != 0)  {
					epiSensorGain[i] = SensorAnalystDlg.getEpiSensorGain(i);
				}

				if (SensorAnalystDlg.getSensorRangeCode(i) != 0)  {
					epiSensorRange[i] = SensorAnalystDlg.getSensorRangeCode(i);
				}
				// calibration adjustment
				outputScaleFactor[i] = calCoilSensitivity[i] * sensitivity[i] * (2.0/epiSensorGain[i]/4.0);  	
				// With the defaults: 0.05 × 1.25 × (2/1/4) = 0.03125, and after the constant about
				// 0.02849. A sample of 0.01 then becomes about 0.351.
				outputScaleFactor[i] = 0.9118155619596542 * outputScaleFactor[i];

				for (int ii=0; ii<scanCountAdj; ii++)  {
					_valuesSRTAdj[i][ii] = adjdata0.valueAt(ii)/outputScaleFactor[i];
				}

			}	
		}
		
		// get the calculated epi sensor pulse
		EPISRTGenerator episim = new EPISRTGenerator(scanCountAdj, instType);
		// The reference pulse is generated to the same length as the aligned data, with its mean
		// removed, so TFDataSet compares series of equal length.
		_valuesEPIPRN = episim.epi_srt();
		DataSet finaldata = new DataSet(_valuesEPIPRN);
		finaldata.mean();
		finaldata.meanType(DataSet.REMOVE_DC_MEAN);
		finaldata.removeMean();		
		
		for (int ii=0; ii<scanCountAdj; ii++)  {
			_valuesEPIPRN[ii] = finaldata.valueAt(ii);
		}
	
		// get the Gain Factor

		for (int i = 0; i < chanCount; i++) {
			if ( (sensorArray[i] != 2) && (sensorArray[i] != 3) ) {
				gainFactor0[i] = 1.0;											//// for FBA
			}
			else {
				// The first pass gives the overall gain ratio of measured to reference per
				// channel. tfPoints comes from the last channel processed.
				gain0 = new TFDataSet(_valuesEPIPRN, _valuesSRTAdj[i], scanCountAdj, sampleRate, tfCornerFreq, tfOverlap, tfDB);  
				gainFactor0[i] = gain0.gain_factor0(); 
				tfPoints = gain0.tfPoints();
			}
		}

		for (int i = 0; i < chanCount; i++) {
			// For example, sensitivity 1.25 with gain factor 0.98 gives a computed sensitivity of
			// 1.225.
			if ( (sensorArray[i] != 2) && (sensorArray[i] != 3) ) sensitivityComputed[i]= sensitivity[i];  //// for FBA
			else sensitivityComputed[i]= sensitivity[i]*gainFactor0[i]; 
		}
		
		// getting the calibration trace for computing frequency response function

		for (int i = 0; i < chanCount; i++) {
			if ( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
				DataSet adjdata0 = new DataSet(_valuesSRT[i]);

				adjdata0.mean();
				adjdata0.meanType(DataSet.REMOVE_DC_MEAN);
				adjdata0.removeMean();
				// The second pass rescales with the computed sensitivity, so the gain curves below
				// are relative to it.
				outputScaleFactor[i] = calCoilSensitivity[i] * sensitivityComputed[i] * (2.0/epiSensorGain[i]/4.0);
				outputScaleFactor[i] = 0.9118155619596542 * outputScaleFactor[i]; 

				for (int ii=0; ii<scanCountAdj; ii++)  {
					_valuesSRTAdj[i][ii] = adjdata0.valueAt(ii)/outputScaleFactor[i];
				}
			}
		}
		 
		// gain0 is the last TFDataSet from the gain-factor loop, and its frequency step sizes the
		// theoretical curve.
		double tfFreqStep = gain0.tfFreqStep();
		gainDB = new double[chanCount][tfPoints];
		phaseDB = new double[chanCount][tfPoints];
	
		gainDBErr = new double[chanCount][tfPoints];
		phaseDBErr = new double[chanCount][tfPoints];

		gainDBPass = new boolean[chanCount]; 
		phaseDBPass = new boolean[chanCount];
	
		gainDBRef = new double[chanCount][tfPoints];
		phaseDBRef = new double[chanCount][tfPoints];
		phaseDBErrRef = new double[chanCount][tfPoints];
		DBzero = new double[chanCount][tfPoints];
	
		tfFreq = new double[tfPoints];
		tfPeriod = new double[tfPoints];

		// Frequencies are read from gain0. Because assignment happens each time a bin is at or
		// below a threshold, an ascending axis leaves the last such index. For example, bins 2 Hz
		// apart from 0 give 50, 60 and 100.
		for (int j=0; j<tfPoints; j++) {
			tfFreq[j] = gain0.tfFreqAt(j);
			tfPeriod[j] = gain0.tfPeriodAt(j);
	
			if (tfFreq[j] <= tfFreq100) NtfFreq100 = j;
			if (tfFreq[j] <= tfFreq120) NtfFreq120 = j;
			if (tfFreq[j] <= tfFreq200) NtfFreq200 = j;
		}

		for (int i = 0; i < chanCount; i++) {
			if ( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
				gain0 = new TFDataSet(_valuesEPIPRN, _valuesSRTAdj[i], scanCountAdj, 
														sampleRate, tfCornerFreq, tfOverlap, tfDB);  
				// A fresh TFDataSet on the rescaled data gives the gain and phase curves. Both
				// pass flags start true, and the checks below can only set them false.
				gainDB[i] = gain0.gain_factor();
				phaseDB[i] = gain0.phase_factor();
				gainDBPass[i] = true;
				phaseDBPass[i] = true;
			}   
		}

		// get the theoretical TFs
		EPITFGainTheoDataSet gaintfd = new EPITFGainTheoDataSet(tfPoints, tfFreqStep, tfDB);  
		// Rows of gain_theoDB are the nominal, upper and lower curves. For example, with gainLimit
		// 1 and a theoretical -0.3 dB, the band is 0.7 to -1.3 below the 100 Hz bin and 1.7 to
		// -2.3 from that bin on.
		double[] tf_theoDB  = gaintfd.gain_theo();
	
		gain_theoDB = new double[nTheoChannel][tfPoints];
		phase_theoDBErr = new double[nTheoChannel][tfPoints];
		phase_theoDB_LS = new double[chanCount][tfPoints];
		 
		for (int i=0; i<NtfFreq100; i++) {
			gain_theoDB[0][i] = tf_theoDB[i];
			gain_theoDB[1][i] = tf_theoDB[i]+gainLimit;
			gain_theoDB[2][i] = tf_theoDB[i]-gainLimit;
		}
		for (int i=NtfFreq100; i<tfPoints; i++) {
			gain_theoDB[0][i] = tf_theoDB[i];
			gain_theoDB[1][i] = tf_theoDB[i]+2.0*gainLimit;
			gain_theoDB[2][i] = tf_theoDB[i]-2.0*gainLimit;
		}
	
		double phaseShift = 0.0;
	
		phaseShift = 1.0 * tfPoints;
	
			// The phase error limits do not depend on frequency: 0 and ±phaseLimit.
			for (int i=0; i<tfPoints; i++) {
				phase_theoDBErr[0][i] = 0.0;
				phase_theoDBErr[1][i] = phaseLimit;
				phase_theoDBErr[2][i] = -1.0*phaseLimit;
			}
		
		for (int i = 0; i < chanCount; i++) {
			if ( (sensorArray[i] != 2) && (sensorArray[i] != 3) ) {
				for (int j=0; j<tfPoints; j++) gainDBErr[i][j] = 0.0;
			}
			else {
				for (int j=0; j<tfPoints; j++) {
					// The gain error is measured minus nominal theory. Channels not analysed get
					// zeros.
					gainDBErr[i][j]=gainDB[i][j]-gain_theoDB[0][j];
				}
			}
		}

		for (int i = 0; i < chanCount; i++) {
			if ( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
				// Bins 0 to NtfFreq200-1 are tested, and the first bin outside the band fails the
				// channel.
				for (int j=0; j<NtfFreq200; j++) {		// up to 200Hz
					if ( gainDB[i][j] > gain_theoDB[1][j] || gainDB[i][j] < gain_theoDB[2][j] ) {
						gainDBPass[i] = false;
						break;
					}
				}
			}
		}

		//// compute phase minus its linear LS
		for (int i = 0; i < chanCount; i++) {
			if ( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
				double sx = 0.0;
				double sx2 = 0.0;
				double sy = 0.0;
				double sxy = 0.0;
				double m = 0.0;
				double b = 0.0;

				double[] frq = new double[tfPoints];

				for (int j=0; j<tfPoints; j++) {
					// The fit uses an evenly spaced axis j×200/tfPoints instead of tfFreq. With
					// tfPoints 4 the axis is 0, 50, 100, 150.
					frq[j]= j * tfFreq200/tfPoints;
					sx = sx + frq[j];
					sx2 = sx2 + frq[j]*frq[j];
					sy = sy + phaseDB[i][j];    // use phaseDB, not PhaseErr
					sxy = sxy + frq[j]* phaseDB[i][j];
				}
				// These are the least-squares slope and intercept. Phases 0, 10, 20, 30 on that
				// axis give m = 10000/50000 = 0.2 and b = 15 − 0.2×75 = 0, so every phase error is
				// 0.
				m = (1.0*tfPoints*sxy - sx*sy)/(1.0*tfPoints*sx2 - sx*sx);
				b = (sy/tfPoints) - m*(sx/tfPoints);

				for (int j=0; j<tfPoints; j++) {
					phase_theoDB_LS[i][j] = m*frq[j] + b;
				}

				for (int j=0; j<tfPoints; j++) {
					phaseDBErr[i][j]= phaseDB[i][j] - phase_theoDB_LS[i][j];
				}
			}
		}
		//// determine if Phase is within +/- 10 deg of LS only up to 120Hz

		for (int i = 0; i < chanCount; i++) {
			if ( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
				// Only bins below NtfFreq120 are tested against ±phaseLimit, and the first miss
				// fails the channel.
				pDisplayLimit = NtfFreq120;
				for (int j=0; j<pDisplayLimit; j++) {		// up to 120Hz
					if ( phaseDBErr[i][j] > phase_theoDBErr[1][j] || phaseDBErr[i][j] < phase_theoDBErr[2][j] ) {
						phaseDBPass[i] = false; 
						break;
					}
				}
			}
		}

	}    // End of TF Compute
    
    
    // =========================
    // View Epi SRT or FBA FT
    // =========================
    
    void viewTF_actionPerformed(ActionEvent e) 
    {
    	    viewTF();
    }
    
    /**
     * Draws the results of the last TFCompute, so TFCompute must have run on the current record.
     * The TF panels replace whatever was in the centre.
     */
    public void viewTF() {  // separate function so that it can be called externally
	    
			String phz12 = "";
	    
			DecimalFormat df0 = new DecimalFormat();
			df0.setMinimumFractionDigits(5);
			df0.setMaximumFractionDigits(5);
			df0.setGroupingUsed(false);
    
			if (numberChanDisplayed < 1) return;
    
			contentPane.remove(textPanel0); 
			contentPane.remove(graphicPanel1);
			contentPane.add(graphicPanel2, BorderLayout.CENTER);
    
			double[] dd = new double[tfPoints];
			double[] ddRef = new double[tfPoints];
			statusBar.setForeground(colors[0]);
    
			// The status bar turns red as soon as one analysed channel fails either test. With six
			// or more channels the font shrinks to 12 so the longer verdict fits.
			for (int i = 0; i < chanCount; i++) {
				if ( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) { 
					if ( (!gainDBPass[i]) || (!phaseDBPass[i]) ) {
						statusBar.setForeground(colors[5]);
				
						if (chanCount >= 6) {
							Font fm = new Font("Dialog", Font.BOLD, 12);
							statusBar.setFont(fm);
						}
						break;
					}
					else statusBar.setForeground(colors[0]);
				}
			}
    
			// For example, channels 2 and 5 failing gain only give "Test Outside Limits: Gain Ch
			// 2 5" and "Phase Within Limits". Phase-only failure on channel 3 gives "Gain Within
			// Limits" and " Phase Ch  3 Outside Limits".
			rlegend[0] = instType + " " +serialNumber;
			rlegend[1] = "";
			rlegend[2] = "";
			rlegend[3] = "";
    
			for (int i = 0; i < chanCount; i++) {
				if ( (sensorArray[i] == 2) || (sensorArray[i] == 3)) {
					if (!gainDBPass[i]) rlegend[1] = rlegend[1] + " " + (i+1);
					if (!phaseDBPass[i]) rlegend[2] = rlegend[2] + " " + (i+1);
				}
			}
    
			if (rlegend[1].equals("") && (rlegend[2].equals(""))) {
					rlegend[1] = "Gain";
					rlegend[2] = "Phase Within Limits";
			}
			else if (!rlegend[1].equals("")) {
				rlegend[1] = "Test Outside Limits: Gain Ch " + rlegend[1];
				if (rlegend[2].equals("")) rlegend[2] = "Phase Within Limits";
				else rlegend[2] = " Phase Ch " + rlegend[2];
			} 
			else {
				rlegend[1] = "Gain Within Limits";
				rlegend[2] = " Phase Ch " + rlegend[2] + " Outside Limits";	
			}
			
			String scscnx = new String("");
			int ww = 0;
			// Lists the serial of each sensor type 32 channel, for example "  (1) 01234  (2)
			// 01235".
			for (int i=0; i< chanCount; i++) {
					if ( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) { 
		  			scscnx = scscnx + "  (" + (i+1) + ") " + scsn[i];
					}
			}
			
			statusBar.setText( " "+rlegend[0]+", "+rlegend[1]+", "+rlegend[2]+"  Sensors: " +scscnx );
			
			validate();
    
			// Series slots: 0 to chanCount-1 hold reference curves (the LS fit on the phase
			// panel), chanCount to 2·chanCount-1 hold measured curves, and the last two hold upper
			// and lower limits. The phase panel has no limit slots.
			int n1 = 2*chanCount+2;
			int n2 = 2*chanCount;
    
			TFGainArea1.numberOfSeries(n1);
			TFGainArea2.numberOfSeries(n1);
			TFPhaseArea1.numberOfSeries(n1);
			TFPhaseArea2.numberOfSeries(n2);
    
			TFGainArea1.setAlternate(true);
			TFGainArea2.setAlternate(true);
			TFPhaseArea1.setAlternate(true);
			TFPhaseArea2.setAlternate(true);
    
			for (int j=0; j<tfPoints; j++)
					dd[j]= tfFreq[j];
			// One frequency DataSet is shared as the x-axis of every series.
			DataSet freq = new DataSet(dd);
			gain1 = freq;
			
	    for (int i = 0; i < n1; i++) {
					TFGainArea1.setFrequencyDataSet( i, freq );
					TFGainArea2.setFrequencyDataSet( i, freq );
					TFPhaseArea1.setFrequencyDataSet( i, freq );
	    }

			for (int i = 0; i < n2; i++) 
					TFPhaseArea2.setFrequencyDataSet( i, freq );
    
			DataSet db12 = null;
			DataSet zzz = null;
			Color tmpgc1 = null;
			Color tmpph1 = null;
    
			for (int kk = 0; kk < chanCount; kk++) {
				if ( (sensorArray[kk] == 2) || (sensorArray[kk] == 3) ) { 
					if (!gainDBPass[kk]) tmpgc1 = colors[5];	// red
					else tmpgc1 = colors[0];			// blue
			
					if (!phaseDBPass[kk]) tmpph1 = colors[5];
					else tmpph1 = colors[0]; 

					// The reference slots are filled from the reference arrays, which stay zero
					// until a file is loaded. They are drawn white on the white background, so
					// they stay hidden until viewTFR recolours them.
					for (int j=0; j<tfPoints; j++) 	ddRef[j] = gainDBRef[kk][j];
						db12 = new DataSet(ddRef);
						TFGainArea1.setAlternateDataSet( kk, db12 );
						TFGainArea1.setDataSet( kk, db12 );
						TFGainArea1.setDataColor( kk, colors[1] );
			
						TFGainArea2.setAlternateDataSet( kk, db12 );
						TFGainArea2.setDataSet( kk, db12 );
						TFGainArea2.setDataColor( kk, colors[1] );
			
						for (int j=0; j<tfPoints; j++) 	
								ddRef[j] = phaseDBErrRef[kk][j];
					
							db12 = new DataSet(ddRef);
							TFPhaseArea1.setAlternateDataSet( kk, db12 );
							TFPhaseArea1.setDataSet( kk, db12 );
							TFPhaseArea1.setDataColor( kk, colors[1] );
		
							// Measured gain and phase error are red or blue by pass flag and twice
							// as thick.
							for (int j=0; j<tfPoints; j++) 	ddRef[j] = gainDB[kk][j];
							db12 = new DataSet(ddRef);
							TFGainArea1.setAlternateDataSet( kk+chanCount, db12 ); 
							TFGainArea1.setDataSet( kk+chanCount, db12 );
							TFGainArea1.setDataColor( kk+chanCount, tmpgc1 );
							TFGainArea1.setLineThickness( kk+chanCount, 2 );
				
							TFGainArea2.setAlternateDataSet( kk+chanCount, db12 ); 
							TFGainArea2.setDataSet( kk+chanCount, db12 );
							TFGainArea2.setDataColor( kk+chanCount, tmpgc1 );
							TFGainArea2.setLineThickness( kk+chanCount, 2 );
				
							for (int j=0; j<tfPoints; j++) 	ddRef[j] = phaseDBErr[kk][j];
							db12 = new DataSet(ddRef);
							TFPhaseArea1.setAlternateDataSet(kk+chanCount, db12 ); 		//// Alternate
							TFPhaseArea1.setDataSet( kk+chanCount, db12 );
							TFPhaseArea1.setDataColor( kk+chanCount, tmpph1 );
							TFPhaseArea1.setLineThickness( kk+chanCount, 2 );
				
							for (int j=0; j<tfPoints; j++) 	ddRef[j] = phaseDB[kk][j];
							db12 = new DataSet(ddRef);
							TFPhaseArea2.setAlternateDataSet( kk+chanCount, db12 ); 	//// Alternate
							TFPhaseArea2.setDataSet( kk+chanCount, db12 );
							TFPhaseArea2.setDataColor( kk+chanCount, tmpph1 );
							TFPhaseArea2.setLineThickness( kk+chanCount, 2 );
				
							// The LS phase fit goes into reference slot kk of the phase panel,
							// hidden in white. displayCurrentChannel_TF shows it in green for the
							// selected channel.
							for (int j=0; j<tfPoints; j++) 	ddRef[j] = phase_theoDB_LS[kk][j];
							db12 = new DataSet(ddRef);
							TFPhaseArea2.setAlternateDataSet( kk, db12 );
							TFPhaseArea2.setDataSet( kk, db12 );
							TFPhaseArea2.setDataColor( kk,colors[1] );
							TFPhaseArea2.setLineThickness( kk, 1 );
				}
			}

  	  // display the theoretical TF
			for (int kk=0; kk<2; kk++){	
				// Rows 1 and 2 are the upper and lower limits, drawn green in the last two slots
				// of the gain and phase error panels.
				for (int j=0; j<tfPoints; j++) 	ddRef[j] = gain_theoDB[kk+1][j];
					db12 = new DataSet(ddRef);
					TFGainArea1.setAlternateDataSet( kk+2*chanCount, db12 );
					TFGainArea1.setDataSet( kk+2*chanCount, db12 );
					TFGainArea1.setDataColor(kk+2*chanCount, colors[4] );
					TFGainArea1.setLineThickness( kk+2*chanCount, 2 );
	    
					TFGainArea2.setAlternateDataSet( kk+2*chanCount, db12 );
					TFGainArea2.setDataSet( kk+2*chanCount, db12 );
					TFGainArea2.setDataColor(kk+2*chanCount, colors[4]);
					TFGainArea2.setLineThickness( kk+2*chanCount, 2 );
    
					for (int j=0; j<tfPoints; j++) 	ddRef[j] = phase_theoDBErr[kk+1][j];
						db12 = new DataSet(ddRef);
						TFPhaseArea1.setAlternateDataSet( kk+2*chanCount, db12 );
						TFPhaseArea1.setDataSet( kk+2*chanCount, db12 );
						TFPhaseArea1.setDataColor( kk+2*chanCount, colors[4] );
						TFPhaseArea1.setLineThickness( kk+2*chanCount, 2 );
	    }

	    // Arguments are left, top, right, bottom, as in viewDataTF. Gain is split into two views,
	    // the first ending four units and the second starting two units below NtfFreq100. The
	    // phase error view runs to NtfFreq120 with ±12.
	    TFGainArea1.setLinearDataLimits(0.0, 3.0, NtfFreq100-4, -10.0);	
       	TFGainArea2.setLinearDataLimits(NtfFreq100-2, 3.0, tfFreq200, -10.0);
     	TFPhaseArea1.setLinearDataLimits(0.0, 12.0, NtfFreq120, -12.0);	

			double maxd12 = 0.0;
			double maxd34 = 0.0;
			double min_d12 = 0.0;
			double min_d34 = 0.0;

			// The phase panel's y-range covers the LS fits and measured phases of analysed
			// channels. Both bounds start at 0, so top is at least 5 and bottom at most -5. A max
			// of 40 and min of -20 give top 45 and bottom -17.
			for (int i = 0; i < chanCount; i++) {
				if ( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
					if (TFPhaseArea2.alternateDataSet( 0, i ).maxPeak() > maxd12 ) 
					      maxd12 = TFPhaseArea2.alternateDataSet( 0, i ).maxPeak();
				
					if (TFPhaseArea2.alternateDataSet( 0, i ).minPeak() < min_d12 ) 
					      min_d12 = TFPhaseArea2.alternateDataSet( 0, i ).minPeak();
				
					if (TFPhaseArea2.alternateDataSet( 0, i+chanCount ).maxPeak() > maxd12 ) 
					      maxd12 = TFPhaseArea2.alternateDataSet( 0, i+chanCount ).maxPeak();
				
					if (TFPhaseArea2.alternateDataSet( 0, i+chanCount ).minPeak() < min_d12 ) 
					      min_d12 = TFPhaseArea2.alternateDataSet( 0, i+chanCount ).minPeak();
			    }
			}
	
			top = maxd12+5.0;
			bottom = -5.0+0.6*min_d12;
			TFPhaseArea2.setLinearDataLimits(0.0, top, NtfFreq120, bottom);
			
			jMenuViewDataCursor.setEnabled(false);
			jMenuViewDataDac.setEnabled(false);
			// Reference save and load become available only once TF results are shown. Data cursor
			// and DAC controls apply to the data view, so they are switched off.
			jMenuFileSaveTFReference.setEnabled(true);
			jMenuFileLoadTFReference.setEnabled(true);
			viewDataCursorButton.setEnabled(false);
			viewDataDacButton.setEnabled(false);
			fileSaveTFReferenceButton.setEnabled(true);
			fileLoadTFReferenceButton.setEnabled(true);

		    TFGainArea1.requestFocus();
			// Key callbacks are set on all four panels each time they are redrawn, and focus goes
			// to the first gain panel.
			TFGainArea1.setKeyPressCallback(new KeyPressCallback(TFGainArea1, SensorAnalystFrame.this, nonGUI));
		    TFGainArea2.setKeyPressCallback(new KeyPressCallback(TFGainArea2, SensorAnalystFrame.this, nonGUI));
		    TFPhaseArea1.setKeyPressCallback(new KeyPressCallback(TFPhaseArea1, SensorAnalystFrame.this, nonGUI));
		    TFPhaseArea2.setKeyPressCallback(new KeyPressCallback(TFPhaseArea2, SensorAnalystFrame.this, nonGUI));
			
			graphicPanel2.repaint();		//// not repaint DataGraphicArea
			jPanel2.repaint();

			// Clears any floating message, such as the batch SRT failure note.
			GUI.floater(null);
    }
 

    // =========================
    // File | Save action performed
    // =========================
    
    void fileSaveReport_actionPerformed(ActionEvent e) 
    {
       	// Cancelling here is reported as an error, unlike the open dialog.
       	JFileChooser fc = new JFileChooser(".");
    
       	fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
       	fc.setDialogTitle("Save Transfer Function to a file");	
       	fc.setFileFilter(new ExtFileFilter(".txt"));
       	if (_defaultDir != null) fc.setCurrentDirectory(new File(_defaultDir));
	
       	int returnVal = fc.showSaveDialog(this);
       	if (returnVal != JFileChooser.APPROVE_OPTION) {
	    	GUI.error("** Can't open output file! **");
	    	return;
       	}
	
       	String s1 =  fc.getSelectedFile().getPath();
       	_defaultDir = "" + fc.getCurrentDirectory();
	
	if ( !s1.toLowerCase().endsWith(".txt") ) s1 = s1 + ".txt";		
	
	// An existing file is overwritten only after a yes answer, and a no ends the save.
	if ((new File(s1)).isFile()) {              
            if (!GUI.getYesNo(s1+" exists on destination: Overwrite?", "Overwrite?")) return;
        }
          	    

		try {
	    	    BufferedWriter bw = new BufferedWriter( new FileWriter(s1));
	
		    // Change format
		    DecimalFormat tdf = new DecimalFormat();
		    tdf.setMinimumFractionDigits(1);
		    tdf.setMaximumFractionDigits(1);
		    tdf.setGroupingUsed(false);
		    
		    DecimalFormat tdf1 = new DecimalFormat();
		    tdf1.setMinimumFractionDigits(2);
		    tdf1.setMaximumFractionDigits(2);
		    tdf1.setGroupingUsed(false);

		    DecimalFormat tdf2 = new DecimalFormat();
		    tdf2.setMinimumFractionDigits(4);
		    tdf2.setMaximumFractionDigits(4);
		    tdf2.setGroupingUsed(false);
		    
		    DecimalFormat df = new DecimalFormat();
		    df.setMinimumFractionDigits(5);
		    df.setMaximumFractionDigits(5);
		    df.setGroupingUsed(false);    	    	
		    
		    bw.write( "Acme Sensor Analyst - v 2.3  " + Misc.EOL );
		    
		    if (EpiSensorYes) {
				String s0 = "";
				String s7 = "";
				String s8 = "";
				String s9 = "";
				String aa = "";
				String chGainPassFalse = "";
				String chPhasePassFalse = "";
				// The header verdict is "Outside Limits" when any analysed channel fails gain or
				// phase. It then adds station ID, serial number, channel count and TF point count.
				aa = instType + " Sensor Test Within Limits";
				for (int i=0; i< chanCount; i++) {
	   				// Any analysed channel failing either test marks the whole report header as
	   				// outside limits. Channels not coded 2 or 3 are not judged.
	   				if ( ((sensorArray[i] == 2) || (sensorArray[i] == 3)) && ((!gainDBPass[i]) || (!phaseDBPass[i])) ) {
	    					aa = instType + " Sensor Test Outside Limits";
	    					break;
					}				
				}
				aa = aa + ", Station ID: "  + stationID + ", SerialNumber: " + serialNumber + ", NoChannel: " + chanCount + ", TFPoints: " + tfPoints;
				bw.write(aa + Misc.EOL);

				// Failing channels are listed 1-based with a trailing space, for example "2 5 ",
				// and the line is left out when none fail.
				for (int j=0; j<chanCount; j++) {
	    			if ( ((sensorArray[j] == 2) || (sensorArray[j] == 3)) && !gainDBPass[j] ) {
						chGainPassFalse = chGainPassFalse + (j+1);
						chGainPassFalse = chGainPassFalse + " ";        	
					}	
				}
				if (!chGainPassFalse.equals("")) {
					aa = " Gain Test Outside Limits, Channels: " + chGainPassFalse;
					bw.write(aa + Misc.EOL);				
				}
				
				for (int j=0; j<chanCount; j++) {
	    				if ( ((sensorArray[j] == 2) || (sensorArray[j] == 3)) && !phaseDBPass[j] ) {
						chPhasePassFalse = chPhasePassFalse + (j+1);
						chPhasePassFalse = chPhasePassFalse + " ";        	
					}	
				}
				if (!chPhasePassFalse.equals("")) {
					aa = " Phase Test Outside Limits, Channels: " + chPhasePassFalse;
					bw.write(aa + Misc.EOL);				
				}
		      
				double gainC = 0.0;
				for (int j=0; j<chanCount; j++) {
					String gf;
					channelIndexDisplay = j+1;
					// Delta is the gain shortfall in percent: gainFactor0 0.98 gives 2.0%, and
					// 1.03 gives -3.0%. All channels are written, so unanalysed ones show 1.25
					// twice and 0.0%.
					gainC = 100.0*(1.0-gainFactor0[j]);
					double sC = sensitivity[j];
					double sxC = sensitivityComputed[j];
					gf = " Channel[" + channelIndexDisplay + "] Sensitivity: Computed= "+tdf2.format(sxC)+" instType= "+tdf2.format(sC)+" delta= " + tdf.format(gainC) + "%"; 
					bw.write(gf + Misc.EOL);				
				}
	    
				s7 = " F(100Hz)";
				s8 = " ";
	    
				for (int i = 0; i < chanCount; i++) {
					channelIndexDisplay = i+1;
					s7 = s7 + " GainDB" + channelIndexDisplay;
					s8 = s8 + "  Phase" + channelIndexDisplay;
				}
			
				bw.write(s7+s8 + Misc.EOL);
			
				for (int j = 0; j < tfPoints; j++) {
					// The first column is frequency divided by 100, so 50 Hz prints as 0.50000.
					// Each row then holds every channel's gain, followed by every channel's phase.
					s7 = " "+df.format(tfFreq[j]/tfFreq100);
					s8 = " ";

					for (int i = 0; i < chanCount; i++) {
						s7 = s7 + " " + df.format(gainDB[i][j]);
						s8 = s8 + " " + df.format(phaseDB[i][j]);    	        		    
					}
		
					bw.write(s7+s8 + Misc.EOL);
    	        	}

				// for diagnostic purpose; nothing here computes gainPSD and phasePSD, so the
				// section is written only once they are set
				if (debugYes && EpiSensorYes && gainPSD != null && phasePSD != null) {
					bw.write(" ************************************************************" + Misc.EOL);
					bw.write(" *** The following information are for debug purpose only ***" + Misc.EOL);
					bw.write(" ************************************************************" + Misc.EOL);

					s7 = " F(100Hz)";
					s8 = " ";
					String s9x = " ";
	    
					for (int i = 0; i < chanCount; i++) {
						channelIndexDisplay = i+1;
						s7 = s7 + " GainD" + channelIndexDisplay;
						s8 = s8 + " PhaseD" + channelIndexDisplay;
					}			
					bw.write(s7+s8+ Misc.EOL);
			
					for (int j = 0; j < tfPoints; j++) {
						s7 = " "+df.format(tfFreq[j]/tfFreq100);
						s8 = " ";

						for (int i = 0; i < chanCount; i++) {
							s7 = s7 + " " + df.format(gainPSD[i][j]);
							s8 = s8 + " " + df.format(phasePSD[i][j]);    	        		    
						}
					
						bw.write(s7+s8 + Misc.EOL);
					}
				}		
		    }
		    else {
				// FT report: one line per channel. NF and Damping hold 0.00 for channels above 0
				// that are not coded 1.
				bw.write( instType + " " +serialNumber+Misc.EOL );
				bw.write( " Computed Results:"+Misc.EOL);

				for (int i = 0; i < chanCount; i++) {
					channelIndexDisplay = i+1;
					bw.write(" Channel[" + channelIndexDisplay + "], Natural Frequency= " + tdf1.format(NF[i]) + ", Damping= " + tdf1.format(Damping[i]) + Misc.EOL );
				}
			}
		    bw.close();
		    
		} catch(IOException ioe) {
		    GUI.error("Unable to write output file: "+s1+" - "+ioe);
		}
		
		// for diagnostic purpose
		if (debugYes && EpiSensorYes) {

			// The debug dump goes to instType_serial.asc in the working directory. Declining to
			// overwrite it returns without writing.
			String oFileEPI = instType + "_" +serialNumber+".asc";
			if ((new File(oFileEPI)).isFile()) {              
            	if (!GUI.getYesNo(oFileEPI+" (To be used for debug purpose) exists on destination: Overwrite?", "Overwrite?")) return;
        	}

        	try {
				BufferedWriter bw1 = new BufferedWriter( new FileWriter(oFileEPI));
				String s;

				DataSet adjdata0 = (DataSet)null;

				// The mean is removed again in place on the reference and adjusted arrays before
				// writing.
				adjdata0 = new DataSet(_valuesEPIPRN);
				adjdata0.mean();
				adjdata0.meanType(DataSet.REMOVE_DC_MEAN);
				adjdata0.removeMean();		
	
				for (int ii=0; ii<scanCountAdj; ii++)  _valuesEPIPRN[ii]= adjdata0.valueAt(ii);

				for (int i = 0; i < chanCount; i++) {
					adjdata0 = new DataSet(_valuesSRTAdj[i]);
					adjdata0.mean();
					adjdata0.meanType(DataSet.REMOVE_DC_MEAN);
					adjdata0.removeMean();
					for (int ii=0; ii<scanCountAdj; ii++)  _valuesSRTAdj[i][ii]= adjdata0.valueAt(ii);
				}

				s = " ";
				for (int i = 0; i < scanCountAdj; i++) {
		    		// One row per sample: the reference value, then each channel's adjusted value,
		    		// all divided by 1000.
		    		s = " " + _valuesEPIPRN[i]/1000 + " ";
		    		for (int j = 0; j < chanCount; j++)  s = s + _valuesSRTAdj[j][i]/1000 + " ";
					bw1.write( s + Misc.EOL );
				}
				bw1.close();
			} catch (IOException ioe) {
		    	GUI.error("Unable to write output file: "+oFileEPI+" - "+ioe);
		    }			
		}	
    
    }  // end fileSaveReport_actionPerformed(ActionEvent e) 
    
    void saveTFReference_actionPerformed(ActionEvent event) 
    {
	// The default name is instType_serial.ref in the working directory. Answering no opens a
	// chooser, where cancelling shows an error.
	String s = instType + "_" +serialNumber+".ref";
	
	    if (!GUI.getYesNo("Save as "+s+"?", "Yes/No?")) {
			JFileChooser fc = new JFileChooser(".");
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setDialogTitle("Save an Reference TF file");	
			fc.setFileFilter(new ExtFileFilter(".ref"));
			if (_defaultDir != null) fc.setCurrentDirectory(new File(_defaultDir));
			int returnVal = fc.showSaveDialog(this);
			if (returnVal != JFileChooser.APPROVE_OPTION) {
				GUI.error("** Can't open TF Reference File! **");
				return;
			}
			s =  fc.getSelectedFile().getPath();
			_defaultDir = "" + fc.getCurrentDirectory();
			if ( !s.toLowerCase().endsWith(".ref") ) s = s + ".ref";
		}

		if ((new File(s)).isFile()) {              
   		    if (!GUI.getYesNo(s+" exists on destination: Overwrite?", "Overwrite?")) return;
   		}

	try {
			ConfigFile refTF = new ConfigFile(s);

			// With deferred write, every setValue is collected and written once by write().
			refTF.setDeferredWrite(true);
		
			refTF.setValue("NoChannel", ""+chanCount);
			refTF.setValue("TFPoints", ""+tfPoints);

	    	String aa = "";

			for (int i=0; i<chanCount; i++) {
				for (int j=0; j<tfPoints; j++) {				
	    			// Keys take the form Name.channel.bin, for example "Gain.2.15". All chanCount
	    			// channels are written, so unanalysed ones store zeros.
	    			refTF.setValue("Gain"+"."+i+"."+j, ""+gainDB[i][j]);
	    			refTF.setValue("Phase"+"."+i+"."+j, ""+phaseDB[i][j]);
	    			refTF.setValue("PhaseErr"+"."+i+"."+j, ""+phaseDBErr[i][j]);
				}
	    	}
	    	refTF.write();
	} catch (IOException ioe) {
	    GUI.error("Unable to save TF Reference File: "+s+" - "+ioe);
	}
    }
    
    /**
     * In batch mode the given file is used directly. A read failure returns quietly with the
     * reference arrays unchanged. NoChannel and TFPoints bound the read to the arrays TFCompute
     * allocated, and never replace chanCount and tfPoints. Missing keys read as 0.0. This does
     * not set loadTFRef; viewTFR does.
     */
    public void loadTFR(File file){	
			ConfigFile refTF;
	    // The same default-name prompt as in saving. In batch mode the given file is used
	    // directly.
	    String s = instType + "_" +serialNumber+".ref";

	    if (! nonGUI ) {
		if (!GUI.getYesNo("Load "+s+"?", "Yes/No?")) {
			JFileChooser fc = new JFileChooser(".");
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setDialogTitle("Load an Reference TF file");	
			fc.setFileFilter(new ExtFileFilter(".ref"));
			if (_defaultDir != null) fc.setCurrentDirectory(new File(_defaultDir));
			int returnVal = fc.showOpenDialog(this);
			if (returnVal != JFileChooser.APPROVE_OPTION) {
	    			GUI.error("** Can't open TF Reference File! **");
	    			return;
			}
			s =  fc.getSelectedFile().getPath();
			_defaultDir = "" + fc.getCurrentDirectory();
			if ( !s.toLowerCase().endsWith(".ref") ) s = s + ".ref";
		}
        }else{
            s=file.getPath();
        }

	    refTF = new ConfigFile(s);
		    
	    try {
		refTF.read();
	    } catch (IOException ioe) {
		return;
	    }
	
	    // Only the channels and points that both the file and the loaded record hold are read; the
	    // record's counts stay.
	    int refChanCount = Math.min(chanCount, refTF.getInt("NoChannel", 0));
	    int refTfPoints = Math.min(tfPoints, refTF.getInt("TFPoints", 0));
		    
	    String saa = "";
	    
	    // For example, a file with NoChannel 3 loaded against a 6-channel record fills rows 0 to
	    // 2. Rows 3 to 5 keep their previous values.
	    for (int i=0; i<refChanCount; i++) {
			for (int j=0; j<refTfPoints; j++) {
	    			String aax = "Gain" + "." + i + "." + j;
	        	gainDBRef[i][j] = refTF.getDouble(aax, 0.0);
	    
	    			aax = "Phase" + "." + i + "." + j;
	        	phaseDBRef[i][j] = refTF.getDouble(aax, 0.0);
	        	
	    			aax = "PhaseErr" + "." + i + "." + j;
	        	phaseDBErrRef[i][j] = refTF.getDouble(aax, 0.0);
	        	
			}
	    	}
    }

    
    void loadTFReference_actionPerformed(ActionEvent event) 
    {
	// The interactive copy of loadTFR's reading. It only reads the file; drawing and setting
	// loadTFRef are left to viewTFR.
	String s = instType + "_" +serialNumber+".ref";
	ConfigFile refTF;
	    
	if (!GUI.getYesNo("Load "+s+"?", "Yes/No?")) {
	    JFileChooser fc = new JFileChooser(".");
	    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    fc.setDialogTitle("Load an Reference TF file");	
	    fc.setFileFilter(new ExtFileFilter(".ref"));
	    if (_defaultDir != null) fc.setCurrentDirectory(new File(_defaultDir));
	    int returnVal = fc.showOpenDialog(this);
	    if (returnVal != JFileChooser.APPROVE_OPTION) {
	    	GUI.error("** Can't open TF Reference File! **");
	    	return;
	    }
	    s =  fc.getSelectedFile().getPath();
	    _defaultDir = "" + fc.getCurrentDirectory();
	    if ( !s.toLowerCase().endsWith(".ref") ) s = s + ".ref";
	}

	refTF = new ConfigFile(s);
		    
	try {
			refTF.read();
	} catch (IOException ioe) {
			return;
	}
	
	    // A file without NoChannel or TFPoints reads as 0, so nothing is loaded.
	    int refChanCount = Math.min(chanCount, refTF.getInt("NoChannel", 0));
	    int refTfPoints = Math.min(tfPoints, refTF.getInt("TFPoints", 0));
		    
	    String saa = "";
	    
	    for (int i=0; i<refChanCount; i++) {
			for (int j=0; j<refTfPoints; j++) {
	    			String aax = "Gain" + "." + i + "." + j;
	        	gainDBRef[i][j] = refTF.getDouble(aax, 0.0);
	    
	    			aax = "Phase" + "." + i + "." + j;
	        	phaseDBRef[i][j] = refTF.getDouble(aax, 0.0);
	        	
	    			aax = "PhaseErr" + "." + i + "." + j;
	        	phaseDBErrRef[i][j] = refTF.getDouble(aax, 0.0);
	        	
			}
	    	}
    }
    
    /**
     * Draws the loaded reference over the TF panels, dashed and in the measured curve's pass
     * colour, in slots 0 to chanCount-1. The plain phase panel is left alone.
     */
    public void viewTFR() {
    DataSet freq = null;		// not used
    DataSet db12 = null;
    DataSet zzz = null;
    
    double[] dd = new double[tfPoints];
	    
	Color tmpgc = null ;
    Color tmpph = null ;
	    
	for (int i = 0; i < chanCount; i++) {
	    	
   	    // Unanalysed channels keep the false default in the pass arrays, so their reference curves
   	    // take colors[5].
   	    if (!gainDBPass[i]) tmpgc = colors[5];	// red
   	    else tmpgc = colors[0];					// blue
			    
   	    if (!phaseDBPass[i]) tmpph = colors[5];
   	    else tmpph = colors[0]; 
		
   	    for (int j=0; j<tfPoints; j++) {	dd[j] = gainDBRef[i][j];
   	    }
   	    db12 = new DataSet(dd);
   	    TFGainArea1.setDataSet( i, db12 );
   	    TFGainArea1.setAlternateDataSet( i, db12 );
   	    TFGainArea1.setDataColor( i, tmpgc );
   	    TFGainArea1.setLineDashing( i, 5 );		//// line style
   	    TFGainArea1.setLineThickness( i, 2 );		//// Width
			    
	    TFGainArea2.setDataSet( i, db12 );
	    TFGainArea2.setAlternateDataSet( i, db12 );
	    TFGainArea2.setDataColor( i, tmpgc );
   	    TFGainArea2.setLineDashing( i, 5 );		//// line style
   	    TFGainArea2.setLineThickness( i, 2 );		//// Width	    

   		for (int j=0; j<tfPoints; j++) {	dd[j] = phaseDBErrRef[i][j];
   		}
   		db12 = new DataSet(dd);
    	TFPhaseArea1.setDataSet( i, db12 );
    	TFPhaseArea1.setAlternateDataSet( i, db12 );
    	TFPhaseArea1.setDataColor( i, tmpph );
   	    TFPhaseArea1.setLineDashing( i, 5 );		//// line style
   	    TFPhaseArea1.setLineThickness( i, 2 );		//// Width
		}
		    
		TFGainArea1.requestFocus();
       	TFGainArea1.setKeyPressCallback(new KeyPressCallback(TFGainArea1, SensorAnalystFrame.this, nonGUI));
	    TFGainArea2.setKeyPressCallback(new KeyPressCallback(TFGainArea2, SensorAnalystFrame.this, nonGUI));
	    TFPhaseArea1.setKeyPressCallback(new KeyPressCallback(TFPhaseArea1, SensorAnalystFrame.this, nonGUI));
	    TFPhaseArea2.setKeyPressCallback(new KeyPressCallback(TFPhaseArea2, SensorAnalystFrame.this, nonGUI));
	    jMenuViewTFRefRemove.setEnabled(true);
		graphicPanel2.repaint();		//// not repaint DataGraphicArea
			    
		// allButton and displayCurrentChannel_TF read these flags to decide whether the reference
		// stays drawn.
		loadTFRef = true;
		viewTFRefRemove = false; 
    }
    	       
    void viewTFReference_actionPerformed(ActionEvent event) 
    {
    	viewTFR();

    }
    
    // =========================
    // File | Print action performed
    // =========================
    
    void filePrint_actionPerformed(ActionEvent e) 
    {	
	
	Font fontl;
	
	// ============================
	// Print Job Setup
	// ============================
	
	PrintJob pj = getToolkit().getPrintJob(this, "SensorAnalyst Print Job", null);

	// getPrintJob returns null when the user cancels the print dialog, and then nothing prints.
	if( pj != null ) {
			
	    // The data view prints only DataArea with the frame title. Otherwise, when the record has
	    // sensor type 32 channels, the four TF panels print with the verdict legend. For an
	    // FT-only record outside the data view, nothing prints.
	    if (dataView) {	
				String aa= frameTitle;
			
				graphicPanel1.printJobSetup(pj);
				graphicPanel1.printGraphic(DataArea);
		
				// set up legend
				fontl = new Font("Dialog",Font.PLAIN,10);
				graphicPanel1.printLegend(fontl, Color.black, aa, false );		
		
				graphicPanel1.printJobCompleted(pj);
	    }
	    else if (EpiSensorYes) {	
				graphicPanel2.printJobSetup(pj);
		
				graphicPanel2.printGraphic(TFGainArea1);
				graphicPanel2.printGraphic(TFGainArea2);
				graphicPanel2.printGraphic(TFPhaseArea1);
				graphicPanel2.printGraphic(TFPhaseArea2);
		
				// set up legend
				String aa="";
				aa=frameTitle + "    " + rlegend[1] + ", " + rlegend[2]+ "  " + rlegend[3];
				fontl = new Font("Dialog",Font.PLAIN, 7);
				graphicPanel2.printLegend( fontl, Color.black, aa, false );		
		
				graphicPanel2.printJobCompleted(pj);
	    }

	}    			
    }
    
    
    // ============================
    // Grid lines
    // ============================
    
    void viewGrid_actionPerformed(boolean fromMenu, ActionEvent e) 
    {
	// A menu call flips the toggle first, so the button's state stays the single source of truth
	// for both routes.
	if (fromMenu) {
	    viewGridButton.setSelected(!viewGridButton.isSelected());
	}
	
	gridMode = viewGridButton.isSelected();
    
        // The grid choice is saved to preferences, although loadFile sets the display back to off
        // on the next load.
        _cfg.setValue("GRID", gridMode + "");

	DataArea.setGridMode( gridMode );
    
	// Auto update TF graphic area
	TFGainArea1.setGridMode( gridMode );	
	TFGainArea2.setGridMode( gridMode );
	TFPhaseArea1.setGridMode( gridMode );
	TFPhaseArea2.setGridMode( gridMode );
    		
    	DataArea.repaint();
    	// Focus and key callbacks are set on the TF panels again after the grid redraw.
    	TFGainArea1.requestFocus();
	TFGainArea1.setKeyPressCallback(new KeyPressCallback(TFGainArea1, SensorAnalystFrame.this, nonGUI));
	TFGainArea2.setKeyPressCallback(new KeyPressCallback(TFGainArea2, SensorAnalystFrame.this, nonGUI));
	TFPhaseArea1.setKeyPressCallback(new KeyPressCallback(TFPhaseArea1, SensorAnalystFrame.this, nonGUI));
	TFPhaseArea2.setKeyPressCallback(new KeyPressCallback(TFPhaseArea2, SensorAnalystFrame.this, nonGUI));
	graphicPanel2.repaint();		//// not repaint DataGraphicArea
    }
    
    
    // ============================
    // Data Cursor 
    // ============================
    
    void viewDataCursor_actionPerformed(boolean fromMenu, ActionEvent e) 
    {
	if (fromMenu) {
	    viewDataCursorButton.setSelected(!viewDataCursorButton.isSelected());
	}
	
	// Selected means mouse editing on DataArea, and deselected returns it to zoom mode.
	mouseedit = viewDataCursorButton.isSelected();

	if (mouseedit) {
	    DataArea.setMouseEdit(true);
	}	
	else {
	    DataArea.setZoom(true);
	}
	DataArea.repaint();
    }
    
    // ============================
    // View Data Dac 
    // ============================
    
    void viewDataDac_actionPerformed(boolean fromMenu, ActionEvent e) 
    {
	if (fromMenu) {
	    viewDataDacButton.setSelected(!viewDataDacButton.isSelected());
	}
	
	// The toggle state is passed to DataArea only. The TF panels keep the DAC mode loadFile set.
	dacMode = viewDataDacButton.isSelected();
	
	DataArea.setDacMode( dacMode );
		
    DataArea.requestFocus();
	DataArea.setKeyPressCallback(new KeyPressCallback(DataArea, SensorAnalystFrame.this, nonGUI));
    DataArea.repaint();		
    }
    
    // ============================
    // View Data/TF 
    // ============================ 

    void viewDataTF_actionPerformed(boolean fromMenu, ActionEvent e)  
    {
	if (fromMenu) {
	    viewDataTFButton.setSelected(!viewDataTFButton.isSelected());
	}
	
	// The toggle state decides which view goes into the centre, whether the call came from the
	// menu or the button.
	dataView = viewDataTFButton.isSelected();
	
	if (dataView) {
		// For a record with sensor type 32 channels, the TF panel leaves and the reference
		// controls are switched off. Otherwise the FT text panel is removed.
		if (EpiSensorYes) { 
			contentPane.remove(graphicPanel2);
			jMenuFileSaveTFReference.setEnabled(false);
			jMenuFileLoadTFReference.setEnabled(false);
			fileSaveTFReferenceButton.setEnabled(false);
			fileLoadTFReferenceButton.setEnabled(false);
	    	}
		
    	else contentPane.remove(textPanel0);
		
    	contentPane.add(graphicPanel1, BorderLayout.CENTER);
		
		jMenuFilePrint.setEnabled(true);
		filePrintButton.setEnabled(true);
		jMenuViewDataCursor.setEnabled(true);
		jMenuViewDataDac.setEnabled(true);
		
		viewDataCursorButton.setEnabled(true);
		viewDataDacButton.setEnabled(true);
    		
    		// DataArea gets the sample rate for its time axis.
    		DataArea.setSps(sampleRate);
    		
		// setup General View
		left = 0.0;
		// The x-range ends at scanCountAdj, the aligned length.
		right = scanCountAdj;
		DataSet mx = new DataSet( values[0] );
		top = mx.maxPeak();
		bottom = mx.minPeak();
    		
		// The y-range covers the peaks of every channel's raw data. For example, peaks of 2.1/-1.7
		// and 3.0/-0.5 give top 3.0 and bottom -1.7.
		for (int i = 1; i < chanCount; i++) {
    			DataSet mx1 = new DataSet( values[i] );
    			if (top < mx1.maxPeak()) top = mx1.maxPeak();
    			if (bottom > mx1.minPeak()) bottom = mx1.minPeak();
		}
    		
		DataArea.setLinearDataLimits(left, top, right, bottom);
    	// One series at a time: displayCurrentChannel puts the selected channel in slot 0.
    	DataArea.numberOfSeries(1);
    	
  	    DataArea.requestFocus();
	    DataArea.setKeyPressCallback(new KeyPressCallback(DataArea, SensorAnalystFrame.this, nonGUI));
		
		// Display the current channel
		displayCurrentChannel();		
		
		validate();
    	}
	else {
    	    	// Leaving the data view restores the TF panels and reference controls, or the FT
    	    	// text with printing turned off.
    	    	contentPane.remove(graphicPanel1);
		
		if (EpiSensorYes) {
			contentPane.add(graphicPanel2, BorderLayout.CENTER);
			jMenuFileLoadTFReference.setEnabled(true);
			jMenuFileSaveTFReference.setEnabled(true);
			fileSaveTFReferenceButton.setEnabled(true);
			fileLoadTFReferenceButton.setEnabled(true);
		}
		else {
			contentPane.add(textPanel0, BorderLayout.CENTER);
			jMenuFilePrint.setEnabled(false);
			filePrintButton.setEnabled(false);
		}
    		
		jMenuViewDataCursor.setEnabled(false);
		jMenuViewDataDac.setEnabled(false);
		
		viewDataCursorButton.setEnabled(false);
		viewDataDacButton.setEnabled(false);
		
		validate();

		if (EpiSensorYes) {
	    	TFGainArea1.requestFocus();
			TFGainArea1.setKeyPressCallback(new KeyPressCallback(TFGainArea1, SensorAnalystFrame.this, nonGUI));
	    	TFGainArea2.setKeyPressCallback(new KeyPressCallback(TFGainArea2, SensorAnalystFrame.this, nonGUI));
	    	TFPhaseArea1.setKeyPressCallback(new KeyPressCallback(TFPhaseArea1, SensorAnalystFrame.this, nonGUI));
	    	TFPhaseArea2.setKeyPressCallback(new KeyPressCallback(TFPhaseArea2, SensorAnalystFrame.this, nonGUI));
		
			graphicPanel2.repaint();		//// not repaint DataGraphicArea
		}
		else {
    		textPanel0.repaint();
		}
	}
    }    
    
    // ============================
    // Display Current Channel 
    // ============================
    
    void displayCurrentChannel()
    {
	
	// Plots the raw, unaligned samples of channelIndex, and the legend shows its 1-based number.
	DataSet data1 = new DataSet(values[channelIndex]);
	DataArea.setDataSet( 0, data1, false);
	DataArea.setDataColor( 0, colors[0] );
	
	String[] extRlegend = new String [2];
	extRlegend[0] = instType;
	channelIndexDisplay = channelIndex + 1;
	extRlegend[1] = " Channel ... " + channelIndexDisplay;
	DataArea.setExtendedRightLegend(extRlegend);	
	DataArea.repaint();
    }
    
    public void displayCurrentTF() {
    	// Public entry so other code can refresh the current channel's TF highlight.
    	displayCurrentChannel_TF();
    }
    
    // ============================
    // Display Current Channel TF
    // ============================
    
    void displayCurrentChannel_TF()
    {
		DataSet db1 = null;
		DataSet db2 = null;
		DataSet db3 = null;
		DataSet db4 = null;
	
		DataSet zzzone = null;  // not used

		// White matches the background, so a series coloured ramp is hidden without being removed.
		Color ramp = colors[1];
		int n1 = 2*chanCount+2;
		int n2 = 2*chanCount;
		double[] dd = new double[tfPoints];

		zzzone = new DataSet(dd);

		Color tmpgc = null ;
		Color tmpph = null ;
	
		// Failing the current channel's gain or phase test turns its curve and the status bar red.
		if (!gainDBPass[channelIndex]) tmpgc = colors[5]; // red
		else tmpgc = colors[0];					// blue
				
		if (!phaseDBPass[channelIndex]) tmpph = colors[5];
		else tmpph = colors[0]; 
	
		if (!gainDBPass[channelIndex] || !phaseDBPass[channelIndex]) {
			statusBar.setForeground(colors[5]);
		}

		Color tmp27 = null;
		Color tmpsg = null;
    	// With the reference removed, every reference slot is white and hidden. Otherwise the
    	// other channels' references are light grey and the current one black.
    	if (viewTFRefRemove) {
			tmp27 = colors[1];
			tmpsg = ramp;
    	}
    	else {
			tmp27 = colors[3];
			tmpsg = colors[6];
    	}

      	if (loadTFRef) {
			for (int jj = 0; jj < chanCount; jj++) {
	    		TFGainArea1.setDataColor( jj, tmpsg );
	    		TFGainArea2.setDataColor( jj, tmpsg );
	    		TFPhaseArea1.setDataColor( jj, tmpsg );
			}
			TFGainArea1.setDataColor( channelIndex, tmp27 );
			TFGainArea2.setDataColor( channelIndex, tmp27 );
			TFPhaseArea1.setDataColor( channelIndex, tmp27 );
      	}

		// Without a shown reference, the other channels' measured curves are dimmed to thin light
		// grey and their LS fits hidden.
		if (!loadTFRef || viewTFRefRemove) {
			for (int i = 0; i < chanCount; i++) {
				TFGainArea1.setDataColor(i+chanCount, colors[6]);    
	    		TFGainArea2.setDataColor(i+chanCount, colors[6]);  
	    		TFPhaseArea1.setDataColor(i+chanCount, colors[6]);
	    		TFPhaseArea2.setDataColor(i+chanCount, colors[6]);
	    		TFGainArea1.setLineThickness( i+chanCount, 1 );
	    		TFGainArea2.setLineThickness( i+chanCount, 1 );
	    		TFPhaseArea1.setLineThickness( i+chanCount, 1 );
	    		TFPhaseArea2.setLineThickness( i+chanCount, 1 );

	    		TFPhaseArea2.setDataColor(i, ramp);
			}
		}
		else {
       	    // set plot with DBzero

			for (int i = 0; i < chanCount; i++) {
				// With a reference shown, the other channels' measured curves are hidden in white
				// and their data replaced by DBzero. Only viewTF, reached through allButton, puts
				// their curves back.
				TFGainArea1.setDataColor(i+chanCount, ramp);    
	    		TFGainArea2.setDataColor(i+chanCount, ramp);  
	    		TFPhaseArea1.setDataColor(i+chanCount, ramp);
	    		TFPhaseArea2.setDataColor(i+chanCount, ramp);
	    		TFGainArea1.setLineThickness( i+chanCount, 1 );
	    		TFGainArea2.setLineThickness( i+chanCount, 1 );
	    		TFPhaseArea1.setLineThickness( i+chanCount, 1 );
	    		TFPhaseArea2.setLineThickness( i+chanCount, 1 );

	    		TFPhaseArea2.setDataColor(i, ramp);
				for (int j = 0; j < tfPoints; j++) {
	    				dd[j]= DBzero[i][j];
				}
				db2 = new DataSet(dd);
				TFGainArea1.setAlternateDataSet( i+chanCount, db2 );
				TFGainArea2.setAlternateDataSet( i+chanCount, db2 );
				TFPhaseArea1.setAlternateDataSet( i+chanCount, db2 );
				TFPhaseArea2.setAlternateDataSet( i+chanCount, db2 );
			}

		}
		
		// The current channel's measured curves take their pass colours and extra thickness, and
		// its LS phase fit shows in green.
		TFGainArea1.setDataColor( channelIndex+chanCount, tmpgc );
		TFGainArea2.setDataColor( channelIndex+chanCount, tmpgc );
		TFPhaseArea1.setDataColor( channelIndex+chanCount, tmpph ); 
		TFPhaseArea2.setDataColor( channelIndex+chanCount, tmpph ); 

			
		TFPhaseArea2.setDataColor( channelIndex, colors[4] );  // green

		TFGainArea1.setLineThickness( channelIndex+chanCount, 2 );
		TFGainArea2.setLineThickness( channelIndex+chanCount, 2 );
		TFPhaseArea1.setLineThickness( channelIndex+chanCount, 2 );
		TFPhaseArea2.setLineThickness( channelIndex+chanCount, 3 );
		TFPhaseArea2.setLineThickness( channelIndex, 3 );
	
		for (int j=0; j<tfPoints; j++) {   // TFGainArea1 , TFGainArea2 
	    		dd[j] = gainDB[channelIndex][j];
		}
		db1 = new DataSet(dd);
		// The current channel's data is set again, because the DBzero branch may have replaced it
		// on an earlier call.
		TFGainArea1.setAlternateDataSet( channelIndex+chanCount, db1 );
		TFGainArea2.setAlternateDataSet( channelIndex+chanCount, db1 );

	
		for (int j=0; j<tfPoints; j++) { 			// Phase Error 
	    		dd[j] = phaseDBErr[channelIndex][j];
		}
		db2 = new DataSet(dd);
		TFPhaseArea1.setAlternateDataSet( channelIndex+chanCount, db2 );

		/****************************/
		
		for (int j=0; j<tfPoints; j++) { 			// Phase 
	    		dd[j] = phaseDB[channelIndex][j];
		}
		db2 = new DataSet(dd);
		TFPhaseArea2.setAlternateDataSet( channelIndex+chanCount, db2 );
	
		channelIndexDisplay = channelIndex+1;
		
		// Codes 0 and 1 are reported as not this sensor type. Otherwise the serial from scsn is
		// shown.
		if  ((sensorArray[channelIndex] == 0) || (sensorArray[channelIndex] == 1)) {
	    	rlegend[3] = "                     [Channel " + channelIndexDisplay + "  not EpiSensor]";
	    	statusBar.setText( " "+rlegend[0]+", "+rlegend[1]+", "+rlegend[2]+rlegend[3] );
		}
		else {
	    	rlegend[3] = "                     [Channel " + channelIndexDisplay + " EpiSensor #" + scsn[channelIndex] + "]";
	    	statusBar.setText( " "+rlegend[0]+", "+rlegend[1]+", "+rlegend[2]+rlegend[3] );
		}

		if (EpiSensorYes) viewMultiTF = true;
	    else viewMultiTF = false;
	    
		graphicPanel2.repaint();
    }
    
    // ============================
    // Exit action performed 
    // ============================
    
    void fileExit_actionPerformed(ActionEvent e)
    {
	// Releases the event file before the application exit hook, then ends the JVM.
	if (evt != null) {
		evt.cleanupBeforeExit();
		evt = null;
	}
	SensorAnalyst.exitApp();
	System.exit(0);
    }
    
    // ============================
    // View Sensor Header 
    // ============================
    
    void sensorHeaderButton_actionPerformed(ActionEvent e)
    {
	SensorAnalystDlg dd = new SensorAnalystDlg(this);
	Dimension dlgSize = dd.getPreferredSize();
        Dimension frmSize = this.getSize();
        Point loc = this.getLocation();
	// Centres the dialog on the frame. A frame of 800×600 at (100,50) with a 400×300 dialog places
	// it at (300,200).
	dd.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
	// Modal, so show() blocks until the header dialog closes.
	dd.setModal(true);
	dd.show();	
    }
    
    // ============================
    // up 
    // ============================
    
    void upButton_actionPerformed(ActionEvent e)
    {
    	// Stops at the last channel. With chanCount 3 and index 2, up does nothing. The TF
    	// highlight is refreshed only for records with sensor type 32 channels.
    	if (channelIndex < (chanCount-1)) {
	    channelIndex = channelIndex+1;
	    displayCurrentChannel();
	    
	    if (EpiSensorYes) displayCurrentChannel_TF();    
	}
    }
    
    // ============================
    // down 
    // ============================
    
    void downButton_actionPerformed(ActionEvent e)
    {
        // Stops at channel 0, otherwise it mirrors upButton.
        if (channelIndex > 0) {
	    channelIndex = channelIndex-1;
	    displayCurrentChannel();
	    
	    if (EpiSensorYes) displayCurrentChannel_TF();   
	}
    }
    
    // ============================
    // View ALL 
    // ============================
    
    void allButton_actionPerformed(ActionEvent e)
    {
	// Returns to the full TF view with no channel note. If a reference is loaded and not removed,
	// it is drawn again because viewTF hides it in white.
	viewDataTFButton.setSelected(false);
	rlegend[3] = "";
	viewTF_actionPerformed(e);
	
	if (loadTFRef && (!viewTFRefRemove)) viewTFReference_actionPerformed(e);
    }
    
    // Overridden so we can exit on System Close
    protected void processWindowEvent(WindowEvent e) {
	// The superclass runs first, so normal window handling happens before the exit path.
	super.processWindowEvent(e);
	// Closing the window follows the same cleanup and exit as File | Exit.
	if(e.getID() == WindowEvent.WINDOW_CLOSING) {
		if (evt != null) {
			evt.cleanupBeforeExit();
			evt = null;
		}
		SensorAnalyst.exitApp();
	    	System.exit(0);
	}
    }

    // ======================
    // about button or menu
    // ======================
    
    void about_actionPerformed(ActionEvent e) {

	// VER already carries spaces on both sides, so the text reads "v 2.3 ".
	GUI.info( "Acme Sensor Analyst - v" +VER+
			  "\n"+DATE+
			  "\nCopyright (c) " +CRYEAR+ " Acme Instruments.");

    }
    
    /**
     * Replaces the status bar text, which may hold the current test verdict.
     */
    void statusMsg(String smsg) {
        statusBar.setText(smsg);
    }
    
    void debuglog(String smsg, int numch) {
    }
}
