/*
 * Builds and runs the main Swing status window for a set of data sources and digitizers. The
 * constructor reads display and log settings from OASISGUI.cfg in the user's home directory.
 * initComponents then discovers the sources from the runtime parameters, sizes the per-source
 * arrays, opens the log files, lays out the status table, status row and log pane, builds the
 * menus and starts the status update worker. Data arrivals and OASIS broadcasts come in through
 * arrivals and broadcasts, which record arrival times and trigger state and pass each message to
 * whichever view dialogs are open. Menu items either open configuration dialogs or broadcast
 * commands, and the worker and dialogs read the shared state through the accessor methods.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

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
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import kmi.filtergen.FilterScreen;
import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.guiutil.StringTableScrollPane;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.Language;
import kmi.tools.LogFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * Main frame. Its display, log and trigger state is shared with OASISStatusUpdateWorker and the
 * view dialogs through the accessors near the end of the class.
 */
public class OASISGUI extends JFrame {
  /**
   * Static so the dialogs can reach the configuration through cfg() without holding the frame.
   * Each new OASISGUI replaces it in its constructor; the other three ConfigFile fields are set
   * only through their setters.
   */
  private static ConfigFile _cfg;
  private static ConfigFile _wfCfg;
  private static ConfigFile _wsCfg;
  private static ConfigFile _bldgCfg;

  private String _customerTitle;
  private String _customerLogo;
  private int _nDigitizers;
  private int _nSources;
  /**
   * Digitizer parameter descriptions in display order, with enabled entries ahead of disabled
   * ones. Stays null when DigParamCount is 0 or missing.
   */
  private Vector _parameters;
  /**
   * Any nonzero value makes setUpLogfiles open the system log and one log per digitizer; 0 leaves
   * both closed.
   */
  private int _logsEnabled;
  private int _logSizeInK;
  private int _logInterval;
  private int _logRows;
  private String _logDirectory;
  private LogFile _systemLog;
  private LogFile[] _digitizerLogs;
  /**
   * One slot per source. arrivals stamps slot j when a message comes from digitizer id "dig" + (j
   * + 1). The array is reallocated whenever the source count changes, so a reference taken earlier
   * from arrivalTimes() then goes stale.
   */
  private long[] _arrivalTimes;
  private OASISStatusUpdateWorker _statusUpdateWorker;
  private OASISWindSensorDlg _windsensor;
  private OASISWaveformDlg _waveforms;
  private OASISBuildingDlg _building;
  /**
   * Created empty here and handed out through triggeredChannels(); nothing in this class adds to
   * it.
   */
  private Vector _triggeredChannels;
  /**
   * Maps each source name from a Trigger broadcast to an OASISContributorInfo that holds the
   * highest level seen for it since the last AlarmReset.
   */
  private Hashtable _contributors;
  private Hashtable _relatives;
  /**
   * Highest trigger level seen since the last AlarmReset. Only broadcasts raises it and only
   * AlarmReset sets it back to 0.
   */
  private int _triggerLevel;
  /**
   * Three parallel lists filled by lookUpNDigitizers, where index i describes one digitizer: its
   * source prefix, its digitizer prefix and its configured name.
   */
  private Vector _srcList;
  private Vector _digList;
  private Vector _nameList;


  JMenuBar jMenuBar = new JMenuBar();
  private JMenu jMenuConfig = new JMenu();
  private JMenuItem jMenuConfigDigitizers = new JMenuItem();
  private JMenuItem jMenuConfigLogs = new JMenuItem();
  private JMenuItem jMenuConfigGeneral = new JMenuItem();
  private JMenuItem jMenuConfigFilter = new JMenuItem();
  private JMenuItem jMenuConfigRBSync = new JMenuItem();
  private JMenu jMenuGraphics = new JMenu();
  private JMenuItem jMenuGraphicsWaveforms = new JMenuItem();
  private JMenuItem jMenuGraphicsBuilding = new JMenuItem();
  private JMenuItem jMenuGraphicsWindSensor = new JMenuItem();
  private JMenu jMenuResets = new JMenu();
  private JMenuItem jMenuResetEvents = new JMenuItem();
  private JMenuItem jMenuResetAlarm = new JMenuItem();
  private JMenuItem jMenuResetBoth = new JMenuItem();
  private JMenu jMenuActions = new JMenu();
  private JMenuItem jMenuActionKBTRI = new JMenuItem();
  private JMenuItem jMenuActionFT = new JMenuItem();
  private JMenuItem jMenuActionExtr = new JMenuItem();
  private JMenuItem jMenuActionInject = new JMenuItem();
  private JMenu jMenuHelp = new JMenu();
  private JMenuItem jMenuHelpAbout = new JMenuItem();

  private JLabel customerBar = new JLabel();
  private JPanel digitizerPanel = new JPanel();
  private JPanel statusPanel = new JPanel();
  private JPanel statusPane = new JPanel();
  private JPanel logPanel = new JPanel();
  private JScrollPane JScrollPane2 = new JScrollPane();
  private JScrollPane logScrollPane = new JScrollPane();
  private JTextArea logPane = new JTextArea();
  private JButton systemActivity = new JButton();
  private JLabel alarmLabel = new JLabel("Overall Alarm Level:");
  private Color activityColor;
  private Color statusColor;
  private LabeledTextField lastDataTime;
  private LabeledTextField eventCount;
  private LabeledTextField lastEvent;
  private StringTableScrollPane digitizerActivity;

  public static final int SORT_CHNUMBER=0;
  public static final int SORT_CHNAME=1;

  /**
   * These flags keep the Ring Buffer Sync, Data Extract and Data Inject items from being added
   * more than once, because updateDisplayOrganization can run many times.
   */
  private boolean _rbSyncMenuAdded;
  private boolean _rbInjMenuAdded;

  /**
   * Only arrivals sets this to true, when OASISAlarmType2 is 2 or 3. Nothing here sets it back to
   * false, so it picks the tooltip for every later layout rebuild.
   */
  boolean alarmType2;
  boolean firstArrival;

