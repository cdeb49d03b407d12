/*
 * A dialog for editing the owner's logging settings: whether logging is on, the maximum file size
 * in kb, the entry interval in minutes, the number of system log pane rows and the log directory.
 * jbInit fills each field from the owner's current value when the form is laid out. OK copies the
 * fields back, one at a time, into both the owner and OASISGUI.cfg(), then has the owner reopen
 * its log files. Cancel and the window close button only dispose the dialog. Browse only rewrites
 * the directory text field, so nothing takes effect until OK.
 */
package kmi.smarts.guilib;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.LabeledTextField;
import kmi.tools.Language;
import kmi.tools.Misc;

public class OASISLogConfigDlg extends JDialog {
  JPanel       panel1;
  JPanel       panel2;
  JPanel       insetsPanel1;
  JPanel       insetsPanel2;
  JPanel       insetsPanel3;
  JPanel       insetsPanel4;
  JButton      closeButton;
  JButton      cancelButton;
  /**
   * These four fields stay null until jbInit builds them, so they must not be used before the
   * constructor has run it.
   */
  LabeledChoiceField logsEnabled = null;
  LabeledTextField logSizeInK = null;
  LabeledTextField logInterval = null;
  LabeledTextField logRows = null;
  JButton      browseLogDirectory = new JButton();
  JTextField   logDirectory = null;
  Border       logDirBorder;
  Border       titleBorder;
  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  FlowLayout   flowLayout1 = new FlowLayout();
  GridLayout   gridLayout1 = new GridLayout();
  GridLayout   gridLayout2 = new GridLayout();
  /**
   * Holds the same object as owner, typed as a Frame so that setVisible can centre the dialog over
   * it.
   */
  Frame        _parent = null;
  private final OASISGUI owner;

  // **********************************************************************
  // Standard form code
  // **********************************************************************

  public OASISLogConfigDlg(OASISGUI owner) {
    super(owner);
    this.owner = owner;
    panel1 = new JPanel();
    panel2 = new JPanel();
    insetsPanel1 = new JPanel();
    insetsPanel2 = new JPanel();
    insetsPanel3 = new JPanel();
    insetsPanel4 = new JPanel();
    closeButton = new JButton();
    cancelButton = new JButton();
    _parent = owner;
    // Window events must be enabled for processWindowEvent to receive WINDOW_CLOSING, because no
    // WindowListener is registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      // Any exception during layout is only printed. pack still runs, so the dialog can appear
      // with part of its form missing.
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    // pack sizes the dialog to its preferred size, and setResizable(false) in jbInit keeps it at
    // that size.
    pack();
  }

  public void setVisible(boolean b) {
    // The dialog is centred over the parent on every call, so each time it is reopened it is
    // placed again.
    GUI.centerComponent(this, _parent);
    super.setVisible(b);
  }

