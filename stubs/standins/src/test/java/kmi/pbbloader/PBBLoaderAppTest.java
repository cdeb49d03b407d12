package kmi.pbbloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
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

import kmi.tools.ConfigFile;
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
		final File bsl = InstrumentRuns.ptyName(dir, "bsl");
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
		fw.write("CurrentSerialPort=" + InstrumentRuns.ptyName(dir, "pbb") + "\nHostFilePath=" + new File(dir, "host.txt")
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
	public void uploadButtonLoadsHostAndSensor() throws Exception {
		File dir = tmp.getRoot();
		FileWriter fw = new FileWriter(new File(dir, "sensor.txt"));
		fw.write("@2DC00\n00 00 00 00 00 00 00 00 C3 A4 07 08 09 0A 0B 0C\n31 32 33\nq\n");
		fw.close();
		fw = new FileWriter(new File(dir, "PBB preferences.cfg"), true);
		fw.write("SensorFilePath=" + new File(dir, "sensor.txt") + "\n");
		fw.close();
		InstrumentRuns.closeDialogs();
		// the host pass, then the sensor pass after its own STARTBSL, then the reset
		loader.actionPerformed(new ActionEvent(loader.uploadButton, ActionEvent.ACTION_PERFORMED, "Upload"));
		long end = System.currentTimeMillis() + 90000;
		while (!loader.statusarea.getText().matches("(?s).*(Upload Complete|Failed).*") && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertTrue(loader.statusarea.getText(), loader.statusarea.getText().contains("Upload Complete"));
		assertTrue(board.imageOk(0x19C00));
		assertTrue(board.imageOk(0x2DC00));
		assertEquals("OK", board.booted);
	}

	@Test
	public void wrongHardwareIdStopsBeforeWriting() throws Exception {
		InstrumentRuns.closeDialogs();
		assertFalse(loader.upload(loader.SENSOR));
		assertEquals(loader.statusarea.getText(), 157, board.packets);
		assertFalse(board.imageOk(0x2DC00));
	}

	@Test
	public void selectPortAmongThoseThatOpen() throws Exception {
		File dir = tmp.getRoot();
		String prefix = InstrumentRuns.ptyName(dir, "p") + "x";
		Process port2 = InstrumentRuns.socat(dir, "pty,raw,echo=0,link=" + prefix + "2", "pty,raw,echo=0,link=" + prefix + "q");
		for (int i = 0; i < 100 && !new File(prefix + "2").exists(); i++)
			Thread.sleep(50);
		FileWriter fw = new FileWriter(new File(dir, "PBB preferences.cfg"), true);
		fw.write("SerialPortPrefix=" + prefix + "\nSerialPortMinimum=1\nSerialPortMaximum=3\n");
		fw.close();
		// the list holds only port 2 (1 and 3 don't open); OK takes it
		InstrumentRuns.closeDialogs();
		loader.actionPerformed(new ActionEvent(loader.combutton, ActionEvent.ACTION_PERFORMED, "Select"));
		port2.destroy();
		assertEquals(prefix + "2", loader.CurrentCOM);
		ConfigFile cfg = new ConfigFile(new File(dir, "PBB preferences.cfg").getPath());
		cfg.read();
		assertEquals(prefix + "2", cfg.getValue("CurrentSerialPort"));
	}
}
