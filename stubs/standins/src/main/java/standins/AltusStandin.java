package standins;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.StringTokenizer;

import kmi.altus.AltusDirEntry;
import kmi.altus.AltusPacket;
import kmi.altus.AltusPacketException;
import kmi.altus.AltusParms;
import kmi.altus.ExtStatusPacket;
import kmi.altus.StatusPacket;

/**
 * STAND-IN for an Altus recorder, a device that can't be had here. It answers the block-mode
 * packets of kmi.altus.AltusPacket on 127.0.0.1:PORT (one client at a time), or on a pty that socat
 * links to the serial port the file assistant opens: directory, file fetch, delete and format
 * from the folders DIR/A and DIR/B (the drives A: and B:), parameters (a K2 header it keeps),
 * status and extended status, acquisition on/off, keyboard trigger, time set and file summary.
 * Text typed in block mode is ignored until a line holding "\\\" brings the command mode with
 * its "* " prompt: there EDIT enters the sensor edit mode ("EDIT> ", commands cha gain / cha sens /
 * cha cal, q to save and leave), and bloc goes back to block mode. Characters are echoed.
 * Start: java -cp "stubs/standins/target/*:002_kmi/target/*:002_kmi/target/lib/*" standins.AltusStandin DIR [PORT | --pty PATH]
 */
public class AltusStandin {
	public static final int PORT = 9300;
	static final int DIR_ENTRIES_PER_PACKET = 40;

	final File root;
	public final AltusParms parms = new AltusParms(AltusParms.K2);
	boolean acqOn = true;
	boolean triggered = false;
	long clockOffsetMs = 0;

	public AltusStandin(File root) {
		this.root = root;
		parms.setSerialNumber(1234);
		parms.setStationID("ST01");
		parms.setUsedChannels(3);
		parms.setChannelMap(7);
		parms.setSampleRate(200);
		for (int ch = 1; ch <= 3; ch++) {
			parms.setChannelID("CH" + ch, ch);
			parms.setChannelSensorType(32, ch);
			parms.setChannelSensitivity(1.25f, ch);
			parms.setChannelFullScale(2.5f, ch);
			parms.setChannelNaturalFrequency(50f, ch);
			parms.setChannelDamping(0.7f, ch);
			parms.setChannelSensorGain(1, ch);
			parms.setChannelAlarmThreshold(0.02f, ch);
		}
		// The defaults the parameter editor names.
		parms.setModemInit("AT&FE0&C1S0=1&W");
		parms.setModemPrefix("ATDT");
		parms.setModemHangup("ATH0");
	}

	/** Serves one connection until it closes. Each connection starts in block mode. */
	public void serve(InputStream rawIn, OutputStream out) throws IOException {
		PushbackInputStream in = new PushbackInputStream(rawIn);
		boolean command = false, edit = false;
		StringBuffer line = new StringBuffer();
		int b;
		while ((b = in.read()) >= 0) {
			if (!command && b == AltusPacket.SYNC) {
				in.unread(b);
				try {
					answer(new AltusPacket(in), out);
				} catch (AltusPacketException e) {
					text(out, "Bad packet\r");
				}
				continue;
			}
			if (command) {
				out.write(b == '\r' ? "\r\n".getBytes() : new byte[] { (byte)b });
				out.flush();
			}
			if (b == '\n')
				continue;
			if (b != '\r') {
				line.append((char)b);
				continue;
			}
			String cmd = line.toString().trim();
			line.setLength(0);
			if (!command) {
				command = cmd.indexOf("\\\\\\") >= 0;
				if (command)
					prompt(out, "\r\n* ");
			} else if (edit) {
				if (cmd.equals("q"))
					edit = false;
				else if (cmd.length() > 0 && !editCommand(cmd))
					out.write("Bad command\r\n".getBytes());
				prompt(out, edit ? "EDIT> " : "* ");
			} else if (cmd.equalsIgnoreCase("bloc")) {
				command = false;
			} else {
				edit = cmd.equalsIgnoreCase("EDIT");
				if (cmd.length() > 0 && !edit && !cmd.equals("q"))
					out.write("Commands: EDIT, bloc\r\n".getBytes());
				prompt(out, edit ? "EDIT> " : "* ");
			}
		}
	}

