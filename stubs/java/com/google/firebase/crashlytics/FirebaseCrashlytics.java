// Stand-in for FirebaseCrashlytics: the served firebase-crashlytics (18.4+) needs a configured
// FirebaseApp and newer play-services than the build uses. Keeps the collection switch only.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private volatile boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        // Only kept in memory, unlike Crashlytics, which also persists the setting.
        collectionEnabled = enabled;
    }
}
