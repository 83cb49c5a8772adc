/*
 * Callbacks that return nothing. The ping, pong-timeout and pong-receipt phases each come as a
 * before/after pair, onPingFailed and onNoPongReceived report failures, and the connector
 * callbacks pass a registration id and a flow token along with the Connector.
 */
package sip;

import net.dravelix.Connector;

/**
 * Listener of SIP outbound (RFC 5626) flows and their keep-alive: flows starting and stopping,
 * each flow (connector) added or removed, and the CRLF ping/pong tasks.
 */
public interface EventHandler {

	public void onSipOutboundStarted();

	public void onSipOutboundStopped();

	public void onConnectorAdded(String regId, String flowToken, Connector connector);

	public void onConnectorRemoved(String regId, String flowToken, Connector connector);

	public void onStackStarted();

	public void onStackStopped();

	public void beforePingTask();

	public void afterPingTask();

	public void onPingFailed();

	public void beforePongTimeoutTask();

	public void afterPongTimeout();

	public void onNoPongReceived();

	public void beforeReceivingPong();

	public void afterReceivingPong();
}
