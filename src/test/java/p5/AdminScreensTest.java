package p5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.widget.ListView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.ims.SettingsHandler;
import com.altaria.android.ims.core.admin.ImsNetworkPrefActivity;
import com.altaria.android.ims.core.admin.ImsPreferenceActivity;
import com.altaria.android.ims.settings.ImsSettingsItem;

/** The IMS admin index lists its screens; the network screen shows and writes provider values. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdminScreensTest {

    @Test
    public void networkScreenWritesTheProvider() {
        Context context = P5.setUp();
        SettingsHandler settings = new SettingsHandler(context);
        settings.saveSetting(new ImsSettingsItem("beagle", 1, 1245185, "S_APP_ACCESS_MODE", 11, false, "2"));
        settings.saveSetting(new ImsSettingsItem("beagle", 1, 1179649, "B_APP_STATIC_FLAG", 3, false, "false"));
        settings.saveSetting(new ImsSettingsItem("beagle", 1, 1310721, "A_APP_LOCAL_ADDR", 12, false, ""));
        settings.saveSetting(new ImsSettingsItem("framework", 2, 65552, "I_SIP_LAST_PORT", 1, true, "5060"));
        settings.saveSetting(new ImsSettingsItem("framework", 2, 262147, "A_PCSCF_IPV4_ADDR", 12, true, "127.0.0.1"));
        settings.saveSetting(new ImsSettingsItem("framework", 2, 65555, "I_PCSCF_PORT", 1, true, "5060"));

        ImsPreferenceActivity index = Robolectric.buildActivity(ImsPreferenceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) index.findViewById(android.R.id.list);
        assertNotNull(list);
        assertEquals(7, list.getAdapter().getCount());

        ActivityController<ImsNetworkPrefActivity> controller =
                Robolectric.buildActivity(ImsNetworkPrefActivity.class).setup();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) controller.get()
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference port = fragment.findPreference("pref_pcscf_port");
        assertEquals("5060", port.getText());
        port.setText("15060");
        ShadowLooper.idleMainLooper();
        assertEquals(15060, settings.getIntSettingValue("framework", 65555));
    }
}
