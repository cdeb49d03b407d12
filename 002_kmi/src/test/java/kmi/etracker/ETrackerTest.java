package kmi.etracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.ConfigFile;
import kmi.utilities.DialogAnswers;

/** The unit states of the file-based production database, driven through the window's buttons. */
public class ETrackerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A database folder with the units 101-103 of type ETNA2 in process. */
    public static File database(File d, String cfgName) throws Exception {
        new File(d, "InProcess").mkdirs();
        write(new File(d, cfgName), "ProductClass=Rock\n");
        for (int tag = 101; tag <= 103; tag++)
            write(new File(d, "InProcess/ETNA2_" + tag + ".cfg"),
                "RockUnitType=ETNA2\nRockUnitSerialNo=" + tag + "\nIPAddr=127.0.0." + (tag - 100) + "\nComment=unit" + tag + "\n");
        return d;
    }

    static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /** Hold, scrap, delete, revert from hold, print: the records move between the folders. */
    public static void changeStates(File d, String main) throws Exception {
        String out = DialogAnswers.run(d, main, new String[] {
            "select:0101", "click:Hold", "yes",
            "select:0102", "click:Scrap", "yes",
            "select:0103", "click:Delete", "yes",
            "tab:OnHold", "select:0101", "click:Revert", "yes",
            "tab:In Process", "select:0101", "click:Print" });
        assertTrue(out, out.contains("STEP click:Print"));
        assertTrue(out, new File(d, "InProcess/ETNA2_101.cfg").exists());
        assertFalse(new File(d, "OnHold/ETNA2_101.cfg").exists());
        assertTrue(new File(d, "Deleted/ETNA2_103.cfg").exists());
        assertFalse(new File(d, "InProcess/ETNA2_103.cfg").exists());
        ConfigFile scrapped = new ConfigFile(new File(d, "Scrapped/ETNA2_102.cfg").getPath());
        scrapped.read();
        assertEquals("--------", scrapped.getValue("IPAddr"));
        assertEquals("102", scrapped.getValue("RockUnitSerialNo"));
        String log = new String(Files.readAllBytes(new File(d, "standin.log").toPath()));
        assertTrue(log, log.contains("notepad ") && log.contains("unit101") && !log.contains("unit102"));
    }

    @Test
    public void unitsMoveBetweenTheStateFolders() throws Exception {
        changeStates(database(tmp.getRoot(), "etracker.cfg"), "kmi.etracker.ETracker");
    }
}
