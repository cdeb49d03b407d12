package kmi.altus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * The EVT layout the converters rest on, as GenericEvent writes and reads it: a 16-byte tag, the
 * header, then per 0.1 s a tag, a 32-byte frame header and 3-byte samples of the used channels.
 */
public class GenericEventFramesTest {
	static final long START = 1614834367000L;

	static GenericEvent event(int instrument, int channels, int scans) {
		GenericEvent evt = new GenericEvent();
		evt.setHeaderVersion(130);
		evt.setInstrumentType(instrument);
		evt.setSampleRate(100);
		evt.setUsedChannels(channels);
		evt.initialMemoryAlloc(scans);
		evt.setNewScanCount(scans, false);
		evt.initialChannelIndexes();
		evt.setSerialNumber(77);
		evt.setStartTime(START + 500);
		evt.setStationID("ST9");
		for (int ch = 0; ch < channels; ch++) {
			evt.setFullScale(2.5f, ch);
			evt.setFullScaleADC(8388608, ch);
			for (int i = 0; i < scans; i++)
				evt.setEvtDataCounts(ch, i, (i * 7 + 1) * (ch % 2 == 0 ? 1 : -1));
		}
		return evt;
	}

	static byte[] write(GenericEvent evt) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		evt.writeHeader(out);
		evt.writeData(out, false);
		evt.cleanupBeforeExit();
		return out.toByteArray();
	}

	@Test
	public void framesOfATenthOfASecond() throws Exception {
		GenericEvent evt = event(9, 3, 30);
		int header = evt.getHeaderSize();
		ByteBuffer b = ByteBuffer.wrap(write(evt));
		int frame = 16 + 32 + 10 * 3 * 3;
		assertEquals(16 + header + 3 * frame, b.capacity());
		for (int f = 0; f < 3; f++) {
			int at = 16 + header + f * frame;
			assertEquals('K', b.get(at));
			assertEquals(32 + 90, b.getShort(at + 16 + 4));            // frame size
			assertEquals(0x0007, b.getShort(at + 16 + 10));          // channel bitmap
			assertEquals(0x80 + f, b.get(at + 16 + 14) & 0xff);      // 3 bytes a sample, frame counter
			assertEquals((500 + 100 * f) % 1000, b.getShort(at + 16 + 16));
			int sum = 0;
			for (int i = 0; i < 32 + 90; i++)
				sum += b.get(at + 16 + i) & 0xff;
			assertEquals(sum & 0xffff, b.getShort(at + 14) & 0xffff); // tag checksum over header and data
		}
	}

	@Test
	public void samplesReadBackPerChannel() throws Exception {
		File file = File.createTempFile("evt", ".evt");
		file.deleteOnExit();
		// instrument type 10 keeps the lowest bit; others clear it
		for (int type : new int[] { 9, 10 }) {
			FileOutputStream out = new FileOutputStream(file);
			out.write(write(event(type, 2, 20)));
			out.close();
			GenericEvent evt = new GenericEvent();
			assertTrue(evt.loadFromFile(file.getPath()));
			StringBuffer err = new StringBuffer();
			assertTrue(err.toString(), evt.readTimeSeriesFromFile(file.getPath(), err));
			assertEquals(type, evt.getRawInstrumentType());
			assertEquals(20, evt.getScanCount());
			assertEquals(START + 500, evt.getStartTime());
			assertEquals("ST9", evt.getStationID());
			assertEquals(2, evt.channelIndex(1));
			for (int i = 0; i < 20; i++) {
				int c = i * 7 + 1;
				assertEquals(type == 10 ? c : c & ~1, evt.getEvtDataCounts(0, i));
				assertEquals(type == 10 ? -c : -c & ~1, evt.getEvtDataCounts(1, i));
			}
			// counts to milli-units at 2.5 V full scale
			assertEquals(evt.getEvtDataCounts(0, 5) * 2500.0 / 8388608, evt.getEvtData(0, 5), 1e-9);
			evt.cleanupBeforeExit();
		}
	}

	@Test
	public void aBadFrameEndsTheRead() throws Exception {
		byte[] bytes = write(event(9, 1, 30));
		GenericEvent head = new GenericEvent();
		File file = File.createTempFile("evt", ".evt");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		head.loadFromFile(file.getPath());
		int second = 16 + head.getHeaderSize() + 16 + 32 + 30;
		bytes[second + 16 + 14] = 0;   // no sample width
		out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		GenericEvent evt = new GenericEvent();
		evt.loadFromFile(file.getPath());
		StringBuffer err = new StringBuffer();
		// the frames before it are kept, and the message tells where the file went bad
		assertTrue(evt.readTimeSeriesFromFile(file.getPath(), err));
		assertEquals("Corrupted file! Bad frame header at 0.1 sec", err.toString());
		assertEquals(10, evt.getScanCount());
		evt.cleanupBeforeExit();
		head.cleanupBeforeExit();
	}
}
