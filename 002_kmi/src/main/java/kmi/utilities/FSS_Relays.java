/*
 * Polls a serial-attached relay board and shows the state of its relays in a Swing window, where
 * buttons send one-letter commands to the board. The FSS_Relays constructor builds the frame, and
 * the frame's jbInit starts one background TesterThread. Each second that thread takes any queued
 * command and writes its first character to the port. It then sends 'Q', reads back a four-digit
 * hex word into the shared _ioBits, and repaints four groups of buttons from bit pairs of that
 * word. Button and menu clicks reach the thread only through setCommand and reconfig, which set
 * fields that the loop reads on its next pass.
 */
package kmi.utilities;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.parameditor.ParamEditor;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SystemCall;

public class FSS_Relays
{
   /**
    * When false, the constructor only validates the frame, keeping the fixed size that jbInit
    * sets, instead of packing it to its preferred size.
    */
   boolean packFrame = false;
   /**
    * Only one poller exists per process: jbInit starts it only while this is null, and exitApp
    * stops it and sets it back to null.
    */
   static TesterThread _testerThread = null;
   JLabel  statusBar;
   FSS_RelaysFrame   _frame;
   /**
    * Directory with a trailing separator that receives the extracted FSS_Relays.ped; the File >
    * Config action looks for the file here.
    */
   public static String _tempDir;

   // mainMenu stuff
   private JMenuBar jMenuBar = new JMenuBar();
   private JMenu jMenuFile = new JMenu();
   private JMenuItem jMenuFileConfig = new JMenuItem();
   private JMenuItem jMenuFileExit = new JMenuItem();
   private JMenu jMenuHelp = new JMenu();
   private JMenuItem jMenuHelpAbout = new JMenuItem();

   /**
    * Indices 0-3 are the four state descriptions of the group, of which updateBitsGUI highlights
    * one; indices 4-5 show bit 0 and bit 1 of the group as ON/OFF.
    */
   private JButton[] _sensorButton = new JButton[6];
   private JButton[] _dieButton = new JButton[6];
   private JButton[] _frameButton = new JButton[6];
   private JButton[] _mtgButton = new JButton[6];

   /**
    * Full path of FSS_Relays.cfg in the user's home directory; jbInit sets it, and the parameter
    * editor writes to this file.
    */
   private String _cfgName = null;
   /**
    * Shared by the frame and the poller thread, and replaced each time the poller rereads the
    * configuration.
    */
   private static ConfigFile _cfg = null;

   /**
    * Last relay word read from the board, two bits per group: bits 0-1 sensor, 2-3 die, 4-5 frame,
    * 6-7 MTG. The poller writes it and repaints from it, and it keeps its old value when a read
    * fails.
    */
   private int _ioBits = 0x0;

   /**
    * Bold font applied to every state and bit button on each repaint, and to the command buttons.
    */
   private Font _bfb = new Font("Dialog",Font.BOLD, 16);

   //Construct the application
   public FSS_Relays(String[] args)
   {
      // The frame's constructor starts the poller thread before this returns, and it also sets
      // _frame itself, so the thread can already post status messages.
      _frame = new FSS_RelaysFrame(this, args);

      //Validate frames that have preset sizes
      //Pack frames that have useful preferred size info, e.g. from their layout
      if (packFrame) {
         _frame.pack();
      }
      else {
         _frame.validate();
      }

      //Center the window
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // The frame's size is clamped to the screen so that the centring offsets computed below are
      // never negative.
      Dimension frameSize = _frame.getSize();

      if (frameSize.height > screenSize.height) {
         frameSize.height = screenSize.height;
      }
      if (frameSize.width > screenSize.width) {
         frameSize.width = screenSize.width;
      }

      _frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);

      // The parameter-editor description ships as a resource next to this class and is copied out
      // to a file, because ParamEditor is given a file path to open.
      InputStream tmpFile = this.getClass().getResourceAsStream("FSS_Relays.ped");
      String f = FileUtil.getResourceFile(tmpFile, "FSS_Relays.ped");

      if (f == null) {
         GUI.error("Could not extract FSS_Relays.ped");
      }

      // The separator is appended if missing so that paths can be built by plain concatenation, as
      // in _tempDir + "FSS_Relays.ped".
      _tempDir = FileUtil.getKMITempDir();
      if (_tempDir.endsWith(File.separator) == false) {
         _tempDir = _tempDir + File.separator;
      }

