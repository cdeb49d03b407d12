package standins.mseed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kmi.seismic.MiniSeedChannelHolder;

/**
 * STAND-IN for the mseed2ascii converter that the Q8 tools run (`mseed2ascii -o OUT FILE...`), which
 * is no served package: it decodes the Steim MiniSEED records of the files (512, 1024 or 4096 bytes)
 * with the project's own reader and writes one block per trace, contiguous records of one source
 * joined:
 * <pre>
 * TIMESERIES NET_STA_LOC_CHA_Q, N samples, R sps, yyyy-MM-ddTHH:mm:ss.SSS000, SLIST, INTEGER, Counts
 * </pre>
 * then the samples, one a line, and reports "Wrote N samples for NET_STA_LOC_CHA_Q to OUT" for each trace
 * and "Wrote N samples from M traces to OUT" on its error output. Quotes around arguments (left by Windows command lines) are dropped.
 */
public class Mseed2Ascii {
	static class Trace {
		String id;
		int sps;
		long start, next;
		List<Integer> samples = new ArrayList<Integer>();
	}

	public static void main(String[] args) throws IOException {
		String out = null;
		List<String> files = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			String a = args[i].replace("\"", "");
			if (a.equals("-o") && i + 1 < args.length)
				out = args[++i].replace("\"", "");
			else if (!a.startsWith("-"))
				files.add(a);
		}
		List<Trace> traces = new ArrayList<Trace>();
		for (String f : files)
			read(f, traces);
		Writer w = (out == null) ? new PrintWriter(System.out) : new FileWriter(out);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'");
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		long total = 0;
		for (Trace t : traces) {
			w.write("TIMESERIES " + t.id + ", " + t.samples.size() + " samples, " + t.sps + " sps, "
					+ fmt.format(new Date(t.start)) + ", SLIST, INTEGER, Counts\n");
			for (int s : t.samples)
				w.write(s + "\n");
			total += t.samples.size();
			System.err.println("Wrote " + t.samples.size() + " samples for " + t.id + " to " + (out == null ? "stdout" : out));
		}
		w.close();
		System.err.println("Wrote " + total + " samples from " + traces.size() + " traces to " + (out == null ? "stdout" : out));
	}

	/** Adds the records of one file, probing the record length as the project's converters do. */
	static void read(String file, List<Trace> traces) throws IOException {
		int exp = 0;
		for (int e : new int[] { 9, 10, 12 })
			if (new MiniSeedChannelHolder(e).readFile(file, new StringBuffer())) {
				exp = e;
				break;
			}
		if (exp == 0) {
			System.err.println("Error reading " + file + ": not MiniSEED");
			return;
		}
		byte[] all = new byte[(int) new File(file).length()];
		FileInputStream in = new FileInputStream(file);
		int n = 0;
		while (n < all.length) {
			int r = in.read(all, n, all.length - n);
			if (r < 0)
				break;
			n += r;
		}
		in.close();
		for (int off = 0; off + (1 << exp) <= all.length; off += 1 << exp) {
			MiniSeedChannelHolder h = new MiniSeedChannelHolder(exp);
			StringBuffer seq = new StringBuffer();
			h.preset(all.length, seq);
			int rc = h.processRecord(off, all, true, seq);
			if (rc != 0 && rc != 1)
				continue;
			String id = h.getNetworkCode().trim() + "_" + h.getStationID().trim() + "_" + h.getLocationID().trim() + "_"
					+ h.getChannelID().trim() + "_D";
			int sps = h.getSamplerate();
			long start = h.getStartTimeMsec();
			long period = (sps > 0) ? 1000L / sps : 1000L;
			Trace t = null;
			for (Trace c : traces) // a record joins the trace of its source that it continues, as in mseed2ascii's trace group
				if (c.id.equals(id) && c.sps == sps && Math.abs(start - c.next) <= period / 2)
					t = c;
			if (t == null) {
				t = new Trace();
				t.id = id;
				t.sps = sps;
				t.start = start;
				traces.add(t);
			}
			for (int i = 0; i < h.getScanCount(); i++)
				t.samples.add(h.getMData(i));
			t.next = start + h.getScanCount() * period;
			h.cleanupBeforeExit();
		}
	}
}
