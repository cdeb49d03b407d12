package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * CD1P1Tester finds the units of a data tree (UNIT.yyyymmdd.11bin files) and checks each file of the
 * chosen units and dates with CD1p1Extract's test mode: a unit fails when a file has gaps.
 */
public class CD1P1DataTesterFrameTest {
	static void file(File f, String... times) throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		for (String t : times)
			CD1p1ExtractTest.frame(out, t, 0);
		out.close();
	}

	@Test
	public void passesUnitsWithoutGaps() throws Exception {
		File dir = EvtFiles.tempDir();
		File day = new File(dir, "data/day1");
		day.mkdirs();
		file(new File(day, "U1.20210304.11bin"), "2021063 05:06:07.000", "2021063 05:06:08.000");
		file(new File(day, "U2.20210304.11bin"), "2021063 05:06:07.000", "2021063 05:06:09.000");
		file(new File(dir, "data/U1.20210310.11bin"), "2021069 05:06:07.000", "2021069 05:06:09.000");

		CD1P1DataTesterFrame frame = new CD1P1DataTesterFrame(new String[0]);
		Vector units = new Vector();
		frame.searchForUnitData(new File(dir, "data"), units);
		java.util.Collections.sort(units);
		assertEquals(Arrays.asList("U1", "U2"), units);
		frame.processFiles(new File(dir, "data"), units, new String[] { "2021", "03", "01", "00" },
				new String[] { "2021", "03", "05", "23" });
		frame.dispose();

		assertEquals(" Pass", frame.unitPassOrFail.get("U1"));
		assertEquals(" Failed - See Below", frame.unitPassOrFail.get("U2"));
		assertEquals("File: " + new File(day, "U1.20210304.11bin") + "\r\n Result: Passed\r\nChannel Found: BHZ", frame.resultsByUnit.get("U1"));
		assertEquals("File: " + new File(day, "U2.20210304.11bin") + "\r\n Result: Failed----------------------------------\r\n"
				+ "Reason: Found 1 gaps\r\nChannel Found: BHZ", frame.resultsByUnit.get("U2"));
	}
}
