package extension;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.velnofen.zaldavan.EsEngineJni;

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
 * event. The SDK's own event interceptor shows what reaches it. The SDK stays bound to the first test's
 * app, so that case runs first and the others read the logger's own hook.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FaEventLoggerTest {

    @Test
    public void eventReachesAnalyticsFilteredByPolicyVersion() throws Exception {
        BaseComApplication app = (BaseComApplication) RuntimeEnvironment.getApplication();
        awaitInitialTask(app); // it runs setupFirebase itself, before any agreement
        SettingsUtil.updatePrivacyPolicyVersion(app, app.getDefaultPhoneNumber()); // agree to policy 1
        FaEventLogger logger = app.getCallManager();
        logger.setupFirebase(); // as ConfirmPermissionActivity.acceptPolicy does

        LinkedBlockingQueue<String> handedOn = new LinkedBlockingQueue<>();
        AppMeasurementSdk.getInstance(app).setEventInterceptor(
                (origin, name, params, timestamp) -> handedOn.add(name + " " + new TreeSet<>(params.keySet()) + " " + params.get("param_outgo_type")));
        logger.logEvent("event_unlisted", new Bundle());
        Bundle content = new Bundle();
        content.putString("param_outgo_type", "sip");
        content.putString("param_unlisted", "x");
        logger.logEvent("event_outgoing", content);

        assertEquals("event_outgoing [param_outgo_type] sip", handedOn.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void jitterReportNamesUnderflowAndOverflowForWhatTheyCount() throws Exception {
        BaseComApplication app = (BaseComApplication) RuntimeEnvironment.getApplication();
        awaitInitialTask(app);
        StringBuilder logged = new StringBuilder();
        FaEventLogger logger = new FaEventLogger(app) {
            @Override
            public void onEventLogged(String eventName, Bundle content) {
                logged.append(content.getString("param_underflow_count")).append(' ')
                        .append(content.getString("param_overflow_count"));
            }
        };
        EsEngineJni.SessionReport report = new EsEngineJni().new SessionReport();
        report.jitter.underflowCnt = 1000; // the last bucket
        report.jitter.overflowCnt = 0;     // the first bucket
        logger.logJitterReport(report);

        assertEquals("1000\u4ee5\u4e0a 0\u4ee5\u4e0a\uff5e50\u672a\u6e80", logged.toString());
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
