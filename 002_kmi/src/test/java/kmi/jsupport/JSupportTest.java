/*
 * Starts JSupport's main in a child JVM and compares its printed MAC address and disk sizes with
 * what the operating system reports, once with this JVM's library path and once with a folder that
 * holds no native library.
 */
package kmi.jsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JSupport's main, started as the README says, with the stand-in native library. */
public class JSupportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The command that starts a class's main in a child JVM that finds the native library. */
    public static List<String> java(String cls, String... args) {
        // The child gets this JVM's library path and classpath; the -D option is the second entry,
        // which the second test replaces by index.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"), cls));
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }

    /**
     * Standard error is merged into standard output, and the stream is read to its end before
     * waiting, so a child that fills its pipe cannot block.
     */
    static String output(List<String> cmd, File dir) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
        p.waitFor();
        return out.toString();
    }

    /**
     * Returns the first capture group of regex as a long; if the pattern is absent the test fails
     * and shows the whole text.
     */
    static long number(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.find());
        return Long.parseLong(m.group(1));
    }

    @Test
    public void mainPrintsTheMacAddressAndDiskSizesAndRefusesTheRest() throws Exception {
        File dir = tmp.getRoot();
        String out = output(java("kmi.jsupport.JSupport"), dir);
        // df -k prints a header, then one line holding the size and free kilobytes of the folder's
        // filesystem; that second line is split on runs of spaces.
        String df = output(Arrays.asList("df", "-k", "--output=size,avail", "."), dir).split("\n")[1].trim();
        long total = Long.parseLong(df.split(" +")[0]), avail = Long.parseLong(df.split(" +")[1]);

        Matcher mac = Pattern.compile("MAC addr: (\\S+)\n").matcher(out);
        assertTrue(out, mac.find());
        boolean known = false;
        // The printed MAC must equal, in upper case, the address of some interface listed under
        // /sys/class/net, and must not be all zeros.
        for (File nic : new File("/sys/class/net").listFiles())
            known |= new String(Files.readAllBytes(new File(nic, "address").toPath())).trim().toUpperCase().equals(mac.group(1));
        assertTrue(out, known && !mac.group(1).equals("00:00:00:00:00:00"));
        assertEquals(out, total, number(out, "Disk total: (\\d+) KB\n"));
        // Free space can change between the two readings, so the available size only has to agree
        // within one percent of the total.
        assertTrue(out, Math.abs(avail - number(out, "Disk avail: (\\d+) KB\n")) < total / 100);
        assertTrue(out, out.contains("Is KMI Hw: false\nregCalc: 0\n"));
        assertFalse(out, out.contains("lp0"));
    }

    @Test
    public void withoutTheNativeLibraryTheOtherMethodsStillAnswer() throws Exception {
        List<String> cmd = java("kmi.jsupport.JSupport");
        // Pointing the library path at the empty temporary folder makes the native load fail; main
        // must still print a MAC and report -1 for both disk sizes.
        cmd.set(1, "-Djava.library.path=" + tmp.getRoot());
        String out = output(cmd, tmp.getRoot());
        assertTrue(out, out.contains("Failed to load") && out.contains("MAC addr: "));
        assertTrue(out, out.contains("Disk total: -1 KB\nDisk avail: -1 KB\nIs KMI Hw: false\n"));
    }
}
