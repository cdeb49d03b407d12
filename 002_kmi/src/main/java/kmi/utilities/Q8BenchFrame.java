/*
 * Drives a single-unit bench from one window. Setup reads Q8Bench.cfg for the limits and the LBB
 * choice, registers the tests with ATest and lays out four rows of buttons under a scrolling test
 * table. Discover creates the one QTestUnit at index 0; every button that talks to the unit first
 * checks for it and then works on a thread of its own, reporting through the status label. Start
 * builds a BatchTestWorker that walks the ATest list, records PASS, FAIL or Skipped per test, and
 * stores each test's duration back into the shared config. Abort clears the worker's flag, which
 * it checks between tests and after each test returns.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;

/**
 * Main window of the Q8 bench: one unit on the bench with its LBB. Discover enters the unit, LBB
 * DB picks the LBB's calibration entry, and Start runs the checked ATest tests on the unit in a
 * BatchTestWorker. The other buttons run single steps on the unit through QTestUnit (LBB socket
 * 18801, WS socket 18821), the LBB calibration (Q8LBBCalDlg) and the relay diagnostics
 * (RelayDiagDlg). Settings live in Q8Bench.cfg in the user's home directory.
 */
public class Q8BenchFrame extends JFrame {
  // Bench configuration: limits, data directory and the learned test durations
  static ConfigFile _cfg = null;
  /**
   * At most one worker is live; Start refuses while it is still running.
   */
  static BatchTestWorker _batchTestWorker = null;
  // Earlier extractions of each data file (path to ExtractFileDetails)
  static Hashtable _fileDetails = new Hashtable();
  /**
   * Only changed after ATest.setResMode succeeds, so it tracks the mode last set on the unit.
   */
  static boolean _highResMode = false;
  /**
   * Reset at Discover from the NumChannels key; a value of 7 changes the command used to short the
   * inputs.
   */
  static int _numChannels = 6;
  /**
   * Copied from _numChannels at Discover.
   */
  static int _rangeNumChan = 6;
  // Head of the relay list built by RelayDiagDlg
  static RelayObj _relays = null;
  /**
   * Only the 3.3 V and 2.048 V limits are read from the config in jbInit; the rail limits keep
   * these values.
   */
  static double railUpperLimit = 12.25;
  static double railLowerLimit = 11.95;
  static double v3p3pUpperLimit = 3.35;
  static double v3p3pLowerLimit = 3.25;
  static double rep2p048UpperLimit = 2.05;
  static double ref2p048LowerLimit = 2.046;

  String _version = "1.0";
  /**
   * Index into the QTestUnit list; Discover always sets it to 0.
   */
  int _selectedUnit = 0;
  String _selectedLBB = "";
  String _lbbName = "";
  double _ch7Weight = 0.0;

  // Links to the unit and the last replies parsed by QTestUnit
  SimpleSocket _lbbSocket = null;
  SimpleSocket _wsSocket = null;
  Parameters _lbbStatus = null;
  String _resp = null;
  String _gpsSN = null;
  String _gpsType = null;
  String _pllErr = null;
  String _pllVCO = null;
  String _xOffset = null;
  String _xScale = null;
  String _yOffset = null;
  String _yScale = null;
  String _zOffset = null;
  String _zScale = null;

  String _cfgName = System.getProperty("user.home") + File.separatorChar + "Q8Bench.cfg";

  JScrollPane jScrollPane1 = new JScrollPane();
  JLabel statusBar = new JLabel();
  JLabel unitBar = new JLabel();
  /**
   * The chosen name is passed to ATest.setRange as it stands.
   */
  JComboBox rangeSelect = new JComboBox(new String[] {"High1", "High8", "Low8", "Low64"});
  JButton highResButton = new JButton("High Res");
  JButton startButton = new JButton("Start");
  JButton abortButton = new JButton("Abort");

