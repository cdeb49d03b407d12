/*
 * Prepares a config holding the last folder, a stations list, a model station file, a copied
 * executable and three gzip files, then drives Q8Copy with answers and an OK click. The joined
 * file must hold q8_0001 then q8_0002, without q8_0003. The stations list and the unit's station
 * file must be rewritten with the unit's paths, and the temp folder must end empty. Finally the
 * started program's log is polled until it shows it ran in Q8Programs.
 */
package kmi.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Q8Copy from local files: the chosen .gz files of a folder are unzipped and joined, in name order,
 * into Q8Units/TAG-1/FOURK/Q8_TAG; the unit goes into Q8Programs/stations660.ini and gets its
 * station660.ini from Q8Model; Cimarron4.exe (the stand-in) is started through ~/rclaunch.bat.
 */
public class Q8CopyTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes data to f as one gzip stream; close writes the trailer so the file can be unzipped.
	 */
	static void gz(File f, byte[] data) throws Exception {
		GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(f));
		out.write(data);
		out.close();
	}

	@Test
	public void joinsChosenFilesIntoTheUnitsArchive() throws Exception {
		File d = tmp.getRoot();
		SmallToolsTest.write(new File(d, "Q8Copy.cfg"), "LastDir=" + d + "\n");
		SmallToolsTest.write(new File(d, "Q8Programs/stations660.ini"),
				"[Stations]\n[0007-1]\ndir=x\n[Pecos4_Stations]\n[P1]\n");
		SmallToolsTest.write(new File(d, "Q8Model/station660.ini"),
				"id=XXXX_1\nname_0=XXXX_1\nfile_0=X\npath_0=X\ndatasets=X\nfourk=X\nasldir=X\nsps=100\n");
		Files.copy(new File(LicenseCheckTest.onPath("Cimarron4.exe")).toPath(), new File(d, "Q8Programs/Cimarron4.exe").toPath());
		new File(d, "Q8Programs/Cimarron4.exe").setExecutable(true);
		File src = new File(d, "usb");
		src.mkdir();
		// Distinct fill bytes show the order in the result: 5000 ones, then 3000 twos, 8000 bytes
		// in all.
		byte[] a = new byte[5000], b = new byte[3000];
		Arrays.fill(a, (byte) 1);
		Arrays.fill(b, (byte) 2);
		// Written out of name order, so the test checks joining by name, not by creation order.
		gz(new File(src, "q8_0002.gz"), b);
		gz(new File(src, "q8_0001.gz"), a);
		// Not in the result: none of its 100 zero bytes may appear.
		gz(new File(src, "q8_0003.gz"), new byte[100]);

		// Answers in order: no, unit 42, the source folder, adding q8_0002 to the choice, then OK.
		String out = DialogAnswers.run(d, "kmi.utilities.Q8Copy", new String[] { "no", "42", src.getPath(), "add:q8_0002", "click:OK" });

		// 42 is zero-padded to four digits, giving folder 0042-1 and file Q8_0042.
		String unit = new File(d, "Q8Units/0042-1").getAbsolutePath();
		byte[] joined = new byte[8000];
		Arrays.fill(joined, 0, 5000, (byte) 1);
		Arrays.fill(joined, 5000, 8000, (byte) 2);
		assertArrayEquals(out, joined, Files.readAllBytes(new File(unit, "FOURK/Q8_0042").toPath()));
		// The whole file is compared, so the new section must follow the existing station and
		// nothing may follow it.
		assertEquals(Arrays.asList("[Stations]", "[0007-1]", "dir=x", "[0042-1]", "desc=", "dir=" + unit + File.separator, "source=Cimarron"),
				Files.readAllLines(new File(d, "Q8Programs/stations660.ini").toPath()));
		assertEquals(Arrays.asList("id=0042_1", "name_0=0042_1", "file_0=Q8_0042", "path_0=" + unit + "/FOURK",
				"datasets=" + unit + "/DATASETS", "fourk=" + unit + "/FOURK", "asldir=" + unit + "/ASL", "sps=100"),
				Files.readAllLines(new File(unit, "station660.ini").toPath()));
		// list() returns null for a missing folder, so Q8Temp_0042 must exist as well as be empty.
		assertEquals(0, new File(d, "Q8Temp_0042").list().length);
		String log = "";
		// The program is started without waiting for it, so the log is polled up to 50 times at
		// 100 ms, about five seconds.
		for (int i = 0; i < 50 && !log.contains("Cimarron"); i++, Thread.sleep(100))
			if (new File(d, "standin.log").exists())
				log = new String(Files.readAllBytes(new File(d, "standin.log").toPath()));
		assertTrue(out + log, log.contains("Cimarron  (in " + new File(d, "Q8Programs").getAbsolutePath() + ")"));
	}
}
