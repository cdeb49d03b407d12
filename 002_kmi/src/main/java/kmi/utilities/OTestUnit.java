package kmi.utilities;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import kmi.guiutil.GUI;
import kmi.tools.FTPCom;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * One test row. Instances are reached only through the static _units list, and every static
 * accessor below takes a position in that list.
 */
class OTestUnit {
  /**
   * Number of units constructed since the last init; it rises in the constructor and goes back to
   * zero only in init.
   */
  static int _count;
  /**
   * Registry of units in creation order. The index i used by every static accessor is the position
   * in this Vector.
   */
  static Vector _units;
  /**
   * Frame shared by all units and workers for status messages, GUI refresh and the base directory
   * that holds the test scripts.
   */
  static ObsidianTestFrame _stf;
  /**
   * Host used for telnet and FTP. "NONE" marks it as unset; that turns Info red and makes
   * TestWorker.run skip the Eth0 FTP check.
   */
  String _eth1;
  /**
   * Port identifiers as Strings. Each one is also used as a test name, so each needs a script
   * named after it in lower case with the .ini extension.
   */
  ArrayList _serialPorts;
  /**
   * Serial number, "NONE" until set. It is embedded in local temp and log file names and is the
   * key for exists().
   */
  String _sn;
  /**
   * Each selection box holds "No" at index 0 and "Yes" at index 1, and that index is used directly
   * as a subscript into the yesno array in infoString.
   */
  JComboBox _general;
  JComboBox _serial;
  JComboBox _sd1;
  JComboBox _sd2;
  JComboBox _gpio;
  JButton _info;
  JButton _test;
  JButton _reset;
  /**
   * Failure text from a worker; while it is non-null, Info stays red and the Test button shows the
   * info dialog instead of starting a run.
   */
  String _error;
  /**
   * Warnings gather here, one per line, until Reset or a null passed to setWarning clears them.
   */
  String _warning;
  /**
   * Shows the step that is running. After a failure it keeps the name of the failed step, because
   * run() clears it only while the test is still in progress.
   */
  JTextField _currentTest;
  /**
   * Wall-clock milliseconds at which setError last recorded a non-null error; zero when there is
   * no error.
   */
  long _failureTime;
  /**
   * Set by runTest and runRHCommand. It is cleared by a worker's error(), at the end of each
   * worker run, or by abortTest, and TestWorker checks it before each further test.
   */
  boolean _testInProgress;
  /**
   * Set by runRHCommand and never cleared by Reset; it only adds a "Digitizer Tests" line to
   * infoString.
   */
  boolean _digitizerTests;
  /**
   * Counter passed to runTest; the General test uses it to pick the Flags value it writes and to
   * decide whether to wait for the PSU.
   */
  int _testCounter;
  /**
   * GP_IN_MASK is tested against the Flags value read back from /proc/kmipsu, while DCD_MASK and
   * RI_MASK are tested against the number printed by statserial -d.
   */
  static final int GP_IN_MASK = 0x0001;
  static final int DCD_MASK   = 0x0040;
  static final int RI_MASK    = 0x0080;

  /**
   * Resets the registry and remembers the frame. Units built before a second call stay alive as
   * objects but are no longer reachable through the accessors.
   */
  public static void init(ObsidianTestFrame stf) {
    _count = 0;
    _units = new Vector();
    _stf = stf;
    return;
  }

  /**
   * Registers the new unit first, so its index is the Vector size before the add, and then enables
   * every test by default.
   */
  OTestUnit() {

    // Save the object
    _units.add(this);

    // Initialize the object
    _eth1 = "NONE";
    _serialPorts = new ArrayList();
    _sn = "NONE";
    // All five selection boxes start on "Yes" (index 1), so a new unit runs every test unless the
    // operator picks "No".
    _general = new JComboBox();
    _general.addItem("No");
    _general.addItem("Yes");
    _general.setSelectedIndex(1);
    _serial = new JComboBox();
    _serial.addItem("No");
    _serial.addItem("Yes");
    _serial.setSelectedIndex(1);
    _sd1 = new JComboBox();
    _sd1.addItem("No");
    _sd1.addItem("Yes");
    _sd1.setSelectedIndex(1);
    _sd2 = new JComboBox();
    _sd2.addItem("No");
    _sd2.addItem("Yes");
    _sd2.setSelectedIndex(1);
    _gpio = new JComboBox();
    _gpio.addItem("No");
    _gpio.addItem("Yes");
    _gpio.setSelectedIndex(1);
    // Bold 12-point dialog font on all three buttons; each adapter forwards its click to this
    // unit's handler.
    _info = new JButton("Info");
    _info.setFont(new java.awt.Font("Dialog", 1, 12));
    _info.addActionListener(new OTestUnit.infoButton_actionAdapter(this) );
    _test = new JButton("Test");
    _test.setFont(new java.awt.Font("Dialog", 1, 12));
    _test.addActionListener(new OTestUnit.testButton_actionAdapter(this) );
    _reset = new JButton("Reset");
    _reset.setFont(new java.awt.Font("Dialog", 1, 12));
    _reset.addActionListener(new OTestUnit.resetButton_actionAdapter(this) );
    // The error fields start empty, but argumentErrorCheck is not run here, so Info keeps its
    // default colour until a setter or Reset runs.
    _error = null;
    _warning = null;
    _currentTest = new JTextField();
    _currentTest.setText("");
    _failureTime = 0;
    _testInProgress = false;
    _digitizerTests = false;

    // Count this object
    _count = _count + 1;
    return;
  }

  /**
   * Each of the three setters re-runs argumentErrorCheck, so Info's colour follows the latest
   * host, port list and serial number.
   */
  void setEth1(String e) {
    _eth1 = e;
    argumentErrorCheck();
    return;
  }

  void setSerialPorts(ArrayList p) {
    _serialPorts = p;
    argumentErrorCheck();
    return;
  }

  void setSN(String s) {
    _sn = s;
    argumentErrorCheck();
    return;
  }

  /**
   * Info turns red when the host or serial number is still "NONE" or an error is stored; otherwise
   * it turns black. A stored warning is not looked at here, so a later setter can turn Info black
   * again after setWarning turned it red.
   */
  void argumentErrorCheck() {
    if(_eth1.equals("NONE") || _sn.equals("NONE") || _error != null)
      _info.setForeground(Color.red);
    else
      _info.setForeground(Color.black);
      return;
  }

  /**
   * A non-null error marks Info red and stamps the failure time. A null error only clears the time
   * and leaves Info's colour for argumentErrorCheck to fix, as Reset does.
   */
  void setError(String e) {
    _error = e;
    if(_error != null) {
      _info.setForeground(Color.red);
      _failureTime = System.currentTimeMillis();
    } else
        _failureTime = 0;
    return;
  }

  /**
   * Appends rather than replaces: with "A" stored, setWarning("B") stores "A\r\nB". A null
   * argument skips the join and clears the stored warning.
   */
  void setWarning(String w) {
    if(w != null && _warning != null)
      w = _warning + "\r\n" + w;
    _warning = w;
    if(_warning != null)
      _info.setForeground(Color.red);
    return;
  }

  /**
   * Shows the detailed report with plain newlines through GUI.scrollInfo.
   */
  void infoButton_actionPerformed(ActionEvent e) {
    GUI.scrollInfo(infoString("\n",true), "Unit Information");
    return;
  }

  /**
   * Builds the report for one unit using nl as the line separator. The header holds a missing
   * serial number notice, and with details also the error and warning. The "====" separator
   * follows only when that header is not empty. Example: serial set, details false, serial "Yes"
   * with ports "A" and "B" gives a text starting "Tests:" and containing "  Serial Ports: Yes
   * (A,B)".
   */
  String infoString(String nl, boolean details) {
    String info = new String();
    String yesno[] = new String[2];
    yesno[0] = "No";
    yesno[1] = "Yes";

    // Define header
    if(_sn.equals("NONE"))
      info += "Error: Serial number not defined!" + nl;
    if(details && _error != null)
      info += "Error: " + _error + nl;
    if(details && _warning != null)
      info += "Warning: " + _warning + nl;
    if(info.length() > 0)
      info += "============" + nl + nl;

    // Show the test list
    info += "Tests:" + nl;
    // The host appears under the label "Eth0", matching the name of the FTP step in
    // TestWorker.run.
    info += "  Eth0: " + _eth1 + nl;
    info += "  S/N: " + _sn + nl;
    info += "  General: " + yesno[_general.getSelectedIndex()] + nl;
    // The port list is printed only when serial testing is selected; with "No" only the bare
    // answer appears.
    if(_serial.getSelectedIndex() > 0) {
      info += "  Serial Ports: " + yesno[_serial.getSelectedIndex()] + " (";
      for(int i=0; i<_serialPorts.size(); i++) {
        if(i>0)
          info += ",";
        info += (String)_serialPorts.get(i);
      }
      info += ")" + nl;
    } else
        info += "  Serial Ports: " + yesno[_serial.getSelectedIndex()] + nl;
    info += "  SD1: " + yesno[_sd1.getSelectedIndex()] + nl;
    info += "  SD2: " + yesno[_sd2.getSelectedIndex()] + nl;
    // Unlike the other tests, GPIO is left out of the list entirely when it is set to "No".
    if(_gpio.getSelectedIndex() > 0)
      info += "  GPIO: " + yesno[_gpio.getSelectedIndex()] + " (PSU" + ")" + nl;
    if(_digitizerTests)
      info += "  Digitizer Tests: " + yesno[1] + nl;

    return info;
  }

  /**
   * Red Info means the host or serial number is missing or an error or warning is pending, so the
   * info dialog is shown instead of a run. Otherwise a run starts with counter 2, which makes
   * General send its non-zero-counter Flags value and skip the 15 s wait.
   */
  void testButton_actionPerformed(ActionEvent e) {
    if(_info.getForeground() == Color.red) {
      infoButton_actionPerformed(e);
    } else {
        _stf.statusMsg("Test running on " + _eth1);
        runTest(true, 2);
    }
    return;
  }

  /**
   * Clears the error, the warning, the failure time and the step text, then recomputes Info's
   * colour. It does not touch _testInProgress, so a running worker carries on.
   */
  void resetButton_actionPerformed(ActionEvent e) {
    // Reset the test
    _error = null;
    _warning = null;
    _failureTime = 0;
    _currentTest.setText("");
    argumentErrorCheck();
    return;
  }

  /**
   * Like every static accessor below, this returns null, false or 0 for an index at or past the
   * end of the list; the index must not be negative, since Vector.get throws on it.
   */
  public static String getEth1(int i) {
    if(i >= _units.size())
      return null;
    return ((OTestUnit)_units.get(i))._eth1;
  }

  public static String getSN(int i) {
    if(i >= _units.size())
      return null;
    return ((OTestUnit)_units.get(i))._sn;
  }

