/*
 * Keeps one record per unit under test, holding its identifiers, its per-unit Swing controls, its
 * network or serial connections and its error tallies. All records live in the static _units
 * Vector, and test threads refer to a unit only by its position there. The static accessors look
 * up that position and return null, false, -1 or 1 when it is at or past the end. The button
 * handlers run on the unit they were built with: they check communications, start a COM search,
 * clear connections or change the error count. init must run before the first unit is constructed,
 * and removing a unit shifts every later unit number down by one.
 */
package kmi.utilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import kmi.guiutil.GUI;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;

/** Keeps all information about a test unit together in one object.
* Includes all GUI controls and references to sockets and commands,
* so each TestProcedure thread could work with any testUnit.
* 
* This class compiles all units into a static Vector, then provides access to them
* from the test threads.  Don't instantiate this in any threads, just pass the unitNumber to
* the thread so it can access the corresponding Q8BTestUnit instance.
* 
 */
class Q8BTestUnit {

/**
 * Units created minus units removed, reset only by init; count() reports this rather than
 * _units.size().
 */
static int _count;
/**
 * Shared registry of every unit; a unit's index here is the unitNum that all static accessors
 * take.
 */
static Vector _units;
/**
 * Owning frame, used to start COM tests and to refresh the display after a removal.
 */
static Q8TestFrame _stf;

String _eth1;           // eth1 address is the unique unit identifier
String _sn;             // unit's serial number
String _esn;            // unit's ESN
String _imddir;         // directory for the intermediate messages file
JButton _info;          // pops up a window with all of this testUnit's publically accessible info
JButton _comFind;       // Start the COM test for this unit
JButton _test;          // pops up a quick test to see if the communications with the unit are still ok
JButton _reset;         // closes all open connections for this unit, allowing you to close the socket on either end
JButton _fail;          // Push error count past the allowed maximum, for diagnostic purposes 
JButton _heal;          // Remove any test failures from error count, for diagnostic purposes
JButton _remove;        // Remove this unit from current test session
JTextField _currentTest;// Name of the currently running test
JLabel _currentTestLabel;// Copies current test status to the status bar
JLabel _errorCountLabel;// Copies error count to the status bar
JTextField _currentLBB; // serial number of the LBB installed on the unit under test
DataConnection _lbbConnection;   // Granted access to the long-lived connection to the LBB
String _lbbCommPort;    // COMx is digitizer via USB-Serial
SimpleSocket _wsSocket; // Granted access to the long-lived socket connection to the WebServer
SimpleSocket _feSocket;
BufferedWriter _imdbw;  // used to write messages to <_imddir>/<_sn>.steps

/**
 * Cleared by the constructor and by abortTest; nothing in this class sets it true.
 */
boolean _testInProgress;
boolean _digitizerTests;
boolean _wifiState;     // current wifi state of the unit

int _testCounter;
int _errorCount;
/**
 * Count of intermediate messages starting with "ERROR", read by reportUnitErrors.
 */
int _imErrors;
/**
 * -1 marks that no boot count has been recorded yet.
 */
int _feBootCount;

/**
 * -1 until setNChBitW finds the channel 7 line; then 6 or 7.
 */
int _nChannels;
double _ch7BitWeight;   // uV per count

static final int GP_IN_MASK = 0x01;
static final int DCD_MASK = 0x40;
static final int RI_MASK = 0x80;

/**
 * Must run before any unit is constructed, since the constructor adds itself to _units; calling it
 * again discards every existing unit.
 */
public static void init(Q8TestFrame stf) {
  _count = 0;
  _units = new Vector();
  _stf = stf;
}

/**
 * The unit is appended to _units first, so its unitNum is the Vector size minus one at creation.
 * Identifiers start as "NONE", which argumentErrorCheck treats as unset.
 */
Q8BTestUnit(){
  
  // Add this unit instance to the _units Vector
  _units.add(this);
  
  _eth1 = "NONE";
  _sn   = "NONE";
  _esn  = "NONE";
  _info = new JButton("Info");
  _info.setFont(new java.awt.Font("Dialog", 1, 12));
  _info.addActionListener(new Q8BTestUnit.infoButton_actionAdapter(this));
  _comFind = new JButton("COM Find");
  _comFind.setFont(new java.awt.Font("Dialog", 1, 12));
  _comFind.addActionListener(new Q8BTestUnit.comFindButton_actionAdapter(this));
  _test = new JButton("Test");
  _test.setFont(new java.awt.Font("Dialog", 1, 12));
  _test.addActionListener(new Q8BTestUnit.testButton_actionAdapter(this));
  _reset = new JButton("Reset");
  _reset.setFont(new java.awt.Font("Dialog", 1, 12));
  _reset.addActionListener(new Q8BTestUnit.resetButton_actionAdapter(this));
  _fail = new JButton("Fail");
  _fail.setToolTipText("Force removal from running test");
  _fail.setFont(new java.awt.Font("Dialog", 1, 12));
  _fail.addActionListener(new Q8BTestUnit.failButton_actionAdapter(this));
  _heal = new JButton("Heal");
  _heal.setToolTipText("Force readdition to running test");
  _heal.setFont(new java.awt.Font("Dialog", 1, 12));
  _heal.addActionListener(new Q8BTestUnit.healButton_actionAdapter(this));
  _remove = new JButton("Remove");
  _remove.setToolTipText("Remove before starting test");
  _remove.setFont(new java.awt.Font("Dialog", 1, 12));
  _remove.addActionListener(new Q8BTestUnit.removeButton_actionAdapter(this));
  _currentTest = new JTextField();
  _currentTest.setText("");
  _currentTestLabel = new JLabel("");
  _errorCountLabel = new JLabel("");
  _currentLBB = new JTextField();
  _currentLBB.setText("");
  _wsSocket = null;
  _feSocket = null;
  _lbbConnection = null;
  _imdbw = null;
  _lbbCommPort = "";
  _testInProgress = false;
  _digitizerTests = false;
  _wifiState = false;
  _errorCount = _imErrors = 0;
  _feBootCount = -1;
  _nChannels = -1;
  _ch7BitWeight = 1.0;
  _count++;
}

/**
 * Each identifier setter re-runs argumentErrorCheck so the Info button turns black once all three
 * are known.
 */
void setEth1(String ip){
  _eth1 = ip;
  argumentErrorCheck();
}

void setSN(String sn){
  _sn = sn;
  argumentErrorCheck();
}

void setESN(String esn){
  _esn = esn;
  argumentErrorCheck();
}

/**
 * Normalises the LBB serial through an integer and left-pads it with zeros to seven digits, e.g.
 * "42" becomes "0000042"; a value already seven or more digits long is kept as converted.
 */
void setLBBSN(String sn) {
  sn = (new StringBuffer()).append("").append(Misc.atoi(sn)).toString();
  while (sn.length() < 7)
    sn = (new StringBuffer()).append("0").append(sn).toString();
  _currentLBB.setText(sn);
}

/**
 * Asks the unit for its status page, finds the line starting "Channel 7 uV per count", skips its
 * five words and reads the sixth token as the weight. A weight strictly between 3.0 and 4.0 means
 * 7 channels, any other means 6: "Channel 7 uV per count 3.5" gives 7, "... 1.2" gives 6. With no
 * such line _nChannels is set to -1 and false is returned.
 */
boolean setNChBitW(String ip) {
  Vector info;
  StringTokenizer ptk;
  int nCh;
  
  nCh = -1;
  info = getUnitInfo(ip, "wget -t3 -T3 -O - 127.0.0.1:7330/Q/ 2> /dev/null | html2text -width 128");
  for (int i = 0; i < info.size(); i++) {
    if (((String) info.get(i)).startsWith("Channel 7 uV per count")) {
      ptk = new StringTokenizer((String) info.get(i));
      ptk.nextToken();
      ptk.nextToken();
      ptk.nextToken();
      ptk.nextToken();
      ptk.nextToken();
      _ch7BitWeight = Misc.atod(ptk.nextToken());
      // 6 channels unless the Ch7 Bit Weight is near 3.5
      nCh = 6;
      if (_ch7BitWeight > 3.0 && _ch7BitWeight < 4.0)
        nCh = 7;
      System.out.println((new StringBuffer()).append("Unit ").append(_sn).append(" Ch7 Bit Weight: ")
          .append(_ch7BitWeight).toString());
      break;
    }
  }
  System.out.println((new StringBuffer()).append("Unit ").append(_sn).append(" number of channels detected: ")
      .append(nCh).toString());
  _nChannels = nCh;
  if (_nChannels > 0) 
    return true;
  else 
    return false;
}

/**
 * Runs command on the unit over SSH and returns its non-empty output lines. A null reply, an empty
 * reply or any exception is only logged to stderr, so the caller always gets a Vector, possibly
 * empty, and never null.
 */
Vector getUnitInfo(String ip, String command){
  Vector v = new Vector(); 
  
  try {
    String plinkCommand =        
      "plink -batch -no-antispoof -ssh root@" + ip + " -pw PASSWORD \"" +command+"\"";
    String[] response = SystemCall.runWithStdIO(plinkCommand, null, null);
    if (response != null) {
      if (response.length > 0) {
          for (int j=0; j<response.length; j++)
            if (response[j].length() != 0)
              v.add(response[j]);
      } else {
          System.err.println("* No data from " + command);
      }
    } else {
        System.err.println("* No response to " + command);
    }
  } catch(Exception e) {
      System.err.println("* " + command + ": " + e.toString());
  }        
  return v;
}

/**
 * Red signals that at least one of eth1, serial number or ESN is still "NONE".
 */
void argumentErrorCheck(){
  if(!_eth1.equals("NONE") && !_sn.equals("NONE") && !_esn.equals("NONE"))
    _info.setForeground(java.awt.Color.black);
  else
    _info.setForeground(java.awt.Color.red);
}

/*************  EVENT FUNCTIONS  ********************************/

void infoButton_actionPerformed(java.awt.event.ActionEvent e){
  // "\n" suits the dialog; getInfoString passes "\r\n" for text written elsewhere.
  GUI.scrollInfo(infoString("\n"), "Unit Information");
}

String infoString(String newLine){
  String info;
  String yesNo[] = {"No", "Yes"};
  
  info = new String();
  if (_sn.equals("NONE")) {
    info += "Error: Serial number not defined!" + newLine;
  }
  // The separator appears only when an error line precedes it.
  if (info.length() > 0)
    info += "============" + newLine + newLine;
  info += "Tests:" + newLine;
  info += "  Eth0: " + _eth1 + newLine;
  info += "  S/N: " + _sn + newLine;
  info += "  ESN: " + _esn + newLine;
  info += "  LBB: " + _currentLBB.getText() + newLine;
  // The digitizer line is added only when the flag is set; there is no "No" line.
  if (_digitizerTests)
    info += "  Digitizer Tests: " + yesNo[1] + newLine;
  return info;
}

void comFindButton_actionPerformed(java.awt.event.ActionEvent e){
  boolean found;
  
  found = false;
  
  // Find this unit's index and start the COM test for it
  for (int i = 0; i < count(); i++) {
    if (getUnit(i) == this) {
      _stf.startAComTest(i);
      found = true;
    }
  }
  
  if (found == false)
    GUI.error((new StringBuffer()).append("SN not found: ").append(this._sn).toString());
  
}

/**
 * Each step below depends on the one before it: any failure shows an error and returns, so later
 * checks and connections are skipped.
 */
void testButton_actionPerformed(java.awt.event.ActionEvent e){
  GUI.info("This will test communications with the Q8\n"
      +"by opening a PuTTY session.\n"
      +"\n" 
      + "If you get a login prompt, you are done.\n"
      + "If needed, accept the SSH keys and continue.");
  try {
    String[] args = new String[2];
    args[0] = "putty";
    args[1] = _eth1;
    SystemCall.run(args,false);
  } catch (Exception e1) {
    GUI.error((new StringBuffer()).append(": Can't start PuTTY : ").append(e1).toString());
    return;
  }
  System.out.println("Commanding USB power on");
  try {
    SystemCall.run((new StringBuffer()).append("plink -no-antispoof -ssh root@").append(_eth1).append(" -pw PASSWORD \"usbpwr on\"")
      .toString(), true);
    SystemCall.run((new StringBuffer()).append("plink -no-antispoof -ssh root@")
      .append(_eth1).append(" -pw PASSWORD \"echo '604800\n' > /tmp/stayon")
      .toString(), true);
  }catch(Exception exception1) {
    GUI.error("Could not turn on USB power on");
    return;
  }
  // When the LBB is reached over serial, a COM port must already be assigned to the unit.
  if (Q8TestFrame._cfg.getBoolean("LBBViaSerial", false) && _lbbCommPort.length() <= 0) {
    GUI.error("The COMM Port is not specified for this unit");
    return;
  }
  String s = _currentLBB.getText();
  if (s.length() <= 0) {
    GUI.error("The LBB is not specified for this unit");
    return;
  } 
  else {
    // Same seven-digit normalisation as setLBBSN, written back so the field shows the padded form.
    s = (new StringBuffer()).append("").append(Misc.atoi(s)).toString();
    while (s.length() < 7) 
      s = (new StringBuffer()).append("0").append(s).toString();
    _currentLBB.setText(s);
  }
  // Falls back to a default directory, appends a separator if missing and creates the directory
  // when absent.
  String s1 = Q8TestFrame._cfg.getValue("DBDir", "C:\\Temp\\");
  if (!s1.endsWith(File.separator)) 
    s1 = (new StringBuffer()).append(s1).append(File.separator).toString();
  File file = new File(s1);
  if (!file.exists())
    file.mkdirs();
  // The LBB must have a database file named after the padded serial, e.g. "0000123" needs
  // "<DBDir>LBB_0000123.cfg".
  String s2 = (new StringBuffer()).append(s1).append("LBB_").append(s).append(".cfg").toString();
  if (!(new File(s2)).exists()) {
      GUI.error((new StringBuffer()).append("Database entry not found for LBB ").append(s).append("!").toString());
      return;
  }
  System.out.println("LBB DB entry OK");
  // Sockets are created lazily and kept on the unit, so test threads reuse the same connection
  // through getWSSocket and getLBBSocket.
  if (_wsSocket == null) 
    _wsSocket = new SimpleSocket(_eth1, Q8TestFrame.WS_PORT);
  try {
    if (!_wsSocket.isConnected())
      _wsSocket.connect();
  } catch (Exception exception) {
    GUI.error((new StringBuffer()).append("Cannot connect WS socket: ").append(exception.toString()).toString());
    return;
  }
  System.out.println("WS connection OK");
  // The LBB link is a serial port or a socket depending on the LBBViaSerial setting; both are held
  // as a DataConnection.
  if (_lbbConnection == null) 
    if (Q8TestFrame._cfg.getBoolean("LBBViaSerial", false)) 
      _lbbConnection = new SimpleSerialPort(_lbbCommPort, 115200, "8N1N");
    else 
      _lbbConnection = new SimpleSocket(_eth1, Q8TestFrame.LBB_PORT);
  try {
    if (!_lbbConnection.isConnected())
      _lbbConnection.connect();
  } catch (Exception exception2) {
    GUI.error((new StringBuffer()).append("Cannot connect LBB socket: ").append(exception2.toString()).toString());
    return;
  }
  System.out.println("LBB connection OK");
  GUI.info("Comms OK");
}

/**
 * Disconnects and drops all three connections, so the next Test click or test thread builds new
 * ones.
 */
void resetButton_actionPerformed(java.awt.event.ActionEvent e){
  _currentTest.setText("");
  if (_lbbConnection != null) {
    if (_lbbConnection.isConnected())
      _lbbConnection.disconnect();
    _lbbConnection = null;
  }
  if (_wsSocket != null) {
    if (_wsSocket.isConnected())
      _wsSocket.disconnect();
    _wsSocket = null;
  }
  if (_feSocket != null) {
    if (_feSocket.isConnected())
      _feSocket.disconnect();
    _feSocket = null;
  }
  argumentErrorCheck();
}

void failButton_actionPerformed(java.awt.event.ActionEvent e){
  // One past the allowed maximum makes tooManyErrors return true for this unit.
  _errorCount = Q8TestFrame._maxErrorsAllowed + 1;
  // Refreshes the labels of every unit, although only this unit's count changed.
  for (int i=0; i<_units.size(); i++)
    updateErrorCountLabel(i);
}


void healButton_actionPerformed(java.awt.event.ActionEvent e){
  _errorCount = 0;
  for (int i=0; i<_units.size(); i++)
    updateErrorCountLabel(i);
}

/**
 * The intermediate file is closed before removal because closeIntermediate looks the unit up by
 * its current index. Removal shifts every later unit number down by one.
 */
void removeButton_actionPerformed(java.awt.event.ActionEvent e){
  if (_lbbConnection != null && _lbbConnection.isConnected())
    _lbbConnection.disconnect();
  closeIntermediate(_units.indexOf(this));
  _units.remove(this);
  _count--;
  _stf.updateGUIDisplay(Q8TestFrame.jScrollPane1);
  if (count() <= 0)
      _stf.statusMsg("Discovery completed - No units found");
}

/*************  ACCESS FUNCTIONS  ********************************/

public static String getEth1(int unitNum) {
  Q8BTestUnit unit;
  
  // unitNum must be non-negative; an index at or past the end returns null, and the accessors
  // below follow the same pattern.
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._eth1;
}

public static String getCommPort(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._lbbCommPort;
}

public static String getSN(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._sn;
}

public static String getESN(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._esn;
}

public static int getNCh(int unitNum) {
  Q8BTestUnit unit;
  
  // Returns -1 for a missing unit, the same value as "not detected".
  if (unitNum >= _units.size()) return -1;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._nChannels;
}

public static double getCh7BitWeight(int unitNum) {
  Q8BTestUnit unit;
  
  // A missing unit reports the default weight of 1, the same as a unit never probed.
  if (unitNum >= _units.size()) return 1;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._ch7BitWeight;
}

static SimpleSocket getFESocket(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._feSocket;
}

static void setFESocket(int unitNum, SimpleSocket s) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return;
  unit = (Q8BTestUnit) _units.get(unitNum);
  unit._feSocket = s;
}

