package kmi.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** MSEEDStability round-trips random samples through Steim1 files in its working folder, pass after pass. */
public class MSEEDStabilityTest {
	@Test
	public void firstPassRoundTrips() throws Exception {
		File dir = EvtFiles.tempDir();
		String out = MSeedFiles.run(dir, "Pass 2", "kmi.utilities.MSEEDStability");
		assertTrue(out, out.contains("Pass 1, Offset "));
		assertTrue(out, out.contains("Pass 2"));
		assertFalse(out, out.contains("wrong"));
	}
}
