/*
 * Writes a one-channel EVT file of 100 samples and runs AsciiBB in a child JVM through
 * DialogDriver, with that file chosen and the Header and then the Open handlers fired. It then
 * checks the ASCII data, header, log and config files written next to the input.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** AsciiBB's frame: Header toggles the formatted header, Open converts the chosen EVT file like K2ASCII and logs to FILE.shd. */
public class AsciiFrameBBTest {
	@Test
	public void openConvertsWithHeader() throws Exception {
		File dir = EvtFiles.tempDir();
		int[][] counts = EvtFiles.counts(1, 100);
		File evt = EvtFiles.write(new File(dir, "q.evt"), "ST02", 100, counts);

		String out = MSeedFiles.run(dir, "DRIVER: handlers done", "kmi.utilities.DialogDriver", evt.getPath(), "--",
				"kmi.utilities.AsciiBB", "++", "headerButton_actionPerformed", "openButton_actionPerformed");

		List<String> lines = Files.readAllLines(new File(dir, "q.001").toPath());
		assertEquals(out, 100, lines.size());
		// Each line is counts × 2.5 / 8388608 (2^23) to nine decimals; the fourth line holds
		// sample index 3.
		assertEquals(String.format("%.9f", counts[0][3] * 2.5 / 8388608), lines.get(3));
		// q.hdr exists because the Header handler ran before Open.
		assertTrue(new String(Files.readAllBytes(new File(dir, "q.hdr").toPath())).contains("ST02"));
		assertEquals("Header File written, " + new File(dir, "q.hdr").getPath(),
				Files.readAllLines(new File(dir, "q.shd").toPath()).get(0));
		// the folder is remembered
		assertTrue(new String(Files.readAllBytes(new File(dir, "K2Ascii.cfg").toPath())).contains(dir.getPath()));
	}
}
