/*
 * Exposes a log-recording control channel from the IMS service: binding with the pug action
 * returns a binder whose calls drive one shared LogcatRecorder, created on first use, and report
 * readiness changes to one registered listener. Process creation installs the crash-log client
 * config from resources and settings. If LogPrefs shows that recording was requested, it then
 * starts recording at once. Each non-alarm start refreshes the max-files limit and re-registers a
 * settings observer that reapplies that limit when settings change. Destroy unregisters the
 * observer and stops the recorder before handing off to the base service.
 */
package com.altaria.android.ims.core.service;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.altaria.android.ims.call.ImsTypeHolder.StringIds;
import com.altaria.android.ims.settings.ImsSettingsUtils;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;
import app.prefs.LogPrefs;
import app.util.AppConfigProvider;
import app.ims.ServiceActions;
import app.ims.SettingsHandler;
import debug.DebugFlags;
import app.locator.AppConfig;
import util.Logger;
import app.crash.ClientConfig;
import app.log.LogcatRecorder;
import bus.CallStateEvent;

public class BasicIpphonePugService extends BasicIpphoneService {
    /**
     * Static, so one recorder is shared by every instance of the service and outlives any one of
     * them; getRecorder creates it lazily and onDestroy stops it.
     */
    private static LogcatRecorder recorder;
    /**
     * Handler passed to the recorder and to the settings observer when each is constructed.
     */
    private Handler handler2 = null;
    /**
     * Set to a PugServiceBinder in onCreate and returned from onBind only for the pug action.
     */
    private IBinder binder = null;
    
    private SettingsHandler settingsStore2 = new SettingsHandler(this);
    private SettingsObserver settingsObserver3;
    /**
     * Records whether recording was requested and whether it is running; isPugReady reads it, so
     * it must exist before that call.
     */
    private LogPrefs pugController;

    @Override
    public IBinder onBind(Intent intent) {
        if (Logger.getLevel() <= 2) {
            //print only if needed
            if (null != intent) {
                Logger.verbose("BasicIpphonePugService", "onBind: action=[" + intent.getAction() + "]");
            } else {
                Logger.verbose("BasicIpphonePugService", "onBind");
            }
        }
        String action = intent.getAction();

        // Only the action built from the API key plus this suffix gets the recording binder; any
        // other action gets the base service's binder.
        if ((AppConfig.apiKey + "IPugService").equals(action)) {
            return binder;
        }

        return super.onBind(intent);
    }

    /**
     * Each method forwards to the shared recorder and, after a state change, tells the listener
     * whether recording is now active.
     */
    public class PugServiceBinder extends IPugService.PugServiceStub {
        /**
         * Only one listener is kept; a later addListener replaces the earlier one.
         */
        private IPugServiceListener listener;

        private LogcatRecorder getRecorder() {
            // Created on the first binder call and reused afterwards; the config provider and
            // handler are fixed at that moment.
            if (null == recorder) {
                AppConfigProvider config = new AppConfigProvider(BasicIpphonePugService.this);
                recorder = new LogcatRecorder(config, BasicIpphonePugService.this, handler2);
            }
            return recorder;
        }

        @Override
        public boolean pauseRecord() throws RemoteException {
            boolean ret = getRecorder().pauseRecord();
            Logger.verbose("BasicIpphonePugService", "pauseRecord=[" + ret + "]");
            if (null != listener) {
                // Inverted on purpose: a successful pause (true) reports not ready (false), and a
                // failed pause reports ready (true).
                listener.onReadyChanged(!ret);
            }
            return ret;
        }

        @Override
        public boolean resumeRecord() throws RemoteException {
            boolean ret = getRecorder().resumeRecord();
            Logger.verbose("BasicIpphonePugService", "resumeRecord=[" + ret + "]");
            if (null != listener) {
                listener.onReadyChanged(ret);
            }
            return ret;
        }

        @Override
        public boolean isReady() {
            // Ready means the recorder sees mounted storage, not that it is recording.
            boolean ret = getRecorder().isStorageMounted();
            Logger.verbose("BasicIpphonePugService", "isReady=[" + ret + "]");
            return ret;
        }

        @Override
        public boolean isRunning() {
            boolean ret = getRecorder().isRecording();
            Logger.verbose("BasicIpphonePugService", "isRecording=[" + ret + "]");
            return ret;
        }

        @Override
        public boolean startRecord() throws RemoteException {
            boolean ret = getRecorder().startRecord();
            Logger.verbose("BasicIpphonePugService", "startRecord=[" + ret + "]");
            if (null != listener) {
                listener.onReadyChanged(ret);
            }
            return ret;
        }

        @Override
        public void stop() throws RemoteException {
            Logger.verbose("BasicIpphonePugService", "stopRecord");
            // Stop returns no result, so a registered listener is always told that recording is
            // off.
            getRecorder().stopRecord();
            if (null != listener) {
                listener.onReadyChanged(false);
            }
        }

        @Override
        public void addListener(IPugServiceListener listener) {
            this.listener = listener;
            Logger.verbose("BasicIpphonePugService", "setListener=[" + listener + "]");
        }
    }

