/*
 * Starts the app and points the test-call server at a free loopback port, with one second of media
 * and recording permission granted. The test then taps from the welcome screen to the starter and
 * from the starter to the free test, and builds that activity itself. A loop pumps the looper
 * until the screen finishes, then the final state text is checked.
 */
package product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.agc.SettingsUtil;
import app.voip.settings.VoipConfig;
import com.garrebex.voip.android.com050plus.setting.NonMemberTestCallActivity;
import com.garrebex.voip.android.com050plus.setting.TestCallStarterActivity;
import com.garrebex.voip.android.sdk050voip.R;
import start.AppStart;

/**
 * A non-member's test call from the welcome screen: the starter opens the free test, which plays
 * its first guidance, starts the media session toward the test-call server of the settings, plays
 * the second guidance after the set time and ends on the result screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NonMemberTestCallTest {
    @Test
    public void freeTestRunsItsGuidanceAndMediaAndEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host.HostNetwork.wifiOnLoopback(app);
        ProductStart.awaitInitialTask(app);
        Activity welcome = AppStart.launch(null);
        SettingsUtil.setDefaultStringSetting(app, VoipConfig.S_TCALL_SERVER, "127.0.0.1");
        // A free port means nothing listens at the test-call server, so the media is sent without
        // any answer.
        SettingsUtil.setDefaultIntSetting(app, VoipConfig.I_TCALL_PORT, imsservice.ServiceRegisterTest.freePort());
        SettingsUtil.setDefaultIntSetting(app, VoipConfig.I_TCALL_TIMER2, 1); // seconds of media
        // RECORD_AUDIO is granted up front so that the media session starts without a permission
        // request.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        welcome.findViewById(R.id.com0201_btn03).performClick();
        Activity starter = AppStart.follow();
        assertEquals(TestCallStarterActivity.class, starter.getClass());
        starter.findViewById(R.id.com0604_btn01).performClick();
        // The starter's click only records the activity start; the test builds that activity with
        // the recorded intent.
        Intent free = shadowOf(app).getNextStartedActivity();
        assertEquals(NonMemberTestCallActivity.class.getName(), free.getComponent().getClassName());
        Activity test = Robolectric.buildActivity(NonMemberTestCallActivity.class, free).setup().get();
        // The loop runs up to 100 rounds of 100 ms looper time plus a 100 ms sleep, about 20 s.
        for (int i = 0; i < 100 && !test.isFinishing(); i++) { // guidance, media for the set time, guidance
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // only the second guidance's end closes the screen; the error paths hold it under a dialog
        assertTrue("ended", test.isFinishing());
        // The state text must show the result string that the normal end displays.
        assertEquals(app.getString(R.string.sp54_stat), ((TextView) test.findViewById(R.id.sp50_test_state)).getText().toString());
    }
}
