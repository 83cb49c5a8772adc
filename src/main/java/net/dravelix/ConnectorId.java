/*
 * Identity of one connection, exposed as its flow token.
 */
package net.dravelix;

/**
 * Identifies a connector (a flow); the flow token names it in SIP outbound and across processes.
 */
public interface ConnectorId {

	public String getFlowToken();
}
