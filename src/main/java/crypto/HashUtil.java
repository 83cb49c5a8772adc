/*
 * Computes MD5 hex strings for text and for byte bodies; hash encodes the text as UTF-8 and then
 * delegates to hashBody.
 */
package crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex, as digest authentication (RFC 2617) and branch ids use them.
 */
public final class HashUtil {

	private HashUtil() {
	}

	/**
	 * MD5 of the UTF-8 bytes of text.
	 */
	public static String hash(String text) {
		return hashBody(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * MD5 of a message body; a null body hashes as empty (the H(entity-body) of qop=auth-int).
	 */
	public static String hashBody(byte[] body) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(body == null ? new byte[0] : body);
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking after the shift removes sign extension: byte 0xA5 gives nibbles 10 and 5
				// and is written "a5". The 16 digest bytes always give 32 characters.
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 is an algorithm every Java platform must provide.
			throw new IllegalStateException(e);
		}
	}
}
