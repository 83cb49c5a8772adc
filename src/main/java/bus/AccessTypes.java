/*
 * Turns an access type number into a short lowercase name for logs, with a fallback that keeps
 * unlisted numbers visible.
 */
package bus;

/**
 * Names of the access (network) types the framework stores under local key 65542/65544:
 * the platform's ConnectivityManager.TYPE_* values, -1 when none is selected.
 */
public final class AccessTypes {

    private AccessTypes() {
    }

    /**
     * Numbers not listed, such as 8, come back as "unknown(8)", so the result is never null.
     */
    public static String nameOf(int type) {
        switch (type) {
        case -1:
            return "none";
        case 0:
            return "mobile";
        case 1:
            return "wifi";
        case 2:
            return "mobile_mms";
        case 3:
            return "mobile_supl";
        case 4:
            return "mobile_dun";
        case 5:
            return "mobile_hipri";
        case 6:
            return "wimax";
        case 7:
            return "bluetooth";
        case 9:
            return "ethernet";
        case 17:
            return "vpn";
        default:
            return "unknown(" + type + ")";
        }
    }

    /**
     * Gives the same result as nameOf under another name.
     */
    public static String typeName(int type) {
        return nameOf(type);
    }

    /**
     * Gives the same result as nameOf under another name.
     */
    public static String toName(int type) {
        return nameOf(type);
    }
}
