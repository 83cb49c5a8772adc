package app.dialer;

/**
 * Ends a call and sets the listener for ending a call.
 */
public interface CallControl {
    /**
     * Implementations notify this listener when a call ends.
     */
    void setOnEndCallListener(ActionCallback listener);

    void endCall();
}
