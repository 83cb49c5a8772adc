/*
 * Entry points into a slave framework for SIP messages, connection changes and notices, plus
 * per-role state queries.
 */
package property;

import sip.SipMessage;

import bus.MessageEvent;
import bus.Setting;

public interface MasterBridge {

    public void onSipMessage(SipMessage msg);

    public void onConnected(boolean isConnected);

    public int getSessionCount(String roleName);

    public void onNotice(MessageEvent event);

    public Setting getSessionHandle(String roleName);

}
