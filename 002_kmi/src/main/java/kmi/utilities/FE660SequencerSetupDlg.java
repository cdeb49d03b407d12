/*
 * A settings dialog for the FE660 sequencer that edits values kept in the INI file
 * "FE660SequencerConfig.ini", with static fields acting as a cache that every dialog instance and
 * the static getters share. readParams loads the cache lazily whenever _updateNeeded is set, and
 * writeParams saves the cache and sets that flag so the next getter or dialog reloads from disk.
 * The constructor forces a reload, then jbInit copies the cache into the widgets. OK copies the
 * widgets back into the cache and saves it, while Cancel undoes the two combo indices that their
 * listeners write into the cache immediately.
 */
package kmi.utilities;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.LabeledTextField;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

public class FE660SequencerSetupDlg extends JDialog {
  Border titledBorder1;
  Border titledBorder2;
  Border filesWindowBorder;
  Border logWindowBorder;
  Border interfaceWindowBorder;
  Border seqDirWindowBorder;
  Border dataDirWindowBorder;
  Border cfgDirWindowBorder;
  Border lineoutWindowBorder;
  JPanel parametersPane = new JPanel();
  JPanel innerPane = new JPanel();
  JPanel filesWindowPane = new JPanel();
  JPanel logWindowPane = new JPanel();
  JPanel interfaceWindowPane = new JPanel();
  JPanel seqDirWindowPane = new JPanel();
  JPanel dataDirWindowPane = new JPanel();
  JPanel cfgDirWindowPane = new JPanel();
  JPanel lineoutWindowPane = new JPanel();
  JPanel mainPane = new JPanel();
  BorderLayout borderLayout3 = new BorderLayout();
  JPanel okCancelPane = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  GridLayout gridLayout1 = new GridLayout();
  GridLayout gridLayout2 = new GridLayout();
  GridLayout gridLayout3 = new GridLayout();
  JButton cancelButton = new JButton();
  JButton okButton = new JButton();
  FlowLayout flowLayout1 = new FlowLayout();
  VerticalFlowLayout vflowLayout1 = new VerticalFlowLayout();
  JTextField logWindow = new JTextField();
  JComboBox<String> interfaceWindow = new JComboBox<String>();
  JComboBox<String> lineoutWindow = new JComboBox<String>();
  JTextField seqDirWindow = new JTextField();
  JTextField dataDirWindow = new JTextField();
  JTextField cfgDirWindow = new JTextField();
  JButton logBrowse = new JButton();
  JButton seqDirBrowse = new JButton();
  JButton dataDirBrowse = new JButton();
  JButton cfgDirBrowse = new JButton();
  BorderLayout borderLayout4 = new BorderLayout();
  BorderLayout borderLayout1 = new BorderLayout();
  /**
   * These three fields are static so that the static readParams can set their enabled state before
   * any dialog exists. Every dialog instance adds these same components to its own interface
   * panel.
   */
  static LabeledTextField ipaddrWindow = new LabeledTextField("IP Address", "", true, null);
  static LabeledTextField ipportWindow = new LabeledTextField("IP Port", "", true, null);
  static LabeledTextField comportWindow = new LabeledTextField("COM Port", "", true, null);

  /**
   * Cache of the config values. The ints are combo indices: for the interface, 0 is TCP/IP and 1
   * is Serial; for line output, 0 is No and 1 is Yes. The port is kept as text because it mirrors
   * a text field.
   */
  static String _logWindow = "";
  static int _interfaceWindow = 0;
  static int _lineoutWindow = 0;
  static String _ipaddrWindow = "";
  static String _ipportWindow = "";
  static String _comportWindow = "";
  static String _seqDirWindow = "";
  static String _dataDirWindow = "";
  static String _cfgDirWindow = "";
  static String _seqFile = "";
  /**
   * True means the cache is stale, so the next readParams reloads from the file. It starts true,
   * so the first access of any kind loads the file.
   */
  static boolean _updateNeeded = true;
  /**
   * The owning frame; the OK handler posts a status line to it.
   */
  FE660SequencerFrame _parent = null;
  // Combo box values as loaded when this dialog opened, restored on Cancel
  int _origInterfaceWindow = 0;
  int _origLineoutWindow = 0;

