/*
 * Writes one chamber report under a 16-character name and the same text under another name. It
 * runs Q8ChamberStats through DialogDriver with the folder and the CSV base name, then maps the
 * header row onto the single data row. Each checked column ties one report line to a title built
 * from room, range, test and channel. The count of filled cells shows that no other column gets a
 * value.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Q8ChamberStats reads the 16-character .html chamber reports of a folder into one CSV row each, a header row first. */
public class Q8ChamberStatsTest {
	@Test
	public void reportValuesToColumns() throws Exception {
		File dir = EvtFiles.tempDir();
		File reports = new File(dir, "reports");
		reports.mkdir();
		String html = "<HTML><H1>Chamber report</H1>For S/N 510042\n<BR>  LBB: 12345\n<H2>Room 1\n</H2>Set to Low Resolution\n"
				+ "<BR>Set to HIGH1 range\n<BR>HIGH1SPAN: Plus step for Ch1 99.5(%)\n<BR>HIGH1SPAN: Zero for Ch2 0.01(%)\n"
				+ "<BR>&nbsp&nbspCh3 -120.5dB\n<BR>CMRR LR C4: 98.7\n<H2>Room 2\n</H2>Set to High Resolution\n"
				+ "<BR>&nbsp&nbspCh2 -130.0dB\n</HTML>\n";
		// Q8_510042_R.html is exactly 16 characters and is read as a report. other.html has the
		// same text and must not add a second row.
		Files.write(new File(reports, "Q8_510042_R.html").toPath(), html.getBytes());
		Files.write(new File(reports, "other.html").toPath(), html.getBytes());   // not a report name: skipped
		File csv = new File(dir, "stats");

		String out = MSeedFiles.run(dir, null, "kmi.utilities.DialogDriver", reports.getPath(), csv.getPath(), "--",
				"kmi.utilities.Q8ChamberStats");

		List<String> lines = Files.readAllLines(new File(dir, "stats.csv").toPath());
		assertEquals(out, 2, lines.size());
		String[] titles = lines.get(0).split(",");
		// Limit -1 keeps trailing empty cells, so there is one value per title.
		String[] values = lines.get(1).split(",", -1);
		assertEquals(titles.length, values.length);
		Map<String, String> row = new HashMap<String, String>();
		// Counts non-empty cells; the seven values asserted below must be the only ones.
		int filled = 0;
		for (int i = 0; i < titles.length; i++) {
			row.put(titles[i], values[i]);
			if (values[i].length() > 0)
				filled++;
		}
		assertEquals("510042", row.get("UnitSN"));
		assertEquals("12345", row.get("LBBSN"));
		assertEquals("99.5", row.get("Rm1_H1_SpanPlus_C1"));
		assertEquals("0.01", row.get("Rm1_H1_SpanZero_C2"));
		assertEquals("-120.5", row.get("Rm1_H1_Noise_C3"));
		assertEquals("98.7", row.get("Rm1_CMRR_LR_C4"));
		// Room 2's High Resolution noise line lands in an H1 column, the range last set in room 1.
		assertEquals("-130.0", row.get("Rm2_H1_HRNoise_C2"));
		assertEquals(7, filled);
	}
}
