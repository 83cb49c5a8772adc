/*
 * Schedules exact alarms with setExact, and falls back to the inherited set when exact alarms are
 * not permitted on API 31 or later.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

public class ExactAlarmSetter extends AlarmManagerWrapper
{
    public ExactAlarmSetter(AlarmManager alarmManager)
    {
        super(alarmManager);
    }

    @Override
    public void set(int type, long triggerAtMillis, PendingIntent operation)
    {
        // canScheduleExactAlarms exists only from S, so the SDK check must come first. The &&
        // skips the call on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms() == false)
        {
            super.set(type, triggerAtMillis, operation); // 正確なアラームではないが、仕方ない。。。
            Logger.debug("ExactAlarmSetter", "set: call set().");
        }
        else
        {
            alarmManager.setExact(type, triggerAtMillis, operation);
            Logger.debug("ExactAlarmSetter", "set: call setExact().");
        }
    }
}
