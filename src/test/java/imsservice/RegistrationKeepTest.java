/*
 * Runs a sipp registrar scenario against the IMS service with the reg-info setting stored as
 * Mandatory. After the service reports registered, the test keeps the main looper running while
 * sipp is alive. It then requires sipp to exit with zero, which the scenario allows only after the
 * SUBSCRIBE, the NOTIFY's 200 and the REGISTER refresh.
 */
package imsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.ims.SettingsHandler;
import app.screen.ImsServiceResolver;
import com.altaria.android.ims.call.SpitzApplication;
import com.garrebex.voip.android.com050plus.service.IpphoneService;

/**
 * With reg-info Mandatory, the service registers, SUBSCRIBEs to the reg event, answers the
 * registrar's reginfo NOTIFY, and refreshes its REGISTER before the registrar's short expiry
 * (stubs/sip/registrar_keep.xml checks each step).
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationKeepTest {

    @Test
    public void subscribesToRegAndRefreshes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = ServiceRegisterTest.freePort();
        // Sets the scenario's expires key to 4 through sipp's -key option.
        Process sipp = ServiceRegisterTest.sipp("registrar_keep.xml", port, 2, "40s", "-key", "expires", "4");
        ServiceController<IpphoneService> service = null;
        try {
            ServiceRegisterTest.provision(app, port, ServiceRegisterTest.freePort());
            // The setting is written after provisioning and before the service starts, so the
            // service reads Mandatory from its first start.
            new SettingsHandler(app).setStringSetting("framework.core", 65538, "Mandatory");
            Intent start = ((ImsServiceResolver) SpitzApplication.getServiceObject(1)).createStartIntent(app);
            service = Robolectric.buildService(IpphoneService.class, start).create().startCommand(0, 1);
            assertTrue("registered after the reg subscription", ServiceRegisterTest.awaitRegistered(app));
            // Idles the main looper for up to 200 rounds, waiting up to 100 ms on sipp each round,
            // and stops as soon as sipp exits.
            for (int i = 0; i < 200 && sipp.isAlive(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                sipp.waitFor(100, TimeUnit.MILLISECONDS);
            }
            // waitFor without a timeout blocks until sipp exits; any nonzero exit means a scenario
            // step failed.
            assertEquals("sipp saw the SUBSCRIBE, the NOTIFY's 200 and the refresh", 0, sipp.waitFor());
        } finally {
            // Stops sipp if an assertion ended the test early; destroying an already exited
            // process has no effect.
            sipp.destroy();
            if (service != null) {
                service.destroy();
            }
        }
    }
}
