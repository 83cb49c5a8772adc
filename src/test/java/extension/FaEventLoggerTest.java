/*
 * Checks the path from FaEventLogger to the Firebase Analytics SDK. The test first waits for the
 * application's InitialTask to finish, because that task also runs setupFirebase. It then records
 * agreement to the policy, runs setupFirebase again, and installs the SDK's event interceptor to
 * capture what arrives. Two events are logged, and the first one captured must be the mapped event
 * carrying only its mapped parameter.
 */
package extension;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import app.agc.SettingsUtil;
import app.analytics.FaEventLogger;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ComApplication;
import com.altaria.android.ims.settings.ImsSettingsUtils;

/**
 * The app's FaEventLogger (ComApplication's LogSettingHandler) under the agreed policy version 1 hands an
 * event to the served Firebase Analytics SDK with its unmapped parameter stripped, and drops an unmapped
 * event. The SDK's own event interceptor shows what reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class FaEventLoggerTest {

    @Test
    public void eventReachesAnalyticsFilteredByPolicyVersion() throws Exception {
        BaseComApplication app = (BaseComApplication) RuntimeEnvironment.getApplication();
        // Waiting is required: the task's own setupFirebase could otherwise run after the
        // agreement below and override it.
        awaitInitialTask(app); // it runs setupFirebase itself, before any agreement
        SettingsUtil.updatePrivacyPolicyVersion(app, app.getDefaultPhoneNumber()); // agree to policy 1
        FaEventLogger logger = app.getCallManager();
        logger.setupFirebase(); // as ConfirmPermissionActivity.acceptPolicy does

        LinkedBlockingQueue<String> handedOn = new LinkedBlockingQueue<>();
        AppMeasurementSdk.getInstance(app).setEventInterceptor(
                (origin, name, params, timestamp) -> handedOn.add(name + " " + new TreeSet<>(params.keySet()) + " " + params.get("param_outgo_type")));
        // The unmapped event is logged first; since poll returns the oldest capture, the expected
        // line can be first only if this event never arrived.
        logger.logEvent("event_unlisted", new Bundle());
        Bundle content = new Bundle();
        content.putString("param_outgo_type", "sip");
        content.putString("param_unlisted", "x");
        logger.logEvent("event_outgoing", content);

        // poll waits up to 30 s and returns null on timeout, which fails the comparison.
        assertEquals("event_outgoing [param_outgo_type] sip", handedOn.poll(30, TimeUnit.SECONDS));
    }

    private static void awaitInitialTask(BaseComApplication app) throws InterruptedException {
        // the settings defaults it writes show it has started; then wait until no thread runs it
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && (ImsSettingsUtils.getItem(app, DefaultKeys.DEFAULT_KEY,
                VoipConfig.S_PRIVACY_POLICY_AGREEMENT_VERSION) == null || initialTaskRunning())) {
            Thread.sleep(50);
        }
    }

    private static boolean initialTaskRunning() {
        // Looks for a frame of the nested class, named by its binary name
        // ComApplication$InitialTask, on any live thread's stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(ComApplication.class.getName() + "$InitialTask")) {
                    return true;
                }
            }
        }
        return false;
    }
}
