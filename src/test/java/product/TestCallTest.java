/*
 * Runs a full test call from the starter screen against a sipp far end. sipp is started first, the
 * IMS service is provisioned and registered against it, and the starter's click yields the intent
 * that builds the call screen. The call screen's start of the IMS service is delivered by hand to
 * the running service. await then polls the screen for the talking view, and later for the result
 * view.
 */
package product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.agc.SettingsUtil;
import app.ims.ServiceActions;
import app.voip.settings.VoipConfig;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.com050plus.setting.TestCallActivity;
import com.garrebex.voip.android.com050plus.setting.TestCallStarterActivity;
import com.garrebex.voip.android.sdk050voip.R;

/**
 * A member's test call with the app already registered: the starter screen's button opens
 * TestCallActivity, whose INVITE reaches sipp's far end (stubs/sip/test_call.xml); once answered
 * the screen shows the talking view, its end button sends BYE and the screen shows the result.
 */
@RunWith(RobolectricTestRunner.class)
public class TestCallTest {
    /**
     * Polls until a view becomes visible. Each of up to 150 rounds advances the main looper's
     * clock by 100 ms and then sleeps 100 ms of real time, so SIP traffic on other threads can
     * arrive; that is about 15 seconds of each. It returns false rather than failing, so the
     * caller's assertion names what it waited for.
     */
    static boolean await(Activity screen, int viewId) throws Exception {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (screen.findViewById(viewId).getVisibility() == View.VISIBLE) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void testCallIsAnsweredAndShowsItsResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = imsservice.ServiceRegisterTest.freePort();
        Process sipp = ProductStart.sipp(port);
        ServiceController<IpphoneService> ims = null;
        try {
            ims = ProductStart.registered(app, port);
            // The starter screen dials the number from this setting, as the tel URI check below
            // shows.
            SettingsUtil.setDefaultStringSetting(app, VoipConfig.S_TCALL_TELNOS, "0312345678");
            Activity starter = Robolectric.buildActivity(TestCallStarterActivity.class).setup().get();
            starter.findViewById(R.id.com0604_btn01).performClick();
            // The started activity is only recorded, not launched; its intent is captured and used
            // to build the call screen.
            Intent call = shadowOf(starter).getNextStartedActivity();
            assertEquals("tel:0312345678", call.getDataString());
            Activity screen = Robolectric.buildActivity(TestCallActivity.class, call).setup().get();
            Intent start = null; // Android hands the screen's start of the IMS service to the running service
            // Keeps the last started-service intent that carries the start action. Passing it to
            // the running service as start id 2 lets the service see the call screen's start.
            for (Intent again : shadowOf(app).getAllStartedServices()) {
                start = ServiceActions.START_SERVICE_ACTION.equals(again.getAction()) ? again : start;
            }
            ims.withIntent(start).startCommand(0, 2);
            // The talking view appears only once sipp's far end has answered.
            assertTrue("answered", await(screen, R.id.sp53_test));
            screen.findViewById(R.id.sp53_layout_terminate).performClick(); // the end-call button
            assertTrue("result shown", await(screen, R.id.sp54_test));
            assertEquals(app.getString(R.string.sp54_stat), ((TextView) screen.findViewById(R.id.sp50_test_state)).getText().toString());
            // sipp exits with 0 only when its whole scenario ran through, so this checks the
            // message flow from sipp's side.
            assertEquals("sipp saw REGISTER, INVITE, ACK and BYE", 0, sipp.waitFor());
        } finally {
            // Runs even when an assertion fails, so neither the sipp process nor the service
            // outlives the test.
            sipp.destroy();
            if (ims != null) {
                ims.destroy();
            }
        }
    }
}