  public static JComboBox generalSelect(int i) {
    if(i >= _units.size())
      return null;
    return ((OTestUnit)_units.get(i))._general;
  }

  public static JComboBox serialSelect(int i) {
    if(i >= _units.size())
      return null;
    return ((OTestUnit)_units.get(i))._serial;
  }

  public static JComboBox sd1Select(int i) {
    if(i >= _units.size())
      return null;
    return ((OTestUnit)_units.get(i))._sd1;
  }

  public static JComboBox sd2Select(int i) {
    if(i >= _units.size())
      return null;
    return ((OTestUnit)_units.get(i))._sd2;
  }

  public static JComboBox gpioSelect(int i) {
    if(i >= _units.size())
      return null;
    return ((OTestUnit)_units.get(i))._gpio;
  }

  public static JButton infoButton(int i) {
    if(i >= _units.size())
      return null;
    return ((OTestUnit)_units.get(i))._info;
  }

  public static JButton testButton(int i) {
    if(i >= _units.size())
      return null;
    return ((OTestUnit)_units.get(i))._test;
  }

  public static JButton resetButton(int i) {
    if(i >= _units.size())
      return null;
    return ((OTestUnit)_units.get(i))._reset;
  }

  /**
   * Linear search returning the first unit whose serial number equals sn. Because unset units hold
   * "NONE", searching for "NONE" finds the first unit without a serial number.
   */
  static OTestUnit exists(String sn) {
    for(int i=0; i<_units.size(); i++)
      if(getSN(i).equals(sn))
        return (OTestUnit)_units.get(i);
    return null;
  }

  public static boolean testInProgress(int i) {
    if(i >= _units.size())
      return false;
    return ((OTestUnit)_units.get(i))._testInProgress;
  }

  /**
   * Only clears the flag. The worker thread is not interrupted, so a wait or FTP retry in progress
   * runs on, and the run stops at its next _testInProgress check.
   */
  public static void abortTest(int i) {
    if(i >= _units.size())
      return;
    ((OTestUnit)_units.get(i))._testInProgress = false;
    return;
  }

  public static OTestUnit getUnit(int i) {
    if(i >= _units.size())
      return null;
    return (OTestUnit)_units.get(i);
  }

  public static String getError(int i) {
    if(i >= _units.size())
      return null;
    return ((OTestUnit)_units.get(i))._error;
  }

  public static String getWarning(int i) {
    if(i >= _units.size())
      return null;
    return ((OTestUnit)_units.get(i))._warning;
  }

  public String getWarning() {
    return _warning;
  }

  public static JTextField currentTest(int i) {
    if(i >= _units.size())
      return null;
    return ((OTestUnit)_units.get(i))._currentTest;
  }

  /**
   * Out of range gives 0, which is the same value as "no failure recorded".
   */
  public static long getFailureTime(int i) {
    if(i >= _units.size())
      return 0;
    return ((OTestUnit)_units.get(i))._failureTime;
  }

  /**
   * Same report as the Info dialog but with CRLF separators, for text written outside the GUI.
   */
  public static String getInfoString(int i, boolean details) {
    if(i >= _units.size())
      return null;
    return ((OTestUnit)_units.get(i)).infoString("\r\n", details);
  }

  static int count() {
    return _count;
  }

  /**
   * Blocks the calling thread for the whole telnet session, checking once per second until the
   * worker sets its completed flag. The result only says the login, command and exit sequence ran
   * through; the command's own outcome is not checked.
   */
  boolean runXSCommand(String comm) {
    XSCommandWorker worker = new XSCommandWorker(this, comm);
    worker.start();
    while(!worker.completed())
      Misc.sleep(1000);
    return worker.result();
  }

  /**
   * Starts a console command on a new thread and returns at once. timeout is in milliseconds,
   * since CommandWorker adds it to currentTimeMillis. Setting _digitizerTests here adds the extra
   * line to infoString.
   */
  void runRHCommand(boolean interactive, long timeout, String maincomm, String comm) {
    // Start the thread
    _testInProgress = true;
    _digitizerTests = true;
    new CommandWorker(this, interactive, timeout, maincomm, comm).start();
    return;
  }

  /**
   * Marks the unit busy before the thread starts, so the first _testInProgress check in
   * TestWorker.run sees true.
   */
  void runTest(boolean interactive, int testCounter) {
    // Start the thread
    _testInProgress = true;
    _testCounter = testCounter;
    new TestWorker(this, interactive).start();
    return;
  }

  /**
   * The three adapters hold an explicit reference to their unit and only forward actionPerformed
   * to its matching handler.
   */
  class testButton_actionAdapter implements java.awt.event.ActionListener {
    OTestUnit adaptee;

    testButton_actionAdapter(OTestUnit adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.testButton_actionPerformed(e);
    }
  }

  class infoButton_actionAdapter implements java.awt.event.ActionListener {
    OTestUnit adaptee;

    infoButton_actionAdapter(OTestUnit adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.infoButton_actionPerformed(e);
    }
  }

  class resetButton_actionAdapter implements java.awt.event.ActionListener {
    OTestUnit adaptee;

    resetButton_actionAdapter(OTestUnit adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.resetButton_actionPerformed(e);
    }
  }

  /**
   * Runs a unit's full test list over one telnet session that stays open from login to the end;
   * all test helpers take that session as ss.
   */
  static class TestWorker extends Thread {
    OTestUnit _tu;
    boolean _interactive;

    /**
     * Sentinel for "no chamber reading"; temp keeps this value when every readtemp attempt fails.
     */
    static final int BAD_TEMP = -255;

    TestWorker(OTestUnit tu, boolean interactive) {
      _tu = tu;
      _interactive = interactive;
    }

    public void interrupt() {
      super.interrupt();
    }

    /**
     * Records the failure and clears _testInProgress, which makes every later step in run() skip.
     * In interactive mode it also shows the message and refreshes the display.
     */
    public void error(String e) {
      _tu.setError(e);
      _tu._testInProgress = false;
      if(_interactive) {
        _stf.statusMsg("Ready");
        GUI.info(e);
        _stf.updateGUIDisplay(_stf.jScrollPane1);
      }
      return;
    }

    /**
     * Unlike error(), this leaves _testInProgress set, so the run goes on to the next test.
     */
    public void warning(String w) {
      _tu.setWarning(w);
      if(_interactive) {
        _stf.statusMsg("Ready");
        GUI.info(w);
        _stf.updateGUIDisplay(_stf.jScrollPane1);
      }
      return;
    }

    public void interactiveStatus(String unit, String status) {
      if(_interactive)
        _stf.statusMsg(unit + ": " + status);
      return;
    }

    /**
     * Prints to standard output with a GMT HH:mm:ss stamp and the "dbg2:" prefix, which sets these
     * lines apart from the "dbg:" lines of the other workers.
     */
    public void debugLog(String unit, String step, String stm) {
      String level = "dbg2: ";
      SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
      stf.setTimeZone(TimeZone.getTimeZone("GMT"));
      String gmt = stf.format(new java.util.Date());
      System.out.println(level + gmt + ": " + unit + " " + step + " " + stm);
      return;
    }

    /**
     * Reads both files in 16 KiB chunks and fails on the first chunk whose length or bytes differ.
     * The loop ends when the first file reports end of stream; two equal files both return -1 on
     * the same read, so the result stays true. A missing file raises FileNotFoundException, an
     * IOException, so it yields false.
     */
    public boolean compare(String f1, String f2) {
      InputStream is1 = null;
      InputStream is2 = null;
      int COMPARE_BUFFER_SIZE = 1024*16;
      byte b1[];
      byte b2[];
      int l1 = 0;
      int l2;
      boolean result = true;

      try {
        is1 = new BufferedInputStream(new FileInputStream(f1));
        is2 = new BufferedInputStream(new FileInputStream(f2));
        b1 = new byte[COMPARE_BUFFER_SIZE];
        b2 = new byte[COMPARE_BUFFER_SIZE];
        l1 = 0;
        l2 = 0;
        while(l1 >= 0 && result) {
          l1 = is1.read(b1);
          l2 = is2.read(b2);
          if(l1 != l2)
            result = false;
          else
              for(int i=0; result && i<l1; i++)
                if(b1[i] != b2[i])
                  result = false;
        }
      } catch (IOException e) {
          result = false;
      } finally {
          if(is1 != null)
            try { is1.close(); } catch (Exception e) {}
          if(is2 != null)
            try { is2.close(); } catch (Exception e) {}
      }

      return result;
    }

