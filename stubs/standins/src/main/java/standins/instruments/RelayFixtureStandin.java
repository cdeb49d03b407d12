package standins.instruments;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the FSS relay and temperature fixture that FSS_Relays drives (on one end of a
 * socat pty pair). It holds the relay bits, two a group: sensor (bits 0-1: A = UVW disconnected,
 * B = U, C = V, D = W connected), die (2-3: E nominal, F hot, G cold), frame (4-5: H, I, J) and
 * MTG (6-7: K, L, M); X clears them all, Ctrl-C reboots (clears them too). Q answers the bits as
 * four hex digits and CR LF.
 * Start: java -cp "stubs/standins/target/*:002_kmi/target/*:002_kmi/target/lib/*" standins.instruments.RelayFixtureStandin PTYPATH
 */
public class RelayFixtureStandin {
	public volatile int bits = 0;

	public void serve(InputStream in, OutputStream out) throws IOException {
		for (int c; (c = in.read()) >= 0; ) {
			if (c >= 'A' && c <= 'M') {
				int group = c <= 'D' ? 0 : (c - 'E') / 3 + 1;
				int value = c <= 'D' ? c - 'A' : (c - 'E') % 3;
				bits = bits & ~(3 << 2 * group) | value << 2 * group;
			} else if (c == 'X' || c == 3) {
				bits = 0;
			} else if (c == 'Q') {
				out.write(String.format("%04X\r\n", bits).getBytes());
				out.flush();
			}
		}
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Relay fixture stand-in on " + args[0]);
		new RelayFixtureStandin().serve(new FileInputStream(args[0]), new FileOutputStream(args[0]));
	}
}
