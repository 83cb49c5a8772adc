/*
 * Single-method contract that supplies the MessageHandler which will read one connector's input.
 */
package net.dravelix;

/**
 * Makes the handler that the connector manager runs for each new connector.
 */
public interface HandlerFactory {

	public MessageHandler createHandler();
}
