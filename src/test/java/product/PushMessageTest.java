/*
 * Feeds a push message straight into the messaging service and checks its two effects. One is a
 * start of IpphoneService marked with a push cause; the other is a call-log entry for the caller,
 * dated from the message's time field. The main looper is drained before and after, so startup
 * work and the service's posted work both finish.
 */
package product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.altaria.android.ims.call.provider.CallLog2;
import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.sdk050voip.service.Sdk050VoIPFirebaseMessagingService;

/** A push-call message reaches the messaging service, which logs the call and wakes the IMS service for it. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    @Test
    public void pushCallWakesImsService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        // Without this clearing, a service started during app startup would be returned first by
        // getNextStartedService.
        shadowOf(app).clearStartedServices();
        Sdk050VoIPFirebaseMessagingService fcm = Robolectric.buildService(Sdk050VoIPFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("caller", "0312345678").addData("time", "20261215120000+0900").build());
        shadowOf(Looper.getMainLooper()).idle();

        Intent wake = shadowOf(app).getNextStartedService();
        assertNotNull(wake);
        assertEquals(IpphoneService.class.getName(), wake.getComponent().getClassName());
        assertEquals("push", wake.getStringExtra("cause"));
        CallLog2.CallRecord logged = PushCallHelper.findCallRecord(app, "0312345678"); // not answered yet
        assertNotNull(logged);
        // The record's date must equal the time field converted by the same helper, so the
        // conversion and the stored date agree.
        assertEquals(PushCallHelper.getEpochTime("20261215120000+0900"), logged.getDate());
    }
}
