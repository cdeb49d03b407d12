package kmi.altus;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Vector;

import kmi.tools.DataConnection;
import kmi.tools.Language;
import kmi.tools.UserMsg;

/**
 * A recorder in block mode. The thread reads the packets from the connection and queues them for
 * AltusPacketRouter; acknowledges are kept here for the commands that wait on them.
 */
public class AltusRecorder extends Thread
{
	private DataConnection _con;
	private int _queueSize;
	private long _ioTimeoutMs;
	private boolean _debug = false;
	private Vector _queue = new Vector();
	private Object _ackLock = new Object();
	private AltusPacket _ack = null;
	private int _seq = 0;

	/**
	 * @param queueSize Packets held for the router at most; the reader waits when it is full.
	 * @param ioTimeoutSec How long a request waits for its reply.
	 */
	public AltusRecorder(DataConnection con, int queueSize, int ioTimeoutSec)
	{
		_con = con;
		_queueSize = queueSize;
		_ioTimeoutMs = ioTimeoutSec * 1000L;
		setDaemon(true);
	}

	public void setDebug(boolean debug)
	{
		_debug = debug;
	}

	public boolean isDebug()
	{
		return _debug;
	}

	long getIOTimeout()
	{
		return _ioTimeoutMs;
	}

	/** The file name of a recorder path: "A:\DATA\X.EVT" gives "X.EVT". */
	public static String getFilename(String altusPath)
	{
		return altusPath.substring(altusPath.lastIndexOf('\\') + 1);
	}

	/** The text followed by a NUL, as the file commands expect it. */
	static byte[] cString(String s, int extra)
	{
		byte[] b = s.getBytes();
		byte[] data = new byte[b.length + 1 + extra];
		System.arraycopy(b, 0, data, 0, b.length);
		return data;
	}

	public void deleteFile(String path) throws IOException, InterruptedException
	{
		command(AltusPacket.DELETE_FILE, cString(path, 0), path);
	}

	/** @param drive "A:" or "B:" */
	public void formatDrive(String drive) throws IOException, InterruptedException
	{
		command(AltusPacket.FORMAT_DRIVE, cString(drive, 0), drive);
	}

	public void acqStart() throws IOException, InterruptedException
	{
		command(AltusPacket.ACQ_ON, new byte[0], Language.translate("Acquisition start"));
	}

	/** Sends a command and waits for its acknowledge; a refusal is reported to the user. */
	private void command(int type, byte[] data, String what) throws IOException, InterruptedException
	{
		AltusPacket ack;
		synchronized(_ackLock)
		{
			_ack = null;
			send(type, data);
			long end = System.currentTimeMillis() + _ioTimeoutMs;
			while (_ack == null && System.currentTimeMillis() < end)
				_ackLock.wait(Math.max(1, end - System.currentTimeMillis()));
			ack = _ack;
		}
		if (ack == null)
			throw new InterruptedIOException(Language.translate("No reply from recorder"));
		if (ack.getData()[1] != 0)
			UserMsg.error(Language.translate("Recorder refused") + ": " + what);
	}

	/** Sends one request packet to the recorder. */
	synchronized void send(int type, byte[] data) throws IOException
	{
		_seq++;
		AltusPacket p = new AltusPacket((byte)type, (byte)_seq, 1, 0, data.length, data);
		if (_debug)
			UserMsg.debug("AltusRecorder: send type " + type + " seq " + (_seq & 0xff));
		OutputStream out = _con.getOutputStream();
		out.write(p.prepForTx());
		out.flush();
	}

	/** The next packet from the recorder; waits for one. */
	AltusPacket nextPacket() throws InterruptedException
	{
		synchronized(_queue)
		{
			while (_queue.isEmpty())
				_queue.wait();
			AltusPacket p = (AltusPacket)_queue.remove(0);
			_queue.notifyAll();
			return p;
		}
	}

	/**
	 * Reads packets until interrupted. The input is polled, so an interrupt ends the thread even
	 * while the recorder is silent. A recorder left in command mode (by the terminal) is first put
	 * back into block mode with "q" and "bloc", as the parameter editor does.
	 */
	public void run()
	{
		try
		{
			OutputStream out = _con.getOutputStream();
			out.write("q\rbloc\r".getBytes());
			out.flush();
			InputStream in = _con.getInputStream();
			while (!isInterrupted())
			{
				if (in.available() == 0)
				{
					sleep(10);
					continue;
				}
				AltusPacket p;
				try
				{
					p = new AltusPacket(in);
				}
				catch (AltusPacketException e)
				{
					if (_debug)
						UserMsg.debug("AltusRecorder: " + e.getMessage());
					continue;
				}
				if (_debug)
					UserMsg.debug("AltusRecorder: received type " + p.getTypeCode());
				if (p.getTypeCode() == AltusPacket.ACK && p.getDataLen() >= 2)
				{
					synchronized(_ackLock)
					{
						_ack = p;
						_ackLock.notifyAll();
					}
					continue;
				}
				synchronized(_queue)
				{
					while (_queue.size() >= _queueSize)
						_queue.wait();
					_queue.add(p);
					_queue.notifyAll();
				}
			}
		}
		catch (InterruptedException e)
		{
		}
		catch (IOException e)
		{
			if (_debug)
				UserMsg.debug("AltusRecorder: " + e);
		}
	}
}
