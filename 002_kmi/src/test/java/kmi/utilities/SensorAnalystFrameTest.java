package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import java.awt.Window;

import org.junit.Test;

import kmi.altus.GenericEvent;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

/** SensorAnalyst: Open reads an FBA functional-test (FT) record and works out each channel's natural frequency and damping; Save Report writes them. */
public class SensorAnalystFrameTest {
	/** An FT record (instrument type 9, which the program names QDR) of one FBA channel (sensor type 20): the step response of a 10 Hz sensor damped at 0.6, 200 sps. */
	static File ftRecord(File file) throws Exception {
		return record(file, "FT01", 1, 20, 321, 0, 200, stepResponse(200, 400, 2 * Math.PI * 10, 0.6, 100, 2000000));
	}

	/** A record of one channel per counts as EvtFiles writes it, of the given stream flags and sensor (cal coil sensitivity 0: unset). */
	private static File record(File file, String station, int streamFlags, int sensorType, int sensorSN, float calCoil, int sps, int[]... counts) throws Exception {
		return EvtFiles.save(event(station, streamFlags, sensorType, sensorSN, calCoil, sps, counts), file);
	}

	/** The event record() saves, for a test that sets more header values first. */
	private static GenericEvent event(String station, int streamFlags, int sensorType, int sensorSN, float calCoil, int sps, int[]... counts) {
		GenericEvent evt = EvtFiles.event(station, sps, counts, EvtFiles.START);
		evt.setStreamFlags(streamFlags);
		for (int ch = 0; ch < counts.length; ch++) {
			evt.setCalCoilSensitivity(calCoil, ch);
			evt.setSensorType(sensorType, ch);
			evt.setSensorSN(sensorSN, ch);
		}
		return evt;
	}

	/** The counts of a two-pole sensor (natural frequency w rad/s, damping zeta) answering a step of 2 * half counts at scan at. */
	private static int[] stepResponse(int sps, int scans, double w, double zeta, double at, double half) {
		double wd = w * Math.sqrt(1 - zeta * zeta);
		int[] counts = new int[scans];
		for (int i = (int) Math.ceil(at); i < scans; i++) {
			double t = (i - at) / (double) sps;
			double y = 1 - Math.exp(-zeta * w * t) * (Math.cos(wd * t) + zeta / Math.sqrt(1 - zeta * zeta) * Math.sin(wd * t));
			counts[i] = 2 * (int) Math.round(y * half);
		}
		return counts;
	}

	@Test
	public void openFindsNaturalFrequencyAndDampingAndSavesTheReport() throws Exception {
		File dir = EvtFiles.tempDir();
		File evt = ftRecord(new File(dir, "ft.evt"));
		File report = new File(dir, "report.txt");

		String out = MSeedFiles.run(dir, "DRIVER: handlers done", "kmi.utilities.DialogDriver", evt.getPath(), report.getPath(), "--",
				"kmi.utilities.SensorAnalyst", "++", "fileOpen_actionPerformed", "fileSaveReport_actionPerformed");

		List<String> lines = Files.readAllLines(report.toPath());
		assertEquals(out + lines, "QDR 1234", lines.get(1));
		assertEquals(" Computed Results:", lines.get(2));
		assertEquals(lines.toString(), " Channel[1], Natural Frequency= 10.00, Damping= 0.60", lines.get(3));
	}

	/**
	 * A sensor response test (SRT) record of one EpiSensor channel (sensor type 32) on a QDR: the
	 * response of a two-pole sensor (235.7 Hz, damping 0.707, peak 3 ms after the pulse) to a falling
	 * step of 100 mV at scan 2, 1000 sps.
	 */
	static File srtRecord(File file) throws Exception {
		double zeta = 0.7071067811865476, wd = Math.PI / 0.003;
		return record(file, "SRT1", 2, 32, 4321, 0.05f, 1000,
				stepResponse(1000, 4000, wd / Math.sqrt(1 - zeta * zeta), zeta, 2, -100.0 * 8388608 / 2500 / 2));
	}

	/** With debug output (-1) Save Report on an SRT record still writes the whole transfer function. */
	@Test
	public void debugLevelStillSavesTheWholeSrtReport() throws Exception {
		File dir = EvtFiles.tempDir();
		File evt = srtRecord(new File(dir, "srt.evt")), report = new File(dir, "srt.txt");

		String out = MSeedFiles.run(dir, "DRIVER: handlers done", "kmi.utilities.DialogDriver", evt.getPath(), report.getPath(), "--",
				"kmi.utilities.SensorAnalyst", "-1", "++", "fileOpen_actionPerformed", "fileSaveReport_actionPerformed");

		List<String> lines = Files.readAllLines(report.toPath());
		assertTrue(out + lines, lines.contains(" F(100Hz) GainDB1   Phase1"));
		assertTrue(out, lines.get(lines.size() - 1).trim().startsWith("1.99951 "));
	}

