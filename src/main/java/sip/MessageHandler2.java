package sip;

import net.dravelix.Connector;

/**
 * This interface handler a SipMessage which received.
 */
public interface MessageHandler2 {

	/**
	 * Handles a message together with the connector it is associated with.
	 */
	void handle(Connector conn, SipMessage msg);

}
