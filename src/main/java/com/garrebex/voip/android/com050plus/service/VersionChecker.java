/*
 * Checks whether a newer app version has been published and posts a notification about it. Static
 * helpers queue VersionCheckService as unique WorkManager work tagged version_check_worker_tag,
 * passing the name of a CheckTrigger constant as the trigger. An instance's fetchVersionInfo
 * downloads an XML descriptor over Apache HttpClient and parses it into VersionInfo with Simple
 * XML. cancelRequest can abort that download because the HttpGet is kept in a field. Each
 * CheckTrigger stores the descriptor's latest version and setting value in preferences, then
 * compares version codes to decide whether an update exists and whether to notify.
 */
package com.garrebex.voip.android.com050plus.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.perf.network.FirebasePerfHttpClient;
import com.garrebex.voip.android.sdk050voip.R;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.simpleframework.xml.core.Persister;

import app.http.DefaultSocketFactoryProvider;
import app.version.VersionInfo;
import app.notification.NotificationFactory;
import app.settings.PrefUtils;

import util.DeviceProfile;
import util.Logger;

public class VersionChecker {
    /**
     * Kept between fetchVersionInfo and cancelRequest so that a download in progress can be
     * aborted; each fetch replaces it.
     */
    private HttpGet httpRequest;
    /**
     * Used only by fetchVersionInfo to read the request URL and the timeout from preferences.
     */
    private Context appContext;

    /**
     * Ways of judging a fetched VersionInfo; the constant's name is the trigger string that
     * enqueueCheck puts in the worker input.
     */
    public enum CheckTrigger {
        LAUNCH {
            @Override
            public boolean evaluate(Context context, VersionInfo versionInfo) {
                // Preferences are written before any comparison, so the descriptor's values are
                // kept even when the installed version code is unknown or already current.
                PrefUtils.setStoredCount(context, versionInfo.latestVersion);
                PrefUtils.setStringPref(context, versionInfo.settingValue);
                int currentVersion = DeviceProfile.getVersionCode(context);
                Logger.info("VersionCheck", "CurrentVersion=[" + currentVersion + "]");
                // A version code of zero or less counts as unknown and never leads to a
                // notification.
                if (currentVersion <= 0) {
                    return false;
                }
                // Example: installed code 5 with latestVersion 7 posts the notification and
                // returns true, while 7 against 7 returns false and leaves the notification alone.
                if (currentVersion < versionInfo.latestVersion) {
                    showUpdateNotification(context, versionInfo);
                    return true;
                }
                return false;
            }
        },
        ALERM {
            @Override
            public boolean evaluate(Context context, VersionInfo versionInfo) {
                // Reads the latest version saved by the previous check before it is overwritten
                // below. Example: stored 7 and latest 7 returns false even if the installed code
                // is 5, while stored 7 and latest 8 notifies.
                int previousVersion = PrefUtils.getStoredCount(context);
                Logger.info("VersionCheck", "UpdateVersion=[" + previousVersion + "]");
                // When nothing has been stored yet (zero or less), the installed version code is
                // used as the baseline.
                if (previousVersion <= 0) {
                    previousVersion = DeviceProfile.getVersionCode(context);
                }
                PrefUtils.setStoredCount(context, versionInfo.latestVersion);
                PrefUtils.setStringPref(context, versionInfo.settingValue);
                if (previousVersion < versionInfo.latestVersion) {
                    // Any earlier update notification is cancelled first, so the new one takes its
                    // place.
                    dismissNotification(context);
                    showUpdateNotification(context, versionInfo);
                    return true;
                }
                return false;
            }
        },
        MANUAL {
            @Override
            public boolean evaluate(Context context, VersionInfo versionInfo) {
                // Stores values and treats unknown versions the same way as LAUNCH, but only
                // returns the result and never posts a notification.
                PrefUtils.setStoredCount(context, versionInfo.latestVersion);
                PrefUtils.setStringPref(context, versionInfo.settingValue);
                int currentVersion = DeviceProfile.getVersionCode(context);
                Logger.info("VersionCheck", "CurrentVersion=[" + currentVersion + "]");
                if (currentVersion <= 0) {
                    return false;
                }
                return currentVersion < versionInfo.latestVersion;
            }
        };

        public abstract boolean evaluate(Context context, VersionInfo versionInfo);
    }

    public VersionChecker(Context context) {
        appContext = context;
    }

    static void dismissNotification(Context context) {
        cancelVersionNotification(context);
    }

    /**
     * Cancels every queued or running check with this tag, including one queued by
     * scheduleNextCheck or checkOnLaunch.
     */
    public static void cancelScheduledChecks(Context context) {
        WorkManager.getInstance(context.getApplicationContext()).cancelAllWorkByTag("version_check_worker_tag");
    }

