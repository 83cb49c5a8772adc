// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue, under the name the app imports
// (firebase-config is not served). Sources: 0 static default, 1 in-app default, 2 remote.
package remoteconfig;

public class ConfigValue {
    public static final int SOURCE_STATIC = 0;
    public static final int SOURCE_DEFAULT = 1;

    private final String value;
    private final int source;

    public ConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public int getSource() {
        return source;
    }

    public String asString() {
        // Gives the stored value for every source; Firebase Remote Config gives its static default
        // string when the source is static.
        return value;
    }

    public long asLong() {
        try {
            return source == SOURCE_STATIC ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a long.", e);
        }
    }

    public boolean asBoolean() {
        if (source == SOURCE_STATIC) {
            return false;
        }
        String v = value.trim().toLowerCase();
        if (v.matches("1|true|t|yes|y|on")) {
            return true;
        }
        if (v.matches("0|false|f|no|n|off|")) {
            return false;
        }
        throw new IllegalArgumentException("[Value: " + value + "] cannot be interpreted as a boolean.");
    }
}
