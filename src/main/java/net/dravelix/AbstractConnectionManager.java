/*
 * Creates listening acceptors and outbound connectors for UDP, TCP and TLS, tracking them in an
 * AcceptorRegistry and a ConnectorManager. The manager passes itself to the registry as listener,
 * so each acceptor's accepted connections arrive in onConnector and join the same ConnectorManager
 * as outbound ones. Removing an acceptor also closes every tracked connector on its port and
 * transport. When the acceptor is bound to a specific address, only connectors on that host are
 * closed. Static helpers choose a local address from the network interfaces.
 */
package net.dravelix;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import app.util2.LoggerFactory;
import log.Logger;

public abstract class AbstractConnectionManager implements ConnectorListener {


	private static Logger LOG = LoggerFactory.forClass(AbstractConnectionManager.class);

	private ConnectorManager connectors;

	/**
	 * Null until setEnabledProtocols receives a non-null array; only outbound TLS connectors get
	 * it.
	 */
	private String[]                     enabledProtocols       = null;
	private boolean                      trustAllCertificates   = false;

	private AcceptorRegistry acceptors = null;

	private SSLServerSocketFactory sslServerSocketFactory;
	private SSLSocketFactory sslSocketFactory;
	private int trafficClass = -1;

	protected AbstractConnectionManager() {
		// Defaults passed through to ConnectorManager: core 10, max 200, queue size -1, ttl 120.
		this(10, 200, -1, 120);
	}

	protected AbstractConnectionManager(int coreLimit, int maxLimit, int qsize, long ttl) {
		// The registry gets this instance, so every accepted connection reaches onConnector.
		acceptors = new AcceptorRegistry(this);
		// createPoolPolicy is abstract and runs inside this constructor, before any subclass
		// fields are initialised.
		connectors = new ConnectorManager(coreLimit, maxLimit, qsize, ttl, createPoolPolicy());
	}

	protected abstract HandlerFactory createPoolPolicy();


	/**
	 * Returns a local host address
	 * @return Host address
	 */
	public static String getLocalHostAddress() {
		InetAddress localhost = getNonLoopbackAddress();
		if( localhost == null ) {
			try {
				localhost = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				LOG.error("Failed to get local address", e);
				return "127.0.0.1";
			}
		}
		return localhost.getHostAddress();
	}


	/**
	 * Gathers every address of every interface, IPv4 and IPv6 alike, into a set. On IOException it
	 * keeps whatever was gathered and adds the local host address. The result can be empty.
	 */
	public static Set<InetAddress> getAllAddresses() {
		HashSet<InetAddress> all = new HashSet<InetAddress>();
		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			if( ifaces != null ) {
				while (ifaces.hasMoreElements()) {
					NetworkInterface iface = ifaces.nextElement();
					Enumeration<InetAddress> addrs = iface.getInetAddresses();
					while (addrs.hasMoreElements()) {
						all.add(addrs.nextElement());
					}
				}
			}
		} catch (IOException e) {
			try {
				all.add(InetAddress.getLocalHost());
			} catch (UnknownHostException e1) {
				// OK can't convert host name to it's address			
				LOG.error("Failed to get local host address", e1);
			}
		}

