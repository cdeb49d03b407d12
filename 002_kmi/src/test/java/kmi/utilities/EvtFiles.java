package kmi.utilities;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import kmi.altus.GenericEvent;

/** Test input: a K2-layout EVT file made by the project's own writer, the way BenchGraderFrame writes one. */
public class EvtFiles {
	/** 2021-03-04 05:06:07.000 GMT */
	static final long START = 1614834367000L;

	/** counts[channel][scan], even values (the writer clears the lowest bit), scans a multiple of sps/10. */
	public static File write(File file, String station, int sps, int[][] counts) throws Exception {
		return write(file, station, sps, counts, START);
	}

	static File write(File file, String station, int sps, int[][] counts, long start) throws Exception {
		return save(event(station, sps, counts, start), file);
	}

	/** The event write() saves, for a caller that sets more header values first. */
	static GenericEvent event(String station, int sps, int[][] counts, long start) {
		GenericEvent evt = new GenericEvent();
		evt.setHeaderVersion(130);
		evt.setInstrumentType(9);
		evt.setSampleRate(sps);
		evt.setUsedChannels(counts.length);
		evt.setInstalledChan(counts.length);
		evt.setMaxChannels(counts.length);
		evt.initialMemoryAlloc(counts[0].length);
		evt.setNewScanCount(counts[0].length, false);
		evt.initialChannelIndexes();
		evt.setSerialNumber(1234);
		evt.setStartTime(start);
		evt.setStationID(station);
		evt.setHeaderChannelBitmap((1 << counts.length) - 1);
		for (int ch = 0; ch < counts.length; ch++) {
			evt.setFullScale(2.5f, ch);
			evt.setFullScaleADC(8388608, ch);
			evt.setSensitivity(1.25f, ch);
			evt.setChannelID("HN" + "ZNE".charAt(ch % 3), ch);
			evt.setChannelNetworkCode("KM", ch);
			evt.setChannelLocationCode("00", ch);
			for (int i = 0; i < counts[ch].length; i++)
				evt.setEvtDataCounts(ch, i, counts[ch][i]);
			evt.updateEvtChannelData(ch);
		}
		return evt;
	}

	/** Writes evt to file with the project's writer, and frees it. */
	static File save(GenericEvent evt, File file) throws Exception {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		evt.calculatePeaks();
		evt.writeHeader(out);
		evt.writeData(out, false);
		out.close();
		evt.cleanupBeforeExit();
		return file;
	}

	/** Channel ch, scan i: a ramp with a sign change, even counts. */
	public static int[][] counts(int channels, int scans) {
		int[][] c = new int[channels][scans];
		for (int ch = 0; ch < channels; ch++)
			for (int i = 0; i < scans; i++)
				c[ch][i] = 2 * ((i - scans / 2) * (ch + 1) * 37);
		return c;
	}

	/** Reads an EVT file back with GenericEvent, as the programs do; the caller cleans it up. */
	static GenericEvent read(File file) throws Exception {
		GenericEvent evt = new GenericEvent();
		if (!evt.loadFromFile(file.getPath()))
			throw new AssertionError("no EVT header: " + file);
		StringBuffer err = new StringBuffer();
		if (!evt.readTimeSeriesFromFile(file.getPath(), err))
			throw new AssertionError(err.toString());
		return evt;
	}

	/** A new temp folder, removed with its contents when the test JVM ends. */
	static File tempDir() throws Exception {
		final File dir = File.createTempFile("evt", "");
		dir.delete();
		dir.mkdirs();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				remove(dir);
			}
		});
		return dir;
	}

	static void remove(File f) {
		File[] in = f.listFiles();
		if (in != null)
			for (File g : in)
				remove(g);
		f.delete();
	}
}
