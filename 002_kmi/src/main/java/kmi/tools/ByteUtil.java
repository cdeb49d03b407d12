package kmi.tools;

/**
 * Packing of numbers into byte arrays at an offset, most significant byte first (big endian).
 * The swap methods turn a value round for little endian data.
 */
public class ByteUtil {

	public ByteUtil() {}

	/** Writes the low n bytes of v at buf[off]. */
	private static void stuff(long v, int n, byte[] buf, int off) {
		for (int i = n - 1; i >= 0; i--) {
			buf[off + i] = (byte)v;
			v >>= 8;
		}
	}

	public static void stuff1ByteInt(int v, byte[] buf, int off) {
		stuff(v, 1, buf, off);
	}

	public static void stuff2ByteInt(int v, byte[] buf, int off) {
		stuff(v, 2, buf, off);
	}

	public static void stuff3ByteInt(int v, byte[] buf, int off) {
		stuff(v, 3, buf, off);
	}

	public static void stuffInt(int v, byte[] buf, int off) {
		stuff(v, 4, buf, off);
	}

	public static void stuffFloat(float v, byte[] buf, int off) {
		stuffInt(Float.floatToIntBits(v), buf, off);
	}

	public static void stuffDouble(double v, byte[] buf, int off) {
		stuff(Double.doubleToLongBits(v), 8, buf, off);
	}

	/** The len bytes at buf[off] as an unsigned number. */
	public static long toLong(byte[] buf, int off, int len) {
		long v = 0;
		for (int i = 0; i < len; i++)
			v = (v << 8) | (buf[off + i] & 0xff);
		return v;
	}

	/** The len bytes at buf[off]; with len 4 the sign is that of the first byte. */
	public static int toInt(byte[] buf, int off, int len) {
		return (int)toLong(buf, off, len);
	}

	public static int toInt1(byte[] buf, int off) {
		return toInt(buf, off, 1);
	}

	public static int toInt2(byte[] buf, int off) {
		return toInt(buf, off, 2);
	}

	public static int toInt4(byte[] buf, int off) {
		return toInt(buf, off, 4);
	}

	/** The signed byte at buf[off]. */
	public static int toIntSE1(byte[] buf, int off) {
		return buf[off];
	}

	/** The signed 16 bit number at buf[off]. */
	public static int toIntSE2(byte[] buf, int off) {
		return (short)toInt2(buf, off);
	}

	public static int swapInt(int v) {
		return Integer.reverseBytes(v);
	}

	/** The low 2 bytes of v in the other order. */
	public static int swap2ByteUnsignedInt(int v) {
		return ((v & 0xff) << 8) | ((v >> 8) & 0xff);
	}

	/** The low 3 bytes of v in the other order. */
	public static int swap3ByteUnsignedInt(int v) {
		return ((v & 0xff) << 16) | (v & 0xff00) | ((v >> 16) & 0xff);
	}
}
