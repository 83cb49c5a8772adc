/*
 * Lists three AES key strengths, each with a code value and its salt, key and MAC lengths;
 * KEY_STRENGTH_256, for example, has value 3, salt 16, key 32 and MAC 32.
 */
package zip;

public enum AesKeyStrength {
	/**
	 * In each entry the salt length is half the key length, and the MAC length equals the key
	 * length.
	 */
	KEY_STRENGTH_128 (0x01, 8, 16, 16),
	KEY_STRENGTH_192 (0x02, 12, 24, 24),
	KEY_STRENGTH_256 (0x03, 16, 32, 32);

	private int value;
	private int saltLength;
	private int keyLength;
	private int macLength;

	AesKeyStrength(int value, int saltLength, int keyLength, int macLength) {
		this.value = value;
		this.saltLength = saltLength;
		this.keyLength = keyLength;
		this.macLength = macLength;
	}

	public int getMacLength() {
		return macLength;
	}

	public int getKeyLength() {
		return keyLength;
	}

	public int getValue() {
		return value;
	}

	public int getSaltLength() {
		return saltLength;
	}
}
