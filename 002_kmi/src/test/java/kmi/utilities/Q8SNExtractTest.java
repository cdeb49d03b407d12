package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/** Q8SNExtract picks the six-character tokens starting 51 from its input, up to a DONE line, and lists them sorted. */
public class Q8SNExtractTest {
	@Test
	public void sortedSerialNumbers() {
		InputStream stdin = System.in;
		try {
			System.setIn(new ByteArrayInputStream("unit SN=510042 ok\nQ8_510007 5100420 610001\n511111\nDONE\n510001\n".getBytes()));
			assertEquals("510007,510042,511111", new Q8SNExtract(new String[0])._snList);
		} finally {
			System.setIn(stdin);
		}
	}
}
