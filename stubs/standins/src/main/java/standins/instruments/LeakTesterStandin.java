package standins.instruments;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the leak-test instrument that LeakTester drives over TCP (port 23, one client at a
 * time). Commands end with ']': S&lt;code&gt; &lt;value&gt; sets a parameter, R&lt;code&gt; answers its
 * value and CR LF, SRP runs the test of the set program and answers one fixed-column record:
 * date (9), time (9), program number (3), program name (15), test type (7), result (13), leak
 * (9), CR LF. The leak it measures is given at the start; the result is "Pass" when it is at most
 * the limit set with SML (no limit: pass), else "Fail".
 * Start (as root for port 23): java -cp "stubs/standins/target/*:002_kmi/target/*:002_kmi/target/lib/*" standins.instruments.LeakTesterStandin [LEAK [PORT]]
 */
public class LeakTesterStandin {
	public final Map<String, String> params = new HashMap<String, String>();
	public double leak;
	public int tests = 0;

	public LeakTesterStandin(double leak) {
		this.leak = leak;
	}

	String answer(String cmd) {
		cmd = cmd.trim();
		if (cmd.equals("SRP")) {
			tests++;
			double limit = params.containsKey("ML") ? Double.parseDouble(params.get("ML")) : Double.MAX_VALUE;
			String pn = params.containsKey("PN") ? params.get("PN") : "1";
			Date now = new Date();
			return String.format("%-9s%-9s%-3s%-15s%-7s%-13s%-9s\r\n", new SimpleDateFormat("MM/dd/yy").format(now),
					new SimpleDateFormat("HH:mm:ss").format(now), pn, "Program " + pn, "Press", leak <= limit ? "Pass" : "Fail",
					String.format("%.4f", leak));
		}
		int i = cmd.indexOf(' ') > 0 ? cmd.indexOf(' ') : cmd.length();
		String code = cmd.substring(1, i);
		if (cmd.startsWith("S")) {
			params.put(code, cmd.substring(i).trim());
			return "";
		}
		if (cmd.startsWith("R"))
			return (params.containsKey(code) ? params.get(code) : "0") + "\r\n";
		return "";
	}

	public void serve(InputStream in, OutputStream out) throws IOException {
		StringBuilder cmd = new StringBuilder();
		for (int c; (c = in.read()) >= 0; ) {
			if (c != ']') {
				cmd.append((char)c);
				continue;
			}
			String reply;
			synchronized (this) {
				reply = answer(cmd.toString());
			}
			cmd.setLength(0);
			out.write(reply.getBytes());
			out.flush();
		}
	}

	public static void main(String[] args) throws IOException {
		LeakTesterStandin tester = new LeakTesterStandin(args.length > 0 ? Double.parseDouble(args[0]) : 0.002);
		ServerSocket server = new ServerSocket(args.length > 1 ? Integer.parseInt(args[1]) : 23, 1, InetAddress.getByName("127.0.0.1"));
		System.out.println("Leak tester stand-in on 127.0.0.1:" + server.getLocalPort());
		for (;;) {
			Socket s = server.accept();
			try {
				tester.serve(s.getInputStream(), s.getOutputStream());
			} catch (IOException e) {
			}
			s.close();
		}
	}
}
