package imsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.ims.ServiceActions;
import app.ims.SettingsHandler;
import app.screen.ImsServiceResolver;
import app.settings.OssUtil;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.settings.ImsSettingsUtils;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceConstants.ContractStatus;

/**
 * The IMS service, started by its START intent, REGISTERs to the P-CSCF in its settings: Debian's
 * sipp with stubs/sip/registrar.xml, which challenges with digest; the service then broadcasts
 * that it is registered.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRegisterTest {

    public static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /**
     * The service's first run seeds its settings. It starts once the app's InitialTask has written
     * the app's defaults, as MainActivity writes them before it starts the service: the service's
     * onCreateProcess reads them (the missed-call count), and its handler thread dies without them.
     */
    public static SettingsHandler seed(Application app) throws Exception {
        product.ProductStart.awaitInitialTask(app);
        host.FreshProcess.restore();
        Intent start = ((ImsServiceResolver) SpitzApplication.getServiceObject(1)).createStartIntent(app);
        ServiceController<IpphoneService> first = Robolectric.buildService(IpphoneService.class, start).create();
        // its handler thread has seeded the settings and ended onCreateProcess with the TimingA receiver
        for (int i = 0; i < 100 && !created(app); i++) {
            Thread.sleep(100);
        }
        first.destroy();
        return new SettingsHandler(app);
    }

    private static boolean created(Application app) {
        if (ImsSettingsUtils.getItem(app, "beagle", 1245192) == null) {
            return false;
        }
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver().getClass().getName().endsWith("$TimingAReceiver")) {
                return true;
            }
        }
        return false;
    }

    /** Seeds the settings, then sets the P-CSCF, the account and the local SIP port as the admin screens do. */
    public static void provision(Application app, int pcscfPort, int sipPort) throws Exception {
        host.HostNetwork.wifiOnLoopback(app);
        SettingsHandler settings = seed(app);
        settings.setStringSetting("framework", 262147, "127.0.0.1");
        settings.setIntSetting("framework", 65555, pcscfPort);
        settings.setIntSetting("framework", 65552, sipPort);
        settings.setStringSetting("framework.core", 327681, "sip:alice@p5.test");
        settings.setStringSetting("framework", 196615, "alice");
        settings.setStringSetting("framework", 327681, "sip:p5.test");
        settings.setStringSetting("beagle", 1245186, "secret");
        settings.setStringSetting("framework", 65537, "sip");
        settings.setStringSetting("beagle", 1245185, "2");
        settings.setBooleanSetting("framework", 131073, true);
        settings.setStringSetting("framework.core", 65538, "Disabled");
        OssUtil.updateContractState(app, ContractStatus.CONTRACTED);
    }

    /** Runs the main looper until the service broadcasts registering=true, or 20 s pass. */
    public static boolean awaitRegistered(Application app) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // a copy: the service thread may broadcast while this reads
            for (Intent sent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
                if (ServiceActions.UPDATE_REGISTERING_ACTION.equals(sent.getAction())
                        && sent.getBooleanExtra("registering", false)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * sipp running a scenario of stubs/sip on the port for the given number of calls, with the user,
     * password and realm that provision() gives the app; extra sipp arguments follow.
     */
    public static Process sipp(String scenario, int port, int calls, String timeout, String... extra)
            throws java.io.IOException {
        java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList("sipp", "-sf",
                "stubs/sip/" + scenario, "-i", "127.0.0.1", "-p", "" + port, "-m", "" + calls, "-nostdin",
                "-timeout", timeout, "-key", "user", "alice", "-key", "password", "secret", "-key", "realm", "p5.test"));
        command.addAll(java.util.Arrays.asList(extra));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    @Test
    public void registersToThePcscfInItsSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = freePort();
        Process sipp = sipp("registrar.xml", port, 1, "30s");
        ServiceController<IpphoneService> service = null;
        try {
            provision(app, port, freePort());
            Intent start = ((ImsServiceResolver) SpitzApplication.getServiceObject(1)).createStartIntent(app);
            service = Robolectric.buildService(IpphoneService.class, start).create().startCommand(0, 1);
            assertTrue("registered broadcast", awaitRegistered(app));
            assertEquals("sipp saw a valid digest answer", 0, sipp.waitFor());
        } finally {
            sipp.destroy();
            if (service != null) {
                service.destroy();
            }
        }
    }
}
