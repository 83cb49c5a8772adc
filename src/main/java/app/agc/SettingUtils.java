/*
 * Reads and writes IMS settings items for one settings name and slot through ImsSettingsUtils. The
 * get methods fetch an item by numeric id, the put*Default methods build and save a new item whose
 * default comes from an app string resource, and the update methods change a fetched item's value
 * and write it back. Resource text passes through ImsSettingsUtils.decryptValue before it is
 * parsed, except in the boolean readers. Each item's summary comes from
 * app.sdp.CallConfig.describeKey.
 */
package app.agc;

import android.content.Context;
import android.text.TextUtils;

import app.sdp.CallConfig;
import app.sdp.CodecBitmask;
import app.sdp.DtmfMode;
import app.sdp.MediaMode;
import app.sdp.Presence;
import bus.HeaderRequirement;

import com.altaria.android.ims.settings.ImsSettingsItem;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import util.Logger;

public class SettingUtils {
    private Context context;
    private String settingsName = "";
    private int slot = 0;

    public SettingUtils(Context context1, String fileName, int slot1) {
        this.context = context1;
        this.settingsName = fileName;
        this.slot = slot1;
    }

    private boolean readBoolean(int key) {
        // Unlike the other readers, this takes the raw resource string without decryptValue;
        // Boolean.valueOf gives true only for "true" in any case, and false for anything else.
        return Boolean.valueOf(this.context.getString(key)).booleanValue();
    }

    public static boolean readBooleanFrom(Context context, int key) {
        return Boolean.valueOf(context.getString(key)).booleanValue();
    }

    private int readInt(int key) {
        // Non-numeric text throws NumberFormatException; putIntDefault catches it, but
        // putLongDefault lets readLong's exception reach the caller.
        return Integer.valueOf(readString(key)).intValue();
    }

    public static int readIntFrom(Context context, int key) {
        return Integer.valueOf(readStringFrom(context, key)).intValue();
    }

    private long readLong(int key) {
        return Long.valueOf(readString(key)).longValue();
    }

    private String readString(int key) {
        return ImsSettingsUtils.decryptValue(this.context.getString(key));
    }

    public static String readStringFrom(Context context, int key) {
        return ImsSettingsUtils.decryptValue(context.getString(key));
    }

    public boolean getBoolean(int id) {
        return ImsSettingsUtils.getItem(this.context, this.settingsName, id).getBoolValue();
    }

    /**
     * getInt and getString return the item's default value, while getNumber and getText return its
     * current value.
     */
    public int getInt(int id) {
        return ImsSettingsUtils.getItem(this.context, this.settingsName, id).getDefaultIntValue();
    }

    public String getString(int id) {
        return ImsSettingsUtils.getItem(this.context, this.settingsName, id).getDefaultStringValue();
    }

    public int getNumber(int id) {
        return ImsSettingsUtils.getItem(this.context, this.settingsName, id).getIntValue();
    }

    public long getLong(int id) {
        return ImsSettingsUtils.getItem(this.context, this.settingsName, id).getLongValue();
    }

    public String getText(int id) {
        return ImsSettingsUtils.getItem(this.context, this.settingsName, id).getStringValue();
    }

    public void putBoolean(int id, String summary, boolean restart, boolean defval) {
        // The builder's type argument pairs with the default setter used: 3 with a boolean here, 1
        // with an int, 2 with a long and 11 with a string.
        ImsSettingsItem item = new ImsSettingsItem.ImsSettingsItemBuilder(this.settingsName, this.slot, id, summary, 3).setRestart(restart).setDefaultBool(defval).build();
        ImsSettingsUtils.saveItem(this.context, item);
    }

    public void putBooleanDefault(int id, boolean restart, int keyDefval) {
        boolean defval;
        // For this id the resource holds text, and the default is true only when it reads "id" in
        // any case, e.g. "ID" gives true and "uri" gives false.
        if (id == 131073) {
            defval = "id".equalsIgnoreCase(readString(keyDefval));
        } else {
            defval = readBoolean(keyDefval);
        }
        putBoolean(id, CallConfig.describeKey(id), restart, defval);
    }