  public Q8BenchFrame() {
    // Needed so processWindowEvent receives the closing event and can ask before exiting.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      // An exception here is only printed, so the window can open partly built.
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    // Registered before any dialog call, since the GUI calls below and in the button handlers
    // mostly pass no parent window.
    GUI.setGUIObject(this);
    setTitle("Q8Bench");
    setSize(new Dimension(1000, 600));
    // Created and read before setLBB, which takes the LBBDir key from this same config.
    _cfg = new ConfigFile(_cfgName);
    // A missing file leaves every limit at its default.
    try { _cfg.read(); } catch (IOException e) { }
    v3p3pUpperLimit = _cfg.getDouble("V3P3PUpperLimit", v3p3pUpperLimit);
    v3p3pLowerLimit = _cfg.getDouble("V3P3PLowerLimit", v3p3pLowerLimit);
    rep2p048UpperLimit = _cfg.getDouble("Ref2P048UpperLimit", rep2p048UpperLimit);
    ref2p048LowerLimit = _cfg.getDouble("Ref2P048LowerLimit", ref2p048LowerLimit);
    // Restores the LBB chosen in the last session; with no LBB key the selection is empty.
    setLBB(_cfg.getValue("LBB", ""));

    // The bench tests, in the order runTest knows them
    ATest.init(this);
    new ATest("ADCShort", "ADC shorting", true);
    new ATest("HiSpan", "High range span, symmetry and noise", true);
    new ATest("CMRR", "Common mode rejection", true);
    new ATest("LoSpan", "Low range span", true);
    new ATest("DACSpan", "DAC span", true);
    new ATest("MPOSShort", "Mass position open and short", false);
    new ATest("MPOSSpan", "Mass position levels", false);
    new ATest("SNSCTRL", "Sensor control", false);
    new ATest("SNSPWR", "Sensor power", false);
    new ATest("ISOPWR", "Isolator IO and digitizer IO bits", false);
    // Done after the tests exist, as the last step before the window is laid out.
    QTestUnit.init(this);

    JToolBar toolBar = new JToolBar();
    toolBar.add(button("Setup", "Choose the Q8 data directory", new Q8BenchFrame_setupButton_actionAdapter(this)));
    toolBar.add(button("About", "Help", new Q8BenchFrame_aboutButton_actionAdapter(this)));

    JPanel unitPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    unitPanel.add(button("Discover", "Enter the unit on the bench", new Q8BenchFrame_discoverButton_actionAdapter(this)));
    unitPanel.add(button("Q8 Find", "Find the Q8 units on this network", new Q8BenchFrame_q8FindButton_actionAdapter(this)));
    unitPanel.add(button("LBB DB", "Select the LBB and its database entry", new Q8BenchFrame_lbbDBButton_actionAdapter(this)));
    unitPanel.add(button("LBB Cal", "Calibrate the LBB", new Q8BenchFrame_lbbCalButton_actionAdapter(this)));
    unitPanel.add(button("Relay Diag", "Relay diagnostics", new Q8BenchFrame_relayDiagButton_actionAdapter(this)));
    unitPanel.add(button("Pecos4", "Start Pecos4", new Q8BenchFrame_pecos4Button_actionAdapter(this)));
    unitPanel.add(button("Comm Test", "Check the LBB and WS links", new Q8BenchFrame_commTest_actionAdapter(this)));
    unitPanel.add(button("Short Inputs", "Short all inputs on the LBB", new Q8BenchFrame_shortInputs_actionAdapter(this)));
    unitPanel.add(button("Reboot", "Reboot the Q8", new Q8BenchFrame_rebootQ8_actionAdapter(this)));
    rangeSelect.addActionListener(new Q8BenchFrame_rangeChange_actionAdapter(this));
    unitPanel.add(rangeSelect);
    highResButton.addActionListener(new Q8BenchFrame_highResButton_actionAdapter(this));
    unitPanel.add(highResButton);
    unitPanel.add(unitBar);

    JPanel stepPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    stepPanel.add(button("Rack Pretest", null, new Q8BenchFrame_rackPretest_actionAdapter(this)));
    stepPanel.add(button("ATE Prep", null, new Q8BenchFrame_atePrep_actionAdapter(this)));
    stepPanel.add(button("Init EPROM", null, new Q8BenchFrame_initEprom_actionAdapter(this)));
    stepPanel.add(button("DAC Cal", null, new Q8BenchFrame_dacCal_actionAdapter(this)));
    stepPanel.add(button("Accel Cal", null, new Q8BenchFrame_accelCal_actionAdapter(this)));
    stepPanel.add(button("Accel Corr", null, new Q8BenchFrame_accelCorr_actionAdapter(this)));
    JPanel stepPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    stepPanel2.add(button("Current Corr", null, new Q8BenchFrame_currentCorr_actionAdapter(this)));
    stepPanel2.add(button("TCXO Pull", null, new Q8BenchFrame_tcxoPull_actionAdapter(this)));
    stepPanel2.add(button("USB Power", null, new Q8BenchFrame_usbPower_actionAdapter(this)));
    stepPanel2.add(button("Update", null, new Q8BenchFrame_update_actionAdapter(this)));
    stepPanel2.add(button("Ship Prep", null, new Q8BenchFrame_shipPrep_actionAdapter(this)));

    JPanel runPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    runPanel.add(button("All", "Check every test", new Q8BenchFrame_allTests_actionAdapter(this)));
    runPanel.add(button("None", "Clear every test", new Q8BenchFrame_noTests_actionAdapter(this)));
    runPanel.add(button("AP Tests", "Check the tests that need no Pecos4", new Q8BenchFrame_apTests_actionAdapter(this)));
    startButton.addActionListener(new Q8BenchFrame_startButton_actionAdapter(this));
    runPanel.add(startButton);
    abortButton.addActionListener(new Q8BenchFrame_abortButton_actionAdapter(this));
    // Disabled until a batch is running; updateGUIDisplay switches Start and Abort together after
    // that.
    abortButton.setEnabled(false);
    runPanel.add(abortButton);
    statusBar.setForeground(Color.red);
    statusBar.setText("Ready");
    runPanel.add(statusBar);

    // One row for the unit buttons, two for the production steps and one for the run controls.
    JPanel lowerPanel = new JPanel(new GridLayout(4, 1));
    lowerPanel.add(unitPanel);
    lowerPanel.add(stepPanel);
    lowerPanel.add(stepPanel2);
    lowerPanel.add(runPanel);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(toolBar, BorderLayout.NORTH);
    getContentPane().add(jScrollPane1, BorderLayout.CENTER);
    getContentPane().add(lowerPanel, BorderLayout.SOUTH);
    // The window stays open until the exit question in processWindowEvent is answered yes.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    // Builds the test table at startup, before any unit is entered, so it shows "No unit".
    updateGUIDisplay(jScrollPane1);
  }