    /**
     * FTP round-trip check. The first line of the script must start with "#ftp"; any other first
     * token hands the whole job to scriptTest. If dev is given, the unit's /proc/mounts must list
     * it as a first field. Then the configured file is uploaded to dir, read back, compared byte
     * for byte and deleted. It returns _testInProgress, so an error() on the way or an abort
     * yields false.
     */
    boolean ftpTest(String eth1, String testName, String sn, SimpleSocket ss, String dir, String dev) {
      String testNameL = testName.toLowerCase();
      // Script path is the base directory plus the lower-case test name, e.g. "Eth0" becomes
      // eth0.ini.
      String scriptFileName = _stf.getBaseDir() + File.separatorChar + testNameL + ".ini";
      // Makes sure the temp directory ends with a separator so the file names below can be
      // appended directly.
      String tempDir = System.getProperty("java.io.tmpdir");
      if(!tempDir.endsWith(File.separator))
        tempDir = tempDir + File.separator;

      // Verify the test script
      debugLog(sn, testName, "Validating script " + scriptFileName);
      interactiveStatus(testName, "Validating script " + scriptFileName);
      if(!(new File(scriptFileName)).exists()) {
        error(testName + ": Script does not exist");
        return false;
      }
      {
        boolean ftp = false;
        BufferedReader br = null;
        try {
          br = new BufferedReader(new FileReader(new File(scriptFileName)));
        } catch (FileNotFoundException ioe) {
            error(testName + ": Script file not found at timeout read");
            return false;
        }
        String line = null;
        try {
          line = br.readLine();
        } catch (java.io.IOException ioe) {
            error(testName + ": Script I/O error at timeout read");
            return false;
        }
        try {
          br.close();
        } catch(java.io.IOException ioe) {}
        // Only the first whitespace-separated token of the first line is examined; the rest of the
        // script is not read here.
        if(line != null) {
          StringTokenizer st = new StringTokenizer(line);
          if(st.countTokens() >= 1) {
            if(st.nextToken().equalsIgnoreCase("#ftp"))
              ftp = true;
            else
              return scriptTest(eth1, testName, sn, ss);
          }
        }
        // Reached only when the file is empty or its first line is blank, since any other first
        // token has already returned.
        if(!ftp) {
          error(testName + ": Bad script - doesn't begin with #ftp or #timeout");
          return false;
        }
        try {
          br.close();
        } catch(java.io.IOException ioe) {}
      }

      // Get an object for the FTP stuff
      FTPCom ftpc = new FTPCom(eth1);

      // Check to see if we need to check the mounts
      if(dev != null) {

        // Delete the mounts file
        File stuff = new File(tempDir + "mounts" + ".dat");
        stuff.delete();

        // Get the mounts file from the DS
        debugLog(sn, testName, "Verifying mount point");
        interactiveStatus(testName, "Verifying mount point");
        boolean done = false;
        // Fetches /proc/mounts as root; only a return code of exactly 1 counts as success here.
        if(getAsciiFile(ftpc, ss, "mounts", tempDir + "sn" + sn + "_" + "mounts" + ".dat",
           "/proc", "root", ObsidianTestSetupDlg.getRootPassword(), 2, sn, testName)
           != 1)
        {
          // Retrieving the contents failed
          error(testName + ": Could not read mount table");
          return false;
        } else {

          // Check the mounts file
          done = false;
          BufferedReader br = null;
          try {
            br = new BufferedReader(new FileReader(new File(tempDir + "sn" + sn + "_" + "mounts" + ".dat")));
           } catch (FileNotFoundException ioe) {}
          String line = null;
          // A line matches when it has at least two fields and its first field equals dev; reading
          // stops at the first match or end of file.
          while(br != null && !done) {
            line = null;
            try {
              line = br.readLine();
            } catch (java.io.IOException ioe) {}
            if(line == null)
              break;
            StringTokenizer st = new StringTokenizer(line);
            if(st.countTokens() > 1)
              if(st.nextToken().equals(dev))
                done = true;
          }

          // Check for completion
          if(!done) {
            // The mount does not exist
            error(testName + ": Device is not mounted");
            return false;
          }
        }
      }

      // Delete the local result file
      {
        // Removes any earlier local copy so a stale file from a previous run cannot make the
        // compare pass.
        File stuff = new File(tempDir + "sn" + sn + "_" + "ftpreturn" + ".dat");
        stuff.delete();
      }

      // Delete the remote FTP file
      debugLog(sn, testName, "Deleting remote file");
      interactiveStatus(testName, "Deleting remote file");
      // Clears the remote copy before uploading so the later read-back can only return this run's
      // file.
      if(!deleteFile(ftpc, ss, "ftpsend" + ".dat", dir, "root", ObsidianTestSetupDlg.getRootPassword(), 2, sn, testName)) {
        // Handline error
        error(testName + ": Cannot delete remote FTP file (2)");
        return false;
      }

      // FTP the local file to the DS
      debugLog(sn, testName, "Sending test file");
      interactiveStatus(testName, "Sending test file");
      if(!putBinaryFile(ftpc, ss, ObsidianTestSetupDlg.getFTPFile(), "ftpsend" + ".dat",
         dir, "root", ObsidianTestSetupDlg.getRootPassword(), 2, sn, testName)) {
        // Handle error
        error(testName + ": Cannot put FTP file");
        return false;
      }

      // Get the local file from the DS
      debugLog(sn, testName, "Reading back test file");
      interactiveStatus(testName, "Reading back test file");
      int rc = getBinaryFile(ftpc, ss, "ftpsend" + ".dat",
         tempDir + "sn" + sn + "_" + "ftpreturn" + ".dat",
         dir, "root", ObsidianTestSetupDlg.getRootPassword(), 2, sn, testName);
      // The retry loop stops on any positive code, but only 1 is accepted here, so another
      // positive code fails the step at once.
      if(rc != 1) {
        // Handle error
        error(testName + ": Cannot get FTP file: " + rc);
        return false;
      }

      // Check the file
      debugLog(sn, testName, "Testing file transfer results");
      interactiveStatus(testName, "Testing file transfer results");
      // Compares the read-back copy against the local file that was sent.
      if(!compare(tempDir + "sn" + sn + "_" + "ftpreturn" + ".dat",
          ObsidianTestSetupDlg.getFTPFile()))
      {
        error(testName + ": FTP compare failed");
        return false;
      }

      // Delete the remote FTP file
      debugLog(sn, testName, "Deleting remote file");
      interactiveStatus(testName, "Deleting remote file");
      if(!deleteFile(ftpc, ss, "ftpsend" + ".dat", dir, "root", ObsidianTestSetupDlg.getRootPassword(), 2, sn, testName)) {
        // Handline error
        error(testName + ": Cannot delete remote FTP file (1)");
        return false;
      }

      return _tu._testInProgress;
    }

    // Telnet token processing codes
    final static int WONT = 252;
    final static int DO = 253;
    final static int IAC = 255;

    // Character codes
    final static int CR = 13;
    final static int LF = 10;

    /**
     * Logs the text with a GMT stamp unless it is a bare CR or the root password, then writes its
     * bytes in the platform charset. It returns false only on an IOException; nothing is flushed
     * here.
     */
    boolean sendTelnetBuf(SimpleSocket ss, String stuff) {
      // Show the send, but never the password
      if(!stuff.equals("\r") && !stuff.equals(ObsidianTestSetupDlg.getRootPassword())) {
        SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
        stf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String gmt = stf.format(new java.util.Date());
        System.out.println("dbg: " + gmt + " STB2: " + stuff);
      }

      // Send the characters
      try {
        ss.getOutputStream().write(stuff.getBytes());
      } catch (IOException ioe) {
          return false;
      }
      return true;
    }

    /**
     * Writes the low 8 bits of b and reports an IOException as false.
     */
    boolean sendTelnetByte(SimpleSocket ss, int b) {
      // Send the byte
      try {
        ss.getOutputStream().write(b);
      } catch (IOException ioe) {
          return false;
      }
      return true;
    }

    /**
     * Non-blocking read: returns the next byte (0 to 255) only if one is already available, and -1
     * when nothing is waiting or the stream fails.
     */
    int getTelnetByte(SimpleSocket ss) {
      try {
        if(ss.getInputStream().available() > 0)
          return ss.getInputStream().read();
      } catch (IOException ioe) {
          return -1;
      }
      return -1;
    }

    /**
     * Consumes input until ch arrives. tmo is an idle timeout in milliseconds: each empty poll
     * costs 100 ms and every other byte resets it, so for tmo 20000 the call gives up after 200
     * empty polls in a row, but steady output without ch keeps it waiting.
     */
    boolean wait(SimpleSocket ss, int ch, int tmo) {
      int tleft = tmo;
      while(tleft > 0) {
        int x = getTelnetByte(ss);
        if(x >= 0) {
          if(x == ch)
            return true;
          tleft = tmo;
        } else {
            Misc.sleep(100);
            tleft -= 100;
        }
      }
      return false;
    }

    /**
     * Discards input until tmo milliseconds pass with nothing arriving; with tmo 1000 that takes
     * ten empty 100 ms polls in a row, and any byte restarts the count.
     */
    void waitIdle(SimpleSocket ss, int tmo) {
      int tleft = tmo;
      while(tleft > 0) {
        int x = getTelnetByte(ss);
        if(x >= 0)
          tleft = tmo;
        else {
          Misc.sleep(100);
          tleft -= 100;
        }
      }
      return;
    }

    /**
     * tmo is in seconds and is checked ten times per second, so 40 allows about 400 polls. It only
     * peeks at availability and consumes nothing.
     */
    boolean waitSomething(SimpleSocket ss, int tmo) {
      for(int i=0; i<tmo*10; i++) {
        if(dataAvailable(ss))
          return true;
        Misc.sleep(100);
      }
      return false;
    }

    boolean dataAvailable(SimpleSocket ss) {
      try {
        if(ss.getInputStream().available() > 0)
          return true;
      } catch (IOException ioe) {}
      return false;
    }

    /**
     * Like the other transfer wrappers in this class, it holds the shared lock on
     * ObsidianTestFrame._sync, so only one of these transfers runs at a time among all workers
     * using that lock. It makes up to 20 attempts, restarts the unit's FTP service through the
     * telnet shell after each failure, and returns the last code.
     */
    int getAsciiFile(FTPCom fc, SimpleSocket ss, String rem, String loc, String wd, String user, String pwd, int pm, String sn, String testName) {
      int rc1 = -1;
      synchronized(ObsidianTestFrame._sync) {
        for(int i=0; i<20; i++) {
          debugLog(sn, testName, "getAsciiFile retry attempt " + i);
          rc1 = fc.getAsciiFile(rem, loc, wd, user, pwd, pm);
          if(rc1 > 0)
            break;
          debugLog(sn, testName, "getAsciiFile kicking inetd");
          kickstartInetd(ss);
          debugLog(sn, testName, "getAsciiFile finished kicking inetd");
        }
        debugLog(sn, testName, "getAsciiFile final result " + rc1);
        return rc1;
      }
    }

    int getBinaryFile(FTPCom fc, SimpleSocket ss, String rem, String loc, String wd, String user, String pwd, int pm, String sn, String testName) {
      int rc1 = -1;
      synchronized(ObsidianTestFrame._sync) {
        for(int i=0; i<20; i++) {
          debugLog(sn, testName, "getBinary retry attempt " + i);
          rc1 = fc.getBinaryFile(rem, loc, wd, user, pwd, pm);
          if(rc1 > 0)
            break;
          debugLog(sn, testName, "getBinary kicking inetd");
          kickstartInetd(ss);
          debugLog(sn, testName, "getBinary finished kicking inetd");
        }
        debugLog(sn, testName, "getBinary final result " + rc1);
        return rc1;
      }
    }

    /**
     * The same retry scheme as the other wrappers, except that the FTP service restart is skipped
     * when no telnet session is given.
     */
    boolean deleteFile(FTPCom fc, SimpleSocket ss, String df, String wd, String user, String pwd, int pm, String sn, String testName) {
      boolean result = false;
      synchronized(ObsidianTestFrame._sync) {
        for(int i=0; i<20; i++) {
          debugLog(sn, testName, "deleteFile retry attempt " + i);
          result = fc.deleteFile(df, wd, user, pwd, pm);
          if(result)
            break;
          if(ss != null) {
            debugLog(sn, testName, "deleteFile kicking inetd");
            kickstartInetd(ss);
            debugLog(sn, testName, "deleteFile finished kicking inetd");
          }
        }
        debugLog(sn, testName, "deleteFile final result " + result);
        return result;
      }
    }

    boolean putBinaryFile(FTPCom fc, SimpleSocket ss, String loc, String rem, String wd, String user, String pwd, int pm, String sn, String testName) {
      boolean result = false;
      synchronized(ObsidianTestFrame._sync) {
        for(int i=0; i<20; i++) {
          debugLog(sn, testName, "putBinaryFile retry attempt " + i);
          result = fc.putBinaryFile(loc, rem, wd, user, pwd, pm, false);
          if(result)
            break;
          debugLog(sn, testName, "putBinaryFile kicking inetd");
          kickstartInetd(ss);
          debugLog(sn, testName, "putBinaryFile finished kicking inetd");
        }
        debugLog(sn, testName, "putBinaryFile final result " + result);
        return result;
      }
    }

