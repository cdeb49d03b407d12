package kmi.altus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import kmi.tools.Language;
import kmi.tools.StringCallback;

/**
 * Copies a file from the recorder, one block per request.
 * <pre>
 * This project's own layout:
 *   request REQ_FILE : path, NUL, offset (4 bytes), block length (2 bytes)
 *   reply FILE_DATA  : offset (4 bytes), file size (4 bytes, -1 if there is no such file), data
 * </pre>
 */
public class AltusFileRetriever implements AltusPacketHandler
{
	public static final int BLOCK_SIZE = 1024;
	private static final int RETRIES = 3;

	private AltusRecorder _recorder;
	private StringCallback _progress;
	private AltusPacket _reply = null;
	private int _wantedOffset = -1;
	private long _lastBPS = 0;

	/**
	 * @param progress Told how far a transfer is, may be null.
	 */
	public AltusFileRetriever(AltusRecorder recorder, StringCallback progress)
	{
		_recorder = recorder;
		_progress = progress;
	}

	/** Bytes per second of the last transfer. */
	public long getLastBPS()
	{
		return _lastBPS;
	}

	/**
	 * Copies the recorder file src ("A:\DATA\X.EVT") to the local file dest, making its folder.
	 */
	public void getFile(String src, String dest) throws IOException, InterruptedException
	{
		long start = System.currentTimeMillis();
		File destFile = new File(dest);
		if (destFile.getAbsoluteFile().getParentFile() != null)
			destFile.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(destFile);
		int offset = 0;
		try
		{
			int size;
			do
			{
				byte[] data = requestBlock(src, offset);
				size = AltusPacket.get4(data, 4);
				if (size < 0)
					throw new FileNotFoundException(src);
				out.write(data, 8, data.length - 8);
				offset += data.length - 8;
				if (_progress != null)
					_progress.handle(offset + " / " + size);
			}
			while (offset < size);
		}
		finally
		{
			out.close();
		}
		long ms = Math.max(1, System.currentTimeMillis() - start);
		_lastBPS = offset * 1000L / ms;
	}

	private synchronized byte[] requestBlock(String src, int offset) throws IOException, InterruptedException
	{
		byte[] req = AltusRecorder.cString(src, 6);
		AltusPacket.put4(req, req.length - 6, offset);
		AltusPacket.put2(req, req.length - 2, BLOCK_SIZE);
		for (int attempt = 0; attempt < RETRIES; attempt++)
		{
			_reply = null;
			_wantedOffset = offset;
			_recorder.send(AltusPacket.REQ_FILE, req);
			long end = System.currentTimeMillis() + _recorder.getIOTimeout();
			while (_reply == null && System.currentTimeMillis() < end)
				wait(Math.max(1, end - System.currentTimeMillis()));
			if (_reply != null)
				return _reply.getData();
		}
		throw new InterruptedIOException(Language.translate("No reply from recorder"));
	}

	public boolean canHandle(AltusPacket p)
	{
		return p.getTypeCode() == AltusPacket.FILE_DATA;
	}

	/** Takes the block that the pending request asked for; late answers are dropped. */
	public synchronized boolean handle(AltusPacket p)
	{
		if (p.getDataLen() >= 8 && AltusPacket.get4(p.getBuf(), AltusPacket.HEADER_LEN) == _wantedOffset)
		{
			_reply = p;
			notifyAll();
		}
		return true;
	}
}
