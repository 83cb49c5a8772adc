package app.sip.timer;

/**
 * 時間オフセット算出<br>
 */
public interface TimeOffset {
	/**
	 * 対象時刻のオフセットを返す<br>
	 * 
	 * @param time 調整対象時刻
	 * @return 調整後時刻
	 */
	long adjust(long time);
}
