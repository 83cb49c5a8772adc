/*
 * Follows a headset answer through the extension's remote-control path. ExtensionService is served
 * as in ExtensionServiceTest, and sipp rings the app. The control screen's primary button starts
 * RemoteControlService, and nextStart delivers that start. A MEDIA_BUTTON broadcast then leads to
 * a second start, which must bring the call to "Online - Active". sipp's exit code confirms that
 * its BYE was answered 200.
 */
package extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.extension.ButtonIds;
import com.garrebex.voip.android.extension.control.MainActivity;
import com.garrebex.voip.android.extension.control.RemoteControlService;

/**
 * sipp's caller (stubs/sip/caller_answer.xml) rings the app; the extension's control screen reports
 * the incoming call to RemoteControlService; a headset button (MEDIA_BUTTON broadcast, through
 * MediaActionReceiver) answers it through the listener that the running call registered with
 * ExtensionService; sipp's BYE is answered 200.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlServiceTest {

    /** The system's part of startService: the next started intent reaches RemoteControlService. */
    private static Intent nextStart(Application app) {
        // Idling first lets pending work queue its service starts before they are drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        do { // passes over the IMS service's starts and the binds to ExtensionService
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !new ComponentName(app, RemoteControlService.class).equals(intent.getComponent()));
        assertNotNull("RemoteControlService started", intent);
        return intent;
    }

    @Test
    public void headsetButtonAnswersTheRingingCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExtensionServiceTest.serveExtensionService(app);
        callflow.IncomingCallTest call = new callflow.IncomingCallTest();
        ServiceController<RemoteControlService> remote = null;
        try {
            call.ring("stubs/sip/caller_answer.xml");
            MainActivity control = Robolectric.buildActivity(MainActivity.class).setup().get();
            control.findViewById(ButtonIds.primaryId).performClick(); // "Incoming call"
            // The first start is delivered with start id 1; the later start from the media button
            // uses id 2 on the same service instance.
            remote = Robolectric.buildService(RemoteControlService.class, nextStart(app)).create().startCommand(0, 1);

            // A key-down of play/pause, the event a headset button sends.
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
            remote.withIntent(nextStart(app)).startCommand(0, 2);
            assertTrue("active", callflow.OutgoingCallTest.await("Online - Active"));
            assertEquals("sipp's BYE answered 200", 0, call.callerExit());
        } finally {
            // remote is destroyed before the call teardown; it stays null when the failure happens
            // before the service is built.
            if (remote != null) {
                remote.destroy();
            }
            call.tearDown();
        }
    }
}
