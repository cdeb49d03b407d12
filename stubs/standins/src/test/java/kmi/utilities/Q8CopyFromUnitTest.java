package kmi.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standins.digitizer.DigitizerStandin;

/**
 * Q8Copy from the digitizer (the stand-in, reached with plink and pscp): it reads the unit's tag,
 * powers its USB drive, fetches the .gz files of its data folder and joins them into
 * Q8Units/TAG-1/FOURK/Q8_TAG. The operator accepts what each dialog offers (LastIP, all files).
 */
public class Q8CopyFromUnitTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	@Test
	public void fetchesAndJoinsTheUnitsFiles() throws Exception {
		File d = tmp.getRoot();
		String addr = "127." + (1 + new Random().nextInt(250)) + "." + (1 + new Random().nextInt(250)) + ".5";
		File data = new File(d, "unit/mnt/sysrw/media/usb0/data");
		data.mkdirs();
		byte[] a = new byte[3000], b = new byte[2000];
		Arrays.fill(a, (byte) 5);
		Arrays.fill(b, (byte) 6);
		for (Object[] f : new Object[][] { { "d2.gz", b }, { "d1.gz", a } }) {
			GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(data, (String) f[0])));
			out.write((byte[]) f[1]);
			out.close();
		}
		write(new File(d, "Q8Copy.cfg"), "LastIP=" + addr + "\n");
		write(new File(d, "Q8Programs/stations660.ini"), "[Stations]\n");
		write(new File(d, "Q8Model/station660.ini"), "id=X\n");
		DigitizerStandin unit = new DigitizerStandin(addr, new File(d, "unit"), "100123", "77");
		unit.start();
		try {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					"-Duser.home=" + d, "standins.unit.AnswerDialogs", "kmi.utilities.Q8Copy").directory(d).redirectErrorStream(true).start();
			String log = new String(Q8findTest.readAll(p.getInputStream()));
			p.waitFor(60, TimeUnit.SECONDS);

			assertTrue(log, unit.usbPower);
			byte[] joined = new byte[5000];
			Arrays.fill(joined, 0, 3000, (byte) 5);
			Arrays.fill(joined, 3000, 5000, (byte) 6);
			assertArrayEquals(log, joined, Files.readAllBytes(new File(d, "Q8Units/0077-1/FOURK/Q8_0077").toPath()));
		} finally {
			unit.stop();
		}
	}
}
