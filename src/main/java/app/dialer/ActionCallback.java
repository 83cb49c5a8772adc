/*
 * A single-method listener; implementers handle the user's end-call action in onEndCall.
 */
package app.dialer;

/**
 * Told by an end-call button (CallControl) when the user ends the call with it.
 */
public interface ActionCallback {

    void onEndCall();
}
