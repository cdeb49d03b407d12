package kmi.altus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * One DOS 8.3 directory entry of the recorder's drives.
 * <pre>
 * This project's own layout of an entry in a DIR reply, ENTRY_LEN bytes:
 *   0 - 12  : name, NUL padded ("EVENT.EVT", "DATA")
 *   13      : attributes (ATTR_DIR for a directory)
 *   14 - 17 : size in bytes
 *   18 - 21 : creation time, seconds since 1980
 * </pre>
 */
public class AltusDirEntry
{
	public static final int ENTRY_LEN = 22;
	public static final int ATTR_DIR = 0x10;

	private String _name;
	private boolean _dir;
	private long _size;
	private long _time1980;

	public AltusDirEntry(String name, boolean dir, long size, long time1980)
	{
		_name = name;
		_dir = dir;
		_size = size;
		_time1980 = time1980;
	}

	/** Reads an entry of a DIR reply. */
	public AltusDirEntry(byte[] buf, int off)
	{
		int n = 0;
		while (n < 13 && buf[off + n] != 0)
			n++;
		_name = new String(buf, off, n);
		_dir = (buf[off + 13] & ATTR_DIR) != 0;
		_size = AltusPacket.get4(buf, off + 14) & 0xffffffffL;
		_time1980 = AltusPacket.get4(buf, off + 18) & 0xffffffffL;
	}

	/** Writes the entry for a DIR reply. */
	public void store(byte[] buf, int off)
	{
		byte[] name = _name.getBytes();
		System.arraycopy(name, 0, buf, off, Math.min(name.length, 13));
		buf[off + 13] = (byte)(_dir ? ATTR_DIR : 0);
		AltusPacket.put4(buf, off + 14, (int)_size);
		AltusPacket.put4(buf, off + 18, (int)_time1980);
	}

	public String getName()
	{
		return _name;
	}

	/** Creation time in ms since 1970. */
	public long getCreationTime()
	{
		return _time1980 * 1000L + AltusPacket.get1970To1980MS();
	}

	/**
	 * The name left-justified in 12 characters (directories end in '\'), then the size and the
	 * creation time, e.g. "EVENT.EVT         2048  2024-03-01 12:00:00".
	 */
	public String toString()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String name = _dir ? _name + "\\" : _name;
		String size = _dir ? "<DIR>" : Long.toString(_size);
		return String.format("%-12s %10s  %s", name, size, sdf.format(new Date(getCreationTime())));
	}
}
