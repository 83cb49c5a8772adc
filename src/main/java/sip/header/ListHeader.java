/*
 * Base for headers whose value is a comma-separated parameter list. It swaps in ParamList during
 * parsing and drops the leading comma from its output.
 */
package sip.header;

import sip.SipParameters;

/**
 * List型のSIPヘッダを表す基底クラスです。
 */
public abstract class ListHeader extends NameValueHeader {
	protected ListHeader() {
	}

	/**
	 * sep is not used; ParamList always splits at commas.
	 */
	protected SipParameters createParams(String str, String sep) {
		return new ParamList(str);
	}

	public Object clone() {
		ListHeader newInst = (ListHeader) super.clone();

		return newInst;
	}

	protected void parseList(String str) {
		super.parseParams(str, ",");
	}

	public String toString() {
		String str = super.toString();

		if (str.length() == 0)
			return str;
		else
			return str.substring(1);
	}
}
