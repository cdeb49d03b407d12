package standins.instruments;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import kmi.tools.CRC16;

/**
 * Stand-in for the serial bootloader of the PBB host and sensor boards that PBBLoaderApp loads
 * (on one end of a socat pty pair). It answers each "STARTBSL\n" (the loader sends one for each
 * image; memory is kept), and after the first it takes packets 0x80, length (2 bytes,
 * low first), body, CRC16 (CCITT, seed 0xffff, low first) of the body. Body 0x12 + address
 * erases the 512-byte segment holding the address; 0x10 + address + data writes the data into
 * its memory; 0x1C resets: it checks the image whose length and CRC16 the loader wrote into the
 * first 8 bytes of the partition and answers "BOOT OK" or "BOOT BAD". Each packet is answered
 * 00 and a packet 3B status (0 = done, 1 = bad CRC, 2 = unknown command).
 * Start: java -cp "stubs/standins/target/*:002_kmi/target/*:002_kmi/target/lib/*" standins.instruments.BslStandin PTYPATH
 */
public class BslStandin {
	public final byte[] memory = new byte[0x50000];
	public int packets = 0;
	public String booted = null;

	public BslStandin() {
		Arrays.fill(memory, (byte)0xff);
	}

	public void serve(InputStream in, OutputStream out) throws IOException {
		DataInputStream din = new DataInputStream(in);
		StringBuilder line = new StringBuilder();
		boolean started = false;
		for (int b; (b = din.read()) >= 0; ) {
			if (b != 0x80 || !started) {
				if (b == '\n') line.setLength(0); else line.append((char)b);
				if (line.toString().equals("STARTBSL")) {
					out.write("BSL\r\n".getBytes());
					started = true;
				}
				continue;
			}
			int len = din.readUnsignedByte() | din.readUnsignedByte() << 8;
			byte[] body = new byte[len];
			din.readFully(body);
			int crc = din.readUnsignedByte() | din.readUnsignedByte() << 8;
			packets++;
			int status = crc != crc(body, 0, len) ? 1 : command(body);
			byte[] reply = { 0, (byte)0x80, 2, 0, 0x3B, (byte)status, 0, 0 };
			int c = crc(reply, 4, 2);
			reply[6] = (byte)c;
			reply[7] = (byte)(c >> 8);
			out.write(reply);
			if (body.length > 0 && body[0] == 0x1C && status == 0)
				out.write(("BOOT " + booted + "\r\n").getBytes());
			out.flush();
		}
	}

	private int command(byte[] body) {
		int addr = body.length >= 4 ? (body[1] & 0xff) | (body[2] & 0xff) << 8 | (body[3] & 0xff) << 16 : 0;
		if (body[0] == 0x12 && body.length == 4) {
			Arrays.fill(memory, addr & ~511, (addr & ~511) + 512, (byte)0xff);
			return 0;
		}
		if (body[0] == 0x10 && body.length >= 4) {
			System.arraycopy(body, 4, memory, addr, body.length - 4);
			return 0;
		}
		if (body[0] == 0x1C) {
			booted = imageOk(0x019C00) && imageOk(0x02DC00) ? "OK" : "BAD";
			return 0;
		}
		return 2;
	}

	/** The image at base is as long as its header says and has the CRC it says. */
	public boolean imageOk(int base) {
		int len = le(base, 4);
		return len > 8 && len <= 80000 && crc(memory, base + 8, len - 8) == le(base + 4, 4);
	}

	private int le(int at, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--)
			v = v << 8 | (memory[at + i] & 0xff);
		return v;
	}

	static int crc(byte[] b, int off, int n) {
		CRC16 crc = new CRC16(0xffff);
		for (int i = 0; i < n; i++)
			crc.update(b[off + i]);
		return crc.value();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Bootloader stand-in on " + args[0]);
		new BslStandin().serve(new FileInputStream(args[0]), new FileOutputStream(args[0]));
	}
}