    /**
     * Needs the root '#' prompt on ss. It sends "inetdconf ftp off" and then "on", waiting for a
     * prompt after each, and returns true once the final prompt appears. It makes up to 5 rounds,
     * and a round on a disconnected socket does nothing.
     */
    boolean kickstartInetd(SimpleSocket ss) {
      for(int i=0; i<5; i++) {
        if(ss.isConnected()) {
          waitIdle(ss, 1000);
          sendTelnetByte(ss, CR);
          if(wait(ss, '#', 20000)) {
            waitIdle(ss, 1000);
            sendTelnetBuf(ss, "inetdconf ftp off\r");
            waitIdle(ss, 1000);
            sendTelnetByte(ss, CR);
            if(wait(ss, '#', 20000)) {
              waitIdle(ss, 1000);
              sendTelnetBuf(ss, "inetdconf ftp on\r");
              waitIdle(ss, 1000);
              sendTelnetByte(ss, CR);
              if(wait(ss, '#', 20000)) {
                waitIdle(ss, 1000);
                return true;
              }
            }
          }
        }
      }
      return false;
    }

    /**
     * Runs one named test. General first logs a PSU state-of-health sample and GPIO first runs a
     * loopback check; then every test deletes stale files in the unit's /tmp, uploads its
     * "#timeout N" script, runs it with bash, and reads back <name>_result.txt. The test passes
     * when the first line of that file starts with PASS.
     */
    boolean scriptTest(String eth1, String testName, String sn, SimpleSocket ss) {
      String testNameL = testName.toLowerCase();
      String scriptFileName = _stf.getBaseDir() + File.separatorChar + testNameL + ".ini";
      int timeOut = -1;
      int b;
      String tempDir = System.getProperty("java.io.tmpdir");
      if(!tempDir.endsWith(File.separator))
        tempDir = tempDir + File.separator;

      // Setup and respond to the test
      if(testName.equals("General")) {

        // Open the log file
        BufferedOutputStream br;
        // Relative path under the working directory; the testlogs folder must exist, or opening
        // the stream fails and the test reports that it couldn't create the test log.
        String fileName = "testlogs" + File.separatorChar + "unit_" + sn + "_soh.txt";
        try {
          String data = "";
          // The column header is written only when the log file is new; later runs append one data
          // row each.
          if(!new File(fileName).exists()) {
            data += "PSRTC ";
            data += "SetTemp ";
            data += "ReadTemp ";
            data += "MeasTemp ";
            data += "Humidity ";
            data += "Flags ";
            data += "BBVolts ";
            data += "VofSC ";
            data += "Vof1_8VCore ";
            data += "VofVCC ";
            data += "VofVBoost ";
            data += "Vof12VPOE ";
            data += "Vof12ExtDC ";
            data += "VofBattCharge ";
            data += "VofV12Batt ";
            data += "VofSysPwr ";
            data += "VofIofSysPwr ";
            data += "VofIofBBIn ";
            data += "VofIofBC ";
            data += "VofSnsrPwrSw ";
            data += "VofVBB ";
            data += "VofSagFilt ";
            data += "\r\n";
          }
          // Opened in append mode so every run adds a row to the same per-serial log.
          br = new BufferedOutputStream(new FileOutputStream(fileName, true));
          if(data.length() > 0)
            br.write(data.getBytes());
        } catch(IOException ioe) {
            error(testName + ": Couldn't create test log");
            return false;
        }

        // Put in some wait time
        waitIdle(ss, 1000);

        // Send ctrl-m until we see '#'
        debugLog(sn, testName, "Getting the remote prompt");
        interactiveStatus(testName, "Getting the remote prompt");

        // Try to get the prompt
        boolean gotPrompt = false;
        for(int ptc=0; ptc<20; ptc++) {
          sendTelnetByte(ss, CR);
          if(wait(ss, '#', 20000)) {
            gotPrompt = true;
            break;
          }
        }
        if(!gotPrompt) {
          error(testName + ": Cannot get the telnet prompt (b)");
          try { br.close(); } catch(IOException ioe) {}
          return false;
        }

        // Put in some wait time
        waitIdle(ss, 1000);

        // Send the data
        debugLog(sn, testName, "Executing the SOH request");
        interactiveStatus(testName, "Executing the SOH request");
        // Writes the temperature limit settings and charger setting into /proc/kmipsu before
        // choosing the flags.
        sendTelnetBuf(ss, "echo -e \"MinTemp=-5000\\rMaxTemp=9000\" > /proc/kmipsu\r");
        sendTelnetBuf(ss, "echo -e \"MinBatOpTemp=-4000\\rMaxBatOpTemp=7000\\rMinBatChargeTemp=-4000\\rMaxBatChargeTemp=7000\" > /proc/kmipsu\r");
        sendTelnetBuf(ss, "echo -e \"ExtCharger=0\" > /proc/kmipsu\r");

        // Set the PSU flags according to the test counter
        if(_tu._testCounter == 0)
          sendTelnetBuf(ss, "echo -e \"Flags=45056\" > /proc/kmipsu\r");
        else
          sendTelnetBuf(ss, "echo -e \"Flags=32768\" > /proc/kmipsu\r");

        // Give the PSU time to update
        if(_tu._testCounter <= 1)
          Misc.sleep(15000);

        // Print the data
        sendTelnetBuf(ss, "cat /proc/kmipsu\r");

        // Get the return
        int idleTime = 100;
        StringBuffer buf = new StringBuffer();
        String pps = "";
        while(idleTime > 0) {
          if(dataAvailable(ss)) {
            b = getTelnetByte(ss);
            switch(b) {
              case CR:
              case LF:
                if(buf.length() > 0) {
                  // Each substring offset is the length of its "KEY=" prefix, e.g. "Humidity=" is
                  // 9 characters, so substring(9) keeps just the value.
                  if(buf.toString().startsWith("PSRTC="))
                    pps += buf.substring(6) + " ";
                  if(buf.toString().startsWith("Temp=")) {
                    double temp = BAD_TEMP;
                    // The chamber reading comes from the external readtemp command, with up to 100
                    // tries. Output containing '*' counts as not ready and waits 2 s; empty output
                    // is retried at once. When the chamber is ignored, 25.0 is used instead.
                    if(!ObsidianTestSetupDlg.getIgnoreChamber()) {
                      // Take the env if available
                      try {
                        String err = "No error??";
                        for(int tries=0; tries<100; tries++) {
                          String[] readtemp = SystemCall.runWithStdIO("readtemp", null, null);
                          if(readtemp[0].length() > 0) {
                            if(readtemp[0].indexOf("*") < 0) {
                              temp = Misc.atod(readtemp[0]);
                              break;
                            } else {
                              err = readtemp[0];
                              Misc.sleep(2000);
                            }
                          }
                        }
                        if(temp == BAD_TEMP)
                          UserMsg.error("*** Can't get temperature: " + err);
                      } catch (Exception e) {
                          UserMsg.error("*** Can't get temperature: " + e.getMessage());
                      }
                    } else
                      temp = 25.0;
                    // The Temp line adds three fields in turn: the commanded temperature, the
                    // chamber reading to two places, then the device's own value.
                    pps += ObsidianTestFrame._commandedTemperature + " ";
                    pps += Misc.places(temp, 2) + " ";
                    pps += buf.substring(5) + " ";
                  }
                  if(buf.toString().startsWith("Humidity="))
                    pps += buf.substring(9) + " ";
                  if(buf.toString().startsWith("Flags="))
                    pps += buf.substring(6) + " ";
                  if(buf.toString().startsWith("VofSC="))
                    pps += buf.substring(6) + " ";
                  if(buf.toString().startsWith("Vof1_8VCore="))
                    pps += buf.substring(12) + " ";
                  if(buf.toString().startsWith("VofVCC="))
                    pps += buf.substring(7) + " ";
                  if(buf.toString().startsWith("VofVBoost="))
                    pps += buf.substring(10) + " ";
                  if(buf.toString().startsWith("Vof12VPOE="))
                    pps += buf.substring(10) + " ";
                  if(buf.toString().startsWith("Vof12ExtDC="))
                    pps += buf.substring(11) + " ";
                  if(buf.toString().startsWith("VofV12Batt="))
                    pps += buf.substring(11) + " ";
                  if(buf.toString().startsWith("VofBattCharge="))
                    pps += buf.substring(14) + " ";
                  if(buf.toString().startsWith("VofIofBC="))
                    pps += buf.substring(9) + " ";
                  if(buf.toString().startsWith("VofSysPwr="))
                    pps += buf.substring(10) + " ";
                  if(buf.toString().startsWith("VofIofSysPwr="))
                    pps += buf.substring(13) + " ";
                  if(buf.toString().startsWith("VofVBB="))
                    pps += buf.substring(7) + " ";
                  if(buf.toString().startsWith("BBVolts="))
                    pps += buf.substring(8) + " ";
                  if(buf.toString().startsWith("VofIofBBIn="))
                    pps += buf.substring(11) + " ";
                  if(buf.toString().startsWith("VofSnsrPwrSw="))
                    pps += buf.substring(13) + " ";
                  // Last column, so no trailing space is added.
                  if(buf.toString().startsWith("VofSagFilt="))
                    pps += buf.substring(11);
                }
                buf.setLength(0);
                break;
              default:
                buf.append((char)b);
                break;
            }
            idleTime = 100;
          } else {
              Misc.sleep(20);
              idleTime -= 1;
          }
        }

        // Write the results to the file and close it
        try {
          // A row is written only if at least one value was parsed; the stream is closed in both
          // cases.
          if(pps.length() > 0) {
            br.write(pps.getBytes());
            br.write("\r\n".getBytes());
          }
          br.close();
        } catch(IOException ioe) {
            error(testName + ": Couldn't create test log");
            return false;
        }
      }

      // Manual GPIO loopback test
      if(testName.equals("GPIO")) {

        // Get the prompt
        if(!getPrompt(testName, sn, ss))
          return false;

        // Set the GP Out to 1
        debugLog(sn, testName, "Setting the PSU GP Out to 1");
        interactiveStatus(testName, "Setting the GP Out to 1");
        sendTelnetBuf(ss, "echo \"Flags=8002\" > /proc/kmipsu\r");

        // Get the prompt
        if(!getPrompt(testName, sn, ss))
          return false;

        // Check the GP In; a failure is only reported as a warning
        checkGPINIs1(testName, sn, ss);

        // Get the prompt
        if(!getPrompt(testName, sn, ss))
          return false;

        // Set the GP Out to 0
        debugLog(sn, testName, "Setting the GP Out to 0");
        interactiveStatus(testName, "Setting the GP Out to 0");
        sendTelnetBuf(ss, "echo \"Flags=8000\" > /proc/kmipsu\r");

        // Get the prompt
        if(!getPrompt(testName, sn, ss))
          return false;

        // Check the GP In; a failure is only reported as a warning
        checkGPINIs0(testName, sn, ss);

        // Clear the flags
        sendTelnetBuf(ss, "echo \"Flags=0\" > /proc/kmipsu\r");
      }

      // Get an object for the FTP stuff
      FTPCom ftpc = new FTPCom(eth1);

      // Delete the local result file
      {
        // Removes any earlier local result so it cannot be mistaken for this run's output.
        File stuff = new File(tempDir + "sn" + sn + "_" + "result" + ".txt");
        stuff.delete();
      }

      // Delete the remote result file
      debugLog(sn, testName, "Deleting remote result file " + testNameL + "_result.txt");
      interactiveStatus(testName, "Deleting remote result file");
      // Both the old remote result and the old script are deleted from /tmp before the upload.
      if(!deleteFile(ftpc, ss, testNameL + "_result" + ".txt", "/tmp", "root", ObsidianTestSetupDlg.getRootPassword(), 2, sn, testName)) {
        // Handline error
        error(testName + ": Cannot delete remote result file");
        return false;
      }

      // Delete the remote test file
      debugLog(sn, testName, "Deleting remote script file");
      interactiveStatus(testName, "Deleting remote script file");
      if(!deleteFile(ftpc, ss, testNameL + ".ini", "/tmp", "root", ObsidianTestSetupDlg.getRootPassword(), 2, sn, testName)) {
        // Handline error
        error(testName + ": Cannot delete remote script file");
        return false;
      }

      // Verify the test script
      debugLog(sn, testName, "Validating script " + scriptFileName);
      interactiveStatus(testName, "Validating script " + scriptFileName);
      if(!(new File(scriptFileName)).exists()) {
        error(testName + ": The script does not exist locally");
        return false;
      }
      {
        BufferedReader br = null;
        try {
          br = new BufferedReader(new FileReader(new File(scriptFileName)));
        } catch (FileNotFoundException ioe) {
            error(testName + ": Script file not found at timeout read");
            return false;
        }
        String line = null;
        try {
          line = br.readLine();
        } catch (java.io.IOException ioe) {
            error(testName + ": Script I/O error at timeout read");
            return false;
        }
        try {
          br.close();
        } catch(java.io.IOException ioe) {}
        // The first line must be exactly two tokens, "#timeout" and a positive number of seconds;
        // e.g. "#timeout 90" allows 90 s idle time while waiting for the prompt.
        if(line != null) {
          StringTokenizer st = new StringTokenizer(line);
          if(st.countTokens() == 2) {
            if(st.nextToken().equalsIgnoreCase("#timeout"))
              timeOut = Misc.atoi(st.nextToken());
          }
        }
        if(timeOut <= 0) {
          error(testName + ": Bad script - doesn't begin with #timeout");
          return false;
        }
      }

      // Send the new file
      debugLog(sn, testName, "Sending the script file");
      interactiveStatus(testName, "Sending the script file");
      if(!putBinaryFile(ftpc, ss, scriptFileName, testNameL + ".ini", "/tmp", "root", ObsidianTestSetupDlg.getRootPassword(), 2, sn, testName)) {
        // Handle error
        error(testName + ": Cannot send the script file");
        return false;
      }

      // Put in some wait time
      waitIdle(ss, 1000);

      // Send ctrl-m until we see '#'
      debugLog(sn, testName, "Getting the remote prompt");
      interactiveStatus(testName, "Getting the remote prompt");

      // Try to get the prompt
      boolean gotPrompt = false;
      for(int ptc=0; ptc<20; ptc++) {
        sendTelnetByte(ss, CR);
        if(wait(ss, '#', 20000)) {
          gotPrompt = true;
          break;
        }
      }
      if(!gotPrompt) {
        error(testName + ": Cannot get the telnet prompt (c)");
        return false;
      }

      // Put in some wait time
      waitIdle(ss, 1000);

      // Send cmd to run the test
      debugLog(sn, testName, "Executing the script (tmo " + timeOut + ")");
      interactiveStatus(testName, "Executing the script (tmp " + timeOut + ")");
      // The script's end is detected by the next '#' in the output. Because wait() resets its
      // timer on each other byte, timeOut limits silence rather than total run time, and a '#'
      // printed by the script ends the wait early.
      sendTelnetBuf(ss, "bash /tmp/" + testNameL + ".ini\r");
      if(!wait(ss, '#', timeOut*1000)) {
        error(testName + ": Script did not complete within specified timeout");
        return false;
      }

      // Get the results
      debugLog(sn, testName, "Retrieving the script results");
      interactiveStatus(testName, "Retrieving the script results");
      // Only a return code of 1 counts; the file is then read locally from the sn-prefixed temp
      // name.
      if(getAsciiFile(ftpc, ss, testNameL + "_result" + ".txt", tempDir + "sn" + sn + "_" + "result" + ".txt",
         "/tmp", "root", ObsidianTestSetupDlg.getRootPassword(), 2, sn, testName) != 1) {
        // Handle error
        error(testName + ": Cannot retrieve script results");
        return false;
      } else {
        // Open the result file locally
        BufferedReader br = null;
        try {
          br = new BufferedReader(new FileReader(new File(tempDir + "sn" + sn + "_" + "result" + ".txt")));
        } catch (FileNotFoundException ioe) {
            error(testName + ": Script results file not found locally");
            return false;
        }
        boolean passed = false;
        String res = null;
        try {
          res = br.readLine();
        } catch (java.io.IOException ioe) {}
        try {
          br.close();
        } catch(java.io.IOException ioe) {}
        // A missing or empty first line becomes res == null and is reported as an unspecified
        // error; otherwise the check is a case-insensitive "PASS" prefix.
        if(res != null) {
          if(res.length() == 0)
            res = null;
          else
            if(res.toUpperCase().startsWith("PASS"))
              passed = true;
        }

        // If the test passed, remove the files
        if(passed) {

          // Delete the remote result file
          debugLog(sn, testName, "Deleting remote result file " + testNameL + "_result.txt");
          interactiveStatus(testName, "Deleting remote result file");
          if(!deleteFile(ftpc, ss, testNameL + "_result" + ".txt", "/tmp", "root", ObsidianTestSetupDlg.getRootPassword(), 2, sn, testName)) {
            // Handline error
            error(testName + ": Cannot delete remote result file");
            return false;
          }

          // Delete the remote test file
          debugLog(sn, testName, "Deleting remote script file");
          interactiveStatus(testName, "Deleting remote script file");
          if(!deleteFile(ftpc, ss, testNameL + ".ini", "/tmp", "root", ObsidianTestSetupDlg.getRootPassword(), 2, sn, testName)) {
            // Handline error
            error(testName + ": Cannot delete remote script file");
            return false;
          }
        } else {
            // The test failed
            if(res == null)
              error(testName + ": Unspecified script error");
            else {
              // Failures of tests whose names start with "Serial" are only warnings, so
              // _testInProgress stays true and the port loop in run() carries on.
              if(testName.startsWith("Serial"))
                warning(testName + ": " + res);
              else
                error(testName + ": " + res);
            }
        }
      }

      // False if any error() ran during this test or the unit was aborted.
      return _tu._testInProgress;
    }

