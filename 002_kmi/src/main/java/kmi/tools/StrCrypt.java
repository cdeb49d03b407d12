package kmi.tools;

/**
 * A reversible cipher for short texts: each character is XORed with a running key and the
 * result written as two hex digits, so the coded text is printable.
 */
public final class StrCrypt {

	private static final int KEY = 0x5A;

	private StrCrypt() {}

	public static String encrypt(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
			sb.append(Misc.toHex((s.charAt(i) ^ (KEY + 7 * i)) & 0xff, 2));
		return sb.toString();
	}

	/** The text that encrypt turned into s; null when s is no encrypted text. */
	public static String decrypt(String s) {
		if (s.length() % 2 != 0)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length() / 2; i++) {
			String h = s.substring(2 * i, 2 * i + 2);
			if (!h.matches("[0-9A-Fa-f]{2}"))
				return null;
			sb.append((char)((Misc.htoi(h) ^ (KEY + 7 * i)) & 0xff));
		}
		return sb.toString();
	}
}
