package kmi.utilities;

import static org.junit.Assert.assertEquals;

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
}
