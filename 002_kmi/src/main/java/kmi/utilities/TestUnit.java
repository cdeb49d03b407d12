/*
 * Models the units under test. Each instance owns its Yes/No module selectors, its Info, PreTest
 * and Reset buttons and a status field, and registers itself in a static Vector that the frame
 * reads by index. init must run before any unit is built. PreTest starts a TestWorker thread that
 * logs in over telnet, then runs FTP round trips and uploaded bash scripts for each enabled
 * module. Three other workers each run a single console or telnet command. All workers report
 * through setError and setWarning and share the _testInProgress flag; clearing it skips the
 * remaining modules. FTP calls serialize on SlateTestFrame._sync.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.FTPCom;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * One unit under test of SlateTestFrame, with the static list of all units (the counterpart of
 * ETestUnit for EtnaTestFrame).
 */
class TestUnit
{
    // index support
    static int _count;
    /**
     * Registry of every unit built since the last init, in construction order, so an index is a
     * position here. The static accessors return null, false or 0 for an index at or past the end,
     * but a negative index is passed straight to Vector.get, which throws.
     */
    static Vector _units;

    /**
     * Frame that the workers use for status messages, pop-up redraws and getBaseDir; it is set
     * only by init.
     */
    static SlateTestFrame _stf;

    /**
     * Address used for the Eth0 telnet session and for most FTP transfers; "NONE" means unset,
     * which keeps the Info button red and blocks the PreTest button.
     */
    String _eth1;
    /**
     * Address for the optional Eth1 FTP round trip; with "NONE" that test is skipped.
     */
    String _eth2;
    /**
     * Serial port names; each one is substituted for ttySX in serial.ini to make a per-port script
     * during the serial tests.
     */
    ArrayList _serialPorts;
    /**
     * GPIO numbers as strings, passed to owgpio commands and shown after "PSU" in the info text.
     */
    ArrayList _GPIOs;
    /**
     * Ports passed to statserial, read at the same index as _GPIOs, so this list needs at least as
     * many entries as _GPIOs or the GPIO loops throw IndexOutOfBoundsException.
     */
    ArrayList _GPIOPorts;
    /**
     * Serial number used in temp file names, log names and debug lines; "NONE" keeps the Info
     * button red.
     */
    String _sn;
    /**
     * Each module selector holds "No" at index 0 and "Yes" at index 1; the test run treats any
     * index other than 0 as enabled.
     */
    JComboBox _general;
    JComboBox _serial;
    JComboBox _cf1;
    JComboBox _cf2;
    JComboBox _sd;
    JComboBox _gpio;
    /**
     * The Info button's red foreground doubles as the "cannot start" signal that
     * testButton_actionPerformed checks.
     */
    JButton _info;
    JButton _test;
    JButton _reset;
    /**
     * Last error message, or null; any non-null value keeps the Info button red until Reset.
     */
    String _error;
    /**
     * Accumulated warnings, one per CRLF-separated line, or null.
     */
    String _warning;
    /**
     * Shows which module the running test is on; it is cleared only when a run ends without an
     * error, so after a failure it keeps the failing module's name.
     */
    JTextField _currentTest;
    /**
     * Time in milliseconds of the last non-null setError, or 0 when there is no error.
     */
    long _failureTime;
    /**
     * True while a worker runs for this unit. Every worker checks it between steps, and error(),
     * abortTest and the end of each worker set it false, so any of them stops the remaining steps
     * at the next check rather than mid-step.
     */
    boolean _testInProgress;
    /**
     * Set by the digitizer and console command launchers and reset only by the constructor; it
     * only adds a line to the info text.
     */
    boolean _digitizerTests;

    /**
     * Counter set by runTest that changes the General SOH test: 0 writes Flags=45056 instead of
     * Flags=32768, and 0 or 1 adds a 15 second pause.
     */
    int _testCounter;

    /**
     * Same value as the 0x1 bit tested in checkGPINIs1 and checkGPINIs0.
     */
    static final int GP_IN_MASK = 1;
    /**
     * Same value as the 0x40 bit tested in checkDCDState.
     */
    static final int DCD_MASK = 64;
    /**
     * Same value as the 0x80 bit tested in checkRIState.
     */
    static final int RI_MASK = 128;

    /**
     * Resets the registry and the count and stores the frame; without this call _units is null and
     * the constructor throws NullPointerException. Units registered before a later call are
     * dropped from the index.
     */
    public static void init(SlateTestFrame stf)
    {
        _count = 0;
        _units = new Vector();
        _stf = stf;
    }

    /**
     * Adds itself to _units before building its controls, so its index is the _count value seen
     * before the increment at the end.
     */
    TestUnit()
    {
        // maintain our index
        _units.add(this);

        // configurable items
        _eth1 = "NONE";
        _eth2 = "NONE";
        _serialPorts = new ArrayList();
        _GPIOs = new ArrayList();
        _GPIOPorts = new ArrayList();
        _sn = "NONE";
        _general = new JComboBox();
        _general.addItem("No");
        _general.addItem("Yes");
        // General defaults to Yes; every other module selector defaults to No.
        _general.setSelectedIndex(1);
        _serial = new JComboBox();
        _serial.addItem("No");
        _serial.addItem("Yes");
        _serial.setSelectedIndex(0);
        _cf1 = new JComboBox();
        _cf1.addItem("No");
        _cf1.addItem("Yes");
        _cf1.setSelectedIndex(0);
        _cf2 = new JComboBox();
        _cf2.addItem("No");
        _cf2.addItem("Yes");
        _cf2.setSelectedIndex(0);
        _sd = new JComboBox();
        _sd.addItem("No");
        _sd.addItem("Yes");
        _sd.setSelectedIndex(0);
        _gpio = new JComboBox();
        _gpio.addItem("No");
        _gpio.addItem("Yes");
        _gpio.setSelectedIndex(0);
        _info = new JButton("Info");
        // Style 1 is Font.BOLD.
        _info.setFont(new java.awt.Font("Dialog", 1, 12));
        _info.addActionListener(new infoButton_actionAdapter(this));
        _test = new JButton("PreTest");
        _test.setFont(new java.awt.Font("Dialog", 1, 12));
        _test.addActionListener(new testButton_actionAdapter(this));
        _reset = new JButton("Reset");
        _reset.setFont(new java.awt.Font("Dialog", 1, 12));
        _reset.addActionListener(new resetButton_actionAdapter(this));

        // non-configurable items
        _error = null;
        _warning = null;
        _currentTest = new JTextField();
        _currentTest.setText("");
        _failureTime = 0;
        _testInProgress = false;
        _digitizerTests = false;

        // increment counter
        _count++;

    }

    /**
     * Each setter re-runs argumentErrorCheck so the Info button color follows the new value.
     */
    void setEth1(String eth1)
    {
        _eth1 = eth1;
        argumentErrorCheck();
    }

    void setEth2(String eth2)
    {
        _eth2 = eth2;
        argumentErrorCheck();
    }

    /**
     * The list is stored by reference, so later changes to the caller's list are seen by the
     * tests.
     */
    void setSerialPorts(ArrayList serialPorts)
    {
        _serialPorts = serialPorts;
        argumentErrorCheck();
    }

    void setGPIOs(ArrayList gpios)
    {
        _GPIOs = gpios;
        argumentErrorCheck();
    }

    /**
     * Must stay index-aligned with the list given to setGPIOs.
     */
    void setGPIOPorts(ArrayList gpioPorts)
    {
        _GPIOPorts = gpioPorts;
        argumentErrorCheck();
    }

    void setSN(String sn)
    {
        _sn = sn;
        argumentErrorCheck();
    }

    /**
     * Red when Eth0 or the serial number is unset or an error is pending, black otherwise. A
     * warning alone does not count here, so a setter called after setWarning turns the button
     * black while the warning remains.
     */
    void argumentErrorCheck()
    {
        if(_eth1.equals("NONE") || _sn.equals("NONE") || _error != null)
            _info.setForeground(java.awt.Color.red);
        else
            _info.setForeground(java.awt.Color.black);
    }

    /**
     * A null argument clears only the error and the failure time; the button color is refreshed by
     * the next argumentErrorCheck, for example through Reset.
     */
    void setError(String error)
    {
        _error = error;
        if(_error != null)
        {
            _info.setForeground(java.awt.Color.red);
            _failureTime = System.currentTimeMillis();
        }
        else
        {
            _failureTime = 0;
        }
    }

    /**
     * Appends rather than replaces: "a" followed by "b" stores "a\r\nb". A null argument discards
     * all stored warnings.
     */
    void setWarning(String warning)
    {
        if(warning != null && _warning != null)
            warning = _warning + "\r\n" + warning;
        _warning = warning;
        if(_warning != null)
            _info.setForeground(java.awt.Color.red);
    }

    /**
     * Shows the info text with newline line ends, errors and warnings included.
     */
    void infoButton_actionPerformed(ActionEvent e)
    {
        GUI.scrollInfo(infoString("\n", true), "Unit Information");
    }

    /**
     * Builds the unit summary: configuration errors first, then the error and warning when
     * showErrors is set, then the test list. For example, with only the serial number unset and no
     * errors, the text begins "Error: Serial number not defined!", then the separator line and a
     * blank line, then "Tests:".
     */
    String infoString(String eol, boolean showErrors)
    {
        String infoString;
        String yesno[] = { "No", "Yes" };

        // An Eth1 address without an Eth0 address is reported, because every test except the Eth1
        // FTP round trip uses Eth0.
        infoString = new String();
        // first all the critical errors
        if(_eth1.equals("NONE") && !_eth2.equals("NONE"))
            infoString += "Error: Eth1 defined, but Eth0 is not!" + eol;
        if(_sn.equals("NONE"))
            infoString += "Error: Serial number not defined!" + eol;

        // then any errors
        if(showErrors && _error != null)
            infoString += "Error: " + _error + eol;

        //then warnings
        if(showErrors && _warning != null)
            infoString += "Warning: " + _warning + eol;

        // then the test info
        if(infoString.length() > 0)
            infoString += "============" + eol + eol;
        // The separator above is added only when some error or warning line was written first.
        infoString += "Tests:" + eol;
        infoString += "  Eth0: " + _eth1 + eol;
        infoString += "  S/N: " + _sn + eol;
        infoString += "  General: " + yesno[_general.getSelectedIndex()] + eol;
        // The serial line appears only when serial tests are enabled, so the yesno lookup always
        // gives "Yes" here; ports ttyS0 and ttyS3 print "  Serial Ports: Yes (ttyS0,ttyS3)".
        if(_serial.getSelectedIndex() > 0)
        {
            infoString += "  Serial Ports: " + yesno[_serial.getSelectedIndex()] + " (";
            for(int i = 0; i < _serialPorts.size(); i++)
            {
                if(i > 0)
                    infoString += ",";
                infoString += (String)_serialPorts.get(i);
            }
            infoString += ")" + eol;
        }
        // Listed only when dynamic GPIOs are on in the setup dialog; the PSU entry always comes
        // first, so GPIOs 5 and 7 print "(PSU,#5,#7)".
        if(_gpio.getSelectedIndex() > 0 && SlateTestSetupDlg.getDynamicGPIOs())
        {
            infoString += "  GPIO: " + yesno[_gpio.getSelectedIndex()] + " (PSU";
            for(int i = 0; i < _GPIOs.size(); i++)
            {
                infoString += ",#" + (String)_GPIOs.get(i);
            }
            infoString += ")" + eol;
        }

        // Set once any digitizer or console command has been launched for this unit.
        if(_digitizerTests)
            infoString += "  Digitizer Tests: " + yesno[1] + eol;

        return(infoString);
    }

    /**
     * A red Info button means a configuration problem, an error or a warning, so the info dialog
     * is shown instead of starting a run; a unit with only a warning cannot be tested again until
     * Reset.
     */
    void testButton_actionPerformed(ActionEvent e)
    {
        // check for argument errors
        if(_info.getForeground() == java.awt.Color.red)
        {
            // simulate an info button press
            infoButton_actionPerformed(e);
        }
        else
        {
            _stf.statusMsg("Test running on " + _eth1);
            // A counter of 2 makes the General test skip the 15 second pause and write
            // Flags=32768.
            runTest(true, 2);
        }
    }