static SimpleSocket getWSSocket(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._wsSocket;
}

static void setWSSocket(int unitNum, SimpleSocket s) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return;
  unit = (Q8BTestUnit) _units.get(unitNum);
  unit._wsSocket = s;
}

static DataConnection getLBBSocket(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._lbbConnection;
}

static void setLBBSocket(int unitNum, DataConnection s) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return;
  unit = (Q8BTestUnit) _units.get(unitNum);
  unit._lbbConnection = s;
}

static void showWifiStateOn(int unitNum, boolean state) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return;
  unit = (Q8BTestUnit) _units.get(unitNum);
  unit._wifiState = state;
}

static boolean getWifiState(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return false;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._wifiState;
}

/**
 * A unit number past the end counts as failed. The limit is exclusive: with a maximum of 3 the
 * fourth error trips it.
 */
public static boolean tooManyErrors(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return true;
  unit = (Q8BTestUnit) _units.get(unitNum);
  if (unit._errorCount > Q8TestFrame._maxErrorsAllowed) 
    return true;
  return false;
}

/**
 * Increments, refreshes the label, then reports whether the unit is now over the limit; an
 * out-of-range unit only returns true.
 */
public static boolean countThisAsAnError(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return true;
  unit = (Q8BTestUnit) _units.get(unitNum);
  unit._errorCount++;
  updateErrorCountLabel(unitNum);
  return tooManyErrors(unitNum);
}

