/*
 * Splits a value at its first semicolon: the trimmed text before it becomes the value, and the
 * rest, semicolon included, goes to parseParams. toString joins the value and super's rendering of
 * the params.
 */
package sip.header;

public class ValueWithParams extends NameValueHeader {

	private String value;

	public ValueWithParams(String value) {
		if (value == null)
			return;

		int index = value.indexOf(";");
		if (index == -1)
			this.value = value.trim();
		else {
			this.value = value.substring(0, index).trim();

			String params = value.substring(index).trim();
			parseParams(params, ";");
		}
	}

	@Override
	public Object clone() {
		return super.clone();
	}

	@Override
	public String toString() {
		return value + super.toString();
	}
}
