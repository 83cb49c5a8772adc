/*
 * Holds an RSeq value of up to three space-separated words: a response number, a CSeq number and a
 * method. Words that are not read keep -1, and toString prints all three, e.g. "1 314 INVITE".
 */
package sip.header;

import java.util.StringTokenizer;
import parser.ParseException2;
import sip.SipMethods;

/**
 * RSeqヘッダを表すクラスです。
 */
public class RSeq extends HeaderValueBase {
	/** 応答番号です。 */
	private long responseNumber;

	/** CSeq番号です。 */
	private long cseqNumber;

	/** メソッド値です。 */
	private int method;

	public RSeq(String str) throws ParseException2 {
		// Null returns before the -1 defaults are set, so all three fields stay 0.
		if (str == null) {
			return;
		}

		responseNumber = -1;
		cseqNumber = -1;
		method = -1;

		StringTokenizer st = new StringTokenizer(str.trim(), " ");
		int wordCount = 1;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();

			if (wordCount == 1) {
				try {
					responseNumber = Long.parseLong(token.trim());
				} catch (NumberFormatException e) {
					// A bad number throws IllegalArgumentException, not ParseException2, so
					// callers that only catch ParseException2 do not handle it.
					throw new IllegalArgumentException("illegal rseq part", e);
				}
			} else if (wordCount == 2) {
				try {
					cseqNumber = Long.parseLong(token.trim());
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("illegal cseq part", e);
				}
			} else if (wordCount == 3) {
				method = SipMethods.parseMethod(token.trim());
			} else {
				// A fourth word makes the whole value invalid.
				throw new ParseException2("illegal cseq format");
			}

			wordCount++;
		}
	}

	public long getCseqNumber() {
		return cseqNumber;
	}

	public int getMethod() {
		return method;
	}

	public long getResponseNumber() {
		return responseNumber;
	}

	public String toString() {
		return new StringBuffer().append(responseNumber).append(" ").append(cseqNumber).append(" ").append(SipMethods.methodName(method)).toString();
	}
}
