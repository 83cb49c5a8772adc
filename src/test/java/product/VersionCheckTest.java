/*
 * Checks that launching the app leads to an update notification when a local server announces a
 * newer version. The server is started, and its version-file address written into the settings,
 * before AppStart.launch, because the check runs during the start. The test then polls for the
 * notification and compares its text and the stored count with what the server was set to serve.
 */
package product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.PrefUtils;
import app.agc.SettingsUtil;
import app.voip.settings.VoipConfig;
import com.garrebex.voip.android.sdk050voip.R;
import host.OssServer;
import host.PushCallServer;
import start.AppStart;

/**
 * The launch check: the app's start brings up the IMS service, which has VersionCheckService read
 * the version file (its address a setting) and post the update notice for a newer version.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    /**
     * The server is started inside the test and stopped after each one, so its port is released
     * even when the test fails.
     */
    private final OssServer server = new OssServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void newerVersionIsNotified() throws Exception {
        Application app = RuntimeEnvironment.getApplication(); // the app's own ComApplication
        ProductStart.awaitInitialTask(app);
        // server.start(0) takes a free port, and the helper serves the version file from it.
        PushCallServer files = new PushCallServer(server.start(0));
        files.latestVersion = 7;
        files.settingValue = "1";
        // The URL must be set before launch, since the check runs as part of the start.
        SettingsUtil.setDefaultStringSetting(app, VoipConfig.S_VERSION_CHECK_URL, files.versionUrl());

        AppStart.launch(null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = null;
        // Polls for up to 15 seconds, draining the main looper each round so the notification
        // posted by the check reaches the notification manager.
        for (long end = System.currentTimeMillis() + 15000; notice == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            notice = shadowOf(nm).getNotification(R.id.version_notify);
        }
        assertNotNull("update notice", notice);
        assertEquals(files.title, shadowOf(notice).getContentText().toString());
        // The stored count must equal the version the server announced.
        assertEquals(7, PrefUtils.getStoredCount(app));
    }
}
