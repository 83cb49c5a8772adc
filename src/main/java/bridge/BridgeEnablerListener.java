/*
 * Declares the hooks through which the bridge passes a held incoming request to a listener and
 * receives the listener's verdict on it.
 */
package bridge;

import sip.SipRequest;

/**
 * The two ends of the bridge's "pre-incoming" step: an incoming request is held while the
 * listener gets ready for it (onRequest), and the listener ends the step with a status code
 * (notifyStatus; 200 lets the request through).
 */
public interface BridgeEnablerListener {
    void onRequest(SipRequest request);

    boolean notifyStatus(int code);
}
