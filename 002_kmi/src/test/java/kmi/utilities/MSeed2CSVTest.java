package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** MSeed2CSV, started with a folder, converts each MiniSEED file in it to FILE.csv lines "ms,count". */
public class MSeed2CSVTest {
	@Test
	public void folderToCsv() throws Exception {
		File dir = EvtFiles.tempDir();
		int[] samples = MSeedFiles.samples(700);
		MSeedFiles.write(new File(dir, "a.mseed"), samples, 9, 40, "ST01", "HNZ", MSeedFiles.START);

		MSeedFiles.run(dir, null, "kmi.utilities.MSeed2CSV", dir.getPath());

		List<String> lines = Files.readAllLines(new File(dir, "a.mseed.csv").toPath());
		assertEquals(700, lines.size());
		for (int i = 0; i < 700; i++)
			assertEquals((MSeedFiles.START + 25 * i) + "," + samples[i], lines.get(i));
	}
}
