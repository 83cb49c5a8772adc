/*
 * Keeps a header value as the string it was given; HeaderField also uses it for text that failed
 * to parse.
 */
package sip.header;

/**
 * トークンを主体に持つ値をもつSIPヘッダを表すクラスです。
 */
public class TokenValue extends HeaderValueBase {

	private String value;

	/*
	 * コンストラクタ
	 */

	public TokenValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return value;
	}
}
