/*
 * Base for header value classes, supplying a field-by-field clone that returns null if cloning is
 * refused.
 */
package sip.header;

public abstract class HeaderValueBase implements HeaderValue {
	protected HeaderValueBase() {
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
