/*
 * Maps a recovery cause number to its constant's name for logs.
 */
package bus;

/**
 * Names of the causes of a quick recovery (RecoveryFramework.quickRecover, RetryEvent):
 * 1 a SIP outbound flow closed, 2 a refresh asked for by the service.
 */
public final class CauseNames {

	public static final int FLOW_CLOSED = 1;

	public static final int REFRESH = 2;

	private CauseNames() {
	}

	public static String describeCause(int cause) {
		switch (cause) {
		case FLOW_CLOSED: return "FLOW_CLOSED";
		case REFRESH: return "REFRESH";
		// Unlisted causes keep their number, e.g. 3 gives "<UNKNOWN(3)>".
		default: return "<UNKNOWN(" + cause + ")>";
		}
	}
}
