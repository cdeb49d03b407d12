/*
 * Runs PebbleFilter in a child process through DialogDriver, in a fresh folder where setup makes
 * the config, a two-tap filter file and a five-scan, two-channel input. One test reads the ASCII
 * output as volts. One reads the MiniSEED output as two channel files with the decimated rate. One
 * switches on the noise filter with no stages. After the input path, the dialog answers are the
 * output path and then either 20.0 or the station name PB01.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import kmi.seismic.MiniSeedChannelHolder;

/**
 * PebbleFilter passes the channel columns of a text file through the FIR stages named in
 * ~/PebbleFilter.cfg (coefficients from the filter file) and writes volts (.asc) or hourly MiniSEED.
 */
public class PebbleFilterTest {
	/**
	 * Writes the config that the program reads as ~/PebbleFilter.cfg. Stage avg2 decimates by 2 at
	 * 100 sps, so the output rate is 50, as filteredMiniSeed checks.
	 */
	static File setup(File dir, String format) throws Exception {
		PrintWriter cfg = new PrintWriter(new File(dir, "PebbleFilter.cfg"));
		cfg.println("OutputFormat=" + format + "\nNChannels=2\nSPS=100\nFilterPreset=0\nFiltSel1=avg2\nFiltDec1=2");
		cfg.println("FilterFile=" + new File(dir, "filter.txt").getPath());
		cfg.close();
		// one stage: the mean of two samples (2^30 / 2^31 each), every second sample
		PrintWriter filter = new PrintWriter(new File(dir, "filter.txt"));
		// Each coefficient is half of full scale in fract32, so the two taps give a plain mean.
		// With a zero history the first output is (0 + 100) / 2 = 50, then (200 + 300) / 2 = 250
		// and (400 + 500) / 2 = 450.
		filter.println("; test filter\nTAPS=2\nstatic fract32 avg2[2] = {\n1073741824\n1073741824\n}");
		filter.close();
		File in = new File(dir, "in.txt");
		PrintWriter data = new PrintWriter(in);
		// Five scans of two channels; decimation by 2 keeps outputs after the first, third and
		// fifth scans.
		data.println("100 -10\n200 -20\n300 -30\n400 -40\n500 -50");
		data.close();
		return in;
	}

	@Test
	public void filteredVolts() throws Exception {
		File dir = EvtFiles.tempDir();
		File in = setup(dir, "ASCII");

		// The expected lines are built by Java string concatenation of doubles, so each value must
		// be printed in that exact form, separated by one space.
		String out = MSeedFiles.run(dir, "DRIVER: main returned", "kmi.utilities.DialogDriver", in.getPath(),
				new File(dir, "out").getPath(), "20.0", "--", "kmi.utilities.PebbleFilter");

		// outputs after samples 1, 3, 5: 50, 250, 450 and -5, -25, -45 counts; 2^23 counts is 20 V
		assertEquals(out, Arrays.asList(50 * 20.0 / 8388608 + " " + -5 * 20.0 / 8388608, 250 * 20.0 / 8388608 + " "
				+ -25 * 20.0 / 8388608, 450 * 20.0 / 8388608 + " " + -45 * 20.0 / 8388608),
				Files.readAllLines(new File(dir, "out.asc").toPath()));
	}

	@Test
	public void filteredMiniSeed() throws Exception {
		File dir = EvtFiles.tempDir();
		File in = setup(dir, "MSEED");
		File unit = new File(dir, "unit");
		unit.mkdir();

		// Here the second answer is the unit folder and the third the station name, so the files
		// land in unit/PB01_1/Data.
		String out = MSeedFiles.run(dir, "DRIVER: main returned", "kmi.utilities.DialogDriver", in.getPath(), unit.getPath(),
				"PB01", "--", "kmi.utilities.PebbleFilter");

		List<Path> files;
		// The walk goes through any subfolders. Sorting puts the channel files in name order, so
		// index 0 is checked as C1 and index 1 as C2.
		try (Stream<Path> s = Files.walk(new File(unit, "PB01_1/Data").toPath())) {
			files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		assertEquals(out, 2, files.size());
		int[][] expect = { { 50, 250, 450 }, { -5, -25, -45 } };
		for (int ch = 0; ch < 2; ch++) {
			MiniSeedChannelHolder holder = MSeedFiles.read(files.get(ch).toFile());
			assertEquals("PB01", holder.getStationID());
			assertEquals("C" + (ch + 1), holder.getChannelID());
			// 100 sps decimated by 2.
			assertEquals(50, holder.getSamplerate());
			assertEquals(3, holder.getScanCount());
			for (int i = 0; i < 3; i++)
				assertEquals(expect[ch][i], holder.getMData(i));
			holder.cleanupBeforeExit();
		}
	}

	/** With the noise filter on and no stages, a sample goes through the noise filter once: the first, times its b0s. */
	@Test
	public void noiseFilterWithoutStages() throws Exception {
		File dir = EvtFiles.tempDir();
		File in = setup(dir, "ASCII");
		// Replaces the config written by setup with one that has no FiltSel entries and has
		// NoiseFilter on. The filter file is still named.
		PrintWriter cfg = new PrintWriter(new File(dir, "PebbleFilter.cfg"));
		cfg.println("OutputFormat=ASCII\nNChannels=2\nFilterPreset=0\nNoiseFilter=true");
		cfg.println("FilterFile=" + new File(dir, "filter.txt").getPath());
		cfg.close();

		String out = MSeedFiles.run(dir, "DRIVER: main returned", "kmi.utilities.DialogDriver", in.getPath(),
				new File(dir, "out").getPath(), "20.0", "--", "kmi.utilities.PebbleFilter");

		String[] first = Files.readAllLines(new File(dir, "out.asc").toPath()).get(0).split(" ");
		// The product of three section gains is about 0.99167, so input 100 should come out near
		// 99.17 counts.
		double b0 = 0.9958271139767020 * 0.9969405657611787 * 0.9988750235643237;
		// The tolerance is one count in volts, 20 / 2^23, which leaves room for rounding in the
		// program.
		assertEquals(out, 100 * b0 * 20.0 / 8388608, Double.parseDouble(first[0]), 20.0 / 8388608);
		assertEquals(out, -10 * b0 * 20.0 / 8388608, Double.parseDouble(first[1]), 20.0 / 8388608);
	}
}
