/*
 * Controls log recording done by a bound remote service. It binds to the service, starts, stops
 * and pauses recording, stores the on/off choice in settings, and zips the crash and logcat
 * directories so they can be sent. While media monitoring is on, the media receiver, the
 * connection callbacks and the service's ready callback all call notifyStatus. notifyStatus tells
 * the single StatusListener whether the service is currently bound. Start and stop poll isLogging
 * every 50 ms until the service reports the new state, and only then save it.
 * setMediaMonitoring(true) has to bind the service before startLogging, stopLogging or sendLogs
 * can reach it, because only onServiceConnected fills the service field.
 */
package app.logging;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;


import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.core.service.IPugService;
import com.altaria.android.ims.core.service.IPugServiceListener;

import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;

import app.ims.SettingsHandler;
import app.locator.AppConfig;
import app.log.LogcatRecorder;
import app.log.SendLogTask;

import util.FileUtils;
import util.LogLevel;
import util.Logger;
import util.ZipUtils;

import java.io.File;
import java.io.IOException;

public class LogManager {
    
    private Context context;
    /**
     * Posts work to the main thread; ZipTask.onFailure uses it so its toast is shown there
     * whichever thread reports the failure.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Remote proxy: null until onServiceConnected and null again after a disconnect. Every start,
     * stop, pause and status query goes through this field.
     */
    private IPugService service = null;
    
