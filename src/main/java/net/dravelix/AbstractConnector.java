/*
 * Base for connectors. It wraps the transport name and the local and remote addresses and ports in
 * a TransportId, which also serves as the connector's ConnectorId. It also tracks closed and bound
 * flags.
 */
package net.dravelix;

import java.net.InetAddress;

import app.util2.LoggerFactory;
import log.Logger;

public abstract class AbstractConnector implements Connector {

	private static Logger LOG = LoggerFactory.forClass(AbstractConnector.class);

	private TransportId info;

	private boolean closed = false;

	private boolean bound = false;

	protected AbstractConnector(String transport, InetAddress localAddress, int localPort, InetAddress remoteAddress, int remotePort) {

		// A null transport is rejected before the id is built.
		if( transport == null ) {
			throw new IllegalArgumentException("transport name is not specified");
		}
		// createConnectionInfo can be overridden and is called here, so an override runs before
		// subclass fields are set.
		this.info = createConnectionInfo(transport, localAddress, localPort, remoteAddress, remotePort);

		// bound is set only when a remote address is given.
		if( remoteAddress != null ) {
			bound = true;
		}
		if( LOG.isDebugEnabled() ) {
			LOG.debug("creating connector[" + info + "]");
		}
	}

	public InetAddress getLocalAddress() {
		return info.getLocalAddress();
	}

	public void close() {
		// Only marks the connector closed; after this, isClosed returns true.
		closed = true;
	}

	public int getLocalPort() {
		return info.getLocalPort();
	}

	public ConnectorId getId() {
		return info;
	}

	public int getRemotePort() {
		return info.getRemotePort();
	}

	public InetAddress getRemoteAddress() {
		return info.getRemoteAddress();
	}

	public boolean isClosed() {
		return closed;
	}

	protected TransportId createConnectionInfo(String transport, InetAddress localAddress, int localPort, InetAddress remoteAddress, int remotePort) {
		return new TransportId(transport, localAddress, localPort, remoteAddress, remotePort);
	}


	public String getLocalEndpoint() {
		if( getLocalAddress() == null ) {
			return "null:-1";
		}
		else {
			return getLocalAddress().getHostAddress() + ":" + getLocalPort();
		}
	}

	public String getRemoteEndpoint() {
		if( getRemoteAddress() == null ) {
			return "null:-1";
		}
		else {
			return getRemoteAddress().getHostAddress() + ":" + getRemotePort();
		}
	}
}