  //Construct the dialog
  public FE660SequencerSetupDlg(FE660SequencerFrame frame) {
    super(frame);
    // Set the calling frame as the parent
    _parent = frame;
    // force the parameters to be re-read from the config file, keeping a sequence file that was
    // set in memory after the last load
    String seqFile = _seqFile;
    // Suppose setSeqFile stored "a.seq" after the last load without saving it. The flag is then
    // false, so keepSeqFile is true, and "a.seq" survives the forced reload. When the flag was
    // already true, the value read from the file wins.
    boolean keepSeqFile = !_updateNeeded;
    _updateNeeded = true;
    readParams();
    if (keepSeqFile) { _seqFile = seqFile; }
    // This snapshot is taken after the reload, because the combo listeners overwrite the cached
    // indices as soon as the user changes a selection, and Cancel needs the pre-edit values.
    _origInterfaceWindow = _interfaceWindow;
    _origLineoutWindow = _lineoutWindow;

    // If building the components fails, the trace is printed and the dialog is still packed with
    // whatever was already added.
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    //Pack the frame contents into the window
    pack();
  }
  //Component initialization
  private void jbInit() throws Exception {
    // Builds the layout and fills it from the cache. parametersPane stacks the files panel above
    // the interface panel, and mainPane at the south holds the OK/Cancel column at its east side.
    getContentPane().setBackground(SystemColor.control);
    // create the title bar
    this.setTitle("FE660Sequencer Setup");
    filesWindowBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1), "Files and Folders", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", 0, 12), Color.black);
    logWindowBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1), "Log File", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", 0, 12), Color.black);
    interfaceWindowBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1), "Interface selection", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", 0, 12), Color.black);
    seqDirWindowBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1), "Sequence Files Directory", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", 0, 12), Color.black);
    dataDirWindowBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1), "Data Storage Directory", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", 0, 12), Color.black);
    cfgDirWindowBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1), "Config Files Directory (for stored output)", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", 0, 12), Color.black);
    lineoutWindowBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1), "Lines to GUI", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", 0, 12), Color.black);
    mainPane.setLayout(borderLayout2);
    innerPane.setMinimumSize(new Dimension(119, 91));
    innerPane.setLayout(borderLayout1);
    parametersPane.setLayout(gridLayout2);
    okCancelPane.setLayout(gridLayout1);
    gridLayout1.setColumns(1);
    gridLayout1.setRows(2);
    gridLayout1.setVgap(5);
    gridLayout2.setColumns(1);
    gridLayout2.setRows(2);
    gridLayout2.setVgap(1);
    gridLayout3.setColumns(2);
    gridLayout3.setRows(2);
    gridLayout3.setVgap(1);
    cancelButton.addActionListener(new FE660SequencerSetupDlg_cancelButton_actionAdapter(this));
    cancelButton.setToolTipText("Exit and discard changes");
    cancelButton.setText("Cancel");
    okButton.addActionListener(new FE660SequencerSetupDlg_okButton_actionAdapter(this));
    okButton.setText("OK");
    okButton.setToolTipText("Save the modified parameters");
    filesWindowPane.setLayout(vflowLayout1);
    filesWindowPane.setBorder(filesWindowBorder);
    logWindowPane.setLayout(flowLayout1);
    logWindowPane.setBorder(logWindowBorder);
    logBrowse.addActionListener(new FE660SequencerSetupDlg_lbrowseButton_actionAdapter(this));
    logBrowse.setText("Browse");
    logBrowse.setToolTipText("Log File");
    interfaceWindowPane.setLayout(vflowLayout1);
    interfaceWindowPane.setBorder(interfaceWindowBorder);
    // The items are filled before the listener is attached, so building the list cannot trigger
    // interface_actionPerformed and overwrite the cached index.
    interfaceWindow.removeAllItems();
    interfaceWindow.addItem("TCP/IP");
    interfaceWindow.addItem("Serial");
    interfaceWindow.setSelectedIndex(0);
    interfaceWindow.addActionListener(new FE660SequencerSetupDlg_interface_actionAdapter(this));
    interfaceWindow.setToolTipText("Select an interface to connect to FE660");
    lineoutWindowPane.setLayout(flowLayout1);
    lineoutWindowPane.setBorder(lineoutWindowBorder);
    lineoutWindow.removeAllItems();
    lineoutWindow.addItem("No");
    lineoutWindow.addItem("Yes");
    lineoutWindow.setSelectedIndex(0);
    // The listener is attached after the items, for the same reason as for the interface combo.
    lineoutWindow.addActionListener(new FE660SequencerSetupDlg_lineout_actionAdapter(this));
    lineoutWindow.setToolTipText("Select whether lines sent to the GUI as executed. Useful for debugging the script, but slows down execution");
    seqDirWindowPane.setLayout(flowLayout1);
    seqDirWindowPane.setBorder(seqDirWindowBorder);
    seqDirBrowse.addActionListener(new FE660SequencerSetupDlg_bbrowseButton_actionAdapter(this));
    seqDirBrowse.setText("Browse");
    seqDirBrowse.setToolTipText("Sequence Files directory");
    dataDirWindowPane.setLayout(flowLayout1);
    dataDirWindowPane.setBorder(dataDirWindowBorder);
    dataDirBrowse.addActionListener(new FE660SequencerSetupDlg_dbrowseButton_actionAdapter(this));
    dataDirBrowse.setText("Browse");
    dataDirBrowse.setToolTipText("Data storage directory");
    cfgDirWindowPane.setLayout(flowLayout1);
    cfgDirWindowPane.setBorder(cfgDirWindowBorder);
    cfgDirBrowse.addActionListener(new FE660SequencerSetupDlg_cbrowseButton_actionAdapter(this));
    cfgDirBrowse.setText("Browse");
    cfgDirBrowse.setToolTipText("Config Files directory");
    // flowLayout1 is shared by the log, line-output and three directory panes, so this left
    // alignment applies to all of them.
    flowLayout1.setAlignment(FlowLayout.LEFT);
    vflowLayout1.setAlignment(0);
    getContentPane().setLayout(borderLayout4);
    getContentPane().add(innerPane, BorderLayout.CENTER);
    innerPane.add(parametersPane, BorderLayout.NORTH);
    // The order of the adds sets the top-to-bottom order: sequence, data, config, then log.
    filesWindowPane.add(seqDirWindowPane, null);
    filesWindowPane.add(dataDirWindowPane, null);
    filesWindowPane.add(cfgDirWindowPane, null);
    filesWindowPane.add(logWindowPane, null);
    parametersPane.add(filesWindowPane, null);
    parametersPane.add(interfaceWindowPane, null);
    logWindowPane.add(logWindow, null);
    logWindowPane.add(logBrowse, null);
    lineoutWindowPane.add(lineoutWindow, null);
    interfaceWindowPane.add(interfaceWindow, null);
    interfaceWindowPane.add(ipaddrWindow, null);
    interfaceWindowPane.add(ipportWindow, null);
    interfaceWindowPane.add(comportWindow, null);
    // The line-output selector sits inside the interface panel, below the address and port fields.
    interfaceWindowPane.add(lineoutWindowPane, null);
    seqDirWindowPane.add(seqDirWindow, null);
    seqDirWindowPane.add(seqDirBrowse, null);
    dataDirWindowPane.add(dataDirWindow, null);
    dataDirWindowPane.add(dataDirBrowse, null);
    cfgDirWindowPane.add(cfgDirWindow, null);
    cfgDirWindowPane.add(cfgDirBrowse, null);
    innerPane.add(mainPane, BorderLayout.SOUTH);
    mainPane.add(okCancelPane, BorderLayout.EAST);
    // okCancelPane has two rows and one column, so Cancel is placed above OK.
    okCancelPane.add(cancelButton, null);
    okCancelPane.add(okButton, null);
    //
    // Add data display from static variables
    //
    logWindow.setText(_logWindow);
    logWindow.setColumns(60);
    interfaceWindow.setSelectedIndex(_interfaceWindow);
    ipaddrWindow.setText(_ipaddrWindow);
    ipaddrWindow.getTextField().setColumns(16);
    ipportWindow.setText(_ipportWindow);
    ipportWindow.getTextField().setColumns(16);
    comportWindow.setText(_comportWindow);
    comportWindow.getTextField().setColumns(16);
    lineoutWindow.setSelectedIndex(_lineoutWindow);
    seqDirWindow.setText(_seqDirWindow);
    seqDirWindow.setColumns(60);
    dataDirWindow.setText(_dataDirWindow);
    dataDirWindow.setColumns(60);
    cfgDirWindow.setText(_cfgDirWindow);
    cfgDirWindow.setColumns(60);

    // The fields are static and may have been toggled by an earlier dialog, so their enabled state
    // is applied again to match the loaded index.
    setInterfaceModes(_interfaceWindow);
  }

  /**
   * Loads the cache only when the flag is set, clearing the flag first. A failed read is
   * swallowed, and the lookups below still run against whatever the ConfigFile holds. Calling it
   * again without an intervening writeParams does nothing.
   */
  public static void readParams() {
    if (_updateNeeded) {
      _updateNeeded = false;
      ConfigFile config_file = new ConfigFile("FE660SequencerConfig.ini");
      try {
        config_file.read();
      }
      catch (IOException e) {}
      _logWindow = config_file.getValue("LogLink", ".\\FE660Log.txt");
      _interfaceWindow = config_file.getInt("Interface", 0);
      _ipaddrWindow = config_file.getValue("IPAddrLink", "127.0.0.1");
      _ipportWindow = config_file.getValue("IPPortLink", "9980");
      _comportWindow = config_file.getValue("COMPortLink", "COM1");
      _lineoutWindow = config_file.getInt("LineOut", 0);
      _seqDirWindow = config_file.getValue("SEQLink", "\\fe660\\seq\\");
      _dataDirWindow = config_file.getValue("DataLink", "\\fe660\\data\\");
      _cfgDirWindow = config_file.getValue("CFGLink", "\\fe660\\cfg\\");
      _seqFile = config_file.getValue("SEQFile", "");
      // This works with no dialog open, because the three address fields are static.
      setInterfaceModes(_interfaceWindow);
    }
  }
  //
  // Data access functions
  //
  public static String logWindow() {
    // Every getter calls readParams first, so the first call after a writeParams sees the file
    // contents.
    readParams();
    return _logWindow;
  }
  public static int interfaceWindow() {
    readParams();
    return _interfaceWindow;
  }
  public static int lineoutWindow() {
    readParams();
    return _lineoutWindow;
  }
  public static String ipaddrWindow() {
    readParams();
    return _ipaddrWindow;
  }
  public static int ipportWindow() {
    readParams();
    // The port is cached as text and converted with Misc.atoi on each call.
    return Misc.atoi(_ipportWindow);
  }
  public static String comportWindow() {
    readParams();
    return _comportWindow;
  }
  public static String seqDirWindow() {
    readParams();
    return _seqDirWindow;
  }
  public static String dataDirWindow() {
    readParams();
    return _dataDirWindow;
  }
  public static String cfgDirWindow() {
    readParams();
    return _cfgDirWindow;
  }
  public static void setSeqFile(String str)
  {
    // readParams runs before the assignment, so a pending reload cannot later replace the new
    // value. The value lives only in memory until writeParams saves it.
    readParams();
    _seqFile = str;
  }
  public static String getSeqFile()
  {
    readParams();
    return _seqFile;
  }
  /**
   * Posts the status message, copies every widget into the cache, saves, then closes. writeParams
   * also saves the current _seqFile, which this dialog does not edit.
   */
  void okButton_actionPerformed(ActionEvent e) {
    //
    // Save data to static variables
    //
    _parent.addToGUI("Configuration updated");
    _logWindow = logWindow.getText();
    _interfaceWindow = interfaceWindow.getSelectedIndex();
    _ipaddrWindow = ipaddrWindow.getText();
    _ipportWindow = ipportWindow.getText();
    _comportWindow = comportWindow.getText();
    _lineoutWindow = lineoutWindow.getSelectedIndex();
    _seqDirWindow = seqDirWindow.getText();
    _dataDirWindow = dataDirWindow.getText();
    _cfgDirWindow = cfgDirWindow.getText();
    writeParams();
    dispose();
  }

  /**
   * Loads the existing file, sets the ten keys from the cache, and writes it. Any IOException from
   * the read or the write is swallowed.
   */
  public static void writeParams() {
    ConfigFile config_file = new ConfigFile("FE660SequencerConfig.ini");
    try {
      config_file.read();
    }
    catch (IOException e) {}
    try {
      config_file.setValue("LogLink", ""+_logWindow);
      config_file.setValue("Interface", ""+_interfaceWindow);
      config_file.setValue("IPAddrLink", ""+_ipaddrWindow);
      config_file.setValue("IPPortLink", ""+_ipportWindow);
      config_file.setValue("COMPortLink", ""+_comportWindow);
      config_file.setValue("LineOut", ""+_lineoutWindow);
      config_file.setValue("SEQLink", ""+_seqDirWindow);
      config_file.setValue("DataLink", ""+_dataDirWindow);
      config_file.setValue("CFGLink", ""+_cfgDirWindow);
      config_file.setValue("SEQFile", _seqFile);
      config_file.write();
      // This runs only after write() returns, so the next getter reloads what was saved. If the
      // write fails, the flag stays unchanged and the cache keeps the unsaved values.
      _updateNeeded = true;
    }
    catch (IOException e) {}
  }

  void lbrowseButton_actionPerformed(ActionEvent e) {
    // The chooser starts in the working directory and is filtered to .txt files.
    JFileChooser jfc = new JFileChooser(".");
    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    jfc.setDialogTitle("Select the Log file");
    jfc.setFileFilter(new ExtFileFilter(".txt"));
    if (jfc.showOpenDialog(FE660SequencerSetupDlg.this) == JFileChooser.APPROVE_OPTION) {
      String str = jfc.getSelectedFile().getPath();
      // The comparison is lowercased, so "run" becomes "run.txt" while "RUN.TXT" is kept
      // unchanged.
      if (!str.toLowerCase().endsWith(".txt")) { str += ".txt"; }
      logWindow.setText(str);
    }
  }
  void bbrowseButton_actionPerformed(ActionEvent e) {
    JFileChooser jfc = new JFileChooser(".");
    jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    jfc.setDialogTitle("Select the sequence directory");
    if (jfc.showOpenDialog(FE660SequencerSetupDlg.this) == JFileChooser.APPROVE_OPTION) {
      // A backslash is appended so the stored path ends with a separator, like the defaults:
      // choosing "D:\seqs" stores "D:\seqs\".
      String str = jfc.getSelectedFile().getPath() + "\\";
      seqDirWindow.setText(str);
    }
  }
  void dbrowseButton_actionPerformed(ActionEvent e) {
    JFileChooser jfc = new JFileChooser(".");
    jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    jfc.setDialogTitle("Select the data directory");
    if (jfc.showOpenDialog(FE660SequencerSetupDlg.this) == JFileChooser.APPROVE_OPTION) {
      // The trailing backslash is appended the same way as for the sequence directory.
      String str = jfc.getSelectedFile().getPath() + "\\";
      dataDirWindow.setText(str);
    }
  }
  void cbrowseButton_actionPerformed(ActionEvent e) {
    JFileChooser jfc = new JFileChooser(".");
    jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    jfc.setDialogTitle("Select the config directory");
    if (jfc.showOpenDialog(FE660SequencerSetupDlg.this) == JFileChooser.APPROVE_OPTION) {
      // The trailing backslash is appended the same way as for the sequence directory.
      String str = jfc.getSelectedFile().getPath() + "\\";
      cfgDirWindow.setText(str);
    }
  }

  void interface_actionPerformed(ActionEvent e) {
    // The cache is updated at once rather than on OK, so the enabled fields follow the selection.
    // Cancel restores the index from the constructor's snapshot.
    _interfaceWindow = interfaceWindow.getSelectedIndex();
    setInterfaceModes(_interfaceWindow);
  }
  static void setInterfaceModes(int i) {
    // Index 0 enables the IP address and port fields. Any other index enables only the COM port
    // field.
    if (i == 0) { // enable TCP/IP
      ipaddrWindow.getTextField().setEnabled(true);
      ipportWindow.getTextField().setEnabled(true);
      comportWindow.getTextField().setEnabled(false);
    }
    else {
      ipaddrWindow.getTextField().setEnabled(false);
      ipportWindow.getTextField().setEnabled(false);
      comportWindow.getTextField().setEnabled(true);
    }
  }
  void lineout_actionPerformed(ActionEvent e) {
    // Written straight to the cache like the interface index. Cancel restores it from the
    // snapshot.
    _lineoutWindow = lineoutWindow.getSelectedIndex();
  }
  void cancelButton_actionPerformed(ActionEvent e) {
    // Only the two combo indices need undoing, because the text fields reach the cache only
    // through OK. The enabled state is reset to match the restored index.
    _interfaceWindow = _origInterfaceWindow;
    _lineoutWindow = _origLineoutWindow;
    setInterfaceModes(_interfaceWindow);
    dispose();
  }

