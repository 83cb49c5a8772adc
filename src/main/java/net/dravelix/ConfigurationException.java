/*
 * Signals an unknown configured or parsed name; as a MessageParseException subtype it is caught by
 * handlers of parse errors.
 */
package net.dravelix;

/**
 * Thrown when a configured or received name (URI scheme, transport, URI part) is not one the
 * stack knows; callers that parse messages catch it as a MessageParseException.
 */
public class ConfigurationException extends MessageParseException {

	public ConfigurationException(String message) {
		super(message);
	}
}
