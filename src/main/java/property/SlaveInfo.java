package property;

import java.net.InetAddress;

import callback.IoFailureException;
import callback.Listener;
import sip.SipMessage;
import sip.uri.SipUri2;

/**
 * Read side of the master framework as seen by a slave. Every getter takes an info type key and
 * may throw IoFailureException, except getPort. SlaveFramework answers all of its getLocalXxx
 * calls through these methods.
 */
public interface SlaveInfo extends Listener {

    /**
     * Retrieves an infomation related with a specified type
     *
     * @param type IMS framework info type
     * @return host host value set
     * @throws IoFailureException I/O error occurred
     */
    public String getHost(final int type) throws IoFailureException;

    /**
     * Retrieves an infomation related with a specified type
     *
     * @param type IMS framework info type
     * @return flag value set
     * @throws IoFailureException I/O error occurred
     */
    public boolean isSupported(final int type) throws IoFailureException;

    /**
     * Retrieves an infomation related with a specified type
     *
     * @param type IMS framework info type
     * @return URI value set
     * @throws IoFailureException I/O error occurred
     */
    public SipUri2 getUri(final int type) throws IoFailureException;

    /**
     * Retrieves an infomation related with a specified type
     *
     * @param type IMS framework info type
     * @return int value set
     */
    public int getPort(final int type);

    /**
     * Retrieves an infomation related with a specified type
     *
     * @param type IMS framework info type
     * @return address value set
     * @throws IoFailureException I/O error occurred
     */
    public InetAddress getInetAddress(final int type) throws IoFailureException;

    /**
     * Retrieves an infomation related with a specified type
     *
     * @param type IMS framework info type
     * @return value set
     * @throws IoFailureException I/O error occurred
     */
    public Object getValue(final int type) throws IoFailureException;

	/**
	 * Hands a SIP message to the master framework. SlaveStack.forwardMessage sends outgoing
	 * requests and responses through here.
	 */
	void sendMessage(SipMessage message) throws IoFailureException;
}
