/*
 * Base for acceptors. It holds the bound address, the port and the listener, plus an endpoint
 * string "host:port;transport" that alone decides equals, hashCode and toString.
 */
package net.dravelix;

import java.net.InetAddress;

import app.util2.LoggerFactory;
import log.Logger;

public abstract class AbstractAcceptor implements Acceptor {
	private static Logger LOG = LoggerFactory.forClass(AbstractAcceptor.class);

	private ConnectorListener listener;

	private int port;

	private InetAddress address;

	private String endpoint;

	protected AbstractAcceptor(InetAddress address, int port, String transportName) {
		this.address = address;
		this.port = port;
		this.endpoint = buildEndpoint(address.getHostAddress(), port, transportName);
	}

	/**
	 * Called from the constructor, so an override runs before the subclass's own fields are
	 * initialised.
	 */
	protected String buildEndpoint(String address, int port, String transportName) {
		return address + ":" + port + ";" + transportName;
	}

	public int getPort() {
		return this.port;
	}

	public void setListener(ConnectorListener listener) {
		this.listener = listener;
	}

	public String getHost() {
		return this.address.getHostAddress();
	}

	@Override
	public boolean equals(Object obj) {

		if( obj == null || !(obj instanceof AbstractAcceptor) ) {
			return false;
		}
		if( this == obj ) {
			return true;
		}
		return endpoint.equals(((AbstractAcceptor)obj).endpoint);
	}

	@Override
	public int hashCode() {
		return endpoint.hashCode();
	}

	@Override
	public Connector createConnection(String address, int port) {
		return null;
	}

	public InetAddress getAddress() {
		return address;
	}

	public ConnectorListener getListener() {
		return listener;
	}

	/**
	 * Any exception, including an interrupt, is logged at debug level and the method returns
	 * early.
	 */
	protected void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Failed to sleep", e);
			}
		}
	}

	@Override
	public String toString() {
		return endpoint;
	}
}
