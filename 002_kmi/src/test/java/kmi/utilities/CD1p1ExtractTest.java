package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

import kmi.seismic.MiniSeedChannelHolder;

/**
 * CD1p1Extract, given one .11bin file of CD-1.1 frames, writes the channel data as hourly Steim2
 * MiniSEED under MPATH/Data/Dyymmdd/ (~/cd1p1extract.ini); with -check it only reports.
 */
public class CD1p1ExtractTest {
	/** One telemetry frame: one uncompressed channel block of 20 samples (one second at 20 sps). */
	static void frame(DataOutputStream out, String time, int first) throws Exception {
		frame(out, time, first, "BHZ", 20);
	}

	/** The same with n samples a second of channel cha. */
	static void frame(DataOutputStream out, String time, int first, String cha, int n) throws Exception {
		out.writeInt(5);
		for (int i = 0; i < 8; i++)
			out.writeInt(0);
		out.writeInt(1);          // channel blocks
		for (int i = 0; i < 7; i++)
			out.writeInt(0);
		for (int i = 0; i < 3; i++)
			out.writeInt(0);      // channel string, 10 bytes a block
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(1 << 24);    // authenticated, not compressed
		out.writeBytes("STA01" + cha + "00");
		out.write(new byte[10]);
		out.writeBytes(time);     // yyyyddd hh:mm:ss.sss
		out.writeInt(1000);       // sector length
		out.writeInt(n);          // samples
		out.writeInt(8);          // data bytes: the status words
		out.write(new byte[8]);
		out.writeInt(4 * n);
		for (int i = 0; i < n; i++)
			out.writeInt(first + i * i - 100);
		out.writeInt(0);          // checksum
		out.writeInt(0);          // record flag
		out.writeInt(0);          // post-CNI bytes
		out.writeInt(0);          // record flag
		out.writeInt(0);          // user space bytes
		out.writeLong(0);         // frame checksum
	}

	static File input(File dir) throws Exception {
		File bin = new File(dir, "a.11bin");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(bin));
		frame(out, "2021063 05:06:07.000", 0);
		frame(out, "2021063 05:06:08.000", 1000);
		frame(out, "2021063 05:06:09.000", 2000);
		out.close();
		File unit = new File(dir, "unit");
		unit.mkdir();
		Files.write(new File(dir, "cd1p1extract.ini").toPath(), ("MPATH=" + unit.getPath() + File.separator + "\n").getBytes());
		return bin;
	}

	@Test
	public void framesToHourlyMiniSeed() throws Exception {
		File dir = EvtFiles.tempDir();
		File bin = input(dir);

		String out = MSeedFiles.run(dir, null, "kmi.utilities.CD1p1Extract", bin.getPath());

		assertTrue(out, out.contains("No gaps."));
		// C + base-36 month, day, hour + 00 + location . channel
		MiniSeedChannelHolder holder = MSeedFiles.read(new File(dir, "unit/Data/D210304/C34500" + "00.BHZ"));
		assertEquals("BHZ", holder.getChannelID());
		assertEquals(20, holder.getSamplerate());
		assertEquals(1614834367000L, holder.getStartTimeMsec());
		assertEquals(60, holder.getScanCount());
		for (int i = 0; i < 60; i++)
			assertEquals((i / 20) * 1000 + (i % 20) * (i % 20) - 100, holder.getMData(i));
		holder.cleanupBeforeExit();
	}

	@Test
	public void checkOnlyWritesNothing() throws Exception {
		File dir = EvtFiles.tempDir();
		File bin = input(dir);

		String out = MSeedFiles.run(dir, null, "kmi.utilities.CD1p1Extract", "-check", bin.getPath());

		assertTrue(out, out.contains("No gaps."));
		assertFalse(new File(dir, "unit/Data").exists());
	}

	/**
	 * Without a file it asks for the .11bin files and the unit folder (kept as MPATH); -no1k leaves
	 * out the channels of 1000 sps or more.
	 */
	@Test
	public void chosenFilesWithout1kChannels() throws Exception {
		File dir = EvtFiles.tempDir();
		File bin = new File(dir, "b.11bin");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(bin));
		frame(out, "2021063 05:06:07.000", 0);
		frame(out, "2021063 05:06:07.000", 0, "HHZ", 1000);
		out.close();
		File unit = new File(dir, "QT1_1");
		unit.mkdir();

		String out2 = MSeedFiles.run(dir, "No gaps.", "kmi.utilities.DialogDriver", bin.getPath(), unit.getPath(), "--",
				"kmi.utilities.CD1p1Extract", "-no1k");

		String ini = new String(Files.readAllBytes(new File(dir, "cd1p1extract.ini").toPath()));
		assertTrue(ini, ini.contains("MPATH=" + unit.getPath() + File.separator + "\n"));
		String[] written = new File(unit, "Data/D210304").list();
		assertTrue(out2, written != null && java.util.Arrays.asList(written).contains("C3450000.BHZ"));
		for (String name : written)
			assertFalse(name, name.endsWith(".HHZ"));
		MiniSeedChannelHolder holder = MSeedFiles.read(new File(unit, "Data/D210304/C3450000.BHZ"));
		assertEquals(20, holder.getScanCount());
		holder.cleanupBeforeExit();
	}

	/** Without MPATH in ~/cd1p1extract.ini the unit folder is the home folder. */
	@Test
	public void withoutMpathTheHomeFolderIsTheUnit() throws Exception {
		File dir = EvtFiles.tempDir();
		File bin = input(dir);
		new File(dir, "cd1p1extract.ini").delete();

		String out = MSeedFiles.run(dir, null, "kmi.utilities.CD1p1Extract", bin.getPath());

		MiniSeedChannelHolder holder = MSeedFiles.read(new File(dir, "Data/D210304/C3450000.BHZ"));
		assertEquals(out, 60, holder.getScanCount());
		holder.cleanupBeforeExit();
	}
}
