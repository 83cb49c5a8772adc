/*
 * Callback through which an acceptor hands over each new connector.
 */
package net.dravelix;

/**
 * Receives each connector an acceptor opens (a TCP/TLS connection, or a received UDP datagram).
 */
public interface ConnectorListener {

	public void onConnector(Connector connector);
}
