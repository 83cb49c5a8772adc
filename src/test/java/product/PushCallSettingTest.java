/*
 * Drives the push-call setting through the real screens: from the launch screen to the settings
 * index, then the application-and-call settings, then the push-call screen. It checks that
 * confirming ends in an error dialog and leaves push calls disabled. Each AppStart.follow moves
 * the test to the activity the previous click started, so clicks and follows must alternate in
 * this order.
 */
package product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.boot.PushRegistration;
import com.altaria.android.ims.call.setting.PushCallActivity;
import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.garrebex.voip.android.com050plus.setting.SettingAppliAndCallActivity;
import com.garrebex.voip.android.sdk050voip.R;
import start.AppStart;

/**
 * The push-call switch of the call settings: OK asks Firebase for the push token. Firebase's
 * servers cannot be had (stand-in options, no Google Play services), so the request fails and the
 * screen shows the code's own message for it; push calls stay off.
 */
@RunWith(RobolectricTestRunner.class)
public class PushCallSettingTest {
    @Test
    public void switchOnShowsTheTokenRequestsResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication(); // the app's own ComApplication
        // The screens read settings that the start task seeds, so the task must finish first.
        ProductStart.awaitInitialTask(app);
        Activity welcome = AppStart.launch(null);
        shadowOf(welcome).clickMenuItem(1); // the settings index
        Activity index = AppStart.follow();
        index.findViewById(R.id.com0601_btn03).performClick();
        Activity settings = AppStart.follow();
        assertEquals(SettingAppliAndCallActivity.class, settings.getClass());

        settings.findViewById(R.id.com0602_btn_push_call).performClick();
        AppStart.follow();
        // The on/off choice is a dialog on the current screen.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice).clickOnItem(0); // on
        Activity push = AppStart.follow();
        assertEquals(PushCallActivity.class, push.getClass());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.follow();

        // The result is the newest dialog, and it must still be showing when checked.
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        String shown = ((TextView) result.findViewById(android.R.id.message)).getText().toString();
        // Builds every message the app can show for a failed token request, including the one for
        // a null code, so the test passes whichever failure the unreachable servers produce.
        Set<String> failures = new HashSet<>(); // the code's messages for a failed token request
        for (String code : new String[] {"SERVICE_NOT_AVAILABLE", "ACCOUNT_MISSING", "AUTHENTICATION_FAILED",
                "INVALID_SENDER", "PHONE_REGISTRATION_ERROR", "INVALID_PARAMETERS", "REGISTRATION_TIMEOUT", null}) {
            failures.add(PushRegistration.getErrorMessage(app, code));
        }
        assertTrue(shown, failures.contains(shown));
        // A failed request must leave push calls off.
        assertFalse(PushCallHelper.isPushCallEnabled(app));
    }
}
