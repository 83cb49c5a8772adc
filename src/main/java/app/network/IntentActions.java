/*
 * Holds the connectivity-change broadcast action and its NetworkInfo extra key as plain strings,
 * and turns a ConnectivityManager network type number into an upper-case name for logs and text
 * output.
 */
package app.network;

import android.net.ConnectivityManager;

/**
 * The platform's connectivity broadcast (action and its NetworkInfo extra) and the names of
 * the network types.
 */
public final class IntentActions {

    /** android.net.ConnectivityManager.CONNECTIVITY_ACTION */
    public static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Second name for the same action string, so a receiver filtered on either constant gets the
     * same broadcast.
     */
    public static final String CONNECTIVITY_CHANGE = CONNECTIVITY_ACTION;
    /** android.net.ConnectivityManager.EXTRA_NETWORK_INFO */
    public static final String EXTRA_NETWORK_INFO = "networkInfo";

    private IntentActions() {
    }

    /**
     * The name of a network type, as the platform names it ("MOBILE", "WIFI", ...).
     */
    public static String typeName(int type) {
        // -1 reads as NONE, and a type without a case falls back to its decimal text, so
        // typeName(42) returns "42" instead of throwing.
        switch (type) {
        case -1:
            return "NONE";
        case ConnectivityManager.TYPE_MOBILE:
            return "MOBILE";
        case ConnectivityManager.TYPE_WIFI:
            return "WIFI";
        case ConnectivityManager.TYPE_MOBILE_MMS:
            return "MOBILE_MMS";
        case ConnectivityManager.TYPE_MOBILE_SUPL:
            return "MOBILE_SUPL";
        case ConnectivityManager.TYPE_MOBILE_DUN:
            return "MOBILE_DUN";
        case ConnectivityManager.TYPE_MOBILE_HIPRI:
            return "MOBILE_HIPRI";
        case ConnectivityManager.TYPE_WIMAX:
            return "WIMAX";
        case ConnectivityManager.TYPE_BLUETOOTH:
            return "BLUETOOTH";
        case ConnectivityManager.TYPE_DUMMY:
            return "DUMMY";
        case ConnectivityManager.TYPE_ETHERNET:
            return "ETHERNET";
        case ConnectivityManager.TYPE_VPN:
            return "VPN";
        default:
            return Integer.toString(type);
        }
    }
}
