/*
 * A layer looks up the next handler with itself as receiver, as TransactionManager's
 * dispatchMessage and notifyContext do. A null handler ends the message or event there.
 */
package sip;

import java.util.Set;
import sip.uri.SipUri;

/**
 * Joins the stack's layers (transport, transactions, dialogs): names the next handler for a
 * message or an event leaving a layer.
 */
public interface TransactionContext {

	public Set<SipUri> getTransportTypes();

	public MessageHandler getMessageHandler(boolean incoming, SipMessage message, MessageHandler receiver);

	public MessageHandler getEventHandler(TransactionEvent event, MessageHandler receiver);
}
