/*
 * Read access to IMS values by int key and to enabler state by id, plus hooks to set listeners,
 * store credentials and unregister by string id.
 */
package app.ims.recovery;

import java.net.InetAddress;

import bus.MessageEvent;
import bus.Setting;

import sip.SipMessage;
import sip.uri.SipUri2;

public interface ImsInfo {
    int getEnablerState(String str);

    SipUri2 getUriInfo(int i);

    boolean getBoolInfo(int i);

    int getIntInfo(int i);

    void setRegistrationListener(MessageEvent messageEvent);

    String getStringInfo(int i);

    InetAddress getAddressInfo(int i);

    void setCredentials(String str, SipMessage sipMessage);

    void setSubscriptionListener(Setting setting);

    void unregister(String str);
}
