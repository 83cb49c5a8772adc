/*
 * Routes every alarm request through AlarmManager.setAlarmClock, converting elapsed-realtime
 * trigger times to wall-clock time first because alarm clocks take wall-clock times.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.SystemClock;

/**
 * alarm clockタイプのスケジューラを乗せ換えるためのアダプタ。
 */
public class AlarmClockSetter extends AlarmManagerWrapper {
    private static String tag = "WakefulAlarmSetter";

    public AlarmClockSetter(AlarmManager alarmManager) {
        super(alarmManager);
    }

    // 経過時間基準の時刻を壁時計基準の時刻に変換する
    private long adjustTime(int type, long triggerAtTime) {
        if (type == AlarmManager.ELAPSED_REALTIME || type == AlarmManager.ELAPSED_REALTIME_WAKEUP) {
            // Adds the current wall-clock minus boot-clock offset to the trigger; e.g. wall
            // 1,000,000, elapsed 200,000 and trigger 250,000 give 1,050,000, still 50,000 ms
            // ahead.
            return System.currentTimeMillis() - SystemClock.elapsedRealtime() + triggerAtTime;
        } else {
            return triggerAtTime;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void set(int type, long triggerAtTime, PendingIntent operation) {
        long newTriggerAtTime = adjustTime(type, triggerAtTime);
        // No show intent is supplied, only the trigger time.
        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(newTriggerAtTime, null);
        alarmManager.setAlarmClock(info, operation);
        Logger.v(tag, "invoke setAlarmClock.");
    }
}
