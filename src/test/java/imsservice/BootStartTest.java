/*
 * Checks that a boot broadcast starts the IMS service only when the boolean setting the test
 * toggles is on. With the setting off, the broadcast starts nothing. With it on, the broadcast
 * starts IpphoneService with the start action, and building that service shows a foreground
 * notification. Permissions are granted and earlier started services cleared first, so
 * getNextStartedService sees only what the boot broadcast caused.
 */
package imsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.carrier.ActivityHost;
import app.ims.ServiceActions;
import app.ims.SettingsHandler;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.service.ImsServiceStarter;

/** BOOT_COMPLETED starts the IMS service (in the foreground) only when auto-boot is on. */
@RunWith(RobolectricTestRunner.class)
public class BootStartTest {

    /**
     * Android makes a new receiver for each broadcast, after the Application's onCreate; Robolectric
     * makes the manifest's receivers before it, when the starter's resolver slot is still empty.
     */
    private static void boot(Application app) {
        new ImsServiceStarter().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs anything the receiver posted to the main looper before the started-service
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheServiceWhenAutoBootIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsHandler settings = ServiceRegisterTest.seed(app);
        shadowOf(app).grantPermissions(ActivityHost.PERMISSIONS); // as the user did at the consent steps
        // Drops services started while seeding, so the first null check reflects only the boot
        // broadcast.
        shadowOf(app).clearStartedServices();

        settings.setBooleanSetting("framework.core", 131076, false);
        boot(app);
        assertNull(shadowOf(app).getNextStartedService());

        settings.setBooleanSetting("framework.core", 131076, true);
        boot(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(ServiceActions.START_SERVICE_ACTION, started.getAction());
        assertEquals(IpphoneService.class.getName(), started.getComponent().getClassName());

        ServiceController<IpphoneService> service =
                Robolectric.buildService(IpphoneService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Waits for the service's setup on its handler thread to finish before destroying it.
        BindersTest.awaitCreated(app);
        service.destroy();
    }
}
