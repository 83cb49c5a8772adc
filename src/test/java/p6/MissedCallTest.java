package p6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sdp.CallConfig;
import app.agc.NotificationUtil;
import app.agc.SettingUtils;

/** A missed call posts the count notification; swiping it away (its delete intent) resets the count. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {

    @Test
    public void missedCallsAreCountedUntilTheNotificationIsDismissed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        new SettingUtils(app, "spitz.call", 1).putInt(1114113, CallConfig.describeKey(1114113), false, 0); // missed count
        NotificationUtil.onMissedCall(app);
        NotificationUtil.onMissedCall(app);

        Notification n = shadowOf(nm).getNotification(4098);
        assertEquals(2, n.number);
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        nm.cancel(4098);
        NotificationUtil.showMissedCallNotification(app);
        assertNull("count reset by the delete receiver", shadowOf(nm).getNotification(4098));
    }
}
