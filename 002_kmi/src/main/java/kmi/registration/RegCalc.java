package kmi.registration;

import java.security.SecureRandom;

/**
 * STAND-IN. The unlock-code algorithm of the registration check is not in this tree and is not
 * written here. This stand-in keeps the check in force: every call answers a fresh unpredictable
 * number, so no stored unlock code ever matches (RegMgr.validate refuses every registration) and
 * the licence generators (RHDBFrame, EConfig) write codes that unlock nothing.
 */
public class RegCalc {
	private static final SecureRandom _random = new SecureRandom();

	public static long calc(short seed, long composite) {
		return _random.nextLong();
	}

	public static long calc(short seed, String composite) {
		return _random.nextLong();
	}
}
