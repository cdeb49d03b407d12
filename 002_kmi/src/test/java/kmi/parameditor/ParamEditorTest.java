package kmi.parameditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.ConfigFile;
import kmi.utilities.DialogAnswers;

/** The form editor started from the command line: validation, case conversion, Ok and Cancel. */
public class ParamEditorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final String FORM = "# a test form\nType=StringParamWidget\nName=UnitName\nPrompt=Unit name\nHelp=Name of the unit\n"
        + "Default=abc\nValidate=1,8,0,0,0,1\n\nType=StringParamWidget\nName=Gain\nPrompt=Gain\nHelp=Gain factor\nDefault=1.5\n"
        + "Validate=1,5,0,10,1\n";

    @Test
    public void okWritesTheCheckedValues() throws Exception {
        File d = tmp.getRoot(), ped = new File(d, "form.ped"), cfg = new File(d, "out.cfg");
        Files.write(ped.toPath(), FORM.getBytes());
        Files.write(cfg.toPath(), "Other=kept\n".getBytes());
        String out = DialogAnswers.run(d, "kmi.parameditor.ParamEditor", new String[] {
            "field:1=12.25", "click:Ok", "field:0=unit7", "click:Ok" }, "Test", ped.getPath(), cfg.getPath());
        // two decimals where one is allowed: warned, and the value goes back to its default
        assertTrue(out, out.contains("MESSAGE Warning: Gain\n\nInvalid entry."));
        assertTrue(out, out.endsWith("EXIT 0"));
        ConfigFile c = new ConfigFile(cfg.getPath());
        c.read();
        assertEquals("UNIT7", c.getValue("UnitName"));
        assertEquals("1.5", c.getValue("Gain"));
        assertEquals("kept", c.getValue("Other"));
    }

    @Test
    public void cancelWritesNothing() throws Exception {
        File d = tmp.getRoot(), ped = new File(d, "form.ped"), cfg = new File(d, "out.cfg");
        Files.write(ped.toPath(), FORM.getBytes());
        String out = DialogAnswers.run(d, "kmi.parameditor.ParamEditor", new String[] { "field:0=x", "click:Cancel" },
            "Test", ped.getPath(), cfg.getPath());
        assertTrue(out, out.endsWith("EXIT 1"));
        assertFalse(cfg.exists());
    }
}
