/*
 * Integer constants for the access mode, plus helpers that parse a stored string into a mode
 * number and turn a number into a lowercase name.
 */
package app.network;

/**
 * The access mode setting (beagle 1245185): which networks the service may use.
 * 0 Wi-Fi only, 1 mobile only, 2 any (default), 3 VPN, 4 WiMAX.
 */
public final class AccessModes {

    public static final int WIFI = 0;
    public static final int MOBILE = 1;
    public static final int ANY = 2;
    public static final int VPN = 3;
    public static final int WIMAX = 4;

    private AccessModes() {
    }

    /**
     * The mode number a stored value names; an empty or unreadable value gives -1.
     */
    public static int parse(String value) {
        if (value == null) {
            return -1;
        }
        try {
            // Surrounding whitespace is trimmed, so " 2 " gives 2. Numbers outside the constants,
            // such as 9, are returned as they are and not checked.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean isDefaultMode(String value, String defaultValue) {
        // Compares the parsed numbers, so "2" and " 2" match, and two unreadable values both give
        // -1 and count as equal.
        return parse(value) == parse(defaultValue);
    }

    public static String modeName(int mode) {
        switch (mode) {
        case WIFI:
            return "wifi";
        case MOBILE:
            return "mobile";
        case ANY:
            return "any";
        case VPN:
            return "vpn";
        case WIMAX:
            return "wimax";
        default:
            // Numbers without a name, including the -1 that parse returns, give text such as
            // unknown(-1).
            return "unknown(" + mode + ")";
        }
    }
}
