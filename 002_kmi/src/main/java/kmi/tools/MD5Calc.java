package kmi.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests. */
public final class MD5Calc {

	private MD5Calc() {}

	/** The 16 byte MD5 digest of len bytes of buf from off. */
	public static byte[] calc(byte[] buf, int off, int len) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(buf, off, len);
			return md.digest();
		}
		catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.toString());
		}
	}
}
