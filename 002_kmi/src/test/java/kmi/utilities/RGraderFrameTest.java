package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import kmi.seismic.MiniSeedChannelHolder;

/**
 * RGrader's Process: reads the batch's one .SEQ for the noise-test temperature and subtitle, checks
 * each unit's EVT count, copies the unit reports, converts each event to MiniSEED in c:\qrpttemp
 * (a folder of the working folder here) and runs QGrader on it, once for the time series and once
 * for the PSD.
 */
public class RGraderFrameTest {
	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	/**
	 * Runs a GUI program through DialogDriver (answers, "--", class, "++", handlers) in a child JVM
	 * with dir as working folder and home, the stand-ins logging to log (if not null); returns its output once a
	 * line contains until (or after 60 s).
	 */
	static String run(File dir, File log, String until, String... driverArgs) throws Exception {
		String[] cmd = new String[5 + driverArgs.length];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "-Duser.home=" + dir;
		cmd[4] = "kmi.utilities.DialogDriver";
		System.arraycopy(driverArgs, 0, cmd, 5, driverArgs.length);
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		if (log != null)
			pb.environment().put("STANDIN_LOG", log.getPath());
		final Process p = pb.start();
		Thread watchdog = new Thread() {
			public void run() {
				try {
					Thread.sleep(60000);
					p.destroy();
				} catch (InterruptedException e) {
				}
			}
		};
		watchdog.setDaemon(true);
		watchdog.start();
		StringBuilder out = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line; (line = in.readLine()) != null && !line.contains(until);)
			out.append(line).append('\n');
		// a grader started without waiting may still be writing its log line
		for (int i = 0; log != null && i < 50 && !log.exists(); i++)
			Thread.sleep(100);
		watchdog.interrupt();
		p.destroy();
		p.waitFor(30, TimeUnit.SECONDS);
		return out.toString();
	}

	/**
	 * The menus: Help > About only shows the about box; Process > RGrader Setup saves the links in
	 * RGraderConfig.ini; Process > Launch QGrader starts the grader so named.
	 */
	@Test
	public void setupAndLaunchStartTheGrader() throws Exception {
		File dir = EvtFiles.tempDir();

		String out = DialogAnswers.run(dir, "kmi.utilities.RGrader", new String[] { "click:About", "click:RGrader Setup",
				"field:0=QGrader", "field:1=zip", "field:2=/base/", "field:3=/base/model.ini", "click:OK", "click:Launch QGrader" });

		assertTrue(out, out.contains("KMI RGrader Program - v1.6"));
		assertFalse(out, out.contains("CHOOSER"));
		String ini = new String(Files.readAllBytes(new File(dir, "RGraderConfig.ini").toPath()));
		for (String line : new String[] { "QGraderLink=QGrader", "ZIPLink=zip", "BaseLink=/base/", "StationLink=/base/model.ini" })
			assertTrue(ini, ini.contains(line + "\n"));
		assertTrue(out, new String(Files.readAllBytes(new File(dir, "standin.log").toPath())).trim().endsWith(" QGrader"));
	}

	@Test
	public void processConvertsEventsAndRunsTheGrader() throws Exception {
		File dir = EvtFiles.tempDir();
		File batch = new File(dir, "batch");
		write(new File(batch, "rock.seq"), "TEMP 25\nSUBTITLE Cold box\nRHCOMMAND 1 NOISETEST 3 4 5 6 1\nRHCOMMAND 1 RAMP 3 4 5 6 1\n");
		write(new File(batch, "unit_0042_data/unit_0042.txt"), "unit report\n");
		new File(batch, "unit_0042_data/events").mkdirs();
		int[][] counts = EvtFiles.counts(1, 100);
		EvtFiles.write(new File(batch, "unit_0042_data/events/100.u.ch1.a.evt"), "ST01", 100, counts);
		write(new File(dir, "RGraderConfig.ini"), "QGraderLink=QGrader\nZIPLink=zip\nOutputDirectory=" + dir + "\n");
		File log = new File(dir, "qgrader.log");

		String out = run(dir, log, "DRIVER: handlers done", batch.getPath(), "no", "--", "kmi.utilities.RGrader", "++", "procButton_actionPerformed");

		assertTrue(out, out.contains("ASKED: Combine single freezer box channels?"));
		assertEquals("unit report\n", new String(Files.readAllBytes(new File(dir, "c:\\data\\events\\rgrader\\unit_0042.txt").toPath())));
		// the PSD pass, run last, writes the sensor's counts times 1000 (truncated toward zero)
		MiniSeedChannelHolder m = MSeedFiles.read(new File(dir, "c:\\qrpttemp\\1234.HNZ.m"));
		assertEquals("1234", m.getStationID());
		assertEquals(counts[0].length, m.getScanCount());
		for (int i = 0; i < counts[0].length; i++)
			assertEquals(counts[0][i] * 1000.0, m.getMData(i), 1.0);
		m.cleanupBeforeExit();
		// QGrader gets c:\qrpttemp\SN|SEQUENCE POSITION|RATE, TEMP (TYPE)|SUBTITLE|SENSOR
		String calls = new String(Files.readAllBytes(log.toPath()));
		assertTrue(calls, calls.contains("|0|100sps, 25C (Time Series)|Cold box|F"));
		assertTrue(calls, calls.contains("|1|100sps, 25C (PSD)|Cold box|P"));
		// the results folder is zipped into the batch folder (stubs/bin/zip)
		File zip = new File(batch, "rdxarchive.zip");
		for (int i = 0; i < 50 && !zip.exists(); i++)
			Thread.sleep(100);
		java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip);
		assertEquals("unit report\n", new java.util.Scanner(z.getInputStream(z.getEntry("unit_0042.txt"))).useDelimiter("\\A").next());
		z.close();
	}

	/** A unit folder without an events folder has no EVT sets: it is named and set aside, not a crash. */
	@Test
	public void processSetsAsideAUnitWithoutEvents() throws Exception {
		File dir = EvtFiles.tempDir();
		File batch = new File(dir, "batch");
		write(new File(batch, "rock.seq"), "TEMP 25\nRHCOMMAND 1 NOISETEST 3 4 5 6 1\n");
		write(new File(batch, "unit_0042_data/unit_0042.txt"), "unit report\n");
		write(new File(dir, "RGraderConfig.ini"), "OutputDirectory=" + dir + "\n");

		String out = run(dir, null, "DRIVER: handlers done", batch.getPath(), "--", "kmi.utilities.RGrader", "++", "procButton_actionPerformed");

		assertTrue(out, out.contains("DIALOG: There must be 1 sets of EVT files for each unit. unit_0042_data has 0 sets."));
		assertTrue(out, new File(batch, "~unit_0042_data").isDirectory());
	}

	/**
	 * Archive: copies the batch's .SEQ, each unit's reports, events and MiniSEED day folders into
	 * BASE/Batch Tests/NAME/ and BASE/Units/TYPEn_1/Data/, makes the unit's station.ini from the
	 * model and adds the unit to BASE/Programs/stations.ini.
	 */
	@Test
	public void archiveCopiesTheUnitsAndAddsThemToTheStations() throws Exception {
		File dir = EvtFiles.tempDir();
		File batch = new File(dir, "7");
		write(new File(batch, "rock.seq"), "TEMP 25\n");
		write(new File(batch, "unit_5_data/unit_5.txt"), "unit report\n");
		write(new File(batch, "unit_5_log.txt"), "unit log\n");
		new File(batch, "unit_5_data/events/dig1/Data/D210304").mkdirs();
		int[][] counts = EvtFiles.counts(1, 100);
		EvtFiles.write(new File(batch, "unit_5_data/events/100.u.ch1.a.evt"), "ST01", 100, counts);
		MSeedFiles.write(new File(batch, "unit_5_data/events/dig1/Data/D210304/h05.C01"), MSeedFiles.samples(300), 9, 100, "ST01", "C01", MSeedFiles.START);
		File base = new File(dir, "base");
		write(new File(base, "Programs/stations.ini"), "[Gr0001_1]\ndir=x\n");
		write(new File(dir, "model.ini"), "name=xxx\nrate=100\n");
		write(new File(dir, "RGraderConfig.ini"), "BaseLink=" + base + File.separator + "\nStationLink=" + new File(dir, "model.ini") + "\n");

		String out = run(dir, null, "DRIVER: handlers done", batch.getPath(), "yes", "Granite", "no", "--", "kmi.utilities.RGrader", "++", "archButton_actionPerformed");

		File arch = new File(base, "Batch Tests/Batch test 7");
		assertEquals(out, "TEMP 25\n", new String(Files.readAllBytes(new File(arch, "rock.seq").toPath())));
		assertEquals("unit report\n", new String(Files.readAllBytes(new File(arch, "unit_5_data/unit_5.txt").toPath())));
		assertEquals("unit log\n", new String(Files.readAllBytes(new File(arch, "unit_5_data/unit_5_log.txt").toPath())));
		kmi.altus.GenericEvent evt = EvtFiles.read(new File(arch, "unit_5_data/events/100.u.ch1.a.evt"));
		assertEquals(counts[0][7], evt.getEvtDataCounts(0, 7));
		evt.cleanupBeforeExit();
		MiniSeedChannelHolder m = MSeedFiles.read(new File(base, "Units/Granite5_1/Data/D210304/h05.C01"));
		assertEquals(300, m.getScanCount());
		assertEquals(MSeedFiles.samples(300)[299], m.getMData(299), 0);
		m.cleanupBeforeExit();
		assertEquals("name=Granite5\nrate=100\n", new String(Files.readAllBytes(new File(base, "Units/Granite5_1/station.ini").toPath())));
		String stations = new String(Files.readAllBytes(new File(base, "Programs/stations.ini").toPath()));
		assertTrue(stations, stations.contains("\n[Gr0005_1]\ndesc=\ndir=" + base + File.separator + "Units\\Granite5_1\\\nsource=q330\n"));
	}
}