/**
 * Only records the directory; the .steps file is opened on the next intermediateMsg.
 */
public static void setIntermediate(int unitNum, String dir) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return;
  unit = (Q8BTestUnit) _units.get(unitNum);
  unit._imddir = dir;
  unit._imdbw = null;
}

public static void reportUnitErrors(Vector[] pss) {
  boolean intErrs, procErrs;
  String msg;
  int i;
  
  // pss is indexed in parallel with _units; a unit past its end (a reprocessed batch of fewer
  // units) shows no procedure errors. The first word reports intermediate errors and the second
  // procedure errors, e.g. "* SN: FAIL OK".
  for (i=0; i<_units.size(); i++) {
    intErrs = false;
    procErrs = false;
    if ( ((Q8BTestUnit) _units.get(i))._imErrors > 0)
      intErrs = true;
    // A null pss, or one shorter than _units, simply reports no procedure errors for the uncovered
    // units.
    if (pss != null && i < pss.length && pss[i] != null && pss[i].size() > 0)
      procErrs = true;
    // Units with no errors of either kind get a "-" line; any failure gets a "*" line.
    if (!intErrs && !procErrs) 
      System.out.println((new StringBuffer()).append("- ").append(getSN(i)).append(": OK So far").toString());
    else {
      msg = (new StringBuffer()).append("* ").append(getSN(i)).append(": ").toString();
      if (intErrs) 
        msg = (new StringBuffer()).append(msg).append("FAIL").toString();
      else 
        msg = (new StringBuffer()).append(msg).append("OK").toString();
      if (procErrs) 
        msg = (new StringBuffer()).append(msg).append(" FAIL").toString();
      else 
        msg = (new StringBuffer()).append(msg).append(" OK").toString();
      System.out.println(msg);
    }
  }
}

