/*
 * Runs RTracker in a second JVM in two setups. One is a database from ETrackerTest.forms with two
 * in-process ETNA2 units and narrowed pools, driven by a DialogAnswers script; the unit files and
 * counters are then read back. The other starts RTracker while this JVM holds a file lock on
 * lock.cfg, and checks the owner message and each button's enabled state as printed by buttons.
 */
package kmi.rtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;
import java.nio.file.Files;

import javax.swing.JButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.etracker.ETrackerTest;
import kmi.nmsmapper.GuiJob;
import kmi.tools.ConfigFile;
import kmi.utilities.DialogAnswers;

/** RTracker's unit options and their counters, and the read-only start while another holds the database. */
public class RTrackerOptionsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The options of a unit: Rockhound only after a JVM licence, each counter moves once, a second MAC only once, none past the pool's end. */
    @Test
    public void optionsTakeTheCountersOnce() throws Exception {
        File d = tmp.getRoot();
        ETrackerTest.forms(d);
        new File(d, "InProcess").mkdirs();
        // Tags 100 and 101 appear in the unit list as "0100" and "0101", which the script selects.
        for (int tag = 100; tag <= 101; tag++)
            Files.write(new File(d, "InProcess/ETNA2_" + tag + ".cfg").toPath(),
                ("RockUnitType=ETNA2\nRockUnitSerialNo=" + tag + "\nIPAddr=127.0.1.10\n").getBytes());
        // the pools hold one more address and one more licence
        Files.write(new File(d, "rtracker.cfg").toPath(), (new String(Files.readAllBytes(new File(d, "rtracker.cfg").toPath()))
            .replace("FinalMacOffset=0000FF", "FinalMacOffset=000010").replace("FinalJVMLicense=100", "FinalJVMLicense=1")).getBytes());
        // On 0100, Rockhound is tried before any JVM licence, then the licence, a second MAC, the
        // C compiler, Rockhound again and a second MAC again. On 0101, a second MAC and a licence
        // are tried. The refusal messages asserted below come from these clicks.
        String out = DialogAnswers.run(d, "kmi.rtracker.RTracker", new String[] {
            "select:0100", "click:Rockhound", "yes",
            "click:JVM Lic", "yes", "click:Ok", "click:2nd MAC", "yes", "click:Ok",
            "click:C Compiler", "yes", "click:Ok", "click:Rockhound", "yes", "click:Ok",
            "click:2nd MAC", "yes",
            "select:0101", "click:2nd MAC", "yes", "click:JVM Lic", "yes" });
        ConfigFile u = new ConfigFile(new File(d, "InProcess/ETNA2_100.cfg").getPath());
        u.read();
        assertEquals(out, "00:50:C2:00:00:10", u.getValue("SecondaryEthernetMACAddress"));
        assertEquals("1", u.getValue("JVMLicense"));
        assertEquals("Requested", u.getValue("CCompiler"));
        assertEquals("Requested", u.getValue("Rockhound"));
        assertTrue(out, out.contains("No JVM license has been assigned to this unit!"));
        assertTrue(out, out.contains("A secondary MAC address has already been assigned to this unit!"));
        assertTrue(out, out.contains("Sorry, no more MAC addresses available!") && out.contains("Sorry, no more JVM licenses available!"));
        ConfigFile u2 = new ConfigFile(new File(d, "InProcess/ETNA2_101.cfg").getPath());
        u2.read();
        // Unit 101 ends with neither a second MAC nor a licence.
        assertEquals(null, u2.getValue("SecondaryEthernetMACAddress"));
        assertEquals(null, u2.getValue("JVMLicense"));
        ConfigFile db = new ConfigFile(new File(d, "rtracker.cfg").getPath());
        db.read();
        assertEquals("000011", db.getValue("NextMacOffset"));
        assertEquals(2, db.getInt("NextJVMLicense", 0));
    }

    /** A start while another holds the database lock names the owner and changes nothing. */
    @Test
    public void secondStartIsReadOnly() throws Exception {
        File d = ETrackerTest.database(tmp.getRoot(), "rtracker.cfg");
        Files.write(new File(d, "owner.cfg").toPath(), "Owner=alice\n".getBytes());
        // The lock is taken by this JVM and is held while the second JVM starts. It is released in
        // finally so the folder can be removed even if the run fails.
        FileOutputStream lock = new FileOutputStream(new File(d, "lock.cfg"));
        FileLock held = lock.getChannel().lock();
        String out;
        try {
            out = GuiJob.run(d, RTrackerOptionsTest.class);
        } finally {
            held.release();
            lock.close();
        }
        assertTrue(out, out.contains("The program locked by: alice"));
        // The trailing newline makes the match exact, so "Print" cannot match a longer button
        // text.
        assertTrue(out, out.contains("ENABLED Print\n"));
        for (String b : new String[] { "New", "Delete", "Ship", "Hold", "Scrap", "2nd MAC", "JVM Lic", "C Compiler", "Rockhound" })
            assertTrue(out, out.contains("DISABLED " + b + "\n"));
        // A start in read-only mode leaves owner.cfg naming the current holder.
        assertTrue(new String(Files.readAllBytes(new File(d, "owner.cfg").toPath())).contains("alice"));
    }

    /** Child JVM: RTracker started in the test folder, its buttons' states printed. */
    public static void main(String[] args) throws Exception {
        GuiJob.answer();
        RTracker.main(args);
        buttons(GuiJob.frame(RTrackerFrame.class));
        GuiJob.done();
    }

    /**
     * Walks the component tree depth first and prints one line per JButton; a JButton is itself a
     * Container, so its children are walked as well.
     */
    static void buttons(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof JButton)
                System.out.println((k.isEnabled() ? "ENABLED " : "DISABLED ") + ((JButton) k).getText());
            if (k instanceof Container)
                buttons((Container) k);
        }
    }
}
