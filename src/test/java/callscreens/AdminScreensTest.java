/*
 * Checks the call admin screens under Robolectric. The root Com9901CActivity lists 21 rows, and
 * clicking a row starts that row's screen. A value typed into a preference must land in the
 * settings store, read back through SettingUtils, SettingsUtil or SettingsHandler. Each screen is
 * reached the way a user reaches it: the row is clicked on the root and the activity is built from
 * the intent it started, with helpers in imsservice.AdminScreensTest following that intent,
 * finding the preference fragment and typing into a field. The main looper is idled after each
 * build so fragment and list setup finish before anything is read.
 */
package callscreens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.agc.SettingUtils;
import app.agc.SettingsUtil;
import app.ims.SettingsHandler;
import app.screen.ImsServiceResolver;
import com.altaria.android.ims.call.SpitzApplication;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;
import com.altaria.android.ims.call.admin.Com9901CActivity;
import com.altaria.android.ims.call.admin.Com9902CActivity;
import com.altaria.android.ims.call.admin.Com9912Activity;
import com.altaria.android.ims.call.admin.Com9913Activity;
import com.altaria.android.ims.call.admin.Com9914Activity;
import com.altaria.android.ims.call.admin.Com9922Activity;
import com.altaria.android.ims.call.admin.ControlPlanePrefActivity;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.sdk050voip.R;

/** The call admin root lists its screens; a row opens its screen, which writes the call settings. */
@RunWith(RobolectricTestRunner.class)
public class AdminScreensTest {

