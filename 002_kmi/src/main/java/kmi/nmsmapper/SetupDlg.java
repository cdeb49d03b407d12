/*
 * Loads, caches, edits and saves the NMS Mapper settings. readParams fills the static fields from
 * NMSMapper.ini and from a second file at a fixed path. It runs only while _updateNeeded is set,
 * so each static accessor can call it on every use, and a save or a cancel sets the flag to force
 * a reread. Each reread also rebuilds the "local" map-image folder and empties the per-host map
 * table used by getHostMap and setMapHost. The dialog copies the cached values into Swing fields
 * in jbInit, edits the shared per-map arrays in place as the user selects, adds, deletes or
 * renames maps, and OK writes everything back to the file.
 */
package kmi.nmsmapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.Misc;

/**
 * The setup dialog for a customer's requirements.
 */
public class SetupDlg extends javax.swing.JDialog {
  Border titledBorder1;
  Border titledBorder2;
  Border custTitleBorder;
  Border custContactBorder;
  Border mapDirectoryBorder;
  Border mapInfoBorder;
  Border mapLatLonBorder;
  Border mapSelectBorder;
  Border checkBoxBorder;
  Border eventDisplayBorder;
  /**
   * Panels nest as content pane > innerPane (BorderLayout), which holds parametersPane at NORTH,
   * checkBoxPane at CENTER and mainPane at SOUTH.
   */
  javax.swing.JPanel parametersPane = new JPanel();
  javax.swing.JPanel checkBoxPane = new JPanel();
  javax.swing.JPanel innerPane = new JPanel();
  javax.swing.JPanel custTitlePane = new JPanel();
  javax.swing.JPanel custContactPane = new JPanel();
  javax.swing.JPanel mapDirectoryPane = new JPanel();
  javax.swing.JPanel mapInfoPane = new JPanel();
  javax.swing.JPanel mapLatLonPane = new JPanel();
  javax.swing.JPanel mapSelectPane = new JPanel();
  javax.swing.JPanel eventDisplayPane = new JPanel();
  javax.swing.JPanel mainPane = new JPanel();
  BorderLayout borderLayout3 = new BorderLayout();
  javax.swing.JPanel okCancelPane = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  /**
   * gridLayout1 stacks Cancel above OK in two rows, gridLayout2 gives parametersPane seven
   * one-column rows, and gridLayout3 lays the check boxes out in a 2x2 grid.
   */
  GridLayout gridLayout1 = new GridLayout();
  GridLayout gridLayout2 = new GridLayout();
  GridLayout gridLayout3 = new GridLayout();
  JButton cancelButton = new JButton();
  JButton okButton = new JButton();
  /**
   * One FlowLayout instance is shared by every group pane, so the left alignment that jbInit sets
   * on it applies to all of them.
   */
  FlowLayout flowLayout1 = new FlowLayout();
  JTextField custTitle = new JTextField();
  JTextField custContact = new JTextField();
  JTextField mapDirectory = new JTextField();
  JTextField mapDescription = new JTextField();
  /**
   * These four fields show the limits of the selected map; their text is parsed back with
   * Misc.atod when the selection changes or OK is pressed.
   */
  JTextField mapLatitudePlus = new JTextField();
  JTextField mapLatitudeMinus = new JTextField();
  JTextField mapLongitudePlus = new JTextField();
  JTextField mapLongitudeMinus = new JTextField();
  JTextField eventYoungAge = new JTextField();
  JTextField eventOldAge = new JTextField();
  JTextField eventSizeFactor = new JTextField();
  JButton mapBrowseButton = new JButton();
  JCheckBox logFile = new JCheckBox();
  JCheckBox callFile = new JCheckBox();
  JCheckBox statusFile = new JCheckBox();
  JCheckBox events = new JCheckBox();
  JCheckBox utcTime = new JCheckBox();
  /**
   * mapSelection picks the map whose description and limits are being edited; mapPrimary picks the
   * map that new HTTP hosts default to. Both list _mapNames in index order.
   */
  JComboBox mapSelection = new JComboBox();
  JComboBox mapPrimary = new JComboBox();
  JButton mapSelectAdd = new JButton();
  JButton mapSelectDel = new JButton();
  JButton mapSelectRen = new JButton();
  BorderLayout borderLayout4 = new BorderLayout();
  BorderLayout borderLayout1 = new BorderLayout();

  // Static data for all to use...
  static String _custTitle = "";
  static String _custContact = "";
  static String _mapDirectory = "";
  static String _mapDescription = "";
  String _docBasic = "";
  /**
   * Read from ConfigPath and written back by OK with a trailing File.separator appended.
   */
  static String _cfgPath = "";
  /**
   * _nmsLogFile, _dataDirectory, _heartbeatFile and _fileCopyQueue come from the LOG:, DATA:,
   * HEARTBEAT: and COPYQUEUE: lines of the second config file; a value whose line is absent keeps
   * its previous content.
   */
  static String _nmsLogFile = "";
  static boolean _logFileNeeded = false;
  static String _dataDirectory = "";
  static String _heartbeatFile = "";
  static String _fileCopyQueue = "";
  static boolean _callFilesNeeded = false;
  static boolean _statusFilesNeeded = false;
  static boolean _eventsNeeded = false;
  static boolean _utcTime = true;
  /**
   * Starts true so the first readParams call loads the file; readParams clears it, and the
   * constructor, OK and Cancel set it again to force a reread.
   */
  static boolean _updateNeeded = true;
  /**
   * Length of every per-map array, at least 1 after readParams; addMapInfo and delMapInfo must
   * change it together with the arrays.
   */
  static int _mapCount = 0;
  /**
   * Index of the primary map; readParams passes -1 as its default.
   */
  static int _primaryMapIndex = 0;
  // Mappings for HTTP requests
  static Vector _hostMaps = new Vector();
  static Vector _hostMapIndex = new Vector();
  static Vector _hostMapTime = new Vector();
  static boolean _mapUpdateForced = false;

