/*
 * Passes the app's resource provider into ImsTypeHolder once, then lends a few ids from it through
 * static getters. Those getters read the holder on every call, so they depend on setAppResources
 * having run.
 */
package com.altaria.android.ims.call;

import app.notification.ServiceLocator;

/**
 * Hands the app's resource provider to the SDK's id holders, and names the few resources that the
 * application class and the preference screens read directly.
 */
public final class NetworkInfo2 {

    /** Stores the provider's groups in ImsTypeHolder; call before any screen or service reads them. */
    public static void setAppResources(CellularState resources) {
        // Each later call replaces the stored groups, so every getter reads from the latest
        // provider.
        ImsTypeHolder.initialize(resources);
    }

    /** String ids of the crash-file writer and the start-up settings. */
    public static final class ConfigKeys {
        /**
         * Each key getter returns a string resource id, not the setting's value; the caller
         * resolves it to text.
         */
        public static int getDefaultDelayKey() { return ImsTypeHolder.mediaStats.defvalLogLevel(); }
        public static int getDefaultModeKey() { return ImsTypeHolder.mediaStats.defvalAppMode(); }
        /**
         * Unlike the other getters, this reads ServiceLocator.clock instead of ImsTypeHolder.
         */
        public static int getDefaultPort() { return ServiceLocator.clock.getSpecMode(); }
        public static int getMaxBackoffKey() { return ImsTypeHolder.mediaStats.defvalCrashSuffix(); }
        public static int getPollIntervalKey() { return ImsTypeHolder.mediaStats.defvalCrashPrefix(); }
        public static int getRetryCountKey() { return ImsTypeHolder.mediaStats.defvalCrashMaxFiles(); }
        public static int getTimeoutKey() { return ImsTypeHolder.mediaStats.defvalCrashFolder(); }
    }

    /** Theme of the preference screens. */
    public static final class ThemeProvider {
        /**
         * Reads a different provider group than the string keys above.
         */
        public static int getTheme() { return ImsTypeHolder.registrationInfo.preferenceThemeAppCompat(); }
    }
}
