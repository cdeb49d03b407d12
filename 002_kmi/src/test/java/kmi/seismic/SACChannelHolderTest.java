package kmi.seismic;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

import kmi.tools.FileBasedTempDataArray;

/**
 * Writes a four-sample SAC file into memory and checks the header at fixed byte offsets, the float
 * samples and the generated file name. ByteBuffer reads big-endian, which is the order
 * DataOutputStream writes.
 */
public class SACChannelHolderTest {
	@Test
	public void headerAndSamples() throws Exception {
		FileBasedTempDataArray buffer = new FileBasedTempDataArray("samples", 2, 4);
		int[] counts = { 10, -20, 30, 40 };
		for (int i = 0; i < counts.length; i++) {
			buffer.set(counts[i], i);
		}
		// Four samples at 100 samples per second, which gives a delta of 0.01.
		SACChannelHolder sac = new SACChannelHolder(4, 100);
		sac.setStationName("ST01".getBytes());
		sac.setNetworkCode("KM".getBytes());
		sac.setChannelName("HNE".getBytes());
		sac.setOrigFileName("event01".getBytes());
		sac.setAzimuth(90);
		sac.loadData(buffer);
		// 2004-02-29 (day 60) 01:02:03.456 GMT
		sac.setTime(1078016523, (short) 456);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		sac.writeHeader(out);
		sac.writeSamples(out);
		buffer.cleanup();

		ByteBuffer b = ByteBuffer.wrap(bytes.toByteArray());
		// The header is 632 bytes and is followed by 4 bytes per sample, 648 in all.
		assertEquals(632 + 4 * 4, b.capacity());
		assertEquals(0.01f, b.getFloat(0), 0f);               // delta
		// depmin and depmax are the extremes of the counts, -20 and 40.
		assertEquals(-20f, b.getFloat(4), 0f);                // depmin
		assertEquals(40f, b.getFloat(8), 0f);                 // depmax
		assertEquals(90f, b.getFloat(57 * 4), 0f);            // cmpaz
		int[] time = { 2004, 60, 1, 2, 3, 456 };
		for (int i = 0; i < time.length; i++) {
			// The six ints from byte 280 are year, day of year, hour, minute, second and
			// millisecond.
			assertEquals(time[i], b.getInt(280 + 4 * i));     // nzyear .. nzmsec
		}
		assertEquals(6, b.getInt(76 * 4));                    // nvhdr
		assertEquals(4, b.getInt(79 * 4));                    // npts
		assertEquals(1, b.getInt(105 * 4));                   // leven
		// The character fields start at byte 440 and are space-padded. The 16-byte name follows at
		// 448, and the channel and network fields sit at 600 and 608.
		assertEquals("ST01    ", new String(bytes.toByteArray(), 440, 8));
		assertEquals("event01         ", new String(bytes.toByteArray(), 448, 16));
		assertEquals("HNE     ", new String(bytes.toByteArray(), 440 + 24 + 17 * 8, 8));
		assertEquals("KM      ", new String(bytes.toByteArray(), 440 + 24 + 18 * 8, 8));
		for (int i = 0; i < counts.length; i++) {
			assertEquals(counts[i], b.getFloat(632 + 4 * i), 0f);
		}
		// The name joins year, day of year and time with the station and "ch03" for channel 3.
		assertEquals("2004060010203.4560.ST01.ch03.sac",
				SACChannelHolder.makeFileName(1078016523, 456, "ST01".getBytes(), 3, "".getBytes(), true, true));
	}
}
