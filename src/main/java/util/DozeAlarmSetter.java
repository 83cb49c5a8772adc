/*
 * Schedules alarms that can fire while the device is idle in Doze, using the exact variant
 * whenever the app may schedule exact alarms.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

public class DozeAlarmSetter extends AlarmManagerWrapper
{
    private static String tag = "DozeAlarmSetter";

    public DozeAlarmSetter(AlarmManager alarmManager)
    {
        super(alarmManager);
    }

    @Override
    public void set(int type, long triggerAtMillis, PendingIntent operation)
    {
        // From API 31, the exact call throws SecurityException without exact-alarm permission. The
        // inexact idle-allowed call avoids that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms() == false)
        {
            alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation); // 正確なアラームではないが、仕方ない。。。
            Logger.verbose(tag, "invoke setAndAllowWhileIdle.");
        }
        else
        {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
            Logger.verbose(tag, "invoke setExactAndAllowWhileIdle.");
        }
    }
}
