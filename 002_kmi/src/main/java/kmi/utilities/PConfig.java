/*
 * Starts a bench test station for one unit and keeps its state in static fields that other classes
 * of the package can reach. main sets the system look and feel, then builds PConfig, whose
 * constructor creates the PConfigFrame, publishes it and its window in the statics and shows the
 * window. PConfigFrame reads its settings and limits before building the form, so the test file
 * and LBB fields open with the configured values, and hands itself to PTestUnit last. Run Tests
 * checks the form, copies it into the settings, makes a new PTestUnit for the unit and shows
 * PConfigTestsDlg modally until it closes.
 */
package kmi.utilities;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.UIManager;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.tools.ConfigFile;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SimpleSocket;

/**
 * Pebble bench test station. The window takes the unit's address and serial number and the LBB in
 * use, and runs the tests of a test file in PConfigTestsDlg on that unit through PTestUnit. The
 * station's settings and test limits are read from PConfig.cfg in the working directory, one key
 * per field of PConfigFrame below (a missing key leaves the value shown there).
 */
public class PConfig
{
    /**
     * Set once by the constructor; static so code without a reference to the window can still
     * reach the settings and links.
     */
    static PConfigFrame _globalPConfigFrame = null;
    /**
     * Replaced by a new PTestUnit on every Run Tests.
     */
    static PTestUnit _globalTestUnit = null;
    /**
     * Address of the unit last run, compared in runTests to decide whether the console socket can
     * be kept; starts empty so the first address never matches it.
     */
    static String _globalipAddr = "";
    /** The window, parent of the dialogs of the test code. */
    static JFrame pConfFrame = null;

    /**
     * The arguments are accepted but not used; the window is shown before the constructor returns.
     */
    public PConfig(String[] passedArgs) {
        _globalPConfigFrame = new PConfigFrame(this);
        pConfFrame = _globalPConfigFrame.frame;
        pConfFrame.setVisible(true);
    }

