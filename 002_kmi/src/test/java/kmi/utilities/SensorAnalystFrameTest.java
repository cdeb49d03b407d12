package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import kmi.altus.GenericEvent;

/** SensorAnalyst: Open reads an FBA functional-test (FT) record and works out each channel's natural frequency and damping; Save Report writes them. */
public class SensorAnalystFrameTest {
	/** An FT record (instrument type 9, which the program names QDR) of one FBA channel (sensor type 20): the step response of a 10 Hz sensor damped at 0.6, 200 sps. */
	static File ftRecord(File file) throws Exception {
		int sps = 200, scans = 400;
		double w = 2 * Math.PI * 10, zeta = 0.6, wd = w * Math.sqrt(1 - zeta * zeta);
		GenericEvent evt = new GenericEvent();
		evt.setHeaderVersion(130);
		evt.setInstrumentType(9);
		evt.setSampleRate(sps);
		evt.setUsedChannels(1);
		evt.setInstalledChan(1);
		evt.setMaxChannels(1);
		evt.initialMemoryAlloc(scans);
		evt.setNewScanCount(scans, false);
		evt.initialChannelIndexes();
		evt.setSerialNumber(1234);
		evt.setStartTime(EvtFiles.START);
		evt.setStationID("FT01");
		evt.setHeaderChannelBitmap(1);
		evt.setStreamFlags(1);
		evt.setFullScale(2.5f, 0);
		evt.setFullScaleADC(8388608, 0);
		evt.setSensitivity(1.25f, 0);
		evt.setSensorType(20, 0);
		evt.setSensorSN(321, 0);
		evt.setChannelID("HNZ", 0);
		for (int i = 0; i < scans; i++) {
			double t = (i - 100) / (double)sps;
			double y = i < 100 ? 0 : 1 - Math.exp(-zeta * w * t) * (Math.cos(wd * t) + zeta / Math.sqrt(1 - zeta * zeta) * Math.sin(wd * t));
			evt.setEvtDataCounts(0, i, 2 * (int)Math.round(y * 2000000));
		}
		evt.updateEvtChannelData(0);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		evt.calculatePeaks();
		evt.writeHeader(out);
		evt.writeData(out, false);
		out.close();
		evt.cleanupBeforeExit();
		return file;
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
}