/**
 * Forwards the Cancel button's action events to the dialog's package-private handler.
 */
class FE660SequencerSetupDlg_cancelButton_actionAdapter implements java.awt.event.ActionListener {
  FE660SequencerSetupDlg adaptee;

  FE660SequencerSetupDlg_cancelButton_actionAdapter(FE660SequencerSetupDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.cancelButton_actionPerformed(e);
  }
}

/**
 * Forwards the OK button's action events to the dialog's handler.
 */
class FE660SequencerSetupDlg_okButton_actionAdapter implements java.awt.event.ActionListener {
  FE660SequencerSetupDlg adaptee;

  FE660SequencerSetupDlg_okButton_actionAdapter(FE660SequencerSetupDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.okButton_actionPerformed(e);
  }
}


/**
 * Forwards selection events from the line-output combo to the dialog.
 */
class FE660SequencerSetupDlg_lineout_actionAdapter implements java.awt.event.ActionListener {
  FE660SequencerSetupDlg adaptee;

  FE660SequencerSetupDlg_lineout_actionAdapter(FE660SequencerSetupDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.lineout_actionPerformed(e);
  }
}

/**
 * Forwards selection events from the interface combo to the dialog.
 */
class FE660SequencerSetupDlg_interface_actionAdapter implements java.awt.event.ActionListener {
  FE660SequencerSetupDlg adaptee;

