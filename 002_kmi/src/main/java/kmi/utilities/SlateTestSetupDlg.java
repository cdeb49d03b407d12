/*
 * Edits the test settings, which live in static fields shared by the whole process and saved in
 * slatetest.ini in the user's home directory. The constructor runs readParams before jbInit, so
 * the widgets start from the saved values. OK copies the widget contents back into the statics and
 * calls writeParams. The static setters for the path and the script save every setting at once.
 * The browse, select and edit handlers each act on a separate file, and the adapter classes at the
 * end pass button events on to the handler methods.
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
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.border.Border;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.LabeledTextField;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

/**
 * Dialog for the test settings. Values live in static fields so other code can read them through
 * the static getters without opening the dialog, and they persist in slatetest.ini in the user's
 * home directory.
 */
public class SlateTestSetupDlg extends JDialog {
    JPanel parametersPane = new JPanel();
    JPanel innerPane = new JPanel();
    JPanel eth1Pane = new JPanel();
    JPanel eth2Pane = new JPanel();
    JPanel preTestPane = new JPanel();
    JPanel subsPane = new JPanel();
    JPanel chamberPane = new JPanel();
    JPanel mainPane = new JPanel();
    JPanel okCancelPane = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    GridLayout gridLayout1 = new GridLayout();
    GridLayout gridLayout2 = new GridLayout();
    GridLayout gridLayout3 = new GridLayout();
    JButton ftpBrowseButton = new JButton();
    JButton editButton = new JButton();
    JButton cancelButton = new JButton();
    JButton okButton = new JButton();
    /**
     * Fields named eth1 carry the label and ini keys for Eth0, and fields named eth2 those for
     * Eth1, so the numbering is off by one between the code and what the user sees.
     */
    LabeledTextField eth1Network = new LabeledTextField("Eth0 Network:", "", true, null);
    LabeledTextField eth1Minimum = new LabeledTextField("Eth0 Min:", "", true, null);
    LabeledTextField eth1Maximum = new LabeledTextField("Eth0 Max:", "", true, null);
    LabeledTextField eth2Network = new LabeledTextField("Eth1 Network:", "", true, null);
    LabeledTextField eth2Minimum = new LabeledTextField("Eth1 Min:", "", true, null);
    LabeledTextField eth2Maximum = new LabeledTextField("Eth1 Max:", "", true, null);
    LabeledTextField ftpFile = new LabeledTextField("FTP File:", "", true, null);
    LabeledTextField rootPassword = new LabeledTextField("Root password:", "", true, null);
    JComboBox interfaceSelection = new JComboBox();
    JCheckBox dynamicSerialPorts = new JCheckBox();
    JCheckBox dynamicGPIOs = new JCheckBox();
    JCheckBox ignoreChamber = new JCheckBox();
    JButton preTestSelectButton = new JButton();
    BorderLayout borderLayout4 = new BorderLayout();
    BorderLayout borderLayout1 = new BorderLayout();
    VerticalFlowLayout flowLayout1 = new VerticalFlowLayout();
    FlowLayout flowLayout2 = new FlowLayout(FlowLayout.LEFT);
    Border eth1Border, eth2Border, subsBorder, chamberBorder, ftpBorder;

    /**
     * These initial values last only until readParams runs. The constructor calls it, but a static
     * getter used before any dialog is built or readParams is called returns these values.
     */
    static String _eth1Network = "None";
    static int _eth1Minimum = 0;
    static int _eth1Maximum = 0;
    static String _eth2Network = "None";
    static int _eth2Minimum = 0;
    static int _eth2Maximum = 0;
    static String _ftpFile = "";
    static String _rootPassword = "";
    static boolean _dynamicSerialPorts = true;
    static boolean _dynamicGPIOs = true;
    static boolean _ignoreChamber = false;
    /**
     * Last directory used in a file chooser. Both choosers open here, and setFilePath saves each
     * new choice at once.
     */
    static String _filePath = "";
    static String _scriptFile = "";

    /**
     * Every handler uses this for status messages or for the base directory, so the dialog needs a
     * non-null parent.
     */
    SlateTestFrame _parent = null;

