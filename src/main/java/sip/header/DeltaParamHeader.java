/*
 * Holds a value made of a number of seconds optionally followed by semicolon-separated parameters,
 * such as "3600;a=b", and prints the number followed by the parameter text.
 */
package sip.header;

/**
 * 時間を秒で表す値を主体に持つパラメータ文字列を表すクラスです。
 */
public class DeltaParamHeader extends NameValueHeader {
	/** 値の部分を表す秒です。 */
	private long seconds = -1;

	/*
	 * コンストラクタ
	 */

	public DeltaParamHeader() {
	}

	/**
	 * Null leaves seconds at -1. Text that does not start with a decimal number makes
	 * Long.parseLong throw NumberFormatException.
	 */
	public DeltaParamHeader(String str) {
		if (str == null) {
			return;
		}

		int idx = str.indexOf(";");
		if (idx > 0) {
			seconds = Long.parseLong(str.substring(0, idx).trim());
			parseParams(str.substring(idx + 1), ";");
		} else {
			// Without a semicolon the whole untrimmed text must be the number.
			seconds = Long.parseLong(str);
		}
	}

	public synchronized Object clone() {
		return super.clone();
	}

	public synchronized long getSeconds() {
		return seconds;
	}

	public synchronized void setSeconds(long seconds) {
		this.seconds = seconds;
	}

	public synchronized String toString() {
		return String.valueOf(seconds) + super.toString();
	}
}
