package start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.altaria.android.ims.call.setting.RingtoneSettingActivity;
import com.android.internal.telecom.ICallRedirectionAdapter;
import com.android.internal.telecom.ICallRedirectionService;
import com.garrebex.voip.android.com050plus.client.MainActivity;
import com.garrebex.voip.android.com050plus.client.outgoing.SdkCallRedirectionService;
import com.garrebex.voip.android.com050plus.setting.WelcomeActivity;
import com.garrebex.voip.android.sdk050voip.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start as Android runs it: launcher → consent → splash → main screen routing. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Each test is a new start of the app: Robolectric keeps the statics of the test before, where a MainActivity lived on. */
    @Before
    public void newProcess() {
        MainActivity.isAlive = false;
    }

    @Test
    public void launcherBringsANewUserToWelcome() throws Exception {
        Activity top = AppStart.launch(null);
        assertEquals(WelcomeActivity.class, top.getClass());
    }

    @Test
    public void telLinkOpensTheDialerWithTheNumber() throws Exception {
        Activity top = AppStart.launch("tel:05012345678");
        assertEquals(MainActivity.class, top.getClass());
        String shown = String.join("|", AppStart.texts(top)).replaceAll("[- ()]", "");
        assertTrue(shown, shown.contains("05012345678"));
    }

    /**
     * The start asks for the call redirection role the device offers; with "Call with the app" set
     * (Settings → App and call → Advanced), a call placed in the phone app opens in the dialer.
     */
    @Test
    public void phoneAppCallOpensInTheDialer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RoleManager roles = (RoleManager) app.getSystemService(Context.ROLE_SERVICE);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_REDIRECTION); // the device offers the role
        Activity main = AppStart.launch("tel:05012345678");
        assertTrue(roles.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION));
        Activity advance = tap(appliAndCall(main), R.id.com0602_advance_btn);
        advance.findViewById(R.id.com0616_btn_call_hook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // Call with the app
        // a tel: link tapped in another app brings the dialer back with its number
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:05098765432")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(shows(AppStart.follow(), "05098765432"));

        // the telecom service hands the phone app's call to the app's redirection service
        SdkCallRedirectionService redirection = Robolectric.buildService(SdkCallRedirectionService.class).create().get();
        ICallRedirectionService.Stub.asInterface(redirection.onBind(new Intent(CallRedirectionService.SERVICE_INTERFACE)))
                .placeCall(new ICallRedirectionAdapter.Stub() {
                    @Override public void cancelCall() { }
                    @Override public void placeCallUnmodified() { }
                    @Override public void redirectCall(Uri handle, PhoneAccountHandle account, boolean confirm) { }
                }, Uri.parse("tel:0312345678"), null, true);
        Activity top = AppStart.follow();
        assertEquals(main, top);
        assertTrue(shows(top, "0312345678"));
    }

    /** Without storage access the ringtone list closes at once and the ringtone settings come back. */
    @Test
    public void ringtoneListWithoutStorageAccessReturnsToRingtoneSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device's ringtone, which enables the entry for the app's own media
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/1");
        Activity sound = tap(appliAndCall(AppStart.launch("tel:05012345678")), R.id.com0602_btn03);
        preferences(sound).findPreference("pref_ringtone").performClick();
        Activity ringtone = AppStart.follow();
        assertEquals(RingtoneSettingActivity.class, ringtone.getClass());
        preferences(ringtone).findPreference("pref_ringtone_internal").performClick();
        assertEquals(ringtone, AppStart.follow());
    }

    private static boolean shows(Activity screen, String number) {
        return String.join("|", AppStart.texts(screen)).replaceAll("[- ()]", "").contains(number);
    }

    private static Activity tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        return AppStart.follow();
    }

    /** From the dialer (its notice of missing account settings closed): menu Settings → App and call. */
    private static Activity appliAndCall(Activity main) throws Exception {
        ShadowDialog.getLatestDialog().onBackPressed();
        AppStart.follow();
        shadowOf(main).clickMenuItem(12);
        return tap(AppStart.follow(), R.id.com0601_btn03);
    }

    private static PreferenceFragmentCompat preferences(Activity screen) {
        return (PreferenceFragmentCompat) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
