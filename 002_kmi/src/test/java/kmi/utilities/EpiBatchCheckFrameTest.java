package kmi.utilities;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * EpiBatchCheck's Process Rock Batch: the hourly MiniSEED files of a date folder, four channel ids
 * a unit (the fourth, the mass position, left out); the first unit's channels are the references,
 * and a channel of the other unit with glitches of its own fails in batch.txt, which notepad shows.
 */
public class EpiBatchCheckFrameTest {
	/** 2021-03-04 00:00:00 GMT */
	static final long DAY = 1614816000000L;

	@Test
	public void processFailsTheChannelWithGlitches() throws Exception {
		File dir = EvtFiles.tempDir();
		File day = new File(dir, "arch/D210304");
		day.mkdirs();
		String out = process(dir, day, "; first difference\n1\n1 1\n0 -1\n", true);

		List<String> report = Files.readAllLines(new File(day, "batch.txt").toPath());
		// unit names are sorted, then paired with the channel triplets (L04 and L08 left out)
		String text = String.join("\n", report);
		int l05 = text.indexOf("Exceptions list for B2:L05");
		assertTrue(out + text, text.contains("Exceptions list for A1:L01\n-----------------------------\nUsed as reference channel on D210304\nPASS"));
		assertTrue(text, text.contains("Exceptions list for A1:L03\n-----------------------------\nUsed as reference channel on D210304\nPASS"));
		assertTrue(text, l05 > 0 && text.startsWith("B2:L05\n-----------------------------\nD210304: FAIL: 3 larger anomalies\n"
				+ "D210304: FAIL: Coherence 1Hz failure (", l05 + 20));
		assertTrue(text, text.endsWith("Exceptions list for B2:L07\n-----------------------------\nPASS"));
		assertTrue(text, !text.contains("L04") && !text.contains("L08"));
		String log = new String(Files.readAllBytes(new File(dir, "standin.log").toPath()));
		assertTrue(log, log.contains("notepad " + day + "/batch.txt"));
	}

	@Test
	public void filterFileWithBlankLines() throws Exception {
		File dir = EvtFiles.tempDir();
		File day = new File(dir, "arch/D210304");
		day.mkdirs();
		// an empty line, a line of blanks and an indented comment between the coefficients
		String out = process(dir, day, "; first difference\n1\n\n1 1\n   \n  ; falling edge\n0 -1\n", false);

		String text = String.join("\n", Files.readAllLines(new File(day, "batch.txt").toPath()));
		assertTrue(out + text, text.endsWith("Exceptions list for B2:L07\n-----------------------------\nPASS"));
	}

	/**
	 * Writes the filter and the settings, and hours 3 to 9 of the same ground motion on every channel (with glitch, L05 has
	 * one in hours 5, 6 and 7), then processes the day as units B2 and A1; gives the program's output.
	 */
	static String process(File dir, File day, String filter, boolean glitch) throws Exception {
		Files.write(new File(dir, "filter.txt").toPath(), filter.getBytes());
		Files.write(new File(dir, "common.cfg").toPath(), ("Basalt.SampleRate=50\nBasalt.FilterPath=" + dir + "\nBasalt.FilterFile="
				+ dir + "/filter.txt\n").getBytes());
		Files.write(new File(dir, "EpiBatchCheck.cfg").toPath(), ("Common=" + dir + "/common.cfg\n").getBytes());
		for (int h = 3; h <= 9; h++) {
			int[] s = new int[3600 * 50];
			Random ground = new Random(h);
			for (int i = 0; i < s.length; i++)
				s[i] = ground.nextInt(2);
			for (int ch = 1; ch <= 8; ch++) {
				int[] c = s.clone();
				if (glitch && ch == 5 && h >= 5 && h <= 7)
					c[1000] += 200;
				MSeedFiles.write(new File(day, "063" + h + "0000.L0" + ch), ch % 4 == 0 ? new int[] { 0 } : c, 9, 50, "BAS", "HNZ",
						DAY + h * 3600000L);
			}
		}
		// (About, clicked once the processing has freed the window, keeps the program up until then)
		return DialogAnswers.run(dir, "kmi.utilities.EpiBatchCheck", new String[] { "click:Process Rock Batch", "select:Basalt",
				"click:OK", day.getPath(), day.getPath(), "yes", "B2", "A1", "click:About" });
	}
}