    /**
     * Drains output, sends up to 20 CRs each waiting up to 20 s of idle time for '#', then drains
     * again so the next command starts on a quiet line.
     */
    protected boolean getPrompt(String testName, String sn, SimpleSocket ss) {
      // Put in some wait time
      waitIdle(ss, 1000);

      // Send ctrl-m until we see '#'
      debugLog(sn, testName, "Getting the remote prompt");
      interactiveStatus(testName, "Getting the remote prompt");

      // Try to get the prompt
      boolean gotPrompt = false;
      for(int ptc=0; ptc<20; ptc++) {
        sendTelnetByte(ss, CR);
        if(wait(ss, '#', 20000)) {
          gotPrompt = true;
          break;
        }
      }
      if(!gotPrompt) {
        error(testName + ": Cannot get the telnet prompt (d)");
        return false;
      }

      // Put in some wait time
      waitIdle(ss, 1000);

      return true;
    }

    /**
     * Sends "statserial -d" for port pi and keeps the last line that ended in CR or LF within the
     * output, parsed as an integer. value 1 expects the RI_MASK bit set; any other value expects
     * it clear. Text left in buf without a line end, such as a trailing prompt, is ignored.
     */
    protected boolean checkRIState(String testName, String sn, String pi, int value, SimpleSocket ss) {
      // Print the data
      debugLog(sn, testName, "Reading RI In (s/b " + value + ")");
      interactiveStatus(testName, "Reading RI In (s/b " + value + ")");
      sendTelnetBuf(ss, "statserial -d " + pi + "\r");

      // Get the return
      int idleTime = 100;
      StringBuffer buf = new StringBuffer();
      String ris = "";
      while(idleTime > 0) {
        if(dataAvailable(ss)) {
          int b = getTelnetByte(ss);
          switch(b) {
            case CR:
            case LF:
              if(buf.length() > 0)
                ris = buf.toString();
              buf.setLength(0);
              break;
            default:
              buf.append((char)b);
              break;
          }
          idleTime = 100;
        } else {
            Misc.sleep(20);
            idleTime -= 1;
        }
      }
      boolean good = false;
      if(ris.length() > 0) {
        int code = Misc.atoi(ris);
        int s;
        switch(value) {
          default:
          case 0:
            s = 0;
            break;
          case 1:
            s = RI_MASK;
            break;
        }
        good = ((code & RI_MASK) == s);
      }
      return good;
    }

    /**
     * Same reading as checkRIState but tests DCD_MASK; e.g. a printed code of 64 has the bit set
     * and passes when value is 1.
     */
    protected boolean checkDCDState(String testName, String sn, String pi, int value, SimpleSocket ss) {
      // Print the data
      debugLog(sn, testName, "Reading DCD In (s/b " + value + ")");
      interactiveStatus(testName, "Reading DCD In (s/b " + value + ")");
      sendTelnetBuf(ss, "statserial -d " + pi + "\r");

      // Get the return
      int idleTime = 100;
      StringBuffer buf = new StringBuffer();
      String ris = "";
      while(idleTime > 0) {
        if(dataAvailable(ss)) {
          int b = getTelnetByte(ss);
          switch(b) {
            case CR:
            case LF:
              if(buf.length() > 0)
                ris = buf.toString();
              buf.setLength(0);
              break;
            default:
              buf.append((char)b);
              break;
          }
          idleTime = 100;
        } else {
            Misc.sleep(20);
            idleTime -= 1;
        }
      }
      boolean good = false;
      if(ris.length() > 0) {
        int code = Misc.atoi(ris);
        int s;
        switch(value) {
          default:
          case 0:
            s = 0;
            break;
          case 1:
            s = DCD_MASK;
            break;
        }
        good = ((code & DCD_MASK) == s);
      }
      return good;
    }

