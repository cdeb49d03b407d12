/*
 * Drives ETracker through scripted window answers against file-based databases built in a
 * temporary folder. It then checks which state folder each unit or board .cfg record ends up in
 * and what it holds. Public static helpers build a three-unit Rock database, copy the example
 * forms from the tracker folder, and run a shared hold/scrap/delete/revert/print script. The tests
 * cover state moves, read-only mode, shipping with attached boards, new and edited board parts,
 * two actions contending for the lock, and converting a unit to another type along with its ATE
 * report. Many checks search standin.log for notepad and explorer calls.
 */
package kmi.etracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JToolBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.ConfigFile;
import kmi.utilities.DialogAnswers;

/** The unit states of the file-based production database, driven through the window's buttons. */
public class ETrackerTest {
    /**
     * Each test gets an empty folder, so databases never carry over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A database folder with the units 101-103 of type ETNA2 in process. */
    public static File database(File d, String cfgName) throws Exception {
        // Only InProcess is created; the OnHold, Scrapped, Deleted and Shipped folders must be
        // made by the app on the first move into them.
        new File(d, "InProcess").mkdirs();
        write(new File(d, cfgName), "ProductClass=Rock\n");
        for (int tag = 101; tag <= 103; tag++)
            write(new File(d, "InProcess/ETNA2_" + tag + ".cfg"),
                "RockUnitType=ETNA2\nRockUnitSerialNo=" + tag + "\nIPAddr=127.0.0." + (tag - 100) + "\nComment=unit" + tag + "\n");
        return d;
    }

