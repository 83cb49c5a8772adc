/*
 * Holds a Retry-After value: delta seconds, an optional comment in parentheses and optional
 * semicolon parameters, parsed from one string and printed back in that order.
 */
package sip.header;

import parser.ParseException2;

/**
 * Retry-After ヘッダを表すクラスです。
 */
public class RetryAfter extends NameValueHeader {
	/** 値の部分を表す秒です。 */
	private long seconds;

	/** コメントです。 */
	private String comment;

	/*
	 * コンストラクタ
	 */

	public RetryAfter(String str) throws ParseException2 {
		if (str == null) {
			return;
		}

		int semiIdx = str.indexOf(";");

		if (semiIdx > 0) {
			// The substring keeps its leading ';', which is passed to parseParams along with the
			// rest.
			parseParams(str.substring(semiIdx), ";");
		}

		int leftIdx = str.indexOf("(");
		int rightIdx = -1;

		if (leftIdx > 0) {
			rightIdx = str.indexOf(")", leftIdx);
			if (rightIdx != -1) {
				comment = str.substring(leftIdx + 1, rightIdx);
			}
		}

		// For "120 (busy);duration=60" the comment is "busy" and the seconds come from the text
		// before '(', giving 120. An opening '(' with no ')' and no ';' falls to the final branch
		// and is rejected.
		try {
			if (leftIdx > 0 && rightIdx > 0) {
				seconds = Long.parseLong(str.substring(0, leftIdx).trim());
			} else if (semiIdx > 0) {
				seconds = Long.parseLong(str.substring(0, semiIdx).trim());
			} else if (leftIdx < 0 && semiIdx < 0) {
				seconds = Long.parseLong(str.trim());
			} else {
				throw new ParseException2("No delta-seconds : [" + str + "]");
			}
		} catch (NumberFormatException e) {
			throw new ParseException2("failed to parse delta [" + str + "]");
		}
	}

	public Object clone() {
		return super.clone();
	}

	public long getSeconds() {
		return seconds;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(Long.toString(seconds));

		// The comment is printed padded with spaces, e.g. "120 (busy) " before the parameter text.
		if (comment != null) {
			buf.append(" ").append("(")
				.append(comment).append(")").append(" ");
		}

		buf.append(super.toString());

		return buf.toString();
	}
}
