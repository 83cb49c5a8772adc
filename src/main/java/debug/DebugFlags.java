/*
 * Holds one process-wide flag for the settings cache and turns a stored settings item into a Java
 * value by its data type. setCacheEnabled writes the flag that both isEnabled and isCacheEnabled
 * read; getValue reads through ImsSettingsUtils, and getDebugValue simply forwards to it.
 */
package debug;

import android.content.Context;

import com.altaria.android.ims.settings.ImsSettingsItem;
import com.altaria.android.ims.settings.ImsSettingsUtils;

/**
 * The settings-cache switch and the typed lookup of one stored setting.
 * <p>
 * The cache switch is turned on by IpphoneService for a push start and off when IMS halts;
 * ImsSettingsUtils caches items only while it is on, and callers drop a cached item before a
 * fresh read when {@link #isEnabled()} says the cache is in use.
 */
public final class DebugFlags {

    /**
     * Volatile, so a change made on one thread is seen by readers on other threads without
     * locking.
     */
    private static volatile boolean cacheEnabled = false;

    private DebugFlags() {
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    /**
     * True while the settings cache is on, so a cached item may hide a newer stored value.
     */
    public static boolean isEnabled() {
        return cacheEnabled;
    }

    /**
     * The stored value of enablerId/keyId typed by the item's data type: Integer (INT), Long
     * (LONG), Boolean (BOOL), InetAddress (INET_ADDR), the parsed URI (IMS_URI), else the String.
     * Returns null when no item is stored, or no URI (none given yet, e.g. the PUID before sign-up).
     */
    public static Object getValue(Context context, String enablerId, int keyId) {
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, enablerId, keyId);
        if (item == null) {
            return null;
        }
        // The type codes follow the mapping in the method comment; any other code is read as a
        // String.
        switch (item.getDataType()) {
            case 1:
                return item.getIntValue();
            case 2:
                return item.getLongValue();
            case 3:
                return item.getBoolValue();
            case 12:
                try {
                    return item.getAddrValue();
                } catch (java.net.UnknownHostException e) {
                    return null;
                }
            case 31:
                try {
                    return item.getImsUriValue();
                } catch (Exception noUri) {
                    return null;
                }
            default:
                return item.getStringValue();
        }
    }

    /**
     * Same lookup as {@link #getValue}, used by ImsService for its settings reads.
     */
    public static Object getDebugValue(Context context, String enablerId, int keyId) {
        return getValue(context, enablerId, keyId);
    }
}
