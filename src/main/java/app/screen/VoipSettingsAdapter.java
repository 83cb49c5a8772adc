package app.screen;

import android.content.Context;
import android.text.TextUtils;

import app.util2.Equality;
import app.util2.LoggingConfig;
import app.voip.settings.ScreenHelper;
import app.voip.settings.VoipConfig;
import bus.KeyedException;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.settings.ImsSettingsItem;
import com.altaria.android.ims.settings.ImsSettingsUtils;
import util.DeviceProfile;
import util.Logger;

/**
 * Links the resource defaults, the IMS settings provider and settingsStore. start() writes
 * defaults from string resources into the provider once per defvalHash. loadAllSettings() and
 * refreshSettings() copy provider values into settingsStore.
 */
public class VoipSettingsAdapter
        extends ScreenHelper
        implements OssSettings {
    
    private final Context context;
    /**
     * This is the same object passed to the superclass as config.
     */
    private final VoipConfig settingsStore;
    
    // set once the one-time part of loadAllSettings has run
    private boolean initialized;
    
    public VoipSettingsAdapter(final Context context, final VoipConfig config) {
        super(context, config);
        this.context = context;
        settingsStore = config;
    }
    
    /**
     * Booleans are parsed from the raw resource text without decryptValue, unlike the int, long
     * and string readers. Boolean.valueOf gives true only for "true" in any letter case; any other
     * text gives false.
     */
    private boolean getBooleanSetting(final int r) {
        return Boolean.valueOf(context.getString(r));
    }
    
    /**
     * A decrypted value that is not a plain decimal within int range throws NumberFormatException.
     * Nothing in start() catches it, so start() stops before markInitDone() and the whole default
     * set is applied again on the next call.
     */
    private int getIntSetting(final int r) {
        return Integer.valueOf(getStringSetting(r));
    }
    
    /**
     * The same rule as getIntSetting applies, with long range.
     */
    private long getLongSetting(final int r) {
        return Long.valueOf(getStringSetting(r));
    }
    
    /**
     * Int, long and string resources are all read through decryptValue.
     */
    private String getStringSetting(final int r) {
        return ImsSettingsUtils.decryptValue(context.getString(r));
    }
    
    private void applyBooleanSetting(final int sharedPreferenceKey, final boolean isRestartRequired,
            final int stringsXmlResourceId) {
        saveBooleanSetting(sharedPreferenceKey, isRestartRequired, getBooleanSetting(stringsXmlResourceId));
    }
    
    /**
     * The numeric argument after the config key differs per type: 3 here, and 1, 2 and 11 in the
     * int, long and string savers. Keep it paired with the matching setDefault call when copying a
     * saver.
     */
    private void saveBooleanSetting(final int sharedPreferenceKey, final boolean isRestartRequired,
            final boolean value) {
        final ImsSettingsItem item = new ImsSettingsItem.ImsSettingsItemBuilder(DEFAULT_KEY, 1, sharedPreferenceKey,
                VoipConfig.getConfigKey(sharedPreferenceKey), 3).setRestart(isRestartRequired).setDefaultBool(value)
                        .build();
        ImsSettingsUtils.saveItem(context, item);
    }
    
    private void applyIntSetting(final int sharedPreferenceKey, final boolean isRestartRequired,
            final int stringsXmlResourceId) {
        saveIntSetting(sharedPreferenceKey, isRestartRequired, getIntSetting(stringsXmlResourceId));
    }
    
    private void saveIntSetting(final int sharedPreferenceKey, final boolean isRestartRequired, final int value) {
        final ImsSettingsItem item = new ImsSettingsItem.ImsSettingsItemBuilder(DEFAULT_KEY, 1, sharedPreferenceKey,
                VoipConfig.getConfigKey(sharedPreferenceKey), 1).setRestart(isRestartRequired).setDefaultInt(value)
                        .build();
        ImsSettingsUtils.saveItem(context, item);
    }
    
    private void applyLongSetting(final int sharedPreferenceKey, final boolean isRestartRequired,
            final int stringsXmlResourceId) {
        saveLongSetting(sharedPreferenceKey, isRestartRequired, getLongSetting(stringsXmlResourceId));
    }
    
    private void saveLongSetting(final int sharedPreferenceKey, final boolean isRestartRequired, final long value) {
        final ImsSettingsItem item = new ImsSettingsItem.ImsSettingsItemBuilder(DEFAULT_KEY, 1, sharedPreferenceKey,
                VoipConfig.getConfigKey(sharedPreferenceKey), 2).setRestart(isRestartRequired).setDefaultLong(value)
                        .build();
        ImsSettingsUtils.saveItem(context, item);
    }
    
    private void applyStringSetting(final int sharedPreferenceKey, final boolean isRestartRequired,
            final int stringsXmlResourceId) {
        saveStringSetting(sharedPreferenceKey, isRestartRequired, getStringSetting(stringsXmlResourceId));
    }
    
    private void saveStringSetting(final int sharedPreferenceKey, final boolean isRestartRequired,
            final String value) {
        final ImsSettingsItem item = new ImsSettingsItem.ImsSettingsItemBuilder(DEFAULT_KEY, 1, sharedPreferenceKey,
                VoipConfig.getConfigKey(sharedPreferenceKey), 11).setRestart(isRestartRequired).setDefaultString(value)
                        .build();
        ImsSettingsUtils.saveItem(context, item);
    }
    
    /**
     * Returns true only when the hash stored in the provider matches the hash in the resources.
     * Any failure counts as not done, so start() reapplies every default.
     */
    private boolean isInitDone() {
        try {
            final String defaultHash = getStringSetting(ImsTypeHolder.StringIds.defvalHash());
            final String settingsHash = ImsSettingsUtils.getItem(context, DEFAULT_KEY, VoipConfig.S_DEFVAL_HASH)
                    .getStringValue();
            
            final boolean isInitDone = Equality.equalsNullSafe(defaultHash, settingsHash, false);
            Logger.debug("VoIPSettingsAdapter", "isInitDone: done=[" + isInitDone + "]");
            Logger.verbose("VoIPSettingsAdapter", "isInitDone: defval.xml=[" + defaultHash + "], settings=[" + settingsHash + "]");
            return isInitDone;
        } catch (final Exception ignore) {}
        Logger.debug("VoIPSettingsAdapter", "isInitDone got exception: done=[false]");
        return false;
    }
    
    /**
     * Copies one provider item into settingsStore. A missing item is logged and leaves the stored
     * value as it was. The store is written only when the value differs. A KeyedException is
     * logged, and the caller goes on with the next key.
     */
    private void loadBooleanSetting(final int sharedPreferenceKey) {
        final ImsSettingsItem item = ImsSettingsUtils.getItem(context, DEFAULT_KEY, sharedPreferenceKey);
        if (item == null) {
            Logger.warn("VoIPSettingsAdapter",
                    "setting item not found. keyName=[" + VoipConfig.getConfigKey(sharedPreferenceKey) + "]");
            return;
        }
        try {
            final boolean booleanValue = item.getBoolValue();
            final boolean original = settingsStore.getBoolean(sharedPreferenceKey);
            if (booleanValue != original) {
                settingsStore.setBoolean(sharedPreferenceKey, booleanValue);
                Logger.debug("VoIPSettingsAdapter", "update setting. keyName=[" + VoipConfig.getConfigKey(sharedPreferenceKey)
                        + "], value=[" + booleanValue + "]");
            }
        } catch (final KeyedException e) {
            Logger.error("VoIPSettingsAdapter",
                    "failed to load setting. keyName=[" + VoipConfig.getConfigKey(sharedPreferenceKey) + "]", e);
        }
    }
    
    /**
     * This follows the same rules as loadBooleanSetting, for int values.
     */
    private void loadIntSetting(final int sharedPreferenceKey) {
        final ImsSettingsItem item = ImsSettingsUtils.getItem(context, DEFAULT_KEY, sharedPreferenceKey);
        if (item == null) {
            Logger.warn("VoIPSettingsAdapter",
                    "setting item not found. keyName=[" + VoipConfig.getConfigKey(sharedPreferenceKey) + "]");
            return;
        }
        try {
            final int intValue = item.getIntValue();
            final int original = settingsStore.getInt(sharedPreferenceKey);
            if (intValue != original) {
                settingsStore.setInt(sharedPreferenceKey, intValue);
                Logger.debug("VoIPSettingsAdapter", "update setting. keyName=[" + VoipConfig.getConfigKey(sharedPreferenceKey)
                        + "], value=[" + intValue + "]");
            }
        } catch (final KeyedException e) {
            Logger.error("VoIPSettingsAdapter",
                    "failed to load setting. keyName=[" + VoipConfig.getConfigKey(sharedPreferenceKey) + "]", e);
        }
    }
    
    /**
     * This follows the same rules, for long values, but changes are logged at verbose rather than
     * debug level.
     */
    private void loadLongSetting(final int sharedPreferenceKey) {
        final ImsSettingsItem item = ImsSettingsUtils.getItem(context, DEFAULT_KEY, sharedPreferenceKey);
        if (item == null) {
            Logger.warn("VoIPSettingsAdapter",
                    "setting item not found. keyName=[" + VoipConfig.getConfigKey(sharedPreferenceKey) + "]");
            return;
        }
        try {
            final long longValue = item.getLongValue();
            final long original = settingsStore.getLong(sharedPreferenceKey);
            if (longValue != original) {
                settingsStore.setLong(sharedPreferenceKey, longValue);
                Logger.verbose("VoIPSettingsAdapter", "update setting. keyName=[" + VoipConfig.getConfigKey(sharedPreferenceKey)
                        + "], value=[" + longValue + "]");
            }
        } catch (final KeyedException e) {
            Logger.error("VoIPSettingsAdapter",
                    "failed to load setting. keyName=[" + VoipConfig.getConfigKey(sharedPreferenceKey) + "]", e);
        }
    }
    
    /**
     * This follows the same rules, for strings. TextUtils.equals treats two nulls as equal but
     * null and empty as different, so a change between null and empty is written. Only the key
     * name is logged, never the value.
     */
    private void loadStringSetting(final int sharedPreferenceKey) {
        final ImsSettingsItem item = ImsSettingsUtils.getItem(context, DEFAULT_KEY, sharedPreferenceKey);
        if (item == null) {
            Logger.warn("VoIPSettingsAdapter",
                    "setting item not found. keyName=[" + VoipConfig.getConfigKey(sharedPreferenceKey) + "]");
            return;
        }
        try {
            final String stringValue = item.getStringValue();
            if (!TextUtils.equals(stringValue, settingsStore.getString(sharedPreferenceKey))) {
                settingsStore.setString(sharedPreferenceKey, stringValue);
                Logger.verbose("VoIPSettingsAdapter", "load setting. keyName=[" + VoipConfig.getConfigKey(sharedPreferenceKey)
                        + "]");
            }
        } catch (final KeyedException e) {
            Logger.error("VoIPSettingsAdapter",
                    "failed to load setting. keyName=[" + VoipConfig.getConfigKey(sharedPreferenceKey) + "]", e);
        }
    }
    
    /**
     * The hash is written last, after every default. A start() that throws midway therefore leaves
     * it unmatched, and the next start() runs the full set again.
     */
    private void markInitDone() {
        Logger.debug("VoIPSettingsAdapter", "setInitDone");
        applyStringSetting(VoipConfig.S_DEFVAL_HASH, false, ImsTypeHolder.StringIds.defvalHash());
    }
    
    /**
     * Runs only when the stored hash differs from the resource hash. A changed default in the
     * resources reaches existing installs only if defvalHash changes too. With equal hashes, every
     * item below is skipped.
     */
    @Override
    public void start() {
        if (isInitDone()) {
            Logger.info("VoIPSettingsAdapter", "skip initSettings");
            return;
        }
        
        Logger.debug("VoIPSettingsAdapter", "initSettings");
        
        applyStringSetting(VoipConfig.S_CONTRACT_STATE, false, ImsTypeHolder.StringIds.contractState());
        applyBooleanSetting(VoipConfig.B_IS_SUSPENDED, false, ImsTypeHolder.StringIds.isSuspended());
        applyStringSetting(VoipConfig.S_OSS_SERVER_ADDRESS, false, ImsTypeHolder.StringIds.ossServerAddress());
        applyIntSetting(VoipConfig.I_OSS_SERVER_PORT, false, ImsTypeHolder.StringIds.ossServerPort());
        applyBooleanSetting(VoipConfig.B_OSS_IS_SECURE, false, ImsTypeHolder.StringIds.ossIsSecure());
        applyStringSetting(VoipConfig.S_AP_VERSION, false, ImsTypeHolder.StringIds.apVersion());
        applyStringSetting(VoipConfig.S_IF_VERSION, false, ImsTypeHolder.StringIds.ifVersion());
        applyIntSetting(VoipConfig.I_TIMER_Y, false, ImsTypeHolder.StringIds.timerY());
        applyLongSetting(VoipConfig.L_DELTA_MS, false, ImsTypeHolder.StringIds.deltaMs());
        
        applyBooleanSetting(VoipConfig.B_USE_OSS, false, ImsTypeHolder.StringIds.useOss());
        applyStringSetting(VoipConfig.S_CUSTOMER_CONTROL_URL, false, ImsTypeHolder.StringIds.customerControlUrl());
        applyIntSetting(VoipConfig.I_HTTP_REQ_TIMEOUT, false, ImsTypeHolder.StringIds.httpReqTimeout());
        applyIntSetting(VoipConfig.I_HTTP_RETRY_INTERVAL, false, ImsTypeHolder.StringIds.httpRetryInterval());
        applyStringSetting(VoipConfig.S_AUTH_ID, false, ImsTypeHolder.StringIds.authId());
        applyStringSetting(VoipConfig.S_INTRODUCE_CODE, false, ImsTypeHolder.StringIds.introduceCode());
        applyBooleanSetting(VoipConfig.B_USE_INTRODUCE_CODE, false, ImsTypeHolder.StringIds.useIntroduceCode());
        applyStringSetting(VoipConfig.S_SAVE_CUSTOMER_STATE, false, ImsTypeHolder.StringIds.saveCustomerState());
        applyStringSetting(VoipConfig.S_SAVE_AUTH_STATE, false, ImsTypeHolder.StringIds.saveAuthState());
        applyStringSetting(VoipConfig.S_SAVE_RESP_CODE, false, ImsTypeHolder.StringIds.saveRespCode());
        applyStringSetting(VoipConfig.S_SAVE_ERR_CODE, false, ImsTypeHolder.StringIds.saveErrCode());
        applyStringSetting(VoipConfig.S_SAVE_ALERT_MSG, false, ImsTypeHolder.StringIds.saveAlertMsg());
        applyBooleanSetting(VoipConfig.B_SAVE_IS_UPDATED_GW_INFO, false, ImsTypeHolder.StringIds.saveIsUpdatedGwInfo());
        applyStringSetting(VoipConfig.S_CURRENT_SCREEN, false, ImsTypeHolder.StringIds.currentScreen());
        applyBooleanSetting(VoipConfig.B_HAS_NEW_CANCELLATION, false, ImsTypeHolder.StringIds.hasNewCancellation());
        applyStringSetting(VoipConfig.S_SCREEN_AFTER_CLOSING_DIALOG, false, ImsTypeHolder.StringIds.screenAfterClosingDialog());
        applyBooleanSetting(VoipConfig.B_IS_FIRED_TIMING_A_ON_CALL, false, ImsTypeHolder.StringIds.isFiredTimingAOnCall());
        applyStringSetting(VoipConfig.S_SCREEN_AFTER_PW3, false, ImsTypeHolder.StringIds.screenAfterPw3());
        applyBooleanSetting(VoipConfig.B_IS_INITIAL_SETTING_BY_RECONFIG, false, ImsTypeHolder.StringIds.isInitialSettingByReconfig());
        applyStringSetting(VoipConfig.S_OSS_PW, false, ImsTypeHolder.StringIds.ossPw());
        applyStringSetting(VoipConfig.S_OTOKU_CARRIER, false, ImsTypeHolder.StringIds.otokuCarrier());
        applyIntSetting(VoipConfig.I_CARRIER_PLAN, false, ImsTypeHolder.StringIds.carrierPlan());
        applyBooleanSetting(VoipConfig.B_OSS_IS_CHECK_CERT, false, ImsTypeHolder.StringIds.ossIsCheckCert());
        applyBooleanSetting(VoipConfig.B_ENABLE_PHONE_CALL_BUTTON, false, ImsTypeHolder.StringIds.enablePhoneCallButton());
        applyBooleanSetting(VoipConfig.B_SHOW_OTOKU_INFO, false, ImsTypeHolder.StringIds.showOtokuInfo());
        applyBooleanSetting(VoipConfig.B_ENABLE_PHONE_CALL, false, ImsTypeHolder.StringIds.enablePhoneCall());
        applyIntSetting(VoipConfig.I_CONFIRM_STATE_TIMER, false, ImsTypeHolder.StringIds.confirmStateTimer());
        
        // Telno, nickname and SIP domain are the only items saved with the restart flag set. The
        // same three are the only ones that loadAllSettings() and refreshSettings() reload on
        // every call.
        applyStringSetting(VoipConfig.S_TELNO, true, ImsTypeHolder.StringIds.telno());
        applyStringSetting(VoipConfig.S_NICKNAME, true, ImsTypeHolder.StringIds.nickname());
        applyStringSetting(VoipConfig.S_SIP_DOMAIN, true, ImsTypeHolder.StringIds.sipDomain());
        applyStringSetting(VoipConfig.S_TCALL_SERVER, false, ImsTypeHolder.StringIds.tcallServer());
        applyIntSetting(VoipConfig.I_TCALL_PORT, false, ImsTypeHolder.StringIds.tcallPort());
        applyIntSetting(VoipConfig.I_TCALL_TIMER1, false, ImsTypeHolder.StringIds.tcallTimer1());
        applyIntSetting(VoipConfig.I_TCALL_TIMER2, false, ImsTypeHolder.StringIds.tcallTimer2());
        applyIntSetting(VoipConfig.I_TCALL_TIMER3, false, ImsTypeHolder.StringIds.tcallTimer3());
        applyStringSetting(VoipConfig.S_TCALL_TELNOS, false, ImsTypeHolder.StringIds.tcallTelnos());
        applyIntSetting(VoipConfig.I_TIMER_X1, false, ImsTypeHolder.StringIds.timerX1());
        applyIntSetting(VoipConfig.I_TIMER_X2_1, false, ImsTypeHolder.StringIds.timerX2First());
        applyIntSetting(VoipConfig.I_TIMER_X2_2, false, ImsTypeHolder.StringIds.timerX2Second());
        applyIntSetting(VoipConfig.I_CRASH_MAX_FILES, false, ImsTypeHolder.StringIds.crashMaxFiles());
        applyIntSetting(VoipConfig.I_LOGCAT_MAX_FILES, false, ImsTypeHolder.StringIds.logcatMaxFiles());
        applyIntSetting(VoipConfig.I_LOGCAT_MAX_SIZE, false, ImsTypeHolder.StringIds.logcatMaxSize());
        applyStringSetting(VoipConfig.I_LOGCAT_FILTER_LEVEL, false, ImsTypeHolder.StringIds.logcatFilterLevel());
        applyStringSetting(VoipConfig.S_LOGCAT_FILTER_TAGS, false, ImsTypeHolder.StringIds.logcatFilterTags());
        applyBooleanSetting(VoipConfig.B_LOG_ENABLED, false, ImsTypeHolder.StringIds.logEnabled());
        applyBooleanSetting(VoipConfig.B_LOG_RECORDING, false, ImsTypeHolder.StringIds.logRecording());
        applyLongSetting(VoipConfig.L_LOG_ENABLED_MS, false, ImsTypeHolder.StringIds.logEnabledMs());
        applyLongSetting(VoipConfig.L_LOG_TIMEOUT_MS, false, ImsTypeHolder.StringIds.logTimeoutMs());
        
        applyBooleanSetting(VoipConfig.B_SKIN_ENABLED, false, ImsTypeHolder.StringIds.skinEnabled());
        applyIntSetting(VoipConfig.I_SKIN_STRING_COLOR, false, ImsTypeHolder.StringIds.skinStringColor());
        applyIntSetting(VoipConfig.I_SKIN_BUTTON_ALPHA, false, ImsTypeHolder.StringIds.skinButtonAlpha());
        applyBooleanSetting(VoipConfig.B_SKIN_CHANGED, false, ImsTypeHolder.StringIds.skinChanged());
        applyIntSetting(VoipConfig.I_SKIN_WIDTH, false, ImsTypeHolder.StringIds.skinWidth());
        applyIntSetting(VoipConfig.I_SKIN_HEIGHT, false, ImsTypeHolder.StringIds.skinHeight());
        applyStringSetting(VoipConfig.S_SKIN_IMAGE_URI, false, ImsTypeHolder.StringIds.skinImageUri());
        applyIntSetting(VoipConfig.I_SKIN_IMAGE_SCALING, false, ImsTypeHolder.StringIds.skinImageScaling());
        
        applyStringSetting(VoipConfig.S_PUSH_PROVIDER_ADDR, false, ImsTypeHolder.StringIds.pushProviderAddr());
        applyIntSetting(VoipConfig.I_PUSH_PROVIDER_HTTP_TIMEOUT, false, ImsTypeHolder.StringIds.pushProviderHttpTimeout());
        applyStringSetting(VoipConfig.S_CONTENTS_SERVER_URL, false, ImsTypeHolder.StringIds.contentsServerUrl());
        applyIntSetting(VoipConfig.I_CONTENTS_SERVER_HTTP_TIMEOUT, false, ImsTypeHolder.StringIds.contentsServerHttpTimeout());
        applyStringSetting(VoipConfig.S_PUSH_EMAIL_OF_SENDER, false, ImsTypeHolder.StringIds.pushEmailOfSender());
        applyIntSetting(VoipConfig.I_PUSH_REQUEST_RETRY_COUNT, false, ImsTypeHolder.StringIds.pushRequestRetryCount());
        applyIntSetting(VoipConfig.I_PUSH_REQUEST_RETRY_INTERVAL, false, ImsTypeHolder.StringIds.pushRequestRetryInterval());
        
        applyIntSetting(VoipConfig.I_GCM_REQUEST_TIMEOUT, false, ImsTypeHolder.StringIds.gcmRequestTimeout());
        applyIntSetting(VoipConfig.I_GCM_REQUEST_RETRY_COUNT, false, ImsTypeHolder.StringIds.gcmRequestRetryCount());
        
        applyStringSetting(VoipConfig.S_VERSION_CHECK_URL, false, ImsTypeHolder.StringIds.versionCheckUrl());
        applyLongSetting(VoipConfig.L_VERSION_CHECK_INTERVAL, false, ImsTypeHolder.StringIds.versionCheckInterval());
        applyIntSetting(VoipConfig.I_VERSION_UP_CODE, false, ImsTypeHolder.StringIds.versionUpCode());
        applyStringSetting(VoipConfig.S_VERSION_XML_CODE, false, ImsTypeHolder.StringIds.versionXmlCode());
        applyIntSetting(VoipConfig.I_VERSION_CHECK_TIMEOUT, false, ImsTypeHolder.StringIds.versionCheckTimeout());
        
        applyStringSetting(VoipConfig.S_CS_OTOKU_CARRIER, false, ImsTypeHolder.StringIds.csOtokuCarrier());
        applyStringSetting(VoipConfig.S_CS_CARRIER_PLAN, false, ImsTypeHolder.StringIds.csCarrierPlan());
        
        // Devices that DeviceProfile reports as unable to catch new outgoing calls get the
        // alternate hook-mode resource.
        applyStringSetting(VoipConfig.S_CALL_HOOK_MODE, false,
                DeviceProfile.isUncatchableNewOutgoingCall(context)
                ? ImsTypeHolder.StringIds.callHookModeForUncatchableCall() : ImsTypeHolder.StringIds.callHookMode());
        
        applyBooleanSetting(VoipConfig.B_NETWORK_MONITOR_CHECK, false, ImsTypeHolder.StringIds.networkMonitorCheck());
        applyBooleanSetting(VoipConfig.B_NETWORK_MONITOR_ALARM, false, ImsTypeHolder.StringIds.networkMonitorAlarm());
        applyIntSetting(VoipConfig.I_NETWORK_MONITOR_CHECK_INTERVAL, false, ImsTypeHolder.StringIds.networkMonitorCheckInterval());
        applyIntSetting(VoipConfig.I_NETWORK_MONITOR_CHECK_AUTO_DURATION, false, ImsTypeHolder.StringIds.networkMonitorCheckAutoDuration());
        applyIntSetting(VoipConfig.I_NETWORK_MONITOR_CHECK_MANUAL_DURATION, false, ImsTypeHolder.StringIds.networkMonitorCheckManualDuration());
        applyIntSetting(VoipConfig.I_NETWORK_MONITOR_DELETE_TIMER, false, ImsTypeHolder.StringIds.networkMonitorDeleteTimer());
        applyBooleanSetting(VoipConfig.B_NETWORK_MONITOR_SETTING_DONE, false, ImsTypeHolder.StringIds.networkMonitorSettingDone());
        applyIntSetting(VoipConfig.I_NETWORK_MONITOR_INCOMING_CHECK_INTERVAL, false, ImsTypeHolder.StringIds.networkMonitorIncomingCheckInterval());
        applyBooleanSetting(VoipConfig.B_NETWORK_MONITOR_INCOMING_CHECK, false, ImsTypeHolder.StringIds.networkMonitorIncomingCheck());
        
        applyIntSetting(VoipConfig.I_NETWORK_MONITOR_IP_PRECEDENCE, false, ImsTypeHolder.StringIds.networkMonitorIpPrecedence());
        
        applyStringSetting(VoipConfig.S_PUSH_CALL_SETTING_SERVER, false, ImsTypeHolder.StringIds.pushCallSettingServer());
        applyBooleanSetting(VoipConfig.B_PUSH_CALL_SETTING_IS_SECURE, false, ImsTypeHolder.StringIds.pushCallSettingIsSecure());
        applyBooleanSetting(VoipConfig.B_PUSH_CALL_SETTING_CHECK_CERT, false, ImsTypeHolder.StringIds.pushCallSettingCheckCert());
        
        applyIntSetting(VoipConfig.I_SERVICE_RECOVERY_INTERVAL, false, ImsTypeHolder.StringIds.serviceRecoveryInterval());
        
        // On devices flagged by DeviceProfile, the slide end-call button is forced on regardless
        // of the resource value.
        if (DeviceProfile.isEnableSlideEndCallButton(context)) {
            saveBooleanSetting(VoipConfig.B_SLIDE_END_CALL_BUTTON_ENABLED, false, true);
        } else {
            applyBooleanSetting(VoipConfig.B_SLIDE_END_CALL_BUTTON_ENABLED, false, ImsTypeHolder.StringIds.slideEndCallButtonEnabled());
        }
        
        applyIntSetting(VoipConfig.I_DTMF_INTERVAL, false, ImsTypeHolder.StringIds.dtmfInterval());
        applyIntSetting(VoipConfig.I_DTMF_DELAY_PERIOD, false, ImsTypeHolder.StringIds.dtmfDelayPeriod());
        
        // outgoing and incoming automation are mutually exclusive
        final boolean isUseCallAutomation = getBooleanSetting(ImsTypeHolder.StringIds.callAutomationIsOutgoing());
        saveBooleanSetting(VoipConfig.B_CALL_AUTOMATION_IS_OUTGOING, false, isUseCallAutomation);
        // The incoming flag has no resource of its own. Resource "true" gives outgoing=true and
        // incoming=false; any other text gives outgoing=false and incoming=true.
        saveBooleanSetting(VoipConfig.B_CALL_AUTOMATION_IS_INCOMING, false, !isUseCallAutomation);
        applyStringSetting(VoipConfig.S_CALL_AUTOMATION_NUMBER, false, ImsTypeHolder.StringIds.callAutomationNumber());
        applyIntSetting(VoipConfig.I_CALL_AUTOMATION_INITIAL_DELAY, false, ImsTypeHolder.StringIds.callAutomationInitialDelay());
        applyIntSetting(VoipConfig.I_CALL_AUTOMATION_DIAL_DELAY, false, ImsTypeHolder.StringIds.callAutomationDialDelay());
        applyIntSetting(VoipConfig.I_CALL_AUTOMATION_START_CALL_DELAY, false, ImsTypeHolder.StringIds.callAutomationStartCallDelay());
        applyIntSetting(VoipConfig.I_CALL_AUTOMATION_STOP_CALL_DELAY, false, ImsTypeHolder.StringIds.callAutomationStopCallDelay());
        applyIntSetting(VoipConfig.I_CALL_AUTOMATION_ACCEPT_CALL_DELAY, false, ImsTypeHolder.StringIds.callAutomationAcceptCallDelay());
        applyIntSetting(VoipConfig.I_CALL_AUTOMATION_CLOSE_OTOKU_DELAY, false, ImsTypeHolder.StringIds.callAutomationCloseOtokuDelay());
        applyIntSetting(VoipConfig.I_CALL_AUTOMATION_MAX_TEST_COUNT, false, ImsTypeHolder.StringIds.callAutomationMaxTestCount());
        
        applyIntSetting(VoipConfig.S_PRIVACY_POLICY_AGREEMENT_VERSION, false, ImsTypeHolder.StringIds.privacyPolicyAgreementVersion());
        
        applyBooleanSetting(VoipConfig.B_FIREBASE_ENABLED, false, ImsTypeHolder.StringIds.firebaseEnabled());

        // The edit-my-number and priority-idle switches have no resource: they take this enabler's defaults.
        saveBooleanSetting(app.screen.VoipConfig.B_KEY_20, false, settingsStore.getBoolean(app.screen.VoipConfig.B_KEY_20));
        saveBooleanSetting(app.screen.VoipConfig.B_KEY_21, false, settingsStore.getBoolean(app.screen.VoipConfig.B_KEY_21));
        
        // This must stay the last step, so that an interrupted run is repeated in full.
        markInitDone();
    }
    
    /**
     * With on-the-fly logging enabled, only telno, nickname and SIP domain are reloaded, after
     * clearing settingsStore's cache. Otherwise loadAllSettings() runs, which after its first call
     * also covers only those three keys.
     */
    @Override
    public void stop() {
        if (LoggingConfig.isOnTheFlyEnabled()) {
            refreshSettings();
        } else {
            loadAllSettings();
        }
    }

    /**
     * Telno, nickname and SIP domain are reloaded on every call; the remaining keys are copied
     * only on the first call per instance. Only a subset of the keys that start() writes is copied
     * here.
     */
    public void loadAllSettings() {
        try {
            ImsSettingsUtils.connect(context);
            loadStringSetting(VoipConfig.S_TELNO);
            loadStringSetting(VoipConfig.S_NICKNAME);
            loadStringSetting(VoipConfig.S_SIP_DOMAIN);

            if (initialized) {
                // the remaining settings are loaded only once
                return;
            }
            // The flag is set before the one-time loads run. An unchecked exception in one of them
            // leaves the rest unloaded for the life of this instance.
            initialized = true;

            loadStringSetting(VoipConfig.S_CONTRACT_STATE);
            loadBooleanSetting(VoipConfig.B_IS_SUSPENDED);
            loadStringSetting(VoipConfig.S_OSS_SERVER_ADDRESS);
            loadIntSetting(VoipConfig.I_OSS_SERVER_PORT);
            loadBooleanSetting(VoipConfig.B_OSS_IS_SECURE);
            loadStringSetting(VoipConfig.S_AP_VERSION);
            loadStringSetting(VoipConfig.S_IF_VERSION);
            loadIntSetting(VoipConfig.I_TIMER_Y);
            loadLongSetting(VoipConfig.L_DELTA_MS);

            loadBooleanSetting(VoipConfig.B_USE_OSS);
            loadStringSetting(VoipConfig.S_CUSTOMER_CONTROL_URL);
            loadIntSetting(VoipConfig.I_HTTP_REQ_TIMEOUT);
            loadIntSetting(VoipConfig.I_HTTP_RETRY_INTERVAL);
            loadStringSetting(VoipConfig.S_AUTH_ID);
            loadStringSetting(VoipConfig.S_INTRODUCE_CODE);
            loadBooleanSetting(VoipConfig.B_USE_INTRODUCE_CODE);
            loadStringSetting(VoipConfig.S_SAVE_CUSTOMER_STATE);
            loadStringSetting(VoipConfig.S_SAVE_AUTH_STATE);
            loadStringSetting(VoipConfig.S_SAVE_RESP_CODE);
            loadStringSetting(VoipConfig.S_SAVE_ERR_CODE);
            loadStringSetting(VoipConfig.S_SAVE_ALERT_MSG);
            loadBooleanSetting(VoipConfig.B_SAVE_IS_UPDATED_GW_INFO);
            loadStringSetting(VoipConfig.S_CURRENT_SCREEN);
            loadBooleanSetting(VoipConfig.B_HAS_NEW_CANCELLATION);
            loadStringSetting(VoipConfig.S_SCREEN_AFTER_CLOSING_DIALOG);
            loadBooleanSetting(VoipConfig.B_IS_FIRED_TIMING_A_ON_CALL);
            loadStringSetting(VoipConfig.S_SCREEN_AFTER_PW3);
            loadBooleanSetting(VoipConfig.B_IS_INITIAL_SETTING_BY_RECONFIG);
            loadStringSetting(VoipConfig.S_OSS_PW);
            loadStringSetting(VoipConfig.S_OTOKU_CARRIER);
            loadIntSetting(VoipConfig.I_CARRIER_PLAN);
            loadBooleanSetting(VoipConfig.B_OSS_IS_CHECK_CERT);
            loadBooleanSetting(VoipConfig.B_ENABLE_PHONE_CALL_BUTTON);
            loadBooleanSetting(VoipConfig.B_SHOW_OTOKU_INFO);
            loadBooleanSetting(VoipConfig.B_ENABLE_PHONE_CALL);
            loadIntSetting(VoipConfig.I_CONFIRM_STATE_TIMER);

            loadStringSetting(VoipConfig.S_TCALL_SERVER);
            loadIntSetting(VoipConfig.I_TCALL_PORT);
            loadIntSetting(VoipConfig.I_TCALL_TIMER1);
            loadIntSetting(VoipConfig.I_TCALL_TIMER2);
            loadIntSetting(VoipConfig.I_TCALL_TIMER3);
            loadStringSetting(VoipConfig.S_TCALL_TELNOS);
            loadIntSetting(VoipConfig.I_TIMER_X1);
            loadIntSetting(VoipConfig.I_TIMER_X2_1);
            loadIntSetting(VoipConfig.I_TIMER_X2_2);

            loadStringSetting(VoipConfig.S_PUSH_PROVIDER_ADDR);
            loadIntSetting(VoipConfig.I_PUSH_PROVIDER_HTTP_TIMEOUT);
            loadStringSetting(VoipConfig.S_CONTENTS_SERVER_URL);
            loadIntSetting(VoipConfig.I_CONTENTS_SERVER_HTTP_TIMEOUT);
            loadStringSetting(VoipConfig.S_PUSH_EMAIL_OF_SENDER);

            loadStringSetting(VoipConfig.S_CS_OTOKU_CARRIER);
            loadStringSetting(VoipConfig.S_CS_CARRIER_PLAN);
            loadStringSetting(VoipConfig.S_CALL_HOOK_MODE);
        } finally {
            // Runs on the early return above and on any exception, including one from connect()
            // itself.
            ImsSettingsUtils.disconnect(context);
        }
    }
    
    /**
     * Reloads only the three keys that loadAllSettings() reloads on every call. Unlike
     * loadAllSettings(), these reads are not wrapped in ImsSettingsUtils.connect and disconnect.
     */
    public void refreshSettings() {
        settingsStore.clearCache();
        
        loadStringSetting(VoipConfig.S_TELNO);
        loadStringSetting(VoipConfig.S_NICKNAME);
        loadStringSetting(VoipConfig.S_SIP_DOMAIN);
    }
}
