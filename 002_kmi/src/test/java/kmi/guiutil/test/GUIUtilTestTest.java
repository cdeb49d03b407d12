/*
 * Runs GUIUtilTest in a child process under DialogAnswers with one scripted answer per dialog,
 * then checks the printed log for the info and error messages, the typed string, both list
 * selections and a zero exit.
 */
package kmi.guiutil.test;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.utilities.DialogAnswers;

/** The dialog walk of GUIUtilTest: every dialog comes up, takes its answer, and the selections are printed. */
public class GUIUtilTestTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void walksEveryDialog() throws Exception {
        String out = DialogAnswers.run(tmp.getRoot(), "kmi.guiutil.test.GUIUtilTest", new String[] {
            "click:OK", "click:OK", "yes", "no", "Choice 3", "typed", "other", "hello",
            "select:Choice 5", "click:OK", "select:Choice J", "click:OK", "field:0=secret", "click:OK",
            "field:0=old", "field:1=new1", "field:2=new1", "click:OK" });
        assertTrue(out, out.contains("MESSAGE GUIUtil Test App: Info 1") && out.contains(": Error"));
        assertTrue(out, out.contains("QUESTION GUIUtil Test App - Title: GetString <- hello"));
        // The newlines on both sides require each chosen entry to be printed on a line of its own.
        assertTrue(out, out.contains("\nChoice 5\n") && out.contains("\nChoice J\n"));
        assertTrue(out, out.endsWith("EXIT 0"));
    }
}
