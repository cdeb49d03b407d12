package kmi.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;

/**
 * Q8JoeToRack cuts each 24-character XX-* archive of the chosen folder into files of 1000 4096-byte
 * records named XX-STATION-yyyyMMddHHmmss.SSS after the first record of each (read through
 * mseed2ascii.exe in the chosen programs folder, the stand-in here), and moves the archive to orig/.
 */
public class Q8JoeToRackTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** One 4096-byte Steim1 record of station Q8T1 starting at ms. */
	static byte[] record(long ms) throws Exception {
		FileBasedTempDataArray buffer = new FileBasedTempDataArray("samples", 1000, 100);
		for (int i = 0; i < 100; i++)
			buffer.set(i * 7 - 300, i);
		MiniSeedChannelHolder m = new MiniSeedChannelHolder(100, 12, 100);
		m.setStationName("Q8T1".getBytes());
		m.setNetworkCode("KM".getBytes());
		m.setChannelName("HNZ".getBytes());
		m.setLocationCode("00".getBytes());
		m.loadData(buffer);
		m.setTime((int) (ms / 1000), (short) (ms % 1000));
		m.compress_steim1(false);
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		FileBasedIntArray data = m.getCompressedData();
		for (int i = 0; i < 1024; i++)
			out.writeInt(data.get(i));
		m.cleanup();
		buffer.cleanup();
		return b.toByteArray();
	}

	@Test
	public void cutsAndRenamesAnArchive() throws Exception {
		File d = tmp.getRoot(), work = new File(d, "work");
		work.mkdir();
		String programs = null;
		for (String p : System.getenv("PATH").split(File.pathSeparator))
			if (programs == null && new File(p, "mseed2ascii.exe").canExecute())
				programs = p;
		Files.write(new File(d, "Q8JoeToRack.cfg").toPath(), ("WorkingDir=" + work + "\nProgramsDir=" + programs + "\n").getBytes());
		// 1000 records from 2021-03-04 05:06:07.250, then one from 06:00:01.500
		byte[] first = record(1614834367250L), next = record(1614837601500L);
		File archive = new File(work, "XX-Q8RAW-000000000000001");
		FileOutputStream out = new FileOutputStream(archive);
		for (int i = 0; i < 1000; i++)
			out.write(first);
		out.write(next);
		out.close();
		byte[] whole = Files.readAllBytes(archive.toPath());

		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Duser.home=" + d, "standins.unit.AnswerDialogs", "kmi.utilities.Q8JoeToRack").directory(d).redirectErrorStream(true).start();
		String log = new String(Q8findTest.readAll(p.getInputStream()));
		p.waitFor(60, TimeUnit.SECONDS);

		assertArrayEquals(log, Arrays.copyOf(whole, 4096000), Files.readAllBytes(new File(work, "XX-Q8T1-20210304050607.250").toPath()));
		assertArrayEquals(log, next, Files.readAllBytes(new File(work, "XX-Q8T1-20210304060001.500").toPath()));
		assertArrayEquals(whole, Files.readAllBytes(new File(work, "orig/" + archive.getName()).toPath()));
		assertFalse(archive.exists());
		assertEquals(3, work.list().length);
	}
}
