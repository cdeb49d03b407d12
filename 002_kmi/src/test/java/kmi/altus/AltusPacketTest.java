package kmi.altus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class AltusPacketTest {
	@Test
	public void framingRoundTrip() throws Exception {
		StatusPacket sent = new StatusPacket();
		sent.setSystemTime(123456789L);
		sent.setSerialNumber(4321);
		sent.setStationId("ST1");
		byte[] frame = new AltusPacket((byte)AltusPacket.STATUS, (byte)7, 0, 1,
				sent.getDataLen(), sent.getData()).prepForTx();

		// Text before the frame (the recorder's command mode echo) is skipped.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write("* \r\n".getBytes());
		stream.write(frame);
		AltusPacket got = new AltusPacket(new ByteArrayInputStream(stream.toByteArray()));
		assertEquals(131, got.getTypeCode());
		assertEquals(24, got.getDataLen());
		StatusPacket status = new StatusPacket(got);
		assertEquals(123456789L, status.getSystemTime());
		assertEquals(4321, status.getSerialNumber());
		assertEquals("ST1", status.getStationId());

		// A changed byte fails the checksum.
		frame[12] ^= 1;
		try {
			new AltusPacket(new ByteArrayInputStream(frame));
			fail("bad checksum accepted");
		} catch (AltusPacketException e) {
		}
	}
}
