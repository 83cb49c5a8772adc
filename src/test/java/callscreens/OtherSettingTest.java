/*
 * Checks the other-settings screen as reached from the launcher start. Every preference key in
 * ROWS must be found and visible. A DTMF-duration pick must be written through SettingsHandler.
 * The reset row's confirmation dialog, answered OK, must leave each checked key reading the same
 * from getIntSetting and getIntSettingValue. The main looper is idled after each UI step, so
 * listeners, dialogs and writes run before the next assertion.
 */
package callscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ims.SettingsHandler;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;
import com.garrebex.voip.android.com050plus.setting.OtherSettingActivity;
import start.AppStart;

/** Other settings as the started app shows them: every row is offered, and Reset → OK brings back the defaults. */
@RunWith(RobolectricTestRunner.class)
public class OtherSettingTest {
    /**
     * Preference keys the screen must show; a key that is absent makes findPreference return null
     * and the test fail with a NullPointerException.
     */
    private static final String[] ROWS = {"pref_sip_ip_header_tos", "pref_invite_wait_timer",
            "pref_zaldavan_sampling_rate", "pref_zaldavan_ip_precedence", "pref_zaldavan_spk_channel",
            "pref_zaldavan_mic_channel", "pref_zaldavan_noise_reduction", "pref_zaldavan_dtmf_duration"};

    @Test
    public void rowsShowAndResetRestoresTheDefaults() throws Exception {
        Activity welcome = AppStart.launch(null); // the launcher's start seeds the settings
        // The activity is started from the welcome screen, and AppStart.follow is then checked to
        // yield an instance of the class that was started.
        welcome.startActivity(new Intent(welcome, OtherSettingActivity.class));
        Activity screen = AppStart.follow();
        assertEquals(OtherSettingActivity.class, screen.getClass());
        PreferenceFragmentCompat rows = imsservice.AdminScreensTest.fragment((FragmentActivity) screen);
        for (String row : ROWS) {
            assertTrue(row, rows.findPreference(row).isShown());
        }

        SettingsHandler settings = new SettingsHandler(screen);
        ((ListPreference) rows.findPreference("pref_zaldavan_dtmf_duration")).setValue("200"); // the user's pick
        // Idling lets the preference change listener write the value before it is read back, so
        // 200 must appear under the same group and key.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, settings.getIntSettingValue("spitz.call", 1114174));

        // The reset row opens a dialog; idling shows it, so that getLatestDialog returns it and
        // its OK button can be clicked.
        rows.findPreference("pref_other_init").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Each key is read through both getters, and the two must agree after the reset, including
        // the DTMF key set to 200 above.
        assertEquals(settings.getIntSetting("spitz.call", 1114174), settings.getIntSettingValue("spitz.call", 1114174));
        assertEquals(settings.getIntSetting("framework.core", 65554), settings.getIntSettingValue("framework.core", 65554));
        for (int key : new int[] {VoipConfig.I_DTMF_INTERVAL, VoipConfig.I_DTMF_DELAY_PERIOD}) {
            assertEquals(settings.getIntSetting(DefaultKeys.DEFAULT_KEY, key),
                    settings.getIntSettingValue(DefaultKeys.DEFAULT_KEY, key));
        }
    }
}
