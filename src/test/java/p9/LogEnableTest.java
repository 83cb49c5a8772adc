package p9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.agc.SettingsUtil;
import app.voip.settings.VoipConfig;
import com.garrebex.voip.android.com050plus.setting.LogEnableReceiver;

/** Logging switched on with a timeout: the alarm fires LogEnableReceiver, which switches it off and says so. */
@RunWith(RobolectricTestRunner.class)
public class LogEnableTest {
    @Test
    public void timeoutSwitchesLoggingOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication(); // the app's own ComApplication
        P9.awaitInitialTask(app);
        SettingsUtil.setDefaultLongSetting(app, VoipConfig.L_LOG_TIMEOUT_MS, 60000L);
        LogEnableReceiver.setLogEnabled(app, true);
        LogEnableReceiver.setAlarmWithSavedTimeout(app);
        assertTrue(LogEnableReceiver.isLogEnabled(app));
        assertTrue(LogEnableReceiver.isTimeoutScheduled(app));

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(LogEnableReceiver.isLogEnabled(app));
        boolean announced = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            announced |= LogEnableReceiver.ACTION_ENABLE_TIMEOUT.equals(i.getAction());
        }
        assertTrue(announced);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