  /**
   * Parallel per-map arrays, each _mapCount long. readParams orders each Plus/Minus pair so Plus
   * is not below Minus, but values typed in the dialog are stored as entered.
   */
  private static String[] _mapNames;
  private static String[] _mapDescriptions;
  private static double[] _mapLatitudePlus;
  private static double[] _mapLatitudeMinus;
  private static double[] _mapLongitudePlus;
  private static double[] _mapLongitudeMinus;
  /**
   * Values of the EventYoung, EventOld and EventFactor keys, with defaults 4, 24 and 1.0; the tool
   * tips give the two ages in hours.
   */
  private static double _eventYoungAge;
  private static double _eventOldAge;
  private static double _eventSizeFactor;
  /**
   * Index of the map whose values are currently in the edit fields, or -1 for none;
   * updateMapSpecificInfo saves the fields to this index before it loads the newly selected map.
   */
  int _lastSelection = -1;
  /**
   * Map shown when the dialog is built; as an instance field it starts at 0 for each new dialog.
   */
  int _mapSelectionIndex = 0;

  /**
   * While false, updateMapSpecificInfo ignores combo box events, so rebuilding the list in
   * updateMapSelection neither saves nor loads the fields.
   */
  boolean processSelectChanges = true;

  // The parent for referencing...
  Frame1 _parent = null;


  /**
   * Forces a fresh read before the controls are built, so the dialog shows what is in the file
   * rather than in-memory edits left by an earlier dialog. An exception from jbInit is printed,
   * and the dialog is still packed.
   */
  public SetupDlg(Frame1 frm) {
    super(frm);

    _parent = frm;

    _updateNeeded = true;
    readParams();

    // Set up the GUI stuff
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }

