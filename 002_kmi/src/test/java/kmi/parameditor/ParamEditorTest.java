/*
 * Checks ParamEditor in two ways. Through main in a second JVM, where the process's output must
 * end with the exit status. By constructing it directly with scripted "form:" answers. Each case
 * reads the resulting config file back with ConfigFile. The last test walks every shipped form
 * under forms/ with ResourceBlockReader and requires one written key per block, named by the
 * block's Name. GuiJob.stop runs after each test.
 */
package kmi.parameditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.nmsmapper.GuiJob;
import kmi.tools.ConfigFile;
import kmi.tools.Parameters;
import kmi.tools.ResourceBlockReader;

/**
 * ParamEditor as started from the command line (TITLE FORM OUTPUT): one row per form block, Ok
 * writes every key (stored values before defaults, case conversion, checked entries) and exits 0;
 * a wrong entry is refused with a warning and reset; Cancel writes nothing and exits 1. The forms
 * that the programs' Setup buttons open load and write their keys.
 */
public class ParamEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopAnswering() {
        GuiJob.stop();
    }

    /**
     * Three blocks separated by blank lines, with a "# comment" line before the third. The tests
     * expect Rate to refuse 300 and keep 12.5, and Station to store abc as ABC.
     */
    static final String FORM = "Type=StringParamWidget\nName=Port\nPrompt=Port\nHelp=Serial port\nValidate=0,40,0,0,0\nDefault=COM1\n\n"
        + "Type=StringParamWidget\nName=Rate\nPrompt=Rate\nValidate=1,6,1,200,2\nDefault=100\n\n"
        + "# comment\nType=StringParamWidget\nName=Station\nPrompt=Station\nValidate=1,5,0,0,0,1\n";

    @Test
    public void okWritesCheckedValues() throws Exception {
        File form = tmp.newFile("test.ped");
        Files.write(form.toPath(), FORM.getBytes());
        File cfg = new File(tmp.getRoot(), "out.cfg");
        new ConfigFile(cfg.getPath()).setValue("Port", "/dev/ttyS1");
        // Two answer sets are queued. The first holds a Rate of 300, which is refused with
        // "Invalid entry."; the second holds 12.5 and is accepted. The last three arguments are
        // the title, the form and the output file.
        String out = GuiJob.run(tmp.getRoot(), ParamEditorTest.class, "form:*|300|abc", "form:*|12.5|abc",
            "Test Form", form.getPath(), cfg.getPath());
        assertTrue(out, out.endsWith("EXIT 0"));
        assertTrue(out, out.contains("Rate\n\nInvalid entry."));
        ConfigFile c = new ConfigFile(cfg.getPath());
        c.read();
        // The value stored before the run wins over the form's default of COM1.
        assertEquals("/dev/ttyS1", c.getValue("Port"));
        assertEquals("12.5", c.getValue("Rate"));
        assertEquals("ABC", c.getValue("Station"));
    }

    @Test
    public void cancelWritesNothing() throws Exception {
        File form = tmp.newFile("test.ped");
        Files.write(form.toPath(), FORM.getBytes());
        File cfg = new File(tmp.getRoot(), "out.cfg");
        String out = GuiJob.run(tmp.getRoot(), ParamEditorTest.class, "cancel", "Test Form", form.getPath(), cfg.getPath());
        assertTrue(out, out.endsWith("EXIT 1"));
        // On Cancel, the output file is never created.
        assertTrue(!cfg.exists());
    }

    @Test
    public void noValidateTakesAnyText() throws Exception {
        File form = tmp.newFile("free.ped");
        Files.write(form.toPath(), "Type=StringParamWidget\nName=Note\nPrompt=Note\n".getBytes());
        File cfg = new File(tmp.getRoot(), "free.cfg");
        // A form block without a Validate line takes the answered text unchanged.
        GuiJob.answer("form:hello");
        ParamEditor pe = new ParamEditor(null, "Free", form.getPath(), cfg.getPath());
        assertTrue(!pe.isCancelled());
        ConfigFile c = new ConfigFile(cfg.getPath());
        c.read();
        assertEquals("hello", c.getValue("Note"));
    }

    @Test
    public void shippedFormsWriteTheirKeys() throws Exception {
        for (String name : new String[] { "customer", "registration", "Q8BETF", "Q8TFPowerDust", "Q8TFPowerDustLocal", "PebbleTest", "Q8SCBoardTester", "EConfigParams", "../altusfileassistant/digitizer" }) {
            // The config file is named after the last path part, so
            // "../altusfileassistant/digitizer" writes digitizer.cfg.
            File cfg = new File(tmp.getRoot(), new File(name).getName() + ".cfg");
            GuiJob.answer("form:");
            ParamEditor pe = new ParamEditor(null, name, "forms/" + name + ".ped", cfg.getPath());
            assertTrue(name, !pe.isCancelled());
            // empty ones too, though ConfigFile reads "key=" as absent
            String text = "\n" + new String(Files.readAllBytes(cfg.toPath()));
            // The form is read again block by block, and each Name must appear at the start of a
            // line as "Name=".
            ResourceBlockReader r = new ResourceBlockReader("forms/" + name + ".ped");
            int n = 0;
            for (Parameters b = r.getNextBlock(); b != null; b = r.getNextBlock(), n++)
                assertTrue(name + " " + b.getValue("Name"), text.contains("\n" + b.getValue("Name") + "="));
            r.close();
            // With a leading "\n" and a trailing newline, "\nA=1\nB=2\n" splits into 4 pieces, and
            // 4 minus 2 gives 2. So the file must hold exactly one line per block.
            assertEquals(name, n, text.split("\n", -1).length - 2);
        }
    }

    /** Child JVM: answers, then the editor's arguments. */
    public static void main(String[] args) throws Exception {
        // All arguments except the last three are answers; the last three are passed to
        // ParamEditor.main. The shutdown hook prints every dialog text that GuiJob saw, so the
        // messages reach the output even when the editor ends the JVM.
        GuiJob.answer(Arrays.copyOf(args, args.length - 3));
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                for (String s : GuiJob.seen)
                    System.out.println("DIALOG " + s);
            }
        });
        ParamEditor.main(Arrays.copyOfRange(args, args.length - 3, args.length));
    }
}