    public static void main(String[] args) {
        try {
            // Failure to set the look and feel is only printed, and the program goes on with the
            // default look.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        new PConfig(args);
    }

    /**
     * Holds the station settings, the test limits and the links to the unit (RH console socket)
     * and to the LBB (serial port) that PTestUnit opens and keeps here.
     */
    public static class PConfigFrame implements ActionListener {
        private final PConfig owner;

        /**
         * Shown by the About item.
         */
        String VERSION = "1.0";
        /**
         * A relative name, so it is looked up in the working directory the program was started
         * from.
         */
        String cfgName = "PConfig.cfg";

        // station settings
        String lbbComPort = null;
        /**
         * Kept unless the config holds a baudRate key.
         */
        int baudRate = 115200;
        String reportDir = ".";
        String testCfg = "PConfigTests.cfg";
        /**
         * Filled from the selectedLBB key, shown in the LBB field, and overwritten from that field
         * on each run.
         */
        String _selectedLBB = "";

        // links and the last replies parsed by PTestUnit
        SimpleSerialPort _lbbSerial = null;
        SimpleSocket _rhSocket = null;
        /**
         * These stay null until the test code fills them from the replies it parses.
         */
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

        // test limits (durations and settling times in seconds, timing stable/timeout in minutes)
        int adcShortDur = 0;
        int adcShortSettle = 0;
        double adcShortStep = 0;
        int cmrrDur = 0;
        int cmrrSettle = 0;
        double cmrrHighLimit = 0;
        double cmrrLowLimit = 0;
        int dacSpanDur = 0;
        int dacSpanSettle = 0;
        double dacSpanLLower = 0;
        double dacSpanLUpper = 0;
        double dacSpanULower = 0;
        double dacSpanUUpper = 0;
        double highNoiseLimit = 0;
        double lowNoiseLimit = 0;
        double highSpanErr = 0;
        double highSpanVal = 0;
        double highSpanZero = 0;
        double lowSpanErr = 0;
        double lowSpanVal = 0;
        double lowSpanZero = 0;
        double mposOpen = 0;
        double mposOpenTolerance = 0;
        int mposSettle = 0;
        double mposShort = 0;
        double mposStep = 0;
        double mposTolerance = 0;
        double mposZeroTolerance = 0;
        int noiseDur = 0;
        double scbitsLLower = 0;
        double scbitsLUpper = 0;
        int scbitsSettle = 0;
        double scbitsULower = 0;
        double scbitsUUpper = 0;
        int settleDur = 0;
        int spanDur = 0;
        int timingRequired = 0;
        int timingStable = 0;
        int timingTimeout = 0;

        /**
         * The Swing parts are built as fields, before the constructor body runs, so they exist
         * when the constructor lays them out.
         */
        JFrame frame = new JFrame("PConfig");
        LabeledTextField ipField = new LabeledTextField("Unit IP address:", "", true, null);
        LabeledTextField snField = new LabeledTextField("Unit serial number:", "", true, null);
        LabeledTextField lbbField = new LabeledTextField("LBB serial number:", "", true, null);
        LabeledTextField testField = new LabeledTextField("Test file:", "", true, null);
        JButton runButton = new JButton("Run Tests");
        JMenuItem closeProgram = new JMenuItem("Close");
        JMenuItem helpAbout = new JMenuItem("About");

        public PConfigFrame(PConfig passedConfig) {
            owner = passedConfig;
            // Must run before the fields are filled below, or the test file and LBB fields would
            // show the built-in defaults instead of the configured ones.
            readConfig();

            JMenu mfile = new JMenu("File");
            JMenu help = new JMenu("Help");
            mfile.add(closeProgram);
            help.add(helpAbout);
            JMenuBar menuBar = new JMenuBar();
            menuBar.add(mfile);
            menuBar.add(help);
            frame.setJMenuBar(menuBar);

            testField.setText(testCfg);
            lbbField.setText(_selectedLBB);
            // One row per text field, in the order they are added.
            JPanel fields = new JPanel(new GridLayout(4, 1));
            fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            fields.add(ipField);
            fields.add(snField);
            fields.add(lbbField);
            fields.add(testField);
            JPanel buttons = new JPanel();
            buttons.add(runButton);
            frame.getContentPane().add(fields, BorderLayout.CENTER);
            frame.getContentPane().add(buttons, BorderLayout.SOUTH);
            // Closing the window ends the program, like the Close item.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(500, 250);

            // One listener serves the button and both menu items; actionPerformed tells them apart
            // by event source.
            runButton.addActionListener(this);
            closeProgram.addActionListener(this);
            helpAbout.addActionListener(this);
            // Done last, once the settings are read and the form exists, so PTestUnit sees a fully
            // built frame.
            PTestUnit.init(this);
        }

        void readConfig() {
            // The file is read once at startup; later edits to it are not picked up while the
            // program runs.
            ConfigFile cfg = new ConfigFile(cfgName);
            // A missing file leaves every value as initialized above.
            try { cfg.read(); } catch (IOException e) { }
            lbbComPort = cfg.getValue("lbbComPort", lbbComPort);
            // Whole-number keys go through getInt and limits with fractions through getDouble,
            // matching each field's type.
            baudRate = cfg.getInt("baudRate", baudRate);
            reportDir = cfg.getValue("reportDir", reportDir);
            testCfg = cfg.getValue("testCfg", testCfg);
            _selectedLBB = cfg.getValue("selectedLBB", _selectedLBB);
            adcShortDur = cfg.getInt("adcShortDur", adcShortDur);
            adcShortSettle = cfg.getInt("adcShortSettle", adcShortSettle);
            adcShortStep = cfg.getDouble("adcShortStep", adcShortStep);
            cmrrDur = cfg.getInt("cmrrDur", cmrrDur);
            cmrrSettle = cfg.getInt("cmrrSettle", cmrrSettle);
            cmrrHighLimit = cfg.getDouble("cmrrHighLimit", cmrrHighLimit);
            cmrrLowLimit = cfg.getDouble("cmrrLowLimit", cmrrLowLimit);
            dacSpanDur = cfg.getInt("dacSpanDur", dacSpanDur);
            dacSpanSettle = cfg.getInt("dacSpanSettle", dacSpanSettle);
            dacSpanLLower = cfg.getDouble("dacSpanLLower", dacSpanLLower);
            dacSpanLUpper = cfg.getDouble("dacSpanLUpper", dacSpanLUpper);
            dacSpanULower = cfg.getDouble("dacSpanULower", dacSpanULower);
            dacSpanUUpper = cfg.getDouble("dacSpanUUpper", dacSpanUUpper);
            highNoiseLimit = cfg.getDouble("highNoiseLimit", highNoiseLimit);
            lowNoiseLimit = cfg.getDouble("lowNoiseLimit", lowNoiseLimit);
            highSpanErr = cfg.getDouble("highSpanErr", highSpanErr);
            highSpanVal = cfg.getDouble("highSpanVal", highSpanVal);
            highSpanZero = cfg.getDouble("highSpanZero", highSpanZero);
            lowSpanErr = cfg.getDouble("lowSpanErr", lowSpanErr);
            lowSpanVal = cfg.getDouble("lowSpanVal", lowSpanVal);
            lowSpanZero = cfg.getDouble("lowSpanZero", lowSpanZero);
            mposOpen = cfg.getDouble("mposOpen", mposOpen);
            mposOpenTolerance = cfg.getDouble("mposOpenTolerance", mposOpenTolerance);
            mposSettle = cfg.getInt("mposSettle", mposSettle);
            mposShort = cfg.getDouble("mposShort", mposShort);
            mposStep = cfg.getDouble("mposStep", mposStep);
            mposTolerance = cfg.getDouble("mposTolerance", mposTolerance);
            mposZeroTolerance = cfg.getDouble("mposZeroTolerance", mposZeroTolerance);
            noiseDur = cfg.getInt("noiseDur", noiseDur);
            scbitsLLower = cfg.getDouble("scbitsLLower", scbitsLLower);
            scbitsLUpper = cfg.getDouble("scbitsLUpper", scbitsLUpper);
            scbitsSettle = cfg.getInt("scbitsSettle", scbitsSettle);
            scbitsULower = cfg.getDouble("scbitsULower", scbitsULower);
            scbitsUUpper = cfg.getDouble("scbitsUUpper", scbitsUUpper);
            settleDur = cfg.getInt("settleDur", settleDur);
            spanDur = cfg.getInt("spanDur", spanDur);
            timingRequired = cfg.getInt("timingRequired", timingRequired);
            timingStable = cfg.getInt("timingStable", timingStable);
            timingTimeout = cfg.getInt("timingTimeout", timingTimeout);
        }

        /**
         * Returns port when one is configured; otherwise the operator unplugs and replugs the
         * device to find it.
         */
        String findMeAComPort(String port, String devName) {
            return FSS_Relays.findMeAComPortWoDLL(port, devName);
        }

        /**
         * Sources are compared by identity against the three components registered in the
         * constructor; any other source is ignored.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == closeProgram) {
                // Ends the JVM at once from the event thread.
                System.exit(0);
            }
            else if (e.getSource() == helpAbout) {
                GUI.info(frame, "PEBBLE BENCH TEST v" + VERSION);
            }
            else if (e.getSource() == runButton) {
                runTests();
            }
        }

        /**
         * Runs the test file on the unit entered. The report is named after the unit's serial
         * number.
         */
        void runTests() {
            String ip = ipField.getText().trim();
            String sn = snField.getText().trim();
            // Both fields are trimmed first, so an entry of only spaces counts as empty and
            // nothing is changed before the error.
            if (ip.length() == 0 || sn.length() == 0) {
                GUI.error(frame, "Enter the unit's IP address and serial number.");
                return;
            }
            // The form wins over the config for this run; the new values live only in memory and
            // are not written back to PConfig.cfg.
            _selectedLBB = lbbField.getText().trim();
            testCfg = testField.getText().trim();
            // A new unit gets a new console connection.
            if (_rhSocket != null && !ip.equals(_globalipAddr)) {
                _rhSocket.disconnect();
                _rhSocket = null;
            }
            // Recorded before the dialog opens, so the next run compares against this unit.
            _globalipAddr = ip;
            // Published in the static field before the dialog is built, so the tests run on this
            // unit, not the previous one.
            _globalTestUnit = new PTestUnit(ip, sn);
            PConfigTestsDlg dlg = new PConfigTestsDlg(frame, testCfg, sn);
            // Modal, so setVisible blocks the event thread's caller until the dialog closes and
            // the button cannot start a second run meanwhile.
            dlg.setModal(true);
            dlg.setVisible(true);
        }
    }
}
