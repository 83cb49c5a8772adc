/*
 * Message event of type 2 that records a move from one state code to another, with an optional
 * ErrorInfo cause.
 */
package bus;

public class TransitionEvent extends MessageEvent {
    /**
     * Null when built with the four-argument constructor; toString then prints cause=[null].
     */
    private final ErrorInfo cause;
    private final int previous;
    private final int current;

    public TransitionEvent(String evtClass, String description, int previous, int current) {
        super(2, evtClass, description);
        this.previous = previous;
        this.current = current;
        this.cause = null;
    }

    public TransitionEvent(String evtClass, String description, int previous, int current, ErrorInfo cause) {
        super(2, evtClass, description);
        this.previous = previous;
        this.current = current;
        this.cause = cause;
    }

    public ErrorInfo getCause() {
        return cause;
    }

    public int getCurrent() {
        return current;
    }

    /**
     * isBaseChanged compares these Enabler.baseCode results rather than the raw previous and
     * current codes.
     */
    public int getCurrentBase() {
        return Enabler.baseCode(current);
    }

    public int getPrevious() {
        return previous;
    }

    public int getPreviousBase() {
        return Enabler.baseCode(previous);
    }

    public boolean isBaseChanged() {
        return getPreviousBase() != getCurrentBase();
    }

    @Override
    public String toString() {
        // Appends the previous and current states by their Enabler state names after the base
        // message text.
        return new StringBuffer(super.toString())
            .append(" prev=[").append(Enabler.EnablerStateNames.nameOf(previous))
            .append("], curr=[").append(Enabler.EnablerStateNames.nameOf(current))
            .append("], cause=[").append(cause).append("]").toString();
    }
}
