/*
 * Names the connection states as int codes and turns a code back into its name for log output.
 */
package app.sdp;

public final class ConnectionState {

    public static final int UNKNOWN = -1;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 101;
    public static final int NOT_CONNECTED = 201;
    public static final int DISCONNECTED = 202;

    public static String stateName(int state) {
        switch (state) {
            case UNKNOWN:
                return "UNKNOWN";
            case CONNECTING:
                return "CONNECTING";
            case CONNECTED:
                return "CONNECTED";
            case NOT_CONNECTED:
                return "NOT_CONNECTED";
            case DISCONNECTED:
                return "DISCONNECTED";
        }
        // Any code not listed, e.g. 2, yields "<UNKNOWN>", which stays distinct from the "UNKNOWN"
        // returned for -1.
        return "<UNKNOWN>";
    }
}
