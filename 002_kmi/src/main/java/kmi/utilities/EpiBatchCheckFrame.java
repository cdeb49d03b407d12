/*
 * Runs a batch noise check on sensor channels stored as hourly MiniSEED files in dated folders,
 * inside a Swing frame. The process action reads per-unit-type thresholds from the configuration
 * and asks for the first and last date folders. It then discovers channel ids, pairs them with
 * typed unit names and loads IIR filter coefficients. For each folder in range it does four
 * things: measures band noise, picks one reference channel per axis, scans every channel chunk by
 * chunk for level exceptions, and compares PSD and coherence against the reference over the
 * reference's quiet window. Settings and paths live in frame fields that the inner ChannelInfo
 * reads, so they must be set before any ChannelInfo is built. Per-channel results collect in one
 * list that feeds the batch.txt report written at the end.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Hashtable;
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

import kmi.filtergen.FilterScreen;
import kmi.guiutil.GUI;
import kmi.guiutil.KFont;
import kmi.guiutil.KImage;
import kmi.guiutil.PngEncoder;
import kmi.guiutil.StringSelectDialog;
import kmi.seismic.IIRFilterImpl1;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.DualCoherenceDataSet;
import kmi.tools.GMTCalendar;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.PSDDataSet;
import kmi.tools.SystemCall;

public class EpiBatchCheckFrame extends JFrame {
  /**
   * Set by the constructor; the static dialog helpers use it as the dialog owner, and the process
   * and setup actions use it to change the title.
   */
  static EpiBatchCheckFrame primaryFrame = null;
  JPanel contentPane;
  JTextArea textArea = new JTextArea();
  JScrollPane jScrollPane1 = new JScrollPane();
  JButton aboutButton = new JButton();
  JButton setupButton = new JButton();
  JButton procButton = new JButton();
  JToolBar toolBar = new JToolBar();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel3 = new JPanel();
  JPanel jPanel2 = new JPanel();
  JPanel jPanel1 = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  /**
   * Static so that the static statusMsg can reach it without a frame instance.
   */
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
  /**
   * _cfg is the common configuration named by the "Common" key of _localCfg; thresholds come from
   * _cfg, while the verbosity and the last data path come from _localCfg.
   */
  ConfigFile _cfg = null;
  ConfigFile _localCfg = null;
  String _unitType = null;
  /**
   * For each of the three axes, the index into _chIdArray of the reference channel, or -1 while
   * none is chosen.
   */
  int [] _goldenUnitIndex = new int[3];
  String _filterPath = null;
  String _filterFile = null;
  /**
   * Filled from the filter file, one denominator/numerator pair per coefficient line; every
   * ChannelInfo constructor passes these arrays and _filterGain to its filter.
   */
  double [] _NumeratorCoefficients;
  double [] _DenominatorCoefficients;
  int _coeffCount = 0;
  double _filterGain = 0;
  /**
   * Both arrays are sorted, and unit i owns the channel ids at positions i*3, i*3+1 and i*3+2;
   * names and ids are matched only by this position.
   */
  String [] _unitArray;
  String [] _chIdArray;
  /**
   * Sample rate read from the unit-type config; it also fixes the channel-id leading letter and
   * the expected scans per hourly file (3600 * _sps).
   */
  int _sps = 200;
  /**
   * Inclusive hour window; files whose name encodes an hour outside it are not listed by
   * ChannelInfo.processDir.
   */
  int _firstHour;
  int _lastHour;
  /**
   * Seconds per analysis chunk, so each chunk holds _glitchLength * _sps samples (10 * 200 = 2000
   * by default).
   */
  int _glitchLength;
  /**
   * Limits on the absolute filtered value: QuietL1 is the level-1 limit for reference channels,
   * GlitchL1 for the others, and GlitchL2 is the level-2 limit for both.
   */
  int _quietL1;
  int _glitchL1;
  int _glitchL2;
  int _verbosity;
  /**
   * Number of exceptions a channel may have beyond its reference's count before it fails; a
   * negative value turns that level's check off.
   */
  int _rejectL1;
  int _rejectL2;
  /**
   * The 1 Hz coherence check and the coherence curve on plots are used only while this value is
   * negative.
   */
  double _rejectCoherence;
  double _rejectPSD1Hz;
  double _rejectPSD10Hz;
  /**
   * Maps each channel id to its ChannelInfo and is rebuilt for every date folder.
   */
  Hashtable _channelList = null;
  /**
   * Collects the ChannelInfo of every channel in every processed folder; the report walks it after
   * all folders are done.
   */
  Vector _failureSaveList = null;
  /**
   * Full path, parent path and folder name of the first (1) and last (2) selected date folders;
   * _wdstr is the name of the folder being processed.
   */
  String _f1str, _p1str, _d1str;
  String _f2str, _p2str, _d2str;
  String _wdstr;
  /**
   * Total listed data files and files read so far, used only for the progress percentage printed
   * by readMoreData.
   */
  int _dataFileCount = 0;
  int _dataFilesRead = 0;
  /**
   * Length in seconds of the window used for PSD and coherence; it also sets the quiet run a
   * reference needs, TF_SECONDS / _glitchLength chunks (2000 with the defaults).
   */
  static final int TF_SECONDS = 20000;
  /**
   * Math.log10(10.0) is 1.0, so the divisions by this constant leave log values unchanged.
   */
  static final double log10 = Math.log10(10.0);
  // KImage frame dimensions and borders
  static final int height = 600;
  static final int width = 780;
  /**
   * The plot area spans x from LM_X to width - RM_X (75 to 775) and y from TM_Y to height - BM_Y
   * (15 to 580); CHAR_W and CHAR_H are the assumed glyph size used for label layout.
   */
  static final int LM_X = 75;
  static final int RM_X = 5;
  static final int TM_Y = 15;
  static final int BM_Y = 20;
  static final int CHAR_H = 12;
  static final int CHAR_W = 7;

  //Construct the frame
  public EpiBatchCheckFrame() {
    // Needed so that processWindowEvent receives window events, including the close request.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      // An initialization failure is only printed, so the frame is still built and registered.
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    // set class-level pointer to the main frame for dialogs to be referenced with
    primaryFrame = this;
  }

  // Component initialization
  private void jbInit() throws Exception  {
    //Set host frame for graphical user inputs.
    GUI.setIconFile("kmilogo.gif");
    // The GUI helper uses this frame as the parent for its error, info and input dialogs.
    GUI.setGUIObject(this);

    // Icons are loaded as resources next to this class.
    this.setIconImage(Toolkit.getDefaultToolkit().getImage(EpiBatchCheckFrame.class.getResource("kmilogo.gif")));
    image2 = new ImageIcon(EpiBatchCheckFrame.class.getResource("Wizard.gif"));
    image3 = new ImageIcon(EpiBatchCheckFrame.class.getResource("help.gif"));
    image4 = new ImageIcon(EpiBatchCheckFrame.class.getResource("multich.gif"));
    image6 = new ImageIcon(EpiBatchCheckFrame.class.getResource("open.gif"));
    image7 = new ImageIcon(EpiBatchCheckFrame.class.getResource("save.gif"));
    contentPane = (JPanel) getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setSize(new Dimension(600, 300));
    this.setTitle("KMI EpiBatchCheck");
    textArea.setBorder(BorderFactory.createRaisedBevelBorder());
    textArea.setText("");
    setupButton.setIcon(image2);
    // Toolbar buttons and menu items share the same adapter classes, so both routes run the same
    // action method.
    setupButton.addActionListener(new EpiBatchCheckFrame_setupButton_actionAdapter(this));
    setupButton.setToolTipText("Setup");
    aboutButton.setIcon(image3);
    aboutButton.addActionListener(new EpiBatchCheckFrame_aboutButton_actionAdapter(this));
    aboutButton.setToolTipText("Help");
    procButton.setIcon(image6);
    procButton.addActionListener(new EpiBatchCheckFrame_procButton_actionAdapter(this));
    procButton.setToolTipText("Process Batch");
    jPanel1.setLayout(borderLayout2);
    statusBar.setBackground(Color.black);
    statusBar.setForeground(Color.red);
    statusBar.setText("Ready");
    jPanel2.setLayout(borderLayout3);
    jPanel3.setLayout(borderLayout4);
    jMenu2.setText("Process");
    jMenuItem4.addActionListener(new EpiBatchCheckFrame_setupButton_actionAdapter(this));
    jMenuItem4.setText("EpiBatchCheck Setup");
    jMenuItem5.addActionListener(new EpiBatchCheckFrame_procButton_actionAdapter(this));
    jMenuItem5.setText("Process Rock Batch");
    // The filter generator can be reached only through this menu item; the toolbar has no button
    // for it.
    jMenuItem7.addActionListener(new EpiBatchCheckFrame_filterButton_actionAdapter(this));
    jMenuItem7.setText("Generate Filter File");
    jMenu3.setText("Help");
    jMenuItem6.addActionListener(new EpiBatchCheckFrame_aboutButton_actionAdapter(this));
    jMenuItem6.setText("About");
    jPanel3.add(jMenuBar1, BorderLayout.NORTH);
    jPanel3.add(toolBar, BorderLayout.SOUTH);
    contentPane.add(jPanel3, BorderLayout.NORTH);
    toolBar.add(setupButton);
    toolBar.add(procButton);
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

    //Open EpiBatchCheck.cfg
    String localCfgPath = System.getProperty("user.home")+File.separatorChar+"EpiBatchCheck.cfg";
    _localCfg = new ConfigFile(localCfgPath);
    try {
      _localCfg.read();
    } catch (IOException ioe) {
      GUI.error("No EpiBatchCheck.cfg defined");
      System.exit(1);
    }
    String realCfgPath = _localCfg.getValue("Common");
    if (realCfgPath == null) {
      GUI.error("No Common cfg file in config");
      System.exit(1);
    }
    // Open the common configuration file named in the local one.
    _cfg = new ConfigFile(realCfgPath);
    // Read the configuration file
    try {
      _cfg.read();
    } catch (IOException ioe) {
      GUI.error("No Common EpiBatchCheck.cfg file found");
      System.exit(1);
    }
  }

  public void fileExit_actionPerformed(ActionEvent e) {
    System.exit(0);
  }

  //Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e) {
    if (e.getID() == WindowEvent.WINDOW_CLOSING);
    // The superclass handles the event first, and the JVM exits afterwards only on a closing
    // request.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      System.exit(0);
    }
  }
  //Image variables
  ImageIcon image2;
  ImageIcon image3;
  ImageIcon image4;
  ImageIcon image6;
  ImageIcon image7;

  //Help | About action performed
  void aboutButton_actionPerformed(ActionEvent e) {
    // Shows a fixed about message through the GUI helper.
    GUI.info("KMI EpiBatchTest Program - v1.0\nCopyright (c) 2012, Example Instruments, Inc.");
  }

  void setupButton_actionPerformed(ActionEvent e) {
    // Select the unit type
    _unitType = choiceSelect("Select Sensor Type", "Unit Type", new String [] {"Basalt","ES-T","ES-U"});
    if (_unitType == null) return;
    primaryFrame.setTitle("KMI EpiBatchCheck (" + _unitType + ")");

    // Open a configuration dialog for EpiBatchCheck
    EpiBatchCheckSetupDlg ebcsd = new EpiBatchCheckSetupDlg(this, _cfg, _localCfg, _unitType);
    Dimension dlgSize = ebcsd.getPreferredSize();
    Dimension frmSize = getSize();
    Point loc = getLocation();
    ebcsd.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
    // Modal, so show() blocks until the dialog closes.
    ebcsd.setModal(true);
    ebcsd.show();
  }

  /**
   * Runs the whole batch on the event thread: selection and configuration, channel discovery,
   * filter loading, then per-folder analysis, then the report. Any error dialog returns at once,
   * with no report written.
   */
  void procButton_actionPerformed(ActionEvent e) {
    // Select the unit type
    _unitType = choiceSelect("Select Sensor Type", "Unit Type", new String [] {"Basalt","ES-T","ES-U"});
    if (_unitType == null) return;
    primaryFrame.setTitle("KMI EpiBatchCheck (" + _unitType + ")");

    // Parse the unit type configuration parameters.
    _filterPath = _cfg.getValue(_unitType + ".FilterPath", "");
    if (_filterPath == null || _filterPath.length() == 0) {
      GUI.error("No band-pass filter path defined");
      return;
    }
    _filterFile = _cfg.getValue(_unitType + ".FilterFile", "");
    if (_filterFile == null || _filterFile.length() == 0) {
      GUI.error("No band-pass filter file selected");
      return;
    }
    String specialChannelLabel = null;
    _sps = _cfg.getInt(_unitType + ".SampleRate", 200);
    // The rate selects the leading letter of the channel ids to look for, e.g. 200 sps gives "B".
    // Any rate other than the six listed leaves the label null and stops the run.
    switch (_sps) {
    case 50:
        specialChannelLabel = "L";
        break;
    case 100:
        specialChannelLabel = "C";
        break;
    case 200:
        specialChannelLabel = "B";
        break;
    case 250:
        specialChannelLabel = "S";
        break;
    case 500:
        specialChannelLabel = "D";
        break;
    case 1000:
        specialChannelLabel = "M";
        break;
    }
    if (specialChannelLabel == null) {
      GUI.error("Unrecognized sample rate: " + _cfg.getInt(_unitType + ".SampleRate", -1));
      return;
    }
    String epiHeightChannelSpec = "." + specialChannelLabel + "01";
    // Values not present in the config fall back to the defaults written here, e.g. hours 3 to 15.
    _firstHour = _cfg.getInt(_unitType + ".FirstHour", 3);
    _lastHour = _cfg.getInt(_unitType + ".LastHour", 15);
    _glitchLength = _cfg.getInt(_unitType + ".GlitchLength", 10);
    _quietL1 = _cfg.getInt(_unitType + ".QuietL1", 5);
    _glitchL1 = _cfg.getInt(_unitType + ".GlitchL1", 10);
    _glitchL2 = _cfg.getInt(_unitType + ".GlitchL2", 50);
    _verbosity = _localCfg.getInt(_unitType + ".Verbosity", 0);
    _rejectL1 = _cfg.getInt(_unitType + ".RejectL1", 3);
    _rejectL2 = _cfg.getInt(_unitType + ".RejectL2", 1);
    _rejectCoherence = _cfg.getDouble(_unitType + ".RejectCoherence", -110);
    _rejectPSD1Hz = _cfg.getDouble(_unitType + ".RejectPSD1Hz", 3);
    _rejectPSD10Hz = _cfg.getDouble(_unitType + ".RejectPSD10Hz", 3);
    // The first chooser opens at the path remembered from the last run; the second opens at the
    // parent of the first choice.
    String lastDirectoryPath = _localCfg.getValue("LastDataPath", System.getProperty("user.home"));
    JFileChooser fc1 = new JFileChooser(lastDirectoryPath);
    fc1.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fc1.setDialogTitle("Select FIRST date folder to be processed");
    int returnVal = fc1.showOpenDialog(this);
    // Cancelling either chooser ends the action before any processing.
    if(returnVal != JFileChooser.APPROVE_OPTION) return;
    File fileObject1 = fc1.getSelectedFile();
    _f1str = fileObject1.getPath();
    _p1str = fileObject1.getParent();
    _d1str = (new File(_f1str)).getName();
    JFileChooser fc2 = new JFileChooser(_p1str);
    fc2.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fc2.setDialogTitle("Select LAST date folder to be processed");
    returnVal = fc2.showOpenDialog(this);
    if(returnVal != JFileChooser.APPROVE_OPTION) return;
    File fileObject2 = fc2.getSelectedFile();
    _f2str = fileObject2.getPath();
    _p2str = fileObject2.getParent();
    _d2str = (new File(_f2str)).getName();
    // Remembers the parent of the last folder for the next run; the same parent becomes the plot
    // root.
    _localCfg.setValue("LastDataPath", _p2str);
    String dataTreeRoot = _p2str;

    // Retrieve the channel ids from all test folders with the date string between _d1str and _d2str.
    Vector chIdList = new Vector();
    // A trailing separator is added so folder names can be appended directly.
    if (!_p1str.endsWith(File.separator)) _p1str += File.separator;
    File fileObjects[] = (new File(_p1str)).listFiles();
    for (int i = 0; i < fileObjects.length; i++) {
      if (!fileObjects[i].isDirectory()) continue;
      String dirName = fileObjects[i].getName();
      // Folders are selected by comparing names as strings, inclusive at both ends, so "20120301"
      // lies in the range "20120215".."20120310" only because such names sort like dates.
      if (dirName.compareTo(_d1str) < 0 || dirName.compareTo(_d2str) > 0) continue;
      // Retrieve Episensor channels to be checked
      String folderPath = _p1str + dirName;
      File curDir = new File(folderPath);
      // Each file's text after its last dot is taken as a channel id if it starts with the rate
      // letter; ids are kept once each, in first-seen order, with files sorted inside each folder.
      File folderFiles[] = curDir.listFiles();
      Arrays.sort(folderFiles);
      for (int j = 0; j < folderFiles.length; j++) {
        String fName = folderFiles[j].getName();
        int ix = fName.lastIndexOf('.');
        if (ix <= 0) continue;
        String nchid = fName.substring(ix+1);
        if (nchid.startsWith(specialChannelLabel) && !chIdList.contains(nchid))
          chIdList.add(nchid);
      }
    }
    // Four ids per unit are assumed, and integer division rounds down, so 9 distinct ids are
    // reported as 2 units.
    if (!GUI.getYesNo("I see data for " + (chIdList.size()/4) + " units. Correct?", "Unit count")) return;
    // Create the ChID list
    _chIdArray = new String [(chIdList.size()/4)*3];
    int zOffs = 0;
    for (int i = 0; i < (chIdList.size()/4)*4; i++) {
      if (i % 4 == 3) continue;
      _chIdArray[zOffs++] = (String) chIdList.get(i);
    }
    // Sorting makes each consecutive triple one unit's axes, which the j/3 and j%3 mapping below
    // relies on.
    Arrays.sort(_chIdArray);

    // User needs to correlate each string to a specific, unique name.
    _unitArray = new String[chIdList.size()/4];
    for (int i = 0; i < chIdList.size()/4; i++) {
      // One name is asked per unit, and the names are sorted afterwards, so alphabetical order,
      // not typing order, decides which channel triple each name is given.
      String name = GUI.getString("Unit name: ", "Unit #" + (i+1));
      _unitArray[i] = name;
    }
    Arrays.sort(_unitArray);

    // Compute the length of the filter
    _coeffCount = 0;
    _filterGain = 0;
    boolean firstLineParsed = false;
    try {
      BufferedReader buf = new BufferedReader(new FileReader(_filterFile));
      while (true) {
        String line = buf.readLine();
        if (line == null) break;
        line = line.trim();
        if (line.startsWith(";")) continue;
        if (line.length() <= 0) continue;
        if (!firstLineParsed) {
          firstLineParsed = true;
          continue; // the first line holds the gain
        }
        _coeffCount++;
      }
      buf.close();
    } catch (IOException ioe) {
      GUI.error("Problems reading filter coefficients file: " + ioe.toString());
      return;
    }
    // Read the filter gain and coefficients.
    _NumeratorCoefficients = new double[_coeffCount];
    _DenominatorCoefficients = new double[_coeffCount];
    boolean grabNextLine = false;
    try {
      BufferedReader buf = new BufferedReader(new FileReader(_filterFile));
      try {
      int index = 0;
      while (true) {
        String line = buf.readLine();
        if (line == null) break;
        line = line.trim();
        if (line.startsWith(";")) continue;
        if (line.length() <= 0) continue;
        StringTokenizer tk = new StringTokenizer(line," \r\n\t");
        if (grabNextLine) {
          if (tk.countTokens() == 2) {
            String d = tk.nextToken();
            _DenominatorCoefficients[index] = Misc.atod(d);
            String n = tk.nextToken();
            _NumeratorCoefficients[index] = Misc.atod(n);
          } else {
            GUI.error("Wrong filter coefficient count");
            return;
          }
          index++;
        } else {
          grabNextLine = true;
          if (tk.countTokens() == 1) {
            _filterGain = Misc.atod(tk.nextToken());
          } else {
            GUI.error("Wrong filter gain count");
            return;
          }
        }
      }
      } finally {
        buf.close();
      }
    } catch (IOException ioe) {
      GUI.error("Problems reading filter coefficients file: " + ioe.toString());
      return;
    }

    // Start the tests
    _failureSaveList = new Vector();
    // The parent folder is listed again, and each date folder in range is analysed on its own with
    // fresh ChannelInfo objects.
    fileObjects = (new File(_p1str)).listFiles();
    for (int i = 0; i < fileObjects.length; i++) {
      // Skip files in top folder
      if (!fileObjects[i].isDirectory()) continue;

      // Skip folders outside the test interval
      String curTestFolderName = fileObjects[i].getName();
      if (curTestFolderName.compareTo(_d1str) < 0 || curTestFolderName.compareTo(_d2str) > 0) continue;
      _wdstr = curTestFolderName;
      // Message for user that we are processing the folder "wdstr"
      System.out.println("Processing: " + _wdstr);
      _dataFileCount = 0;
      _dataFilesRead = 0;
      System.out.println("Locating data files...");
      // Each ChannelInfo is told its unit name (j/3) and axis (j%3); its constructor lists files
      // from _p1str + _wdstr, so _wdstr must be set first.
      int totalChannelCount = _chIdArray.length;
      _channelList = new Hashtable();
      for (int j = 0; j < totalChannelCount; j++) {
        String chid = _chIdArray[j];
        String uid = _unitArray[j/3];

        ChannelInfo ci = new ChannelInfo(chid, uid, j%3, false);
        _channelList.put(chid, ci);
      }
      // Initialize
      double countToCtsSq = 2.384185791015625e-06;

      // First, find the "golden" units and their quietest areas
      _goldenUnitIndex[0] = -1;
      _goldenUnitIndex[1] = -1;
      _goldenUnitIndex[2] = -1;
      double[] pwr_1Hz = new double [totalChannelCount];
      double[] pwr_10Hz = new double [totalChannelCount];
      // We will read up to six hours of data to estimate the noise levels.
      for (int j = 0; j < totalChannelCount; j++) {
        int ax = j % 3;

        String ciKey = _chIdArray[j];
        ChannelInfo ci  = (ChannelInfo) _channelList.get(ciKey);
        ci.setAsGolden(false);
        ci.setCantBeGolden(false);

        // Read up to six hours of data
        int n4data = 3600 * _sps * 6;
        double [] data = new double [n4data];
        int pointer = 0;
        boolean skipFirst = true;
        while (pointer < n4data) {
          // readMoreData returns false when the channel has no more files or a file cannot be
          // read.
          if (!ci.readMoreData()) {
            break;
          }
          // The first hourly file of the folder is read but not used; the six hours start with the
          // second file.
          if (skipFirst) {
            skipFirst = false;
            continue; // Skip the first file
          }
          MiniSeedChannelHolder msch = ci.getMsch();
          int scanCount = msch.getScanCount();
          for (int k = 0; k < scanCount; k++) {
            if (pointer >= n4data) break;
            int cVal = msch.getMData(k);
            data[pointer++] = cVal * countToCtsSq;
          }
        }
        // Now compute the mean PSD level in the 1-2Hz and 9-11Hz bands
        if (pointer < n4data) {
          GUI.error("Not enough initial data for " + ciKey);
          return;
        }
        PSDDataSet ds = new PSDDataSet(data, _sps);
        double _sum1Hz = 0.0;
        double _cnt1Hz = 0.0;
        double _sum10Hz = 0.0;
        double _cnt10Hz = 0.0;
        // Each band level is the mean of 10 * log10(PSD) over the points whose frequency lies in
        // 1..2 Hz or 9..11 Hz, bounds included.
        for (int k = 0; k < ds.psdPoints(); k++) {
          if (ds.psdFreqAt(k) >= 1 && ds.psdFreqAt(k) <= 2) {
            double c = Math.log10(ds.psdValueAt(k));
            c = 10.0 * c;
            _sum1Hz += c;
            _cnt1Hz += 1.0;
          }
          if (ds.psdFreqAt(k) >= 9 && ds.psdFreqAt(k) <= 11) {
            double c = Math.log10(ds.psdValueAt(k));
            c = 10.0 * c;
            _sum10Hz += c;
            _cnt10Hz += 1.0;
          }
        }
        double avg1Hz = _sum1Hz / _cnt1Hz;
        double avg10Hz = _sum10Hz / _cnt10Hz;
        pwr_1Hz[j] = avg1Hz;
        pwr_10Hz[j] = avg10Hz;
        // Rewinds the channel to its first file and clears filter and quiet state, so the
        // exception scan starts from the beginning.
        ci.reset();
      }
      _dataFilesRead = 0;

      // Find the assumed golden channels.
      boolean redo = true;
      // Repeats the choice of references until each chosen one has a quiet run, marking any
      // reference without one so it cannot be chosen again.
      while (redo) {
        redo = false;
        // For each axis, the channel whose noise levels are closest to the other channels is chosen as reference,
        // then its data is checked for a quiet region without exceptions.
        System.out.println("Reference channel check");
        _goldenUnitIndex[0] = -1;
        _goldenUnitIndex[1] = -1;
        _goldenUnitIndex[2] = -1;
        // Every channel is reset and un-marked, then for each axis every eligible channel on that
        // axis is scored by summed absolute dB differences to the others in both bands. With 1 Hz
        // levels -100, -102 and -110 and equal 10 Hz levels, the scores are 12, 10 and 18, so the
        // second channel wins.
        for (int ax = 0; ax < 3; ax++) {
          double acc = Double.MAX_VALUE;
          for (int pn = 0; pn < totalChannelCount; pn++) {
            String ciKey = _chIdArray[pn];
            ChannelInfo ci  = (ChannelInfo) _channelList.get(ciKey);
            ci.reset();
            ci.setAsGolden(false);
            if (!ci.cantBeGolden()) {
              double av = 0.0;
              if (pn % 3 == ax) {
                for (int j = 0; j < totalChannelCount; j++) {
                  if (j % 3 != ax) continue;
                  if (pn == j) continue;
                  av += Math.abs(pwr_1Hz[pn] - pwr_1Hz[j]) + Math.abs(pwr_10Hz[pn] - pwr_10Hz[j]);
                }
                if (av < acc) {
                  _goldenUnitIndex[ax] = pn;
                  acc = av;
                }
              }
            }
          }
        }
        // An axis with no eligible channel ends the search; the check after the loop reports it.
        if (_goldenUnitIndex[0] < 0 || _goldenUnitIndex[1] < 0 || _goldenUnitIndex[2] < 0) break;
        for (int ax = 0; ax < 3; ax++) {
          int ui = _goldenUnitIndex[ax];
          String uKey = _chIdArray[ui];
          ((ChannelInfo) _channelList.get(uKey)).setAsGolden(true);
          System.out.println("Reference Channel " + uKey);
        }

        // Process the data of all units to detect level exceptions
        boolean processAborted = false;
        _dataFilesRead = 0;
        // Each pass advances every axis by one chunk; processAxis returns false when any channel's
        // files run out or an hour is short, so this loop always ends through processAborted.
        while (true) {
          for (int ax = 0; ax < 3; ax++) {
            if (!processAxis(ax)) {
              processAborted = true;
              break;
            }
          }
          if (processAborted) break;
        }
        if (processAborted) {
          // Look for any golden unit without quiet areas
          boolean foundCandidate = false;
          // Any reference that never reached a full quiet run is excluded and the search restarts;
          // if every reference found one, the results stand.
          for (int j = 0; j < _chIdArray.length; j++) {
            String ciKey = _chIdArray[j];
            ChannelInfo ci  = (ChannelInfo) _channelList.get(ciKey);
            if (ci.isGolden()) {
              if (!ci.hasQuiet()) {
                System.out.println("No quiet area: " + ci.getUid() + ":" + ciKey);
                ci.setCantBeGolden(true);
                foundCandidate = true;
              }
            }
          }
          if (foundCandidate) {
            redo = true;
            continue;
          } else break;
        }
        // Data processing complete!
        break;
      }
      // Make sure we have three reference global units
      if (!(_goldenUnitIndex[0] >= 0 && _goldenUnitIndex[1] >=0 && _goldenUnitIndex[2] >= 0)) {
        GUI.error("No reference channels found");
        return;
      }

      // At this point, the best units to be used as reference should have been found
      if (!dataTreeRoot.endsWith(File.separator)) dataTreeRoot += File.separator;
      System.out.println("Computing...    ");

      // Time to do coherence and PSD analysis for the quiet area
      double countScalingConst = 1;
      // Make the golden channels TF array
      for (int ax = 0; ax < 3; ax++) {
        // The reference reads TF_SECONDS from its own quiet start, and each other channel on the
        // axis reads the same window because makeTfArray uses the reference's quiet start.
        String enKey = _chIdArray[_goldenUnitIndex[ax]];
        ChannelInfo refc = (ChannelInfo) _channelList.get(enKey);
        if (!refc.makeTfArray(countScalingConst)) {
          GUI.error("Failed reading TF array: " + refc.error());
          return;
        }
        for (int u = 0; u < _unitArray.length; u++) {
          String enkey2 = _chIdArray[u*3 + ax];
          ChannelInfo teuc = (ChannelInfo) _channelList.get(enkey2);
          if (teuc.isGolden()) continue;
          System.out.println("Processing " + enkey2 + "...");
          if (!teuc.makeTfArray(countScalingConst)) {
            GUI.error("Failed reading TF array: " + teuc.error());
            return;
          }
          // The reference is series A and the channel under test is series B, analysed in bands of
          // 20 steps per decade.
          DualCoherenceDataSet ds = new DualCoherenceDataSet(refc.getTfArray(), teuc.getTfArray(), refc.getTfArray().length, _sps);
          ds.setStepsPerDecade(20);
          ds.run();

          // Compare the PSD at 1Hz to the reference
          double level1Hz = getPsdAVal(ds, 1);
          refc.setGoodPSD1Hz(level1Hz);
          double level10Hz = getPsdAVal(ds, 10);
          refc.setGoodPSD10Hz(level10Hz);
          level1Hz = getPsdBVal(ds, 1);
          // At 1 Hz only excess noise fails: with reference -120 dB and tolerance 3, -116 fails
          // and -124 passes.
          if (level1Hz > refc.psdAt1Hz() + _rejectPSD1Hz) {
            if (_verbosity > 0) System.out.println("PSD1Hz: " + refc.psdAt1Hz() + " vs " + level1Hz);
            teuc.psd1HzFailure(level1Hz);
          }
          // Compare the PSD at 10Hz to the reference
          level10Hz = getPsdBVal(ds, 10);
          // At 10 Hz both directions fail: with reference -130 dB and tolerance 3, both -126 and
          // -134 fail.
          if (level10Hz > refc.psdAt10Hz() + _rejectPSD10Hz || level10Hz < refc.psdAt10Hz() - _rejectPSD10Hz) {
            if (_verbosity > 0) System.out.println("PSD10Hz: " + refc.psdAt10Hz() + " vs " + level10Hz);
            teuc.psd10HzFailure(level10Hz);
          }
          // Coherence at 1Hz; fail if above threshold
          if (_rejectCoherence < 0) {
            double temp = getCohVal(ds, 1);
            if (temp > _rejectCoherence) {
              teuc.coh1HzFailure(temp);
            }
          }

          String title = teuc.getUid() + ":" + enkey2;
          String legend = refc.getUid() + ":" + enKey;
          // The plot stays on the channel under test until evaluation, and its TF array is
          // released right away; the reference's array is released after its axis is done.
          teuc.setImage(produceAPlot(ds, dataTreeRoot, title, legend));
          teuc.clearTfArray();
        }
        refc.clearTfArray();
      }

      // Evaluate each channel, save its plot and release its resources
      for (int chx = 0; chx < _chIdArray.length; chx++) {
        String chKey = _chIdArray[chx];
        ChannelInfo cic = (ChannelInfo) _channelList.get(chKey);
        Vector l1Exceptions = cic.l1Exceptions();
        Vector l2Exceptions = cic.l2Exceptions();
        boolean isGood = true;
        if (!(l1Exceptions.size() == 0 && l2Exceptions.size() == 0)) {
          // Evaluate the unit status taking into account the reference sensor exceptions.
          if (_rejectL1 >= 0 && l1Exceptions.size() > 0) {
            int baseException = cic.getGoldenL1ExceptionCounts();
            if (l1Exceptions.size() - baseException > _rejectL1) isGood = false;
          }
          if (_rejectL2 >= 0 && l2Exceptions.size() > 0) {
            int baseException = cic.getGoldenL2ExceptionCounts();
            if (l2Exceptions.size() - baseException > _rejectL2) isGood = false;
          }
        }
        // Only channels under test carry PSD and coherence flags and a plot, so only they are
        // stamped PASS or FAIL and saved as PNG in the date folder.
        if (!cic.isGolden()) {
          if (cic.psd1HzProblems()) isGood = false;
          if (cic.psd10HzProblems()) isGood = false;
          if (cic.coh1HzProblems()) isGood = false;
        }
        if (!isGood) {
          System.out.println("Unit " + chKey + " failed");
        }
        if (!cic.isGolden()) {
          cic.setPassFail(isGood);
          cic.writeImage(_p1str + _wdstr + File.separator, cic.getUid() + ":" + chKey);
        }
        // Frees file handles, TF data, image and filter, but keeps the ids, flags and exception
        // lists the report reads, and records the folder name for it.
        cic.cleanup(_wdstr);
        _failureSaveList.add(cic);
      }
    } // for all dates in the folder

    // For all units, write the test result to a text file
    // Exceptions list first, then analysis result.
    try {
      // The report is written to batch.txt in the last selected folder, replacing any earlier
      // file, with CRLF line ends.
      BufferedOutputStream resultsFile = new BufferedOutputStream(new FileOutputStream(_p1str + _d2str +
          File.separator + "batch.txt", false));
      resultsFile.write("Test Results for EpiSensor Batch Test\r\n".getBytes());
      LocalCalendar lc = new LocalCalendar(System.currentTimeMillis());
      resultsFile.write(("Date: " + lc.toUSAString() + "\r\n\r\n").getBytes());

      // All units in order to facilitate finding them!!
      for (int iq = 0; iq < _chIdArray.length; iq++) {
        String testUnit = _chIdArray[iq];
        boolean testResult = true;
        boolean havePrintedTitle = false;
        // Vector to hold a list of all tests this unit has been the reference for.
        Vector subordinateMaster = new Vector();
        for (int msx = 0; msx < _failureSaveList.size(); msx++) {
          ChannelInfo cinfo = (ChannelInfo) _failureSaveList.get(msx);
          if (!cinfo.getChid().equalsIgnoreCase(testUnit)) continue;
          if (!havePrintedTitle) {
            havePrintedTitle = true;
            resultsFile.write("\r\n".getBytes());
            resultsFile.write(("Exceptions list for " + cinfo.getUid() + ":" + testUnit).getBytes());
            resultsFile.write("\r\n".getBytes());
            resultsFile.write("-----------------------------".getBytes());
            resultsFile.write("\r\n".getBytes());
          }
          // The folders where this channel was a reference are collected for the "Used as
          // reference channel on" line.
          if (cinfo.isGolden()) subordinateMaster.add(cinfo.getWorkingDir());
          Vector l1Exceptions = cinfo.l1Exceptions();
          Vector l2Exceptions = cinfo.l2Exceptions();
          boolean hasExceptions = true;
          if (l1Exceptions.size() == 0 && l2Exceptions.size() == 0) hasExceptions = false;
          // handle exceptions
          if (hasExceptions) {
            // Evaluate the unit status taking into account the reference sensor exceptions.
            int l1ex = l1Exceptions.size() - cinfo.getGoldenL1ExceptionCounts();
            if (_rejectL1 >= 0 && l1ex > 0) {
              for (int i = 0; i < l1Exceptions.size(); i++) {
                LevelException lex = (LevelException) l1Exceptions.get(i);
                if (_verbosity > 0) {
                  resultsFile.write((cinfo.getWorkingDir() + ": Level1: " + lex.getStrTime() + " (" + lex.getVal() + ")").getBytes());
                  resultsFile.write("\r\n".getBytes());
                }
              }
              if (l1ex <= _rejectL1) {
                resultsFile.write((cinfo.getWorkingDir() + ": (OK with " + l1ex + " small anomalies)").getBytes());
                resultsFile.write("\r\n".getBytes());
              } else {
                resultsFile.write((cinfo.getWorkingDir() + ": FAIL: " + l1ex + " small anomalies").getBytes());
                resultsFile.write("\r\n".getBytes());
                testResult = false;
              }
            }
            int l2ex = l2Exceptions.size() - cinfo.getGoldenL2ExceptionCounts();
            if (_rejectL2 >= 0 && l2ex > 0) {
              for (int i = 0; i < l2Exceptions.size(); i++) {
                LevelException lex = (LevelException) l2Exceptions.get(i);
                if (_verbosity > 0) {
                  resultsFile.write((cinfo.getWorkingDir() + ": Level2: " + lex.getStrTime() + " (" + lex.getVal() + ")").getBytes());
                  resultsFile.write("\r\n".getBytes());
                }
              }
              if (l2ex <= _rejectL2) {
                resultsFile.write((cinfo.getWorkingDir() + ": (OK with " + l2ex + " larger anomalies)").getBytes());
                resultsFile.write("\r\n".getBytes());
              } else {
                resultsFile.write((cinfo.getWorkingDir() + ": FAIL: " + l2ex + " larger anomalies").getBytes());
                resultsFile.write("\r\n".getBytes());
                testResult = false;
              }
            }
          }
          // PSD and coherence failures are reported only for folders where the channel was under
          // test.
          if (!cinfo.isGolden()) {
            // Check threshold for PSD @1Hz
            if (cinfo.psd1HzProblems()) {
              testResult = false;
              resultsFile.write((cinfo.getWorkingDir() + ": FAIL: PSD 1Hz failure (" + Misc.places(cinfo.psdAt1Hz(), 2) + "dB)").getBytes());
              resultsFile.write("\r\n".getBytes());
            }
            if (cinfo.psd10HzProblems()) {
              testResult = false;
              resultsFile.write((cinfo.getWorkingDir() + ": FAIL: PSD 10Hz failure (" + Misc.places(cinfo.psdAt10Hz(), 2) + "dB)").getBytes());
              resultsFile.write("\r\n".getBytes());
            }
            // Check threshold for Coherence @1Hz
            if (cinfo.coh1HzProblems()) {
              testResult = false;
              resultsFile.write((cinfo.getWorkingDir() + ": FAIL: Coherence 1Hz failure (" + Misc.places(cinfo.cohAt1Hz(), 2) + "dB)").getBytes());
              resultsFile.write("\r\n".getBytes());
            }
          }
        }
        // Check subordinate master
        if (subordinateMaster.size() > 0) {
          String buf = "Used as reference channel on ";
          for (int xi = 0; xi < subordinateMaster.size(); xi++) {
            if (xi != 0) buf += ", ";
            buf += (String) subordinateMaster.get(xi);
          }
          resultsFile.write(buf.getBytes());
          resultsFile.write("\r\n".getBytes());
        }
        // PASS is written only if no entry in any folder set a failure.
        if (testResult) {
          resultsFile.write("PASS".getBytes());
          resultsFile.write("\r\n".getBytes());
        }
      }
      resultsFile.close();
    } catch (IOException ioe2) {
      System.err.println("Error writing batch report: " + ioe2.toString());
    }
    // Open the report in notepad
    try {
      // Opens the report with the notepad command; if that fails, the error is only printed.
      SystemCall.run("notepad " + _p1str + _d2str + File.separator + "batch.txt", false);
    } catch (Exception ex) {
      System.err.println("Can't run notepad: " + ex.toString());
    }

    // Done with the batch.
  }

  /**
   * Scans bands from index 1 upward and returns the A-side PSD of the first band whose centre is
   * below hz, or -1.0 if none is.
   */
  public double getPsdAVal(DualCoherenceDataSet ds, double hz) {
    int np = ds.dcSpectrumPoints();
    for (int i = 1; i < np; i++) {
      if (ds.dcBandCenterAt(i) < hz) return ds.dcAPSDAt(i);
    }
    return -1.0;
  }

  /**
   * Same band search as getPsdAVal, but returns the B-side PSD, i.e. the channel under test.
   */
  public double getPsdBVal(DualCoherenceDataSet ds, double hz) {
    int np = ds.dcSpectrumPoints();
    for (int i = 1; i < np; i++) {
      if (ds.dcBandCenterAt(i) < hz) return ds.dcBPSDAt(i);
    }
    return -1.0;
  }

  /**
   * Same band search, returning the value the coherence checks and the red plot curve use.
   */
  public double getCohVal(DualCoherenceDataSet ds, double hz) {
    int np = ds.dcSpectrumPoints();
    for (int i = 1; i < np; i++) {
      if (ds.dcBandCenterAt(i) < hz) return ds.dcEqnPSDAt(i);
    }
    return -1.0;
  }

  /**
   * Draws a 780x600 light grey plot of reference PSD (black), test PSD (blue, 2 px wide) and, when
   * the coherence check is on, the coherence curve (red), on a log frequency axis and a linear dB
   * axis.
   */
  KImage produceAPlot(DualCoherenceDataSet ds, String root, String title, String legend) {
    KImage im = new KImage();
    im.setSize(width, height);
    im.fill(0, 0, width, height, 0xf0f0f0);
    int plot_height = height - TM_Y - BM_Y;
    KFont kf = new KFont(im, 0, 12, 2);
    // Date label
    LocalCalendar lc = new LocalCalendar(System.currentTimeMillis());
    kf.render(424, TM_Y, "DATE: " + lc.toUSAString());
    //Y Axis Label
    kf.setAlign(9);
    String YAxisLabel = "PSD (DB RE CTS2/HZ) -" + " ";
    // Starting y for the vertical label, centred near y = 300 by its length: a combined text of 60
    // characters starts at 300 + 60 * 7 / 2 = 510.
    int y0 = 300 + (YAxisLabel + title.toUpperCase() + " VS " + legend.toUpperCase()).length() * CHAR_W / 2;
    kf.setColor(0x000000);
    kf.render(LM_X - 69, y0, "PSD (DB RE CTS");
    // Each label piece is placed higher than the one before: 98 px for the 14 characters of "PSD
    // (DB RE CTS", 7 px for the raised "2", then 6 character widths for "/HZ) -".
    y0 -= 49 * 2;
    kf.render(LM_X - 75, y0, "2");
    y0 -= (12 - 5);
    kf.render(LM_X - 69, y0, "/HZ) -");
    y0 -= 6 * CHAR_W;
    YAxisLabel = " " + title.toUpperCase() + " VS " + legend.toUpperCase();
    kf.setColor(0x000000);  // Black
    kf.render(LM_X - 69, y0, YAxisLabel);
    // Find the last band whose center is above 0.01Hz
    int validSamples = 0;
    // Bands from index 1 up to validSamples - 1 are plotted and used for the axis ranges.
    for (int i = 1; i < ds.dcSpectrumPoints(); i++) {
      if (ds.dcBandCenterAt(i) > 0.01) validSamples = i;
    }
    // The y range covers every curve that will be drawn, so all of them fit in the plot area.
    double vmax = -Double.MAX_VALUE, vmin = Double.MAX_VALUE;
    // The band at validSamples - 1 and the band at index 1 are passed to the tick and curve code
    // as the lower and upper frequency bounds.
    double fLast = ds.dcBandCenterAt(validSamples-1);
    double fFirst = ds.dcBandCenterAt(1);
    for (int i = 1; i < validSamples; i++) {
      double g = ds.dcAPSDAt(i);
      if (g > vmax) vmax = g;
      if (g < vmin) vmin = g;
    }
    for (int i = 1; i < validSamples; i++) {
      double g = ds.dcBPSDAt(i);
      if (g > vmax) vmax = g;
      if (g < vmin) vmin = g;
    }
    if (_rejectCoherence < 0) {
      for (int i = 1; i < validSamples; i++) {
        double g = ds.dcEqnPSDAt(i);
        if (g > vmax) vmax = g;
        if (g < vmin) vmin = g;
      }
    }
    // Draw axis ticks
    drawXLogTickMarks(im, fLast, fFirst);
    drawYLinearTickMarks(im, vmin, vmax);
    // PSD Axes labels
    kf.setAlign(2);
    String xAxisLabel = "FREQUENCY (HZ)".toUpperCase();
    kf.setColor(0x000000);
    kf.render(425, 570, xAxisLabel);
    // Draw the PSDs
    drawPSD(im, ds, validSamples, 0, fLast, fFirst, vmin, vmax, 0x000000, 1);
    drawPSD(im, ds, validSamples, 1, fLast, fFirst, vmin, vmax, 0x0000ff, 2);
    if (_rejectCoherence < 0) drawPSD(im, ds, validSamples, 2, fLast, fFirst, vmin, vmax, 0xff0000, 1);
    // Draw plot frame
    im.rectangle(LM_X, TM_Y, width - LM_X - RM_X, height - TM_Y - BM_Y, 0x000000);
    return im;
  }

  /**
   * Draws one vertical line at each 1..9 multiple within each decade, doubled at decade starts,
   * and labels each start as 10 with the exponent. With fmin 0.02 and fmax 80, the decades run
   * from -2 to 2, giving 4 decades of (780 - 5 - 75) / 4 = 175 px.
   */
  void drawXLogTickMarks(KImage im, double fmin, double fmax) {
    KFont kf = new KFont(im, 0, 12, 5);
    double minval = fmin;
    double maxval = fmax;
    double logmin = Math.floor(Math.log10(minval)/log10);
    double logmax = Math.ceil(Math.log10(maxval)/log10);
    // Draw the vertical lines
    int numDecades = (int)(logmax - logmin);
    int decadeWidth = (width - RM_X - LM_X) / numDecades;
    int _x;
    for (int i = 0; i <= numDecades; i++) {
      for (int j = 1; j < 11; j++) {
        boolean majorTick = false;
        boolean aLabel = false;
        if (j == 1) majorTick = true;
        else {
          if (i == numDecades) break;
        }
        // Convert log10 to viewing area
        _x = (int) (LM_X + decadeWidth * Math.log10(j * Math.pow(10, i)) / log10);
        im.line(_x, TM_Y, _x, height - BM_Y - 1, 0xc0c0c0);
        if (majorTick) {
          im.line(_x + 1, TM_Y, _x + 1, height - BM_Y - 1, 0xc0c0c0);
        }
        if (j != 1) continue;
        String lab = "" + ((int)(logmin + i));
        // A label is drawn only if its text fits before the right margin.
        if (_x + lab.length() * CHAR_W < width - RM_X) {
          kf.setAlign(4);
          kf.render(_x, height - BM_Y + 6, "10");
          kf.setAlign(3);
          kf.render(_x, height - BM_Y, lab);
        }
      }
    }
  }

  /**
   * Chooses a major step of 10^k, 5*10^k or 2*10^k giving at least four steps across the range,
   * draws minor lines every step/5, and labels the major lines as whole numbers.
   */
  void drawYLinearTickMarks(KImage im, double minval, double maxval) {
    KFont kf = new KFont(im, 0, 12, 5);
    int _y;
    double step = 1;
    double vmin = minval;
    double vmax = maxval;
    int plot_height = height - TM_Y - BM_Y;
    // Compute the mark spacing
    vmin *= step;
    vmax *= step;
    double diff = Math.abs(vmax - vmin);
    // Find the suitable step
    step = 1.0E-7;
    while (step < diff) step *= 10;
    int j = 0;
    while (true) {
      if (diff / step < 4) {
        // Apply the steps 2, 2.5, 2
        switch (j) {
        case 0:
          step /= 2;
          j = 1;
          break;
        case 1:
          step /= 2.5;
          j = 2;
          break;
        case 2:
          step /= 2;
          j = 0;
          break;
        }
      } else break;
    }
    double unisz = step / 5;
    // Pixels per dB, e.g. 565 / 37 = 15.27 for a 37 dB range.
    double yscale = plot_height / (vmax - vmin);
    // Now draw the unitary ticks
    double vstart = (int) (vmin / unisz) * unisz;
    for (double vt = vstart; vt <= vmax; vt += unisz) {
      if (vt < vmin) continue;
      // Convert vt to y coordinate
      _y = (int) (height - BM_Y - (vt - vmin) * yscale);
      im.line(LM_X, _y, width - RM_X, _y, 0xc0c0c0);
    }
    // Print the major ticks and horizontal lines
    double vt = (int) (vmin / step) * step;
    int fd = 0;
    int nd = 0;
    DecimalFormat df = new DecimalFormat();
    df.setMinimumFractionDigits(nd);
    df.setMaximumFractionDigits(nd);
    df.setGroupingUsed(false);
    if (fd < 0) return;
    while (vt <= vmax) {
      if (vt < vmin) {
        vt += step;
        continue;
      }
      _y = (int) (height - BM_Y - (vt - vmin) * yscale);
      // Major lines are drawn one pixel below the minor line at the same value.
      im.line(LM_X, _y + 1, width - RM_X, _y + 1, 0xc0c0c0);
      String lab = df.format(vt);
      kf.setAlign(4);
      kf.render(LM_X - 7, _y - 6, lab);
      vt += step;
    }
  }

  /**
   * Joins consecutive band points from index nsub - 1 down to index 2 for the curve selected by
   * wx.
   */
  void drawPSD(KImage im, DualCoherenceDataSet ds, int nsub, int wx, double fLast, double fFirst, double vmin, double vmax, int color, int lineWidth) {
    double freq1 = ds.dcBandCenterAt(nsub-1);
    double val1 = 0;
    switch (wx) {
    case 0:
      val1 = ds.dcAPSDAt(nsub-1);
      break;
    case 1:
      val1 = ds.dcBPSDAt(nsub-1);
      break;
    case 2:
      val1 = ds.dcEqnPSDAt(nsub-1);
      break;
    }
    double logmin = Math.floor(Math.log10(fLast)/log10);
    double logmax = Math.ceil(Math.log10(fFirst)/log10);
    int numDecades = (int)(logmax - logmin);
    // Integer division as in drawXLogTickMarks, so the curves line up with the grid.
    double decadeWidth = (width - RM_X - LM_X) / numDecades;
    // Draw segment by segment, from the last band down to the second one
    for (int i = nsub-1; i > 1; i--) {
      // Convert freq1 to screen coordinate
      int x0 = rawToX(freq1, logmin, decadeWidth);
      int y0 = rawToY(val1, vmin, vmax);
      int x1 = rawToX(ds.dcBandCenterAt(i), logmin, decadeWidth);
      double val2 = 0;
      switch (wx) {
      case 0:
        val2 = ds.dcAPSDAt(i);
        break;
      case 1:
        val2 = ds.dcBPSDAt(i);
        break;
      case 2:
        val2 = ds.dcEqnPSDAt(i);
        break;
      }
      int y1 = rawToY(val2, vmin, vmax);
      // Paint a line with the selected width
      for (int wc = 0; wc < lineWidth; wc++) {
        im.line(x0, y0+wc, x1, y1+wc, color);
      }
      freq1 = ds.dcBandCenterAt(i);
      val1 = val2;
    }
  }

  /**
   * Log-frequency to pixel: 1 Hz with lmin -2 and 175 px per decade maps to 75 + 175 * 2 = 425.
   */
  int rawToX(double x, double lmin, double decwd) {
    return (int) (LM_X + decwd * (Math.log10(x) / log10 - lmin));
  }

  /**
   * Linear map of vmin to y 580 and vmax to y 15; a value halfway between them maps to 580 -
   * 282.5, truncated to 297.
   */
  int rawToY(double y, double vmin, double vmax) {
    vmin *= 1.0;
    vmax *= 1.0;
    double actualH = height - TM_Y - BM_Y;
    return (int) (height - BM_Y - (y * 1 - vmin) * (actualH / (vmax - vmin)));
  }

  /**
   * Replaces every occurrence, searching again from the start after each one; "U1:B01" with ":" to
   * "." gives "U1.B01".
   */
  String strReplace(String input, String from, String to) {
    int ix = 0;
    int len = from.length();
    while (ix >= 0) {
      ix = input.indexOf(from);
      if (ix >= 0) {
        input = input.substring(0, ix) + to + input.substring(ix+len);
      }
    }
    return input;
  }

  // Save 'im' as a PNG
  public void saveImage(KImage im, String fileName) {
    // If encoding yields null, the file is still created but nothing is written to it; IO errors
    // are only printed.
    PngEncoder pe = new PngEncoder(im, 0, 9);
    try {
      FileOutputStream fos = new FileOutputStream(fileName);
      //encode the image
      byte png[] = pe.pngEncode();
      if (png == null) {
        System.out.println("Null image");
      }
      else fos.write(png);
      //flush output stream and close it
      fos.flush();
      fos.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  // Returns false when the data of a channel on the axis runs out or is incomplete.
  boolean processAxis(int axis) {
    String enkey = _chIdArray[_goldenUnitIndex[axis]];
    ChannelInfo refc = (ChannelInfo) _channelList.get(enkey);
    if (refc.needsData()) {
      if (!refc.readMoreData()) return false;
      if (!refc.fullHour()) {
        System.err.println(refc.error());
        return false;
      }
    }
    // The reference logs any level-1 or level-2 chunk, and its level is returned for the others to
    // compare with.
    int errLevel = refc.processChunk(0);

    // Process all *** running units *** along the current axis.
    for (int i = 0; i < _unitArray.length; i++) {
      enkey = _chIdArray[(i*3)+axis];

      // Read EUTs
      ChannelInfo teuc = (ChannelInfo) _channelList.get(enkey);
      if (teuc != refc && teuc.needsData()) {
        if (!teuc.readMoreData()) return false;
        if (!teuc.fullHour()) {
          System.err.println(teuc.error());
          return false;
        }
      }
      // Process EUTs (the reference's chunk is done above)
      if (teuc != refc) teuc.processChunk(errLevel);
      // Every channel on the axis, the reference included, takes the reference's running exception
      // totals as its baseline.
      teuc.setGoldenExceptionCounts(refc._l1Exceptions.size(), refc._l2Exceptions.size());
    }
    return true;
  }

  void filterButton_actionPerformed(ActionEvent e) {
    // The filter generator opens in the configured filter path for the current unit type, or in
    // the home directory, and is given that key to update.
    String cPath = System.getProperty("user.home");
    cPath = _cfg.getValue(_unitType + ".FilterPath", cPath);
    FilterScreen fs = new FilterScreen(cPath, _cfg, _unitType + ".FilterPath");
    fs.pack();
    fs.show();
  }

  // Static class methods

  // These methods are used to display simple dialogs to request input from the user.
  // String choiceSelect : Select one item from a list of items
  public static String choiceSelect(String title, String prompt, String[] choices) {
    // The dialog is owned by primaryFrame, so it works only after the frame has been constructed.
    return new StringSelectDialog(primaryFrame, title, prompt, choices).getSelection();
  }

  // String[] multiChoiceSelect : Select one or more items from a list. Returns array of selected items.
  public static String[] multiChoiceSelect(String title, String prompt, String[] choices) {
    return new StringSelectDialog(primaryFrame, title, prompt, choices, true).getSelections();
  }

  // confirm: Ask user for confirmation before an irreversible operation
  public static boolean confirm(String title) {
    return GUI.getYesNo("Are you sure you want to do this?", title);
  }

  // Set the "status message" shown at the bottom of the window.
  public static void statusMsg(String msg) {
    // Works on the shared static status label.
    statusBar.setText(msg);
  }

  // Convenience method for "common" GUI initialization
  void initGUIForTest() {
    textArea.setText("");
  }

  // Convenience method to append to main GUI text area.
  void addToGUI(String text) {
    // Adds a newline after each appended text.
    textArea.append(text);
    textArea.append("\n");
  }

  /**
   * Each adapter holds the frame and forwards the event to one of its action methods.
   */
  class EpiBatchCheckFrame_aboutButton_actionAdapter implements ActionListener {
    EpiBatchCheckFrame adaptee;

    EpiBatchCheckFrame_aboutButton_actionAdapter(EpiBatchCheckFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.aboutButton_actionPerformed(e);
    }
  }

  class EpiBatchCheckFrame_filterButton_actionAdapter implements ActionListener {
    EpiBatchCheckFrame adaptee;

    EpiBatchCheckFrame_filterButton_actionAdapter(EpiBatchCheckFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.filterButton_actionPerformed(e);
    }
  }

  class EpiBatchCheckFrame_procButton_actionAdapter implements ActionListener {
    EpiBatchCheckFrame adaptee;

    EpiBatchCheckFrame_procButton_actionAdapter(EpiBatchCheckFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.procButton_actionPerformed(e);
    }
  }

  class EpiBatchCheckFrame_setupButton_actionAdapter implements ActionListener {
    EpiBatchCheckFrame adaptee;

    EpiBatchCheckFrame_setupButton_actionAdapter(EpiBatchCheckFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.setupButton_actionPerformed(e);
    }
  }

  /**
   * Forwards to fileExit_actionPerformed, which ends the JVM.
   */
  class EpiBatchCheckFrame_exitButton_actionAdapter implements ActionListener {
    EpiBatchCheckFrame adaptee;

    EpiBatchCheckFrame_exitButton_actionAdapter(EpiBatchCheckFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.fileExit_actionPerformed(e);
    }
  }

  /**
   * One logged over-limit chunk: start time in milliseconds, the same time as GMT text, and the
   * peak absolute filtered value.
   */
  private class LevelException {
    long _stime;
    String _strtime;
    int _val;
    public LevelException(long stime, String strtime, int val) {
      _stime = stime;
      _strtime = strtime;
      _val = val;
    }
    public long getTime() {
      return _stime;
    }
    public String getStrTime() {
      return _strtime;
    }
    public int getVal() {
      return _val;
    }
  }

  // Utility class to keep data associated with each channel being tested.
  private class ChannelInfo {
    String _chid;
    String _uid;
    /**
     * Axis 0..2, the channel's position within its unit's triple of ids.
     */
    int _ax;
    boolean _golden;
    boolean _cantBeGolden;
    /**
     * Baseline copied from the reference channel of the same axis by processAxis.
     */
    int _goldenL1ExceptionCounts;
    int _goldenL2ExceptionCounts;
    String _error;
    /**
     * Name of the date folder, set at cleanup and printed in the report.
     */
    String _workingDir;

    MiniSeedChannelHolder _msch = null;
    /**
     * Index of the next unread sample within the current file.
     */
    int _sampleIx = 0;
    IIRFilterImpl1 _filter = null;

    /**
     * Sorted paths of this channel's hourly files inside the hour window.
     */
    Vector _fileList;
    Vector _l1Exceptions;
    Vector _l2Exceptions;

    /**
     * Index of the next file to read; after a successful read it points one past the file in
     * memory.
     */
    int _fileIx = 0;

    String latestFile;

    // Data for chunk processing
    int _clvl;
    int _coffs;
    int _cval;

    // Temporary TF array for PSD and coherence
    double [] _tfArray;

    // Quiet area
    boolean _foundQuiet;
    int _quietStart;
    int _quietSize;
    int _quietRemains;

    /**
     * On a reference these hold its own levels from the last comparison; on a channel under test
     * they hold the failing level.
     */
    double _psdAt1Hz;
    double _psdAt10Hz;
    boolean _psd1HzProblems;
    boolean _psd10HzProblems;
    double _cohAt1Hz;
    boolean _coh1HzProblems;
    KImage _image = null;

    public ChannelInfo(String chid, String uid, int axis, boolean golden) {
      _chid = chid;
      _uid = uid;
      _ax = axis;
      _golden = golden;
      _goldenL1ExceptionCounts = 0;
      _goldenL2ExceptionCounts = 0;
      _cantBeGolden = false;
      _psd1HzProblems = false;
      _psd10HzProblems = false;
      _coh1HzProblems = false;
      _msch = null;
      _sampleIx = 0;
      // Coefficients and gain come from the frame fields, so the filter file must already be
      // loaded.
      _filter = new IIRFilterImpl1(3000*4);
      _filter.setCoefficients(_NumeratorCoefficients, _DenominatorCoefficients, _filterGain, 0L, 1);
      _l1Exceptions = new Vector();
      _l2Exceptions = new Vector();
      _fileList = new Vector();
      // Lists this channel's files from the current date folder at construction time.
      processDir(new File(_p1str + _wdstr));
      _foundQuiet = false;
      _quietStart = -1;
      _quietSize = TF_SECONDS / _glitchLength;
      _quietRemains = _quietSize;
      _fileIx = 0;
    }

    /**
     * Rewinds to the first file and clears quiet tracking and filter state, but keeps the
     * exception lists; a repeated pass therefore meets the same chunks again, and processChunk
     * skips entries with equal value and time text.
     */
    public void reset() {
      _foundQuiet = false;
      _quietStart = -1;
      _quietSize = TF_SECONDS / _glitchLength;
      _quietRemains = _quietSize;
      _fileIx = 0;
      _error = null;
      if (_msch != null) {
        _msch.cleanupBeforeExit();
        _msch = null;
      }
      if (_filter != null) _filter.reset();
    }

    /**
     * Drops the large per-folder data but keeps the fields the report reads.
     */
    public void cleanup(String workingDir) {
      _workingDir = workingDir;
      if (_msch != null) {
        _msch.cleanupBeforeExit();
        _msch = null;
      }
      _tfArray = null;
      _image = null;
      _filter = null;
    }

    public void setAsGolden(boolean ok) {
      _golden = ok;
    }

    public void setCantBeGolden(boolean ok) {
      _cantBeGolden = ok;
    }

    public boolean cantBeGolden() {
      return _cantBeGolden;
    }

    public void setGoldenExceptionCounts(int e1Counts, int e2Counts) {
      _goldenL1ExceptionCounts = e1Counts;
      _goldenL2ExceptionCounts = e2Counts;
    }

    public int getGoldenL1ExceptionCounts() {
      return _goldenL1ExceptionCounts;
    }

    public int getGoldenL2ExceptionCounts() {
      return _goldenL2ExceptionCounts;
    }

    public String getWorkingDir() {
      return _workingDir;
    }

    public IIRFilterImpl1 getFilter() {
      return _filter;
    }

    /**
     * Keeps files whose extension equals this channel id and whose hour is in the window: for
     * "713A0313.B25" the fourth character 'A' gives hour 10. Digits map to hours 0-9, letters A-N
     * to 10-23, and any other character counts as hour 0.
     */
    private void processDir(File fp) {
      File fList[] = fp.listFiles();
      Arrays.sort(fList);
      for (int i = 0; i < fList.length; i++) {
        if (!fList[i].isFile()) continue;
        String name = fList[i].getName(); // name == "713A0313.B25"
        String prefix = name;
        String suffix = null;
        int ix = name.indexOf(".");
        if (ix > 0) {
          prefix = name.substring(0, ix);
          suffix = name.substring(ix+1);
        }

        if (suffix != null && suffix.equals(_chid)) {
          // The fourth character of the name encodes the hour
          int X = 0;
          char ch = prefix.toUpperCase().charAt(3);
          switch (ch) {
          case 'A':
          case 'B':
          case 'C':
          case 'D':
          case 'E':
          case 'F':
          case 'G':
          case 'H':
          case 'I':
          case 'J':
          case 'K':
          case 'L':
          case 'M':
          case 'N':
            X = ch - 'A' + 10;
            break;
          case '0':
          case '1':
          case '2':
          case '3':
          case '4':
          case '5':
          case '6':
          case '7':
          case '8':
          case '9':
            X = ch - '0';
            break;
          default:
            break;
          }
          if (X < _firstHour || X > _lastHour) {
            continue;
          }
          _fileList.add(fList[i].getPath());
          // Also adds to the frame's total file count used for progress.
          _dataFileCount++;
        } // if by file extension
      }
    }

    /**
     * True when no file is loaded or all its samples have been used.
     */
    public boolean needsData() {
      if (_msch == null) return true;
      if (_sampleIx >= _msch.getScanCount()) return true;
      return false;
    }

    /**
     * Releases the current file, then loads the next listed one, trying holder settings 9, 10 and
     * 12 in turn; on success it resets the sample index and moves the file index forward.
     */
    public boolean readMoreData() {
      _error = null;
      if (_msch != null) {
        _msch.cleanupBeforeExit();
        _msch = null;
      }
      if (_fileIx >= _fileList.size()) return false; // At the end of files
      // Progress is files read * 100 / files listed, e.g. 30 of 120 prints 25%.
      int percentage = (_dataFilesRead * 100) / _dataFileCount;
      System.out.print("Processing " + percentage + "%   \r");

      _msch = new MiniSeedChannelHolder(9);
      StringBuffer errMsg = new StringBuffer();
      boolean readResult = false;
      try {
        latestFile = (String) _fileList.get(_fileIx);
        readResult = _msch.readFile((String) _fileList.get(_fileIx), errMsg);
        // Retry with other holder settings
        if (!readResult) {
          _msch = new MiniSeedChannelHolder(10);
          errMsg = new StringBuffer();
          readResult = _msch.readFile((String) _fileList.get(_fileIx), errMsg);
          if (!readResult) {
            _msch = new MiniSeedChannelHolder(12);
            errMsg = new StringBuffer();
            readResult = _msch.readFile((String) _fileList.get(_fileIx), errMsg);
          }
        }
      } catch (IOException ioe) {
        _error = "Opening data file: " + ioe.toString();
        return false;
      }
      if (!readResult) {
        _error = "Opening data file: " + errMsg;
        return false;
      }
      _sampleIx = 0;
      _fileIx++;
      _dataFilesRead++;
      return true;
    }

    /**
     * An hourly file must hold exactly 3600 * _sps scans, e.g. 720000 at 200 sps; any other count
     * fails with a message naming the file.
     */
    public boolean fullHour() {
      _error = null;
      if (_msch != null) {
        if (_msch.getScanCount() != 3600 * _sps) {
          _error = "Scan count wrong: " + _msch.getScanCount() + ", s/b " + (3600*_sps) + " - " + latestFile;
          return false;
        }
        return true;
      }
      _error = "No MiniSEED file open";
      return false;
    }

    /**
     * @return the _msch
     */
    public MiniSeedChannelHolder getMsch() {
      return _msch;
    }

    public String error() {
      return _error;
    }

    /**
     * Filters one chunk of _glitchLength * _sps samples and returns its level: 2 if any absolute
     * filtered value exceeds GlitchL2, else 1 if one exceeds the level-1 limit. With the defaults,
     * a value of 7 is level 1 on a reference (limit 5) but 0 on a channel under test (limit 10).
     */
    public int processChunk(int errLevel) {
      _clvl = 0;
      _coffs = 0;
      _cval = 0;
      int sampleCount = _glitchLength * _sps;
      // Process one glitch-length chunk of samples
      for (int i = 0; i < sampleCount; i++) {
        int cVal = _msch.getMData(_sampleIx);
        _filter.filter(cVal);
        cVal = Math.abs(_filter.filtered());
        int lVal = _glitchL1;
        if (_golden) lVal = _quietL1;
        if (cVal > _glitchL2) {
          newlvl(2, cVal);
        } else if (cVal > lVal) {
          newlvl(1, cVal);
        }
        _sampleIx++;
      }
      // Log the chunk if its level is above the given level
      if (_clvl > errLevel) {
        // Integer milliseconds per sample (5 at 200 sps), so a peak at index 1000 of the file
        // starts 5000 ms after the file start.
        long sampleRateInMilliSecs = 1000/_sps;
        long excStartTime = _msch.getStartTimeMsec() + _coffs * sampleRateInMilliSecs;
        String strTime = (new GMTCalendar(excStartTime)).toUSAString();
        // Level-1 exceptions
        if (_clvl == 1) {
          boolean ok = false;
          // The same value at the same time text is logged only once, which keeps repeated passes
          // from duplicating entries.
          for (int j = 0; j < _l1Exceptions.size(); j++) {
            LevelException lex = (LevelException) _l1Exceptions.get(j);
            if (lex._val == _cval && lex._strtime.equals(strTime)) {
              ok = true;
              break;
            }
          }
          if (!ok)  _l1Exceptions.add(new LevelException(excStartTime, strTime, _cval));
        } else if (_clvl == 2) {
          boolean ok = false;
          for (int j = 0; j < _l2Exceptions.size(); j++) {
            LevelException lex = (LevelException) _l2Exceptions.get(j);
            if (lex._val == _cval && lex._strtime.equals(strTime)) {
              ok = true;
              break;
            }
          }
          if (!ok)  _l2Exceptions.add(new LevelException(excStartTime, strTime, _cval));
        }
      }
      // Track the quiet area of the reference channel
      if (_golden && !_foundQuiet) {
        if (_clvl == 0) {
          if (_quietStart >= 0) {
            if (_quietRemains <= 0) {
              _foundQuiet = true;
            }
          } else {
            _quietStart = ((_fileIx - 1) * 3600 * _sps) + (_sampleIx - sampleCount);
          }
          _quietRemains--;
        } else {
          _quietStart = -1;
          _quietRemains = _quietSize;
        }
      }
      return _clvl;
    }

    /**
     * The chunk level only rises, and the peak value and its offset change only when a larger
     * value arrives at a level at least as high.
     */
    private void newlvl(int n, int v) {
      if (n >= _clvl) {
        if (v > _cval) {
          _coffs = _sampleIx;
          _cval = v;
        }
        _clvl = n;
      }
    }

    /**
     * Fills the TF array from the quiet start: a reference uses its own, any other channel uses
     * its axis reference's. Files are read in order from there until TF_SECONDS * _sps samples are
     * copied; returns false with _error set if a file cannot be read.
     */
    public boolean makeTfArray(double countScaling) {
      int fileCount = _fileList.size();
      int channelTotalTFSamples = TF_SECONDS * 1;
      int tii;
      int quietArea;
      if (_golden) {
        quietArea = getQuietArea();
      } else {
        int uidx = _goldenUnitIndex[_ax];
        String gchid = _chIdArray[uidx];
        ChannelInfo ci = (ChannelInfo) _channelList.get(gchid);
        quietArea = ci.getQuietArea();
      }
      // Translate quietArea to file and scan index
      int fileIndex = quietArea / (3600 * _sps);
      int scanIndex = quietArea - (fileIndex * 3600 * _sps);

      if (_msch != null) {
        _msch.cleanupBeforeExit();
        _msch = null;
      }

      // Read and process data into the TF array
      channelTotalTFSamples *= 1 * _sps;
      // Allocate the TF array
      _tfArray = new double[channelTotalTFSamples];
      tii = 0;
      // Read and process files until the TF array is full
      do {
        _msch = new MiniSeedChannelHolder(9);
        StringBuffer errMsg = new StringBuffer();
        boolean readResult = false;
        try {
          readResult = _msch.readFile((String) _fileList.get(fileIndex), errMsg);
          // Retry with other holder settings
          if (!readResult) {
            _msch = new MiniSeedChannelHolder(10);
            errMsg = new StringBuffer();
            readResult = _msch.readFile((String) _fileList.get(fileIndex), errMsg);
            if (!readResult) {
              _msch = new MiniSeedChannelHolder(12);
              errMsg = new StringBuffer();
              readResult = _msch.readFile((String) _fileList.get(fileIndex), errMsg);
            }
          }
        } catch (IOException ioe) {
          _error = "Opening data file: " + ioe.toString();
          return false;
        }
        if (!readResult) {
          _error = "Opening data file: " + errMsg;
          return false;
        }
        // Insert the file data in the TF array, starting at the quiet area.
        int sampleCount = _msch.getScanCount();
        for (int k = 0; k < sampleCount; k++) {
          // Only the first file needs skipping; scanIndex reaches 0 there and stays 0 for later
          // files.
          if (scanIndex > 0) {
            scanIndex--;
            continue;
          }
          _tfArray[tii++] = _msch.getMData(k) * countScaling;
          if (tii >= channelTotalTFSamples) break;
        }
        // TF array copied
        if (_msch != null) {
          _msch.cleanupBeforeExit();
          _msch = null;
        }
        fileIndex++;
      } while (tii < channelTotalTFSamples);
      return true;
    }

    public boolean hasQuiet() {
      return _foundQuiet;
    }

    public int getQuietArea() {
      return _quietStart;
    }

    public void clearTfArray() {
      _tfArray = null;
    }

    public double [] getTfArray() {
      return _tfArray;
    }

    public Vector l1Exceptions() {
      return _l1Exceptions;
    }

    public Vector l2Exceptions() {
      return _l2Exceptions;
    }

    /**
     * Records the failing level and sets the flag that fails the channel in both evaluation and
     * report.
     */
    public void psd1HzFailure(double val) {
      _psdAt1Hz = val;
      _psd1HzProblems = true;
    }

    public void psd10HzFailure(double val) {
      _psdAt10Hz = val;
      _psd10HzProblems = true;
    }

    public void coh1HzFailure(double val) {
      _cohAt1Hz = val;
      _coh1HzProblems = true;
    }

    /**
     * Stores the reference's level without setting any failure flag.
     */
    public void setGoodPSD1Hz(double val) {
      _psdAt1Hz = val;
    }

    public void setGoodPSD10Hz(double val) {
      _psdAt10Hz = val;
    }

    public boolean psd1HzProblems() {
      return _psd1HzProblems;
    }

    public boolean psd10HzProblems() {
      return _psd10HzProblems;
    }

    public boolean coh1HzProblems() {
      return _coh1HzProblems;
    }

    public double psdAt1Hz() {
      return _psdAt1Hz;
    }

    public double psdAt10Hz() {
      return _psdAt10Hz;
    }

    public double cohAt1Hz() {
      return _cohAt1Hz;
    }

    public void setImage(KImage image) {
      _image = image;
    }

    /**
     * Colons are replaced so "U1:B01" is saved as "U1.B01.png" in the given folder.
     */
    void writeImage(String fpath, String fName) {
      String fTrueName = strReplace(fName, ":", ".");
      saveImage(_image, fpath + fTrueName + ".png");
    }

    /**
     * Stamps the result onto the plot set by setImage, drawn three times at 1 px diagonal offsets
     * near the lower left of the plot, green for PASS and red for FAIL.
     */
    public void setPassFail(boolean pf) {
      // Write PASS or FAIL on the bitmap
      String result = "PASS";
      KFont kf = new KFont(_image, 0, 24, 0);
      if (pf) kf.setColor(0x00ff00);
      else {
        kf.setColor(0xff0000);
        result ="FAIL";
      }
      for (int i = 0; i < 3; i++) {
        kf.render(75+14+i, height - BM_Y - 20 + i, result);
      }
    }

    public String getUid() {
      return _uid;
    }

    public String getChid() {
      return _chid;
    }

    public int getAx() {
      return _ax;
    }

    public boolean isGolden() {
      return _golden;
    }

  }

}
