/*
 * Provides the ringing setup shared with the answer and missed-call tests. ring() starts a sipp
 * registrar, provisions the app for it, starts and registers the IMS service, then starts a sipp
 * caller and runs the main looper until the incoming-call notification appears, building
 * CallService from the start intent issued for the INVITE on the way. callerExit() and tearDown()
 * finish the sequence; other tests create an instance and call these directly, so ring() must come
 * first and tearDown() last.
 */
package callflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.screen.ImsServiceResolver;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.CallService;
import com.garrebex.voip.android.com050plus.service.IpphoneService;

/**
 * An INVITE from sipp's caller (stubs/sip/caller_decline.xml) to the registered app's contact: the IMS
 * service screens it and starts CallService for it, which rings (180) and raises the incoming-call
 * notification (full-screen, titled with the caller's number). Its decline button answers the call
 * settings' reject code (stubs/sip/caller_decline.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    /**
     * registrar and caller are external sipp processes, and ims and calls are Robolectric
     * controllers; calls is package-visible because the answer test binds its service.
     */
    private Process registrar;
    private Process caller;
    private ServiceController<IpphoneService> ims;
    ServiceController<CallService> calls;

    /** Registers the app, starts sipp's caller with the given scenario and returns the raised notification. */
    public Notification ring(String scenario) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two free ports: one for the registrar the app is provisioned to use, one for the app's
        // local SIP side that the caller will target.
        int pcscf = imsservice.ServiceRegisterTest.freePort();
        int local = imsservice.ServiceRegisterTest.freePort();
        registrar = imsservice.ServiceRegisterTest.sipp("registrar.xml", pcscf, 1, "30s");
        imsservice.ServiceRegisterTest.provision(app, pcscf, local);
        for (int codec = 131080; codec <= 131083; codec++) { // PCMA and PCMU on, as on the codec screens
            new app.ims.SettingsHandler(app).setBooleanSetting("spitz.call", codec, true);
        }
        Intent start = ((ImsServiceResolver) SpitzApplication.getServiceObject(1)).createStartIntent(app);
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1 after create().
        ims = Robolectric.buildService(IpphoneService.class, start).create().startCommand(0, 1);
        assertTrue("registered", imsservice.ServiceRegisterTest.awaitRegistered(app));
        OutgoingCallTest.bindAppServices(app, ims.get());
        // Clearing the started services means the loop below sees only services started after
        // registration, that is, in response to the INVITE.
        shadowOf(app).clearStartedServices();

        // One call (-m 1), a 4000 ms pause (-d), no stdin, and a 30 s overall timeout, sent from
        // its own free port to the app's local port; its output is discarded.
        caller = new ProcessBuilder("sipp", "-sf", scenario, "-i", "127.0.0.1", "-p",
                "" + imsservice.ServiceRegisterTest.freePort(), "-m", "1", "-d", "4000", "-s", "alice", "-nostdin",
                "-timeout", "30s", "127.0.0.1:" + local)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification incoming = null;
        // At most 60 rounds of 100 ms looper time plus 100 ms real sleep, about 12 s, since the
        // INVITE arrives on sipp's own schedule.
        for (int i = 0; i < 60 && incoming == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // the host starts the call service that the IMS service starts for the INVITE
            Intent started = shadowOf(app).getNextStartedService();
            // Only a start of CallService is acted on; each matching intent creates and starts one
            // controller.
            if (started != null && started.getComponent() != null
                    && CallService.class.getName().equals(started.getComponent().getClassName())) {
                calls = Robolectric.buildService(CallService.class, started).create().startCommand(0, 1);
            }
            // Any full-screen notification counts as the incoming call, and the outer loop stops
            // at its next check once one is found.
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (n.fullScreenIntent != null) {
                    incoming = n;
                }
            }
            Thread.sleep(100);
        }
        assertNotNull("incoming-call notification", incoming);
        return incoming;
    }

    /** Runs the main looper until sipp's caller ends; its exit code. */
    public int callerExit() throws Exception {
        // Up to 150 rounds, about 15 s, keep the looper running so the app can send its replies;
        // waitFor then blocks until sipp exits.
        for (int i = 0; i < 150 && caller.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return caller.waitFor();
    }

    @After
    public void tearDown() {
        // caller, calls and ims are null-checked because ring() may fail before creating them.
        registrar.destroy();
        if (caller != null) {
            caller.destroy();
        }
        if (calls != null) {
            calls.destroy();
        }
        if (ims != null) {
            ims.destroy();
        }
    }

    /** The notification's decline button answers the INVITE with the call settings' reject code (603). */
    @Test
    public void inviteRingsAndDeclineAnswersTheRejectCode() throws Exception {
        Notification incoming = ring("stubs/sip/caller_decline.xml");
        // The title is the caller's number as the notification formats it.
        assertEquals("03-1234-5678", String.valueOf(incoming.extras.getCharSequence(Notification.EXTRA_TITLE)));
        for (Notification.Action action : incoming.actions) {
            // The broadcast action is the decline button; the activity action (answer) is left
            // alone.
            if (shadowOf(action.actionIntent).isBroadcastIntent()) {
                action.actionIntent.send();
            }
        }
        // sipp exits 0 only when its scenario, which expects 603, completed.
        assertEquals("sipp got 603 for its INVITE", 0, callerExit());
    }
}
