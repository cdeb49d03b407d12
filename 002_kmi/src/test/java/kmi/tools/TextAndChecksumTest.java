/*
 * Pins down the text parsers and formatters in Misc and the CRC16 and ModBusCRC16 checksums with
 * fixed inputs and expected outputs, including bad inputs that must yield 0 rather than throw.
 */
package kmi.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextAndChecksumTest {
	/** Bad text parses to 0 instead of throwing; as in C a leading number counts. */
	@Test
	public void parsersDontThrow() {
		assertEquals(42, Misc.atoi(" 42 "));
		assertEquals(12, Misc.atoi("12.7"));
		assertEquals(0, Misc.atoi("abc"));
		// Only the leading "01" is read, giving 1.
		assertEquals(1, Misc.atoi("01Time_Quality"));
		assertEquals(0, Misc.atoi(null));
		assertEquals(-5000000000L, Misc.atol("-5000000000"));
		assertEquals(22.0434, Misc.atod("22.043400,"), 0.0);
		assertEquals(0.0, Misc.atod("x1.5"), 0.0);
		assertEquals(-0.25, Misc.atod("-2.5e-1"), 0.0);
		assertEquals(0x1A2B, Misc.htoi("1a2b"));
		// As an int literal 0xFFFFFFFF is -1, so eight hex digits wrap into the sign bit.
		assertEquals(0xFFFFFFFF, Misc.htoi("0xFFFFFFFF"));
		assertEquals(0, Misc.htoi("xyz"));
	}

	@Test
	public void formatting() {
		assertEquals("D070405", "D" + Misc.itoa(7, 2) + Misc.itoa(4, 2) + Misc.itoa(5, 2));
		// The minus sign comes before the zero padding and counts toward the width of 3.
		assertEquals("-007", Misc.itoa(-7, 3));
		// A width smaller than the number never truncates it.
		assertEquals("12345", Misc.ltoa(12345L, 3));
		assertEquals("3.142", Misc.places(3.14159, 3));
		assertEquals("-0.50", Misc.places(-0.5f, 2));
		assertEquals("2", Misc.places(2, 0));
		assertEquals("00FF", Misc.toHex(255, 4));
		assertEquals("F0", Misc.toHex((byte)0xF0, 2));
		assertEquals("41", Misc.toHex('A', 2));
		assertEquals(0x7FFFFF, Misc.sampleClip(9000000, 0x7FFFFF));
		assertEquals(-0x7FFFFF, Misc.sampleClip(-9000000, 0x7FFFFF));
	}

	private static byte[] CHECK = "123456789".getBytes();

	/** The standard check values of the CRC-16 forms. */
	@Test
	public void crcCheckValues() {
		CRC16 xmodem = new CRC16();
		CRC16 ccitt = new CRC16(0xffff);
		ModBusCRC16 modbus = new ModBusCRC16();
		// Feeds all three checksums the nine bytes of "123456789" in the same order.
		for (int i = 0; i < CHECK.length; i++) {
			xmodem.update(CHECK[i]);
			ccitt.update(CHECK[i]);
			modbus.update(CHECK[i]);
		}
		assertEquals(0x31C3, xmodem.value());
		assertEquals(0x29B1, ccitt.value());
		assertEquals(0x4B37, modbus.value());
		// reset must bring back the constructor's start value (0xffff here), so one byte after
		// reset equals one byte on a fresh instance.
		ccitt.reset();
		ccitt.update(CHECK[0]);
		CRC16 one = new CRC16(0xffff);
		one.update(CHECK[0]);
		assertEquals(one.value(), ccitt.value());
	}
}