    pack();
  }

  /**
   * Creates and wires all controls, then fills them from the cached statics. It must run after
   * readParams, because it indexes the per-map arrays.
   */
  private void jbInit() throws Exception {
    getContentPane().setBackground(SystemColor.control);
    this.setTitle("NMS Mapper Setup");
    // Each border is a 1-pixel black line with a plain 12-point Dialog title; 1 and 2 are
    // TitledBorder.LEFT and TitledBorder.TOP.
    titledBorder1 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Example file param 1",1,2,new java.awt.Font("Dialog", 0, 12),Color.black);
    titledBorder2 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Example file param 2",1,2,new java.awt.Font("Dialog", 0, 12),Color.black);
    custTitleBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Customer Web Page Title",1,2,new java.awt.Font("Dialog", 0, 12),Color.black);
    custContactBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Customer Contact Link",1,2,new java.awt.Font("Dialog", 0, 12),Color.black);
    mapDirectoryBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Map Directory",1,2,new java.awt.Font("Dialog", 0, 12),Color.black);
    mapInfoBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Map Description",1,2,new java.awt.Font("Dialog", 0, 12),Color.black);
    mapLatLonBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Map Latitude/Longitude Limits",1,2,new java.awt.Font("Dialog", 0, 12),Color.black);
    mapSelectBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Map Selection",1,2,new java.awt.Font("Dialog", 0, 12),Color.black);
    checkBoxBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Page Links",1,2,new java.awt.Font("Dialog", 0, 12),Color.black);
    eventDisplayBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Event Display Variables",1,2,new java.awt.Font("Dialog", 0, 12),Color.black);
    mainPane.setLayout(borderLayout2);
    innerPane.setMinimumSize(new Dimension(119, 91));
    innerPane.setLayout(borderLayout1);
    checkBoxPane.setLayout(gridLayout3);

    parametersPane.setLayout(gridLayout2);
    okCancelPane.setLayout(gridLayout1);
    // Two rows and one column stack Cancel above OK.
    gridLayout1.setColumns(1);
    gridLayout1.setRows(2);
    gridLayout1.setVgap(5);

    gridLayout2.setColumns(1);
    // Seven rows, one for each group pane added below.
    gridLayout2.setRows(7);
    gridLayout2.setVgap(1);

    gridLayout3.setColumns(2);
    gridLayout3.setRows(2);
    gridLayout3.setVgap(1);

    // Every button and combo box forwards to a handler on this dialog through the adapter classes
    // at the end of the file.
    cancelButton.addActionListener(new SetupDlg_cancelButton_actionAdapter(this));
    cancelButton.setToolTipText("Exit and discard changes");
    cancelButton.setText("Cancel");
    okButton.addActionListener(new SetupDlg_okButton_actionAdapter(this));
    okButton.setText("OK");
    okButton.setToolTipText("Save the modified parameters");

    custTitlePane.setLayout(flowLayout1);
    custTitlePane.setBorder(custTitleBorder);
    custTitle.setToolTipText("Customer Web Page Title");
    custContactPane.setLayout(flowLayout1);
    custContactPane.setBorder(custContactBorder);
    custContact.setToolTipText("Customer Contact Link");
    mapDirectoryPane.setLayout(flowLayout1);
    mapDirectoryPane.setBorder(mapDirectoryBorder);
    mapDirectory.setToolTipText("Map Directory");
    mapBrowseButton.addActionListener(new SetupDlg_mapBrowseButton_actionAdapter(this));
    mapBrowseButton.setToolTipText("Browse to locate a map path");
    mapBrowseButton.setText("Browse Path");
    mapInfoPane.setLayout(flowLayout1);
    mapInfoPane.setBorder(mapInfoBorder);
    mapLatLonPane.setLayout(flowLayout1);
    mapLatLonPane.setBorder(mapLatLonBorder);
    mapDescription.setToolTipText("Map Description");
    mapLatitudePlus.setToolTipText("Map Latitude Plus (degrees)");
    mapLatitudeMinus.setToolTipText("Map Latitude Minus (degrees)");
    mapLongitudePlus.setToolTipText("Map Longitude Plus (degrees)");
    mapLongitudeMinus.setToolTipText("Map Longitude Minus (degrees)");
    mapSelectPane.setLayout(flowLayout1);
    mapSelectPane.setBorder(mapSelectBorder);
    mapSelection.addActionListener(new SetupDlg_mapSelection_actionAdapter(this));
    mapSelection.setToolTipText("Select a map for info editing");
    mapPrimary.addActionListener(new SetupDlg_mapPrimary_actionAdapter(this));
    mapPrimary.setToolTipText("Select a primary map");
    mapSelectAdd.addActionListener(new SetupDlg_mapAdd_actionAdapter(this));
    mapSelectAdd.setToolTipText("Add a new map entry to the list");
    mapSelectAdd.setText("Add");
    mapSelectDel.addActionListener(new SetupDlg_mapDel_actionAdapter(this));
    mapSelectDel.setToolTipText("Delete the current map entry from the list");
    mapSelectDel.setText("Delete");
    mapSelectRen.addActionListener(new SetupDlg_mapRename_actionAdapter(this));
    mapSelectRen.setToolTipText("Rename the current map entry");
    mapSelectRen.setText("Rename");
    eventDisplayPane.setLayout(flowLayout1);
    eventDisplayPane.setBorder(eventDisplayBorder);
    logFile.setText("NMS Log File");
    logFile.setToolTipText("NMS Log File");
    callFile.setText("NMS Call Files");
    callFile.setToolTipText("NMS Call Files");
    statusFile.setText("Instrument Status Files");
    statusFile.setToolTipText("Instrument Status Files");
    events.setText("Event Data");
    events.setToolTipText("Event Data");
    utcTime.setText("Instrument Uses UTC");
    utcTime.setToolTipText("Instrument time base is UTC");

    flowLayout1.setAlignment(FlowLayout.LEFT);
    getContentPane().setLayout(borderLayout4);
    getContentPane().add(innerPane, BorderLayout.CENTER);
    innerPane.add(parametersPane, BorderLayout.NORTH);
    innerPane.add(checkBoxPane, BorderLayout.CENTER);
    // The order of these adds sets the top-to-bottom row order in the seven-row grid.
    parametersPane.add(custTitlePane, null);
    parametersPane.add(custContactPane, null);
    parametersPane.add(mapDirectoryPane, null);
    parametersPane.add(eventDisplayPane, null);
    parametersPane.add(mapSelectPane, null);
    parametersPane.add(mapInfoPane, null);
    parametersPane.add(mapLatLonPane, null);
    custTitlePane.add(custTitle, null);
    custContactPane.add(custContact, null);
    mapDirectoryPane.add(mapDirectory, null);
    mapDirectoryPane.add(mapBrowseButton, null);
    mapInfoPane.add(mapDescription, null);
    mapLatLonPane.add(mapLatitudePlus, null);
    mapLatLonPane.add(mapLatitudeMinus, null);
    mapLatLonPane.add(mapLongitudePlus, null);
    mapLatLonPane.add(mapLongitudeMinus, null);
    mapSelectPane.add(mapSelection, null);
    mapSelectPane.add(mapSelectAdd, null);
    mapSelectPane.add(mapSelectDel, null);
    mapSelectPane.add(mapSelectRen, null);
    mapSelectPane.add(mapPrimary, null);
    checkBoxPane.setBorder(checkBoxBorder);
    checkBoxPane.add(logFile, null);
    checkBoxPane.add(callFile, null);
    checkBoxPane.add(statusFile, null);
    checkBoxPane.add(events, null);

    eventYoungAge.setToolTipText("Age in hours of NEW events");
    eventOldAge.setToolTipText("Age in hours of OLD events");
    eventSizeFactor.setToolTipText("Event size factor (degree/g)");
    eventDisplayPane.add(eventYoungAge, null);
    eventDisplayPane.add(eventOldAge, null);
    eventDisplayPane.add(eventSizeFactor, null);
    eventDisplayPane.add(utcTime, null);

    // mainPane at the bottom, with okCancelPane on its east side, places the buttons at the lower
    // right.
    innerPane.add(mainPane, BorderLayout.SOUTH);
    mainPane.add(okCancelPane, BorderLayout.EAST);
    okCancelPane.add(cancelButton, null);
    okCancelPane.add(okButton, null);

    custTitle.setText(_custTitle);
    custTitle.setColumns(40);
    custContact.setText(_custContact);
    custContact.setColumns(40);
    mapDirectory.setText(_mapDirectory);
    mapDirectory.setColumns(40);
    mapDescription.setText(_mapDescription);
    mapDescription.setColumns(40);
    // The limit fields show the entry at _mapSelectionIndex, which is 0 here; readParams
    // guarantees that entry 0 exists.
    mapLatitudePlus.setText(""+_mapLatitudePlus[_mapSelectionIndex]);
    mapLatitudePlus.setColumns(7);
    mapLatitudeMinus.setText(""+_mapLatitudeMinus[_mapSelectionIndex]);
    mapLatitudeMinus.setColumns(7);
    mapLongitudePlus.setText(""+_mapLongitudePlus[_mapSelectionIndex]);
    mapLongitudePlus.setColumns(7);
    mapLongitudeMinus.setText(""+_mapLongitudeMinus[_mapSelectionIndex]);
    mapLongitudeMinus.setColumns(7);
    eventYoungAge.setText(""+_eventYoungAge);
    eventYoungAge.setColumns(7);
    eventOldAge.setText(""+_eventOldAge);
    eventOldAge.setColumns(7);
    eventSizeFactor.setText(""+_eventSizeFactor);
    eventSizeFactor.setColumns(7);
    logFile.setSelected(_logFileNeeded);
    callFile.setSelected(_callFilesNeeded);
    statusFile.setSelected(_statusFilesNeeded);
    events.setSelected(_eventsNeeded);
    utcTime.setSelected(_utcTime);

    // Flag the next selection change as real
    processSelectChanges = true;

    // Rebuilds the list and selects the index. Any action event this raises reaches
    // updateMapSpecificInfo with _lastSelection at -1, so the fields are loaded and nothing is
    // saved back.
    updateMapSelection(_mapSelectionIndex);
    // Fills mapPrimary and selects the cached primary index.
    updatePrimaryMapSelection(_primaryMapIndex);
  }

  /**
   * Reloads every cached setting, but only while _updateNeeded is set. It reads NMSMapper.ini,
   * builds the per-map arrays, rebuilds the local map copies, empties the host table and then
   * scans the second file. Example: with no MapCount key there is one map named MAP1 with all four
   * limits 0.0.
   */
  public static void readParams() {
    if (_updateNeeded) {
      // Cleared before the work starts, so later calls skip the reload even if a step below fails.
      _updateNeeded = false;

      ConfigFile pFile = new ConfigFile("NMSMapper.ini");

      // A read failure is swallowed; the lookups below then run on whatever was loaded, with the
      // defaults passed to each call.
      try {
        pFile.read();
      }
      catch (IOException ioe) {
      }

      _cfgPath = pFile.getValue("ConfigPath", "");
      _custTitle = pFile.getValue("CustTitle", "Customer Web Page Title");
      _custContact = pFile.getValue("CustContact", "");
      _mapDirectory = pFile.getValue("MapDirectory", "");
      // Each page-link flag and UTCTime are given true as the default.
      _logFileNeeded = pFile.getBoolean("LogFile", true);
      _callFilesNeeded = pFile.getBoolean("CallFile", true);
      _statusFilesNeeded = pFile.getBoolean("StatusFile", true);
      _eventsNeeded = pFile.getBoolean("EventFile", true);
      _utcTime = pFile.getBoolean("UTCTime", true);
      _mapCount = pFile.getInt("MapCount", 0);
      _primaryMapIndex = pFile.getInt("PrimaryMapIndex", -1);

      // Ensure at least one map exists
      if (_mapCount < 1)
        _mapCount =1;
      // Arrays are sized from the clamped count. Example: MapCount=0 becomes 1, so one default
      // entry is built.
      _mapNames = new String[_mapCount];
      _mapDescriptions = new String[_mapCount];
      _mapLatitudePlus = new double[_mapCount];
      _mapLatitudeMinus = new double[_mapCount];
      _mapLongitudePlus = new double[_mapCount];
      _mapLongitudeMinus = new double[_mapCount];
      double temp;
      // Per-map keys are the field name plus the index with no separator, such as Name0 and
      // LatPlus0.
      for (int i=0; i<_mapCount; i++) {
        _mapNames[i] = pFile.getValue("Name"+i, "MAP"+(i+1));  // Can't have an empty map name!
        _mapDescriptions[i] = pFile.getValue("Descr"+i, "");
        _mapLatitudePlus[i] = pFile.getDouble("LatPlus"+i, 0.0);
        _mapLatitudeMinus[i] = pFile.getDouble("LatMinus"+i, 0.0);
        // Swaps the pair so Plus holds the larger bound. Example: LatPlus0=10 and LatMinus0=20 are
        // stored as 20 and 10.
        if (_mapLatitudePlus[i] < _mapLatitudeMinus[i]) {
          temp = _mapLatitudePlus[i];
          _mapLatitudePlus[i] = _mapLatitudeMinus[i];
          _mapLatitudeMinus[i] = temp;
        }
        _mapLongitudePlus[i] = pFile.getDouble("LongPlus"+i, 0.0);
        _mapLongitudeMinus[i] = pFile.getDouble("LongMinus"+i, 0.0);
        if (_mapLongitudePlus[i] < _mapLongitudeMinus[i]) {
          temp = _mapLongitudePlus[i];
          _mapLongitudePlus[i] = _mapLongitudeMinus[i];
          _mapLongitudeMinus[i] = temp;
        }
      }
      _eventYoungAge = pFile.getDouble("EventYoung", 4);
      _eventOldAge = pFile.getDouble("EventOld", 24);
      _eventSizeFactor = pFile.getDouble("EventFactor", 1.0);

      // Purge the local dir and fill it with the map files
      purgeLocalMaps();
      copyLocalMaps();

      // Reset mapping entries
      _hostMaps = new Vector();
      _hostMapIndex = new Vector();
      _hostMapTime = new Vector();
      _mapUpdateForced = true;

      // Read in the contents of the config file if there is one
      BufferedReader reader = null;
      try {
        // If this fixed path cannot be opened, the IOException is caught below and the four values
        // keep their previous contents.
        reader = new BufferedReader(new FileReader("C:\\mininmgr.ini"));
        String lineValue;

        StringTokenizer theTokens = null;

        while ((lineValue = reader.readLine()) != null) {
          lineValue = lineValue.trim();

          if (lineValue.length() > 0) {
            // Splits on whitespace and keeps only the first token after the keyword. Example:
            // "LOG: nms.log" sets _nmsLogFile to nms.log, and a path containing a space is cut at
            // the space.
            theTokens = new StringTokenizer(lineValue);

            String firstToken = theTokens.nextToken();

            // Keywords match case-insensitively and must include the colon; a later line with the
            // same keyword overrides an earlier one.
            if (firstToken.equalsIgnoreCase("LOG:")) {
              if (theTokens.hasMoreTokens()) {
                _nmsLogFile = theTokens.nextToken();
              }
            }

            if (firstToken.equalsIgnoreCase("DATA:")) {
              if (theTokens.hasMoreTokens()) {
                _dataDirectory = theTokens.nextToken();
              }
            }

            if (firstToken.equalsIgnoreCase("HEARTBEAT:")) {
              if (theTokens.hasMoreTokens()) {
                _heartbeatFile = theTokens.nextToken();
              }
            }

            if (firstToken.equalsIgnoreCase("COPYQUEUE:")) {
              if (theTokens.hasMoreTokens()) {
                _fileCopyQueue = theTokens.nextToken();
              }
            }
          }
        }
      }
      catch (java.io.IOException e) {
        // A missing or unreadable file is ignored
      }
      finally {
        // close is attempted only if the file was opened, and a failure to close is ignored.
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
          }
        }
      }
    }
  }

  /**
   * Deletes only files whose names end in .bmp, in any letter case, from the local folder, or
   * creates the folder if it does not exist.
   */
  public static void purgeLocalMaps() {
    // _mapDirectory is joined with no separator, so it has to end with one. Example: "D:\maps\"
    // gives "D:\maps\local". The browse button appends a separator for this reason.
    File locMap = new File(_mapDirectory + "local");
    if (locMap.exists()) {
      File fromDir = new File(_mapDirectory + "local");
      File[] fromFiles;

      fromFiles = fromDir.listFiles();

      for (int i=0; i<fromFiles.length; i++) {
        if (fromFiles[i].getName().toUpperCase().endsWith(".BMP")) {
          fromFiles[i].delete();
        }
      }
    } else {
      // Create the local directory for makeover...
      locMap.mkdir();
    }
  }

  /**
   * Copies each map's <name>.bmp from the map directory into its local subfolder, where
   * getFullMapName points. A failed copy shows one error for that map, and the loop goes on to the
   * next map.
   */
  public static void copyLocalMaps() {
    String from;
    String to;

    for (int i=0; i<_mapCount; i++) {
      from = _mapDirectory + _mapNames[i] + ".bmp";
      to = _mapDirectory + "local\\" + _mapNames[i] + ".bmp";

      try {
        FileUtil.copy(from, to);
      } catch (IOException e) {
        GUI.error("Cannot copy map file "+from);
      }
    }
  }

  /**
   * Each of these accessors calls readParams first, so it returns the file's values after a save
   * or a cancel has set _updateNeeded.
   */
  public static String custTitle() {
    readParams();
    return _custTitle;
  }

  public static String custContact() {
    readParams();
    return _custContact;
  }

  public static String mapDirectory() {
    readParams();
    return _mapDirectory;
  }

  public static double eventOldAge() {
    readParams();
    return _eventOldAge;
  }

  public static double eventYoungAge() {
    readParams();
    return _eventYoungAge;
  }

  public static double eventSizeFactor() {
    readParams();
    return _eventSizeFactor;
  }

  /**
   * Saves the fields of the map being shown into the arrays, then writes NMSMapper.ini. The file
   * is read first, so setValue works on its existing contents. The map entries and the primary
   * index come from the shared statics, and the remaining values come from the controls.
   */
  void okButton_actionPerformed(ActionEvent e) {
    // Without this call, edits to the map now shown would not reach the arrays before they are
    // written.
    updateMapSpecificInfo();

    ConfigFile thisFile = new ConfigFile("NMSMapper.ini");

    try {
      thisFile.read();
    }
    catch (IOException ioe) {
    }

    try {
      // Example: a ConfigPath of "cfg" is saved as "cfg" followed by File.separator.
      if (!_cfgPath.endsWith(File.separator))
        _cfgPath += File.separator;
      thisFile.setValue("ConfigPath", _cfgPath);
      thisFile.setValue("CustTitle", custTitle.getText());
      thisFile.setValue("CustContact", custContact.getText());
      thisFile.setValue("MapDirectory", mapDirectory.getText());
      // Booleans are written as the text "true" or "false" and read back by getBoolean.
      thisFile.setValue("LogFile", ""+logFile.isSelected());
      thisFile.setValue("CallFile", ""+callFile.isSelected());
      thisFile.setValue("StatusFile", ""+statusFile.isSelected());
      thisFile.setValue("EventFile", ""+events.isSelected());
      thisFile.setValue("UTCTime", ""+utcTime.isSelected());
      thisFile.setValue("MapCount", ""+_mapCount);
      thisFile.setValue("PrimaryMapIndex", ""+_primaryMapIndex);
      for (int i=0; i<_mapCount; i++) {
        thisFile.setValue("Name"+i, _mapNames[i]);
        thisFile.setValue("Descr"+i, _mapDescriptions[i]);
        thisFile.setValue("LatPlus"+i, ""+_mapLatitudePlus[i]);
        thisFile.setValue("LatMinus"+i, ""+_mapLatitudeMinus[i]);
        thisFile.setValue("LongPlus"+i, ""+_mapLongitudePlus[i]);
        thisFile.setValue("LongMinus"+i, ""+_mapLongitudeMinus[i]);
      }
      // The event values are written as typed, without parsing; readParams converts them with
      // getDouble on the next reread.
      thisFile.setValue("EventYoung", eventYoungAge.getText());
      thisFile.setValue("EventOld", eventOldAge.getText());
      thisFile.setValue("EventFactor", eventSizeFactor.getText());

      thisFile.write();
      
      // Set only after the write succeeds. A failed write leaves the cached values in place, and
      // the dialog stays open.
      _updateNeeded = true;
    }
    catch (IOException ioe) {
      GUI.error("Cannot save the settings file");
      return;
    }
    // Reached only after a successful write, because the catch returns and leaves the dialog open.
    _parent.addToGUI("Configuration updated");

    // Close this parameter dialog
    dispose();
  }

  void cancelButton_actionPerformed(ActionEvent e) {
    // Rereads the saved file, so additions, deletions, renames and limits already stored in the
    // shared arrays are discarded, then closes the dialog.
    _updateNeeded = true;
    readParams();
    dispose();
  }

  /**
   * Only directories can be chosen; cancelling the chooser leaves the field unchanged.
   */
  void mapBrowseButton_actionPerformed(ActionEvent e) {
    // File chooser
    JFileChooser chooser = new JFileChooser();
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    // Show it.
    int returnVal = chooser.showOpenDialog(this);
    if(returnVal == JFileChooser.APPROVE_OPTION) {
      // The trailing separator lets purgeLocalMaps and copyLocalMaps append names directly to the
      // path.
      mapDirectory.setText(chooser.getSelectedFile().getAbsolutePath()+File.separator);
    }
  }

  /**
   * These getters read the shared arrays directly, without calling readParams; an index outside
   * 0.._mapCount-1 throws ArrayIndexOutOfBoundsException.
   */
  public static String getMapName(int map) {
    return _mapNames[map];
  }

  /**
   * Returns the path of the copy made by copyLocalMaps, relative to the map directory. Example:
   * map name MAP1 gives local\MAP1.bmp.
   */
  public static String getFullMapName(int map) {
    return "local\\" + _mapNames[map] + ".bmp";
  }

  public static String getMapDescription(int map) {
    return _mapDescriptions[map];
  }

  public static double getMapLatitudePlus(int map) {
    return _mapLatitudePlus[map];
  }

  public static double getMapLatitudeMinus(int map) {
    return _mapLatitudeMinus[map];
  }

  public static double getMapLongitudePlus(int map) {
    return _mapLongitudePlus[map];
  }

  public static double getMapLongitudeMinus(int map) {
    return _mapLongitudeMinus[map];
  }

  /**
   * The setters write into the shared static arrays, so the static getters see a change at once,
   * before OK is pressed.
   */
  public void setMapName(String name, int map) {
    _mapNames[map] = name;
  }

  public void setMapDescription(String description, int map) {
    _mapDescriptions[map] = description;
  }

  /**
   * The text is converted with Misc.atod and stored without reordering the Plus/Minus pair.
   */
  public void setMapLatitudePlus(String latPlus, int map) {
    _mapLatitudePlus[map] = Misc.atod(latPlus);
  }

  public void setMapLatitudeMinus(String latMinus, int map) {
    _mapLatitudeMinus[map] = Misc.atod(latMinus);
  }

  public void setMapLongitudePlus(String longPlus, int map) {
    _mapLongitudePlus[map] = Misc.atod(longPlus);
  }

  public void setMapLongitudeMinus(String longMinus, int map) {
    _mapLongitudeMinus[map] = Misc.atod(longMinus);
  }

  /**
   * Copies every per-map array into a new array one longer and appends the new entry at index
   * _mapCount. The count is increased last so it matches the new lengths. Example: with 2 maps,
   * the entry lands at index 2 and _mapCount becomes 3.
   */
  public void addMapInfo(String mapName, String mapDescription, double mapLatPlus, double mapLatMinus, double mapLongPlus, double mapLongMinus) {
    // Create all-new arrays for the maps
    String newMapNames[] = new String[_mapCount+1];
    String newMapDescriptions[] = new String[_mapCount+1];
    double newMapLatitudePlus[] = new double[_mapCount+1];
    double newMapLatitudeMinus[] = new double[_mapCount+1];
    double newMapLongitudePlus[] = new double[_mapCount+1];
    double newMapLongitudeMinus[] = new double[_mapCount+1];

    // Copy all elements to a map array
    for (int i=0; i<_mapCount; i++) {
        newMapNames[i] = _mapNames[i];
        newMapDescriptions[i] = _mapDescriptions[i];
        newMapLatitudePlus[i] = _mapLatitudePlus[i];
        newMapLatitudeMinus[i] = _mapLatitudeMinus[i];
        newMapLongitudePlus[i] = _mapLongitudePlus[i];
        newMapLongitudeMinus[i] = _mapLongitudeMinus[i];
    }
    newMapNames[_mapCount] = mapName;
    newMapDescriptions[_mapCount] = mapDescription;
    newMapLatitudePlus[_mapCount] = mapLatPlus;
    newMapLatitudeMinus[_mapCount] = mapLatMinus;
    newMapLongitudePlus[_mapCount] = mapLongPlus;
    newMapLongitudeMinus[_mapCount] = mapLongMinus;

    _mapNames = newMapNames;
    _mapDescriptions = newMapDescriptions;
    _mapLatitudePlus = newMapLatitudePlus;
    _mapLatitudeMinus = newMapLatitudeMinus;
    _mapLongitudePlus = newMapLongitudePlus;
    _mapLongitudeMinus = newMapLongitudeMinus;

    _mapCount++;
  }

  /**
   * Builds arrays one shorter, copying every entry except map and shifting later entries down by
   * one. Example: deleting index 1 from A,B,C gives A,C. The caller must pass a valid index and
   * keep at least one map, which mapDel_actionPerformed checks.
   */
  public void delMapInfo(int map) {
    // Create all-new arrays for the maps
    String newMapNames[] = new String[_mapCount-1];
    String newMapDescriptions[] = new String[_mapCount-1];
    double newMapLatitudePlus[] = new double[_mapCount-1];
    double newMapLatitudeMinus[] = new double[_mapCount-1];
    double newMapLongitudePlus[] = new double[_mapCount-1];
    double newMapLongitudeMinus[] = new double[_mapCount-1];

    // Copy all elements to a map array
    int j = 0;
    for (int i=0; i<_mapCount; i++) {
      if (i != map) {
        newMapNames[j] = _mapNames[i];
        newMapDescriptions[j] = _mapDescriptions[i];
        newMapLatitudePlus[j] = _mapLatitudePlus[i];
        newMapLatitudeMinus[j] = _mapLatitudeMinus[i];
        newMapLongitudePlus[j] = _mapLongitudePlus[i];
        newMapLongitudeMinus[j] = _mapLongitudeMinus[i];
        j++;
      }
    }

    _mapNames = newMapNames;
    _mapDescriptions = newMapDescriptions;
    _mapLatitudePlus = newMapLatitudePlus;
    _mapLatitudeMinus = newMapLatitudeMinus;
    _mapLongitudePlus = newMapLongitudePlus;
    _mapLongitudeMinus = newMapLongitudeMinus;

    _mapCount--;
  }

  /**
   * Rebuilds the selection list from the map names while events are ignored, then turns processing
   * back on and selects position, so the fields load for that entry.
   */
  void updateMapSelection(int position) {
    processSelectChanges = false;
    mapSelection.removeAllItems();

    for (int i=0; i<_mapCount; i++) {
      String thisMap = getMapName(i);
      if (thisMap.length() == 0)
        thisMap = ""+(i+1);
      mapSelection.addItem(thisMap);
    }

    // Enable the processing again, then set the event
    processSelectChanges = true;
    // Reset so the selection below does not save the current fields onto an entry whose index may
    // have shifted after an add or a delete.
    _lastSelection = -1;
    mapSelection.setSelectedIndex(position);
    _mapSelectionIndex = position;
  }

  /**
   * Builds the same list as updateMapSelection but has no event guard. Events from the rebuild
   * reach mapPrimary_actionPerformed and can change _primaryMapIndex, so the last two lines
   * reassign position.
   */
  void updatePrimaryMapSelection(int position) {
    mapPrimary.removeAllItems();

    for (int i=0; i<_mapCount; i++) {
      String thisMap = getMapName(i);
      if (thisMap.length() == 0)
        thisMap = ""+(i+1);
      mapPrimary.addItem(thisMap);
    }

    // Set the event
    mapPrimary.setSelectedIndex(position);
    _primaryMapIndex = position;
  }

  /**
   * A two-step swap: it writes the edit fields into the entry at _lastSelection, then loads the
   * entry now selected and remembers it. Example: editing map 0 and then picking map 2 saves the
   * fields into entry 0, shows entry 2 and sets _lastSelection to 2.
   */
  void updateMapSpecificInfo() {
    if (processSelectChanges) {
      if (_lastSelection >= 0) {
        setMapDescription(mapDescription.getText(), _lastSelection);
        setMapLatitudePlus(mapLatitudePlus.getText(), _lastSelection);
        setMapLatitudeMinus(mapLatitudeMinus.getText(), _lastSelection);
        setMapLongitudePlus(mapLongitudePlus.getText(), _lastSelection);
        setMapLongitudeMinus(mapLongitudeMinus.getText(), _lastSelection);
      }
      int currSelect = mapSelection.getSelectedIndex();
      if (currSelect >= 0) {
        mapDescription.setText(getMapDescription(currSelect));
        mapLatitudePlus.setText(""+getMapLatitudePlus(currSelect));
        mapLatitudeMinus.setText(""+getMapLatitudeMinus(currSelect));
        mapLongitudePlus.setText(""+getMapLongitudePlus(currSelect));
        mapLongitudeMinus.setText(""+getMapLongitudeMinus(currSelect));
        _mapSelectionIndex = currSelect;
      }
      // Set even when currSelect is -1 (empty list), so the next event saves nothing.
      _lastSelection = currSelect;
    }
  }

  void mapSelection_actionPerformed(ActionEvent e) {
    updateMapSpecificInfo();
  }

  /**
   * Skips the -1 index that is reported while the list is being cleared.
   */
  void mapPrimary_actionPerformed(ActionEvent e) {
    int currSelect = mapPrimary.getSelectedIndex();
    if (currSelect >= 0) {
      // Update this selection...
      _primaryMapIndex = currSelect;
    }
  }

  /**
   * Renames the selected entry; a cancelled prompt (null) changes nothing. Both lists are rebuilt,
   * and the selection and the primary index are kept.
   */
  void mapRename_actionPerformed(ActionEvent e) {
    int cursel = mapSelection.getSelectedIndex();
    String newName = GUI.getString("New name for map '"+getMapName(cursel)+"'", "Map Rename");
    if (newName != null) {
      setMapName(newName, cursel);
      updateMapSelection(cursel);
      updatePrimaryMapSelection(_primaryMapIndex);
    }
  }

  /**
   * Appends a new map named by the prompt and selects it. A name equal to an existing one,
   * ignoring case, is rejected with an error.
   */
  void mapAdd_actionPerformed(ActionEvent e) {
    int newPos = mapSelection.getSelectedIndex();
    newPos = _mapCount;

    String newName = GUI.getString("Name of the new map", "Map Add");
    if (newName != null) {
      // See if the name is already in use...
      for (int i=0; i<newPos; i++) {
        if (newName.equalsIgnoreCase(getMapName(i))) {
          GUI.error("That map name is already in use");
          return;
        }
      }
      // A new entry starts with "No Description" and all four limits at 0.0.
      addMapInfo(newName, "No Description", 0.0, 0.0, 0.0, 0.0);
      updateMapSelection(newPos);
      updatePrimaryMapSelection(_primaryMapIndex);
    }
  }

  /**
   * Refuses to delete the only remaining map. After the user confirms, it removes the selected
   * entry and keeps the primary index and the selection within the shorter list.
   */
  void mapDel_actionPerformed(ActionEvent e) {
    int newPos = mapSelection.getSelectedIndex();
    int count = _mapCount;

    if (count <= 1) {
      GUI.error("Sorry, you must have at least one map defined");
      return;
    }

    boolean conf = GUI.getYesNo("Are you SURE you want to do this?", "Map Delete");
    if (conf) {
      // Check for the need to reset the primary map
      if (_primaryMapIndex == newPos)
        _primaryMapIndex = 0;
      else if (_primaryMapIndex > newPos)
        _primaryMapIndex--;

      delMapInfo(newPos);
      count--;
      // Deleting the last entry selects the new last one. Example: with 3 maps, deleting index 2
      // leaves count 2 and selects index 1.
      if (newPos >= count)
        newPos--;
      updateMapSelection(newPos);
      updatePrimaryMapSelection(_primaryMapIndex);
    }
  }

  /**
   * Returns the map index assigned to a client host, and on first sight adds the host with the
   * primary map. Each request refreshes the host's time, so a repeat is logged only if more than
   * 300000 ms (five minutes) have passed since the previous request.
   */
  static int getHostMap(String host, Frame1 parent) {
    readParams();

    long now = System.currentTimeMillis();

    for (int i=0; i<_hostMaps.size(); i++) {
      if (((String) _hostMaps.get(i)).equals(host)) {
        // Log again only if 5 minutes have passed since the last request
        if (now > ((Long) _hostMapTime.get(i)).longValue() + 300000) {
          String log = "HTTP request from "+host;
          parent.addToGUI(log);
        }
        // Update the 'last use' time
        _hostMapTime.set(i, new Long(now));
        return ((Integer) _hostMapIndex.get(i)).intValue();
      }
    }

    // We must not have seen this one before.  Add it, then default to
    // the primary map
    parent.addToGUI("HTTP request from "+host);
    _hostMaps.add(host);
    // Use the primary map
    _hostMapIndex.add(new Integer(_primaryMapIndex));
    // Set the 'last use' time to now...
    _hostMapTime.add(new Long(now));
    return _primaryMapIndex;
  }

  /**
   * Changes the map of a host already in the table; an unknown host is ignored. If a reread is
   * pending, readParams empties the table first, so the call then has no effect.
   */
  static void setMapHost(String host, int selMap) {
    readParams();

    for (int i=0; i<_hostMaps.size(); i++) {
      if (((String) _hostMaps.get(i)).equals(host)) {
        _hostMapIndex.set(i, new Integer(selMap));
      }
    }
  }

  /**
   * Each adapter class holds the dialog passed to it and forwards its action event to one handler
   * method on it.
   */
  class SetupDlg_mapPrimary_actionAdapter implements java.awt.event.ActionListener {
    SetupDlg adaptee;

    SetupDlg_mapPrimary_actionAdapter(SetupDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.mapPrimary_actionPerformed(e);
    }
  }

  /**
   * Also receives the events raised when updateMapSelection rebuilds and selects the list.
   */
  class SetupDlg_mapSelection_actionAdapter implements java.awt.event.ActionListener {
    SetupDlg adaptee;

    SetupDlg_mapSelection_actionAdapter(SetupDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.mapSelection_actionPerformed(e);
    }
  }

  class SetupDlg_mapDel_actionAdapter implements java.awt.event.ActionListener {
    SetupDlg adaptee;

    SetupDlg_mapDel_actionAdapter(SetupDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.mapDel_actionPerformed(e);
    }
  }

  class SetupDlg_mapAdd_actionAdapter implements java.awt.event.ActionListener {
    SetupDlg adaptee;

    SetupDlg_mapAdd_actionAdapter(SetupDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.mapAdd_actionPerformed(e);
    }
  }

  class SetupDlg_mapRename_actionAdapter implements java.awt.event.ActionListener {
    SetupDlg adaptee;

    SetupDlg_mapRename_actionAdapter(SetupDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.mapRename_actionPerformed(e);
    }
  }

  class SetupDlg_mapBrowseButton_actionAdapter implements java.awt.event.ActionListener {
    SetupDlg adaptee;

    SetupDlg_mapBrowseButton_actionAdapter(SetupDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.mapBrowseButton_actionPerformed(e);
    }
  }

  /**
   * Cancel rereads the file and closes the dialog through cancelButton_actionPerformed.
   */
  class SetupDlg_cancelButton_actionAdapter implements java.awt.event.ActionListener {
    SetupDlg adaptee;

    SetupDlg_cancelButton_actionAdapter(SetupDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.cancelButton_actionPerformed(e);
    }
  }

  /**
   * OK writes the file through okButton_actionPerformed.
   */
  class SetupDlg_okButton_actionAdapter implements java.awt.event.ActionListener {
    SetupDlg adaptee;

    SetupDlg_okButton_actionAdapter(SetupDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.okButton_actionPerformed(e);
    }
  }
}
