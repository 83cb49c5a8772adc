/*
 * TimeOffset that ignores its input: adjust(5000) and adjust(0) both return -1.
 */
package app.sip.timer;

/**
 * 対象時刻に関わらず常に-1を返す<br>
 */
public class MinusOneOffset implements TimeOffset {
	@Override
    public long adjust(long time) {
		return -1L;
	}
}
