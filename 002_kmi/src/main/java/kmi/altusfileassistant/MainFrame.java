/*
 * Builds the main window: a toolbar, a Tools menu, a message area and a status bar. It routes the
 * tool actions through one digitizer connection and one background task. Each of the six task
 * handlers first calls okToStartNewTask. That method refuses while the previous AltusIOTask thread
 * is alive, and when no digitizer is set it runs the selection dialog, which creates the
 * DigitizerConnection from a .cfg file under the digitizers directory. Choosing OFFLINE turns off
 * the tools that need a live link, through functionEnables and the online flag. Messages posted
 * through UserMsg reach the status bar, the text area or an error dialog via three callback
 * classes; exit and window closing both stop the task, drop the connection and end the process.
 */
package kmi.altusfileassistant;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;

import kmi.guiutil.GUI;
import kmi.guiutil.ToolBarButton;
import kmi.parameditor.ParamEditor;
import kmi.tools.ExtFilenameFilter;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.StringCallback;
import kmi.tools.UserMsg;

public class MainFrame extends JFrame {

  private JPanel contentPane;
  private JMenuBar jMenuBar = new JMenuBar();
  private JMenu jMenuFile = new JMenu();
  private JMenuItem jMenuFileExit = new JMenuItem();
  private JMenu jMenuHelp = new JMenu();
  private JPanel jToolBarPanel = new JPanel();
  private JToolBar jToolBar = new JToolBar();
  private ToolBarButton fileBrowseButton = new ToolBarButton(this, "filebrowser.gif");
  private ToolBarButton terminalButton = new ToolBarButton(this, "terminal.gif");
  private ToolBarButton statusButton = new ToolBarButton(this, "status.gif");
  private ToolBarButton serialDataButton = new ToolBarButton(this, "serial.gif");
  private ToolBarButton paramEditorButton = new ToolBarButton(this, "parameditor.gif");
  private ToolBarButton sensorEditorButton = new ToolBarButton(this, "sensoreditor.gif");
  private ToolBarButton disconnectButton = new ToolBarButton(this, "disconnect.gif");
  private JLabel statusBar = new JLabel();
  private BorderLayout borderLayout1 = new BorderLayout();
  private JMenu jMenuTools = new JMenu();
  private JMenuItem jMenuItemEditDigitizers = new JMenuItem();
  private JMenuItem jMenuItemFileBrowser = new JMenuItem();
  private JMenuItem jMenuItemParamEditor = new JMenuItem();
  private JMenuItem jMenuItemSensorEditor = new JMenuItem();
  private JMenuItem jMenuItemTerminal = new JMenuItem();
  private JMenuItem jMenuItemStatus = new JMenuItem();
  private JMenuItem jMenuItemSerialData = new JMenuItem();
  private JMenuItem jMenuItemDisconnect = new JMenuItem();
  private JMenuItem jMenuItemPreferences = new JMenuItem();
  private JMenuItem jMenuHelpAbout = new JMenuItem();
  private JScrollPane jScrollPane1 = new JScrollPane();
  private JTextArea jTextArea1 = new JTextArea();

  /**
   * Connection to the chosen digitizer, or null when none is selected; null makes the next tool
   * action open the selection dialog.
   */
  private DigitizerConnection currentDigitizer = null;
  /**
   * Most recently started tool task; it stays set after its thread finishes, so okToStartNewTask
   * checks isAlive and isError rather than null.
   */
  private AltusIOTask currentAIOTask = null;

  /**
   * Base window title, which selectDigitizer and stopAndDisconnect either restore or extend with
   * the digitizer name.
   */
  private String title = null;
  /**
   * False only after OFFLINE is chosen; it starts true so the first tool action is not blocked
   * before any selection has been made.
   */
  private boolean online = true;

