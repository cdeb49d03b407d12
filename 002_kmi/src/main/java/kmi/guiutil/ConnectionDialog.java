/*
 * Dialog for editing modem, RS232, TCP and UDP connection settings kept in a Parameters object,
 * with paramPrefix in front of every name. The constructor stores the options and parameters, then
 * jbInit builds the tabs listed in TabOptions. It fills the fields through parametersToFields and
 * selects the tab named by ConnectionType. OK checks only the selected tab. If it passes, OK
 * writes every field back, records that tab's title as ConnectionType and disposes. Cancel and
 * window close dispose without writing. Callers then check wasCancelled and read getParameters.
 */
package kmi.guiutil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import kmi.tools.Language;
import kmi.tools.Parameters;

public class ConnectionDialog extends JDialog {

  /* Parameter Names */
  private static final String CONNECTIONTYPE = "ConnectionType";

  /**
   * Each key is read and written with paramPrefix in front. With prefix "A.", for example, the
   * modem port is stored under "A.MODEMPort".
   */
  private static final String MODEMPORT = "MODEMPort";
  private static final String MODEMBAUD = "MODEMBaud";
  private static final String MODEMCOMSETTINGS = "MODEMPortSettings";
  private static final String MODEMINITSTR = "MODEMInitStr";
  private static final String MODEMDIALSTR = "MODEMDialStr";
  private static final String MODEMPHNUM = "MODEMPhNum";

  private static final String RS232PORT = "RS232Port";
  private static final String RS232BAUD = "RS232Baud";
  private static final String RS232COMSETTINGS = "RS232PortSettings";

  private static final String TCPREMOTEHOST = "TCPRemoteHost";
  private static final String TCPREMOTEPORT = "TCPRemotePort";

  private static final String UDPREMOTEHOST = "UDPRemoteHost";
  private static final String UDPREMOTEPORT = "UDPRemotePort";


  /* Dialog components */
  private JPanel panel1 = new JPanel();
  private JTabbedPane jTabbedPane1 = new JTabbedPane();
  private BorderLayout borderLayout1 = new BorderLayout();
  private JPanel buttonPanel = new JPanel();
  private JPanel modemPanel = new JPanel();
  private JPanel rs232Panel = new JPanel();
  private JPanel tcpPanel = new JPanel();
  private JPanel udpPanel = new JPanel();
  private BoxLayout layout1 = new BoxLayout(modemPanel, BoxLayout.Y_AXIS);
  private BoxLayout layout2 = new BoxLayout(rs232Panel, BoxLayout.Y_AXIS);
  private BoxLayout layout3 = new BoxLayout(tcpPanel, BoxLayout.Y_AXIS);
  private BoxLayout layout4 = new BoxLayout(udpPanel, BoxLayout.Y_AXIS);

  /**
   * Same as comPortChoices plus "/dev/modem", which only the modem tab offers.
   */
  String[] modemPortChoices = {
    "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8",
    "COM9", "COM10", "COM11", "COM12", "COM13", "COM14", "COM15", "COM16",
    "/dev/ttyS0", "/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3", "/dev/ttyS4",
    "/dev/ttya", "/dev/ttyb", "/dev/modem"};

  String[] comPortChoices = {
    "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8",
    "COM9", "COM10", "COM11", "COM12", "COM13", "COM14", "COM15", "COM16",
    "/dev/ttyS0", "/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3", "/dev/ttyS4",
    "/dev/ttya", "/dev/ttyb"};

  String[] baudChoices = {
    "115200", "57600", "38400", "19200", "9600", "2400", "1200"};

  String[] comSettingsChoices = {
    "8N1H", "8N1S", "8N1N", "8E1H", "8E1S", "8E1N", "7E1H", "7E1S", "7E1N"};


  private LabeledChoiceField modemComPortField
      = new LabeledChoiceField(
      Language.translate("Com Port"), modemPortChoices, true, null);

  private LabeledChoiceField modemBaudField
      = new LabeledChoiceField(
      Language.translate("Baud Rate"), baudChoices, false, null);

