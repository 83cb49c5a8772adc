/*
 * Parses presence text case-insensitively into int codes.
 */
package app.sdp;

public final class Presence {

    public static final int UNKNOWN = -1;
    public static final int AVAILABLE = 0;
    public static final int DND = 1;
    public static final int OFFLINE = 2;

    /**
     * The explicit "UNKNOWN" match and the fallback both return UNKNOWN, so null or unrecognized
     * text such as "busy" gives -1.
     */
    public static int parsePresence(String value) {
        if ("AVAILABLE".equalsIgnoreCase(value)) {
            return AVAILABLE;
        }
        if ("DND".equalsIgnoreCase(value)) {
            return DND;
        }
        if ("OFFLINE".equalsIgnoreCase(value)) {
            return OFFLINE;
        }
        if ("UNKNOWN".equalsIgnoreCase(value)) {
            return UNKNOWN;
        }
        return UNKNOWN;
    }
}
