package standins.instruments;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import kmi.tools.ModBusCRC16;

/**
 * Stand-in for a Modbus device on 127.0.0.1: the temperature chamber that IPSetTemp and
 * IPReadTemp reach through modpoll (Modbus TCP, default port 502), or with --rtu a serial
 * device server that passes Modbus RTU frames (with their CRC) over TCP, as ModbusTestApp talks.
 * It holds 65536 holding registers: function 3 reads them, 6 and 16 write them; others get
 * exception 1. Register 100 (the chamber's temperature) follows what is written to register 300
 * (the setpoint) while register 2000 (on/off) is 1.
 * Start: java -cp "stubs/standins/target/*:002_kmi/target/*:002_kmi/target/lib/*" standins.instruments.ModbusStandin [--rtu] [PORT]
 */
public class ModbusStandin {
	public final int[] registers = new int[65536];

	/** The reply PDU to a request PDU (function code first). */
	synchronized byte[] answer(byte[] pdu) {
		int fn = pdu[0] & 0xff;
		int ref = pdu.length >= 3 ? word(pdu, 1) : -1;
		if (fn == 3 && pdu.length >= 5 && word(pdu, 3) >= 1 && word(pdu, 3) <= 125 && ref + word(pdu, 3) <= 65536) {
			int n = word(pdu, 3);
			byte[] r = new byte[2 + 2 * n];
			r[0] = 3;
			r[1] = (byte)(2 * n);
			for (int i = 0; i < n; i++) {
				r[2 + 2 * i] = (byte)(registers[ref + i] >> 8);
				r[3 + 2 * i] = (byte)registers[ref + i];
			}
			return r;
		}
		if (fn == 6 && pdu.length >= 5) {
			write(ref, word(pdu, 3));
			return Arrays.copyOf(pdu, 5);
		}
		if (fn == 16 && pdu.length >= 6 && pdu.length >= 6 + 2 * word(pdu, 3) && ref + word(pdu, 3) <= 65536) {
			for (int i = 0; i < word(pdu, 3); i++)
				write(ref + i, word(pdu, 6 + 2 * i));
			return Arrays.copyOf(pdu, 5);
		}
		return new byte[] { (byte)(fn | 0x80), 1 };
	}

	private void write(int ref, int value) {
		registers[ref] = value;
		if (registers[2000] == 1)
			registers[100] = registers[300];
	}

	static int word(byte[] b, int i) {
		return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
	}

	/** Modbus TCP: a 7-byte MBAP header (transaction, protocol 0, length, unit), then the PDU. */
	public void serveTcp(InputStream in, OutputStream out) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] head = new byte[7];
		for (;;) {
			din.readFully(head);
			byte[] pdu = new byte[word(head, 4) - 1];
			din.readFully(pdu);
			byte[] r = answer(pdu);
			byte[] frame = Arrays.copyOf(head, 7 + r.length);
			frame[4] = (byte)((r.length + 1) >> 8);
			frame[5] = (byte)(r.length + 1);
			System.arraycopy(r, 0, frame, 7, r.length);
			out.write(frame);
			out.flush();
		}
	}

	/**
	 * Modbus RTU: a frame is the bytes that arrive without a pause of 100 ms; one whose CRC is
	 * wrong gets no answer, as on a serial line.
	 */
	public void serveRtu(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		byte[] buf = new byte[260];
		for (;;) {
			s.setSoTimeout(0);
			int n = 0, b = in.read();
			s.setSoTimeout(100);
			while (b >= 0 && n < buf.length) {
				buf[n++] = (byte)b;
				try {
					b = in.read();
				} catch (java.net.SocketTimeoutException e) {
					break;
				}
			}
			if (n < 4 || crc(buf, n - 2) != ((buf[n - 2] & 0xff) | (buf[n - 1] & 0xff) << 8)) {
				if (b < 0)
					return;
				continue;
			}
			byte[] r = answer(Arrays.copyOfRange(buf, 1, n - 2));
			byte[] frame = new byte[r.length + 3];
			frame[0] = buf[0];
			System.arraycopy(r, 0, frame, 1, r.length);
			int c = crc(frame, r.length + 1);
			frame[r.length + 1] = (byte)c;
			frame[r.length + 2] = (byte)(c >> 8);
			s.getOutputStream().write(frame);
		}
	}

	static int crc(byte[] b, int n) {
		ModBusCRC16 crc = new ModBusCRC16();
		for (int i = 0; i < n; i++)
			crc.update(b[i]);
		return crc.value();
	}

	/** Serves each client in its own thread on a server socket of 127.0.0.1. */
	public void serve(final ServerSocket server, final boolean rtu) {
		Thread t = new Thread("Modbus stand-in") {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						new Thread() {
							public void run() {
								try {
									if (rtu) serveRtu(s); else serveTcp(s.getInputStream(), s.getOutputStream());
								} catch (IOException e) {
								}
								try { s.close(); } catch (IOException e) { }
							}
						}.start();
					} catch (IOException e) {
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		boolean rtu = args.length > 0 && args[0].equals("--rtu");
		int port = args.length > (rtu ? 1 : 0) ? Integer.parseInt(args[rtu ? 1 : 0]) : 502;
		ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		System.out.println("Modbus " + (rtu ? "RTU" : "TCP") + " stand-in on 127.0.0.1:" + server.getLocalPort());
		new ModbusStandin().serve(server, rtu);
		Thread.currentThread().join();
	}
}
