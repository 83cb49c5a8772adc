/*
 * Holds acceptors that all share one ConnectorListener. Adding an acceptor gives it that listener,
 * reads return a copy, and every list access is synchronized on the list.
 */
package net.dravelix;

import java.util.ArrayList;
import java.util.List;

import app.util2.LoggerFactory;
import log.Logger;

public final class AcceptorRegistry {
	private static Logger LOG = LoggerFactory.forClass(AcceptorRegistry.class);

	private ConnectorListener listener;

	private List<Acceptor> acceptors = new ArrayList<Acceptor>();

	public AcceptorRegistry(ConnectorListener listener) {
		// Rejected up front because every added acceptor is given this listener.
		if( listener == null ) {
			throw new IllegalArgumentException("listener is null");
		}
		this.listener = listener;
	}

	public void addAcceptor(Acceptor acceptor) {
		if( LOG.isDebugEnabled() ) {
			LOG.debug("adding acceptor," +
					"address=[" + acceptor.getHost() + "]," +
					"port=[" + acceptor.getPort() + "]," +
					"transport=[" + acceptor.getTransportName() + "]");
		}
		// The listener is set before the acceptor becomes visible in the list.
		acceptor.setListener(this.listener);
		synchronized (acceptors) {
			acceptors.add(acceptor);
		}
	}

	public List<Acceptor> getAcceptors() {
		synchronized (acceptors) {
			// A snapshot copy, so callers can iterate while other threads add or remove acceptors.
			List<Acceptor> newList = new ArrayList<Acceptor>();
			newList.addAll(acceptors);
			return newList;
		}
	}

	public void removeAcceptor(Acceptor acceptor) {

		if( LOG.isDebugEnabled() ) {
			LOG.debug("removing acceptor," +
					"address=[" + acceptor.getHost() + "]," +
					"port=[" + acceptor.getPort() + "]," +
					"transport=[" + acceptor.getTransportName() + "]");
		}
		synchronized (acceptors) {
			// Removal uses Acceptor.equals, which for AbstractAcceptor compares endpoint strings,
			// so an equal acceptor also matches. A missing acceptor is only logged.
			if( acceptors.remove(acceptor) ) {
				if( LOG.isDebugEnabled() ) {
					LOG.debug("acceptor removed");
				}
			}
			else {
				if( LOG.isDebugEnabled() ) {
					LOG.debug("acceptor not found");
				}
			}
		}
	}
}
