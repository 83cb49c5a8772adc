/*
 * Source of opaque random strings; one static SecureRandom is shared by all callers.
 */
package random;

import java.security.SecureRandom;

/**
 * Random strings for SIP identifiers (branch, boundary, user info) and digest cnonces.
 */
public final class RandomUtil {

	private static final SecureRandom random = new SecureRandom();

	private RandomUtil() {
	}

	/**
	 * A random non-negative long in base 36: 1 to 13 letters and digits, usually 12 or 13.
	 */
	public static String randomString() {
		// >>> 1 clears the sign bit, so the value lies in 0..2^63-1 and never prints with a minus
		// sign.
		return Long.toString(random.nextLong() >>> 1, 36);
	}

	/**
	 * 16 random bytes as 32 hex digits, usable as a token (e.g. a digest cnonce).
	 */
	public static String randomToken() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder hex = new StringBuilder(32);
		for (byte b : bytes) {
			// High nibble first, then low nibble, each masked to 0..15 so that negative bytes
			// print correctly; byte -1 gives "ff".
			hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}

	/**
	 * Same as randomString.
	 */
	public static String next() {
		return randomString();
	}
}
