package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import kmi.altus.GenericEvent;

/** K2Overlap (K2Combine) joins two overlapping EVT files of one instrument: all of the first, then the rest of the second. */
public class K2OverlapTest {
	@Test
	public void combinesInTimeOrder() throws Exception {
		File dir = EvtFiles.tempDir();
		int[][] first = EvtFiles.counts(2, 300);
		int[][] second = new int[2][300];
		for (int ch = 0; ch < 2; ch++)
			for (int i = 0; i < 300; i++)
				second[ch][i] = 2 * (i * 11 + ch * 1000 + 5);
		File a = EvtFiles.write(new File(dir, "a.evt"), "ST01", 100, first);
		// starts 2 s after the first, which lasts 3 s; chosen first, so the program must swap them
		File b = EvtFiles.write(new File(dir, "b.evt"), "ST01", 100, second, EvtFiles.START + 2000);

		String out = MSeedFiles.run(dir, null, "kmi.utilities.DialogDriver", b.getPath(), a.getPath(),
				new File(dir, "both").getPath(), "--", "kmi.utilities.K2Overlap");

		GenericEvent evt = EvtFiles.read(new File(dir, "both.evt"));
		assertEquals(out, 500, evt.getScanCount());
		assertEquals(EvtFiles.START, evt.getStartTime());
		assertEquals("ST01", evt.getStationID());
		for (int ch = 0; ch < 2; ch++)
			for (int i = 0; i < 500; i++)
				assertEquals(i < 300 ? first[ch][i] : second[ch][i - 200], evt.getEvtDataCounts(ch, i));
		evt.cleanupBeforeExit();
	}

	/** At 80 sps a sample lasts 12.5 ms, not a whole number of milliseconds. */
	@Test
	public void combinesAtEightySamplesPerSecond() throws Exception {
		File dir = EvtFiles.tempDir();
		int[][] first = EvtFiles.counts(1, 400);
		int[][] second = new int[1][400];
		for (int i = 0; i < 400; i++)
			second[0][i] = 2 * (i * 11 + 5);
		File a = EvtFiles.write(new File(dir, "a.evt"), "ST01", 80, first);
		// starts 2 s (160 samples) after the first, which lasts 5 s
		File b = EvtFiles.write(new File(dir, "b.evt"), "ST01", 80, second, EvtFiles.START + 2000);

		String out = MSeedFiles.run(dir, null, "kmi.utilities.DialogDriver", a.getPath(), b.getPath(),
				new File(dir, "both").getPath(), "--", "kmi.utilities.K2Overlap");

		GenericEvent evt = EvtFiles.read(new File(dir, "both.evt"));
		assertEquals(out, 560, evt.getScanCount());
		for (int i = 0; i < 560; i++)
			assertEquals(i < 400 ? first[0][i] : second[0][i - 160], evt.getEvtDataCounts(0, i));
		evt.cleanupBeforeExit();
	}
}
