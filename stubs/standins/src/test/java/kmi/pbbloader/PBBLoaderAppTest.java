package kmi.pbbloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.utilities.InstrumentRuns;
import standins.instruments.BslStandin;

/**
 * PBBLoaderApp's upload against the bootloader stand-in on a socat pty: the window as the start
 * builds it, its settings from "PBB preferences.cfg" in the home folder.
 */
public class PBBLoaderAppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Process socat;
	private String home;
	private BslStandin board = new BslStandin();
	private PBBLoaderFrame loader;

	@Before
	public void setUp() throws Exception {
		File dir = tmp.getRoot();
		socat = InstrumentRuns.ptyPair(dir, "pbb", "bsl");
		final File bsl = new File(dir, "bsl");
		new Thread() {
			public void run() {
				try {
					board.serve(new FileInputStream(bsl), new FileOutputStream(bsl));
				} catch (Exception e) {
				}
			}
		}.start();
		FileWriter fw = new FileWriter(new File(dir, "host.txt"));
		// TI-TXT: the first address, 8 bytes of header (not written), the hardware ID, a jump
		fw.write("@19C00\n00 00 00 00 00 00 00 00 A5 50 01 02 03 04 05 06\n");
		for (int i = 0; i < 20; i++)
			fw.write("10 11 12 13 14 15 16 17 18 19 1A 1B 1C 1D 1E 1F\n");
		fw.write("@19D80\n21 22 23\nq\n");
		fw.close();
		fw = new FileWriter(new File(dir, "PBB preferences.cfg"));
		fw.write("CurrentSerialPort=" + new File(dir, "pbb") + "\nHostFilePath=" + new File(dir, "host.txt")
				+ "\nSensorFilePath=" + new File(dir, "host.txt") + "\n");
		fw.close();
		home = System.getProperty("user.home");
		System.setProperty("user.home", dir.getPath());
		loader = new PBBLoaderFrame();
		loader.PBBLoaderFrame();
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", home);
		loader.frame.dispose();
		socat.destroy();
	}

	@Test
	public void uploadHostFirmware() throws Exception {
		assertTrue(loader.uploadReadyCheck());
		assertTrue(loader.upload(loader.HOST));
		assertEquals(157 + 4, board.packets);
		byte[] image = Arrays.copyOfRange(board.memory, 0x19C00 + 8, 0x19C00 + 8 + 8);
		assertArrayEquals(new byte[] { (byte)0xA5, 0x50, 1, 2, 3, 4, 5, 6 }, image);
		assertEquals(0x23, board.memory[0x19D82]);
		assertEquals((byte)0xff, board.memory[0x19D7F]);
		assertTrue(board.imageOk(0x19C00));
	}

	@Test
	public void wrongHardwareIdStopsBeforeWriting() throws Exception {
		InstrumentRuns.closeDialogs();
		assertFalse(loader.upload(loader.SENSOR));
		assertEquals(loader.statusarea.getText(), 157, board.packets);
		assertFalse(board.imageOk(0x2DC00));
	}
}
