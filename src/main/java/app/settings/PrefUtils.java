/*
 * Thin static wrappers over SettingsUtil's default settings, each bound to one fixed VoipConfig
 * key, plus a boolean parsed from a string resource chosen through ImsTypeHolder.
 */
package app.settings;

import android.content.Context;

import app.agc.SettingsUtil;
import app.voip.settings.VoipConfig;
import com.altaria.android.ims.call.ImsTypeHolder;

public class PrefUtils {

    public static long getLongPref(Context context) {
        return SettingsUtil.getDefaultLongSetting(context, VoipConfig.L_VERSION_CHECK_INTERVAL);
    }

    public static int getIntPref(Context context) {
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_VERSION_CHECK_TIMEOUT);
    }

    public static String getStringPref(Context context) {
        return SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_VERSION_CHECK_URL);
    }

    public static int getStoredCount(Context context) {
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_VERSION_UP_CODE);
    }

    public static void setStoredCount(Context context, int version) {
        SettingsUtil.setDefaultIntSetting(context, VoipConfig.I_VERSION_UP_CODE, version);
    }

    /**
     * Writes S_VERSION_XML_CODE, not the S_VERSION_CHECK_URL key that getStringPref reads, so the
     * two methods do not round-trip.
     */
    public static void setStringPref(Context context, String pref) {
        SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_VERSION_XML_CODE, pref);
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case; any other resource text
     * gives false.
     */
    public static boolean getBooleanString(Context context) {
        return Boolean.valueOf(context.getString(ImsTypeHolder.StringIds.getBooleanStringId()));
    }

}
