/*
 * Runs the app's IP-phone background service on top of BasicIpphonePugService. It adds expiry of
 * log recording, a restart after the user removes the app's task, a non-member notification, and
 * the timing A task run by OssController. onCreateProcess builds a dedicated looper thread, the
 * OssController and the timing A receiver. After that, timing A reaches handleTimingA from
 * broadcasts, from bound clients through timingABinder, and from start commands routed by
 * onStartProcess. Results return through TimingAResultListener to the one listener a client
 * registered. Call state and test-call state both gate timing A, and three flags order the
 * task-removed shutdown against setup and active calls.
 */
package com.garrebex.voip.android.com050plus.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.garrebex.voip.android.com050plus.client.MainActivityStarter;
import com.garrebex.voip.android.com050plus.setting.LogEnableReceiver;
import com.garrebex.voip.android.com050plus.setting.OtherSettingActivity;
import com.garrebex.voip.android.com050plus.setting.TestCallActivity;
import com.garrebex.voip.android.sdk050voip.R;
import com.garrebex.voip.android.sdk050voip.client.ConfirmPermissionActivity;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.core.service.BasicIpphonePugService;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import app.analytics.FaEventLogger;
import app.connectivity.WhiteLabelUtils;
import app.crash.ClientConfig;
import debug.DebugFlags;
import app.ims.ServiceActions;
import app.ims.SettingsHandler;
import app.ims.recovery.RecoveryFramework;
import app.locator.SessionCache;
import app.logging.LogManager;
import app.notification.NotificationFactory;
import app.prefs.LogPrefs;
import app.screen.ImsServiceResolver;
import app.screen.OssSettings;
import app.settings.OssUtil;
import app.settings.PrefUtils;
import api.request.OssHttpException;
import bus.CallStateEvent;
import util.DeviceProfile;
import util.Logger;

import java.util.Map;

public class IpphoneService extends BasicIpphonePugService implements IpphoneServiceConstants {

    static {
        // Runs once when the class loads, before any instance exists, so the tag prefix and log
        // level apply to every log line of the service.
        Logger.setTagPrefix("sdk050Service");
        Logger.setLogLevel(10);
        // Disable caching of failed DNS lookups.
        System.setProperty("networkaddress.cache.negative.ttl", "0");
    }

    /**
     * Intent extra key that marks a restart intent built by doTaskRemovedAction; onStartCommand
     * checks only whether the key is present, never its value.
     */
    private static final String EXTAR_TASK_REMOVED_RESTART = "EXTAR_TASK_REMOVED_RESTART";

    /**
     * Looper of the "timing-a" thread created in onCreateProcess; OssController runs on it and
     * onDestroy quits it, so it stays null if onCreateProcess never ran.
     */
    private Looper timingALooper;
    /**
     * Written by bound clients through setOnCalling; while it or onTestCalling is true,
     * handleTimingA sets flag T0 instead of running the task.
     */
    private boolean onCalling = false;
    private boolean onTestCalling = false;

