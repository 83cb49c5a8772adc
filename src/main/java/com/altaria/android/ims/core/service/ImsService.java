/*
 * Runs the IMS stack as an Android service. onCreate builds the master bus, the RecoveryFramework,
 * the settings handler and a foreground notice, then queues ON_CREATE so that the rest of the
 * setup runs through ImsServiceHandler and handleMessage. Start intents, broadcasts, network
 * callbacks, settings changes and binder calls become ImsEvent messages, so most state changes go
 * through one dispatcher in order. Framework notices drive three things: the status notification,
 * the registering broadcast and recovery. A failure gets a RecoveryPlan and an RTC_WAKEUP alarm
 * that restarts the service, while push mode uses an idle timeout task that halts IMS when no
 * dialog is active. The flags startRequested, firstStart and fatalError decide which start paths
 * run, and onDestroy releases what creation set up.
 */
package com.altaria.android.ims.core.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.altaria.android.ims.framework.master.MasterBusMgr;
import com.altaria.android.ims.settings.ImsSettingsItem;

import aka.AkaAuthenticator;
import aka.AkaCredentials;
import aka.PasswordCredentials;

import bridge.BridgeEnabler;
import bridge.BridgeEnablerListener;
import bridge.BridgeListener;

import bus.CallStateEvent;
import bus.ConfigManager;
import bus.Enabler;
import bus.ErrorInfo;
import bus.FailureNotice;
import bus.FrameworkApi;
import bus.FrameworkCore;
import bus.HeaderRequirement;
import bus.KeyedException;
import bus.MessageEvent;
import bus.ModeNotice;
import bus.ServiceStates;
import bus.Setting;
import bus.SpecTable;
import bus.TransitionEvent;

import callback.InvalidStateException;
import callback.IoFailureException;

import ims.core.FeatureMode;
import ims.core.FrameworkEnabler;
import ims.core.ServiceEvent;
import ims.core.ServiceEventListener;

import debug.DebugFlags;

import app.enabler.EnablerActions;

import ims.ImsEvent;

import sip.header.RetryAfter;

import app.ims.Notice;
import app.ims.ServiceActions;
import app.ims.ServiceResolver;
import app.ims.SettingsHandler;

import app.locator.AppConfig;
import app.locator.SessionCache;

import app.network.NetworkInfoBase;
import app.network.NetworkMonitor;

import app.notification.NotificationFactory;
import notification.ResourceIds;

import app.ims.recovery.RecoveryFramework;

import sip.SipMessage;
import sip.SipRequest;
import sip.TransactionId;
import sip.TransactionObserver;

import util.AlarmManagerWrapper;
import util.AlarmScheduler;
import util.AlarmUtils;
import util.LogLevel;
import util.Logger;
import util.NetworkUtils;
import util.SdkVersion;
import util.SecureSettingsUtils;
import util.WakeLockManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The service is also the framework's callback target: FrameworkApi, the bridge listeners and the
 * handler's message listener are implemented here, so framework, bus and handler calls all land on
 * this one instance and share its fields.
 */
