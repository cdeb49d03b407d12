/*
 * Writes the same 8192 noisy sine samples to two files, one a line in a.txt and four a line in
 * b.txt, runs DualCoherenceTester on them with 100 in a child process and checks its one report.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** DualCoherenceTester writes "CoherenceReport <time>.txt" in the working folder: correlation and per-band coherence of two series. */
public class DualCoherenceTesterTest {
	@Test
	public void identicalSeriesAreFullyCoherent() throws Exception {
		File dir = EvtFiles.tempDir();
		// The fixed seed keeps the noise, and so every number in the report, the same at each run.
		Random r = new Random(3);
		PrintWriter a = new PrintWriter(new File(dir, "a.txt"));
		PrintWriter b = new PrintWriter(new File(dir, "b.txt"));
		for (int i = 0; i < 8192; i++) {
			double v = 1000 * Math.sin(i * 0.3) + 200 * r.nextGaussian();
			a.println(v);
			// the second file holds the same samples, several a line
			b.print(v + ((i % 4 == 3) ? "\n" : " "));
		}
		a.close();
		b.close();

		String out = MSeedFiles.run(dir, null, "kmi.utilities.DualCoherenceTester", "100", "a.txt", "b.txt");

		File[] reports = dir.listFiles((d, n) -> n.startsWith("CoherenceReport ") && n.endsWith(".txt"));
		assertEquals(out, 1, reports.length);
		List<String> lines = Files.readAllLines(reports[0].toPath());
		assertEquals("   correlation:  1.000000", lines.get(1));
		assertTrue(lines.size() > 10);
		// From the fifth line on, each line is a band row split at commas; equal inputs must give
		// coherence 1 in the fifth field and equal third and fourth fields.
		for (String line : lines.subList(4, lines.size())) {
			String[] f = line.trim().split(",\\s*");
			assertEquals(line, 1.0, Double.parseDouble(f[4]), 1e-6);
			assertEquals(line, Double.parseDouble(f[2]), Double.parseDouble(f[3]), 1e-9);
		}
	}
}