  /**Construct the frame*/
  public MainFrame() {
    // Window events must be enabled for processWindowEvent to see the closing event. The three
    // working directories are created relative to the working directory, and mkdir leaves existing
    // ones alone. Any exception is only printed, so the frame may appear partly built.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      new File("digitizers").mkdir() ;
      new File("firmware").mkdir() ;
      new File("logs").mkdir() ;
      jbInit();
  
      // Read after jbInit, so the base title is the translated one.
      title = getTitle() ;
      ImageIcon t = loadImage("afaicon.gif") ;
      if (t != null) {
        setIconImage(t.getImage()) ;
      }

      // From here on, UserMsg status, info and error messages go to this frame's status bar, text
      // area and error dialog.
      UserMsg.setErrorHandler(new ErrorHandler()) ;
      UserMsg.setStatusHandler(new StatusHandler()) ;
      UserMsg.setInfoHandler( new InfoHandler()) ;
      }
    catch(Exception e) {
      e.printStackTrace();
      }
    }

  /**
   * Returns the base names of the .cfg files in the digitizers directory, sorted, optionally
   * followed by OFFLINE. For files b.cfg and a.cfg with the option on, the result is [a, b,
   * OFFLINE]. Without the option, a missing directory gives null, since File.list returns null
   * there.
   */
  private String[] getDigitizerList(boolean includeOfflineOption) {
    File dirFile = new File("digitizers");
    String t[] = dirFile.list(new ExtFilenameFilter(".cfg")) ;

    String s[] ;
    for (int i=0 ; t != null && i<t.length ; i++) {
      // Drops the last four characters, the length of the .cfg suffix given to the filter.
      t[i] = t[i].substring(0, t[i].length()-4) ;
      }
    if (t != null) Arrays.sort(t) ;

    if (includeOfflineOption) {
      // A missing or unreadable directory still offers OFFLINE as the only choice.
      if (t == null) {
        s = new String[1] ;
        s[0] = "OFFLINE" ;
        }
      else {
        s = new String[t.length+1] ;
        for (int i=0 ; i<t.length ; i++) {
          s[i] = t[i] ;
          }
        s[t.length] = "OFFLINE" ;
        }
      }
    else {
      s = t ;
      }

    return s ;
    }

  /**
   * Looks the image up as a class resource, relative to this class's package unless the path
   * starts with a slash. When it is absent, it prints a message to stderr and returns null, and
   * callers must check for that.
   */
  private ImageIcon loadImage(String filePath) {
    InputStream is = null ;
    URL url = this.getClass().getResource(filePath);
    if (url != null) {
      return new ImageIcon(url);
      }
    else {
      System.err.println("Unable to open " + filePath) ;
      return null ;
      }
    }
  //Component initialization
  private void jbInit() throws Exception  {
    // The Terminal, Status and Serial Data menu items use the same adapter classes as their
    // toolbar buttons, so each button and its menu item reach the same handler.
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setResizable(true);
    this.setSize(new Dimension(500, 400));
    this.setTitle(Language.translate("Altus File Assistant"));
    statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
    statusBar.setText(" ");
    jMenuFile.setMnemonic('F');
    jMenuFile.setText(Language.translate("File"));
    jMenuFileExit.setMnemonic('X');
    jMenuFileExit.setText(Language.translate("Exit"));
    jMenuFileExit.addActionListener(new JMenuFileExit_ActionAdapter(this));
    jMenuHelp.setMnemonic('H');
    jMenuHelp.setText(Language.translate("Help"));
    jMenuHelpAbout.setMnemonic('A');
    jMenuHelpAbout.setText(Language.translate("About"));
    jMenuHelpAbout.addActionListener(new JMenuHelpAbout_ActionAdapter(this));
    fileBrowseButton.addActionListener(new JButton1_actionAdapter(this));
    fileBrowseButton.setToolTipText(Language.translate("File browser"));
    paramEditorButton.addActionListener(new JButton4_actionAdapter(this));
    paramEditorButton.setToolTipText(Language.translate("Parameter editor"));
    sensorEditorButton.addActionListener(new JButton5_actionAdapter(this));
    sensorEditorButton.setToolTipText(Language.translate("Sensor editor"));
    terminalButton.addActionListener(new JButton3_actionAdapter(this));
    terminalButton.setToolTipText(Language.translate("Terminal window"));
    statusButton.addActionListener(new JButton6_actionAdapter(this));
    statusButton.setToolTipText(Language.translate("Status window"));
    serialDataButton.addActionListener(new JButton7_actionAdapter(this));
    serialDataButton.setToolTipText(Language.translate("Serial Data window"));
    disconnectButton.addActionListener(new JButton2_actionAdapter(this));
    disconnectButton.setToolTipText(Language.translate("Stop & disconnect"));
    jMenuTools.setMnemonic('T');
    jMenuTools.setText(Language.translate("Tools"));
    jMenuItemEditDigitizers.setMnemonic('D');
    jMenuItemEditDigitizers.setText(Language.translate("Edit Digitizers"));
    jMenuItemEditDigitizers.addActionListener(new JMenuItemEditDigitizers_actionAdapter(this));
    jMenuItemFileBrowser.setMnemonic('F');
    jMenuItemFileBrowser.setText(Language.translate("File Browser"));
    jMenuItemFileBrowser.addActionListener(new JMenuItemFileBrowser_actionAdapter(this));
    jMenuItemDisconnect.setMnemonic('X');
    jMenuItemDisconnect.setText(Language.translate("Stop & Disconnect"));
    jMenuItemDisconnect.addActionListener(new JMenuItemDisconnect_actionAdapter(this));
    jMenuItemParamEditor.setMnemonic('P');
    jMenuItemParamEditor.setText(Language.translate("Param Editor"));
    jMenuItemParamEditor.addActionListener(new JMenuItemParamEditor_actionAdapter(this));
    jMenuItemSensorEditor.setMnemonic('E');
    jMenuItemSensorEditor.setText(Language.translate("Sensor Editor"));
    jMenuItemSensorEditor.addActionListener(new JMenuItemSensorEditor_actionAdapter(this));
    jMenuItemTerminal.setMnemonic('T');
    jMenuItemTerminal.setText(Language.translate("Terminal"));
    jMenuItemTerminal.addActionListener(new JButton3_actionAdapter(this));
    jMenuItemStatus.setMnemonic('S');
    jMenuItemStatus.setText(Language.translate("Status"));
    jMenuItemStatus.addActionListener(new JButton6_actionAdapter(this));
    jMenuItemSerialData.setMnemonic('W');
    jMenuItemSerialData.setText(Language.translate("Serial Data"));
    jMenuItemSerialData.addActionListener(new JButton7_actionAdapter(this));
    jToolBar.setFloatable(false);
    // Output only; infoMsg appends lines to it.
    jTextArea1.setEditable(false);
    jTextArea1.setText("");
    jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    jToolBar.add(fileBrowseButton);
    jToolBar.add(paramEditorButton);
    jToolBar.add(sensorEditorButton);
    jToolBar.add(terminalButton);
    jToolBar.add(statusButton);
    jToolBar.add(serialDataButton);
    jToolBar.add(disconnectButton);
    jMenuFile.add(jMenuFileExit);
    jMenuHelp.add(jMenuHelpAbout);
    jMenuBar.add(jMenuFile);
    jMenuBar.add(jMenuTools);
    jMenuBar.add(jMenuHelp);
    this.setJMenuBar(jMenuBar);
    jToolBarPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    jToolBarPanel.add(jToolBar);
    contentPane.add(jToolBarPanel, BorderLayout.NORTH);
    contentPane.add(statusBar, BorderLayout.SOUTH);
    contentPane.add(jScrollPane1, BorderLayout.CENTER);
    jScrollPane1.getViewport().add(jTextArea1, null);
    jMenuTools.add(jMenuItemFileBrowser);
    jMenuTools.add(jMenuItemParamEditor) ;
    jMenuTools.add(jMenuItemSensorEditor) ;
    jMenuTools.add(jMenuItemTerminal);
    jMenuTools.add(jMenuItemStatus);
    jMenuTools.add(jMenuItemSerialData);
    jMenuTools.add(jMenuItemDisconnect);
    // Edit Digitizers, after the separator, only manages .cfg files and starts no task.
    jMenuTools.add(new JSeparator()) ;
    jMenuTools.add(jMenuItemEditDigitizers);
    }

  /**
   * Switches only the four tools that need a live link; the parameter and sensor editors and
   * disconnect stay enabled. The state is also kept in online, which the handlers check, so a
   * disabled tool reached some other way still starts nothing.
   */
  public void functionEnables(boolean state) {
    fileBrowseButton.setEnabled(state) ;
    jMenuItemFileBrowser.setEnabled(state) ;
    terminalButton.setEnabled(state) ;
    jMenuItemTerminal.setEnabled(state) ;
    statusButton.setEnabled(state) ;
    jMenuItemStatus.setEnabled(state) ;
    serialDataButton.setEnabled(state) ;
    jMenuItemSerialData.setEnabled(state) ;
    online = state ;
    }

  //File | Exit action performed
  public void jMenuFileExit_actionPerformed(ActionEvent e) {
    // The window is hidden first, and SysExit starts its timer before the disconnect, so the
    // process ends about three seconds later even if stopAndDisconnect blocks.
    setVisible(false) ;
    SysExit mayTakeAwhile = new SysExit(this) ;
    stopAndDisconnect();
    dispose() ;
    }

  //Help | About action performed
  public void jMenuHelpAbout_actionPerformed(ActionEvent e) {
    GUI.info(GUI.getAppName() + ", " + GUI.getAppVersion() + "\n" +
             GUI.getCopyright()) ;
    }

  //Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e) {
    // The superclass call comes first, so registered window listeners still see the event. Closing
    // then takes the same exit path as File | Exit, with a null event.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      jMenuFileExit_actionPerformed(null);
      }
    }
  void jMenuItemFileBrowser_actionPerformed(ActionEvent e) {
    // okToStartNewTask runs before the online check, so it may still open the selection dialog. If
    // OFFLINE is picked there, online turns false and no task starts.
    if (okToStartNewTask() && online) {
      currentAIOTask = new AltusIOTask(this, currentDigitizer, 1, true) ;
      currentAIOTask.start() ;
      }
    }

  void jMenuItemParamEditor_actionPerformed(ActionEvent e) {
    if (okToStartNewTask()) {
      // Passes online instead of true, so this tool also starts after OFFLINE was chosen.
      currentAIOTask = new AltusIOTask(this, currentDigitizer, 3, online);
      currentAIOTask.start() ;
      }
    }

  void jMenuItemSensorEditor_actionPerformed(ActionEvent e) {
    if (okToStartNewTask()) {
      // Same as the parameter editor but with 4 as the third argument; it too runs offline.
      currentAIOTask = new AltusIOTask(this, currentDigitizer, 4, online);
      currentAIOTask.start() ;
      }
    }

  void jMenuItemTerminal_actionPerformed(ActionEvent e) {
    // Like the file browser, Terminal, Status and Serial Data start only when online and always
    // pass true.
    if (okToStartNewTask() && online) {
      currentAIOTask = new AltusIOTask(this, currentDigitizer, 2, true) ;
      currentAIOTask.start() ;
      }
    }

  void jMenuItemStatus_actionPerformed(ActionEvent e) {
    if (okToStartNewTask() && online) {
      currentAIOTask = new AltusIOTask(this, currentDigitizer, 5, true) ;
      currentAIOTask.start() ;
      }
    }

  void jMenuItemSerialData_actionPerformed(ActionEvent e) {
    if (okToStartNewTask() && online) {
      currentAIOTask = new AltusIOTask(this, currentDigitizer, 6, true) ;
      currentAIOTask.start() ;
      }
    }

  /**
   * Cancel leaves everything as it was. Any other result first drops the current connection, so an
   * early return after a delete or a cancelled editor leaves currentDigitizer null and
   * okToStartNewTask fails.
   */
  private void selectDigitizer() {

    DigitizerSelectDialog dsd = new DigitizerSelectDialog(this, Language.translate("Digitizer Selection"), true, getDigitizerList(true)) ;
    dsd.show() ;
    if (dsd.wasCanceled()) return ;

    if (currentDigitizer != null) {
      currentDigitizer.disconnect() ;
      currentDigitizer = null ;
      Misc.sleep(100) ;
      }

    setTitle(title) ;

    // The choice is made file-safe first, so Site #1 becomes Site__1 and maps to
    // digitizers/Site__1.cfg under the platform separator.
    String digName = toFilenameStr(dsd.getChoice()) ;
    String digFilename =  "digitizers" + File.separator + digName + ".cfg" ;  
    File digFile = new File(digFilename) ;

    // OFFLINE, in any letter case, skips delete and edit and needs no file.
    if (!digName.equalsIgnoreCase("OFFLINE")) {
      if (dsd.wasDelete()) {
        digFile.delete() ;
        return ;
        }
      else {
        // The editor opens on an explicit edit or when the file does not exist yet, so a new name
        // is filled in before use; cancelling it connects nothing.
        if (dsd.wasEdit() || !digFile.isFile()) {
          ParamEditor pe = new ParamEditor(this, digName + " " + Language.translate("Parameters"), "digitizer.ped", digFilename) ; 
          if (pe.isCancelled()) return ;
          }
        }
      }

    // An OFFLINE choice still creates a DigitizerConnection, named OFFLINE, but disables the live
    // tools.
    functionEnables(!digName.equalsIgnoreCase("OFFLINE")) ;
    currentDigitizer = new DigitizerConnection(digName) ;

    setTitle(title + " - " + digName) ;

    // Clears the messages left from the previous digitizer.
    jTextArea1.setText("") ;
    }

  /**
   * Manages .cfg files without touching the current connection: it offers no OFFLINE entry and
   * ignores whether the editor was cancelled.
   */
  void jMenuItemEditDigitizers_actionPerformed(ActionEvent e) {

    DigitizerSelectDialog dsd = new DigitizerSelectDialog(this, Language.translate("Edit Digitizers"), true, getDigitizerList(false)) ;
    dsd.show() ;
    if (dsd.wasCanceled()) return ;

    String digName = toFilenameStr(dsd.getChoice()) ;
    String digFilename =  "digitizers" + File.separator + digName + ".cfg" ;  
    File digFile = new File(digFilename) ;

    if (dsd.wasDelete()) {
      digFile.delete() ;
      }
    else {
      if (dsd.wasEdit() || !digFile.isFile()) {
        ParamEditor pe = new ParamEditor(this, digName + " " + Language.translate("Parameters"), "digitizer.ped", digFilename) ;
        }
      }
    }

  /**
   * Asks for confirmation only when connected. It re-enables every tool so the next selection
   * decides, then disconnects on the event thread, which owns the connection and task fields.
   */
  void jMenuItemDisconnect_actionPerformed(ActionEvent e) {
    if (currentDigitizer != null) {
      if (!GUI.getYesNo(Language.translate("Do you want to disconnect now?"), Language.translate("Confirm"))) {
        return ;
        }
      }
    functionEnables(true) ;
    DisconnectWorker srt = new DisconnectWorker(this) ;
    // run is called directly rather than start, so stopAndDisconnect executes on the calling
    // thread and finishes before this handler returns.
    srt.run() ;
    }

  /**
   * Interrupts the running task before closing the connection it was given. The title and status
   * message change only when a digitizer was connected; with neither set, nothing happens.
   */
  private void stopAndDisconnect() {
    if (currentAIOTask != null) {
      currentAIOTask.interrupt() ;
      currentAIOTask = null ;
      }
    if (currentDigitizer != null) {
      currentDigitizer.disconnect() ;
      currentDigitizer = null ;
      setTitle(title) ;
      statusMsg(Language.translate("Disconnected")) ;
      }
    }

  /**
   * Replaces each character that is not a Unicode letter or digit with an underscore, one for one,
   * so the length is kept. For example, a-b and a b both give a_b and so share one file.
   */
  private String toFilenameStr(String s) {
    StringBuffer fnBuf = new StringBuffer() ;
    
    for (int i=0 ; i<s.length() ; i++) {
      char c = s.charAt(i) ;
      if (Character.isLetterOrDigit(c)) {
        fnBuf.append(c) ;
        }
      else {
        fnBuf.append('_') ;
        }
      }

    return fnBuf.toString() ;
    }

  /**
   * Returns false while the previous task thread is alive. A finished task that reported an error
   * drops the connection, so a digitizer must be chosen again. If none is set, the selection
   * dialog runs, and the result is true only if it produced a connection.
   */
  private boolean okToStartNewTask() {
    if (currentAIOTask != null) {
      if (currentAIOTask.isAlive()) {
        return false;
        }
      else if (currentAIOTask.isError() && currentDigitizer != null) {
        currentDigitizer.disconnect() ;
        currentDigitizer = null ;
        Misc.sleep(100) ;
        }
      }

    if (currentDigitizer == null) {
      selectDigitizer() ;
      if (currentDigitizer == null) return false ;
      }

    return true ;
    }

  private void statusMsg(String t) {
    // The leading space matches the single-space text set in jbInit.
    statusBar.setText(" " + t) ;
    }

  private void infoMsg(String t) {
    // Each message becomes its own line; moving the caret to the end keeps the newest line in
    // view.
    jTextArea1.append(t) ;
    jTextArea1.append("\n") ;
    jTextArea1.setCaretPosition(jTextArea1.getText().length()) ;
    }

  private void errorMsg(String t) {
    GUI.error(t) ;
    }

  /**
   * Exit timer: it starts itself in the constructor, waits three seconds and then ends the JVM
   * with status 0, without waiting for the disconnect to finish.
   */
  private static class SysExit extends Thread {
    private final MainFrame mainFrame ;
    SysExit(MainFrame mf) {
      mainFrame = mf ;
      start() ;
      }
    public void run() {
      Misc.sleep(3000) ;
      System.exit(0) ;
      }
    }

  /**
   * The three handler classes are inner rather than static, so each can call the frame's private
   * message methods; the constructor registers them with UserMsg.
   */
  private class StatusHandler implements StringCallback {
    public void handle(String text) {
      statusMsg(text) ;
      }
    }

  private class InfoHandler implements StringCallback {
    public void handle(String text) {
      infoMsg(text) ;
      }
    }

  private class ErrorHandler implements StringCallback {
    public void handle(String text) {
      errorMsg(text) ;
      }
    }

  /**
   * Runs stopAndDisconnect when run.
   */
  static class DisconnectWorker extends Thread {
    private final MainFrame mainFrame ;
    DisconnectWorker(MainFrame mf) {
      mainFrame = mf ;
      }
    /**
     * stopAndDisconnect is private, yet reachable here because this class is nested in MainFrame.
     */
    public void run() {
      mainFrame.stopAndDisconnect();
      }
    }
  }