    public SlateTestSetupDlg(SlateTestFrame parent) {
        super(parent);
        _parent = parent;
        // Must come before jbInit, which copies the statics into the widgets; in the other order
        // the fields would show the initial static values instead of the saved ones.
        readParams();
        try {
            // A failure while building the layout is only printed, and the dialog is still packed
            // and returned partly built.
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        pack();
    }
//Component initialization
    private void jbInit() throws Exception {
        this.getContentPane().setBackground(SystemColor.control);
        this.setTitle("Slate Test Setup");
        mainPane.setLayout(borderLayout2);
        innerPane.setMinimumSize(new Dimension(119, 41));
        innerPane.setLayout(borderLayout1);
        parametersPane.setLayout(flowLayout1);
        // gridLayout1 has three rows and one column. It is also set on eth1Pane and eth2Pane,
        // where it stacks network, minimum and maximum.
        okCancelPane.setLayout(gridLayout1);
        gridLayout1.setColumns(1);
        gridLayout1.setRows(3);
        gridLayout1.setVgap(5);
        gridLayout2.setColumns(1);
        gridLayout2.setRows(1);
        gridLayout2.setVgap(1);
        gridLayout3.setColumns(2);
        gridLayout3.setRows(2);
        gridLayout3.setVgap(5);
        // In TitledBorder's constants, 1 is LEFT justification and 2 is TOP position, so each
        // title sits at the top left of its line border.
        eth1Border = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Eth0 Network", 1, 2,new Font("Dialog", Font.PLAIN, 12), Color.black);
        eth2Border = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Eth1 Network", 1, 2,new Font("Dialog", Font.PLAIN, 12), Color.black);
        ftpBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "PreTest File Select", 1, 2,new Font("Dialog", Font.PLAIN, 12), Color.black);
        subsBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Interface sub-scripts", 1, 2,new Font("Dialog", Font.PLAIN, 12), Color.black);
        chamberBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Chamber", 1, 2,new Font("Dialog", Font.PLAIN, 12), Color.black);
        cancelButton.addActionListener(new kmi.utilities.SlateTestSetupDlg_cancelButton_actionAdapter(this));
        cancelButton.setToolTipText("Exit and discard changes");
        cancelButton.setText("Cancel");
        okButton.addActionListener(new kmi.utilities.SlateTestSetupDlg_okButton_actionAdapter(this));
        okButton.setText("OK");
        okButton.setToolTipText("Save the modified parameters");
        preTestSelectButton.addActionListener(new kmi.utilities.SlateTestSetupDlg_preTestButton_actionAdapter(this));
        preTestSelectButton.setText("Select PreTest");
        preTestSelectButton.setToolTipText("Select PreTest File");
        // The order of these items must match the files array in editButton_actionPerformed, which
        // is indexed by the selected position. Adding or moving an item here without changing that
        // array opens the wrong ini file.
        interfaceSelection.removeAllItems();
        interfaceSelection.addItem("Eth 0");
        interfaceSelection.addItem("Eth 1");
        interfaceSelection.addItem("General");
        interfaceSelection.addItem("Serial");
        interfaceSelection.addItem("CF 1");
        interfaceSelection.addItem("CF 2");
        interfaceSelection.addItem("SD Card");
        interfaceSelection.addItem("GPIO");
        interfaceSelection.setSelectedIndex(0);
        interfaceSelection.setToolTipText("Select an interface in order to edit its specific sub-script");
        // Replaces the checkbox made by the field initializer. The true passed in is then
        // overridden by setSelected with the loaded value.
        dynamicSerialPorts = new JCheckBox("Dynamic Serial Ports", true);
        dynamicSerialPorts.setToolTipText("Dynamically adjusts serial ports to be tested, else fixed at ttyS0 and ttyS3");
        dynamicSerialPorts.setSelected(_dynamicSerialPorts);
        dynamicGPIOs = new JCheckBox("Dynamic GPIOs", true);
        dynamicGPIOs.setToolTipText("Dynamically adjusts GPIOs to be tested, else fixed at only PSU GPIO");
        dynamicGPIOs.setSelected(_dynamicGPIOs);
        ftpBrowseButton.addActionListener(new kmi.utilities.SlateTestSetupDlg_ftpBrowseButton_actionAdapter(this));
        ftpBrowseButton.setText("Browse");
        ftpBrowseButton.setToolTipText("Select the location of the file used for FTP tests");
        editButton.addActionListener(new kmi.utilities.SlateTestSetupDlg_editButton_actionAdapter(this));
        editButton.setText("Edit");
        editButton.setToolTipText("Edit the script for the selected interface");
        ignoreChamber = new JCheckBox("Ignore Chamber", false);
        ignoreChamber.setToolTipText("Ignore the temperature chamber (for Engineering tests)");
        ignoreChamber.setSelected(_ignoreChamber);
        eth1Pane.setLayout(gridLayout1);
        eth2Pane.setLayout(gridLayout1);
        preTestPane.setLayout(flowLayout2);
        subsPane.setLayout(flowLayout2);
        chamberPane.setLayout(flowLayout2);
        eth1Network.setToolTipText("Ethernet 0 network. The three upper numbers of the network that all Eth0's attach to");
        eth1Network.setText(_eth1Network);
        eth1Minimum.setToolTipText("Ethernet 0 minimum range within the network");
        // Ints are shown as text through string concatenation and are parsed back with Misc.atoi
        // on OK.
        eth1Minimum.setText("" + _eth1Minimum);
        eth1Maximum.setToolTipText("Ethernet 0 maximum range within the network");
        eth1Maximum.setText("" + _eth1Maximum);
        eth2Network.setToolTipText("Ethernet 1 network. The three upper numbers of the network that all Eth1's attach to");
        eth2Network.setText(_eth2Network);
        eth2Minimum.setToolTipText("Ethernet 1 minimum range within the network");
        eth2Minimum.setText("" + _eth2Minimum);
        eth2Maximum.setToolTipText("Ethernet 1 maximum range within the network");
        eth2Maximum.setText("" + _eth2Maximum);
        ftpFile.setToolTipText("FTP File. This file is fransferred back and forth to the unit to test Ethernet and storage");
        ftpFile.setText(_ftpFile);
        rootPassword.setToolTipText("Root account password on remote units");
        rootPassword.setText(_rootPassword);
        // parametersPane stacks its groups vertically at the top of innerPane, and the OK and
        // Cancel buttons sit at the east of the bottom pane.
        getContentPane().setLayout(borderLayout4);
        getContentPane().add(innerPane, BorderLayout.CENTER);
        innerPane.add(parametersPane, BorderLayout.NORTH);
        parametersPane.add(eth1Pane, null);
        parametersPane.add(rootPassword, null);
        parametersPane.add(preTestPane, null);
        parametersPane.add(chamberPane, null);
        eth1Pane.setBorder(eth1Border);
        eth1Pane.add(eth1Network, null);
        eth1Pane.add(eth1Minimum, null);
        eth1Pane.add(eth1Maximum, null);
        chamberPane.setBorder(chamberBorder);
        chamberPane.add(ignoreChamber, null);
        preTestPane.setBorder(ftpBorder);
        preTestPane.add(preTestSelectButton, null);
        innerPane.add(mainPane, BorderLayout.SOUTH);
        mainPane.add(okCancelPane, BorderLayout.EAST);
        okCancelPane.add(okButton, null);
        okCancelPane.add(cancelButton, null);
    }

