/*
 * Turns logging on through the call manager's remote-config hook, which also schedules a timeout
 * alarm. The test then walks the UI from the welcome screen to the log screen, where it starts
 * recording, leaves, comes back and stops. It checks the one recorded file for a logcat-style
 * line, sends the log and checks the mail intent and the zip it points to. Finally it fires the
 * timeout alarm by hand and checks that logging is off, that the timeout was broadcast and that
 * the notification text was shown.
 */
package product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.locator.AppConfig;
import com.altaria.android.ims.call.BaseComApplication;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.com050plus.setting.LogEnableReceiver;
import com.garrebex.voip.android.com050plus.setting.SendLogActivity;
import com.garrebex.voip.android.sdk050voip.R;
import setting.LogSettingHandler;
import start.AppStart;
import util.FileUtils;

/**
 * Logging switched on (the remote config's log switch): the settings index opens the log screen,
 * which records the app's log through logcat into files, zips them and opens the mail app; the
 * timeout alarm fires LogEnableReceiver, which switches logging off and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class LogEnableTest {
    @Test
    public void recordedLogIsMailedUntilTheTimeoutSwitchesLoggingOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication(); // the app's own ComApplication
        ProductStart.awaitInitialTask(app);
        // Storage is reported as mounted before recording, since the log files are written under
        // FileUtils' storage folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
        ((LogSettingHandler) ((BaseComApplication) app).getCallManager()).onRemoteConfigLogRecordingChanged(app, true);
        assertTrue(LogEnableReceiver.isLogEnabled(app));
        assertTrue(LogEnableReceiver.isTimeoutScheduled(app));

        Activity welcome = AppStart.launch(null);
        // Robolectric gives bindService no binder by itself: the log screen gets the service's own
        Intent pug = new Intent(AppConfig.apiKey + "IPugService").setClass(app, IpphoneService.class);
        // The service's own binder is registered for the action-based intent, so the log screen's
        // bindService connects to the real service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(pug, pug.getComponent(),
                AppStart.service(IpphoneService.class).onBind(pug));
        shadowOf(welcome).clickMenuItem(1); // the settings index
        Activity index = AppStart.follow();
        tap(index, R.id.com0601_btn12);
        Activity screen = AppStart.follow();
        assertEquals(SendLogActivity.class, screen.getClass());

        // The tap opens a confirmation dialog; pressing its positive button starts the recording.
        tap(screen, R.id.com0613_btn_log_start);
        AppStart.follow();
        ok(); // records
        AppStart.follow();
        // Finishing the screen while recording checks that the recording survives until the screen
        // is opened again.
        screen.finish(); // the user goes on using the app, and comes back
        AppStart.follow();
        tap(index, R.id.com0601_btn12);
        screen = AppStart.follow();
        tap(screen, R.id.com0613_btn_log_start); // stops
        AppStart.follow();
        File[] logs = FileUtils.getStorageFile(app, app.getString(R.string.defval_logcat_folder)).listFiles();
        // One start and one stop give exactly one file in the logcat folder.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        // a line of the app's log as logcat shows it
        assertTrue(log, Pattern.compile("(?m)^\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} D/.*\\(\\s*\\d+\\): SendLogActivity: onCreate").matcher(log).find());

        // Sending also asks for confirmation before it zips the log and opens the mail app.
        tap(screen, R.id.com0613_btn_log_send);
        AppStart.follow();
        ok();
        Intent mail = null;
        // This polls in real time for up to 15 s, idling the main looper each round, because the
        // mail intent is started only after zipping ends.
        for (long end = System.currentTimeMillis() + 15000; mail == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            mail = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("mail intent", mail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("application/zip", mail.getType());
        File zipped = FileUtils.getStorageFile(app, app.getString(R.string.defval_logcat_zip_pathname));
        // The attached stream's last path segment must be the zip's file name, which ties the mail
        // intent to the file checked below.
        assertEquals(zipped.getName(), ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipped))) {
            ZipEntry entry = zip.getNextEntry();
            // The zip's first entry must be the recorded log file itself.
            assertEquals(logs[0].getName(), entry.getName());
        }

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Only the alarm whose intent carries ACTION_MY_ENABLE_TIMEOUT is fired. Sending its
        // PendingIntent stands for the alarm going off, and the idle that follows lets
        // LogEnableReceiver run.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (LogEnableReceiver.ACTION_MY_ENABLE_TIMEOUT.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send(); // the timeout
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(LogEnableReceiver.isLogEnabled(app));
        boolean announced = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // The flag collects over every broadcast sent, so the timeout broadcast counts
            // wherever it appears in the history.
            announced |= LogEnableReceiver.ACTION_ENABLE_TIMEOUT.equals(i.getAction());
        }
        assertTrue(announced);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 carries the text saying logging was switched off.
        assertEquals(app.getString(R.string.com0613_toast_disable),
                shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString());
    }

    /** The user taps the button, which the screen shows enabled. */
    private static void tap(Activity screen, int id) {
        // Fails when the button is hidden or disabled, naming the button by its resource entry
        // name so the failing step is clear.
        View button = screen.findViewById(id);
        assertTrue(screen.getResources().getResourceEntryName(id), button.isShown() && button.isEnabled());
        button.performClick();
    }

    /**
     * Presses the positive button of the latest dialog, so a dialog must already be showing.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
