/*
 * Stores and reads typed values in one SharedPreferences file per channel id. setPreference turns
 * a value into its string form, passes it through ImsSettingsUtils.encryptValue and writes the
 * result. getPreference reads that back as a string, passes it through
 * ImsSettingsUtils.decryptValue and parses it into the type of the given default. readPreference
 * and writePreference skip that conversion and store values in their own type, so a key should be
 * read with the pair of methods that wrote it.
 */
package app.agc;

import android.content.Context;
import android.content.SharedPreferences;

import com.altaria.android.ims.settings.ImsSettingsUtils;

public class PrefsStore {
    /**
     * Passes String.valueOf(defaultValue) as the fallback, so readValue always takes its String
     * branch here. When the key is missing, that text form of the default goes through
     * decryptValue and parsing just like a stored value.
     */
    public static <T> T getPreference(Context context, String key, T defaultValue, String channel_id) {
        String value = readPreference(context, key, String.valueOf(defaultValue), channel_id);
        return parsePrefValue(value, defaultValue);
    }

    /**
     * The runtime class of defaultValue picks the parser: a default of Integer 0 makes a decrypted
     * "42" come back as Integer 42. Text that is not a valid number makes valueOf throw
     * NumberFormatException. Boolean.valueOf yields false for anything but "true" in any case. A
     * null default matches no branch and throws IllegalArgumentException.
     */
    private static <T> T parsePrefValue(String value, T defaultValue) {
        String decryptVal = ImsSettingsUtils.decryptValue(value);
        if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(decryptVal);
        } else if (defaultValue instanceof Float) {
            return (T) Float.valueOf(decryptVal);
        } else if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(decryptVal);
        } else if (defaultValue instanceof Long) {
            return (T) Long.valueOf(decryptVal);
        } else if (defaultValue instanceof String) {
            return (T) String.valueOf(decryptVal);
        } else {
            throw new IllegalArgumentException("Supported class is Boolean or Float or Integer or Long or String.");
        }
    }

    public static <T> T readPreference(Context context, String key, T defaultValue, String channel_id) {
        return readValue(getPrefs(context, channel_id), key, defaultValue);
    }

    /**
     * Dispatches on the default's runtime class because SharedPreferences has one getter per type.
     * If the stored value has a different type than the default, the getter throws
     * ClassCastException.
     */
    private static <T> T readValue(SharedPreferences prefs, String key, T defaultValue) {
        Object value;
        if (defaultValue instanceof Boolean) {
            value = prefs.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            value = prefs.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Integer) {
            value = prefs.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            value = prefs.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof String) {
            value = prefs.getString(key, (String) defaultValue);
        } else {
            throw new IllegalArgumentException("Supported class is Boolean or Float or Integer or Long or String.");
        }
        return (T) value;
    }

    /**
     * Each channel id gets its own file, named by the package name followed by the id; mode 0 is
     * Context.MODE_PRIVATE.
     */
    private static SharedPreferences getPrefs(Context context, String settings_id) {
        return context.getSharedPreferences(context.getPackageName() + settings_id, 0);
    }

    /**
     * Every value, whatever its type, is stored as the result of encryptValue applied to
     * String.valueOf(value), which getPreference reads back through decryptValue.
     */
    public static <T> boolean setPreference(Context context, String key, T value, String channel_id) {
        return writePreference(context, key, ImsSettingsUtils.encryptValue(String.valueOf(value)), channel_id);
    }

    public static <T> boolean writePreference(Context context, String key, T value, String channel_id) {
        return writeValue(getPrefs(context, channel_id), key, value);
    }

    /**
     * Each write opens a new editor and commits synchronously, and the returned boolean is
     * commit()'s success flag. Types other than the five listed throw IllegalArgumentException
     * before anything is written.
     */
    private static <T> boolean writeValue(SharedPreferences prefs, String key, T value) {
        if (value instanceof Boolean) {
            return prefs.edit().putBoolean(key, (Boolean) value).commit();
        } else if (value instanceof Float) {
            return prefs.edit().putFloat(key, (Float) value).commit();
        } else if (value instanceof Integer) {
            return prefs.edit().putInt(key, (Integer) value).commit();
        } else if (value instanceof Long) {
            return prefs.edit().putLong(key, (Long) value).commit();
        } else if (value instanceof String) {
            return prefs.edit().putString(key, (String) value).commit();
        } else {
            throw new IllegalArgumentException("Supported class is Boolean or Float or Integer or Long or String.");
        }
    }
}
