package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;

import org.junit.Test;

import kmi.seismic.MiniSeedChannelHolder;

/**
 * MSWriter turns a text file of samples into Steim MiniSEED named C:\qrpttemp\_STA__cMDH00__.CHID.m (base-36
 * month, day, hour of the start), a literal file name in the working folder on Linux.
 */
public class MSWriterTest {
	@Test
	public void textSamplesToSteim2() throws Exception {
		File dir = EvtFiles.tempDir();
		PrintWriter cfg = new PrintWriter(new File(dir, "ms.cfg"));
		// 2021-12-31 23:00:10 GMT: month c, day v, hour n
		cfg.println("encoding=steim2\nsps=200\nsamples=1000\ncompress=10\nstaid=ST01\nnetwork=KM\nlocation=00\nchid=HNZ");
		cfg.println("starttime=1640991610\nstartms=125");
		cfg.close();
		int[] samples = MSeedFiles.samples(900);
		PrintWriter data = new PrintWriter(new File(dir, "data.txt"));
		for (int s : samples)
			data.println(s);
		data.println("");
		data.println("77");
		data.close();

		MSeedFiles.run(dir, null, "kmi.utilities.MSWriter", "ms.cfg", "data.txt");

		MiniSeedChannelHolder holder = MSeedFiles.read(new File(dir, "C:\\qrpttemp\\_ST01__ccvn00__.HNZ.m"));
		assertEquals("Steim2", holder.getEncodingFormat());
		assertEquals("ST01", holder.getStationID());
		assertEquals("KM", holder.getNetworkCode());
		assertEquals("00", holder.getLocationID());
		assertEquals(200, holder.getSamplerate());
		assertEquals(1640991610125L, holder.getStartTimeMsec());
		// a blank line ends the samples
		assertEquals(900, holder.getScanCount());
		for (int i = 0; i < 900; i++)
			assertEquals(samples[i], holder.getMData(i));
		holder.cleanupBeforeExit();
	}
}
