/*
 * Static accessors for call and network-monitor settings: most read or write default settings
 * through SettingsUtil by a VoipConfig key, two build engine socket descriptors from a fresh
 * CallConfig, and a few read boolean flags from string resources or a SettingUtils store. This
 * class caches nothing, so each call goes back to its source.
 */
package app.flags;

import android.content.Context;

import com.velnofen.zaldavan.EsEngineJni;

import app.voip.settings.VoipConfig;

import app.agc.SettingsUtil;
import app.agc.CallConfig;
import app.agc.SettingUtils;

import app.locator.AppConfig;

import util.Logger;
import com.altaria.android.ims.call.ImsTypeHolder;

public class VoipSettings {
    /**
     * The prefix is built once when the class initializes, so both action names take whatever
     * AppConfig.apiKey holds at that moment.
     */
    public static final String ACTION_PREFIX = AppConfig.apiKey+"NETWORK_MONITOR_";

    public static final String ACTION_STATE_CHANGED = ACTION_PREFIX+"STATE_CHANGED";
    public static final String ACTION_NOTIFICATION_CHANGED = ACTION_PREFIX+"NOTIFICATION_CHANGED";
    public static final String LOG_TAG = "a";

    public static int getCallRetryDelay(Context context) {
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_NETWORK_MONITOR_INCOMING_CHECK_INTERVAL);
    }

    public static int getKeepAliveInterval(Context context) {
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_NETWORK_MONITOR_CHECK_MANUAL_DURATION);
    }

    public static int getMaxCallDuration(Context context) {
        // The result is the value stored under I_NETWORK_MONITOR_IP_PRECEDENCE; for each of these
        // getters the key, not the method name, decides what comes back.
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_NETWORK_MONITOR_IP_PRECEDENCE);
    }

    public static int getRegisterRetryCount(Context context) {
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_NETWORK_MONITOR_CHECK_INTERVAL);
    }

    public static int getRegisterRetryInterval(Context context) {
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_NETWORK_MONITOR_CHECK_AUTO_DURATION);
    }

    public static int getSessionTimeout(Context context) {
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_NETWORK_MONITOR_DELETE_TIMER);
    }

    public static EsEngineJni.SocketInfo getLocalSocketInfo(Context context) {
        CallConfig o =new CallConfig(context);

        // SocketInfo is an inner class, so a throwaway EsEngineJni instance is created just to
        // enclose it.
        EsEngineJni.SocketInfo _info = new EsEngineJni().new SocketInfo();
        // A null address stays null instead of becoming an empty array, and getBytes uses the
        // platform default charset.
        _info.ipAddr = o.getLocalAddress()==null?null:o.getLocalAddress().getBytes();
        // The RTP port comes from getTimeout and the RTCP port from getFlags, while the remote
        // variant below uses getPort and getProtocol instead.
        _info.rtpPort = o.getTimeout();
        _info.rtcpPort = o.getFlags();
        Logger.debug(LOG_TAG, "getLocalSocketInfo, ipAddr=[" + o.getLocalAddress() + "], rtpPort=[" + _info.rtpPort + "], rtcpPort=[" + _info.rtcpPort+"]");
        return _info;
    }

    public static EsEngineJni.SocketInfo getRemoteSocketInfo(Context context) {
        CallConfig o =new CallConfig(context);
        EsEngineJni.SocketInfo _info = new EsEngineJni().new SocketInfo();
        _info.ipAddr = o.getHost()==null?null:o.getHost().getBytes();
        _info.rtpPort = o.getPort();
        _info.rtcpPort = o.getProtocol();
        Logger.debug(LOG_TAG, "getRemoteSocketInfo, ipAddr=[" + o.getHost() + "], rtpPort=[" + _info.rtpPort + "], rtcpPort=[" + _info.rtcpPort+"]");
        return _info;
    }

    public static boolean isAutoGainEnabled(Context context) {
        return SettingsUtil.getDefaultBooleanSetting(context, VoipConfig.B_NETWORK_MONITOR_CHECK);
    }

    public static boolean isEchoCancelEnabled(Context context) {
        return SettingsUtil.getDefaultBooleanSetting(context, VoipConfig.B_NETWORK_MONITOR_ALARM);
    }

    public static boolean isFeatureSupported(Context context) {
        return new SettingUtils(context, "spitz.call", 2).getBoolean(131095);
    }

    public static boolean isHoldToneEnabled(Context context) {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so any other
        // resource text, such as "yes", gives false.
        return Boolean.parseBoolean(context.getString(ImsTypeHolder.StringIds.getHoldToneResId()));
    }

    public static boolean isNoiseSuppressEnabled(Context context) {
        return SettingsUtil.getDefaultBooleanSetting(context, VoipConfig.B_NETWORK_MONITOR_INCOMING_CHECK);
    }

    public static boolean isRingbackEnabled(Context context) {
        // Only a positive resource id is looked up; for any other id, ringback defaults to
        // enabled.
        if (ImsTypeHolder.StringIds.getRingbackResId() > 0) {
            return Boolean.parseBoolean(context.getString(ImsTypeHolder.StringIds.getRingbackResId()));
        }
        return true;
    }

    public static boolean isSettingsReady(Context context) {
        try {
            return SettingsUtil.getDefaultBooleanSetting(context, VoipConfig.B_NETWORK_MONITOR_SETTING_DONE);
        } catch (NullPointerException e) {
            Logger.warn(LOG_TAG, "Not finished　VoIPSettingsAdapter#initSettings()", e);
            return true;
        }
    }

    /**
     * Returns what SettingsUtil.setDefaultBooleanSetting reports; this method and setSettingsReady
     * write the same keys that isAutoGainEnabled and isSettingsReady read.
     */
    public static boolean setAutoGainEnabled(Context context, boolean z) {
        return SettingsUtil.setDefaultBooleanSetting(context, VoipConfig.B_NETWORK_MONITOR_CHECK, z);
    }

    public static boolean setSettingsReady(Context context, boolean z) {
        return SettingsUtil.setDefaultBooleanSetting(context, VoipConfig.B_NETWORK_MONITOR_SETTING_DONE, z);
    }
}
