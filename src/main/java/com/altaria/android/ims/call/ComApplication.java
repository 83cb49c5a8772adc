/*
 * Application class that sets up the call client in both the UI process and the background service
 * process. A static block configures global identifiers, the logger and cipher parameters once per
 * process at class load. The resetStates override registers shared service objects in SessionCache
 * by numeric slot and creates the notification channels. onCreate branches on isDaemonProcess: the
 * service process rewrites the settings cache keys and may queue the push-call service, while the
 * UI process runs InitialTask off the main thread, starts the call state tracker and network
 * monitor, and handles a pending add code. Both processes configure the crash client, apply the
 * stored log level and keep watching that setting through settingsObserver.
 */
package com.altaria.android.ims.call;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.multidex.MultiDex;

import app.agc.CallStateTracker;
import app.agc.TariffManager;
import app.analytics.FaEventLogger;
import app.crash.ClientConfig;
import app.prefs.LogPrefs;
import app.connectivity.AddCodeManager;
import app.connectivity.WhiteLabelUtils;
import debug.DebugFlags;
import app.dialer3.CallLogDefaultActivity;
import app.dialer3.ContactTabFragment;
import app.dialer3.DialerFragment;
import app.zaldavan.NativeSoundManager;
import app.http.PcallNetworkMonitor;
import app.ims.SettingsHandler;
import app.locator.AppConfig;
import app.locator.SessionCache;
import app.util2.LoggingConfig;
import network.NetworkProvider;
import app.notification.ServiceLocator;
import app.settings.OssUtil;
import perf.PerformanceMonitor;
import app.prefs.OutgoingCallUtils;
import events.BootEvent;
import app.screen.CallServiceResolver;
import ims.core.ServiceRetryPolicy;
import app.screen.AppResources;
import app.screen.ImsServiceResolver;
import app.screen.ServiceIntentProvider;
import app.screen.VoipResourceProvider;
import app.screen.VoipSettingsAdapter;
import setting.LogSettingHandler;
import util.BuildType;
import util.ConcurrentUtils;
import util.DeviceProfile;
import util.LogLevel;
import util.Logger;
import util.SecureSettingsUtils;
import app.voip.settings.DefaultKeys;
import app.voip.settings.ScreenHelper;
import app.screen.VoipConfig;

import com.google.firebase.perf.metrics.Trace;
import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.garrebex.voip.android.com050plus.client.ConfirmPermissionActivity;
import com.garrebex.voip.android.net.NetworkMonitor;
import com.garrebex.voip.android.sdk050voip.service.FCMPushCallService;
import com.altaria.android.ims.call.client.MainActivity;
import com.altaria.android.ims.call.provider.CallLogStore;
import com.altaria.android.ims.call.provider.CallRecordWriter;
import com.altaria.android.ims.settings.ImsSettingsItem;
import com.altaria.android.ims.settings.ImsSettingsUtils;
import com.altaria.android.ims.settings.SettingsContract;

public class ComApplication extends BaseComApplication {

    /**
     * Set in onCreate from isDaemonProcess; it is static, so it describes the process the class
     * was loaded in, and it is false until onCreate runs.
     */
    private static boolean isServiceProcess = false;

    /**
     * Created only in the UI process and null in the service process, which is why onTerminate
     * checks it for null.
     */
    private CallStateTracker settingsManager;
    /**
     * Also created only in the UI process, so getServiceManager returns null in the service
     * process.
     */
    private PcallNetworkMonitor serviceManager;

