/*
 * Runs RTracker through DialogAnswers with scripted clicks, list selections and field entries,
 * then checks the files it leaves in a temporary database folder. The first test reuses
 * ETrackerTest's state-move check with rtracker.cfg as the config. The second test builds the form
 * files and writes an ATE result for unit 100 only. It then creates two units, ships the first and
 * makes its T&C sheet. The third test converts a unit's type. After each run the checks read back
 * the unit records and the rtracker.cfg counters through ConfigFile.
 */
package kmi.rtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.etracker.ETrackerTest;
import kmi.tools.ConfigFile;
import kmi.utilities.DialogAnswers;

/** RTracker keeps the same database; its state moves go through its own classes. */
public class RTrackerTest {
    /**
     * Each test gets a fresh root, so unit records, sheets and counters never carry over from one
     * test to the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unitsMoveBetweenTheStateFolders() throws Exception {
        // database prepares a unit database whose config file is rtracker.cfg, and changeStates
        // drives the state moves through RTracker's main class.
        ETrackerTest.changeStates(ETrackerTest.database(tmp.getRoot(), "rtracker.cfg"), "kmi.rtracker.RTracker");
    }

    /** New unit (tag, MAC, addresses, JVM licence counters), ship it with its comment emptied, then its T&C sheet from the template. */
    @Test
    public void newUnitShipsAndGetsItsSheet() throws Exception {
        File d = tmp.getRoot();
        ETrackerTest.forms(d);
        // Only unit 100 gets an ATE result file, so only the first unit can pass the ship step.
        new File(d, "Tests/ETNA2/run1").mkdirs();
        Files.write(new File(d, "Tests/ETNA2/run1/unit_100.txt").toPath(), "Noise test PASSED\n".getBytes());
        // The first unit gets the comment "first" and ships with field 0 cleared. The second keeps
        // the dialog's defaults and its ship attempt is refused. The Shipped tab is then opened
        // and the sheet is made for unit 100.
        String out = DialogAnswers.run(d, "kmi.rtracker.RTracker", new String[] {
            "click:New", "select:Etna2", "click:OK", "field:0=first", "click:Ok",
            "select:0100", "click:Ship", "field:0=", "click:Ok",
            "click:New", "select:Etna2", "click:OK", "click:Ok", "select:0101", "click:Ship", "click:Ok",
            "tab:Shipped", "select:0100", "click:TC Sheet" });
        assertTrue(out, new File(d, "Shipped/ETNA2_100.cfg").exists());
        ConfigFile u = new ConfigFile(new File(d, "Shipped/ETNA2_100.cfg").getPath());
        u.read();
        assertEquals(out, "00:50:C2:00:00:10", u.getValue("ProcBoardMACAddress"));
        assertEquals("1", u.getValue("JVMLicense"));
        // Clearing the comment field leaves no Comment key in the record, so getValue gives null.
        assertEquals(null, u.getValue("Comment"));
        // the second unit has no ATE data, so it stays; it took the address the first one gave back
        assertTrue(out, out.contains("No ATE Test Data found!"));
        // The refused unit's record is still in InProcess.
        ConfigFile u2 = new ConfigFile(new File(d, "InProcess/ETNA2_101.cfg").getPath());
        u2.read();
        assertEquals("00:50:C2:00:00:11", u2.getValue("ProcBoardMACAddress"));
        assertEquals("2", u2.getValue("JVMLicense"));
        assertEquals("127.0.1.10", u2.getValue("IPAddr"));
        assertEquals("127.0.2.10", u2.getValue("IPAddr2"));
        ConfigFile db = new ConfigFile(new File(d, "rtracker.cfg").getPath());
        db.read();
        // Two units took MAC offsets 10 and 11 and JVM licences 1 and 2, so both counters now
        // point one past them: 000012 and 3.
        assertEquals("000012", db.getValue("NextMacOffset"));
        assertEquals(3, db.getInt("NextJVMLicense", 0));
        File[] sheets = new File(d, "TCSheets").listFiles();
        assertEquals(1, sheets.length);
        String html = new String(Files.readAllBytes(sheets[0].toPath()));
        // The regex fails on any leftover $word$ marker, so every template field must have been
        // filled.
        assertTrue(html, html.contains("<td>00:50:C2:00:00:10</td>") && html.contains("Noise test PASSED") && html.contains("<td>Comment</td><td></td>")
            && !html.matches("(?s).*\\$\\w+\\$.*"));
        String log = new String(Files.readAllBytes(new File(d, "standin.log").toPath()));
        // The log has to show an explorer call naming the sheet file, which is how the test sees
        // the sheet was opened.
        assertTrue(log, log.contains("explorer ") && log.contains(sheets[0].getName()));
    }

    /** Convert gives the selected unit the chosen type: its record is renamed and its type fields rewritten. */
    @Test
    public void convertsAUnitToAnotherType() throws Exception {
        File d = ETrackerTest.database(tmp.getRoot(), "rtracker.cfg");
        // RockTypes lists the types the Convert dialog offers. "iCOBI3" here keeps its mixed case.
        new ConfigFile(new File(d, "rtracker.cfg").getPath()).setValue("RockTypes", "ETNA2;iCOBI3");
        // The relative path resolves against the working directory. The new type needs its own
        // params file, so a copy of the ETNA2 one is used.
        Files.copy(new File("tracker/ETNA2_params1.ped").toPath(), new File(d, "ICOBI3_params1.ped").toPath());
        String out = DialogAnswers.run(d, "kmi.rtracker.RTracker", new String[] {
            "select:0102", "click:Convert", "select:iCOBI3", "click:OK", "click:Ok" });
        assertTrue(out, !new File(d, "InProcess/ETNA2_102.cfg").exists());
        ConfigFile u = new ConfigFile(new File(d, "InProcess/ICOBI3_102.cfg").getPath());
        u.read();
        // The record name and the type fields use the upper-case type, while the title keeps the
        // spelling chosen in the list. The comment survives the conversion.
        assertEquals(out, "ICOBI3", u.getValue("RockUnitType"));
        assertEquals("iCOBI3", u.getValue("RockUnitTitle"));
        assertEquals("ICOBI3", u.getValue("RockUnitBaseType"));
        assertEquals("Unneeded", u.getValue("AntelopeLicenseState"));
        assertEquals("unit102", u.getValue("Comment"));
    }
}
