/*
 * Defines media mode codes, parses them from text case-insensitively, names them for display, and
 * classifies them as silent or inactive. The two predicates each match exactly two constants, and
 * SDP_INACTIVE_SILENT satisfies both.
 */
package app.sdp;

public final class MediaMode {
    public static final int UNKNOWN = -1;
    public static final int NONE = 0;
    public static final int SDP_INACTIVE_SILENT = 65;
    public static final int SDP_INACTIVE_NOMEDIA = 66;
    public static final int SDP_SENDONLY_SILENT = 129;
    public static final int SDP_SENDONLY_NOMEDIA = 130;
    public static final int RTP_SOUND = 256;

    /**
     * Null or any unmatched text returns UNKNOWN; e.g. "sdp_sendonly_silent" returns 129.
     */
    public static int parseMode(String value) {
        if ("NONE".equalsIgnoreCase(value)) {
            return NONE;
        }
        if ("SDP_INACTIVE_SILENT".equalsIgnoreCase(value)) {
            return SDP_INACTIVE_SILENT;
        }
        if ("SDP_INACTIVE_NOMEDIA".equalsIgnoreCase(value)) {
            return SDP_INACTIVE_NOMEDIA;
        }
        if ("SDP_SENDONLY_SILENT".equalsIgnoreCase(value)) {
            return SDP_SENDONLY_SILENT;
        }
        if ("SDP_SENDONLY_NOMEDIA".equalsIgnoreCase(value)) {
            return SDP_SENDONLY_NOMEDIA;
        }
        if ("RTP_SOUND".equalsIgnoreCase(value)) {
            return RTP_SOUND;
        }
        return UNKNOWN;
    }

    /**
     * Names match the parse strings except NONE, which prints as "None"; parsing still accepts
     * that because case is ignored.
     */
    public static String modeName(int mode) {
        switch (mode) {
            case NONE:
                return "None";
            case SDP_INACTIVE_SILENT:
                return "SDP_INACTIVE_SILENT";
            case SDP_INACTIVE_NOMEDIA:
                return "SDP_INACTIVE_NOMEDIA";
            case SDP_SENDONLY_SILENT:
                return "SDP_SENDONLY_SILENT";
            case SDP_SENDONLY_NOMEDIA:
                return "SDP_SENDONLY_NOMEDIA";
            case RTP_SOUND:
                return "RTP_SOUND";
            case UNKNOWN:
                return "Uknown";
        }
        return "<Uknown>";
    }

    /**
     * True for SDP_INACTIVE_SILENT and SDP_SENDONLY_SILENT only; NONE, the NOMEDIA modes,
     * RTP_SOUND and UNKNOWN give false.
     */
    public static boolean isSilent(int mode) {
        return mode == SDP_INACTIVE_SILENT
                || mode == SDP_SENDONLY_SILENT;
    }

    /**
     * True only for the two SDP_INACTIVE modes, so a send-only mode such as 129 gives false.
     */
    public static boolean isInactive(int mode) {
        return mode == SDP_INACTIVE_SILENT
                || mode == SDP_INACTIVE_NOMEDIA;
    }
}
