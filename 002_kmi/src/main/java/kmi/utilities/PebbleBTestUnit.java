/*
 * Keeps every unit under test in one shared static Vector and gives each unit a row of Swing
 * buttons and fields whose listeners call back into that unit. Other code reaches a unit by its
 * position in the list through static accessors, which return null, false or true, or do nothing,
 * when the index is at or past the list size. init must run before any unit is built, because the
 * constructor appends to _units. A unit's step log is opened on the first intermediateMsg, after
 * setIntermediate has given it a directory, and is closed by closeIntermediate or Remove.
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
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import kmi.guiutil.GUI;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SystemCall;

class PebbleBTestUnit {

   /**
    * Kept by hand, raised in the constructor and lowered in Remove; count() returns this rather
    * than _units.size(), so the two agree only while units are added and removed through those
    * paths.
    */
   static int _count;
   /**
    * Holds units in creation order; a unit's position here is the index the static accessors take,
    * so removing one shifts every later unit down by one.
    */
   static Vector _units;
   static PebbleTestFrame _stf;

   /**
    * "NONE" is the unset value that argumentErrorCheck and infoString test for.
    */
   String _eth1;
   String _sn;
   String _esn;
   /**
    * Directory of the .steps file, set by setIntermediate.
    */
   String _imddir;
   
   JButton _info;
   JButton _comFind;
   JButton _test;
   JButton _reset;
   JButton _fail;
   JButton _heal;
   JButton _remove;

   JTextField _currentTest;
   JLabel _currentTestLabel;
   JLabel _errorCountLabel;
   JTextField _currentLBB;
   /**
    * Built on demand by the Test button or set through setLBBSocket; Reset and Remove disconnect
    * it and set it back to null.
    */
   DataConnection _lbbConnection = null;
   String _lbbCommPort;
   /**
    * Writer for the step log; stays null until the first intermediateMsg opens it.
    */
   BufferedWriter _imdbw = null;

   boolean _testInProgress;
   boolean _digitizerTests;
   int _testCounter;
   /**
    * A unit has too many errors once this is greater than PebbleTestFrame._maxErrorsAllowed.
    */
   int _errorCount;
   /**
    * Counts step messages starting with "ERROR"; reportUnitErrors uses it to mark the first
    * FAIL/OK word.
    */
   int _imErrors;

   final static int GP_IN_MASK = 0x01;
   final static int DCD_MASK = (1<<6);
   final static int RI_MASK = (1<<7);

   /**
    * Calling this again replaces the list, so units built earlier can no longer be reached by
    * index.
    */
   public static void init(PebbleTestFrame stf) {
      _count = 0;
      _units = new Vector();
      _stf = stf;
   }

   /**
    * The new unit goes last in _units, so its index is the list size before the add; the Info
    * colour stays at its default until one of the three setters runs.
    */
   PebbleBTestUnit() {
      _units.add(this);
      _eth1 = "NONE";
      _sn = "NONE";
      _esn = "NONE";
      _info = new JButton("Info");
      _info.setFont(new Font("Dialog", 1, 12));
      _info.addActionListener(new infoButton_actionAdapter(this));
      _comFind = new JButton("COM Find");
      _comFind.setFont(new Font("Dialog", 1, 12));
      _comFind.addActionListener(new comFindButton_actionAdapter(this));
      _test = new JButton("Test");
      _test.setFont(new Font("Dialog", 1, 12));
      _test.addActionListener(new testButton_actionAdapter(this));
      _reset = new JButton("Reset");
      _reset.setFont(new Font("Dialog", 1, 12));
      _reset.addActionListener(new resetButton_actionAdapter(this));
      _fail = new JButton("Fail");
      _fail.setToolTipText("Force removal from running test");
      _fail.setFont(new Font("Dialog", 1, 12));
      _fail.addActionListener(new failButton_actionAdapter(this));
      _heal = new JButton("Heal");
      _heal.setToolTipText("Force readdition to running test");
      _heal.setFont(new Font("Dialog", 1, 12));
      _heal.addActionListener(new healButton_actionAdapter(this));
      _remove = new JButton("Remove");
      _remove.setToolTipText("Remove before starting test");
      _remove.setFont(new Font("Dialog", 1, 12));
      _remove.addActionListener(new removeButton_actionAdapter(this));
      _currentTest = new JTextField();
      _currentTest.setText("");
      _currentTestLabel = new JLabel("");
      _errorCountLabel = new JLabel("");
      _currentLBB = new JTextField();
      _currentLBB.setText("");
      _lbbCommPort = "";

      _testInProgress = false;
      _digitizerTests = false;
      _errorCount = 0;
      _imErrors = 0;
      _count++;
   }

   /**
    * Each setter reruns argumentErrorCheck so the Info button colour follows the current values.
    */
   void setEth1(String e0) {
      _eth1 = e0;
      argumentErrorCheck();
   }

   void setSN(String sn) {
      _sn = sn;
      argumentErrorCheck();
   }

   void setESN(String esn) {
      _esn = esn;
      argumentErrorCheck();
   }

   /**
    * Normalises the LBB number to at least seven digits: if Misc.atoi gives 4521 the field shows
    * "0004521", and longer numbers are left as they are.
    */
   void setLBBSN(String sn) {
      sn = "" + Misc.atoi(sn);
      while (sn.length() < 7) {
         sn = "0" + sn;
      }
      _currentLBB.setText(sn);
   }

   /**
    * Info turns red while any of Eth0, S/N or ESN still holds "NONE".
    */
   void argumentErrorCheck() {
      if (_eth1.equals("NONE") || _sn.equals("NONE") || _esn.equals("NONE")) {
         _info.setForeground(Color.red);
      } else {
         _info.setForeground(Color.black);
      }
   }

   void infoButton_actionPerformed(ActionEvent e) {
      GUI.scrollInfo(infoString("\n"), "Unit Information");
   }

   /**
    * The caller picks the line break: "\n" for the dialog here, "\r\n" through getInfoString; the
    * digitizer line appears only when _digitizerTests is set.
    */
   String infoString(String newLine) {
      String info = "";
      String answers[] = { "No", "Yes" };
      if (_sn.equals("NONE")) {
         info += "Error: Serial number not defined!" + newLine;
      }
      // The separator follows only when the missing serial number line was written.
      if (info.length() > 0) {
         info += "============" + newLine + newLine;
      }
      info += "Tests:" + newLine;
      info += "  Eth0: " + _eth1 + newLine;
      info += "  S/N: " + _sn + newLine;
      info += "  ESN: " + _esn + newLine;
      info += "  LBB: " + _currentLBB.getText() + newLine;
      if (_digitizerTests) {
         info += "  Digitizer Tests: " + answers[1] + newLine;
      }
      return info;
   }

   /**
    * Starts the COM test of this unit's index, and reports an error if it is not found.
    */
   void comFindButton_actionPerformed(ActionEvent e) {
      // Matches by object identity, not by serial number; the loop bound is count(), and getUnit
      // returns null for any index at or past the list size.
      int i;
      boolean found = false;
      for (i = 0; i < count(); i++) {
         if (getUnit(i) == this) {
            _stf.startAComTest(i);
            found = true;
         }
      }
      if (!found) {
            GUI.error("SN not found: " + _sn);
      }
   }

   /**
    * Steps run in order and each failure shows an error and returns: start putty on _eth1, require
    * a COM port and an LBB number, normalise the LBB number as setLBBSN does, require
    * LBB_<number>.cfg in DBDir, then connect the serial port at 115200 baud.
    */
   void testButton_actionPerformed(ActionEvent e) {
      GUI.info("This will test communications with the Pebble\n"
         + "by opening a PuTTY session.\n\nIf you get a login prompt, you are done.\n"
         + "If needed, accept the SSH keys and continue.");
      try {
         String call[] = { "putty", _eth1 };
         SystemCall.run(call, false);
      } catch (Exception ex) {
         GUI.error(": Can't start PuTTY : " + ex);
         return;
      }
      if (_lbbCommPort.length() <= 0) {
         GUI.error("The COMM Port is not specified for this unit");
         return;
      }
      String sn1 = _currentLBB.getText();
      if (sn1.length() <= 0) {
         GUI.error("The LBB is not specified for this unit");
         return;
      }
      sn1 = "" + Misc.atoi(sn1);
      while (sn1.length() < 7) {
         sn1 = "0" + sn1;
      }
      _currentLBB.setText(sn1);
      String fileDir = PebbleTestFrame._cfg.getValue("DBDir", "C:\\Temp\\");
      // Makes sure the file name is appended under the directory, e.g. "C:\Temp" becomes
      // "C:\Temp\" on a backslash platform.
      if (!fileDir.endsWith(File.separator)) {
         fileDir += File.separator;
      }
      File tmpFile = new File(fileDir);
      // The directory is created when missing, so the next check then fails on the absent file and
      // not on the path.
      if (!tmpFile.exists()) {
         tmpFile.mkdirs();
      }
      fileDir += "LBB_"+sn1+".cfg";
      tmpFile = new File(fileDir);
      if (!tmpFile.exists()) {
         fileDir = "Database entry not found for LBB "+sn1+"!";
         GUI.error(fileDir);
         return;
      }
      System.out.println("LBB DB entry OK");
      // One connection is reused across presses until Reset or Remove sets it to null.
      if (_lbbConnection == null) {
         _lbbConnection = 
         new SimpleSerialPort(_lbbCommPort, 115200, "8N1N");
      }
     try {
         if (!_lbbConnection.isConnected()) {
            _lbbConnection.connect();
         }
      } catch (Exception ne) {
            GUI.error("Cannot connect LBB socket: " + ne.toString());
            return;
      }
      System.out.println("LBB connection OK");
      GUI.info("Comms OK");
   }

   /**
    * Dropping the connection makes the next Test build a new one; the error count is not touched
    * here.
    */
   void resetButton_actionPerformed(ActionEvent e) {
      _currentTest.setText("");
      if (_lbbConnection != null) {
         if (_lbbConnection.isConnected()) {
            _lbbConnection.disconnect();
         }
         _lbbConnection = null;
      }
      argumentErrorCheck();
   }

   void failButton_actionPerformed(ActionEvent e) {
      // One above the limit makes tooManyErrors true, e.g. a limit of 3 gives 4; every unit's
      // label is refreshed, though only this unit's count changed.
      int maxErrors = PebbleTestFrame._maxErrorsAllowed + 1;
      _errorCount = maxErrors;
      for (int unitIndex = 0; unitIndex < _units.size(); unitIndex++) {
         updateErrorCountLabel(unitIndex);
      }
   }

   void healButton_actionPerformed(ActionEvent e) {
      _errorCount = 0;
      for (int unitIndex = 0; unitIndex < _units.size(); unitIndex++) {
         updateErrorCountLabel(unitIndex);
      }
   }

   /**
    * Frees the serial connection and step writer, ignoring a failed close, then leaves the list,
    * which shifts the index of every later unit, and redraws the frame.
    */
   void removeButton_actionPerformed(ActionEvent e) {
      if (_lbbConnection != null) {
         if (_lbbConnection.isConnected()) {
            _lbbConnection.disconnect();
         }
         _lbbConnection = null;
      }
      try {
         if (_imdbw != null) {
            _imdbw.close();
         }
      } catch (IOException ex) {
      }
      _imdbw = null;
      _units.remove(this);
      _count--;
      _stf.updateGUIDisplay(PebbleTestFrame.jScrollPane1);
      if (count() <= 0) {
         _stf.statusMsg("Discovery completed - No units found");
      }
   }

   /**
    * These getters share one rule: an index at or past the list size gives null, while a negative
    * index makes Vector.get throw.
    */
   public static String getEth1(int index) {
      if (index >= _units.size()) return null;
      return ((PebbleBTestUnit) _units.get(index))._eth1;
   }

   public static String getCommPort(int index) {
      if (index >= _units.size()) return null;
      return ((PebbleBTestUnit) _units.get(index))._lbbCommPort;
   }

   public static String getSN(int index) {
      if (index >= _units.size()) return null;
      return ((PebbleBTestUnit) _units.get(index))._sn;
   }

   public static String getESN(int index) {
      if (index >= _units.size()) return null;
      return ((PebbleBTestUnit) _units.get(index))._esn;
   }

   public static String getLBBSN(int index) {
      if (index >= _units.size()) return null;
      return ((PebbleBTestUnit) _units.get(index))._currentLBB.getText();
   }

   static DataConnection getLBBSocket(int index) {
      if (index >= _units.size()) return null;
      return ((PebbleBTestUnit) _units.get(index))._lbbConnection;
   }

   static void setLBBSocket(int index, DataConnection lbbs) {
      if (index >= _units.size()) return;
      ((PebbleBTestUnit) _units.get(index))._lbbConnection = lbbs;
   }

   /**
    * A missing unit counts as failed; otherwise the check is strictly greater, so with a limit of
    * 3, three errors is false and four is true.
    */
   public static boolean tooManyErrors(int index) {
      if (index >= _units.size()) return true;
      if (((PebbleBTestUnit) _units.get(index))._errorCount > 
               PebbleTestFrame._maxErrorsAllowed) return true;
      return false;
   }

   /**
    * Adds one error, refreshes the label and returns whether the unit is now over the limit; a
    * missing index returns true without counting.
    */
   public static boolean countThisAsAnError(int index) {
      if (index >= _units.size()) return true;
      ((PebbleBTestUnit) _units.get(index))._errorCount++;
      updateErrorCountLabel(index);
      return tooManyErrors(index);
   }

   /* Intermediate Message Directory */
   public static void setIntermediate(int index, String imdDir) {
      // Setting the writer to null makes the next intermediateMsg open a new file in the new
      // directory.
      if (index >= _units.size()) return;
      ((PebbleBTestUnit) _units.get(index))._imddir = imdDir;
      ((PebbleBTestUnit) _units.get(index))._imdbw = null;
   }

   /* Report messages */
   public static void reportUnitErrors(Vector uErrors[]) {
      // uErrors is indexed in step with _units and may be null; with _imErrors 2 and an empty
      // vector the line reads "* <sn>: FAIL OK", and a unit with neither fault prints "- <sn>: OK
      // So far".
      boolean imFailed;
      boolean vectorFailed;
      String msg;

      for (int index = 0; index < _units.size(); index++) {
         imFailed = false;
         vectorFailed = false;
         if (((PebbleBTestUnit) _units.get(index))._imErrors > 0) {
           imFailed = true;
         }
         if ((uErrors != null) && (uErrors[index] != null)
                                       && (uErrors[index].size() > 0)) {
           vectorFailed = true;
         }
         if (imFailed || vectorFailed) {
            msg = "* ";
            msg += getSN(index) + ": ";
            if (imFailed) {
               msg += "FAIL";
            } else {
               msg += "OK";
            }
            if (vectorFailed) {
               msg += " FAIL";
            } else {
               msg += " OK";
            }
         } else {
            msg = "- " + getSN(index) + ": OK So far";
         }
         System.out.println(msg);
      }
   }

   /* Intermediate Message */
   public static void intermediateMsg(int index, long time, String msg) {
      // Opens <_imddir>/<_sn>.steps on first use, and FileWriter overwrites any existing file;
      // each call then writes one "time message" line.
      if (index >= _units.size()) return;
      try {
         if (((PebbleBTestUnit) _units.get(index))._imdbw == null) {
            ((PebbleBTestUnit) _units.get(index))._imdbw =
               new BufferedWriter(new FileWriter( 
                  ((PebbleBTestUnit) _units.get(index))._imddir
                  + File.separator
                  + ((PebbleBTestUnit) _units.get(index))._sn
                  + ".steps" ));
         }
         ((PebbleBTestUnit) _units.get(index))._imdbw.write(""+time+" "+msg);
         ((PebbleBTestUnit) _units.get(index))._imdbw.newLine();
         // An "ERROR" message is counted once per call, either here after the write or in the
         // catch block when the write fails.
         if (msg.startsWith("ERROR")) {
            ((PebbleBTestUnit) _units.get(index))._imErrors++;
         }
      } catch (IOException e) {
         // On a failed write the writer is closed and cleared, so the next message reopens the
         // file and starts it afresh.
         System.out.println("Cannot write step message for " + getSN(index) + ": " + e
            + " : " + time + " " + msg);
         if (msg.startsWith("ERROR")) {
            ((PebbleBTestUnit) _units.get(index))._imErrors++;
         }
         try {
            if (((PebbleBTestUnit) _units.get(index))._imdbw != null) {
               ((PebbleBTestUnit) _units.get(index))._imdbw.close();
               ((PebbleBTestUnit) _units.get(index))._imdbw = null;
            }
         } catch (IOException ane) {
            ((PebbleBTestUnit) _units.get(index))._imdbw = null;
         }
      }
   }

   /* Close off the intermediate messages */
   public static void closeIntermediate(int index) {
      // Closing flushes the buffered lines; the writer is set to null even when close fails, so a
      // later message reopens the file.
      if (index >= _units.size()) return;
      try {
         if (((PebbleBTestUnit) _units.get(index))._imdbw != null) {
            ((PebbleBTestUnit) _units.get(index))._imdbw.close();
            ((PebbleBTestUnit) _units.get(index))._imdbw = null;
         }
      } catch (IOException e) {
         ((PebbleBTestUnit) _units.get(index))._imdbw = null;
      }
   }

   /**
    * These accessors hand the unit's own buttons to the frame for layout, or null for an index
    * past the end.
    */
   public static JButton infoButton(int index) {
      if (index >= _units.size()) return null;
      return ((PebbleBTestUnit) _units.get(index))._info;
   }

   public static JButton comFindButton(int index) {
      if (index >= _units.size()) return null;
      return ((PebbleBTestUnit) _units.get(index))._comFind;
   }

   public static JButton testButton(int index) {
      if (index >= _units.size()) return null;
      return ((PebbleBTestUnit) _units.get(index))._test;
   }

   public static JButton resetButton(int index) {
      if (index >= _units.size()) return null;
      return ((PebbleBTestUnit) _units.get(index))._reset;
   }

   public static JButton failButton(int index) {
      if (index >= _units.size()) return null;
      return ((PebbleBTestUnit) _units.get(index))._fail;
   }

   public static JButton healButton(int index) {
      if (index >= _units.size()) return null;
      return ((PebbleBTestUnit) _units.get(index))._heal;
   }

   public static JButton removeButton(int index) {
      if (index >= _units.size()) return null;
      return ((PebbleBTestUnit) _units.get(index))._remove;
   }

   /**
    * Linear search by serial number that returns the first match; units still holding "NONE" all
    * match a search for "NONE".
    */
   static PebbleBTestUnit exists(String sn) {
      int index;
      for (index = 0; index < _units.size(); index++) {
         if (getSN(index).equals(sn)) {
            return (PebbleBTestUnit) _units.get(index);
         }
      }
      return null;
   }

   public static boolean testInProgress(int index) {
      if (index >= _units.size()) return false;
      return ((PebbleBTestUnit) _units.get(index))._testInProgress;
   }

   /**
    * Only clears the flag; any running work has to check testInProgress itself.
    */
   public static void abortTest(int index) {
      if (index >= _units.size()) return;
      ((PebbleBTestUnit) _units.get(index))._testInProgress = false;
   }

   public static PebbleBTestUnit getUnit(int index) {
      if (index >= _units.size()) return null;
      return (PebbleBTestUnit) _units.get(index);
   }

   public static JTextField currentTest(int index) {
      if (index >= _units.size()) return null;
      return ((PebbleBTestUnit) _units.get(index))._currentTest;
   }

   public static void currentTest(int index, String test) {
      if (index >= _units.size()) return;
      ((PebbleBTestUnit) _units.get(index))._currentTest.setText(test);
      updateCurrentTestLabel(index);
   }

   /**
    * Replaces the label made in the constructor with the caller's, so updateCurrentTestLabel
    * writes to the one on screen.
    */
   public static void setCurrentTestLabel(int index, JLabel Label) {
      if (index >= _units.size()) return;
     ((PebbleBTestUnit) _units.get(index))._currentTestLabel = Label;
   }

   /**
    * Copies the current test text field into its label.
    */
   public static void updateCurrentTestLabel(int index) {
      if (index >= _units.size()) return;
     ((PebbleBTestUnit) _units.get(index))._currentTestLabel.setText(
                                       currentTest(index).getText());
   }

   /**
    * Zero errors shows black, over the limit shows red and anything between shows blue, e.g. with
    * a limit of 3, two errors is blue and four is red.
    */
   public static void updateErrorCountLabel(int index) {
      if (index >= _units.size()) return;
      int errorCount = ((PebbleBTestUnit) _units.get(index))._errorCount;
      ((PebbleBTestUnit) _units.get(index))._errorCountLabel.
                                          setBackground(Color.black);
      if (errorCount == 0) {
         ((PebbleBTestUnit) _units.get(index))._errorCountLabel.
                                          setForeground(Color.black);
      } else if (tooManyErrors(index)) {
         ((PebbleBTestUnit) _units.get(index))._errorCountLabel.
                                          setForeground(Color.red);
      } else {
        ((PebbleBTestUnit) _units.get(index))._errorCountLabel.
                                          setForeground(Color.blue);
      }
      ((PebbleBTestUnit) _units.get(index))._errorCountLabel.setText(
                                       ""+errorCount);
   }

   public static void setErrorCountLabel(int index, JLabel errorLabel) {
      if (index >= _units.size()) return;
     ((PebbleBTestUnit) _units.get(index))._errorCountLabel = errorLabel;
   }

   public static JTextField currentLBB(int index) {
      if (index >= _units.size()) return null;
      return ((PebbleBTestUnit) _units.get(index))._currentLBB;
   }

   public static String getInfoString(int index) {
      if (index >= _units.size()) return null;
      return ((PebbleBTestUnit) _units.get(index)).infoString("\r\n");
   }

   /**
    * Returns the hand-kept counter, not the list size.
    */
   static int count() {
      return _count;
   }

   /**
    * Each adapter class below holds its owning unit and forwards the button click to that unit's
    * matching handler.
    */
   class infoButton_actionAdapter implements java.awt.event.ActionListener {
      PebbleBTestUnit adaptee;

      infoButton_actionAdapter(PebbleBTestUnit adaptee) {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e) {
          adaptee.infoButton_actionPerformed(e);
      }
   }

   class removeButton_actionAdapter implements java.awt.event.ActionListener {
      PebbleBTestUnit adaptee;

      removeButton_actionAdapter(PebbleBTestUnit adaptee) {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e) {
          adaptee.removeButton_actionPerformed(e);
      }
   }

   class healButton_actionAdapter implements java.awt.event.ActionListener {
      PebbleBTestUnit adaptee;

      healButton_actionAdapter(PebbleBTestUnit adaptee) {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e) {
          adaptee.healButton_actionPerformed(e);
      }
   }

   class failButton_actionAdapter implements java.awt.event.ActionListener {
      PebbleBTestUnit adaptee;

      failButton_actionAdapter(PebbleBTestUnit adaptee) {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e) {
          adaptee.failButton_actionPerformed(e);
      }
   }

   class resetButton_actionAdapter implements java.awt.event.ActionListener {
      PebbleBTestUnit adaptee;

      resetButton_actionAdapter(PebbleBTestUnit adaptee) {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e) {
          adaptee.resetButton_actionPerformed(e);
      }
   }

   class testButton_actionAdapter implements java.awt.event.ActionListener {
      PebbleBTestUnit adaptee;

      testButton_actionAdapter(PebbleBTestUnit adaptee) {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e) {
          adaptee.testButton_actionPerformed(e);
      }
   }

   class comFindButton_actionAdapter implements java.awt.event.ActionListener {
      PebbleBTestUnit adaptee;

      comFindButton_actionAdapter(PebbleBTestUnit adaptee) {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e) {
          adaptee.comFindButton_actionPerformed(e);
      }
   }

}
