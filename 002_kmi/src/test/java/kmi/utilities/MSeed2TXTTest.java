package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** MSeed2TXT converts a MiniSEED file of any record size (here 4096 bytes) to FILE.txt lines "ms count". */
public class MSeed2TXTTest {
	@Test
	public void fileToTxt() throws Exception {
		File dir = EvtFiles.tempDir();
		int[] samples = MSeedFiles.samples(3000);
		File seed = MSeedFiles.write(new File(dir, "b.mseed"), samples, 12, 100, "ST01", "HNZ", MSeedFiles.START);

		MSeedFiles.run(dir, null, "kmi.utilities.MSeed2TXT", seed.getPath());

		List<String> lines = Files.readAllLines(new File(dir, "b.mseed.txt").toPath());
		assertEquals(3000, lines.size());
		for (int i = 0; i < 3000; i += 7)
			assertEquals((MSeedFiles.START + 10 * i) + " " + samples[i], lines.get(i));
	}

	/**
	 * Without an argument it asks for the files (remembering the folder); 1024-byte records are
	 * found by the probe; a file whose .txt exists is skipped.
	 */
	@Test
	public void chosenFilesSkippingConvertedOnes() throws Exception {
		File dir = EvtFiles.tempDir();
		int[] samples = MSeedFiles.samples(500);
		File a = MSeedFiles.write(new File(dir, "a.mseed"), samples, 10, 50, "ST01", "HNZ", MSeedFiles.START);
		File b = MSeedFiles.write(new File(dir, "b.mseed"), samples, 9, 50, "ST01", "HNN", MSeedFiles.START);
		Files.write(new File(dir, "b.mseed.txt").toPath(), "old\n".getBytes());

		String out = MSeedFiles.run(dir, null, "kmi.utilities.DialogDriver", a.getPath() + File.pathSeparator + b.getPath(),
				"--", "kmi.utilities.MSeed2TXT");

		List<String> lines = Files.readAllLines(new File(dir, "a.mseed.txt").toPath());
		assertEquals(out, 500, lines.size());
		assertEquals((MSeedFiles.START + 20 * 499) + " " + samples[499], lines.get(499));
		assertEquals("old\n", new String(Files.readAllBytes(new File(dir, "b.mseed.txt").toPath())));
		assertTrue(new String(Files.readAllBytes(new File(dir, "MStoTXTSettings.cfg").toPath())).contains("CurrentDirectory=" + dir.getPath()));
	}
}