  /**
   * jbInit : layout the log file configuration form
   *
   * @exception Exception if box layout fails
   */
  private void jbInit() throws Exception {
    setTitle(Language.translate("Log File Setup"));
    setResizable(false);

    // The combo index stands for the stored flag: index 0 is "No" and index 1 is "Yes", so a
    // stored value of 1 preselects "Yes".
    String [] enableChoices = new String[2];
    enableChoices[0] = "No";
    enableChoices[1] = "Yes";
    logsEnabled = new LabeledChoiceField(Language.translate("Enabled"),
        enableChoices, false, null);
    logsEnabled.setToolTipText(Language.translate("Logging enabled"));
    // The stored flag is used as the combo index, so it must be 0 or 1.
    logsEnabled.getComboBox().setSelectedIndex(owner.logsEnabled());

    // Concatenating with "" turns the owner's int into the initial field text. A current size of
    // 1024 appears as "1024".
    logSizeInK =
        new LabeledTextField(Language.translate("Max Log Size (kb)"),
        "" + owner.logSizeInK(), true, null);
    logSizeInK.setToolTipText(Language.translate("Maximum size of the log files (each) in kb"));

    logInterval =
        new LabeledTextField(Language.translate("Log Entry Interval (minutes)"),
        "" + owner.logInterval(), true, null);
    logInterval.setToolTipText(Language.translate("Time interval (in minutes) between log entries"));

    logRows =
        new LabeledTextField(Language.translate("System Log Rows"),
        "" + owner.logRows(), true, null);
    logRows.setToolTipText(Language.translate("Rows of the system log pane"));

    // The field starts with the owner's current directory and is 30 columns wide.
    logDirectory = new JTextField(owner.logDirectory(), 30);
    logDirectory.setToolTipText(Language.translate("Log File Directory (none is current directory)"));

    browseLogDirectory.addActionListener(new OASISLogConfigDlg_browse_actionAdapter(this));
    browseLogDirectory.setText(Language.translate("Browse"));

    titleBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(
        Color.black), Language.translate("Log File Properties"), TitledBorder.LEFT,
        TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12),
        Color.black);
    logDirBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(
        Color.black), Language.translate("Log Directory"), TitledBorder.LEFT,
        TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12),
        Color.black);
    panel1.setLayout(borderLayout1);
    insetsPanel1.setLayout(flowLayout1);
    // gridLayout1 has two rows, stacking the properties box above the directory box. gridLayout2
    // has four rows, one for each labeled field in the order they are added below.
    gridLayout1.setRows(2);
    gridLayout1.setColumns(1);
    gridLayout2.setRows(4);
    gridLayout2.setColumns(1);
    insetsPanel2.setLayout(gridLayout1);
    insetsPanel2.setBorder(new EmptyBorder(10, 10, 10, 10));
    insetsPanel3.setLayout(gridLayout2);
    insetsPanel4.setBorder(logDirBorder);

    // Action Buttons
    closeButton.addActionListener(new OASISLogConfigDlg_close_actionAdapter(this));
    closeButton.setText(Language.translate("OK"));
    cancelButton.addActionListener(new OASISLogConfigDlg_cancel_actionAdapter(this));
    cancelButton.setText(Language.translate("Cancel"));
    // Structure: panel1 uses a BorderLayout, with the form (panel2, then insetsPanel2) at NORTH
    // and the OK and Cancel row at SOUTH.
    getContentPane().add(panel1, null);
    insetsPanel2.add(insetsPanel3);
    insetsPanel2.add(insetsPanel4);
    insetsPanel3.setBorder(titleBorder);
    insetsPanel3.add(logsEnabled);
    insetsPanel3.add(logSizeInK);
    insetsPanel3.add(logInterval);
    insetsPanel3.add(logRows);
    insetsPanel4.add(logDirectory);
    insetsPanel4.add(browseLogDirectory);
    panel2.add(insetsPanel2, BorderLayout.CENTER);
    insetsPanel1.add(closeButton, null);
    insetsPanel1.add(cancelButton, null);
    panel1.add(insetsPanel1, BorderLayout.SOUTH);
    panel1.add(panel2, BorderLayout.NORTH);
  }

  /**
   * browse_actionPerformed : event handler (Log directory browse button)
   */
  void browse_actionPerformed(ActionEvent e) {
    // The chooser starts in the working directory.
    JFileChooser fileChooser = new JFileChooser(".");
    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fileChooser.setDialogTitle(Language.translate("Select a log file directory"));
    // If the chooser is cancelled or closed, the directory field keeps its previous text.
    if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION){
      return;
    }

    // The full path of the chosen directory is written into the field. It is applied only when OK
    // is pressed.
    String logDirectoryFile =
        (fileChooser.getSelectedFile()).getPath();
    logDirectory.setText(logDirectoryFile);
  }

  /**
   * close_actionPerformed : event handler (OK)
   */
  void close_actionPerformed(ActionEvent e) {
    // note that these must be done one at a time in order to enable checking

    owner.setLogsEnabled(logsEnabled.getComboBox().getSelectedIndex());
    // Each value goes to the owner and the configuration before the next is checked. A rejected
    // size or interval therefore leaves earlier values applied, the dialog open and the log
    // files not yet reopened.
    OASISGUI.cfg().setValue("LogsEnabled", "" + owner.logsEnabled());

    // Only a positive result from Misc.atoi is accepted. For example, "0" or "-5" shows an error
    // and leaves the dialog open for correction.
    int logSizeIn = Misc.atoi(logSizeInK.getText());
    // Zero or negative values are rejected.
    if (logSizeIn <= 0) {
      GUI.error(Language.translate("Invalid maximum log size!"));
      return;
    }
    owner.setLogSizeInK(logSizeIn);
    // The configuration stores the value read back from the owner, so it records what the owner
    // holds after the setter, as decimal text.
    OASISGUI.cfg().setValue("LogSizeInK", "" + owner.logSizeInK());

    int logIntervalIn = Misc.atoi(logInterval.getText());
    if (logIntervalIn <= 0) {
      GUI.error(Language.translate("Invalid log interval!"));
      return;
    }
    owner.setLogInterval(logIntervalIn);
    OASISGUI.cfg().setValue("LogInterval", "" + owner.logInterval());

    // A rejected row count returns here with the enabled flag, size and interval already applied
    // and saved.
    int logRowsIn = Misc.atoi(logRows.getText());
    if (logRowsIn <= 0) {
      GUI.error(Language.translate("Invalid number of log rows!"));
      return;
    }
    owner.setLogRows(logRowsIn);
    OASISGUI.cfg().setValue("LogRows", "" + owner.logRows());

    // Note that this isn't checked.
    owner.setLogDirectory(logDirectory.getText());
    // The directory text is stored exactly as typed. Empty text is stored too, and the tooltip
    // says that empty means the current directory.
    OASISGUI.cfg().setValue("LogDirectory", owner.logDirectory());

    // Reopens the files with all new settings together, only after every check has passed.
    owner.setUpLogfiles();
    // This message is written only after the log files have been set up with the new values.
    owner.systemLog("Log file configuration updated");

    // The dialog closes only when every value has passed its check.
    dispose();
  }

  /**
   * cancel_actionPerformed
   */
  void cancel_actionPerformed(ActionEvent e) {
    // Cancel changes nothing itself, but values already applied by an earlier OK that failed a
    // later check stay in effect.
    dispose();
  }

  /**
   * processWindowEvent : catch window close event
   */
  protected void processWindowEvent(WindowEvent e) {
    // The superclass runs first so window listeners still get the event. A close request then
    // disposes the dialog, just as Cancel does.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      dispose();
    }
  }

  /**
   * This adapter and the two below only forward button events to the matching package-private
   * handler of the dialog.
   */
  class OASISLogConfigDlg_browse_actionAdapter implements java.awt.event.ActionListener {
    OASISLogConfigDlg adaptee;

    OASISLogConfigDlg_browse_actionAdapter(OASISLogConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.browse_actionPerformed(e);
    }
  }

  class OASISLogConfigDlg_close_actionAdapter implements java.awt.event.ActionListener {
    OASISLogConfigDlg adaptee;

    OASISLogConfigDlg_close_actionAdapter(OASISLogConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.close_actionPerformed(e);
    }
  }

  class OASISLogConfigDlg_cancel_actionAdapter implements java.awt.event.ActionListener {
    OASISLogConfigDlg adaptee;

    OASISLogConfigDlg_cancel_actionAdapter(OASISLogConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.cancel_actionPerformed(e);
    }
  }
}