    private static void cancelVersionNotification(Context context) {
        // R.id.version_notify is the same id that showUpdateNotification posts under, so this
        // removes that notification.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(R.id.version_notify);
    }

    private static PendingIntent createPendingIntent(Context context, String downloadUrl) {
        // The update notification carries no tap action.
        return null;
    }

    /**
     * Builds a one-shot request for VersionCheckService with input action 1 and the trigger name,
     * delayed by delayMillis.
     */
    private static void enqueueCheck(Context context, long delayMillis, String trigger) {
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        Data inputData = new Data.Builder()
                .putInt("action", 1)
                .putString("trigger", trigger)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(VersionCheckService.class)
                .setInputData(inputData)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .addTag("version_check_worker_tag")
                .build();
        // Unique work under the tag name with REPLACE means that enqueueing while a check is
        // pending cancels the pending one, so only one check waits under this name at a time.
        workManager.enqueueUniqueWork("version_check_worker_tag", ExistingWorkPolicy.REPLACE, request);
    }

    public static void scheduleNextCheck(Context context) {
        // The interval is in milliseconds, as setInitialDelay receives it.
        long interval = PrefUtils.getLongPref(context);
        Logger.info("VersionCheck", "setNextCheckAlarm: interval=[" + interval + "]");
        // Clamped to at least one second; for example, a stored 0 or a negative value schedules
        // the next check 1000 ms ahead.
        if (interval < 1000L) {
            interval = 1000L;
        }
        enqueueCheck(context, interval, CheckTrigger.ALERM.name());
    }

    private static void showUpdateNotification(Context context, VersionInfo versionInfo) {
        NotificationManager notificationManager;
        try {
            String title;
            String downloadUrl;
            // Only a default locale equal to Locale.JAPAN (language ja, country JP) selects the
            // Japanese title and URL; for example, a default of ja with no country uses the
            // default fields.
            if (Locale.JAPAN.equals(Locale.getDefault())) {
                title = versionInfo.titleJa;
                downloadUrl = versionInfo.downloadUrlJa;
            } else {
                title = versionInfo.titleDefault;
                downloadUrl = versionInfo.downloadUrlDefault;
            }
            // The title is passed twice to the factory, and the chosen downloadUrl goes only to
            // createPendingIntent.
            Notification notification = NotificationFactory.createForegroundNotification(
                    context,
                    R.drawable.ic_notify_app,
                    title,
                    context.getString(R.string.app_spitz),
                    title,
                    createPendingIntent(context, downloadUrl));
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(R.id.version_notify, notification);
        } catch (Exception e) {
            Logger.error("VersionCheck", "Notify failed", e);
        }
    }

    /**
     * Queues an immediate LAUNCH check, which replaces any pending check, including a scheduled
     * ALERM one.
     */
    public static void checkOnLaunch(Context context) {
        enqueueCheck(context, 0L, CheckTrigger.LAUNCH.name());
    }

    public static void cancelChecks(Context context) {
        cancelScheduledChecks(context);
    }

    private VersionInfo parseVersionInfo(InputStream inputStream) throws Exception {
        // Simple XML maps the stream onto VersionInfo; malformed content throws, and
        // fetchVersionInfo turns that into null.
        return new Persister().read(VersionInfo.class, inputStream);
    }

    /**
     * Aborting makes a blocking execute in fetchVersionInfo fail; that exception is caught there
     * and the method returns null.
     */
    public void cancelRequest() {
        if (httpRequest != null) {
            httpRequest.abort();
        }
    }

    // Downloads and parses the version descriptor; returns null on any failure.
    public VersionInfo fetchVersionInfo() {
        InputStream inputStream = null;
        HttpClient httpClient = null;
        try {
            Logger.info("VersionCheck", "Version check start.");
            // The request URL is read from preferences on every call.
            httpRequest = new HttpGet(PrefUtils.getStringPref(appContext));
            httpClient = new DefaultSocketFactoryProvider().createClient();
            // The preference holds seconds; for example, 30 gives 30000 ms for both the connect
            // timeout and the socket read timeout.
            int timeoutMs = PrefUtils.getIntPref(appContext) * 1000;
            HttpParams params = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeoutMs);
            HttpResponse response = FirebasePerfHttpClient.execute(httpClient, httpRequest);
            int statusCode = response.getStatusLine().getStatusCode();
            Logger.info("VersionCheck", "Response code:" + statusCode);
            // Any status other than 200 returns null without reading the body.
            if (statusCode == 200) {
                try {
                    inputStream = response.getEntity().getContent();
                    return parseVersionInfo(inputStream);
                } finally {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
            return null;
        } catch (Exception e2) {
            Logger.error("VersionCheck", "Version check failed", e2);
            return null;
        } finally {
            if (httpClient != null) {
                ClientConnectionManager manager = httpClient.getConnectionManager();
                if (manager != null) {
                    manager.shutdown();
                }
            }
        }
    }
}
