/*
 * Wraps an Address parsed from header text or built from a display name and SipUri2, and prints
 * whatever that Address prints.
 */
package sip.header;

import parser.ParseException2;
import sip.Address;
import sip.uri.SipUri2;

/**
 * アドレス(Addr-Spec or Name-Addr)を値に含むSIPヘッダを表すクラスです。
 */
public class GenericHeader extends HeaderValueBase {
	/** SIPヘッダの値の部分です。 */
	private Address inner;

	public GenericHeader(String addr) throws ParseException2 {
		this(new Address(addr));
	}

	public GenericHeader(String name, SipUri2 uri) {
		this(new Address(name, uri));
	}

	public GenericHeader(Address uri) {
		inner = uri;
	}

	public Address getInner() {
		return inner;
	}

	public Object clone() {
		// The Address is cloned too, so the copy does not share it with the original.
		GenericHeader newInst = (GenericHeader) super.clone();

		newInst.inner = (Address) inner.clone();

		return newInst;
	}

	public String toString() {
		return inner.toString();
	}
}
