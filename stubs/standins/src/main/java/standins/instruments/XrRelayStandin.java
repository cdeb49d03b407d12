package standins.instruments;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the serial relay board that Xriotest talks to (on one end of a socat pty pair),
 * with the commands Xriotest names: after the command byte 0xFE, 0x21 (communication test)
 * answers 0x55, 0x28 b sets the eight relays to b and answers 0x55, 0x18 answers the relays'
 * byte, 0x1B b sets the reporting mode and answers 0x55; other bytes get no answer.
 * Start: java -cp "stubs/standins/target/*:002_kmi/target/*:002_kmi/target/lib/*" standins.instruments.XrRelayStandin PTYPATH
 */
public class XrRelayStandin {
	public volatile int relays = 0;
	public int reporting = 0;

	public void serve(InputStream in, OutputStream out) throws IOException {
		for (int c; (c = in.read()) >= 0; ) {
			if (c != 0xFE)
				continue;
			int cmd = in.read();
			if (cmd == 0x21) {
				out.write(0x55);
			} else if (cmd == 0x28) {
				relays = in.read();
				out.write(0x55);
			} else if (cmd == 0x18) {
				out.write(relays);
			} else if (cmd == 0x1B) {
				reporting = in.read();
				out.write(0x55);
			}
			out.flush();
		}
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Relay board stand-in on " + args[0]);
		new XrRelayStandin().serve(new FileInputStream(args[0]), new FileOutputStream(args[0]));
	}
}
