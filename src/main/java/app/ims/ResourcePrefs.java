/*
 * Static helpers read Android string resources as text, booleans or integers, and read
 * SharedPreferences entries whose fallback, used when the key is unset, comes from such a
 * resource.
 */
package app.ims;

import android.content.Context;
import android.content.SharedPreferences;

public class ResourcePrefs {

    public static final boolean getBooleanPref(Context context, SharedPreferences prefs, String key, int value) {
        return prefs.getBoolean(key, getBooleanResource(context, value));
    }

    public static final boolean getBooleanResource(Context context, int resource) {
        // Boolean.valueOf yields true only for the text "true" in any letter case, so any other
        // resource text reads as false.
        return Boolean.valueOf(context.getString(resource));
    }

    public static final int getIntResource(Context context, int resource) {
        return Integer.valueOf(context.getString(resource));
    }

    public static final String getStringResource(Context context, int resource) {
        return context.getString(resource);
    }

    /** The admin screens store numbers as text (EditIntegerPreference), so the text is parsed. */
    public static final int getIntPref(Context context, SharedPreferences prefs, String key, int value) {
        // The stored text and the resource fallback go through the same parse, so if either is
        // non-numeric, Integer.valueOf throws NumberFormatException.
        return Integer.valueOf(prefs.getString(key, getStringResource(context, value)));
    }

    public static final String getStringPref(Context context, SharedPreferences prefs, String key, int value) {
        return prefs.getString(key, getStringResource(context, value));
    }
}
