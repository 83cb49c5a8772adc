/*
 * Contract each stack layer implements: processMessage gets either a request or a response with
 * the other null, and the layer forwards through the context set by setContext.
 */
package sip;

import java.io.IOException;

/**
 * One layer of the stack. processMessage takes an incoming (from below) or outgoing (from above)
 * request or response; events travel up through handleEvent.
 */
public interface MessageHandler {

	public void processMessage(boolean incoming, SipRequest request, SipResponse response) throws IOException, SipException;

	public void handleEvent(TransactionEvent event);

	public void setContext(TransactionContext context);

	public TransactionContext getContext();
}
