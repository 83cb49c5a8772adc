/*
 * Holds a header value that is a single long, read from decimal text or given directly.
 */
package sip.header;

/**
 * 値が数値を取るSIPヘッダを表すクラスです。
 */
public class NumericHeader extends HeaderValueBase {
	/** 値です。 */
	private long value;

	/*
	 * コンストラクタ
	 */

	public NumericHeader(String str) {
		// Non-numeric text throws NumberFormatException.
		value = Long.parseLong(str);
	}

	public NumericHeader(long val) {
		value = val;
	}

	public long getValue() {
		return value;
	}

	public String toString() {
		// A negative value prints as an empty string.
		if (value < 0) { // 未設定の場合
			return "";
		} else { // 設定時
			return Long.toString(value);
		}
	}
}
