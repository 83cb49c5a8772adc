/*
 * Encodes a password char array as UTF-8 bytes and can clear the characters afterwards.
 */
package encoding;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Password characters as UTF-8 bytes for key derivation.
 */
public final class PasswordBytes {

	private PasswordBytes() {
	}

	/**
	 * With wipe, the password characters are overwritten with zeros once converted.
	 */
	public static byte[] toBytes(char[] password, boolean wipe) {
		ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
		// The encoder's backing array can be larger than its content, so only the range from
		// position to limit is copied; for example "ab" gives exactly two bytes.
		byte[] bytes = Arrays.copyOfRange(encoded.array(), encoded.position(), encoded.limit());
		if (wipe) {
			Arrays.fill(password, '\0');
		}
		return bytes;
	}
}
