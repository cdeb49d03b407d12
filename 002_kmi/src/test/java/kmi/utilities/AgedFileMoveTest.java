/*
 * Drives AgedFileMove and FileLister in child JVMs, either through DialogAnswers.run with the
 * answers listed in each call, or through GuiJob.run, which starts this class's main with
 * arguments and returns what it prints. Each test builds a small source tree under a
 * TemporaryFolder, backdates chosen files with setLastModified, and checks what was copied, moved
 * or listed. main is the child side for GuiJob: it starts AgedFileMove, polls the frame's status
 * bar on the Swing thread until a final message shows, and prints it behind "STATUS".
 */
package kmi.utilities;

import static kmi.utilities.SmallToolsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** AgedFileMove and FileLister, started with their arguments as the README says. */
public class AgedFileMoveTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void movesOnlyTheFoldersWhoseFilesAreAllOld() throws Exception {
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst");
        // 40 days back, past the age of 30 days given below.
        long old = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
        write(new File(src, "old/a.txt"), "alpha");
        write(new File(src, "old/deep/c.txt"), "gamma");
        // Thumbs.db keeps the current time, yet "old" is still moved, so this file is ignored when
        // judging age.
        write(new File(src, "old/Thumbs.db"), "x");
        write(new File(src, "mixed/b.txt"), "beta");
        write(new File(src, "mixed/new.txt"), "new");
        // mixed/new.txt keeps its fresh time, so "mixed" must stay in the source.
        for (String f : new String[] { "old/a.txt", "old/deep/c.txt", "mixed/b.txt" })
            new File(src, f).setLastModified(old);
        // The answers are the source, the destination, the age of 30 and "D"; with D the copied
        // entries are gone from the source afterwards, as asserted below.
        String out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.AgedFileMove", new String[0],
            src.getPath(), dst.getPath(), "30", "D");
        assertEquals(out, "alpha", new String(Files.readAllBytes(new File(dst, "old/a.txt").toPath())));
        assertEquals("gamma", new String(Files.readAllBytes(new File(dst, "old/deep/c.txt").toPath())));
        assertFalse(new File(src, "old/a.txt").exists());
        assertFalse(new File(dst, "mixed").exists());
        assertTrue(new File(src, "mixed/b.txt").exists());
        // The refusal names the fresh file that blocked the folder.
        assertTrue(out, out.contains("Won't copy " + src + "/mixed: because " + src + "/mixed/new.txt"));
    }

    @Test
    public void fileListerListsTheEntriesMatchingTheMask() throws Exception {
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst"), list = new File(tmp.getRoot(), "list.txt");
        write(new File(src, "run1/a.txt"), "a");
        write(new File(src, "run2/b.txt"), "b");
        write(new File(src, "other/c.txt"), "c");
        // In "I*run?" the leading letter picks the mode and the rest is matched against the entry
        // names: run1 and run2 match, other does not. Each listed line is the source path, a space
        // and the destination path.
        DialogAnswers.run(tmp.getRoot(), "kmi.utilities.FileLister", new String[0],
            src.getPath(), dst.getPath(), list.getPath(), "I*run?");
        String text = new String(Files.readAllBytes(list.toPath()));
        assertTrue(text, text.contains(src + "/run1 " + dst + "/run1\n") && text.contains(src + "/run2 " + dst + "/run2\n"));
        assertFalse(text, text.contains("other"));
    }

    static long day(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Noon on that day with every other field cleared; m is given 1-based and turned into
        // Calendar's 0-based month.
        c.set(y, m - 1, d, 12, 0);
        return c.getTimeInMillis();
    }

    /** D: each entry to a destination named with the date of its newest file in Data; one already there is commented out. */
    @Test
    public void fileListerNamesDistinctCopiesByTheirNewestDataFile() throws Exception {
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst"), list = new File(tmp.getRoot(), "list.txt");
        write(new File(src, "u1/Data/a.txt"), "a");
        write(new File(src, "u1/Data/b.txt"), "b");
        write(new File(src, "u1/Other/c.txt"), "c");
        write(new File(src, "u2/Data/d.txt"), "d");
        new File(src, "u1/Data/a.txt").setLastModified(day(2013, 4, 15));
        new File(src, "u1/Data/b.txt").setLastModified(day(2013, 3, 1));
        // c.txt is the newest file but lies outside Data, so u1 is named after a.txt's date,
        // 2013-04-15, not 2014.
        new File(src, "u1/Other/c.txt").setLastModified(day(2014, 1, 1));
        new File(src, "u2/Data/d.txt").setLastModified(day(2013, 5, 2));
        // Making u2's dated destination beforehand is what turns its list line into one starting
        // with ";".
        new File(dst, "u2-2013-05-02").mkdir();
        DialogAnswers.run(tmp.getRoot(), "kmi.utilities.FileLister", new String[0],
            src.getPath(), dst.getPath(), list.getPath(), "D*u?");
        String text = new String(Files.readAllBytes(list.toPath()));
        assertTrue(text, text.contains(src + "/u1 " + dst + "/u1-2013-04-15\n"));
        assertTrue(text, text.contains(";" + src + "/u2 " + dst + "/u2-2013-05-02\n"));
    }

    /** X: only the entries whose every file is older than the age are listed (for deleting). */
    @Test
    public void fileListerListsOnlyTreesOlderThanTheAge() throws Exception {
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst"), list = new File(tmp.getRoot(), "list.txt");
        write(new File(src, "old/deep/a.txt"), "a");
        write(new File(src, "mixed/b.txt"), "b");
        write(new File(src, "mixed/c.txt"), "c");
        new File(src, "old/deep/a.txt").setLastModified(day(2013, 4, 15));
        new File(src, "mixed/b.txt").setLastModified(day(2013, 4, 15));
        String out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.FileLister", new String[0],
            src.getPath(), dst.getPath(), list.getPath(), "X*", "30");
        // Only "old" qualifies, since mixed/c.txt keeps the current time; in this mode each line
        // is just the source path.
        assertEquals(out, src + "/old\n", new String(Files.readAllBytes(list.toPath())));
    }

    /** With the source alone it only reports the newest file there. */
    @Test
    public void scanOnlyReportsTheNewestFile() throws Exception {
        File src = tmp.newFolder("src");
        write(new File(src, "a/old.txt"), "a");
        write(new File(src, "b/deep/newest.txt"), "b");
        write(new File(src, "b/Thumbs.db"), "x");
        new File(src, "a/old.txt").setLastModified(day(2013, 4, 15));
        new File(src, "b/deep/newest.txt").setLastModified(day(2014, 1, 1));
        // Thumbs.db is newer than everything else but is not reported, since this file is ignored.
        new File(src, "b/Thumbs.db").setLastModified(day(2015, 1, 1));
        String out = kmi.nmsmapper.GuiJob.run(tmp.getRoot(), AgedFileMoveTest.class, src.getPath());
        assertTrue(out, out.contains("STATUS Latest file: " + src + "/b/deep/newest.txt: 01/01/2014"));
    }

    /** Flag 1: the first entry that passes the scan is copied (left in place without D), and no other. */
    @Test
    public void flagOneCopiesOneEntryOnly() throws Exception {
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst");
        for (String e : new String[] { "a", "b" }) {
            write(new File(src, e + "/f.txt"), e);
            new File(src, e + "/f.txt").setLastModified(day(2013, 4, 15));
        }
        // After the destination come the age of 30 and the flag "1"; with no D, both sources must
        // still exist afterwards.
        String out = kmi.nmsmapper.GuiJob.run(tmp.getRoot(), AgedFileMoveTest.class, src.getPath(), dst.getPath(), "30", "1");
        assertTrue(out, out.contains("STATUS One directory only"));
        String[] copied = dst.list();
        assertEquals(out, 1, copied.length);
        // Whichever entry was copied, its f.txt holds that entry's own name.
        assertEquals(copied[0], new String(Files.readAllBytes(new File(dst, copied[0] + "/f.txt").toPath())));
        assertTrue(new File(src, "a/f.txt").exists() && new File(src, "b/f.txt").exists());
    }

    /** Child JVM: AgedFileMove with these arguments; prints its status line once the scan is done. */
    public static void main(String[] args) throws Exception {
        AgedFileMove.main(args);
        final String[] text = { "" };
        // Polls up to 100 times at 100 ms and stops on "Latest" (source only) or "One" (flag 1).
        // The text is read on the event thread through invokeAndWait, because Swing components
        // belong to that thread.
        for (int i = 0; i < 100 && !text[0].startsWith("Latest") && !text[0].startsWith("One"); i++, Thread.sleep(100))
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { text[0] = AgedFileMoveFrame.statusBar.getText(); } });
        System.out.println("STATUS " + text[0]);
        // Ends the child run through GuiJob once the status line is out.
        kmi.nmsmapper.GuiJob.done();
    }
}
