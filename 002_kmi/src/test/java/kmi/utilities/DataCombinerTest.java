/*
 * Builds day folders for three units, each holding one .C02 file whose first byte is the unit
 * index, plus a .log file. It then runs DataCombiner in a child JVM and checks the combined AV1_1
 * day folder.
 */
package kmi.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** DataCombiner copies the .C01-.C04 files of three units' day folders into one, renumbering unit n's channels by 4(n-1). */
public class DataCombinerTest {
	@Test
	public void renumbersChannelsPerUnit() throws Exception {
		File dir = EvtFiles.tempDir();
		String[] units = { "0006_1", "0007_1", "0008_1" };
		for (int u = 0; u < 3; u++) {
			// The backslash path is joined under the temp dir exactly as given, so the tool finds
			// it relative to its working folder.
			File day = new File(dir, "X:\\Etna2\\Units\\" + units[u] + "\\Data" + File.separator + "D210304");
			day.mkdirs();
			Files.write(new File(day, "f.C02").toPath(), new byte[] { (byte) u, 2 });
			Files.write(new File(day, "f.log").toPath(), new byte[] { 9 });
		}

		MSeedFiles.run(dir, null, "kmi.utilities.DataCombiner");

		File out = new File(dir, "X:\\Etna2\\Units\\AV1_1\\Data" + File.separator + "D210304");
		assertArrayEquals(new byte[] { 0, 2 }, Files.readAllBytes(new File(out, "f.C02").toPath()));
		// The offset is 4(n-1): unit 2 gives C02+4 = C06 and unit 3 gives C02+8 = C10. The leading
		// byte shows which unit each copy came from.
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(new File(out, "f.C06").toPath()));
		assertArrayEquals(new byte[] { 2, 2 }, Files.readAllBytes(new File(out, "f.C10").toPath()));
		assertFalse(new File(out, "f.log").exists());
	}
}
