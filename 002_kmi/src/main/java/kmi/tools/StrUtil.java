package kmi.tools;

/** String helpers. */
public final class StrUtil {

	private StrUtil() {}

	/** Replaces every from in sb, at or after start, by to. */
	public static void stringBufferReplace(StringBuffer sb, int start, String from, String to) {
		int i = sb.indexOf(from, start);
		while (i >= 0 && from.length() > 0) {
			sb.replace(i, i + from.length(), to);
			i = sb.indexOf(from, i + to.length());
		}
	}
}
