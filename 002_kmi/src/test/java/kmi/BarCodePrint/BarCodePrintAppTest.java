/*
 * Runs BarCodePrintApp end to end in a temporary folder through DialogAnswers, with a scripted
 * list of answers. The first test answers the first-run setup prompts, prints one label for part
 * 114260-PL with date code 123, and opens Edit Config. It then checks the CSV exchange file, the
 * saved config values and the order of calls recorded in standin.log. The second test writes the
 * config beforehand so no setup prompts appear, and checks that date code 533 is refused before
 * anything is written or printed.
 */
package kmi.BarCodePrint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.ConfigFile;
import kmi.utilities.DialogAnswers;

/** First-run setup, a label run with a date code, and Edit Config, through the window. */
public class BarCodePrintAppTest {
    /**
     * A new root folder for each test, so configs, CSV and log from one test never reach the
     * other.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Walks the PATH directories in order and returns the first executable with that name. If none
     * is found it fails the test instead of returning null, so the app is never handed a missing
     * path.
     */
    static String onPath(String name) {
        for (String d : System.getenv("PATH").split(File.pathSeparator))
            if (new File(d, name).canExecute())
                return new File(d, name).getPath();
        throw new AssertionError(name + " is not on PATH");
    }

    @Test
    public void setsUpPrintsLabelsAndCountsOn() throws Exception {
        File d = tmp.getRoot();
        String exe = onPath("labelprinter");
        // csv is only named, not created, so the app must create it on print; the second test
        // relies on it staying absent.
        File btw = tmp.newFile("label.btw"), blank = tmp.newFile("blank.btw"), csv = new File(d, "exchange.csv");
        // The first four answers fill the setup prompts in this order: executable, label file,
        // blank file, CSV path. Then come the part selection, Print, the date code "123" and Edit
        // Config.
        String out = DialogAnswers.run(d, "kmi.BarCodePrint.BarCodePrintApp", new String[] {
            exe, btw.getPath(), blank.getPath(), csv.getPath(),
            "select:114260-PL", "click:Print", "123", "click:Edit Config" });
        assertTrue(out, out.contains("MESSAGE") && out.contains("Labels sent to printer"));
        // One header row and one label row are expected. The serial 1230001 is the date code 123
        // followed by 0001, and the counter saved afterwards is 2.
        assertEquals("TOTAL:TYPE:PARTNO:DASH:SERIALNO:ASSYREV:PLREV\n"
            + "*K_PN,114260-PL,1230001,NC,NC:*K_PN:114260:-PL:1230001:NC:NC\n", new String(Files.readAllBytes(csv.toPath())));
        ConfigFile cfg = new ConfigFile(new File(d, "BarCodePrint.cfg").getPath());
        cfg.read();
        assertEquals(exe, cfg.getValue("EXEFile"));
        assertEquals(csv.getPath(), cfg.getValue("CSVFile"));
        assertEquals(2, cfg.getInt("Mainboard.Next", 0));
        String log = new String(Files.readAllBytes(new File(d, "standin.log").toPath()));
        String[] calls = log.split("\n");
        // Pins the print order: blank, blank, label, blank; reordering the app's print calls
        // breaks this check.
        assertTrue(log, calls[0].endsWith("printed " + blank) && calls[1].endsWith("printed " + blank)
            && calls[2].endsWith("printed " + btw) && calls[3].endsWith("printed " + blank));
        // The fifth call opens the config in notepad, and the log must also hold Mainboard.Next=2.
        assertTrue(log, calls[4].contains("notepad " + new File(d, "BarCodePrint.cfg")) && log.contains("Mainboard.Next=2"));
    }

    @Test
    public void refusesAWeekPastFiftyTwo() throws Exception {
        File d = tmp.getRoot();
        File csv = new File(d, "exchange.csv");
        // Full config, so no setup prompts appear; the counter starts at 7.
        Files.write(new File(d, "BarCodePrint.cfg").toPath(), ("EXEFile=" + onPath("labelprinter") + "\nBTWFile=a.btw\nBLANKFile=b.btw\nCSVFile="
            + csv + "\nMainboard.Next=7\n").getBytes());
        String out = DialogAnswers.run(d, "kmi.BarCodePrint.BarCodePrintApp", new String[] { "select:114260-PL", "click:Print", "533" });
        assertTrue(out, out.contains("Invalid date code"));
        // The refusal must come before any CSV write or printer call.
        assertTrue(!csv.exists() && !new File(d, "standin.log").exists());
    }
}
