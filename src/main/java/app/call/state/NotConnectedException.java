/*
 * Thrown by makeCall when the registration or connection check fails.
 */
package app.call.state;

public class NotConnectedException extends Exception {

	NotConnectedException(String s) {
		super(s);
	}

}
