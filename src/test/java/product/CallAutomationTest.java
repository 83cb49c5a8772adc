/*
 * Registers the service against a sipp far end and binds the call service. It then sets the QA
 * tool's outgoing-run settings and presses start on the Com9926 admin screen. The test builds the
 * started CallAutomationService itself, then shows the main screen so the run begins. A loop pumps
 * the looper, builds the CallActivity as soon as it is started, and stops once sipp exits after
 * the BYE.
 */
package product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;


import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.agc.SettingsUtil;
import app.voip.settings.VoipConfig;
import com.altaria.android.ims.call.admin.Com9926Activity;
import com.altaria.android.ims.call.client.CallActivity;
import com.garrebex.voip.android.com050plus.client.MainActivity;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.test.CallAutomationService;

/**
 * The QA tool's outgoing run as the admin screen Com9926 starts it: once the main screen shows,
 * CallAutomationService dials the set number on its dial pad, presses call, and after the set time
 * ends the call; sipp's far end (stubs/sip/test_call.xml) sees REGISTER, INVITE, ACK and BYE.
 */
@RunWith(RobolectricTestRunner.class)
public class CallAutomationTest {
    @Test
    public void outgoingRunPlacesAndEndsACall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = imsservice.ServiceRegisterTest.freePort();
        // sipp is started before registration so the far end is listening when the REGISTER
        // arrives.
        Process sipp = ProductStart.sipp(port);
        ServiceController<IpphoneService> ims = null;
        try {
            ims = ProductStart.registered(app, port);
            callflow.OutgoingCallTest.bindCallService(app);

            SettingsUtil.setDefaultBooleanSetting(app, VoipConfig.B_CALL_AUTOMATION_IS_OUTGOING, true);
            SettingsUtil.setDefaultStringSetting(app, VoipConfig.S_CALL_AUTOMATION_NUMBER, "0312345678");
            // Each pair is a setting key and its value. The delays are 1 s each, the call ends
            // after 5 s, and there is a single run, so the whole flow fits in the loop below.
            int[][] seconds = {{VoipConfig.I_CALL_AUTOMATION_INITIAL_DELAY, 1}, {VoipConfig.I_CALL_AUTOMATION_DIAL_DELAY, 1},
                    {VoipConfig.I_CALL_AUTOMATION_START_CALL_DELAY, 1}, {VoipConfig.I_CALL_AUTOMATION_STOP_CALL_DELAY, 5},
                    {VoipConfig.I_CALL_AUTOMATION_MAX_TEST_COUNT, 1}};
            for (int[] s : seconds) {
                SettingsUtil.setDefaultIntSetting(app, s[0], s[1]);
            }
            Com9926Activity admin = Robolectric.buildActivity(Com9926Activity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            imsservice.AdminScreensTest.fragment(admin).findPreference("com9926_key_start").performClick();
            Intent tool = null;
            // The last started service aimed at CallAutomationService is taken as the tool's
            // intent.
            for (Intent started : shadowOf(app).getAllStartedServices()) {
                tool = new ComponentName(app, CallAutomationService.class).equals(started.getComponent()) ? started : tool;
            }
            // Robolectric records startService without running the service, so the test builds it
            // with the captured intent.
            Robolectric.buildService(CallAutomationService.class, tool).create().startCommand(0, 1);

            Robolectric.buildActivity(MainActivity.class).setup(); // the run starts when the main screen shows
            CallActivity call = null;
            // The loop runs up to 400 rounds of 100 ms looper time plus a 20 ms sleep, about 48 s.
            // It ends early when sipp exits, which happens after the scenario's BYE.
            for (int i = 0; i < 400 && sipp.isAlive(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Started activities are consumed only until the CallActivity is found, so later
                // starts stay queued.
                Intent next = call == null ? shadowOf(app).getNextStartedActivity() : null;
                if (next != null && next.getComponent() != null
                        && CallActivity.class.getName().equals(next.getComponent().getClassName())) {
                    // The call screen is built and taken through setup so that its lifecycle runs,
                    // since Robolectric does not launch started activities.
                    call = Robolectric.buildActivity(CallActivity.class, next).setup().get();
                }
                Thread.sleep(20);
            }
            assertTrue("call screen", call != null);
            // sipp's exit code 0 means the scenario saw every message in order.
            assertEquals("sipp saw REGISTER, INVITE, ACK and BYE", 0, sipp.waitFor());
        } finally {
            sipp.destroy();
            if (ims != null) {
                ims.destroy();
            }
        }
    }
}
