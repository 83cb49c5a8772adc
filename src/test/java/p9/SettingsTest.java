package p9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.altaria.android.ims.call.ComApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.agc.SettingsUtil;
import app.voip.settings.VoipConfig;
import com.garrebex.voip.android.com050plus.setting.AdvanceSettingActivity;
import com.garrebex.voip.android.com050plus.setting.SettingAppliAndCallActivity;
import com.garrebex.voip.android.com050plus.setting.SettingIndexActivity;
import com.garrebex.voip.android.sdk050voip.R;

/** Settings hub → application and call settings → advanced settings: the network-check switch writes its setting. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void advancedSettingWritesItsSetting() {
        ComApplication.initSettings("MainActivityStarter", RuntimeEnvironment.getApplication()); // what the splash does
        Activity index = start(SettingIndexActivity.class, null);
        index.findViewById(R.id.com0601_btn03).performClick();
        Activity appli = start(SettingAppliAndCallActivity.class, index);
        appli.findViewById(R.id.com0602_advance_btn).performClick();
        Activity advanced = start(AdvanceSettingActivity.class, appli);

        boolean before = SettingsUtil.getDefaultBooleanSetting(advanced, VoipConfig.B_NETWORK_MONITOR_CHECK);
        advanced.findViewById(R.id.com0616_btn_monitor_check).performClick();
        assertEquals(!before, SettingsUtil.getDefaultBooleanSetting(advanced, VoipConfig.B_NETWORK_MONITOR_CHECK));
        assertEquals(!before, ((CheckBox) advanced.findViewById(R.id.com0616_checkbox_monitor_check)).isChecked());
    }

    /** Starts the screen `from` asked for (or the first one), the way the system would. */
    private static Activity start(Class<? extends Activity> type, Activity from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (from != null) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull(type.getSimpleName() + " started", intent);
            assertEquals(type.getName(), intent.getComponent().getClassName());
        }
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }
}
