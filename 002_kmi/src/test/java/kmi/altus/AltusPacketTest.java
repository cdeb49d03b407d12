package kmi.altus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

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

	/** Only the recording-triggered bit 0x0002 reports triggered, not acquisition on with bit 0x0004. */
	@Test
	public void statusTriggeredIsTheTriggerBitAlone() {
		StatusPacket s = new StatusPacket();
		s.setTriggerStatus(0x0005);
		assertFalse(s.isAcqTriggered());
		s.setTriggerStatus(0x0003);
		assertTrue(s.isAcqTriggered());
	}

	/** A data packet gives back the time (ms since 1970) it was written with. */
	@Test
	public void dataPacketTimetagRoundTrip() {
		long t = 1700000000250L;
		SDSDataPacket sent = new SDSDataPacket(64);
		sent.setStreamAndSeq(1, 7);
		sent.setDataAndTime(t, new int[] {100, 102}, 2);
		SDSDataPacket got = new SDSDataPacket(Arrays.copyOf(sent.getBuf(), sent.getDataLen()), 138);
		assertEquals(t, got.getTimetag());
	}

	/** In an MTW block the modem ack message and the modem init string keep their own bytes. */
	@Test
	public void mtwModemAckMsgKeepsModemInit() {
		AltusParms p = new AltusParms(AltusParms.MTW);
		p.setModemInit("AT&FE0&C1S0=1&W");
		p.setModemAckMsg("ACK");
		assertEquals("AT&FE0&C1S0=1&W", p.getModemInit());
		assertEquals("ACK", p.getModemAckMsg());
	}
}