	/**
	 * Open on an SRT record of three channels of a 200 Hz sensor damped at 0.707 (step a quarter
	 * scan before scan 2), of sensitivities 1.25, 1.275 and 1.1875 V/g against the header's 1.25:
	 * the report gives back each sensitivity, and the gains (-0.02/-0.26/-3.0 dB at 50/100/200 Hz)
	 * are within limits.
	 */
	@Test
	public void srtRecordOfA200HzSensorGivesItsSensitivitiesWithinLimits() throws Exception {
		File dir = EvtFiles.tempDir();
		double[] s = { 1.25, 1.275, 1.1875 };
		int[][] counts = new int[3][];
		// the response of the cal coil's (10 g/V) unit step as SensorAnalyst scales it, in counts
		for (int ch = 0; ch < 3; ch++)
			counts[ch] = stepResponse(1000, 4000, 2 * Math.PI * 200, Math.sqrt(0.5), 1.75, -10 * s[ch] * 0.25 * 0.9118155619596542 * 8388608 / 2500);
		File evt = record(new File(dir, "srt3.evt"), "SRT3", 2, 32, 4321, 10f, 1000, counts), report = new File(dir, "srt3.txt");

		String out = MSeedFiles.run(dir, "DRIVER: handlers done", "kmi.utilities.DialogDriver", evt.getPath(), report.getPath(), "--",
				"kmi.utilities.SensorAnalyst", "++", "fileOpen_actionPerformed", "fileSaveReport_actionPerformed");

		List<String> lines = Files.readAllLines(report.toPath());
		assertTrue(out + lines, lines.get(1).startsWith("QDR Sensor Test Within Limits"));
		for (int ch = 0; ch < 3; ch++)
			assertEquals(lines.get(2 + ch), s[ch], Double.parseDouble(lines.get(2 + ch).trim().split(" +")[3]), 0.001);
	}

	/** Save Report on an SRT record of an EpiSensor channel and an FBA channel judges and lists only the EpiSensor channel. */
	@Test
	public void srtReportLeavesOutChannelsItDoesNotAnalyse() throws Exception {
		File dir = EvtFiles.tempDir();
		GenericEvent srt = event("SRT2", 2, 32, 4321, 10f, 1000,
				stepResponse(1000, 4000, 2 * Math.PI * 200, Math.sqrt(0.5), 1.75, -10 * 1.25 * 0.25 * 0.9118155619596542 * 8388608 / 2500), new int[4000]);
		srt.setSensorType(20, 1);
		File evt = EvtFiles.save(srt, new File(dir, "srt2.evt")), report = new File(dir, "srt2.txt");

		String out = MSeedFiles.run(dir, "DRIVER: handlers done", "kmi.utilities.DialogDriver", evt.getPath(), report.getPath(), "--",
				"kmi.utilities.SensorAnalyst", "++", "fileOpen_actionPerformed", "fileSaveReport_actionPerformed");

		List<String> lines = Files.readAllLines(report.toPath());
		assertTrue(out + lines, lines.get(1).startsWith("QDR Sensor Test Within Limits"));
		assertTrue(lines.toString(), lines.get(2).startsWith(" Channel[1] Sensitivity"));
	}

	/** Open on a Rock SRT record of 30000 scans drops its channel without a pulse and analyses the other. */
	@Test
	public void rockSrtRecordDropsTheChannelWithoutAPulse() throws Exception {
		File dir = EvtFiles.tempDir();
		double zeta = 0.7071067811865476, wd = Math.PI / 0.003;
		GenericEvent rock = event("SRT4", 2, 32, 4321, 0.05f, 1000,
				stepResponse(1000, 30000, wd / Math.sqrt(1 - zeta * zeta), zeta, 7102, -100.0 * 8388608 / 2500 / 2), new int[30000]);
		rock.setInstrumentType(30);
		File evt = EvtFiles.save(rock, new File(dir, "rock.evt")), report = new File(dir, "rock.txt");

		String out = MSeedFiles.run(dir, "DRIVER: handlers done", "kmi.utilities.DialogDriver", evt.getPath(), report.getPath(), "--",
				"kmi.utilities.SensorAnalyst", "++", "fileOpen_actionPerformed", "fileSaveReport_actionPerformed");

		List<String> lines = Files.readAllLines(report.toPath());
		assertTrue(out + lines, lines.size() > 1 && lines.get(1).startsWith("Rock Sensor Test") && lines.get(1).contains("NoChannel: 2"));
		assertTrue(lines.toString(), lines.contains(" F(100Hz) GainDB1 GainDB2   Phase1  Phase2"));
	}