  JButton button(String text, String tip, java.awt.event.ActionListener l) {
    JButton b = new JButton(text);
    // A null tip leaves the button without a tooltip, as the step buttons have.
    if (tip != null) b.setToolTipText(tip);
    b.addActionListener(l);
    return b;
  }

  protected void processWindowEvent(WindowEvent e) {
    // The base handler runs first so registered window listeners still get every event.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      // Answering no leaves the window open, since the default close does nothing.
      if (GUI.getYesNo("Exit the bench program?", "Really??")) {
        System.exit(0);
      }
    }
  }

  void statusMsg(String msg) {
    statusBar.setText(msg);
  }

  /**
   * Rebuilds the unit line and the test table (check, description, state) in the scroll pane.
   */
  void updateGUIDisplay(JScrollPane pane) {
    // The unit line needs an entry at _selectedUnit; with no unit, count 0 is not greater than
    // index 0, so the "No unit" line is shown.
    if (QTestUnit.count() > _selectedUnit) {
      unitBar.setText("Unit " + QTestUnit.getSN(_selectedUnit) + " at " + QTestUnit.getEth1(_selectedUnit)
          + ", " + _numChannels + " channels, LBB " + _selectedLBB);
    } else {
      unitBar.setText("No unit, LBB " + _selectedLBB);
    }
    // One extra row holds the column headings.
    JPanel grid = new JPanel(new GridLayout(ATest.count() + 1, 3));
    grid.add(new JLabel("Run"));
    grid.add(new JLabel("Test"));
    grid.add(new JLabel("State"));
    for (int i = 0; i < ATest.count(); i++) {
      grid.add(ATest.getCheck(i));
      grid.add(new JLabel(ATest.getDescription(i)));
      grid.add(ATest.getState(i));
    }
    JPanel holder = new JPanel(new BorderLayout());
    holder.add(grid, BorderLayout.NORTH);
    // Adding to the viewport replaces the previous table, so calling this again rebuilds rather
    // than appends.
    pane.getViewport().add(holder, null);
    // Idle when no worker has been made or the last one has cleared its flag; Start and Abort are
    // always opposite.
    boolean idle = _batchTestWorker == null || !_batchTestWorker.isRunning();
    startButton.setEnabled(idle);
    abortButton.setEnabled(!idle);
    // Needed because components were swapped, not only repainted.
    pane.revalidate();
    pane.repaint();
  }

  /** Selects the LBB and its database entry, LBBDir/LBB<sn>.cfg. */
  void setLBB(String sn) {
    _selectedLBB = sn;
    // Directory defaults to LBB, so serial 123 gives LBB/LBB123.cfg on a system whose separator is
    // a slash.
    String dir = _cfg.getValue("LBBDir", "LBB");
    _lbbName = dir + File.separatorChar + "LBB" + sn + ".cfg";
  }

  boolean haveUnit() {
    // The same index test as updateGUIDisplay: no unit has been entered when the list is not
    // longer than _selectedUnit.
    if (QTestUnit.count() <= _selectedUnit) {
      GUI.error("Discover the unit first");
      return false;
    }
    return true;
  }

  /** Runs a step off the event thread and shows its result. */
  void runStep(final String name, final Runnable r) {
    // The unit check and the first status message happen on the event thread; only the step itself
    // runs off it, and each call starts its own thread.
    if (!haveUnit()) return;
    statusMsg(name + "...");
    new Thread() {
      // The step reports its own outcome through statusMsg; runStep does not look at a result.
      public void run() {
        r.run();
      }
    }.start();
  }

  void aboutButton_actionPerformed(ActionEvent e) {
    GUI.info("Q8 Bench v" + _version);
  }

  void setupButton_actionPerformed(ActionEvent e) {
    JFileChooser chooser = new JFileChooser(_cfg.getValue("Q8Dir", "."));
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooser.setDialogTitle("Choose the Q8 data directory");
    // Cancelling the chooser leaves Q8Dir unchanged.
    if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
    String dir = chooser.getSelectedFile().getPath();
    // The directory is stored with a trailing separator.
    if (!dir.endsWith(File.separator)) dir += File.separator;
    _cfg.setValue("Q8Dir", dir);
    statusMsg("Data directory " + dir);
  }

  /** The bench holds one unit: its address and serial number are entered here. */
  void discoverButton_actionPerformed(ActionEvent e) {
    String ip = GUI.getString("IP address of the unit on the bench:", "Discover", _cfg.getValue("UnitAddress", ""));
    // Cancel or a blank address returns before any state changes.
    if (ip == null || ip.trim().length() == 0) return;
    String sn = GUI.getString("Serial number of the unit:", "Discover", "");
    // An empty serial number is accepted; only cancel stops here.
    if (sn == null) return;
    _cfg.setValue("UnitAddress", ip.trim());
    // QTestUnit is initialised again before the single unit is built, and _selectedUnit is set to
    // 0 to point at it.
    QTestUnit.init(this);
    QTestUnit unit = new QTestUnit();
    unit.setEth1(ip.trim());
    unit.setSN(sn.trim());
    _selectedUnit = 0;
    // The previous unit's links are dropped, so a new unit does not reuse them.
    _lbbSocket = null;
    _wsSocket = null;
    // The configured count, 6 by default, goes through ATest.lookupNumberOfChannels before use.
    _numChannels = ATest.lookupNumberOfChannels(_cfg.getInt("NumChannels", 6));
    _rangeNumChan = _numChannels;
    updateGUIDisplay(jScrollPane1);
    // Shows ATest's estimate once the unit is in place.
    statusMsg(ATest.estimate());
  }

  /** Runs Q8find in its own process, since it ends its JVM when done, and shows what it found. */
  void q8FindButton_actionPerformed(ActionEvent e) {
    statusMsg("Searching for Q8 units...");
    new Thread() {
      public void run() {
        StringBuffer found = new StringBuffer();
        try {
          // Started with the java binary of this JVM and the same class path, so it finds the same
          // classes.
          ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
              "-cp", System.getProperty("java.class.path"), "kmi.utilities.Q8find");
          // Standard error is merged into standard output so a single reader drains both and the
          // child cannot stall on an unread stream.
          pb.redirectErrorStream(true);
          Process p = pb.start();
          BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
          String line;
          try {
            while ((line = br.readLine()) != null) found.append(line).append("\n");
          } finally {
            br.close();
          }
          // Waits only after all output is read.
          p.waitFor();
        } catch (Exception ex) {
          // A failure to start or read is shown in the same window in place of the output.
          found.append(ex.toString());
        }
        statusMsg("Ready");
        GUI.scrollInfo(found.toString(), "Q8 Find");
      }
    }.start();
  }

  void lbbDBButton_actionPerformed(ActionEvent e) {
    String sn = GUI.getString("LBB serial number:", "LBB", _selectedLBB);
    if (sn == null || sn.trim().length() == 0) return;
    setLBB(sn.trim());
    // Saved under LBB so the next start of the program selects it again in jbInit.
    _cfg.setValue("LBB", _selectedLBB);
    // A missing entry only warns; the new selection stays in effect.
    if (!new File(_lbbName).exists()) GUI.info("No database entry " + _lbbName + " yet: calibrate the LBB first");
    updateGUIDisplay(jScrollPane1);
  }

  void lbbCalButton_actionPerformed(ActionEvent e) {
    if (!haveUnit()) return;
    Q8LBBCalDlg dlg = new Q8LBBCalDlg(this);
    // Modal, so the bench window is blocked until the dialog closes.
    dlg.setModal(true);
    dlg.setVisible(true);
  }

  void relayDiagButton_actionPerformed(ActionEvent e) {
    if (!haveUnit()) return;
    RelayDiagDlg dlg = new RelayDiagDlg(this, this);
    dlg.setModal(true);
    dlg.setVisible(true);
  }

  void pecos4Button_actionPerformed(ActionEvent e) {
    try {
      // exec returns as soon as the process starts; the bench does not wait for it or track it.
      Runtime.getRuntime().exec(new String[] {"Pecos4.exe"});
      GUI.info("Start Pecos4 collecting data from the unit");
    } catch (IOException ex) {
      GUI.error("Cannot start Pecos4: " + ex.toString());
    }
  }

  void commTest_actionPerformed(ActionEvent e) {
    runStep("Comm test", new Runnable() {
      public void run() {
        // Both checks run even if the first fails, so the message reports each link.
        boolean lbb = QTestUnit.lbbCommand(_selectedUnit, "BITINIT");
        boolean ws = QTestUnit.wsRequest(_selectedUnit, "CHECKRANGE", 4000L);
        statusMsg("LBB link " + (lbb ? "OK" : "FAILED") + ", WS link " + (ws ? "OK" : "FAILED"));
      }
    });
  }

  /** Shorts every input on the LBB, as the ADC shorting test does one channel at a time. */
  void shortInputs_actionPerformed(ActionEvent e) {
    runStep("Shorting inputs", new Runnable() {
      public void run() {
        // A 7-channel unit gets a different first value in the command; the other values are the
        // same.
        String cmd = _numChannels == 7 ? "I2CBITS 240 63 24 0" : "I2CBITS 0 63 24 0";
        // The short command is sent only if BITINIT succeeded, since && skips it otherwise.
        boolean ok = QTestUnit.lbbCommand(_selectedUnit, "BITINIT") && QTestUnit.lbbCommand(_selectedUnit, cmd);
        statusMsg(ok ? "Inputs shorted" : "Cannot short the inputs");
      }
    });
  }

  void rebootQ8_actionPerformed(ActionEvent e) {
    // Confirmed on the event thread before any thread is started; no leaves the unit untouched.
    if (!GUI.getYesNo("Reboot the unit?", "Reboot")) return;
    runStep("Rebooting", new Runnable() {
      public void run() {
        statusMsg(QTestUnit.wsCommand(_selectedUnit, "REBOOT") ? "Reboot sent" : "Cannot reboot the unit");
      }
    });
  }

  void rangeChange_actionPerformed(ActionEvent e) {
    // Read on the event thread and captured before the thread starts; any change of selection in
    // the box sends a range command.
    final String range = (String)rangeSelect.getSelectedItem();
    runStep("Setting range " + range, new Runnable() {
      public void run() {
        statusMsg(ATest.setRange(range, true) ? "Range " + range : "Range not changed");
      }
    });
  }

  void highResButton_actionPerformed(ActionEvent e) {
    // Asks for the opposite of the current mode: OFF when it is on, ON when it is off.
    final String mode = _highResMode ? "OFF" : "ON";
    runStep("High resolution " + mode, new Runnable() {
      public void run() {
        // On failure the flag is left as it was and the status still shows the "..." message from
        // runStep.
        if (ATest.setResMode(mode, true)) {
          _highResMode = mode.equals("ON");
          statusMsg("High resolution " + mode);
        }
      }
    });
  }

  void allTests_actionPerformed(ActionEvent e) {
    for (int i = 0; i < ATest.count(); i++) ATest.setCheck(i);
    statusMsg(ATest.estimate());
  }

  void noTests_actionPerformed(ActionEvent e) {
    for (int i = 0; i < ATest.count(); i++) ATest.clearCheck(i);
    statusMsg(ATest.estimate());
  }

  /** Checks just the tests that need no Pecos4 data. */
  void apTests_actionPerformed(ActionEvent e) {
    for (int i = 0; i < ATest.count(); i++) {
      if (ATest.needPecos(i)) ATest.clearCheck(i);
      else ATest.setCheck(i);
    }
    statusMsg(ATest.estimate());
  }

  void startButton_actionPerformed(ActionEvent e) {
    if (!haveUnit()) return;
    if (_batchTestWorker != null && _batchTestWorker.isRunning()) return;
    boolean pecos = false;
    // ORed over the checked tests, so the question is asked when at least one checked test needs
    // the external data collector; a batch needing none starts at once.
    for (int i = 0; i < ATest.count(); i++) pecos |= ATest.enabled(i) && ATest.needPecos(i);
    if (pecos && !GUI.getYesNo("Pecos4 must be collecting data from the unit.\nIs it running?", "Pecos4?")) return;
    _batchTestWorker = new BatchTestWorker();
    // The worker runs on its own thread; the display update just below disables Start and enables
    // Abort.
    _batchTestWorker.start();
    updateGUIDisplay(jScrollPane1);
  }

  void abortButton_actionPerformed(ActionEvent e) {
    // Only clears the flag; a test already in progress is asked to stop through
    // QTestUnit.abortTest, and the worker ends after it returns.
    if (_batchTestWorker != null) _batchTestWorker.abort();
    // Called even when no worker exists, so a test left running on the unit can be stopped.
    QTestUnit.abortTest(_selectedUnit);
    statusMsg("Aborting...");
  }

  /** Turns the unit's USB power on over ssh, as the chamber test does at its start. */
  void usbPower_actionPerformed(ActionEvent e) {
    runStep("Commanding USB power on", new Runnable() {
      public void run() {
        // ATest.getInfo is given the unit's address and the command; its reply is not checked, so
        // the message only says the command was sent.
        ATest.getInfo(QTestUnit.getEth1(_selectedUnit), "usbpwr on");
        statusMsg("USB power on commanded");
      }
    });
  }

  // The unit commands of these production steps are not in this program.
  void notKnown(String step) {
    GUI.info(step + ": the unit commands for this step are not known to this program.");
  }

  void accelCal_actionPerformed(ActionEvent e) { notKnown("Accelerometer calibration"); }
  void accelCorr_actionPerformed(ActionEvent e) { notKnown("Accelerometer correction"); }
  void currentCorr_actionPerformed(ActionEvent e) { notKnown("Current correction"); }
  void dacCal_actionPerformed(ActionEvent e) { notKnown("DAC calibration"); }
  void initEprom_actionPerformed(ActionEvent e) { notKnown("EPROM initialisation"); }
  void rackPretest_actionPerformed(ActionEvent e) { notKnown("Rack pretest"); }
  void atePrep_actionPerformed(ActionEvent e) { notKnown("ATE preparation"); }
  void shipPrep_actionPerformed(ActionEvent e) { notKnown("Ship preparation"); }
  void tcxoPull_actionPerformed(ActionEvent e) { notKnown("TCXO pull"); }
  void update_actionPerformed(ActionEvent e) { notKnown("Update"); }

  /**
   * Runs the checked tests in order. Each result goes to the log and to a result file named
   * after the unit, and each test's run time is kept in the config for ATest.estimate().
   */
  class BatchTestWorker extends Thread {
    /**
     * Volatile so a clear made by abort on the event thread is seen by this thread at its next
     * check.
     */
    volatile boolean _running = true;

    boolean isRunning() {
      return _running;
    }

    void abort() {
      _running = false;
    }

    public void run() {
      String sn = QTestUnit.getSN(_selectedUnit);
      // Log and result file are named after the unit's serial number, so a rerun on the same unit
      // reuses the same names.
      ATest.setLog("bench_" + sn + ".log");
      ConfigFile result = new ConfigFile("bench_" + sn + ".cfg");
      int failed = 0;
      // The flag is checked before each test, so an abort never starts a new one.
      for (int i = 0; i < ATest.count() && _running; i++) {
        if (!ATest.enabled(i)) {
          // Unchecked tests are marked Skipped and cost no time.
          ATest.setState(i, "Skipped", 0);
          continue;
        }
        ATest.setState(i, "Running", 1);
        statusMsg("Running " + ATest.getDescription(i));
        long start = System.currentTimeMillis();
        boolean ok = ATest.runTest(i, result);
        // An abort during the test marks it Aborted and ends the batch; its result is not counted
        // and its duration is not stored.
        if (!_running) {
          ATest.setState(i, "Aborted", 4);
          break;
        }
        ATest.setState(i, ok ? "PASS" : "FAIL", ok ? 2 : 3);
        if (!ok) failed++;
        ATest.log(ATest.getMnemonic(i) + (ok ? " PASS" : " FAIL"));
        // Whole seconds by integer division, so 125400 ms is stored as 125 under the test's
        // mnemonic plus _Duration.
        _cfg.setValue(ATest.getMnemonic(i) + "_Duration", "" + (System.currentTimeMillis() - start) / 1000);
      }
      // The flag is still true here only if the batch was not aborted, which picks between the
      // pass summary and "Aborted".
      statusMsg(_running ? (failed == 0 ? "All tests passed" : failed + " test(s) failed") : "Aborted");
      // Cleared before the display update is queued, so updateGUIDisplay sees the worker idle and
      // enables Start again.
      _running = false;
      // The table and buttons are rebuilt on the event thread, not on the worker.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          updateGUIDisplay(jScrollPane1);
        }
      });
    }
  }
}
