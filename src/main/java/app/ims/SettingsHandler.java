/*
 * Reads and writes IMS settings items, each found through ImsSettingsUtils by a namespace and an
 * int key, and also reads app resources. A getter that finds no item logs a warning naming the
 * namespace and key, then returns a sentinel: -1 for int and long, null for strings, addresses and
 * URIs, false for booleans. getIntSetting, getLongSetting and getStringSetting return the item's
 * getDefault*Value, while the *Value variants and the static getters return getIntValue,
 * getLongValue or getStringValue. Each setter loads the item, changes one field, writes it back
 * with updateItem and returns that call's result.
 */
package app.ims;

import android.content.Context;
import android.database.ContentObserver;

import java.net.InetAddress;
import java.net.UnknownHostException;

import com.altaria.android.ims.settings.ImsSettingsItem;
import com.altaria.android.ims.settings.ImsSettingsUtils;
import com.altaria.android.ims.settings.SettingsContract;

import net.dravelix.ConfigurationException;
import sip.uri.SipUri2;

import util.Logger;

/**
 * ServiceActions adds only constants, and no method here uses them.
 */
public class SettingsHandler implements SettingsContract, ServiceActions {

    /**
     * Every instance method passes this context to ImsSettingsUtils or to a resource lookup.
     */
    private final Context context;

    public SettingsHandler(Context context) {
        this.context = context;
    }