  private LabeledChoiceField modemComSettingsField
      = new LabeledChoiceField(
      Language.translate("Port Settings"), comSettingsChoices, false, null);

  private LabeledTextField modemInitStrField
      = new LabeledTextField(
      Language.translate("Init String"), "", true, null);

  private LabeledTextField modemDialStrField
      = new LabeledTextField(
      Language.translate("Dial String"), "", true, null);

  private LabeledTextField modemPhNumField
      = new LabeledTextField(
      Language.translate("Phone Number"), "", true, null);

  private LabeledChoiceField rs232ComPortField
      = new LabeledChoiceField(
      Language.translate("Com Port"), comPortChoices, true, null);

  private LabeledChoiceField rs232BaudField
      = new LabeledChoiceField(
      Language.translate("Baud Rate"), baudChoices, false, null);

  private LabeledChoiceField rs232ComSettingsField
      = new LabeledChoiceField(
      Language.translate("Port Settings"), comSettingsChoices, false, null);

  private LabeledTextField tcpHostField = new LabeledTextField(Language.translate("Host"), "", true, null);
  private LabeledTextField tcpPortField = new LabeledTextField(Language.translate("Port"), "", true, null);

  private LabeledTextField udpHostField = new LabeledTextField(Language.translate("Host"), "", true, null);
  private LabeledTextField udpPortField = new LabeledTextField(Language.translate("Port"), "", true, null);

  private JButton okButton = new JButton(Language.translate("OK"));
  private JButton cancelButton = new JButton(Language.translate("Cancel"));

  /* Other stuff */
  private boolean closedByOkButton = false;
  private FlowLayout flowLayout1 = new FlowLayout();
  private Parameters params = null;
  private Parameters options = null; // program options
  private String paramPrefix = "";  // prepended to each parameter name.

  /* GUI Utilities */
  private void parametersToFields() {
    // Stored values are handed to the choice fields with addChoice. Baud falls back to the
    // DefaultBaud option when the parameter is absent.
    modemComPortField.addChoice(params.getValue(paramPrefix + MODEMPORT));
    String baud = params.getValue(paramPrefix + MODEMBAUD);
    if (baud == null) baud = options.getValue("DefaultBaud");
    modemBaudField.addChoice(baud);
    modemComSettingsField.addChoice(params.getValue(paramPrefix + MODEMCOMSETTINGS));
    String s = params.getValue(paramPrefix + MODEMINITSTR);
    // The init string falls back first to the DefaultModemInitStr option, then to "ATZ". The dial
    // string defaults to "ATDT".
    if (s == null) s = options.getValue("DefaultModemInitStr", "ATZ");
    modemInitStrField.setText(s);
    modemDialStrField.setText(params.getValue(paramPrefix + MODEMDIALSTR, "ATDT"));
    modemPhNumField.setText(params.getValue(paramPrefix + MODEMPHNUM));

    rs232ComPortField.addChoice(params.getValue(paramPrefix + RS232PORT));
    baud = params.getValue(paramPrefix + RS232BAUD);
    if (baud == null) baud = options.getValue("DefaultBaud");
    rs232BaudField.addChoice(baud);
    rs232ComSettingsField.addChoice(params.getValue(paramPrefix + RS232COMSETTINGS));

    tcpHostField.setText(params.getValue(paramPrefix + TCPREMOTEHOST));
    tcpPortField.setText(params.getValue(paramPrefix + TCPREMOTEPORT));

    udpHostField.setText(params.getValue(paramPrefix + UDPREMOTEHOST));
    udpPortField.setText(params.getValue(paramPrefix + UDPREMOTEPORT));
  }