    static void write(File f, String text) throws Exception {
        // FileWriter replaces any existing file, so calling write again overwrites a record.
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /** Hold, scrap, delete, revert from hold, print: the records move between the folders. */
    public static void changeStates(File d, String main) throws Exception {
        // Each state change is select, click, then "yes" to confirm. Unit 0101 is held, reverted
        // from the OnHold tab back to In Process, and printed last.
        String out = DialogAnswers.run(d, main, new String[] {
            "select:0101", "click:Hold", "yes",
            "select:0102", "click:Scrap", "yes",
            "select:0103", "click:Delete", "yes",
            "tab:OnHold", "select:0101", "click:Revert", "yes",
            "tab:In Process", "select:0101", "click:Print" });
        // The STEP line in the output shows that the script reached its final step.
        assertTrue(out, out.contains("STEP click:Print"));
        assertTrue(out, new File(d, "InProcess/ETNA2_101.cfg").exists());
        assertFalse(new File(d, "OnHold/ETNA2_101.cfg").exists());
        assertTrue(new File(d, "Deleted/ETNA2_103.cfg").exists());
        assertFalse(new File(d, "InProcess/ETNA2_103.cfg").exists());
        // A scrapped record keeps its serial, but its IPAddr is blanked to dashes.
        ConfigFile scrapped = new ConfigFile(new File(d, "Scrapped/ETNA2_102.cfg").getPath());
        scrapped.read();
        assertEquals("--------", scrapped.getValue("IPAddr"));
        assertEquals("102", scrapped.getValue("RockUnitSerialNo"));
        String log = new String(Files.readAllBytes(new File(d, "standin.log").toPath()));
        // Printing 0101 shows its comment in notepad. Unit 102 was never printed, so its comment
        // must not appear.
        assertTrue(log, log.contains("notepad ") && log.contains("Comment: unit101") && !log.contains("Comment: unit102"));
    }

    @Test
    public void unitsMoveBetweenTheStateFolders() throws Exception {
        changeStates(database(tmp.getRoot(), "etracker.cfg"), "kmi.etracker.ETracker");
    }

    /** Revert and Delete take the whole selection of the tab shown; a reverted scrapped unit gets back its Q330 file name. */
    @Test
    public void revertAndDeleteTakeTheShownTabsSelection() throws Exception {
        File d = tmp.getRoot();
        new File(d, "InProcess").mkdirs();
        // Q330 units use four-digit file names such as Q330_0101, unlike ETNA2_101. A revert must
        // bring back that exact name.
        write(new File(d, "etracker.cfg"), "ProductClass=Q330\nIPNetwork1=127.0.1.\nIPNetwork2=127.0.2.\n");
        for (int tag = 101; tag <= 103; tag++)
            write(new File(d, "InProcess/Q330_0" + tag + ".cfg"), "Q330UnitType=Q330\nQ330UnitSerialNo=" + tag + "\nIPAddr=127.0.1." + tag + "\n");
        // "add:" extends the selection, so 0101 and 0102 are scrapped and reverted together.
        // Delete is pressed on the OnHold tab while 0101 is still selected under In Process, so
        // only 0103, the shown tab's selection, may be deleted.
        String out = DialogAnswers.run(d, "kmi.etracker.ETracker", new String[] {
            "select:0101", "add:0102", "click:Scrap", "yes", "select:0103", "click:Hold", "yes",
            "tab:Scrapped", "select:0101", "add:0102", "click:Revert", "yes",
            "tab:In Process", "select:0101", "tab:OnHold", "select:0103", "click:Delete", "yes", "tab:In Process" });
        assertTrue(out, new File(d, "InProcess/Q330_0101.cfg").exists());
        assertTrue(out, new File(d, "InProcess/Q330_0102.cfg").exists());
        assertTrue(out, new File(d, "Deleted/Q330_0103.cfg").exists());
    }

    /** ETracker's start, then its window in read-only mode: prints the tool bar's buttons that can still be pressed. */
    public static class ReadOnlyStart {
        /**
         * Runs ETracker.main first, then builds a second frame with the read-only flag. The tool
         * bar must be the content pane's first component, and every enabled component is cast to
         * JButton.
         */
        public static void main(String[] args) {
            ETracker.main(args);
            JToolBar bar = (JToolBar) new ETrackerFrame(true).getContentPane().getComponent(0);
            for (Component b : bar.getComponents())
                if (b.isEnabled())
                    System.out.println("ENABLED " + ((JButton) b).getText());
        }
    }

    /** In read-only mode only Print is left, not New Part or Edit, which write board records. */
    @Test
    public void readOnlyModeLeavesOnlyPrint() throws Exception {
        String out = DialogAnswers.run(database(tmp.getRoot(), "etracker.cfg"), ReadOnlyStart.class.getName(), new String[0]);
        assertTrue(out, out.contains("ENABLED Print"));
        // The split count minus one is the number of "ENABLED " lines; exactly one is allowed.
        assertEquals(out, 1, out.split("ENABLED ").length - 1);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** The example database folder's files (forms, settings, sheet template) copied to d. */
    public static void forms(File d) throws Exception {
        // Reads from "tracker" relative to the working directory. Files.copy throws if a target
        // already exists, so this is called once on an empty folder.
        for (File f : new File("tracker").listFiles())
            Files.copy(f.toPath(), new File(d, f.getName()).toPath());
    }

    /**
     * Shipping asks the ship form, needs every attached board, moves the boards (making their Shipped
     * folders), blanks the addresses; TC Sheet then shows the chosen one of the unit's sheets, Print its title.
     */
    @Test
    public void shipsAUnitWithItsBoards() throws Exception {
        File d = tmp.getRoot();
        forms(d);
        new File(d, "InProcess").mkdirs();
        // Each row holds the board part number (its Boards subfolder), the board serial, and the
        // key that links the board in the unit record.
        String[][] boards = { { "114250-PL", "FP1", "FrontPanelSerialNo" }, { "114255-PL", "SD1", "SDSerialNo" },
            { "811473", "CPU1", "CPUBoardSerialNo" }, { "114260-PL", "MB1", "CarrierSerialNo" },
            { "114265-PL", "SI1", "SensorInterface1SerialNo" }, { "114265-PL", "SI2", "SensorInterface2SerialNo" },
            { "114265-PL", "SI3", "SensorInterface3SerialNo" } };
        // the unit's title under the type of the shipped settings, as a new unit gets it
        String type = read(new File(d, "etracker.cfg")).split("RockTypes=")[1].split("\n")[0];
        // The title key is the whole RockTypes value plus "UnitTitle", matching what a new unit
        // gets.
        StringBuffer unit = new StringBuffer("RockUnitType=ETNA2\nRockUnitSerialNo=100\nRockUnitBaseType=ETNA2\nIPAddr=127.0.1.10\n"
            + type + "UnitTitle=" + type + "\n");
        for (String[] b : boards) {
            new File(d, "Boards/" + b[0] + "/InProcess").mkdirs();
            write(new File(d, "Boards/" + b[0] + "/InProcess/" + b[1] + ".cfg"), "BoardSerialNo=" + b[1] + "\n");
            unit.append(b[2] + "=" + b[1] + "\n");
        }
        write(new File(d, "InProcess/ETNA2_100.cfg"), unit.toString());
        // Unit 101 has no attached boards, so its Ship must fail with the missing-boards message
        // and the unit must stay in InProcess.
        write(new File(d, "InProcess/ETNA2_101.cfg"), "RockUnitType=ETNA2\nRockUnitSerialNo=101\nIPAddr=127.0.1.11\n");
        new File(d, "Tests/ETNA2/run1").mkdirs();
        write(new File(d, "Tests/ETNA2/run1/unit_100.txt"), "All tests PASSED\n");
        new File(d, "TCSheets").mkdirs();
        // Unit 100 has two sheets to choose from. ETNA2_0101 belongs to another unit.
        for (String sheet : new String[] { "ETNA2_0100.html", "ICOBI3_0100.html", "ETNA2_0101.html" })
            write(new File(d, "TCSheets/" + sheet), "<html></html>");
        String out = DialogAnswers.run(d, "kmi.etracker.ETracker", new String[] {
            "select:0100", "click:Ship", "field:0=to ACME", "field:1=127.0.0.1", "click:Ok",
            "select:0101", "click:Ship", "click:Ok", "tab:Shipped", "select:0100", "click:TC Sheet", "select:ICOBI3", "click:OK", "click:Print" });
        assertTrue(out, new File(d, "Shipped/ETNA2_100.cfg").exists());
        assertTrue(out, read(new File(d, "standin.log")).contains("explorer TCSheets/ICOBI3_0100.html"));
        assertTrue(out, read(new File(d, "standin.log")).contains("Etna2 Unit #100"));
        ConfigFile u = new ConfigFile(new File(d, "Shipped/ETNA2_100.cfg").getPath());
        u.read();
        assertEquals("to ACME", u.getValue("Comment"));
        assertEquals("--------", u.getValue("IPAddr"));
        // Gateway is blanked even though the record had no Gateway before.
        assertEquals("--------", u.getValue("Gateway"));
        assertTrue(u.getValue("ShipHistory").length() > 0);
        // Each board moves to Boards/<part>/Shipped, which the app must create.
        for (String[] b : boards)
            assertTrue(b[1], new File(d, "Boards/" + b[0] + "/Shipped/" + b[1] + ".cfg").exists());
        assertTrue(out, out.contains("Attached boards missing from database"));
        assertTrue(new File(d, "InProcess/ETNA2_101.cfg").exists());
    }

    /** New Part takes a lettered range (the first form's values go to the rest) and a number; Edit changes a board. */
    @Test
    public void newAndEditedBoardParts() throws Exception {
        File d = tmp.getRoot();
        forms(d);
        // "A07-A09" makes A07, A08 and A09. The first form's dash number -01 and rev C go to all
        // three. Then board 12 is made with -02, and "cancel" ends the entry loop. Edit then
        // changes board 12's rev to D.
        String out = DialogAnswers.run(d, "kmi.etracker.ETracker", new String[] {
            "click:New Part", "select:Front Panel", "click:OK", "A07-A09", "field:0=-01", "field:1=C", "click:Ok",
            "12", "field:0=-02", "click:Ok", "cancel",
            "click:Edit", "select:Front Panel", "click:OK", "12", "field:1=D", "click:Ok" });
        File boards = new File(d, "Boards/114250-PL/InProcess");
        ConfigFile last = new ConfigFile(new File(boards, "A09.cfg").getPath());
        last.read();
        assertEquals(out, "A09", last.getValue("BoardSerialNo"));
        assertEquals("-01", last.getValue("BoardDashNumber"));
        assertEquals("C", last.getValue("BoardRev"));
        assertEquals("Front Panel", last.getValue("BoardType"));
        assertTrue(new File(boards, "A08.cfg").exists());
        ConfigFile edited = new ConfigFile(new File(boards, "12.cfg").getPath());
        edited.read();
        assertEquals(out, "-02", edited.getValue("BoardDashNumber"));
        assertEquals("D", edited.getValue("BoardRev"));
        // The part number is not typed; it comes from choosing Front Panel.
        assertEquals("114250-PL", edited.getValue("BoardPartNo"));
    }

    /** Convert pressed while New Part holds the lock waits for it instead of breaking it; the part is made. */
    @Test
    public void anActionStartedDuringAnotherWaitsForItsLock() throws Exception {
        File d = tmp.getRoot();
        forms(d);
        // Convert is clicked while the New Part dialogs are still open. The later answers belong
        // to New Part, which must finish first.
        String out = DialogAnswers.run(d, "kmi.etracker.ETracker", new String[] {
            "click:New Part", "click:Convert", "select:Front Panel", "click:OK", "12", "field:0=-01", "click:Ok", "cancel" });
        assertFalse(out, out.contains("OverlappingFileLockException"));
        assertTrue(out, new File(d, "Boards/114250-PL/InProcess/12.cfg").exists());
        // The lock file must be gone once both actions end.
        assertFalse(out, new File(d, "lock.cfg").exists());
    }

    /** Convert renames an ETNA2 unit to the next iCOBI3 tag and copies its ATE data under that tag. */
    @Test
    public void convertsAUnitToTheOtherType() throws Exception {
        File d = tmp.getRoot();
        forms(d);
        // Listing two types in RockTypes gives Convert a target. The copied params file gives
        // ICOBI3 its own parameter file.
        new ConfigFile(new File(d, "etracker.cfg").getPath()).setValue("RockTypes", "ETNA2;iCOBI3");
        Files.copy(new File(d, "ETNA2_params1.ped").toPath(), new File(d, "ICOBI3_params1.ped").toPath());
        new File(d, "InProcess").mkdirs();
        write(new File(d, "InProcess/ETNA2_101.cfg"), "RockUnitType=ETNA2\nRockUnitSerialNo=101\nIPAddr=127.0.1.11\nSDSerialNo=SD4\n");
        new File(d, "Tests/ETNA2/run1").mkdirs();
        // The report names the old serial 101 twice; both must become the new tag.
        write(new File(d, "Tests/ETNA2/run1/unit_101.txt"), "Etna2 report\nFor S/N: 101\n  S/N: 101\nNoise PASSED\n");
        String out = DialogAnswers.run(d, "kmi.etracker.ETracker", new String[] {
            "select:0101", "click:Convert", "yes", "select:iCOBI3", "click:OK", "field:0=from 101", "click:Ok" });
        assertFalse(out, new File(d, "InProcess/ETNA2_101.cfg").exists());
        ConfigFile u = new ConfigFile(new File(d, "InProcess/ICOBI3_100.cfg").getPath());
        u.read();
        assertEquals(out, "ICOBI3", u.getValue("RockUnitType"));
        // The first iCOBI3 tag is 100. The old serial is kept padded as 0101, and board links such
        // as SDSerialNo carry over.
        assertEquals("100", u.getValue("RockUnitSerialNo"));
        assertEquals("0101", u.getValue("OldSerialNumber"));
        assertEquals("SD4", u.getValue("SDSerialNo"));
        assertEquals("iCOBI3", u.getValue("iCOBI3UnitTitle"));
        // The renamed report is written to Tests/ETNA2 itself, not to the run1 folder where the
        // source lies. The type word becomes iCOBI3.
        assertEquals("iCOBI3 report\nFor S/N: 100\n  S/N: 100\nNoise PASSED\n", read(new File(d, "Tests/ETNA2/unit_100.txt")));
        ConfigFile db = new ConfigFile(new File(d, "etracker.cfg").getPath());
        db.read();
        // The counter moves one past the tag it handed out.
        assertEquals("101", db.getValue("iCOBI3NextTagNumber"));
    }

    /** With the settings spelling the new type iCobi3, the ATE data goes, renamed, under the tag that type's counter gives the unit. */
    @Test
    public void convertedDataTakesTheTagOfTheSettingsSpelling() throws Exception {
        File d = tmp.getRoot();
        forms(d);
        ConfigFile db = new ConfigFile(new File(d, "etracker.cfg").getPath());
        db.read();
        db.setValue("RockTypes", "Etna2;iCobi3");
        // The counter key uses the settings spelling iCobi3. Starting it at 105 shows which
        // counter the conversion reads.
        db.setValue("iCobi3NextTagNumber", "105");
        Files.copy(new File(d, "ETNA2_params1.ped").toPath(), new File(d, "ICOBI3_params1.ped").toPath());
        new File(d, "InProcess").mkdirs();
        write(new File(d, "InProcess/ETNA2_101.cfg"), "RockUnitType=ETNA2\nRockUnitSerialNo=101\nIPAddr=127.0.1.11\n");
        new File(d, "Tests/ETNA2/run1").mkdirs();
        write(new File(d, "Tests/ETNA2/run1/unit_101.txt"), "Etna2 report\nFor S/N: 101\n");
        String out = DialogAnswers.run(d, "kmi.etracker.ETracker", new String[] {
            "select:0101", "click:Convert", "yes", "select:iCobi3", "click:OK", "field:0=from 101", "click:Ok" });
        // The file name still uses upper-case ICOBI3, with the tag 105 taken from the iCobi3
        // counter.
        assertTrue(out, new File(d, "InProcess/ICOBI3_105.cfg").exists());
        assertEquals("iCOBI3 report\nFor S/N: 105\n", read(new File(d, "Tests/ETNA2/unit_105.txt")));
    }
}
