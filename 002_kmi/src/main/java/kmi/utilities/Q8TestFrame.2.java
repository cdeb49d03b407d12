package kmi.utilities;

import gnu.io.CommPortIdentifier;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import kmi.guiutil.GUI;
import kmi.parameditor.ParamEditor;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * Q8 chamber test control GUI frame.
 */
public
class Q8TestFrame extends JFrame {

    public static JScrollPane jScrollPane1 = new JScrollPane();

    private String _cfgName = null;
    public static ConfigFile _cfg = null;
    /**
     * Shared with the thread started by allCOMButton_actionPerformed. 0 means waiting, and a
     * negative value stops the COM loop.
     */
    private static int _comFindState = 0;
    private Q8TestFrame _testGUI = null;
    public static BatchTestWorker _batchTestWorker = null;
    int _relayCycles = 0;
    /**
     * Set when Start is pressed and reset to 0 on Abort. While it is nonzero, Scan reports the
     * time remaining instead of the total.
     */
    long _testStartTime = 0;
    public static java.util.Vector _commPortList = new Vector();
    String _version = "7.9";

    /**
     * Checks the script file and estimates its run time. A crcCheck result of "" means the file
     * could not be opened, and a result starting with "*" is an info message shown without its
     * leading star. Any other non-null result is an error that stops the scan. A null result goes
     * straight on to the line check.
     */
    void scanButton_actionPerformed(ActionEvent e) {
        String buff = FileUtil.crcCheck(_cfg.getValue("Script", "blank.seq"), ";");
        if (buff != null) {
            if (buff.equals("")) {
                GUI.error("Script file could not be opened");
                return;
            }
            if (!buff.startsWith("*")) {
                GUI.error(buff);
                statusMsg(buff);
                return;
            }
            GUI.info(buff.substring(1));
        }

        StringTokenizer stk = null;
        BufferedReader inBlank = null;
        try {
            inBlank = new BufferedReader(
                new FileReader(new File(_cfg.getValue("Script", "blank.seq"))));
        } catch (FileNotFoundException ex) {
            GUI.error("Script file not found at scan!");
            return;
        }
        boolean valid = true;
        boolean valid2 = true;
        String sbuff = null;
        String firstToken = null;
        long millis = 0;
        while (valid) {
            try {
                sbuff = inBlank.readLine();
            } catch (IOException ex1) {
                break;
            }
            if (sbuff == null) {
                break;
            }
            if (sbuff.length() == 0) {
                continue;
            }
            // Lines whose first byte is '#' or ';' are comments. Empty lines were skipped above,
            // so index 0 exists here.
            switch (sbuff.getBytes()[0]) {
                case '#':
                case ';':
                    continue;

                default:
            }

            // firstToken is the command word, so countTokens() below counts only its arguments.
            stk = new StringTokenizer(sbuff);
            firstToken = stk.nextToken();

            // Commands are matched by prefix on the upper-cased line, and the first match wins. A
            // new keyword that begins with an earlier one (for example, anything starting with
            // END) would be taken as the earlier command. Keywords written with a trailing space
            // need an argument; without one the line falls through to "Invalid sequence command".
            if (sbuff.toUpperCase().indexOf("ADCSHORT") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                // 18 steps of 8 s each gives 144000 ms.
                millis += 8000 * 18;
            }
            else if (sbuff.toUpperCase().indexOf("CALDAC") == 0) {
                if (stk.countTokens() == 3) {
                    millis += 656000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("CMRR") == 0) {
                if (stk.countTokens() == 5) {
                    int n = Misc.atoi(stk.nextToken());
                    double fMin = Misc.atod(stk.nextToken());
                    double fMax = Misc.atod(stk.nextToken());
                    double aMin = Misc.atod(stk.nextToken());
                    double aMax = Misc.atod(stk.nextToken());
                    if (fMin <= 20.0 || fMin >= 140.0 || aMin <= 20.0 || aMin >= 140.0) {
                        valid = false;
                    }
                    else if (fMax <= 20.0 || fMax >= 140.0 || aMax <= 20.0 ||
                        aMax >= 140.0) {
                        valid = false;
                    }
                    else {
                        // The time is n + 10 cycles of 8 s plus 90 s. For n = 50 that is 60 * 8000
                        // + 90000 = 570000 ms (9.5 min). All four limits must lie strictly between
                        // 20 and 140.
                        millis += (n + 10) * 8 * 1000 + 90 * 1000;
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("DEVICES") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 120000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("END") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("FESTART") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 2000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("FETESTMODE") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 450000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("FEVERIFY") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 2000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("HIGH1RANGE") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 90000;
            }
            else if (sbuff.toUpperCase().indexOf("HIGH8RANGE") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 90000;
            }
            else if (sbuff.toUpperCase().indexOf("HIGH1SPAN") == 0) {
                if (stk.countTokens() == 4) {
                    double fMin = Misc.atod(stk.nextToken());
                    double aMin = Misc.atod(stk.nextToken());
                    double fMax = Misc.atod(stk.nextToken());
                    double aMax = Misc.atod(stk.nextToken());
                    // The span limits must lie strictly between 0 and 100, and the same rule holds
                    // for HIGH8SPAN and LOW8SPAN.
                    if (fMin <= 0.0 || fMin >= 100.0 || aMin <= 0.0 || aMin >= 100.0) {
                        valid = false;
                    }
                    else if (fMax <= 0.0 || fMax >= 100.0 || aMax <= 0.0 ||
                        aMax >= 100.0) {
                        valid = false;
                    }
                    else {
                        millis += 100000;
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("HIGH8SPAN") == 0) {
                if (stk.countTokens() == 4) {
                    double fMin = Misc.atod(stk.nextToken());
                    double aMin = Misc.atod(stk.nextToken());
                    double fMax = Misc.atod(stk.nextToken());
                    double aMax = Misc.atod(stk.nextToken());
                    if (fMin <= 0.0 || fMin >= 100.0 || aMin <= 0.0 || aMin >= 100.0) {
                        valid = false;
                    }
                    else if (fMax <= 0.0 || fMax >= 100.0 || aMax <= 0.0 ||
                        aMax >= 100.0) {
                        valid = false;
                    }
                    else {
                        millis += 100000;
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("HIGHRES") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 90000;
            }
            else if (sbuff.toUpperCase().indexOf("ISOPWR") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 140000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("LOW8RANGE") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 90000;
            }
            else if (sbuff.toUpperCase().indexOf("LOW64RANGE") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 90000;
            }
            else if (sbuff.toUpperCase().indexOf("LOW128RANGE") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 90000;
            }
            else if (sbuff.toUpperCase().indexOf("LOW8SPAN") == 0) {
                if (stk.countTokens() == 4) {
                    double fMin = Misc.atod(stk.nextToken());
                    double aMin = Misc.atod(stk.nextToken());
                    double fMax = Misc.atod(stk.nextToken());
                    double aMax = Misc.atod(stk.nextToken());
                    if (fMin <= 0.0 || fMin >= 100.0 || aMin <= 0.0 || aMin >= 100.0) {
                        valid = false;
                    }
                    else if (fMax <= 0.0 || fMax >= 100.0 || aMax <= 0.0 ||
                        aMax >= 100.0) {
                        valid = false;
                    }
                    else {
                        millis += 100000;
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("LOWRES") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 90000;
            }
            else if (sbuff.toUpperCase().indexOf("MEMTEST") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 30 * 60 * 1000;
            }
            else if (sbuff.toUpperCase().indexOf("MPOSSHORT") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 282000;
            }
            else if (sbuff.toUpperCase().indexOf("MPOSSPAN") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 100000;
            }
            else if (sbuff.toUpperCase().indexOf("NOISETEST ") == 0) {
                // Takes four or five arguments. mode must be 1 or 100, count must be above 30, and
                // both levels must be above 40. The estimate is count seconds.
                if (stk.countTokens() >= 4) {
                    int x5 = stk.countTokens();
                    int mode = Misc.atoi(stk.nextToken());
                    int count = Misc.atoi(stk.nextToken());
                    double x2 = Misc.atod(stk.nextToken());
                    double x3 = Misc.atod(stk.nextToken());
                    int n5 = 0;
                    if (x5 == 5) {
                        n5 = Misc.atoi(stk.nextToken());
                    }
                    if (mode != 1 && mode != 100) {
                        valid = false;
                    }
                    else if (count <= 30) {
                        valid = false;
                    }
                    else if (x2 <= 40.00 || x3 <= 40.00) {
                        valid = false;
                    }
                    else {
                        millis += count * 1000;
                    }
                }
                else {
                    valid = false;
                }

            }
            else if (sbuff.toUpperCase().indexOf("NTZLIMIT ") == 0) {
                if (stk.countTokens() == 1) {
                    String s = validateNumber(stk.nextToken(), false);
                    if (s == null) {
                        valid = false;
                        // The break leaves the scan loop at once, and the invalid-command message
                        // below still reports this line.
                        break;
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("VCOVKI ") == 0) {
                if (stk.countTokens() == 5) {
                    int n = Misc.atoi(stk.nextToken());
                    double fMin = Misc.atod(stk.nextToken());
                    double fMax = Misc.atod(stk.nextToken());
                    double aMin = Misc.atod(stk.nextToken());
                    double aMax = Misc.atod(stk.nextToken());
                    // n is in seconds and must be at least 600; n = 600 adds 10 minutes.
                    if (n < 600) {
                        valid = false;
                    }
                    else {
                        millis += n * 1000;
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("POWEROFF") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 600000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("REBOOT") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 180000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("SENSORCTRL") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 450000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("SENSORPWR") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 45000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("SLEEP ") == 0) {
                if (stk.countTokens() == 1) {
                    StringTokenizer stk3 = new StringTokenizer(stk.nextToken(), ":");
                    if (stk3.countTokens() == 2) {
                        String h = validateNumber(stk3.nextToken(), false);
                        String m = validateNumber(stk3.nextToken(), false);
                        if (h == null || m == null) {
                            valid = false;
                        }
                        else {
                            // The argument is h:m. For example, 1:30 gives (60 + 30) * 60 * 1000 =
                            // 5400000 ms.
                            millis += (Misc.atoi(h) * 60 + Misc.atoi(m)) * 60 * 1000;
                        }
                    }
                    else {
                        valid = false;
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("SUBTITLE ") == 0) {
                if (stk.countTokens() < 1) {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("RAMP ") == 0) {
                if (stk.countTokens() == 3) {
                    int startTemp = 0;
                    int stopTemp = 0;
                    int ramp = 0;
                    String startStr = stk.nextToken();
                    if (validateNumber(startStr, true) == null) {
                        valid = false;
                    }
                    String stopStr = stk.nextToken();
                    if (validateNumber(stopStr, true) == null) {
                        valid = false;
                    }
                    String rampStr = stk.nextToken();
                    if (validateNumber(rampStr, true) == null) {
                        valid = false;
                    }
                    if (valid) {
                        startTemp = Misc.atoi(startStr);
                        stopTemp = Misc.atoi(stopStr);
                        ramp = Misc.atoi(rampStr);
                        // The time is the temperature span times ramp seconds per degree. From -20
                        // to 60 at 30 that is 80 * 30 * 1000 = 2400000 ms (40 min). The direction
                        // of the ramp does not matter.
                        millis += (long) (Math.abs(stopTemp - startTemp) * ramp * 1000);
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("TCXO_BORN") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 15000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("TEMP ") == 0) {
                if (stk.countTokens() == 1) {
                    String s = stk.nextToken();
                    if (validateNumber(s, true) == null) {
                        // Accepts either a number (sign allowed) or the words on or off. It adds
                        // no time.
                        if (!s.equalsIgnoreCase("off") &&
                            !s.equalsIgnoreCase("on")) {
                            valid = false;
                        }
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("USB1TEST") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 120000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("WAITGPS ") == 0) {
                if (stk.countTokens() < 2) {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("WIFI") == 0) {
                if (stk.countTokens() == 1) {
                    String s = stk.nextToken();
                    // Accepts a number from 0 to 20 or the word off. Any other word ends the scan
                    // immediately.
                    if (validateNumber(s, false) == null) {
                        if (!s.equalsIgnoreCase("off")) {
                            valid = false;
                            break;
                        }
                    }
                    else {
                        int n = 0;
                        n = Misc.atoi(s);
                        if (n < 0 || n > 20) {
                            valid = false;
                        }
                    }
                    millis += 10000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("HUMIDITY") == 0) {
                if (stk.countTokens() < 1) {
                    valid = false;
                }
                else {
                    millis += 5000;
                }
            }
            else {
                // valid2 is cleared so the status line does not repeat an error already shown in a
                // dialog.
                GUI.error("Invalid sequence command: " + sbuff);
                valid = false;
                valid2 = false;
            }
        }

        // With no test started (_testStartTime is 0), this shows the whole estimate. Otherwise it
        // shows the estimate minus the time elapsed, and a negative value means the run is past
        // its estimate.
        if (valid) {
            if (_testStartTime == 0) {
                GUI.info("Estimated run time: " + timeToHHMM(millis) + " (hh:mm)");
            }
            else {
                long mil = millis - (System.currentTimeMillis() - _testStartTime);
                if (mil >= 0) {
                    GUI.info("Test should complete in: " + timeToHHMM(mil) + " (hh:mm)");
                }
                else {
                    GUI.info("Test should have completed: " + timeToHHMM( -mil) +
                        " (hh:mm) ago");
                }
            }
        }
        else {
            if (valid2 == true) {
                // sbuff and firstToken still hold the line that failed, because the loop stops
                // right after it.
                statusMsg("Invalid " + firstToken + " command: " + sbuff);
            }
        }
    }

    /**
     * The shared port list is rebuilt with serial-port names only, and this happens before the
     * DiscoveryWorker starts, so the worker sees this scan's list.
     */
    void discoverButton_actionPerformed(ActionEvent e) {
        _commPortList = new Vector();
        Enumeration portList = gnu.io.CommPortIdentifier.getPortIdentifiers();
        CommPortIdentifier portId;
        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();
            switch (portId.getPortType()) {
                case CommPortIdentifier.PORT_SERIAL:
                    _commPortList.add(portId.getName());
                    break;
            }
        }
        new DiscoveryWorker(this, this).start();
    }

    void allLBBButton_actionPerformed(ActionEvent e) {
        GUI.info("510xxxx and 518xxxx LBBs supported.\n" +
                 "An entry like 47 will become 5180047\n" +
                 "while 012 will become 5100012");
        for (int k = 0; k < Q8BTestUnit.count(); ++k) {
            String str = GUI.getString("Low 2 digits of LBB SN",
                                       Q8BTestUnit.getSN(k));
            Q8BTestUnit unit = Q8BTestUnit.getUnit(k);
            // A three-character entry starting with 0 gets the 510 prefix ("012" becomes 5100012).
            // Any other entry gets the 518 prefix ("47" becomes 5180047).
            if (str.length() == 3 && str.startsWith("0")) {
                unit.setLBBSN("5100" + str);
            }
            else {
                unit.setLBBSN("51800" + str);
            }
        }
        updateGUIDisplay(jScrollPane1);
    }

    void allCOMButton_actionPerformed(ActionEvent e) {

        // The polling runs off the Swing event thread so that the 2 s sleeps do not freeze the
        // GUI. The units are tested one at a time, and the loop moves to the next unit only when
        // _comFindState leaves 0 with a non-negative value.
        new Thread(new Runnable() {
            public void run() {
                for (int k = 0; k < Q8BTestUnit.count(); ++k) {
                    _comFindState = 0;
                    startAComTest(k);
                    while (_comFindState == 0) {
                        Misc.sleep(2000);
                    }
                    if (_comFindState < 0) {
                        break;
                    }
                }
                updateGUIDisplay(jScrollPane1);
            }
        }).start();
    }

    void startButton_actionPerformed(ActionEvent e) {
        // RelayCycles defaults to 0 when the config has no value. The start time is recorded
        // before the worker starts, so Scan can measure elapsed time.
        _relayCycles = _cfg.getInt("RelayCycles", 0);
        _testStartTime = System.currentTimeMillis();
        _batchTestWorker = new BatchTestWorker(this, this);
        _batchTestWorker.start();
        statusMsg("Test running");
    }

    void abortButton_actionPerformed(ActionEvent e) {
        if (_batchTestWorker != null) {
            System.out.println("ABORT button");
            _batchTestWorker.abortTest(0);
            statusMsg("Test aborted");
        }
        // This is reset even when no worker exists, so Scan goes back to showing the full
        // estimate.
        _testStartTime = 0;
    }

    void setupButton_actionPerformed(ActionEvent e) {
        File cfgFile = new File("Q8Test.ped");
        if (!cfgFile.exists()) {
            GUI.error("Q8Test.ped does not exist!");
            return;
        }
        ParamEditor pEdit = new ParamEditor(this._testGUI,
                                            "Q8 Chamber Test Parameter Editor",
                                            "Q8Test.ped",
                                            this._cfgName);
        // The config is reread only when the editor was not cancelled. A read error leaves the
        // editor closed with no message.
        if (!pEdit.isCancelled()) {
            try {
                _cfg.read();
            }
            catch (IOException ioe) {
            }
        }
    }

    void aboutButton_actionPerformed(ActionEvent e) {
        GUI.info("Q8Test - v" + _version +
                 "\nCopyright (c) 2020-2023, Example Instruments, Inc.");
    }

    /**
     * Returns s when every character is a digit or '.', plus '+' or '-' when includeMinus is true;
     * otherwise it returns null. Only the character set is checked, not the order or count of
     * characters, so "1.2" and "1-2" both pass.
     */
    String validateNumber(String s, boolean includeMinus) {
        char ch;
        for (int k = 0; k < s.length(); ++k) {
            ch = s.charAt(k);
            if (ch < '0' || ch > '9') {
                if (ch != '.') {
                    if (includeMinus) {
                        if (ch != '-' && ch != '+') {
                            return null;
                        }
                    }
                    else {
                        return null;
                    }
                }
            }
        }
        return s;
    }
    /**
     * Returns false only when running settemp throws. With IgnoreChamber set, no command is run
     * and the result is true.
     */
    boolean setTheTemperature(String temp) {
        if (!_cfg.getBoolean("IgnoreChamber", false)) {
            try {
                SystemCall.run("settemp " + temp, false);
            }
            catch (Exception e) {
                UserMsg.error("*** Can't set temperature: " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * A time of 0 gives "none". Other times are formatted as "Mon D, YYYY  HH:MM:SS.mmm", in local
     * time or GMT depending on the flag.
     */
    public static String convertTime(long t, boolean local) {
        if (t == 0L) {
            return "none";
        }
        GregorianCalendar cal;
        if (local) {
            cal = new LocalCalendar(t);
        }
        else {
            cal = new GMTCalendar(t);
        }
        StringBuffer out = new StringBuffer();
        String MONTHS = "JanFebMarAprMayJunJulAugSepOctNovDec";
        // Calendar.MONTH is zero-based, so month 2 gives offset 6, and the three characters there
        // are "Mar".
        int i = cal.get(Calendar.MONTH) * 3;
        out.append(MONTHS.substring(i, i + 3));
        out.append(" " + cal.get(Calendar.DATE));
        out.append(", " + cal.get(Calendar.YEAR));
        out.append("  " + Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2));
        out.append(":" + Misc.itoa(cal.get(Calendar.MINUTE), 2));
        out.append(":" + Misc.itoa(cal.get(Calendar.SECOND), 2));
        out.append("." + Misc.itoa(cal.get(Calendar.MILLISECOND), 3));
        return out.toString();
    }

}
