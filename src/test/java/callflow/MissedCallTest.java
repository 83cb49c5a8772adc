/*
 * Uses IncomingCallTest's ring with a caller that cancels, waits for the missed-call notification
 * under id 4098 and captures it before the services are torn down. The checks on its title and
 * text then run without sipp. The reset of the count is shown by sending the delete intent and
 * asking NotificationUtil to post again.
 */
package callflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.agc.NotificationUtil;

/**
 * sipp's caller (stubs/sip/caller_cancel.xml) rings the app and cancels: the app answers 487 and
 * posts the missed-call notification, titled as such with the count in its text; swiping it away
 * (its delete intent) resets the count.
 */
@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {

    @Test
    public void cancelledCallIsShownAsMissedUntilDismissed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        IncomingCallTest call = new IncomingCallTest();
        Notification n;
        try {
            call.ring("stubs/sip/caller_cancel.xml");
            assertEquals("sipp got 200 and 487 for its CANCEL", 0, call.callerExit());
            // Polls up to 30 rounds, about 6 s, because the notification may be posted after sipp
            // has already exited.
            for (int i = 0; i < 30 && shadowOf(nm).getNotification(4098) == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            n = shadowOf(nm).getNotification(4098);
        } finally {
            call.tearDown();
        }
        assertNotNull("missed-call notification", n);
        assertEquals("Missed calls", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Missed calls: 1", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        n.deleteIntent.send();
        // idle() lets the delete receiver run on the main looper before the notification is
        // cancelled and posted again.
        shadowOf(Looper.getMainLooper()).idle();
        nm.cancel(4098);
        NotificationUtil.showMissedCallNotification(app);
        // Posting with a count of zero leaves no notification, so null shows the receiver cleared
        // the count.
        assertNull("count reset by the delete receiver", shadowOf(nm).getNotification(4098));
    }
}