		return all;
	}

	public static InetAddress getNonLoopbackAddress() {
		// HashSet order is unspecified, so when several non-loopback addresses exist, which one is
		// returned is not fixed. Returns null when all addresses are loopback.
		Set<InetAddress> all = getAllAddresses();
		Iterator<InetAddress> iter = all.iterator();
		while( iter.hasNext() ) {
			InetAddress addr = iter.next();
			if( !addr.isLoopbackAddress() ) {
				return addr;
			}
		}
		return null;
	}

	public SSLServerSocketFactory getSslServerSocketFactory() {
		return this.sslServerSocketFactory;
	}

	public SSLSocketFactory getSslSocketFactory() {
		return sslSocketFactory;
	}

	/**
	 * Closes and unregisters the acceptor first, then sweeps the connectors that were opened on
	 * its endpoint.
	 */
	public void removeAcceptor(Acceptor acceptor) {
		acceptor.close();
		acceptors.removeAcceptor(acceptor);

		String host = acceptor.getHost();
		int port = acceptor.getPort();
		String transport = acceptor.getTransportName();

		boolean isAnyAddress = false;
		try {
			// If the host cannot be resolved, isAnyAddress stays false and only connectors on
			// exactly that host string are removed.
			isAnyAddress = InetAddress.getByName(host).isAnyLocalAddress();
		} catch (UnknownHostException e) {
			LOG.error("Failed to get host address, address=\"" + host + "\"", e);
		}

		// remove all connection related to this acceptor
		List<Connector> all = connectors.getConnectors();
		Iterator<Connector> iter = all.iterator();
		while( iter.hasNext() ) {
			Connector connector = iter.next();
			String local = connector.getLocalAddress().getHostAddress();
			int localPort = connector.getLocalPort();
			String localTransport = connector.getTransport();
			if( port == localPort && transport.equals(localTransport) ) {

				 if( isAnyAddress || (!isAnyAddress && host.equals(local)) ) {
					 removeConnector(connector);
				 }
			}
		}
	}

	public void removeConnector(Connector connector) {
		// Closes before removing from the manager.
		connector.close();
		connectors.removeConnector(connector);
	}

	public void setEnabledProtocols(String[] enabledProtocols) {
		// Stores a copy, so later changes to the caller's array have no effect. A null argument is
		// ignored and keeps the previous list.
		if( enabledProtocols != null ) {
			String[] newList = new String[enabledProtocols.length];
			System.arraycopy(enabledProtocols, 0, newList, 0, enabledProtocols.length);
			this.enabledProtocols = newList;
		}
	}

	public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	public void setTrafficClass(int trafficClass) {
		this.trafficClass = trafficClass;
	}

	public void closeAll() {
		// Delegates to ConnectorManager.stop; the acceptor registry is left as it is.
		this.connectors.stop();
	}

	@Override
	public void onConnector(Connector connector) {
		if( LOG.isDebugEnabled() ) {
			LOG.debug("accepts new connection," +
					"transport=[" + connector.getTransport() + "]," +
					"local=[" + connector.getLocalAddress().getHostAddress() + ":" + connector.getLocalPort() + "]," +
					"remote=[" + connector.getRemoteAddress().getHostAddress() + ":" + connector.getRemotePort() + "]");
		}
		connectors.addConnector(connector);
	}

	/**
	 * Transport matching ignores case. Anything other than UDP, TCP or TLS throws
	 * IllegalArgumentException before registration. The new acceptor is registered, which makes
	 * this manager its listener, but start is not called here.
	 */
	public Acceptor createAcceptor(String address, int port, String transport) throws IOException {

		if( LOG.isDebugEnabled() ) {
			LOG.debug("creating acceptor," +
					"address=[" + address + "]," +
					"port=[" + port + "]," +
					"transport=[" + transport + "]");
		}

		Acceptor acceptor = null;

		if( "UDP".equalsIgnoreCase(transport) ) {
			acceptor = UdpAcceptor.open(address, port);
		}
		else if( "TCP".equalsIgnoreCase(transport) ) {
			acceptor = TcpServer.open(address, port);
		}
		else if( "TLS".equalsIgnoreCase(transport) ) {

			SSLServerSocketFactory sslServerSocketFactory = getSslServerSocketFactory();

			// A configured server factory wins; otherwise TlsAcceptor builds one using trustAllCertificates.
			if( sslServerSocketFactory != null ) {
				acceptor = TlsAcceptor.bind(sslServerSocketFactory, address, port);
			}
			else {
				acceptor = TlsAcceptor.open(trustAllCertificates, address, port);
			}
		}
		else {
			throw new IllegalArgumentException("Unsupported transport: " + transport);
		}

		acceptors.addAcceptor(acceptor);
		return acceptor;
	}

	public Connector createConnector(String localHost, int localPort, String remoteHost, int remotePort, String transport, int timeout) {

		InetSocketAddress local = null;
		InetSocketAddress remote = null;

		// A null host gives an InetSocketAddress for the wildcard address with the given port; a
		// non-null host is resolved by the InetSocketAddress constructor. The remote side below
		// follows the same rule.
		if( localHost == null ) {
			local = new InetSocketAddress(localPort);
		}
		else {
			local = new InetSocketAddress(localHost, localPort);
		}

		if( remoteHost == null ) {
			remote = new InetSocketAddress(remotePort);
		}
		else {
			remote = new InetSocketAddress(remoteHost, remotePort);
		}

		AbstractConnector connector = null;

		// create connector by transport
		if( "UDP".equalsIgnoreCase(transport) ) {
			// this.trafficClass, -1 unless setTrafficClass was called, is passed to every transport.
			connector = UdpConnector.connect(local, remote, this.trafficClass);
		}
		else if( "TCP".equalsIgnoreCase(transport) ) {
			connector = TcpConnection.connect2(local, remote, timeout, this.trafficClass);
		}
		else if( "TLS".equalsIgnoreCase(transport) ) {

			// A configured SSLSocketFactory is used when present; otherwise TlsConnector builds
			// one from trustAllCertificates. Both paths receive enabledProtocols.
			SSLSocketFactory sslSocketFactory = getSslSocketFactory();

			if( sslSocketFactory != null ) {
				connector = TlsConnector.connect(sslSocketFactory, this.enabledProtocols, local, remote, timeout, this.trafficClass);
			}
			else {
				connector = TlsConnector.createConnector(trustAllCertificates, this.enabledProtocols, local, remote, timeout, this.trafficClass);
			}
		}
		else {
			throw new IllegalArgumentException("Unsupported transport: " + transport);
		}

		// Every connector created here is tracked before it is returned; an unsupported transport
		// throws before any tracking.
		connectors.addConnector(connector);
		return connector;
	}

	public List<Acceptor> getAcceptors() {
		return acceptors.getAcceptors();
	}

	public Connector findConnector(ConnectorId id) {
		return connectors.getConnector(id);

	}

	public List<Connector> getConnectors() {
		return connectors.getConnectors();
	}

	/**
	 * Returns the open sockets of the TLS connectors.
	 */
	public List<Socket> getOpenSockets() {
		return TlsConnector.getActiveSockets();
	}

}
