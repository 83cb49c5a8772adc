/*
 * Lists the lifecycle state codes of the call service and names them for logs; VoipCallService
 * passes these values as literals, e.g. 300 for ACTIVE, 100 for DISABLED and 0 for INACTIVE.
 */
package app.sdp;

public final class SessionState {

    public static final int INACTIVE = 0;
    public static final int DISABLED = 100;
    public static final int ACTIVATING = 200;
    public static final int ACTIVE = 300;
    /**
     * The four PEND_NET codes follow ACTIVE in steps of one, from 301 to 304.
     */
    public static final int PEND_NET_ACQUIRING = 301;
    public static final int PEND_NET_WAITED = 302;
    public static final int PEND_NET_BLOCKED = 303;
    public static final int PEND_NET_ACQUIRED = 304;
    public static final int DEACTIVATING = 400;
    public static final int PEND_STOP_SESSIONS = 401;

    /**
     * Every constant has a case, so only codes outside them, such as 500, reach the "<UNKNOWN>"
     * fallback.
     */
    public static final String stateName(int state) {
        switch (state) {
            case INACTIVE:
                return "INACTIVE";
            case DISABLED:
                return "DISABLED";
            case ACTIVATING:
                return "ACTIVATING";
            case ACTIVE:
                return "ACTIVE";
            case PEND_NET_ACQUIRING:
                return "PEND_NET_ACQUIRING";
            case PEND_NET_WAITED:
                return "PEND_NET_WAITED";
            case PEND_NET_BLOCKED:
                return "PEND_NET_BLOCKED";
            case PEND_NET_ACQUIRED:
                return "PEND_NET_ACQUIRED";
            case DEACTIVATING:
                return "DEACTIVATING";
            case PEND_STOP_SESSIONS:
                return "PEND_STOP_SESSIONS";
        }
        return "<UNKNOWN>";
    }
}
