package p9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.agc.SettingsUtil;
import app.voip.settings.VoipConfig;
import com.garrebex.voip.android.net.MonitoringSettingActivity;
import com.garrebex.voip.android.sdk050voip.R;

/** The network-monitoring screen shows the stored switch and writes the user's change back to the setting. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringSettingTest {
    @Test
    public void monitorSwitchWritesItsSetting() throws Exception {
        P9.awaitInitialTask(RuntimeEnvironment.getApplication()); // the app's own start seeds the settings
        MonitoringSettingActivity screen = Robolectric.buildActivity(MonitoringSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        boolean stored = SettingsUtil.getDefaultBooleanSetting(screen, VoipConfig.B_NETWORK_MONITOR_CHECK);
        PreferenceFragmentCompat shown = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        CheckBoxPreference check = shown.findPreference(screen.getString(R.string.monitor_key_check));
        assertNotNull(check);
        assertEquals(stored, check.isChecked());

        check.setChecked(!stored); // the user's tap
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!stored, SettingsUtil.getDefaultBooleanSetting(screen, VoipConfig.B_NETWORK_MONITOR_CHECK));
    }
}
