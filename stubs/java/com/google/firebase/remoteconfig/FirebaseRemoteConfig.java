// Stand-in for FirebaseRemoteConfig (firebase-config is not served by Maven Central), with the
// obfuscated member names the app calls: z = setConfigSettingsAsync, B = setDefaultsAsync,
// i = fetchAndActivate. There is no Remote Config server here: a fetch activates nothing, and
// every value is the in-app default (source 1) or the static default (source 0).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

import remoteconfig.ConfigValue;
import remoteconfig.RemoteConfigSettings;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, Object> defaults = new HashMap<>();
    private RemoteConfigSettings settings;

    /**
     * Always this one object, with no FirebaseApp needed, whereas Firebase fails when no default
     * app is set up.
     */
    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> z(RemoteConfigSettings settings) {
        // Stored but never read, so fetch timeout and interval have no effect, unlike Firebase.
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> B(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
        return Tasks.forResult(null);
    }

    /** Fetch and activate: nothing is fetched, so nothing new is activated. */
    public Task<Boolean> i() {
        return Tasks.forResult(false);
    }

    public synchronized ConfigValue getValue(String key) {
        Object value = defaults.get(key);
        // A byte[] default turns into its identity string here, where Firebase decodes it as text.
        return value == null ? new ConfigValue("", ConfigValue.SOURCE_STATIC)
                : new ConfigValue(String.valueOf(value), ConfigValue.SOURCE_DEFAULT);
    }

    public boolean getBoolean(String key) {
        return getValue(key).asBoolean();
    }

    public long getLong(String key) {
        return getValue(key).asLong();
    }

    public String getString(String key) {
        return getValue(key).asString();
    }
}
