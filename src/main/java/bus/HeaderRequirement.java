/*
 * Converts between header-requirement words and codes. parse matches None, Require and Supported,
 * ignoring case, to 0, 1 and 2. Anything else, including null, gives -1.
 */
package bus;

public final class HeaderRequirement {
    public static final int parse(String str) {
        if ("None".equalsIgnoreCase(str)) {
            return 0;
        }
        if ("Require".equalsIgnoreCase(str)) {
            return 1;
        }
        if ("Supported".equalsIgnoreCase(str)) {
            return 2;
        }
        return -1;
    }

    /**
     * Reverses parse. -1 gives UNDEFINED, while every other unmapped code, including 3 and 4,
     * gives <Undefined>.
     */
    public static final String format(int type) {
        switch (type) {
            case 0:
                return "None";
            case 1:
                return "Require";
            case 2:
                return "Supported";
            case 3:
            case 4:
            default:
                return "<Undefined>";
            case -1:
                return "UNDEFINED";
        }
    }
}
