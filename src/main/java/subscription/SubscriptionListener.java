/*
 * Callbacks a subscription session fires at its listener, which as an interceptor also sees
 * outgoing requests and responses.
 */
package subscription;

import intercept.MessageInterceptor;

public interface SubscriptionListener extends MessageInterceptor {

	public void onSubscribed();

	public void onUnsubscribed();

	public void onNotify(MessageBody messageBody);

	public void onTerminated(TerminatedEvent event);

	public void onEvent(SubscriptionEvent event);

}
