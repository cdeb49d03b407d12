package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** K2ASCII writes one volts file per channel (name.001 ...) and with -h the formatted header name.hdr. */
public class K2ASCIITest {
	@Test
	public void channelFilesInVoltsAndHeader() throws Exception {
		File dir = EvtFiles.tempDir();
		int[][] counts = EvtFiles.counts(3, 200);
		EvtFiles.write(new File(dir, "quake.evt"), "ST01", 100, counts);

		K2ASCII.main(new String[] { new File(dir, "quake").getPath(), "-h" });

		for (int ch = 0; ch < 3; ch++) {
			List<String> lines = Files.readAllLines(new File(dir, "quake.00" + (ch + 1)).toPath());
			assertEquals(200, lines.size());
			for (int i = 0; i < 200; i += 37) {
				// counts * 2.5 V / 2^23
				assertEquals(String.format("%.9f", counts[ch][i] * 2.5 / 8388608), lines.get(i));
			}
		}
		String hdr = new String(Files.readAllBytes(new File(dir, "quake.hdr").toPath()));
		assertTrue(hdr, hdr.startsWith("Header file for " + new File(dir, "quake.evt").getPath()));
		assertTrue(hdr, hdr.contains("ST01"));
	}

	/** What K2ASCII.main writes to System.err for these arguments. */
	static String errorsOf(String... args) throws Exception {
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
		System.setErr(new java.io.PrintStream(text, true));
		try {
			K2ASCII.main(args);
		} finally {
			System.setErr(err);
		}
		return text.toString();
	}

	@Test
	public void helpSwitchShowsUsageOnly() throws Exception {
		String text = errorsOf("-?", "never.evt");
		assertTrue(text, text.contains("Commandline Usage: k2ascii [filename|-?] -switches"));
		assertTrue(!new File("never.001").exists());
	}

	/** A missing EVT file is reported as such, and no header is written for it. */
	@Test
	public void missingFileIsReportedAndGetsNoHeader() throws Exception {
		File dir = EvtFiles.tempDir();
		String text = errorsOf(new File(dir, "gone").getPath(), "-h");
		assertTrue(text, text.contains(new File(dir, "gone.evt").getPath()));
		assertFalse(new File(dir, "gone.hdr").exists());
	}
}