    /**
     * A missing or unreadable file throws IOException, which is ignored, so every setting falls
     * back to its default. With no file, Eth0 gets the range 0 to 127 and Eth1 gets 128 to 255,
     * both on the same network prefix.
     */
    public static void readParams() {
        ConfigFile file = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "slatetest.ini");
        try {
            file.read();
        } catch (IOException ioe) {
        }
        // The ini keys use eth0 and eth1, while the statics use eth1 and eth2.
        _eth1Network = file.getValue("eth0Network", "192.168.1.");
        _eth1Minimum = file.getInt("eth0Minimum", 0);
        _eth1Maximum = file.getInt("eth0Maximum", 127);
        _eth2Network = file.getValue("eth1Network", "192.168.1.");
        _eth2Minimum = file.getInt("eth1Minimum", 128);
        _eth2Maximum = file.getInt("eth1Maximum", 255);
        _ftpFile = file.getValue("ftpFile", "ftptest.dat");
        _rootPassword = file.getValue("rootPassword", "ROOT_PASSWORD");
        _filePath = file.getValue("PATH", System.getProperty("user.home"));
        _scriptFile = file.getValue("Script", "None");
        _dynamicSerialPorts = file.getBoolean("DynamicSerialPorts", true);
        _dynamicGPIOs = file.getBoolean("DynamicGPIOs", true);
        _ignoreChamber = file.getBoolean("IgnoreChamber", false);
    }
    public static String getScriptFile() { return _scriptFile; }
    public static String getFilePath() { return _filePath; }
    /**
     * writeParams saves the current value of every static, not just this one. Edits still sitting
     * in the dialog's fields are not included until OK copies them over.
     */
    public static void setFilePath(String path) {
        _filePath = path;
        writeParams();
    }
    public static void setScriptFile(String path) {
        _scriptFile = path;
        writeParams();
    }
    public static String getEth1Network() { return _eth1Network; }
    public static String getEth2Network() { return _eth2Network; }
    public static int getEth1Start() { return _eth1Minimum; }
    public static int getEth2Start() { return _eth2Minimum; }
    public static int getEth1End() { return _eth1Maximum; }
    public static int getEth2End() { return _eth2Maximum; }
    public static String getRootPassword() { return _rootPassword; }
    public static boolean getDynamicSerialPorts() { return _dynamicSerialPorts; }
    public static boolean getDynamicGPIOs() { return _dynamicGPIOs; }
    public static boolean getIgnoreChamber() { return _ignoreChamber; }
    public static String getFTPFile() { return _ftpFile; }

    /**
     * The statics are set before writeParams so the file gets the new values. The dialog is
     * disposed only after saving, and the status message goes out first whether or not the save
     * succeeds.
     */
    void okButton_actionPerformed(ActionEvent e) {
        _parent.statusMsg("Configuration updated");
        _eth1Network = eth1Network.getText();
        _eth1Minimum = Misc.atoi(eth1Minimum.getText());
        _eth1Maximum = Misc.atoi(eth1Maximum.getText());
        _eth2Network = eth2Network.getText();
        _eth2Minimum = Misc.atoi(eth2Minimum.getText());
        _eth2Maximum = Misc.atoi(eth2Maximum.getText());
        _ftpFile = ftpFile.getText();
        _rootPassword = rootPassword.getText();
        _dynamicSerialPorts = dynamicSerialPorts.isSelected();
        _dynamicGPIOs = dynamicGPIOs.isSelected();
        _ignoreChamber = ignoreChamber.isSelected();
        writeParams();
        this.dispose();
    }

    /**
     * Reads the existing file first so the write starts from its current contents, including keys
     * not set here such as SubScriptFile. Read and write errors are both swallowed, so a failed
     * save is silent while the statics keep the new values for this run.
     */
    static void writeParams() {
        ConfigFile file = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "slatetest.ini");
        try {
            file.read();
        } catch (IOException ioe) {
        }
        try {
            file.setValue("eth0Network", _eth1Network);
            file.setValue("eth0Minimum", "" + _eth1Minimum);
            file.setValue("eth0Maximum", "" + _eth1Maximum);
            file.setValue("eth1Network", _eth2Network);
            file.setValue("eth1Minimum", "" + _eth2Minimum);
            file.setValue("eth1Maximum", "" + _eth2Maximum);
            file.setValue("ftpFile", _ftpFile);
            file.setValue("rootPassword", _rootPassword);
            file.setValue("PATH", _filePath);
            file.setValue("Script", _scriptFile);
            // Booleans are written as the text true or false, and readParams reads them back with
            // getBoolean.
            file.setValue("DynamicSerialPorts", "" + _dynamicSerialPorts);
            file.setValue("DynamicGPIOs", "" + _dynamicGPIOs);
            file.setValue("IgnoreChamber", "" + _ignoreChamber);
            file.write();
        } catch (IOException ioe) {}
    }

    void cancelButton_actionPerformed(ActionEvent e) {
        this.dispose();
    }

    /**
     * Uses a save dialog, so the user can type a name that does not exist yet. If the name has no
     * .seq it is added, so run becomes run.seq. Cancelling only reports the abort and changes
     * nothing.
     */
    void selectButton_actionPerformed(ActionEvent e) {
        JFileChooser fileDlg = new JFileChooser(getFilePath());
        String tname = "";
        fileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileDlg.setDialogTitle("Choose test sequence script");
        ExtFileFilter filter = new ExtFileFilter(".seq");
        fileDlg.setFileFilter(filter);
        if (fileDlg.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            _parent.statusMsg("File Selection was aborted");
            return;
        } else {
            // Saves the chooser's directory and, through writeParams, every other static setting,
            // even if the dialog is later cancelled.
            setFilePath(fileDlg.getCurrentDirectory().getPath());
            tname = fileDlg.getSelectedFile().getPath();
            if (!tname.endsWith(".seq")) {
                tname = tname + ".seq";
            }
        }
        _parent.statusMsg("Ready");
        setSubScriptFile(tname);
        scriptMsg(tname);
    }

    /**
     * Unlike writeParams, the read is inside the same try, so if the file cannot be read nothing
     * is written and a status message reports the failure.
     */
    void setSubScriptFile(String scriptfile) {
        ConfigFile file = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "slatetest.ini");
        try {
            file.read();
            file.setValue("SubScriptFile", scriptfile);
            file.write();
        } catch (Exception ioe) {
            _parent.statusMsg("Failed to read slatetest.ini file.");
        }
    }

    void scriptMsg(String message) {
    }

    /**
     * Same pattern as selectButton_actionPerformed, but for .dat files, and a cancel returns
     * without any status message.
     */
    void ftpBrowseButton_actionPerformed(ActionEvent e) {
        JFileChooser fileDlg = new JFileChooser(getFilePath());
        String tname = "";
        fileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileDlg.setDialogTitle("Choose FTP test file");
        ExtFileFilter filter = new ExtFileFilter(".dat");
        fileDlg.setFileFilter(filter);
        if (fileDlg.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        } else {
            // setFilePath saves the settings here, before _ftpFile changes, so the file still
            // holds the old FTP file name at this point.
            setFilePath(fileDlg.getCurrentDirectory().getPath());
            tname = fileDlg.getSelectedFile().getPath();
            if (!tname.endsWith(".dat")) {
                tname = tname + ".dat";
            }
        }
        // The static changes at once, not only on OK. After Cancel the new name stays in memory
        // for this run, and the next writeParams call from anywhere will save it.
        _ftpFile = tname;
        ftpFile.setText(_ftpFile);
    }

    /**
     * The selected index picks a base name: for example SD Card at index 6 gives sd, which opens
     * sd.ini in the parent's base directory.
     */
    void editButton_actionPerformed(ActionEvent e) {
        String[] files = {"eth0","eth1","general","serial","cf1","cf2","sd","gpio"};
        String fname = files[interfaceSelection.getSelectedIndex()];
        String fqFile = _parent.getBaseDir() + File.separatorChar + fname + ".ini";
        editFile(fqFile);
    }

    /**
     * Starts an editor for a file
     */
    public static void editFile(String s) {
        // On Windows, exec starts notepad without waiting for it to close. Any other system goes
        // through SystemCall.run with true as its second argument. Any exception is printed and
        // the caller carries on.
        try {
            if (Misc.isWindows())
                Runtime.getRuntime().exec(new String[] {"notepad", s});
            else
                SystemCall.run(new String[] {"gnp", s}, true);
        } catch (Exception ex) { ex.printStackTrace();}
    }
}

