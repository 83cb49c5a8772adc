/*
 * Static helpers that read VoIP-related settings. isVoipEnabled and saveBeagleTimestampFor build a
 * fresh SettingsHandler from the Context and delegate to the overload that takes a store, so
 * callers that already hold a store can reuse it. checkVoipState reports VoIP as enabled only when
 * three stored values are all present.
 */
package app.analytics;

import android.content.Context;
import android.text.TextUtils;

import app.ims.SettingsHandler;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;

import bus.SpecTable;

import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.settings.ImsSettingsItem;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import net.dravelix.ConfigurationException;

import sip.uri.SipUri2;

import util.Logger;

public class VoipUtils {

    /**
     * Decrypts the string resource named by ImsTypeHolder.keys and maps it to a spec code with
     * SpecTable.parseSpec.
     */
    public static int getIntSetting(Context ctx) {
        String dbValue = ImsSettingsUtils.decryptValue(ctx.getString(ImsTypeHolder.keys.specKeyResId()));
        int spec = SpecTable.parseSpec(dbValue);
        return spec;
    }

    public static boolean isSettingEnabled(Context ctx) {
        ImsSettingsItem dbRec = ImsSettingsUtils.getItem(ctx, DefaultKeys.DEFAULT_KEY, VoipConfig.B_TELECOM_FRAMEWORK_ENABLED);
        // A missing record counts as disabled.
        if (dbRec != null) {
            return dbRec.getBoolValue();
        }
        return false;
    }

    public static boolean isVoipEnabledFor(SettingsHandler store) {
        return checkVoipState(store, false);
    }

    public static boolean isVoipEnabled(Context ctx) {
        SettingsHandler store = new SettingsHandler(ctx);
        return isVoipEnabledFor(store);
    }

    public static void saveBeagleTimestampFor(Context ctx) {
        SettingsHandler store = new SettingsHandler(ctx);
        saveBeagleTimestamp(store);
    }

    public static void saveBeagleTimestamp(SettingsHandler store) {
        // Stores the current wall-clock time in milliseconds.
        store.setLongSetting("beagle", 1507329, System.currentTimeMillis());
    }

    /**
     * Checks in order: the PUID URI, then two string settings; the first one that is missing or
     * empty yields false.
     */
    public static boolean checkVoipState(SettingsHandler store, boolean allowBeagleConnectError) {
        SipUri2 puid = null;
        try {
            puid = store.getSettingValue("framework.core", 327681);
        } catch (Exception ex) {
            Logger.warn("VoIPUtils", "failed to load PUID", ex);
            // getSettingValue passes ConfigurationException on unchecked (SneakyThrows).
            if (ex instanceof ConfigurationException) {
                return false;
            }
            // Any other load failure returns the caller's flag; isVoipEnabledFor passes false, so
            // there it means disabled.
            return allowBeagleConnectError ? true : false;
        }
        if (puid == null) {
            return false;
        }
        String sec = store.getStringSettingValue("framework", 196615);
        if (TextUtils.isEmpty(sec)) {
            return false;
        }
        String count = store.getStringSettingValue("beagle", 1245186);
        if (TextUtils.isEmpty(count)) {
            return false;
        }
        return true;
    }
}
