/*
 * Checked exception for wire parse failures; the two-argument form keeps the underlying cause, as
 * SipParser does when it wraps ParseException2.
 */
package net.dravelix;

/**
 * Thrown when a message or one of its parts (URI, transport name, ...) read off the wire cannot
 * be parsed.
 */
public class MessageParseException extends Exception {

	public MessageParseException(String message) {
		super(message);
	}

	public MessageParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