    // Re-applies the log level when the stored setting is changed by another party.
    private ContentObserver settingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // Runs on the main thread, because the observer's Handler is bound to the main looper.
            Logger.d("ComApplication", "onChange: self=[" + selfChange + "]");
            if (selfChange) return;
            refreshLogLevel();
        }
    };

    static {
        // Runs once per process when the class loads, before any instance method, so SessionCache
        // slot 10 and the logger are ready before onCreate.
        AppConfig.setConfig("com.garrebex.voip.android.sdk050voip", "com.garrebex.voip.android.sdk050voip.action.",
                "com.garrebex.voip.android.sdk050voip.provider.", "com.garrebex.voip.android.sdk050voip.permission.",
                "com.garrebex.voip.android.sdk050voip.provider.app_data", "com.garrebex.voip.android.sdk050voip.FileProvider",
                "nttcom-fmc-whitelabel");
        SessionCache.putEntry(10, new ServiceIntentProvider());

        Logger.setTag("sdk050App");
        // Starting level only; refreshLogLevel in onCreate replaces it with the stored setting
        // when that read succeeds.
        Logger.setLogLevel(10);
        ImsSettingsUtils.setLegacyKey("YOUR_SECRET_KEY");
        ImsSettingsUtils.setCipherKey("YOUR_SECRET_KEY");
        ImsSettingsUtils.setCipherIv("YOUR_IV");
        SecureSettingsUtils.setFallbackKey("YOUR_SECRET_KEY");
        SecureSettingsUtils.setSecretKey("YOUR_SECRET_KEY");
        SecureSettingsUtils.setIvParameter("YOUR_IV");
        WhiteLabelUtils.setSecretKey("YOUR_SECRET_KEY");
        WhiteLabelUtils.setIvParameterSpec("YOUR_IV");
    }

    /**
     * Same as saveSettingWithDefault, but with no default value.
     */
    private static void saveSetting(Context context, String namespace, int key, int valueKey) {
        saveSettingWithDefault(context, namespace, key, valueKey, null);
    }

    /**
     * An item is built only for these four namespaces and a non-negative valueKey. Any other
     * namespace, or a negative valueKey, passes a null item to addCacheKey.
     */
    private static void saveSettingWithDefault(Context context, String namespace, int key, int valueKey, String defaultValue) {
        ImsSettingsItem item = null;
        if (valueKey >= 0) {
            if ("framework".equals(namespace)) {
                item = BaseComApplication.createFrameworkSetting(context, key, valueKey, defaultValue);
            } else if ("framework.core".equals(namespace)) {
                item = BaseComApplication.createFrameworkCoreSetting(context, key, valueKey, defaultValue);
            } else if ("beagle".equals(namespace)) {
                item = BaseComApplication.createBeagleSetting(context, key, valueKey, defaultValue);
            } else if ("spitz.call".equals(namespace)) {
                item = BaseComApplication.createPlaceholderSetting(context, key, valueKey, defaultValue);
            }
        }
        // Called on every path, so a null item is cached for the key as well; resetSetting relies
        // on this. For example, resetSetting("framework", 131095) arrives here with item null.
        ImsSettingsUtils.addCacheKey(namespace, key, item);
    }

    private static void resetSetting(String namespace, int key) {
        // A null context is acceptable here, because valueKey -1 skips every create call that
        // would use it.
        saveSettingWithDefault(null, namespace, key, -1, null);
    }

    /**
     * Compared by exact class in isFragmentRegistering, so subclasses of these classes do not
     * match.
     */
    private static Class<Fragment>[] fragmentClasses = new Class[] {
            ContactTabFragment.class,
            DialerFragment.class,
            CallLogDefaultActivity.class
    };

    /**
     * Creates one group and puts the incoming, alert and missed channels into it, using ids and
     * names from string resources; this runs on each resetStates call.
     */
    private void createNotificationChannels() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create a group object.
        String groupId = getString(ServiceLocator.ServiceKey.getCallGroupId());
        String groupName = getString(ServiceLocator.ServiceKey.getCallGroupName());
        NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(groupId, groupName);
        notificationManager.createNotificationChannelGroup(notificationChannelGroup);

        String incomingChannelId = getString(ServiceLocator.ServiceKey.getIncomingChannelId());
        CharSequence incomingChannelName = getString(ServiceLocator.ServiceKey.getIncomingChannelName());
        // Low importance, so incoming-call notifications on this channel make no sound.
        NotificationChannel incomingChannel = new NotificationChannel(incomingChannelId, incomingChannelName, NotificationManager.IMPORTANCE_LOW);
        incomingChannel.setGroup(groupId);
        incomingChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        incomingChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(incomingChannel);

        String alertChannelId = getString(ServiceLocator.ServiceKey.getAlertChannelId());
        CharSequence alertChannelName = getString(ServiceLocator.ServiceKey.getAlertChannelName());
        NotificationChannel alertChannel = new NotificationChannel(alertChannelId, alertChannelName, NotificationManager.IMPORTANCE_HIGH);
        alertChannel.setGroup(groupId);
        alertChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        alertChannel.enableLights(true);
        alertChannel.setLightColor(Color.GREEN);
        // High importance but no channel sound, so alerts are shown prominently and stay silent.
        alertChannel.setSound(null, null);
        notificationManager.createNotificationChannel(alertChannel);

        String missedChannelId = getString(ServiceLocator.ServiceKey.getMissedChannelId());
        CharSequence missedChannelName = getString(ServiceLocator.ServiceKey.getMissedChannelName());
        NotificationChannel missedChannel = new NotificationChannel(missedChannelId, missedChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        missedChannel.setGroup(groupId);
        missedChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        missedChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(missedChannel);

        // Remove the old sound channel.
        notificationManager.deleteNotificationChannel("smart-pbx-sound-notification-channel");

        // Create the silent channel only if it does not exist yet.
        if (DeviceProfile.isSdk29OrLater(this)) {
            // Only a missing silent channel is created; an existing one is left with whatever
            // settings it already has.
            if (notificationManager.getNotificationChannel(getString(ServiceLocator.ServiceKey.getSilentChannelId())) == null) {
                String silentChannelId = getString(ServiceLocator.ServiceKey.getSilentChannelId());
                CharSequence silentChannelName = getString(ServiceLocator.ServiceKey.getSilentChannelName());
                // Unlike the three channels above, the silent channel is not put into the call
                // group.
                NotificationChannel silentChannel = new NotificationChannel(silentChannelId, silentChannelName, NotificationManager.IMPORTANCE_HIGH);
                silentChannel.setShowBadge(false);
                silentChannel.setSound(null, null);
                notificationManager.createNotificationChannel(silentChannel);
            }
        }
    }

    private CallServiceResolver getActivityTracker() {
        // Fetches service object 2 and casts it; the cast throws ClassCastException if a different
        // type is returned.
        return (CallServiceResolver) SpitzApplication.getServiceObject(2);
    }

    private static Uri getSettingsUri(Context context) {
        // Looks up the stored log-level item; when it is absent, a default item is built and saved
        // first, so that the URI has an id to append.
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, "beagle", 1114113);
        if (item == null) {
            item = createDefaultSettings(context);
        }

        return ContentUris.withAppendedId(SettingsContract.CONTENT_URI, item.getId());
    }

    private static ImsSettingsItem createDefaultSettings(Context context) {
        // The default level name is read from a string resource and passed through decryptValue
        // before it is stored as the item's default string.
        String levelName = ImsSettingsUtils.decryptValue(context.getString(ServiceLocator.ServiceKey.getLogLevelKey()));

        ImsSettingsItem item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle",
                1, 1114113, "I_LOG_LEVEL", 11)
                .setRestart(false).setDefaultString(levelName).build();
        ImsSettingsUtils.saveItem(context, item);

        return item;
    }

    /**
     * Synchronized on the class, so concurrent callers run the steps one at a time. Slot 12 of
     * SessionCache must already hold an entry, filled in resetStates, before this cast and the
     * start() call. After that, MainActivity and the permission screen initialise their settings,
     * then Firebase is set up and the remote config is fetched, and the trace is stopped at the
     * end.
     */
    public static synchronized void initSettings(String serviceProcess, Context context) {
        Trace settingsTrace = PerformanceMonitor.startTrace("initSettingsTrace");
        Logger.d("ComApplication", "initial settings start");
        ((ScreenHelper) SessionCache.getEntry(12)).start();

        MainActivity.initSettings(context);

        ConfirmPermissionActivity.syncPolicyDate(context);

        ((BaseComApplication) context.getApplicationContext()).getCallManager().setupFirebase();
        ((BaseComApplication) context.getApplicationContext()).getCallManager().fetchAndApplyRemoteConfig(context);

        Logger.d("ComApplication", "initial settings end");
        settingsTrace.stop();
    }

    @Override
    protected void resetStates() {
        super.resetStates();

        ServiceLocator.install(new VoipResourceProvider());
        NetworkInfo2.setAppResources(new AppResources());

        SessionCache.putEntry(1, new ImsServiceResolver(this));
        SessionCache.putEntry(2, new CallServiceResolver());

        VoipConfig voipConfig = new VoipConfig(DefaultKeys.DEFAULT_KEY, new StubProviderCallbacks(this));
        SessionCache.putEntry(11, voipConfig);
        SessionCache.putEntry(12, new VoipSettingsAdapter(this, voipConfig));

        SessionCache.putEntry(13, new ServiceRetryPolicy());
        SessionCache.putEntry(8, new CallRecordWriter());
        SessionCache.putEntry(9, new CallLogStore());

        createNotificationChannels();
    }

    @Override
    protected NetworkMonitor createNetClient(Context ctx) {
        // Supplies a NetworkProvider bound to this application as the network client.
        return new NetworkProvider(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached and before onCreate, so classes in
        // secondary dex files can be loaded from then on.
        MultiDex.install(this);
    }

    @Override
    public String getDefaultPhoneNumber() {
        return "20230206";
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);

        // Forwarded after the superclass handler, to the tracker returned by getActivityTracker;
        // onActivityResumed follows the same order.
        getActivityTracker().onActivityPause(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);

        getActivityTracker().onActivityResume(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Each process creates its own Application instance, so this flag decides, per process,
        // which branch each later step takes.
        isServiceProcess = isDaemonProcess();
        LoggingConfig.setOnTheFlyEnabled(true);
        if (isServiceProcess) {
            // Only the service process rewrites the settings cache keys.
            initSettingsKeys(this);
        } else {
            if (Logger.isDebug()) Logger.i("ComApplication", "skip initSettingsKeys");
        }

        if (isServiceProcess) { // Push Call Service
            Logger.d("ComApplication", "This process is Service process");
            if (OssUtil.isCoreFlagSet(this)) { // PushCall setting ON
                Logger.d("ComApplication", "Send Push call setting on Application class Created!");
                // When the core flag is set, the push service is queued with the boot event name
                // as its timing.
                FCMPushCallService.enqueueCallTiming(this, BootEvent.ON_BOOT.name());
            }
        } else { // UI Process
            Logger.d("ComApplication", "This process is UI process");

            // Run the initial settings off the UI thread.
            ConcurrentUtils.submit(new InitialTask());

            // Kept in fields so that onTerminate can release the tracker and stop the monitor.
            CallStateTracker.init(this);
            settingsManager = CallStateTracker.getInstance();

            serviceManager = new PcallNetworkMonitor(this, null);
            serviceManager.startMonitoring();
        }

        // Runs in both processes, after the process-specific branch.
        configureClient();
        refreshLogLevel();

        // Watches only this exact URI, because descendants are excluded. getSettingsUri may create
        // and save the item before the observer is registered.
        getContentResolver().registerContentObserver(getSettingsUri(this), false, settingsObserver);

        // When the log prefs are not configured, or reading them throws, the log-level setting is
        // written from the build mode; both paths write the same value.
        try {
            LogPrefs logPrefs = new LogPrefs(this);
            if (!logPrefs.isConfigured()) {
                writeBeagleSetting(this);
            }
        } catch (Exception ex) {
            writeBeagleSetting(this);
        }

        // Defaults to enabled, so a failed settings read leaves the outgoing-call activities
        // enabled.
        boolean callEnabled = true;
        try {
            callEnabled = OutgoingCallUtils.isPhoneCallEnabled(this);
        } catch (Exception ex) {
            Logger.e("ComApplication", "failed to load settings");
        }
        Logger.d("ComApplication", "setComponentEnabled:" + callEnabled);
        OutgoingCallUtils.setActivitiesEnabled(this, callEnabled);

        if (!isServiceProcess) {
            // Called for its side effect of getting the tariff manager instance; the result is not
            // kept.
            TariffManager.getInstance(this);

            AddCodeManager addCodeManager = AddCodeManager.getInstance();
            addCodeManager.prepare(this);
            if (addCodeManager.hasAddCode()) {
                // When checkCurrentAddCode returns 0, only framework setting 262147 is synced to
                // item 6 of the add code, and it is written only when the value differs; the add
                // code is not cleared, so the check repeats on the next start. Any other result
                // starts push calls if enabled, applies the white-label defaults and then clears
                // the add code.
                if (addCodeManager.checkCurrentAddCode() == 0) {
                    SettingsHandler settingsHandler = new SettingsHandler(this);
                    String oldAddCode = settingsHandler.getStringSettingValue("framework", 262147);
                    String newAddCode = AddCodeManager.getInstance().getItemAt6();
                    if (!newAddCode.equals(oldAddCode)) {
                        settingsHandler.setStringSetting("framework", 262147, newAddCode);
                    }
                } else {
                    if (PushCallHelper.isPushCallEnabled(this)) {
                        PushCallHelper.startPushCall(this);
                    }

                    // applying default settings for Whitelabel
                    WhiteLabelUtils.applyDefaultSettings(this, true);
                    addCodeManager.clearAddCode();
                }
            }
        }
    }

    @Override
    public void onTerminate() {
        // The manager fields are null in the service process, so there only the observer is
        // unregistered.
        if (serviceManager != null) {
            serviceManager.stopMonitoring();
        }
        if (settingsManager != null) {
            settingsManager.release();
        }
        getContentResolver().unregisterContentObserver(settingsObserver);
        super.onTerminate();
    }

    /**
     * Builds the crash client config. The max file count comes from an integer resource, with 10
     * as the fallback passed in. It is then replaced by the I_CRASH_MAX_FILES setting when that
     * read succeeds, and an exception keeps the resource value.
     */
    private void configureClient() {
        SettingsHandler settingsHandler = new SettingsHandler(this);
        ClientConfig.Builder builder = new ClientConfig.Builder();

        int retryCount = settingsHandler.getIntResourceOrDefault(NetworkInfo2.ConfigKeys.getRetryCountKey(), 10);
        try {
            retryCount = settingsHandler.getIntSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.I_CRASH_MAX_FILES);
        } catch (Exception ex) {
            // keep the resource value
        }

        // Folder, prefix and suffix are read from three string resources.
        String folder = settingsHandler.getStringResource(NetworkInfo2.ConfigKeys.getTimeoutKey());
        String prefix = settingsHandler.getStringResource(NetworkInfo2.ConfigKeys.getPollIntervalKey());
        String suffix = settingsHandler.getStringResource(NetworkInfo2.ConfigKeys.getMaxBackoffKey());
        builder.setFolder(folder).setPrefix(prefix).setSuffix(suffix).setMaxFiles(retryCount);
        ClientConfig.install(this, builder.build());
    }

    /**
     * Parses the stored log-level string and applies the result to both Logger and
     * NativeSoundManager. With DebugFlags enabled, the cached item is removed first, so the read
     * does not come from the cache. Any exception leaves the current levels as they were.
     */
    private void refreshLogLevel() {
        try {
            if (DebugFlags.isEnabled()) ImsSettingsUtils.removeCachedItem("beagle", 1114113);

            SettingsHandler settingsHandler = new SettingsHandler(this);
            int logLevel = LogLevel.parseLogLevel(settingsHandler.getStringSettingValue("beagle", 1114113));
            Logger.setLogLevel(logLevel);
            NativeSoundManager.setLogLevel(logLevel);
        } catch (Exception ex) {
            // couldn't apply settings.
        }
    }

    /**
     * Stores the level name produced by resolveSettingsMode as the log-level setting.
     */
    private static void writeBeagleSetting(Context context) {
        SettingsHandler settingsHandler = new SettingsHandler(context);
        settingsHandler.setStringSetting("beagle", 1114113, getSettingsModeName(context));
    }

    /**
     * Only the service process calls this. In each namespace it caches null for the reset keys and
     * binds the other keys to resource values; the three SIP port keys fall back to "5060".
     */
    private static void initSettingsKeys(Context context) {
        resetSetting("framework", 131095);
        resetSetting("framework", 196613);
        resetSetting("framework", 196615);
        resetSetting("framework", 262147);
        resetSetting("framework", 65565);
        resetSetting("framework", 131098);
        resetSetting("framework", 65567);
        saveSetting(context, "framework", 65537, NetworkInfo2.ConfigKeys.getDefaultPort());
        saveSettingWithDefault(context, "framework", 65552, ServiceLocator.ServiceKey.getSipPort1Key(), "5060");
        saveSettingWithDefault(context, "framework", 65553, ServiceLocator.ServiceKey.getSipPort2Key(), "5060");
        saveSettingWithDefault(context, "framework", 65554, ServiceLocator.ServiceKey.getSipPort3Key(), "5060");
        saveSetting(context, "framework", 131076, ServiceLocator.ServiceKey.getRegistrationExpiryKey());
        saveSetting(context, "framework", 131078, ServiceLocator.ServiceKey.getRetryIntervalKey());
        saveSetting(context, "framework", 131079, ServiceLocator.ServiceKey.getRetryIntervalKey());
        saveSetting(context, "framework", 131080, ServiceLocator.ServiceKey.getDefaultTimeoutKey());
        saveSetting(context, "framework", 131091, ServiceLocator.ServiceKey.getProxyKey());
        saveSetting(context, "framework", 131092, ServiceLocator.ServiceKey.getUserAgentKey());
        saveSettingWithDefault(context, "framework", 65566, ServiceLocator.ServiceKey.getServerUrlKey(), "9000000");


        resetSetting("framework.core", 131078);
        resetSetting("framework.core", 65554);
        saveSetting(context, "framework.core", 131075, ServiceLocator.ServiceKey.getPcallServerKey());
        saveSetting(context, "framework.core", 131074, ServiceLocator.ServiceKey.getPcallPortKey());
        saveSetting(context, "framework.core", 131077, ServiceLocator.ServiceKey.getCoreTimeoutKey());
        saveSetting(context, "framework.core", 65538, ServiceLocator.ServiceKey.getCoreFlagKey());
        saveSetting(context, "framework.core", 65541, ServiceLocator.ServiceKey.getCoreRetryKey());
        saveSetting(context, "framework.core", 65542, ServiceLocator.ServiceKey.getCoreIntervalKey());

        resetSetting("beagle", 1114113);
        resetSetting("beagle", 1245186);
        saveSetting(context, "beagle", 1179649, ServiceLocator.ServiceKey.getBeagleKey1());
        saveSetting(context, "beagle", 1245185, ServiceLocator.ServiceKey.getBeagleKey2());
        saveSetting(context, "beagle", 1245190, ServiceLocator.ServiceKey.getBeagleKey3());


        String baseNs = DefaultKeys.DEFAULT_KEY;
        resetSetting(baseNs, VoipConfig.S_CONTRACT_STATE);
        resetSetting(baseNs, VoipConfig.B_USE_OSS);
        resetSetting(baseNs, VoipConfig.S_TELNO);
        resetSetting(baseNs, VoipConfig.B_ENABLE_PHONE_CALL);
        resetSetting(baseNs, VoipConfig.I_CRASH_MAX_FILES);
        resetSetting(baseNs, VoipConfig.B_LOG_RECORDING);
        resetSetting(baseNs, VoipConfig.B_NETWORK_MONITOR_CHECK);
        resetSetting(baseNs, VoipConfig.S_NICKNAME);
        resetSetting(baseNs, VoipConfig.S_SIP_DOMAIN);
    }

    public static String getSettingsModeName(Context context) {
        // Converts the numeric level from resolveSettingsMode to its name; onCreate stores that
        // name when the log prefs are not yet configured.
        return LogLevel.getLogLevelName(resolveSettingsMode(context));
    }

    private static int resolveSettingsMode(Context context) {
        SettingsHandler settingsHandler = new SettingsHandler(context);

        String defaultMode = settingsHandler.getStringResource(NetworkInfo2.ConfigKeys.getDefaultModeKey());
        // RELEASE always yields level 10. DEVELOP and INTERNAL use the stored level, falling back
        // to a resource value when reading or parsing throws; for example, a develop build with no
        // readable setting parses the resource instead. Any other build type throws
        // AssertionError.
        switch (BuildType.fromString(defaultMode)) {
            case RELEASE:
                return 10;
            case DEVELOP:
                // fall-through
            case INTERNAL:
                try {
                    return LogLevel.parseLogLevel(settingsHandler.getStringSetting("beagle", 1114113));
                } catch (Exception ex) {
                    return LogLevel.parseLogLevel(settingsHandler.getStringResource(NetworkInfo2.ConfigKeys.getDefaultDelayKey()));
                }
            default:
                throw new AssertionError("Undefined application mode.");
        }
    }

    @Override
    public boolean isFragmentRegistering(Fragment fragment) {
        // Uses exact class equality, so this returns true only for the three listed classes and
        // false for everything else, subclasses included.
        for (Class<Fragment> c: fragmentClasses) {
            if (fragment.getClass().equals(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Submitted from onCreate in the UI process only. It runs the synchronized initSettings first
     * and then loads the network client's timer settings.
     */
    private class InitialTask implements ConcurrentUtils.Action {
        @Override
        public void perform() {
            Logger.d("ComApplication", "InitialTask start");
            initSettings("ComApplication", ComApplication.this);

            getNetClient().loadTimerSettings();

            Logger.d("ComApplication", "InitialTask end");
        }
    }

    @Override
    protected void initCallManager(FaEventLogger faEventLogger) {
        // Passes the superclass a LogSettingHandler for this application instead of the logger it
        // was given.
        super.initCallManager(new LogSettingHandler(this));
    }

    @Override
    public void stopImsService() {
        super.stopImsService();
        // Marks the service as not ready, after the superclass stop has finished.
        BaseComApplication.setServiceReady(false);
    }

    public PcallNetworkMonitor getServiceManager() {
        // Returns null in the service process, where the monitor is never created.
        return serviceManager;
    }
}
