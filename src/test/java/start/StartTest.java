/*
 * Drives the app's start through AppStart and checks the screen that ends up on top. A start with
 * no link must reach the welcome screen and show the call hook notice. A tel: link must reach the
 * dialer holding the number. Once the call redirection role is held, a phone-app call passed to
 * SdkCallRedirectionService must land in the same dialer. The tests share Robolectric's record of
 * shown dialogs and the static MainActivity.isAlive, which newProcess resets before each test.
 */
package start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;
import android.widget.TextView;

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
        // null goes where the other tests pass a tel: link, so this is a start with no link at
        // all.
        Activity top = AppStart.launch(null);
        assertEquals(WelcomeActivity.class, top.getClass());
        // the call-redirection step names the call hook mode it falls back from: the app's hook mode
        String notice = top.getString(R.string.com0616_msg_force_call_unhook,
                top.getResources().getStringArray(R.array.com0616_call_hook_mode_entries)[0]);
        // Every dialog shown during the start is searched, not only the latest, because a later
        // step may put another on top. Dialogs with no android.R.id.message view are skipped, and
        // contentEquals lets styled message text match the plain string.
        boolean shown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            shown |= message != null && notice.contentEquals(message.getText());
        }
        assertTrue(notice, shown);
    }

    @Test
    public void telLinkOpensTheDialerWithTheNumber() throws Exception {
        Activity top = AppStart.launch("tel:05012345678");
        assertEquals(MainActivity.class, top.getClass());
        // The texts are joined with | so digits from separate views cannot run together into a
        // false match. Dashes, spaces and brackets are removed, so a formatted 050-1234-5678 still
        // contains 05012345678.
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
        // This is checked straight after launch, because the role request belongs to the start
        // itself, before any setting is touched.
        assertTrue(roles.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION));
        Activity advance = tap(appliAndCall(main), R.id.com0602_advance_btn);
        advance.findViewById(R.id.com0616_btn_call_hook).performClick();
        // Runs the posted work so that the list dialog opened by the click is shown before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // Call with the app
        // a tel: link tapped in another app brings the dialer back with its number
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:05098765432")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(shows(AppStart.follow(), "05098765432"));

        // the telecom service hands the phone app's call to the app's redirection service
        SdkCallRedirectionService redirection = Robolectric.buildService(SdkCallRedirectionService.class).create().get();
        // Binding with the CallRedirectionService action and wrapping the binder with asInterface
        // yields the service's own in-process stub, so placeCall runs at once. The adapter's
        // methods are empty, so the test checks only the resulting screen and not how the service
        // answered.
        ICallRedirectionService.Stub.asInterface(redirection.onBind(new Intent(CallRedirectionService.SERVICE_INTERFACE)))
                .placeCall(new ICallRedirectionAdapter.Stub() {
                    @Override public void cancelCall() { }
                    @Override public void placeCallUnmodified() { }
                    @Override public void redirectCall(Uri handle, PhoneAccountHandle account, boolean confirm) { }
                }, Uri.parse("tel:0312345678"), null, true);
        Activity top = AppStart.follow();
        // The existing MainActivity instance takes the call; no second dialer is opened.
        assertEquals(main, top);
        assertTrue(shows(top, "0312345678"));
    }

    private static boolean shows(Activity screen, String number) {
        return String.join("|", AppStart.texts(screen)).replaceAll("[- ()]", "").contains(number);
    }

    /**
     * Clicks the view and returns what follow returns, so taps chain from screen to screen.
     */
    private static Activity tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        return AppStart.follow();
    }

    /** From the dialer (its notice of missing account settings closed): menu Settings → App and call. */
    private static Activity appliAndCall(Activity main) throws Exception {
        // Back closes the latest dialog before the menu is used. Robolectric's clickMenuItem takes
        // 12 as a menu item id.
        ShadowDialog.getLatestDialog().onBackPressed();
        AppStart.follow();
        shadowOf(main).clickMenuItem(12);
        return tap(AppStart.follow(), R.id.com0601_btn03);
    }
}
