/*
 * Framework-sourced notice carrying a failure type code and an optional ErrorInfo cause. Both
 * constructors pass event code 1, source "framework" and a null third argument to MessageEvent.
 * toString adds the type's name and the cause. FailureTypeNames maps type codes to names for
 * logging.
 */
package bus;

public class FailureNotice extends MessageEvent {
    private ErrorInfo cause;
    private int type2;

    public FailureNotice(int t) {
        // The cause defaults to null, which toString prints as the text null.
        this(t, null);
    }

    public FailureNotice(int t, ErrorInfo info) {
        super(1, "framework", null);
        this.type2 = t;
        this.cause = info;
    }

    public ErrorInfo getCause() {
        return cause;
    }

    public int getType2() {
        return type2;
    }

    @Override
    public String toString() {
        return new StringBuffer(super.toString())
                .append(" type=[")
                .append(FailureTypeNames.nameOf(type2))
                .append("], cause=[")
                .append(cause)
                .append("]")
                .toString();
    }

    public static final class FailureTypeNames {
        public static final String nameOf(int type) {
            // Codes fall into three groups: -1 to 3, 11 to 15, and 21 to 22. For example, 13 gives
            // RECOVERING, and 7 falls to the default label, which includes the raw number 7.
            switch (type) {
                case -1:
                    return "NONE";
                case 0:
                    return "STARTED";
                case 1:
                    return "STOPPED";
                case 2:
                    return "ABORTED";
                case 3:
                    return "FAILED";
                case 21:
                    return "CONNECTED";
                case 22:
                    return "DISCONNECTED";
                case 11:
                    return "STARTING";
                case 12:
                    return "STOPPING";
                case 13:
                    return "RECOVERING";
                case 14:
                    return "BEFORE_STARTING";
                case 15:
                    return "BEFORE_RECOVERING";
                default:
                    return "<UNKNWON(" + type + ")>";
            }
        }
    }
}
