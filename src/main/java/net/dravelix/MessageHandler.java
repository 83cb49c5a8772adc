/*
 * Contract for reading one connector; handle blocks until that connector's input ends.
 */
package net.dravelix;

import java.io.IOException;

/**
 * Reads and handles what arrives on one connector; returns when the connector's stream ends.
 */
public interface MessageHandler {

	public void handle(Connector connector) throws IOException;
}
