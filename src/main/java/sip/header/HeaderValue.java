package sip.header;

/**
 * A public clone lets callers copy any header value without knowing its type.
 */
public interface HeaderValue extends Cloneable {

	/**
	 * Creates a clone of header value.
	 *
	 * @return Object
	 */
	public Object clone();

	/**
	 * Returns header value text.
	 *
	 * @return header value text.
	 */
	@Override
	public String toString();
}
