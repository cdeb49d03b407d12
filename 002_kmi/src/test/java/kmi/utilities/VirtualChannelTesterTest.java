package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** VirtualChannelTester, started with a file, writes FILE_Output.txt: the virtual channel of its TestType, one value a row. */
public class VirtualChannelTesterTest {
	@Test
	public void peakFloorAccelerationPerRow() throws Exception {
		File dir = EvtFiles.tempDir();
		File in = new File(dir, "floors.txt");
		PrintWriter out = new PrintWriter(in);
		out.println("TestType=1");
		out.println("3,-7,1");
		out.println("-5,2,4");
		out.println("0,0,-9");
		out.close();

		MSeedFiles.run(dir, null, "kmi.utilities.VirtualChannelTester", in.getPath());

		assertEquals(Arrays.asList("7", "5", "9"), Files.readAllLines(new File(dir, "floors.txt_Output.txt").toPath()));
	}
}