/**
 * Opens <dir>/<sn>.steps on first use with a plain FileWriter, which replaces any existing file,
 * then appends "time msg" lines. Output is buffered, so lines may not reach disk until the writer
 * is closed.
 */
public static void intermediateMsg(int unitNum, long time, String msg) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return;
  unit = (Q8BTestUnit) _units.get(unitNum);
  try {
    if (unit._imdbw == null)
      unit._imdbw = new BufferedWriter(new FileWriter((new StringBuffer()).append(unit._imddir)
          .append(File.separator).append(unit._sn).append(".steps").toString()));
    unit._imdbw.write((new StringBuffer()).append("").append(time).append(" ").append(msg)
      .toString());
    unit._imdbw.newLine();
    // Messages beginning "ERROR" raise _imErrors, which reportUnitErrors reads.
    if (msg.startsWith("ERROR"))
      unit._imErrors++;
  } 
  catch (IOException ex) {
    // The error is still counted when writing fails.
    if (msg.startsWith("ERROR"))
      unit._imErrors++;
    // On a write failure the writer is closed and dropped, so the next message reopens the file
    // and starts it over.
    try {
      if (unit._imdbw != null) {
        unit._imdbw.close();
        unit._imdbw = null;
      }
    } 
    catch (IOException ex2) {
      unit._imdbw = null;
    }
  }
}

