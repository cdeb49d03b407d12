package kmi.utilities;

import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standins.instruments.QscdSenderStandin;

/**
 * QSCDHost on UDP 9908 receiving packets of the QSCD sender stand-in: a good one is printed with
 * its latency, a damaged one fails the CRC check and restarts the statistics.
 */
public class QSCDHostTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void packetsReceivedAndChecked() throws Exception {
		InstrumentRuns host = new InstrumentRuns(tmp.getRoot(), QSCDHost.class);
		host.waitFor("Waiting for a packet", 5000);
		QscdSenderStandin sender = new QscdSenderStandin("KMI01", 0.05);
		DatagramSocket s = new DatagramSocket();
		InetAddress local = InetAddress.getByName("127.0.0.1");
		int now = (int)(System.currentTimeMillis() / 1000);
		byte[] good = sender.packet(now - 2);
		byte[] bad = sender.packet(now - 1);
		bad[20] ^= 1;
		s.send(new DatagramPacket(good, good.length, local, 9908));
		Thread.sleep(200);
		s.send(new DatagramPacket(bad, bad.length, local, 9908));
		String out = host.until("CRC is bad", 5000);
		s.close();
		assertTrue(out, out.contains("Station: KMI01, Time: "));
		assertTrue(out, out.matches("(?s).*\nLatency: 2\\d\\d\\dms\nLatencies Min: .*\n\\* CRC is bad: [0-9A-Fa-f]{8} vs [0-9A-Fa-f]{8}.*"));
	}
}