    public static int getIntSettingStatic(Context context, String namespace, int key) {
        final String TAG = "ImsSettingsHandler";
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, namespace, key);
        if (item == null) {
            String message = "failed to load setting. enablerId=[" + namespace + "], keyId=[" + key + "]";
            Logger.warn(TAG, message);
            // A stored -1 and a missing item give the same result; only the logged warning tells
            // them apart.
            return -1;
        }
        return item.getIntValue();
    }

    public static String getStringSettingStatic(Context context, String namespace, int key) {
        final String TAG = "ImsSettingsHandler";
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, namespace, key);
        if (item == null) {
            String message = "failed to load setting. enablerId=[" + namespace + "], keyId=[" + key + "]";
            Logger.warn(TAG, message);
            return null;
        }
        return item.getStringValue();
    }

    public static boolean isEnabled(Context context, String namespace, int key) {
        final String TAG = "ImsSettingsHandler";
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, namespace, key);
        if (item == null) {
            String message = "failed to load setting. enablerId=[" + namespace + "], keyId=[" + key + "]";
            Logger.warn(TAG, message);
            return false;
        }
        // A missing item reads as false.
        return item.getBoolValue();
    }

    public static long getLongSettingStatic(Context context, String namespace, int key) {
        final String TAG = "ImsSettingsHandler";
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, namespace, key);
        if (item == null) {
            String message = "failed to load setting. enablerId=[" + namespace + "], keyId=[" + key + "]";
            Logger.warn(TAG, message);
            return -1L;
        }
        return item.getLongValue();
    }

    public boolean isEnabledSetting(String namespace, int key) {
        return isEnabled(context, namespace, key);
    }

    public int getIntResourceOrDefault(int resource, int defaultValue) {
        try {
            // The resource text first goes through decryptValue; any exception from reading,
            // decrypting or parsing returns defaultValue.
            return Integer.valueOf(getStringResource(resource));
        } catch (Exception err) {
            return defaultValue;
        }
    }

    public int setBooleanSetting(String namespace, int key, boolean value) {
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, namespace, key);
        // The item must exist: unlike the getters, nothing checks getItem's result before the item
        // is changed.
        item.setBoolValue(value);
        return ImsSettingsUtils.updateItem(context, item);
    }

    public String getStringResource(int resource) {
        // Resource text is passed through decryptValue here, whereas getBooleanResource reads it
        // raw.
        return ImsSettingsUtils.decryptValue(context.getString(resource));
    }

    public InetAddress getAddressSetting(String namespace, int key) throws UnknownHostException {
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, namespace, key);
        if (item == null) {
            final String TAG = "ImsSettingsHandler";
            StringBuilder sb = new StringBuilder("failed to load setting. enablerId=[");
            sb.append(namespace);
            sb.append("], keyId=[");
            sb.append(key);
            sb.append("]");
            Logger.warn(TAG, sb.toString());
            return null;
        }
        // The method declares UnknownHostException and lets it propagate; the missing-item path
        // above builds the same warning text with a StringBuilder and returns null.
        return item.getAddrValue();
    }

    public boolean getBooleanResource(int resource) {
        return Boolean.valueOf(context.getString(resource));
    }

    public int getIntSetting(String namespace, int key) {
        final String TAG = "ImsSettingsHandler";
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, namespace, key);
        if (item == null) {
            String message = "failed to load setting. enablerId=[" + namespace + "], keyId=[" + key + "]";
            Logger.warn(TAG, message);
            return -1;
        }
        // Returns the item's default through getDefaultIntValue, not the getIntValue that
        // getIntSettingValue reads.
        return item.getDefaultIntValue();
    }

    public int getIntSettingValue(String namespace, int key) {
        return getIntSettingStatic(context, namespace, key);
    }

    public long getLongSetting(String namespace, int key) {
        final String TAG = "ImsSettingsHandler";
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, namespace, key);
        if (item == null) {
            String message = "failed to load setting. enablerId=[" + namespace + "], keyId=[" + key + "]";
            Logger.warn(TAG, message);
            return -1L;
        }
        // Like getIntSetting, this reads the default through getDefaultLongValue, not the
        // getLongValue behind getLongSettingValue.
        return item.getDefaultLongValue();
    }

    public String getStringSetting(String namespace, int key) {
        final String TAG = "ImsSettingsHandler";
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, namespace, key);
        if (item == null) {
            String message = "failed to load setting. enablerId=[" + namespace + "], keyId=[" + key + "]";
            Logger.warn(TAG, message);
            return null;
        }
        // This is a default read as well; getStringSettingValue returns getStringValue instead.
        return item.getDefaultStringValue();
    }

    public long getLongSettingValue(String namespace, int key) {
        return getLongSettingStatic(context, namespace, key);
    }

    public SipUri2 getSettingValue(String namespace, int key) throws ConfigurationException {
        final String TAG = "ImsSettingsHandler";
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, namespace, key);
        if (item == null) {
            String message = "failed to load setting. enablerId=[" + namespace + "], keyId=[" + key + "]";
            Logger.warn(TAG, message);
            return null;
        }
        return item.getImsUriValue();
    }

    public String getStringSettingValue(String namespace, int key) {
        return getStringSettingStatic(context, namespace, key);
    }

    public void resetSettings() {
        // Only calls ImsSettingsUtils.dumpDatabase; it does not go through resetAllToDefault,
        // which getConnectionState uses.
        ImsSettingsUtils.dumpDatabase(context);
    }

    public void saveSetting(ImsSettingsItem item) {
        ImsSettingsUtils.saveItem(context, item);
    }

    public void registerObserver(ContentObserver observer) {
        // Registers against SettingsContract.CONTENT_URI, not against a per-item URI.
        ImsSettingsUtils.registerObserver(context, SettingsContract.CONTENT_URI, observer);
    }

    public int getConnectionState() {
        // Returns the int result of ImsSettingsUtils.resetAllToDefault; no connection data is read
        // here.
        return ImsSettingsUtils.resetAllToDefault(context);
    }

    public int getSettingState(String namespace, int key) {
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, namespace, key);
        // Looks up the item only for its id and returns the result of resetItem; the item must
        // exist, because getId is called without a null check.
        return ImsSettingsUtils.resetItem(context, item.getId());
    }

    public void unregisterObserver(ContentObserver observer) {
        ImsSettingsUtils.unregisterObserver(context, observer);
    }

    public int setIntSetting(String namespace, int key, int value) {
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, namespace, key);
        // Same load, change and update steps as setBooleanSetting, with the same precondition that
        // the item exists.
        item.setIntValue(value);
        return ImsSettingsUtils.updateItem(context, item);
    }

    public int setLongSetting(String namespace, int key, long value) {
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, namespace, key);
        item.setLongValue(value);
        return ImsSettingsUtils.updateItem(context, item);
    }

    public int setStringSetting(String namespace, int key, String value) {
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, namespace, key);
        item.setStringValue(value);
        return ImsSettingsUtils.updateItem(context, item);
    }
}
