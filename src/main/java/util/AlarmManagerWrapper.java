/*
 * Forwards alarm requests unchanged to AlarmManager.set; the field is protected, so subclasses can
 * issue other alarm calls through it.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;

public class AlarmManagerWrapper {
    protected AlarmManager alarmManager;

    public AlarmManagerWrapper(AlarmManager alarmManager) {
        this.alarmManager = alarmManager;
    }

    public void set(int type, long triggerAtMillis, PendingIntent operation) {
        alarmManager.set(type, triggerAtMillis, operation);
    }
}
