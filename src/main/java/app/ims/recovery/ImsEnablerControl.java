/*
 * Control surface for enablers that ImsSipStack obtains by casting the framework bus. It extends
 * Listener with listener registration, enabler registration and removal, and state queries;
 * registration and state queries can fail with IoFailureException.
 */
package app.ims.recovery;

import callback.IoFailureException;
import callback.Listener;

import bridge.BridgeEnablerListener;
import bridge.BridgeListener;

import sip.SipMessage;
import sip.SipRequest;

public interface ImsEnablerControl extends Listener {
    void addEventListener(BridgeListener listener);

    void addStateListener(BridgeEnablerListener listener);

    boolean hasCredential(String str);

    boolean isInfoEnabled(int i);

    boolean isRegistered(String str);

    int queryEnablerState(String str) throws IoFailureException;

    void onCancel();

    void registerEnabler(String str, SipMessage sipMessage) throws IoFailureException;

    void removeEnabler(String str);

    void removeStateListener(BridgeEnablerListener bridgeEnablerListener);

    void setRequestHandler(SipRequest sipRequest);
}
