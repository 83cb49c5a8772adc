/*
 * Parses a build type name case-insensitively, with any other string or null giving UNDEFINED, and
 * treats only DEVELOP and INTERNAL as debuggable.
 */
package util;

public enum BuildType {
    RELEASE, DEVELOP, INTERNAL, UNDEFINED;

    public final static BuildType fromString(final String s) {
        if ("RELEASE".equalsIgnoreCase(s)) {
            return RELEASE;
        } else if ("DEVELOP".equalsIgnoreCase(s)) {
            return DEVELOP;
        } else if ("INTERNAL".equalsIgnoreCase(s)) {
            return INTERNAL;
        } else {
            return UNDEFINED;
        }
    }

    public final boolean isDebuggable() {
        return this == DEVELOP || this == INTERNAL;
    }
}
