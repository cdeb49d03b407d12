/*
 * Writes two sample files, the second ten times the first, and runs Q8FilterTest on both. Each of
 * the four dB levels for b must be 20 dB above a's, since 20 log10(10) = 20.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;

import org.junit.Test;

/** Q8FilterTest prints, for each chosen sample file, four filtered RMS levels in dB (raw, first, mean and line removed). */
public class Q8FilterTestTest {
	/**
	 * 4000 values, five per line: an offset ramp plus a sine, times scale. The blank line printed
	 * by println ends the data.
	 */
	static File samples(File dir, String name, double scale) throws Exception {
		File f = new File(dir, name);
		PrintWriter out = new PrintWriter(f);
		for (int i = 0; i < 4000; i++)
			out.print((scale * (3000 + 2 * i + 800 * Math.sin(i * 0.05))) + ((i % 5 == 4) ? "\n" : " "));
		out.println();
		out.println("7 7 7");   // after the empty line: not read
		out.close();
		return f;
	}

	@Test
	public void tenTimesTheSignalIsTwentyDecibelsMore() throws Exception {
		File dir = EvtFiles.tempDir();
		File a = samples(dir, "a.txt", 1);
		File b = samples(dir, "b.txt", 10);

		// CANCEL ends the file choices after the two files.
		String out = MSeedFiles.run(dir, "DRIVER: main returned", "kmi.utilities.DialogDriver", a.getPath(), b.getPath(),
				"CANCEL", "--", "kmi.utilities.Q8FilterTest");

		// first becomes the line after a's header, holding a's tab-separated levels. b's header is
		// two lines later, with b's levels on the line after it.
		String[] lines = out.split("\n");
		int first = -1;
		for (int i = 0; i < lines.length; i++)
			if (lines[i].equals("File: " + a.getPath()))
				first = i + 1;
		assertEquals(out, "File: " + b.getPath(), lines[first + 2]);
		String[] la = lines[first].trim().split("\t"), lb = lines[first + 3].trim().split("\t");
		assertEquals(out, 4, la.length);
		for (int i = 0; i < 4; i++)
			assertEquals(out, Double.parseDouble(la[i]) + 20.0, Double.parseDouble(lb[i]), 0.02);
	}
}