  /**
   * The fields must be set before initComponents runs at the end, because layout and log setup
   * read them. Settings missing from the file fall back to the defaults given to getValue and
   * getInt.
   */
  public OASISGUI () {
    super();

    // initialized members
    _customerTitle = null;
    _customerLogo = null;
    _nDigitizers = 0;
    _nSources = 0;
    _parameters = null;
    _logsEnabled = 0;
    _logSizeInK = 10;
    _logInterval = 5;
    _logRows = 15;
    _logDirectory = "";

    _systemLog = null;
    _digitizerLogs = null;

    _arrivalTimes = null;

    _statusUpdateWorker = null;

    _waveforms = null;
    _building = null;

    _windsensor = null;
    _triggeredChannels = new Vector();
    _contributors = new Hashtable();
    _relatives = new Hashtable();
    _triggerLevel = 0;

    activityColor = Color.lightGray;
    statusColor = Color.gray;

    lastDataTime = null;
    eventCount = null;
    lastEvent = null;

    digitizerActivity = null;

    _rbSyncMenuAdded = _rbInjMenuAdded = false;

    alarmType2 = false;
    firstArrival = true;

    _srcList = null;
    _digList = null;
    _nameList = null;

    // The path is fixed to the user's home directory. If read fails below, the error is only
    // reported and every setting then takes its default.
    _cfg = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "OASISGUI.cfg");
    // The worker is created here but started only at the end of initComponents, after the display
    // it updates exists.
    _statusUpdateWorker = new OASISStatusUpdateWorker(this);

    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
      GUI.error("OASIS GUI 1: " + e.toString());
    }

    //Read parameters
    try {
      _cfg.read();
    } catch (IOException e) {
      GUI.error("OASIS GUI 2: " + e.toString());
    }

    // If the file has no CustomerLogo entry the logo is "", which updateDisplayOrganization takes
    // to mean no logo bar.
    _customerTitle = _cfg.getValue("CustomerTitleText", "OASIS GUI - Status Display");
    _customerLogo = _cfg.getValue("CustomerLogo", "");

    // Parameter j is read from the keys ParamKey<j>, ParamTitle<j>, ParamEnable<j> and so on, for
    // j from 0 to DigParamCount - 1.
    int nParams = _cfg.getInt("DigParamCount", 0);
    OASISDigitizerParameters parameters;

    // Two passes over the same indices keep a stable partition. For example, with three entries
    // whose enable values are 0, 1 and 1, the order becomes entry 1, entry 2, entry 0.
    if (nParams > 0) {
      _parameters = new Vector();  // contents will be in display order.

      // Enabled parameters are placed ahead of disabled ones, with the
      // original relative order of both maintained.

      for (int j = 0; j < nParams; j ++) {
        // Any nonzero enable value counts as enabled here. The display, however, gives a column
        // only to entries whose getEnable() is exactly 1.
        if (_cfg.getInt("ParamEnable" + j, 0) != 0) {
          parameters = new OASISDigitizerParameters(_cfg.getValue("ParamKey" + j));
          parameters.setTitle(_cfg.getValue("ParamTitle" + j));
          parameters.setEnable(_cfg.getInt("ParamEnable" + j, 0));
          parameters.setTooltip(_cfg.getValue("ParamToolTip" + j));
          parameters.setType(_cfg.getInt("ParamType" + j, 0));
          parameters.setHighLimit(_cfg.getValue("ParamHighLimit" + j));
          parameters.setLowLimit(_cfg.getValue("ParamLowLimit" + j));
          parameters.setAlerts(_cfg.getValue("ParamAlerts" + j));
          _parameters.add(parameters);
        }
      }
      for (int j = 0; j < nParams; j ++) {
        if (_cfg.getInt("ParamEnable" + j, 0) == 0) {
          parameters = new OASISDigitizerParameters(_cfg.getValue("ParamKey" + j));
          parameters.setTitle(_cfg.getValue("ParamTitle" + j));
          parameters.setEnable(_cfg.getInt("ParamEnable" + j, 0));
          parameters.setTooltip(_cfg.getValue("ParamToolTip" + j));
          parameters.setType(_cfg.getInt("ParamType" + j, 0));
          parameters.setHighLimit(_cfg.getValue("ParamHighLimit" + j));
          parameters.setLowLimit(_cfg.getValue("ParamLowLimit" + j));
          parameters.setAlerts(_cfg.getValue("ParamAlerts" + j));
          _parameters.add(parameters);
        }
      }
    }

    // These values overwrite the defaults set at the top of the constructor. They must be loaded
    // before initComponents calls setUpLogfiles.
    _logsEnabled = _cfg.getInt("LogsEnabled", 0);
    _logSizeInK = _cfg.getInt("LogSizeInK", 10);
    _logInterval = _cfg.getInt("LogInterval", 5);
    _logRows = _cfg.getInt("LogRows", 15);
    _logDirectory = _cfg.getValue("LogDirectory", "");

    initComponents();
  }

  // Records the arrival time for the sending digitizer and forwards the data to the open views.
  public void arrivals(SMARTSData data){
    // The id is compared with "dig1", "dig2" and so on up to _nSources. An id that matches none of
    // these, or a null id, leaves every arrival time unchanged.
    String sta = data.getDigitizerId();

    if (sta != null){
      for (int j = 0; j < _nSources; j++){
        if (sta.equals("dig" + (j + 1))){
          // The slot gets the worker's last status update time rather than the current clock, so
          // arrival times are kept on the same time base the worker uses.
          _arrivalTimes[j] = _statusUpdateWorker._lastStatusUpdateTime;
          break;
        }
      }
    }

    // Every data message goes to each open view; a view that has not been opened yet is skipped.
    if (_waveforms != null) {
      _waveforms.arrivals(data);
    }

    if (_building != null) {
      _building.arrivals(data);
    }

    if (_windsensor != null) {
      _windsensor.arrivals(data);
    }

    // Second alarm type (acceleration health monitoring)...
    if (RuntimeParams.getParams().getInt("OASISAlarmType2",1) == 2 || RuntimeParams.getParams().getInt("OASISAlarmType2",1) == 3) {
      // OASISAlarmType2 is read from the runtime parameters on every arrival with default 1, so
      // only values 2 or 3 switch the tooltip and set alarmType2.
      systemActivity.setToolTipText("Blue=Accel Alarm, Green=OK, Yellow=Alarm Level 1, Orange=Alarm Level 2, Red=Alarm Level 3, Gray=No Data");
      alarmType2 = true;
    }else {
      systemActivity.setToolTipText("Green=OK, Yellow=Alarm Level 1, Orange=Alarm Level 2, Red=Alarm Level 3, Gray=No Data");
    }
  }

  // Dispatch incoming OASIS broadcasts
  // and pass them on to the open views
  public void broadcasts(Parameters broadcast){
    // Only messages whose Argv0 is OASIS, compared without case, are handled; the rest are
    // dropped. Argv1 is the message name, and a message may match several of the blocks below only
    // if the names matched, which they cannot.
    if (broadcast.getValue("Argv0", "none").equalsIgnoreCase("OASIS")) {
      String msgName = broadcast.getValue("Argv1", "none");

      if (msgName.equalsIgnoreCase("Trigger")) {
        // Argv2 is the trigger level and Argv3 is a "~" separated list of source names.
        int level = Misc.atoi(broadcast.getValue("Argv2", "none"));

        // The overall level only ever rises. For example, a level 2 trigger after a level 3 one
        // leaves _triggerLevel at 3 and logs nothing.
        if (_triggerLevel < level){
          _triggerLevel = level;
          systemLog("Trigger level " + _triggerLevel + " met");
        }

        // For Argv3 "rb1~rb2" at level 2, both names get an entry at level 2. A later level 1
        // trigger for rb1 keeps its stored 2, while a level 3 one replaces the entry.
        StringTokenizer tokenizer = new StringTokenizer(broadcast.getValue("Argv3", "none"), "~");
        String source;
        OASISContributorInfo contributor;

        while (tokenizer.hasMoreTokens()){
          source = tokenizer.nextToken();
          contributor = (OASISContributorInfo)_contributors.get(source);

          // A fresh OASISContributorInfo replaces the old one instead of updating it in place, so
          // any other fields the old object held are not carried over.
          if (contributor == null || level > contributor._triggerLevel){
            contributor = new OASISContributorInfo();
            contributor._triggerLevel = level;
            _contributors.put(source, contributor);
          }
        }
      }

      if (msgName.equalsIgnoreCase("AlarmReset")) {
        // A new table replaces the old one rather than clearing it, so any caller that kept the
        // table from contributors() still sees the entries from before the reset.
        _contributors = new Hashtable();
        _triggerLevel = 0;

        systemLog("Alarm has been reset");
      }

      // The view is created before the forwarding below, so a newly opened waveform dialog also
      // receives this WFVUPDATE message.
      if (msgName.equalsIgnoreCase("WFVUPDATE")) {
        if (_waveforms == null) {
          _waveforms = new OASISWaveformDlg(this);
          _waveforms.setExtendedState(JFrame.MAXIMIZED_BOTH);
          _waveforms.setVisible(true);
        } else {
          _waveforms.toFront();
        }
      }

      // Every OASIS message, including Trigger and AlarmReset, is passed on to each view that is
      // open.
      if (_waveforms != null) {
        _waveforms.broadcasts(broadcast);
      }

      if (_building != null) {
        _building.broadcasts(broadcast);
      }

      if (_windsensor != null) {
        _windsensor.broadcasts(broadcast);
      }
    }
  }

  /**
   * Loads an image from a file path on disk, unlike the frame icon in initComponents, which comes
   * from the class path.
   */
  public ImageIcon loadImageFromFile(String fileName){
    return new ImageIcon(fileName);
  }

  /**
   * Rebuilds the logs and the display when the number of digitizers or sources has changed.
   */
  public void checkForNewDigitizers(){
    // The rebuild runs only when the counts change, because updateDisplayOrganization pauses the
    // worker and sleeps for two seconds each time.
    if (lookUpNDigitizers()){
      // Reallocating this array drops every recorded arrival time. It has to happen before the
      // display is rebuilt, because the worker indexes it by source.
      _arrivalTimes = new long[_nSources];
      setUpLogfiles();
      updateDisplayOrganization();
    }
  }

  /**
   * Rebuilds the three name lists from the runtime parameters, then stores the new digitizer and
   * source counts. Returns true if either count differs from the one it replaces.
   */
  private boolean lookUpNDigitizers(){
    Parameters params = RuntimeParams.getParams();

    // d counts the names found plus one and rb tracks the source index plus one, so both counts
    // are taken as value minus one at the end.
    int d = 1;
    int rb = 1;
    String name;

    String srclist = null;
    String digitizer = null;
    String haveone = null;

    boolean somechange = false;

    _srcList = new Vector();
    _digList = new Vector();
    _nameList = new Vector();

    // In Republish mode the names come from keys rb<N>.dig<M>.Name. Otherwise they come from the
    // key that ParamsList.tokenize builds for "rb" + N.
    if (params.getBoolean("Republish", false)) {   // kinda assumes only 2 levels now
      int j = 1;
      while(true) {
        // A miss moves on to the next source. The scan stops only on a miss at dig1 once rb has
        // passed 300, so every source up to 300 is probed and rb ends at 301 or higher. That gives
        // an _nSources of at least 300 in this mode.
        if ((name = params.getValue("rb" + rb + ".dig" + j + ".Name")) == null) {
          // exit condition
          if ((j == 1) && (rb > 300)) {
            break;
          }
          rb++;
          j = 1;
        } else {
          _srcList.add("rb" + rb);
          _digList.add("dig" + j);
          _nameList.add(name);
          d++;
          j++;
        }
      }
    } else {    // republish

      // Sources rb1 to rb299 are each probed, with gaps allowed. Past 299 the scan stops at the
      // first missing name.
      int j = 1;
      while(true) {   // kinda assumes only 1 level now
        // rb is raised only on a hit in this branch, so _nSources ends equal to _nDigitizers, the
        // number of names found.
        name = params.getValue(ParamsList.tokenize("$sta$.Name", "sta", "rb" + j));

        if ((name == null && j >= 300)) {
          break;
        } else if ((name == null && j < 300)) {
          j++;
          continue;
        } else {
          _srcList.add("rb" + j);
          _digList.add("rb" + j);
          _nameList.add(name);
          j++;
          d++;
          rb++;
        }
      }
    }    // republish

    // For example, 4 names found in plain mode gives d = 5 and rb = 5, so both counts become 4,
    // and the method returns true only if the previous counts were not both 4.
    if (_nDigitizers != d - 1 || _nSources != rb - 1)
      somechange = true;

    // Both counts must be stored before setUpLogfiles and updateDisplayOrganization run, because
    // both use them to size their arrays and tables.
    _nDigitizers = d - 1;
    _nSources = rb - 1;

    return somechange;
  }

  //
  private void initComponents(){
    // The frame ignores the close button by itself, and closing the window runs only what exitForm
    // does.
    this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        exitForm(e);
      }
    });

    // The discovery call, array sizing and log setup run in this order because each needs the
    // counts and name lists produced by the step before it.
    lookUpNDigitizers();
    _arrivalTimes = new long[_nSources];
    setUpLogfiles();

    // The source count is written under the NDigitizers key, not the digitizer count.
    _cfg.setValue("NDigitizers", "" + _nSources);

    this.setSize(new Dimension(640, 480));
    // In Republish mode this call adds Ring Buffer Sync and Data Extract to their menus, before
    // the items below are added, so they appear at the top of those menus.
    updateDisplayOrganization();    // sets up the rest of the GUI + registers menu items

    GUI.setIconFile("kmilogo.gif");
    GUI.setGUIObject(this);

    // The frame icon is loaded as a resource next to this class.
    setIconImage(Toolkit.getDefaultToolkit().getImage(OASISGUI.class.getResource("kmilogo.gif")));

    //Set up main menu
    jMenuConfig.setMnemonic('C');
    // Each item's action listener is a small inner adapter that forwards the event to the matching
    // *_actionPerformed method.
    jMenuConfig.setText("Configuration");
    jMenuConfigDigitizers.setMnemonic('D');
    jMenuConfigDigitizers.setText("Digitizer Status        ");
    jMenuConfigDigitizers.addActionListener(new OASISGUI_digitizers_actionAdapter(this));
    jMenuConfigLogs.setMnemonic('L');
    jMenuConfigLogs.setText("Log Files        ");
    jMenuConfigLogs.addActionListener(new OASISGUI_logs_actionAdapter(this));
    jMenuConfigGeneral.setMnemonic('G');
    jMenuConfigGeneral.setText("General        ");
    jMenuConfigGeneral.addActionListener(new OASISGUI_general_actionAdapter(this));
    jMenuConfigFilter.setMnemonic('F');
    jMenuConfigFilter.setText("Filter Generator        ");
    jMenuConfigFilter.addActionListener(new OASISGUI_filter_actionAdapter(this));
    jMenuConfig.add(jMenuConfigDigitizers);
    jMenuConfig.add(jMenuConfigLogs);
    jMenuConfig.add(jMenuConfigGeneral);
    jMenuConfig.add(jMenuConfigFilter);
    jMenuConfig.setBackground(Color.lightGray);
    jMenuGraphics.setMnemonic('G');
    jMenuGraphics.setText("Graphics");
    jMenuGraphicsWaveforms.setMnemonic('W');
    jMenuGraphicsWaveforms.setText("Waveforms        ");
    jMenuGraphicsWaveforms.addActionListener(new OASISGUI_waveforms_actionAdapter(this));
    jMenuGraphics.add(jMenuGraphicsWaveforms);
    jMenuGraphicsBuilding.setMnemonic('B');
    jMenuGraphicsBuilding.setText("Building wireframe        ");
    jMenuGraphicsBuilding.addActionListener(new OASISGUI_building_actionAdapter(this));
    jMenuGraphics.add(jMenuGraphicsBuilding);
    jMenuGraphicsWindSensor.setMnemonic('S');
    jMenuGraphicsWindSensor.setText("Wind Sensor        ");
    jMenuGraphicsWindSensor.addActionListener(new OASISGUI_windsensor_actionAdapter(this));
    jMenuGraphics.add(jMenuGraphicsWindSensor);
    jMenuGraphics.setBackground(Color.lightGray);
    jMenuResets.setMnemonic('R');
    jMenuResets.setText("Resets");
    jMenuResetEvents.setMnemonic('E');
    jMenuResetEvents.setText("Events        ");
    jMenuResetEvents.addActionListener(new OASISGUI_eventReset_actionAdapter(this));
    jMenuResetAlarm.setMnemonic('A');
    jMenuResetAlarm.setText("Alarm        ");
    jMenuResetAlarm.addActionListener(new OASISGUI_alarmReset_actionAdapter(this));
    jMenuResetBoth.setMnemonic('B');
    jMenuResetBoth.setText("Both        ");
    jMenuResetBoth.addActionListener(new OASISGUI_bothReset_actionAdapter(this));
    jMenuResets.add(jMenuResetEvents);
    jMenuResets.add(jMenuResetAlarm);
    jMenuResets.add(jMenuResetBoth);
    jMenuResets.setBackground(Color.lightGray);
    jMenuActions.setMnemonic('A');
    jMenuActions.setText("Actions");
    jMenuActionKBTRI.setMnemonic('T');
    jMenuActionKBTRI.setText("Console Trigger        ");
    jMenuActionKBTRI.addActionListener(new OASISGUI_kbtri_actionAdapter(this));
    jMenuActionFT.setMnemonic('S');
    jMenuActionFT.setText("Sensor Test        ");
    jMenuActionFT.addActionListener(new OASISGUI_ft_actionAdapter(this));
    jMenuActions.add(jMenuActionKBTRI);
    jMenuActions.add(jMenuActionFT);
    jMenuActions.setBackground(Color.lightGray);
    jMenuHelp.setMnemonic('H');
    jMenuHelp.setText("Help");
    jMenuHelpAbout.setMnemonic('A');
    jMenuHelpAbout.setText("About        ");
    jMenuHelpAbout.addActionListener(new OASISGUI_about_actionAdapter(this));

    jMenuHelp.add(jMenuHelpAbout);
    jMenuHelp.setBackground(Color.lightGray);

    // The menu bar shows these menus left to right in the order they are added.
    jMenuBar.add(jMenuConfig);
    jMenuBar.add(jMenuGraphics);
    jMenuBar.add(jMenuResets);
    jMenuBar.add(jMenuActions);
    jMenuBar.add(jMenuHelp);
    setJMenuBar(jMenuBar);

    setExtendedState(JFrame.MAXIMIZED_BOTH);
    setVisible(true);

    // Needs the log files from setUpLogfiles to be open already, or the line appears only in the
    // on-screen pane.
    systemLog("OASIS GUI started");

    // After a delay, set up the "Inject" menu if the "System.TestDataSource" value
    // in the params file has a value.
    new Thread(new Runnable() {
      // Runs on a separate thread, so the constructor is not held up by the five second wait
      // before the System.TestDataSource parameter is checked.
      public void run() {
        Misc.sleep(5000);

        // The item is added only if the parameter has a value at that moment; a value that appears
        // later does not add it.
        if (!_rbInjMenuAdded && RuntimeParams.getParams().getValue("System.TestDataSource") != null) {
          jMenuActionInject.setMnemonic('I');
          jMenuActionInject.setText("Data Inject        ");
          jMenuActionInject.addActionListener(new OASISGUI_inject_actionAdapter(OASISGUI.this));
          jMenuActions.add(jMenuActionInject);
          _rbInjMenuAdded=true;
        }
      }
    }).start();

    // Started last, so that the table, status fields and arrival array it updates all exist before
    // it runs.
    _statusUpdateWorker.start();
  }

  /**
   * Any exception thrown while the frame and its children paint is caught and dropped here, so it
   * does not leave paint.
   */
  public void paint(Graphics g){
    try {
      super.paint(g);
    } catch (Exception e) {
    }
  }

  /**
   * Rebuilds the whole content pane from current state. It is used at start-up and again whenever
   * the digitizer or source count changes.
   */
  void updateDisplayOrganization(){
    // The worker is paused while components are removed and replaced, and the two second sleep
    // gives a running update time to finish first. Each call therefore takes at least two seconds.
    _statusUpdateWorker.pause();

    Misc.sleep(2000L);

    // Removing and adding again the same three panels allows this method to run more than once
    // without leaving duplicates.
    this.getContentPane().removeAll();
    this.getContentPane().setLayout(new BorderLayout(10, 10));
    this.getContentPane().add(digitizerPanel, BorderLayout.CENTER);
    this.getContentPane().add(statusPanel, BorderLayout.NORTH);
    this.getContentPane().add(logPanel, BorderLayout.SOUTH);

    digitizerPanel.removeAll();
    digitizerPanel.setLayout(new BorderLayout(10, 10));

    // Get current displayable Params size and set array size.
    int dispParams = 2;    //two default cols

    // The table has 2 fixed columns plus one per parameter whose enable value is exactly 1. For
    // example, with 5 parameters of which 3 are enabled, it has 5 columns.
    if (_parameters != null) {
      OASISDigitizerParameters param;
      for (int j = 0; j < _parameters.size(); j++) {
        param = (OASISDigitizerParameters)_parameters.get(j);
        if (param.getEnable() == 1)
          dispParams++;
      }
    }

    // Setup display properties and titles...
    String[] headers = new String[dispParams];
    // Headers fill in the order of _parameters, which the constructor already sorted with enabled
    // entries first.
    int j = 2;

    headers[0] = "Source";
    headers[1] = "Digitizer";

    if (_parameters != null) {
      OASISDigitizerParameters param;
      for (int k = 0; k < _parameters.size(); k++) {
        param = (OASISDigitizerParameters)_parameters.get(k);
        if (param.getEnable() == 1)
          headers[j++] = param.getTitle();
      }
    }

    // A new table, one row per digitizer, is built only when at least one digitizer is known. With
    // none, digitizerActivity keeps whatever it held before and nothing is added to the panel.
    if (_nDigitizers > 0){
      digitizerActivity = new StringTableScrollPane(headers, _nDigitizers);

      // Setup tool tips...
      String[] prompts = new String[dispParams];
      // Tooltips line up with the headers by index. The first two entries stay null, so the Source
      // and Digitizer columns get no tooltip.
      j = 2;

      if (_parameters != null) {
        OASISDigitizerParameters param;
        for (int k = 0; k < _parameters.size(); k++) {
          param = (OASISDigitizerParameters)_parameters.get(k);
          if (param.getEnable() == 1)
            prompts[j++] = param.getTooltip();
        }
      }

      digitizerActivity.setTooltips(prompts);
      digitizerPanel.add(digitizerActivity);
    }

    digitizerPanel.setBackground(Color.lightGray);
    digitizerPanel.setPreferredSize(new Dimension(1, 400));
    digitizerPanel.setDoubleBuffered(true);

    // No table exists until at least one digitizer is known
    if (digitizerActivity != null) {
      // Styles the table stored in digitizerActivity, which is the one built above when digitizers
      // exist.
      digitizerActivity.setHeaderFont(new java.awt.Font("Dialog", Font.BOLD, 16), 16);
      digitizerActivity.setCellFont(new Font("Dialog", 1, 14));
      digitizerActivity.setBorder(new TitledBorder(GUI.STANDARD_LOWERED_BORDER, "Digitizer Status", TitledBorder.CENTER, TitledBorder.ABOVE_TOP, new java.awt.Font("Dialog", 1, 14), java.awt.Color.white));
      digitizerActivity.setBackground(Color.gray);
      digitizerActivity.setDoubleBuffered(true);
    }

    statusPanel.removeAll();
    statusPanel.setLayout(new BorderLayout(10, 10));

    // An empty path means no logo. A path to a file that does not exist is reported and the logo
    // bar is left out.
    if (_customerLogo.length() > 0){
      if ((new File(_customerLogo)).exists()){
        customerBar.setBackground(Color.lightGray);
        customerBar.setHorizontalAlignment(SwingConstants.CENTER);
        customerBar.setIcon(loadImageFromFile(_customerLogo));
        statusPanel.add(customerBar, BorderLayout.NORTH);
      } else {
        GUI.error("Logo file \"" + _customerLogo + "\" does not exist.");
      }
    }

    statusPanel.add(JScrollPane2);
    statusPanel.setDoubleBuffered(true);

    statusPane.removeAll();
    statusPane.setDoubleBuffered(true);

    logPanel.removeAll();
    logPanel.setLayout(new BorderLayout(10, 10));
    logPanel.add(logScrollPane);
    logPanel.setDoubleBuffered(true);

    JPanel topPanel = new JPanel();

    // Each rebuild sets the alarm button back to gray and resets the activity and status colors.
    // The worker has to set them again after it is unpaused.
    systemActivity.setText(" ");
    // Second alarm type (acceleration health monitoring)...
    if (alarmType2) {
      // The color legend used here depends on alarmType2, which arrivals sets from
      // OASISAlarmType2.
      systemActivity.setToolTipText("Blue=OK, Green=Accel Alarm, Yellow=Alarm Level 1, Orange=Alarm Level 2, Red=Alarm Level 3, Gray=No Data");
    } else {
      systemActivity.setToolTipText("Green=OK, Yellow=Alarm Level 1, Orange=Alarm Level 2, Red=Alarm Level 3, Gray=No Data");
    }

    systemActivity.setBackground(Color.gray);
    activityColor = Color.lightGray;
    statusColor = Color.gray;

    // New status fields are created on every rebuild, so any reference taken earlier from
    // lastDataTime(), eventCount() or lastEvent() points at fields no longer on screen.
    lastDataTime = new LabeledTextField("Data Time (UTC)", "", false, null, true);
    lastDataTime.getLabel().setFont(new Font("Dialog", Font.BOLD, 16));
    lastDataTime.getTextField().setFont(new Font("Dialog", Font.BOLD, 14));
    lastDataTime.setToolTipText("Time of last received data");

    eventCount = new LabeledTextField("Events", "", false, null, true);
    eventCount.getLabel().setFont(new Font("Dialog", Font.BOLD, 16));
    eventCount.getTextField().setFont(new Font("Dialog", Font.BOLD, 14));
    eventCount.setToolTipText("Events recorded since last restart");

    lastEvent = new LabeledTextField("Last Event (Local)", "", false, null, true);
    lastEvent.getLabel().setFont(new Font("Dialog", Font.BOLD, 16));
    lastEvent.getTextField().setFont(new Font("Dialog", Font.BOLD, 14));
    lastEvent.setToolTipText("Time of last recorded event");

    topPanel.setBackground(Color.lightGray);
    alarmLabel.setFont(new Font("Dialog", Font.BOLD, 16));
    topPanel.add(alarmLabel);
    topPanel.add(systemActivity);
    topPanel.add(lastDataTime);
    topPanel.add(eventCount);
    topPanel.add(lastEvent);

    statusPane.setBackground(Color.lightGray);
    statusPane.add(topPanel);

    JScrollPane2.setOpaque(true);
    JScrollPane2.getViewport().setBackground(java.awt.Color.lightGray);
    JScrollPane2.getViewport().add(statusPane);
    JScrollPane2.setBorder(new TitledBorder(GUI.STANDARD_LOWERED_BORDER, "System Status", TitledBorder.CENTER, TitledBorder.ABOVE_TOP, new java.awt.Font("Dialog", 1, 14), java.awt.Color.white));
    JScrollPane2.setBackground(java.awt.Color.GRAY);
    JScrollPane2.setDoubleBuffered(true);

    // The log pane's height follows the LogRows setting.
    logPane.setRows(_logRows);
    logPane.setFont(new java.awt.Font("Dialog", 1, 12));
    logPane.setEditable(false);
    logScrollPane.setOpaque(true);
    logScrollPane.getViewport().setBackground(java.awt.Color.lightGray);
    logScrollPane.getViewport().add(logPane);
    logScrollPane.setBorder(new TitledBorder(GUI.STANDARD_LOWERED_BORDER, "System Log", TitledBorder.CENTER, TitledBorder.ABOVE_TOP, new java.awt.Font("Dialog", 1, 14), java.awt.Color.white));
    logScrollPane.setBackground(java.awt.Color.GRAY);
    logScrollPane.setDoubleBuffered(true);

    // if we have sync and republished rb's then add in new menu items
    if (!_rbSyncMenuAdded && RuntimeParams.getParams().getBoolean("Republish", false)) {
      // Added at most once, and only when Republish is true at the moment of a rebuild.
      jMenuConfigRBSync.setMnemonic('S');
      jMenuConfigRBSync.setText("Ring Buffer Sync        ");
      jMenuConfigRBSync.addActionListener(new OASISGUI_rbSync_actionAdapter(this));
      jMenuConfig.add(jMenuConfigRBSync);

      jMenuActionExtr.setMnemonic('E');
      jMenuActionExtr.setText("Data Extract        ");
      jMenuActionExtr.addActionListener(new OASISGUI_extract_actionAdapter(this));
      jMenuActions.add(jMenuActionExtr);
      _rbSyncMenuAdded = true;
    }

    // validate lays out the new components, which must happen before the worker resumes and starts
    // updating them.
    this.setTitle(_customerTitle);
    this.validate();

    _statusUpdateWorker.unpause();
  }

  /**
   * Closes any open logs, then opens new ones if logging is enabled. It is synchronized with
   * systemLog and digitizerLog so that no write hits a log that is being closed.
   */
  public synchronized void setUpLogfiles() {
    // Old logs are always closed first, so turning logging off through _logsEnabled and calling
    // this again leaves every log closed.
    if (_systemLog != null) {
      _systemLog.close();
      _systemLog = null;
    }

    if (_digitizerLogs != null) {
      for (int j = 0; j < _digitizerLogs.length; j ++) {
        if (_digitizerLogs[j] != null) {
          _digitizerLogs[j].close();
          _digitizerLogs[j] = null;
        }
      }

      _digitizerLogs = null;
    }

    // An empty _logDirectory puts the files in the working directory. Otherwise a separator is
    // appended to it.
    if (_logsEnabled != 0) {
      String directory = "";
      String filename = null;

      if (_logDirectory.length() > 0) {
        directory = _logDirectory + File.separator;
      }

      // For example, the default LogSizeInK of 10 gives a limit of 10240.
      int logSize = _logSizeInK * 1024;

      try {
        filename = directory + "log_OASISGUI.txt";
        _systemLog = new LogFile(filename);
        _systemLog.setMaxSize(logSize, 100);
      } catch (IOException e) {
        GUI.error("Cannot open Log file " + filename + " : " + e.toString());
      }

      // One slot per digitizer. A slot stays null if its file cannot be opened, and digitizerLog
      // skips null slots.
      _digitizerLogs = new LogFile[_nDigitizers];

      Parameters params = RuntimeParams.getParams();
      String s;

      // In Republish mode each source's digitizers are taken in order until the first missing dig
      // name. The found logs are packed into consecutive slots through j.
      if (params.getBoolean("Republish", false)) {    // kinda assumes only 2 levels now
        int j = 0;
        for (int rb = 0; rb < _nSources; rb++) {
          // The inner bound is _nDigitizers, the total count, but the break on the first missing
          // name ends each source's scan early.
          for (int dig = 0; dig < _nDigitizers; dig++) {
            if ((s = params.getValue("rb" + (rb + 1) + ".dig" + (dig + 1) + ".Name")) == null) {
              break;
            } else {
              try {
                filename = directory + "log_" + s + ".txt";
                // j is incremented only after the constructor succeeds, so when a file cannot be
                // opened the next log takes that slot instead.
                _digitizerLogs[j] = new LogFile(filename);
                _digitizerLogs[j++].setMaxSize(logSize, 100);
              } catch (IOException e) {
                GUI.error("Cannot open Log file " + filename + " : " + e.toString());
              }
            }
          }
        }
      } else {    // republish
        // Slot j is named after the j-th name found by lookUpNDigitizers, so gaps in the sources
        // are skipped.
        for (int j = 0; j < _digitizerLogs.length; j ++) {
          try {
            // Slot j is named after _nameList entry j. For example, if names were found only for
            // rb1 and rb3, slot 0 uses the rb1 name and slot 1 uses the rb3 name.
            filename = directory + "log_" + _nameList.get(j) + ".txt";
            _digitizerLogs[j] = new LogFile(filename);
            _digitizerLogs[j].setMaxSize(logSize, 100);
          } catch (IOException e) {
            GUI.error("Cannot open Log file " + filename + " : " + e.toString());
          }
        }
      }
    }
  }

  /**
   * Writes one line to the system log file if it is open, and always to the on-screen pane.
   */
  public synchronized void systemLog(String text) {
    String output;

    // Flushing after every line keeps the file current if the program stops suddenly.
    if (_systemLog != null) {
      _systemLog.append(null, text);
      _systemLog.flush();
    }

    if (logPane != null) {
      // When a log file is open, the pane shows the text the log produced for its last line, so
      // pane and file match. Otherwise the raw text gets a newline added.
      if (_systemLog != null) {
        output = _systemLog.getLastText();
      } else {
        output = text + "\n";
      }

      logPane.append(output);
    }
  }

  /**
   * si is a slot index into _digitizerLogs as laid out by setUpLogfiles. Nothing is written when
   * logging is off or that slot failed to open.
   */
  public synchronized void digitizerLog(int si, String text) {
    if (_digitizerLogs != null && _digitizerLogs[si] != null) {
      _digitizerLogs[si].append(null, text);
      _digitizerLogs[si].flush();
    }
  }

  /**
   * Called from the window listener in initComponents whenever the user closes the window.
   */
  final void exitForm(WindowEvent evt) {
  }

  /**
   * The worker is interrupted before System.exit ends the process.
   */
  private void quit() {
    _statusUpdateWorker.interrupt();
    System.exit(0);
  }

  /**
   * Modal, so the menu action returns only after the dialog is closed.
   */
  void digitizers_actionPerformed(ActionEvent e) {
    OASISDigitizerConfigDlg dlg = new OASISDigitizerConfigDlg(this);

    dlg.setModal(true);
    dlg.setVisible(true);
  }

  void logs_actionPerformed(ActionEvent e) {
    OASISLogConfigDlg dlg = new OASISLogConfigDlg(this);

    dlg.setModal(true);
    dlg.setVisible(true);
  }

  void general_actionPerformed(ActionEvent e) {
    OASISGeneralConfigDlg dlg = new OASISGeneralConfigDlg(this);

    dlg.setModal(true);
    dlg.setVisible(true);
  }

  void filter_actionPerformed(ActionEvent e) {
    // Open the filter editor
    String filterPath = _cfg.getValue("FilterPath", System.getProperty("user.home"));
    // The filter editor gets the shared configuration and the key "FilterPath", with the stored
    // path or the home directory as its start directory.
    FilterScreen filter = new FilterScreen(filterPath, _cfg, "FilterPath");
    filter.pack();
    filter.show();
  }

  void rbSync_actionPerformed(ActionEvent e) {
    // cross sync with ring buffers...
    if (GUI.getYesNo("Sync this system's configuration with remote ring buffers?", "Ring Buffer Sync")) {
      // Runs only after the user answers yes, and syncs with the prefixes "rb" and "dig" used in
      // the Republish parameter keys.
      OASISRBMaintenance rbm = new OASISRBMaintenance();
      rbm.sync("rb","dig");
    }
  }

  /**
   * Resets are handled by the status update worker, which owns the event and alarm state.
   */
  void eventReset_actionPerformed(ActionEvent e) {
    _statusUpdateWorker.eventReset();
  }

  void alarmReset_actionPerformed(ActionEvent e) {
    _statusUpdateWorker.alarmReset();
  }

  /**
   * Broadcasts a KBTRI command whose one argument is the trigger time in seconds.
   */
  void kbtri_actionPerformed(ActionEvent e) {
    // A cancelled prompt gives null and nothing happens.
    String trigTime = GUI.getString("Enter console trigger time (seconds)", "Console Trigger");
    if (trigTime != null) {
      int time = Misc.atoi(trigTime);

      // Only a positive time is sent. For example, "30" sends Argc 2, Argv0 KBTRI and Argv1 30,
      // and then logs the command.
      if (time > 0) {
        Parameters params = new Parameters();

        params.setValue("Argc", "2");
        params.setValue("Argv0", "KBTRI");
        params.setValue("Argv1", "" + time);

        SMARTSModule.broadcast(params);

        systemLog("Console trigger commanded");
      }
    }
  }

  /**
   * Broadcasts the one-word SNSCAL command and records it in the system log.
   */
  void ft_actionPerformed(ActionEvent e) {
    Parameters params = new Parameters();

    params.setValue("Argc", "1");
    params.setValue("Argv0", "SNSCAL");

    SMARTSModule.broadcast(params);
    systemLog("Sensor test commanded");
  }

  /**
   * Only reachable in Republish mode, since the Data Extract item is added only then.
   */
  void extract_actionPerformed(ActionEvent e) {
    OASISDataExtractDlg dlg = new OASISDataExtractDlg(this);

    dlg.setModal(true);
    dlg.setVisible(true);
  }

  /**
   * Lets the user pick an .inj file, then broadcasts OASIS INJECT with its path for another module
   * to act on.
   */
  void inject_actionPerformed(ActionEvent e) {
    //Create a file chooser
    String directory = _cfg.getValue("INJECTDIR", System.getProperty("user.home"));
    // Starts in the last directory used, which is stored under INJECTDIR, or in the home directory
    // the first time.
    JFileChooser fc = new JFileChooser(directory);
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fc.setDialogTitle(Language.translate("Signal injection file"));
    fc.setFileFilter(new ExtFileFilter(".inj"));

    int returnVal = fc.showOpenDialog(this);

    // Cancel or an error returns early, leaving INJECTDIR unchanged.
    if (returnVal != JFileChooser.APPROVE_OPTION) {
      return;
    }

    // Get file name and perform any needed checks.
    String fname = fc.getSelectedFile().getPath();
    // The check ignores case. For example, "run1" becomes "run1.inj", while "RUN1.INJ" is kept as
    // typed.
    if (!fname.toLowerCase().endsWith(".inj")) {
      fname = fname + ".inj";
    }

    Parameters params = new Parameters();

    params.setValue("Argc", "3");
    params.setValue("Argv0", "OASIS");
    params.setValue("Argv1", "INJECT");
    params.setValue("Argv2", "" + fname);

    SMARTSModule.broadcast(params);
    systemLog("Data injection: " + fname);

    // The directory is saved only after the broadcast, so the next pick opens there.
    _cfg.setValue("INJECTDIR", fc.getCurrentDirectory().getPath());
  }

  /**
   * At most one waveform dialog is made. Later picks bring it to the front until setWaveforms sets
   * the field to something else.
   */
  void waveforms_actionPerformed(ActionEvent e) {
    if (_waveforms == null) {
      _waveforms = new OASISWaveformDlg(this);
      _waveforms.setExtendedState(JFrame.MAXIMIZED_BOTH);
      _waveforms.setVisible(true);
    } else {
      _waveforms.toFront();
    }
  }

  /**
   * The same single instance rule applies as for the waveform dialog, with setBuilding controlling
   * the field.
   */
  void building_actionPerformed(ActionEvent e) {
    if (_building == null) {
      _building = new OASISBuildingDlg(this);
      _building.setExtendedState(JFrame.MAXIMIZED_BOTH);
      _building.setVisible(true);
    } else {
      _building.toFront();
    }
  }

  /**
   * Unlike the other two views, the wind sensor dialog is not maximized when it opens.
   */
  void windsensor_actionPerformed(ActionEvent e) {
    if (_windsensor == null) {
      _windsensor = new OASISWindSensorDlg(this);
      _windsensor.setVisible(true);
    } else {
      _windsensor.toFront();
    }
  }

  /**
   * Shows a fixed information message.
   */
  void about_actionPerformed(ActionEvent e) {
    GUI.info("Examplecorp OASIS, v1.2\nCopyright (c) Examplecorp 2006-2019\nAll Rights Reserved.");
  }

  /**
   * Returns the configuration loaded by the most recent constructor, unless setCfg has replaced it
   * since.
   */
  public static ConfigFile cfg() {
    return _cfg;
  }

  public static void setCfg(ConfigFile cfg) {
    _cfg = cfg;
  }

  /**
   * Stays null until setWfCfg is called; the same holds for wsCfg and bldgCfg with their setters.
   */
  public static ConfigFile wfCfg() {
    return _wfCfg;
  }

  public static ConfigFile wsCfg() {
    return _wsCfg;
  }

  public static void setWfCfg(ConfigFile cfg) {
    _wfCfg = cfg;
  }

  public static void setWsCfg(ConfigFile cfg) {
    _wsCfg = cfg;
  }

  public static ConfigFile bldgCfg() {
    return _bldgCfg;
  }

  public static void setBldgCfg(ConfigFile cfg) {
    _bldgCfg = cfg;
  }


  public String customerTitle() {
    return _customerTitle;
  }

  public void setCustomerTitle(String customerTitle) {
    _customerTitle = customerTitle;
  }

  public String customerLogo() {
    return _customerLogo;
  }

  public void setCustomerLogo(String customerLogo) {
    _customerLogo = customerLogo;
  }

  public int nDigitizers() {
    return _nDigitizers;
  }

  public int nSources() {
    return _nSources;
  }

  public Vector parameters() {
    return _parameters;
  }

  public Vector srcList() {
    return _srcList;
  }

  public Vector digList() {
    return _digList;
  }

  public Vector nameList() {
    return _nameList;
  }

  public void setParameters(Vector parameters) {
    _parameters= parameters;
  }

  public int logsEnabled() {
    return _logsEnabled;
  }

  public void setLogsEnabled(int logsEnabled) {
    _logsEnabled = logsEnabled;
  }

  public int logSizeInK() {
    return _logSizeInK;
  }

  public void setLogSizeInK(int logSizeInK) {
    _logSizeInK = logSizeInK;
  }

  public int logInterval() {
    return _logInterval;
  }

  public void setLogInterval(int logInterval) {
    _logInterval = logInterval;
  }

  public int logRows() {
    return _logRows;
  }

  public void setLogRows(int logRows) {
    _logRows = logRows;
  }

  public String logDirectory() {
    return _logDirectory;
  }

  public void setLogDirectory(String logDirectory) {
    _logDirectory = logDirectory;
  }

  /**
   * Returns the live array rather than a copy, so the worker sees each timestamp arrivals writes.
   */
  public long[] arrivalTimes(){
    return _arrivalTimes;
  }

  /**
   * May be null when no digitizer has been found.
   */
  public StringTableScrollPane digitizerActivity(){
    return digitizerActivity;
  }

  public Color activityColor(){
    return activityColor;
  }

  public void setActivityColor(Color color){
    activityColor = color;
  }

  public Color statusColor(){
    return statusColor;
  }

  public void setStatusColor(Color color){
    statusColor = color;
  }

  public JButton systemActivity(){
    return systemActivity;
  }

  public LabeledTextField lastDataTime(){
    return lastDataTime;
  }

  public LabeledTextField eventCount(){
    return eventCount;
  }

  public LabeledTextField lastEvent(){
    return lastEvent;
  }

  public JPanel statusPane(){
    return statusPane;
  }

  /**
   * Returns the current table. AlarmReset swaps in a new one, so callers should fetch it again
   * rather than keep it.
   */
  public Hashtable contributors(){
    return _contributors;
  }

  public Hashtable relatives(){
    return _relatives;
  }

  public void setRelatives(Hashtable hashtable){
    _relatives = hashtable;
  }

  /**
   * Null until the waveform view is first opened by the menu or a WFVUPDATE broadcast.
   */
  public OASISWaveformDlg waveforms(){
    return _waveforms;
  }

  public void setWaveforms(OASISWaveformDlg dlg){
    _waveforms = dlg;
  }

  public void setWindSensor(OASISWindSensorDlg dlg){
    _windsensor = dlg;
  }

  public OASISBuildingDlg building(){
    return _building;
  }

  public void setBuilding(OASISBuildingDlg dlg){
    _building = dlg;
  }

  /**
   * Highest level since the last AlarmReset, 0 when none.
   */
  public int triggerLevel (){
    return _triggerLevel;
  }

  public Vector triggeredChannels(){
    return _triggeredChannels;
  }

  /**
   * Each adapter below holds the frame and forwards its menu event to one handler method.
   */
  class OASISGUI_digitizers_actionAdapter implements java.awt.event.ActionListener {
    OASISGUI adaptee;

    OASISGUI_digitizers_actionAdapter(OASISGUI adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.digitizers_actionPerformed(e);
    }
  }

  class OASISGUI_logs_actionAdapter implements java.awt.event.ActionListener {
    OASISGUI adaptee;

    OASISGUI_logs_actionAdapter(OASISGUI adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.logs_actionPerformed(e);
    }
  }

  class OASISGUI_general_actionAdapter implements java.awt.event.ActionListener {
    OASISGUI adaptee;

    OASISGUI_general_actionAdapter(OASISGUI adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.general_actionPerformed(e);
    }
  }

  class OASISGUI_rbSync_actionAdapter implements java.awt.event.ActionListener {
    OASISGUI adaptee;

    OASISGUI_rbSync_actionAdapter(OASISGUI adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.rbSync_actionPerformed(e);
    }
  }

  class OASISGUI_filter_actionAdapter implements java.awt.event.ActionListener {
    OASISGUI adaptee;

    OASISGUI_filter_actionAdapter(OASISGUI adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.filter_actionPerformed(e);
    }
  }

  class OASISGUI_eventReset_actionAdapter implements java.awt.event.ActionListener {
    OASISGUI adaptee;

    OASISGUI_eventReset_actionAdapter(OASISGUI adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.eventReset_actionPerformed(e);
    }
  }

  class OASISGUI_alarmReset_actionAdapter implements java.awt.event.ActionListener {
    OASISGUI adaptee;

    OASISGUI_alarmReset_actionAdapter(OASISGUI adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.alarmReset_actionPerformed(e);
    }
  }

  class OASISGUI_bothReset_actionAdapter implements java.awt.event.ActionListener {
    OASISGUI adaptee;

    OASISGUI_bothReset_actionAdapter(OASISGUI adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      // The event reset runs before the alarm reset, the same as picking the two separate items in
      // that order.
      adaptee.eventReset_actionPerformed(e);
      adaptee.alarmReset_actionPerformed(e);
    }
  }

  class OASISGUI_kbtri_actionAdapter implements java.awt.event.ActionListener {
    OASISGUI adaptee;

    OASISGUI_kbtri_actionAdapter(OASISGUI adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.kbtri_actionPerformed(e);
    }
  }

  class OASISGUI_ft_actionAdapter implements java.awt.event.ActionListener {
    OASISGUI adaptee;

    OASISGUI_ft_actionAdapter(OASISGUI adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.ft_actionPerformed(e);
    }
  }

  /**
   * Attached only by the delayed thread in initComponents, and only when System.TestDataSource is
   * set.
   */
  class OASISGUI_inject_actionAdapter implements java.awt.event.ActionListener {
    OASISGUI adaptee;

    OASISGUI_inject_actionAdapter(OASISGUI adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.inject_actionPerformed(e);
    }
  }

  class OASISGUI_extract_actionAdapter implements java.awt.event.ActionListener {
    OASISGUI adaptee;

    OASISGUI_extract_actionAdapter(OASISGUI adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.extract_actionPerformed(e);
    }
  }

  class OASISGUI_waveforms_actionAdapter implements java.awt.event.ActionListener {
    OASISGUI adaptee;

    OASISGUI_waveforms_actionAdapter(OASISGUI adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.waveforms_actionPerformed(e);
    }
  }

  class OASISGUI_building_actionAdapter implements java.awt.event.ActionListener {
    OASISGUI adaptee;

    OASISGUI_building_actionAdapter(OASISGUI adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.building_actionPerformed(e);
    }
  }

  class OASISGUI_windsensor_actionAdapter implements java.awt.event.ActionListener {
    OASISGUI adaptee;

    OASISGUI_windsensor_actionAdapter(OASISGUI adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.windsensor_actionPerformed(e);
    }
  }

  class OASISGUI_about_actionAdapter implements java.awt.event.ActionListener {
    OASISGUI adaptee;

    OASISGUI_about_actionAdapter(OASISGUI adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.about_actionPerformed(e);
    }
  }
}
