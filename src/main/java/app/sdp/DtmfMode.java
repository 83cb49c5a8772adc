/*
 * Maps DTMF modes between case-insensitive text and int codes, and back to display names.
 */
package app.sdp;

public final class DtmfMode {

    public static final int UNKNOWN = -1;
    public static final int NONE = 0;
    public static final int INBAND = 1;
    public static final int OUTBAND = 2;

    /**
     * Null or unmatched text gives UNKNOWN; because matching ignores case, display names
     * round-trip, e.g. "Inband" parses to INBAND.
     */
    public static int parseMode(String value) {
        if ("NONE".equalsIgnoreCase(value)) {
            return NONE;
        }
        if ("INBAND".equalsIgnoreCase(value)) {
            return INBAND;
        }
        if ("OUTBAND".equalsIgnoreCase(value)) {
            return OUTBAND;
        }
        return UNKNOWN;
    }

    public static String modeName(int mode) {
        switch (mode) {
            case NONE:
                return "None";
            case INBAND:
                return "Inband";
            case OUTBAND:
                return "Outband";
            case UNKNOWN:
                return "Uknown";
        }
        // Reached only for codes outside the four constants.
        return "<Uknown>";
    }
}