    /**
     * Reads /proc/kmipsu and takes the text after "Flags=". Bit GP_IN_MASK must be set; a clear
     * bit or no Flags line gives a warning and false.
     */
    protected boolean checkGPINIs1(String testName, String sn, SimpleSocket ss) {
      // Print the data
      debugLog(sn, testName, "Reading GP In (s/b 1)");
      interactiveStatus(testName, "Reading GP In (s/b 1)");
      sendTelnetBuf(ss, "cat /proc/kmipsu\r");

      // Get the return
      int idleTime = 100;
      StringBuffer buf = new StringBuffer();
      String gpis = "";
      while(idleTime > 0) {
        if(dataAvailable(ss)) {
          int b = getTelnetByte(ss);
          switch(b) {
            case CR:
            case LF:
              if(buf.length() > 0 && buf.toString().startsWith("Flags="))
                gpis += buf.substring(6);
              buf.setLength(0);
              break;
            default:
              buf.append((char)b);
              break;
          }
          idleTime = 100;
        } else {
            Misc.sleep(20);
            idleTime -= 1;
        }
      }
      if(gpis.length() > 0) {
        int code = Misc.atoi(gpis);
        if((code & GP_IN_MASK) == 0) {
          warning(testName + ": GP is not looping back (1)");
          return false;
        }
      } else {
          warning(testName + ": Cannot get GP In status");
          return false;
      }
      return true;
    }

    /**
     * Mirror of checkGPINIs1: here bit GP_IN_MASK must be clear.
     */
    protected boolean checkGPINIs0(String testName, String sn, SimpleSocket ss) {
      // Print the data
      debugLog(sn, testName, "Reading GP In (s/b 0)");
      interactiveStatus(testName, "Reading GP In (s/b 0)");
      sendTelnetBuf(ss, "cat /proc/kmipsu\r");

      // Get the return
      int idleTime = 100;
      StringBuffer buf = new StringBuffer();
      String gpis = "";
      while(idleTime > 0) {
        if(dataAvailable(ss)) {
          int b = getTelnetByte(ss);
          switch(b) {
            case CR:
            case LF:
              if(buf.length() > 0 && buf.toString().startsWith("Flags="))
                gpis += buf.substring(6);
              buf.setLength(0);
              break;
            default:
              buf.append((char)b);
              break;
          }
          idleTime = 100;
        } else {
            Misc.sleep(20);
            idleTime -= 1;
        }
      }
      if(gpis.length() > 0) {
        int code = Misc.atoi(gpis);
        if((code & GP_IN_MASK) != 0) {
          warning(testName + ": GP is not looping back (0)");
          return false;
        }
      } else {
          warning(testName + ": Cannot get GP In status");
          return false;
      }
      return true;
    }

    /**
     * Connects, negotiates, logs in, gains root and then runs the tests in a fixed order: Eth0
     * FTP, General, each serial port, SD1, SD2, GPIO. Every test after Eth0 needs "Yes" in its box
     * and _testInProgress still true. Login failures call error() and return without the final
     * display refresh.
     */
    public void run() {
      int i;

      // If interactive, update the GUI display
      if(_interactive)
        _stf.updateGUIDisplay(_stf.jScrollPane1);

      // Perform a telnet login
      _tu._currentTest.setText("Login");

      debugLog(_tu._eth1, _tu._eth1, "Telnet login");
      interactiveStatus(_tu._eth1, "Telnet login");
      SimpleSocket s = null;
      // Up to 5 connection attempts, 10 s apart; s stays null if all of them throw.
      for(int j=0; j<5; j++) {
        s = new SimpleSocket(_tu._eth1, ObsidianTestFrame.TELNETPORT);
        try {
          s.connect();
          break;
        } catch(Exception e) {
            Misc.sleep(10000);
        }
        s = null;
      }
      if(s != null && s.isConnected()) {
        // Log in
        int b;

        debugLog(_tu._eth1, _tu._eth1, "Negotiating telnet");
        interactiveStatus(_tu._eth1, "Negotiating telnet");

        // Wait for the login to work
        waitSomething(s, 40);

        // Refuse any telnet options the server asks for
        if(s.isConnected()) {
          // Each "IAC DO x" is answered with "IAC WONT x"; other IAC commands have one more byte
          // dropped. The first byte that is not IAC, or -1 after 20 s of silence, ends the loop
          // and is consumed.
          while(true) {
            waitSomething(s, 20);
            b = getTelnetByte(s);
            if(b == IAC) {
              waitSomething(s, 20);
              b = getTelnetByte(s);
              if(b == DO) {
                waitSomething(s, 20);
                b = getTelnetByte(s);
                sendTelnetByte(s, IAC);
                sendTelnetByte(s, WONT);
                sendTelnetByte(s, b);
              } else
                  b = getTelnetByte(s);
            } else
                break;
          }
        }
        if(s.isConnected()) {
          // Get the login prompt out
          if(!wait(s, ':', 30000)) {
            error(_tu._eth1 + ": Cannot get telnet login (2)");
            s.disconnect();
            return;
          }

          // Put in some wait time
          waitIdle(s, 1000);

          // Send the username
          sendTelnetBuf(s, "kmi");
          sendTelnetByte(s, CR);
        }

        if(s.isConnected()) {
          // Get the login prompt out
          if(!wait(s, ':', 40000)) {
            error(_tu._eth1 + ": Cannot get telnet pwd request");
            s.disconnect();
            return;
          }

          // Put in some wait time
          waitIdle(s, 1000);

          // Send the password
          sendTelnetBuf(s, ObsidianTestSetupDlg.getRootPassword());
        }

        if(s.isConnected()) {
          // Send ctrl-m until we see '$'
          boolean gotPrompt = false;
          // The '$' shell prompt may take several CRs to appear; up to 20 tries, each with 40 s of
          // idle time.
          for(int ptc=0; ptc<20; ptc++) {
            sendTelnetByte(s, CR);
            if(wait(s, '$', 40000)) {
              gotPrompt = true;
              break;
            }
          }
          if(!gotPrompt) {
            error(_tu._eth1 + ": Cannot get the telnet prompt (a)");
            s.disconnect();
            return;
          }

          // Put in some wait time
          waitIdle(s, 1000);

          // su
          sendTelnetBuf(s, "su");
          sendTelnetByte(s, CR);
          if(!wait(s, ':', 40000)) {
            error(_tu._eth1 + ": Cannot get telnet pwd request");
            s.disconnect();
            return;
          }

          // Put in some wait time
          waitIdle(s, 1000);

          // Send the password
          sendTelnetBuf(s, ObsidianTestSetupDlg.getRootPassword());
        }

        if(s.isConnected()) {
          // Send ctrl-m until we see '#'
          boolean gotPrompt = false;
          for(int ptc=0; ptc<20; ptc++) {
            sendTelnetByte(s, CR);
            if(wait(s, '#', 40000)) {
              gotPrompt = true;
              break;
            }
          }
          if(!gotPrompt) {
            error(_tu._eth1 + ": Cannot get the telnet prompt (e)");
            s.disconnect();
            return;
          }

          // Put in some wait time
          waitIdle(s, 1000);
        }

        // If OK to test, perform test
        if(!_tu._eth1.equals("NONE")) {
          // FTP the unique file to the DS
          _tu._currentTest.setText("Eth0");
          ftpTest(_tu._eth1, "Eth0", _tu._sn, s, "/tmp", null);
        }

        // If OK to test, perform test
        if(_tu._testInProgress && _tu._general.getSelectedIndex() != 0) {
          // Run the General test
          _tu._currentTest.setText("General");
          scriptTest(_tu._eth1, "General", _tu._sn, s);
        }

        // If OK to test, perform the test
        if(_tu._testInProgress && _tu._serial.getSelectedIndex() != 0) {
          // Run the Serial tests
          for(i=0; i<_tu._serialPorts.size(); i++) {
            String portID = (String)_tu._serialPorts.get(i);
            _tu._currentTest.setText(portID);
            if(!_tu._testInProgress || !scriptTest(_tu._eth1, portID, _tu._sn, s))
              break;
          }
        }

        // If OK to test, perform the test
        if(_tu._testInProgress && _tu._sd1.getSelectedIndex() != 0) {
          // Run the SD1 tests
          _tu._currentTest.setText("SD1");
          scriptTest(_tu._eth1, "SD1", _tu._sn, s);
        }

        // If OK to test, perform the test
        if(_tu._testInProgress && _tu._sd2.getSelectedIndex() != 0) {
          // Run the SD2 tests
          _tu._currentTest.setText("SD2");
          scriptTest(_tu._eth1, "SD2", _tu._sn, s);
        }

        // If OK to test, perform the test
        if(_tu._testInProgress && _tu._gpio.getSelectedIndex() != 0) {
          // Run the GPIO tests
          _tu._currentTest.setText("GPIO");
          scriptTest(_tu._eth1, "GPIO", _tu._sn, s);
        }

        // Set the test status
        if(_tu._testInProgress)
          _tu._currentTest.setText("");

        if(_tu._testInProgress) {
          if(_interactive) {
            GUI.info("Test completed");
            _stf.statusMsg("Ready");
          }
        }

        // Disconnect from the telnet port
        if(s.isConnected())
          s.disconnect();

        // Show that the test has stopped
        _tu._testInProgress = false;

        // If interactive, update the GUI display
        if(_interactive)
          _stf.updateGUIDisplay(_stf.jScrollPane1);

        return;
      }

      // Reached only when no connection could be made, since the connected branch always returns.
      error(_tu._eth1 + ": Telnet connection cannot be made");
    }
  }

  /**
   * Runs one command over the unit's console port rather than telnet. _maincommand names the
   * result file and the completion text to look for; _command is the text typed. It makes up to
   * three attempts and reports one final error and/or warning.
   */
  static class CommandWorker extends Thread {
    OTestUnit _tu;
    boolean _interactive;
    long _timeout;
    String _maincommand;
    String _command;

    CommandWorker(OTestUnit tu, boolean interactive, long timeout, String maincommand, String command) {
      _tu = tu;
      _interactive = interactive;
      _timeout = timeout;
      _maincommand = maincommand;
      // A newline is appended so the console runs the command as soon as it is written.
      _command = command + "\n";
    }

    public void interrupt() {
      super.interrupt();
    }

