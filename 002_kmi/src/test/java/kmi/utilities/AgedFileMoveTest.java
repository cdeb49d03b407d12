package kmi.utilities;

import static kmi.utilities.SmallToolsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** AgedFileMove and FileLister, started with their arguments as the README says. */
public class AgedFileMoveTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void movesOnlyTheFoldersWhoseFilesAreAllOld() throws Exception {
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst");
        long old = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
        write(new File(src, "old/a.txt"), "alpha");
        write(new File(src, "old/deep/c.txt"), "gamma");
        write(new File(src, "old/Thumbs.db"), "x");
        write(new File(src, "mixed/b.txt"), "beta");
        write(new File(src, "mixed/new.txt"), "new");
        for (String f : new String[] { "old/a.txt", "old/deep/c.txt", "mixed/b.txt" })
            new File(src, f).setLastModified(old);
        String out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.AgedFileMove", new String[0],
            src.getPath(), dst.getPath(), "30", "D");
        assertEquals(out, "alpha", new String(Files.readAllBytes(new File(dst, "old/a.txt").toPath())));
        assertEquals("gamma", new String(Files.readAllBytes(new File(dst, "old/deep/c.txt").toPath())));
        assertFalse(new File(src, "old/a.txt").exists());
        assertFalse(new File(dst, "mixed").exists());
        assertTrue(new File(src, "mixed/b.txt").exists());
        assertTrue(out, out.contains("Won't copy " + src + "/mixed: because " + src + "/mixed/new.txt"));
    }

    @Test
    public void fileListerListsTheEntriesMatchingTheMask() throws Exception {
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst"), list = new File(tmp.getRoot(), "list.txt");
        write(new File(src, "run1/a.txt"), "a");
        write(new File(src, "run2/b.txt"), "b");
        write(new File(src, "other/c.txt"), "c");
        DialogAnswers.run(tmp.getRoot(), "kmi.utilities.FileLister", new String[0],
            src.getPath(), dst.getPath(), list.getPath(), "I*run?");
        String text = new String(Files.readAllBytes(list.toPath()));
        assertTrue(text, text.contains(src + "/run1 " + dst + "/run1\n") && text.contains(src + "/run2 " + dst + "/run2\n"));
        assertFalse(text, text.contains("other"));
    }
}
