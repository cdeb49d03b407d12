package kmi.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SystemCallTest {
	/** A waited run returns the exit code (ping's 0 = host answered); stdout comes back as lines. */
	@Test
	public void exitCodeAndOutputLines() throws Exception {
		assertEquals(0, SystemCall.run("true", true));
		assertEquals(3, SystemCall.run(new String[] { "sh", "-c", "exit 3" }, true));
		assertArrayEquals(new String[] { "one", "two" },
				SystemCall.runWithStdIO(new String[] { "sh", "-c", "echo one; echo two" }, null, null));
		assertArrayEquals(new String[] { "a", "b" }, SystemCall.runWithStdIO("cat", "a\nb\n", null));
		assertEquals(0, SystemCall.runWithStdIO("true", null, null).length);
	}
}
