/*
 * Starts a local AKA registrar with fresh random Milenage K and OP and provisions the app to
 * register against it. The same K and OP are stored in the settings before the IMS service is
 * started by its start intent. Registration can succeed only if the service's challenge answer
 * matches what the registrar derives from the shared keys. The registrar's accepted and rejected
 * counters confirm the outcome.
 */
package imsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.math.BigInteger;
import java.security.SecureRandom;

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
import host.AkaRegistrar;

/**
 * In the "ims" spec, with Milenage K and OP set as the auth screen sets them, the service answers
 * the registrar's Digest AKAv1-MD5 challenge (host.AkaRegistrar checks the RES) and registers.
 */
@RunWith(RobolectricTestRunner.class)
public class AkaRegisterTest {

    @Test
    public void registersWithAka() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SecureRandom random = new SecureRandom();
        // Formats a random 128-bit value as exactly 32 hex digits, zero-padded on the left when
        // its high bits are zero.
        String k = String.format("%032x", new BigInteger(128, random));
        String op = String.format("%032x", new BigInteger(128, random));
        int port = ServiceRegisterTest.freePort();
        ServiceController<IpphoneService> service = null;
        // The registrar is closed when the try block ends, before the finally clause destroys the
        // service.
        try (AkaRegistrar registrar = new AkaRegistrar(port, k, op, "alice", "p5.test")) {
            ServiceRegisterTest.provision(app, port, ServiceRegisterTest.freePort());
            SettingsHandler settings = new SettingsHandler(app);
            settings.setStringSetting("framework", 65537, "ims");
            settings.setStringSetting("beagle", 1245187, k);
            settings.setStringSetting("beagle", 1245188, op);
            Intent start = ((ImsServiceResolver) SpitzApplication.getServiceObject(1)).createStartIntent(app);
            service = Robolectric.buildService(IpphoneService.class, start).create().startCommand(0, 1);
            assertTrue("registered", ServiceRegisterTest.awaitRegistered(app));
            assertTrue("registrar accepted the AKA answer", registrar.registered > 0);
            // A zero count means no attempt was rejected, so the accepted registration was not
            // preceded by failed answers.
            assertEquals(0, registrar.rejected);
        } finally {
            if (service != null) {
                service.destroy();
            }
        }
    }
}
