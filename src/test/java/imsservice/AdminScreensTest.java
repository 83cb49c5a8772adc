/*
 * Walks the admin screens as a user would. typePcscfPort opens the settings index, taps the IMS
 * admin row and follows the started intent to the IMS admin index. It then opens the index's first
 * row to reach the network screen and types into the P-CSCF port dialog. follow resolves every
 * started intent through the package manager before building the target, so the manifest's intent
 * filters are exercised. The main looper is idled after each step so posted fragment and dialog
 * work completes. The tests seed the settings first and read the stored port back from
 * SettingsHandler.
 */
package imsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.ims.SettingsHandler;
import com.altaria.android.ims.call.setting.SettingIndexActivity;
import com.altaria.android.ims.core.admin.ImsNetworkPrefActivity;
import com.altaria.android.ims.core.admin.ImsPreferenceActivity;
import com.garrebex.voip.android.sdk050voip.R;

/**
 * The settings index's IMS admin row reaches the IMS admin index by its action; its network screen
 * takes the port the user types, stray letters left out, and writes it to the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminScreensTest {

    /** The activity of the app that answers the intent an activity started, built with that intent. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        ResolveInfo target = from.getPackageManager().resolveActivity(next, 0);
        // A null resolution means no manifest entry answers the intent; the intent's text becomes
        // the failure message.
        assertNotNull(next.toString(), target);
        assertEquals(expected.getName(), target.activityInfo.name);
        // The target is built with the very intent that was started, so its action and extras
        // reach the activity.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Types the text into the network screen's P-CSCF port and presses OK, from the settings index on. */
    static void typePcscfPort(String typed) {
        SettingIndexActivity settings = Robolectric.buildActivity(SettingIndexActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        tapRow(settings.getAdminListView(), settings.getString(R.string.sp61_admin_stack));
        ImsPreferenceActivity index = follow(settings, ImsPreferenceActivity.class);
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) index.findViewById(android.R.id.list);
        // The admin index must list exactly seven rows; position 0 is the row that must lead to
        // the network screen.
        assertEquals(7, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        ImsNetworkPrefActivity network = follow(index, ImsNetworkPrefActivity.class);
        ShadowLooper.idleMainLooper();
        type(network, "pref_pcscf_port", typed);
    }

    /** Taps the screen's text field, types the text into its dialog as the keyboard commits it, and presses OK. */
    public static void type(FragmentActivity screen, String key, String typed) {
        fragment(screen).findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        // The preference fragment adds its edit dialog to its parent fragment manager under this
        // tag; it exists only after the click above and the idle that follows it.
        DialogFragment dialog = (DialogFragment) fragment(screen).getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        EditText field = dialog.getDialog().findViewById(android.R.id.edit);
        // Replaces the whole current text of the Editable in one edit, as a keyboard commit does;
        // an empty string clears the field.
        field.getText().replace(0, field.length(), typed);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The preference screen that an admin or settings activity shows as its content. */
    public static PreferenceFragmentCompat fragment(FragmentActivity screen) {
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void tapRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a map whose name entry holds the row's label; rows are matched
            // by exact label text and the first match is tapped.
            if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no row's label equals the name.
        throw new AssertionError("no row " + name);
    }

    @Test
    public void networkScreenWritesThePortTyped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsHandler settings = ServiceRegisterTest.seed(app);
        typePcscfPort("150x90");
        // The letter is dropped before storing: typed 150x90 is stored as 15090.
        assertEquals(15090, settings.getIntSettingValue("framework", 65555));
    }

    @Test
    public void networkScreenKeepsThePortWhenTheFieldIsCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsHandler settings = ServiceRegisterTest.seed(app);
        typePcscfPort("15090");
        // Pressing OK on an empty field after a valid entry must leave the earlier 15090 stored
        // rather than clearing or replacing it.
        typePcscfPort("");
        assertEquals(15090, settings.getIntSettingValue("framework", 65555));
    }
}