/**
 * Safe to call when no file was opened; the reference is cleared even if close throws.
 */
public static void closeIntermediate(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return;
  unit = (Q8BTestUnit) _units.get(unitNum);
  try {
    if (unit._imdbw != null) {
      unit._imdbw.close();
      unit._imdbw = null;
    }
  } 
  catch (IOException ex2) {
    unit._imdbw = null;
  }
}

public static JButton infoButton(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._info;
}

public static JButton comFindButton(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._comFind;
}

public static JButton testButton(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._test;
}

public static JButton resetButton(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._reset;
}

public static JButton failButton(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._fail;
}

public static JButton healButton(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._heal;
}

public static JButton removeButton(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._remove;
}

/**
 * Linear search by serial number returning the first match, or null; a serial still "NONE" matches
 * "NONE".
 */
static Q8BTestUnit exists(String sn) {

  for (int i=0; i<_units.size(); i++)
    if (getSN(i).equals(sn))
      return (Q8BTestUnit) _units.get(i);
  return null;
}

public static boolean testInProgress(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return false;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._testInProgress;
}

public static void abortTest(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return;
  unit = (Q8BTestUnit) _units.get(unitNum);
  // Only clears the flag; a running thread must poll testInProgress to notice it.
  unit._testInProgress = false;
}

