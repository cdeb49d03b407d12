package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import kmi.seismic.MiniSeedChannelHolder;

/**
 * Q330SPlusExtract archives the 4096-byte MiniSEED records of a Baler image's data/QT-SN-n files
 * into hourly files under Units/SN/Data/Dyymmdd/ of the archive, registering the unit in
 * Programs/stations.ini and making its station.ini from model_station.ini.
 */
public class Q330SPlusExtractTest {
	@Test
	public void archivesOneUnit() throws Exception {
		File dir = EvtFiles.tempDir();
		File data = new File(dir, "baler/data");
		data.mkdirs();
		int[] samples = MSeedFiles.samples(1200);
		// 2021-03-04 05:00:10 GMT, 10 sps: two files of one minute each, back to back
		long t0 = 1614834010000L;
		MSeedFiles.write(new File(data, "QT-1234-1"), Arrays.copyOfRange(samples, 0, 600), 12, 10, "Q1234", "HHZ", t0);
		MSeedFiles.write(new File(data, "QT-1234-2"), Arrays.copyOfRange(samples, 600, 1200), 12, 10, "Q1234", "HHZ", t0 + 60000);
		File archive = new File(dir, "archive");
		String out = extract(dir, "[9999]\ndir=x\n", "station=XXXX\nnetwork=KM\n", "no");

		assertTrue(out, out.contains("Unit 1234 found, 2 files"));
		assertTrue(out, out.contains("No data gaps detected!"));
		String stations = new String(Files.readAllBytes(new File(archive, "Programs/stations.ini").toPath()));
		assertTrue(stations, stations.contains("[1234]\ndesc=\ndir=" + archive.getPath() + File.separator + "Units\\1234\\\nsource=q330"));
		assertEquals(Arrays.asList("station=1234", "network=KM"),
				Files.readAllLines(new File(archive, "Units/1234/station.ini").toPath()));
		List<Path> files;
		try (Stream<Path> s = Files.walk(new File(archive, "Units/1234/Data/D210304").toPath())) {
			files = s.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		assertEquals(out, 1, files.size());
		MiniSeedChannelHolder holder = MSeedFiles.read(files.get(0).toFile());
		assertEquals("HHZ", holder.getChannelID());
		assertEquals(t0, holder.getStartTimeMsec());
		assertEquals(1200, holder.getScanCount());
		for (int i = 0; i < 1200; i++)
			assertEquals(samples[i], holder.getMData(i));
		holder.cleanupBeforeExit();
	}

	/** A QT- file whose name is not QT-SN-n (here an Explorer copy) is not taken for a data file. */
	@Test
	public void passesOverAQtFileOfAnotherName() throws Exception {
		File dir = EvtFiles.tempDir();
		File data = new File(dir, "baler/data");
		data.mkdirs();
		MSeedFiles.write(new File(data, "QT-1234-1"), MSeedFiles.samples(600), 12, 10, "Q1234", "HHZ", 1614834010000L);
		Files.copy(new File(data, "QT-1234-1").toPath(), new File(data, "QT-1234-1 - Copy").toPath());
		String out = extract(dir, "", "station=XXXX\n", "no");

		assertTrue(out, out.contains("Unit 1234 found, 1 files") && out.contains("No data gaps detected!"));
	}

	/** Answering yes to "Limit to 1sps?" keeps only the records of 1 sps or less. */
	@Test
	public void limitTo1spsKeepsOnlyTheSlowChannel() throws Exception {
		File dir = EvtFiles.tempDir();
		File data = new File(dir, "baler/data");
		data.mkdirs();
		long t0 = 1614834010000L;
		MSeedFiles.write(new File(data, "QT-1234-1"), MSeedFiles.samples(600), 12, 10, "Q1234", "HHZ", t0);
		MSeedFiles.write(new File(data, "QT-1234-2"), MSeedFiles.samples(60), 12, 1, "Q1234", "LHZ", t0);
		File archive = new File(dir, "archive");
		String out = extract(dir, "", "station=XXXX\n", "yes");

		List<Path> files;
		try (Stream<Path> s = Files.walk(new File(archive, "Units/1234/Data").toPath())) {
			files = s.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		assertEquals(out, 1, files.size());
		MiniSeedChannelHolder holder = MSeedFiles.read(files.get(0).toFile());
		assertEquals("LHZ", holder.getChannelID());
		assertEquals(60, holder.getScanCount());
		assertEquals(MSeedFiles.samples(60)[59], holder.getMData(59));
		holder.cleanupBeforeExit();
	}

	/**
	 * Runs the program on dir's baler/data into dir's archive, holding stations and the model
	 * station.ini, with the answer limit to "Limit to 1sps?"; its output.
	 */
	static String extract(File dir, String stations, String model, String limit) throws Exception {
		File archive = new File(dir, "archive");
		new File(archive, "Programs").mkdirs();
		new File(archive, "Units").mkdirs();
		Files.write(new File(archive, "Programs/stations.ini").toPath(), stations.getBytes());
		Files.write(new File(archive, "model_station.ini").toPath(), model.getBytes());
		return MSeedFiles.run(dir, null, "kmi.utilities.DialogDriver", new File(dir, "baler").getPath(), "CANCEL", "no",
				archive.getPath(), limit, "--", "kmi.utilities.Q330SPlusExtract");
	}
}
