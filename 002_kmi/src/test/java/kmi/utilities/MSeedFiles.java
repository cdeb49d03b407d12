package kmi.utilities;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;

/** Test inputs: Steim MiniSEED written the way the converters write it, and programs run in a child JVM in a temp folder. */
class MSeedFiles {
	/** 2021-03-04 05:06:07.250 GMT */
	static final long START = 1614834367250L;

	static File write(File file, int[] samples, int exp, int sps, String sta, String cha, long startMs) throws Exception {
		FileBasedTempDataArray buffer = new FileBasedTempDataArray("samples", 1000, samples.length);
		for (int i = 0; i < samples.length; i++) {
			buffer.set(samples[i], i);
			buffer.setClock((byte) 100, i);
		}
		MiniSeedChannelHolder mcd = new MiniSeedChannelHolder(samples.length, exp, sps);
		mcd.setStationName(sta.getBytes());
		mcd.setNetworkCode("KM".getBytes());
		mcd.setChannelName(cha.getBytes());
		mcd.setLocationCode("00".getBytes());
		mcd.loadData(buffer);
		mcd.setTime((int) (startMs / 1000), (short) (startMs % 1000));
		int records = mcd.compress_steim1(false);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		FileBasedIntArray idata = mcd.getCompressedData();
		for (int i = 0; i < mcd.getDataRecLen() / 4 * records; i++)
			out.writeInt(idata.get(i));
		out.close();
		mcd.cleanup();
		buffer.cleanup();
		return file;
	}

	static int[] samples(int n) {
		int[] s = new int[n];
		for (int i = 0; i < n; i++)
			s[i] = (i % 50) * (i % 7 - 3) * 101 - 20000;
		return s;
	}

	/** Decoded samples of a MiniSEED file, probing 512, 1024 and 4096-byte records. */
	static MiniSeedChannelHolder read(File file) throws Exception {
		for (int exp : new int[] { 9, 10, 12 }) {
			MiniSeedChannelHolder holder = new MiniSeedChannelHolder(exp);
			if (holder.readFile(file.getPath(), new StringBuffer()))
				return holder;
		}
		throw new AssertionError("not MiniSEED: " + file);
	}

	/**
	 * Runs a program's main in a child JVM with dir as working folder and as home (for its ~/ settings);
	 * stops it once a line of its output contains until (or after 60 s) and returns the output.
	 * GUI programs run through DialogDriver: run(dir, until, "kmi.utilities.DialogDriver", ANSWER..., "--", CLASS, ARG...).
	 */
	static String run(File dir, String until, String cls, String... args) throws Exception {
		String[] cmd = new String[5 + args.length];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "-Duser.home=" + dir.getAbsolutePath();
		cmd[4] = cls;
		System.arraycopy(args, 0, cmd, 5, args.length);
		final Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		Thread watchdog = new Thread() {
			public void run() {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					return;
				}
				p.destroy();
			}
		};
		watchdog.setDaemon(true);
		watchdog.start();
		StringBuilder out = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line; (line = in.readLine()) != null;) {
			out.append(line).append('\n');
			if (until != null && line.contains(until))
				break;
		}
		watchdog.interrupt();
		p.destroy();
		p.waitFor(60, TimeUnit.SECONDS);
		return out.toString();
	}
}
