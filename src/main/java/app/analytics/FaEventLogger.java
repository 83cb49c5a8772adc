/*
 * Routes the app's analytics, crash reporting, performance monitoring and remote configuration
 * through Firebase, gated by the privacy policy version the user agreed to. setupFirebase must run
 * first: it reads the agreed version, loads an asset map from event, parameter and user-property
 * names to policy versions, and then switches each collector on or off. Every event and user
 * property passes the same gate: below version 2, a name goes through only if it maps to a version
 * from 1 up to the agreed one, and unmapped bundle keys are stripped. The fetch methods block
 * until a remote-config fetch finishes, compare each fetched value with the stored local setting,
 * and write any changed value to prefs and usually to CallControl. The instance state they share
 * is the agreed version, the Firebase switch, the name-to-version map and the remote-config
 * handle.
 */
package app.analytics;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.velnofen.zaldavan.EsEngineJni;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.settings.ImsSettingsItem;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;

import net.dravelix.ConfigurationException;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import app.agc.SettingUtils;
import app.agc.SettingsUtil;
import app.agc.TariffManager;

import app.notification.ServiceLocator;

import app.ims.SettingsHandler;

import remoteconfig.RemoteConfigSettings;
import remoteconfig.ConfigValue;

import com.google.firebase.FirebaseApp;

import util.SecureSettingsUtils;
import util.Logger;

import app.zaldavan.CallControl;

import perf.PerformanceMonitor;

import events.BootEvent;

/**
 * FaEventLogger
 * Firebase Analytics and Crashlytics handler module.
 */
public class FaEventLogger {
    private static final String TAG = "FaEventLogger";
    /**
     * Obtained once in the constructor; every event and user property that passes the policy gate
     * goes out through this instance.
     */
    private final FirebaseAnalytics analytics;

    /**
     * Assigned only by setupFirebaseRemoteConfig, which assigns it before checking whether remote
     * config is enabled, so it is non-null whenever the fetch methods get past their enabled
     * check.
     */
    protected FirebaseRemoteConfig remoteConfig;
    /**
     * Read from the default IMS settings in setupFirebaseFunctions and false until then; it
     * matters only when privacyPolicyVersion is 2 or more, except for Analytics, which below 2
     * ignores it.
     */
    private boolean firebaseEnabled = false;
    /**
     * Agreed privacy policy version, 0 until setupFirebase runs; with 0 no mapped version is valid
     * and every collector reports disabled.
     */
    protected int privacyPolicyVersion = 0;
    /**
     * Set in setupFirebase from isAgreedWithLatestPolicy; within this class it is only stored and
     * logged.
     */
    protected boolean agreedWithLatestPolicy = false;
    /**
     * Filled by loadPrivacyPolicyVersionMap with names keyed to the policy version that allows
     * them; entries are only added, so a later load keeps earlier mappings.
     */
    private final HashMap<String, Integer> policyVersionByKey = new HashMap<String, Integer>();
    /**
     * Kept exactly as passed; isAgreedWithLatestPolicy casts it to BaseComApplication, so
     * setupFirebase needs the application object here or the cast throws ClassCastException.
     */
    protected Context context;
    private SettingsHandler prefs;


    /**
     * Constructor
     * @param context  context of the caller.
     */
    public FaEventLogger(final Context context) {
        this.context = context;
        this.analytics = FirebaseAnalytics.getInstance(context);
        // Built from the application context and shared by the filter defaults, the remote-config
        // comparisons and every local setting written after a fetch.
        this.prefs = new SettingsHandler(context.getApplicationContext());
    }

    /**
     * Logs the starting of an outgoing call.
     * @param context Application context.
     * @param outgoType Outgoing call type.
     */
    public static void logOutgoingStartFor(final Context context, String outgoType) {
        ((BaseComApplication) context.getApplicationContext()).getCallManager().logOutgoingStart(outgoType);
    }

    /**
     * Sets a user property for whether or not there is an incoming call from a push notification.
     */
    public static void setUserPropIncomingCall(final Context context, boolean isPushCallEnabled) {
        // The two fixed strings are the only values this property ever takes.
        String value = isPushCallEnabled ? "push_notification" : "default";
        Logger.debug(TAG, "setUserPropIncomingCall: " + value);

        ((BaseComApplication) context.getApplicationContext()).getCallManager().setUserProperty("prop_incoming_call", value);
    }

    /**
     * Enables or disables Crashlytics data collection.
     */
    private void setCrashlyticsCollectionEnabled() {
        // Crashlytics is on only when the agreed version is 2 or more and the Firebase switch is
        // on, so firebaseEnabled must be set before this runs.
        final boolean enabled = isFirebaseCrashlyticsEnabled();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
        Logger.debug(TAG, "setCrashlyticsCollectionEnabled: " + String.valueOf(enabled));
    }

    /**
     * Enables or disables Analytics data collection.
     */
    private void setAnalyticsCollectionEnabled() {
        // Unlike the other collectors, Analytics can also be on below version 2 when some mapped
        // policy version is valid.
        final boolean enabled = isFirebaseAnalyticsEnabled();
        analytics.setAnalyticsCollectionEnabled(enabled);
        Logger.debug(TAG, "setAnalyticsCollectionEnabled: "  + String.valueOf(enabled));
    }