public static Q8BTestUnit getUnit(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit;
}

public static JTextField currentTest(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._currentTest;
}

/**
 * Updates the unit's own field and mirrors the text into its status bar label.
 */
public static void currentTest(int unitNum, String msg) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return;
  unit = (Q8BTestUnit) _units.get(unitNum);
  unit._currentTest.setText(msg);
  updateCurrentTestLabel(unitNum);
}

/**
 * Replaces the label the constructor made, so status updates go to a label owned by the frame.
 */
public static void setCurrentTestLabel(int unitNum, JLabel lbl) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return;
  unit = (Q8BTestUnit) _units.get(unitNum);
  unit._currentTestLabel = lbl;
}

public static void updateCurrentTestLabel(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return;
  unit = (Q8BTestUnit) _units.get(unitNum);
  // Copies from the unit's text field, so it shows whatever currentTest last set.
  unit._currentTestLabel.setText(currentTest(unitNum).getText());
}

public static void updateErrorCountLabel(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return;
  unit = (Q8BTestUnit) _units.get(unitNum);
  int errs = unit._errorCount;
  // Foreground is black for zero errors, red once over the limit and blue for errors still under
  // it, e.g. with a limit of 3, counts 0, 2 and 4 give black, blue and red.
  unit._errorCountLabel.setBackground(Color.black);
  if (errs == 0)
    unit._errorCountLabel.setForeground(Color.black);
  else if (tooManyErrors(unitNum))
    unit._errorCountLabel.setForeground(Color.red);
  else
    unit._errorCountLabel.setForeground(Color.blue);
  unit._errorCountLabel.setText((new StringBuffer()).append("").append(errs).toString());
} 
   
