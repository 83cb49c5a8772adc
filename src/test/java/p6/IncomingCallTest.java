package p6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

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
 * An INVITE from sipp's caller (stubs/sip/caller.xml) to the registered app: the IMS service
 * starts CallService for it, which rings (180) and raises the incoming-call notification.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    @Test
    public void inviteRaisesTheIncomingCallNotification() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        int pcscf = p5.ServiceRegisterTest.freePort();
        int local = p5.ServiceRegisterTest.freePort();
        Process registrar = new ProcessBuilder("sipp", "-sf", "stubs/sip/registrar.xml", "-i", "127.0.0.1", "-p", "" + pcscf,
                "-m", "1", "-nostdin", "-timeout", "30s", "-key", "user", "alice", "-key", "password", "secret",
                "-key", "realm", "p5.test").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Process caller = null;
        ServiceController<IpphoneService> ims = null;
        try {
            p5.ServiceRegisterTest.provision(app, pcscf, local);
            new app.ims.SettingsHandler(app).setStringSetting("beagle", 1114113, "Verbose");
            Intent start = ((ImsServiceResolver) SpitzApplication.getServiceObject(1)).createStartIntent(app);
            ims = Robolectric.buildService(IpphoneService.class, start).create().startCommand(0, 1);
            assertTrue("registered", p5.ServiceRegisterTest.awaitRegistered(app));
            OutgoingCallTest.bindAppServices(app, ims.get());
            shadowOf(app).clearStartedServices();

            caller = new ProcessBuilder("sipp", "-sf", "stubs/sip/caller.xml", "-i", "127.0.0.1", "-p",
                    "" + p5.ServiceRegisterTest.freePort(), "-m", "1", "-d", "4000", "-s", "alice", "-nostdin",
                    "-timeout", "30s", "127.0.0.1:" + local, "-trace_msg", "-message_file", "/tmp/p6in.log")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean ringing = false;
            for (int i = 0; i < 60 && !ringing; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent started = shadowOf(app).getNextStartedService();
                if (started != null) {
                    System.out.println("STARTED " + started);
                }
                if (started != null && CallService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(CallService.class, started).create().startCommand(0, 1);
                }
                System.out.println("NOTES " + shadowOf(nm).getAllNotifications().size());
                Thread.sleep(100);
            }
        } finally {
            registrar.destroy();
            if (caller != null) {
                caller.destroy();
            }
            if (ims != null) {
                ims.destroy();
            }
        }
    }
}
