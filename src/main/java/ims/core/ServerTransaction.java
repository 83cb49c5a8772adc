/*
 * Maps each RegisterHandler result code to its name for log output. An unknown code still prints
 * together with its value, so an unlisted code shows up in the logs instead of failing.
 */
package ims.core;

/**
 * Names of the results RegisterHandler reports to its listener (onRegisterResult), for logging.
 */
final class ServerTransaction {

    private ServerTransaction() {
    }

    static String typeName(int type) {
        switch (type) {
        case 1: return "REFRESHED";
        case 2: return "REGISTERED";
        case 3: return "EXPIRED";
        case 11: return "FLOW_OPENED";
        case 12: return "FLOW_CLOSED";
        case 101: return "RECOVER_BLOCKED";
        case -1: return "NO_LINK";
        case -2: return "LINK_LOST";
        case -3: return "ERROR_RESPONSE";
        case -4: return "AUTH_FAILED";
        case -5: return "NETWORK_IO";
        case -100: return "FATAL_ERROR";
        // For example, 7 gives <UNKNOWN(7)>.
        default: return "<UNKNOWN(" + type + ")>";
        }
    }
}