class SlateTestSetupDlg_cancelButton_actionAdapter implements java.awt.event.ActionListener {
    SlateTestSetupDlg adaptee;

    SlateTestSetupDlg_cancelButton_actionAdapter(SlateTestSetupDlg adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.cancelButton_actionPerformed(e);
    }
}

/**
 * Forwarded to selectButton_actionPerformed, which picks the script file for the Select PreTest
 * button.
 */
class SlateTestSetupDlg_preTestButton_actionAdapter implements java.awt.event.ActionListener {
    SlateTestSetupDlg adaptee;

    SlateTestSetupDlg_preTestButton_actionAdapter(SlateTestSetupDlg adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.selectButton_actionPerformed(e);
    }
}

class SlateTestSetupDlg_okButton_actionAdapter implements java.awt.event.ActionListener {
    SlateTestSetupDlg adaptee;

    SlateTestSetupDlg_okButton_actionAdapter(SlateTestSetupDlg adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.okButton_actionPerformed(e);
    }
}

class SlateTestSetupDlg_ftpBrowseButton_actionAdapter implements java.awt.event.ActionListener {
  SlateTestSetupDlg adaptee;

  SlateTestSetupDlg_ftpBrowseButton_actionAdapter(SlateTestSetupDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.ftpBrowseButton_actionPerformed(e);
  }
}

class SlateTestSetupDlg_editButton_actionAdapter implements java.awt.event.ActionListener {
  SlateTestSetupDlg adaptee;

  SlateTestSetupDlg_editButton_actionAdapter(SlateTestSetupDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.editButton_actionPerformed(e);
  }
}
