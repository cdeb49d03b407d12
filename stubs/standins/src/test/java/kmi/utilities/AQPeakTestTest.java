package kmi.utilities;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standins.instruments.PeakMeterStandin;

/**
 * AQPeakTest's loop against the peak meter stand-in on 127.0.0.1:9801 (the address given as its
 * argument): the wake-up characters and "AQ PEA 1" get channel 1's peak back, which it prints.
 */
public class AQPeakTestTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void peakLoop() throws Exception {
		final PeakMeterStandin meter = new PeakMeterStandin(new double[] { 0.0125, 0.0031 });
		final ServerSocket server = new ServerSocket(9801, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					meter.serve(s.getInputStream(), s.getOutputStream());
				} catch (Exception e) {
				}
			}
		};
		t.start();
		try {
			String out = new InstrumentRuns(tmp.getRoot(), AQPeakTest.class, "127.0.0.1").until("Loop: 2,", 10000);
			assertTrue(out, out.startsWith("Loop: 1, conn: 1\nPEA 1=0.0125\r\nLoop: 2, conn: 1"));
			assertTrue(meter.queries == 1);
		} finally {
			server.close();
		}
	}
}
