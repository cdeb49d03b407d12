/*
 * Runs cftest as its own JVM inside a fresh user and mount namespace, where a tmpfs "card" is
 * mounted on the folder D: in the test's working folder, and checks the program's console text and
 * the card's files. start builds a shell line that prints its own PID, mounts the card, optionally
 * seeds two files and then execs the Java command, so the PID printed stays the program's PID. A
 * background thread copies the merged output into the shared buffer out, which both tests poll.
 * The first test sees the card through /proc/<pid>/root, since the mount exists only inside that
 * namespace.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.jsupport.JSupportTest;

/**
 * cftest on drive "D", the folder D: in the working folder, which each run gets as a small card: a tmpfs
 * mounted there in a mount namespace of its own (unshare), holding OLD.TXT and keep.dat unless empty.
 */
public class cftestTest {
    /**
     * Each test gets a fresh working folder, and start creates D: in it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Written by the reader thread and read by the test thread; StringBuffer's methods are
     * synchronized.
     */
    final StringBuffer out = new StringBuffer();

    /**
     * cardMB is the tmpfs size in MB; empty leaves out OLD.TXT and keep.dat. The caller owns the
     * returned process and must end it.
     */
    Process start(int cardMB, boolean empty, String... args) throws Exception {
        new File(tmp.getRoot(), "D:").mkdir();
        // The trailing "sh" becomes $0, so the Java command words appended below become "$@" for
        // exec. The -r option maps the caller to root in the namespace, which lets mount run, and
        // -m gives the mount its own namespace.
        List<String> cmd = new ArrayList<String>(Arrays.asList("unshare", "-rm", "sh", "-c",
            "echo $$; mount -t tmpfs -o size=" + cardMB + "m card D:" + (empty ? "" : " && echo old >D:/OLD.TXT && echo keep >D:/keep.dat")
            + " && exec \"$@\"", "sh"));
        cmd.addAll(JSupportTest.java("kmi.utilities.cftest", args));
        // Stderr is merged into stdout, so error lines appear in out in the order printed.
        final Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
        // Drains the output until end of stream so the process never stalls on a full pipe; each
        // byte is appended as one char.
        new Thread() {
            public void run() {
                try {
                    InputStream in = p.getInputStream();
                    for (int c; (c = in.read()) >= 0;) out.append((char) c);
                } catch (Exception e) { }
            }
        }.start();
        return p;
    }

    /**
     * Last eight digits, zero-padded: for pass 12, "000000012" becomes "00000012".
     */
    static String pad(int pass) {
        String s = "0000000" + pass;
        return s.substring(s.length() - 8);
    }

    @Test
    public void clearsTheCardAndFillsItPassAfterPass() throws Exception {
        // A 100 MB card that starts with OLD.TXT and keep.dat on it.
        Process p = start(100, false, "D");
        while (out.indexOf("\n") < 0) Thread.sleep(5);
        // the card as the running program (the shell's process, $$) sees it
        File card = new File("/proc/" + out.substring(0, out.indexOf("\n")) + "/root" + tmp.getRoot().getPath() + "/D:");
        String[] seen = null;
        String line = null;
        int pass = 0;
        try {
            // a snapshot taken while a pass after the first writes its second file
            for (long end = System.currentTimeMillis() + 20000; line == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
                // list() gives null until the card is reachable, and the outer loop simply tries
                // again.
                String[] names = card.list();
                // The for-step runs once more after a hit, which is why pass is decremented after
                // the loop.
                for (pass = 2; names != null && line == null && pass < 100; pass++) {
                    File first = new File(card, "000001_" + pass + ".TXT");
                    // The second file of this pass exists and the first has its full length, so
                    // the first file is finished.
                    if (!Arrays.asList(names).contains("000002_" + pass + ".TXT") || first.length() != 25700000) continue;
                    // The file can vanish between listing and opening; the failure is ignored and
                    // the search goes on.
                    try (BufferedReader r = new BufferedReader(new FileReader(first))) { line = r.readLine(); seen = names; }
                    catch (Exception gone) { }
                }
            }
        } finally {
            // cftest does not stop by itself on a large card, so it is killed here whether or not
            // a snapshot was found.
            p.destroyForcibly().waitFor();
        }
        pass--;
        assertTrue(out.toString(), line != null);
        String text = out.toString();
        // 102400 is 100 * 1024; remain differs by 8 while the seeded files are on the card.
        assertTrue(text, text.contains("\nDrive D:/ Selected\nTotal: 102400, remain: 102392\nClearing data files...\n"));
        assertTrue(text, text.contains(": Disk filling pass #1\n") && text.contains(": Disk filling pass #" + pass + "\n"));
        String row = "";
        while (row.length() < 256) row += pad(pass);
        assertEquals(row, line);
        List<String> names = Arrays.asList(seen);
        // Clearing removed OLD.TXT but left keep.dat.
        assertTrue(names.toString(), names.contains("keep.dat") && !names.contains("OLD.TXT"));
        // Any file other than keep.dat belongs to the current pass, so earlier passes' files are
        // gone.
        for (String n : names) assertTrue(names.toString(), n.equals("keep.dat") || n.endsWith("_" + pass + ".TXT"));
    }

    @Test
    public void startsOnAnEmptyCardAndStopsWhenItHasNoRoomForAFile() throws Exception {
        // The extra argument "7" shows in the output as the number of the first pass.
        Process p = start(20, true, "D", "7");
        // Waits up to 20 s for it to end by itself, and otherwise kills it.
        if (!p.waitFor(20, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
        // Gives the reader thread time to take the last output after the process has ended.
        Thread.sleep(100);
        String text = out.toString();
        // On an empty 20 MB card, remain equals Total (20 * 1024).
        assertTrue(text, text.contains("Total: 20480, remain: 20480\nClearing data files...\n"));
        assertTrue(text, text.contains(": Disk filling pass #7\n** Error: java.io.IOException: No space left on device\n** Survived 7 passed before it died!\n"));
    }
}
