/*
 * Base for a SIP session endpoint, identified by a non-null id and a port. It creates dialogs and
 * requests through an injected TransactionLayer. It passes incoming requests and transaction
 * events to overridable hooks, whose defaults do nothing or only log at debug level. setStack must
 * be called before createDialog, createMessage or sendAll, because each one dereferences the
 * stack. setListeners must likewise precede clearListeners.
 */
package sip;

import app.util2.LoggerFactory;
import java.util.List;
import java.util.Set;
import log.Logger;
import net.dravelix.ConnectorException;
import sip.header.IdSetHeader;
import sip.uri.SipUri;
import sip.uri.SipUri2;

public class SipSessionBase {

	private static Logger log = LoggerFactory.forClass(SipSessionBase.class);
	private TransactionLayer stack;
	private Set<SipUri> listeners;
	private final String id;
	private final int port;
	private EventHandler handler;

	public SipSessionBase(String id, int port) {
		if (id == null)
			throw new IllegalArgumentException("argument id can't be null");
		this.id = id;
		this.port = port;
	}

	/**
	 * Locks on the shared set itself, so the clear cannot interleave with other code that
	 * synchronizes on the same set.
	 */
	protected void clearListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	/**
	 * Setting the stack as the processor lets SipMessage.send hand the request to the transaction
	 * layer. Without a processor, send marks the message committed and returns without sending it.
	 */
	protected SipRequest createMessage(int method, SipUri2 from, Address to, Address cb) {
		SipRequest request = createDialog(from, to, cb).createRequest(method);
		request.setProcessor(this.stack);
		return request;
	}

	protected SipSession createDialog(SipUri2 from, Address to, Address cb) {
		SipSession session = this.stack.createSession(from, to, cb);
		// Registers this base as the new session's listener.
		session.setListener(this);
		return session;
	}

	protected void onPendingMessage(SipRequest request) throws ConnectorException {
	}

	/**
	 * SipMessage starts dirty, and clones are reset to dirty. A request therefore reaches
	 * onMessage only after setDirty(false) has been called, and otherwise it goes to
	 * onPendingMessage.
	 */
	protected void dispatchMessage(SipRequest msg) throws ConnectorException {
		if (msg.isDirty()) {
			onPendingMessage(msg);
		} else {
			onMessage(msg);
		}
	}

	protected void onResponse(SipResponse response) throws ConnectorException {

	}

	protected void onMessage(SipRequest request) throws ConnectorException {

	}

	void notifyEvent(TransactionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("event notified,type=[" + event.getEventType().name() + "],subtype=[" + event.getSubType().name()
					+ "]");
		}
		handleEvent(event);
	}

	protected void handleEvent(TransactionEvent event) {
		// Only Error events with an ACK_NOT_RECEIVED or PRACK_NOT_RECEIVED subtype reach a hook,
		// and every other event is ignored. The cast assumes that Error events carry an
		// ErrorSubType.
		if (event.getEventType() == TransactionEvent.EventType.Error) {
			TransactionEvent.ErrorSubType et = (TransactionEvent.ErrorSubType) event.getSubType();
			if (et == TransactionEvent.ErrorSubType.ACK_NOT_RECEIVED) {
				onAckNotReceived(event);
			} else if (et == TransactionEvent.ErrorSubType.PRACK_NOT_RECEIVED) {
				onPrackNotReceived(event);
			}
		}
	}

	public final String getId() {
		return this.id;
	}

	/**
	 * By default this reports no allowed-method set and accepts every request.
	 */
	public IdSetHeader getAllowedMethods() {
		return null;
	}

	public final int getPort() {
		return this.port;
	}

	public EventHandler getHandler() {
		return handler;
	}

	public boolean accepts(SipRequest msg) {
		return true;
	}

	protected void onAckNotReceived(TransactionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("no ACK event received");
		}
	}

	protected void onPrackNotReceived(TransactionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("no PRACK event received");
		}
	}

	void setListeners(Set<SipUri> listeners) {
		this.listeners = listeners;
	}

	/**
	 * Hands the whole address list to the stack in one call.
	 */
	public void sendAll(List<Address> listener) {
		this.stack.addMessages(listener);
	}

	public void setStack(TransactionLayer stack) {
		this.stack = stack;
	}

	public void setHandler(EventHandler handler) {
		this.handler = handler;
	}
}