      // The frame is shown only after it is centred, so it does not appear first at the default
      // position.
      _frame.setVisible(true);
   }

   /**
    * Lists COM port names by running the Windows wmic query for Win32_SerialPort, without a native
    * serial library. Any failure is printed and yields whatever was collected, possibly an empty
    * vector, never null.
    */
   public static Vector getListOfPortsWoDLL() {
      String[] serports;
      Vector portList = new Vector();

      String cmd[] = new String[3];

      try {
         cmd[0] = "wmic";
         cmd[1] = "path";
         cmd[2] = "Win32_SerialPort";
         // Each array element is one line of the command's output. A null or empty result gives an
         // empty list.
         serports = SystemCall.runWithStdIO(cmd,null,null);

         if (serports != null && serports.length > 0) {
            for (int ii = 0; ii < serports.length; ii++) {
               String tmp = serports[ii];

               // See if it was the query that worked
               if (tmp.indexOf("Win32_SerialPort") > 0 ) {
                  // Only lines that contain "Win32_SerialPort" past their first character are
                  // scanned, and they are split on whitespace.
                  StringTokenizer st1 = new StringTokenizer(tmp);
                  while (st1.hasMoreTokens())
                  {
                     String p = st1.nextToken();
                     // Scanning a line stops at the first token starting with DEBUG in any case.
                     // Before that, each token of the form COM plus a number that Misc.atoi parses
                     // as positive is kept, e.g. "COM7" but not "COM0" or "COMPORT".
                     if (p.toUpperCase().startsWith("DEBUG")) {
                        break;
                     }
                     else if (p.startsWith("COM") && (Misc.atoi(p.substring(3)) > 0)) {
                        portList.add(p);
                     }
                  }
               }
            }
         }
      }
      catch (Exception e) {
         System.err.println("COM Lookup Error: "+e.toString());
      }

      return portList;
   }

   /**
    * Returns the configured port unchanged when one is given. Otherwise it finds the fixture's
    * port by diffing the port list taken with the device unplugged and then plugged in again. The
    * process exits when no single new port shows up.
    */
   public static String findMeAComPortWoDLL(String port, String devname)
   {
      if (port != null) {
         System.out.println(devname + " Port to use: "+port);
         return port;
      }
      else {
         // The two dialogs must be confirmed in order, because each port list is taken right after
         // its dialog closes.
         GUI.info(PConfig.pConfFrame,"Unplug the Fixture's "+devname+" from the PC.\n\nPress RETURN when done.");
         Vector before = getListOfPortsWoDLL();
         GUI.info(PConfig.pConfFrame,"Plug the Fixture's "+devname+" back into the PC.\n\nPress RETURN when done.");
         // Every name found in both lists is removed from both, matching case-insensitively.
         // Example: before [COM1, COM3] and after [COM1, COM3, COM7] leave before empty and after
         // [COM7].
         Vector after = getListOfPortsWoDLL();

         // Now remove the difference, hopefully leaving just one port left
         for (int ii = 0; ii < before.size(); ii++) {
            String p1 = (String)before.get(ii);

            for (int jj = 0; jj < after.size(); jj++) {
               if (p1.equalsIgnoreCase((String)after.get(jj))) {
                  // The match is removed from before, so ii is stepped back to re-examine the
                  // element that slid into its slot. The break leaves the inner loop because p1 is
                  // gone.
                  before.remove(ii);
                  after.remove(jj);
                  ii--;
                  break;
               }
            }
         }

         // A port is chosen only when no port vanished and exactly one appeared. Two new ports, or
         // a port that vanished, leave port null.
         if (before.size() == 0 && after.size() == 1) {
            port = (String)after.get(0);
            System.out.println(devname + " Port to use: "+port);
         }

         // This exits the whole program, so a caller never receives null from this path.
         if (port == null) {
            GUI.error("No COM port found for Fixture " + devname + ". Exiting...");
            System.exit(0);
         }
      }

      return port;
   }

   ////////////////////////////////////////////////////////////////////////
   void updateBitsGUI(JButton but[], int bits, boolean inverted) {
      // bits is a two-bit state code, 0-3, for one group. The first loop highlights the
      // description button whose index equals the code. The second loop shows each of the two bits
      // on buttons 4 and 5. Example: bits 2 makes button 2 white and the others black, button 4
      // OFF and button 5 ON.
      int ii;
      int mask;

      // First, set the main description button to the correct value
      for (ii = 0; ii < 4; ii++) {
         but[ii].setFont(_bfb);
         if (bits == ii) {
            // For the temperature groups, which pass inverted=true, code 3 has no valid state:
            // button 3 then reads INVALID on red, and it is blanked whenever the code is anything
            // else.
            if (ii == 3 && inverted == true) {
               but[ii].setText("INVALID");
               but[ii].setBackground(Color.red);
               but[ii].setContentAreaFilled(false);
               but[ii].setBorder(BorderFactory.createRaisedBevelBorder());
               but[ii].setOpaque(true);
               but[ii].setForeground(Color.white);
            }
            else {
               but[ii].setBackground(Color.white);
               but[ii].setContentAreaFilled(false);
               but[ii].setBorder(BorderFactory.createRaisedBevelBorder());
               but[ii].setOpaque(true);
               but[ii].setForeground(Color.black);
            }
         }
         else {
            if (ii == 3 && inverted == true) {
               but[ii].setText("");
            }
            but[ii].setBackground(Color.black);
            but[ii].setContentAreaFilled(false);
            but[ii].setBorder(BorderFactory.createRaisedBevelBorder());
            but[ii].setOpaque(true);
            but[ii].setForeground(Color.white);
         }
      }

      // mask takes the values 1 then 2, testing bit 0 for button 4 and bit 1 for button 5.
      for (ii = 0, mask = 1; ii < 2; ii++, mask <<= 1) {
         but[ii+4].setFont(_bfb);
         if ((bits & mask) == 0) {
            but[ii+4].setText("OFF");
            but[ii+4].setBackground(Color.black);
            but[ii+4].setContentAreaFilled(false);
            but[ii+4].setBorder(BorderFactory.createRaisedBevelBorder());
            but[ii+4].setOpaque(true);
            but[ii+4].setForeground(Color.white);
         }
         else {
            but[ii+4].setText("ON");
            but[ii+4].setBackground(Color.green);
            but[ii+4].setContentAreaFilled(false);
            but[ii+4].setBorder(BorderFactory.createRaisedBevelBorder());
            but[ii+4].setOpaque(true);
            but[ii+4].setForeground(Color.black);
         }
      }
   }

   ///////////// Static Methods /////////////////////
   public static void exitApp()
   {
      // running is cleared and the thread interrupted so the poll loop can leave, but System.exit
      // below ends the process regardless. Nulling the field lets a later call skip this block.
      if (_testerThread != null) {
         _testerThread.running = false;
         _testerThread.interrupt();
         _testerThread = null;
      }

      System.exit(0);
   }

   //Main method
   public static void main(String[] args)
   {
      try {
         // If the system look and feel cannot be set, the stack trace is printed and the default
         // look is kept.
         UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      }
      catch(Exception e) {
         e.printStackTrace();
      }

      new FSS_Relays(args);
   }

   /////////////////////////////////////////////////
   //
   // INNER CLASS
   //
   /////////////////////////////////////////////////
   private static class TesterThread extends Thread
   {
      /**
       * The poll loop reads running and reconfig each pass. Other threads set them through exitApp
       * and reconfig().
       */
      boolean          running;
      boolean          reconfig;
      SimpleSerialPort sp;
      String           comPort;
      int              baudRate;
      String           cmdString;
      int              cmdVal;
      /**
       * Set by setCommand and cleared by the loop when it takes the command. It is volatile so
       * that the unsynchronized check at the top of the loop sees the other thread's write.
       */
      volatile boolean cmdOutput;
      DataConnection   fssConnection;
      InputStream      inStr;
      OutputStream     outStr;

      Font bigFont;

      boolean rebooting;

      /**
       * Character that ended the previous getLine call, so that a "\r\n" pair split across two
       * calls yields only one line end.
       */
      int lastRead;

      /**
       * Enclosing application, used for the frame's status bar, the button arrays and _ioBits.
       */
      private final FSS_Relays owner;

      ///////////////////////////////////////////////////////////
      private TesterThread(FSS_Relays owner)
      {
         this.owner = owner;

         running = false;
         reconfig = false;
         sp = null;
         comPort = null;
         baudRate = 115200;
         cmdOutput = false;
         fssConnection = null;
         inStr = null;
         outStr = null;

         bigFont = new Font("Dialog",Font.BOLD, 18);
         rebooting = false;
      }

      ///////////////////////////////////////////////////////////
      public void run()
      {
         // reconfig starts true so the first pass reads the config file and opens the serial port
         // before any poll.
         running = true;
         reconfig = true;
         cmdOutput = false;
         rebooting = false;

         while(running)
         {
            // Do we have a command to output?
            if (cmdOutput)
            {
               String cmdString;
               // The string is taken and the flag cleared under the same lock as setCommand. A
               // command queued after this block sets the flag again and goes out on the next
               // pass. Only the newest queued command survives; an older one overwritten before
               // this point is never sent.
               synchronized (this) {
                  cmdString = this.cmdString;
                  cmdOutput = false;
               }
               // An empty command sends nothing, but the flag is still cleared.
               if (cmdString.length() > 0) {
                  // Only the first character of the command is ever written, e.g. "A" selects a
                  // sensor state and "\003" is Ctrl-C.
                  char ch = cmdString.charAt(0);
                  if (ch == 0x3) {
                     owner._frame.statusMsg("Sending Ctrl-C");
                     rebooting = true;
                  }
                  else {
                     owner._frame.statusMsg("Sending " + cmdString);
                  }

                  try {
                     if (fssConnection != null)
                     {
                        if (fssConnection.isConnected() == false)
                        {
                           // A connection closed after an earlier command is reopened here, and
                           // the streams are fetched again for the new session.
                           fssConnection.connect();

                           inStr = fssConnection.getInputStream();
                           outStr = fssConnection.getOutputStream();
                        }

                        if (fssConnection.isConnected())
                        {
                           outStr.write(ch);
                           outStr.flush();
                           // The port is closed after each command, and the poll below reopens it
                           // on the same pass.
                           fssConnection.disconnect();
                        }
                     }
                  }
                  catch (Exception e) {
                     System.out.println("Exception: " + e.toString());
                  }
               }

               // The flag was cleared when the command was taken above, so the "X" queued by
               // setCommand below goes out on the next pass of the loop.
               if (rebooting)
               {
                  owner._frame.statusMsg("Rebooting...");

                  // After a Ctrl-C the loop blocks for ten seconds with a floating notice up, then
                  // queues "X", the same command as the Reset Bits button.
                  GUI.floater("Rebooting...",bigFont);
                  Misc.sleep(10000);
                  setCommand("X",0);
                  GUI.floater(null);

                  rebooting = false;
               }
            }

            // Runs on the first pass and again after the user saves the parameter editor: it
            // rereads the config file and replaces the serial port.
            if(reconfig)
            {
               // A missing or unreadable file is ignored, so the lookups below fall back to their
               // defaults: no ComPort and 115200 baud.
               _cfg = new ConfigFile(System.getProperty("user.home")+File.separatorChar+"FSS_Relays.cfg");
               try {
                  _cfg.read();
               }
               catch(IOException e) {
               }

               comPort = _cfg.getValue("ComPort");
               baudRate = _cfg.getInt("BaudRate",115200);
               reconfig = false;

               // The old port is disconnected before it is replaced. With a blank ComPort,
               // findMeAComPortWoDLL asks the user to replug the cable, and it may exit the
               // program.
               if (sp != null)
                  sp.disconnect();
               sp = new SimpleSerialPort(owner.findMeAComPortWoDLL(comPort,"USB cable"),baudRate,"8N1S");

               fssConnection = sp;
            }

            // Any I/O failure here is printed, and _ioBits keeps its last value, so the display
            // repeats the previous state.
            try {
               if (fssConnection != null)
               {
                  if (fssConnection.isConnected() == false)
                  {
                     fssConnection.connect();

                     inStr = fssConnection.getInputStream();
                     outStr = fssConnection.getOutputStream();
                  }

                  if (fssConnection.isConnected())
                  {
                     // Query the state of the relays (request ASCII HEX response)
                     outStr.write((int)'Q');
                     // 'Q' asks the board for its relay state, and the reply is read as one line
                     // within five seconds.
                     outStr.flush();

                     // Interpret the returned value
                     String tmp = getLine(System.currentTimeMillis()+5000);

                     // Only a reply of exactly four characters is parsed as hex. Example: "0049"
                     // gives 0x49 = 73, so the sensor code is 1, die (73>>2)&3 = 2, frame
                     // (73>>4)&3 = 0 and MTG (73>>6)&3 = 1.
                     if (tmp != null && tmp.length() == 4) {
                        owner._frame.statusMsg("Relays: "+tmp);
                        owner._ioBits = Misc.htoi(tmp);
                     }
                  }
               }
            }
            catch (Exception e) {
               System.out.println("Exception: " + e.toString());
            }

            // Update the graphical display of the relay bits
            owner.updateBitsGUI(owner._sensorButton,((owner._ioBits >> 0) & 3),false);
            // Each group's two-bit code is shifted down from its place in the word. The sensor
            // group has a valid meaning for all four codes, so only the temperature groups treat
            // code 3 as INVALID.
            owner.updateBitsGUI(owner._dieButton,   ((owner._ioBits >> 2) & 3),true);
            owner.updateBitsGUI(owner._frameButton, ((owner._ioBits >> 4) & 3),true);
            owner.updateBitsGUI(owner._mtgButton,   ((owner._ioBits >> 6) & 3),true);

            // One poll per second. A command queued meanwhile waits for the next pass.
            Misc.sleep(1000);
         }

         // Reached only after running goes false, and it ends the process.
         exitApp();
      }


      ///////////////////////////////////////////////////////////
      public String getLine(long simTimeout) throws IOException
      {
         // Reads printable ASCII until CR or LF, the deadline given as an absolute millisecond
         // time, or loss of the connection. It returns null when there is no input stream or at
         // end of stream, and otherwise the characters collected, possibly fewer on a timeout.
         String response;
         StringBuffer buf = new StringBuffer();
         int c = 0;

         // lastRead keeps the character that ended the previous call.
         response = null;

         buf.setLength(0);

         if (inStr == null) {
            return response;
         }

         // Wait for a timeout or an end of line
         while(System.currentTimeMillis() < simTimeout && fssConnection.isConnected() && c != '\r' && c != '\n')
         {
            // The stream is read only when bytes are waiting, polling every 100 ms, so the
            // blocking read never outlives the deadline.
            if (inStr.available() > 0)
            {
               c = inStr.read();
               if (c == -1)
               {
                  return null;
               }
               else if (c == '\n' && lastRead == '\r')
               {
                  // An LF right after the CR that ended the last call is swallowed. Resetting c to
                  // 0 keeps the loop condition from treating it as a line end.
                  c = 0;
                  continue;
               }
               else if (c >= ' ' && c <= '~')
               {
                  // Control characters and bytes above '~' are dropped and not returned.
                  buf.append((char)(c & 0xFF));
               }
            }
            else {
               Misc.sleep(100);
            }
         }

         // This is the terminating CR or LF, 0 if nothing was read, or the last character taken if
         // the deadline hit first.
         lastRead = c;
         response = buf.toString();

         return response;
      }

      ///////////////////////////////////////////////////////////
      public void reconfig()
      {
         // Only a flag: the loop rereads the configuration and reopens the port on its next pass.
         reconfig = true;
      }

      ///////////////////////////////////////////////////////////
      public synchronized void setCommand(String cmd, int val)
      {
         // The synchronized method pairs with the loop's synchronized take, so cmdString and the
         // flag change together. An unsent earlier command is overwritten.
         cmdString = cmd;
         cmdVal = val;
         cmdOutput = true;
      }
   }

   /////////////////////////////////////////////////
   //
   // INNER CLASS
   //
   /////////////////////////////////////////////////
   class JMenuFileConfig_ActionAdapter implements ActionListener
   {
      /**
       * The menu adapters forward the event to the frame's handler and add no logic of their own.
       */
      private FSS_RelaysFrame adaptee;
      JMenuFileConfig_ActionAdapter(FSS_RelaysFrame adaptee)
      { this.adaptee = adaptee; }

      public void actionPerformed(ActionEvent e)
      { adaptee.fileConfig_actionPerformed(e); }
   }

   /////////////////////////////////////////////////
   //
   // INNER CLASS
   //
   /////////////////////////////////////////////////
   class JMenuFileExit_ActionAdapter implements ActionListener
   {
      private FSS_RelaysFrame adaptee;
      JMenuFileExit_ActionAdapter(FSS_RelaysFrame adaptee) {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e) {
         adaptee.fileExit_actionPerformed(e);
      }
   }

   /////////////////////////////////////////////////
   //
   // INNER CLASS
   //
   /////////////////////////////////////////////////
   class JMenuHelpAbout_ActionAdapter implements ActionListener
   {
      private FSS_RelaysFrame adaptee;
      JMenuHelpAbout_ActionAdapter(FSS_RelaysFrame adaptee) {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e) {
         adaptee.jMenuHelpAbout_actionPerformed(e);
      }
   }

   /////////////////////////////////////////////////
   //
   // INNER CLASS
   //
   /////////////////////////////////////////////////
   class ManualEntryButton_actionAdapter implements ActionListener
   {
      private FSS_RelaysFrame adaptee;

      ManualEntryButton_actionAdapter(FSS_RelaysFrame adaptee)
      { this.adaptee = adaptee; }

      public void actionPerformed(ActionEvent e)
      { adaptee.manualEntryButton_actionPerformed(e); }
   }

   /////////////////////////////////////////////////
   //
   // INNER CLASS
   //
   /////////////////////////////////////////////////
   class DescriptionButton_actionAdapter implements ActionListener
   {
      private FSS_RelaysFrame adaptee;
      String cmd;
      int    val;

      /**
       * Binds one button to a fixed command letter and value, which are passed to the frame's
       * handler on every click.
       */
      DescriptionButton_actionAdapter(FSS_RelaysFrame adaptee, String cmd, int val)
      { this.adaptee = adaptee; this.cmd = cmd; this.val = val; }

      public void actionPerformed(ActionEvent e)
      { adaptee.descriptionButton_actionPerformed(e,cmd,val); }
   }

   /////////////////////////////////////////////////
   //
   // FRAME CLASS
   //
   /////////////////////////////////////////////////
   private static class FSS_RelaysFrame extends JFrame
   {
      /**
       * Holds the layout of the four relay groups, the command row and the status bar, and turns
       * button presses into queued commands for the tester thread.
       */
      JPanel contentPane;
      BorderLayout borderLayout1;
      JPanel jPanel1;

      JPanel sensorPane;
      JPanel sensorDescrPane;
      JPanel sensorBitsPane;
      JPanel diePane;
      JPanel dieDescrPane;
      JPanel dieBitsPane;
      JPanel framePane;
      JPanel frameDescrPane;
      JPanel frameBitsPane;
      JPanel mtgPane;
      JPanel mtgDescrPane;
      JPanel mtgBitsPane;
      JPanel commandPane;

      JButton _resetBits;
      JButton _reboot;
      JButton _manual;

      GridLayout gridLayout2;
      GridLayout gridLayout4;

      VerticalFlowLayout verticalFlowLayout1;

      JPanel jPanel2;
      BorderLayout borderLayout3;

      Border sensorBorder;
      Border dieBorder;
      Border frameBorder;
      Border mtgBorder;
      Border commandBorder;

      private final FSS_Relays owner;

      //Construct the frame
      public FSS_RelaysFrame(FSS_Relays owner, String[] args)
      {
         this.owner = owner;
         // Set here and not only in FSS_Relays' constructor, because jbInit starts the tester
         // thread, which calls owner._frame.statusMsg before this constructor returns.
         owner._frame = this;

         borderLayout1 = new BorderLayout();
         jPanel1 = new JPanel();

         sensorPane = new JPanel();
         sensorDescrPane = new JPanel();
         sensorBitsPane = new JPanel();
         diePane = new JPanel();
         dieDescrPane = new JPanel();
         dieBitsPane = new JPanel();
         framePane = new JPanel();
         frameDescrPane = new JPanel();
         frameBitsPane = new JPanel();
         mtgPane = new JPanel();
         mtgDescrPane = new JPanel();
         mtgBitsPane = new JPanel();
         commandPane = new JPanel();

         gridLayout2 = new GridLayout();
         gridLayout4 = new GridLayout();

         verticalFlowLayout1 = new VerticalFlowLayout();
         jPanel2 = new JPanel();
         borderLayout3 = new BorderLayout();

         //Enable window events
         enableEvents(AWTEvent.WINDOW_EVENT_MASK);
         // A failure while building the window is printed, and the frame is still returned, partly
         // built.
         try {
            jbInit();
         }
         catch(Exception e) {
            e.printStackTrace();
         }
      }

      /**
       * Builds every panel, button and menu, and reads the config file. Last, it starts the tester
       * thread if none runs yet, so the button arrays the thread repaints already exist.
       */
      private void jbInit() throws Exception
      {
         // The GUI helper's icon and parent window are registered so that its dialogs attach to
         // this frame.
         GUI.setIconFile("kmilogo.gif");
         GUI.setGUIObject(this);

         setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("kmilogo.gif")));

         contentPane = (JPanel)getContentPane();

         // Fixed size. The FSS_Relays constructor validates instead of packing, so this size is
         // kept.
         setSize(new Dimension(400, 800));
         setTitle("FSS Relay Tester");

         // One FlowLayout instance is shared by all five group panes, and gridLayout4 by all four
         // description panes.
         FlowLayout fl = new FlowLayout();

         // Create statusbar
         owner.statusBar = new JLabel();
         // The status bar is owned by FSS_Relays, and statusMsg writes to it.
         owner.statusBar.setBackground(Color.black);
         owner.statusBar.setForeground(Color.red);
         owner.statusBar.setText("Ready");

         gridLayout2.setColumns(1);
         gridLayout2.setRows(2);
         gridLayout2.setVgap(5);

         gridLayout4.setColumns(1);
         gridLayout4.setRows(4);
         gridLayout4.setVgap(5);

         jPanel1.setLayout(verticalFlowLayout1);
         jPanel2.setLayout(borderLayout3);

         // Each group gets a titled line border. The sensor buttons send letters A-D, where the
         // index of the button equals the state code updateBitsGUI highlights.
         sensorBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Sensor Output",
                                                         TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog",Font.PLAIN, 12),Color.black);

         owner._sensorButton[0] = new JButton("UVW Disconnected");
         owner._sensorButton[0].addActionListener(owner.new DescriptionButton_actionAdapter(this, "A", 0));
         owner._sensorButton[1] = new JButton("U Connected");
         owner._sensorButton[1].addActionListener(owner.new DescriptionButton_actionAdapter(this, "B", 1));
         owner._sensorButton[2] = new JButton("V Connected");
         owner._sensorButton[2].addActionListener(owner.new DescriptionButton_actionAdapter(this, "C", 2));
         owner._sensorButton[3] = new JButton("W Connected");
         owner._sensorButton[3].addActionListener(owner.new DescriptionButton_actionAdapter(this, "D", 3));
         owner._sensorButton[4] = new JButton("--");
         owner._sensorButton[5] = new JButton("--");

         sensorPane.setLayout(fl);
         sensorPane.setBorder(sensorBorder);
         sensorDescrPane.setLayout(gridLayout4);

         sensorDescrPane.add(owner._sensorButton[0]);
         sensorDescrPane.add(owner._sensorButton[1]);
         sensorDescrPane.add(owner._sensorButton[2]);
         sensorDescrPane.add(owner._sensorButton[3]);
         sensorPane.add(sensorDescrPane);

         dieBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Die Temperature",
                                                      TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog",Font.PLAIN, 12),Color.black);

         // Each adapter's value is the group's state code shifted into its place in the relay
         // word, e.g. Die Hot is 1<<2 = 4 and Die Cold is 2<<2 = 8.
         owner._dieButton[0] = new JButton("Die Nominal");
         owner._dieButton[0].addActionListener(owner.new DescriptionButton_actionAdapter(this, "E", 0));
         owner._dieButton[1] = new JButton("Die Hot");
         owner._dieButton[1].addActionListener(owner.new DescriptionButton_actionAdapter(this, "F", 4));
         owner._dieButton[2] = new JButton("Die Cold");
         owner._dieButton[2].addActionListener(owner.new DescriptionButton_actionAdapter(this, "G", 8));
         // Button 3 has no listener and is not added to the pane. It exists so that updateBitsGUI
         // can index it.
         owner._dieButton[3] = new JButton("INVALID");
         owner._dieButton[4] = new JButton("--");
         owner._dieButton[5] = new JButton("--");

         diePane.setLayout(fl);
         diePane.setBorder(dieBorder);
         dieDescrPane.setLayout(gridLayout4);

         dieDescrPane.add(owner._dieButton[0]);
         dieDescrPane.add(owner._dieButton[1]);
         dieDescrPane.add(owner._dieButton[2]);
         diePane.add(dieDescrPane);

         frameBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Frame Temperature",
                                                      TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog",Font.PLAIN, 12),Color.black);

         owner._frameButton[0] = new JButton("Frame Nominal");
         owner._frameButton[1] = new JButton("Frame Hot");
         owner._frameButton[2] = new JButton("Frame Cold");
         owner._frameButton[3] = new JButton("INVALID");
         owner._frameButton[4] = new JButton("--");
         owner._frameButton[5] = new JButton("--");

         framePane.setLayout(fl);
         framePane.setBorder(frameBorder);
         frameDescrPane.setLayout(gridLayout4);

         frameDescrPane.add(owner._frameButton[0]);
         // The frame group follows the same pattern at bits 4-5, with letters H-J and values 0, 16
         // = 1<<4 and 32 = 2<<4.
         owner._frameButton[0].addActionListener(owner.new DescriptionButton_actionAdapter(this, "H", 0));
         frameDescrPane.add(owner._frameButton[1]);
         owner._frameButton[1].addActionListener(owner.new DescriptionButton_actionAdapter(this, "I", 16));
         frameDescrPane.add(owner._frameButton[2]);
         owner._frameButton[2].addActionListener(owner.new DescriptionButton_actionAdapter(this, "J", 32));
         framePane.add(frameDescrPane);

         mtgBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"MTG Temperature",
                                                      TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog",Font.PLAIN, 12),Color.black);

         owner._mtgButton[0] = new JButton("MTG Nominal");
         owner._mtgButton[0].addActionListener(owner.new DescriptionButton_actionAdapter(this, "K", 0));
         owner._mtgButton[1] = new JButton("MTG Hot");
         // MTG uses bits 6-7: 64 = 1<<6 for hot and 128 = 2<<6 for cold, with letters K-M.
         owner._mtgButton[1].addActionListener(owner.new DescriptionButton_actionAdapter(this, "L", 64));
         owner._mtgButton[2] = new JButton("MTG Cold");
         owner._mtgButton[2].addActionListener(owner.new DescriptionButton_actionAdapter(this, "M", 128));
         owner._mtgButton[3] = new JButton("INVALID");
         owner._mtgButton[4] = new JButton("--");
         owner._mtgButton[5] = new JButton("--");

         mtgPane.setLayout(fl);
         mtgPane.setBorder(mtgBorder);
         mtgDescrPane.setLayout(gridLayout4);

         mtgDescrPane.add(owner._mtgButton[0]);
         mtgDescrPane.add(owner._mtgButton[1]);
         mtgDescrPane.add(owner._mtgButton[2]);
         mtgPane.add(mtgDescrPane);

         commandBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Commands",
                                                          TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog",Font.PLAIN, 12),Color.black);

         commandPane.setLayout(fl);
         commandPane.setBorder(commandBorder);

         _resetBits = new JButton("Reset Bits");
         _resetBits.setFont(owner._bfb);
         // "X" goes out as a single character, the same one the poller queues after a reboot.
         _resetBits.addActionListener(owner.new DescriptionButton_actionAdapter(this, "X", 0));
         _resetBits.setToolTipText("Reset all of the control bits to low");

         _reboot = new JButton("Reboot");
         _reboot.setFont(owner._bfb);
         // "\003" is Ctrl-C. The poller recognises it, shows the rebooting notice and waits ten
         // seconds before sending "X".
         _reboot.addActionListener(owner.new DescriptionButton_actionAdapter(this, "\003", 0));
         _reboot.setToolTipText("Reboot the MSP430");

         _manual = new JButton("Manual Entry");
         _manual.setFont(owner._bfb);
         _manual.addActionListener(owner.new ManualEntryButton_actionAdapter(this));
         _manual.setToolTipText("Manual entry of commands");

         commandPane.add(_resetBits);
         commandPane.add(_reboot);
         commandPane.add(_manual);

         // The same path is rebuilt in the poller's reconfig step. Both must name the file that
         // ParamEditor writes.
         owner._cfgName = System.getProperty("user.home") +
         File.separatorChar + "FSS_Relays.cfg";
         // A missing file is ignored, leaving the ConfigFile empty.
         _cfg = new ConfigFile(owner._cfgName);
         try {
            _cfg.read();
         }
         catch (IOException ex) {
         }

         jPanel1.add(sensorPane);
         jPanel1.add(diePane);
         jPanel1.add(framePane);
         jPanel1.add(mtgPane);
         jPanel1.add(commandPane);
         // The groups stack vertically at the top of the window, and the status bar sits at the
         // bottom.
         jPanel2.add(owner.statusBar, BorderLayout.SOUTH);
         contentPane.add(jPanel1, java.awt.BorderLayout.NORTH);
         contentPane.add(jPanel2, java.awt.BorderLayout.SOUTH);

         // mainMenu stuff
         owner.jMenuFile.setMnemonic('F');
         owner.jMenuFile.setText("File");

         owner.jMenuFileConfig.setMnemonic('C');
         owner.jMenuFileConfig.setText("Config");
         owner.jMenuFileConfig.addActionListener(owner.new JMenuFileConfig_ActionAdapter(this));

         owner.jMenuFileExit.setMnemonic('X');
         owner.jMenuFileExit.setText("Exit");
         owner.jMenuFileExit.addActionListener(owner.new JMenuFileExit_ActionAdapter(this));

         owner.jMenuHelp.setMnemonic('H');
         owner.jMenuHelp.setText("Help");

         owner.jMenuHelpAbout.setMnemonic('A');
         owner.jMenuHelpAbout.setText("About");
         owner.jMenuHelpAbout.addActionListener(owner.new JMenuHelpAbout_ActionAdapter(this));

         owner.jMenuFile.add(owner.jMenuFileConfig);
         owner.jMenuFile.add(owner.jMenuFileExit);
         owner.jMenuHelp.add(owner.jMenuHelpAbout);
         owner.jMenuBar.add(owner.jMenuFile);
         owner.jMenuBar.add(owner.jMenuHelp);

         setJMenuBar(owner.jMenuBar);

         // Reached through the owner, but the field is static, so a second frame in the same
         // process would not start a second poller.
         if (owner._testerThread == null)
         {
            owner._testerThread = new TesterThread(owner);
            owner._testerThread.start();
         }
      }

      /////////////////////////////////////////////
      public void jMenuHelpAbout_actionPerformed(ActionEvent e)
      {
         // Shows usage notes, including the config file location and what each button colour
         // means.
         GUI.info(
         "Contoso FSS Relay Tester v1.3\n\n" +
         "Config parameters in user/FSS_Relays.cfg\n\n" +
         "COM Port used (blank if dynamically determined)\n\n" +
         "Colors:\n" +
         "Light gray - No information\n" +
         "White - State selected\n" +
         "Black - State or relay deselected\n" +
         "Green - Relay On\n" +
         "Red - Error");
      }

      /////////////////////////////////////////////
      public void fileConfig_actionPerformed(ActionEvent e)
      {
         // The .ped file is the one the FSS_Relays constructor extracted into _tempDir. The editor
         // is refused when that extraction failed.
         File f = new File(FSS_Relays._tempDir + "FSS_Relays.ped");

         if (f.exists() == false) {
            GUI.error("FSS_Relays.ped does not exist!");
            return;
         }

         // ParamEditor receives both the editor description and the config path, and it is queried
         // for cancellation once it returns.
         ParamEditor pe = new ParamEditor(owner._frame, "FSS Relay Test Parameter Editor",FSS_Relays._tempDir + "FSS_Relays.ped",owner._cfgName);

         // Only a saved edit makes the poller reread the config and reopen the serial port.
         if (pe.isCancelled() == false) {
            _testerThread.reconfig();
         }
      }

      /////////////////////////////////////////////
      public void manualEntryButton_actionPerformed(ActionEvent e)
      {
         // The entry is uppercased before it is queued with val -1, and, like every other command,
         // only its first character reaches the board.
         String cmd = GUI.getString("Manual command entry","Command?").toUpperCase();
         _testerThread.setCommand(cmd,-1);
      }

      /////////////////////////////////////////////
      public void fileExit_actionPerformed(ActionEvent e)
      {
         // exitApp itself ends the process, so the exit call after it is not reached.
         exitApp();
         System.exit(0);
      }

      //Overridden so we can exit when window is closed
      protected void processWindowEvent(WindowEvent e)
      {
         // The superclass runs first so normal window handling still happens, and a close then
         // ends the whole program rather than just hiding the window.
         super.processWindowEvent(e);
         if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            exitApp();
            System.exit(0);
         }
      }

      /////////////////////////////////////////////
      public void descriptionButton_actionPerformed(ActionEvent e, String cmd, int val)
      {
         // Only queues the command. The tester thread sends it on its next pass, within about a
         // second.
         _testerThread.setCommand(cmd,val);
      }

      ///////////////////////////////////////////////////////////
      public void statusMsg(String msg)
      {
         // Called from the tester thread, so the status text changes as each command or poll
         // result is handled.
         owner.statusBar.setText(msg);
      }
   }
}
