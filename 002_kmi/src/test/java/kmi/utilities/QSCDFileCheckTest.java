/*
 * Builds five 120-byte packets and writes them to one .mma file, then runs QSCDFileCheck through
 * DialogDriver. It checks the report for the station, the first and last times, one duplicate, one
 * gap and one CRC error.
 */
package kmi.utilities;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

import kmi.smarts.lib.QSCDPacket;

/** QSCDFileCheck reports a chosen .mma file of QSCD packets: station, first and last time, duplicates, gaps, CRC errors. */
public class QSCDFileCheckTest {
	/**
	 * Puts the station ID at offset 0, a big-endian time at 8 and a float at 12. The CRC computed
	 * by QSCDPacket goes at 116, plus one for a bad packet.
	 */
	static byte[] packet(int time, boolean goodCrc) {
		ByteBuffer bb = ByteBuffer.allocate(120);
		bb.put("KS001".getBytes()).position(8);
		bb.putInt(time).putFloat(1.5f);
		byte[] buf = bb.array();
		ByteBuffer.wrap(buf).putInt(116, new QSCDPacket(buf).calcCRC() + (goodCrc ? 0 : 1));
		return buf;
	}

	@Test
	public void countsDuplicatesGapsAndCrcErrors() throws Exception {
		File dir = EvtFiles.tempDir();
		File mma = new File(dir, "day.mma");
		FileOutputStream out = new FileOutputStream(mma);
		int t0 = 1700000000;   // 2023-11-14 22:13:20 GMT
		// Times t0, +1, +1, +5, +6: index 2 repeats +1 as the duplicate, and the jump from +1 to
		// +5 is the one gap.
		int[] times = { t0, t0 + 1, t0 + 1, t0 + 5, t0 + 6 };
		for (int i = 0; i < times.length; i++)
			out.write(packet(times[i], i != 4));
		out.close();

		String text = MSeedFiles.run(dir, "CRC errors:", "kmi.utilities.DialogDriver", mma.getPath(), "--",
				"kmi.utilities.QSCDFileCheck");

		assertTrue(text, text.contains("Packets for: KS001\n"));
		assertTrue(text, text.contains("Gap times: (3) " + (t0 + 1) + " vs " + (t0 + 5)));
		assertTrue(text, text.contains("CRC error: (4)"));
		assertTrue(text, text.contains("Packets: 5\nFirst time: Nov 14, 2023 22:13:20\nLast time: Nov 14, 2023 22:13:26\n"
				+ "Duplicates: 1\nGaps: 1\nCRC errors: 1"));
	}
}