    /**
     * Reads a property-list asset whose top-level keys are policy version numbers and whose values
     * are lists of names, and records each name against its version. Because version validity
     * depends on privacyPolicyVersion, this has to run after that field is set, and only versions
     * from 1 to the agreed one are kept.
     */
    private void loadPrivacyPolicyVersionMap(Context context) {
        String targetFile = "FAPrivacyPolicyVersionParameterMap.xml";
        // Stays null if the asset cannot be opened; the error is logged and the map is left
        // unchanged.
        InputStream keysMapIs = null;
        try {
            AssetManager assets = context.getAssets();
            keysMapIs = assets.open(targetFile);
        } catch (IOException e) {
            Logger.error(TAG, "failed to load " + targetFile, e);
        }

        if (keysMapIs != null) {
            // TariffManager.parsePlist turns the stream into a map of top-level key to parsed
            // value.
            final HashMap<String, Object> map = TariffManager.parsePlist(context, keysMapIs);

            for (String key : map.keySet()) {
                int policyVersion;
                try {
                    // A non-numeric key becomes -1, which isPolicyVersionValid always rejects, so
                    // its names are skipped.
                    policyVersion = Integer.parseInt(key);
                } catch (NumberFormatException e) {
                    Logger.verbose(TAG, "Failed to parse key: " + key);
                    policyVersion = -1;
                }

                // Example: with privacyPolicyVersion 1, the entries under key "1" are kept and
                // those under key "2" are dropped.
                if (this.isPolicyVersionValid(policyVersion)) {
                    Object value = map.get(key);

                    // Only non-empty list values are walked, and inside them only non-empty String
                    // items are used; other value and item types are ignored.
                    if (value instanceof ArrayList) {
                        if (((ArrayList<?>) value).size() > 0) {
                            for (Object item : (ArrayList<?>) value) {

                                if (item instanceof String) {
                                    String firebaseKey = (String) item;

                                    if (!firebaseKey.isEmpty()) {
                                        // firebase-key => プライバシーポリシーVersion
                                        policyVersionByKey.put(firebaseKey, policyVersion);
                                        // When a name appears under two kept versions, the one
                                        // iterated last wins, and HashMap gives no fixed iteration
                                        // order.
                                        Logger.verbose(TAG, "firebase-key: " + item +
                                                " version: " + policyVersion);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        Logger.debug(TAG,"setupFirebasePrivacyPolicyVersionParameterMap");
    }

    /**
     * Sets up FirebaseRemoteConfig settings and defaults.
     */
    private void setupFirebaseRemoteConfig(Context context) {
        // The handle is taken even when remote config turns out to be disabled.
        this.remoteConfig = FirebaseRemoteConfig.getInstance();
        boolean enabled = isFirebaseRemoteConfigEnabled();
        Logger.debug(TAG, new StringBuilder()
                .append("setupFirebaseRemoteConfig enabled: ")
                .append(String.valueOf(enabled))
                .toString());

        // Remote config needs version 2 or more plus the Firebase switch; when it is off, no
        // settings or defaults are applied.
        if (!enabled) {
            return;
        }

        // Built with a 10 second fetch timeout and a 300 second minimum interval between fetches.
        final RemoteConfigSettings settings = new RemoteConfigSettings.Builder()
                .setFetchTimeoutInSeconds(10L)
                .setMinimumFetchIntervalInSeconds(300L)
                .build();

        remoteConfig.z(settings);
        // The defaults map is built here from resource strings; a non-numeric string there throws
        // NumberFormatException out of setup.
        remoteConfig.B(buildRemoteConfigDefaults(context));
    }

    /**
     * Enables or disables Performance data collection.
     */
    private void setPerformanceCollectionEnabled() {
        // Performance monitoring follows the same rule as Crashlytics and remote config: version 2
        // or more and the Firebase switch on.
        final boolean enabled = isFirebasePerformanceMonitorEnabled();
        PerformanceMonitor perf = PerformanceMonitor.getInstance();
        perf.setPerformanceCollectionEnabled(enabled);
        Logger.debug(TAG, "setPerformanceCollectionEnabled: " + String.valueOf(enabled));
    }

    /**
     * Returns true when logEvent should drop the event. Below version 2, it drops an event whose
     * name has no valid mapped version; for an event that is kept, it deletes every bundle key
     * without a valid mapped version. From version 2 on, it returns false and leaves the bundle
     * alone.
     */
    private boolean filterEventBundle(final String event, final Bundle content) {
        // Gating applies only to agreed versions 0 and 1.
        final boolean isUnknownKeyCollection = privacyPolicyVersion < 2;
        final Integer version = policyVersionByKey.get(event);
        boolean shouldCollectEvent = false;

        if (isUnknownKeyCollection) {
            // An unmapped name gives a null version, which is invalid, so the event is dropped.
            shouldCollectEvent = !isPolicyVersionValid(version);

            // Removes unknown key-value pairs from the arguments if the event is allowed.
            if (!shouldCollectEvent && (content != null)) {
                // Walks a copy of the key set, so removing keys from the bundle does not change
                // the set being iterated.
                for (String key : new ArrayList<String>(content.keySet())) {
                    final Integer ver = policyVersionByKey.get(key);

                    // Example: with version 1, the key param_network_type survives only if the
                    // asset lists it under version 1.
                    if (!isPolicyVersionValid(ver)) {
                        content.remove(key);
                    }
                }
            }
        }

        return shouldCollectEvent;
    }

    /**
     * Returns true when a user property must be suppressed: the agreed version is below 2 and the
     * name has no valid mapped version. setUserProperty skips the property on true, which matches
     * the event gate in filterEventBundle.
     */
    private boolean isEventAllowed(final String eventName) {
        final Integer version = policyVersionByKey.get(eventName);
        final boolean isUnknownKeyCollectAllowed = privacyPolicyVersion >= 2 ? false : !(isPolicyVersionValid(version));
        return isUnknownKeyCollectAllowed;
    }

    /**
     * Hour of the current time in the default time zone, as two digits from "00" to "23".
     */
    private String currentHourOfDay() {
        final SimpleDateFormat format = new SimpleDateFormat("HH");
        final Date date = new Date(System.currentTimeMillis());
        final String hourOfDay = format.format(date);
        return hourOfDay;
    }

    /**
     * Builds the remote-config defaults from bundled resource strings, converted to the type each
     * key is later read as. Each value is parsed with Integer.parseInt or Boolean.parseBoolean; a
     * numeric string that does not parse throws, while Boolean.parseBoolean turns any text other
     * than "true" (in any case) into false.
     */
    private HashMap<String, Object> buildRemoteConfigDefaults(Context context) {
        final HashMap<String, Object> defaults = new HashMap<String, Object>();
        boolean param_echo_canceller_normal = Boolean.parseBoolean(
                SettingUtils.readStringFrom(context, ImsTypeHolder.StringIds.defvalEchoCancellerNormal())
        );
        int param_send_gain = Integer.parseInt(
                SettingUtils.readStringFrom(context, ImsTypeHolder.StringIds.defvalSendGain())
        );
        // The AGC default is derived from the send-gain default and the stored send-gain setting;
        // it is true only when the two ints are equal.
        boolean param_use_agc = (param_send_gain == prefs.getIntSettingValue(
                "spitz.call",
                65583));
        int param_receive_gain = Integer.parseInt(
                SettingUtils.readStringFrom(context, ImsTypeHolder.StringIds.defvalReceiveGain())
        );
        int param_sip_ip_header_tos = Integer.parseInt(
                SettingUtils.readStringFrom(context, ServiceLocator.ServiceKey.defvalSipIpHeaderTos())
        );
        int param_invite_wait_timer = Integer.parseInt(
                SettingUtils.readStringFrom(context, ServiceLocator.ServiceKey.defvalInviteWaitTimer())
        );
        int param_es_sampling_rate = Integer.parseInt(
                SettingUtils.readStringFrom(context, ImsTypeHolder.StringIds.defvalEsSamplingRate())
        );
        int param_es_ip_precedence = Integer.parseInt(
                SettingUtils.readStringFrom(context, ImsTypeHolder.StringIds.defvalEsIpPrecedence())
        );
        int param_es_spk_channel = Integer.parseInt(
                SettingUtils.readStringFrom(context, ImsTypeHolder.StringIds.defvalEsSpkChannel())
        );
        int param_es_mic_channel = Integer.parseInt(
                SettingUtils.readStringFrom(context, ImsTypeHolder.StringIds.defvalEsMicChannel())
        );
        // Noise reduction is stored as an int resource, and any non-zero value becomes true.
        boolean param_es_noise_reduction = Integer.parseInt
                (SettingUtils.readStringFrom(context, ImsTypeHolder.StringIds.defvalEsNoiseReduction())) != 0;
        int param_es_dtmf_duration = Integer.parseInt(
                SettingUtils.readStringFrom(context, ImsTypeHolder.StringIds.defvalEsDtmfDuration())
        );
        int param_es_mode_device = Integer.parseInt(
                SettingUtils.readStringFrom(context, ImsTypeHolder.StringIds.defvalEsModeDevice())
        );
        int param_es_mode_bluetooth = Integer.parseInt(
                SettingUtils.readStringFrom(context, ImsTypeHolder.StringIds.defvalEsModeBluetooth())
        );
        int param_es_mode_ringtone = Integer.parseInt(
                SettingUtils.readStringFrom(context, ImsTypeHolder.StringIds.defvalEsModeRingtone())
        );
        boolean param_log_recording = Boolean.parseBoolean(
                SettingUtils.readStringFrom(context, ImsTypeHolder.StringIds.defvalLogRecording())
        );
        boolean param_incoming_call = Boolean.parseBoolean(
                SettingUtils.readStringFrom(context, ImsTypeHolder.StringIds.defvalIncomingCall())
        );
        // The only string default, passed through without parsing.
        String param_es_ping_remote_address = SettingUtils.readStringFrom(
                context,
                ImsTypeHolder.StringIds.defvalEsPingRemoteAddress()
        );
        int param_es_ping_remote_port = Integer.parseInt(
                SettingUtils.readStringFrom(context, ImsTypeHolder.StringIds.defvalEsPingRemotePort())
        );

        // The key names must match the ones fetchAndApplyRemoteConfig and
        // fetchAndApplyRemoteConfigForService read, or those reads fall back to something other
        // than these defaults.
        defaults.put("param_echo_canceller_normal",
                param_echo_canceller_normal);
        defaults.put("param_use_agc",
                param_use_agc);
        defaults.put("param_send_gain",
                param_send_gain);
        defaults.put("param_receive_gain",
                param_receive_gain);
        defaults.put("param_sip_ip_header_tos",
                param_sip_ip_header_tos);
        defaults.put("param_invite_wait_timer",
                param_invite_wait_timer);
        defaults.put("param_es_sampling_rate",
                param_es_sampling_rate);
        defaults.put("param_es_ip_precedence",
                param_es_ip_precedence);
        defaults.put("param_es_spk_channel",
                param_es_spk_channel);
        defaults.put("param_es_mic_channel",
                param_es_mic_channel);
        defaults.put("param_es_noise_reduction",
                param_es_noise_reduction);
        defaults.put("param_es_dtmf_duration",
                param_es_dtmf_duration);
        defaults.put("param_es_mode_device",
                param_es_mode_device);
        defaults.put("param_es_mode_bluetooth",
                param_es_mode_bluetooth);
        defaults.put("param_es_mode_ringtone",
                param_es_mode_ringtone);
        defaults.put("param_log_recording",
                param_log_recording);
        defaults.put("param_incoming_call",
                param_incoming_call);
        defaults.put("param_es_ping_remote_address",
                param_es_ping_remote_address);
        defaults.put("param_es_ping_remote_port",
                param_es_ping_remote_port);

        return defaults;
    }

    /**
     * Initializes the SDK.
     * @param context Context of the caller.
     */
    public static void initializeSdk(Context context) {
        // Static and independent of any instance, so it can run before an instance is constructed.
        FirebaseApp.initializeApp(context);
    }

    /**
     * Check if the policy version is valid.
     */
    private boolean isPolicyVersionValid(final Integer version) {
        // Valid means non-null and from 1 up to the agreed version, inclusive. Example: with
        // agreed version 2, versions 1 and 2 pass, while 0, 3, -1 and null fail; with agreed
        // version 0, nothing passes.
        return (version != null) && (1 <= version && version <= this.privacyPolicyVersion);
    }

    /**
     * Checks if the agreed privacy policy version is the latest one.
     */
    private boolean isAgreedWithLatestPolicy() {
        // Asks the application object for the policy version that applies to its default phone
        // number, which requires context to be a BaseComApplication.
        final int privacyPolicyVersionForToday = ((BaseComApplication) this.context)
                .getPrivacyPolicyVersionForDate(((BaseComApplication) this
                .context).getDefaultPhoneNumber());

        // True only when that version equals the agreed one.
        return privacyPolicyVersionForToday == this.privacyPolicyVersion;
    }

    /**
     * For settings stored as two int codes: the fetched boolean becomes onValue or offValue, and
     * the result is whether that differs from the stored int. Example: with on 2 and off 0, a
     * fetched true and a stored 0 give true.
     */
    private boolean isLocalValueDifferent(String remoteKey, String localKey, int localKeyIndex,
            int onValue, int offValue) {
        boolean different = false;
        ConfigValue remDisableValue = this.remoteConfig.getValue(remoteKey);

        // Source 2: the value has been fetched from the remote.
        if (remDisableValue.getSource() == 2) {
            // Reached only for a value actually fetched from the server, so a default or static
            // value never counts as a change.
            int remoteValue = remDisableValue.asBoolean() ? onValue : offValue;
            different = prefs.getIntSettingValue(localKey, localKeyIndex) != remoteValue;
        }
        return different;
    }

    /**
     * Maps a count to one of five fixed labels by the thresholds 50, 100, 500 and 1000. Example:
     * 49 gives the first label, 50 the second, and 1000 or more the last.
     */
    private String jitterCountBucket(int cnt) { // for Japanese
        if (cnt < 50)  return "0\u4ee5\u4e0a\uff5e50\u672a\u6e80";
        if (cnt < 100) return "50\u4ee5\u4e0a\uff5e100\u672a\u6e80";
        if (cnt < 500) return "100\u4ee5\u4e0a\uff5e500\u672a\u6e80";
        if (cnt < 1000) return "500\u4ee5\u4e0a\uff5e1000\u672a\u6e80";
        return "1000\u4ee5\u4e0a";
    }

    /**
     * Logs the jitter report.
     * @param sessReport Session report.
     */
    public void logJitterReport(final EsEngineJni.SessionReport sessReport) {
        // A null report logs nothing.
        if (sessReport == null) {
            return;
        }

        Logger.debug(TAG, "logJitterReport");

        final Bundle content = new Bundle();

        // All four jitter counters go through the same bucketing, so only ranges are sent, never
        // the raw counts.
        content.putString("param_delay_recovery_count",
                jitterCountBucket(sessReport.jitter.delayRecoveryCnt));

        content.putString("param_max_buffered_count",
                jitterCountBucket(sessReport.jitter.maxBufferedCnt));

        content.putString("param_underflow_count",
                jitterCountBucket(sessReport.jitter.underflowCnt));

        content.putString("param_overflow_count",
                jitterCountBucket(sessReport.jitter.overflowCnt));

        // Goes through logEvent, so the event and its parameter keys are subject to the policy
        // filter.
        logEvent("event_jitter_report", content);
    }

    /**
     * The description and network type are sent as they are, with no bucketing.
     */
    public void logNetworkError(final String errDescription, String networkType) {
        Logger.debug(TAG, "logNetworkError: " + errDescription);

        final Bundle content = new Bundle();

        // Error description
        content.putString("param_nw_error_type", errDescription);

        content.putString("param_network_type", networkType);

        logEvent("event_nw_error", content);
    }

    /**
     * Logs the result of outgoing attempts for Analytics.
     * @param success  If true, if the starting of an outgoing call has succeeded.
     */
    public void logOutgoingCountDefault(final boolean success, String networkType) {
        // Same as logOutgoingCount with Bluetooth reported as not used.
        logOutgoingCount(success, networkType, false);
    }

    /**
     * Logs the result of outgoing attempts for Analytics with a setting for whether to use Bluetooth
     * @param success  If true, if the starting of an outgoing call has succeeded.
     * @param isBluetoothUsed  If true, if Bluetooth has been used for the call.
     */
    public void logOutgoingCount(final boolean success, String networkType,
            boolean isBluetoothUsed) {
        Logger.debug(TAG, "logOutgoingCount, networkType=[" + networkType + "], "
                                                + "isBluetoothUsed=[" + isBluetoothUsed + "]");

        // Outcome and Bluetooth use are turned into fixed strings before they are put in the
        // bundle.
        final String result = success ? "Success" : "Failed";
        final String isBluetoothUsedStr = isBluetoothUsed ? "YES" : "NO";
        final Bundle content = new Bundle();
        content.putString("param_outgoing_start_result", result);
        content.putString("param_network_type", networkType);
        content.putString("param_use_bluetooth", isBluetoothUsedStr);

        // Like every log method here, sends only if the policy gate lets event_outgoing_count
        // through.
        logEvent("event_outgoing_count", content);
    }

    /**
     * Instance counterpart of logOutgoingStartFor; the call type is sent unchanged.
     */
    public void logOutgoingStart(final String outgoType) {
        Logger.debug(TAG, "logOutgoingStart");

        final Bundle content = new Bundle();

        content.putString("param_outgo_type", outgoType);

        logEvent("event_outgoing", content);
    }

    /**
     * Logs the incoming push call receive delay for FireBase when it exceeds a threshold delay time.
     * @param context Context of the caller.
     * @param delay The receive delay in msec.
     */
    public void logIncomingPushDelay(final Context context, final long delay) {
        // Stays 0 when the decrypted value is null or does not parse, and a threshold of 0
        // disables the event entirely.
        long threshold = 0L;

        try {
            // Gets threshold delay (msec.)
            String valStr = SecureSettingsUtils.decrypt(context.getString(
                               ImsTypeHolder.StringIds.defvalPushCallReceiveDelay()));

            // Integer.parseInt throws on non-numeric text, which is caught below and leaves the
            // threshold at 0.
            if (valStr != null) {
                threshold = Integer.parseInt(valStr);
            }
        } catch (final NumberFormatException e) {
            Logger.warn(TAG, "Failed to get defval_push_call_receive_delay.", e);
        }

        // Logs push call receive delay when it exceeds a threshold delay.
        if (threshold > 0L && delay >= threshold) {
            // Example: with threshold 3000 and delay 7500, the delay passes the threshold and
            // falls in the middle bucket, since it is at least 6000 but below 10000.
            Logger.debug(TAG, "Incoming push receive delayed: " +
                         String.valueOf(delay) + " msec");

            final Bundle content = new Bundle();

            // Buckets are checked from the largest down, so a delay of exactly 10000 takes the top
            // label.
            if (delay >= 10000L) {
                // event count for delayed for over 10 sec
                content.putString("param_incoming_push_delay", "10 ~ \u79d2");
            } else if (delay >= 6000L) {
                // event count for delayed for over 6 sec
                content.putString("param_incoming_push_delay", "6 ~ 9 \u79d2");
            } else {
                // event count for shorter delays
                content.putString("param_incoming_push_delay", "3 ~ 5 \u79d2");
            }

            // Sent only when the delay reaches a positive threshold, and still subject to the
            // policy filter.
            logEvent("event_incoming_push_delay", content);
        }
    }

    /**
     * Called when the log recording setting has been changed by the remote config.
     */
    public void onRemoteConfigLogRecordingChanged(Context context, boolean logRecording) {
        // Here it only logs; the class is not final, so subclasses can override it, and both fetch
        // paths call it before the new value is saved.
        Logger.debug(TAG, "onRemoteConfigLogRecordingChanged logRecording: " + logRecording);
    }

    /**
     * Empty hook that logEvent calls before filtering, so an override sees every event and the
     * bundle before any keys are removed.
     */
    public void onEventLogged(String eventName, Bundle content) { }

    /**
     * Sets the user property of sip server and public uid for FirebaseAnalytics.
     */
    public void refreshUserProperties(Context context) {
        // Same two calls as updateUserProperties.
        setUserPropPublicUid(context);
        setUserPropSipServer(context);
    }

    /**
     * Sets the user property of public uid for FirebaseAnalytics.
     */
    public void setUserPropPublicUid(final Context context) {
        Logger.debug(TAG, "setUserPropPublicUid");

        // Uses a fresh handler for the given context, not the prefs field.
        SettingsHandler prefs = new SettingsHandler(context);
        String uid = null;

        // On ConfigurationException uid stays null and is replaced with "null" below.
        try {
            uid = prefs.getSettingValue("framework.core", 327681).toString();
        } catch (ConfigurationException ex) {
            Logger.info(TAG, "failed to load public uid", ex);
        }

        // A missing or empty value is sent as the literal text "null", so the property is always
        // given a non-empty value.
        if (TextUtils.isEmpty(uid)) {
            uid = "null";
        }

        this.setUserProperty("prop_public_uid", uid);
    }

    public void setUserPropSipServer(final Context context) {
        Logger.debug(TAG, "setUserPropSipServer");

        SettingsHandler prefs = new SettingsHandler(context);
        // The SIP server setting is read as a string, and an empty result is sent as "null" like
        // the uid.
        String sipServer = prefs.getStringSettingValue(
                "framework",
                262147);

        if (TextUtils.isEmpty(sipServer)) {
            sipServer = "null";
        }

        this.setUserProperty("prop_sip_server", sipServer);
    }

    public void setUserProperty(final String name, final String value) {
        // The name is checked against the same policy map as events; below version 2 an unmapped
        // or out-of-range property name is not sent.
        final boolean isEventAllowed = this.isEventAllowed(name);

        if (isEventAllowed) {
            return;
        }

        analytics.setUserProperty(name, value);
    }

    /**
     * Setup Firebase
     */
    public void setupFirebase() {
        // Has to come first: isAgreedWithLatestPolicy, the map load and every enabled check read
        // this value.
        privacyPolicyVersion = SettingsUtil.getPrivacyPolicyAgreedVersion(context);
        agreedWithLatestPolicy = isAgreedWithLatestPolicy();
        Logger.debug(TAG, "setupFirebase privacyPolicyAgreementVersion: "
                + privacyPolicyVersion + " isAgreedWithLatestPrivacyPolicy: " +
                agreedWithLatestPolicy);

        // The map is loaded before the collectors are switched, since Analytics below version 2
        // depends on whether any mapped version is valid.
        this.loadPrivacyPolicyVersionMap(context);
        setupFirebaseFunctions();
    }

    /**
     * Setup FireBase Function
     */
    public void setupFirebaseFunctions() {
        // A missing settings item counts as Firebase being off.
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, DefaultKeys.DEFAULT_KEY,
                VoipConfig.B_FIREBASE_ENABLED);

        this.firebaseEnabled = item != null && item.getBoolValue();
        Logger.debug(TAG, "setupFirebaseFunctions mIsFirebaseEnabled: " + firebaseEnabled);

        // Each of the four setters reads firebaseEnabled and privacyPolicyVersion, so both must be
        // set before these calls.
        setAnalyticsCollectionEnabled();
        setCrashlyticsCollectionEnabled();
        setPerformanceCollectionEnabled();
        // Runs last; remoteConfig stays null until this line.
        setupFirebaseRemoteConfig(context);
    }

    /**
     * Maps a call length in milliseconds to one of four fixed labels by the thresholds 5, 30 and
     * 60 minutes.
     */
    protected String callDurationBucketFor(long ms) { // for Japanese
        // One minute is 60,000 ms, so the thresholds are 300,000, 1,800,000 and 3,600,000 ms.
        // Example: 45 minutes is 2,700,000 ms and gets the third label.
        long minute = 1000L * 60L;

        if (ms < (minute * 5)) {
            return "5\u5206\u672a\u6e80";
        } else if (ms < (minute * 30L)) {
            return "5\u5206\u4ee5\u4e0a30\u5206\u672a\u6e80";
        } else if (ms < (minute * 60L)) {
            return "30\u5206\u4ee5\u4e0a1\u6642\u9593\u672a\u6e80";
        }

        return "1\u6642\u9593\u4ee5\u4e0a";
    }

    public void updatePushCallUserProperties(Context context) {
        updateUserProperties(context);
        // Also refreshes the incoming-call property from the current push-call setting.
        setUserPropIncomingCall(context, PushCallHelper.isPushCallEnabled(context));
    }

    public void updateUserProperties(Context context) {
        setUserPropPublicUid(context);
        setUserPropSipServer(context);
    }

    /**
     * Checks if any policy agreement version is valid.
     */
    protected boolean isAnyPolicyVersionValid() {
        // True as soon as one mapped name has a valid version; an empty map gives false.
        boolean result = false;

        for (Integer version : policyVersionByKey.values()) {
            if (isPolicyVersionValid(version)) {
                // Returns true if the version is ok.
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Fetches remote config and applies parameters.
     */
    public void fetchAndApplyRemoteConfig(Context context) {
        // Before setupFirebase this always returns here, because privacyPolicyVersion is still 0.
        if (!isFirebaseRemoteConfigEnabled()) {
            Logger.debug(TAG, "fetchAndApplyRemoteConfig skip: disabled.");
            return;
        }

        Logger.debug(TAG, "fetchAndApplyRemoteConfig start");
        boolean activated = false;
        // The Boolean result of this task is read below once the task has completed successfully.
        Task<Boolean> task = remoteConfig.i();

        try {
            // Tasks.await blocks the calling thread and throws IllegalStateException on the main
            // thread, so this method has to run on a worker thread.
            Tasks.await(task);
        } catch (ExecutionException | InterruptedException e) {
            Logger.warn(TAG, "RemoteConfig fetch await failed.", e);
        }

        Logger.debug(TAG, "RemoteConfig fetch isComplete: " + task.isComplete() +
                " isSuccessful: " + task.isSuccessful());
        // A failed or interrupted wait leaves the task incomplete or failed; in that case no
        // setting is touched.
        if (task.isComplete() && task.isSuccessful()) {
            // The result is only logged; the settings below are applied whether or not it is true.
            activated = task.getResult();
            Logger.debug(TAG, "RemoteConfig params activated: "  + String.valueOf(activated));

            int configValue;

            // Each block follows the same pattern: compare the fetched value with the stored one,
            // then write it to prefs and push the same value to CallControl. The last argument
            // picks the comparison type: 1 int, 3 boolean, 11 string.
            if (isRemoteConfigChanged("param_echo_canceller_normal",
                    "spitz.call", 131097,
                    3)) {
                final boolean echoCancellerNormal = remoteConfig.getBoolean("param_echo_canceller_normal");
                Logger.debug(TAG, "echoCancellerNormal: " + echoCancellerNormal);

                prefs.setBooleanSetting("spitz.call",
                        131097, echoCancellerNormal);
                CallControl.syncBoolConfig(131097, echoCancellerNormal);
            }

            // AGC is stored as int 1 or 0, so the boolean is compared through
            // isLocalValueDifferent instead of as a boolean setting.
            if (isLocalValueDifferent("param_use_agc",
                                    "spitz.call",
                                    1114129, 1, 0)) {
                final boolean useAgc = remoteConfig.getBoolean("param_use_agc");
                Logger.debug(TAG, "useAgc: " + useAgc);

                if (useAgc) {
                    prefs.setIntSetting("spitz.call",
                                        1114129, 1);
                    CallControl.syncIntConfig(1114129, 1);
                } else {
                    prefs.setIntSetting("spitz.call",
                                        1114129, 0);
                    CallControl.syncIntConfig(1114129, 0);
                }
            }

            // The send gain stored here is the same setting the AGC default compares against in
            // buildRemoteConfigDefaults.
            if (isRemoteConfigChanged("param_send_gain",
                    "spitz.call", 65583, 1)) {
                // Numbers come back as long and are cast to int when stored, keeping only the low
                // 32 bits of a value outside the int range.
                final long sendGain = remoteConfig.getLong("param_send_gain");
                Logger.debug(TAG, "sendGain: " + sendGain);

                prefs.setIntSetting("spitz.call",
                        65583, (int) sendGain);
                CallControl.syncIntConfig(65583, (int) sendGain);
            }

            if (isRemoteConfigChanged("param_receive_gain",
                    "spitz.call", 65584, 1)) {
                final long receiveGain = remoteConfig.getLong("param_receive_gain");
                Logger.debug(TAG, "receiveGain: " + receiveGain);

                prefs.setIntSetting("spitz.call",
                        65584, (int) receiveGain);
                CallControl.syncIntConfig(65584, (int) receiveGain);
            }

            if (isRemoteConfigChanged("param_es_sampling_rate",
                    "spitz.call", 1114171, 1)) {
                final long samplingRate = remoteConfig.getLong("param_es_sampling_rate");
                Logger.debug(TAG, "samplingRate: " + samplingRate);

                prefs.setIntSetting("spitz.call",
                        1114171, (int) samplingRate);
                CallControl.syncIntConfig(1114171, (int) samplingRate);
            }

            // The IP precedence is also copied into the network-monitor setting under the default
            // key.
            if (isRemoteConfigChanged("param_es_ip_precedence",
                    "spitz.call", 1114170, 1)) {
                final long rtpPrecedence = remoteConfig.getLong("param_es_ip_precedence");
                Logger.debug(TAG, "rtpPrecedence: " + rtpPrecedence);

                prefs.setIntSetting("spitz.call",
                        1114170, (int) rtpPrecedence);
                CallControl.syncIntConfig(1114170, (int) rtpPrecedence);

                prefs.setIntSetting(DefaultKeys.DEFAULT_KEY,
                        VoipConfig.I_NETWORK_MONITOR_IP_PRECEDENCE, (int) rtpPrecedence);
            }

            if (isRemoteConfigChanged("param_es_spk_channel",
                    "spitz.call", 1114172, 1)) {
                final long spkChannel = remoteConfig.getLong("param_es_spk_channel");
                Logger.debug(TAG, "spkChannel: " + spkChannel);

                prefs.setIntSetting("spitz.call",
                        1114172, (int) spkChannel);
                CallControl.syncIntConfig(1114172, (int) spkChannel);
            }

            if (isRemoteConfigChanged("param_es_mic_channel",
                    "spitz.call", 1114173, 1)) {
                final long micChannel = remoteConfig.getLong("param_es_mic_channel");
                Logger.debug(TAG, "micChannel: " + micChannel);

                prefs.setIntSetting("spitz.call",
                        1114173, (int) micChannel);
                CallControl.syncIntConfig(1114173, (int) micChannel);
            }

            // Noise reduction uses 2 for on and 0 for off, and the write below uses the same
            // mapping.
            if (isLocalValueDifferent("param_es_noise_reduction",
                                        "spitz.call",
                                        1114175, 2, 0)) {
                final boolean useNoiseReduction = remoteConfig.getBoolean("param_es_noise_reduction");
                Logger.debug(TAG, "useNoiseReduction: " + useNoiseReduction);

                configValue = useNoiseReduction ? 2 : 0;
                prefs.setIntSetting("spitz.call",
                                    1114175, configValue);
                CallControl.syncIntConfig(1114175, configValue);
            }

            // A changed DTMF duration also recomputes two derived settings from it.
            if (isRemoteConfigChanged("param_es_dtmf_duration",
                    "spitz.call", 1114174, 1)) {
                final long dtmfDuration = remoteConfig.getLong("param_es_dtmf_duration");
                Logger.debug(TAG, "dtmfDuration: " + dtmfDuration);

                prefs.setIntSetting("spitz.call",
                        1114174, (int) dtmfDuration);
                CallControl.syncIntConfig(1114174, (int) dtmfDuration);

                // The deltas come from encrypted resource strings; Integer.parseInt throws if the
                // decrypted text is not numeric, and nothing catches that here.
                String encrypted_dtmf_interval_delta = context.getString(
                        ImsTypeHolder.StringIds.defvalDtmfIntervalDelta());
                String decrypted_dtmf_interval_delta =
                        ImsSettingsUtils.decryptValue(encrypted_dtmf_interval_delta);
                int dtmf_interval_delta = Integer.parseInt(decrypted_dtmf_interval_delta);
                // Example: a duration of 100 with a delta of 40 stores an interval of 140.
                int dtmf_interval = (int) dtmfDuration + dtmf_interval_delta;

                prefs.setIntSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.I_DTMF_INTERVAL,
                        dtmf_interval);
                SettingsUtil.logSettingItem(context, DefaultKeys.DEFAULT_KEY,
                        VoipConfig.I_DTMF_INTERVAL);

                String encrypted_dtmf_delay_period_delta =
                        context.getString(ImsTypeHolder.StringIds.defvalDtmfDelayPeriodDelta());
                String decrypted_dtmf_delay_period_delta =
                        ImsSettingsUtils.decryptValue(encrypted_dtmf_delay_period_delta);
                int dtmf_delay_period_delta = Integer.parseInt(decrypted_dtmf_delay_period_delta);
                // The delay period is derived in the same way, as the duration plus its own delta.
                int dtmf_delay_period = (int) dtmfDuration + dtmf_delay_period_delta;

                prefs.setIntSetting(DefaultKeys.DEFAULT_KEY,
                        VoipConfig.I_DTMF_DELAY_PERIOD, dtmf_delay_period);
                SettingsUtil.logSettingItem(context, DefaultKeys.DEFAULT_KEY,
                        VoipConfig.I_DTMF_DELAY_PERIOD);
            }

            if (isRemoteConfigChanged("param_es_mode_device",
                    "spitz.call", 1114176, 1)) {
                final int modeDevice = (int) remoteConfig.getLong("param_es_mode_device");
                Logger.debug(TAG, "modeDevice: " + modeDevice);

                prefs.setIntSetting("spitz.call",
                        1114176, modeDevice);
                CallControl.syncIntConfig(1114176, modeDevice);
            }

            if (isRemoteConfigChanged("param_es_mode_bluetooth",
                    "spitz.call", 1114177, 1)) {
                final int modeBluetooth = (int) remoteConfig.getLong("param_es_mode_bluetooth");
                Logger.debug(TAG, "modeBluetooth: " + modeBluetooth);

                prefs.setIntSetting("spitz.call",
                        1114177, modeBluetooth);
                CallControl.syncIntConfig(1114177, modeBluetooth);
            }

            if (isRemoteConfigChanged("param_es_mode_ringtone",
                    "spitz.call", 1114178, 1)) {
                final int modeRingtone = (int) remoteConfig.getLong("param_es_mode_ringtone");
                Logger.debug(TAG, "modeRingtone: " + modeRingtone);

                prefs.setIntSetting("spitz.call",
                        1114178, modeRingtone);
                CallControl.syncIntConfig(1114178, modeRingtone);
            }

            // Log recording is stored under the default key as a boolean and is not sent to
            // CallControl.
            if (isRemoteConfigChanged("param_log_recording",
                    DefaultKeys.DEFAULT_KEY,
                    VoipConfig.B_LOG_RECORDING,
                    3)) {
                final boolean logRecording = remoteConfig.getBoolean("param_log_recording");
                Logger.debug(TAG, "logRecording: " + logRecording);

                // The callback runs before the new value is saved, so an override still reads the
                // old setting.
                onRemoteConfigLogRecordingChanged(context, logRecording);
                prefs.setBooleanSetting(DefaultKeys.DEFAULT_KEY,
                        VoipConfig.B_LOG_RECORDING, logRecording);
            }

            // Type 11 compares the fetched string with the stored one using equals.
            if (isRemoteConfigChanged("param_es_ping_remote_address",
                    "spitz.call",
                    1245188,
                    11)) {
                final String pingRemoteAddress =
                        remoteConfig.getString("param_es_ping_remote_address");
                Logger.debug(TAG, "pingRemoteAddress: " + pingRemoteAddress);

                prefs.setStringSetting("spitz.call",
                        1245188, pingRemoteAddress);
                CallControl.syncStringConfig(1245188,
                        pingRemoteAddress);
            }

            // The ping port is compared and stored as an int, like the other numeric settings.
            if (isRemoteConfigChanged("param_es_ping_remote_port",
                    "spitz.call", 1114184, 1)) {
                final int pingRemotePort =
                        (int) remoteConfig.getLong("param_es_ping_remote_port");
                Logger.debug(TAG, "pingRemotePort: " + pingRemotePort);

                prefs.setIntSetting("spitz.call",
                        1114184, pingRemotePort);
                CallControl.syncIntConfig(1114184, pingRemotePort);
            }
        }
        Logger.debug(TAG, "fetchAndApplyRemoteConfig end");
    }

    /**
     * Fetches remote config and applies parameters for ReceiverService.
     */
    public void fetchAndApplyRemoteConfigForService(Context context,
            boolean isInstrumentedTestMode) {
        // Uses the same enabled check as fetchAndApplyRemoteConfig, so it returns early under the
        // same conditions.
        if (!isFirebaseRemoteConfigEnabled()) {
            Logger.debug(TAG, "fetchAndApplyRemoteConfigForService skip: disabled.");
            return;
        }

        Logger.debug(TAG, "fetchAndApplyRemoteConfigForService start " );
        // Applies the call settings first; that call does its own blocking fetch before the second
        // one below.
        fetchAndApplyRemoteConfig(context);

        boolean activated = false;
        // A second fetch task, awaited the same way and also needing a worker thread.
        Task<Boolean> task = this.remoteConfig.i();
        int configValue;

        try {
            Tasks.await(task);
        } catch (ExecutionException | InterruptedException e) {
            Logger.warn(TAG, "RemoteConfig fetch await failed.", e);
        }

        Logger.debug(TAG, "RemoteConfig fetch isComplete: " + task.isComplete() +
                " isSuccessful: " + task.isSuccessful());
        if (task.isComplete() && task.isSuccessful()) {
            activated = task.getResult();
            Logger.debug(TAG, "RemoteConfig params activated: " + String.valueOf(activated));
            // The SIP TOS setting is handled by hand instead of through isRemoteConfigChanged,
            // because the fetched number is an index into a resource array.
            ConfigValue value = this.remoteConfig.getValue("param_sip_ip_header_tos");

            // Source 2: the value has been fetched from the remote.
            if (value.getSource() == 2) {
                int sipTos = (int) remoteConfig.getLong("param_sip_ip_header_tos");

                // Only 0 to 5 are accepted; any other fetched value stores -1.
                if ((sipTos < 0) || (sipTos > 5)) {
                    configValue = -1;

                    Logger.notice(TAG, "Invalid sipTos: " + sipTos + " value: " + configValue);
                    prefs.setIntSetting("framework",
                                        65567, configValue);
                } else {
                    String[] sipTosValues = context.getResources().getStringArray(
                            ImsTypeHolder.ArrayIds.sipTosValues());

                    // A missing array, or one without exactly six entries, leaves the setting
                    // untouched.
                    if (sipTosValues != null && sipTosValues.length == 6) {
                        // The array is read in reverse. Example: a fetched 0 reads index 5, and a
                        // fetched 5 reads index 0.
                        final String sipTosStr = sipTosValues[5 -sipTos];
                        // Stays -1 if the entry is empty or does not parse, and then nothing is
                        // written.
                        configValue = -1;

                        if (!TextUtils.isEmpty(sipTosStr)) {
                            try {
                                configValue = Integer.parseInt(sipTosStr);
                            } catch (final NumberFormatException e) {
                                Logger.warn(TAG, "Failed to update sipTos.", e);
                            }
                        }

                        if (configValue != -1) {
                            final int current = prefs.getIntSettingValue(
                                    "framework",
                                    65567);

                            // Written only when the value differs from the current one.
                            if (configValue != current) {
                                Logger.debug(TAG, "sipTos: " + sipTos + " value: " + configValue);
                                prefs.setIntSetting("framework",
                                                65567, configValue);
                            }
                        }
                    }
                }
            }

            if (isRemoteConfigChanged("param_invite_wait_timer",
                    "framework.core",
                    65554, 1)) {
                final long inviteWaitTimer = remoteConfig.getLong("param_invite_wait_timer");
                Logger.debug(TAG, "inviteWaitTimer: " + inviteWaitTimer);

                // The invite wait timer is stored only in prefs and is not pushed to CallControl.
                prefs.setIntSetting("framework.core",
                                    65554,
                                    (int) inviteWaitTimer);
            }

            // The same log-recording check as in fetchAndApplyRemoteConfig, repeated after this
            // second fetch.
            if (isRemoteConfigChanged("param_log_recording",
                    DefaultKeys.DEFAULT_KEY, VoipConfig.B_LOG_RECORDING,
                    3)) {
                final boolean logRecording = remoteConfig.getBoolean("param_log_recording");
                Logger.debug(TAG, "logRecording: " + logRecording);

                onRemoteConfigLogRecordingChanged(context, logRecording);
                prefs.setBooleanSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.B_LOG_RECORDING,
                                logRecording);
            }

            // Test mode skips the push-call changes, so those settings and the service start are
            // left alone.
            if (!isInstrumentedTestMode) {
                if (isRemoteConfigChanged("param_incoming_call",
                        "framework",
                        131098,
                        3)) {
                    final boolean isPushCallEnabled = remoteConfig.getBoolean("param_incoming_call");
                    Logger.debug(TAG, "isPushCallEnabled: " + isPushCallEnabled);

                    // Stores the new push-call setting before the confirmation flag is checked.
                    PushCallHelper.setPushCallEnabled(context, isPushCallEnabled);
                    // Turning push calls on also marks the confirmation as done if it is not
                    // already; turning them off leaves the flag as it is.
                    if (isPushCallEnabled && !PushCallHelper.isConfirmDone(context)) {
                        Logger.debug(TAG, "setPushCallConfirmDone: true");
                        PushCallHelper.setPushCallConfirmDone(context, true);
                    }

                    Logger.debug(TAG, "RemoteConfig startSendPushCallSettingService");
                    // Starts the push-call settings service with the boot-fetch event name as its
                    // reason.
                    PushCallHelper.startSendPushCallSettingService(context, BootEvent.ON_BOOT_FETCH.toString());
                }
            }
        }
        Logger.debug(TAG, "fetchAndApplyRemoteConfigForService end");
    }

    /**
     * From version 2 on, the Firebase switch decides. Below 2, the result depends only on whether
     * any mapped version is valid, even when the switch is off.
     */
    protected boolean isFirebaseAnalyticsEnabled() {
        final boolean isUnknownKeyCollectionEnabled = this.privacyPolicyVersion >= 2;
        boolean result = isUnknownKeyCollectionEnabled ?
                this.firebaseEnabled : isAnyPolicyVersionValid();
        Logger.verbose(TAG, "isFirebaseAnalyticsEnabled: "  + result);
        return result;
    }

    protected boolean isFirebaseCrashlyticsEnabled() {
        final boolean isUnknownKeyCollectionEnabled = this.privacyPolicyVersion >= 2;
        // Off below version 2 whatever the switch says.
        boolean result = isUnknownKeyCollectionEnabled ? this.firebaseEnabled : false;
        Logger.verbose(TAG, "isFirebaseCrashlyticsEnabled: "  + result);
        return result;
    }

    protected boolean isFirebasePerformanceMonitorEnabled() {
        final boolean isUnknownKeyCollectionEnabled = this.privacyPolicyVersion >= 2;
        // Same rule as Crashlytics.
        boolean result = isUnknownKeyCollectionEnabled ? this.firebaseEnabled : false;
        Logger.verbose(TAG, "isFirebasePerformanceMonitorEnabled: "  + result);
        return result;
    }

    protected boolean isFirebaseRemoteConfigEnabled() {
        final boolean isUnknownKeyCollectionEnabled = this.privacyPolicyVersion >= 2;
        // Same rule again; this check guards both fetch methods and setupFirebaseRemoteConfig.
        boolean result = isUnknownKeyCollectionEnabled ? this.firebaseEnabled : false;
        Logger.verbose(TAG, "isFirebaseRemoteConfigEnabled: " + result);
        return result;
    }

    /**
     * Returns true only when the value was fetched from the server and differs from the stored
     * local setting of the type given by valSrc.
     */
    protected boolean isRemoteConfigChanged(String remoteKey, String localKey,
            int localKeyIndex, int valSrc) {
        boolean result = false;
        ConfigValue remValue = remoteConfig.getValue(remoteKey);

        // Checks the local setting key is changed.
        // Source 2: fetched from the remote. Types: 1 int, 3 boolean, 11 string.
        if (remValue.getSource() == 2) {
            // Any type code other than 1, 3 or 11 gives false, so the setting is never updated.
            switch (valSrc) {
            case 1:
                // Example: a fetched 12 against a stored 10 gives true.
                result = ((int) remValue.asLong()
                            != prefs.getIntSettingValue(localKey, localKeyIndex));
                break;

            case 3:
                // Boolean settings are read through isEnabledSetting, not as raw ints.
                result = (prefs.isEnabledSetting(localKey,
                            localKeyIndex) != remValue.asBoolean());
                break;

            case 11:
                // If the stored string is null, equals returns false and the setting counts as
                // changed.
                result = !remValue.asString().equals(prefs.
                        getStringSettingValue(localKey, localKeyIndex));
                break;

            default:
                break;
            }
        }

        return result;
    }

    /**
     * Log the call duration.
     * @param ms  Call duration in ms.
     */
    public void logCallDuration(final long ms) {
        Logger.debug(TAG, "logCallDuration");

        final Bundle content = new Bundle();

        // Only the duration bucket label is sent, not the exact length.
        content.putString("param_call_duration",
                            callDurationBucketFor(ms));

        logEvent("event_call_duration", content);
    }

    /**
     * Log the call start hour.
     */
    public void logCallStartTime() {
        Logger.debug(TAG, "logCallStartTime");

        final Bundle content = new Bundle();

        // The start hour is sent as a two-digit string.
        content.putString("param_call_start_time",
                            currentHourOfDay());

        logEvent("event_call_start_time", content);
    }

    /**
     * Log total call duration.
     * @param duration Call duration in ms.
     */
    public void logCallTotalDuration(final long duration) {
        Logger.debug(TAG, "logCallTotalDuration");

        final Bundle content = new Bundle();

        // Integer division truncates. Example: 1999 ms is sent as 1 second.
        content.putLong("param_call_total_duration", duration / 1000L);

        logEvent("event_call_total_duration", content);
    }

    /**
     * Sends an Analytics event.
     * @param event FireBase event ID.
     * @param content Content information.
     */
    public void logEvent(final String event, final Bundle content) {
        // The hook sees the event before filtering, even when it is dropped afterwards.
        this.onEventLogged(event, content);
        // A true result means the event is dropped; filtering may also remove keys from the
        // caller's bundle in place.
        final boolean shouldReturn = filterEventBundle(event, content);
        if (shouldReturn){
            return;
        }

        // Sent with whatever keys are left after filtering.
        analytics.logEvent(event, content);
    }

    /**
     * Logs the result of incoming attempts for Analytics.
     * @param success  If true, if the starting of an incoming call has succeeded.
     */
    public void logIncomingCountDefault(final boolean success, String networkType) {
        // Same as logIncomingCount with Bluetooth reported as not used.
        logIncomingCount(success, networkType, false);
    }

    /**
     * Logs the result of incoming attempts for Analytics with a setting for whether to use Bluetooth
     * @param success  If true, if the starting of an incoming call has succeeded.
     * @param isBluetoothUsed  If true, if Bluetooth has been used for the call.
     */
    public void logIncomingCount(final boolean success, String networkType,
            boolean isBluetoothUsed) {
        Logger.debug(TAG, "logIncomingCount, networkType=[" + networkType + "], "
                + "isBluetoothUsed=[" + isBluetoothUsed + "]");

        // Uses the same fixed strings as the outgoing count.
        final String result = success ? "Success" : "Failed";
        final String isBluetoothUsedStr = isBluetoothUsed ?
                "YES" : "NO";
        final Bundle content = new Bundle();
        content.putString("param_incoming_start_result", result);
        content.putString("param_network_type", networkType);
        content.putString("param_use_bluetooth", isBluetoothUsedStr);

        // Gated by the policy map like every other event.
        logEvent("event_incoming_count", content);
    }
}