    @Override
    public void onCreateProcess() {
        Logger.verbose("BasicIpphonePugService", "onCreateProcess: start");
        super.onCreateProcess();
        // The crash-log config is installed before the optional start of recording below.
        applyRecordConfig();
        settingsObserver3 = new SettingsObserver(handler2);
        // Must be created before isPugReady runs, because that method reads from it.
        pugController = new LogPrefs(this);
        if (isPugReady()) {
            if (null != binder) {
                try {
                    ((PugServiceBinder) binder).startRecord();
                } catch (RemoteException e) {
                    Logger.info("BasicIpphonePugService", "Failed to PugServiceBinder.startRecord. " + e.getMessage());
                }
                // Marked as recording even when startRecord returned false or threw.
                pugController.setRecording(true);
            }
        }
        Logger.verbose("BasicIpphonePugService", "onCreateProcess: end");
    }

    public IBinder getBinder() {
        return binder;
    }

    public Handler getHandler() {
        // Returns the inherited handler, not handler2.
        return handler;
    }

    protected boolean isPugReady() {
        return pugController.isRecordRequested();
    }

    @Override
    public void onCreate() {
        Logger.verbose("BasicIpphonePugService", "onCreate");
        super.onCreate();
        binder = new PugServiceBinder();
    }

    @Override
    public void onDestroy() {
        Logger.verbose("BasicIpphonePugService", "onDestory");

        if (null != settingsObserver3) {
            settingsStore2.unregisterObserver(settingsObserver3);
        }

        // The static recorder exists only if some binder call created it, so it is stopped only in
        // that case.
        if (null != recorder) {
            recorder.stopRecord();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            Logger.info("BasicIpphonePugService", "onStartCommand: action=[" + intent.getAction() + "], flags=[" +
                    flags + "], startId=[" + startId + "]");
        } else {
            Logger.info("BasicIpphonePugService", "onStartCommand: intent=null" + ", flags=[" +
                    flags + "], startId=[" + startId + "]");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (Logger.getLevel() <= 2) {
            if (null != intent) {
                Logger.verbose("BasicIpphonePugService", "onUnbind: action=[" + intent.getAction() + "]");
            } else {
                Logger.verbose("BasicIpphonePugService", "onUnbind");
            }
        }
        String action = intent.getAction();

        // For the pug channel, recording resumes on unbind, and returning false tells Android not
        // to call onRebind for it later.
        if ((AppConfig.apiKey + "IPugService").equals(action)) {
            if (null != recorder) {
                recorder.resumeRecord();
            }
            return false;
        }

        return super.onUnbind(intent);
    }

    @Override
    public void onEvent(CallStateEvent notice) {
        Logger.verbose("BasicIpphonePugService", "onDialogState: notice=[" + notice + "]");
        super.onEvent(notice);
    }

    @Override
    public int onStartProcess(Intent intent, int flags, int startId) {
        Logger.info("BasicIpphonePugService", "onStartProcess: start");

        if (Logger.getLevel() <= 2) {
            if (null != intent) {
                Logger.verbose("BasicIpphonePugService", "onStartProcess: action=[" + intent.getAction() + "], " +
                        "flags=[" + flags + "], startId=[" + startId + "]");
            } else {
                Logger.verbose("BasicIpphonePugService", "onStartProcess: intent=[null], " +
                        "flags=[" + flags + "], startId=[" + startId + "]");
            }
        }
        // A null intent is treated as a plain start-service action.
        String action = intent != null ? intent.getAction() : ServiceActions.START_SERVICE_ACTION;

        // Alarm starts skip the cache clear, the settings refresh and the observer
        // re-registration.
        if (ServiceActions.ALARM_ACTION.equals(action)) {
            return super.onStartProcess(intent, flags, startId);
        }

        ImsSettingsUtils.clearWritableCache();

        applySettings();

        // The observer is unregistered before it is registered again, so a repeated start does not
        // add a second registration of the same observer.
        settingsStore2.unregisterObserver(settingsObserver3);
        settingsStore2.registerObserver(settingsObserver3);

        return super.onStartProcess(intent, flags, startId);
    }

    private void applySettings() {
        if (DebugFlags.isEnabled()) {
            // In debug mode the cached max-files entry is dropped so the read below fetches it
            // again.
            ImsSettingsUtils.removeCachedItem(DefaultKeys.DEFAULT_KEY, VoipConfig.I_CRASH_MAX_FILES);
        }
        // Despite the name, this holds a maximum file count, read from the same key that
        // applyRecordConfig uses.
        int maxLogSize = settingsStore2.getIntSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.I_CRASH_MAX_FILES);
        ClientConfig.setMaxFiles(maxLogSize);
    }

    private void applyRecordConfig() {
        ClientConfig.Builder builder = new ClientConfig.Builder();
        // Starts from the resource value, with 10 as the call's default argument. The settings
        // value below overrides it, and an exception while reading it keeps this starting value.
        // Example: if the setting lookup throws, the resource value, or 10, is used.
        int v_all_max = settingsStore2.getIntResourceOrDefault(StringIds.maxFilesId(), 10);
        try {
            v_all_max = settingsStore2.getIntSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.I_CRASH_MAX_FILES);
        } catch (Exception e1) {
            // use default setting
        }
        // The folder, prefix and suffix come from string resources only, not from settings.
        builder.setFolder(settingsStore2.getStringResource(StringIds.pathId())).setPrefix(settingsStore2.getStringResource(StringIds.prefixId()))
                .setSuffix(settingsStore2.getStringResource(StringIds.suffixId())).setMaxFiles(v_all_max);
        ClientConfig.install(this, builder.build());
    }

    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Exceptions are swallowed so that a failed settings read does not escape the observer
            // callback; in that case the limit set earlier stays in place.
            try {
                applySettings();
            } catch (Exception e1) {
            }
        }
    }
}
