/*
 * Checked exception for a connector or message that lacks what was asked for, with an optional
 * cause.
 */
package net.dravelix;

/**
 * Thrown when a connector or a message passed through it lacks what the caller asked for.
 */
public class ConnectorException extends Exception {

	public ConnectorException(String message) {
		super(message);
	}

	public ConnectorException(String message, Throwable cause) {
		super(message, cause);
	}
}
