/*
 * Writes one-channel EVT files whose start times fall inside or outside the year range, and runs
 * EvtTsFix three ways: from the command line, through the Open button handler, and through the
 * Setup dialog. Each file is then read back to check its start time and samples. In the output
 * lines checked, of the form path,flag,station, the flag is 0 for a file that was moved and 1 for
 * one left alone.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import kmi.altus.GenericEvent;

/** EvtTsFix moves EVT files whose start year lies in 1982-2016 (evttsfix.ini) on by 1024 GPS weeks; others stay. */
public class EvtTsFixFrameTest {
	static final long JAN_2001 = 978307200000L;
	/**
	 * 1024 weeks of 604800000 ms each: 1024 × 604800000 = 619315200000 ms.
	 */
	static final long WEEKS_1024 = 619315200000L;

	/**
	 * Compares the start time and only channel 0's samples, so the shift must leave the data
	 * unchanged; the event is freed afterwards.
	 */
	static void assertEvent(File file, long start, int[][] counts) throws Exception {
		GenericEvent evt = EvtFiles.read(file);
		assertEquals(start, evt.getStartTime());
		for (int i = 0; i < counts[0].length; i++)
			assertEquals(counts[0][i], evt.getEvtDataCounts(0, i));
		evt.cleanupBeforeExit();
	}

	@Test
	public void commandLineFixesOneFile() throws Exception {
		File dir = EvtFiles.tempDir();
		int[][] counts = EvtFiles.counts(1, 50);
		File evt = EvtFiles.write(new File(dir, "old.evt"), "ST01", 100, counts, JAN_2001);

		String out = MSeedFiles.run(dir, null, "kmi.utilities.EvtTsFix", evt.getPath());

		assertTrue(out, out.contains(evt.getPath() + ",0,ST01,"));
		assertEvent(evt, JAN_2001 + WEEKS_1024, counts);
	}

	@Test
	public void openFixesOnlyFilesInTheYearRange() throws Exception {
		File dir = EvtFiles.tempDir();
		int[][] counts = EvtFiles.counts(1, 50);
		File old = EvtFiles.write(new File(dir, "old.evt"), "ST01", 100, counts, JAN_2001);
		File recent = EvtFiles.write(new File(dir, "new.evt"), "ST01", 100, counts, EvtFiles.START);

		// The two paths joined by File.pathSeparator answer the file choice, and the name after
		// "++" is the handler method to invoke, here the Open button's.
		String out = MSeedFiles.run(dir, "DRIVER: handlers done", "kmi.utilities.DialogDriver",
				old.getPath() + File.pathSeparator + recent.getPath(), "--", "kmi.utilities.EvtTsFix", "++",
				"openButton_actionPerformed");

		assertTrue(out, out.contains(old.getPath() + ",0,ST01,"));
		assertTrue(out, out.contains(recent.getPath() + ",1,ST01,"));
		assertEvent(old, JAN_2001 + WEEKS_1024, counts);
		assertEvent(recent, EvtFiles.START, counts);
	}

	/** Setup keeps the year range in ~/evttsfix.ini; the next Open fixes only files whose year is in it. */
	@Test
	public void setupYearRangeGovernsTheNextOpen() throws Exception {
		File dir = EvtFiles.tempDir();
		int[][] counts = EvtFiles.counts(1, 50);
		File old = EvtFiles.write(new File(dir, "old.evt"), "ST01", 100, counts, JAN_2001);
		File recent = EvtFiles.write(new File(dir, "new.evt"), "ST01", 100, counts, EvtFiles.START);

		// Answers play in order: open Setup, type 2020 and 2021 into the first and second fields,
		// confirm, then open both files joined by '|'.
		String out = DialogAnswers.run(dir, "kmi.utilities.EvtTsFix", new String[] { "click:Setup EvtTsFix", "field:0=2020",
				"field:1=2021", "click:OK", "click:Open EVT files to potentially fix", old.getPath() + "|" + recent.getPath() });

		// The settings file is read from dir, which the run uses as the home folder for
		// ~/evttsfix.ini.
		String ini = new String(Files.readAllBytes(new File(dir, "evttsfix.ini").toPath()));
		assertTrue(ini, ini.contains("earliestYear=2020") && ini.contains("latestYear=2021"));
		assertTrue(out, out.contains(old.getPath() + ",1,ST01,"));
		assertTrue(out, out.contains(recent.getPath() + ",0,ST01,"));
		// With the range 2020-2021 the roles swap: the 2001 file stays as it was, and the file at
		// EvtFiles.START moves on by 1024 weeks.
		assertEvent(old, JAN_2001, counts);
		assertEvent(recent, EvtFiles.START + WEEKS_1024, counts);
	}
}