public static void setErrorCountLabel(int unitNum, JLabel lbl) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return;
  unit = (Q8BTestUnit) _units.get(unitNum);
  unit._errorCountLabel = lbl;
}

public static JTextField currentLBB(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit._currentLBB;
}

public static String getInfoString(int unitNum) {
  Q8BTestUnit unit;
  
  if (unitNum >= _units.size()) return null;
  unit = (Q8BTestUnit) _units.get(unitNum);
  return unit.infoString("\r\n");
}

/**
 * Reads the separate counter, not the Vector size.
 */
static int count() { return _count; }

  /**
   * Each adapter below holds one unit and forwards button clicks to the matching handler on that
   * unit, so every unit's buttons act only on their own unit.
   */
  class infoButton_actionAdapter implements java.awt.event.ActionListener {
  Q8BTestUnit adaptee;

  infoButton_actionAdapter(Q8BTestUnit adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(java.awt.event.ActionEvent e){
    adaptee.infoButton_actionPerformed(e);
 }
}

  class removeButton_actionAdapter implements java.awt.event.ActionListener {
  Q8BTestUnit adaptee;

  removeButton_actionAdapter(Q8BTestUnit adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(java.awt.event.ActionEvent e){
    adaptee.removeButton_actionPerformed(e);
 }
}



class healButton_actionAdapter implements java.awt.event.ActionListener {
Q8BTestUnit adaptee;

healButton_actionAdapter(Q8BTestUnit adaptee) {
  this.adaptee = adaptee;
}
public void actionPerformed(java.awt.event.ActionEvent e){
  adaptee.healButton_actionPerformed(e);
}
}

class failButton_actionAdapter implements java.awt.event.ActionListener {
Q8BTestUnit adaptee;

failButton_actionAdapter(Q8BTestUnit adaptee) {
  this.adaptee = adaptee;
}
public void actionPerformed(java.awt.event.ActionEvent e){
  adaptee.failButton_actionPerformed(e);
}
}

  class resetButton_actionAdapter implements java.awt.event.ActionListener {
  Q8BTestUnit adaptee;

  resetButton_actionAdapter(Q8BTestUnit adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(java.awt.event.ActionEvent e){
    adaptee.resetButton_actionPerformed(e);
 }
}

  class testButton_actionAdapter implements java.awt.event.ActionListener {
  Q8BTestUnit adaptee;

  testButton_actionAdapter(Q8BTestUnit adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(java.awt.event.ActionEvent e){
    adaptee.testButton_actionPerformed(e);
 }
}

  class comFindButton_actionAdapter implements java.awt.event.ActionListener {
  Q8BTestUnit adaptee;

  comFindButton_actionAdapter(Q8BTestUnit adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(java.awt.event.ActionEvent e){
    adaptee.comFindButton_actionPerformed(e);
 }
}



}
