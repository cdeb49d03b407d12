package kmi.utilities;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standins.instruments.GpsStandin;

/**
 * GPSAntTester's antenna test against the GPS stand-in on a socat pty and the RF switch stand-in:
 * the reference antenna and three test antennas, one good, one weak, one seeing too few
 * satellites. The program runs in a child JVM (its thread ends with System.exit), driven by main
 * below as a user clicks.
 */
public class GPSAntTesterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testAntennas() throws Exception {
		String out = run(true, "Done");
		assertTrue(out, out.contains("Reference: green\nTest Port 1: green\nTest Port 2: red\nTest Port 3: red\nDone"));
		assertTrue(out, out.contains("Port: 2 AvgSNR: 20.0"));
	}

	/** Without the RF switch program the tester stops with an error instead of reading the reference antenna for each test port. */
	@Test
	public void aMissingSwitchProgramStopsTheTester() throws Exception {
		String out = run(false, "Antenna switch failed");
		assertTrue(out, out.contains("Antenna switch failed: java.io.IOException") && !out.contains("Test Port 1: green"));
	}

	/** The tester in its child JVM (with or without the switch program in VNXPath) until it prints text or ends; what it printed. */
	String run(boolean switchProgram, String text) throws Exception {
		File dir = tmp.getRoot();
		Process socat = InstrumentRuns.ptyPair(dir, "gps", "rcv");
		File vnx = tmp.newFolder("vnx");
		if (switchProgram) {
			Files.copy(new File("../bin/VNX_SWtest.exe").toPath(), new File(vnx, "VNX_SWtest.exe").toPath());
			new File(vnx, "VNX_SWtest.exe").setExecutable(true);
		}
		final File switchFile = new File(vnx, "rfswitch.port");
		final FileOutputStream receiver = new FileOutputStream(InstrumentRuns.ptyName(dir, "rcv"));
		final GpsStandin gps = new GpsStandin(new String[] { "12:30", "12:29", "12:20", "5:30" });
		Thread t = new Thread() {
			public void run() {
				try {
					gps.serve(switchFile, receiver);
				} catch (Exception e) {
				}
			}
		};
		t.start();
		FileWriter fw = new FileWriter(new File(dir, "GPSAntTester.cfg"));
		fw.write("Port=" + InstrumentRuns.ptyName(dir, "gps") + "\nVNXPath=" + vnx + "\nWaitDelay=2\n");
		fw.close();
		try {
			return new InstrumentRuns(dir, GPSAntTesterTest.class, dir.getPath()).until(text, 40000);
		} finally {
			t.interrupt();
			socat.destroy();
		}
	}

	static boolean waitFor(AbstractButton b, String text, Color c) throws Exception {
		for (int i = 0; i < 400; i++) {
			if ((text == null || text.equals(b.getText())) && (c == null || c.equals(b.getBackground())))
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** In the child JVM: the tester with its settings in the home folder args[0]. */
	public static void main(String[] args) throws Exception {
		System.setProperty("user.home", args[0]);
		System.setProperty("STACKTRACEERRORS", "1"); // GUI.error prints its message
		GPSAntTester tester = new GPSAntTester(new String[0]);
		Window w = SwingUtilities.getWindowAncestor(tester.statusBar);
		waitFor(FSS_RelaysTest.button(w, "Reference"), null, Color.green);
		AbstractButton go = FSS_RelaysTest.button(w, "GO");
		FSS_RelaysTest.click(go);
		waitFor(go, "Complete", null);
		for (String port : new String[] { "Reference", "Test Port 1", "Test Port 2", "Test Port 3" }) {
			Color c = FSS_RelaysTest.button(w, port).getBackground();
			System.out.println(port + ": " + (c.equals(Color.green) ? "green" : c.equals(Color.red) ? "red" : c));
		}
		System.out.println("Done");
		System.exit(0);
	}
}
