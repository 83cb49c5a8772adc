/*
 * Holds one static on-the-fly flag with a getter and a setter.
 */
package app.util2;

/**
 * Process-wide "on-the-fly" switch. When it is on, settings are read on demand and cached by the
 * config holders (ConfigBase, ImsSettingsAdapter, VoipSettingsAdapter) instead of being loaded in
 * full up front. ComApplication turns it on at start.
 */
public final class LoggingConfig {

    /**
     * Volatile, so a change made by one thread is seen by readers on other threads without a lock;
     * the flag starts off.
     */
    private static volatile boolean onTheFlyEnabled = false;

    private LoggingConfig() {
    }

    public static boolean isOnTheFlyEnabled() {
        return onTheFlyEnabled;
    }

    public static void setOnTheFlyEnabled(boolean enabled) {
        onTheFlyEnabled = enabled;
    }
}
