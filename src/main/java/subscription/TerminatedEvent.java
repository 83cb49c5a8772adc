/*
 * Tells the listener a subscription ended, with the reason and retry delay from the
 * Subscription-State header and the NOTIFY body, which is null when the NOTIFY had no content.
 */
package subscription;

import app.content.Content;

public class TerminatedEvent extends MessageBody {

	private SubscriptionStateHeader.SubscriptionReason reason;
	private long retryAfter;

	/**
	 * 
	 * @param reason
	 * @param retryAfter
	 * @param body
	 */
	public TerminatedEvent(SubscriptionStateHeader.SubscriptionReason reason, long retryAfter, Content body) {
		super(body);
		
		this.reason = reason;
		this.retryAfter = retryAfter;
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("reason=[");
		builder.append(reason);
		builder.append("], retryAfter=[");
		builder.append(retryAfter);
		builder.append("], ");
		// The superclass text, holding the body, comes last.
		builder.append(super.toString());
		
		return builder.toString();
	}
	
	
}
