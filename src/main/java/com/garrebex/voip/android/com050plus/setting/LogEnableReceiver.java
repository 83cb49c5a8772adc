/*
 * Schedules a time limit on diagnostic logging and turns logging off when it expires. setAlarm
 * books a wake-up alarm at the current time plus the timeout and records the start time in
 * LogPrefs. When the alarm fires, onReceive cancels the alarm, rebroadcasts a public timeout
 * action within this package, disables and stops recording, clears the log unless it is retained,
 * and posts a notification. cancelAlarm, isTimeoutScheduled and createTimeoutIntent build the same
 * intent, so they all refer to one pending alarm.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import app.locator.AppConfig;
import app.notification.NotificationFactory;
import com.garrebex.voip.android.sdk050voip.R;
import com.garrebex.voip.android.sdk050voip.client.ConfirmPermissionActivity;
import app.prefs.LogPrefs;
import util.AlarmManagerWrapper;
import util.AlarmUtils;
import util.Logger;

public class LogEnableReceiver extends BroadcastReceiver {

    public static void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService (Context.ALARM_SERVICE);
        PendingIntent pi = createTimeoutIntent(context);
        // Cancelling the PendingIntent as well as the alarm removes it from the system. After
        // this, isTimeoutScheduled returns false.
        am.cancel(pi);
        pi.cancel();
    }

    public static boolean isTimeoutScheduled(Context context) {
        // Must match createTimeoutIntent in action, component, package and request code 0. With
        // FLAG_NO_CREATE it only looks up an existing PendingIntent and returns null if there is
        // none.
        Intent resendIntent = new Intent(ACTION_MY_ENABLE_TIMEOUT, null, context,
                LogEnableReceiver.class);
        resendIntent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, resendIntent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
    }

    private static final String TAG = "LogEnableReceiver";
    /**
     * The internal action triggers the alarm handling in onReceive. The public action is
     * rebroadcast so other receivers in the package learn that logging has ended.
     */
    public static final String ACTION_ENABLE_TIMEOUT = AppConfig.apiKey + "ENABLE_TIMEOUT";
    public static final String ACTION_MY_ENABLE_TIMEOUT = AppConfig.apiKey + "MY_ENABLE_TIMEOUT";

    private static LogPrefs getPrefs(Context context) {
        return new LogPrefs(context);
    }

    private static PendingIntent createTimeoutIntent(Context context) {
        Intent resendIntent = new Intent(ACTION_MY_ENABLE_TIMEOUT, null, context,
                LogEnableReceiver.class);
        resendIntent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, resendIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static boolean isLogEnabled(Context context) {
        return getPrefs(context).isEnabled();
    }

    public static void setAlarmWithSavedTimeout(Context context) {
        LogPrefs prefs = getPrefs(context);
        setAlarm(context, prefs.getTimeout());
    }

    public static void setAlarm(Context context, long timeout) {
        Logger.debug(TAG, "setAlarm: timeout=[" + timeout + "ms]");

        AlarmManager am = (AlarmManager) context.getSystemService (Context.ALARM_SERVICE);
        AlarmManagerWrapper wrapper = AlarmUtils.createAlarmWrapper(am);
        // The timeout is in milliseconds and measured from now: a timeout of 600000 fires ten
        // minutes later. RTC_WAKEUP lets the alarm wake the device.
        long now = System.currentTimeMillis();
        PendingIntent pi = createTimeoutIntent(context);
        long scheduledTime = now + timeout;

        wrapper.set(AlarmManager.RTC_WAKEUP, scheduledTime, pi);

        LogPrefs prefs = getPrefs(context);
        // The start time is recorded only after the alarm is booked. It is the same now used to
        // compute the trigger time.
        prefs.setStartTime(now);
    }

    public static void setLogEnabled(Context context, boolean enabled) {
        Logger.debug(TAG, "Setting log enable:" + enabled);
        LogPrefs prefs = getPrefs(context);
        prefs.setEnabled(enabled);
    }

    public static void showNotification(Context context, int stringId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final Intent showMain = new Intent(Intent.ACTION_MAIN, null, context
                .getApplicationContext(), ConfirmPermissionActivity.class);
        showMain.addCategory(Intent.CATEGORY_LAUNCHER);
        showMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent launchIntent = PendingIntent.getActivity(context, 0, showMain,
                PendingIntent.FLAG_IMMUTABLE);

        Notification n = NotificationFactory.createSoundNotification(
                context,
                R.drawable.ic_notify_app,
                context.getString(stringId),
                context.getString(R.string.app_voip),
                context.getString(stringId),
                launchIntent,
                Settings.System.DEFAULT_NOTIFICATION_URI);

        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // A fixed notification id of 0 means each new notice replaces the previous one.
        // Auto-cancel removes it once the user taps it.
        nm.notify(0, n);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "onReceive: action=[" + intent.getAction() + "]");

        if (ACTION_MY_ENABLE_TIMEOUT.equals(intent.getAction())) {
            // Cancelling first clears the PendingIntent, so isTimeoutScheduled reports false while
            // the rest of this handler runs.
            cancelAlarm(context);
            Intent timeoutIntent = new Intent(ACTION_ENABLE_TIMEOUT);
            timeoutIntent.setPackage(context.getPackageName());
            context.sendBroadcast(timeoutIntent);


            LogPrefs prefs = getPrefs(context);

            prefs.setEnabled(false);

            // The log contents survive the timeout only when retention is set; the enabled and
            // recording flags are cleared either way.
            if (! prefs.isLogRetained()) {
                prefs.clearLog();
            }
            prefs.setRecording(false);
            showNotification(context, R.string.com0613_toast_disable);
        }
    }
}
