/*
 * Immutable value that names one flow, with every field final and set in the constructor. equals
 * compares the transport case-insensitively and the addresses with InetAddress.equals. hashCode
 * and the flow token both come from toString, which lowercases the transport and prints addresses
 * as numeric text, so equal ids hash alike.
 */
package net.dravelix;

import java.net.InetAddress;

/**
 * ConnectorId of a connector: transport name plus local and remote endpoints. Two ids are equal
 * when all five parts are.
 */
public class TransportId implements ConnectorId {

	private final String transport;

	private final InetAddress localAddress;

	private final int localPort;

	private final InetAddress remoteAddress;

	private final int remotePort;

	public TransportId(String transport, InetAddress localAddress, int localPort, InetAddress remoteAddress, int remotePort) {
		this.transport = transport;
		this.localAddress = localAddress;
		this.localPort = localPort;
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;
	}

	public String getTransport() {
		return transport;
	}

	public InetAddress getLocalAddress() {
		return localAddress;
	}

	public int getLocalPort() {
		return localPort;
	}

	public InetAddress getRemoteAddress() {
		return remoteAddress;
	}

	public int getRemotePort() {
		return remotePort;
	}

	@Override
	public String getFlowToken() {
		return toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof TransportId)) {
			return false;
		}
		TransportId other = (TransportId) obj;
		// transport must be non-null here and in toString, or a NullPointerException follows.
		return transport.equalsIgnoreCase(other.transport) && localPort == other.localPort && remotePort == other.remotePort
				&& equal(localAddress, other.localAddress) && equal(remoteAddress, other.remoteAddress);
	}

	private static boolean equal(InetAddress a, InetAddress b) {
		// A null address equals only another null.
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Hashing the string form keeps hashCode consistent with equals: TCP and tcp both print as
		// tcp.
		return toString().hashCode();
	}

	@Override
	public String toString() {
		// Example: transport TCP, both addresses null, ports 5060 and 5061 give
		// tcp:null:5060-null:5061.
		return transport.toLowerCase() + ":" + host(localAddress) + ":" + localPort + "-" + host(remoteAddress) + ":" + remotePort;
	}

	private static String host(InetAddress address) {
		return address == null ? "null" : address.getHostAddress();
	}
}
