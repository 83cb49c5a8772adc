/*
 * Helpers that the product tests share for waiting on the app's start and for setting up a
 * registered IMS service against sipp. Most tests call awaitInitialTask first, so settings are
 * seeded before any screen reads them. sipp starts the far end, and registered then provisions,
 * starts and binds the service against that same port, so sipp must already be running when
 * registered is called.
 */
package product;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import app.screen.ImsServiceResolver;
import com.altaria.android.ims.call.SpitzApplication;
import com.garrebex.voip.android.com050plus.service.IpphoneService;

import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;
import com.altaria.android.ims.settings.ImsSettingsUtils;

/** The app's own start, as these tests wait for it: ComApplication's InitialTask seeds every app setting. */
public final class ProductStart {
    /** Waits for ComApplication's InitialTask: the settings defaults it writes show it has started. */
    public static void awaitInitialTask(Application app) throws InterruptedException {
        // The wait is capped at 60 seconds and ends without failing, so a start that never
        // finishes shows up later as a failed assertion, not here.
        long end = System.currentTimeMillis() + 60000;
        // The loop keeps waiting while the seeded default is absent or an InitialTask frame is
        // still on some thread, because the setting can appear before the task has written the
        // rest.
        while (System.currentTimeMillis() < end && (ImsSettingsUtils.getItem(app, DefaultKeys.DEFAULT_KEY,
                VoipConfig.S_DEFVAL_HASH) == null || initialTaskRunning())) {
            Thread.sleep(50);
        }
    }

    private static boolean initialTaskRunning() {
        // Scans every live thread's stack. The suffix match catches the nested task class in any
        // package, and one matching frame anywhere is enough to report it running.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("ComApplication$InitialTask")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** sipp as P-CSCF and far end (stubs/sip/test_call.xml) on the given port. */
    static Process sipp(int port) throws java.io.IOException {
        return imsservice.ServiceRegisterTest.sipp("test_call.xml", port, 2, "60s");
    }

    /** The IMS service provisioned for and registered to sipp on the port, bound as the app binds it. */
    public static ServiceController<IpphoneService> registered(Application app, int port) throws Exception {
        // The first port is sipp's; the second is a fresh free port for the app's own side.
        imsservice.ServiceRegisterTest.provision(app, port, imsservice.ServiceRegisterTest.freePort());
        Intent start = ((ImsServiceResolver) SpitzApplication.getServiceObject(1)).createStartIntent(app);
        // create and then startCommand with start id 1 runs the service as a start from the
        // resolver's intent would. The controller is returned so the caller can destroy the
        // service.
        ServiceController<IpphoneService> ims = Robolectric.buildService(IpphoneService.class, start).create().startCommand(0, 1);
        assertTrue("registered", imsservice.ServiceRegisterTest.awaitRegistered(app));
        // Binding after registration hands the app's services the live service instance that the
        // screens will use.
        callflow.OutgoingCallTest.bindAppServices(app, ims.get());
        return ims;
    }

    private ProductStart() {
    }
}
