/*
 * Runs MSeedSplit through DialogDriver on two files of station ST01, channel HNZ, at 40 and 100
 * sps. It checks that one channel id is asked per rate and that each copy under split_out keeps
 * the station, start time, rate and samples, with the new id upper-cased.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import kmi.seismic.MiniSeedChannelHolder;

/** MSeedSplit copies the records of STA.CMP.rest files to split_out/STA.ID.rest, the channel id asked once per sample rate. */
public class MSeedSplitTest {
	@Test
	public void renamesChannelPerSampleRate() throws Exception {
		File dir = EvtFiles.tempDir();
		int[] samples = MSeedFiles.samples(800);
		// Different rates and record sizes (512 and 1024 bytes) make the program ask two separate
		// ids.
		File a = MSeedFiles.write(new File(dir, "ST01.HNZ.a.seed"), samples, 9, 40, "ST01", "HNZ", MSeedFiles.START);
		File b = MSeedFiles.write(new File(dir, "ST01.HNZ.b.seed"), samples, 10, 100, "ST01", "HNZ", MSeedFiles.START);

		// One answer picks both files; bh1 and hh2 answer the 40 and 100 sps questions in that
		// order.
		String out = MSeedFiles.run(dir, "All done!", "kmi.utilities.DialogDriver",
				a.getPath() + File.pathSeparator + b.getPath(), "bh1", "hh2", "--", "kmi.utilities.MSeedSplit");

		assertTrue(out, out.contains("ASKED: ID to use for 40?"));
		assertTrue(out, out.contains("ASKED: ID to use for 100?"));
		String[] ids = { "BH1", "HH2" };
		int[] rates = { 40, 100 };
		for (int f = 0; f < 2; f++) {
			// "ab".charAt(f) gives the part of the name kept after the id, so f=0 reads
			// split_out/ST01.BH1.a.seed.
			MiniSeedChannelHolder holder = MSeedFiles.read(new File(dir, "split_out/ST01." + ids[f] + "." + "ab".charAt(f) + ".seed"));
			assertEquals(ids[f], holder.getChannelID());
			assertEquals(rates[f], holder.getSamplerate());
			assertEquals(MSeedFiles.START, holder.getStartTimeMsec());
			assertEquals(800, holder.getScanCount());
			for (int i = 0; i < 800; i++)
				assertEquals(samples[i], holder.getMData(i));
			holder.cleanupBeforeExit();
		}
	}
}
