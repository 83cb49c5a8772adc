/*
 * Drives an outgoing call end to end under Robolectric against a sipp far end, and checks that a
 * TimerManager timer can be set again from its own timeout. bindCallService registers
 * CallService's binder with the shadow application before the activity is built, so the bind that
 * CallActivity makes is answered by that service. await is the polling point for the call flow: it
 * advances the main looper and reads the call's state description from the service object held
 * under 16. Each user action is therefore followed by an await before its effect is asserted, and
 * finally tears down whatever was built.
 */
package callflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.call.dialog.ImsActions;
import app.carrier.ActivityHost;
import app.call.state.CallContext;
import app.call.state.TimerManager;
import app.locator.AppConfig;
import app.locator.SessionCache;
import app.screen.ImsServiceResolver;
import com.altaria.android.ims.call.ImsTypeHolder.CallControlIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.client.CallService;
import com.garrebex.voip.android.sdk050voip.R;
import com.garrebex.voip.android.com050plus.service.IpphoneService;

/**
 * An outgoing call with the IMS service registered: the call intent opens CallActivity, which binds
 * CallService; the INVITE with SDP reaches sipp's far end (stubs/sip/outgoing_call.xml), which
 * answers 200 with SDP; after the ACK the call is active; mute, speaker and a keypad digit reach
 * the call's media; hold and resume send re-INVITEs; the hang-up button sends BYE and the screen
 * shows the end card until the close delay. sipp checks the whole dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    /** The host binds the app's services as Android does, the IMS service being in another process. */
    public static void bindAppServices(Application app, IpphoneService ims) {
        // Stops the shadow from calling onServiceDisconnected when a connection is unbound, so an
        // unbind behaves as a plain unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The app's declared permissions and audio recording are granted up front, so permission
        // checks pass with no runtime prompt.
        shadowOf(app).grantPermissions(ActivityHost.PERMISSIONS);
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The resolver's service intent is built first; its component names the IMS service for
        // both registrations below.
        Intent service = ((ImsServiceResolver) SpitzApplication.getServiceObject(1)).createServiceIntent(app);
        // Binding this intent hands back the IMS service's own binder, obtained from onBind with
        // the same intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(), ims.onBind(service));
        Intent bus = ((AppConfig) SessionCache.getEntry(10)).createLoginIntent(app);
        bus.putExtra("enablerId", "spitz.call");
        // A login intent that names no component falls back to the IMS service's component, and
        // its binder is wrapped in host.RemoteBinder, unlike the plain binder registered above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bus,
                bus.getComponent() != null ? bus.getComponent() : service.getComponent(), new host.RemoteBinder(ims.onBind(bus)));
    }

    /** CallService created and bound as CallActivity binds it. */
    public static ServiceController<CallService> bindCallService(Application app) {
        // create() runs only onCreate, so the service is not started and is simply ready to hand
        // out its binder.
        Intent bind = new Intent(ImsActions.BIND_ACTION).setClass(app, CallService.class);
        ServiceController<CallService> calls = Robolectric.buildService(CallService.class, bind).create();
        // The binder registered here is the created service's own, so the activity and the
        // returned controller share one CallService, which the caller must destroy.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, CallService.class),
                calls.get().onBind(bind));
        return calls;
    }

    /** Runs the main looper until the call's state description names the given state. */
    public static boolean await(String state) throws Exception {
        // Gives up with false after 100 rounds, each 100 ms of looper time plus 100 ms of real
        // sleep, which is about ten seconds of each.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The object under 16 is null until a call context exists, and that case counts as not
            // yet in the state.
            Object ctx = SpitzApplication.getServiceObject(16);
            String now = ctx == null ? null : String.valueOf(((CallContext) ctx).getState());
            // The match uses contains, not equals, so any description that includes the wanted
            // text passes, for example "Idle" or "Online - Active".
            if (now != null && now.contains(state)) {
                return true;
            }
            // The real sleep gives work on other threads, which idleFor does not run, time to make
            // progress between rounds.
            Thread.sleep(100);
        }
        return false;
    }

    /** A timer restarted, then started again, from its own timeout fires each time. */
    @Test
    public void timerSetAgainFromItsTimeoutFiresAgain() {
        List<Integer> fired = new ArrayList<>();
        TimerManager[] timers = new TimerManager[1];
        // The one-element array lets the callback reach the TimerManager it belongs to, which is
        // not yet assigned when the lambda is created.
        timers[0] = new TimerManager(new Handler(Looper.getMainLooper()), (id, ch) -> {
            fired.add(id);
            // The first timeout restarts the timer and the second starts it again; the third sets
            // nothing, so firings land at 100, 200 and 300 ms.
            if (fired.size() == 1) timers[0].restartTimer(id, ch, 100);
            if (fired.size() == 2) timers[0].startTimer(id, ch, 100);
        });
        timers[0].startTimer(3, 0, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 500 ms of looper time covers all three 100 ms firings and leaves no pending timer, so
        // the count is exactly 3.
        assertEquals(3, fired.size());
    }

    @Test
    public void callGoesActiveHoldsAndHangsUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = imsservice.ServiceRegisterTest.freePort();
        // sipp plays outgoing_call.xml on a free port; its exit code later reports whether the
        // whole SIP dialog matched, and finally destroys the process on every path.
        Process sipp = imsservice.ServiceRegisterTest.sipp("outgoing_call.xml", port, 2, "60s");
        // The controllers start as null, so finally tears down only what was actually built.
        ServiceController<IpphoneService> ims = null;
        ServiceController<CallService> calls = null;
        ActivityController<CallActivity> activity = null;
        try {
            ims = product.ProductStart.registered(app, port);

            calls = bindCallService(app);

            Intent call = new Intent(ImsActions.CALL_ACTION, Uri.parse("tel:0312345678"), app, CallActivity.class);
            // setup() runs create, start and resume; the call intent's tel: URI is the number
            // CallActivity dials.
            activity = Robolectric.buildActivity(CallActivity.class, call).setup();
            Activity screen = activity.get();
            assertTrue(await("Online - Active"));
            // The context is read once, after the call is active, and is reused by all later
            // checks.
            CallContext ctx = (CallContext) SpitzApplication.getServiceObject(16);
            ((ToggleButton) screen.findViewById(CallControlIds.muteButton())).setChecked(true);
            // Runs the looper so the mute toggle's change reaches the session before isLocalHeld
            // is read.
            await("Online - Active");
            assertTrue("mute reaches the call's media", ctx.getCallHandle(0).isLocalHeld()); // the session's mute flag
            screen.findViewById(CallControlIds.speakerButton()).performClick();
            // The engine reports the speaker route asynchronously; while the state is active each
            // await returns after one round of about 200 ms, so 50 tries allow roughly ten
            // seconds.
            for (int i = 0; i < 50 && ctx.getCallControl().getRouting() != 2; i++) {
                await("Online - Active");
            }
            assertEquals("speaker route reported by the engine", 2, ctx.getCallControl().getRouting());
            screen.findViewById(CallControlIds.key5()).performClick();
            // The keypad display shows the digit only after the click has been handled, so "5"
            // here means the key went through.
            assertEquals("DTMF 5 taken by the engine", "5",
                    ((TextView) screen.findViewById(CallControlIds.keypadDisplay())).getText().toString());
            ToggleButton hold = screen.findViewById(CallControlIds.holdButton());
            hold.setChecked(true);
            // Each hold toggle is followed by an await for the matching state, which waits for the
            // re-INVITE exchange to settle.
            assertTrue(await("Hold - Active"));
            hold.setChecked(false);
            assertTrue(await("Online - Active"));
            screen.findViewById(CallControlIds.terminateButton()).performClick();
            // the end card (screen 3) stays for the close delay; idle() keeps the clock
            for (int i = 0; i < 100 && !String.valueOf(ctx.getState()).contains("Disconnecting"); i++) {
                // Loops at most 100 times until the state mentions Disconnecting; idle() does not
                // advance the clock, so the close delay has not run out when screen 3 is checked.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(3, ctx.getCurrentScreen());
            assertEquals(app.getString(R.string.com0106_stat_none),
                    ((TextView) screen.findViewById(CallControlIds.statusText())).getText().toString());
            // Keeps the looper and clock running, at most 100 rounds, until sipp exits after the
            // BYE exchange; waitFor then gives its exit code, 0 when the scenario passed.
            for (int i = 0; i < 100 && sipp.isAlive(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            assertEquals("sipp saw INVITE, hold, resume and BYE", 0, sipp.waitFor());
            // Only here does await move the clock on, letting the close delay expire so the state
            // returns to Idle and the activity finishes.
            assertTrue("the screen closes after the end card", await("Idle") && screen.isFinishing());
        } finally {
            sipp.destroy();
            if (activity != null) {
                // Pause, stop and destroy mirror setup() in reverse order.
                activity.pause().stop().destroy();
            }
            if (calls != null) {
                calls.destroy();
            }
            if (ims != null) {
                ims.destroy();
            }
        }
    }
}
