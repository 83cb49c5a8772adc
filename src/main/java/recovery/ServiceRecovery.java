/*
 * Keeps at most one wakeup alarm pending for service recovery. startRecovery starts wakeful work
 * and then calls scheduleAlarm, which cancels the current alarm and sets a one-shot alarm the
 * configured number of minutes ahead, unless push calls are enabled or the interval is not
 * positive. The alarm's PendingIntent is rebuilt the same way each time, so cancel matches the one
 * set earlier.
 */
package recovery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import app.agc.SettingsUtil;
import app.voip.settings.VoipConfig;
import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.garrebex.voip.android.service.ImsServiceStarter;
import com.altaria.android.ims.call.WakefulTriggerRegister;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;
import util.AlarmUtils;
import util.Logger;
import util.SecureSettingsUtils;

public class ServiceRecovery {
    public static void cancelAlarm(Context context) {
        Logger.debug("ServiceRecovery", "cancelAlarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createAlarmIntent(context));
    }

    private static PendingIntent createAlarmIntent(Context context) {
        // Built with request code 0 on each call, so cancel and set refer to the same
        // PendingIntent while the recovery intent matches; FLAG_UPDATE_CURRENT replaces its
        // extras.
        return PendingIntent.getBroadcast(
                context, 0, ImsServiceStarter.createRecoveryIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static int getRecoveryIntervalMillis(Context context) {
        int recoveryIntervalMinutes;
        try {
            // The setting is in minutes.
            recoveryIntervalMinutes = SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_SERVICE_RECOVERY_INTERVAL);
        } catch (Exception e) {
            Logger.warn("ServiceRecovery", "Settings has not been initialized");
            // Any exception falls back to the default resource string, passed through
            // SecureSettingsUtils.encrypt and parsed; a non-integer result throws
            // NumberFormatException.
            recoveryIntervalMinutes = Integer.valueOf(SecureSettingsUtils.encrypt(
                context.getString(StringIds.defaultRecoveryInterval())));
        }
        Logger.debug("ServiceRecovery", "getRecoveryIntervalMinutes: " + recoveryIntervalMinutes);
        // For example, 15 minutes gives 900000 ms.
        return recoveryIntervalMinutes * 60 * 1000;
    }

    /*
     * Recover VoIP by WakefulTrigger.
     */
    public static void startRecovery(Context context) {
        Logger.debug("ServiceRecovery", "recoveryService");
        WakefulTriggerRegister.startWakefulWork(context);
        scheduleAlarm(context);
    }

    /*
     * Set next alarm.
     */
    public static void scheduleAlarm(Context context) {
        cancelAlarm(context);

        int recoveryIntervalMillis = getRecoveryIntervalMillis(context);
        if (PushCallHelper.isPushCallEnabled(context)) {
            // With push calls enabled no alarm is set, and the -1 appears in the log.
            recoveryIntervalMillis = -1;
        }
        if (recoveryIntervalMillis > 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP counts from boot, so wall-clock changes do not shift the
            // alarm, and it wakes the device.
            AlarmUtils.createAlarmWrapper(alarmManager).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + recoveryIntervalMillis, createAlarmIntent(context));
        }
        Logger.debug("ServiceRecovery", "setAlarm intervalMillis: " + recoveryIntervalMillis + " (-1: disabled)");
    }
}