    public void error(String e) {
      _tu.setError(e);
      _tu._testInProgress = false;
      if(_interactive) {
        _stf.statusMsg("Ready");
        GUI.info(e);
        _stf.updateGUIDisplay(_stf.jScrollPane1);
      }
      return;
    }

    public void warning(String w) {
      _tu.setWarning(w);
      if(_interactive) {
        _stf.statusMsg("Ready");
        GUI.info(w);
        _stf.updateGUIDisplay(_stf.jScrollPane1);
      }
      return;
    }

    public void interactiveStatus(String unit, String status) {
      if(_interactive)
        _stf.statusMsg(unit + ": " + status);
      return;
    }

    /**
     * Reads every pending byte until one second passes with nothing new. No bytes at all gives
     * false; a '>' anywhere gives true. Otherwise it sends the login name with a newline, waits a
     * second and repeats. attempts counts the bytes read in the current round only.
     */
    public boolean sendPassword(SimpleSocket ss) throws IOException {
      while(true) {
        int attempts = 0;
        boolean hadPrompt = false;

        // Drain the input, looking for the '>' prompt
        while(true) {
          if(ss.getInputStream().available() > 0) {
            int c = ss.getInputStream().read();
            attempts++;
            if(c == '>')
              hadPrompt = true;
          } else {
              Misc.sleep(1000);
              if(ss.getInputStream().available() <= 0)
                break;
          }
        }
        if(attempts == 0)
          return false;
        if(hadPrompt)
          return true;

        // No prompt yet, so send the login name and look again
        String login = "kmi\n";
        OutputStream os = ss.getOutputStream();
        os.write(login.getBytes());
        os.flush();
        Misc.sleep(1000);
      }
    }

    /**
     * Same lock and 20 tries as TestWorker's version, but with no telnet session it just waits 4 s
     * between attempts.
     */
    boolean deleteFile(FTPCom fc, String df, String wd, String user, String pwd, int pm, String sn, String testName) {
      boolean result = false;
      synchronized(ObsidianTestFrame._sync) {
        for(int i=0; i<20; i++) {
          debugLog(sn, testName, "deleteFile retry attempt " + i);
          result = fc.deleteFile(df, wd, user, pwd, pm);
          if(result)
            break;
          Misc.sleep(4000);
        }
        debugLog(sn, testName, "deleteFile final result " + result);
        return result;
      }
    }

    int getAsciiFile(FTPCom fc, String rem, String loc, String wd, String user, String pwd, int pm, String sn, String testName) {
      int rc1 = -1;
      synchronized(ObsidianTestFrame._sync) {
        for(int i=0; i<20; i++) {
          debugLog(sn, testName, "getAsciiFile retry attempt " + i);
          rc1 = fc.getAsciiFile(rem, loc, wd, user, pwd, pm);
          if(rc1 > 0)
            break;
          Misc.sleep(4000);
        }
        debugLog(sn, testName, "getAsciiFile final result " + rc1);
        return rc1;
      }
    }

    /**
     * timeout is an absolute deadline in epoch milliseconds. Bytes below space or above 126 are
     * dropped and the line ends on CR or LF. Example: input "ok\r\n" returns "ok", and the next
     * call reads the leftover LF and returns "". It returns null on end of stream, and partial
     * text when the deadline or a disconnect stops it.
     */
    public String getLine(SimpleSocket ss, long timeout) throws IOException {
      StringBuffer response = new StringBuffer();
      int data, c = 0;

      response.setLength(0);
      InputStream is = ss.getInputStream();
      if(is == null)
        return null;
      while(System.currentTimeMillis() < timeout && ss.isConnected()) {
        if(c == '\r' || c == '\n')
          break;
        if(is.available() > 0) {
          data = is.read();
          if(data == -1)
            return null;
          if(data != '\n' || c != '\r') {
            if(data < ' ')
              ;
            else if(data > 126)
                ;
            else
              response.append((char)(0x00ff & data));
          }
          c = data;
        } else
            Misc.sleep(100);
      }
      SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
      stf.setTimeZone(TimeZone.getTimeZone("GMT"));
      String gmt = stf.format(new java.util.Date());
      System.out.println("console: " + gmt + " " + response.toString());
      return response.toString();
    }

    public void debugLog(String unit, String step, String stm) {
      SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
      stf.setTimeZone(TimeZone.getTimeZone("GMT"));
      String gmt = stf.format(new java.util.Date());
      System.out.println("dbg: " + gmt + ": " + unit + " " + step + " " + stm);
      return;
    }

    /**
     * Up to 3 attempts, each on a fresh console connection. The loop ends early when there is no
     * error and either no warning or a retry_count of 0. The 60 s pause only follows attempts that
     * reach the end of the loop body; the continue statements skip it and retry at once.
     */
    public void run() {
      // If interactive, update the GUI display
      if(_interactive)
        _stf.updateGUIDisplay(_stf.jScrollPane1);

      // Get the temp dir
      String tempDir = System.getProperty("java.io.tmpdir");
      if(!tempDir.endsWith(File.separator))
        tempDir = tempDir + File.separator;

      String error_mssg = null;
      String warning_mssg = null;
      for(int attempt=0; attempt<3; attempt++) {
        // Perform the command
        error_mssg = null;
        warning_mssg = null;
        int retry_count = 1;
        _tu._currentTest.setText("Login");
        debugLog(_tu._eth1, _tu._eth1, "Console login");
        interactiveStatus(_tu._eth1, "Console login");
        SimpleSocket s = new SimpleSocket(_tu._eth1, ObsidianTestFrame.RHCONSOLEPORT);
        try {
          // Connect to the console port and log in
          s.connect();
          // Blocks until the console sends its first byte and discards it, then gives the console
          // 2 s before the login exchange.
          s.getInputStream().read();
          Misc.sleep(2000);
          if (!sendPassword(s)) {
            throw new Exception("Can't send password");
          }

          // Get an object for the FTP stuff
          FTPCom ftpc = new FTPCom(_tu._eth1);

          // Delete the local result file
          {
            File stuff = new File(tempDir + "sn" + _tu._sn + "_" + "result" + ".txt");
            stuff.delete();
          }

          // Delete the remote result file
          debugLog(_tu._sn, _maincommand, "Deleting remote result file " + _maincommand + "_result.txt");
          interactiveStatus(_maincommand, "Deleting remote result file");
          // Removes the previous result so the file fetched later can only come from this attempt.
          if(!deleteFile(ftpc, _maincommand + "_result" + ".txt", "/tmp", "root", ObsidianTestSetupDlg.getRootPassword(), 2, _tu._sn, _maincommand)) {
            // Handline error
            error_mssg = _maincommand + ": Cannot delete remote FTP file (1)";
            continue;
          }

          // Run the test
          OutputStream os = s.getOutputStream();
          os.write(_command.getBytes());
          os.flush();
          Misc.sleep(1000);

          // Wait for the test to finish
          _tu._currentTest.setText("Processing");
          boolean done = false;

          debugLog(_tu._sn, _maincommand, "cmd start: " + _timeout);
          // Turns the relative timeout into the absolute deadline that getLine also uses.
          long timeout = System.currentTimeMillis() + _timeout;

          while(System.currentTimeMillis() < timeout) {
            String line = getLine(s, timeout);
            if(line == null)
              Misc.sleep(1000);
            else {
              // Either phrase counts as finished; pass or fail is decided later from the result
              // file. Only the line is lowercased, so _maincommand must be lower case to match.
              if(line.toLowerCase().indexOf(_maincommand + " complete") >= 0 || line.toLowerCase().indexOf(_maincommand + " error") >= 0) {
                debugLog(_tu._sn, _maincommand, "resp: " + line);
                done = true;
                break;
              }
            }
          }

          debugLog(_tu._sn, _maincommand, "cmd end");

          // Set the status to indicate completion
          _tu._currentTest.setText("");
          if(!done) {
            error_mssg = _tu._eth1 + ": " + _maincommand + " timed out";
            continue;
          }

          debugLog(_tu._sn, _maincommand, "Command completed");

          // Get the results
          debugLog(_tu._sn, _maincommand, "Retrieving the command results");
          Misc.sleep(2000);
          interactiveStatus(_maincommand, "Retrieving the command results");
          // Waits 2 s after completion before fetching, and accepts only a return code of 1.
          if(getAsciiFile(ftpc, _maincommand + "_result" + ".txt", tempDir + "sn" + _tu._sn + "_" + "result" + ".txt",
             "/tmp", "root", ObsidianTestSetupDlg.getRootPassword(), 2, _tu._sn, _maincommand) == 1) {
            // Open the result file locally
            BufferedReader br = null;
            try {
              br = new BufferedReader(new FileReader(new File(tempDir + "sn" + _tu._sn + "_" + "result" + ".txt")));
            } catch (FileNotFoundException ioe) {
                error_mssg = _maincommand + ": Command results file not found locally";
                continue;
            }
            boolean passed = false;
            String res = null;
            try {
              res = br.readLine();
            } catch (java.io.IOException ioe) {}
            try {
              br.close();
            } catch(java.io.IOException ioe) {}
            if(res != null) {
              if(res.length() == 0)
                res = null;
              else
                if(res.toUpperCase().startsWith("PASS"))
                  passed = true;
            }

            // If the test passed, remove the files
            if(passed) {

              // Delete the remote result file
              debugLog(_tu._sn, _maincommand, "Deleting remote result file " + _maincommand + "_result.txt");
              interactiveStatus(_maincommand, "Deleting remote result file");
              if(!deleteFile(ftpc, _maincommand + "_result" + ".txt", "/tmp", "root", ObsidianTestSetupDlg.getRootPassword(), 2, _tu._sn, _maincommand)) {
                // Handline error
                error_mssg = _maincommand + ": Cannot delete remote result file";
              }
            } else {
                // The test needs review
                warning_mssg = _maincommand + ": Needs review";
                // A result not starting with PASS becomes a warning. retry_count 0 for rsverify,
                // noisetest and tempcheck ends the loop after this attempt instead of retrying.
                // testName names a companion results file to save as well; tempcheck has none.
                String testName = null;
                if(_maincommand.startsWith("rsverify")) {
                  testName = "rsverify";
                  retry_count = 0;
                }
                if(_maincommand.startsWith("vcoverify")) {
                  testName = "vcoverify";
                } else if(_maincommand.startsWith("calcheck"))
                    testName = "calchk";
                  else if(_maincommand.startsWith("daccheck"))
                      testName = "dacchk";
                    else if(_maincommand.startsWith("vcocheck"))
                        testName = "vcochk";
                      else if(_maincommand.startsWith("noisetest")) {
                          testName = "noise";
                          retry_count = 0;
                      } else if(_maincommand.startsWith("tempcheck")) {
                          retry_count = 0;
                      } else if(_maincommand.startsWith("sohcheck"))
                          testName = "sohchk";

                // Save the results on the unit under a time stamped name
                long timeStamp = System.currentTimeMillis();
                // Copies the results on the unit to names prefixed with a timestamp, so the delete
                // at the start of the next attempt does not lose them; the copy runs over telnet
                // through runXSCommand, and its result is not checked.
                String stamp = new LocalCalendar(timeStamp).toFileName();
                String cmd = "cp /tmp/" + _maincommand + "_result.txt" + " /tmp/" + stamp + "_" + _maincommand + "_result.txt";
                if(testName != null)
                  cmd += "; cp /tmp/" + testName + "_results.txt" + " /tmp/" + stamp + "_" + testName + "_results.txt";
                debugLog(_tu._sn, _maincommand, cmd);
                _tu.runXSCommand(cmd);
            }
          } else {
              error_mssg = _maincommand + ": Cannot retrieve remote result file";
          }
        } catch (Exception e) {
            // Any exception in the attempt, including a failed login round or an I/O error from
            // getLine, is reported as a connection failure and retried at once.
            error_mssg = _tu._eth1 + ": Console connection cannot be made";
            continue;
        } finally {
            if(s.isConnected())
              s.disconnect();
        }

        // Example: calcheck failing each time sets retry_count 1 and a warning, so it waits 60 s
        // and retries, up to 3 attempts, then reports the last warning.
        if(error_mssg == null && (retry_count == 0 || warning_mssg == null))
          break;
        Misc.sleep(60000);
      }

      // error() runs before warning() and clears _testInProgress, so the "Command completed"
      // message below appears only without an error.
      if(error_mssg != null) {
        debugLog(_tu._sn, _maincommand, error_mssg);
        error(error_mssg);
      }
      if(warning_mssg != null)
        warning(warning_mssg);

      // Set the test status
      if(_tu._testInProgress)
        _tu._currentTest.setText("");

      if(_tu._testInProgress) {
        if(_interactive) {
          GUI.info("Command completed");
          _stf.statusMsg("Ready");
        }
      }

      // Show that the test has stopped
      _tu._testInProgress = false;

      // If interactive, update the GUI display
      if(_interactive)
        _stf.updateGUIDisplay(_stf.jScrollPane1);

      return;
    }
  }

