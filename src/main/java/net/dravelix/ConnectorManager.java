/*
 * Tracks live connectors in a synchronized list and hands each one to a thread pool, where a fresh
 * handler from the factory reads it until it ends. The list is the shared state: addConnector puts
 * connectors in, while the worker's cleanup and stop take them out. Whichever of those removes a
 * connector first decides whether it gets closed.
 */
package net.dravelix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.util2.LoggerFactory;
import log.Logger;

/**
 * Keeps the open connectors and runs, on a pool thread, the factory's handler for each connector
 * added. When the handler returns (the stream ended), the connector is dropped from the list; a
 * TCP/TLS connector is closed then, while a UDP connector is left open because it shares the
 * acceptor's channel. A negative qsize means no queue: each connector gets its own thread, up to
 * maxLimit. ttl is the idle thread lifetime in seconds.
 */
public class ConnectorManager {
	private static Logger LOG = LoggerFactory.forClass(ConnectorManager.class);

	private final List<Connector> connectors = new ArrayList<Connector>();

	private final HandlerFactory factory;

	private final ThreadPoolExecutor executor;

	public ConnectorManager(int coreLimit, int maxLimit, int qsize, long ttl, HandlerFactory factory) {
		this.factory = factory;
		BlockingQueue<Runnable> queue;
		// Zero or negative qsize uses a SynchronousQueue, which hands work straight to a thread.
		// ThreadPoolExecutor starts threads beyond coreLimit only when the queue cannot take the
		// task.
		if (qsize <= 0) {
			queue = new SynchronousQueue<Runnable>();
		} else {
			queue = new ArrayBlockingQueue<Runnable>(qsize);
		}
		final AtomicInteger count = new AtomicInteger();
		// Math.max keeps the maximum at least coreLimit, since ThreadPoolExecutor rejects a
		// smaller maximum; for example, core 4 and max 2 runs with a maximum of 4.
		this.executor = new ThreadPoolExecutor(coreLimit, Math.max(coreLimit, maxLimit), ttl, TimeUnit.SECONDS, queue,
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "connector-" + count.incrementAndGet());
						// Daemon threads do not keep the process alive at exit.
						t.setDaemon(true);
						return t;
					}
				});
	}

	public void addConnector(final Connector connector) {
		synchronized (connectors) {
			connectors.add(connector);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					factory.createHandler().handle(connector);
				} catch (IOException e) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("connector ended,id=[" + connector.getId() + "]", e);
					}
				} catch (Throwable t) {
					LOG.warn("Failed to handle connector,id=[" + connector.getId() + "]", t);
				} finally {
					// removeConnector returns true only for the first remover, so a connector
					// already closed by stop is not closed again. Mode 1 (UDP) is never closed
					// here.
					if (removeConnector(connector) && connector.getMode() != 1) {
						connector.close();
					}
				}
			}
		});
	}

	public boolean removeConnector(Connector connector) {
		synchronized (connectors) {
			return connectors.remove(connector);
		}
	}

	public Connector getConnector(ConnectorId id) {
		if (id == null) {
			return null;
		}
		synchronized (connectors) {
			for (Connector connector : connectors) {
				if (id.equals(connector.getId())) {
					return connector;
				}
			}
		}
		return null;
	}

	public List<Connector> getConnectors() {
		synchronized (connectors) {
			// Returns a copy, so callers can iterate while other threads add or remove connectors.
			return new ArrayList<Connector>(connectors);
		}
	}

	public void stop() {
		for (Connector connector : getConnectors()) {
			removeConnector(connector);
			connector.close();
		}
		// Interrupts the running handlers after their connectors have been closed.
		executor.shutdownNow();
	}
}
