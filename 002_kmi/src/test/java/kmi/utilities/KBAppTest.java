/*
 * Writes a small knowledge-base file with one ask step, two branches and two leaves, then starts
 * KBApp on it and drives its dialogs with DialogAnswers. Two tests poll the main window's text
 * view or the system clipboard until the expected text shows. They then dispose every JFrame
 * holding a text component, so later tests start clean. The scan test checks that each choice
 * target is found, or that a renamed leaf is reported missing.
 */
package kmi.utilities;

import static kmi.utilities.SmallToolsTest.write;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Walking a question tree to its answer, and the link scan of a KB file. */
public class KBAppTest {
    /**
     * A fresh folder per test holds the kb.txt each test writes.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Blocks are separated by blank lines. start leads to fuse on No or ok on Yes; fuse leads to
     * fix or ok; each leaf's i= line is its answer text. The title and version=3 feed the "Via KB
     * for Power fault v…/3" line checked below.
     */
    static final String KB = "title=Power fault\nversion=3\n\nask=serial=Unit serial number?\ni=Unit\n\n"
        + "br=start=Does the power LED light?\ni=Check the LED\nch=fuse=No\nch=ok=Yes\n\n"
        + "br=fuse=Is the fuse blown?\nch=fix=Yes\nch=ok=No\n\n"
        + "leaf=fix\ni=Replace the fuse\n\nleaf=ok\ni=The unit is fine\n\n";

    /** The view's text once it holds until (the leaf's text shows the steps taken). */
    static String view(String until) throws Exception {
        // A one-element array lets the Runnable on the event thread hand the text back.
        final String[] text = { "" };
        // Polls at most 200 times at 50 ms, about 10 s. If until never appears, the last text seen
        // is returned and shows in the failed assertion.
        for (int i = 0; i < 200 && !text[0].contains(until); i++) {
            Thread.sleep(50);
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && f instanceof JFrame && DialogAnswers.find(f, JTextComponent.class) != null) {
                    final JTextComponent t = DialogAnswers.find(f, JTextComponent.class);
                    // Swing text is read on the event dispatch thread, and invokeAndWait blocks
                    // until text[0] is set.
                    SwingUtilities.invokeAndWait(new Runnable() { public void run() { text[0] = t.getText(); } });
                }
        }
        return text[0];
    }

    /** A walk to a leaf, then Reset and a walk on another branch with a new answer. */
    @Test
    public void walksTheTreeToTheLeafWithTheAnswersGiven() throws Exception {
        File kb = new File(tmp.getRoot(), "kb.txt");
        write(kb, KB);
        // The serial answers the ask step. No at the LED question leads to the fuse branch; then
        // OK, Yes at the fuse question and OK reach the fix leaf.
        DialogAnswers a = DialogAnswers.start("SN42", "select:No", "click:OK", "select:Yes", "click:OK");
        String text, again;
        try {
            KBApp.main(new String[] { kb.getPath() });
            text = view("Via KB");
            // The first answer set is stopped before a new one starts; the finally block stops
            // whichever set is current.
            a.stop();
            // After Reset, a new serial and then Yes at the LED question go straight to the ok
            // leaf, skipping the fuse branch.
            a = DialogAnswers.start("click:Reset", "SN43", "select:Yes", "click:OK");
            again = view("The unit is fine");
        } finally {
            // Runs even when a wait or main fails, so KBApp's frames do not stay open into other
            // tests.
            a.stop();
            for (Frame f : Frame.getFrames())
                if (f instanceof JFrame && DialogAnswers.find(f, JTextComponent.class) != null)
                    f.dispose();
        }
        assertTrue(text, text.contains("Replace the fuse") && !text.contains("The unit is fine"));
        assertTrue(text, text.contains("Unit serial number?: SN42"));
        assertTrue(text, text.contains("Does the power LED light?") && text.contains("Is the fuse blown?"));
        assertTrue(text, text.contains("Via KB for Power fault v") && text.contains("/3"));
        assertTrue(again, again.contains("Unit serial number?: SN43") && !again.contains("SN42"));
        assertTrue(again, !again.contains("Is the fuse blown?") && !again.contains("Replace the fuse"));
    }

    /** Copy puts the whole view (the walk and its answer) on the system clipboard. */
    @Test
    public void copyPutsTheViewOnTheClipboard() throws Exception {
        File kb = new File(tmp.getRoot(), "kb.txt");
        write(kb, KB);
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The clipboard is emptied first, so text left from an earlier run cannot end the wait
        // early.
        cb.setContents(new StringSelection(""), null);
        DialogAnswers a = DialogAnswers.start("SN42", "select:Yes", "click:OK", "click:Copy");
        String copied = "";
        try {
            KBApp.main(new String[] { kb.getPath() });
            // The sleep sits in the loop update, so each retry waits 50 ms, up to about 10 s in
            // all.
            for (int i = 0; i < 200 && !copied.contains("The unit is fine"); i++, Thread.sleep(50))
                copied = String.valueOf(cb.getData(DataFlavor.stringFlavor));
        } finally {
            a.stop();
            for (Frame f : Frame.getFrames())
                if (f instanceof JFrame && DialogAnswers.find(f, JTextComponent.class) != null)
                    f.dispose();
        }
        assertTrue(copied, copied.contains("Unit serial number?: SN42") && copied.contains("Does the power LED light?"));
        assertTrue(copied, copied.contains("The unit is fine") && copied.contains("Via KB for Power fault v"));
    }

    @Test
    public void scanFindsEveryStepOrNamesTheMissingOne() throws Exception {
        File kb = new File(tmp.getRoot(), "kb.txt");
        write(kb, KB);
        // No dialog answers are given; the KB path and SCAN follow as further arguments to the
        // run.
        String out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.KBApp", new String[0], kb.getPath(), "SCAN");
        assertTrue(out, out.contains("Found Does the power LED light?(fuse)") && out.contains("Scan complete"));
        // Renaming the fix leaf leaves the fuse branch's ch=fix choice without a target, which the
        // scan must name; it must then not report completion.
        write(kb, KB.replace("leaf=fix", "leaf=fixit"));
        out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.KBApp", new String[0], kb.getPath(), "SCAN");
        assertTrue(out, out.contains("* Missing step fix for Branch Is the fuse blown?") && !out.contains("Scan complete"));
        // the last block ends at the end of the file, with no blank line after it
        write(kb, KB.substring(0, KB.length() - 1));
        // KB ends in two newlines, and cutting one leaves the ok leaf's block ended only by the
        // end of the file. The LED branch's ok target must still be found.
        out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.KBApp", new String[0], kb.getPath(), "SCAN");
        assertTrue(out, out.contains("Found Does the power LED light?(ok)") && out.contains("Scan complete"));
    }
}
