/*
 * Holds a token value with optional semicolon parameters, such as "x;a=1", printed back as the
 * token followed by the parameter text.
 */
package sip.header;

import parser.ParseException2;

/**
 * トークンを主体に持つ値をもつSIPヘッダを表すクラス。
 */
public class TokenParamHeader extends NameValueHeader {
	/** 値です。 */
	private String value;

	/*
	 * コンストラクタ
	 */

	public TokenParamHeader(String str) throws ParseException2 {
		if (str == null) {
			return;
		}

		int idx = str.indexOf(";");
		if (idx > 0) {
			// The token is trimmed only when parameters follow; otherwise the whole string is kept
			// unchanged.
			value = str.substring(0, idx).trim();
			parseParams(str.substring(idx + 1), ";");
		} else {
			value = str;
		}

		if (value == null) {
			throw new ParseException2("No value : " + str);
		}
	}

	public Object clone() {
		return super.clone();
	}

	public String getValue() {
		return value;
	}

	/**
	 * Returns defaultValue only when the parameter is missing; a present but non-decimal value
	 * makes getLong throw NumberFormatException.
	 */
	public long getLongOrDefault(String paramName, long defaultValue) {
		if (getParam(paramName) == null) {
			return defaultValue;
		} else {
			return getLong(paramName);
		}
	}

	public String toString() {
		return value + super.toString();
	}
}
