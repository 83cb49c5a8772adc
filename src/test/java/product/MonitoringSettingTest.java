/*
 * Registers the service against sipp and gives the app's UI bind the service's own binder, then
 * opens the settings hub's network check. After enough looper time the check must show a good
 * state, and the monitor's notification must carry the same text. That notification's tap intent
 * must open MonitoringSettingActivity. The test opens that screen, checks that its checkbox
 * matches the stored setting, flips the checkbox and reads the setting back.
 */
package product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.agc.SettingsUtil;
import app.flags.VoipSettings;
import app.screen.ImsServiceResolver;
import app.voip.settings.VoipConfig;
import com.altaria.android.ims.call.SpitzApplication;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.com050plus.setting.SettingIndexActivity;
import com.garrebex.voip.android.net.ManualMonitoringActivity;
import com.garrebex.voip.android.net.MonitoringSettingActivity;
import com.garrebex.voip.android.sdk050voip.R;

/**
 * With the service registered, the settings hub's network check shows the monitor's result; the
 * monitor's notification opens the monitoring settings, which show the stored switch and write the
 * user's change back to the setting.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringSettingTest {
    @Test
    public void manualCheckShowsItsResultAndItsNoticeOpensTheSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProductStart.awaitInitialTask(app); // the app's own start seeds the settings
        int port = imsservice.ServiceRegisterTest.freePort();
        Process sipp = imsservice.ServiceRegisterTest.sipp("registrar.xml", port, 1, "30s");
        ServiceController<IpphoneService> ims = null;
        try {
            ims = ProductStart.registered(app, port);
            // The user-interface intent is bound to ims.get().onBind, so bindIms receives the
            // running service's binder.
            Intent ui = ((ImsServiceResolver) SpitzApplication.getServiceObject(1)).createUserInterfaceIntent(app);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ui, ui.getComponent(), ims.get().onBind(ui));
            ((SpitzApplication) app).bindIms(); // as the app's start does (MainActivityStarter)
            shadowOf(Looper.getMainLooper()).idle();
            SettingIndexActivity hub = Robolectric.buildActivity(SettingIndexActivity.class).setup().get();
            // btn14 on the settings hub opens the manual network check.
            hub.findViewById(R.id.com0601_btn14).performClick();
            ManualMonitoringActivity check = imsservice.AdminScreensTest.follow(hub, ManualMonitoringActivity.class);
            // Main-looper time advances by one second per register retry plus one, enough for the
            // monitor to finish its attempts before its result is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(VoipSettings.getRegisterRetryCount(app) + 1));
            assertEquals(app.getString(R.string.monitor_state_good),
                    ((TextView) check.findViewById(R.id.monitor_state)).getText().toString());

            NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notice = shadowOf(notices).getNotification(1); // the monitor's
            assertEquals(app.getString(R.string.monitor_state_good), notice.tickerText.toString());
            // The PendingIntent's saved intent is resolved through the package manager, which
            // checks where a tap would lead without sending it.
            Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
            assertEquals(MonitoringSettingActivity.class.getName(),
                    app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);

            MonitoringSettingActivity screen = Robolectric.buildActivity(MonitoringSettingActivity.class, tap).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The stored value is read first, so the test holds whichever default the settings
            // have.
            boolean stored = SettingsUtil.getDefaultBooleanSetting(screen, VoipConfig.B_NETWORK_MONITOR_CHECK);
            PreferenceFragmentCompat shown = imsservice.AdminScreensTest.fragment(screen);
            CheckBoxPreference switched = shown.findPreference(screen.getString(R.string.monitor_key_check));
            assertNotNull(switched);
            assertEquals(stored, switched.isChecked());

            switched.setChecked(!stored); // the user's tap
            shadowOf(Looper.getMainLooper()).idle();
            // The flipped value must reach the stored setting after the looper runs the
            // preference's change handling.
            assertEquals(!stored, SettingsUtil.getDefaultBooleanSetting(screen, VoipConfig.B_NETWORK_MONITOR_CHECK));
        } finally {
            // sipp and the service are stopped in finally so a failed assertion leaves no process
            // running.
            sipp.destroy();
            if (ims != null) {
                ims.destroy();
            }
        }
    }
}
