/*
 * Builds an Access 2003 database with an EpiModules table through Jackcess, then checks
 * EpiDB.epiModuleLookup both directly and through the EpiDBTest program run in a child JVM by
 * GuiJob.
 */
package kmi.nmsmapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import kmi.tools.Parameters;

/** EpiDB's lookup, and the EpiDBTest program that prints it. */
public class EpiDBTestTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A module database at mdb holding the modules 15360 to 15362. */
	static void modules(File mdb) throws Exception {
		Database db = DatabaseBuilder.create(Database.FileFormat.V2003, mdb);
		Table t = new TableBuilder("EpiModules")
				.addColumn(new ColumnBuilder("SerialNumber", DataType.LONG))
				.addColumn(new ColumnBuilder("DateTested", DataType.TEXT))
				.addColumn(new ColumnBuilder("1gHorizontalSpan", DataType.TEXT))
				.addColumn(new ColumnBuilder("PhaseData", DataType.MEMO))
				.toTable(db);
		// Values are given in column order: serial, date tested, horizontal span, phase data.
		t.addRow(15360, "2014-03-01", "-2.5", "1,2,3");
		t.addRow(15361, "2014-03-02", "2.4", "4,5,6");
		t.addRow(15362, "2014-03-03", "2.6", "7,8,9");
		db.close();
	}

	/** Started in a folder holding epimodule.mdb, it prints the three modules' values. */
	@Test
	public void programPrintsTheModulesValues() throws Exception {
		// The program finds epimodule.mdb by its place in the working folder, which GuiJob.run
		// sets to the temporary folder.
		modules(new File(tmp.getRoot(), "epimodule.mdb"));
		String out = GuiJob.run(tmp.getRoot(), EpiDBTest.class);
		assertTrue(out, out.contains("Lookup results: M0_DateTested=2014-03-01, M0_1gHorizontalSpan=-2.5, M1_DateTested=2014-03-02"));
		assertTrue(out, out.contains("M2_1gHorizontalSpan=2.6\n"));
	}

	@Test
	public void looksModulesUpBySerial() throws Exception {
		File mdb = new File(tmp.getRoot(), "epimodule.mdb");
		modules(mdb);

		EpiDB epiDB = new EpiDB();
		// Results are keyed by position in the requested array, not by serial: M0 is 15361 and M1
		// is 15360.
		Parameters p = epiDB.epiModuleLookup(mdb.getPath(), new int[] {15361, 15360});
		assertNull(p.getValue("Error"));
		assertEquals("2014-03-02", p.getValue("M0_DateTested"));
		assertEquals("-2.5", p.getValue("M1_1gHorizontalSpan"));
		// PhaseData is left out of the main result; it appears in getSensCalcs, and the serial
		// number in getExtras, under the same M-index prefixes.
		assertNull(p.getValue("M0_PhaseData"));
		assertEquals("4,5,6", epiDB.getSensCalcs().getValue("M0_PhaseData"));
		assertEquals("15360", epiDB.getExtras().getValue("M1_SerialNumber"));

		// An unknown serial and a missing database file are both reported through an Error key
		// rather than by throwing.
		assertNotNull(epiDB.epiModuleLookup(mdb.getPath(), 99).getValue("Error"));
		assertNotNull(epiDB.epiModuleLookup("/nonexistent.mdb", 15360).getValue("Error"));
	}
}
