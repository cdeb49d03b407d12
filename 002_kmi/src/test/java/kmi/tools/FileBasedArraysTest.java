package kmi.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileBasedArraysTest {
	/** Values beyond the RAM part go to the temp file and come back, in any order. */
	@Test
	public void spoolAndReadBack() throws Exception {
		FileBasedTempDataArray a = new FileBasedTempDataArray("samples", 100, 100000);
		FileBasedShortArray s = new FileBasedShortArray("shorts", 100, 100000);
		for (int i = 0; i < 100000; i++) {
			a.set(i * 7 - 50000, i);
			a.setClock((byte) (i % 101), i);
			s.set((short) (i - 30000), i);
		}
		for (int i = 99999; i >= 0; i -= 37) {
			assertEquals(i * 7 - 50000, a.get(i));
			assertEquals(i % 101, a.getClock(i));
			assertEquals((short) (i - 30000), s.get(i));
		}
		a.cleanup();
		s.cleanup();
	}
}
