package standins.instruments;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the power supply unit's monitor that psuloadtest loads an image into (on one end
 * of a socat pty pair, 9600 8N1). Lines end with CR; the monitor prompts "&gt;". DOFWUPDATE starts
 * an update: each line is an S-record (S2 data, S8 end) whose checksum it checks, prompted with
 * "^"; DONE ends it and reports the records and bytes taken and the bad records; DORESET
 * restarts the unit and reports the image loaded.
 * Start: java -cp "stubs/standins/target/*:002_kmi/target/*:002_kmi/target/lib/*" standins.instruments.PsuStandin PTYPATH
 */
public class PsuStandin {
	public int records = 0, bytes = 0, bad = 0;
	boolean updating = false;

	String answer(String line) {
		if (updating) {
			if (line.equals("DONE")) {
				updating = false;
				return "\r\n" + records + " records, " + bytes + " bytes, " + bad + " bad\r\n>";
			}
			if (sRecordOk(line)) {
				records++;
				if (line.startsWith("S2"))
					bytes += Integer.parseInt(line.substring(2, 4), 16) - 4;
			} else {
				bad++;
			}
			return "^";
		}
		if (line.equals("DOFWUPDATE")) {
			updating = true;
			records = bytes = bad = 0;
			return "\r\nUPDATE\r\n^";
		}
		if (line.equals("DORESET"))
			return "\r\nRESET\r\nPSU image: " + records + " records" + (bad == 0 && records > 0 ? ", OK" : ", BAD") + "\r\n>";
		return line.length() == 0 ? "\r\n>" : "\r\n?\r\n>";
	}

	/** "S" type, count, then count bytes (address, data, checksum): the bytes sum to 0xFF. */
	static boolean sRecordOk(String s) {
		if (!s.matches("S[0-9]([0-9A-Fa-f]{2})+") || s.length() != 4 + 2 * Integer.parseInt(s.substring(2, 4), 16))
			return false;
		int sum = 0;
		for (int i = 2; i < s.length(); i += 2)
			sum += Integer.parseInt(s.substring(i, i + 2), 16);
		return (sum & 0xff) == 0xff;
	}

	public void serve(InputStream in, OutputStream out) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) >= 0; ) {
			if (c == '\n')
				continue;
			if (c != '\r') {
				line.append((char)c);
				continue;
			}
			out.write(answer(line.toString()).getBytes());
			out.flush();
			line.setLength(0);
		}
	}

	public static void main(String[] args) throws IOException {
		System.out.println("PSU stand-in on " + args[0]);
		new PsuStandin().serve(new FileInputStream(args[0]), new FileOutputStream(args[0]));
	}
}
