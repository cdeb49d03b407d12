/*
 * Builds a folder with one .org file made of a 1024-byte header and two 4096-byte records,
 * converts it into a second folder, and checks the rewritten header fields, the byte kept at 104
 * and the cut records.
 */
package kmi.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** orgconvert rewrites the header block of each .org file of a folder and keeps the first 2048 bytes of each record. */
public class orgconvertTest {
	@Test
	public void rewritesHeaderAndCutsRecords() throws Exception {
		File dir = EvtFiles.tempDir();
		File in = new File(dir, "in");
		File out = new File(dir, "out");
		in.mkdir();
		out.mkdir();
		// The i * 7 pattern gives each position a recognisable byte.
		byte[] org = new byte[1024 + 2 * 4096];
		for (int i = 0; i < org.length; i++)
			org[i] = (byte) (i * 7);
		org[109] = 50;   // records carry messages: 4096 bytes each
		Files.write(new File(in, "a.org").toPath(), org);

		String text = MSeedFiles.run(dir, "DRIVER: main returned", "kmi.utilities.DialogDriver", in.getPath(), out.getPath(), "--",
				"kmi.utilities.orgconvert");

		byte[] conv = Files.readAllBytes(new File(out, "a.org").toPath());
		// 1024 + 2 * 2048 = 5120 bytes: the header, then each record cut to 2048.
		assertEquals(text, 1024 + 2 * 2048, conv.length);
		assertEquals("43", new String(conv, 0, 2));
		assertEquals("  5  5  5  5  5  5", new String(conv, 52, 18));
		assertEquals(' ', conv[500]);
		assertEquals("4.25", new String(conv, 1018, 4));
		assertEquals(org[104], conv[104]);
		assertArrayEquals(Arrays.copyOfRange(org, 1024, 1024 + 2048), Arrays.copyOfRange(conv, 1024, 1024 + 2048));
		// The second record starts at 1024 + 4096 in the input and at 1024 + 2048 in the output.
		assertArrayEquals(Arrays.copyOfRange(org, 1024 + 4096, 1024 + 4096 + 2048), Arrays.copyOfRange(conv, 1024 + 2048, conv.length));
	}
}
