package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;

/** K2SAC writes one SAC file per channel beside the EVT, named by start time, station and channel (-n2: channel id). */
public class K2SACTest {
	@Test
	public void oneSacFilePerChannel() throws Exception {
		File dir = EvtFiles.tempDir();
		int[][] counts = EvtFiles.counts(2, 100);
		File evt = EvtFiles.write(new File(dir, "quake.evt"), "ST01", 100, counts);

		K2SAC.main(new String[] { evt.getPath(), "-n2", "-wKM" });

		assertEquals(3, dir.list().length);
		for (int ch = 0; ch < 2; ch++) {
			// 2021 day 063, 05:06:07.000
			File sac = new File(dir, "2021063050607.0000.ST01.HN" + "ZN".charAt(ch) + ".sac");
			ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(sac.toPath()));
			assertEquals(632 + 4 * 100, b.capacity());
			assertEquals(0.01f, b.getFloat(0), 0f);
			assertEquals(100, b.getInt(79 * 4));
			assertEquals("ST01    ", new String(b.array(), 440, 8));
			for (int i = 0; i < 100; i++)
				assertEquals(counts[ch][i], b.getFloat(632 + 4 * i), 0f);
		}
	}

	/** A record of more than 100000 scans (over 8 minutes at 200 sps) is written whole. */
	@Test
	public void longRecordWrittenWhole() throws Exception {
		File dir = EvtFiles.tempDir();
		int[][] counts = EvtFiles.counts(1, 100200);
		File evt = EvtFiles.write(new File(dir, "long.evt"), "ST01", 200, counts);

		K2SAC.main(new String[] { evt.getPath(), "-n2" });

		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "2021063050607.0000.ST01.HNZ.sac").toPath()));
		assertEquals(632 + 4 * 100200, b.capacity());
		assertEquals(counts[0][100199], b.getFloat(632 + 4 * 100199), 0f);
	}
}
