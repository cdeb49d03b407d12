package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import kmi.altus.GenericEvent;

/**
 * BenchGrader's Archive copies a batch folder (unit folders and loose files) to BASE/Batch
 * Tests/Batch test TIME/; processing it then cuts the stretches the .USR track marks 200 and 300
 * out of the channel files into EVT files, grades each with QGrader
 * and empties the source folder.
 */
public class BenchGraderFrameTest {
	static File[] archive(File dir, String process) throws Exception {
		File batch = new File(dir, "batch");
		RGraderFrameTest.write(new File(batch, "notes.txt"), "batch notes\n");
		new File(batch, "unit_1").mkdirs();
		int[] usr = { 0, 200, 200, 200, 0, 300, 300, 300, 0, 0 };
		MSeedFiles.write(new File(batch, "unit_1/s.USR"), usr, 9, 1, "U1", "USR", MSeedFiles.START);
		for (int c = 1; c <= 8; c++) {
			int[] samples = new int[100];
			for (int i = 0; i < samples.length; i++)
				samples[i] = (c * 1000 + i) * 64;
			MSeedFiles.write(new File(batch, "unit_1/s.C0" + c), samples, 9, 10, "U1", "C0" + c, MSeedFiles.START);
		}
		File base = new File(dir, "base");
		RGraderFrameTest.write(new File(dir, "BenchGraderConfig.ini"), "BaseLink=" + base + File.separator + "\nQGraderLink=QGrader\n");

		String out = RGraderFrameTest.run(dir, new File(dir, "qgrader.log"), process.equals("yes") ? "Processing complete" : "DRIVER: handlers done",
				batch.getPath(), "yes", "0", "All", process, "--", "kmi.utilities.BenchGrader", "++", "archButton_actionPerformed");

		File[] archives = new File(base, "Batch Tests").listFiles();
		assertEquals(out, 1, archives.length);
		assertTrue(archives[0].getName(), archives[0].getName().matches("Batch test \\d{14}"));
		assertEquals("batch notes\n", new String(Files.readAllBytes(new File(archives[0], "notes.txt").toPath())));
		assertEquals(1099 * 64, MSeedFiles.read(new File(archives[0], "unit_1/s.C01")).getMData(99));
		return archives;
	}

	@Test
	public void archiveCopiesTheBatch() throws Exception {
		File dir = EvtFiles.tempDir();
		archive(dir, "no");
		// the source stays when it is not processed
		assertTrue(new File(dir, "batch/unit_1/s.USR").exists());
	}

	@Test
	public void processCutsTheMarkedStretchesAndGradesThem() throws Exception {
		File dir = EvtFiles.tempDir();
		File archive = archive(dir, "yes")[0];

		// while the track reads 300 (seconds 5 to 7, both ends included) files C01-C03 are cut again and named C05-C07
		GenericEvent evt = EvtFiles.read(new File(archive, "unstackedB0.evt"));
		assertEquals(MSeedFiles.START + 5000, evt.getStartTime());
		assertEquals(21, evt.getScanCount());
		assertEquals("C05", evt.getChannelID(0));
		assertEquals((1000 + 50) * 64, evt.getEvtDataCounts(0, 0));
		assertEquals((3000 + 70) * 64, evt.getEvtDataCounts(2, 20));
		evt.cleanupBeforeExit();
		evt = EvtFiles.read(new File(archive, "unstackedA0.evt"));
		assertEquals(MSeedFiles.START + 1000, evt.getStartTime());
		assertEquals((2000 + 10) * 64, evt.getEvtDataCounts(1, 0));
		evt.cleanupBeforeExit();

		String calls = new String(Files.readAllBytes(new File(dir, "qgrader.log").toPath()));
		assertTrue(calls, calls.contains("|0|10sps, 25C (Time Series)|Ch 1,2,3|E"));
		assertTrue(calls, calls.contains("|3|10sps, 25C (PSD)|Ch 5,6,7|P"));
		assertFalse(new File(dir, "batch/unit_1").exists());
	}

	/** Process > BenchGrader Setup saves the grader, zip and base links in BenchGraderConfig.ini. */
	@Test
	public void setupSavesTheLinks() throws Exception {
		File dir = EvtFiles.tempDir();

		String out = DialogAnswers.run(dir, "kmi.utilities.BenchGrader", new String[] { "click:BenchGrader Setup",
				"field:0=QGrader", "field:1=zip", "field:2=/base/", "click:OK" });

		String ini = new String(Files.readAllBytes(new File(dir, "BenchGraderConfig.ini").toPath()));
		for (String line : new String[] { "QGraderLink=QGrader", "ZIPLink=zip", "BaseLink=/base/" })
			assertTrue(out + ini, ini.contains(line + "\n"));
	}
}
