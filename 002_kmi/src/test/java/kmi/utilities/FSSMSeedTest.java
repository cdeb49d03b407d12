/*
 * Runs FSSMSeed once per conversion, feeding the menu letter and file answers through
 * DialogDriver, then compares what it writes with expected values. Output names are given without
 * an extension; the tests then open them with .asc for counts and .mseed for MiniSEED added. One
 * test chains B and C to check that counts survive a round trip through a Steim2 file.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kmi.seismic.MiniSeedChannelHolder;

/** FSSMSeed's four conversions: A volts to counts, B counts to MiniSEED, C MiniSEED to counts, D hex to counts. */
public class FSSMSeedTest {
	static File text(File file, String... lines) throws Exception {
		PrintWriter out = new PrintWriter(file);
		for (String line : lines)
			out.println(line);
		out.close();
		return file;
	}

	/**
	 * Appends "--" and the program class after the answers, so each test passes only its menu
	 * letter and file answers.
	 */
	static String run(File dir, String... answers) throws Exception {
		String[] args = Arrays.copyOf(answers, answers.length + 2);
		args[answers.length] = "--";
		args[answers.length + 1] = "kmi.utilities.FSSMSeed";
		return MSeedFiles.run(dir, "DRIVER: main returned", "kmi.utilities.DialogDriver", args);
	}

	@Test
	public void voltsToCounts() throws Exception {
		File dir = EvtFiles.tempDir();
		File in = text(new File(dir, "v.txt"), "2.5", "-1.25", "0");
		// Answers: volts file, output base name, full scale in volts. 2.5 V is a quarter of 10 V,
		// so a quarter of 8388608 gives 2097152; -1.25 V is an eighth and gives -1048576.
		run(dir, "A", in.getPath(), new File(dir, "c").getPath(), "10.0");
		// 2^23 counts per 10 V full scale
		assertEquals(Arrays.asList("2097152", "-1048576", "0"), Files.readAllLines(new File(dir, "c.asc").toPath()));
	}

	@Test
	public void countsToMSeedAndBack() throws Exception {
		File dir = EvtFiles.tempDir();
		int[] samples = MSeedFiles.samples(1500);
		String[] lines = new String[samples.length];
		for (int i = 0; i < samples.length; i++)
			lines[i] = "" + samples[i];
		File in = text(new File(dir, "c.asc"), lines);
		// Answers: counts file, output base name, then a sample rate of 250.
		run(dir, "B", in.getPath(), new File(dir, "m").getPath(), "250");

		// Station KMI and channel C1 come from the program, since no answer supplied them.
		MiniSeedChannelHolder holder = MSeedFiles.read(new File(dir, "m.mseed"));
		assertEquals("Steim2", holder.getEncodingFormat());
		assertEquals("KMI", holder.getStationID());
		assertEquals("C1", holder.getChannelID());
		assertEquals(250, holder.getSamplerate());
		assertEquals(1500, holder.getScanCount());
		// Only the last sample is checked here; the C conversion below compares every line.
		assertEquals(samples[1499], holder.getMData(1499));
		holder.cleanupBeforeExit();

		// The counts read back from m.mseed must equal the input lines exactly, so the Steim2
		// packing loses nothing for these values.
		String out = run(dir, "C", new File(dir, "m.mseed").getPath(), new File(dir, "back").getPath());
		assertEquals(out, Arrays.asList(lines), Files.readAllLines(new File(dir, "back.asc").toPath()));
	}

	@Test
	public void miniSeedFileOfAnotherExtension() throws Exception {
		File dir = EvtFiles.tempDir();
		// A three-sample MiniSEED file named like a logger file, whose name does not end in
		// .mseed.
		File in = MSeedFiles.write(new File(dir, "0633000.L01"), new int[] { 5, -7, 9 }, 9, 50, "BAS", "HNZ", MSeedFiles.START);
		run(dir, "C", in.getPath(), new File(dir, "back").getPath());
		// the file is read under its own name, without ".mseed" added
		assertEquals(Arrays.asList("5", "-7", "9"), Files.readAllLines(new File(dir, "back.asc").toPath()));
	}

	@Test
	public void hexToCounts() throws Exception {
		File dir = EvtFiles.tempDir();
		File in = text(new File(dir, "raw.hex"), "00012300", "7FFFFF00");
		// Each hex word is a 24-bit sample followed by one extra byte. 00012300 keeps 0x000123 =
		// 291, and 7FFFFF00 keeps 0x7FFFFF = 8388607, the largest positive 24-bit value.
		run(dir, "D", in.getPath(), new File(dir, "h").getPath());
		// the low byte is dropped
		assertEquals(Arrays.asList("291", "8388607"), Files.readAllLines(new File(dir, "h.asc").toPath()));
	}
}
