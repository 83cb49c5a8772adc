/*
 * Both paths begin with hookCalls, which turns on phone calls through the app in hook mode with
 * battery optimisation ignored. The broadcast test sends ACTION_NEW_OUTGOING_CALL as an ordered
 * broadcast whose final receiver records the result data. A null result means the platform's call
 * is dropped, and after three seconds of looper time an ACTION_CALL for the same tel: number must
 * be started. That call must resolve to MainActivityFromPhone, alongside a start of
 * OutgoingCallService. The redirection test drives SdkCallRedirectionService through its binder
 * interface and checks that the call is cancelled and re-issued.
 */
package product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.OutgoingCallUtils;
import com.garrebex.voip.android.com050plus.client.MainActivityFromPhone;
import com.garrebex.voip.android.com050plus.client.outgoing.OutgoingCallService;
import com.garrebex.voip.android.com050plus.client.outgoing.SdkCallRedirectionService;
import com.android.internal.telecom.ICallRedirectionAdapter;
import com.android.internal.telecom.ICallRedirectionService;

/** A number dialled in the phone app: OutgoingCallReceiver (or SdkCallRedirectionService) takes it and re-issues it as a tel: call the app's MainActivityFromPhone answers. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    @Test
    public void dialledNumberBecomesAppCall() throws Exception {
        Application app = hookCalls();

        // The "unset" marker ensures that a null can only come from the final receiver's
        // getResultData.
        String[] result = {"unset"};
        Intent dialled = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0312345678");
        // The initial result data is the dialled number and the final receiver runs after the
        // app's receivers, so a null here means a receiver cleared the number.
        app.sendOrderedBroadcast(dialled, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, "0312345678", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the platform's call is dropped", result[0]);

        // Main-looper time advances 3 s so that any delayed re-issue of the call has run before
        // the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0312345678", call.getDataString());
        assertEquals(MainActivityFromPhone.class.getName(),
                app.getPackageManager().resolveActivity(call, 0).activityInfo.name);
        // OutgoingCallService must be the next started service after the call activity.
        assertEquals(OutgoingCallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** API 29+: the telecom framework hands the call to SdkCallRedirectionService, which cancels it and re-issues it to the app. */
    @Test
    public void redirectedCallBecomesAppCall() throws Exception {
        Application app = hookCalls();
        SdkCallRedirectionService service = Robolectric.buildService(SdkCallRedirectionService.class).create().get();
        boolean[] cancelled = {false};
        // The service is reached through the platform's binder interface, as telecom would call
        // it. The adapter only records a cancelCall; the other two callbacks do nothing.
        ICallRedirectionService.Stub.asInterface(service.onBind(new Intent(CallRedirectionService.SERVICE_INTERFACE)))
                .placeCall(new ICallRedirectionAdapter.Stub() {
                    @Override public void cancelCall() { cancelled[0] = true; }
                    @Override public void placeCallUnmodified() { }
                    @Override public void redirectCall(Uri handle, PhoneAccountHandle account, boolean confirm) { }
                }, Uri.parse("tel:0312345678"), null, true);
        shadowOf(Looper.getMainLooper()).idle();

        // Cancelling the platform's call is how the service keeps the phone app from placing it.
        assertTrue("the platform's call is cancelled", cancelled[0]);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0312345678", call.getDataString());
    }

    /** The settings a user makes for the hook: phone calls through the app on, hook mode, battery optimisation off. */
    private static Application hookCalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication(); // the app's own ComApplication
        ProductStart.awaitInitialTask(app);
        // The package is marked as ignoring battery optimisations, the state a user's setting
        // would leave.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        OutgoingCallUtils.setPhoneCallEnabled(app, true);
        // "hook" selects the hook mode that both tests rely on.
        OutgoingCallUtils.setCallHookMode(app, "hook");
        return app;
    }
}