  private void fieldsToParameters() {
    // Values from every tab are trimmed and written, not just the selected tab's. Edits made on
    // other tabs are saved too.
    params.setValue(paramPrefix + MODEMPORT, modemComPortField.getText().trim());
    params.setValue(paramPrefix + MODEMBAUD, modemBaudField.getText().trim());
    params.setValue(paramPrefix + MODEMCOMSETTINGS, modemComSettingsField.getText().trim());
    params.setValue(paramPrefix + MODEMINITSTR, modemInitStrField.getText().trim());
    params.setValue(paramPrefix + MODEMDIALSTR, modemDialStrField.getText().trim());
    params.setValue(paramPrefix + MODEMPHNUM, modemPhNumField.getText().trim());

    params.setValue(paramPrefix + RS232PORT, rs232ComPortField.getText().trim());
    params.setValue(paramPrefix + RS232BAUD, rs232BaudField.getText().trim());
    params.setValue(paramPrefix + RS232COMSETTINGS, rs232ComSettingsField.getText().trim());

    params.setValue(paramPrefix + TCPREMOTEHOST, tcpHostField.getText().trim());
    params.setValue(paramPrefix + TCPREMOTEPORT, tcpPortField.getText().trim());

    params.setValue(paramPrefix + UDPREMOTEHOST, udpHostField.getText().trim());
    params.setValue(paramPrefix + UDPREMOTEPORT, udpPortField.getText().trim());
  }


