package standins.instruments;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import kmi.smarts.lib.QSCDPacket;

/**
 * Stand-in for a recorder's QSCD output that QSCDHost receives: once a second it sends a 120-byte
 * QSCD packet (layout in kmi.smarts.lib.QSCDPacket) by UDP to 127.0.0.1:9908, stamped with the
 * second, holding the NS minimum, maximum and mean of a sine of the given amplitude sampled at
 * 100 Hz over that second, and the CRC-32 that QSCDPacket computes.
 * Start: java -cp "stubs/standins/target/*:002_kmi/target/*:002_kmi/target/lib/*" standins.instruments.QscdSenderStandin [STATION [AMPLITUDE [PORT]]]
 */
public class QscdSenderStandin {
	final String station;
	final double amplitude;

	public QscdSenderStandin(String station, double amplitude) {
		this.station = station;
		this.amplitude = amplitude;
	}

	/** The packet of the second (s since 1970). */
	public byte[] packet(int second) {
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0;
		for (int i = 0; i < 100; i++) {
			double v = amplitude * Math.sin(2 * Math.PI * (second + i / 100.0) / 7.3);
			min = Math.min(min, v);
			max = Math.max(max, v);
			sum += v;
		}
		ByteBuffer b = ByteBuffer.allocate(QSCDPacket.getPktSize());
		byte[] name = station.getBytes();
		b.put(name, 0, Math.min(8, name.length));
		b.position(8);
		b.putInt(second).putFloat((float)min).putFloat((float)max).putFloat((float)(sum / 100));
		b.putInt(116, new QSCDPacket(b.array()).calcCRC());
		return b.array();
	}

	public static void main(String[] args) throws Exception {
		QscdSenderStandin sender = new QscdSenderStandin(args.length > 0 ? args[0] : "KMI01", args.length > 1 ? Double.parseDouble(args[1]) : 0.05);
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 9908;
		DatagramSocket s = new DatagramSocket();
		InetAddress host = InetAddress.getByName("127.0.0.1");
		System.out.println("QSCD sender stand-in to 127.0.0.1:" + port);
		for (;;) {
			long now = System.currentTimeMillis();
			Thread.sleep(1000 - now % 1000);
			byte[] p = sender.packet((int)(now / 1000));
			s.send(new DatagramPacket(p, p.length, host, port));
		}
	}
}