	/** cha gain N G | cha sens N TYPE SN [CALCOIL RANGE GAIN] | cha cal N FULLSCALE SENS NATFREQ DAMPING */
	boolean editCommand(String cmd) {
		String[] t = cmd.split("\\s+");
		if (t.length < 4 || !t[0].equals("cha"))
			return false;
		try {
			int ch = Integer.parseInt(t[2]);
			if (t[1].equals("gain")) {
				parms.setChannelSensorGain(Integer.parseInt(t[3]), ch);
			} else if (t[1].equals("sens") && t.length >= 5) {
				parms.setChannelSensorType(Integer.parseInt(t[3]), ch);
				parms.setChannelSensorSerialNumber(Integer.parseInt(t[4]), ch);
				if (t.length >= 8) {
					parms.setChannelEpiSensorCalCoilSensitivity(Float.parseFloat(t[5]), ch);
					parms.setChannelEpiSensorRangeCode(Integer.parseInt(t[6]), ch);
					parms.setChannelEpiSensorGain(Integer.parseInt(t[7]), ch);
				}
			} else if (t[1].equals("cal") && t.length >= 7) {
				parms.setChannelFullScale(Float.parseFloat(t[3]), ch);
				parms.setChannelSensitivity(Float.parseFloat(t[4]), ch);
				parms.setChannelNaturalFrequency(Float.parseFloat(t[5]), ch);
				parms.setChannelDamping(Float.parseFloat(t[6]), ch);
			} else
				return false;
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	void answer(AltusPacket p, OutputStream out) throws IOException {
		byte[] d = p.getData();
		int type = p.getTypeCode();
		switch (type) {
		case AltusPacket.REQ_PARMS:
			send(out, AltusPacket.PARMS, Arrays.copyOf(parms.getBuf(), parms.getHeaderSize()));
			break;
		case AltusPacket.SEND_PARMS:
			System.arraycopy(d, 0, parms.getBuf(), 0, Math.min(d.length, parms.getBuf().length));
			parms.regetHeaderVersion();
			ack(out, type, true);
			break;
		case AltusPacket.REQ_STATUS:
			StatusPacket st = new StatusPacket();
			st.setSystemTime(time1980());
			st.setSerialNumber(parms.getSerialNumber());
			st.setEventCount(files(new File(root, "A")));
			st.setTriggerStatus((acqOn ? 1 : 0) | (triggered ? 2 : 0));
			// The battery voltage is a fixed 12.6 in every status reply, whatever the supply; a
			// real recorder reports the voltage it measures.
			st.setBatteryVolts(12.6);
			st.setDriveABytesAvailable(new File(root, "A").getUsableSpace());
			st.setDriveBBytesAvailable(new File(root, "B").getUsableSpace());
			st.setStationId(parms.getStationID());
			st.setClockSource(0);
			send(out, AltusPacket.STATUS, st.getData());
			break;
		case 30: // extended status
			ExtStatusPacket ext = new ExtStatusPacket();
			// The temperature is a fixed value, and the last restart is the adjusted clock at the
			// moment of the request, so each reply reports a restart just now rather than the
			// recorder's real one.
			ext.setTemperature(215);
			ext.setLastRestart(System.currentTimeMillis() + clockOffsetMs);
			send(out, AltusPacket.EXT_STATUS, ext.getData());
			break;
		case AltusPacket.ACQ_ON:
		case AltusPacket.ACQ_OFF:
			acqOn = type == AltusPacket.ACQ_ON;
			triggered = false;
			ack(out, type, true);
			break;
		// A keyboard trigger here only sets the triggered bit of the status; no event file is
		// written, so the event count, which counts files under A, stays the same.
		case 24: // keyboard trigger on / off
		case 25:
			triggered = acqOn && type == 24;
			ack(out, type, acqOn);
			break;
		// No test is run: the request is only acknowledged, with success while acquisition is on.
		case 21: // functional test
			ack(out, type, acqOn);
			break;
		case 26: // set time, seconds since 1980
			// The host clock is left alone; only the offset between the host clock and the time
			// set is kept, and later status replies and time1980 add it.
			long t = ((long)(d[0] & 0xff) << 24) | ((d[1] & 0xff) << 16) | ((d[2] & 0xff) << 8) | (d[3] & 0xff);
			clockOffsetMs = t * 1000L + AltusPacket.get1970To1980MS() - System.currentTimeMillis();
			ack(out, type, true);
			break;
		case 27: // file summary
			File f = file(p.getText());
			text(out, p.getText() + (f.isFile() ? ": " + f.length() + " bytes" : ": no such file") + "\r");
			break;
		case AltusPacket.REQ_DIR:
			dir(out, file(p.getText()));
			break;
		case AltusPacket.REQ_FILE:
			fileBlock(out, p.getText(), d);
			break;
		case AltusPacket.DELETE_FILE:
			ack(out, type, file(p.getText()).isFile() && file(p.getText()).delete());
			break;
		case AltusPacket.FORMAT_DRIVE:
			// Formatting only deletes the files and folders under the drive's folder and keeps the
			// folder itself; a drive folder that does not exist answers failure.
			File drive = file(p.getText() + "\\");
			boolean ok = drive.isDirectory();
			if (ok)
				ok = clear(drive);
			ack(out, type, ok);
			break;
		default:
			ack(out, type, false);
		}
	}

	/** The local file of a recorder path: "A:\DATA\X.EVT" is DIR/A/DATA/X.EVT. */
	File file(String path) {
		File f = new File(root, path.substring(0, 1).toUpperCase());
		StringTokenizer st = new StringTokenizer(path.length() > 2 ? path.substring(2) : "", "\\");
		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			if (!name.equals("..") && !name.equals("."))
				f = new File(f, name);
		}
		return f;
	}

	void dir(OutputStream out, File dir) throws IOException {
		File[] list = dir.isDirectory() ? dir.listFiles() : new File[0];
		Arrays.sort(list);
		if (!dir.isDirectory())
			text(out, "Path not found\r");
		int i = 0;
		do {
			int n = Math.min(DIR_ENTRIES_PER_PACKET, list.length - i);
			byte[] data = new byte[3 + n * AltusDirEntry.ENTRY_LEN];
			data[0] = (byte)(n >> 8);
			data[1] = (byte)n;
			data[2] = (byte)(i + n >= list.length ? 1 : 0);
			for (int k = 0; k < n; k++) {
				File f = list[i + k];
				long secs = (f.lastModified() - AltusPacket.get1970To1980MS()) / 1000L;
				new AltusDirEntry(f.getName(), f.isDirectory(), f.length(), Math.max(0, secs))
						.store(data, 3 + k * AltusDirEntry.ENTRY_LEN);
			}
			send(out, AltusPacket.DIR, data);
			i += n;
		} while (i < list.length);
	}

	/** Request: path, NUL, offset (4), length (2). Reply: offset (4), size (4, -1 if none), data. */
	void fileBlock(OutputStream out, String path, byte[] req) throws IOException {
		int at = path.getBytes().length + 1;
		int offset = ((req[at] & 0xff) << 24) | ((req[at + 1] & 0xff) << 16) | ((req[at + 2] & 0xff) << 8) | (req[at + 3] & 0xff);
		int len = ((req[at + 4] & 0xff) << 8) | (req[at + 5] & 0xff);
		File f = file(path);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		int size = f.isFile() ? (int)f.length() : -1;
		reply.write(new byte[] { (byte)(offset >> 24), (byte)(offset >> 16), (byte)(offset >> 8), (byte)offset,
				(byte)(size >> 24), (byte)(size >> 16), (byte)(size >> 8), (byte)size });
		if (size > offset) {
			byte[] block = new byte[Math.min(len, size - offset)];
			RandomAccessFile raf = new RandomAccessFile(f, "r");
			try {
				raf.seek(offset);
				raf.readFully(block);
			} finally {
				raf.close();
			}
			reply.write(block);
		}
		send(out, AltusPacket.FILE_DATA, reply.toByteArray());
	}

	static int files(File dir) {
		int n = 0;
		File[] list = dir.listFiles();
		for (int i = 0; list != null && i < list.length; i++)
			n += list[i].isDirectory() ? files(list[i]) : 1;
		return n;
	}

	static boolean clear(File dir) {
		boolean ok = true;
		File[] list = dir.listFiles();
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i].isDirectory())
				ok &= clear(list[i]);
			ok &= list[i].delete();
		}
		return ok;
	}

	long time1980() {
		return (System.currentTimeMillis() + clockOffsetMs - AltusPacket.get1970To1980MS()) / 1000L;
	}

	static void send(OutputStream out, int type, byte[] data) throws IOException {
		out.write(new AltusPacket((byte)type, (byte)0, 0, 1, data.length, data).prepForTx());
		out.flush();
	}

	static void ack(OutputStream out, int type, boolean ok) throws IOException {
		send(out, AltusPacket.ACK, new byte[] { (byte)type, (byte)(ok ? 0 : 1) });
	}

	static void text(OutputStream out, String s) throws IOException {
		byte[] b = Arrays.copyOf(s.getBytes(), s.length() + 1);
		send(out, AltusPacket.TEXT, b);
	}

	static void prompt(OutputStream out, String s) throws IOException {
		out.write(s.getBytes());
		out.flush();
	}

	public static void main(String[] args) throws IOException {
		AltusStandin recorder = new AltusStandin(new File(args[0]));
		new File(args[0], "A").mkdirs();
		new File(args[0], "B").mkdirs();
		if (args.length > 2 && args[1].equals("--pty")) {
			System.out.println("Altus stand-in on " + args[2]);
			recorder.serve(new FileInputStream(args[2]), new FileOutputStream(args[2]));
			return;
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		System.out.println("Altus stand-in on 127.0.0.1:" + server.getLocalPort());
		for (;;) {
			Socket s = server.accept();
			try {
				recorder.serve(s.getInputStream(), s.getOutputStream());
			} catch (IOException e) {
				System.out.println(e);
			} finally {
				s.close();
			}
		}
	}
}