    @Test
    public void rootOpensAScreenThatWritesItsSetting() {
        // the T-call items as VoipSettingsAdapter seeds them (its defaults are encrypted, shipped empty)
        SettingUtils settings = new SettingUtils(RuntimeEnvironment.getApplication(), DefaultKeys.DEFAULT_KEY, 1);
        // The T-call strings are seeded empty and its numbers as -1 under their config keys, so
        // the T-call screen finds a stored value for every item it shows.
        for (int key : new int[] {VoipConfig.S_TCALL_TELNOS, VoipConfig.S_TCALL_SERVER}) {
            settings.putString(key, VoipConfig.getConfigKey(key), false, "");
        }
        for (int key : new int[] {VoipConfig.I_TCALL_PORT, VoipConfig.I_TCALL_TIMER1, VoipConfig.I_TCALL_TIMER2,
                VoipConfig.I_TCALL_TIMER3}) {
            settings.putInt(key, VoipConfig.getConfigKey(key), false, -1);
        }
        Com9901CActivity root = Robolectric.buildActivity(Com9901CActivity.class).setup().get();
        // Idling lets the root fill its admin list before the row count is read.
        ShadowLooper.idleMainLooper();
        ListView list = root.getAdminListView();
        assertEquals(21, list.getAdapter().getCount());

        // Row 0 opens Com9902CActivity; getNextStartedActivity removes that intent, so the next
        // call sees only the intent from the row 9 click.
        list.performItemClick(null, 0, 0);
        assertEquals(Com9902CActivity.class.getName(),
                shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 9, 9);
        Intent next = shadowOf(root).getNextStartedActivity();
        assertEquals(Com9913Activity.class.getName(), next.getComponent().getClassName());

        // The screen is built from the started intent itself, so anything the root put in it
        // reaches the screen.
        Com9913Activity screen = Robolectric.buildActivity(Com9913Activity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat fragment = imsservice.AdminScreensTest.fragment(screen);
        EditTextPreference port = fragment.findPreference("pref_tcall_port");
        // setText on the port preference stores the string "5070"; idling lets the change be
        // written, and the store then returns it as the number 5070.
        port.setText("5070");
        ShadowLooper.idleMainLooper();
        assertEquals(5070, settings.getNumber(VoipConfig.I_TCALL_PORT));
    }

    @Test
    public void versionCheckScreenWritesEachFieldToItsSetting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        product.ProductStart.awaitInitialTask(app); // the app's start seeds the version-check settings
        Com9901CActivity root = Robolectric.buildActivity(Com9901CActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Row 15 of the root opens the version-check screen.
        root.getAdminListView().performItemClick(null, 15, 15);
        Com9922Activity screen = imsservice.AdminScreensTest.follow(root, Com9922Activity.class);
        ShadowLooper.idleMainLooper();
        // The three fields go to settings of three types, checked below as a long (120), an int
        // (7) and a string ("code7").
        imsservice.AdminScreensTest.type(screen, screen.getString(R.string.com9922_check_interval_key), "120");
        imsservice.AdminScreensTest.type(screen, screen.getString(R.string.com9922_up_code_key), "7");
        imsservice.AdminScreensTest.type(screen, screen.getString(R.string.com9922_xml_code_key), "code7");
        assertEquals(120, SettingsUtil.getDefaultLongSetting(app, VoipConfig.L_VERSION_CHECK_INTERVAL));
        assertEquals(7, SettingsUtil.getDefaultIntSetting(app, VoipConfig.I_VERSION_UP_CODE));
        assertEquals("code7", SettingsUtil.getDefaultStringSetting(app, VoipConfig.S_VERSION_XML_CODE));
    }

    /** A call admin screen's numeric fields (control plane, from the root) keep the number typed, signed where -1 turns a timer off. */
    @Test
    public void numericFieldsTakeOnlyTheNumberTyped() {
        // All typing into the control-plane fields goes through the same root-to-screen path that
        // openControlPlane builds.
        ControlPlanePrefActivity screen = openControlPlane();
        // Only the number survives: from "12o0s" the digits 1, 2 and 0 are kept, giving 120, and
        // from "-1x" the sign and the 1 are kept, giving -1.
        imsservice.AdminScreensTest.type(screen, "pref_session_expires", "12o0s");
        imsservice.AdminScreensTest.type(screen, "pref_auto_drop_timer", "-1x");
        // The settings are read back with the "spitz.call" store and the argument 2; 65542 and
        // 65544 are the keys that the two fields above write.
        SettingUtils call = new SettingUtils(RuntimeEnvironment.getApplication(), "spitz.call", 2);
        assertEquals(120, call.getNumber(65542));
        assertEquals(-1, call.getNumber(65544));
    }

    /** The control-plane screen, opened from the call admin root as the user does. */
    private static ControlPlanePrefActivity openControlPlane() {
        Com9901CActivity root = Robolectric.buildActivity(Com9901CActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Row 18 of the root opens the control-plane screen.
        root.getAdminListView().performItemClick(null, 18, 18);
        ControlPlanePrefActivity screen = imsservice.AdminScreensTest.follow(root, ControlPlanePrefActivity.class);
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** A numeric field cleared and confirmed keeps the number stored before, and the screen stays open. */
    @Test
    public void clearedNumericFieldKeepsTheStoredNumber() {
        ControlPlanePrefActivity screen = openControlPlane();
        imsservice.AdminScreensTest.type(screen, "pref_session_expires", "180");
        // The empty text is typed after 180 has been stored, so the assertions tell whether
        // clearing and confirming overwrote 180.
        imsservice.AdminScreensTest.type(screen, "pref_session_expires", "");
        SettingUtils call = new SettingUtils(RuntimeEnvironment.getApplication(), "spitz.call", 2);
        assertEquals(180, call.getNumber(65542));
        // The field's own text must also still read "180", not the empty string that was typed.
        assertEquals("180", ((EditTextPreference) imsservice.AdminScreensTest.fragment(screen)
                .findPreference("pref_session_expires")).getText());
    }

    /** The OSS screen (from the root) keeps the stored number when a numeric field is cleared and confirmed. */
    @Test
    public void ossScreenKeepsTheStoredNumberWhenAFieldIsCleared() {
        // Builds the IMS service without starting it and registers its binder for the resolver's
        // intent, so the OSS screen's bind succeeds while it resets the HTTP client.
        Application app = RuntimeEnvironment.getApplication(); // the screen resets the IMS service's HTTP client
        Intent bind = ((ImsServiceResolver) SpitzApplication.getServiceObject(1)).createServiceIntent(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(IpphoneService.class, bind).get().onBind(bind));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on Android
        Com9901CActivity root = Robolectric.buildActivity(Com9901CActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Row 8 of the root opens the OSS screen.
        root.getAdminListView().performItemClick(null, 8, 8);
        Com9912Activity screen = imsservice.AdminScreensTest.follow(root, Com9912Activity.class);
        ShadowLooper.idleMainLooper();
        imsservice.AdminScreensTest.type(screen, "pref_timer_y", "45");
        imsservice.AdminScreensTest.type(screen, "pref_timer_y", "");
        // The value is read back through SettingsHandler under the default key, the same store the
        // screen writes to.
        assertEquals(45, new SettingsHandler(screen).getIntSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.I_TIMER_Y));
        assertEquals("45", ((EditTextPreference) imsservice.AdminScreensTest.fragment(screen)
                .findPreference("pref_timer_y")).getText());
    }

    /** The log screen opens on the app's defaults: the logcat filter level is one of its list's values. */
    @Test
    public void logScreenShowsTheDefaultLevels() throws Exception {
        product.ProductStart.awaitInitialTask(RuntimeEnvironment.getApplication());
        Com9901CActivity root = Robolectric.buildActivity(Com9901CActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Row 10 of the root opens the log screen, which is shown after the app's initial task has
        // seeded its defaults.
        root.getAdminListView().performItemClick(null, 10, 10);
        Com9914Activity screen = imsservice.AdminScreensTest.follow(root, Com9914Activity.class);
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat fragment = imsservice.AdminScreensTest.fragment(screen);
        // The summary shows the list entry for the stored default level, so "D (default)" means
        // the stored value is one of the list's values.
        assertEquals("D (default)", fragment.findPreference("pref_logcat_filter_level").getSummary().toString());
    }
}