  FE660SequencerSetupDlg_interface_actionAdapter(FE660SequencerSetupDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.interface_actionPerformed(e);
  }
}


/**
 * Forwards clicks on the config-directory Browse button to the dialog.
 */
class FE660SequencerSetupDlg_cbrowseButton_actionAdapter implements java.awt.event.ActionListener {
  FE660SequencerSetupDlg adaptee;

  FE660SequencerSetupDlg_cbrowseButton_actionAdapter(FE660SequencerSetupDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.cbrowseButton_actionPerformed(e);
  }
}

/**
 * Forwards clicks on the data-directory Browse button to the dialog.
 */
class FE660SequencerSetupDlg_dbrowseButton_actionAdapter implements java.awt.event.ActionListener {
  FE660SequencerSetupDlg adaptee;

  FE660SequencerSetupDlg_dbrowseButton_actionAdapter(FE660SequencerSetupDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.dbrowseButton_actionPerformed(e);
  }
}

/**
 * Forwards clicks on the sequence-directory Browse button to the dialog.
 */
class FE660SequencerSetupDlg_bbrowseButton_actionAdapter implements java.awt.event.ActionListener {
  FE660SequencerSetupDlg adaptee;

  FE660SequencerSetupDlg_bbrowseButton_actionAdapter(FE660SequencerSetupDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.bbrowseButton_actionPerformed(e);
  }

}

/**
 * Forwards clicks on the log-file Browse button to the dialog.
 */
class FE660SequencerSetupDlg_lbrowseButton_actionAdapter implements java.awt.event.ActionListener {
  FE660SequencerSetupDlg adaptee;

  FE660SequencerSetupDlg_lbrowseButton_actionAdapter(FE660SequencerSetupDlg adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.lbrowseButton_actionPerformed(e);
  }
}

}
