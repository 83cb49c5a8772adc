/*
 * Turns a connection code into its name; 1 and 2 are named, and any other code gives
 * <UNKNOWN(code)>.
 */
package bus;

public final class ConnectionStates {
    public static final String describeConnection(int code) {
        switch (code) {
        case 1: return "CONNECTED";
        case 2: return "DISCONNECTED";
        }
        return "<UNKNOWN(" +code+")>";
    }
}
