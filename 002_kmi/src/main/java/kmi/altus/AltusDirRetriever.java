package kmi.altus;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import kmi.tools.Language;

/**
 * Reads a directory of the recorder. DIR replies (this project's own layout): data 0-1 the number
 * of entries in the packet, data 2 nonzero in the last packet, then the entries (AltusDirEntry).
 */
public class AltusDirRetriever implements AltusPacketHandler
{
	private static final int RETRIES = 3;

	private AltusRecorder _recorder;
	private AltusDirEntry[] _entries = new AltusDirEntry[0];
	private Vector _received = new Vector();
	private boolean _waiting = false;
	private boolean _complete = false;
	private long _lastPacket = 0;

	public AltusDirRetriever(AltusRecorder recorder)
	{
		_recorder = recorder;
	}

	/** The entries of the last directory read; empty before the first. */
	public synchronized AltusDirEntry[] getEntries()
	{
		return _entries;
	}

	/**
	 * Reads the directory path ("A:\DATA\") and waits for it.
	 * @throws InterruptedIOException when the recorder does not answer.
	 */
	public void getDir(String path) throws IOException, InterruptedException
	{
		for (int attempt = 0; attempt < RETRIES; attempt++)
		{
			synchronized(this)
			{
				_received.clear();
				_complete = false;
				_waiting = true;
				_lastPacket = System.currentTimeMillis();
				_recorder.send(AltusPacket.REQ_DIR, AltusRecorder.cString(path, 0));
				// The time out runs from the last packet received, so a long listing may take
				// longer than one time out.
				long timeout = _recorder.getIOTimeout();
				long left;
				while (!_complete && (left = _lastPacket + timeout - System.currentTimeMillis()) > 0)
					wait(left);
				_waiting = false;
				if (_complete)
				{
					_entries = (AltusDirEntry[])_received.toArray(new AltusDirEntry[_received.size()]);
					return;
				}
			}
		}
		throw new InterruptedIOException(Language.translate("No reply from recorder"));
	}

	public boolean canHandle(AltusPacket p)
	{
		return p.getTypeCode() == AltusPacket.DIR;
	}

	public synchronized boolean handle(AltusPacket p)
	{
		if (!_waiting)
			return true;
		byte[] data = p.getData();
		int n = AltusPacket.get2(data, 0);
		for (int i = 0; i < n; i++)
			_received.add(new AltusDirEntry(data, 3 + i * AltusDirEntry.ENTRY_LEN));
		_complete = data[2] != 0;
		_lastPacket = System.currentTimeMillis();
		notifyAll();
		return true;
	}
}
