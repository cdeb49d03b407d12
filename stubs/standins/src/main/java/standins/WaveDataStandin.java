package standins;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * STAND-IN for the recorder's waveform data server, which can't be had here. It listens on
 * 127.0.0.1:9999, where the web front end's WaveFormWebSocket reads live samples: it sends one
 * banner line, takes the commands clearbuf, setdigchan CHANNELS, setjswfv and resume (each may be
 * followed by an empty line), and after resume streams one line per selected channel every 100 ms,
 * "CHANNEL TIME-MS VALUE", the value a 1 Hz sine of amplitude 1000 counts, until the reader goes.
 * Start: java -cp "stubs/standins/target/*" standins.WaveDataStandin
 */
public class WaveDataStandin implements Runnable {
	public static final int PORT = 9999;
	final ServerSocket server;

	public WaveDataStandin() throws IOException {
		server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				new Thread(new Runnable() {
					public void run() { serve(s); }
				}).start();
			} catch (IOException e) { }
		}
	}

	public void close() throws IOException { server.close(); }

	void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			out.println("waveform data server ready");
			String[] channels = new String[0];
			for (String line = in.readLine(); line != null && !line.equals("resume"); line = in.readLine())
				if (line.startsWith("setdigchan ")) channels = line.substring(11).trim().split(",");
			while (!out.checkError()) {
				long now = System.currentTimeMillis();
				for (String ch : channels)
					out.println(ch + " " + now + " " + Math.round(1000 * Math.sin(2 * Math.PI * (now % 1000) / 1000.0)));
				Thread.sleep(100);
			}
			s.close();
		} catch (Exception e) { }
	}

	public static void main(String[] args) throws IOException {
		new WaveDataStandin().run();
	}
}
