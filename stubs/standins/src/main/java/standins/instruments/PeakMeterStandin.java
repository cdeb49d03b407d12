package standins.instruments;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the digitizer's console on TCP port 9801 that AQPeakTest stresses. It holds the
 * peak value of each channel, given at the start; backslashes (the wake-up characters) are
 * dropped, a command ends with CR: "AQ PEA n" answers "PEA n=value" for channel n, anything
 * else "ERR". One client at a time.
 * Start: java -cp "stubs/standins/target/*:002_kmi/target/*:002_kmi/target/lib/*" standins.instruments.PeakMeterStandin [PORT [PEAK1 PEAK2 ...]]
 */
public class PeakMeterStandin {
	public final double[] peaks;
	public int queries = 0;

	public PeakMeterStandin(double[] peaks) {
		this.peaks = peaks;
	}

	String answer(String cmd) {
		String[] w = cmd.trim().split("\\s+");
		if (w.length == 3 && w[0].equals("AQ") && w[1].equals("PEA") && w[2].matches("\\d+")
				&& Integer.parseInt(w[2]) >= 1 && Integer.parseInt(w[2]) <= peaks.length) {
			queries++;
			return "PEA " + w[2] + "=" + peaks[Integer.parseInt(w[2]) - 1] + "\r\n";
		}
		return cmd.trim().length() == 0 ? "" : "ERR\r\n";
	}

	public void serve(InputStream in, OutputStream out) throws IOException {
		StringBuilder cmd = new StringBuilder();
		for (int c; (c = in.read()) >= 0; ) {
			if (c == '\\')
				continue;
			if (c != '\r') {
				cmd.append((char)c);
				continue;
			}
			out.write(answer(cmd.toString()).getBytes());
			out.flush();
			cmd.setLength(0);
		}
	}

	public static void main(String[] args) throws IOException {
		double[] peaks = { 0.0125, 0.0031, 0.0007 };
		if (args.length > 1) {
			peaks = new double[args.length - 1];
			for (int i = 1; i < args.length; i++)
				peaks[i - 1] = Double.parseDouble(args[i]);
		}
		PeakMeterStandin meter = new PeakMeterStandin(peaks);
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 9801, 1, InetAddress.getByName("127.0.0.1"));
		System.out.println("Peak meter stand-in on 127.0.0.1:" + server.getLocalPort());
		for (;;) {
			Socket s = server.accept();
			try {
				meter.serve(s.getInputStream(), s.getOutputStream());
			} catch (IOException e) {
			}
			s.close();
		}
	}
}
