package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.FileUtil;
import standins.instruments.LeakTesterStandin;

/**
 * LeakTester's test run against the leak tester stand-in: the product's settings are read back
 * and set where they differ, the SRP record is parsed into a row of the log.
 */
public class LeakTesterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runLeakTest() throws Exception {
		final LeakTesterStandin instrument = new LeakTesterStandin(0.0021);
		File log = new File(tmp.getRoot(), "log.csv");
		String home = System.getProperty("user.home");
		try {
			LeakTester.LeakTesterFrame ltf = start(instrument,
					";Leak tests of the bench\n.Basalt\n;Pressure test of the case\nSTP 15.0\nSML 0.005\nSPN 7\nSRP\n\n.Granite\nSRP\n\n");
			assertEquals("Basalt", ltf.productDropDown.getSelectedItem());
			ltf.serialField.setText("B1234");
			FSS_RelaysTest.click(ltf.runButton);
			long end = System.currentTimeMillis() + 20000;
			while (!log.exists() || Files.readAllLines(log.toPath()).size() < 2 && System.currentTimeMillis() < end)
				Thread.sleep(200);
			List<String> rows = Files.readAllLines(log.toPath());
			assertTrue(rows.get(0).startsWith("Unit Type, Serial No."));
			assertTrue(rows.get(1), rows.get(1).matches("Basalt,B1234,\\d\\d/\\d\\d/\\d\\d,\\d\\d:\\d\\d:\\d\\d,Press,Pass,0.0021,Bench 1,7,Program 7,JT,"));
			assertEquals("15.0", instrument.params.get("TP"));
			assertEquals("0.005", instrument.params.get("ML"));
			assertEquals(1, instrument.tests);

			// a leak over the limit fails; the settings read back equal are not sent again
			instrument.leak = 0.0093;
			instrument.params.put("TP", "15");
			end = System.currentTimeMillis() + 10000;
			while (!ltf.runButton.isEnabled() && System.currentTimeMillis() < end)
				Thread.sleep(100);
			ltf.serialField.setText("B1235");
			FSS_RelaysTest.click(ltf.runButton);
			end = System.currentTimeMillis() + 20000;
			while (Files.readAllLines(log.toPath()).size() < 3 && System.currentTimeMillis() < end)
				Thread.sleep(200);
			rows = Files.readAllLines(log.toPath());
			assertTrue(rows.get(2), rows.get(2).matches("Basalt,B1235,.*,Press,Fail,0.0093,Bench 1,7,Program 7,JT,"));
			assertEquals("15", instrument.params.get("TP"));
			assertEquals(2, instrument.tests);
		} finally {
			System.setProperty("user.home", home);
		}
	}

	/** SBL is read back with RBL: a lower limit of 0 is set over the 1.5 an earlier product left, though RMD answers 0. */
	@Test
	public void lowerLimitReadBackItself() throws Exception {
		final LeakTesterStandin instrument = new LeakTesterStandin(0.0021);
		instrument.params.put("BL", "1.5");
		File log = new File(tmp.getRoot(), "log.csv");
		String home = System.getProperty("user.home");
		try {
			LeakTester.LeakTesterFrame ltf = start(instrument, ";Leak tests of the bench\n.Basalt\nSBL 0\nSRP\n\n");
			ltf.serialField.setText("B1236");
			FSS_RelaysTest.click(ltf.runButton);
			long end = System.currentTimeMillis() + 20000;
			while (!log.exists() || Files.readAllLines(log.toPath()).size() < 2 && System.currentTimeMillis() < end)
				Thread.sleep(200);
			assertEquals(1, instrument.tests);
			assertEquals("0", instrument.params.get("BL"));
		} finally {
			System.setProperty("user.home", home);
		}
	}

	/**
	 * The instrument served on a free port of this machine (for its port 23), the test file
	 * released with its CRC stamp, as the program checks it, the settings, and the program's
	 * window started on them with user.home in the test's folder.
	 */
	LeakTester.LeakTesterFrame start(final LeakTesterStandin instrument, String testFile) throws Exception {
		File dir = tmp.getRoot();
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					instrument.serve(s.getInputStream(), s.getOutputStream());
				} catch (Exception e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		File tests = new File(dir, "tests.cfg");
		FileWriter fw = new FileWriter(tests);
		fw.write(testFile);
		fw.close();
		assertNull(FileUtil.crcSet(tests.getPath(), "2026-12-17", "1.0"));
		fw = new FileWriter(new File(dir, "Leak Tester Settings.cfg"));
		fw.write("StationName=Bench 1\nConnectionIP=127.0.0.1\nUserInitials=JT\nLANTestFile=" + tests + "\nLogFilePath=" + new File(dir, "log.csv") + "\n");
		fw.close();
		System.setProperty("user.home", dir.getPath());
		InstrumentRuns.closeDialogs();
		LeakTester.LeakTesterFrame ltf = new LeakTester.LeakTesterFrame(null);
		ltf.PORT = server.getLocalPort();
		ltf.LeakTesterFrame(new String[0]);
		return ltf;
	}
}