    public void putInt(int id, String summary, boolean restart, int defval) {
        ImsSettingsItem item = new ImsSettingsItem.ImsSettingsItemBuilder(this.settingsName, this.slot, id, summary, 1).setRestart(restart).setDefaultInt(defval).build();
        ImsSettingsUtils.saveItem(this.context, item);
    }

    public void putIntDefault(int id, boolean restart, int keyDefval) {
        int defval;
        // The id chooses the parser by exact value: 65567 and 65568 take a codec bitmask, 65586 a
        // media mode, 65564 a DTMF mode, 65538 a presence value, 65539 to 65541 a header
        // requirement, and every other id a plain integer.
        if (id != 65567 && id != 65568) {
            if (id == 65586) {
                defval = MediaMode.parseMode(readString(keyDefval));
            } else if (id == 65564) {
                defval = DtmfMode.parseMode(readString(keyDefval));
            } else if (id == 65538) {
                defval = Presence.parsePresence(readString(keyDefval));
            } else if (id != 65539 && id != 65540 && id != 65541) {
                try {
                    defval = readInt(keyDefval);
                } catch (NumberFormatException e) {
                    String str = readString(keyDefval);
                    if (!TextUtils.isEmpty(str)) {
                        Logger.warn("SettingUtils", "failed to parse defval. defval=[" + str + "]", e);
                    }
                    defval = -1;
                }
            } else {
                defval = HeaderRequirement.parse(readString(keyDefval));
            }
        } else {
            defval = CodecBitmask.parseBitmask(readString(keyDefval));
        }
        putInt(id, CallConfig.describeKey(id), restart, defval);
    }

    public void putLong(int id, String summary, boolean restart, long defval) {
        ImsSettingsItem item = new ImsSettingsItem.ImsSettingsItemBuilder(this.settingsName, this.slot, id, summary, 2).setRestart(restart).setDefaultLong(defval).build();
        ImsSettingsUtils.saveItem(this.context, item);
    }

    public void putLongDefault(int id, boolean restart, int keyDefval) {
        putLong(id, CallConfig.describeKey(id), restart, readLong(keyDefval));
    }

    public void putString(int id, String summary, boolean restart, String defval) {
        ImsSettingsItem item = new ImsSettingsItem.ImsSettingsItemBuilder(this.settingsName, this.slot, id, summary, 11).setRestart(restart).setDefaultString(defval).build();
        ImsSettingsUtils.saveItem(this.context, item);
    }

    public void putStringDefault(int id, boolean restart, int keyDefval) {
        putString(id, CallConfig.describeKey(id), restart, readString(keyDefval));
    }

    public void updateBoolean(int id, boolean value) {
        // Only the value is changed on the fetched item before it is passed to updateItem.
        ImsSettingsItem item = ImsSettingsUtils.getItem(this.context, this.settingsName, id);
        item.setBoolValue(value);
        ImsSettingsUtils.updateItem(this.context, item);
    }

    public void updateInt(int id, int value) {
        ImsSettingsItem item = ImsSettingsUtils.getItem(this.context, this.settingsName, id);
        item.setIntValue(value);
        ImsSettingsUtils.updateItem(this.context, item);
    }

    public void updateLong(int id, long value) {
        ImsSettingsItem item = ImsSettingsUtils.getItem(this.context, this.settingsName, id);
        item.setLongValue(value);
        ImsSettingsUtils.updateItem(this.context, item);
    }

    public void updateString(int id, String value) {
        ImsSettingsItem item = ImsSettingsUtils.getItem(this.context, this.settingsName, id);
        item.setStringValue(value);
        ImsSettingsUtils.updateItem(this.context, item);
    }
}