public class ImsService extends Service
        implements ServiceActions, EnablerActions, FrameworkApi, BridgeEnablerListener,
        BridgeListener, ImsServiceHandler.ImsServiceMessageListener {

    static {
        // The IPv4 preference is set only when SdkVersion reports level 8, and only once per class
        // load, before any instance code runs.
        if (SdkVersion.getSdkInt() == 8) {
            System.setProperty("java.net.preferIPv6Addresses", "false");
        }

        // A default tag and level are set only if nothing set a tag first; onCreate still forces
        // level 10 for each new instance.
        if (Logger.getTag() == null) {
            Logger.setTag("ImsService");
            Logger.setLevel(10);
        }
    }

    /**
     * Created in onCreate and handed to the RecoveryFramework through getBusImpl; onDestroy nulls
     * it, so the bus helpers and onBind check it for null first.
     */
    private MasterBusMgr masterBus;

    /**
     * Holds all IMS state read and written here. getFrameworkState and getNetworkState return -1
     * while it is null, but many methods call it directly and assume onCreate has run.
     */
    private RecoveryFramework framework;

    /**
     * The notice most recently passed to notifyBeagle. Its channel id, an icon id from
     * getNotificationChannel, is compared to tell whether the last state shown was connecting (1),
     * failed (2) or offline (3).
     */
    private Notice lastNotice;

    /**
     * Whether a start is wanted. Stop, halt, shutdown and quick-stop paths clear it and start
     * paths set it; onNetConnected, onReconnected and refreshIms only start IMS while it is true.
     */
    private boolean startRequested = true;

    /**
     * True until the first bootIms with the service allowed starts the bus, the enabler store and
     * the network monitor. onCreateProcess sets it again, and several start filters treat later
     * starts differently.
     */
    private boolean firstStart = true;

    /**
     * Delivers ImsEvent messages to handleMessage. It is null before onCreate builds it and after
     * onDestroy, and in that case sendMessage only logs and drops the event.
     */
    protected ImsServiceHandler messageHandler;

    /**
     * Passed to the ImsServiceHandler constructor together with this service as the message
     * listener.
     */
    private static final ImsEvent[] startupMessageTypes = {
            ImsEvent.SETTINGS_CHANGED, ImsEvent.TRY_REGISTERING};

    /**
     * Per-thread flag, false by default. handleStart sets it only around its bootIms call when the
     * cause is "user", so isUserActionStartAllowed sees true only on that thread during that call.
     */
    private static ThreadLocal<Boolean> userActionImsStart = new ThreadLocal<Boolean>() {
        @Override
        protected synchronized Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    /**
     * Wake lock manager. When isFrameworkFlagSet is false, the service holds one lock tagged
     * "ImsService" from startImsNow until a stop or halt path releases it; otherwise locks are
     * taken and released per sender through isEnabled, hasFlag and isReachable.
     */
    private WakeLockManager imsTransactionMgr;

    /**
     * PendingIntent of the pending recovery alarm, or null when there is none. Guarded by the
     * service monitor; hasRecoveryAlarm and wasRecoveryAlarmSet report on it.
     */
    private PendingIntent recoveryAlarmIntent;

    /**
     * Resolver taken from SessionCache entry 1. It supplies the start intents, notices, icons,
     * foreground type and compat broadcast used throughout the service.
     */
    private ServiceResolver imsDelegate;

    /**
     * Launcher from the resolver. onCreate registers it with the framework, the first boot starts
     * its watching, and onDestroy resets it.
     */
    private ConfigManager enablerStore;

    /**
     * Notice for the current call state. While it is set and the resolver reports support,
     * notifyBeagle shows it in place of the notice it was given.
     */
    private Notice lastDialogNotice;

    /**
     * Set by finishService or onDestroy. Once it is true, handleMessage drops every message and
     * calls stopSelf, and exceptions thrown during handling are logged instead of rethrown.
     */
    private boolean finishing;

    private PowerManager powerManager;

    /**
     * Answers the AKA challenges for computeKey and the password challenges for register.
     * resetCrypto clears it before each framework start or quick recovery when the spec base is
     * AKA.
     */
    private AkaAuthenticator cryptoProvider;

    /**
     * Built in onCreateProcess. loadSettings reloads it with the network monitor, and
     * checkRestartTimeUpdate asks it whether a restart is required.
     */
    private ImsSettingsAdapter imsLoader;

    private SettingsHandler settingsDb;

    /**
     * Registered on settingsDb in onCreateProcess and unregistered in onDestroy.
     */
    private SettingsObserver settingsObserver;

    /**
     * Created by the first loadSettings and started only by the first allowed bootIms. Its
     * callbacks reach this service through networkListener.
     */
    private NetworkMonitor netMonitor;

    /**
     * Backs schedule(), which runs the idle timer and the revocation timer, and receives the ALARM
     * intents forwarded by the receiver.
     */
    private AlarmScheduler scheduler;

    /**
     * Sets the recovery alarm. Cancellation goes through alarmManager directly with the stored
     * PendingIntent.
     */
    private AlarmManagerWrapper alarmScheduler;

    /**
     * The last NetworkInfoBase the monitor reported. startFramework keeps re-posting itself after
     * the first boot until this is set.
     */
    private NetworkInfoBase networkStatus;

    private AlarmManager alarmManager;

    protected NotificationManager notificationManager;

    private WifiManager.WifiLock wifiLock;

    private UsageStatsManager usageStats;

    /**
     * Copy of long setting 1507329 of "beagle", taken by loadSettings. checkRestartTimeUpdate
     * compares the stored value against it to notice a change.
     */
    private long restartTimeCache = 0;

    /**
     * Set by the quick-down action. When the framework next reports notice type 1 or 2, onFailure
     * halts and finishes the service instead of continuing.
     */
    private boolean shutdownOnStop = false;

    /**
     * Set when a start arrives while the framework is in state 4 or 5. The next type 1 or 2 notice
     * clears it and posts IMS_START after three seconds.
     */
    private boolean lazyRestartPending = false;

    /**
     * The last registering value broadcast. onFailure broadcasts only when the value it computes
     * differs from this one.
     */
    private boolean registering = false;

    /**
     * Set by onCancel and cleared by onRequest; the IBeagle isRunning call returns it.
     */
    private boolean cancelled = false;

    /**
     * Set when a required restart is blocked by an active dialog or a connected VoIP enabler.
     * onVoipEnablerDisconnected runs the restart once no dialogs remain, and a full startImsNow
     * clears it.
     */
    private boolean pendingRestart = false;

    /**
     * Ids of the dialogs whose call state is not 0. It is guarded by its own monitor, not the
     * service's, and cleared on each full start.
     */
    private final Set<String> activeDialogs = new HashSet<String>();

    /**
     * Main-looper handler for the try-register guard reset and for pushRestartTask; onDestroy
     * nulls it.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set when a startup failure gets no recovery delay. While it is set, recovery checks refuse
     * and startImsNow halts after loading settings; it is cleared when a settings change requires
     * a restart.
     */
    private boolean fatalError = false;

    /**
     * Cleared when a user start is accepted and set again by UserRecoveryEnabler after the
     * configured seconds, so each such window allows one user-driven recovery. Push specs with
     * push enabled bypass it.
     */
    private boolean userRecoveryEnabled = true;

    /**
     * The pending UserRecoveryEnabler, which is cancelled before a new one is scheduled.
     */
    private ScheduledFuture<?> userRecoveryRevokeFuture = null;

    /**
     * The last state passed to setIdleState. Only a change from false to true schedules the idle
     * timer.
     */
    private boolean idle = false;

    /**
     * Holds at most one scheduled recovery task. scheduleRecoveryTask will not replace a task that
     * is already set, and the task clears this field itself when it runs.
     */
    private ScheduledFuture<?> recoveryTask = null;

    /**
     * The type passed to scheduleStart for the current task, or -1 when there is none. Type 1
     * makes isRestartPending true and clears the push reason when the task expires.
     */
    private int recoveryTaskType = -1;

    /**
     * Cleared before a push on/off restart. While it is false, toastSetupFailure shows nothing
     * when onDestroy runs after finishService.
     */
    private boolean foregroundEnabled = true;

    /**
     * When set, restartForPushOnOff stops this instance and saves an auto-start intent instead of
     * sending a restart intent to the running service.
     */
    private boolean pushRestarting;

    /**
     * Set by a push wakeup that boots IMS. It lets the next onNetConnected start IMS once even
     * when isRecoveryEnabled is false.
     */
    private boolean pendingConnectStart = false;

    /**
     * Set by updateIdleRecoverable for user starts with push on. The next entry into idle then
     * uses scheduleStart(2) instead of scheduleStart(1), and clears the flag.
     */
    private boolean idleRecoveryPending = false;

    /**
     * Time of the last re-register triggered by a push wakeup. An idle timeout that expires within
     * 5 seconds of it is deferred once with scheduleStart(4).
     */
    private long lastRecoveryTime = 0;

    /**
     * Cause ("push" or "user") of the start being handled in push mode. While it is non-empty,
     * isOnPushCall is true and reason-1000 halts are skipped.
     */
    private String pushProcessReason = null;

    /**
     * Static, so it outlives this instance. It is saved before the service stops for a push on/off
     * restart, started by doPushOnOffRestart at the end of onDestroy, and cleared by the next
     * onCreateProcess.
     */
    private static Intent pushOnOffRestartIntent = null;

    /**
     * Notice posted at creation. onCreateProcess may replace it with the resolver's error notice
     * before posting it through notifyBeagle.
     */
    Notice pendingNotice = null;

    /**
     * Forwards the monitor's callbacks as NET_* messages.
     */
    private final NetworkMonitor.ConnectivityListener networkListener = new NetworkStateListener();

    /**
     * Result of createRecoveryPlan. recoveryType 0 pairs with delay -1 (no recovery), 1 comes from
     * a Retry-After header and 2 from the default delay. onFailure treats delayMillis as an
     * absolute wall-clock time, and a value of 0 or less as "no recovery".
     */
    protected class RecoveryPlan {
        private int recoveryType;

        private long delayMillis;

        public RecoveryPlan(int recoveryType, long delayMillis) {
            this.recoveryType = recoveryType;
            this.delayMillis = delayMillis;
        }
    }

    private boolean noticesSuppressed = false;

    private boolean tryRegisteringInFlight = false;

    /**
     * One receiver for the alarm, pending-request, registering-update, screen and idle-mode
     * actions. Any action other than screen-on with recovery disabled also reaches
     * onStateReceived, including actions that subclasses add through registerExtraFilters.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ServiceActions.ALARM_ACTION.equals(action)) {
                Logger.debug("ImsService", "BroadcastReceiver: ACTION_IMS_ALARM");

                // The logging calls only read system services; the ALARM message carries the
                // intent to the scheduler through handleMessage.
                logExactAlarmPermission();

                sendMessage(ImsEvent.ALARM, 0, 0, intent);

                logDeviceIdle();
                logAppStandbyBucket();
            } else if (ServiceActions.PENDING_REQUEST_ACTION.equals(action)) {
                Logger.debug("ImsService", "BroadcastReceiver: ACTION_IMS_PENDING_REQUEST");

                sendMessage(ImsEvent.PENDING_REQUEST, 0, 0, intent);
            } else if (ServiceActions.REQUEST_UPDATE_REGISTERING_ACTION.equals(action)) {
                Logger.debug("ImsService", "BroadcastReceiver: ACTION_IMS_REQUEST_UPDATE_REGISTERING");

                // Answered directly on the receiver, not through the handler.
                sendRegisteringBroadcast();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Logger.info("ImsService", "BroadcastReceiver: ACTION_SCREEN_ON");
                // The early return also skips onStateReceived for this broadcast.
                if (!isRecoveryEnabled()) {
                    if (Logger.isLoggable()) {
                        Logger.debug("ImsService", "handleStart: skip try_registering, recovery disabled");
                    }
                    return;
                }

                // tryRegister still drops the request unless the last notice is connecting,
                // setting 1114132 is not negative and no quick start went out in the last 5
                // seconds.
                sendMessage(ImsEvent.TRY_REGISTERING, 0, 0, null);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Logger.info("ImsService", "BroadcastReceiver: ACTION_SCREEN_OFF");
            } else if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                Logger.info("ImsService", "BroadcastReceiver: ACTION_DEVICE_IDLE_MODE_CHANGED");

                logDeviceIdle();
                logAppStandbyBucket();
            }

            // Subclass hook, run after the built-in handling for each action.
            onStateReceived(context, intent);
        }
    };

    /**
     * Resets the authenticator only when the spec base of local key 65537 is AKA. startFramework,
     * startImsNow and refreshIms call it right before they start or recover the framework.
     */
    private void resetCrypto() {
        int spec = framework.getLocalInt(65537);
        if (SpecTable.SPEC_BASE_AKA == SpecTable.getSpecBase(spec)) {
            cryptoProvider.reset();
        }
    }

    /**
     * Does nothing when the lock was never created or is not held, so each stop path can call it
     * unconditionally.
     */
    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            Logger.info("ImsService", "WifiLock release");
            wifiLock.release();
        }
    }

    /**
     * Sends the current registering value to this package only and returns it; that return value
     * is what the IUserInterface isLocked call reports.
     */
    private boolean sendRegisteringBroadcast() {
        Logger.info("ImsService", "sendBroadcastRegisteringState. registering=["
                + registering + "]");

        Intent intent = new Intent(ServiceActions.UPDATE_REGISTERING_ACTION);

        intent.putExtra("registering", registering);
        intent.setPackage(getPackageName());
        getServiceResolver().sendBroadcastCompat(this, intent);
        return registering;
    }

    /**
     * Takes the lock only while boolean setting 131078 of framework.core is on and the lock exists
     * but is not held. refreshWifiLock reads the same setting when settings change.
     */
    private void acquireWifiLock() {
        boolean wifiEnabled = settingsDb.isEnabledSetting("framework.core", 131078);

        Logger.debug("ImsService", "acquireWifiLock: " + wifiEnabled + " enabled: " + (wifiEnabled && wifiLock != null));

        if (!wifiEnabled) {
            return;
        }

        if (wifiLock != null && !wifiLock.isHeld()) {
            Logger.info("ImsService", "WifiLock acquire");
            wifiLock.acquire();
        }
    }

    // true when the framework itself manages the wake locks
    private boolean isFrameworkFlagSet() {
        // A null framework counts as "not set", so calls made before creation or after onDestroy
        // fall back to the service-held lock.
        if (framework != null) {
            return framework.isFlagSet("framework", 131096);
        }

        return false;
    }

    /**
     * Entering idle from non-idle schedules the idle timer: type 2 when a user push start marked
     * idleRecoveryPending, otherwise type 1. Leaving idle cancels any recovery task. Example:
     * idle=false and idleRecoveryPending=true, then setIdleState(true) runs scheduleStart(2) and
     * clears the pending flag; a second setIdleState(true) does nothing because idle is already
     * true.
     */
    private synchronized void setIdleState(boolean state) {
        if (Logger.isLoggable()) {
            Logger.debug("ImsService", "idle state=[" + state + "]");
        }

        if (state) {
            if (idle != state) {
                if (idleRecoveryPending) {
                    idleRecoveryPending = false;
                    scheduleStart(2);
                } else {
                    scheduleStart(1);
                }
            }
        } else {
            cancelRecoveryLocked();
        }

        idle = state;
    }

    /**
     * Checks run in order: user recovery not revoked, network state (local key 65540) not 2, no
     * fatal error. A network state of 2 also posts the offline notice under push specs.
     */
    private boolean isRecoveryAllowed() {
        if (!isUserRecoveryEnabled()) {
            Logger.debug("ImsService", "user recovery has been revoked");
            return false;
        }

        int network = framework.getLocalInt(65540);
        if (2 == network) {
            Logger.info("ImsService", "skip recovery, network is not available");
            notifyNetworkLost();
            return false;
        }

        if (fatalError) {
            Logger.info("ImsService", "skip recovery, fatal error has been ocurred");
            return false;
        }

        return true;
    }

    /**
     * Cancels with interruption and resets the type, so isRestartPending and getRecoveryTaskType
     * stop reporting a task.
     */
    private synchronized void cancelRecoveryTask() {
        if (recoveryTask != null) {
            if (Logger.isLoggable()) {
                Logger.debug("ImsService", "cancelling " + getRecoveryTaskName(recoveryTaskType) + " task");
            }

            recoveryTask.cancel(true);
            recoveryTask = null;
            recoveryTaskType = -1;
        }
    }

    /**
     * Runs the same checks as isRecoveryAllowed, but when push is disabled it also requires the
     * framework to be paused, a recovery alarm to be set or the core enabler to be registering. If
     * none of these holds, the start is refused.
     */
    private boolean isRecoveryAllowedForDialog() {
        if (!isUserRecoveryEnabled()) {
            Logger.debug("ImsService", "user recovery has been revoked");
            return false;
        }

        int network = framework.getLocalInt(65540);
        if (2 == network) {
            Logger.info("ImsService", "skip recovery, network is not available");
            notifyNetworkLost();
            return false;
        }

        // Only with push disabled does the start need recovery already under way; with push
        // enabled this block is skipped.
        if (!isPushEnabled()) {
            FrameworkEnabler enabler = (FrameworkEnabler) framework.getEnabler("framework.core");
            boolean flag = framework.isPaused();
            boolean flag1 = hasRecoveryAlarm();
            boolean flag2 = enabler != null && enabler.isRegistering();

            if (!flag && !flag1 && !flag2) {
                Logger.info("ImsService", "skip recovery, Timer-X and Timer-W not started");
                return false;
            }
        }

        if (fatalError) {
            Logger.info("ImsService", "skip recovery, fatal error has been ocurred");
            return false;
        }

        return true;
    }

    /**
     * Sets the flag for the current thread; handleStart puts it back to false in a finally block.
     */
    private void setUserActionImsStart(boolean flag) {
        Logger.debug("ImsService", "setUserActionImsStart: user=[" + flag + "]");
        userActionImsStart.set(flag);
    }

    /**
     * Cancels any recovery alarm in both branches and reports whether one was pending, so callers
     * can log what a user start cancelled.
     */
    private synchronized boolean wasRecoveryAlarmSet() {
        if (recoveryAlarmIntent == null) {
            cancelRecoveryAlarm();
            return false;
        }
        cancelRecoveryAlarm();
        return true;
    }

    /**
     * canScheduleExactAlarms exists only from API 31.
     */
    private void logExactAlarmPermission() {
        if (Build.VERSION.SDK_INT >= 31) {
            Logger.info("ImsService", "canScheduleExactAlarms: "
                    + alarmManager.canScheduleExactAlarms());
        }
    }

    private void logAppStandbyBucket() {
        Logger.info("ImsService", "appStandByBucket: " + usageStats.getAppStandbyBucket());
    }

    /**
     * True only when the last notice carries the connecting icon id from
     * getNotificationChannel(1). A null lastNotice gives false, so tryRegister and the isVisible
     * call report not ready before the first notice.
     */
    private boolean isReadyToTryRegister() {
        boolean isRegister = true;
        if (lastNotice == null) {
            Logger.debug("ImsService", "isReadyTryRegister:lastNotify=null");
            isRegister = false;
        } else {
            Logger.debug("ImsService", "isReadyTryRegister:lastNotify=" + lastNotice.getTitle());
            if (lastNotice.getChannelId() != this.getNotificationChannel(1)) {
                isRegister = false;
            }
        }
        return isRegister;
    }

    private void logDeviceIdle() {
        Logger.info("ImsService", "isDeviceIdle: " + powerManager.isDeviceIdleMode());
    }

    /**
     * Non-push specs always allow recovery, and so do push specs with push disabled. For push
     * specs with push enabled, recovery is allowed only while the VoIP enabler is connected and at
     * least one dialog is active.
     */
    private boolean isRecoveryEnabled() {
        if (SpecTable.isPushSpec(framework.getLocalInt(65537))) {
            if (Logger.isLoggable()) {
                Logger.debug("ImsService", "isRecoveryEnabled,push=[" + isPushEnabled() + "]");
            }

            if (isPushEnabled() && (!isVoipConnected() || !hasActiveDialogs())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Keeps the first task: a request made while a task is pending is dropped, even if its type
     * differs. A negative timeout, such as the -1 that computeRecoveryDelay returns during a call,
     * schedules nothing. The timeout is in seconds.
     */
    private synchronized void scheduleRecoveryTask(int timeout, int type) {
        String name = getRecoveryTaskName(type);

        if (recoveryTask != null) {
            if (Logger.isLoggable()) {
                Logger.debug("ImsService", "skip starting " + name + " task: already started");
            }

            return;
        }

        // Zero counts as valid, so type 3 (timeout 0 under push specs) schedules a task with no
        // delay.
        if (timeout >= 0) {
            if (Logger.isLoggable()) {
                Logger.debug("ImsService", "starting " + name + ",timeout=[" + timeout + "]");
            }

            recoveryTask = schedule(createRecoveryRunnable(), timeout, TimeUnit.SECONDS);
            recoveryTaskType = type;
        } else if (Logger.isLoggable()) {
            Logger.debug("ImsService", "skip starting " + name + ",timeout=[" + timeout + "]");
        }
    }

    /**
     * Records whether the current start is a user start with push enabled, so the next idle entry
     * uses timer type 2. startImsNow also uses the return value to restart the idle timer.
     */
    private boolean updateIdleRecoverable() {
        boolean update = isPushEnabled() && isUserActionImsStart();
        idleRecoveryPending = update;
        return update;
    }

    private synchronized boolean hasRecoveryAlarm() {
        return recoveryAlarmIntent != null;
    }

    /**
     * Halts IMS first, and haltIms also cancels any earlier alarm, so recovery always starts from
     * a halted framework. Type 1 plans are scheduled even when isRecoveryEnabled is false. The
     * alarm fires 100 ms after timeInMillis, an absolute wall-clock time. Example: timeInMillis =
     * now + 30000 gives an alarm at now + 30100 and logs a duration of about 30000.
     */
    private synchronized void scheduleRecoveryAlarm(int type, long timeInMillis) {
        haltIms();

        // previous alarm is present, clear it
        if (recoveryAlarmIntent != null) {
            Logger.warn("ImsService", "stop old recovery alarm");
            cancelRecoveryAlarm();
        }

        // Without this return, a disabled push recovery would still get an alarm for plan types 0
        // and 2.
        if (!isRecoveryEnabled() && type != 1) {
            if (Logger.isLoggable()) {
                Logger.debug("ImsService", "skip recovery,recovery disabled");
            }
            return;
        }

        // The cause "recover" is one of the causes onStartCommand accepts when the intent is
        // redelivered.
        Intent intent = imsDelegate.createStartIntent(this);
        intent.putExtra("cause", "recover");

        recoveryAlarmIntent = PendingIntent.getService(
                this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // RTC_WAKEUP fires against wall-clock time and wakes the device, matching the absolute
        // time the plan holds.
        alarmScheduler.set(AlarmManager.RTC_WAKEUP, timeInMillis + 100,
                recoveryAlarmIntent);

        Logger.info("ImsService", "started recovery alarm. duration=["
                + (timeInMillis - System.currentTimeMillis()) + "]");
    }

    /**
     * Wraps onRecoveryTimeout so the scheduler can run it.
     */
    private Runnable createRecoveryRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                onRecoveryTimeout();
            }
        };
    }

    /**
     * Reads the value for the current thread only, so it is true only inside handleStart's user
     * boot.
     */
    private boolean isUserActionImsStart() {
        return userActionImsStart.get();
    }

    /**
     * With push enabled under a push spec it always grants. Otherwise it grants once per window:
     * it cancels any old re-enable task, clears userRecoveryEnabled and schedules
     * UserRecoveryEnabler after setting 1114132 seconds. Example: a setting of 60 returns true,
     * and a second user start within the next 60 seconds returns false. A negative setting returns
     * false and leaves recovery revoked.
     */
    private synchronized boolean checkUserRecoveryRevocation() {
        int mask = framework.getLocalInt(65537);
        if (SpecTable.isPushSpec(mask) && isPushEnabled()) {
            return true;
        }

        // The flag is cleared before the setting is read, so even a failed grant consumes the
        // window.
        if (userRecoveryEnabled) {
            Future<?> revoke = userRecoveryRevokeFuture;

            if (revoke != null) {
                revoke.cancel(true);
            }

            userRecoveryEnabled = false;

            // The same setting also gates tryRegister, which refuses when it is negative.
            int t = settingsDb.getIntSettingValue("beagle", 1114132);
            if (t >= 0) {
                Logger.debug("ImsService", "starting timer to revoke user recovery,time=[" + t + "]");
                userRecoveryRevokeFuture = schedule(
                        new UserRecoveryEnabler(), t, TimeUnit.SECONDS);
                return true;
            } else {
                return false;
            }
        }

        Logger.debug("ImsService", "user recovery has been revoked");

        return false;
    }

    /**
     * Starts the saved intent as a foreground service through the resolver in SessionCache;
     * onDestroy calls this as its last step.
     */
    private void doPushOnOffRestart() {
        if (pushOnOffRestartIntent != null) {
            Logger.info("ImsService", "doPushOnOffRestart");
            ServiceResolver resolver = (ServiceResolver) SessionCache.getEntry(1);
            resolver.startForegroundServiceCompat(this, pushOnOffRestartIntent);
        }
    }

    /**
     * Starts that do not come from a user always pass. A user start must pass the spec's recovery
     * check and the revocation window; when it is accepted, framework recovery, the recovery alarm
     * and core enabler recovery are all cancelled before startImsNow goes on.
     */
    private boolean isUserActionStartAllowed() {
        if (!isUserActionImsStart()) {
            return true;
        }

        if (framework == null) {
            return false;
        }

        int mask = framework.getLocalInt(65537);
        boolean allowed = SpecTable.isPushSpec(mask) ?
                            isRecoveryAllowedForDialog() : isRecoveryAllowed();

        if (!allowed) {
            return false;
        }

        // The three cancel calls below run for their side effects; their results are only logged.
        if (checkUserRecoveryRevocation()) {
            FrameworkEnabler coreEnabler = (FrameworkEnabler) framework.getEnabler("framework.core");
            boolean mCancelled = framework.cancelOngoingRecovery();
            boolean iCancelled = wasRecoveryAlarmSet();
            boolean rCancelled = coreEnabler != null && coreEnabler.cancelOngoingRecovery();

            Logger.info("ImsService", "isUserActionImsStartAllowed,"
                    + "mCanceled[" + mCancelled
                    + "],iCanceled=[" + iCancelled
                    + "],rCanceled=[" + rCancelled + "]");

            return true;
        }

        return false;
    }

    /**
     * There are two paths. If a push on/off restart is marked, it saves an auto-start intent,
     * drops the foreground requirement and finishes, so doPushOnOffRestart in onDestroy starts a
     * fresh instance. Otherwise it sends the resolver's restart intent to the running service.
     */
    private void restartForPushOnOff() {
        Logger.info("ImsService", "restart is required");

        toastRecoveryFailure();

        if (isPushRestarting()) {
            setPushRestarting(false);
            Logger.info("ImsService", "push On/Off restarting: first stopSelf, then start service. : " + isVoipConnected());
            pushOnOffRestartIntent = imsDelegate.createStartIntentAuto(this);
            // Cleared so that the toastSetupFailure call in onDestroy shows nothing for this
            // planned stop.
            setForegroundRequired(false);
            finishService();
            return;
        }

        // The restart intent arrives through onStartCommand like any other start.
        ServiceResolver resolver = imsDelegate;
        resolver.startForegroundServiceCompat(this, resolver.createRestartIntent(this));
    }

    private synchronized boolean isUserRecoveryEnabled() {
        return userRecoveryEnabled;
    }

    /**
     * Cancels through AlarmManager with the stored PendingIntent and then forgets it; it only logs
     * when nothing is pending.
     */
    private synchronized void cancelRecoveryAlarm() {
        if (recoveryAlarmIntent != null) {
            Logger.info("ImsService", "stop recovery alarm");

            alarmManager.cancel(recoveryAlarmIntent);
            recoveryAlarmIntent = null;
        } else {
            Logger.debug("ImsService", "skip to stop recovery alarm");
        }
    }

    /**
     * Sends a quick start intent only when the last notice is connecting, setting 1114132 is not
     * negative and no quick start went out in the last 5 seconds. The guard is reset by a delayed
     * main-looper task, not by the start finishing.
     */
    private boolean tryRegister() {
        if (isReadyToTryRegister() == false) {
            return false;
        }
        if (settingsDb.getIntSettingValue("beagle", 1114132) < 0) {
            return false;
        }
        // Without this guard, repeated screen-on events could send several quick starts before the
        // first one is handled.
        if (tryRegisteringInFlight) {
            return false;
        }
        Logger.debug("ImsService", "Try Register");
        tryRegisteringInFlight = true;
        ServiceResolver resolver = imsDelegate;
        resolver.startForegroundServiceCompat(this, resolver.createQuickStartIntent(this));
        // The guard is cleared 5000 ms later whatever the start's outcome.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tryRegisteringInFlight = false;
            }
        }, 5000);
        return true;
    }

    /**
     * Only logs the resolver's key for the error, and only when the resolver has one.
     */
    private void reportEnablerError(ErrorInfo error) {
        String reportMsg;
        if ((reportMsg = imsDelegate.getServiceKey(error)) != null) {
            Logger.info("ImsService", reportMsg);
        }
    }

    /**
     * Turns monitor callbacks into messages, so network changes are handled by handleMessage in
     * order with the other events.
     */
    private class NetworkStateListener implements NetworkMonitor.ConnectivityListener {
        @Override
        public void onConnected2(NetworkInfoBase networkInfo) {
            Logger.debug("ImsService", "onConnected; nstat=[" + networkInfo + "]");

            sendMessage(ImsEvent.NET_CONNECTED, 0, 0, networkInfo);
        }

        @Override
        public void onConnectedSwitch(NetworkInfoBase previousInfo, NetworkInfoBase currentInfo) {
            Logger.info("ImsService", "onReconnected; pstat=[" + previousInfo
                    + "] => nstat=[" + currentInfo + "]");

            // Both infos are packed into NetworkChange because a message carries a single object.
            sendMessage(ImsEvent.NET_RECONNECTED, 0, 0, new NetworkChange(previousInfo, currentInfo));
        }

        @Override
        public void onDisconnected(NetworkInfoBase networkInfo) {
            Logger.info("ImsService", "onDisconnected; nstat=[" + networkInfo + "]");

            sendMessage(ImsEvent.NET_DISCONNECTED, 0, 0, networkInfo);
        }
    }

    /**
     * Carrier for the two infos of a reconnect; handleMessage unpacks it for onReconnected.
     */
    protected class NetworkChange {
        NetworkInfoBase previousStatus;
        NetworkInfoBase currentStatus;

        public NetworkChange(NetworkInfoBase previousStatus, NetworkInfoBase currentStatus) {
            this.previousStatus = previousStatus;
            this.currentStatus = currentStatus;
        }
    }

    /**
     * Caches setting 1507329, creates the network monitor once and reloads the settings adapter
     * with it. It can throw KeyedException, which onCreateProcess logs and startImsNow treats as a
     * settings load failure.
     */
    private void loadSettings() {
        Logger.verbose("ImsService", "loadSettings");

        restartTimeCache =
                settingsDb.getLongSettingValue("beagle", 1507329);
        if (netMonitor == null) {
            netMonitor = new NetworkMonitor(this, framework, networkListener);
        }

        imsLoader.reloadSettingsEntry(netMonitor);
    }

    /**
     * Stores the state under local key 65540, which the recovery checks read; onNetDisconnected
     * stores 2 and the address paths store 1.
     */
    private synchronized void notifyNetworkConnected(int state) {
        framework.setLocalIntValue(65540, state);

        int mask = framework.getLocalInt(65537);
        // Only IMS specs with spec index 5 or more get the broadcast, and its extra is true only
        // for state 1.
        if (SpecTable.isIms(mask) && SpecTable.getSpecIndex(mask) >= 5) {
            Intent intent = new Intent(ServiceActions.CONNECTION_STATE_UPDATED_ACTION);

            intent.putExtra("network_connected", state == 1);
            intent.setPackage(getPackageName());
            getServiceResolver().sendBroadcastCompat(this, intent);
        }
    }

    /**
     * Maps the error code to a grade for the resolver: -1 keeps grade -1, codes -2, -3 and -8 give
     * -3, and any other code gives -100. Timer type 1 asks nextRetryAt with the Retry-After
     * seconds; other types ask nextRetryDelay with the grade. Example: code -4 with the default of
     * 1800 calls nextRetryDelay(-100, 1800).
     */
    private long calcRecoveryDelay(int timerType, int code, long nominalDelay) {
        int grade = -1;

        // The -1 check comes first, so a SIP failure never gets grade -3 or -100.
        if (-1 != code) {
            grade = (code != -2 && code != -8 && code != -3 ? -100 : -3);
        }

        FrameworkEnabler enabler = (FrameworkEnabler) framework.getEnabler("framework.core");

        // The result goes into RecoveryPlan.delayMillis, which onFailure treats as an absolute
        // time.
        return (timerType == 1 ? enabler.getResolver().nextRetryAt(nominalDelay)
                                 : enabler.getResolver().nextRetryDelay(grade, nominalDelay));
    }

    /**
     * Remembers the dialog notice so that notifyBeagle keeps showing it until a call state of 0
     * clears it.
     */
    private void notifyDialogState(Notice ticker) {
        Logger.debug("ImsService", "notifyDialogState: ticker=[" + ticker.getTitle() + "]");

        lastDialogNotice = ticker;

        notifyNotice(getNotificationId(), createNotification(ticker));
    }

    private int getDefaultRecoveryInterval() {
        return settingsDb.getIntSettingValue("framework.core", 65554);
    }

    /**
     * Quick start path. It runs the spec's recovery check, accepts only framework states 0, 3 and
     * 6, uses up the user recovery window, cancels pending recovery, then boots from state 0 or
     * refreshes from 3 or 6.
     */
    private void quickStartIms() {
        if (framework == null) {
            return;
        }

        if (SpecTable.isPushSpec(framework.getLocalInt(65537))) {
            if (!isRecoveryAllowedForDialog()) {
                return;
            }
        } else if (!isRecoveryAllowed()) {
            return;
        }

        int state = framework.getFrameworkState();
        // Other states return before the revocation window is used up, so a rejected quick start
        // does not block the next one.
        if (state != 0 && 3 != state && 6 != state) {
            Logger.debug("ImsService", "skip recovery, unexpected state=["
                    + ServiceStates.describeService(state) + "]");
            return;
        }

        // If the window is already used up, the request is dropped and nothing is cancelled.
        if (!checkUserRecoveryRevocation()) {
            return;
        }

        FrameworkEnabler coreEnabler = (FrameworkEnabler) framework.getEnabler("framework.core");
        // The cancel calls sit inside the log message and run for their effects, so removing this
        // log line would also stop the cancellations.
        Logger.info("ImsService", "onImsQuickStart,mCanceled[" + framework.cancelOngoingRecovery()
                + "],iCanceled=[" + wasRecoveryAlarmSet()
                + "],rCanceled=[" + (coreEnabler != null && coreEnabler.cancelOngoingRecovery()) + "]");

        // Set before bootIms, because bootIms and refreshIms start IMS only while it is true.
        startRequested = true;

        // State 0 goes through bootIms, which returns right after the first boot starts the
        // monitor; states 3 and 6 take the refresh path.
        if (state == 0) {
            bootIms();
        } else if (3 == state || 6 == state) {
            refreshIms();
        }
    }

    private int getFrameworkState() {
        FrameworkCore core = framework;
        if (core == null) {
            return -1;
        }

        return core.getFrameworkState();
    }

    private boolean isNoticesSuppressed() {
        return noticesSuppressed;
    }

    /**
     * Runs on the scheduler. The task slot is cleared first so that a new task can be scheduled.
     * With VoIP connected, it skips halting during an active dialog, and if a push re-register
     * started in the last 5 seconds it re-arms once with type 4 (8 seconds under a push spec).
     * Otherwise it calls the hook, clears the push reason for type 1 timers and queues a
     * reason-1000 halt.
     */
    private void onRecoveryTimeout() {
        String name = getRecoveryTaskName(recoveryTaskType);
        if (Logger.isLoggable()) {
            Logger.debug("ImsService", name + " is expired");
        }

        // The type is read before the synchronized block resets it to -1.
        int type = recoveryTaskType;

        synchronized (this) {
            recoveryTask = null;
            recoveryTaskType = -1;

            // The dialog and re-register checks apply only while the VoIP enabler is connected;
            // otherwise the timeout always halts.
            if (isVoipConnected()) {
                if (hasActiveDialogs()) {
                    if (Logger.isLoggable()) {
                        Logger.debug("ImsService", "skip " + name + " timeout");
                    }
                    return;
                }

                // a re-registration was requested just now, give it another period
                if (lastRecoveryTime + 5000L > System.currentTimeMillis()) {
                    // Reset so that the re-armed timer halts normally when it expires.
                    lastRecoveryTime = 0L;
                    scheduleStart(4);
                    return;
                }
            }
        }

        // Subclass hook, called with the expired type before the halt is queued.
        onIdleTimeout(type);

        if (1 == type) {
            setPushProcessReason(null);
        }

        // Reason 1000 lets haltImsUnlessPush skip the halt while a push call is in progress.
        sendMessage(ImsEvent.IMS_HALT, 1000, 0, null);
    }

    /**
     * Hook for subclasses; the base version only logs.
     */
    protected void onIdleTimeout(int type) {
        if (Logger.isLoggable()) {
            Logger.debug("ImsService", "idle timeout timer is expired,timer=[" + type + "]");
        }
    }

    /**
     * With boolean setting 131087 of "framework" on, it recovers in place: leave idle, reset AKA,
     * update config and quickRecover(2), with no halt. Otherwise it halts and then starts again,
     * but only while startRequested is true.
     */
    protected void refreshIms() {
        Logger.info("ImsService", "refreshIms");

        if (framework == null) {
            return;
        }

        // Leaving idle first cancels the idle timer so it cannot halt IMS during the quick
        // recovery.
        if (settingsDb.isEnabledSetting("framework", 131087)) {
            Logger.info("ImsService", "refreshIms: start quick recovery");
            setIdleState(false);
            resetCrypto();
            updateFrameworkConfig();

            framework.quickRecover(2);
        } else {
            Logger.info("ImsService", "refreshIms: re-start IMS framework");
            haltIms();

            if (startRequested) {
                startImsNow();
            }
        }
    }

    /**
     * Runs for each settings change from another source: log level first, then the Wi-Fi lock,
     * then the restart check.
     */
    protected void onSettingsChanged(boolean selfChange) {
        updateLogLevel();
        refreshWifiLock();
        checkRestartTimeUpdate();
    }

    /**
     * Logs the change at the larger of the old and new levels, with 10 treated as 7, before
     * switching. Example: 3 to 4 logs at info; 10 to 3 computes 10, maps it to 7 and logs at
     * fatal.
     */
    protected void updateLogLevel() {
        if (settingsDb == null) {
            return;
        }

        int newLevel =
                LogLevel.parseLogLevel(settingsDb.getStringSettingValue("beagle", 1114113));
        int currentLevel = Logger.getLevel();
        if (currentLevel != newLevel) {
            // Levels outside the switch cases log nothing but are still applied below.
            int maxLevel = (newLevel < currentLevel ? currentLevel : newLevel);

            if (maxLevel == 10) {
                maxLevel = 7;
            }

            String msg = "Log level is updated. [" + LogLevel.getLogLevelName(currentLevel)
                    + "]->[" + LogLevel.getLogLevelName(newLevel) + "]";

            switch (maxLevel) {
                case 0:
                case 2:
                    Logger.verbose("ImsService", msg);
                    break;
                case 3:
                    Logger.debug("ImsService", msg);
                    break;
                case 4:
                    Logger.info("ImsService", msg);
                    break;
                case 5:
                    Logger.warn("ImsService", msg);
                    break;
                case 6:
                    Logger.fatal("ImsService", msg);
                    break;
                case 7:
                    Logger.fatal("ImsService", msg);
                    break;
                default:
                    break;
            }

            Logger.setLevel(newLevel);
        }
    }

    /**
     * Lets the resolver update the framework from the last network info; it is skipped until both
     * exist.
     */
    protected void updateFrameworkConfig() {
        if (imsDelegate != null && framework != null) {
            imsDelegate.onRegistrationChanged(networkStatus, framework);
        }
    }

    /**
     * Acquires or releases the lock to match setting 131078 after a settings change.
     */
    protected void refreshWifiLock() {
        if (settingsDb == null) {
            return;
        }

        boolean wifiEnabled =
                settingsDb.isEnabledSetting("framework.core", 131078);

        Logger.debug("ImsService", "refreshWifiLock WiFi Lock: " + wifiEnabled);

        if (wifiEnabled) {
            acquireWifiLock();
        } else {
            releaseWifiLock();
        }
    }

    /**
     * Hook called in onCreateProcess after the core enabler exists and before the bridge is
     * attached.
     */
    protected void onPrepareFramework(RecoveryFramework framework) {
        // EMPTY
    }

    /**
     * startRequested is cleared before halting, so network events do not restart IMS until a new
     * start arrives.
     */
    protected void haltImsWithReason(int reason) {
        startRequested = false;

        haltImsUnlessPush(reason);
    }

    /**
     * Clears startRequested, then stops quickly without finishing the service.
     */
    protected void stopImsQuickly() {
        startRequested = false;

        quickStopIms();
    }

    /**
     * Runs when a call state returns to 0; onEvent then checks whether any dialog remains.
     */
    protected void removeActiveDialog(String id) {
        Logger.debug("ImsService", "removeActiveDialog: " + id);

        synchronized (activeDialogs) {
            activeDialogs.remove(id);
        }
    }

    /**
     * startRequested is false during haltIms and true again before startImsNow, so the start is
     * not blocked by the halt.
     */
    protected void restartIms() {
        startRequested = false;

        haltIms();

        startRequested = true;
        startImsNow();
    }

    /**
     * Acts only when setting 1507329 differs from the cached copy, and then only if the adapter
     * reports that a restart is required. In that case it clears fatalError and either restarts at
     * once or, while a dialog or a VoIP connection is up, marks pendingRestart for
     * onVoipEnablerDisconnected.
     */
    protected synchronized void checkRestartTimeUpdate() {
        if (settingsDb == null) {
            return;
        }

        long restartTime = settingsDb.getLongSettingValue("beagle", 1507329);
        if (restartTime != restartTimeCache) {
            Logger.verbose("ImsService", "L_RESTART_TIME: updated. var=[" + restartTimeCache
                    + "], db=[" + restartTime + "]");

            restartTimeCache = restartTime;

            // The cache is updated before this check, so the same change is never acted on twice.
            if (imsLoader.isRestartRequired()) {
                fatalError = false;

                // The dialog check takes the activeDialogs lock while this method holds the
                // service monitor.
                if (hasActiveDialogs() || isVoipConnected()) {
                    Logger.info("ImsService", "restart is blocked");

                    pendingRestart = true;
                } else {
                    restartForPushOnOff();
                }
            }
        }
    }

    /**
     * Marks the start as wanted, then runs the state-based start.
     */
    protected void startIms() {
        startRequested = true;
        startImsNow();
    }

    protected void stopIms() {
        startRequested = false;

        stopImsNow();
    }

    /**
     * Events are dropped with only a log when the handler is null, before creation or after
     * destroy.
     */
    protected void sendMessage(ImsEvent what, int arg1, int arg2, Object object) {
        if (messageHandler != null) {
            messageHandler.sendMessage(what, arg1, arg2, object);
        } else {
            Logger.debug("ImsService", "sendMessage: handlerThread is null");
        }
    }

    protected void addActiveDialog(String id) {
        synchronized (activeDialogs) {
            activeDialogs.add(id);
        }
    }

    /**
     * If the resolver disallows the service, it only shows the resolver's config notice. The first
     * allowed boot starts the bus, enabler store and network monitor and returns, leaving the IMS
     * start to later events such as onNetConnected. Later boots with startRequested set check the
     * network, fill in a missing local address from the monitor, then call startImsNow.
     */
    protected void bootIms() {
        Logger.verbose("ImsService", "bootIms");

        if (!imsDelegate.isAllowed()) {
            Logger.info("ImsService", "bootIms: service is disabled");

            Notice notify = imsDelegate.createConfig();
            notifyBeagle(notify);
        } else {
            Logger.verbose("ImsService", "bootIms: service is enabled");

            // firstStart is cleared only here, so every path that boots before the monitor runs
            // lands in this branch.
            if (firstStart) {
                masterBus.start();
                enablerStore.startWatching();
                netMonitor.start();

                firstStart = false;
            } else if (startRequested) {
                // Network state 2 means notifyNetworkConnected last stored a disconnect.
                if (2 == framework.getLocalInt(65540)) {
                    Logger.info("ImsService", "skip starting ims, network is not available");
                    return;
                }

                // A configured framework address takes priority; the monitor's address is used
                // only when none is set.
                InetAddress addr = framework.getAddress("framework", 262145);
                Logger.debug("ImsService", "bootIms: config local addr=[" + addr + "]");
                if (addr == null) {
                    try {
                        // A failure here is logged and startImsNow still runs without an address.
                        addr = NetworkUtils.resolveIpv4Address(netMonitor.getLocalAddress());

                        Logger.debug("ImsService", "bootIms: override local addr from netMon. addr=["
                                        + addr + "]");
                        if (addr != null) {
                            framework.setAddressFor("framework", 262145, addr);
                            notifyNetworkConnected(1);
                        }
                    } catch (Exception e) {
                        Logger.error("ImsService", "failed to setup local address", e);
                    }
                }

                // Reached even when the address lookup failed.
                startImsNow();
            }
        }
    }

    protected boolean shouldEnableBridge() {
        return true;
    }

    protected void setNoticesSuppressed(boolean noticesSuppressed) {
        this.noticesSuppressed = noticesSuppressed;
    }

    /**
     * Chooses a plan from the error code. Code -99 (also used for a null source), -8, -7, -5, -4,
     * -3 and -2 get the default delay as type 2. Code -1, a SIP failure, looks at the response.
     * Any other code gets type 0 with -1, meaning no recovery. The default delay is framework.core
     * int 65545, or 1800 when that is negative.
     */
    protected RecoveryPlan createRecoveryPlan(ErrorInfo source, boolean delayUse) {
        RecoveryPlan autoPlan = null;

        long defaultDelay = framework.getIntValue("framework.core", 65545);
        if (defaultDelay < 0) {
            defaultDelay = 1800;
        }

        // A null source counts as -99 and takes the default-delay branch, so getCause is not
        // called on it.
        int errorCode = source == null ? -99 : source.getCode();

        // Any code outside this list goes to the SIP branch (for -1) or to no recovery.
        if (errorCode != -99 && errorCode != -8 && errorCode != -7 && errorCode != -5
                && errorCode != -4 && errorCode != -3 && errorCode != -2) {

            if (errorCode != -1) {
                Logger.debug("ImsService", "use recovery timer=[-1] for fatal error");

                autoPlan = new RecoveryPlan(0, -1);
            } else {
                FrameworkEnabler enabler = (FrameworkEnabler) framework.getEnabler("framework.core");

                SipMessage sipMessage = source.getCause();

                int statusCode = sipMessage.getStatusCode();

                // Retry-After is honoured only when the caller allows it; onFailure always passes
                // true.
                if (delayUse) {
                    RetryAfter retryAfter =
                            (RetryAfter) sipMessage.getHeader(65605);

                    // The header must be present and the status retryable; a non-positive value
                    // falls through to the default rule.
                    if (retryAfter != null && enabler.getResolver().isRetryable(statusCode)) {
                        long delaySeconds = retryAfter.getSeconds();

                        if (delaySeconds > 0) {
                            Logger.debug("ImsService", "use recovery timer=[" + delaySeconds
                                    + "](sec) of retry-after");

                            // Returns at once so the default-delay rule below cannot override the
                            // Retry-After plan.
                            autoPlan = new RecoveryPlan(1,
                                calcRecoveryDelay(1, errorCode, delaySeconds));

                            return autoPlan;
                        }
                    }
                }

                // A status the resolver will not retry gets no recovery, the same as an unknown
                // error code.
                if (enabler.getResolver().shouldRetry(statusCode)) {
                    autoPlan = new RecoveryPlan(2,
                                calcRecoveryDelay(2, errorCode, defaultDelay));
                } else {
                    Logger.debug("ImsService",
                            "use recovery timer=[-1] for fatal error. code=[" + statusCode + "]");

                    autoPlan = new RecoveryPlan(0, -1);
                }
            }
        } else {
            // Known transient codes use nextRetryDelay with the default delay.
            autoPlan = new RecoveryPlan(2,
                    calcRecoveryDelay(2, errorCode, defaultDelay));
        }

        return autoPlan;
    }

    /**
     * Null always clears the reason. A non-null reason is stored only when none is set; otherwise
     * the existing one is kept and logged. Example: "push" then "user" keeps "push" until
     * something passes null.
     */
    public void setPushProcessReason(String reason) {
        if (reason != null && pushProcessReason != null) {
            Logger.debug("ImsService", "onPushProcessReason: " + pushProcessReason);
        } else {
            Logger.verbose("ImsService", "setOnPushProcess: " + reason);

            pushProcessReason = reason;
        }
    }

    protected void cancelNotifications() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    protected boolean isFinishing() {
        return finishing;
    }

    protected void setPushRestarting(boolean flag) {
        pushRestarting = flag;
    }

    /**
     * Same result as isPushEnabled; scheduleStart uses it to gate every idle timer.
     */
    protected boolean isPushRecoveryEnabled() {
        if (isPushEnabled()) {
            return true;
        }

        return false;
    }

    protected void setForegroundRequired(boolean foregroundEnabled) {
        this.foregroundEnabled = foregroundEnabled;
    }

    /**
     * Cancels the recovery task under the service monitor.
     */
    public synchronized void cancelRecoveryLocked() {
        cancelRecoveryTask();
    }

    /**
     * Removes the status notification only; leaving the foreground is a separate stopForeground
     * call.
     */
    protected void stopForegroundNotice() {
        cancelNotification(getNotificationId());
    }

    protected boolean isNoticeSuppressedFlag() {
        return noticesSuppressed;
    }

    /**
     * Errors from posting the notification are logged at debug and dropped, so the caller
     * continues.
     */
    protected void notifyNotice(int id, Notification notice) {
        try {
            notificationManager.notify(id, notice);
        } catch (Exception e) {
            // ignore exception
            Logger.debug("ImsService", "********* ignore exception");
        }
    }

    protected void cancelNotification(int id) {
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

    /**
     * With push enabled, true during an active dialog or while a push or user start reason is set.
     * haltImsUnlessPush then skips halts with reason 1000.
     */
    protected boolean isOnPushCall() {
        if (!isPushEnabled()) {
            return false;
        } else if (hasActiveDialogs()) {
            return true;
        }

        return hasPushProcessReason();
    }

    /**
     * The toast is shown only when the string id is positive.
     */
    protected void toastRecoveryFailure() {
        if (ResourceIds.Strings.restartToast() > 0) {
            Toast.makeText(this, ResourceIds.Strings.restartToast(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null and empty count as no reason.
     */
    public boolean hasPushProcessReason() {
        if (!TextUtils.isEmpty(pushProcessReason)) {
            return true;
        }

        return false;
    }

    /**
     * Suppressed when foregroundEnabled was cleared for a push on/off restart.
     */
    protected void toastSetupFailure() {
        if (foregroundEnabled) {
            Toast.makeText(this, ResourceIds.Strings.setupFailedText(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * False until onCreate creates settingsDb and after onDestroy nulls it.
     */
    protected boolean isPushEnabled() {
        if (settingsDb == null) {
            return false;
        }

        return settingsDb.isEnabledSetting("framework", 131098);
    }

    /**
     * Runs from onCreate, since a service started with startForegroundService must call
     * startForeground soon after it starts. The resolver's notice is used when it has one;
     * otherwise a connecting notice is built.
     */
    protected void startForegroundOnCreate() {
        pendingNotice = imsDelegate.getRequest();

        if (pendingNotice == null) {
            pendingNotice = new Notice(this.getNotificationChannel(1),
                    getText(ResourceIds.Strings.connectingTitle()), getText(ResourceIds.Strings.connectingText()),
                    imsDelegate.getDefaultIntent());
        }

        Logger.debug("ImsService", "startForeground(onCreate),icon=[" + pendingNotice.getChannelId() + "],ticker=["
                + pendingNotice.getTitle() + "],text=[" + pendingNotice.getText() + "]");

        // On API 34 and above, a missing permission means only the notification is posted.
        startForegroundCompat(getNotificationId(), createNotification(pendingNotice));
    }

    /**
     * Returns true only when the bus call completes; either checked exception, or a missing bus,
     * gives false.
     */
    protected boolean sendToSlaveBus(String message) {
        if (masterBus != null && masterBus.getBusImpl() != null) {
            try {
                masterBus.getBusImpl().queryEnablerState(message);
                return true;
            } catch (InvalidStateException e) {
                // ignore
            } catch (IoFailureException e) {
                // ignore
            }
        }

        return false;
    }

    /**
     * True while a type 1 task is scheduled; pushRestartTask then keeps the push reason.
     */
    protected synchronized boolean isRestartPending() {
        return recoveryTask != null && 1 == recoveryTaskType;
    }

    protected void onPushDone() {
        // no implementation
    }

    /**
     * Probes the named slave and removes it only when the probe fails with an I/O error; an
     * invalid-state error leaves it registered.
     */
    protected void removeSlaveBus(String name) {
        if (masterBus != null && masterBus.getBusImpl() != null) {
            try {
                masterBus.getBusImpl().queryEnablerState(name);
            } catch (InvalidStateException e) {
                // ignore
            } catch (IoFailureException e) {
                Logger.debug("ImsService", "checkAndRemoveDeadBusConnection removeSlaveBus");

                masterBus.removeSlave(name);
            }
        }
    }

    protected boolean isPushRestarting() {
        return pushRestarting;
    }

    /**
     * From API 34 the three-argument startForeground with the resolver's type is used, and only
     * when the permission check passes; older levels use the two-argument form.
     */
    protected void startForegroundCompat(int id, @NonNull Notification notification) {
        boolean isForegroundPermissionGranted =
                getServiceResolver().isForegroundPermissionGranted(this);
        int apiLevel = Build.VERSION.SDK_INT;

        Logger.debug("ImsService", "startForegroundWithType id: " + id
                + " isForegroundPermissionGranted " + isForegroundPermissionGranted
                + " APILevel=[" + apiLevel + "]");

        // UPSIDE_DOWN_CAKE is API 34.
        if (apiLevel >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (isForegroundPermissionGranted) {
                startForeground(id, notification, getServiceResolver().getForegroundType());
            } else {
                // without the permission only the notification is posted
                if (notificationManager != null) {
                    notificationManager.notify(id, notification);
                }
            }
        } else {
            startForeground(id, notification);
        }
    }

    /**
     * After the first boot it waits for network info by re-posting START_FRAMEWORK to itself until
     * networkStatus is set. Exceptions from the start are logged, not rethrown.
     */
    protected void startFramework() {
        // This check ends only when a NET_CONNECTED or NET_RECONNECTED message sets networkStatus.
        if (!firstStart && networkStatus == null) {
            sendMessage(ImsEvent.START_FRAMEWORK, 0, 0, null);
            Logger.warn("ImsService", "no network info. Re-SendMessage START_FRAMEWORK");
            return;
        }

        // onBind queues this message when the master bus binds, so the framework may still be
        // absent here.
        if (framework == null) {
            Logger.info("ImsService", "no framework instance, using temporary master bus");
            return;
        }

        try {
            Logger.verbose("ImsService", "start framework");

            resetCrypto();

            framework.start();

        } catch (Exception e) {
            Logger.error("ImsService", "failed to start framework", e);
        }
    }

    /**
     * Works only with push enabled. The delay is in seconds from computeRecoveryDelay, and the
     * request is ignored while another task is pending.
     */
    public void scheduleStart(int type) {
        if (!isPushRecoveryEnabled()) {
            return;
        }

        int timeout = computeRecoveryDelay(type);

        scheduleRecoveryTask(timeout, type);
    }

    /**
     * Called on each full start, so dialogs left from an earlier run do not block recovery.
     */
    protected void clearActiveDialogs() {
        Logger.debug("ImsService", "clearActiveDialog");

        synchronized (activeDialogs) {
            activeDialogs.clear();
        }
    }

    public boolean isForegroundEnabled() {
        return foregroundEnabled;
    }

    /**
     * Acts by framework state. From -1, 0 or 6 it runs the full start. States 1 to 3 only restart
     * the idle timer for a user push start. States 4 and 5 defer the start until the stop notice
     * arrives in onFailure. Other states are ignored.
     */
    protected void startImsNow() {
        int fState = framework.getFrameworkState();

        Logger.debug("ImsService", "startIms: state=[" + ServiceStates.describeService(fState) + "]");

        switch (fState) {
            case -1:
            case 0:
            case 6:
                try {
                    // After a fatal error the user gate is skipped, so the start reaches the
                    // fatalError check below.
                    if (!fatalError) {
                        if (!isUserActionStartAllowed()) {
                            return;
                        }
                    }

                    // A full start replaces any restart blocked earlier.
                    pendingRestart = false;
                    clearActiveDialogs();
                    acquireWifiLock();
                    loadSettings();

                    // The service-held lock is taken only when the framework does not manage locks
                    // itself; every stop path releases it under the same tag.
                    if (!isFrameworkFlagSet()) {
                        imsTransactionMgr.acquire("ImsService", 0);
                    }

                    updateFrameworkConfig();

                    // A fatal error still stops the start here, after settings and locks were
                    // refreshed, and haltIms releases them again.
                    if (fatalError) {
                        Logger.debug("ImsService", "stop restarting IMS service due to fatal error");

                        haltIms();
                        return;
                    }

                    Notice request = null;
                    // A non-null request from the resolver is a notice about invalid settings;
                    // null means the settings passed.
                    if ((request = imsDelegate.createRequest()) == null) {
                        Logger.debug("ImsService", "validate settings done. start service.");

                        cancelRecoveryAlarm();

                        setIdleState(false);

                        // The framework is always halted, then AKA is reset, then it is started,
                        // so a framework left running is restarted rather than started twice.
                        framework.halt();

                        resetCrypto();

                        framework.start();
                    } else {
                        Logger.warn("ImsService", "validate settings failed.");

                        haltIms();
                        notifyBeagle(request);
                    }
                } catch (KeyedException e) {
                    Logger.error("ImsService", "failed to load setting items. No auto recovery", e);

                    notifyBeagle(new Notice(getNotificationChannel(1),
                            getText(ResourceIds.Strings.loadFailedTitle()), getText(ResourceIds.Strings.loadFailedText()),
                            imsDelegate.getDefaultIntent()));
                    haltIms();
                } catch (Exception e) {
                    Logger.error("ImsService", "failed to start ImsService. No auto recovery", e);

                    haltIms();
                }
                break;
            case 1:
            case 2:
            case 3:
                Logger.debug("ImsService", "framework is already active. skip startIms");

                if (updateIdleRecoverable()) {
                    // Calling false then true cancels the task and schedules it again;
                    // updateIdleRecoverable has just set the pending flag, so the new timer is
                    // type 2.
                    if (getRecoveryTaskType() == 3) {
                        // restart the idle timer
                        setIdleState(false);
                        setIdleState(true);
                    }
                }
                break;
            case 4:
            case 5:
                // A planned shutdown is dropped in favour of the deferred restart.
                if (shutdownOnStop) {
                    shutdownOnStop = false;
                }

                Logger.debug("ImsService", "framework is stopping. restart service on stopped/aborted");

                // onFailure waits for notice type 1 or 2, then posts IMS_START after three
                // seconds.
                lazyRestartPending = true;
                break;
            default:
                Logger.warn("ImsService", "unexpected state. ignore request");
                break;
        }
    }

    /**
     * Builds the ongoing status notification, with a PendingIntent that opens the notice's intent.
     */
    protected Notification createNotification(Notice notice) {
        Intent sender = notice.getIntent();

        if (sender == null) {
            sender = new Intent(Intent.ACTION_VIEW);
            sender.setData(Uri.parse("ims:///beagle"));
        }

        PendingIntent intent = PendingIntent.getActivity(this, 0, sender,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notify =
                NotificationFactory.createForegroundNotification(this, notice.getChannelId(),
                        notice.getTitle(), getText(ResourceIds.Strings.appName()), notice.getText(), intent);

        // Marked ongoing so the user cannot swipe it away.
        notify.flags |= Notification.FLAG_ONGOING_EVENT;

        return notify;
    }

    /**
     * Hook for onNetConnected: when it returns true, shouldContinueStart decides whether
     * startImsNow runs.
     */
    protected boolean shouldHookStart(RecoveryFramework framework) {
        return false;
    }

    /**
     * When the framework manages wake locks, each sender takes its own lock here, and isReachable
     * and hasFlag release it or take a limited one. Otherwise every call returns true.
     */
    @Override
    public boolean isEnabled(String sender) {
        if (isFrameworkFlagSet()) {
            return imsTransactionMgr.acquire(sender, 0);
        }

        return true;
    }

    /**
     * Releases the locks and timers, then acts by state. States -1 and 0, and any state not
     * listed, halt the framework and finish the service at once. States 1 to 5 ask the framework
     * to stop and keep the service running for the stop notice.
     */
    protected void stopImsNow() {
        Logger.info("ImsService", "stopIms");
        if (!isFrameworkFlagSet()) {
            imsTransactionMgr.release("ImsService", 0);
        }

        releaseWifiLock();
        cancelRecoveryAlarm();
        setIdleState(false);

        // States 6 and 7 fall to the default branch and finish the service.
        int state = framework.getFrameworkState();

        switch (state) {
            case -1:
            case 0:
                Logger.info("ImsService", "halt IMS framework");
                framework.halt();

                finishService();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                Logger.info("ImsService", "stop IMS framework");

                framework.stop();
                break;
            default:
                framework.halt();

                finishService();
                break;
        }
    }

    /**
     * Returns the identity unchanged as its home domain.
     */
    @Override
    public String getHomeDomain(String identity) {
        return identity;
    }

    /**
     * Consulted only when shouldHookStart returns true.
     */
    protected boolean shouldContinueStart(RecoveryFramework framework) {
        return true;
    }

    /**
     * True while the enabler named by getVoipEnablerName is active in the framework.
     */
    protected boolean isVoipConnected() {
        return framework.isEnablerActive(getVoipEnablerName());
    }

    /**
     * Clears the flag that onCancel sets and passes code 200 to the bus.
     */
    @Override
    public void onRequest(SipRequest request) {
        cancelled = false;

        if (masterBus != null) {
            masterBus.getBusImpl().isInfoEnabled(200);
        }
    }

    /**
     * Reads under the activeDialogs lock, like every other access to the set.
     */
    protected boolean hasActiveDialogs() {
        synchronized (activeDialogs) {
            return !activeDialogs.isEmpty();
        }
    }

    /**
     * Records the notice as lastNotice and posts it, unless a supported call-state notice is
     * active, in which case that notice is shown instead. Under a push spec, a connecting notice
     * is dropped entirely while the network state is 2 and the offline notice is showing, so that
     * offline stays visible.
     */
    public synchronized void notifyBeagle(Notice notice) {
        if (framework != null
                && SpecTable.isPushSpec(framework.getLocalInt(65537))
                && getNotificationChannel(1) == notice.getChannelId()) {
            // Network state 2 is what onNetDisconnected stores.
            if (2 == framework.getLocalInt(65540) && lastNotice != null &&
                    getNotificationChannel(3) == lastNotice.getChannelId()) {
                Logger.debug("ImsService", "notifyBeagle: network has been disconnected, ignore offline notification");
                return;
            }
        }

        Logger.debug("ImsService", "notifyBeagle: ticker=[" + notice.getTitle() + "]");

        // lastNotice records the given notice even when the dialog notice is shown, so clearing
        // the dialog in onEvent can restore it.
        lastNotice = notice;

        if (imsDelegate.isSupported() && lastDialogNotice != null) {
            Logger.debug("ImsService", "notifyBeagle: Change the dialg notify. ticker=["
                            + lastDialogNotice.getTitle() + "]");
            notice = lastDialogNotice;
        }

        notifyNotice(getNotificationId(), createNotification(notice));
    }

    /**
     * Reads a debug value for the enabler and key, then parses known keys into typed values.
     * Unmatched keys return the raw value, and a missing value returns null.
     */
    @Override
    public Object getValue(String enabler, int key) {
        int dbKey = key;
        // Framework key 196616 is read from db key 327681 and returned as a string.
        if ("framework".equals(enabler) && 196616 == key) {
            dbKey = 327681;
        }

        Object val = DebugFlags.getDebugValue(this, enabler, dbKey);

        if (val == null) {
            Logger.warn("ImsService", "No value found in db,enablerId=["
                    + enabler + "],key=[" + dbKey + "]");
            return null;
        }

        // Parsing matches on the requested key, not on the remapped db key.
        if ("framework".equals(enabler)) {
            if (key == 65537) {
                return SpecTable.parseSpec((String) val);
            } else if (key == 196612) {
                return ImsSettingsAdapter.replaceVersionName(this, (String) val);
            } else if (key == 196616) {
                return val.toString();
            }
        } else if ("framework.core".equals(enabler)) {
            switch (key) {
                case 65538:
                    return FeatureMode.parseMode((String) val);
                case 65541:
                case 65542:
                    return HeaderRequirement.parse((String) val);
                default:
                    break;
            }
        }

        return val;
    }

    /**
     * Sets finishing first so handleMessage drops later messages, clears all notifications, then
     * calls stopSelf; onDestroy follows.
     */
    protected void finishService() {
        Logger.info("ImsService", "finish");

        // onDestroy checks this flag to choose whether to show the setup-failure toast.
        finishing = true;

        cancelNotifications();

        stopSelf();
    }

    /**
     * Writes the address to the framework, marks the network as connected (1) and saves it to
     * setting 1245193. If that save throws, the setting item is created and the save is tried once
     * more.
     */
    protected void updateLocalAddress(InetAddress address) {
        framework.setAddressFor("framework", 262145, address);
        notifyNetworkConnected(1);

        try {
            // A missing setting row is the case the rescue route below covers by saving the item
            // first.
            settingsDb.setStringSetting("beagle", 1245193, address.getHostAddress());
        } catch (Exception e) {
            Logger.debug("ImsService", "updateLocalAddress. rescue route");
            try {
                // A new SettingsHandler saves the item definition before the second save.
                SettingsHandler helper = new SettingsHandler(this);
                ImsSettingsItem item =
                        new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 1245193, "S_LOCAL_IPV4_ADDR", 11)
                                .setRestart(false).setDefaultString(null).build();

                helper.saveSetting(item);

                settingsDb.setStringSetting("beagle", 1245193, address.getHostAddress());
            } catch (Exception ex) {
                Logger.error("ImsService", "updateLocalAddress. rescue route failed", ex);
            }
        }
    }

    /**
     * Handles framework notices in three steps. First it posts a notice and computes the new
     * registering value by type. Next it broadcasts STATE_UPDATED (except for types 14 and 15) and
     * any change in registering. Last it acts: types 1 and 2 complete a pending shutdown or lazy
     * restart, types 3 and 2 schedule a recovery alarm, 14 and 15 pause quick recovery for push or
     * VoIP specs, 11 records idle recoverability and 0 enters idle.
     */
    @Override
    public void onFailure(FailureNotice notice) {
        Logger.info("ImsService", "onFrameworkNotice: " + notice);

        boolean registered_0;
        // Types not listed keep the current registering value and post no notice.
        int type = notice.getType2();
        int mask = framework.getLocalInt(65537);

        switch (type) {
            case 0:
                notifyBeagle(new Notice(this.getNotificationChannel(0),
                        getText(ResourceIds.Strings.connectedTitle()), getText(ResourceIds.Strings.connectedText()),
                        imsDelegate.getDefaultIntent()));
                registered_0 = true;
                break;
            case 1:
                notifyBeagle(new Notice(this.getNotificationChannel(1),
                        getText(ResourceIds.Strings.connectingTitle()), getText(ResourceIds.Strings.connectingText()),
                        imsDelegate.getDefaultIntent()));
                registered_0 = false;
                break;
            case 2:
            case 3: {
                    Notice errorNotice = imsDelegate.getServiceHandler(notice.getCause());
                    if (errorNotice != null) {
                        notifyBeagle(errorNotice);
                    } else {
                        notifyBeagle(new Notice(getNotificationChannel(1), getText(ResourceIds.Strings.setupFailedTitle()),
                            getText(ResourceIds.Strings.setupFailedText()), imsDelegate.getDefaultIntent()));
                    }
                    registered_0 = false;
                }
                break;
            case 11:
                notifyBeagle(new Notice(getNotificationChannel(2), getText(ResourceIds.Strings.disconnectedTitle()),
                        getText(ResourceIds.Strings.disconnectedText()), imsDelegate.getDefaultIntent()));
                registered_0 = false;
                break;
            case 12:
                notifyBeagle(new Notice(getNotificationChannel(2), getText(ResourceIds.Strings.closedTitle()),
                            getText(ResourceIds.Strings.closedText()), imsDelegate.getDefaultIntent()));
                registered_0 = false;
                break;
            case 13:
                if (SpecTable.isPushSpec(mask) && SpecTable.getSpecIndex(mask) > 2) {
                    // Keeps the current value, so this notice does not change registering.
                    registered_0 = registering;
                    notifyBeagle(new Notice(getNotificationChannel(0),
                            getText(ResourceIds.Strings.connectedTitle()), getText(ResourceIds.Strings.connectedText()),
                            imsDelegate.getDefaultIntent()));
                } else {
                    notifyBeagle(new Notice(getNotificationChannel(2), getText(ResourceIds.Strings.errorTitle()),
                        getText(ResourceIds.Strings.errorText()), imsDelegate.getDefaultIntent()));
                    registered_0 = false;
                }
                break;
            case 15:
                if (SpecTable.isPushSpec(mask) && SpecTable.getSpecIndex(mask) > 2) {
                    // Under push specs above index 2, registering survives only while the VoIP
                    // enabler is connected.
                    registered_0 = isVoipConnected() ? registering : false;

                    Notice errorNotice = imsDelegate.getServiceHandler(notice.getCause());
                    if (errorNotice != null) {
                        notifyBeagle(errorNotice);
                    } else {
                        notifyBeagle(new Notice(getNotificationChannel(1), getText(ResourceIds.Strings.setupFailedTitle()),
                            getText(ResourceIds.Strings.setupFailedText()), imsDelegate.getDefaultIntent()));
                    }
                } else {
                    registered_0 = registering;
                }
                break;
            default:
                registered_0 = registering;
                break;
        }

        // STATE_UPDATED goes through plain sendBroadcast, while the registering update below uses
        // the resolver's compat broadcast.
        if (type != 14 && type != 15) {
            Intent intent = new Intent(ServiceActions.STATE_UPDATED_ACTION);

            intent.putExtra("enabler", "framework");
            intent.putExtra("type", type);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }

        // The broadcast goes out only when the value changes.
        if (registered_0 != registering) {
            registering = registered_0;

            Logger.info("ImsService", "sending broadcast. registering=[" + registering + "]");

            Intent intent = new Intent(ServiceActions.UPDATE_REGISTERING_ACTION);

            intent.putExtra("registering", registering);
            intent.setPackage(getPackageName());
            getServiceResolver().sendBroadcastCompat(this, intent);
        }

        // A shutdown or lazy restart ends handling here, so no recovery is scheduled for this
        // notice.
        if (type == 1 || type == 2) {
            if (shutdownOnStop) {
                Logger.info("ImsService", "shutdown on stopped");

                shutdownOnStop = false;

                haltIms();

                Logger.info("ImsService", "calling stopSelf");

                finishService();
                return;
            } else if (lazyRestartPending) {
                Logger.info("ImsService", "wait lazy restart for stop complete");

                lazyRestartPending = false;

                // wait for service stop fully completed
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The wait runs on a new thread so handling is not blocked for the
                            // three seconds; IMS_START then goes through startIms.
                            Thread.sleep(3000L);

                            Logger.info("ImsService", "start lazy restart");

                            sendMessage(ImsEvent.IMS_START, 0, 0, null);
                        } catch (Exception e) {
                            Logger.error("ImsService", "lazy restart failed", e);
                        }
                    }
                }).start();
                return;
            }
        }

        // May be null; createRecoveryPlan treats null as code -99.
        ErrorInfo errorInfo = notice.getCause();

        if (type == 3) {
            // A non-positive delay means no recovery, and for a startup failure it also sets
            // fatalError, which blocks later recovery until a restart-requiring settings change.
            RecoveryPlan recoveryPlan = createRecoveryPlan(errorInfo, true);
            long scheduleTime = recoveryPlan.delayMillis;

            if (scheduleTime > 0) {
                Logger.warn("ImsService", "IMS fails to startup. starts recovery timer. " + notice);

                scheduleRecoveryAlarm(recoveryPlan.recoveryType, scheduleTime);
            } else {
                Logger.fatal("ImsService", "IMS fails to startup. No recovery. " + notice);

                // startImsNow and the recovery checks refuse while this is set.
                fatalError = true;
            }
        } else if (type == 2) {
            // Unlike a startup failure, a failure here without recovery leaves fatalError
            // unchanged.
            RecoveryPlan recoveryPlan = createRecoveryPlan(errorInfo, true);
            long scheduleTime = recoveryPlan.delayMillis;

            if (scheduleTime > 0) {
                Logger.warn("ImsService", "IMS downs by an accident. starts recovery timer");

                scheduleRecoveryAlarm(recoveryPlan.recoveryType, scheduleTime);
            } else {
                Logger.fatal("ImsService", "IMS downs by an accident. No Recovery. notice=["
                                + notice + "]");
            }

        } else if (type == 14 || type == 15) {
            // Only push specs above index 2 check isRecoveryEnabled; VoIP specs below always pause
            // when a plan exists.
            if (SpecTable.isPushSpec(mask) && SpecTable.getSpecIndex(mask) > 2) {
                if (isRecoveryEnabled()) {
                    if (errorInfo != null) {
                        RecoveryPlan rPlan = createRecoveryPlan(errorInfo, true);

                        long scheduleTime = rPlan.delayMillis;
                        if (scheduleTime > 0) {
                            // The plan holds an absolute time, so subtracting now gives the pause
                            // in ms. Example: a plan at now + 20000 pauses quick recovery for
                            // 20000 ms.
                            scheduleTime -= System.currentTimeMillis();

                            Logger.warn("ImsService", "IMS downs. starts recovery timerx ["
                                            + scheduleTime + "].");

                            // The alarm is cancelled so that the paused quick recovery is the only
                            // one pending.
                            cancelRecoveryAlarm();

                            framework.pauseQuickRecovery(scheduleTime);
                        }
                    }
                } else {
                    if (Logger.isLoggable()) {
                        Logger.debug("ImsService", "skip recovery,recovery disabled");
                    }

                    // With recovery disabled both the alarm and the framework's own recovery are
                    // stopped.
                    cancelRecoveryAlarm();
                    framework.stopRecovery();
                }
            } else if (SpecTable.isVoipSpec(mask)) {
                // Without a cause there is no plan to compute, so nothing is paused.
                if (errorInfo != null) {
                    RecoveryPlan rPlan = createRecoveryPlan(errorInfo, true);

                    long scheduleTime = rPlan.delayMillis;
                    if (scheduleTime > 0) {
                        scheduleTime -= System.currentTimeMillis();

                        Logger.warn("ImsService", "IMS downs. starts recovery timer ["
                                        + scheduleTime + "].");

                        cancelRecoveryAlarm();

                        framework.pauseQuickRecovery(scheduleTime);
                    }
                }
            }
        } else if (type == 11) {
            // Notice type 11 records whether the next idle entry should use timer type 2.
            updateIdleRecoverable();
        } else if (type == 0) {
            // Notice type 0 enters idle, which starts the idle timer if idle was false.
            setIdleState(true);
        }
    }

    /**
     * -1 while the framework is absent; otherwise the value stored by notifyNetworkConnected.
     */
    protected int getNetworkState() {
        if (framework == null) {
            return -1;
        } else {
            return framework.getLocalInt(65540);
        }
    }

    /**
     * Push specs only; other specs show no offline notice.
     */
    protected void notifyNetworkLost() {
        int mask = framework.getLocalInt(65537);
        if (SpecTable.isPushSpec(mask)) {
            notifyBeagle(new Notice(this.getNotificationChannel(3), getText(ResourceIds.Strings.offlineTitle()),
                    getText(ResourceIds.Strings.offlineText()), imsDelegate.getDefaultIntent()));
        }
    }

    /**
     * Entry point for every queued event. Once the service is finishing, each message only
     * triggers stopSelf. Exceptions are rethrown unless the service is finishing, in which case
     * they are logged.
     */
    @Override
    public void handleMessage(Message message) {
        // This also covers the window between finishService and onDestroy.
        if (isFinishing()) {
            Logger.info("ImsService", "handleMessage: IMS service is finishing. Call stopSelf");
            stopSelf();
            return;
        }

        // what is used as an ImsEvent ordinal; an out-of-range value throws inside the try and is
        // rethrown unless finishing.
        ImsEvent event = ImsEvent.values()[message.what];
        int arg1 = message.arg1;

        try {
            switch (event) {
                case ON_CREATE:
                    onCreateProcess();
                    break;
                case ON_START_COMMAND:
                    onStartProcess((Intent) message.obj, message.arg1, message.arg2);
                    break;
                case START_FRAMEWORK:
                    startFramework();
                    break;
                case PENDING_REQUEST:
                    handlePendingRequest((Intent) message.obj);
                    break;
                case TRY_REGISTERING:
                    tryRegister();
                    break;
                case ALARM:
                    scheduler.onIntentReceived((Intent) message.obj);
                    break;
                case SETTINGS_CHANGED:
                    onSettingsChanged((Boolean) message.obj);
                    break;
                case NET_CONNECTED:
                    onNetConnected((NetworkInfoBase) message.obj);
                    break;
                case NET_DISCONNECTED:
                    onNetDisconnected((NetworkInfoBase) message.obj);
                    break;
                case NET_RECONNECTED: {
                    NetworkChange change = (NetworkChange) message.obj;
                    onReconnected(change.previousStatus, change.currentStatus);
                    break;
                }
                case IMS_START:
                    startIms();
                    break;
                case IMS_STOP:
                    stopIms();
                    break;
                case IMS_QUICK_STOP:
                    stopImsQuickly();
                    break;
                case IMS_HALT:
                    haltImsWithReason(arg1);
                    break;
                case IMS_RESTART:
                    restartIms();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // While the service is running, exceptions are not swallowed.
            if (!isFinishing()) {
                throw e;
            }
            Logger.error("ImsService", "Failed to handleMessage on finish.", e);
        }
    }

    /**
     * Passes the code to the bus; false once the bus is gone.
     */
    @Override
    public boolean notifyStatus(int code) {
        if (masterBus != null) {
            return masterBus.getBusImpl().isInfoEnabled(code);
        }

        return false;
    }

    /**
     * Push specs only: shows the connected notice. It is called when recovery is disabled on a
     * network change, just before haltIms.
     */
    protected void notifyNetworkUnknownFor() {
        int mask = framework.getLocalInt(65537);
        if (SpecTable.isPushSpec(mask)) {
            Notice ticker = new Notice(this.getNotificationChannel(0),
                    getText(ResourceIds.Strings.connectedTitle()), getText(ResourceIds.Strings.connectedText()),
                    imsDelegate.getDefaultIntent());

            notifyBeagle(ticker);
        }
    }

    /**
     * Reports every api as blocked.
     */
    @Override
    public boolean isBlocked(String api) {
        return true;
    }

    /**
     * Returns -100 when the framework is missing or the enabler id is unknown; the id "framework"
     * returns the framework state.
     */
    public int getEnablerState(String enablerId) {
        if (framework == null) {
            Logger.info("ImsService", "getEnablerState: framework is not initialized yet.");
            return -100;
        }

        if ("framework".equals(enablerId)) {
            return framework.getFrameworkState();
        }

        Enabler enabler = framework.getEnabler(enablerId);

        if (enabler != null) {
            return enabler.getState();
        }

        Logger.info("ImsService", "getEnablerState: enabler doesn't exist.");
        return -100;
    }

    /**
     * Delegates the AKA challenge to the authenticator that resetCrypto and onMessage configure.
     */
    @Override
    public AkaCredentials computeKey(byte[] rand, byte[] token) {
        return cryptoProvider.authenticate(rand, token);
    }

    /**
     * Delegates the password challenge to the same authenticator.
     */
    @Override
    public PasswordCredentials register(String enablerId, String name, String realm, boolean preAuth) {
        return cryptoProvider.computeResponse(enablerId, name, realm, preAuth);
    }

    /**
     * May return null before creation or after onDestroy.
     */
    public FrameworkCore getFrameworkInstance() {
        return framework;
    }

    protected void onStateReceived(Context context, Intent intent) {
        // no implementation
    }

    /**
     * Counterpart of isEnabled: releases the sender's lock when the framework manages locks.
     */
    @Override
    public boolean isReachable(String identity) {
        if (isFrameworkFlagSet()) {
            return imsTransactionMgr.release(identity, 0);
        }

        return true;
    }

    /**
     * Stores the info, pushes the IPv4 address to the framework and stops framework recovery, then
     * decides. With recovery enabled or a push start pending, and startRequested set, states 1, 2,
     * 3, 6 and 7 refresh and other states start, through the hook pair when shouldHookStart is
     * true. With recovery disabled it shows the connected notice and halts.
     */
    protected void onNetConnected(NetworkInfoBase networkInfo) {
        Logger.debug("ImsService", "onConnected; nstat=[" + networkInfo + "]");

        networkStatus = networkInfo;

        try {
            // A lookup failure jumps to the catch below and skips every start decision.
            InetAddress addr = NetworkUtils.resolveIpv4Address(networkInfo.getLocalAddress());
            Logger.info("ImsService", "local addr=[" + addr + "]");

            if (framework == null) {
                Logger.warn("ImsService",
                        "ignore onConnected event because of the unexpected internal state. framework=[null]");
                return;
            }

            updateLocalAddress(addr);

            // Stops framework recovery, since the service decides below whether to refresh, start
            // or halt.
            framework.stopRecovery();

            // pendingConnectStart lets the first connect after a push wakeup start IMS even when
            // recovery is disabled, and it is cleared so that this happens only once.
            if (isRecoveryEnabled() || pendingConnectStart) {
                pendingConnectStart = false;

                if (startRequested) {
                    int state = getFrameworkState();

                    switch (state) {
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                            refreshIms();
                            break;
                        default:
                            // The hook pair lets a subclass hold back the start for states outside
                            // the refresh list.
                            if (shouldHookStart(framework)) {
                                Logger.info("ImsService", "onConnected; startIms hook is required");

                                if (shouldContinueStart(framework)) {
                                    Logger.verbose("ImsService", "onConnected; startIms cont.");
                                    startImsNow();
                                } else {
                                    Logger.info("ImsService", "onConnected; skip startIms");
                                }
                            } else {
                                startImsNow();
                            }
                            break;
                    }
                } else {
                    Logger.info("ImsService", "onConnected; skip to start IMS");
                }
            } else {
                if (Logger.isLoggable()) {
                    Logger.debug("ImsService", "onConnected; skip recovery,recovery disabled");
                }

                // Shows the connected notice before halting, under push specs only.
                notifyNetworkUnknownFor();
                haltIms();
            }
        } catch (UnknownHostException e) {
            Logger.error("ImsService", "onConnected; failed to update local address", e);
        } catch (KeyedException e) {
            Logger.error("ImsService", "onConnected; failed to update local address", e);
        }
    }

    /**
     * Returns a delay in seconds for scheduleStart. Non-push specs always use setting 65554 of
     * framework.core. Under push specs, types 1 and 2 return -1 (no timer) during a VoIP call with
     * dialogs and the default otherwise; type 3 returns 0; type 4 returns 8.
     */
    protected int computeRecoveryDelay(int type) {
        if (SpecTable.isPushSpec(framework.getLocalInt(65537))) {
            switch (type) {
                case 1:
                case 2:
                    if (isVoipConnected() && hasActiveDialogs()) {
                        return -1;
                    }

                    return getDefaultRecoveryInterval();
                case 3:
                    return 0;
                case 4:
                    return 8;
                default:
                    return getDefaultRecoveryInterval();
            }
        }

        return getDefaultRecoveryInterval();
    }

    /**
     * Second half of creation, run through the handler. It builds the core enabler, the optional
     * bridge, the authenticator and the settings adapter, loads settings, registers the observer
     * and core listener, posts the initial notice, stores the resolver's features, creates the
     * scheduler, wake lock manager and Wi-Fi lock, registers the receivers and broadcasts
     * registering=false. Alarms, wake locks and the Wi-Fi lock depend on objects created here.
     */
    public void onCreateProcess() {
        Logger.debug("ImsService", "onCreateProcess: start");

        firstStart = true;

        // Created before onPrepareFramework so a subclass sees the core enabler.
        FrameworkEnabler enabler = FrameworkEnabler.create(framework);

        onPrepareFramework(framework);

        if (shouldEnableBridge()) {
            BridgeEnabler.attachFramework(framework);
        }

        masterBus.setEnablerCore(framework.getListener());

        cryptoProvider = new AkaAuthenticator();
        imsLoader = new ImsSettingsAdapter(framework, cryptoProvider, this);
        imsLoader.initSettings();

        // Tells the hook whether this instance came from a push on/off restart; the static intent
        // is cleared at the end of this method.
        onImsSettingsInitialized(pushOnOffRestartIntent != null);

        try {
            loadSettings();
        } catch (KeyedException e) {
            Logger.error("ImsService", "illegal config", e);
        }

        // register observers
        settingsObserver = new SettingsObserver(new Handler(Looper.myLooper()));
        // The observer's handler uses the looper of the thread running this method.
        settingsDb.registerObserver(settingsObserver);

        // setup listeners
        enabler.setEventListener(new CoreEnablerListener());

        // Without address 262147 and with a non-IMS spec, the resolver's notice for error -7
        // replaces the pending notice when it has one.
        if ((framework.getAddress("framework", 262147) == null)
                && !SpecTable.isIms(framework.getLocalInt(65537))) {
            Notice errorNotice = imsDelegate.getServiceHandler(
                        new ErrorInfo("framework.core", -7));
            if (errorNotice != null) {
                pendingNotice = errorNotice;
            }
        }

        // Replaces the notice posted by startForegroundOnCreate through notifyBeagle, which also
        // records lastNotice.
        notifyBeagle(pendingNotice);

        // store the settings provided by the enablers
        Setting[] settings = imsDelegate.getServiceFeatures();
        // Each setting is stored in order; a RuntimeException stops the rest and is logged.
        if (settings != null && settings.length > 0) {
            ConfigManager enablerConfig = framework.getConfig();

            try {
                for (int i = 0; i < settings.length; i++) {
                    enablerConfig.store(settings[i]);
                }
            } catch (RuntimeException e) {
                Logger.warnWithException("ImsService", "Failed to store enabler info", e);
            }
        }

        // Created here, so schedule() and ALARM handling need onCreateProcess to have run.
        scheduler = AlarmScheduler.getInstance(AlarmManager.RTC, ServiceActions.ALARM_ACTION, this);
        alarmScheduler = AlarmUtils.createAlarmWrapper(alarmManager);
        imsTransactionMgr = WakeLockManager.createInstance(this);

        // May be null; acquireWifiLock and releaseWifiLock check for that.
        wifiLock = AppConfig.createWifiLock(this, "ImsServiceWifiLock");

        IntentFilter filter = new IntentFilter();
        filter.addAction(ServiceActions.ALARM_ACTION);
        // Alarm intents are accepted only from within this app.
        this.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // Use RECEIVER_NOT_EXPORTED
        IntentFilter filter_1 = new IntentFilter();
        filter_1.addAction(ServiceActions.PENDING_REQUEST_ACTION);
        filter_1.addAction(ServiceActions.REQUEST_UPDATE_REGISTERING_ACTION);
        // Subclasses can add actions to this filter; those actions reach onStateReceived.
        registerExtraFilters(filter_1);

        this.registerReceiver(stateReceiver, filter_1, Context.RECEIVER_NOT_EXPORTED);

        // screen on/off and device idle mode
        if (SpecTable.isPushSpec(framework.getLocalInt(65537))) {
            // Screen and idle-mode actions are registered, exported, only for push specs.
            IntentFilter filter_2 = new IntentFilter();
            filter_2.addAction(Intent.ACTION_SCREEN_ON);
            filter_2.addAction(Intent.ACTION_SCREEN_OFF);
            filter_2.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            this.registerReceiver(stateReceiver, filter_2, Context.RECEIVER_EXPORTED);
        }

        // Every new instance starts by reporting that it is not registering.
        Logger.info("ImsService", "sending broadcast. registering=[" + false + "]");

        Intent registeringIntent = new Intent(ServiceActions.UPDATE_REGISTERING_ACTION);
        registeringIntent.putExtra("registering", false);
        registeringIntent.setPackage(getPackageName());
        getServiceResolver().sendBroadcastCompat(this, registeringIntent);

        // Cleared so that a later onDestroy only restarts if a new push on/off restart saves an
        // intent.
        pushOnOffRestartIntent = null;

        Logger.debug("ImsService", "onCreateProcess: end");
    }

    /**
     * Mode 1 is reported as a framework.core error with code -7; other modes are ignored.
     */
    @Override
    public void onModeNotice(ModeNotice event) {
        int status = event.getMode();

        if (status == 1) {
            reportEnablerError(new ErrorInfo("framework.core", -7));
        }
    }

    protected int getRecoveryTaskType() {
        return recoveryTaskType;
    }

    /**
     * Records the info, stores network state 2, shows the offline notice and updates config. Push
     * specs above index 2 and VoIP specs keep IMS running unless airplane mode is on; all other
     * specs halt.
     */
    protected void onNetDisconnected(NetworkInfoBase networkInfo) {
        Logger.info("ImsService", "onDisconnected; nstat=[" + networkInfo + "]");

        // Kept even though disconnected, so startFramework sees a non-null status.
        networkStatus = networkInfo;

        // The framework is read here before the null check below.
        int mask = framework.getLocalInt(65537);
        try {
            if (framework != null) {
                notifyNetworkConnected(2);
                notifyNetworkLost();
                updateFrameworkConfig();
            }
        } catch (KeyedException e) {
            Logger.error("ImsService", "onDisconnected; failed to update info", e);
        }

        // For these specs a disconnect keeps IMS running so the framework can recover by itself,
        // and only airplane mode halts it.
        if ((SpecTable.isPushSpec(mask) && (SpecTable.getSpecIndex(mask) > 2))
                || SpecTable.isVoipSpec(mask)) {
            if (NetworkUtils.isAirplaneModeOff(this)) {
                return;
            }
            Logger.info("ImsService", "onDisconnected; network setting is disabled (airplane mode)");
        }

        haltIms();
    }

    /**
     * When the framework manages locks, takes a limited lock with the caller's cost hint.
     */
    @Override
    public boolean hasFlag(String sender, int costHint) {
        if (isFrameworkFlagSet()) {
            return imsTransactionMgr.acquireLimited(sender, 0, costHint);
        }

        return true;
    }

    /**
     * Every type gets the same name; subclasses can override it.
     */
    protected String getRecoveryTaskName(int type) {
        return "idle timeout timer";
    }

    protected void onInviteStarted() {
        // no implementation
    }

    /**
     * Returns one of three binders by action. Binding the master bus action also queues
     * START_FRAMEWORK. Unknown actions and an already destroyed bus return null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();

        Logger.info("ImsService", "onBind. action=[" + action + "]");

        if (ServiceActions.IBEAGLE_ACTION.equals(action)) {
            return beagleBinder;
        } else if (ServiceActions.IUSER_INTERFACE_ACTION.equals(action)) {
            return quickBinder;
        } else if (EnablerActions.MASTER_BUS_ACTION.equals(action)) {
            Logger.info("ImsService", "onBind. action=[" + action + "], enabler=["
                    + intent.getStringExtra("enablerId") + "]");

            if (masterBus == null) {
                Logger.info("ImsService", "no bus manager, service will be being being destroyed");
                return null;
            }

            // start framework
            sendMessage(ImsEvent.START_FRAMEWORK, 0, 0, null);

            // The bus binder is returned while the framework start is still queued.
            return masterBus.getBinder();
        } else {
            Logger.warn("ImsService", "onBind. unknown action=[" + action + "]");
            return null;
        }
    }

    /**
     * Each call is queued as a message except queryState and isRunning, which read state directly
     * on the binder thread.
     */
    private final IBinder beagleBinder = new IBeagle.Stub() {
        @Override
        public void cancelNotifications() {
            Logger.info("ImsService", "IBeagle.quickStopIms");

            // The notifications call is mapped to a quick stop, which clears startRequested.
            sendMessage(ImsEvent.IMS_QUICK_STOP, 0, 0, null);
        }

        @Override
        public int queryState(String enabler) {
            Logger.info("ImsService", "IBeagle.getEnablerState; enablerId=[" + enabler + "]");

            return getEnablerState(enabler);
        }

        @Override
        public void ensureStarted() {
            Logger.info("ImsService", "IBeagle.haltIms");

            // Reason 0, so haltImsUnlessPush halts even during a push call.
            sendMessage(ImsEvent.IMS_HALT, 0, 0, null);
        }

        @Override
        public void stopService() {
            Logger.info("ImsService", "IBeagle.stopIms");

            sendMessage(ImsEvent.IMS_STOP, 0, 0, null);
        }

        @Override
        public void reload() {
            Logger.info("ImsService", "IBeagle.startIms");

            sendMessage(ImsEvent.IMS_START, 0, 0, null);
        }

        @Override
        public void resetState() {
            Logger.info("ImsService", "IBeagle.restartIms");
            sendMessage(ImsEvent.IMS_RESTART, 0, 0, null);
        }

        @Override
        public boolean isRunning() {
            // Returns the cancelled flag set by onCancel and cleared by onRequest.
            return cancelled;
        }
    };

    /**
     * Each call answers directly from the service's state.
     */
    private final IBinder quickBinder = new IUserInterface.IUserInterfaceStub() {
        @Override
        public boolean isVisible() {
            return isReadyToTryRegister();
        }

        @Override
        public boolean isEnabled() {
            return isNoticesSuppressed();
        }

        @Override
        public boolean isLocked() {
            // Also broadcasts the registering value as a side effect.
            return sendRegisteringBroadcast();
        }
    };

    /**
     * Marks cancelled and, in push mode without a VoIP connection, queues a reason-1000 halt that
     * a push call can still skip.
     */
    @Override
    public void onCancel() {
        cancelled = true;

        Logger.info("ImsService", "isVoipEnablerConnected()=[" + isVoipConnected()
                + "], isPushEnabled()=[" + isPushEnabled() + "]");

        // While the VoIP enabler is connected, nothing is halted.
        if (!isVoipConnected() && isPushEnabled()) {
            sendMessage(ImsEvent.IMS_HALT, 1000, 0, null);
        }
    }

    /**
     * Handles core enabler events: error details are reported through the resolver, then the
     * notice is updated by spec, with dialog handling for push specs above index 2, basic handling
     * for VoIP specs and a generic event notice otherwise.
     */
    private class CoreEnablerListener implements ServiceEventListener {
        /**
         * Only code 1 matters here. TXN_TIMEOUT moves a failed notice back to connecting, OK shows
         * connected, and any other detail shows connecting.
         */
        private void handleBasicEvent(ServiceEvent ev) {
            if (ev.getCode() == 1) {
                if ("TXN_TIMEOUT".equals(ev.getDetail())) {
                    if (lastNotice != null && getNotificationChannel(2)
                                                    == lastNotice.getChannelId()) {
                        notifyBeagle(new Notice(getNotificationChannel(1),
                            getText(ResourceIds.Strings.connectingTitle()), getText(ResourceIds.Strings.connectingText()),
                            imsDelegate.getDefaultIntent()));
                    }
                } else if ("OK".equals(ev.getDetail())) {
                    notifyBeagle(new Notice(getNotificationChannel(0),
                        getText(ResourceIds.Strings.connectedTitle()),
                        getText(ResourceIds.Strings.connectedText()), imsDelegate.getDefaultIntent()));
                } else {
                    notifyBeagle(new Notice(getNotificationChannel(1),
                            getText(ResourceIds.Strings.connectingTitle()), getText(ResourceIds.Strings.connectingText()),
                            imsDelegate.getDefaultIntent()));
                }
            }
        }

        /**
         * Only code 1 matters here. TXN_TIMEOUT is ignored, OK shows connected, and other details
         * show connecting and keep registering only while VoIP is connected, broadcasting the
         * value every time.
         */
        private void handleDialogEvent(ServiceEvent ev) {
            if (ev.getCode() == 1) {
                if ("TXN_TIMEOUT".equals(ev.getDetail())) {
                    return;
                }

                if ("OK".equals(ev.getDetail())) {
                    notifyBeagle(new Notice(getNotificationChannel(0),
                        getText(ResourceIds.Strings.connectedTitle()),
                        getText(ResourceIds.Strings.connectedText()), imsDelegate.getDefaultIntent()));
                } else {
                    notifyBeagle(new Notice(getNotificationChannel(1),
                            getText(ResourceIds.Strings.connectingTitle()), getText(ResourceIds.Strings.connectingText()),
                            imsDelegate.getDefaultIntent()));

                    // Registering survives only while the VoIP enabler is connected; otherwise it
                    // becomes false.
                    boolean newRegistering = false;
                    if (isVoipConnected()) {
                        newRegistering = registering;
                    }
                    registering = newRegistering;

                    Logger.info("ImsService",
                                "sending broadcast. registering=[" + newRegistering + "]");

                    Intent regIntent = new Intent(ServiceActions.UPDATE_REGISTERING_ACTION);
                    regIntent.putExtra("registering", newRegistering);
                    regIntent.setPackage(getPackageName());
                    getServiceResolver().sendBroadcastCompat(ImsService.this, regIntent);
                }
            }
        }

        @Override
        public void onServiceEvent(ServiceEvent ev) {
            Logger.debug("ImsService", "CoreEnablerListener.onReceiveEvent: ev=[" + ev + "]");

            // Maps event details to error codes: TXN_TIMEOUT to -4, NETWORK_IO to -2, GENERIC to
            // -99; other details are not reported.
            if (ev.getCode() == 1) {
                if ("TXN_TIMEOUT".equals(ev.getDetail())) {
                    reportEnablerError(new ErrorInfo("framework.core", -4));
                } else if ("NETWORK_IO".equals(ev.getDetail())) {
                    reportEnablerError(new ErrorInfo("framework.core", -2));
                } else if ("GENERIC".equals(ev.getDetail())) {
                    reportEnablerError(new ErrorInfo("framework.core", -99));
                }
            }

            // The notice update runs for every event code; the handlers themselves filter on code
            // 1.
            int mask = framework.getLocalInt(65537);
            if (SpecTable.isPushSpec(mask) && SpecTable.getSpecIndex(mask) > 2) {
                handleDialogEvent(ev);
            } else if (SpecTable.isVoipSpec(mask)) {
                handleBasicEvent(ev);
            } else if (ev.getCode() == 1) {
                notifyBeagle(new Notice(getNotificationChannel(1),
                    getText(ResourceIds.Strings.eventTitle()), getText(ResourceIds.Strings.eventText()),
                    imsDelegate.getDefaultIntent()));
            }
        }

        @Override
        public void onChange2(ErrorInfo error) {
            Logger.debug("ImsService", "CoreEnablerListener.onReceiveError: err=[" + error + "]");

            reportEnablerError(error);
            onReceiveErrorHook(error);
        }

        /**
         * Only type-2 transition events from framework.core are handled. A stop with a cause is
         * logged. Reaching state 206 with flag 131077 set copies the username into settings, the
         * nickname and realm into the authenticator, and turns strict mode off in the state store.
         */
        @Override
        public void onMessage(MessageEvent message) {
            Logger.debug("ImsService", "CoreEnablerListener.onNotice: notice=[" + message + "]");

            // The cast to TransitionEvent relies on type 2.
            switch (message.getType()) {
                case 2:
                    TransitionEvent xmessage = (TransitionEvent) message;

                    if ("framework.core".equals(xmessage.getSource())) {
                        if (xmessage.getCurrent() == 0) {
                            if (xmessage.getCause() != null) {
                                Logger.warn("ImsService", "CoreEnabler has stopped. notice=[" + message + "]");
                            }
                        } else if (xmessage.getCurrent() == 206 && framework != null
                                && framework.isFlagSet("framework.core", 131077)) {
                            // Three framework.core strings are read before any of them is written.
                            String username = framework.getStringValue("framework.core", 196625);
                            String nickname = framework.getStringValue("framework.core", 196619);
                            String realm = framework.getStringValue("framework.core", 196620);

                            settingsDb.setStringSetting("framework.core", 196625, username);

                            cryptoProvider.setUserId(nickname);
                            cryptoProvider.setRealm(realm);

                            // Called after the credentials are copied.
                            framework.getStateStore().setStrict(false);
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds what every later step needs, in a set order: settings and resolver, the master bus
     * with this service as listener, the launcher and the RecoveryFramework on that bus, system
     * services, then the foreground notice and the handler. The rest of setup is queued as
     * ON_CREATE and runs in onCreateProcess.
     */
    @Override
    public void onCreate() {
        // Forces level 10 for each instance, whatever the static block set; updateLogLevel applies
        // the stored level on the next settings change.
        Logger.setLevel(10);

        Logger.info("ImsService", "onCreate");

        super.onCreate();

        // get services
        settingsDb = new SettingsHandler(this);
        // The resolver must be in SessionCache entry 1 before the service is created; later code
        // uses it without a null check.
        imsDelegate = (ServiceResolver) SessionCache.getEntry(1);

        // setup buses
        masterBus = new MasterBusMgr(this);
        masterBus.getBusImpl().removeStateListener(this);
        masterBus.getBusImpl().addEventListener(this);
        masterBus.setConnectionListener(new SlaveBusListener());

        // The launcher must exist before the framework, which takes it as an argument.
        enablerStore = imsDelegate.createLauncher();

        framework = new RecoveryFramework(this, masterBus.getBusImpl(), enablerStore);

        // Registered only after the framework exists.
        enablerStore.register(framework);

        // Removed first thing in onDestroy.
        framework.addObserver(transactionListener);

        // get basic services
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Power and usage-stats managers come from the application context; they are only used for
        // logging.
        powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        usageStats = (UsageStatsManager) getApplicationContext().getSystemService(USAGE_STATS_SERVICE);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // startup service
        startForegroundOnCreate();

        // create handler
        messageHandler = new ImsServiceHandler(this, this, startupMessageTypes);

        // Queued only after the handler exists, so onCreateProcess always sees the foreground
        // notice and the bus already set up.
        sendMessage(ImsEvent.ON_CREATE, 0, 0, null);
    }

    /**
     * Tears down in a set order: stop the handler so no queued work runs, stop the bus, store,
     * monitor and framework, leave the foreground, unregister the receiver, cancel the alarm,
     * release locks, detach listeners and null fields. Notifications are kept only when a push
     * on/off restart follows, and that restart is started last.
     */
    @Override
    public void onDestroy() {
        Logger.info("ImsService", "onDestroy");

        super.onDestroy();

        framework.removeObserver(transactionListener);

        // A finish requested through finishService shows the setup-failure toast unless foreground
        // was dropped for a push restart; any other destroy only sets finishing.
        if (isFinishing()) {
            toastSetupFailure();
        } else {
            finishing = true;
        }

        // Stopped early so that queued messages do not run against the objects torn down below.
        if (messageHandler != null) {
            messageHandler.stop();
            messageHandler = null;
        }

        if (settingsDb != null && settingsObserver != null) {
            settingsDb.unregisterObserver(settingsObserver);
        }

        if (masterBus != null) {
            masterBus.stop();
        }

        if (enablerStore != null) {
            enablerStore.reset();
        }

        if (netMonitor != null) {
            netMonitor.stop();
        }

        // The framework is halted before it is destroyed.
        if (framework != null) {
            framework.halt();
            framework.destroy();
        }

        Logger.verbose("ImsService", "stopForeground(onDestroy)");
        // Leaves the foreground and removes its notification.
        stopForeground(Service.STOP_FOREGROUND_REMOVE);

        // unregister receiver
        if (stateReceiver != null) {
            // One unregister covers all the filters, since a single receiver was registered for
            // each of them.
            unregisterReceiver(stateReceiver);
        }

        if (recoveryAlarmIntent != null) {
            recoveryAlarmIntent.cancel();
        }

        // With a push on/off restart pending, the notifications are left up for the next instance.
        if (pushOnOffRestartIntent == null) {
            cancelNotifications();
        }

        // When the framework manages locks, every lock is released and scheduled tasks are
        // cleared; otherwise only the service's own lock is released.
        if (isFrameworkFlagSet()) {
            if (imsTransactionMgr != null) {
                imsTransactionMgr.releaseAll();
            }

            if (scheduler != null) {
                scheduler.clear();
            }
        } else {
            if (imsTransactionMgr != null) {
                imsTransactionMgr.release("ImsService", 0);
            }
        }

        releaseWifiLock();

        if (imsLoader != null) {
            imsLoader.clearService();
        }

        if (framework != null) {
            // Listeners are detached before the framework field is nulled.
            FrameworkEnabler core = (FrameworkEnabler) framework.getEnabler("framework.core");
            if (core != null) {
                core.setEventListener(null);
            }

            framework.setListener(null);
        }

        // cleanup
        netMonitor = null;
        notificationManager = null;
        masterBus = null;
        enablerStore = null;
        settingsDb = null;
        settingsObserver = null;
        cryptoProvider = null;
        recoveryAlarmIntent = null;
        alarmManager = null;
        wifiLock = null;
        lastNotice = null;
        stateReceiver = null;
        framework = null;
        handler = null;

        Logger.info("ImsService", "onDestroy end");

        // Last step: starts the saved push on/off restart intent, if there is one, after all
        // cleanup has run.
        doPushOnOffRestart();
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.info("ImsService", "onRebind. action=[" + intent.getAction() + "]");
    }

    /**
     * Runs on the main thread before the handler sees the intent. A redelivered intent is accepted
     * only for the start action with cause auto, user, recover or no cause; anything else returns
     * START_NOT_STICKY. A fresh start in push mode with cause push or user records the reason and
     * schedules pushRestartTask. Push mode returns START_NOT_STICKY, otherwise
     * START_REDELIVER_INTENT.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Redelivery happens only for intents returned earlier with START_REDELIVER_INTENT.
        if ((flags & Service.START_FLAG_REDELIVERY) == Service.START_FLAG_REDELIVERY) {
            Logger.warn("ImsService", "Restart service: " + intent);

            String action = intent.getAction();

            if (!ServiceActions.START_SERVICE_ACTION.equals(action)) {
                Logger.warn("ImsService", "Ignore the restart intent. returns: "
                        + Service.START_NOT_STICKY);

                return Service.START_NOT_STICKY;
            }

            // A redelivered start with no cause extra is accepted.
            if (intent.hasExtra("cause")) {
                String cause = intent.getStringExtra("cause");

                Logger.warn("ImsService", "has cause: " + cause);

                if (!"auto".equals(cause) && !"user".equals(cause)
                        && !"recover".equals(cause)) {
                    Logger.warn("ImsService", "Ignore the restart intent. returns: "
                            + Service.START_NOT_STICKY);

                    // The stored alarm intent is dropped without cancelling it.
                    synchronized (ImsService.this) {
                        recoveryAlarmIntent = null;
                    }

                    return Service.START_NOT_STICKY;
                }
            }
        } else {
            // Fresh intents of other actions go straight to the handler.
            if (ServiceActions.START_SERVICE_ACTION.equals(intent.getAction())) {
                String cause = intent.getStringExtra("cause");

                if (isPushEnabled()) {
                    boolean doPushForeground = "push".equals(cause)
                            || "user".equals(cause);

                    Logger.verbose("ImsService", "onStartCommand cause: " + cause + " doPushForeground: "
                                    + doPushForeground);

                    if (doPushForeground) {
                        setPushProcessReason(cause);

                        // The delay string passes through SecureSettingsUtils.encrypt and must
                        // then parse as an int, or Integer.valueOf throws here.
                        String startDelaySecond = getString(ResourceIds.Strings.startDelay());

                        startDelaySecond = SecureSettingsUtils.encrypt(startDelaySecond);

                        // Example: a parsed delay of 5 and a setting of 30 give 35, posted as
                        // 35000 ms.
                        int adjustTime_sencond = Integer.valueOf(startDelaySecond);
                        adjustTime_sencond =
                                settingsDb.getIntSettingValue("framework.core", 65554)
                                        + adjustTime_sencond;
                        // Removing first keeps a single pending task, so each push or user start
                        // restarts the timer.
                        handler.removeCallbacks(pushRestartTask);
                        handler.postDelayed(pushRestartTask, adjustTime_sencond * 1000L);
                    }
                }
            }
        }

        sendMessage(ImsEvent.ON_START_COMMAND, flags, startId, intent);

        // The return value depends on push mode, not on whether this intent was accepted.
        int ret = isPushEnabled() ? Service.START_NOT_STICKY : Service.START_REDELIVER_INTENT;

        Logger.debug("ImsService", "onStartCommand flags: " + flags + " startId: " + startId
                + " returns: " + ret);

        return ret;
    }

    /**
     * Calls the timeout hook, then clears the push reason unless a type 1 timer is pending.
     */
    private Runnable pushRestartTask = new Runnable() {
        @Override
        public void run() {
            onPushProcessTimeout();
            if (!isRestartPending()) {
                setPushProcessReason(null);
            }
        }
    };

    /**
     * Only master bus unbinds remove a slave, using the enablerId extra.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.info("ImsService", "onUnbind. action=[" + intent.getAction() + "]");

        String action = intent.getAction();
        if (EnablerActions.MASTER_BUS_ACTION.equals(action)) {
            String enablerId = intent.getStringExtra("enablerId");

            Logger.info("ImsService", "onUnbind. action=[" + action + "], enabler=[" + enablerId + "]");

            if (masterBus != null) {
                masterBus.removeSlave(enablerId);
            }
        }

        // Returning false means onRebind is not requested for later binds.
        return false;
    }

    protected ServiceResolver getServiceResolver() {
        return imsDelegate;
    }

    /**
     * Hook run once in onCreateProcess; the base version only logs.
     */
    public void onImsSettingsInitialized(boolean pushOnOffRestarting) {
        Logger.debug("ImsService", "onImsSettingsInitialized isPushOnOffRestarting: " + pushOnOffRestarting);
    }

    /**
     * Handles call state changes. It first updates the dialog notice when supported. States 1, 2
     * and 3 then add the dialog and cancel the idle timer, and in push mode 1 and 2 also end the
     * push foreground notice. State 0 removes the dialog, starts the type 3 timer when no dialogs
     * remain and leaves the foreground in push mode. Other non-zero states stop after the notice
     * step.
     */
    @Override
    public void onEvent(CallStateEvent event) {
        Logger.verbose("ImsService", "onDialogState: notice=[" + event + "]");

        if (imsDelegate.isSupported()) {
            // The dialog notice is refreshed for every non-zero state, even those the code below
            // ignores.
            if (event.getState() != 0) {
                Notice dialogNotice = imsDelegate.createRequestHandler(this, event);
                if (dialogNotice != null) {
                    notifyDialogState(dialogNotice);
                }
            } else {
                // Cleared first so that notifyBeagle shows lastNotice instead of the dialog
                // notice.
                lastDialogNotice = null;
                notifyBeagle(lastNotice);
            }
        }

        int state = event.getState();
        // The dialog is added before the timer is cancelled, so a timer that expires in between
        // already sees the dialog.
        if (state != 0) {
            if (state == 1 || state == 2) {
                if (isPushEnabled()) {
                    stopForegroundNotice();
                    setPushProcessReason(null);
                    onPushDone();
                }
            } else if (state != 3) {
                return;
            }

            // Adding the same id twice keeps one entry, because activeDialogs is a set.
            addActiveDialog(event.getId());
            cancelRecoveryLocked();
        } else {
            removeActiveDialog(event.getId());

            // Type 3 returns 0 seconds under push specs, so the idle timer is scheduled with no
            // delay.
            if (!hasActiveDialogs()) {
                scheduleStart(3);
            }

            if (isPushEnabled()) {
                Logger.verbose("ImsService", "stopForeground(onDialogState)");
                stopForegroundNotice();
                setPushProcessReason(null);
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
            }
        }
    }

    protected Notice getLastNotice() {
        return lastNotice;
    }

    protected void onInviteEnded() {
        // no implementation
    }

    protected void registerExtraFilters(IntentFilter filter) {
        // no implementation
    }

    protected int getNotificationId() {
        return 1;
    }

    protected void onPushProcessTimeout() {
        // no implementation
    }

    /**
     * Bus connection callbacks; only a disconnect of the VoIP enabler leads to any action.
     */
    private class SlaveBusListener implements MasterBusMgr.ConnectionListener {
        @Override
        public void onDisconnected(String enablerId) {
            if (Logger.isLoggable()) {
                Logger.debug("ImsService", "onSlaveEnablerDisconnected,enabler=[" + enablerId
                        + "]");
            }

            // The name is compared against getVoipEnablerName, which subclasses can override.
            if (getVoipEnablerName().equals(enablerId)) {
                onVoipEnablerDisconnected();
            }
        }

        @Override
        public void onConnected(String enablerId) {
            if (Logger.isLoggable()) {
                Logger.debug("ImsService", "onSlaveEnablerConnected,enabler=[" + enablerId
                        + "]");
            }
        }
    }

    /**
     * Enabler name used by isVoipConnected and by the bus disconnect check.
     */
    protected String getVoipEnablerName() {
        return "spitz.call";
    }

    protected void onReceiveErrorHook(ErrorInfo error) {
        Logger.debug("ImsService", "onReceiveError");
    }

    protected String getPushProcessReason() {
        return pushProcessReason;
    }

    /**
     * Updates the address when it differs from local string 196612. Then, with recovery enabled
     * and startRequested set, states 1, 2, 6 and 7 refresh, state 3 refreshes and other states
     * start, the last two only when the address changed. With recovery disabled it shows the
     * connected notice and halts.
     */
    protected void onReconnected(NetworkInfoBase previousInfo, NetworkInfoBase currentInfo) {
        Logger.info("ImsService", "onReconnected; pstat=[" + previousInfo
                + "] => nstat=[" + currentInfo + "]");

        networkStatus = currentInfo;

        boolean addressUpdated = false;

        // The string form of the new address is compared with the framework's value.
        if (!currentInfo.getLocalAddress().equals(framework.getLocalString(196612))) {
            Logger.info("ImsService", "onReconnected; IP address has been updated");

            try {
                InetAddress addr = NetworkUtils.resolveIpv4Address(currentInfo.getLocalAddress());

                Logger.info("ImsService", "local addr=[" + addr + "]");

                updateLocalAddress(addr);
            } catch (UnknownHostException e) {
                Logger.error("ImsService", "onReconnected; failed to update local address", e);
            } catch (KeyedException e) {
                Logger.error("ImsService", "onReconnected; failed to update local address", e);
            }

            // Set even when the update failed, so the decisions below still treat the address as
            // changed.
            addressUpdated = true;
        }

        if (isRecoveryEnabled()) {
            if (startRequested) {
                int state = getFrameworkState();

                switch (state) {
                    case 1:
                    case 2:
                    case 6:
                    case 7:
                        refreshIms();
                        break;
                    // A registered-looking state 3 is refreshed only for a new address.
                    case 3:
                        if (addressUpdated) {
                            refreshIms();
                        }
                        break;
                    default:
                        if (addressUpdated) {
                            startImsNow();
                        }
                        break;
                }
            } else {
                Logger.info("ImsService", "onReconnected; skip to start IMS");
            }
        } else {
            if (Logger.isLoggable()) {
                Logger.debug("ImsService", "onReconnected; skip recovery, recovery disabled");
            }

            notifyNetworkUnknownFor();
            haltIms();
        }
    }

    /**
     * Shared by most failure and stop paths. It releases the service wake lock and the Wi-Fi lock,
     * cancels the recovery alarm and the idle timer, then halts the framework. startRequested is
     * not changed here.
     */
    protected void haltIms() {
        Logger.info("ImsService", "haltIms");

        if (!isFrameworkFlagSet()) {
            imsTransactionMgr.release("ImsService", 0);
        }

        releaseWifiLock();
        cancelRecoveryAlarm();
        setIdleState(false);

        // The halt is skipped when the framework is gone, but locks and timers are still released.
        if (framework != null) {
            framework.halt();
        }
    }

    /**
     * Filters start intents, then calls handleStart; intents of other actions always reach
     * handleStart.
     */
    public int onStartProcess(Intent intent, int flags, int startId) {
        try {
            Logger.debug("ImsService", "onStartProcess: start");

            String action = intent.getAction();
            Logger.info("ImsService", "onStartProcess: action=[" + action + "], flags=[" + flags
                    + "], startId=[" + startId + "]");

            if (ServiceActions.START_SERVICE_ACTION.equals(action)) {
                String cause = intent.getStringExtra("cause");
                // Under push, redelivered starts are ignored. After the first boot, redelivered
                // starts are ignored too, and so are starts other than user or push while the last
                // notice uses the connecting icon.
                boolean redeliveryFlag = (flags & Service.START_FLAG_REDELIVERY) == Service.START_FLAG_REDELIVERY;

                if (redeliveryFlag && isPushEnabled()) {
                    if (Logger.isLoggable()) {
                        Logger.debug("ImsService", "ignore redelivered ACTION_IMS_START intent,cause=[" + cause + "]");
                    }

                    return Service.START_REDELIVER_INTENT;
                }

                // All the filters in this block apply only after the first boot.
                if (!firstStart) {
                    if (redeliveryFlag) {
                        Logger.debug("ImsService", "ignore the restart ACTION_IMS_START intent");
                        return Service.START_REDELIVER_INTENT;
                    }

                    if (!"user".equals(cause)
                        && !"push".equals(cause) && lastNotice != null
                        && lastNotice.getChannelId() == getNotificationChannel(1)) {
                        Logger.debug("ImsService", "ignore the ACTION_IMS_START intent on connecting");
                        return Service.START_REDELIVER_INTENT;
                    }
                }
            }

            // The returned value is the same on every path.
            handleStart(intent);
            return Service.START_REDELIVER_INTENT;
        } finally {
            Logger.debug("ImsService", "onStartProcess: end");
        }
    }

    /**
     * Only reason 1000 can be skipped, and only during a push call; every other reason halts.
     */
    protected void haltImsUnlessPush(int reason) {
        if ((1000 == reason) && isOnPushCall()) {
            Logger.info("ImsService", "skip haltIms: isOnPushCall");

            return;
        }

        haltIms();
    }

    /**
     * Under a push spec with dialogs still recorded, it schedules the type 3 timer; errors from
     * that step are logged so that the pending restart check still runs. A restart blocked earlier
     * runs now if no dialogs remain.
     */
    protected void onVoipEnablerDisconnected() {
        Logger.info("ImsService", "onVoipEnablerDisconnected");

        try {
            int mask = framework.getLocalInt(65537);

            // Type 3 is 0 seconds under push specs, so the timer is scheduled with no delay,
            // unless another task is already pending.
            if (SpecTable.isPushSpec(mask) && hasActiveDialogs()) {
                scheduleStart(3);
            }
        } catch (Throwable th) {
            Logger.error("ImsService", "failed to process onVoipEnablerDisconnected", th);
        }

        // The pending restart waits until the dialog set is empty.
        if (!hasActiveDialogs() && pendingRestart) {
            pendingRestart = false;

            Logger.info("ImsService", "do pending restart.");

            restartForPushOnOff();
        }
    }

    /**
     * Carries out the service action. For the start action, "auto" is ignored in push mode after
     * the first boot, "boot_only" is ignored after the first boot and "push" goes to onPushWakeup;
     * any other cause sets startRequested, broadcasts the registering value and boots, with the
     * user flag set only for "user". Stop, shutdown, quick stop, quick down and restart all clear
     * startRequested first.
     */
    protected void handleStart(Intent intent) {
        String action = intent.getAction();

        Logger.debug("ImsService", "handleStart: action=[" + action + "]");

        if (ServiceActions.INIT_SERVICE_ACTION.equals(action)) {
            Logger.info("ImsService", "handleStart: init service");
        } else if (ServiceActions.START_SERVICE_ACTION.equals(action)) {
            String cause = intent.getStringExtra("cause");

            Logger.info("ImsService", "handleStart: start service. cause=[" + cause + "]");

            // Outside push mode an "auto" start always goes on to boot.
            if ("auto".equals(cause)) {
                if (isPushEnabled() && !firstStart) {
                    Logger.debug("ImsService", "handleStart: ims service has already been booted");

                    // just ignore the message
                    return;
                }
            } else if ("boot_only".equals(cause)) {
                // After the first boot, boot_only has nothing left to do.
                if (!firstStart) {
                    Logger.debug("ImsService", "handleStart: ims service has already been booted");

                    // just ignore the message
                    return;
                }
            } else if ("push".equals(cause)) {
                // Push starts are handled entirely by onPushWakeup and skip the broadcast below.
                onPushWakeup();

                return;
            }

            // Set before bootIms, which starts IMS after the first boot only while this is true.
            startRequested = true;

            Logger.info("ImsService", "sending broadcast. registering=[" + registering + "]");

            Intent registeringIntent = new Intent(ServiceActions.UPDATE_REGISTERING_ACTION);
            registeringIntent.putExtra("registering", registering);
            registeringIntent.setPackage(getPackageName());
            getServiceResolver().sendBroadcastCompat(this, registeringIntent);

            try {
                // The finally block resets the flag even if bootIms throws.
                setUserActionImsStart("user".equals(cause));

                bootIms();
            } finally {
                setUserActionImsStart(false);
            }
        } else if (ServiceActions.STOP_SERVICE_ACTION.equals(action)) {
            Logger.info("ImsService", "handleStart: stop service");

            // stopImsNow may finish the service at once from states -1 and 0 or from states it
            // does not list.
            startRequested = false;

            stopImsNow();
        } else if (ServiceActions.SHUTDOWN_SERVICE_ACTION.equals(action)) {
            Logger.info("ImsService", "handleStart: shutdown service");

            // Halts and finishes without waiting for the framework to stop.
            startRequested = false;

            haltIms();

            finishService();
        } else if (ServiceActions.QUICK_STOP_SERVICE_ACTION.equals(action)) {
            Logger.info("ImsService", "handleStart: stop service in quick mode");

            startRequested = false;

            // Quick stop leaves the service running.
            quickStopIms();
        } else if (ServiceActions.QUICK_DOWN_SERVICE_ACTION.equals(action)) {
            Logger.info("ImsService", "handleStart: quick stop then shutdown the service");

            // Cleared before any delay, so nothing restarts IMS during the wait.
            startRequested = false;

            try {
                // A positive delay makes Thread.sleep block message handling for that many
                // milliseconds.
                long delay = intent.getLongExtra("delay", -1);

                if (delay > 0) {
                    Logger.info("ImsService", "handleStart: quick stop delay=[" + delay + "]");

                    Thread.sleep(delay);
                }

                // Two framework ints are set to 0 and 3000 before the stop.
                framework.setIntValue("framework", 65556, 0);
                framework.setIntValue("framework", 65557, 3000);

                // The type 1 or 2 notice that follows makes onFailure halt and finish the service.
                shutdownOnStop = true;

                stopImsNow();
            } catch (Exception e) {
                // Any failure halts and finishes at once instead of waiting for the stop notice.
                Logger.error("ImsService", "handleStart: failed to stop ImsService. halt and down", e);

                haltIms();

                finishService();
            }
        } else if (ServiceActions.RESTART_SERVICE_ACTION.equals(action)) {
            Logger.info("ImsService", "handleStart: restart service");

            // Cleared before the halt so that no other path restarts IMS in between.
            startRequested = false;

            haltIms();
            if (!isRecoveryEnabled()) {
                if (Logger.isLoggable()) {
                    Logger.debug("ImsService", "handleStart: skip restarting service, recovery disabled");
                }
                return;
            }

            // The boot runs only when recovery is enabled; otherwise IMS stays halted and
            // startRequested stays false.
            startRequested = true;
            bootIms();
        } else if (ServiceActions.QUICK_START_SERVICE_ACTION.equals(action)) {
            Logger.info("ImsService", "handleStart: quick start service");

            // quickStartIms does its own gating and sets startRequested only when it proceeds.
            quickStartIms();
        } else {
            Logger.warn("ImsService", "handleStart: unknown action. action=[" + action + "]");
        }
    }

    /**
     * Passes the branch extra to the bridge enabler when the framework and the bridge exist.
     */
    protected void handlePendingRequest(Intent intent) {
        if (framework != null) {
            BridgeEnabler enabler = (BridgeEnabler) framework.getEnabler("framework.bridge");
            if (enabler != null) {
                enabler.onBranch(intent.getStringExtra("branch"));
            }
        }
    }

    /**
     * Releases the same locks and timers as haltIms, but asks the framework for a quick stop
     * instead of a halt.
     */
    protected void quickStopIms() {
        Logger.info("ImsService", "quickStopIms");

        if (!isFrameworkFlagSet()) {
            imsTransactionMgr.release("ImsService", 0);
        }

        releaseWifiLock();
        cancelRecoveryAlarm();
        setIdleState(false);

        if (framework != null) {
            // startRequested is left for the caller to clear.
            framework.quickStop();
        }
    }

    /**
     * Returns an icon id for notice kinds 0 to 3: the resolver's icon when it is not negative,
     * else the built-in one; other kinds give -1. These ids also serve as the notice channel ids
     * compared elsewhere.
     */
    protected int getNotificationChannel(int type) {
        switch (type) {
            case 0:
                return imsDelegate.getAvailableIcon() >= 0 ? imsDelegate.getAvailableIcon()
                        : ResourceIds.Icons.availableIcon();
            case 1:
                return imsDelegate.getConnectingIcon() >= 0 ? imsDelegate.getConnectingIcon()
                        : ResourceIds.Icons.connectingIcon();
            case 2:
                return imsDelegate.getFailedIcon() >= 0 ? imsDelegate.getFailedIcon()
                        : ResourceIds.Icons.failedIcon();
            case 3:
                return imsDelegate.getOfflineIcon() >= 0 ? imsDelegate.getOfflineIcon()
                        : ResourceIds.Icons.offlineIcon();
            default:
                return -1;
        }
    }

    /**
     * Every task passes through the AlarmScheduler created in onCreateProcess.
     */
    @Override
    public ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit) {
        return scheduler.schedule(runnable, delay, unit);
    }

    /**
     * The first push boots IMS with pendingConnectStart set, so the connect event starts it even
     * with recovery disabled. After that, states 1, 2, 6 and 7 do nothing; state 3 replaces the
     * idle timer with type 1 and asks the core enabler to re-register, recording lastRecoveryTime;
     * other states boot like the first push.
     */
    protected void onPushWakeup() {
        int state = getFrameworkState();
        if (Logger.isLoggable()) {
            Logger.debug("ImsService", "onPush,frameworkState=["
                            + ServiceStates.describeService(state) + "],first=[" + firstStart + "]");
        }

        // On the first push, bootIms starts the monitor and returns, so the start itself happens
        // in onNetConnected.
        if (firstStart) {
            pendingConnectStart = true;
            startRequested = true;
            bootIms();
        } else {
            switch (state) {
                case 1:
                case 2:
                case 6:
                case 7:
                    break;
                case 3:
                    // re-register on push request
                    cancelRecoveryTask();
                    // The timer is cancelled first because scheduleRecoveryTask keeps an existing
                    // task.
                    scheduleStart(1);

                    FrameworkEnabler core = (FrameworkEnabler) framework.getEnabler("framework.core");

                    if (core != null) {
                        // Recorded before re-registering, so onRecoveryTimeout can defer a timeout
                        // that expires within 5 seconds.
                        lastRecoveryTime = System.currentTimeMillis();

                        core.sendReRegister();
                    }

                    break;
                default:
                    pendingConnectStart = true;
                    startRequested = true;
                    bootIms();
                    break;
            }
        }
    }

    // counts the INVITE transactions in progress
    private final TransactionObserver transactionListener = new TransactionObserver() {
        // Client and server counts are kept separately for transactions whose method is 2.
        // onInviteStarted fires when either count goes from 0 to 1, and onInviteEnded when both
        // reach 0. Example: one client and one server transaction fire started twice and ended
        // once.
        private int serverInviteCount = 0;

        private int clientInviteCount = 0;

        @Override
        public void onClientTransactionCreating(TransactionId txn) {
        }

        @Override
        public void onClientTransactionCreated(TransactionId txn) {
            // Transactions that are null or of other methods are not counted.
            if (txn != null && 2 == txn.getMethod()) {
                clientInviteCount++;
                if (1 == clientInviteCount) {
                    onInviteStarted();
                }
            }

            Logger.debug("ImsService", "afterCreateClientTransaction: " + txn + " inviteCount: "
                    + clientInviteCount);
        }

        @Override
        public void onClientTransactionRemoving(TransactionId txn) {
        }

        @Override
        public void onClientTransactionRemoved(TransactionId txn) {
            if (txn != null && 2 == txn.getMethod()) {
                clientInviteCount--;
                // Both counts must be 0 before the end hook fires.
                if (0 == clientInviteCount && 0 == serverInviteCount) {
                    onInviteEnded();
                }
            }

            Logger.debug("ImsService", "afterRemoveClientTransaction: " + txn + " inviteCount: "
                    + clientInviteCount);
        }

        @Override
        public void onServerTransactionCreating(TransactionId txn) {
        }

        @Override
        public void onServerTransactionCreated(TransactionId txn) {
            if (txn != null && 2 == txn.getMethod()) {
                serverInviteCount++;
                if (1 == serverInviteCount) {
                    onInviteStarted();
                }
            }

            Logger.debug("ImsService", "afterCreateServerTransaction: " + txn + " inviteCount: "
                    + serverInviteCount);
        }

        @Override
        public void onServerTransactionRemoving(TransactionId txn) {
        }

        @Override
        public void onServerTransactionRemoved(TransactionId txn) {
            if (txn != null && 2 == txn.getMethod()) {
                serverInviteCount--;
                if (0 == clientInviteCount && 0 == serverInviteCount) {
                    onInviteEnded();
                }
            }

            Logger.debug("ImsService", "afterRemoveServerTransaction: " + txn + " inviteCount: "
                    + serverInviteCount);
        }
    };

    /**
     * Self changes are dropped and all others are queued as SETTINGS_CHANGED, so the Boolean it
     * sends is always false.
     */
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // A self change is never forwarded to the handler.
            if (selfChange) {
                Logger.verbose("ImsService", "ImsSettingsObserver.onChange: skip self changing notification.");
                return;
            }

            sendMessage(ImsEvent.SETTINGS_CHANGED, 0, 0, Boolean.valueOf(selfChange));
        }
    }

    /**
     * Runs when the revocation window set by checkUserRecoveryRevocation ends. It locks the
     * service, like the synchronized methods that read the flag.
     */
    private class UserRecoveryEnabler implements Runnable {
        @Override
        public void run() {
            synchronized (ImsService.this) {
                userRecoveryEnabled = true;
                userRecoveryRevokeFuture = null;

                Logger.debug("ImsService", "user recovery is enabled");
            }
        }
    }
}
