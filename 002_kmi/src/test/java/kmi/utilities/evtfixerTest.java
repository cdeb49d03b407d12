package kmi.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import kmi.altus.GenericEvent;

/**
 * evtfixer checks every frame of an EVT file, mends tag checksums, replaces a bad frame (when the
 * user agrees) with the last scan of the frame before it, and saves the repaired file.
 */
public class evtfixerTest {
	@Test
	public void repairsABadFrameAndAChecksum() throws Exception {
		File dir = EvtFiles.tempDir();
		int[][] counts = EvtFiles.counts(2, 100);
		File in = EvtFiles.write(new File(dir, "bad.evt"), "ST01", 100, counts);
		GenericEvent head = new GenericEvent();
		head.loadFromFile(in.getPath());
		int first = 16 + head.getHeaderSize();
		int frame = 16 + 32 + 10 * 2 * 3;
		byte[] bytes = Files.readAllBytes(in.toPath());
		byte[] good = bytes.clone();
		bytes[first + 2 * frame + 16 + 14] = 2;   // frame 3: status without a sample width
		bytes[first + 4 * frame + 14] ^= 0x55;     // frame 5: wrong tag checksum
		Files.write(in.toPath(), bytes);

		String out = MSeedFiles.run(dir, null, "kmi.utilities.DialogDriver", in.getPath(), "yes",
				new File(dir, "fixed").getPath(), "--", "kmi.utilities.evtfixer");

		assertTrue(out, out.contains("Prescan: Corrupted file!"));
		assertTrue(out, out.contains("ASKED: Do you want me to fix it?"));
		assertTrue(out, out.contains("* Fixed frame 3"));
		assertTrue(out, out.contains("* Fixed tag checksum 5"));
		byte[] fixed = Files.readAllBytes(new File(dir, "fixed.evt").toPath());
		// all but frame 3 is as written; frame 3 repeats the last scan of frame 2
		assertArrayEquals(Arrays.copyOf(good, first + 2 * frame), Arrays.copyOf(fixed, first + 2 * frame));
		assertArrayEquals(Arrays.copyOfRange(good, first + 3 * frame, good.length),
				Arrays.copyOfRange(fixed, first + 3 * frame, fixed.length));
		GenericEvent evt = EvtFiles.read(new File(dir, "fixed.evt"));
		for (int ch = 0; ch < 2; ch++)
			for (int i = 0; i < 100; i++)
				assertEquals(i / 10 == 2 ? counts[ch][19] : counts[ch][i], evt.getEvtDataCounts(ch, i));
		evt.cleanupBeforeExit();
	}

	@Test
	public void suggestsTruncationWhenTheFirstFrameIsBad() throws Exception {
		File dir = EvtFiles.tempDir();
		File in = EvtFiles.write(new File(dir, "bad.evt"), "ST01", 100, EvtFiles.counts(2, 100));
		GenericEvent head = new GenericEvent();
		head.loadFromFile(in.getPath());
		byte[] bytes = Files.readAllBytes(in.toPath());
		bytes[16 + head.getHeaderSize() + 16 + 14] = 2;   // frame 1: status without a sample width
		Files.write(in.toPath(), bytes);

		String out = MSeedFiles.run(dir, null, "kmi.utilities.DialogDriver", in.getPath(), "yes", "--", "kmi.utilities.evtfixer");

		assertTrue(out, out.contains("Suggest truncation at 0"));
	}
}
