/*
 * Runs MSEEDFixer through DialogDriver in a child JVM, answering with the source tree, destination
 * and station AB7. It checks that the MiniSEED file is mirrored with the new station in every
 * record and the text file is reported and not copied.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

import kmi.seismic.MiniSeedChannelHolder;

/** MSEEDFixer mirrors a tree of MiniSEED files, writing the entered station id into every record. */
public class MSEEDFixerTest {
	@Test
	public void rewritesTheStationOfEveryRecord() throws Exception {
		File dir = EvtFiles.tempDir();
		File src = new File(dir, "src/day1");
		src.mkdirs();
		int[] samples = MSeedFiles.samples(2000);
		// Exponent 10 gives 1024-byte records, the step used by the header loop below.
		File seed = MSeedFiles.write(new File(src, "x.seed"), samples, 10, 100, "OLD", "HNZ", MSeedFiles.START);
		FileWriter junk = new FileWriter(new File(src, "notes.txt"));
		junk.write("not MiniSEED");
		junk.close();
		File dst = new File(dir, "dst");

		String out = MSeedFiles.run(dir, "DRIVER: main returned", "kmi.utilities.DialogDriver",
				src.getParent(), dst.getPath(), "AB7", "--", "kmi.utilities.MSEEDFixer");

		assertTrue(out, out.contains("NOT Valid MiniSEED: " + new File(src, "notes.txt").getAbsolutePath()));
		assertFalse(new File(dst, "day1/notes.txt").exists());
		File fixed = new File(dst, "day1/x.seed");
		// Same length, since only header bytes change.
		assertEquals(seed.length(), fixed.length());
		MiniSeedChannelHolder holder = MSeedFiles.read(fixed);
		assertEquals("AB7", holder.getStationID());
		assertEquals(2000, holder.getScanCount());
		assertEquals(samples[1999], holder.getMData(1999));
		holder.cleanupBeforeExit();
		// every record's header names the new station
		byte[] bytes = Files.readAllBytes(fixed.toPath());
		// The station code is the 5-byte field at offset 8 of each fixed header, space-padded, so
		// AB7 reads as "AB7  ".
		for (int r = 0; r < bytes.length; r += 1024)
			assertEquals("AB7  ", new String(bytes, r + 8, 5));
	}
}
