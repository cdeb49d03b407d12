package kmi.smarts.lib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.CRC32;

/**
 * One 120-byte QSCD record, as sent by UDP and stored in .mma files. Big-endian:
 * <PRE>
 *   0   8  station code, ASCII, padded with NULs or blanks
 *   8   4  time of the one-second window, s since 1970 (UTC)
 *  12   4  NS window minimum (IEEE float)
 *  16   4  NS window maximum (IEEE float)
 *  20   4  NS window mean (IEEE float)
 *  24  92  the other components and fields, not read here
 * 116   4  CRC-32 of bytes 0..115
 * </PRE>
 */
public class QSCDPacket {
	private static final int PKT_SIZE = 120;
	private static final int CRC_OFFSET = 116;

	private byte[] _buf;

	/** The packet reads the given array, which must hold at least 120 bytes. */
	public QSCDPacket( byte[] buf) {
		_buf = buf;
	}

	public static int getPktSize() {
		return PKT_SIZE;
	}

	public String getStationCode() {
		return new String(_buf, 0, 8).replace('\0', ' ').trim();
	}

	public int getTime() {
		return getInt(8);
	}

	public double getNSWinMin() {
		return Float.intBitsToFloat(getInt(12));
	}

	public double getNSWinMax() {
		return Float.intBitsToFloat(getInt(16));
	}

	public double getNSWinMean() {
		return Float.intBitsToFloat(getInt(20));
	}

	/** The CRC the packet carries. */
	public int getCRC() {
		return getInt(CRC_OFFSET);
	}

	/** The CRC of the packet's bytes 0..115. */
	public int calcCRC() {
		CRC32 crc = new CRC32();
		crc.update(_buf, 0, CRC_OFFSET);
		return (int)crc.getValue();
	}

	public boolean checkCRC() {
		return calcCRC() == getCRC();
	}

	public String toString() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return "Station: " + getStationCode() + ", Time: " + df.format(new Date(getTime() * 1000L))
			+ " (" + getTime() + "), NS Min: " + getNSWinMin() + ", Max: " + getNSWinMax()
			+ ", Mean: " + getNSWinMean();
	}

	private int getInt( int at) {
		return ((_buf[at] & 0xff) << 24) | ((_buf[at + 1] & 0xff) << 16)
			| ((_buf[at + 2] & 0xff) << 8) | (_buf[at + 3] & 0xff);
	}
}
