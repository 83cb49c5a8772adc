/*
 * Two file access modes, each mapped to a mode string such as "r" for READ.
 */
package zip;

public enum FileMode {
	READ("r"),
	WRITE("rw");

	private String mode;

	FileMode(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return mode;
	}
}
