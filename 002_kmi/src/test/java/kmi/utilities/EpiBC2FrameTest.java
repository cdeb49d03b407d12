package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kmi.tools.FileUtil;

/**
 * EpiBC2 starts only with a Common config (named in ~/EpiBatchCheck.cfg) whose CRC stamp matches; About shows its date and version.
 * Process Rock Batch checks the hourly MiniSEED files of a date folder, one unit a channel: a unit
 * whose noise the others don't share fails in batch.txt, which notepad shows.
 */
public class EpiBC2FrameTest {
	static File common(File dir) throws Exception {
		File common = new File(dir, "common.cfg");
		Files.write(common.toPath(), ("# batch check limits\nBasalt.SampleRate=200\nBasalt.GRange=2.0\n").getBytes());
		Files.write(new File(dir, "EpiBatchCheck.cfg").toPath(), ("Common=" + common + "\n").getBytes());
		return common;
	}

	@Test
	public void startsWithAStampedConfig() throws Exception {
		File dir = EvtFiles.tempDir();
		assertTrue(FileUtil.crcSet(common(dir).getPath(), "2024/01/31", "v2") == null);

		String out = MSeedFiles.run(dir, "DRIVER: handlers done", "kmi.utilities.DialogDriver", "--", "kmi.utilities.EpiBC2", "++",
				"aboutButton_actionPerformed");

		assertTrue(out, out.contains("Config: DATE: 2024/01/31, VER: v2"));
	}

	@Test
	public void refusesAnAlteredConfig() throws Exception {
		File dir = EvtFiles.tempDir();
		File common = common(dir);
		FileUtil.crcSet(common.getPath(), "2024/01/31", "v2");
		String text = new String(Files.readAllBytes(common.toPath()));
		Files.write(common.toPath(), text.replace("GRange=2.0", "GRange=4.0").getBytes());

		String out = MSeedFiles.run(dir, null, "kmi.utilities.DialogDriver", "--", "kmi.utilities.EpiBC2");

		assertTrue(out, out.contains("DIALOG: CRC mismatch in " + common));
		assertTrue(out, !out.contains("DRIVER: main returned"));
	}

	/** 600 s at 50 sps: ground motion common to all units, each unit's own noise, an FT (up, back, down, back) at 540 s. */
	static int[] channel(long seed, double ownNoise) {
		java.util.Random ground = new java.util.Random(7), own = new java.util.Random(seed);
		int[] s = new int[30000];
		for (int i = 0; i < s.length; i++) {
			int sec = i / 50;
			int ft = sec >= 540 && sec < 542 ? 300000 : sec >= 544 && sec < 546 ? -300000 : 0;
			s[i] = (int) Math.round(1000 * ground.nextGaussian() + ownNoise * own.nextGaussian()) + ft;
		}
		return s;
	}

	/**
	 * Process Rock Batch (Basalt, 50 sps) over channels L01... (each in three files of two date folders,
	 * read in name order),
	 * of which noisy has noise of its own; single: one unit a channel, else four channels a unit; the
	 * lines of batch.txt, which notepad is shown.
	 */
	static List<String> batch(File dir, boolean single, int channels, int noisy) throws Exception {
		File common = common(dir);
		File day = new File(dir, "arch/D210304"), next = new File(dir, "arch/D210305");
		day.mkdirs();
		next.mkdirs();
		Files.write(new File(dir, "filter.txt").toPath(), "; first difference\n1\n1 1\n0 -1\n".getBytes());
		Files.write(common.toPath(), ("Basalt.SampleRate=50\nBasalt.Single=" + (single ? "yes" : "no") + "\nBasalt.AutoUnit=U\nBasalt.FilterPath="
				+ dir + "\nBasalt.FilterFile=" + dir + "/filter.txt\nBasalt.HSkip=0\nBasalt.SamplesToSettle=100\nBasalt.QuietSize=120\n"
				+ "Basalt.QuietScan=60\nBasalt.AnomSize=10\nBasalt.RejectCount=1000\nBasalt.PSDLimit=0\n").getBytes());
		FileUtil.crcSet(common.getPath(), "2024/01/31", "v2");
		for (int ch = 1; ch <= channels; ch++) {
			int[] c = channel(ch, ch == noisy ? 3000 : 10);
			String id = ".L" + (ch < 10 ? "0" : "") + ch;
			MSeedFiles.write(new File(day, "063500__" + id), Arrays.copyOf(c, 10000), 9, 50, "BAS", "HNZ", EvtFiles.START);
			MSeedFiles.write(new File(day, "063600__" + id), Arrays.copyOfRange(c, 10000, 20000), 9, 50, "BAS", "HNZ",
					EvtFiles.START + 200000);
			MSeedFiles.write(new File(next, "064000__" + id), Arrays.copyOfRange(c, 20000, 30000), 9, 50, "BAS", "HNZ",
					EvtFiles.START + 400000);
		}
		String[] answers = { "click:Process Rock Batch", "select:Basalt", "click:OK", "B7", day.getPath(), "0", next.getPath(), "23", "yes",
				"click:OK", "click:OK", "click:OK" };

		String out = DialogAnswers.run(dir, "kmi.utilities.EpiBC2", answers);

		String log = new String(Files.readAllBytes(new File(dir, "standin.log").toPath()));
		assertTrue(out + log, log.contains("notepad " + next + "/batch.txt"));
		return Files.readAllLines(new File(next, "batch.txt").toPath());
	}

	@Test
	public void processFailsTheUnitWithNoiseOfItsOwn() throws Exception {
		List<String> report = batch(EvtFiles.tempDir(), true, 3, 3);

		int at = report.indexOf("Summary:");
		assertEquals("Batch: B7", report.get(2));
		assertEquals("Dates Processed: D210304 (from 0:00) through D210305 (to 23:00)", report.get(at - 3));
		// the quietest 120 s (least RMS over the units) starts 240 s into the data
		assertEquals("Quiet Time: 03/04/2021 05:10:07 UTC (120 sec)", report.get(at - 2));
		assertEquals(Arrays.asList("Unit Id   G Range   Channels  Axis      FT        Result",
				"U1        2.0       L01                 OK        Pass",
				"U2        2.0       L02                 OK        Pass",
				"U3        2.0       L03       FAIL      OK        FAIL", "", "Details:", "U3 - L03:",
				"    106 anomalies in these hours:", "        03/04/2021 05:00:00 UTC"), report.subList(at + 1, at + 10));
		assertTrue(report.get(at + 10), report.get(at + 10).startsWith("    Elevated noise (DC) "));
	}

	@Test
	public void triaxialUnitsLeaveOutTheirFourthChannel() throws Exception {
		List<String> report = batch(EvtFiles.tempDir(), false, 12, 11);

		// L04, L08 and L12 are the units' fourth (mass position) channels; the noisy L11 is U3's E axis
		int at = report.indexOf("Summary:");
		assertEquals(Arrays.asList("Unit Id   G Range   Channels  Z-Axis    N-Axis    E-Axis    FT        Result",
				"U1        2.0       L01-L03                                 OK        Pass",
				"U2        2.0       L05-L07                                 OK        Pass",
				"U3        2.0       L09-L11                       FAIL      OK        FAIL", "", "Details:", "U3 - L11:"),
				report.subList(at + 1, at + 8));
	}
}
