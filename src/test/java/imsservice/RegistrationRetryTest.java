/*
 * Runs a sipp scenario whose registrar first refuses registration with Retry-After, then starts
 * the IMS service. The test polls the shadow alarm manager until an alarm appears whose intent
 * carries cause recover. It sleeps until that alarm's trigger time and delivers the intent to the
 * service as a second start command. Registration must then succeed, and sipp must exit with zero,
 * which the scenario allows only if the retry came no earlier than Retry-After.
 */
package imsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import app.screen.ImsServiceResolver;
import com.altaria.android.ims.call.SpitzApplication;
import com.garrebex.voip.android.com050plus.service.IpphoneService;

/**
 * The registrar first answers 503 with Retry-After: 3 (stubs/sip/registrar_retry.xml, which fails
 * a retry that comes sooner); the service sets its recovery alarm, and when the alarm goes off it
 * registers again, with digest.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRetryTest {

    @Test
    public void retriesNoEarlierThanRetryAfter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = ServiceRegisterTest.freePort();
        Process sipp = ServiceRegisterTest.sipp("registrar_retry.xml", port, 2, "40s");
        ServiceController<IpphoneService> service = null;
        try {
            ServiceRegisterTest.provision(app, port, ServiceRegisterTest.freePort());
            Intent start = ((ImsServiceResolver) SpitzApplication.getServiceObject(1)).createStartIntent(app);
            service = Robolectric.buildService(IpphoneService.class, start).create().startCommand(0, 1);
            Intent recover = null;
            long at = 0;
            // Up to 200 polls with a 50 ms sleep, about ten seconds; the loop ends on the first
            // poll that finds a matching alarm.
            for (int i = 0; i < 200 && recover == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                    // An alarm set with a listener instead of a PendingIntent has no operation, so
                    // it is skipped.
                    Intent sent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
                    // Only an alarm whose intent carries cause recover counts; any other alarms
                    // the service sets are ignored.
                    if (sent != null && "recover".equals(sent.getStringExtra("cause"))) {
                        recover = sent;
                        at = alarm.triggerAtTime;
                    }
                }
            }
            assertNotNull("recovery alarm", recover);
            // triggerAtTime is compared with wall-clock millis; once it has passed, the wait is
            // clamped to zero, since Thread.sleep rejects negative values.
            Thread.sleep(Math.max(0, at - System.currentTimeMillis()));
            service.withIntent(recover).startCommand(0, 2); // the alarm goes off and starts the service
            assertTrue("registered after the retry", ServiceRegisterTest.awaitRegistered(app));
            assertEquals("sipp saw the retry no earlier than Retry-After", 0, sipp.waitFor());
        } finally {
            sipp.destroy();
            if (service != null) {
                service.destroy();
            }
        }
    }
}
