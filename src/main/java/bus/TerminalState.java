/*
 * Turns a terminal state code into a fixed name for logs.
 */
package bus;

/**
 * Names of the terminal (registration) state the framework keeps under I_TERMINAL_STATE (65539):
 * 1 while registered, 2 once the registration is inactive again.
 */
public final class TerminalState {
    /**
     * Codes 1 and 2 return from the switch; every other code falls through to the numbered
     * fallback.
     */
    public static final String describeState(int code) {
        switch (code) {
        case 1: return "ACTIVE";
        case 2: return "INACTIVE";
        }
        // Any other code is shown with its number, e.g. 0 gives "<UNKNOWN(0)>".
        return "<UNKNOWN(" + code + ")>";
    }
}
