/*
 * Two AES versions, each carrying the number returned by getVersion.
 */
package zip;

public enum AesVersion {
	ONE (0x01),
	TWO (0x02);

	private int version;

	AesVersion(int version) {
		this.version = version;
	}

	/**
	 * @return the version
	 */
	public int getVersion() {
		return version;
	}
}
