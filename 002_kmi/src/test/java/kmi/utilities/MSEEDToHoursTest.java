package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import kmi.seismic.MiniSeedChannelHolder;

/** MSEEDToHours splits the chosen .00 MiniSEED files into one Steim1 file per GMT hour under DEST/Data/Dyymmdd/. */
public class MSEEDToHoursTest {
	@Test
	public void splitsAtTheHour() throws Exception {
		// 10 sps from 00:59:30 to 01:00:30 GMT on 2021-03-04
		long start = 1614819570000L;
		int[] samples = MSeedFiles.samples(600);
		File[] hours = hours(samples, 10, start, 2);
		int at = 0;
		for (int h = 0; h < 2; h++) {
			MiniSeedChannelHolder holder = MSeedFiles.read(hours[h]);
			assertEquals("Steim1", holder.getEncodingFormat());
			assertEquals("HNZ", holder.getChannelID());
			assertEquals(h == 0 ? start : 1614819600000L, holder.getStartTimeMsec());
			assertEquals(300, holder.getScanCount());
			for (int i = 0; i < 300; i++)
				assertEquals(samples[at++], holder.getMData(i));
			holder.cleanupBeforeExit();
		}
	}

	/** At 3 sps the period truncates to 333 ms, so a whole clock hour holds 10810 samples, more than 3600 * 3. */
	@Test
	public void rateThatDoesNotDivideASecond() throws Exception {
		int[] samples = MSeedFiles.samples(11000);
		File[] hours = hours(samples, 3, 1614819570000L, 3);
		int at = 0;
		for (File hour : hours) {
			MiniSeedChannelHolder holder = MSeedFiles.read(hour);
			for (int i = 0; i < holder.getScanCount(); i++)
				assertEquals(samples[at++], holder.getMData(i));
			holder.cleanupBeforeExit();
		}
		assertEquals(11000, at);
	}

	/** The day file of samples at sps from start, cut by the program: its n hour files of 2021-03-04, in order. */
	static File[] hours(int[] samples, int sps, long start, int n) throws Exception {
		File dir = EvtFiles.tempDir();
		File src = new File(dir, "src");
		File dst = new File(dir, "dst");
		src.mkdir();
		dst.mkdir();
		File in = MSeedFiles.write(new File(src, "day.00"), samples, 9, sps, "ST01", "HNZ", start);

		String out = MSeedFiles.run(dir, null, "kmi.utilities.DialogDriver", dst.getPath(), in.getPath(), "--",
				"kmi.utilities.MSEEDToHours");

		File[] hours = new File(dst, "Data/D210304").listFiles();
		assertTrue(out, hours != null);
		assertEquals(out, n, hours.length);
		java.util.Arrays.sort(hours);
		return hours;
	}
}
