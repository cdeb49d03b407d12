package kmi.tools;

import java.awt.Toolkit;
import java.io.File;
import java.net.InetAddress;
import java.util.Locale;

import kmi.utilities.iftest;

/**
 * Small static helpers shared by every program: text to number parsers that never throw,
 * zero padded and fixed decimal formatting, hex, sleeping, OS tests and this host's addresses.
 */
public final class Misc {

	/** The line separator of this system. */
	public static final String EOL = System.getProperty("line.separator");

	/** The file separator of this system. */
	public static final String FILESEP = File.separator;

	private Misc() {}

	/**
	 * Decimal text to int. Surrounding blanks are ignored, a decimal fraction is cut off, text
	 * after a leading number is ignored and text that is no number gives 0.
	 */
	public static int atoi(String s) {
		return (int)atol(s);
	}

	/** Decimal text to long; like atoi. */
	public static long atol(String s) {
		if (s == null)
			return 0;
		s = s.trim();
		try {
			return Long.parseLong(s);
		}
		catch (NumberFormatException e) {
			double d = atod(s);
			if (d != 0)
				return (long)d;
			// As in C, a number that starts other text counts: "01Time_Quality" gives 1.
			int n = s.startsWith("-") || s.startsWith("+") ? 1 : 0;
			while (n < s.length() && Character.isDigit(s.charAt(n)))
				n++;
			try {
				return Long.parseLong(s.substring(0, n));
			}
			catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	/**
	 * Decimal text to double; as in C, text after a leading number is ignored ("22.0434," in
	 * mseed2ascii's block headers gives 22.0434) and text that is no number gives 0.
	 */
	public static double atod(String s) {
		if (s == null)
			return 0;
		try {
			return Double.parseDouble(s.trim());
		}
		catch (NumberFormatException e) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("^[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?").matcher(s.trim());
			return m.find() ? Double.parseDouble(m.group()) : 0;
		}
	}

	/** Decimal text to float; like atod. */
	public static float atof(String s) {
		return (float)atod(s);
	}

	/** Hex text (an optional 0x is skipped) to int; text that is no hex number gives 0. */
	public static int htoi(String s) {
		if (s == null)
			return 0;
		s = s.trim();
		if (s.startsWith("0x") || s.startsWith("0X"))
			s = s.substring(2);
		try {
			return (int)Long.parseLong(s, 16);
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	/** v in decimal, zero padded to at least n digits (the sign goes in front). */
	public static String itoa(int v, int n) {
		return ltoa(v, n);
	}

	/** v in decimal, zero padded to at least n digits (the sign goes in front). */
	public static String ltoa(long v, int n) {
		String s = Long.toString(Math.abs(v));
		if (v == Long.MIN_VALUE)
			s = s.substring(1);
		return (v < 0 ? "-" : "") + pad(s, n);
	}

	/** v with exactly n decimals, rounded, with '.' as decimal point whatever the locale. */
	public static String places(double v, int n) {
		return String.format(Locale.US, "%." + Math.max(n, 0) + "f", v);
	}

	/** v in upper case hex, zero padded to at least n digits. */
	public static String toHex(int v, int n) {
		return pad(Integer.toHexString(v).toUpperCase(), n);
	}

	/** The byte b (0-255) in upper case hex, zero padded to at least n digits. */
	public static String toHex(byte b, int n) {
		return toHex(b & 0xff, n);
	}

	private static String pad(String s, int n) {
		StringBuffer sb = new StringBuffer();
		for (int i = s.length(); i < n; i++)
			sb.append('0');
		return sb.append(s).toString();
	}

	/** Sleeps ms milliseconds; an interrupt only ends the sleep early. */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Sounds the system bell. */
	public static void beep() {
		Toolkit.getDefaultToolkit().beep();
	}

	/** The name of the operating system, such as "Linux" or "Windows 10". */
	public static String getOSName() {
		return System.getProperty("os.name");
	}

	public static boolean isWindows() {
		return getOSName().toLowerCase().startsWith("windows");
	}

	public static boolean isLinux() {
		return getOSName().toLowerCase().startsWith("linux");
	}

	/** This host's LAN address; see iftest, which holds the lookup. */
	public static String getMyInsideIPAddress(boolean preferIPv6) {
		return iftest.getMyInsideIPAddress(preferIPv6);
	}

	/** This host's outside address, or addr when it is given; see iftest. */
	public static String getMyOutsideIPAddress(String addr) {
		return iftest.getMyOutsideIPAddress(addr);
	}

	/**
	 * The address of this host to hand to the peer at hostname: 127.0.0.1 for a peer on this
	 * host, the inside address for a peer on a private network, else the outside address.
	 * null when the peer's name can't be resolved.
	 */
	public static String determineIPAddresstoUse(String hostname) {
		try {
			InetAddress peer = InetAddress.getByName(hostname);
			if (peer.isLoopbackAddress())
				return "127.0.0.1";
			if (peer.isSiteLocalAddress() || peer.isLinkLocalAddress())
				return getMyInsideIPAddress(false);
			return getMyOutsideIPAddress(null);
		}
		catch (Exception e) {
			return null;
		}
	}

	/** v clipped to the range -limit .. limit. */
	public static int sampleClip(int v, int limit) {
		if (v > limit)
			return limit;
		if (v < -limit)
			return -limit;
		return v;
	}
}
