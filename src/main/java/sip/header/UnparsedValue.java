/*
 * Keeps raw header text until HeaderField parses it on first access; until then toString returns
 * the text exactly as stored.
 */
package sip.header;

/**
 * 解析されていないヘッダ文字列を表すクラスです。
 */
public class UnparsedValue extends HeaderValueBase {
	/**
	 * 値です。
	 */
	private String value;

	/*
	 * コンストラクタ
	 */

	public UnparsedValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return value;
	}
}