    private final LogServiceConnection serviceConnection =
            new LogServiceConnection();
    /**
     * Built once by initMediaFilter in the constructor and reused on each registerReceiver call.
     */
    private IntentFilter mediaFilter;
    private StatusListener statusListener;
    /**
     * Created once in initMediaFilter and shared by the settings accessors and by ZipTask, which
     * reads directory names and limits from it.
     */
    private SettingsHandler settings;
    // Listen for local storage status.
    private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.info("LogManager", "mmreceiver: action=["
                    + action + "]");
            // Events for any volume other than primary storage are dropped before the action is
            // checked.
            if (!LogcatRecorder.isPrimaryStorage(context, intent.getData())) {
                Logger.warn("LogManager", "mmreceiver: Ignore the media event");
                return;
            }
            // The filter subscribes to eight media actions, but only unmount and scanner-finished
            // lead to a status report; the others are just logged.
            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                    || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                notifyStatus();
            }
        }
    };
    
    /**
     * "PugService"
     */
    private class LogServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If asInterface yields null, no listener is registered, but the status is still
            // reported below.
            LogManager.this.service = IPugService.PugServiceStub
                    .asInterface(service);
            Logger.info("LogManager", "onServiceConnected...");
            if (LogManager.this.service != null) {
                try {
                    // Registering serviceListener lets the service push readiness changes, and
                    // each change reruns notifyStatus.
                    LogManager.this.service
                            .addListener(LogManager.this.serviceListener);
                } catch (RemoteException e) {
                    Logger.debug("LogManager",
                            "Failed to setListener. " + e.getMessage());
                }
            }
            // Runs after the field is assigned, so a non-null proxy is reported as bound.
            notifyStatus();
        }
        
        public void onServiceDisconnected(ComponentName name) {
            Logger.info("LogManager", "onServiceDisconnected...");
            // Cleared before notifying so listeners see false. disconnectService also calls this
            // method directly, passing a null name.
            LogManager.this.service = null;
            notifyStatus();
        }
    }
    
    /**
     * Registered on each new connection. The isReady value is not forwarded; listeners only get
     * the bound/unbound state from notifyStatus.
     */
    private IPugServiceListener serviceListener =
            new IPugServiceListener.IPugServiceListenerStub() {
                @Override
                public void onReadyChanged(boolean isReady) {
                    notifyStatus();
                }
            };
    
    /**
     * Builds the settings handler and media filter immediately, but neither registers the receiver
     * nor binds the service; setMediaMonitoring(true) does both.
     */
    public LogManager(Context context) {
        this.context = context;
        initMediaFilter();
    }
    
    /**
     * Subclasses supply the concrete service class, which connectService sets as the explicit
     * target of the bind intent.
     */
    protected Class getServiceClass() {
        return null;
    }
    
    private void connectService() {
        Logger.debug("LogManager", "connectService");
        // The action is AppConfig.apiKey with "IPugService" appended; setClass then makes the
        // intent explicit.
        Intent intent = new Intent(AppConfig.apiKey + "IPugService");
        intent.setClass(this.context, getServiceClass());
        // BIND_AUTO_CREATE creates the service if needed. The connection callback arrives later on
        // the main thread, so service is still null right after this call.
        this.context.bindService(intent, this.serviceConnection,
                Context.BIND_AUTO_CREATE);
    }
    
    private void disconnectService() {
        // Acts only while bound, so a second call does nothing.
        if (this.service != null) {
            Logger.debug("LogManager",
                    "disconnectService");
            // Calling the callback by hand clears service and notifies the listener at once,
            // because unbindService does not deliver onServiceDisconnected.
            this.serviceConnection.onServiceDisconnected(null);
            this.context.unbindService(this.serviceConnection);
        }
    }
    
    private void initMediaFilter() {
        // Any exception while building SettingsHandler is swallowed, and settings then stays null.
        try {
            this.settings = new SettingsHandler(this.context);
        } catch (Exception e) {
        }
        mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
        // With the "file" data scheme, only media intents that carry a file: URI match; the
        // receiver checks that URI against primary storage.
        mediaFilter.addDataScheme("file");
    }

    /**
     * Static, so it can run without an instance. Removes the crash directory, crash zip, logcat
     * directory and logcat zip in that order, resolving each path from a settings string resource
     * through FileUtils.getStorageFile.
     */
    public static void deleteLogFiles(Context context, SettingsHandler settings) {
        File crashFilesDirectory =
                FileUtils.getStorageFile(context, settings.getStringResource(ImsTypeHolder.StringIds.crashLogDir()));
        FileUtils.deleteRecursively(crashFilesDirectory);
        
        File crashZipDirectory =
                FileUtils.getStorageFile(context, settings.getStringResource(ImsTypeHolder.StringIds.crashZipFile()));
        FileUtils.deleteRecursively(crashZipDirectory);
        
        File logFilesDirectory =
                FileUtils.getStorageFile(context, settings.getStringResource(ImsTypeHolder.StringIds.logcatDir()));
        FileUtils.deleteRecursively(logFilesDirectory);
        
        File logZipDirectory =
                FileUtils.getStorageFile(context, settings.getStringResource(ImsTypeHolder.StringIds.logcatZipFile()));
        FileUtils.deleteRecursively(logZipDirectory);
    }

    private void notifyStatus() {
        // Copied to a local so that a concurrent setStatusListener(null) between the null check
        // and the call cannot cause a failure.
        StatusListener listener = this.statusListener;
        if (listener != null) {
            // Reports whether the service is bound, not whether recording is running.
            listener.onStatusChanged(service != null);
        }
    }
    
    /**
     * Asks the service to stop, then waits on the calling thread in 50 ms steps until isLogging is
     * false, and only then saves the off state. isLogging returns false when its call fails, which
     * also ends the wait. If stop throws RemoteException the save is skipped, but the listener is
     * still notified.
     */
    public void stopLogging() {
        Logger.info("LogManager", "stop logging");
        try {
            this.service.stop();
            while (isLogging()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
            saveLoggingState(false);
        } catch (RemoteException e) {
            Logger.error("LogManager",
                    "failed to stop logging", e);
        }
        notifyStatus();
    }
    
    /**
     * Hook called by ZipTask just before the logcat directory is zipped; it receives that
     * directory and the I_LOGCAT_MAX_FILES setting.
     */
    protected void onLogFileCreated(File logDirectory, int maximumNumberOfLogFiles) {
        // Only do action in the sub class
    }
    
    /**
     * Deletes all four log paths, then notifies the listener even though the bound state has not
     * changed.
     */
    public void resetLogs() {
        deleteLogFiles(this.context, this.settings);
        notifyStatus();
    }
    
    public void unbind() {
        disconnectService();
    }
    
    protected SettingsHandler getSettings() {
        return this.settings;
    }
    
    /**
     * True if either the crash directory or the logcat directory is non-empty; existing zip files
     * are not counted.
     */
    public boolean hasLogFiles() {
        File crashFilesDirectory = FileUtils.getStorageFile(this.context, this.settings
                .getStringResource(ImsTypeHolder.StringIds.crashLogDir()));
        boolean isExistingCrashFiles =
                FileUtils.isNonEmptyDirectory(crashFilesDirectory);
        File logFilesDirectory = FileUtils.getStorageFile(this.context, this.settings
                .getStringResource(ImsTypeHolder.StringIds.logcatDir()));
        boolean isExistingLogFiles =
                FileUtils.isNonEmptyDirectory(logFilesDirectory);
        return isExistingCrashFiles || isExistingLogFiles;
    }
    
    /**
     * Reads the stored flag written by saveLoggingState, not the live state of the service.
     */
    public boolean isLogEnabled() {
        return this.settings
                .isEnabledSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.B_LOG_RECORDING);
    }
    
    /**
     * Any exception, including the one raised while service is null, gives false.
     */
    public boolean isReady() {
        try {
            return this.service.isReady();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Same mapping of exceptions to false; startLogging and stopLogging poll this method.
     */
    public boolean isLogging() {
        try {
            return this.service.isRunning();
        } catch (Exception e) {
            return false;
        }
    }
    
    public void sendLogs(String subject, String subjectDateFormat,
            String sendToEmail, String password) {
        // Arguments go in as email, subject, date format, password; ZipTask takes the password
        // from index 3 and passes all four to SendLogTask.
        new ZipTask(this.context).init(sendToEmail, subject,
                subjectDateFormat, password);
    }
    
    public void setMediaMonitoring(boolean toMonitorMediaEvent) {
        // Registering the receiver and binding go together; the bind is skipped if a service is
        // already held.
        if (toMonitorMediaEvent) {
            // 2 is Context.RECEIVER_EXPORTED, needed so system media broadcasts reach the
            // receiver.
            this.context.registerReceiver(this.mediaReceiver, this.mediaFilter,2);
            if (this.service == null) {
                connectService();
            }
        } else {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, so each false call must follow an earlier true call.
            this.context.unregisterReceiver(this.mediaReceiver);
            disconnectService();
        }
    }
    
    public void persistLoggingState(boolean isLogging) {
        // When logging is turned on, the stored "beagle"/1114113 string is read and written back
        // unchanged. When it is turned off, that string is replaced by
        // BaseComApplication.getSettingsModeName. In both cases the resulting string is parsed
        // into the Logger level.
        String newLevel = isLogging ? getSettings().getStringSetting("beagle", 1114113)
                : BaseComApplication.getSettingsModeName(context);
        Logger.setLevel(LogLevel.parseLogLevel(newLevel));
        getSettings().setStringSetting("beagle", 1114113, newLevel);
    }
    
    /**
     * Writes the B_LOG_RECORDING flag that isLogEnabled reads, then adjusts the log level through
     * persistLoggingState.
     */
    public void saveLoggingState(boolean isLogging) {
        this.settings.setBooleanSetting(DefaultKeys.DEFAULT_KEY,
                VoipConfig.B_LOG_RECORDING, isLogging);
        persistLoggingState(isLogging);
    }
    
    public void setStatusListener(StatusListener l) {
        this.statusListener = l;
    }
    
    /**
     * Mirrors stopLogging: calls startRecord, waits in 50 ms steps for isLogging to become true,
     * then saves the on state. A RemoteException from startRecord skips the save.
     */
    public void startLogging() {
        Logger.info("LogManager", "start logging");
        try {
            this.service.startRecord();
            while (!isLogging()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
            saveLoggingState(true);
        } catch (RemoteException e) {
            Logger.error("LogManager",
                    "failed to start logging", e);
        }
        notifyStatus();
    }
    
    public static interface StatusListener {
        void onStatusChanged(boolean isLogging);
    }
    
    /**
     * Fills SendLogTask's hooks. prepare shows a progress dialog, onPrepared pauses recording,
     * createLogFiles builds the zips, onCleanup restarts recording and finishSend dismisses the
     * dialog.
     */
    private class ZipTask extends SendLogTask {
        private ProgressDialog progressDialog;
        private String password;
        
        protected ZipTask(Context context) {
            super(context);
        }
        
        @Override
        protected void init(String... params) {
            // params[3] is the password from sendLogs; an array shorter than four elements throws
            // ArrayIndexOutOfBoundsException.
            this.password = params[3];
            super.init(params);
        }
        
        protected boolean checkPreconditions() {
            // Sending goes ahead only while the service reports that recording is running.
            return LogManager.this.isLogging();
        }
        
        @Override
        protected void finishSend(Intent intent) {
            this.progressDialog.dismiss();
            super.finishSend(intent);
        }
        
        @Override
        protected void prepare() {
            super.prepare();
            // The final false makes the dialog non-cancelable, so it stays up until finishSend
            // dismisses it.
            this.progressDialog = ProgressDialog.show(this.context, null,
                    this.context.getString(ImsTypeHolder.StringIds.sendLogsMessage()), false, false);
        }
        
        @Override
        protected void onPrepared() {
            try {
                // Pauses recording rather than stopping it; onCleanup restarts it with
                // startRecord.
                LogManager.this.service.pauseRecord();
            } catch (RemoteException e) {
                Logger.error("LogManager",
                        "failed to pause logging", e);
            }
        }
        
        @Override
        protected void onCleanup() {
            try {
                // The null check lets cleanup run even after the service has disconnected during
                // the send.
                if (LogManager.this.service != null) {
                    LogManager.this.service.startRecord();
                }
            } catch (RemoteException e) {
                Logger.error("LogManager",
                        "failed to resume logging", e);
            }
        }
        
        @Override
        protected void onFailure(int code) {
            // Code 0 shows the normal sending message; any other code shows the failure message.
            final int messageId = code == 0 ? ImsTypeHolder.StringIds.sendLogsMessage() : ImsTypeHolder.StringIds.sendLogsFailedMessage();
            LogManager.this.mainHandler.post(new Runnable() {
                public void run() {
                    // A duration of 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(ZipTask.this.context, messageId, 0)
                            .show();
                }
            });
        }
        
        @Override
        protected File[] createLogFiles() {
            Logger.debug("LogManager", "making zip files");
            File crashZipFile = null;
            File crashFilesDirectory = FileUtils.getStorageFile(this.context,
                    LogManager.this.settings.getStringResource(ImsTypeHolder.StringIds.crashLogDir()));
            // A crash zip is built only when the crash directory is non-empty; otherwise
            // crashZipFile stays null.
            if (FileUtils.isNonEmptyDirectory(crashFilesDirectory)) {
                try {
                    crashZipFile =
                            FileUtils.getStorageFile(this.context, settings.getStringResource(ImsTypeHolder.StringIds.crashZipFile()));
                    // A null or empty password selects the plain util.ZipUtils; otherwise
                    // app.util.ZipUtils is also given the password.
                    if (TextUtils.isEmpty(this.password)) {
                        ZipUtils.zipFolder(crashFilesDirectory, crashZipFile);
                    } else {
                        app.util.ZipUtils.zipFolder(crashFilesDirectory, crashZipFile,
                                this.password);
                    }
                }
                catch (IOException e) {
                    Logger.error("LogManager", "failed to create crash zip file", e);
                }
            }
            
            File logZipFile = null;
            File logFilesDirectory = FileUtils.getStorageFile(this.context, settings.getStringResource(ImsTypeHolder.StringIds.logcatDir()));
            // The hook runs whether or not the logcat directory holds any files.
            LogManager.this.onLogFileCreated(logFilesDirectory,
                    LogManager.this.settings
                            .getIntSettingValue(DefaultKeys.DEFAULT_KEY,
                                    VoipConfig.I_LOGCAT_MAX_FILES));
            String logcatFilterSpec = LogManager.this.settings.getStringResource(ImsTypeHolder.StringIds.logcatFilterSpec());
            // 10000 is the default passed to getIntResourceOrDefault for the zip size limit.
            long maxZipFileSize =
                    LogManager.this.settings.getIntResourceOrDefault(ImsTypeHolder.StringIds.maxZipFileSize(), 10000);
            if (FileUtils.isNonEmptyDirectory(logFilesDirectory)) {
                try {
                    logZipFile = FileUtils.getStorageFile(this.context,LogManager.this.settings.getStringResource(ImsTypeHolder.StringIds.logcatZipFile()));
                    if (TextUtils.isEmpty(this.password)) {
                        ZipUtils.zipLogFolder(logFilesDirectory, logZipFile,
                                logcatFilterSpec, maxZipFileSize);
                    } else {
                        app.util.ZipUtils.zipLogFolder(logFilesDirectory, logZipFile,
                                this.password, logcatFilterSpec, maxZipFileSize);
                    }
                }
                catch (IOException e) {
                    Logger.error("LogManager",
                            "failed to create logcat zip file", e);
                }
            }
            
            // Returns null when neither zip was made; otherwise the crash zip comes first and the
            // logcat zip second. For example, logs present but no crash files gives a one-element
            // array.
            if (crashZipFile == null) {
                if (logZipFile == null) {
                    return null;
                }
                return new File[] { logZipFile };
            }
            if (logZipFile == null) {
                return new File[] { crashZipFile };
            }
            return new File[] { crashZipFile, logZipFile };
        }
    }
}
