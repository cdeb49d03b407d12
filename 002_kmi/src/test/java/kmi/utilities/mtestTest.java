/*
 * Builds a file with a 128-byte header and one zlib-compressed element, runs mtest in that folder,
 * and checks that the element is reported inflated to 3 bytes, shown in hex with printable
 * characters, and that the dump ends at the uncompressed element that follows.
 */
package kmi.utilities;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.Deflater;

import org.junit.Test;

/** mtest dumps the compressed elements of C:\data\events\matlab32.mat (a literal name in the working folder on Linux). */
public class mtestTest {
	/**
	 * Writes v as four little-endian bytes.
	 */
	static void intLE(FileOutputStream out, int v) throws Exception {
		out.write(new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) });
	}

	@Test
	public void inflatesCompressedElements() throws Exception {
		File dir = EvtFiles.tempDir();
		Deflater d = new Deflater();
		d.setInput(new byte[] { 'A', 1, 'z' });
		d.finish();
		byte[] packed = new byte[100];
		int n = d.deflate(packed);
		FileOutputStream out = new FileOutputStream(new File(dir, "C:\\data\\events\\matlab32.mat"));
		// A 128-byte header of zero bytes.
		out.write(new byte[128]);
		// Element tag: type 15, then the packed length n.
		intLE(out, 15);
		intLE(out, n);
		out.write(packed, 0, n);
		intLE(out, 14);   // not compressed: the dump stops
		out.close();

		String text = MSeedFiles.run(dir, null, "kmi.utilities.mtest");

		// 'A' is shown as hex 41, followed by the character itself.
		assertTrue(text, text.contains("Record: 0\nsize: " + n + "\nresultLength: 3\n[0] 41 (A"));
		assertTrue(text, text.contains("\n[1] 01\n[2] 7A (z"));
		assertTrue(text, !text.contains("Record: 1"));
	}
}