  /**
   * Runs one shell command as root over telnet for runXSCommand. It is never interactive, so
   * status and dialog calls do nothing. _completed is volatile because the caller's thread polls
   * it while this thread sets it.
   */
  static class XSCommandWorker extends Thread {
    OTestUnit _tu;
    String _command;
    boolean _interactive;
    volatile boolean _completed;
    boolean _result;

    // Telnet token processing codes
    final static int WONT = 252;
    final static int DO = 253;
    final static int IAC = 255;

    // Character codes
    final static int CR = 13;

    XSCommandWorker(OTestUnit tu, String command) {
      _tu = tu;
      // A CR is appended so the shell runs the command when it is sent.
      _command = command + "\r";
      _completed = false;
      _result = false;
      _interactive = false;
    }

    public void interrupt() {
      super.interrupt();
    }

    public boolean completed() {
      return _completed;
    }

    public boolean result() {
      return _result;
    }

    public void debugLog(String unit, String step, String stm) {
      SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
      stf.setTimeZone(TimeZone.getTimeZone("GMT"));
      String gmt = stf.format(new java.util.Date());
      System.out.println("dbg: " + gmt + ": " + unit + " " + step + " " + stm);
      return;
    }

    public void interactiveStatus(String unit, String status) {
      if(_interactive)
        _stf.statusMsg(unit + ": " + status);
      return;
    }

    public void error(String e) {
      _tu.setError(e);
      _tu._testInProgress = false;
      if(_interactive) {
        _stf.statusMsg("Ready");
        GUI.info(e);
        _stf.updateGUIDisplay(_stf.jScrollPane1);
      }
      return;
    }

    boolean waitSomething(SimpleSocket ss, int tmo) {
      for(int i=0; i<tmo*10; i++) {
        if(dataAvailable(ss))
          return true;
        Misc.sleep(100);
      }
      return false;
    }

    boolean dataAvailable(SimpleSocket ss) {
      try {
        if(ss.getInputStream().available() > 0)
          return true;
      } catch (IOException ioe) {}
      return false;
    }

    int getTelnetByte(SimpleSocket ss) {
      try {
        if(ss.getInputStream().available() > 0)
          return ss.getInputStream().read();
      } catch (IOException ioe) {
          return -1;
      }
      return -1;
    }

    boolean sendTelnetByte(SimpleSocket ss, int b) {
      // Send the byte
      try {
        ss.getOutputStream().write(b);
      } catch (IOException ioe) {
          return false;
      }
      return true;
    }

    boolean wait(SimpleSocket ss, int ch, int tmo) {
      int tleft = tmo;
      while(tleft > 0) {
        int x = getTelnetByte(ss);
        if(x >= 0) {
          if(x == ch)
            return true;
          tleft = tmo;
        } else {
            Misc.sleep(100);
            tleft -= 100;
        }
      }
      return false;
    }

    void waitIdle(SimpleSocket ss, int tmo) {
      int tleft = tmo;
      while(tleft > 0) {
        int x = getTelnetByte(ss);
        if(x >= 0)
          tleft = tmo;
        else {
          Misc.sleep(100);
          tleft -= 100;
        }
      }
      return;
    }

    boolean sendTelnetBuf(SimpleSocket ss, String stuff) {
      // Show the send, but never the password
      if(!stuff.equals("\r") && !stuff.equals(ObsidianTestSetupDlg.getRootPassword())) {
        SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
        stf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String gmt = stf.format(new java.util.Date());
        System.out.println("dbg: " + gmt + " STB2: " + stuff);
      }

      // Send the characters
      try {
        ss.getOutputStream().write(stuff.getBytes());
      } catch (IOException ioe) {
          return false;
      }
      return true;
    }

    /**
     * Uses the same login and su sequence as TestWorker.run, sends the command, waits for '#',
     * then sends exit twice, 5 s apart, to leave the root shell and then the user shell. Every
     * early return sets _completed first, so runXSCommand's wait loop can end.
     */
    public void run() {
      debugLog(_tu._eth1, _tu._eth1, "Telnet login");
      interactiveStatus(_tu._eth1, "Telnet login");
      SimpleSocket s = null;
      for(int j=0; j<5; j++) {
        s = new SimpleSocket(_tu._eth1, ObsidianTestFrame.TELNETPORT);
        try {
          s.connect();
          break;
        } catch(Exception e) {
            Misc.sleep(10000);
        }
        s = null;
      }
      if(s != null && s.isConnected()) {
        // Log in
        int b;

        debugLog(_tu._eth1, _tu._eth1, "Negotiating telnet");
        interactiveStatus(_tu._eth1, "Negotiating telnet");

        // Wait for the login to work
        waitSomething(s, 40);

        // Refuse any telnet options the server asks for
        if(s.isConnected()) {
          while(true) {
            waitSomething(s, 20);
            b = getTelnetByte(s);
            if(b == IAC) {
              waitSomething(s, 20);
              b = getTelnetByte(s);
              if(b == DO) {
                waitSomething(s, 20);
                b = getTelnetByte(s);
                sendTelnetByte(s, IAC);
                sendTelnetByte(s, WONT);
                sendTelnetByte(s, b);
              } else
                  b = getTelnetByte(s);
            } else
                break;
          }
        }
        if(s.isConnected()) {
          // Get the login prompt out
          if(!wait(s, ':', 30000)) {
            error(_tu._eth1 + ": Cannot get telnet login (2r)");
            s.disconnect();
            _completed = true;
            return;
          }

          // Put in some wait time
          waitIdle(s, 1000);

          // Send the username
          sendTelnetBuf(s, "kmi");
          sendTelnetByte(s, CR);
        }

        if(s.isConnected()) {
          // Get the login prompt out
          if(!wait(s, ':', 40000)) {
            error(_tu._eth1 + ": Cannot get telnet pwd request");
            s.disconnect();
            _completed = true;
            return;
          }

          // Put in some wait time
          waitIdle(s, 1000);

          // Send the password
          sendTelnetBuf(s, ObsidianTestSetupDlg.getRootPassword());
        }

        if(s.isConnected()) {
          // Send ctrl-m until we see '$'
          boolean gotPrompt = false;
          for(int ptc=0; ptc<20; ptc++) {
            sendTelnetByte(s, CR);
            if(wait(s, '$', 40000)) {
              gotPrompt = true;
              break;
            }
          }
          if(!gotPrompt) {
            error(_tu._eth1 + ": Cannot get the telnet prompt (a)");
            s.disconnect();
            _completed = true;
            return;
          }

          // Put in some wait time
          waitIdle(s, 1000);

          // su
          sendTelnetBuf(s, "su");
          sendTelnetByte(s, CR);
          if(!wait(s, ':', 40000)) {
            error(_tu._eth1 + ": Cannot get telnet pwd request");
            s.disconnect();
            _completed = true;
            return;
          }

          // Put in some wait time
          waitIdle(s, 1000);

          // Send the password
          sendTelnetBuf(s, ObsidianTestSetupDlg.getRootPassword());
        }

        if(s.isConnected()) {
          // Send ctrl-m until we see '#'
          boolean gotPrompt = false;
          for(int ptc=0; ptc<20; ptc++) {
            sendTelnetByte(s, CR);
            if(wait(s, '#', 40000)) {
              gotPrompt = true;
              break;
            }
          }
          if(!gotPrompt) {
            error(_tu._eth1 + ": Cannot get the telnet prompt (er)");
            s.disconnect();
            _completed = true;
            return;
          }

          // Put in some wait time
          waitIdle(s, 1000);
        }

        // Send the command
        sendTelnetBuf(s, _command);

        if(s.isConnected()) {
          // Send ctrl-m until we see '#'
          boolean gotPrompt = false;
          for(int ptc=0; ptc<20; ptc++) {
            sendTelnetByte(s, CR);
            if(wait(s, '#', 40000)) {
              gotPrompt = true;
              break;
            }
          }
          if(!gotPrompt) {
            error(_tu._eth1 + ": Cannot get the telnet prompt (erb)");
            s.disconnect();
            _completed = true;
            return;
          }

          // Put in some wait time
          waitIdle(s, 1000);
        }

        // Exit
        sendTelnetBuf(s, "exit\r");
        Misc.sleep(5000);
        sendTelnetBuf(s, "exit\r");

        // Disconnect from the telnet port
        if(s.isConnected())
          s.disconnect();

        // True means the session ran through; the command's exit status is not read.
        _result = true;
      } else
          error(_tu._eth1 + ": Telnet connection cannot be made");

      // Set the completed condition
      _completed = true;

      return;
    }
  }
}
