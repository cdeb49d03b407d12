/*
 * Converts a three-channel EVT file with K2MSEED.main and reads each channel file back with
 * MiniSeedChannelHolder, checking encoding, channel, rate, start time and every sample. A second
 * test blocks one output name with a folder and captures System.err. It checks that the failure is
 * reported and that another channel is still written.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import kmi.seismic.MiniSeedChannelHolder;

/** K2MSEED writes one Steim MiniSEED file per channel, STA.NET.CHA.LOC.yyyymmdd_hhmmss.seed, into -tDIR. */
public class K2MSEEDTest {
	@Test
	public void oneSteimFilePerChannel() throws Exception {
		File dir = EvtFiles.tempDir();
		File out = new File(dir, "out");
		out.mkdir();
		int[][] counts = EvtFiles.counts(3, 300);
		File evt = EvtFiles.write(new File(dir, "quake.evt"), "ST01", 100, counts);

		// -s1 is passed only here, and with it the expected encoding is Steim1. -t takes the
		// output folder with no space after the flag.
		K2MSEED.main(new String[] { evt.getPath(), "-s1", "-t" + out.getPath() });

		for (int ch = 0; ch < 3; ch++) {
			String cha = "HN" + "ZNE".charAt(ch);
			// The name follows the header EvtFiles writes: station ST01, network KM, channel HN
			// plus Z, N or E by index, location 00, then the start time as yyyymmdd_hhmmss.
			File seed = new File(out, "ST01.KM." + cha + ".00.20210304_050607.seed");
			MiniSeedChannelHolder holder = new MiniSeedChannelHolder(9);
			StringBuffer err = new StringBuffer();
			assertTrue(err.toString(), holder.readFile(seed.getPath(), err));
			assertEquals("Steim1", holder.getEncodingFormat());
			assertEquals(cha, holder.getChannelID());
			assertEquals(100, holder.getSamplerate());
			assertEquals(EvtFiles.START, holder.getStartTimeMsec());
			assertEquals(300, holder.getScanCount());
			for (int i = 0; i < 300; i++)
				assertEquals(counts[ch][i], holder.getMData(i));
			holder.cleanupBeforeExit();
		}
	}

	/** An output file that cannot be written (here a folder holds its name) is reported; the other channels are still written. */
	@Test
	public void unwritableChannelFileIsReported() throws Exception {
		File dir = EvtFiles.tempDir();
		File out = new File(dir, "out");
		// A folder under the exact name of the HNZ file makes writing that file fail.
		File taken = new File(out, "ST01.KM.HNZ.00.20210304_050607.seed");
		taken.mkdirs();
		File evt = EvtFiles.write(new File(dir, "quake.evt"), "ST01", 100, EvtFiles.counts(3, 300));
		// System.err is swapped for a buffer and restored in finally, so a failing main cannot
		// leave it redirected for later tests.
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
		System.setErr(new java.io.PrintStream(text, true));
		try {
			K2MSEED.main(new String[] { evt.getPath(), "-t" + out.getPath() });
		} finally {
			System.setErr(err);
		}
		assertTrue(text.toString(), text.toString().contains(taken.getName()));
		// HNN, the channel after HNZ, must still be written, so one failed file does not stop the
		// others.
		assertTrue(new File(out, "ST01.KM.HNN.00.20210304_050607.seed").isFile());
	}
}
