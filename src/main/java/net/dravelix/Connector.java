/*
 * Abstraction over one TCP, UDP or TLS connection that exposes its addresses, streams and
 * lifecycle, so handlers read and write without knowing the transport.
 */
package net.dravelix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * One transport connection (or UDP peer) with its streams. getMode gives the transport id of
 * TransportTypes: 0 TCP, 1 UDP, 2 TLS.
 */
public interface Connector {

	/**
	 * ConnectorManager finds a connector by comparing this id with equals.
	 */
	public ConnectorId getId();

	public String getTransport();

	public int getMode();

	public InetAddress getLocalAddress();

	public int getLocalPort();

	public InetAddress getRemoteAddress();

	public int getRemotePort();

	public String getLocalEndpoint();

	public String getRemoteEndpoint();

	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream();

	public void setTrafficClass(int trafficClass) throws SocketException;

	public boolean isClosed();

	public void close();
}
