/*
 * Turns a service state code into its name: 0 to 7 cover the stop, start, run, abort, stopping and
 * recovery phases, -1 is INVALID, and anything else gives <UNKNOWN>.
 */
package bus;

public final class ServiceStates {
    public static final String describeService(int code) {
        switch (code) {
        case 0: return "STOP";
        case 1: return "STARTING_CORE";
        case 2: return "STARTING_SRV";
        case 3: return "RUN";
        case 4: return "ABORTING";
        case 5: return "STOPPING";
        case 6: return "RECOVERING_CORE";
        case 7: return "RECOVERING_SRV";
        case -1: return "INVALID";
        default: return "<UNKNOWN>";
        }
    }
}
