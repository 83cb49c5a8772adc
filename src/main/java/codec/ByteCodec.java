/*
 * Wraps the JDK Base64 codecs in static byte-array helpers: strict basic encoding, lenient MIME
 * decoding.
 */
package codec;

import java.util.Base64;

/**
 * Base64 (RFC 4648, with padding, no line breaks) from bytes to bytes: SDES inline keys, AKA
 * nonces and auts, encrypted settings.
 */
public final class ByteCodec {

	private ByteCodec() {
	}

	public static byte[] encode(byte[] data) {
		// Output never contains line breaks; an empty array encodes to an empty array.
		return Base64.getEncoder().encode(data);
	}

	/**
	 * Line breaks and other MIME noise in the input are skipped.
	 */
	public static byte[] decode(byte[] data) {
		// Uses the MIME decoder rather than the basic one.
		return Base64.getMimeDecoder().decode(data);
	}
}
