package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

import kmi.nmsmapper.GuiJob;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;

/**
 * PGrader's Launch QGrader starts the grader named by QGraderPath in ~/PGrader.cfg; Process finds the
 * chamber temperature marks in the first unit's .deg files, the test pulse on its C01 channel, and
 * writes the section's window of each channel for QGrader and runs it. Setup edits ~/PGrader.cfg
 * through the form PGrader.ped in the working folder.
 */
public class PGraderFrameTest {
	@Test
	public void launchStartsTheGrader() throws Exception {
		File dir = EvtFiles.tempDir();
		RGraderFrameTest.write(new File(dir, "PGrader.cfg"), "QGraderPath=QGrader\n");
		File log = new File(dir, "qgrader.log");

		RGraderFrameTest.run(dir, log, "DRIVER: handlers done", "--", "kmi.utilities.PGrader", "++", "qgrButton_actionPerformed");

		assertTrue(new String(Files.readAllBytes(log.toPath())).trim().endsWith(" QGrader"));
	}

	/** Two units, each with the Cold, Hot and Room2 sections two hours apart, a test pulse 3700 s into each on C01. */
	@Test
	public void processWritesEachUnitsSectionsAndRunsTheGrader() throws Exception {
		File dir = EvtFiles.tempDir();
		long t = EvtFiles.START;
		String[] sections = { "Cold", "Hot", "Room2" };
		int[] temps = { -30, 60, 20 };
		int[] wave = new int[7200];
		for (int i = 0; i < wave.length; i++)
			wave[i] = i % 50 - 25;
		for (String u : new String[] { "0012", "0102" }) {
			File unit = new File(dir, "batch/unit_" + u + "_data");
			new File(unit, "temps").mkdirs();
			new File(unit, "wave").mkdirs();
			for (int k = 0; k < 3; k++) {
				long start = t - (2 - k) * 7200000L;
				MSeedFiles.write(new File(unit, "temps/" + k + ".deg"), new int[] { temps[k], temps[k] }, 9, 1, "P" + u.substring(1), "TMP", start);
				for (int ch = 1; ch <= 3; ch++) {
					wave[3700] = ch == 1 ? 700000 : 0;
					MSeedFiles.write(new File(unit, "wave/" + k + ".C0" + ch), wave, 9, 1, "P" + u.substring(1), "HN" + ch, start);
				}
			}
		}
		// the grader keeps a copy of the files it is given, by section (PGrader deletes them when done)
		File grader = new File(dir, "grader");
		RGraderFrameTest.write(grader, "#!/bin/sh\ns=${1%|*}; mkdir -p seen/${s##*|}; cp \"${1%%|*}\".C*.m seen/${s##*|}/; exec QGrader \"$@\"\n");
		grader.setExecutable(true);
		RGraderFrameTest.write(new File(dir, "PGrader.cfg"), "QGraderPath=" + grader + "\nBatchDir=" + dir
				+ "\nExtractDur=1\nExtractPad=0\nTempLowReport=5\nTempHighReport=5\nTempRoom2Report=5\n");
		File log = new File(dir, "qgrader.log");

		String out = RGraderFrameTest.run(dir, log, "Done", new File(dir, "batch").getPath(), "--", "kmi.utilities.PGrader", "++",
				"procButton_actionPerformed");

		assertTrue(out, out.contains("Room2 extracted"));
		// each section's window is the hour before its pulse; the PSD pass, run last, writes the counts times 1000
		for (String u : new String[] { "0012", "0102" })
			for (int k = 0; k < 3; k++)
				for (int ch = 1; ch <= 3; ch++) {
					MiniSeedChannelHolder m = MSeedFiles.read(new File(dir, "seen/" + sections[k] + "/" + u + ".C" + ch + ".m"));
					assertEquals(u, m.getStationID());
					assertEquals(u + sections[k], t - (2 - k) * 7200000L + 100000, m.getStartTimeMsec());
					assertEquals(3600, m.getScanCount());
					for (int i = 0; i < 3600; i++)
						assertEquals(((100 + i) % 50 - 25) * 1000, m.getMData(i));
					m.cleanupBeforeExit();
				}
		String calls = new String(Files.readAllBytes(log.toPath()));
		assertTrue(calls, calls.contains("QGrader " + dir + "/batch/qrpttemp/0102|16|1sps, 5C (Time Series)|Room2|F"));
		assertTrue(calls, calls.contains("QGrader " + dir + "/batch/qrpttemp/0102|17|1sps, 5C (PSD)|Room2|P"));
	}

	/** A plain file beside a unit's folders is passed over: the marks are found, then the missing C01 files are reported. */
	@Test
	public void processPassesOverAPlainFileInAUnitFolder() throws Exception {
		File dir = EvtFiles.tempDir();
		File unit = new File(dir, "batch/unit_0012_data");
		new File(unit, "temps").mkdirs();
		int[] temps = { -30, 60, 20 };
		for (int k = 0; k < 3; k++)
			MSeedFiles.write(new File(unit, "temps/" + k + ".deg"), new int[] { temps[k], temps[k] }, 9, 1, "P012", "TMP", EvtFiles.START + k * 7200000L);
		RGraderFrameTest.write(new File(unit, "notes.txt"), "bench 3\n");
		RGraderFrameTest.write(new File(dir, "PGrader.cfg"), "QGraderPath=QGrader\nBatchDir=" + dir + "\nTempLowReport=5\n");

		String out = RGraderFrameTest.run(dir, null, "has no samples", new File(dir, "batch").getPath(), "--", "kmi.utilities.PGrader", "++",
				"procButton_actionPerformed");

		assertTrue(out, out.contains("Found back below 30") && !out.contains("Exception"));
	}

	@Test
	public void setupWritesTheFormToTheConfig() throws Exception {
		File dir = EvtFiles.tempDir();
		Files.copy(new File("forms/PGrader.ped").toPath(), new File(dir, "PGrader.ped").toPath());
		RGraderFrameTest.write(new File(dir, "PGrader.cfg"), "QGraderPath=QGrader\n");

		String out = GuiJob.run(dir, PGraderFrameTest.class, "form:*|*|*|*|25");

		assertTrue(out, out.endsWith("EXIT 0"));
		ConfigFile c = new ConfigFile(new File(dir, "PGrader.cfg").getPath());
		c.read();
		assertEquals("25", c.getValue("TempRoom2"));
		assertEquals("QGrader", c.getValue("QGraderPath"));
		assertEquals("-20", c.getValue("TempLow"));
		assertEquals(10, c.size()); // the eleventh, BatchDir, is written empty and reads as absent
	}

	/** Child JVM: presses Setup and fills the form with the answers. */
	public static void main(String[] args) throws Exception {
		GuiJob.answer(args);
		PGrader.main(new String[0]);
		final PGraderFrame f = GuiJob.frame(PGraderFrame.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				f.setupButton_actionPerformed(null);
			}
		});
		GuiJob.done();
	}
}
