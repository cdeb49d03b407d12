package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** PebbleBLKExtract writes the three-channel scans of the BLK0, BLK1... files of a folder to a text file, one scan a line. */
public class PebbleBLKExtractTest {
	@Test
	public void blocksToText() throws Exception {
		File dir = EvtFiles.tempDir();
		File blocks = new File(dir, "blk");
		blocks.mkdir();
		for (int b = 0; b < 2; b++) {
			// one 2720-byte page: 32 header bytes, then 224 scans of three big-endian ints
			ByteBuffer page = ByteBuffer.allocate(2720);
			for (int j = 0; j < 224; j++)
				for (int k = 0; k < 3; k++)
					page.putInt(32 + j * 12 + k * 4, b * 100000 + j * 10 + k - 500);
			Files.write(new File(blocks, "BLK" + b).toPath(), page.array());
		}

		String out = MSeedFiles.run(dir, "DRIVER: main returned", "kmi.utilities.DialogDriver", blocks.getPath(),
				new File(dir, "scans").getPath(), "10000", "--", "kmi.utilities.PebbleBLKExtract");

		List<String> lines = Files.readAllLines(new File(dir, "scans.txt").toPath());
		assertEquals(out, 448, lines.size());
		assertEquals("-500 -499 -498", lines.get(0));
		assertEquals("99730 99731 99732", lines.get(224 + 23));
	}
}