    /**
     * Clears errors, warnings and the status field, then recolors the button from the
     * configuration. It does not stop a running worker or clear _digitizerTests.
     */
    void resetButton_actionPerformed(ActionEvent e)
    {
        // clear out errors
        _error = null;
        _warning = null;
        _failureTime = 0;
        _currentTest.setText("");
        argumentErrorCheck();

    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // public static methods
    public static String getEth1(int index)
    {
        // Every static accessor follows this pattern: an index at or past the end gives null,
        // false or 0; otherwise the value comes from the unit at that position.
        if(index >= _units.size())
            return(null);
        return(((TestUnit)_units.get(index))._eth1);
    }

    public static String getEth2(int index)
    {
        if(index >= _units.size())
            return(null);
        return(((TestUnit)_units.get(index))._eth2);
    }

    public static String getSN(int index)
    {
        if(index >= _units.size())
            return(null);
        return(((TestUnit)_units.get(index))._sn);
    }

    public static JComboBox generalSelect(int index)
    {
        if(index >= _units.size())
            return(null);
        return(((TestUnit)_units.get(index))._general);
    }

    public static JComboBox serialSelect(int index)
    {
        if(index >= _units.size())
            return(null);
        return(((TestUnit)_units.get(index))._serial);
    }

    public static JComboBox cf1Select(int index)
    {
        if(index >= _units.size())
            return(null);
        return(((TestUnit)_units.get(index))._cf1);
    }

    public static JComboBox cf2Select(int index)
    {
        if(index >= _units.size())
            return(null);
        return(((TestUnit)_units.get(index))._cf2);
    }

    public static JComboBox sdSelect(int index)
    {
        if(index >= _units.size())
            return(null);
        return(((TestUnit)_units.get(index))._sd);
    }

    public static JComboBox gpioSelect(int index)
    {
        if(index >= _units.size())
            return(null);
        return(((TestUnit)_units.get(index))._gpio);
    }

    public static JButton infoButton(int index)
    {
        if(index >= _units.size())
            return(null);
        return(((TestUnit)_units.get(index))._info);
    }

    public static JButton testButton(int index)
    {
        if(index >= _units.size())
            return(null);
        return(((TestUnit)_units.get(index))._test);
    }

    public static JButton resetButton(int index)
    {
        if(index >= _units.size())
            return(null);
        return(((TestUnit)_units.get(index))._reset);
    }

    /**
     * Linear search by serial number that returns the first match, so a duplicate serial number
     * later in the list is never found.
     */
    static TestUnit exists(String serialNumber)
    {
        int i;

        for(i = 0; i < _units.size(); i++)
        {
            if(getSN(i).equals(serialNumber))
                return((TestUnit)_units.get(i));
        }
        return(null);
    }

    public static boolean testInProgress(int index)
    {
        if(index >= _units.size())
            return(false);
        return(((TestUnit)_units.get(index))._testInProgress);
    }

    /**
     * Only clears the flag; the worker stops at its next check, after finishing the current step.
     */
    public static void abortTest(int index)
    {
        if(index >= _units.size())
            return;
        ((TestUnit)_units.get(index))._testInProgress = false;
    }

    /**
     * Gives access to a unit by position, or null at or past the end.
     */
    public static TestUnit getUnit(int index)
    {
        if(index >= _units.size())
            return(null);
        return((TestUnit)_units.get(index));
    }

    public static String getError(int index)
    {
        if(index >= _units.size())
            return(null);
        return(((TestUnit)_units.get(index))._error);
    }

    public static String getWarning(int index)
    {
        if(index >= _units.size())
            return(null);
        return(((TestUnit)_units.get(index))._warning);
    }

    public String getWarning()
    {
        return(_warning);
    }

    public static JTextField currentTest(int index)
    {
        if(index >= _units.size())
            return(null);
        return(((TestUnit)_units.get(index))._currentTest);
    }

    /**
     * 0 means no failure recorded or an index out of range.
     */
    public static long getFailureTime(int index)
    {
        if(index >= _units.size())
            return(0);
        return(((TestUnit)_units.get(index))._failureTime);
    }

    /**
     * Uses CRLF line ends, unlike the info dialog's newline.
     */
    public static String getInfoString(int index, boolean showErrors)
    {
        if(index >= _units.size())
            return(null);
        return(((TestUnit)_units.get(index)).infoString("\r\n", showErrors));
    }

    /**
     * Counts constructions since init, which matches _units.size() as long as only the constructor
     * adds units.
     */
    static int count()
    {
        return(_count);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // non-static methods
    boolean runXSCommand(String command)
    {
        // Runs the command on the calling thread's behalf and blocks it, polling once a second
        // until the worker marks itself completed. CommandWorker calls this from its own thread,
        // so only that worker waits.
        XSCommandWorker worker;

        // create the worker thread
        worker = new XSCommandWorker(this, this, command);
        worker.start();

        // XSCommandWorker sets _completed on every return path of its run, which ends this poll.
        while(!worker.completed())
            Misc.sleep(1000);

        return(worker.result());
    }

    /**
     * Starts the worker and returns at once; the return value is always true, and the worker
     * clears _testInProgress when it finishes.
     */
    boolean runXSTestCommand(String command)
    {
        // launch the worker - do not wait for a response
        this._testInProgress = true;
        _digitizerTests = true;
        new XSTestCommandWorker(this, this, command).start();

        return(true);
    }

    /**
     * The duration is a timeout in milliseconds; maincommand is the word expected in the console's
     * completion line.
     */
    void runRHCommand(boolean interactive, long duration, String maincommand, String command)
    {
        // launch the worker - do not wait for a response
        this._testInProgress = true;
        _digitizerTests = true;
        new CommandWorker(this, this, interactive, duration, maincommand, command).start();
    }

    /**
     * Sets the flag before the thread starts, so the running thread never sees a stale false.
     */
    void runTest(boolean interactive, int testcounter)
    {
        // launch the worker - do not wait for a response
        this._testInProgress = true;
        this._testCounter = testcounter;
        new TestWorker(this, this, interactive).start();
    }

    /**
     * Actions
     */
    class infoButton_actionAdapter implements ActionListener
    {
        /**
         * Inner-class adapter; adaptee is set to the enclosing unit by the constructor, so the
         * event goes to that unit's handler.
         */
        TestUnit adaptee;
        infoButton_actionAdapter(TestUnit adaptee)
        {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e)
        {
            adaptee.infoButton_actionPerformed(e);
        }
    }

    class testButton_actionAdapter implements ActionListener
    {
        TestUnit adaptee;
        testButton_actionAdapter(TestUnit adaptee)
        {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e)
        {
            adaptee.testButton_actionPerformed(e);
        }
    }

    class resetButton_actionAdapter implements ActionListener
    {
        TestUnit adaptee;
        resetButton_actionAdapter(TestUnit adaptee)
        {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e)
        {
            adaptee.resetButton_actionPerformed(e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // worker thread class
    static class TestWorker extends Thread
    {
        /**
         * Thread for one full PreTest run of one unit; _tu is that unit, and every error and
         * warning helper writes into it.
         */
        TestUnit _tu;
        boolean _interactive;
        /**
         * Value logged when no chamber temperature could be read.
         */
        static final int BAD_TEMP = -255;

        /**
         * Constructor
         */
        TestWorker(TestUnit owner, TestUnit unit, boolean interactive)
        {
            // Only unit is kept; the owner argument is ignored.
            _tu = unit;
            _interactive = interactive;
        }

        public void interrupt()
        {
            super.interrupt();
        }

        /**
         * Records the error and clears _testInProgress, so run skips every later module; in
         * interactive mode the message is also shown in a dialog.
         */
        public void error(String msg)
        {
            _tu.setError(msg);
            _tu._testInProgress = false;
            if(_interactive)
            {
                _stf.statusMsg("Ready");
                GUI.info(msg);
                _stf.updateGUIDisplay(_stf.jScrollPane1);
            }
        }

        /**
         * Unlike error, leaves _testInProgress set, so the run goes on to the next module.
         */
        public void warning(String msg)
        {
            _tu.setWarning(msg);
            if(_interactive)
            {
                _stf.statusMsg("Ready");
                GUI.info(msg);
                _stf.updateGUIDisplay(_stf.jScrollPane1);
            }
        }

        public void interactiveStatus(String module, String update)
        {
            if(_interactive)
                _stf.statusMsg(module+": "+update);
        }

        /**
         * Prints to stdout with a GMT HH:mm:ss stamp; serialNumber is whatever label the caller
         * passes, sometimes the address.
         */
        public void debugLog(String serialNumber, String module, String update)
        {
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dateString = df.format(new Date());
            System.out.println("dbg2: " +
                               dateString +
                               ": " +
                               serialNumber + " " +
                               module + " " +
                               update);
        }

        /**
         * Byte-for-byte comparison of two local files in 16 KiB blocks. A missing file or a read
         * failure gives false, and an early return from inside the loop still closes both streams
         * in the finally block.
         */
        public boolean compare(String target, String reference)
        {
            boolean same = true;
            InputStream t = null;
            InputStream r = null;
            try
            {
                t = new BufferedInputStream(new FileInputStream(target));
                r = new BufferedInputStream(new FileInputStream(reference));

                int trc = 0, rrc = 0;
                byte[] tb = new byte[16384];
                byte[] rb = new byte[16384];

                // Example: two 20000-byte files read 16384 and 16384, then 3616 and 3616, then -1
                // and -1, and the loop ends with true; if the second file had one more byte, the
                // last step reads -1 against 1 and returns false.
                while(trc >= 0)
                {
                    trc = t.read(tb);
                    rrc = r.read(rb);
                    if(trc != rrc)
                        return(false);
                    for(int i = 0; i < trc; i++)
                    {
                        if(tb[i] != rb[i])
                            return(false);
                    }
                }
            }
            catch(IOException e)
            {
                same = false;
            }
            finally
            {
                if(t != null)
                {
                    try
                    {
                        t.close();
                    }
                    catch(Exception e)
                    {
                    }
                }
                if(r != null)
                {
                    try
                    {
                        r.close();
                    }
                    catch(Exception e)
                    {
                    }
                }
            }
            return(same);
        }

        /**
         * FTP round trip for one module. It checks that the local script starts with #ftp,
         * optionally checks that subdir is mounted, clears the remote ftpsend.dat, uploads the FTP
         * test file, downloads it back and compares it. Errors go through error(), so the return
         * value, read from _testInProgress, is false after any failure.
         */
        boolean ftpTest(String host, String module, String serialNumber, SimpleSocket ss, String remoteDir, String subdir)
        {
            String inifilePath;
            String resultFilePath;
            String mountsFilePath;
            String tempDir;

            // Script name is the lowercased module name in the base directory, so module "CF1"
            // reads cf1.ini.
            inifilePath = _stf.getBaseDir() + File.separatorChar + module.toLowerCase() + ".ini";
            tempDir = System.getProperty("java.io.tmpdir");
            if(!tempDir.endsWith(File.separator))
                tempDir += File.separator;
            mountsFilePath = tempDir + "mounts.dat";
            // Per-serial-number name: temp dir /tmp/ and serial 1234 give
            // /tmp/sn1234_ftpreturn.dat, so units tested at the same time do not overwrite each
            // other's files.
            resultFilePath = tempDir + "sn" + serialNumber + "_" + "ftpreturn.dat";

            // ready to begin
            debugLog(serialNumber, module, "Validating script");
            interactiveStatus(module, "Validating script");

            // first we validate the .ini file
            // verify existence of the .ini file
            if(!(new File(inifilePath)).exists())
            {
                // there was an error
                error(module + ": " + "Script does not exist");
                // Returns false directly; error() has already cleared _testInProgress.
                return(false);
            }
            else
            {
                // verify first line
                BufferedReader datain = null;

                // Set only when the first token of the first script line is #ftp, compared without
                // regard to case.
                boolean ftp = false;

                try
                {
                    datain = new BufferedReader(new FileReader(new File(inifilePath)));
                }
                catch(FileNotFoundException fnfe)
                {
                    error(module + ": " + "Script file not found at timeout read");
                    return(false);
                }
                String str = null;
                StringTokenizer st;

                // read first line
                try
                {
                    str = datain.readLine();
                }
                catch(IOException ioe)
                {
                    error(module + ": " + "Script I/O error at timeout read");
                    return(false);
                }

                try
                {
                    datain.close();
                }
                catch(IOException ioe)
                {
                }

                // An empty file or a blank first line leaves ftp false and falls through to the
                // "Bad script" error below.
                if(str != null)
                {
                    st = new StringTokenizer(str);
                    if(st.countTokens() >= 1)
                    {
                        // Any other first token hands the module to scriptTest, so an FTP module's
                        // script may instead be a #timeout script.
                        if(st.nextToken().equalsIgnoreCase("#ftp"))
                        {
                            ftp = true;
                        }
                        else
                        {
                            // try to validate as a regular scriptfile instead
                            return(scriptTest(host, module, serialNumber, ss));
                        }
                    }
                }

                if(!ftp)
                {
                    error(module + ": " + "Bad script - doesn't begin with #ftp or #timeout");
                    return(false);
                }
            }

            int result;
            boolean success = false;
            FTPCom ftpcom;
            // One FTPCom to the host under test is reused for every transfer in this round trip.
            ftpcom = new FTPCom(host);

            // run a mounts test if instructed
            if(subdir != null)
            {
                // delete any remnants of local mounts file from a past test
                File mounts;
                // The mount check runs only when a device is given (CF1, CF2, SD in run); the
                // Ethernet tests pass null.
                mounts = new File(mountsFilePath);
                mounts.delete();

                // retrieve the remote mounts file using ascii
                debugLog(serialNumber, module, "Verifying mount point");
                interactiveStatus(module, "Verifying mount point");
                // Fetches /proc/mounts from the unit; the helper retries up to 20 times, and only
                // a result of 1 counts as success.
                result = getAsciiFile(ftpcom,
                                      ss,
                                      "mounts",
                                      tempDir + "sn" + serialNumber + "_" + "mounts.dat",
                                      "/proc",
                                      "root",
                                      SlateTestSetupDlg.getRootPassword(),
                                      2,
                                      serialNumber,
                                      module);
                // Any result other than 1, including the last failed retry's value, fails the
                // module.
                if(result != 1)
                {
                    error(module + ": " + "Could not read mount table");
                    return(false);
                }

                // open said file
                BufferedReader datain = null;

                try
                {
                    // If the downloaded copy is missing, datain stays null, the loop below is
                    // skipped and the module fails with "Device is not mounted".
                    datain = new BufferedReader(new FileReader(new StringBuffer().append(tempDir).append("sn").append(serialNumber).append("_").append("mounts.dat").toString()));
                }
                catch(FileNotFoundException fnfe)
                {
                    // should be okay since we downloaded it already
                }

                // loop looking for specified subdir
                boolean mounted = false;

                // The first whitespace-separated token of each mounts line is the device:
                // "/dev/hda1 /mnt/cf vfat rw 0 0" matches subdir "/dev/hda1".
                while(datain != null)
                {
                    String line = null;
                    try
                    {
                        line = datain.readLine();
                    }
                    catch(IOException e)
                    {
                    }

                    // is the line null?
                    if(line == null)
                    {
                        // we are done looping
                        break;
                    }

                    // parse the device
                    StringTokenizer st;
                    st = new StringTokenizer(line);
                    // Lines with fewer than two tokens are skipped.
                    if(st.countTokens() > 1)
                    {
                        if(st.nextToken().equals(subdir))
                        {
                            mounted = true;
                            break;
                        }
                    }
                }

                // was the subdir mounted?
                if(!mounted)
                {
                    error(module + ": " + "Device is not mounted");
                    return(false);
                }
            }

            //  delete any remnants of local result file from a past test
            File ftp;
            // Clears the local copy from an earlier run so the comparison below cannot read old
            // data.
            ftp = new File(resultFilePath);
            ftp.delete();

            // delete any remnants of remote result file from a past test
            debugLog(serialNumber, module, "Deleting remote file");
            interactiveStatus(module, "Deleting remote file");
            // The remote file is removed before the upload; failure here returns at once without
            // trying the transfer.
            if(!deleteFile(ftpcom, ss, "ftpsend.dat", remoteDir, "root", SlateTestSetupDlg.getRootPassword(), 2, serialNumber, module))
            {
                error(module + ": " + "Cannot delete remote FTP file (2)");
                return(false);
            }

            // upload the binary file
            debugLog(serialNumber, module, "Sending test file");
            interactiveStatus(module, "Sending test file");
            // Uploads the local FTP test file chosen in the setup dialog, under the remote name
            // ftpsend.dat in remoteDir.
            success = putBinaryFile(ftpcom,
                                    ss,
                                    SlateTestSetupDlg.getFTPFile(),
                                    "ftpsend.dat",
                                    remoteDir,
                                    "root",
                                    SlateTestSetupDlg.getRootPassword(),
                                    2,
                                    serialNumber,
                                    module);
            if(success)
            {
                // download the binary file
                debugLog(serialNumber, module, "Reading back test file");
                interactiveStatus(module, "Reading back test file");
                // Downloads the same remote file to resultFilePath; a result of 1 is success.
                result = getBinaryFile(ftpcom,
                                       ss,
                                       "ftpsend.dat",
                                       resultFilePath,
                                       remoteDir,
                                       "root",
                                       SlateTestSetupDlg.getRootPassword(),
                                       2,
                                       serialNumber,
                                       module);
                if(result == 1)
                {
                    // verify the program's success
                    debugLog(serialNumber, module, "Testing file transfer results");
                    // The local path compared here is the same as resultFilePath, and the
                    // reference is the original upload source.
                    interactiveStatus(module, "Testing file transfer results");
                    // compare the downloaded file with the original
                    if(compare(tempDir + "sn" + serialNumber + "_" + "ftpreturn.dat",
                               SlateTestSetupDlg.getFTPFile()))
                    {
                        // delete remote result file
                        debugLog(serialNumber, module, "Deleting remote file");
                        interactiveStatus(module, "Deleting remote file");

                        if(!deleteFile(ftpcom, ss, "ftpsend.dat", remoteDir, "root", SlateTestSetupDlg.getRootPassword(), 2, serialNumber, module))
                        {
                            // Reports the failed cleanup but still falls through to the common
                            // return, which is now false.
                            error(module + ": " + "Cannot delete remote FTP file (1)");
                        }
                    }
                    else
                    {
                        error(module + ": " + "FTP compare failed");
                    }
                }
                else
                {
                    error(module + ": " + "Cannot get FTP file: " + result);
                }
            }
            else
            {
                error(module + ": " + "Cannot put FTP file");
            }

            // True only if no step above called error().
            return(_tu._testInProgress);
        }

        /**
         * Logs every buffer except a lone CR and the root password, then writes it in the platform
         * default encoding. It returns false on IOException, but most callers ignore the result.
         */
        boolean sendTelnetBuf(SimpleSocket ss, String outl)
        {
            // never echo the password to the log
            if(!outl.equals("\r") && !outl.equals(SlateTestSetupDlg.getRootPassword()))
            {
                DateFormat df = new SimpleDateFormat("HH:mm:ss");
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                String dateString = df.format(new Date());
                System.out.println("dbg: " +
                                   dateString +
                                   " STB2: " +
                                   outl);
            }

            byte[] csc;
            csc = outl.getBytes();

            try
            {
                ss.getOutputStream().write(csc);
                return(true);
            }
            catch(IOException ioe)
            {
                return(false);
            }
        }

        /**
         * OutputStream.write(int) sends only the low 8 bits, so values 0 to 255 go out as one
         * byte.
         */
        boolean sendTelnetByte(SimpleSocket ss, int val)
        {
            try
            {
                ss.getOutputStream().write(val);
                return(true);
            }
            catch(IOException ioe)
            {
                return(false);
            }
        }

        /**
         * Non-blocking read: -1 means no byte is waiting or the read failed, so callers cannot
         * tell silence from a closed connection.
         */
        int getTelnetByte(SimpleSocket ss)
        {
            int val;

            try
            {
                if(ss.getInputStream().available() > 0)
                    val = ss.getInputStream().read();
                else
                    val = -1;
            }
            catch(IOException ioe)
            {
                return(-1);
            }
            return(val);
        }

        /**
         * Polls every 100 ms. Any byte other than waitChar restarts the countdown, so timeout
         * limits quiet time, not total time: 20000 means 200 empty polls in a row. The callers
         * wait for 35 ('#', the root shell prompt) or 58 (':', ending the login and password
         * prompts).
         */
        boolean wait(SimpleSocket ss, int waitChar, int timeout)
        {
            // return true if waitChar arrives before the line stays quiet for timeout ms
            int val;
            int tmax;

            tmax = timeout;

            while(tmax > 0)
            {
                val = getTelnetByte(ss);
                if(val >= 0)
                {
                    DateFormat df = new SimpleDateFormat("HH:mm:ss");
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String dateString = df.format(new Date());

                    if(val == waitChar)
                        return(true);
                    // Output that keeps arriving keeps the wait alive indefinitely.
                    tmax = timeout;
                }
                else
                {
                    Misc.sleep(100);
                    tmax -= 100;
                }
            }
            return(false);
        }

        /**
         * Reads and discards input until the line has been silent for timeout ms, for example 10
         * empty polls for 1000; called before each send so leftover output is not mistaken for the
         * next prompt.
         */
        void waitIdle(SimpleSocket ss, int timeout)
        {
            int val;
            int tmax;

            tmax = timeout;
            while(tmax > 0)
            {
                val = getTelnetByte(ss);
                if(val >= 0)
                    tmax = timeout;
                else
                {
                    Misc.sleep(100);
                    tmax -= 100;
                }
            }
        }

        /**
         * Timeout is in seconds: 40 gives 400 polls of 100 ms. It returns true as soon as any byte
         * is waiting, without consuming it.
         */
        boolean waitSomething(SimpleSocket ss, int timeout)
        {
            int dcount;
            int reps = timeout * 10;

            for(dcount = 0; dcount < reps; dcount++)
            {
                if(dataAvailable(ss))
                    return(true);
                else
                    Misc.sleep(100);
            }
            return(false);
        }

        /**
         * An IOException is treated as no data.
         */
        boolean dataAvailable(SimpleSocket ss)
        {
            try
            {
                if(ss.getInputStream().available() > 0)
                    return(true);
                else
                    return(false);
            }
            catch(IOException e)
            {
                // not connected any more
                return(false);
            }
        }

        /**
         * Up to 20 attempts. After each failed attempt it restarts the unit's FTP service over the
         * telnet session. It holds SlateTestFrame._sync for the whole sequence, including the
         * restarts, so FTP work for every other unit waits. A result of 0 or less is a failure;
         * the last result is returned and callers treat only 1 as success.
         */
        int getAsciiFile(FTPCom ftpcom,
                         SimpleSocket ss,
                         String getFile,
                         String putFile,
                         String path,
                         String user,
                         String password,
                         int mode,
                         String serialNumber,
                         String module)
        {
            int retries = 20;
            int result = -1;

            synchronized(SlateTestFrame._sync)
            {
                while(retries-- > 0)
                {
                    // The logged attempt number runs 0 to 19: retries is already decremented when
                    // 19 - retries is computed.
                    debugLog(serialNumber, module, "getAsciiFile retry attempt " +
                             (19 - retries));
                    result = ftpcom.getAsciiFile(getFile,
                                                 putFile,
                                                 path,
                                                 user,
                                                 password,
                                                 mode);
                    if(result <= 0)
                    {
                        // failure, kick inetd
                        debugLog(serialNumber, module, "getAsciiFile kicking inetd");
                        // Its return value is ignored; the next attempt runs either way.
                        kickstartInetd(ss);
                        debugLog(serialNumber, module, "getAsciiFile finished kicking inetd");
                    }
                    else
                    {
                        // get out of here
                        break;
                    }
                }

                debugLog(serialNumber, module, "getAsciiFile final result " + result);
                return(result);
            }
        }

        /**
         * Same retry and locking scheme as getAsciiFile, for binary transfers.
         */
        int getBinaryFile(FTPCom ftpcom,
                          SimpleSocket ss,
                          String getFile,
                          String putFile,
                          String path,
                          String user,
                          String password,
                          int mode,
                          String serialNumber,
                          String module)
        {
            int retries = 20;
            int result = -1;

            synchronized(SlateTestFrame._sync)
            {
                while(retries-- > 0)
                {
                    debugLog(serialNumber, module, "getBinary retry attempt " +
                             (19 - retries));
                    result = ftpcom.getBinaryFile(getFile,
                                                  putFile,
                                                  path,
                                                  user,
                                                  password,
                                                  mode);
                    if(result <= 0)
                    {
                        // failure, kick inetd
                        debugLog(serialNumber, module, "getBinary kicking inetd");
                        kickstartInetd(ss);
                        debugLog(serialNumber, module, "getBinary finished kicking inetd");
                    }
                    else
                    {
                        // get out of here
                        break;
                    }
                }
                debugLog(serialNumber, module, "getBinary final result " + result);
                return(result);
            }
        }

        /**
         * Same retry and locking scheme as getAsciiFile, but a null session skips the service
         * restart, so the retries then run back to back.
         */
        boolean deleteFile(FTPCom ftpcom,
                           SimpleSocket ss,
                           String file,
                           String path,
                           String user,
                           String password,
                           int mode,
                           String serialNumber,
                           String module)
        {
            int retries = 20;
            boolean result = false;

            synchronized(SlateTestFrame._sync)
            {
                while(retries-- > 0)
                {
                    debugLog(serialNumber, module, "deleteFile retry attempt " +
                             (19 - retries));
                    result = ftpcom.deleteFile(file,
                                               path,
                                               user,
                                               password,
                                               mode);
                    // A failed delete, for example of a file already missing, costs up to 20
                    // attempts before returning false.
                    if(!result)
                    {
                        // failure, kick inetd
                        if(ss != null)
                        {
                            debugLog(serialNumber, module, "deleteFile kicking inetd");
                            kickstartInetd(ss);
                            debugLog(serialNumber, module, "deleteFile finished kicking inetd");
                        }
                    }
                    else
                    {
                        // get out of here
                        break;
                    }
                }
                debugLog(serialNumber, module, "deleteFile final result " + result);
                return(result);
            }
        }

        /**
         * putFile is the local source and getFile the remote name, as the call in ftpTest shows;
         * the retries and the lock match getAsciiFile.
         */
        boolean putBinaryFile(FTPCom ftpcom,
                              SimpleSocket ss,
                              String putFile,
                              String getFile,
                              String path,
                              String user,
                              String password,
                              int mode,
                              String serialNumber,
                              String module)
        {
            int retries = 20;
            boolean result = false;

            synchronized(SlateTestFrame._sync)
            {
                while(retries-- > 0)
                {
                    debugLog(serialNumber, module, "putBinaryFile retry attempt " +
                             (19 - retries));
                    result = ftpcom.putBinaryFile(putFile,
                                                  getFile,
                                                  path,
                                                  user,
                                                  password,
                                                  mode,
                                                  false);
                    if(!result)
                    {
                        // failure, kick inetd
                        debugLog(serialNumber, module, "putBinaryFile kicking inetd");
                        kickstartInetd(ss);
                        debugLog(serialNumber, module, "putBinaryFile finished kicking inetd");
                    }
                    else
                    {
                        // get out of here
                        break;
                    }
                }

                debugLog(serialNumber, module, "putBinaryFile final result " + result);
                return(result);
            }
        }

        /**
         * Up to 5 rounds. Each round gets the '#' prompt, sends "inetdconf ftp off", gets the
         * prompt again, sends "inetdconf ftp on" and waits for a final prompt. A prompt missing
         * within 20 s of quiet ends that round and starts the next from the beginning. It returns
         * true only when one round completes.
         */
        boolean kickstartInetd(SimpleSocket ss)
        {
            int retries;
            boolean done = false;

            retries = 5;
            while(retries-- > 0 && !done)
            {
                // With the session closed, all five rounds pass without sending anything and the
                // result is false.
                if(ss.isConnected())
                {
                    waitIdle(ss, 1000);
                    sendTelnetByte(ss, 13);
                    if(wait(ss, 35, 20000))
                    {
                        waitIdle(ss, 1000);
                        // The CR sent right after this command is what the wait for the prompt
                        // depends on.
                        sendTelnetBuf(ss, "inetdconf ftp off\r");
                        waitIdle(ss, 1000);
                        sendTelnetByte(ss, 13);
                        if(wait(ss, 35, 20000))
                        {
                            waitIdle(ss, 1000);
                            sendTelnetBuf(ss, "inetdconf ftp on\r");
                            waitIdle(ss, 1000);
                            sendTelnetByte(ss, 13);
                            if(wait(ss, 35, 20000))
                            {
                                waitIdle(ss, 1000);
                                done = true;

                            }
                        }
                    }
                }
            }

            return(done);
        }

        /**
         * Input: string argument
         *        boolean allowPlusMinus;
         * Return: String arg if numeric, null otherwise
         */
        String validateNumber(String arg, boolean allowPlusMinus)
        {
            // Accepts only digits and '.', plus '+' and '-' when allowed, anywhere in the string:
            // "120" and "1.5" pass, "-3" passes only with allowPlusMinus, "1-2" passes too when
            // allowed. An empty string returns "".
            int i;
            char c;

            for(i = 0; i < arg.length(); i++)
            {
                c = arg.charAt(i);
                if((c < '0' || c > '9') && c != '.')
                {
                    // check to see if +/- is allowed
                    if(allowPlusMinus)
                    {
                        if(c == '-' || c == '+')
                            continue;
                    }
                    return(null);
                }
            }
            return(new String(arg));
        }

        /**
         * Three modules get a special prologue: PreTest runs its sequence file and returns,
         * General logs an SOH sample, GPIO drives the loopbacks. General, GPIO and the rest then
         * take the common path: clear the remote result and script, check the local script's
         * "#timeout N" header, upload it to /tmp, run it with bash, fetch module_result.txt and
         * look for PASS.
         */
        boolean scriptTest(String host, String module, String serialNumber, SimpleSocket ss)
        {
            String inifilePath;
            String tempDir;

            inifilePath = _stf.getBaseDir() + File.separatorChar + module.toLowerCase() + ".ini";
            tempDir = System.getProperty("java.io.tmpdir");
            if(!tempDir.endsWith(File.separator))
                tempDir += File.separator;

            // PreTest never reaches the common script path; every branch below returns.
            if(module.equals("PreTest"))
            {
                // read slatetest.ini file for pre-test file selection
                ConfigFile slatetestIniFile = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "slatetest.ini");
                try
                {
                    slatetestIniFile.read();
                    // The SubScriptFile key is the one written when a sequence file is chosen in
                    // the setup dialog; without it the PreTest fails.
                    String pretestFileStr = slatetestIniFile.getValue("SubScriptFile", null);
                    if(pretestFileStr == null)
                    {
                        // pre-test file not selected, error...
                        error(module + ": " + "PreTest Failed.  Pretest file not selected.");
                        return(false); // an error was detected so return
                    }
                    File testfile = new File(pretestFileStr);
                    // The name must end in ".seq" (case-sensitive), exist and not be a directory.
                    if(!pretestFileStr.endsWith(".seq") || !testfile.exists() || testfile.isDirectory())
                    {
                        // pre-test file is a bad file, error...
                        error(module + ": " + "PreTest Failed.  Invalid pretest file selected.  Please retry.");
                        return(false); // an error was detected so return
                    }

                    BufferedReader datain = null;
                    try
                    {
                        datain = new BufferedReader(new FileReader(new File(pretestFileStr))); // opens pre-test file
                    }
                    catch(FileNotFoundException fnfe)
                    {
                        error("Script file not found at scan!");
                        return(false); // an error was detected so return
                    }
                    if(datain != null) // if file open
                    {
                        // The loop leaves only through a return, at end of file or on a read
                        // error, both of which count as success.
                        boolean active = true;
                        int lineno = 0; // initialize line number
                        String inputLine;
                        StringTokenizer stripLine;
                        String token; // first token
                        String seconds; // time in seconds of test
                        while(active)
                        {
                            try
                            {
                                inputLine = datain.readLine(); // get a line
                            }
                            catch(IOException e)
                            {
                                return(true); // not an error
                            }
                            if(inputLine == null) // end of file
                                return(true);
                            // Empty lines are skipped before the line counter and before reading
                            // the first byte, which would throw on an empty line.
                            if(inputLine.length() == 0) // line length = 0
                                continue; // go back to top of while loop
                            ++lineno; // increment line number
                            // Lines beginning with '#' or ';' are comments.
                            switch(inputLine.getBytes()[0])
                            { // get first character of the line
                                case '#':
                                    // this is a comment line so just ignore it
                                    continue;
                                case ';':
                                    // comment line
                                    continue;
                                default:
                                    // is not a comment so parse the command
                                    stripLine = new StringTokenizer(inputLine);
                                    // Consumes the keyword, so the next token is the seconds
                                    // field; a line of only spaces throws here and ends in the
                                    // outer catch.
                                    token = stripLine.nextToken(); // skip the command keyword
                                    // Case-insensitive prefix match including the space. From the
                                    // example above: "RHCommand 360 main +noise ..." gives a
                                    // 360000 ms timeout, cmdPrefix "main" and cmdLine "main +noise
                                    // -mask /tmp/mask.txt -1 -o /tmp/evlist.txt". The
                                    // CommandWorker starts without waiting, so the next line is
                                    // read at once and several commands can run together.
                                    if(inputLine.toUpperCase().indexOf("RHCOMMAND ") == 0) // RH command example RHCommand 360 main +noise -mask /tmp/mask.txt -1 -o /tmp/evlist.txt
                                    {
                                        if(stripLine.countTokens() >= 2) // command line includes time/part number at a minimum
                                        {
                                            seconds = validateNumber(stripLine.nextToken(), false); // get time (in seconds)
                                            if(seconds != null) // if the time is valid
                                            {
                                                // Seconds to milliseconds, for example 360 becomes
                                                // 360000.
                                                long expiry = Misc.atol(seconds) * 1000; // calculate timeout in milliseconds
                                                long startTime = System.currentTimeMillis();
                                                String cmdLine = null;
                                                String cmdPrefix = null;
                                                // The first command token is kept lowercased as the
                                                // word to look for in the console's completion line;
                                                // all tokens go into the command line.
                                                while(stripLine.hasMoreTokens())
                                                { // collect the command line
                                                    if(cmdLine == null)
                                                    {
                                                        cmdLine = stripLine.nextToken();
                                                        cmdPrefix = cmdLine.toLowerCase();
                                                    }
                                                    else
                                                        cmdLine += " " + stripLine.nextToken();
                                                }
                                                // launch remote command (return value not needed)
                                                _tu.runRHCommand(false, expiry, cmdPrefix, cmdLine);
                                            } // end if seconds != null
                                        } // end if >= 2 tokens
                                        continue; // continue with next script line
                                    }// end if RHCOMMAND
                                    else if(inputLine.toUpperCase().indexOf("COMMAND") == 0) // COMMAND command example COMMAND 120 analysis CAL
                                    {
                                        // Matches any line starting with COMMAND,
                                        // case-insensitive. The example "COMMAND 120 analysis CAL"
                                        // sends "analysis CAL" to a digitizer worker, which waits
                                        // up to ten minutes for PASS or FAIL whatever the seconds
                                        // field says. An invalid seconds field skips the line
                                        // silently, while fewer than two tokens after the keyword
                                        // is reported as an error.
                                        if(stripLine.countTokens() >= 2) // command line includes time/part number at a minimum
                                        {
                                            seconds = validateNumber(stripLine.nextToken(), false); // get time (in seconds)
                                            if(seconds != null) // if the time is valid
                                            {
                                                long expiry = Misc.atol(seconds) * 1000; // calculate timeout in milliseconds
                                                long startTime = System.currentTimeMillis();
                                                String cmdLine = null;
                                                String cmdPrefix = null;
                                                while(stripLine.hasMoreTokens())
                                                { // collect the command line
                                                    if(cmdLine == null)
                                                    {
                                                        // The first iteration takes two tokens, so exactly
                                                        // one command token after the seconds throws
                                                        // NoSuchElementException, caught by the outer catch.
                                                        cmdPrefix = stripLine.nextToken();
                                                        cmdLine = stripLine.nextToken();
                                                    }
                                                    else
                                                        cmdLine += " " + stripLine.nextToken();
                                                }
                                                // launch remote command (return value not needed)
                                                _tu.runXSTestCommand(cmdPrefix + " " + cmdLine);
                                            }// end if seconds != null
                                        } // end if >= 2 tokens
                                        else
                                            error(module + ": " + "Error.  Invalid preTest command.  Please fix.");
                                        continue; // continue with next script line
                                    }// end if COMMAND
                                    else
                                    {
                                        // Lines with any other keyword are ignored.
                                        continue;
                                    }
                            }
                        }
                        return(true);
                    }
                    else //if(datain == null)
                    {
                        // pre-test file not selected, error...
                        error(module + ": " + "PreTest Failed.  Script not found.  Please retry.");
                        return(false); // an error was detected so return
                    }
                }
                catch(Exception exc)
                { //  reading slatetest.ini failed
                    // Reached by any exception in the PreTest branch, including parsing errors in
                    // the sequence file, always with this message.
                    error("Failed to read slatetest.ini file.");
                    return(false); // an error was detected so return
                }
            }
            else if(module.equals("General"))
            // run a general SOH test
            {
                // General first appends one SOH sample to the unit's log, then falls through to
                // the common script path with general.ini.
                File logfile;
                // Relative to the working directory, for example testlogs/unit_1234_soh.txt; if
                // testlogs does not exist the stream cannot open and the module fails.
                String logName = "testlogs" + File.separatorChar + "unit_" + serialNumber + "_soh.txt";
                BufferedOutputStream fos = null;

                try
                {
                    // The header is written only when the log is new. Values below are appended in
                    // the order their lines arrive, so they line up with these columns only if the
                    // unit prints the keys in this order.
                    String headerString = "";

                    logfile = new File(logName);
                    if(!logfile.exists())
                    {
                        // no logfile, create a header string
                        headerString += "PSRTC ";
                        headerString += "CmdTemp ";
                        headerString += "MeasTemp ";
                        headerString += "Humidity ";
                        headerString += "Flags ";
                        headerString += "VofSC ";
                        headerString += "Vof1_8VCore ";
                        headerString += "VofVCC ";
                        headerString += "VofVBoost ";
                        headerString += "Vof12VPOE ";
                        headerString += "Vof12ExtDC ";
                        headerString += "VofBatt ";
                        headerString += "VofV12Batt ";
                        headerString += "VofSysPwr ";
                        headerString += "IofSysPwr ";
                        headerString += "VofVXSCore";
                        headerString += "\r\n";
                    }

                    // Opened in append mode so each run adds one line.
                    fos = new BufferedOutputStream(new FileOutputStream(logName, true));

                    if(headerString.length() > 0)
                        fos.write(headerString.getBytes());
                }
                catch(IOException e)
                {
                    error(module + ": " + "Couldn't create test log");
                    return(false);
                }

                boolean loop;
                int timeout;
                int val;
                StringBuffer vsb = new StringBuffer();

                // The stream is still open on the prompt failure below, which is why that path
                // closes it.
                waitIdle(ss, 1000);
                debugLog(serialNumber, module, "Getting the remote prompt");
                interactiveStatus(module, "Getting the remote prompt");
                loop = true;
                int retries = 20;

                // Up to 20 tries of a CR followed by a wait for '#' with 20 s of quiet allowed.
                while(loop && retries-- > 0)
                {
                    sendTelnetByte(ss, 13);
                    if(wait(ss, 35, 20000))
                        loop = false;
                }
                if(loop)
                {
                    error(module + ": " + "Cannot get the telnet prompt (b)");
                    try
                    {
                        fos.close();
                    }
                    catch(IOException e)
                    {
                    }
                    return(false);
                }

                waitIdle(ss, 1000);
                debugLog(serialNumber, module, "Executing the SOH request");
                interactiveStatus(module, "Executing the SOH request");

                // echo -e turns each \r into a carriage return, so several key=value pairs go to
                // /proc/kmissp in one write.
                sendTelnetBuf(ss, "echo -e \"MinTemp=-5000\\rMaxTemp=9000\" > /proc/kmissp\r");
                sendTelnetBuf(ss, "echo -e \"MinBatOpTemp=-4000\\rMaxBatOpTemp=7000\\rMinBatChargeTemp=-4000\\rMaxBatChargeTemp=7000\" > /proc/kmissp\r");
                sendTelnetBuf(ss, "echo -e \"ExtCharger=0\" > /proc/kmissp\r");

                // Only a counter of 0 writes the alternate Flags value.
                if(_tu._testCounter == 0)
                {
                    sendTelnetBuf(ss, "echo -e \"Flags=45056\" > /proc/kmissp\r");
                }
                else
                {
                    sendTelnetBuf(ss, "echo -e \"Flags=32768\" > /proc/kmissp\r");
                }

                // The pause runs for counters 0 and 1; the PreTest button passes 2, so it skips
                // it.
                if(_tu._testCounter <= 1)
                    Misc.sleep(15000);

                // The output is read until 2 s of silence and split into lines on CR or LF.
                sendTelnetBuf(ss, "cat /proc/kmissp\r");

                String outputdata = "";
                // 100 polls of 20 ms; each received byte restarts the count.
                timeout = 100;

                while(timeout > 0)
                {
                    if(dataAvailable(ss))
                    {
                        val = getTelnetByte(ss);
                        switch(val)
                        {
                            case 10:
                            case 13:
                                // Each known key's value is cut after its "KEY=" prefix and
                                // followed by a space: "VofBatt=12.1" gives "12.1 ". Lines with
                                // other keys, such as the echoed command, are dropped.
                                if(vsb.length() > 0)
                                {
                                    if(vsb.toString().startsWith("PSRTC="))
                                        outputdata += vsb.substring(6) + " ";
                                    // A Temp line adds two values: the chamber temperature first,
                                    // then the unit's own value after "Temp=".
                                    if(vsb.toString().startsWith("Temp="))
                                    {
                                        int temp = BAD_TEMP; // init to invalid temp
                                        // When the chamber is not ignored, reading it blocks this
                                        // receive loop, so incoming telnet output waits in the
                                        // socket meanwhile.
                                        if(!SlateTestSetupDlg.getIgnoreChamber())
                                        {
                                            // read temp from chamber
                                            try
                                            {
                                                String tString;
                                                String lastError = "No error??";
                                                // Up to 100 readings from the external readtemp
                                                // command. Output containing '*' counts as a failure
                                                // and waits 2 s; empty output retries at once and
                                                // counts an attempt. At worst this takes about 200 s
                                                // plus the command times.
                                                int t = 0;

                                                // retry a number of times until a reading succeeds
                                                while(t < 100)
                                                {
                                                    // attempt to read the temperature
                                                    tString = SystemCall.runWithStdIO("readtemp", null, null)[0];

                                                    // read failed?
                                                    if(tString.length() > 0)
                                                    {
                                                        // failure?
                                                        if(tString.indexOf("*") < 0)
                                                        {
                                                            // success
                                                            temp = Misc.atoi(tString);
                                                            // no failure
                                                            break;
                                                        }
                                                        else
                                                        {
                                                            // failure
                                                            lastError = tString;
                                                            // Keeps the failed text for the message shown if
                                                            // every attempt fails.
                                                            Misc.sleep(2000);
                                                        }
                                                    }

                                                    t++;
                                                }
                                                // Reported through UserMsg only; the test goes on
                                                // and logs -255 as the chamber temperature.
                                                if(temp == BAD_TEMP)
                                                {
                                                    UserMsg.error("*** Can't get temperature: "+lastError);
                                                }
                                            }
                                            catch(Exception ex)
                                            {
                                                UserMsg.error("*** Can't get temperature: "+ex.getMessage());
                                            }
                                        }
                                        else
                                        {
                                           // A fixed 25 is logged in place of a chamber reading.
                                           temp = 25; // for ignore chamber in test DC configuration
                                        }
                                        // The integer goes first, then the unit's Temp value.
                                        outputdata += temp + " ";
                                        outputdata += vsb.substring(5) + " ";
                                    }
                                    if(vsb.toString().startsWith("Humidity="))
                                        outputdata += vsb.substring(9) + " ";
                                    if(vsb.toString().startsWith("Flags="))
                                        outputdata += vsb.substring(6) + " ";
                                    if(vsb.toString().startsWith("VofSC="))
                                        outputdata += vsb.substring(6) + " ";
                                    if(vsb.toString().startsWith("Vof1_8VCore="))
                                        outputdata += vsb.substring(12) + " ";
                                    if(vsb.toString().startsWith("VofVCC="))
                                        outputdata += vsb.substring(7) + " ";
                                    if(vsb.toString().startsWith("VofVBoost="))
                                        outputdata += vsb.substring(10) + " ";
                                    if(vsb.toString().startsWith("Vof12VPOE="))
                                        outputdata += vsb.substring(10) + " ";
                                    if(vsb.toString().startsWith("Vof12ExtDC="))
                                        outputdata += vsb.substring(11) + " ";
                                    if(vsb.toString().startsWith("VofBatt="))
                                        outputdata += vsb.substring(8) + " ";
                                    if(vsb.toString().startsWith("VofV12Batt="))
                                        outputdata += vsb.substring(11) + " ";
                                    if(vsb.toString().startsWith("VofSysPwr="))
                                        outputdata += vsb.substring(10) + " ";
                                    if(vsb.toString().startsWith("IofSysPwr="))
                                        outputdata += vsb.substring(10) + " ";
                                    // The last column has no trailing space before the CRLF.
                                    if(vsb.toString().startsWith("VofVXSCore="))
                                        outputdata += vsb.substring(11);
                                }
                                // The buffer is cleared on every line end, so CRLF yields one line
                                // and an empty one that is skipped.
                                vsb.setLength(0);
                                break;
                            default:
                                vsb.append((char)val);
                                break;
                        }
                        // Any byte restarts the 2 s silence limit.
                        timeout = 100;
                    }
                    else
                    {
                        Misc.sleep(20);
                        --timeout;
                    }
                }
                try
                {
                    // A line is written only when at least one known key was seen.
                    if(outputdata.length() > 0)
                    {
                        fos.write(outputdata.getBytes());
                        fos.write("\r\n".getBytes());
                    }
                    fos.close();
                }
                catch(IOException e)
                {
                    error(module + ": " + "Couldn't create test log");
                    // On success, General goes past the GPIO block (not matched) to the common
                    // script path.
                    return(false);
                }
            } // general



            // special setup for the GPIO test
            if(module.equals("GPIO"))
            {
                // Prologue that puts the optional GPIOs and control bits in a known cleared state
                // before the loopback checks.
                if(SlateTestSetupDlg.getDynamicGPIOs() && _tu._GPIOs != null)
                {
                    // build the owgpio command string
                    String cmdString = new String();
                    // GPIOs "5" and "7" build "owgpio W 5 0;owgpio W 7 0\r", one shell line for
                    // all of them.
                    int i;
                    // set them all to zero
                    for(i = 0; i < _tu._GPIOs.size(); i++)
                    {
                        if(i != 0)
                            cmdString += ";";
                        cmdString += "owgpio W " + _tu._GPIOs.get(i) + " 0";
                    }
                    // An empty list builds no command and the clearing block below is skipped.
                    if(cmdString.length() > 0)
                        cmdString += "\r";

                    if(cmdString.length() > 0)
                    {
                        String cmdString2;

                        // clear the optional control bits
                        cmdString2 = "owgpsctl 0\r";

                        // Each getPrompt failure calls error() and ends the module with false.
                        debugLog(serialNumber, module, "Clearing all optional GPIOs");
                        interactiveStatus(module, "Clearing all optional GPIOs");
                        // clear them all
                        if(!getPrompt(module, serialNumber, ss))
                            return(false);
                        // The clear command is sent twice, each time waiting up to 6 s of quiet
                        // per GPIO for the '#' prompt, 12000 ms for two GPIOs; the results of
                        // those waits are ignored.
                        sendTelnetBuf(ss, cmdString);
                        // wait for a total of up to 6 seconds each for completion
                        wait(ss, 35, 6000 * _tu._GPIOs.size());

                        if(!getPrompt(module, serialNumber, ss))
                            return(false);
                        sendTelnetBuf(ss, cmdString);
                        // wait for a total of up to 6 seconds each for completion
                        wait(ss, 35, 6000 * _tu._GPIOs.size());

                        debugLog(serialNumber, module, "Clearing optional control bits");
                        interactiveStatus(module, "Clearing optional control bits");
                        if(!getPrompt(module, serialNumber, ss))
                            return(false);
                        // The control-bit clear is also sent twice, each after a fresh prompt.
                        sendTelnetBuf(ss, cmdString2);
                        if(!getPrompt(module, serialNumber, ss))
                            return(false);
                        sendTelnetBuf(ss, cmdString2);
                    }
                }

                // get prompt from the serial port
                if(!getPrompt(module, serialNumber, ss))
                    return(false);

                // set GP to one
                debugLog(serialNumber, module, "Setting the PSU GP Out to 1");
                interactiveStatus(module, "Setting the GP Out to 1");

                // Writes Flags=32770 and then Flags=2, then expects bit 0x1 of the Flags value
                // read back to be set; the zero test below writes 32768 and 0 and expects it
                // clear. Each pair differs only in the bit of value 2.
                String cmdString = "echo \"Flags=32770\" > /proc/kmissp\r";

                sendTelnetBuf(ss, cmdString);

                cmdString = "echo \"Flags=2\" > /proc/kmissp\r";

                sendTelnetBuf(ss, cmdString);
                // get prompt
                // check for GP 1
                if(!getPrompt(module, serialNumber, ss))
                    return(false);
                // A failed loopback is only a warning, so the GPIO test goes on.
                if(!checkGPINIs1(module, serialNumber, ss))
                {
                    // the failure has already been reported as a warning
                }

                // reset back to zero and repeat the test
                // get prompt
                // set GP to zero
                if(!getPrompt(module, serialNumber, ss))
                    return(false);
                debugLog(serialNumber, module, "Setting the GP Out to 0");
                interactiveStatus(module, "Setting the GP Out to 0");

                cmdString = "echo \"Flags=32768\" > /proc/kmissp\r";

                sendTelnetBuf(ss, cmdString);

                cmdString = "echo \"Flags=0\" > /proc/kmissp\r";

                sendTelnetBuf(ss, cmdString);
                if(!getPrompt(module, serialNumber, ss))
                    return(false);
                if(!checkGPINIs0(module, serialNumber, ss))
                {
                    // the failure has already been reported as a warning
                }

                // loop testing the remaining GPIO
                if(SlateTestSetupDlg.getDynamicGPIOs() && _tu._GPIOs != null)
                {
                    int i;
                    // Steps by two, so only GPIOs at even indexes get the control-to-RI check:
                    // with four GPIOs, indexes 0 and 2, each using the port at the same index of
                    // _GPIOPorts.
                    for(i = 0; i < _tu._GPIOs.size(); i+=2)
                    {
                        String cmdString2;
                        boolean found;
                        int count;

                        // first clear them all
                        debugLog(serialNumber, module, "Clearing control bits");
                        interactiveStatus(module, "Clearing control bits");
                        cmdString2 = "owgpsctl 0\r";

                        // Clear, set, clear: each phase resends its command up to 10 times until
                        // statserial shows the expected RI state, and a phase that never does
                        // gives a warning, not an error.
                        found = false;
                        count = 10;

                        while(!found && count-- > 0)
                        {
                            if(!getPrompt(module, serialNumber, ss))
                                return(false);
                            sendTelnetBuf(ss, cmdString2);
                            if(!getPrompt(module, serialNumber, ss))
                                return(false);
                            // Expects the RI bit, 0x80 of the statserial value, to read 0.
                            if(checkRIState(module, serialNumber, (String)_tu._GPIOPorts.get(i), 0, ss))
                                found = true;
                        }

                        if(!found)
                            warning(module + ": " + "CTL is not looping back to RI (0)");

                        // set a single bit
                        debugLog(serialNumber, module, "Setting control bits on");
                        interactiveStatus(module, "Setting control bits on");
                        // Sets the control value to 2 and expects RI to follow.
                        cmdString2 = "owgpsctl 2\r";

                        found = false;
                        count = 10;

                        while(!found && count-- > 0)
                        {
                            if(!getPrompt(module, serialNumber, ss))
                                return(false);
                            sendTelnetBuf(ss, cmdString2);
                            if(!getPrompt(module, serialNumber, ss))
                                return(false);

                            // poll to give the switch time
                            int count2 = 30;
                            // After each send, polls RI up to 30 times 100 ms apart before
                            // resending.
                            while(!found && count2-- > 0)
                            {
                                if(checkRIState(module, serialNumber, (String)_tu._GPIOPorts.get(i), 1, ss))
                                    found = true;
                                else
                                    Misc.sleep(100);
                            }
                        }

                        if(!found)
                            warning(module + ": " + "CTL is not looping back to RI (1)");

                        // then we clear them all again
                        debugLog(serialNumber, module, "Clearing control bits");
                        interactiveStatus(module, "Clearing control bits");
                        cmdString2 = "owgpsctl 0\r";

                        found = false;
                        count = 10;

                        while(!found && count-- > 0)
                        {
                            if(!getPrompt(module, serialNumber, ss))
                                return(false);
                            sendTelnetBuf(ss, cmdString2);
                            if(!getPrompt(module, serialNumber, ss))
                                return(false);
                            if(checkRIState(module, serialNumber, (String)_tu._GPIOPorts.get(i), 0, ss))
                                found = true;
                        }

                        // Only warnings come from these checks; a lost prompt is the only error
                        // path.
                        if(!found)
                            warning(module + ": " + "GPS CTL cannot be cleared");
                    } // for i

                    // Each GPIO is driven to 1 and then 0, up to 10 tries each, expecting the DCD
                    // bit (0x40) of its port at the same index to follow; a mismatch is a warning.
                    for(i = 0; i < _tu._GPIOs.size(); i++)
                    {
                        int count;
                        String cmdString2;

                        debugLog(serialNumber, module, "Setting GPIO " + _tu._GPIOs.get(i));
                        interactiveStatus(module, "Setting GPIO " + _tu._GPIOs.get(i));
                        cmdString2 = "owgpio W " + _tu._GPIOs.get(i) + " 1\r";
                        boolean found = false;
                        count = 10;
                        while(count-- > 0 && !found)
                        {
                            if(!getPrompt(module, serialNumber, ss))
                                return(false);
                            sendTelnetBuf(ss, cmdString2);
                            if(!getPrompt(module, serialNumber, ss))
                                return(false);
                            // Only a matching state ends the retries early.
                            if(checkDCDState(module, serialNumber, (String)_tu._GPIOPorts.get(i), 1, ss))
                            {
                                found = true;
                                break;
                            }
                        }

                        if(!found)
                        {
                            warning(module + ": " + "GP is not looping back to DCD (1)");
                        }

                        debugLog(serialNumber, module, "Clearing GPIO " + _tu._GPIOs.get(i));
                        interactiveStatus(module, "Clearing GPIO " + _tu._GPIOs.get(i));
                        // clear GPIO

                        cmdString2 = "owgpio W " + _tu._GPIOs.get(i) + " 0\r";

                        count = 10;
                        found = false;
                        while(count-- > 0 && !found)
                        {
                            if(!getPrompt(module, serialNumber, ss))
                                return(false);
                            sendTelnetBuf(ss, cmdString2);
                            if(!getPrompt(module, serialNumber, ss))
                                return(false);
                            if(checkDCDState(module, serialNumber, (String)_tu._GPIOPorts.get(i), 0, ss))
                            {
                                found = true;
                                break;
                            }
                        }

                        if(!found)
                        {
                            warning(module + ": " + "GP is not looping back to DCD (0)");
                        }
                    } // for i
                } // if dynamic GPIO
            } // if module.equals("GPIO")

            // execute the preloaded script
            FTPCom ftpcom = new FTPCom(host);
            // Common path for every module but PreTest.
            boolean done;

            // Clears the local result copy, then the remote result and script, before uploading,
            // so a result left from an earlier run cannot be fetched as this run's.
            new File(tempDir + "sn" + serialNumber + "_" + "result.txt").delete();
            debugLog(serialNumber, module, "Deleting remote result file " + module.toLowerCase() + "_result.txt");
            interactiveStatus(module, "Deleting remote result file");
            // delete remote result file
            if(deleteFile(ftpcom, ss, module.toLowerCase() + "_result.txt", "/tmp", "root", SlateTestSetupDlg.getRootPassword(), 2, serialNumber, module))
            {
                debugLog(serialNumber, module, "Deleting remote script file");
                interactiveStatus(module, "Deleting remote script file");
                // delete remote file
                if(deleteFile(ftpcom, ss, module.toLowerCase() + ".ini", "/tmp", "root", SlateTestSetupDlg.getRootPassword(), 2, serialNumber, module))
                {
                    // load script into file system
                    debugLog(serialNumber, module, "Validating script");
                    interactiveStatus(module, "Validating script");
                    if(!(new File(inifilePath)).exists())
                    {
                        // there was an error
                        error(module + ": " + "The script does not exist locally");
                        return(false);
                    }
                    else
                    {
                        // verify first line
                        BufferedReader datain = null;

                        // Header rule: the first line must be exactly two tokens, "#timeout N"
                        // (case-insensitive), with N above 0, for example "#timeout 90" for 90 s;
                        // bash reads that line as a comment.
                        int maxTime = -1;

                        try
                        {
                            datain = new BufferedReader(new FileReader(new File(inifilePath)));
                        }
                        catch(FileNotFoundException fnfe)
                        {
                            error(module + ": " + "Script file not found at timeout read");
                            return(false);
                        }
                        String str = null;
                        StringTokenizer st;

                        // read first line
                        try
                        {
                            str = datain.readLine();
                        }
                        catch(IOException ioe)
                        {
                            error(module + ": " + "Script I/O error at timeout read");
                            return(false);
                        }

                        try
                        {
                            datain.close();
                        }
                        catch(IOException ioe)
                        {
                        }

                        if(str != null)
                        {
                            st = new StringTokenizer(str);
                            // A header with extra tokens, such as "#timeout 90 s", leaves maxTime
                            // at -1 and fails.
                            if(st.countTokens() == 2)
                            {
                                if(st.nextToken().equalsIgnoreCase("#timeout"))
                                {
                                    maxTime = Misc.atoi(st.nextToken());
                                }
                            }
                        }

                        // Zero or a non-numeric N also fails here.
                        if(maxTime <= 0)
                        {
                            error(module + ": " + "Bad script - doesn't begin with #timeout");
                            return(false);
                        }

                        // move has succeeded, test the script from here
                        debugLog(serialNumber, module, "Sending the script file");
                        interactiveStatus(module, "Sending the script file");
                        // Uploaded as /tmp/<module lowercased>.ini, the name the bash command
                        // below runs.
                        if(putBinaryFile(ftpcom,
                                         ss,
                                         inifilePath,
                                         "" + module.toLowerCase() + ".ini",
                                         "/tmp",
                                         "root",
                                         SlateTestSetupDlg.getRootPassword(),
                                         2,
                                         serialNumber,
                                         module))
                        {
                            waitIdle(ss, 1000);
                            debugLog(serialNumber, module, "Getting the remote prompt");
                            interactiveStatus(module, "Getting the remote prompt");
                            boolean loop = true;
                            int retries = 20;
                            // Same prompt retry as elsewhere: up to 20 CRs, each allowed 20 s of
                            // quiet.
                            while(loop && retries-- > 0)
                            {
                                sendTelnetByte(ss, 13);
                                if(wait(ss, 35, 20000))
                                    loop = false;
                            }
                            if(loop)
                            {
                                error(module + ": " + "Cannot get the telnet prompt (c)");
                                return(false);
                            }
                            waitIdle(ss, 1000);
                            debugLog(serialNumber, module, "Executing the script");
                            interactiveStatus(module, "Executing the script");
                            // Runs the uploaded script in the root shell.
                            sendTelnetBuf(ss, "bash /tmp/" + module.toLowerCase() + ".ini\r");
                            // Finished when the '#' prompt comes back; the limit is N seconds of
                            // quiet, reset by any script output, and a '#' in the output ends the
                            // wait early.
                            done = wait(ss, 35, maxTime * 1000);
                            if(done)
                            {
                                debugLog(serialNumber, module, "Retrieving the script results");
                                interactiveStatus(module, "Retrieving the script results");
                                // Only a result of 1 counts as fetched.
                                if(getAsciiFile(ftpcom,
                                                ss,
                                                "" + module.toLowerCase() + "_result.txt",
                                                tempDir + "sn" + serialNumber + "_" + "result.txt",
                                                "/tmp",
                                                "root",
                                                SlateTestSetupDlg.getRootPassword(),
                                                2,
                                                serialNumber,
                                                module) == 1)
                                {
                                    // verify the program's success
                                    BufferedReader fd = null;

                                    try
                                    {
                                        fd = new BufferedReader(new FileReader(new File(tempDir + "sn" + serialNumber + "_" + "result.txt")));
                                    }
                                    catch(FileNotFoundException e)
                                    {
                                        error(module + ": " + "Script results file not found locally");
                                        return(false);
                                    }

                                    String testResults = null;
                                    String testResult = null;

                                    try
                                    {
                                        testResult = fd.readLine();
                                    }
                                    catch(IOException e)
                                    {
                                    }
                                    try
                                    {
                                        fd.close();
                                    }
                                    catch(IOException e)
                                    {
                                    }

                                    // Only the first line matters: any text starting with PASS
                                    // (any case) succeeds. An empty or missing line becomes
                                    // "Unspecified script error". Other text is a warning for
                                    // Serial modules, so the run continues, and an error for the
                                    // rest.
                                    if(testResult != null)
                                    {
                                        if(testResult.length() == 0)
                                            testResult = null;
                                        if(testResult != null && testResult.toUpperCase().startsWith("PASS"))
                                            testResults = "Completed";
                                    }

                                    if(testResults != null)
                                    {
                                        // delete remote result file
                                        debugLog(serialNumber, module, "Deleting remote result file " + module.toLowerCase() + "_result.txt");
                                        interactiveStatus(module, "Deleting remote result file");
                                        // After a pass the remote result and script are removed; a
                                        // failed delete fails the module.
                                        if(deleteFile(ftpcom, ss, module.toLowerCase() + "_result.txt", "/tmp", "root", SlateTestSetupDlg.getRootPassword(), 2, serialNumber, module))
                                        {
                                            debugLog(serialNumber, module, "Deleting remote script file");
                                            interactiveStatus(module, "Deleting remote script file");
                                            // delete remote file
                                            if(!deleteFile(ftpcom, ss, module.toLowerCase() + ".ini", "/tmp", "root", SlateTestSetupDlg.getRootPassword(), 2, serialNumber, module))
                                            {
                                                error(module + ": " + "Cannot delete remote script file");
                                                return(false);
                                            }
                                        }
                                        else
                                        {
                                            error(module + ": " + "Cannot delete remote result file");
                                            return(false);
                                        }

                                    }
                                    else
                                    {
                                        // check for a warning
                                        if(testResult == null)
                                        {
                                            // Returns at once; the warning and error branches
                                            // below fall through to the final return.
                                            error(module + ": " + "Unspecified script error");
                                            return(false);
                                        }
                                        else
                                        {
                                            // allow Serial tests to return a warning status
                                            if(module.startsWith("Serial"))
                                                warning(module + ": " + testResult);
                                            else
                                                error(module + ": " + testResult);
                                        }
                                    }
                                }
                                else
                                {
                                    error(module + ": " + "Cannot retrieve script results");
                                    return(false);
                                }
                            }
                            else
                            {
                                error(module + ": " + "Script did not complete within specified timeout");
                                return(false);
                            }
                        }
                        else
                        {
                            error(module + ": " + "Cannot send the script file");
                            return(false);
                        }
                    }
                }
                else
                {
                    error(module + ": " + "Cannot delete remote script file");
                    return(false);
                }
            }
            else
            {
                error(module + ": " + "Cannot delete remote result file");
                return(false);
            }
            // True unless error() was called, which includes a non-Serial script failure.
            return(_tu._testInProgress);
        }

        /**
         * Drains output, then tries up to 20 times to get '#' after a CR, then drains again so the
         * prompt's trailing bytes do not confuse the next read. Failure calls error() and stops
         * the run.
         */
        protected boolean getPrompt(String module,
                                    String serialNumber,
                                    SimpleSocket ss)
        {
            // get prompt from the serial port
            waitIdle(ss, 1000);
            debugLog(serialNumber, module, "Getting the remote prompt");
            interactiveStatus(module, "Getting the remote prompt");
            boolean loop = true;
            int retries = 20;

            while(loop && retries-- > 0)
            {
                sendTelnetByte(ss, 13);
                if(wait(ss, 35, 20000))
                    loop = false;
            }
            if(loop)
            {
                error(module + ": " + "Cannot get the telnet prompt (d)");
                return(false);
            }
            waitIdle(ss, 1000);

            return(true);
        }

        /**
         * Sends statserial for the port, keeps the last non-empty line received before 2 s of
         * silence and parses it as an integer: "192" gives 192 & 0x80 = 128, which matches check
         * 1. No output gives false.
         */
        protected boolean checkRIState(String module,
                                       String serialNumber,
                                       String port,
                                       int check,
                                       SimpleSocket ss)
        {
            int timeout;
            int val;

            // gps control to gpio
            debugLog(serialNumber, module, "Reading RI In (s/b " + check + ")");
            interactiveStatus(module, "Reading RI In (s/b " + check + ")");
            sendTelnetBuf(ss, "statserial -d " + port + "\r");
            // keep the last non-empty line
            timeout = 100;
            // Each CR or LF ends a line; empty lines keep the previous value.
            StringBuffer sb = new StringBuffer();
            String outputdata = "";
            while(timeout > 0)
            {
                if(dataAvailable(ss))
                {
                    val = getTelnetByte(ss);
                    switch(val)
                    {
                        case 10:
                        case 13:
                            if(sb.length() > 0)
                                outputdata = sb.toString();
                            sb.setLength(0);
                            break;
                        default:
                            sb.append((char)val);
                            break;
                    }
                    timeout = 100;
                }
                else
                {
                    Misc.sleep(20);
                    --timeout;
                }
            }

            // parse the statserial output
            if(outputdata.length() > 0)
            {
                int temp;

                temp = 0;
                // Check 1 expects the bit set, anything else expects it clear.
                if(check == 1)
                    temp = 0x80;
                if((Misc.atoi(outputdata) & 0x80) == temp)
                    return(true);
                else
                    return(false);
            }
            else
                return(false);

        }

        /**
         * Same as checkRIState but on bit 0x40: "64" matches check 1 and fails check 0.
         */
        protected boolean checkDCDState(String module,
                                        String serialNumber,
                                        String port,
                                        int check,
                                        SimpleSocket ss)
        {
            int timeout;
            int val;

            // gps control to gpio
            debugLog(serialNumber, module, "Reading DCD In (s/b " + check + ")");
            interactiveStatus(module, "Reading DCD In (s/b " + check + ")");
            sendTelnetBuf(ss, "statserial -d " + port + "\r");
            // keep the last non-empty line
            timeout = 100;
            StringBuffer sb = new StringBuffer();
            String outputdata = "";
            while(timeout > 0)
            {
                if(dataAvailable(ss))
                {
                    val = getTelnetByte(ss);
                    switch(val)
                    {
                        case 10:
                        case 13:
                            if(sb.length() > 0)
                                outputdata = sb.toString();
                            sb.setLength(0);
                            break;
                        default:
                            sb.append((char)val);
                            break;
                    }
                    timeout = 100;
                }
                else
                {
                    Misc.sleep(20);
                    --timeout;
                }
            }

            // parse the statserial output
            if(outputdata.length() > 0)
            {
                int temp;

                temp = 0;
                // Check 1 expects 0x40 set, anything else expects it clear.
                if(check == 1)
                    temp = 0x40;
                if((Misc.atoi(outputdata) & 0x40) == temp)
                    return(true);
                else
                    return(false);
            }
            else
                return(false);
        }

        /**
         * Reads /proc/kmissp and tests bit 0x1 of the Flags value: "Flags=3" gives 3 & 1 = 1 and
         * passes. Failure and missing output are reported as warnings, not errors.
         */
        protected boolean checkGPINIs1(String module,
                                       String serialNumber,
                                       SimpleSocket ss)
        {
            int timeout;
            int val;

            // cat /proc/kmissp get GP value from GP_IN
            debugLog(serialNumber, module, "Reading GP In (s/b 1)");
            interactiveStatus(module, "Reading GP In (s/b 1)");
            sendTelnetBuf(ss, "cat /proc/kmissp\r");
            // collect the Flags value
            timeout = 100;
            StringBuffer lsb = new StringBuffer();
            String outputdata = "";
            while(timeout > 0)
            {
                if(dataAvailable(ss))
                {
                    val = getTelnetByte(ss);
                    switch(val)
                    {
                    case 10:
                    case 13:
                        if(lsb.length() > 0)
                        {
                            if(lsb.toString().startsWith("Flags="))
                                outputdata += lsb.substring(6);
                        }
                        lsb.setLength(0);
                        break;
                    default:
                        lsb.append((char)val);
                        break;
                    }
                    timeout = 100;
                }
                else
                {
                    Misc.sleep(20);
                    --timeout;
                }
            }

            // parse the flags
            if(outputdata.length() > 0)
            {
                int temp;
                int m;

                temp = 0x1;
                // Only bit 0x1 is tested; other Flags bits are ignored.
                m = Misc.atoi(outputdata) & temp;

                if(m != 0)
                    return(true);
                else
                {
                    warning(module + ": " + "GP is not looping back (1)");
                    return(false);
                }
            }
            else
            {
                warning(module + ": " + "Cannot get GP In status");
                return(false);
            }
        }

        /**
         * Mirror of checkGPINIs1: passes when bit 0x1 of Flags is clear, "Flags=2" passing and
         * "Flags=3" failing.
         */
        protected boolean checkGPINIs0(String module,
                                       String serialNumber,
                                       SimpleSocket ss)
        {
            int timeout;
            int val;

            // cat /proc/kmissp get GP value from GP_IN
            debugLog(serialNumber, module, "Reading GP In (s/b 0)");
            interactiveStatus(module, "Reading GP In (s/b 0)");
            sendTelnetBuf(ss, "cat /proc/kmissp\r");
            // collect the Flags value
            timeout = 100;
            StringBuffer lsb = new StringBuffer();
            String outputdata = "";
            while(timeout > 0)
            {
                if(dataAvailable(ss))
                {
                    val = getTelnetByte(ss);
                    switch(val)
                    {
                    case 10:
                    case 13:
                        if(lsb.length() > 0)
                        {
                            if(lsb.toString().startsWith("Flags="))
                                outputdata += lsb.substring(6);
                        }
                        lsb.setLength(0);
                        break;
                    default:
                        lsb.append((char)val);
                        break;
                    }
                    timeout = 100;
                }
                else
                {
                    Misc.sleep(20);
                    --timeout;
                }
            }

            // parse the flags
            if(outputdata.length() > 0)
            {
                int temp;
                int m;

                temp = 0x1;
                m = Misc.atoi(outputdata) & temp;

                if(m == 0)
                    return(true);
                else
                {
                    warning(module + ": " + "GP is not looping back (0)");
                    return(false);
                }
            }
            else
            {
                warning(module + ": " + "Cannot get GP In status");
                return(false);
            }
        }

        /**
         * run method
         */
        public void run()
        {
            // Order of a run: telnet login as root and su, Eth0 and Eth1 FTP round trips, PreTest,
            // General, serial scripts, CF1, CF2, SD, GPIO. Each step after the first needs
            // _testInProgress still set. Login failures return early with the flag already cleared
            // by error().
            if(_interactive)
                _stf.updateGUIDisplay(_stf.jScrollPane1);

            // create socket
            _tu._currentTest.setText("Login");
            debugLog(_tu._eth1, _tu._eth1, "Telnet login");
            interactiveStatus(_tu._eth1, "Telnet login");
            // Up to 5 connection attempts 10 s apart, about 50 s at most.
            int numberOfRetrys = 0;
            SimpleSocket ss = null;

            while(numberOfRetrys < 5)
            {
                ss = new SimpleSocket(_tu._eth1, SlateTestFrame.TELNETPORT);
                try
                {
                    ss.connect();
                    break;
                }
                catch(Exception e)
                {
                    // sleep ten seconds waiting for Linux to come up
                    Misc.sleep(10000);
                    ++numberOfRetrys;
                }
            }

            // ss is never null after the loop, so the connection state is what is tested.
            if(ss == null || !ss.isConnected())
            {
                error(_tu._eth1 + ": " + "Telnet connection cannot be made");
                return;
            }

            debugLog(_tu._eth1, _tu._eth1, "Negotiating telnet");
            // Waits up to 40 s for the first byte from the server.
            interactiveStatus(_tu._eth1, "Negotiating telnet");
            // go to sleep and wait for Linux bootup
            waitSomething(ss, 40);

            // Option handling: for IAC (255) DO (253) x it answers IAC WONT (252) x. For IAC
            // followed by any other byte, one more byte is read and discarded with no reply. The
            // loop ends on the first byte that is not IAC, which is consumed and lost, or when
            // nothing arrives, since -1 is not 255.
            if(ss.isConnected())
            {
                // refuse every telnet option the server asks for
                while(true)
                {
                    // sleep a maximum of twenty seconds waiting for Linux to come up
                    waitSomething(ss, 20);
                    // Each read here follows a wait of up to 20 s, so a silent server adds that
                    // delay before the loop ends.
                    if(getTelnetByte(ss) == 255)
                    {
                        // sleep a maximum of twenty seconds waiting for Linux to come up
                        waitSomething(ss, 20);
                        // 253 is DO; other commands such as WILL take the else branch, which drops
                        // their option byte.
                        if(getTelnetByte(ss) == 253)
                        {
                            int verb;

                            // sleep a maximum of twenty seconds waiting for Linux to come up
                            waitSomething(ss, 20);
                            verb = getTelnetByte(ss);
                            // Reply IAC WONT with the same option code.
                            sendTelnetByte(ss, 255);
                            sendTelnetByte(ss, 252);
                            sendTelnetByte(ss, verb);
                        }
                        else
                        {
                            // skip the next byte
                            getTelnetByte(ss);
                        }
                    }
                    else
                    {
                        // The byte read above is discarded here.
                        break;
                    }
                }
            }

            if(ss.isConnected())
            {
                // Waits for the ':' that ends the login prompt, allowing 30 s of quiet.
                if(!wait(ss, 58, 30000))
                {
                    error(_tu._eth1 + ": " + "Cannot get telnet login (2)");
                    ss.disconnect();
                    return;
                }

                waitIdle(ss, 1000);
                // User name then CR as a separate byte.
                sendTelnetBuf(ss, "root");
                sendTelnetByte(ss, 13);
            }

            // sleep a maximum of 40 seconds waiting for a response
            if(ss.isConnected())
            {
                if(!wait(ss, 58, 40000))
                {
                    error(_tu._eth1 + ": " + "Cannot get telnet pwd request");
                    ss.disconnect();
                    return;
                }

                waitIdle(ss, 1000);
                // The password goes out without a line end; the first CR of the prompt loop below
                // ends it.
                sendTelnetBuf(ss, SlateTestSetupDlg.getRootPassword());
            }

            if(ss.isConnected())
            {
                // get the prompt
                boolean found = false;
                int limit = 20;

                // Up to 20 CRs, each allowing 40 s of quiet, until the '#' prompt appears.
                while(limit-- > 0 && !found)
                {
                    sendTelnetByte(ss, 13);
                    // sleep a maximum of 40 seconds waiting for a response
                    if(wait(ss, 35, 40000))
                        found = true;
                }
                if(!found)
                {
                    error(_tu._eth1 + ": " + "Cannot get the telnet prompt (a)");
                    ss.disconnect();
                    return;
                }
                waitIdle(ss, 1000);
                // su asks for the root password again, which goes out the same way and is ended by
                // the next prompt loop's CR.
                sendTelnetBuf(ss, "su");
                sendTelnetByte(ss, 13);

                if(!wait(ss, 58, 40000))
                {
                    error(_tu._eth1 + ": " + "Cannot get telnet pwd request");
                    ss.disconnect();
                    return;
                }

                waitIdle(ss, 1000);
                // As at the login, the CR that ends this password comes from the prompt loop
                // below.
                sendTelnetBuf(ss, SlateTestSetupDlg.getRootPassword());
            }

            if(ss.isConnected())
            {
                // get the prompt
                boolean found = false;
                int limit = 20;

                while(limit-- > 0 && !found)
                {
                    sendTelnetByte(ss, 13);
                    // sleep a maximum of 40 seconds waiting for a response
                    if(wait(ss, 35, 40000))
                        found = true;
                }
                if(!found)
                {
                    error(_tu._eth1 + ": " + "Cannot get the telnet prompt (e)");
                    ss.disconnect();
                    return;
                }
                waitIdle(ss, 1000);
            }

            // execute ftp tests
            if(!_tu._eth1.equals("NONE"))
            {
                // The Eth0 round trip always runs when an address is set; its FTP files go to /tmp
                // with no mount check.
                _tu._currentTest.setText("Eth0");
                ftpTest(_tu._eth1, "Eth0", _tu._sn, ss, "/tmp", null);
            }

            if(_tu._testInProgress)
            {
                if(!_tu._eth2.equals("NONE"))
                {
                    _tu._currentTest.setText("Eth1");
                    // FTP goes to the Eth1 address, while the service restarts still go through
                    // the Eth0 telnet session.
                    ftpTest(_tu._eth2, "Eth1", _tu._sn, ss, "/tmp", null);
                }
            }

            // PreTest runs before the General test
            if(_tu._testInProgress) // test still good to run?
            {
                // PreTest has no selector and always runs here. The command workers it launches
                // share _testInProgress with this thread, and each sets it false when it finishes,
                // so a worker ending before this run does skips the remaining modules.
                _tu._currentTest.setText("PreTest");
                scriptTest(_tu._eth1, "PreTest", _tu._sn, ss);
            }

            if(_tu._testInProgress) // test still good to run?
            {
                // General runs unless its selector is at "No".
                if(_tu._general.getSelectedIndex() != 0)
                {
                    _tu._currentTest.setText("General");
                    scriptTest(_tu._eth1, "General", _tu._sn, ss);
                }
            }

            // run the serial-port scripts
            if(_tu._testInProgress) // test still good to run?
            {
                // One script per configured port, run in list order.
                if(_tu._serial.getSelectedIndex() != 0)
                {
                    int i;

                    for(i = 0; i < _tu._serialPorts.size(); i++)
                    {
                        // create the specified .ini file
                        // string replace all instances of ttySX with serialPort
                        String port = (String)_tu._serialPorts.get(i);

                        _tu._currentTest.setText(port);
                        try
                        {
                            // copy serial.ini to serial x.ini while replacing all instances of "ttySX"
                            String newFileName;
                            FileWriter datao;
                            BufferedReader datain;
                            String str;

                            // Port "ttyS1" gives "serialttys1.ini", written to the working
                            // directory.
                            newFileName = ("serial" + port + ".ini").toLowerCase();
                            datao = new FileWriter(newFileName, false);
                            // Read from the working directory, not from the base directory where
                            // scriptTest looks for scripts.
                            datain = new BufferedReader(new FileReader("serial.ini"));
                            while((str = datain.readLine()) != null)
                            {
                                if(str.indexOf("ttySX") >= 0)
                                    str = str.replaceAll("ttySX", port);
                                // Lowercases the result file name because scriptTest fetches the
                                // lowercased module name plus "_result.txt": port ttyS1 turns
                                // "ttySX_result.txt" into "ttyS1_result.txt" and then
                                // "ttys1_result.txt", which matches module "SerialttyS1".
                                if(str.indexOf(port + "_result") >= 0)
                                    str = str.replaceAll(port + "_result", (port + "_result").toLowerCase());
                                datao.write(str);
                                datao.write(Misc.EOL);
                            }
                            datain.close();
                            datao.close();
                        }
                        catch(IOException e)
                        {
                            // A script that cannot be written clears _testInProgress, so the check
                            // below ends the loop.
                            error(("Serial: " + "Couldn't create script: " + e.toString()));
                        }

                        // should the script test run?
                        if(_tu._testInProgress)
                        {
                            // A failing serial script normally gives only a warning and a true
                            // result, so the loop goes on; false comes only from error paths.
                            if(scriptTest(_tu._eth1, "Serial" + port, _tu._sn, ss))
                            {
                                // continue
                            }
                            else
                            {
                                // drop out of the loop
                                break;
                            }
                        }
                        else
                            break;
                    }
                }
            }

            if(_tu._testInProgress)
            {
                if(_tu._cf1.getSelectedIndex() != 0)
                {
                    _tu._currentTest.setText("CF1");
                    // Storage round trips need their device in /proc/mounts: CF1 /dev/hda1, CF2
                    // /dev/hdb1, SD /dev/mmca1.
                    ftpTest(_tu._eth1, "CF1", _tu._sn, ss, "/tmp", "/dev/hda1");
                }
            }

            if(_tu._testInProgress)
            {
                if(_tu._cf2.getSelectedIndex() != 0)
                {
                    _tu._currentTest.setText("CF2");
                    ftpTest(_tu._eth1, "CF2", _tu._sn, ss, "/tmp", "/dev/hdb1");
                }
            }

            if(_tu._testInProgress)
            {
                if(_tu._sd.getSelectedIndex() != 0)
                {
                    _tu._currentTest.setText("SD");
                    ftpTest(_tu._eth1, "SD", _tu._sn, ss, "/tmp", "/dev/mmca1");
                }
            }

            if(_tu._testInProgress)
            {
                if(_tu._gpio.getSelectedIndex() != 0)
                {
                    _tu._currentTest.setText("GPIO");
                    // GPIO runs last.
                    scriptTest(_tu._eth1, "GPIO", _tu._sn, ss);
                }
            }

            // Cleared only after a run without errors, so a failed run keeps the failing module's
            // name visible.
            if(_tu._testInProgress)
                _tu._currentTest.setText("");
            if(_tu._testInProgress && _interactive )
            {
                GUI.info("Test completed");
                _stf.statusMsg("Ready");
            }
            if(ss.isConnected())
                ss.disconnect();
            // Cleared unconditionally, which also ends the run for anything else that checks this
            // unit's flag.
            _tu._testInProgress = false;

            if(_interactive)
                _stf.updateGUIDisplay(_stf.jScrollPane1);
        }
    }

    /***
     * runs a console command on the unit and collects its result file
     */
    static class CommandWorker extends Thread
    {
        /**
         * Runs one command on the unit's console port, waits for a line containing "<word>
         * complete" or "<word> error", then fetches /tmp/<word>_result.txt over FTP and looks for
         * PASS. The run is tried up to 3 times.
         */
        TestUnit _tu;
        boolean _interactive;
        String _command;
        String _maincommand;
        long _timeout;

        /**
         * Constructor
         */
        CommandWorker(TestUnit owner, TestUnit unit, boolean interactive, long timeout, String maincommand, String command)
        {
            _tu = unit;
            _interactive = interactive;
            _timeout = timeout;
            _maincommand = maincommand;
            _command = command;
            // Console commands end with LF, unlike the telnet workers, which end theirs with CR.
            _command += "\n";
        }

        public void interrupt()
        {
            super.interrupt();
        }

        public void error(String msg)
        {
            _tu.setError(msg);
            _tu._testInProgress = false;
            if(_interactive)
            {
                _stf.statusMsg("Ready");
                GUI.info(msg);
                _stf.updateGUIDisplay(_stf.jScrollPane1);
            }
        }

        public void warning(String msg)
        {
            _tu.setWarning(msg);
            if(_interactive)
            {
                _stf.statusMsg("Ready");
                GUI.info(msg);
                _stf.updateGUIDisplay(_stf.jScrollPane1);
            }
        }

        public void interactiveStatus(String module, String update)
        {
            if(_interactive)
                _stf.statusMsg(module+": "+update);
        }

        /**
         * Reads until one second passes with nothing waiting. No input gives false, a '>' anywhere
         * means the prompt arrived and gives true, and otherwise the fixed console password line
         * is sent and the loop repeats. A console that keeps answering without '>' keeps this loop
         * going.
         */
        public boolean sendPassword(SimpleSocket ss) throws IOException
        {
            String pass;

            while(true)
            {
                // collect input until the line stays quiet for a second
                boolean prompt = false;
                int chars = 0;
                while(true)
                {
                    if(ss.getInputStream().available() > 0)
                    {
                        int look = ss.getInputStream().read();
                        ++chars;
                        // The '>' may arrive anywhere in the burst; reading continues to the end
                        // of it.
                        if(look == '>')
                        {
                            // we've gotten the prompt
                            prompt = true;
                        }
                        continue;
                    }
                    // One second of silence after the last byte ends the burst.
                    Misc.sleep(1000);
                    if(ss.getInputStream().available() <= 0)
                    {
                        // done waiting
                        break;
                    }
                }
                // Nothing at all received means the console is not responding.
                if(chars == 0)
                {
                    return(false);
                }
                if(prompt)
                {
                    // a prompt was received - no need to send password
                    return(true);
                }
                // otherwise, we send the password and look again
                pass = "PASSWORD_PLACEHOLDER\n";
                // Flushed so the line leaves at once.
                OutputStream os = ss.getOutputStream();
                os.write(pass.getBytes());
                os.flush();

                // wait a second
                Misc.sleep(1000);
            }
        }

        /**
         * Unlike TestWorker's version there is no telnet session here, so failures wait 4 s
         * between the 20 attempts. The lock on SlateTestFrame._sync is held through the waits, up
         * to about 80 s, blocking FTP work for every other unit.
         */
        boolean deleteFile(FTPCom ftpcom,
                           String file,
                           String path,
                           String user,
                           String password,
                           int mode,
                           String serialNumber,
                           String module)
        {
            int retries = 20;
            boolean result = false;

            synchronized(SlateTestFrame._sync)
            {
                for(retries = 0; retries < 20; retries++)
                {
                    debugLog(serialNumber, module, "deleteFile retry attempt " + retries);
                    result = ftpcom.deleteFile(file,
                                               path,
                                               user,
                                               password,
                                               mode);
                    if(!result)
                    {
                        // failure, wait 4-seconds
                        Misc.sleep(4000);
                    }
                    else
                    {
                        // get out of here
                        break;
                    }
                }
                debugLog(serialNumber, module, "deleteFile final result " + result);
                return(result);
            }
        }

        /**
         * Same 20 attempts and 4 s waits under the shared lock as deleteFile; only a result of 1
         * is used as success by the caller.
         */
        int getAsciiFile(FTPCom ftpcom,
                         String getFile,
                         String putFile,
                         String path,
                         String user,
                         String password,
                         int mode,
                         String serialNumber,
                         String module)
        {
            int retries = 20;
            int result = -1;

            synchronized(SlateTestFrame._sync)
            {
                for(retries = 0; retries < 20; retries++)
                {
                    debugLog(serialNumber, module, "getAsciiFile retry attempt " + retries);
                    result = ftpcom.getAsciiFile(getFile,
                                                 putFile,
                                                 path,
                                                 user,
                                                 password,
                                                 mode);
                    if(result <= 0)
                    {
                        // failure, sleep for 4 seconds
                        Misc.sleep(4000);
                    }
                    else
                    {
                        // get out of here
                        break;
                    }
                }
                debugLog(serialNumber, module, "getAsciiFile final result " + result);
                return(result);
            }
        }

        /**
         * Returns printable ASCII up to the first CR or LF, the deadline or a disconnect, dropping
         * other control bytes. For "ok\r\n" one call returns "ok" and the next returns "" for the
         * leftover LF. Null means end of stream or no input stream; "" can also mean the deadline
         * passed.
         */
        public String getLine(SimpleSocket ss, long endtime) throws IOException
        {
            int val, lastVal;
            StringBuffer sb = new StringBuffer();

            lastVal = 0;
            sb.setLength(0);
            InputStream is = ss.getInputStream();
            if(is == null)
                return(null);
            val = 0;
            // Polls every 100 ms while nothing is waiting, so the deadline is checked at least
            // that often.
            while(System.currentTimeMillis() < endtime && ss.isConnected() && val != 13 && val != 10)
            {
                if(is.available() > 0)
                {
                    // valid character
                    val = is.read();
                    // check for eof
                    if(val == -1)
                        return(null);
                    // is this eol?
                    if(val == 10 && lastVal == 13)
                    {
                        // ignore the linefeed
                        val = 0;
                        continue;
                    }
                    // Only bytes 32 to 126 are kept in the line.
                    lastVal = val;
                    // is this printable ascii?
                    if(val >= 32 && val <= 126)
                    {
                        // append the character to the stringbuffer
                        sb.append((char)(0xff & val));
                    }
                }
                else
                {
                    Misc.sleep(100);
                }
            }

            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dateString = df.format(new Date());
            System.out.println("console: " +
                               dateString +
                               " " +
                               sb.toString());

            // Every line read is also echoed to stdout with a "console:" prefix.
            return(sb.toString());
        }

        public void debugLog(String serialNumber, String module, String update)
        {
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dateString = df.format(new Date());
            System.out.println("dbg: " +
                               dateString +
                               ": " +
                               serialNumber + " " +
                               module + " "+
                               update);
        }

        /**
         * run method
         */
        public void run()
        {
            // Up to 3 attempts. An attempt that ends in an error branch that uses continue starts
            // the next attempt at once; one that finishes with an error or a retryable warning
            // sleeps 60 s first.
            long endtime;
            String line;

            if(_interactive)
                _stf.updateGUIDisplay(_stf.jScrollPane1);

            // wait is the pause in milliseconds between attempts that reach the end of the loop
            // body.
            int j, retryCount = 3;
            long wait = 60000;
            String tempDir = System.getProperty("java.io.tmpdir");

            if(!tempDir.endsWith(File.separator))
                tempDir += File.separator;

            String error = null;
            String warning = null;

            for(j = 0; j < retryCount; j++)
            {
                // Each attempt starts clean, so only the last attempt's error and warning are
                // reported.
                error = null;
                warning = null;
                // cleared for commands whose review warning should not be retried
                boolean retryOnWarning = true;

                // create serial connection
                _tu._currentTest.setText("Login");
                debugLog(_tu._eth1, _tu._eth1, "Console login");
                interactiveStatus(_tu._eth1, "Console login");
                // A new console connection per attempt, closed in the finally block.
                SimpleSocket ss = new SimpleSocket(_tu._eth1, SlateTestFrame.RHCONSOLEPORT);

                try
                {
                    // Blocks until one byte of the welcome text arrives and discards it, then
                    // waits 2 s for the rest before the password step.
                    ss.connect();

                    // advance past the welcome sign off
                    ss.getInputStream().read();

                    // sleep for 2 seconds
                    Misc.sleep(2000);

                    // password
                    if(!sendPassword(ss))
                        throw(new Exception("Can't send password"));

                    // FTP to the same address as the console.
                    FTPCom ftpcom = new FTPCom(_tu._eth1);

                    // delete any remnants of local result file from a past test
                    new File(tempDir + "sn" + _tu._sn + "_" + "result.txt").delete();
                    debugLog(_tu._sn, _maincommand, "Deleting remote result file " + _maincommand + "_result.txt");
                    interactiveStatus(_maincommand, "Deleting remote result file");
                    // The remote result file is cleared before the command is sent, so only this
                    // run's result can be fetched afterwards.
                    if(deleteFile(ftpcom,
                                  _maincommand + "_result.txt",
                                  "/tmp",
                                  "root",
                                  SlateTestSetupDlg.getRootPassword(),
                                  2,
                                  _tu._sn,
                                  _maincommand))
                    {
                        // send the command
                        OutputStream os = ss.getOutputStream();
                        // Sent and flushed in one write.
                        os.write(_command.getBytes());
                        os.flush();

                        // sleep for 1 second
                        Misc.sleep(1000);

                        _tu._currentTest.setText("Processing");

                        // wait for the completion response
                        debugLog(_tu._sn, _maincommand, "cmd start: " + _timeout);

                        boolean responseRead = false;

                        // The command's full timeout, counted from here.
                        endtime = System.currentTimeMillis() + _timeout;
                        while(System.currentTimeMillis() < endtime)
                        {
                            if((line = getLine(ss, endtime)) != null)
                            {
                                // Lowercased match: word "noisetest" matches "NoiseTest complete"
                                // or "noisetest error: ...". Either ends the wait; the result file
                                // decides pass or fail.
                                if(line.toLowerCase().indexOf(_maincommand + " complete") >= 0 ||
                                   line.toLowerCase().indexOf(_maincommand + " error") >= 0)
                                {
                                    debugLog(_tu._sn, _maincommand, "resp: " + line);
                                    responseRead = true;
                                    break;
                                }
                            }
                            else
                            {
                                // wait 1 seconds
                                Misc.sleep(1000);
                            }
                        }

                        debugLog(_tu._sn, _maincommand, "cmd end");
                        _tu._currentTest.setText("");

                        // A deadline reached without a completion line is the timeout branch.
                        if(responseRead)
                        {
                            // the command completed
                            debugLog(_tu._sn, _maincommand, "Command completed");
                            // retrieve the result file
                            debugLog(_tu._sn, _maincommand, "Retrieving the command results");
                            // Waits 2 s before fetching the result file.
                            Misc.sleep(2000);
                            interactiveStatus(_maincommand, "Retrieving the command results");
                            int getStatus = getAsciiFile(ftpcom,
                                                         _maincommand + "_result.txt",
                                                         tempDir + "sn" + _tu._sn + "_" + "result.txt",
                                                         "/tmp",
                                                         "root",
                                                         SlateTestSetupDlg.getRootPassword(),
                                                         2,
                                                         _tu._sn,
                                                         _maincommand);
                            // Any other status gives the retrieval error below.
                            if(getStatus == 1)
                            {
                                // verify the program's success
                                BufferedReader fd = null;

                                try
                                {
                                    fd = new BufferedReader(new FileReader(new File(tempDir + "sn" + _tu._sn + "_" + "result.txt")));
                                }
                                catch(FileNotFoundException e)
                                {
                                    // continue skips the 60 s sleep, but the finally block still
                                    // disconnects.
                                    error = _maincommand + ": " + "Command results file not found locally";
                                    continue;
                                }

                                String testResult = null;
                                String loString = null;

                                try
                                {
                                    loString = fd.readLine();
                                }
                                catch(IOException e)
                                {
                                }
                                try
                                {
                                    fd.close();
                                }
                                catch(IOException e)
                                {
                                }

                                if(loString != null)
                                {
                                    if(loString.length() == 0)
                                        loString = null;
                                    // Any first line starting with PASS (any case) succeeds; blank
                                    // or other text becomes "Needs review".
                                    if(loString != null && loString.toUpperCase().startsWith("PASS"))
                                        testResult = "Completed";
                                }

                                // A pass only needs the remote result file deleted; a failed
                                // delete is an error and leads to a retry.
                                if(testResult != null)
                                {
                                    // delete the remote result file
                                    debugLog(_tu._sn, _maincommand, "Deleting remote result file " + _maincommand + "_result.txt");
                                    interactiveStatus(_maincommand, "Deleting remote result file");
                                    if(!deleteFile(ftpcom,
                                                   _maincommand + "_result.txt",
                                                   "/tmp",
                                                   "root",
                                                   SlateTestSetupDlg.getRootPassword(),
                                                   2,
                                                   _tu._sn,
                                                   _maincommand))
                                    {
                                        // there was an error deleting the results file
                                        error = _maincommand + ": " + "Cannot delete remote result file";
                                    }
                                }
                                else
                                {
                                    // something happened - this is a warning
                                    warning = _maincommand + ": " + "Needs review";

                                    // copy off the results file, and the second results file if there is one
                                    String secondFile = null;

                                    // Picks the extra result file to save: rsverify, vcoverify,
                                    // calcheck (calchk), daccheck (dacchk), vcocheck (vcochk),
                                    // noisetest (noise), sohcheck (sohchk). rsverify, noisetest
                                    // and tempcheck also turn off the retry on this warning.
                                    if(_maincommand.startsWith("rsverify"))
                                    {
                                        secondFile = "rsverify";
                                        retryOnWarning = false;
                                    }
                                    if(_maincommand.startsWith("vcoverify"))
                                    {
                                        secondFile = "vcoverify";
                                    }
                                    else if(_maincommand.startsWith("calcheck"))
                                    {
                                        secondFile = "calchk";
                                    }
                                    else if(_maincommand.startsWith("daccheck"))
                                    {
                                        secondFile = "dacchk";
                                    }
                                    else if(_maincommand.startsWith("vcocheck"))
                                    {
                                        secondFile = "vcochk";
                                    }
                                    else if(_maincommand.startsWith("noisetest"))
                                    {
                                        secondFile = "noise";
                                        retryOnWarning = false;
                                    }
                                    else if(_maincommand.startsWith("tempcheck"))
                                    {
                                        retryOnWarning = false;
                                    }
                                    else if(_maincommand.startsWith("sohcheck"))
                                    {
                                        secondFile = "sohchk";
                                    }
                                    // The timestamp prefix keeps each copy under a distinct name
                                    // in /tmp.
                                    long msec = System.currentTimeMillis();
                                    LocalCalendar lc = new LocalCalendar(msec);
                                    String prefix = lc.toFileName();
                                    // For word "calcheck" and prefix P the command is "cp
                                    // /tmp/calcheck_result.txt /tmp/P_calcheck_result.txt; cp
                                    // /tmp/calchk_results.txt /tmp/P_calchk_results.txt"; note
                                    // "_results" for the second file.
                                    String command = "cp /tmp/" + _maincommand + "_result.txt /tmp/" + prefix + "_" + _maincommand + "_result.txt";
                                    if(secondFile != null)
                                        command += "; cp /tmp/" + secondFile + "_results.txt /tmp/" + prefix + "_" + secondFile + "_results.txt";

                                    debugLog(_tu._sn, _maincommand, command);
                                    // Blocks this worker until the telnet copy finishes; an error
                                    // there is recorded on the unit and clears _testInProgress.
                                    _tu.runXSCommand(command);
                                }
                            }
                            else
                            {
                                // could not retrieve result file
                                error = _maincommand + ": " + "Cannot retrieve remote result file";
                            }
                        } // command complete
                        else
                        {
                            // command did not complete
                            error = _tu._eth1 + ": " + _maincommand + " timed out";
                            // A timeout retries at once without the 60 s pause.
                            continue;
                        }
                    }
                    else
                    {
                        // otherwise set the error message and retry
                        error = _maincommand + ": " + "Cannot delete remote FTP file (1)";
                        continue;
                    }
                }
                catch(Exception exc)
                {
                    // Any exception in the attempt, including sendPassword's failure, is reported
                    // as a connection failure.
                    error = _tu._eth1 + ": " + "Console connection cannot be made";
                    continue;
                }
                finally
                {
                    // Runs on every path, including continue, so each attempt closes its own
                    // connection.
                    if(ss.isConnected())
                        ss.disconnect();
                }
                // Stops when there is no error and either no warning or a warning that must not be
                // retried. Example: a noisetest "Needs review" stops at once; a calcheck one
                // retries after 60 s, up to 3 attempts.
                if((error == null) && (!retryOnWarning || warning == null))
                    break;
                Misc.sleep(wait);
            } // for j

            // error() also clears _testInProgress.
            if(error != null)
            {
                debugLog(_tu._sn, _maincommand, error);
                error(error);
            }

            if(warning != null)
            {
                warning(warning);
            }
            if(_tu._testInProgress)
                _tu._currentTest.setText("");
            if(_tu._testInProgress && _interactive)
            {
                GUI.info("Command completed");
                _stf.statusMsg("Ready");
            }
            // Cleared unconditionally; a TestWorker running for the same unit stops at its next
            // check.
            _tu._testInProgress = false;

            if(_interactive)
                _stf.updateGUIDisplay(_stf.jScrollPane1);

        }
    }

    /***
     * runs a shell command on the unit over telnet
     */
    static class XSCommandWorker extends Thread
    {
        /**
         * Runs one shell command as root over telnet for runXSCommand, which polls completed()
         * from another thread.
         */
        TestUnit _tu;
        String _command;
        boolean _interactive;
        /**
         * Volatile so the polling thread sees the final write.
         */
        volatile boolean _completed;
        boolean _result;

        /**
         * Constructor
         */
        XSCommandWorker(TestUnit owner, TestUnit unit, String command)
        {
            _tu = unit;
            _command = command;
            _command += "\r";
            _completed = false;
            _result = false;
            // Always false here, so status messages and error pop-ups are suppressed; errors are
            // still recorded on the unit.
            _interactive = false;
        }

        public void interrupt()
        {
            super.interrupt();
        }

        public boolean completed()
        {
            return(_completed);
        }

        public boolean result()
        {
            return(_result);
        }

        public void debugLog(String serialNumber, String module, String update)
        {
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dateString = df.format(new Date());
            System.out.println("dbg: " +
                               dateString +
                               ": " +
                               serialNumber + " " +
                               module + " " +
                               update);
        }

        public void interactiveStatus(String module, String update)
        {
            if(_interactive)
                _stf.statusMsg(module+": "+update);
        }

        /**
         * Even without pop-ups, this clears the unit's _testInProgress.
         */
        public void error(String msg)
        {
            _tu.setError(msg);
            _tu._testInProgress = false;
            if(_interactive)
            {
                _stf.statusMsg("Ready");
                GUI.info(msg);
                _stf.updateGUIDisplay(_stf.jScrollPane1);
            }
        }

        /**
         * Timeout in seconds, polled every 100 ms, as in TestWorker.
         */
        boolean waitSomething(SimpleSocket ss, int timeout)
        {
            int dcount;
            int reps = timeout * 10;

            for(dcount = 0; dcount < reps; dcount++)
            {
                if(dataAvailable(ss))
                    return(true);
                else
                    Misc.sleep(100);
            }
            return(false);
        }

        boolean dataAvailable(SimpleSocket ss)
        {
            try
            {
                if(ss.getInputStream().available() > 0)
                    return(true);
                else
                    return(false);
            }
            catch(IOException e)
            {
                // not connected any more
                return(false);
            }
        }

        int getTelnetByte(SimpleSocket ss)
        {
            int val;

            try
            {
                if(ss.getInputStream().available() > 0)
                    val = ss.getInputStream().read();
                else
                    val = -1;
            }
            catch(IOException ioe)
            {
                return(-1);
            }
            return(val);
        }

        boolean sendTelnetByte(SimpleSocket ss, int val)
        {
            try
            {
                ss.getOutputStream().write(val);
                return(true);
            }
            catch(IOException ioe)
            {
                return(false);
            }
        }

        /**
         * Quiet-time wait as in TestWorker: any other byte restarts the countdown.
         */
        boolean wait(SimpleSocket ss, int waitChar, int timeout)
        {
            // return true if waitChar arrives before the line stays quiet for timeout ms
            int val;
            int tmax;

            tmax = timeout;

            while(tmax > 0)
            {
                val = getTelnetByte(ss);
                if(val >= 0)
                {
                    DateFormat df = new SimpleDateFormat("HH:mm:ss");
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                    df.format(new Date());

                    if(val == waitChar)
                        return(true);
                    tmax = timeout;
                }
                else
                {
                    Misc.sleep(100);
                    tmax -= 100;
                }
            }
            return(false);
        }

        void waitIdle(SimpleSocket ss, int timeout)
        {
            int val;
            int tmax;

            tmax = timeout;
            while(tmax > 0)
            {
                val = getTelnetByte(ss);
                if(val >= 0)
                    tmax = timeout;
                else
                {
                    Misc.sleep(100);
                    tmax -= 100;
                }
            }
        }

        /**
         * The password is never logged, but a command string such as the cp line is.
         */
        boolean sendTelnetBuf(SimpleSocket ss, String outl)
        {
            // never echo the password to the log
            if(!outl.equals("\r") && !outl.equals(SlateTestSetupDlg.getRootPassword()))
            {
                DateFormat df = new SimpleDateFormat("HH:mm:ss");
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                String dateString = df.format(new Date());
                System.out.println("dbg: " +
                                   dateString +
                                   " STB2: " +
                                   outl);
            }

            byte[] csc;
            csc = outl.getBytes();

            try
            {
                ss.getOutputStream().write(csc);
                return(true);
            }
            catch(IOException ioe)
            {
                return(false);
            }
        }

        /**
         * run method
         */
        public void run()
        {
            // create socket
            debugLog(_tu._eth1, _tu._eth1, "Telnet login");
            interactiveStatus(_tu._eth1, "Telnet login");
            // Same login, option refusal and su sequence as TestWorker.run. Every early return
            // sets _completed so runXSCommand stops polling.
            int numberOfRetrys = 0;
            SimpleSocket ss = null;

            while(numberOfRetrys < 5)
            {
                ss = new SimpleSocket(_tu._eth1, SlateTestFrame.TELNETPORT);
                try
                {
                    ss.connect();
                    break;
                }
                catch(Exception e)
                {
                    // sleep ten seconds waiting for Linux to come up
                    Misc.sleep(10000);
                    ++numberOfRetrys;
                }
            }

            if(ss == null || !ss.isConnected())
            {
                error(_tu._eth1 + ": " + "Telnet connection cannot be made");
                // Set on every failure return so the caller's poll ends.
                _completed = true;
                return;
            }

            debugLog(_tu._eth1, _tu._eth1, "Negotiating telnet");
            interactiveStatus(_tu._eth1, "Negotiating telnet");
            // go to sleep and wait for Linux bootup
            waitSomething(ss, 40);

            if(ss.isConnected())
            {
                // refuse every telnet option the server asks for
                while(true)
                {
                    // sleep a maximum of twenty seconds waiting for Linux to come up
                    waitSomething(ss, 20);
                    if(getTelnetByte(ss) == 255)
                    {
                        // sleep a maximum of twenty seconds waiting for Linux to come up
                        waitSomething(ss, 20);
                        if(getTelnetByte(ss) == 253)
                        {
                            int verb;

                            // sleep a maximum of twenty seconds waiting for Linux to come up
                            waitSomething(ss, 20);
                            verb = getTelnetByte(ss);
                            sendTelnetByte(ss, 255);
                            sendTelnetByte(ss, 252);
                            sendTelnetByte(ss, verb);
                        }
                        else
                        {
                            // skip the next byte
                            getTelnetByte(ss);
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }

            if(ss.isConnected())
            {
                if(!wait(ss, 58, 30000))
                {
                    error(_tu._eth1 + ": " + "Cannot get telnet login (2r)");
                    ss.disconnect();
                    _completed = true;
                    return;
                }

                waitIdle(ss, 1000);
                sendTelnetBuf(ss, "root");
                sendTelnetByte(ss, 13);
            }

            // sleep a maximum of 40 seconds waiting for a response
            if(ss.isConnected())
            {
                if(!wait(ss, 58, 40000))
                {
                    error(_tu._eth1 + ": " + "Cannot get telnet pwd request");
                    ss.disconnect();
                    _completed = true;
                    return;
                }

                waitIdle(ss, 1000);
                sendTelnetBuf(ss, SlateTestSetupDlg.getRootPassword());
            }

            if(ss.isConnected())
            {
                // get the prompt
                boolean found = false;
                int limit = 20;

                while(limit-- > 0 && !found)
                {
                    sendTelnetByte(ss, 13);
                    // sleep a maximum of 40 seconds waiting for a response
                    if(wait(ss, 35, 40000))
                        found = true;
                }
                if(!found)
                {
                    error(_tu._eth1 + ": " + "Cannot get the telnet prompt (a)");
                    ss.disconnect();
                    _completed = true;
                    return;
                }
                waitIdle(ss, 1000);
                sendTelnetBuf(ss, "su");
                sendTelnetByte(ss, 13);

                if(!wait(ss, 58, 40000))
                {
                    error(_tu._eth1 + ": " + "Cannot get telnet pwd request");
                    ss.disconnect();
                    _completed = true;
                    return;
                }

                waitIdle(ss, 1000);
                sendTelnetBuf(ss, SlateTestSetupDlg.getRootPassword());
            }

            if(ss.isConnected())
            {
                // get the prompt
                boolean found = false;
                int limit = 20;

                while(limit-- > 0 && !found)
                {
                    sendTelnetByte(ss, 13);
                    // sleep a maximum of 40 seconds waiting for a response
                    if(wait(ss, 35, 40000))
                        found = true;
                }
                if(!found)
                {
                    error(_tu._eth1 + ": " + "Cannot get the telnet prompt (er)");
                    ss.disconnect();
                    _completed = true;
                    return;
                }
                waitIdle(ss, 1000);
            }

            // The command already ends with CR from the constructor.
            sendTelnetBuf(ss, _command);

            if(ss.isConnected())
            {
                // wait for the prompt after the command
                boolean found = false;
                int limit = 20;

                // The prompt returning after the command ends the wait; a command that stays
                // silent longer than 40 s per CR can use up all 20 tries.
                while(limit-- > 0 && !found)
                {
                    sendTelnetByte(ss, 13);
                    // sleep a maximum of 40 seconds waiting for a response
                    if(wait(ss, 35, 40000))
                        found = true;
                }
                if(!found)
                {
                    error(_tu._eth1 + ": " + "Cannot get the telnet prompt (erb)");
                    ss.disconnect();
                    _completed = true;
                    return;
                }
                waitIdle(ss, 1000);
            }

            // Two exits 5 s apart: the first leaves the su shell, the second the login shell.
            sendTelnetBuf(ss, "exit\r");
            Misc.sleep(5000);
            sendTelnetBuf(ss, "exit\r");

            if(ss.isConnected())
            {
                ss.disconnect();
            }

            // done
            _result = true;
            // Set after _result, so a caller that sees completion also reads true.
            _completed = true;
        }
    }


    /***
     * runs a digitizer test command on the unit over telnet
     */
    static class XSTestCommandWorker extends Thread
    {
        /**
         * Started without waiting by runXSTestCommand: it logs in like XSCommandWorker, sends one
         * digitizer command and waits up to ten minutes for PASS or FAIL.
         */
        TestUnit _tu;
        String _command;
        boolean _interactive;
        /**
         * Not polled by runXSTestCommand, which returns right after starting the thread.
         */
        boolean _completed;
        boolean _result;

        /**
         * Constructor
         */
        XSTestCommandWorker(TestUnit owner, TestUnit unit, String command)
        {
            _tu = unit;
            _command = command;
            _command += "\r";
            _completed = false;
            _result = false;
            _interactive = false;
        }

        public void interrupt()
        {
            super.interrupt();
        }

        public boolean completed()
        {
            return(_completed);
        }

        public boolean result()
        {
            return(_result);
        }

        public void debugLog(String serialNumber, String module, String update)
        {
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dateString = df.format(new Date());
            System.out.println("dbg: " +
                               dateString +
                               ": " +
                               serialNumber + " " +
                               module + " " +
                               update);
        }

        public void interactiveStatus(String module, String update)
        {
            if(_interactive)
                _stf.statusMsg(module+": "+update);
        }

        public void error(String msg)
        {
            _tu.setError(msg);
            _tu._testInProgress = false;
            if(_interactive)
            {
                _stf.statusMsg("Ready");
                GUI.info(msg);
                _stf.updateGUIDisplay(_stf.jScrollPane1);
            }
        }

        boolean waitSomething(SimpleSocket ss, int timeout)
        {
            int dcount;
            int reps = timeout * 10;

            for(dcount = 0; dcount < reps; dcount++)
            {
                if(dataAvailable(ss))
                    return(true);
                else
                    Misc.sleep(100);
            }
            return(false);
        }

        boolean dataAvailable(SimpleSocket ss)
        {
            try
            {
                if(ss.getInputStream().available() > 0)
                    return(true);
                else
                    return(false);
            }
            catch(IOException e)
            {
                // not connected any more
                return(false);
            }
        }

        int getTelnetByte(SimpleSocket ss)
        {
            int val;

            try
            {
                if(ss.getInputStream().available() > 0)
                    val = ss.getInputStream().read();
                else
                    val = -1;
            }
            catch(IOException ioe)
            {
                return(-1);
            }
            return(val);
        }

        boolean sendTelnetByte(SimpleSocket ss, int val)
        {
            try
            {
                ss.getOutputStream().write(val);
                return(true);
            }
            catch(IOException ioe)
            {
                return(false);
            }
        }

        boolean wait(SimpleSocket ss, int waitChar, int timeout)
        {
            // return true if waitChar arrives before the line stays quiet for timeout ms
            int val;
            int tmax;

            tmax = timeout;

            while(tmax > 0)
            {
                val = getTelnetByte(ss);
                if(val >= 0)
                {
                    DateFormat df = new SimpleDateFormat("HH:mm:ss");
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                    df.format(new Date());

                    if(val == waitChar)
                        return(true);
                    tmax = timeout;
                }
                else
                {
                    Misc.sleep(100);
                    tmax -= 100;
                }
            }
            return(false);
        }

        /**
         * Collects every received character into one string and returns "PASS" or "FAIL" as soon
         * as either appears anywhere in it. The timeout is in milliseconds and counts down 1000
         * per pass whether data arrived or not: 600000 means about 600 passes, roughly ten minutes
         * plus read time.
         */
        String waitForPass(SimpleSocket ss, String waitStr, int timeout, String command)
        {
            // waits until time out for a PASS or FAIL response from the digitizer test
            String portstr = "";
            int val;
            int tmax;
            System.out.println("Wait for pass...");
            tmax = timeout;

            while(tmax > 0)
            {
                val = getTelnetByte(ss); // get a character

                // Everything received since the call is kept, so a word split across bursts is
                // still found.
                portstr = portstr + (char)val; // make a string
                while(val >= 0)
                {
                    // check all received characters in wait string
                    val = getTelnetByte(ss); // get a character

                    portstr = portstr + (char)val; // make a string
                    DateFormat df = new SimpleDateFormat("HH:mm:ss");
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                    df.format(new Date());
                    // PASS is tested first, so text containing both words returns "PASS".
                    if(portstr.contains("PASS")) // check for pass
                    {
                        return "PASS"; // pass
                    }
                    if(portstr.contains("FAIL")) // check for fail
                    {
                        return "FAIL"; // fail
                    }
                }
                // Each pass drains all waiting bytes before sleeping one second.
                Misc.sleep(1000); // sleep 1 sec
                tmax -= 1000;
            }
            return "TIMEOUT";
        }

        void waitIdle(SimpleSocket ss, int timeout)
        {
            int val;
            int tmax;

            tmax = timeout;
            while(tmax > 0)
            {
                val = getTelnetByte(ss);
                if(val >= 0)
                    tmax = timeout;
                else
                {
                    Misc.sleep(100);
                    tmax -= 100;
                }
            }
        }

        boolean sendTelnetBuf(SimpleSocket ss, String outl)
        {
            // never echo the password to the log
            if(!outl.equals("\r") && !outl.equals(SlateTestSetupDlg.getRootPassword()))
            {
                DateFormat df = new SimpleDateFormat("HH:mm:ss");
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                String dateString = df.format(new Date());
                System.out.println("dbg: " +
                                   dateString +
                                   " STB2: " +
                                   outl);
            }

            byte[] csc;
            csc = outl.getBytes();

            try
            {
                ss.getOutputStream().write(csc);
                return(true);
            }
            catch(IOException ioe)
            {
                return(false);
            }
        }

        /**
         * run method
         */
        public void run()
        {
            // create socket
            debugLog(_tu._eth1, _tu._eth1, "Telnet login");
            interactiveStatus(_tu._eth1, "Telnet login");
            int numberOfRetrys = 0;
            SimpleSocket ss = null;

            while(numberOfRetrys < 5)
            {
                ss = new SimpleSocket(_tu._eth1, SlateTestFrame.TELNETPORT);
                try
                {
                    ss.connect();
                    break;
                }
                catch(Exception e)
                {
                    // sleep ten seconds waiting for Linux to come up
                    Misc.sleep(10000);
                    ++numberOfRetrys;
                }
            }

            if(ss == null || !ss.isConnected())
            {
                error(_tu._eth1 + ": " + "Telnet connection cannot be made");
                _completed = true;
                return;
            }

            debugLog(_tu._eth1, _tu._eth1, "Negotiating telnet");
            interactiveStatus(_tu._eth1, "Negotiating telnet");
            // go to sleep and wait for Linux bootup
            waitSomething(ss, 40);

            if(ss.isConnected())
            {
                // refuse every telnet option the server asks for
                while(true)
                {
                    // sleep a maximum of twenty seconds waiting for Linux to come up
                    waitSomething(ss, 20);
                    if(getTelnetByte(ss) == 255)
                    {
                        // sleep a maximum of twenty seconds waiting for Linux to come up
                        waitSomething(ss, 20);
                        if(getTelnetByte(ss) == 253)
                        {
                            int verb;

                            // sleep a maximum of twenty seconds waiting for Linux to come up
                            waitSomething(ss, 20);
                            verb = getTelnetByte(ss);
                            sendTelnetByte(ss, 255);
                            sendTelnetByte(ss, 252);
                            sendTelnetByte(ss, verb);
                        }
                        else
                        {
                            // skip the next byte
                            getTelnetByte(ss);
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }

            if(ss.isConnected())
            {
                if(!wait(ss, 58, 30000))
                {
                    error(_tu._eth1 + ": " + "Cannot get telnet login (2r)");
                    ss.disconnect();
                    _completed = true;
                    return;
                }

                waitIdle(ss, 1000);
                sendTelnetBuf(ss, "root");
                sendTelnetByte(ss, 13);
            }

            // sleep a maximum of 40 seconds waiting for a response
            if(ss.isConnected())
            {
                if(!wait(ss, 58, 40000))
                {
                    error(_tu._eth1 + ": " + "Cannot get telnet pwd request");
                    ss.disconnect();
                    _completed = true;
                    return;
                }

                waitIdle(ss, 1000);
                sendTelnetBuf(ss, SlateTestSetupDlg.getRootPassword());
            }

            if(ss.isConnected())
            {
                // get the prompt
                boolean found = false;
                int limit = 20;

                // This prompt loop waits for ':' (58), where XSCommandWorker waits for '#' (35).
                while(limit-- > 0 && !found)
                {
                    sendTelnetByte(ss, 13);
                    // sleep a maximum of 40 seconds waiting for a response
                    if(wait(ss, 58, 40000))
                        found = true;
                }
                if(!found)
                {
                    error(_tu._eth1 + ": " + "Cannot get the telnet prompt (a)");
                    ss.disconnect();
                    return;
                }
                waitIdle(ss, 1000);
                sendTelnetBuf(ss, "su");
                sendTelnetByte(ss, 13);

                if(!wait(ss, 58, 40000))
                {
                    error(_tu._eth1 + ": " + "Cannot get telnet pwd request");
                    ss.disconnect();
                    return;
                }

                waitIdle(ss, 1000);
                sendTelnetBuf(ss, SlateTestSetupDlg.getRootPassword());
            }

            if(ss.isConnected())
            {
                // get the prompt
                boolean found = false;
                int limit = 20;

                while(limit-- > 0 && !found)
                {
                    sendTelnetByte(ss, 13);
                    // sleep a maximum of 40 seconds waiting for a response
                    if(wait(ss, 35, 40000))
                        found = true;
                }
                if(!found)
                {
                    error(_tu._eth1 + ": " + "Cannot get the telnet prompt (er)");
                    ss.disconnect();
                    _completed = true;
                    return;
                }
                waitIdle(ss, 1000);
            }

            sendTelnetBuf(ss, _command);

            if(ss.isConnected())
            {
                boolean found = false;
                int limit = 20;

                // err is assigned but not read later in this method.
                int err = 0; // 0 = no error, 1 = error
                int test = 0; // number of test runs so far

                // run the digitizer test once
                while(test < 1)
                {
                    if(true)
                    {
                        sendTelnetByte(ss, 13);
                        // A single run with a ten minute limit.
                        String response = waitForPass(ss, "PASS", 60 * 10 * 1000, _command);
                        if(response.equals("PASS"))
                        {
                            err = 0;
                            test++;
                            Misc.sleep(30000); // sleep 30 sec
                        }
                        else if(response.equals("FAIL"))
                        {
                            // FAIL is recorded with error(), which clears _testInProgress, and is
                            // followed by a 30 s pause.
                            err = 1;
                            test++;
                            error(_tu._eth1 + ": " + _command + " test failed.");
                            Misc.sleep(30000); // sleep 30 sec
                        }
                        else if(response.equals("TIMEOUT"))
                        {
                            // A timeout is only a warning and has no pause.
                            err = 1;
                            test++;
                            warning(_tu._eth1 + ": " + _command + " test timed out.");
                        }
                        else
                        {
                            err = 1;
                            test++;
                            warning(_tu._eth1 + ": " + _command + " test timed out.");
                        }
                    }
                }
                waitIdle(ss, 1000); // sleep 1 second
            }

            // Two exits leave the su shell and then the login shell.
            sendTelnetBuf(ss, "exit\r");
            Misc.sleep(5000);
            sendTelnetBuf(ss, "exit\r");

            if(ss.isConnected())
            {
                ss.disconnect();
            }

            // done
            _tu._testInProgress = false;
            // _testInProgress was cleared just before this, whatever the outcome, ending any other
            // run that checks this unit's flag.
            _result = true;
            _completed = true;
        }

        /**
         * Records the warning on the unit; _interactive is always false here, so no dialog
         * appears.
         */
        public void warning(String msg)
        {
            _tu.setWarning(msg);
            if(_interactive)
            {
                _stf.statusMsg("Ready");
                GUI.info(msg);
                _stf.updateGUIDisplay(_stf.jScrollPane1);
            }
        }
    }
}
