/*
 * Preference screen that keeps the list preference "pref_privacy_mode" in step with a boolean held
 * by SettingUtils under key 131073. When preferences are ready, the stored boolean is pushed into
 * the list, true as "id" and false as "none", and the summary label is set. When the user changes
 * the list, the summary is refreshed and the choice is written back to the store. prefs and
 * settingStore are set up in onCreate, and the change listener is registered only between onResume
 * and onPause.
 */
package com.altaria.android.ims.call.setting;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder.PrefResources;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;

import app.agc.SettingUtils;

import util.Logger;

/**
 * Activity class for call settings.
 */
public class CallSettingPrefActivity extends BasePreferenceActivity {
    /**
     * A single instance is kept so the listener unregistered in onPause is the same one registered
     * in onResume.
     */
    private PrefChangeListener listener = new PrefChangeListener();
    private SharedPreferences prefs;
    private SettingUtils settingStore;

    /**
     * Any value other than "none" or "id", null included, gets the "other" label.
     */
    private static int privacyLabelId(final String value) {
        if ("none".equals(value)) {
            return StringIds.privacyModeNone();
        }
        if ("id".equals(value)) {
            return StringIds.privacyModeId();
        }
        return StringIds.privacyModeOther();
    }

    private void applyPrivacyPref(final SharedPreferences prefs, final String key, final boolean userChange) {
        // Changes to any other key are ignored.
        if ("pref_privacy_mode".equals(key)) {
            ListPreference pref = (ListPreference) findPreferenceByKey("pref_privacy_mode");
            // On a sync rather than a user change, the list is overwritten from the stored boolean
            // first, so the summary read below reflects the stored setting.
            if (!userChange) {
                boolean isOn = settingStore.getBoolean(131073);
                pref.setValue(isOn ? "id" : "none");
            }
            final String value = pref.getValue();
            pref.setSummary(getString(privacyLabelId(value)));
            if (userChange) {
                // Matching ignores case, so "ID" stores true and any value other than "id" stores
                // false.
                boolean isOn = "id".equalsIgnoreCase(value) ? true : false;
                settingStore.updateBoolean(131073, isOn);
            }
        }
    }

    private void syncPrivacySummary() {
        applyPrivacyPref(prefs, "pref_privacy_mode", false);
    }

    @Override
    public void onPreferencesReady() {
        // The list and its summary are refreshed from the stored setting each time preferences
        // become ready.
        syncPrivacySummary();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info("CallSettingPrefActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setPreferenceFragment(PrefResources.callSettings());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // settingStore is read and written by applyPrivacyPref, so it must exist before that
        // method runs.
        settingStore = new SettingUtils(this, "spitz.call", 2);
    }

    @Override
    public void onPause() {
        Logger.info("CallSettingPrefActivity", "onPause");
        super.onPause();
        // While paused, changes to the shared preferences are not mirrored to the setting store.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onResume() {
        Logger.info("CallSettingPrefActivity", "onResume");
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    private class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Logger.info("CallSettingPrefActivity", "onSharedPreferenceChanged; key=[" + key + "]");
            // A null key is dropped before the key comparison in applyPrivacyPref.
            if (key == null) {
                return;
            }
            applyPrivacyPref(prefs, key, true);
        }
    }
}
