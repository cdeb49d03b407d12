package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import kmi.altus.GenericEvent;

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

	/** An event of channels 2 and 3 only: each header column shows its own channel's ID, peaks and full scale. */
	@Test
	public void headerOfChannelsTwoAndThree() throws Exception {
		File file = new File(EvtFiles.tempDir(), "gap.evt");
		GenericEvent evt = EvtFiles.event("ST01", 100, EvtFiles.counts(2, 200), EvtFiles.START);
		evt.setHeaderChannelBitmap(6);
		for (int ch = 0; ch < 3; ch++) {
			evt.setChannelID("XX" + (ch + 1), ch);
			evt.setFullScale(2.5f * (ch + 1), ch);
			evt.setChannelMaxPeak(ch, 4194304);
		}
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		evt.writeHeader(out);
		evt.writeData(out, false);
		out.close();
		// the first frame's bitmap tells the reader which channels the samples are
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.seek(16 + evt.getHeaderSize() + 16 + 10);
		raf.writeShort(6);
		raf.close();
		evt.cleanupBeforeExit();

		K2ASCII.main(new String[] { file.getPath(), "-h" });

		String hdr = new String(Files.readAllBytes(new File(file.getParent(), "gap.hdr").toPath()));
		// half of 2^23 counts at 5 V and 7.5 V full scale
		assertTrue(hdr, hdr.contains("\n  MaxPeak:        2.5000000V      3.7500000V\n"));
		assertTrue(hdr, hdr.contains("\nCh                    XX2             XX3\n  Peak-to-peak:"));
		// the first scan's samples, in volts at 5 V and 7.5 V full scale
		assertEquals("-0.004410744", Files.readAllLines(new File(file.getParent(), "gap.002").toPath()).get(0));
		assertEquals("-0.013232231", Files.readAllLines(new File(file.getParent(), "gap.003").toPath()).get(0));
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
