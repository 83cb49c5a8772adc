/*
 * Contract for a listening endpoint: its address, port, backlog and transport name, start and
 * close, and the listener that receives the connectors it accepts.
 */
package net.dravelix;

import java.net.InetAddress;

public interface Acceptor {

	public int getPort();

	public void start();

	public void close();

	public void setListener(ConnectorListener listener);

	public String getHost();

	public Connector createConnection(String address, int port);

	public InetAddress getAddress();

	public int getBacklog();

	public String getTransportName();

}
