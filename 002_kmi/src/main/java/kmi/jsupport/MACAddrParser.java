package kmi.jsupport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kmi.tools.SystemCall;

/**
 * Finds this machine's MAC address in the output of dmesg or ifconfig (Linux) or ipconfig /all
 * (Windows). Each parser returns the first address other than all zeros, written as in the
 * output (such as 00:1a:2b:3c:4d:5e or 00-1A-2B-3C-4D-5E), or null when none is found.
 */
public class MACAddrParser {

    private static final Pattern MAC = Pattern.compile("\\b([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}\\b");

    public static String parseDMesg() {
        return parse("dmesg");
    }

    public static String parseIFConfig() {
        return parse("/sbin/ifconfig -a");
    }

    public static String parseIPConfig() {
        return parse("ipconfig /all");
    }

    private static String parse(String cmd) {
        try {
            String[] lines = SystemCall.runWithStdIO(cmd, null, null);
            for (int i = 0; i < lines.length; i++) {
                Matcher m = MAC.matcher(lines[i]);
                while (m.find()) {
                    if (!m.group().matches("[0:-]+"))
                        return m.group();
                }
            }
        }
        catch (Exception e) { ; }
        return null;
    }
}
