/*
 * Builds a station packet with ByteBuffer and checks QSCDPacket's field getters, its text form and
 * its CRC check.
 */
package kmi.smarts.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class QSCDPacketTest {
	/** Builds a record as a station sends it, CRC included. */
	static byte[] record( String station, int time, float min, float max, float mean) {
		ByteBuffer bb = ByteBuffer.allocate(QSCDPacket.getPktSize());
		// The station code sits at the start of the packet and the time at offset 8. The three
		// floats follow at 12, 16 and 20.
		bb.put(station.getBytes()).position(8);
		bb.putInt(time).putFloat(min).putFloat(max).putFloat(mean);
		byte[] buf = bb.array();
		// The CRC is computed while its slot is still zero and is then stored as the int at bytes
		// 116 to 119, the packet's last four.
		ByteBuffer.wrap(buf).putInt(116, new QSCDPacket(buf).calcCRC());
		return buf;
	}

	@Test
	public void fieldsAndCrcRoundTrip() {
		byte[] buf = record("KS001", 1700000000, -1.5f, 2.25f, 0.5f);
		QSCDPacket pkt = new QSCDPacket(buf);
		assertEquals(120, buf.length);
		assertEquals("KS001", pkt.getStationCode());
		assertEquals(1700000000, pkt.getTime());
		assertEquals(-1.5, pkt.getNSWinMin(), 0.0);
		assertEquals(2.25, pkt.getNSWinMax(), 0.0);
		assertEquals(0.5, pkt.getNSWinMean(), 0.0);
		assertTrue(pkt.checkCRC());
		assertTrue(pkt.toString().contains("2023/11/14 22:13:20"));

		// A changed byte anywhere before the CRC is caught.
		buf[60] ^= 1;
		// The packet reads the same array, so flipping one bit at byte 60 makes the stored CRC no
		// longer match.
		assertFalse(pkt.checkCRC());
	}
}
