/*
 * Starts the service through BindersTest.start and checks that its latest registering broadcast
 * says not registered, then drives the stop path. stopImsService must queue a start with
 * STOP_SERVICE_ACTION, and delivering that intent must make the service stop itself.
 */
package imsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.ims.ServiceActions;
import com.altaria.android.ims.call.SpitzApplication;
import com.garrebex.voip.android.com050plus.service.IpphoneService;

/**
 * Started by its start intent, the service broadcasts its registering state; the app's
 * stopImsService sends the stop intent, on which the service halts its framework and stops itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStopTest {

    @Test
    public void stopsByItsStopIntent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<IpphoneService> service = BindersTest.start(app);
        Intent state = null;
        // The loop keeps the last matching broadcast, so the assertion checks the service's latest
        // state and not its first.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            state = ServiceActions.UPDATE_REGISTERING_ACTION.equals(sent.getAction()) ? sent : state;
        }
        assertNotNull("state broadcast", state);
        assertFalse("not registered", state.getBooleanExtra("registering", true));

        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // The started-services queue is cleared so that getNextStartedService returns the stop
        // intent rather than the earlier start.
        shadowOf(app).clearStartedServices();
        ((SpitzApplication) app).stopImsService();
        Intent stop = shadowOf(app).getNextStartedService();
        assertNotNull(stop);
        assertEquals(ServiceActions.STOP_SERVICE_ACTION, stop.getAction());
        // Robolectric does not deliver startService itself, so the captured stop intent is passed
        // to the same service with start id 2.
        service.withIntent(stop).startCommand(0, 2);
        // Halting takes time off the main looper, so this waits up to 200 rounds of 50 ms, about
        // 10 s.
        for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("stopped itself", shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
