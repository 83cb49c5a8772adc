/*
 * Compression methods, each paired with the numeric code that getCode returns.
 */
package zip;

public enum CompressionMethod {

	STORE(0),
	DEFLATE(8),
	AES_INTERNAL_ONLY(99);

	private int code;

	CompressionMethod(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
