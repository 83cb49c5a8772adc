/*
 * Holds the three role numbers and turns one into its name for logs.
 */
package bus;

/**
 * Which side of an INVITE dialog refreshes the session (RFC 4028 refresher) or which UA role a
 * session plays: 0 none, 1 UAC, 2 UAS.
 */
public final class RefresherRole {

	public static final int NONE = 0;

	public static final int UAC = 1;

	public static final int UAS = 2;

	private RefresherRole() {
	}

	public static String name(int role) {
		switch (role) {
		case NONE:
			return "NONE";
		case UAC:
			return "UAC";
		case UAS:
			return "UAS";
		default:
			// Any unlisted role gives no number, so 5 and -1 both read "<UNKNOWN>".
			return "<UNKNOWN>";
		}
	}
}
