/*
 * TimeOffset that shifts a time back by ten: adjust(100) returns 90.
 */
package app.sip.timer;

/**
 * 対象時刻から10を引いた値を返す<br>
 */
public class SubtractTenOffset implements TimeOffset {
	@Override
    public long adjust(long time) {
		return time - 10L;
	}
}
