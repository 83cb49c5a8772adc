/*
 * Codes that refine a call status cause, with a name lookup that returns "UNKNOWN" for any
 * unlisted code.
 */
package app.sdp;

public final class DetailCause {

    public static final int NONE = 0;
    public static final int RECEIVE_BYE_REQUEST = 1;

    public static String detailCauseName(int code) {
        switch (code) {
            case NONE:
                return "NONE";
            case RECEIVE_BYE_REQUEST:
                return "RECEIVE_BYE_REQUEST";
        }
        return "UNKNOWN";
    }
}