    /**
     * Registered in onCreate for the log-enable timeout broadcast: it stops the running binder and
     * deletes the log files. It acts only when the base binder is a PugServiceBinder, and any
     * exception is logged and swallowed so the broadcast cannot crash the service.
     */
    private BroadcastReceiver stopRecordingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("IpphoneService", "onReceive: action=[" + intent.getAction() + "]");
            if (LogEnableReceiver.ACTION_ENABLE_TIMEOUT.equals(intent.getAction())) {
                if (getBinder() instanceof PugServiceBinder) {
                    PugServiceBinder binder = (PugServiceBinder) getBinder();
                    try {
                        if (binder.isRunning()) {
                            binder.stop();
                        }
                        LogManager.deleteLogFiles(context, new SettingsHandler(context));
                    } catch (Exception ex) {
                        Logger.warnWithCause("IpphoneService", "Stop recording failed", ex);
                    }
                }
            }
        }
    };
    /**
     * True from doTaskRemovedAction until onDestroy consumes it. While true, onDestroy re-arms the
     * restart alarm at 500 ms, and a restart intent that arrives in onStartCommand is pushed back
     * another 10 s instead of starting.
     */
    private boolean pendingTaskRemovedRestart;
    /**
     * True when the task was removed during an active dialog; onEvent clears it and runs
     * doTaskRemovedAction once no dialogs remain.
     */
    private boolean pendingTaskRemovedAction = false;
    /**
     * Built by doTaskRemovedAction and wrapped by setRestartServiceAlarm, so it must be set before
     * any restart alarm is armed.
     */
    private Intent restartIntent;
    /**
     * Set only at the end of onCreateProcess, after both receivers are registered; onTaskRemoved
     * and task-removal quick-down intents wait for it.
     */
    private boolean onCreateProcessDone = false;

    private BroadcastReceiver timingAReceiver;
    /**
     * Holds a single client listener: each add replaces the previous one and each remove clears
     * it.
     */
    private IpphoneServiceListener timingAListener;
    private OssController ossController;

    @Override
    protected void onPrepareFramework(RecoveryFramework arg0) {
    }

    /**
     * Installs crash-record settings read from string resources: the folder, the file prefix and
     * suffix, and a file cap parsed with Integer.valueOf. A resource that is not a number
     * therefore throws NumberFormatException out of onCreateProcess.
     */
    private void applyRecordConfig() {
        final ClientConfig.Builder builder = new ClientConfig.Builder();
        SettingsHandler settings = new SettingsHandler(this);
        builder.setFolder(settings.getStringResource(R.string.defval_crash_folder)).setPrefix(settings.getStringResource(R.string.defval_crash_prefix)).setSuffix(settings.getStringResource(R.string.defval_crash_suffix)).setMaxFiles(Integer.valueOf(settings.getStringResource(R.string.defval_crash_max_files)));

        final ClientConfig newConfig = builder.build();
        ClientConfig.install(this, newConfig);
    }

    /**
     * Reports recording as ready only while logging is enabled and its time window is still open,
     * and then only if the base check also agrees. When the expiry alarm is missing, the window is
     * recomputed from the saved start time. Example: with a 60 min timeout, 45 min elapsed gives a
     * diff below the timeout, so the alarm is re-armed for the remaining 15 min. At 65 min
     * elapsed, logging is switched off and saved, and the user is notified.
     */
    @Override
    protected boolean isPugReady() {
        Logger.debug("IpphoneService", "isLogRecorded:");

        // Check enabled.
        LogPrefs pref = new LogPrefs(this);
        boolean ready = false;

        if (pref.isLogEnabled()) {
            // Check alarm is exists.
            if (LogEnableReceiver.isTimeoutScheduled(this)) {
                Logger.debug("IpphoneService", "Alarm is exists.");
                ready = super.isPugReady();
            } else {
                // Check timeout
                long nowTime = System.currentTimeMillis();
                long startTime = pref.getStartTime();
                long timeoutMills = pref.getTimeoutMillis();
                long diffMills = nowTime - startTime;

                // The comparison is strict, so a diff exactly equal to the timeout counts as
                // expired.
                if (diffMills < timeoutMills) {
                    // Reset alarm
                    Logger.debug("IpphoneService", "Reset alarm.");
                    LogEnableReceiver.setAlarm(this, (timeoutMills - diffMills));
                    ready = super.isPugReady();
                } else {
                    // Disable
                    Logger.debug("IpphoneService", "Timeout log.");
                    // Both flags are cleared and persisted, so the next call takes the disabled
                    // branch without recomputing anything.
                    pref.setLogEnabled(false);
                    pref.setLogRecording(false);
                    pref.save();
                    LogEnableReceiver.showNotification(this, R.string.com0613_toast_disable);
                    ready = false;
                }
            }
        } else {
            Logger.debug("IpphoneService", "Disabled log.");
            ready = false;
        }

        return ready;
    }

    /**
     * Calls the base setup first, then installs the crash config, then builds the timing A thread,
     * the controller and the receivers. onCreateProcessDone is set only after both registrations,
     * so task-removed handling never sees a half-built service.
     */
    @Override
    public void onCreateProcess() {
        Logger.debug("IpphoneService", "onCreateProcess: start");
        super.onCreateProcess();
        applyRecordConfig();

        // A separate thread keeps OssController work off the service handler; onDestroy quits its
        // looper.
        HandlerThread handlerThread = new HandlerThread("timing-a");
        handlerThread.start();
        timingALooper = handlerThread.getLooper();

        ossController = new OssController(this, timingALooper);

        // One receiver instance serves both filters, so a single unregisterReceiver in onDestroy
        // removes both registrations.
        timingAReceiver = new TimingAReceiver();
        this.registerReceiver(timingAReceiver, createTimingAFilter(), Context.RECEIVER_NOT_EXPORTED);

        this.registerReceiver(timingAReceiver, createTimingAStartFilter(), Context.RECEIVER_NOT_EXPORTED);
        onCreateProcessDone = true;

        // When the state is contracted-only and flag V0 is off, timing A runs once at startup.
        // Posting it to the service handler runs it after onCreateProcess returns instead of
        // inside it.
        if ((OssUtil.isContractedOnly(this)) && 
                !OssUtil.isFlagV0Enabled(this)) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    handleTimingA();
                }
            });
        }

        // The same preference gates scheduling the version check here and cancelling it in
        // onDestroy.
        boolean enabled = PrefUtils.getBooleanString(this);
        Logger.debug("IpphoneService", "Version check: enabled=[" + enabled + "]");
        if (PrefUtils.getBooleanString(this)) {
            VersionChecker.checkOnLaunch(this);
        }

        Logger.debug("IpphoneService", "onCreateProcess: end");
    }

    /**
     * Filter for the immediate timing A trigger; TimingAReceiver handles it by cancelling the
     * pending timer and running the task.
     */
    private IntentFilter createTimingAStartFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(OssSettings.ACTION_TIMING_A);
        return filter;
    }

    /**
     * Filter for the start-timer and stop-timer broadcasts, which TimingAReceiver maps to
     * scheduleAlarm and cancelTimer.
     */
    private IntentFilter createTimingAFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(OssSettings.ACTION_START_TIMING_A_TIMER);
        filter.addAction(OssSettings.ACTION_STOP_TIMING_A_TIMER);
        return filter;
    }

    /**
     * Clients that bind with the service descriptor or the timing A action get timingABinder;
     * every other action falls back to the base binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (!IpphoneServiceConstants.SERVICE_DESCRIPTOR.equals(intent.getAction())
                && !OssSettings.ACTION_TIMING_A.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return timingABinder;
    }

    /**
     * Binder through which a bound client reports call state, registers the result listener and
     * drives the timing A timer. The timer methods tolerate a missing controller by logging
     * instead of failing.
     */
    private final IpphoneService2.IpphoneServiceStub timingABinder = new IpphoneService2.IpphoneServiceStub() {

        @Override
        public void setOnCalling(boolean onCalling) {
            Logger.info("IpphoneService", "setOnCalling. onCalling=[" + onCalling + "]");
            IpphoneService.this.onCalling = onCalling;
        }

        @Override
        public void addTimingAListener(IpphoneServiceListener l) {
            Logger.info("IpphoneService", "addTimingAListener");
            timingAListener = l;
        }

        @Override
        public void removeTimingAListener(IpphoneServiceListener l) {
            Logger.info("IpphoneService", "removeTimingAListener");
            timingAListener = null;
        }

        @Override
        public void startTimingATimer() {
            Logger.info("IpphoneService", "startTimingATimer");
            // The controller is null until onCreateProcess has run, so a client that binds earlier
            // gets a logged no-op.
            OssController c = getOssController();
            if (c != null) {
                // The timer length is read from the Z setting on every start, so a changed setting
                // applies the next time the timer starts.
                c.scheduleAlarm(OssUtil.getSettingTimerZ(IpphoneService.this));
            } else {
                Logger.info("IpphoneService", "startTimingATimer: getOssController() returned null.");
            }
        }

        @Override
        public void sendTimingA() {
            Logger.info("IpphoneService", "sendTimingA");
            OssController c = getOssController();
            if (c != null) {
                // Cancelling first keeps a pending timer from firing a second run right after this
                // one.
                c.cancelTimer();
                handleTimingA();
            } else {
                Logger.info("IpphoneService", "sendTimingA: getOssController() returned null.");
                // Without a controller no task runs, but a pending timer is still cancelled
                // through the static helpers.
                if (OssController.isServicePending(IpphoneService.this)) {
                    OssController.cancelTimingATimer(IpphoneService.this);
                }
            }
        }

        @Override
        public void stopTimingATimer() {
            Logger.info("IpphoneService", "stopTimingATimer");
            OssController c = getOssController();
            if (c != null) {
                c.cancelTimer();

            } else {
                Logger.info("IpphoneService", "stopTimingATimer: getOssController() returned null.");
                if (OssController.isServicePending(IpphoneService.this)) {
                    OssController.cancelTimingATimer(IpphoneService.this);
                }
            }
        }

        @Override
        public void removeHttpClient() {
            // Has no effect beyond this log line.
            Logger.info("IpphoneService", "removeHttpClient");
        }
    };

    /**
     * Handles the three timing A broadcasts. It is registered only after ossController is created
     * and unregistered before the controller is terminated, so getOssController() is set whenever
     * it runs.
     */
    private class TimingAReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info("IpphoneService", "TimingAReceiver received Intent. action=[" + action + "]");

            if (OssSettings.ACTION_TIMING_A.equals(action)) {
                getOssController().cancelTimer();
                handleTimingA();
            } else if (OssSettings.ACTION_START_TIMING_A_TIMER.equals(action)) {
                getOssController().scheduleAlarm(OssUtil.getSettingTimerZ(context));
            } else if (OssSettings.ACTION_STOP_TIMING_A_TIMER.equals(action)) {
                getOssController().cancelTimer();
            }
        }
    }

    /**
     * Forwards OssController outcomes to the registered client listener, or drops them when no
     * listener is registered. A RemoteException from a client that has gone away is logged and
     * never retried.
     */
    private class TimingAResultListener implements OssController.ResultCallback {

        @Override
        public void onSuccess(Map<String, Object> info) {
            IpphoneServiceListener listener = getTimingAListener();
            if (listener != null) {
                Logger.info("IpphoneService", "onCompleted. Invoke IIpphoneServiceListener.onCompleteTimingA().");
                try {
                    listener.onCompleteTimingA(info);
                } catch (RemoteException e) {
                    Logger.error("IpphoneService", "Failed to onCompleteTimingA. ", e);
                }
            } else {
                Logger.info("IpphoneService", "onCompleted. Ignore.");
            }
        }

        @Override
        public void onFailure(OssHttpException errorInfo, Map<String, Object> errorEventData) {
            IpphoneServiceListener listener = getTimingAListener();
            if (listener != null) {
                Logger.infoWithCause("IpphoneService", "onFailed. Invoke IIpphoneServiceListener.onFailedTimingA(). ", errorInfo);

                try {
                    // The client receives the interface id code and the reason code taken from the
                    // exception, together with the event data.
                    listener.onFailedTimingA(errorInfo.getIfId().getCode(),
                            errorInfo.getReason().getCode(), errorEventData);
                } catch (RemoteException e) {
                    Logger.error("IpphoneService", "Failed to onFailedTimingA().", e);
                }
            } else {
                Logger.infoWithCause("IpphoneService", "Failed to onFailedTimingA. But ignore.", errorInfo);
            }
        }
    }

    private OssController getOssController() {
        return ossController;
    }

    private final IpphoneServiceListener getTimingAListener() {
        return timingAListener;
    }

    private boolean isCacheEnabled() {
        return DebugFlags.isCacheEnabled();
    }

    /**
     * Sets the debug cache flag, which push-caused starts turn on and haltIms turns off after
     * clearing the writable settings cache.
     */
    private void setCacheEnabled(boolean enable) {
        if (Logger.isVerboseEnabled()) {
            Logger.verbose("IpphoneService", "setCacheEnabled, enable=[" + enable + "]");
        }

        DebugFlags.setCacheEnabled(enable);
    }

    /**
     * Screens raw start intents before the base class sees them. A push-caused start enables the
     * settings cache and empties the writable cache. A task-removed restart that arrives while
     * teardown is still pending is pushed back 10 s. A task-removal quick down that arrives before
     * onCreateProcess finishes is ignored. The last two cases return START_REDELIVER_INTENT
     * without calling the base class.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Logger.debug("IpphoneService", "onStartCommand: action=[" + intent.getAction() + "], flags=[" + flags + "], startId=[" + startId + "]");
            if ("push".equals(intent.getStringExtra("cause"))) {
                setCacheEnabled(true);
                ImsSettingsUtils.clearWritableCache();
            } else if (intent.hasExtra(EXTAR_TASK_REMOVED_RESTART)) {
                if (this.pendingTaskRemovedRestart) {
                    // A delay of 10000 ms on the elapsed-realtime clock, that is 10 s from now; it
                    // replaces the earlier alarm because the same request code is reused.
                    this.setRestartServiceAlarm(10000);
                    return Service.START_REDELIVER_INTENT;
                }
            } else if (ServiceActions.QUICK_DOWN_SERVICE_ACTION.equals(intent.getAction())
                    && intent.getBooleanExtra("EXTRA_TASK_REMOVED", false) && !onCreateProcessDone) {
                Logger.warn("IpphoneService", "onStartCommand: Ignore quick down intent (TaskRemoved). Because onCreateProcess is on-going.");
                return Service.START_REDELIVER_INTENT;
            }
        } else {
            Logger.debug("IpphoneService", "onStartCommand: intent=null, flags=[" + flags + "], startId=[" + startId + "]");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Logs version details and stores an ImsServiceResolver for this service in SessionCache
     * before the base setup runs. It then registers the log-timeout and test-call receivers, which
     * onDestroy always unregisters.
     */
    @Override
    public void onCreate() {
        Logger.info("050plus", getVersionInfo());
        Logger.info("IpphoneService", "onCreate");

        SessionCache.putEntry(1, new ImsServiceResolver(this));

        super.onCreate();
        this.registerReceiver(stopRecordingReceiver, new IntentFilter(LogEnableReceiver.ACTION_ENABLE_TIMEOUT), Context.RECEIVER_NOT_EXPORTED);

        this.registerReceiver(testCallReceiver, new IntentFilter(TestCallActivity.TEST_CALL_ACTIVE_ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Builds a single log line of the form versionName=[..], versionCode=[..], sdk=[..],
     * model=[..].
     */
    private String getVersionInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("versionName=[");
        sb.append(DeviceProfile.getVersionName(this));
        sb.append("], versionCode=[");
        sb.append(DeviceProfile.getVersionCode(this));
        sb.append("], sdk=[");
        sb.append(DeviceProfile.getSdkVersion());
        sb.append("], model=[");
        sb.append(DeviceProfile.getModel());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Tears down roughly in reverse of setup: version checks, receivers, the controller's timer,
     * then the looper thread. A pending task-removed restart is re-armed at 500 ms and its flag
     * cleared, so a new instance starts shortly after this one is gone. super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        Logger.info("IpphoneService", "onDestroy");
        if (PrefUtils.getBooleanString(this)) {
            VersionChecker.cancelChecks(this);
        }

        unregisterReceiver(stopRecordingReceiver);
        unregisterReceiver(testCallReceiver);

        // The receiver is null if onCreateProcess never ran, and it is nulled here so it is never
        // unregistered twice.
        if (null != timingAReceiver) {
            unregisterReceiver(timingAReceiver);
            timingAReceiver = null;
        }

        if (null != getOssController()) {
            // 本サービスの破棄時にタイマを停止する
            getOssController().terminate();
        }

        if (null != timingALooper) {
            timingALooper.quit();
        }

        if (pendingTaskRemovedRestart) {
            this.setRestartServiceAlarm(500);
            pendingTaskRemovedRestart = false;
        }

        super.onDestroy();
    }

    /**
     * Handles the user removing the app's task. Shutdown waits for onCreateProcess and is deferred
     * while dialogs are active.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Computed before the setup check, so even an early return leaves the flag set when
        // dialogs are active, and onEvent can still run the removal once they end.
        pendingTaskRemovedAction = hasActiveDialogs();
        Logger.info("IpphoneService", "onTaskRemoved: rootIntent=" + rootIntent + " onCreateProcessDone: "
                + onCreateProcessDone + " isPendingTaskRemovedAction: " + pendingTaskRemovedAction);
        if (!onCreateProcessDone) {
            return;
        }

        if (pendingTaskRemovedAction) {
            return;
        }

        doTaskRemovedAction();
    }

    /**
     * Marks the restart intent with the task-removed extra and cause "boot_only", arms a 10 s
     * restart alarm, drops the foreground requirement and finishes the service.
     */
    private void doTaskRemovedAction() {
        Logger.info("IpphoneService", "doTaskRemovedAction");
        if (!pendingTaskRemovedAction) {
            pendingTaskRemovedRestart = true;
        }
        // The intent must exist before setRestartServiceAlarm wraps it.
        restartIntent = getServiceResolver().createRestartIntent(this);
        restartIntent.putExtra(EXTAR_TASK_REMOVED_RESTART, true);

        restartIntent.putExtra("cause", "boot_only");

        // This alarm starts a new instance after finishService. While pendingTaskRemovedRestart is
        // set, onDestroy re-arms it at 500 ms, replacing this one because both use request code 1.
        this.setRestartServiceAlarm(10000);
        pendingTaskRemovedAction = false;
        setForegroundRequired(false);
        finishService();
        Logger.info("IpphoneService", "doTaskRemovedAction end finish");
    }

    /**
     * After the base class loads the IMS settings, this sets up Firebase and remote config through
     * the application's call manager, validates the service settings and records push
     * incoming-call support as an analytics user property. Both casts require the application
     * object to be a BaseComApplication.
     */
    @Override
    public void onImsSettingsInitialized(boolean isFirstInit) {
        super.onImsSettingsInitialized(isFirstInit);

        ((BaseComApplication) getApplicationContext()).getCallManager().setupFirebase();
        ((BaseComApplication) getApplication()).getCallManager().fetchAndApplyRemoteConfigForService(this, isFirstInit);
        OtherSettingActivity.checkValidServiceSettings(this);
        FaEventLogger.setUserPropIncomingCall(this,
                PushCallHelper.isPushCallEnabled(this));
    }

    /**
     * After the base boot, sends the main activity starter its ready broadcast, limited to this
     * package.
     */
    @Override
    protected void bootIms() {
        super.bootIms();
        Logger.info("IpphoneService", "bootIms: Ready to start");
        sendBroadcast(new Intent(MainActivityStarter.READY_ACTION).setPackage(getPackageName()));
    }

    /**
     * On each call-state change, once no dialogs remain and a task removal was deferred, the flag
     * is cleared first so later events do not queue it again. doTaskRemovedAction then runs 2000
     * ms later.
     */
    @Override
    public void onEvent(CallStateEvent ev) {
        super.onEvent(ev);
        if (!hasActiveDialogs() && pendingTaskRemovedAction) {
            pendingTaskRemovedAction = false;
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doTaskRemovedAction();
                }
            }, 2000);
        }
    }

    /**
     * Arms a one-shot ELAPSED_REALTIME alarm, delay ms ahead, that starts restartIntent. Request
     * code 1 with FLAG_UPDATE_CURRENT makes each call replace the previous alarm. ELAPSED_REALTIME
     * does not wake the device, so while the device sleeps the alarm fires at the next wake.
     */
    private void setRestartServiceAlarm(int delay) {
        Logger.info("IpphoneService", "setRestartServiceAlarm delay=" + delay);
        PendingIntent pending = PendingIntent.getService(this, 1,
                restartIntent, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                + delay, pending);
    }

    /**
     * Undoes the push-start cache: when it is enabled, the writable cache is cleared before the
     * flag is turned off.
     */
    @Override
    protected void haltIms() {
        super.haltIms();
        if (isCacheEnabled()) {
            ImsSettingsUtils.clearWritableCache();
            setCacheEnabled(false);
        }
    }

    /**
     * Routes start actions. A null intent counts as START_SERVICE_ACTION, and alarm actions skip
     * all checks. Otherwise the retry controller is reset, and when OSS is in use: shutdown
     * terminates the controller, timing A runs only for contracted or authorized states, and
     * START_SERVICE_ACTION in a non-contracted state shows the non-member notification instead of
     * booting. Every other action goes to the base class.
     */
    @Override
    public int onStartProcess(Intent intent, int flags, int startId) {
        Logger.debug("IpphoneService", "onStartProcess: start");

        String action;
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = ServiceActions.START_SERVICE_ACTION;
        }

        if (ServiceActions.ALARM_ACTION.equals(action)) {
            return super.onStartProcess(intent, flags, startId);
        }

        // The reset happens before the OSS checks, so every non-alarm start clears retries even
        // when OSS is off.
        getRetryController().reset();

        ContractStatus contractState = OssUtil.getContractState(this);
        Logger.info("IpphoneService", "onStartProcess: action=[" + action + "], contractState=[" + contractState + "]");

        if (WhiteLabelUtils.isOssDisabled(this) || !OssUtil.isUseOss(this)) {
            Logger.verbose("IpphoneService", "onStartProcess: isDisableOss is ON or useOss is OFF.");
            return super.onStartProcess(intent, flags, startId);
        }


        if (ServiceActions.SHUTDOWN_SERVICE_ACTION.equals(action)) {
            getOssController().terminate();
            return super.onStartProcess(intent, flags, startId);
        } else if (OssSettings.ACTION_TIMING_A.equals(action)) {
            if (OssUtil.isContractedOrAuthorized(contractState)) {
                handleTimingA();
            } else {
                Logger.info("IpphoneService", "onStartProcess: Do nothing.");
            }
            // Timing A starts do not go through the base class, so foreground is stopped here and
            // START_STICKY is returned directly.
            scheduleStopForeground();
            return Service.START_STICKY;
        }

        if (ServiceActions.INIT_SERVICE_ACTION.equals(action) || ServiceActions.STOP_SERVICE_ACTION.equals(action)
                || ServiceActions.QUICK_STOP_SERVICE_ACTION.equals(action)
                || ServiceActions.QUICK_DOWN_SERVICE_ACTION.equals(action)
                || ServiceActions.RESTART_SERVICE_ACTION.equals(action)) {
            return super.onStartProcess(intent, flags, startId);
        } else if (ServiceActions.START_SERVICE_ACTION.equals(action)) {
            if (OssUtil.isContractedState(contractState)) {
                return super.onStartProcess(intent, flags, startId);
            }

            Logger.info("IpphoneService", "onStartProcess: Show non-member notification.");

            showNonMemberNotification();

            // The same ready broadcast as bootIms is sent, although IMS is not booted in this
            // branch.
            sendBroadcast(new Intent(MainActivityStarter.READY_ACTION).setPackage(getPackageName()));
            scheduleStopForeground();
            return Service.START_STICKY;
        } else {
            return super.onStartProcess(intent, flags, startId);
        }
    }

    /**
     * Runs the timing A task only when OSS is in use and no call or test call is in progress;
     * during a call it only sets flag T0. Each run gets a new TimingAResultListener for its
     * result.
     */
    private void handleTimingA() {
        Logger.info("IpphoneService", "handleTimingA. onCalling=[" + onCalling + "], onTestCalling=[" + onTestCalling + "]");

        if (WhiteLabelUtils.isOssDisabled(this)
                || !OssUtil.isUseOss(this)) {
            Logger.debug("IpphoneService", "handleTimingA. useOss is OFF. Ignore.");
            return;
        }

        if (!onCalling && !onTestCalling) {
            OssController c = getOssController();
            c.doTask(new TimingAResultListener());
        } else {
            OssUtil.setFlagT0Bool(this, true);
        }
    }

    /**
     * Posts an ongoing notification under id 1 that opens ConfirmPermissionActivity as a launcher
     * entry in a new task when tapped.
     */
    private void showNonMemberNotification() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null,
                this.getApplicationContext(),
                ConfirmPermissionActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = NotificationFactory.createForegroundNotification(this,
                R.drawable.d_ic_stat_notify_noncontract,
                this.getString(R.string.notify_tick_nonmember),
                this.getText(R.string.beagle_title),
                this.getString(R.string.notify_text_nonmember),
                mPendingIntent);
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        NotificationManager nm = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1, notification);
    }

    /**
     * Tracks test-call state from TestCallActivity broadcasts; a missing extra reads as false and
     * ends the test-call state.
     */
    private BroadcastReceiver testCallReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.info("IpphoneService", "TestCallReceiver received Intent. action=[" + action + "]");
            if (TestCallActivity.TEST_CALL_ACTIVE_ACTION.equals(action)) {
                boolean onTestCalling = intent.getBooleanExtra(TestCallActivity.TEST_CALL_ACTIVE_EXTRA, false);
                setOnTestCalling(onTestCalling);
            }
        }
    };

    private void setOnTestCalling(boolean onTestCalling) {
        Logger.info("IpphoneService", "setOnTestCalling. onTestCalling=[" + onTestCalling + "]");
        this.onTestCalling = onTestCalling;
    }
}
