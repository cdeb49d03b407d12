/*
 * Round-trips Steim-compressed miniSEED through MiniSeedChannelHolder. write loads samples into a
 * FileBasedTempDataArray and compresses them into records of 2^exp bytes. It then writes the
 * compressed ints to a temp file. The tests read that file whole, through DecompressMSEED's text
 * output, and record by record. series returns the same seeded sequence on every call, so decoded
 * values can be compared against a fresh copy.
 */
package kmi.seismic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Random;

import org.junit.Test;

import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.utilities.DecompressMSEED;

public class MiniSeedChannelHolderTest {
	static final int N = 3000;

	/** Writes N samples the way the converters do (K2MSEED) and returns the file. */
	static File write(int[] samples, int exp, int steim) throws Exception {
		FileBasedTempDataArray buffer = new FileBasedTempDataArray("samples", 1000, N);
		for (int i = 0; i < N; i++) {
			buffer.set(samples[i], i);
			buffer.setClock((byte) 100, i);
		}
		// exp sets the record length to 2^exp bytes, so 9 gives 512 and 12 gives 4096. 200 is the
		// sample rate that getSamplerate later returns.
		MiniSeedChannelHolder mcd = new MiniSeedChannelHolder(N, exp, 200);
		mcd.setStationName("STA1".getBytes());
		mcd.setNetworkCode("KM".getBytes());
		mcd.setChannelName("HNZ".getBytes());
		mcd.setLocationCode("00".getBytes());
		mcd.loadData(buffer);
		// Seconds and milliseconds are read back as one millisecond count: 1234567890·1000 + 250 =
		// 1234567890250.
		mcd.setTime(1234567890, (short) 250);
		// The compressor returns the record count, which bounds the ints copied out below.
		int records = (steim == 1) ? mcd.compress_steim1(false) : mcd.compress_steim2(false);
		File file = File.createTempFile("mseed", ".seed");
		file.deleteOnExit();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		FileBasedIntArray idata = mcd.getCompressedData();
		// getDataRecLen()/4 ints per record: a 512-byte record is 128 ints.
		for (int i = 0; i < mcd.getDataRecLen() / 4 * records; i++) {
			out.writeInt(idata.get(i));
		}
		out.close();
		assertEquals(samples[N - 1], mcd.getLastValue());
		// The compressed data is already written out, so the holder's and the buffer's temp
		// storage can be released.
		mcd.cleanup();
		buffer.cleanup();
		return file;
	}

	static int[] series() {
		// A fixed seed of 5 makes every call give the identical series.
		Random r = new Random(5);
		int[] s = new int[N];
		int v = 0;
		for (int i = 0; i < N; i++) {
			// small steps with a few large jumps, so every difference width occurs
			v += r.nextInt(401) - 200 + ((i % 500 == 0) ? 3000000 : 0);
			s[i] = v;
		}
		return s;
	}

	@Test
	public void steimRoundTrips() throws Exception {
		int[] samples = series();
		for (int steim = 1; steim <= 2; steim++) {
			for (int exp : new int[] { 9, 12 }) {
				File file = write(samples, exp, steim);
				// The file must be a whole number of records.
				assertEquals(0, file.length() % (1 << exp));
				MiniSeedChannelHolder holder = new MiniSeedChannelHolder(exp);
				StringBuffer err = new StringBuffer();
				assertTrue(err.toString(), holder.readFile(file.getPath(), err));
				assertEquals(N, holder.getScanCount());
				for (int i = 0; i < N; i++) {
					assertEquals(samples[i], holder.getMData(i));
				}
				assertEquals(200, holder.getSamplerate());
				assertEquals(1234567890250L, holder.getStartTimeMsec());
				assertEquals("STA1", holder.getStationID());
				assertEquals("KM", holder.getNetworkCode());
				assertEquals("HNZ", holder.getChannelID());
				assertEquals("00", holder.getLocationID());
				assertEquals((steim == 1) ? "Steim1" : "Steim2", holder.getEncodingFormat());
				// the other record lengths are refused, which is how the readers probe
				StringBuffer wrong = new StringBuffer();
				// A holder set for another record length must refuse the file and say why in the
				// buffer.
				assertFalse(new MiniSeedChannelHolder(exp == 9 ? 10 : 9).readFile(file.getPath(), wrong));
				assertTrue(wrong.length() > 0);
			}
		}
	}

	/** DecompressMSEED probes 512, 1024 and 4096-byte records and writes start, period, samples. */
	@Test
	public void decompressToText() throws Exception {
		int[] samples = series();
		File file = write(samples, 12, 2);
		new DecompressMSEED().OutputTxtFiles(file.getPath());
		File txt = new File(file.getPath() + ".txt");
		txt.deleteOnExit();
		BufferedReader in = new BufferedReader(new FileReader(txt));
		// The first line is the start in milliseconds. The second line is the sample period: 1000
		// ms / 200 samples = 5.
		assertEquals("1234567890250", in.readLine());
		assertEquals("5", in.readLine());
		for (int i = 0; i < N; i++) {
			assertEquals(String.valueOf(samples[i]), in.readLine());
		}
		in.close();
	}

	/** Record by record, as the Q330 extractor screens its input: header only, then decoded. */
	@Test
	public void recordLevel() throws Exception {
		File file = write(series(), 9, 1);
		byte[] all = java.nio.file.Files.readAllBytes(file.toPath());
		int[] samples = series();
		MiniSeedChannelHolder first = new MiniSeedChannelHolder(9);
		StringBuffer seq = new StringBuffer();
		// With decoding off, the first record is read for its header. seq receives its sequence
		// number and c1 its sample count.
		assertEquals(0, first.processRecord(0, all, false, seq));
		assertEquals("000001", seq.toString());
		int c1 = first.getScanCount();

		MiniSeedChannelHolder holder = new MiniSeedChannelHolder(9);
		// preset gets the file's length and the sequence buffer before the record calls.
		holder.preset(all.length, seq);
		assertEquals(0, holder.processRecord(512, all, true, seq));
		assertEquals("000002", seq.toString());
		// The third record's call returns 1. The holder's data then starts at sample c1, so its
		// start time is c1·5 ms after the file start.
		assertEquals(1, holder.processRecord(1024, all, true, seq));
		assertEquals(samples[c1], holder.getMData(0));
		assertEquals(samples[c1 + holder.getScanCount() - 1], holder.getMData(holder.getScanCount() - 1));
		assertEquals(1234567890250L + c1 * 5, holder.getStartTimeMsec());
		byte[] blank = new byte[512];
		java.util.Arrays.fill(blank, (byte) ' ');
		// An all-space record gives 2 and a record that starts with junk gives -1.
		assertEquals(2, holder.processRecord(0, blank, true, seq));
		byte[] junk = new byte[512];
		junk[0] = 'x';
		assertEquals(-1, holder.processRecord(0, junk, true, seq));
	}
}
