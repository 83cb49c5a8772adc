/*
 * Carries a lifecycle notification for an outbound flow as a SipOutbound transaction event,
 * optionally tied to a Connector and a reason text. The transaction id is taken from the
 * connector's flow token when the event is constructed, and setTransactionId can overwrite it
 * later.
 */
package sip;

import net.dravelix.Connector;

public class OutboundEvent extends TransactionEvent {

	public enum OutboundEventType implements SubType {
		STARTED, STOPPED, CREATED, CLOSED, IOERROR
	}

	private String transactionId = null;

	private Connector transaction = null;

	private String reason;

	public OutboundEvent(OutboundEventType subType) {
		this(subType, null, null);
	}

	public OutboundEvent(OutboundEventType subType, Connector transaction,
			String reason) {
		super(EventType.SipOutbound, subType, null, null);
		this.transaction = transaction;
		// Without a connector, the id stays null until setTransactionId is called.
		if (transaction != null) {
			this.transactionId = transaction.getId().getFlowToken();
		}
		this.reason = reason;
	}

	public Connector getTransaction() {
		return this.transaction;
	}

	public String getTransactionId() {
		return this.transactionId;
	}

	public String getReason() {
		return this.reason;
	}

	public void setTransactionId(String id) {
		this.transactionId = id;
	}
}
