package p5;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ims.ServiceActions;
import app.ims.SettingsHandler;
import app.screen.ImsServiceResolver;
import com.altaria.android.ims.call.SpitzApplication;
import com.garrebex.voip.android.com050plus.service.IpphoneService;

/** The IMS service, started by its intent, REGISTERs with digest to sipp's registrar (stubs/sip/registrar.xml). */
@RunWith(RobolectricTestRunner.class)
public class ServiceRegisterTest {

    @Test
    public void registersToThePcscfInItsSettings() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; util.Logger.setLogLevel(2);
        Application app = RuntimeEnvironment.getApplication();
        int port;
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        File log = File.createTempFile("sipp", ".log");
        Process sipp = new ProcessBuilder("sipp", "-sf", "stubs/sip/registrar.xml", "-i", "127.0.0.1", "-p", "" + port,
                "-m", "1", "-nostdin", "-timeout", "30s", "-key", "user", "alice", "-key", "password", "secret",
                "-key", "realm", "p5.test").redirectErrorStream(true).redirectOutput(log).start();
        try {
            ImsServiceResolver resolver = (ImsServiceResolver) SpitzApplication.getServiceObject(1);
            Intent start = resolver.createStartIntent(app);
            IpphoneService service = Robolectric.buildService(IpphoneService.class, start).create().get();
            util.Logger.setLogLevel(2);
            SettingsHandler settings = new SettingsHandler(app);
            for (int i = 0; i < 100 && com.altaria.android.ims.settings.ImsSettingsUtils.getItem(app, "framework", 65555) == null; i++) {
                Thread.sleep(100);
            }
            util.Logger.setLogLevel(2);
            settings.setStringSetting("framework", 262147, "127.0.0.1");
            settings.setIntSetting("framework", 65555, port);
            settings.setStringSetting("framework.core", 327681, "sip:alice@p5.test");
            settings.setStringSetting("framework", 196615, "alice");
            settings.setStringSetting("framework", 327681, "sip:p5.test");
            settings.setStringSetting("beagle", 1245186, "secret");
            service.onStartCommand(start, 0, 1);
            boolean registered = false;
            for (int i = 0; i < 100 && !registered; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100); util.Logger.setLogLevel(2);
                for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                    registered |= ServiceActions.UPDATE_REGISTERING_ACTION.equals(sent.getAction())
                            && sent.getBooleanExtra("registering", false);
                }
            }
            System.out.println(new String(java.nio.file.Files.readAllBytes(log.toPath())));
            assertTrue(registered);
        } finally {
            sipp.destroy();
            log.delete();
        }
    }
}