	/**
	 * Open on an SRT record computes and shows the transfer function; Save Report writes it, Save TF
	 * Reference keeps it in a .ref file that Load TF Reference reads back, and Sensor Header shows the
	 * channel's header values.
	 */
	@Test
	public void srtRecordTransferFunctionReferenceAndHeader() throws Exception {
		File dir = EvtFiles.tempDir();
		File evt = srtRecord(new File(dir, "srt.evt")), report = new File(dir, "srt.txt"), ref = new File(dir, "srt.ref");
		String home = System.getProperty("user.home");
		System.setProperty("user.home", dir.getPath());
		DialogAnswers answers = DialogAnswers.start(evt.getPath(), report.getPath(), "no", ref.getPath(), "no", ref.getPath());
		final SensorAnalystFrame f = new SensorAnalystFrame();
		Thread header = headerReader();
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					f.fileOpen_actionPerformed(null);
					f.fileSaveReport_actionPerformed(null);
					f.saveTFReference_actionPerformed(null);
				}
			});
			double[] gain = f.gainDB[0].clone();
			f.gainDB[0] = new double[gain.length];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					f.loadTFReference_actionPerformed(null);
					f.sensorHeaderButton_actionPerformed(null);
				}
			});

			// 4000 scans are one transform of 4096: lines 0.244 Hz apart up to 200 Hz
			List<String> lines = Files.readAllLines(report.toPath());
			assertEquals(lines.get(1), "SerialNumber: 1234, NoChannel: 1, TFPoints: 820",
					lines.get(1).substring(lines.get(1).indexOf("Serial")));
			assertTrue(lines.get(1), lines.get(1).startsWith("QDR Sensor Test") && lines.get(1).contains("Station ID: SRT1"));
			assertEquals(" F(100Hz) GainDB1   Phase1", lines.get(lines.size() - 821));
			String[] last = lines.get(lines.size() - 1).trim().split(" +");
			assertEquals("1.99951", last[0]);
			assertEquals(String.format("%.5f", gain[819]), last[1]);
			ConfigFile saved = new ConfigFile(ref.getPath());
			saved.read();
			assertEquals(820, saved.getInt("TFPoints", 0));
			for (int j = 0; j < 820; j++)
				assertEquals(gain[j], f.gainDBRef[0][j], 0.0);
			assertEquals(Arrays.asList("1", "EpiSensor [a]", "4321", "1.25", "" + (double) 0.05f), shownHeader);
		} finally {
			answers.stop();
			header.interrupt();
			f.dispose();
			System.setProperty("user.home", home);
		}
	}

	/** Load TF Reference of a .ref file saved from a unit of three channels and 1000 TF points reads it into the record's one channel and 820 points. */
	@Test
	public void loadTFReferenceOfALargerUnitKeepsTheRecordsChannelsAndPoints() throws Exception {
		File dir = EvtFiles.tempDir();
		File evt = srtRecord(new File(dir, "srt.evt")), ref = new File(dir, "big.ref");
		ConfigFile big = new ConfigFile(ref.getPath());
		big.setDeferredWrite(true);
		big.setValue("NoChannel", "3");
		big.setValue("TFPoints", "1000");
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 1000; j++)
				big.setValue("Gain." + i + "." + j, "" + (i + j));
		big.write();
		String home = System.getProperty("user.home");
		System.setProperty("user.home", dir.getPath());
		DialogAnswers answers = DialogAnswers.start(evt.getPath(), "no", ref.getPath());
		final SensorAnalystFrame f = new SensorAnalystFrame();
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					f.fileOpen_actionPerformed(null);
					f.loadTFReference_actionPerformed(null);
				}
			});
			assertEquals(1, f.chanCount);
			assertEquals(820, f.tfPoints);
			assertEquals(819.0, f.gainDBRef[0][819], 0.0);
			f.gainDBRef[0] = new double[820];
			f.nonGUI = true;
			f.loadTFR(ref);
			assertEquals(1, f.chanCount);
			assertEquals(820, f.tfPoints);
			assertEquals(819.0, f.gainDBRef[0][819], 0.0);
		} finally {
			answers.stop();
			f.dispose();
			System.setProperty("user.home", home);
		}
	}

	static volatile List<String> shownHeader;

	/** Notes the row of the (modal) sensor header dialog once it shows, and closes it. */
	static Thread headerReader() {
		Thread t = new Thread() {
			public void run() {
				for (; shownHeader == null && !isInterrupted(); Misc.sleep(100))
					for (Window w : Window.getWindows())
						if (w instanceof SensorAnalystDlg && w.isShowing()) {
							JTable t = DialogAnswers.find((SensorAnalystDlg) w, JTable.class);
							shownHeader = Arrays.asList("" + t.getValueAt(0, 0), "" + t.getValueAt(0, 1), "" + t.getValueAt(0, 2),
									"" + t.getValueAt(0, 3), "" + t.getValueAt(0, 6));
							w.dispose();
						}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}
}
