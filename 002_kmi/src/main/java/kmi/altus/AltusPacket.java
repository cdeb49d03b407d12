package kmi.altus;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * One frame of the recorder's block-mode packet protocol.
 * <pre>
 * This project's own framing (the tree fixes only the payload offset 9):
 *   0       : SYNC (0x02)
 *   1       : type code (requests below 128, replies 128 and up)
 *   2       : sequence number
 *   3 - 4   : destination address (1 = recorder, 0 = host)
 *   5 - 6   : source address
 *   7 - 8   : data length n
 *   9 - 8+n : data
 *   9+n - 10+n : checksum, the 16-bit sum of bytes 1 .. 8+n
 * All multi-byte values are big-endian.
 * </pre>
 */
public class AltusPacket
{
	public static final int SYNC = 0x02;
	public static final int HEADER_LEN = 9;
	public static final int MAX_DATA_LEN = 8192;

	/** Text message; the data is the text followed by a NUL. */
	public static final int TEXT = 0;
	public static final int REQ_PARMS = 1;
	public static final int SEND_PARMS = 2;
	public static final int REQ_STATUS = 3;
	public static final int ACQ_ON = 10;
	public static final int ACQ_OFF = 11;
	/** This project's own codes for the file commands; data starts with a NUL-ended path. */
	public static final int REQ_DIR = 40;
	public static final int REQ_FILE = 41;
	public static final int DELETE_FILE = 42;
	public static final int FORMAT_DRIVE = 43;
	/** Acknowledge: data[0] = type acknowledged, data[1] = 0 for success. */
	public static final int ACK = 128;
	public static final int PARMS = 129;
	public static final int STATUS = 131;
	public static final int EXT_STATUS = 134;
	public static final int DIR = 128 + REQ_DIR;
	public static final int FILE_DATA = 128 + REQ_FILE;

	private static final long MS_1970_TO_1980 = 315532800000L;

	private byte[] _buf;
	private int _dataLen;

	/**
	 * Reads one frame. Bytes before the SYNC byte are skipped.
	 * @throws AltusPacketException on a bad length or checksum.
	 * @throws IOException when the stream fails or ends.
	 */
	public AltusPacket(InputStream in) throws AltusPacketException, IOException
	{
		int b;
		do
			b = read(in);
		while (b != SYNC);
		byte[] hdr = new byte[HEADER_LEN];
		hdr[0] = (byte)SYNC;
		readFully(in, hdr, 1, HEADER_LEN - 1);
		_dataLen = get2(hdr, 7);
		if (_dataLen > MAX_DATA_LEN)
			throw new AltusPacketException("Bad packet length " + _dataLen);
		_buf = new byte[HEADER_LEN + _dataLen + 2];
		System.arraycopy(hdr, 0, _buf, 0, HEADER_LEN);
		readFully(in, _buf, HEADER_LEN, _dataLen + 2);
		if (get2(_buf, HEADER_LEN + _dataLen) != checksum())
			throw new AltusPacketException("Bad packet checksum");
	}

	/**
	 * Builds a frame.
	 * @param dest Destination address (1 = recorder).
	 * @param src Source address (0 = host).
	 * @param dataLen Number of bytes of data to send.
	 */
	public AltusPacket(byte type, byte seq, int dest, int src, int dataLen, byte[] data)
	{
		_dataLen = dataLen;
		_buf = new byte[HEADER_LEN + dataLen + 2];
		_buf[0] = (byte)SYNC;
		_buf[1] = type;
		_buf[2] = seq;
		put2(_buf, 3, dest);
		put2(_buf, 5, src);
		put2(_buf, 7, dataLen);
		if (dataLen > 0)
			System.arraycopy(data, 0, _buf, HEADER_LEN, dataLen);
		put2(_buf, HEADER_LEN + dataLen, checksum());
	}

	public int getTypeCode()
	{
		return _buf[1] & 0xff;
	}

	public int getDataLen()
	{
		return _dataLen;
	}

	/** A copy of the data. */
	public byte[] getData()
	{
		byte[] data = new byte[_dataLen];
		System.arraycopy(_buf, HEADER_LEN, data, 0, _dataLen);
		return data;
	}

	/** The whole frame; the data starts at offset 9. */
	public byte[] getBuf()
	{
		return _buf;
	}

	/** The framed bytes to transmit. */
	public byte[] prepForTx()
	{
		return _buf;
	}

	/** Milliseconds from 1970-01-01 to 1980-01-01 UTC, the recorder's time base. */
	public static long get1970To1980MS()
	{
		return MS_1970_TO_1980;
	}

	/** Data up to the first NUL, as text. */
	public String getText()
	{
		int n = 0;
		while (n < _dataLen && _buf[HEADER_LEN + n] != 0)
			n++;
		return new String(_buf, HEADER_LEN, n);
	}

	private int checksum()
	{
		int sum = 0;
		for (int i = 1; i < HEADER_LEN + _dataLen; i++)
			sum += _buf[i] & 0xff;
		return sum & 0xffff;
	}

	static int get2(byte[] b, int off)
	{
		return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
	}

	static void put2(byte[] b, int off, int v)
	{
		b[off] = (byte)(v >> 8);
		b[off + 1] = (byte)v;
	}

	static int get4(byte[] b, int off)
	{
		return (get2(b, off) << 16) | get2(b, off + 2);
	}

	static void put4(byte[] b, int off, int v)
	{
		put2(b, off, v >>> 16);
		put2(b, off + 2, v);
	}

	private static int read(InputStream in) throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException
	{
		while (len > 0)
		{
			int n = in.read(b, off, len);
			if (n < 0)
				throw new EOFException();
			off += n;
			len -= n;
		}
	}
}
