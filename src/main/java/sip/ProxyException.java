/*
 * A SipException subtype built from a message only.
 */
package sip;

public class ProxyException extends SipException {

	public ProxyException(String message) {
		super(message);
	}
}