  // Constructors
  public ConnectionDialog(Frame frame, String title, boolean modal, Parameters p, String prefix, Parameters opts) {
    super(frame, title, modal);
    // A null opts becomes an empty Parameters so the getValue calls in jbInit and
    // parametersToFields have an object to use.
    if (opts == null) opts = new Parameters();
    options = opts;
    // This must run before jbInit, because jbInit reads params to fill the fields and pick the
    // tab.
    setParameters(p, prefix);
    try {
      jbInit();
      pack();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // Runs after pack so the dialog's size is known when it is centered. It also runs if building
    // the dialog threw and only printed the trace.
    GUI.centerComponent(this, frame);
  }

  public ConnectionDialog() {
    // Null frame, empty title, modal, a fresh Parameters, an empty prefix and empty options.
    this(null, "", true, null, null, null);
  }

  // Dialog Build
  private void jbInit() throws Exception {
    panel1.setLayout(borderLayout1);
    modemPanel.setLayout(layout1);
    rs232Panel.setLayout(layout2);
    tcpPanel.setLayout(layout3);
    udpPanel.setLayout(layout4);
    buttonPanel.setLayout(flowLayout1);

    okButton.addActionListener(new ConnectionDialog_okButton_actionAdapter(this));
    cancelButton.addActionListener(new ConnectionDialog_cancelButton_actionAdapter(this));
    addWindowListener(new ConnectionDialog_this_windowAdapter(this));
    getContentPane().add(panel1);


    panel1.add(jTabbedPane1, BorderLayout.CENTER);

    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    panel1.add(buttonPanel, BorderLayout.SOUTH);

    // Matching is by substring and tab order is fixed. "UDP,TCP" still shows TCP before UDP, and
    // any option text containing "TCP" adds the TCP tab.
    String s = options.getValue("TabOptions", "MODEM,RS232,TCP,UDP");
    if (s.indexOf("MODEM") != -1) jTabbedPane1.add("MODEM", modemPanel);
    if (s.indexOf("RS232") != -1) jTabbedPane1.add("RS232", rs232Panel);
    if (s.indexOf("TCP") != -1) jTabbedPane1.add("TCP", tcpPanel);
    if (s.indexOf("UDP") != -1) jTabbedPane1.add("UDP", udpPanel);

    modemPanel.add(modemComPortField);
    modemPanel.add(modemBaudField);
    modemPanel.add(modemComSettingsField);
    modemPanel.add(modemInitStrField);
    modemPanel.add(modemDialStrField);
    modemPanel.add(modemPhNumField);

    rs232Panel.add(rs232ComPortField);
    rs232Panel.add(rs232BaudField);
    rs232Panel.add(rs232ComSettingsField);

    tcpPanel.add(tcpHostField);
    tcpPanel.add(tcpPortField);

    udpPanel.add(udpHostField);
    udpPanel.add(udpPortField);

    // init fields from params
    parametersToFields();

    // select a tab based on value of param ConnectionType and prefix
    String connectionType = params.getValue(paramPrefix + CONNECTIONTYPE);
    // If ConnectionType names a tab that was left out, tabTitleToTabIndex gives -1 and no tab is
    // selected. OK then fails validation until the user picks a tab.
    if (connectionType != null)
      jTabbedPane1.setSelectedIndex(tabTitleToTabIndex(connectionType));

  }


  // Event Handlers
  void okButton_actionPerformed(ActionEvent e) {
    if (isValidFields() == true) {
      closedByOkButton = true;
      fieldsToParameters();
      // set connection type to this tab title
      String s = jTabbedPane1.getTitleAt(jTabbedPane1.getSelectedIndex());
      if (s != null) params.setValue(paramPrefix + CONNECTIONTYPE, s);
      dispose();
    } else {
      warning(Language.translate("Required fields missing or invalid."));
    }
  }

  /**
   * params is left untouched and closedByOkButton stays false, so wasCancelled returns true.
   */
  void cancelButton_actionPerformed(ActionEvent e) {
    dispose();
  }

  private void warning(String msg) {
    JOptionPane.showMessageDialog
        (this, msg, Language.translate("Warning"), JOptionPane.WARNING_MESSAGE);
  }


  /**
   * Only the fields of the selected tab are checked, by trimmed length. Port and baud need at
   * least 4 characters (e.g. "COM1", "1200"), the init string 2, the dial string 3 and the phone
   * number 1. Host and port on TCP or UDP only need to be non-empty, and the port is not checked
   * as a number. A tab title not listed here fails.
   */
  private boolean isValidFields() {
    if (params == null) return false;
    if (jTabbedPane1.getSelectedIndex() < 0) return false;
    String tabTitle = jTabbedPane1.getTitleAt(jTabbedPane1.getSelectedIndex());

    if (tabTitle.equalsIgnoreCase("MODEM")) {
      if (modemComPortField.getText().trim().length() < 4 ||
          modemBaudField.getText().trim().length() < 4 ||
          modemComSettingsField.getText().trim().length() < 4 ||
          modemInitStrField.getText().trim().length() < 2 ||
          modemDialStrField.getText().trim().length() < 3 ||
          modemPhNumField.getText().trim().length() < 1)
        return false;
      return true;
    }

    if (tabTitle.equalsIgnoreCase("RS232")) {
      if (rs232ComPortField.getText().trim().length() < 4 ||
          rs232BaudField.getText().trim().length() < 4 ||
          rs232ComSettingsField.getText().trim().length() < 4)
        return false;
      return true;
    }

    if (tabTitle.equalsIgnoreCase("TCP")) {
      if (tcpHostField.getText().trim().length() < 1 ||
          tcpPortField.getText().trim().length() < 1)
        return false;
      return true;
    }

    if (tabTitle.equalsIgnoreCase("UDP")) {
      if (udpHostField.getText().trim().length() < 1 ||
          udpPortField.getText().trim().length() < 1)
        return false;
      return true;
    }

    return false;
  }

  /**
   * Same as Cancel: nothing is written and wasCancelled stays true.
   */
  void this_windowClosing(WindowEvent e) {
    dispose();
  }


  /* Getters/Setters */
  public Parameters getParameters() {
    return params;
  }

  /**
   * Null arguments become a fresh Parameters and an empty prefix. The fields are filled only in
   * jbInit, so calling this after construction changes only where OK writes, not what the fields
   * show.
   */
  public void setParameters(Parameters p, String prefix) {
    if (p != null) {
      params = p;
    } else {
      params = new Parameters();
    }
    if (prefix != null) {
      paramPrefix = prefix;
    } else {
      paramPrefix = "";
    }
  }

  /* Find the tab index of a title, case insensitive. returns -1 if title not found. */
  private int tabTitleToTabIndex(String title) {
    int n = jTabbedPane1.getTabCount();
    for (int i = 0; i < n; i++) {
      if (jTabbedPane1.getTitleAt(i).equalsIgnoreCase(title)) return i;
    }
    return -1;
  }

  /**
   * True after Cancel, after a window close, or while OK has not yet passed validation.
   */
  public boolean wasCancelled() {
    return !closedByOkButton;
  }


}
