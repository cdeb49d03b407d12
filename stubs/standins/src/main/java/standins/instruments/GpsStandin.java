package standins.instruments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stand-in for the GPS receiver behind the RF switch that GPSAntTester reads (on one end of a
 * socat pty pair, 9600 8N1). Each RF port has an antenna that sees a number of satellites at a
 * signal-to-noise ratio (dB); twice a second it sends the $GPGSV sentences (four satellites a
 * sentence, NMEA checksum) of the antenna on the port that the RF switch stand-in
 * (stubs/bin/VNX_SWtest.exe) last wrote to its file (port 1 before); none on a port without
 * antenna.
 * Start: java -cp "stubs/standins/target/*:002_kmi/target/*:002_kmi/target/lib/*" standins.instruments.GpsStandin PTYPATH SWITCHFILE SATS:SNR...
 * e.g. /tmp/ttyG1 /tmp/rf/rfswitch.port 12:30 12:30 12:20 5:30 (reference, then test ports 1-3)
 */
public class GpsStandin {
	final int[] sats;
	final int[] snrs;

	/** antennas: "satellites:snr", one an RF port from port 1 on. */
	public GpsStandin(String[] antennas) {
		sats = new int[antennas.length];
		snrs = new int[antennas.length];
		for (int i = 0; i < antennas.length; i++) {
			String[] a = antennas[i].split(":");
			sats[i] = Integer.parseInt(a[0]);
			snrs[i] = Integer.parseInt(a[1]);
		}
	}

	/** The GSV sentences of the antenna on RF port (from 1). */
	public String sentences(int port) {
		int n = sats[port - 1], msgs = (n + 3) / 4;
		StringBuilder sb = new StringBuilder();
		for (int m = 0; m < msgs; m++) {
			StringBuilder s = new StringBuilder(String.format("GPGSV,%d,%d,%02d", msgs, m + 1, n));
			for (int k = 4 * m; k < Math.min(n, 4 * m + 4); k++)
				s.append(String.format(",%02d,%02d,%03d,%02d", k + 1, 10 + 5 * k % 80, 30 * k % 360, snrs[port - 1]));
			int sum = 0;
			for (int i = 0; i < s.length(); i++)
				sum ^= s.charAt(i);
			sb.append('$').append(s).append(String.format("*%02X\r\n", sum));
		}
		return sb.toString();
	}

	public void serve(File switchFile, OutputStream out) throws IOException, InterruptedException {
		for (;;) {
			int port = 1;
			try {
				port = Integer.parseInt(new String(Files.readAllBytes(switchFile.toPath())).trim());
			} catch (Exception e) {
			}
			if (port >= 1 && port <= sats.length)
				out.write(sentences(port).getBytes());
			out.flush();
			Thread.sleep(500);
		}
	}

	public static void main(String[] args) throws Exception {
		System.out.println("GPS stand-in on " + args[0]);
		String[] antennas = new String[args.length - 2];
		System.arraycopy(args, 2, antennas, 0, antennas.length);
		new GpsStandin(antennas).serve(new File(args[1]), new FileOutputStream(args[0]));
	}
}
