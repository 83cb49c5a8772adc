/*
 * Holds a CSeq value as a sequence number and an int method code, built either from checked
 * numbers or from "number method" text, and printed back through SipMethods.
 */
package sip.header;

import parser.ParseException2;
import sip.SipMethods;

/**
 * CSeqヘッダを表すクラスです。
 */
public class CSeq extends HeaderValueBase {
	/** シーケンス番号です。 */
	private long seqNumber = -1;

	/** リクエストメソッドです。 */
	private int method = -1;

	/*
	 * コンストラクタ
	 */

	public CSeq(long seqNumber, int method) {
		// Zero is accepted; only negative numbers and negative method codes are refused.
		if (seqNumber < 0) {
			throw new IllegalArgumentException("cseq number must be positive");
		}
		if (method < 0) {
			throw new IllegalArgumentException("method must not be null");
		}

		this.seqNumber = seqNumber;
		this.method = method;
	}

	/**
	 * Splits at the first space, so "101 INVITE" gives 101 and the method code that
	 * SipMethods.parseMethod returns for "INVITE".
	 */
	public CSeq(String str) throws ParseException2 {
		int index = str.indexOf(" ");
		// Text with no space, or starting with one, has no number part.
		if (index <= 0) {
			throw new ParseException2("illegal cseq format");
		}

		try {
			seqNumber = Long.parseLong(str.substring(0, index).trim());
		} catch (NumberFormatException e) {
			throw new ParseException2("illegal cseq number");
		}

		method = SipMethods.parseMethod(str.substring(index + 1).trim());
	}

	public int getMethod() {
		return method;
	}

	public long getSeqNumber() {
		return seqNumber;
	}

	public Object clone() {
		return super.clone();
	}

	public String toString() {
		return new StringBuffer().append(seqNumber).append(" ").append(SipMethods.methodName(method)).toString();
	}
}
