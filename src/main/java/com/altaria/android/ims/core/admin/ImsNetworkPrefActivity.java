/*
 * Shows the IMS network settings screen and keeps each on-screen preference in step with the
 * values held by a SettingsHandler store. Every preference is handled by updatePref with a persist
 * flag: false copies the store's value into the widget, and true copies the widget's value back
 * into the store. Both directions also refresh the summary and mark it " (default)" when the value
 * matches the store's default getter. onResume loads every screen value through refreshAll before
 * it registers the change listener. From then on, each edit is written back to the store and the
 * activity result is set to 1001.
 */
package com.altaria.android.ims.core.admin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.util.EditIntegerPreference;

import resources.ResourceIds;

import app.ims.ServiceActions;
import app.ims.SettingsHandler;

import app.network.AccessModes;

import util.Logger;

public class ImsNetworkPrefActivity extends BasePreferenceActivity implements ServiceActions {

    private static final String LOG_TAG = "ImsNetworkPrefActivity";

    /**
     * Both prefs and store are created again on every onResume, so they are null until the first
     * resume.
     */
    private SharedPreferences prefs;
    private SettingsHandler store;
    /**
     * One listener instance is kept so that onPause unregisters the same object that onResume
     * registered.
     */
    private PrefChangeListener listener = new PrefChangeListener();

    /**
     * The access mode is stored as a string under "beagle"/1245185 and compared with the store's
     * default getter to decide the " (default)" suffix; the int return value carries no
     * information.
     */
    private int updateAccessMode(boolean persist) {
        ListPreference accessModePref = (ListPreference) findPreference("pref_access_mode");
        if (accessModePref != null) {
            // On a load, the widget takes the stored value first, so the summary below describes
            // the stored value rather than a stale widget value.
            if (!persist) {
                accessModePref.setValue(store.getStringSettingValue("beagle", 1245185));
            }
            String defaultVal = store.getStringSetting("beagle", 1245185);
            String current = accessModePref.getValue();
            String displayText = accessModePref.getEntry().toString();
            accessModePref.setSummary(AccessModes.isDefaultMode(current, defaultVal) ? displayText + " (default)" : displayText);
            if (persist) {
                store.setStringSetting("beagle", 1245185, current);
            }
        }
        return -1;
    }

    /**
     * Syncs one checkbox with a boolean setting and returns its resulting state. It returns false
     * when the key is not on the screen, so callers treat a missing checkbox as unchecked.
     */
    private boolean updateCheckBox(String key, String moname, int mindex, boolean persist) {
        CheckBoxPreference checkBox = (CheckBoxPreference) findPreference(key);
        boolean checked = false;
        if (checkBox != null) {
            if (!persist) {
                checkBox.setChecked(store.isEnabledSetting(moname, mindex));
            }
            checked = checkBox.isChecked();
            if (persist) {
                store.setBooleanSetting(moname, mindex, checked);
            }
        }
        return checked;
    }

    /**
     * The text should parse as a decimal int; empty or non-numeric text is replaced by the stored
     * value.
     */
    private void updateEditInt(String key, String moname, int mindex, boolean persist) {
        EditTextPreference editPref = (EditTextPreference) findPreference(key);
        if (editPref != null) {
            if (!persist) {
                editPref.setText(Integer.toString(store.getIntSettingValue(moname, mindex)));
            }
            // Example: if the store's default getter returns 5060 and the text is "5060", the
            // summary reads "5060 (default)"; if the text is "5070", the summary reads "5070".
            int defaultVal = store.getIntSetting(moname, mindex);
            // The lambda is only a fallback value source, so bad text never reaches the store as a
            // parse failure.
            int newVal = EditIntegerPreference.intOrStored(editPref, () -> store.getIntSettingValue(moname, mindex));
            String newValStr = editPref.getText();
            editPref.setSummary(newVal == defaultVal ? newValStr + " (default)" : newValStr);
            if (persist) {
                store.setIntSetting(moname, mindex, newVal);
            }
        }
    }

    /**
     * String settings are compared with TextUtils.equals, which treats two nulls as equal and does
     * not throw on null.
     */
    private void updateEditText(String key, String moname, int mindex, boolean persist) {
        EditTextPreference editPref = (EditTextPreference) findPreference(key);
        if (editPref != null) {
            if (!persist) {
                editPref.setText(store.getStringSettingValue(moname, mindex));
            }
            String defaultVal = store.getStringSetting(moname, mindex);
            String newVal = editPref.getText();
            editPref.setSummary(TextUtils.equals(newVal, defaultVal) ? newVal + " (default)" : newVal);
            if (persist) {
                store.setStringSetting(moname, mindex, newVal);
            }
        }
    }

    /**
     * Routes one preference key to the helper and store index for that key; keys with no branch
     * are ignored.
     */
    private void updatePref(String key, boolean persist) {
        if ("pref_access_mode".equals(key)) {
            updateAccessMode(persist);
        } else if ("pref_static_flag".equals(key)) {
            // The static flag also controls whether the local address can be edited, so the
            // address field is only usable while the flag is checked.
            boolean static_enabled = updateCheckBox("pref_static_flag", "beagle", 1179649, persist);
            CheckBoxPreference staticPref = (CheckBoxPreference)findPreference("pref_static_flag");
            EditTextPreference staticAddr = (EditTextPreference)findPreference("pref_local_addr");
            if (static_enabled) {
                staticPref.setSummary(getString(ResourceIds.StringIds.enabledSummary()));
                staticAddr.setEnabled(true);
            } else {
                staticPref.setSummary(getString(ResourceIds.StringIds.disabledSummary()));
                staticAddr.setEnabled(false);
            }
        } else if ("pref_local_addr".equals(key)) {
            updateEditText("pref_local_addr", "beagle", 1310721, persist);
        } else if ("pref_local_sip_port".equals(key)) {
            updateEditInt("pref_local_sip_port", "framework", 65552, persist);
        } else if ("pref_pcscf_addr".equals(key)) {
            updateEditText("pref_pcscf_addr", "framework", 262147, persist);
        } else if ("pref_pcscf_port".equals(key)) {
            updateEditInt("pref_pcscf_port", "framework", 65555, persist);
        }
    }

    /**
     * Each key is loaded from the store with persist false. The static flag is handled before the
     * local address, so the address field's enabled state is already set when its text loads.
     */
    private void refreshAll() {
        updatePref("pref_access_mode", false);
        updatePref("pref_static_flag", false);
        updatePref("pref_local_addr", false);
        updatePref("pref_local_sip_port", false);
        updatePref("pref_pcscf_addr", false);
        updatePref("pref_pcscf_port", false);
    }

    private class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
            Logger.debug(LOG_TAG, "onSharedPreferenceChanged; key=[" + key + "]");
            // Android can deliver a null key when the whole preference file is cleared, and no
            // single setting maps to it.
            if (key == null) {
                return;
            }
            // The change has already been made in SharedPreferences by the widget, so it is copied
            // into the store here.
            updatePref(key, true);
            // Result 1001 tells ImsPreferenceActivity that a setting changed while this screen was
            // open.
            setResult(1001);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        Logger.debug(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setPreferenceFragment(ResourceIds.PrefScreenResources.networkScreen());
    }

    @Override public void onPause() {
        Logger.debug(LOG_TAG, "onPause");
        super.onPause();
        // Unregistering stops background changes from being written back while the screen is not
        // in front.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override public void onResume() {
        Logger.debug(LOG_TAG, "onResume");
        super.onResume();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        store = new SettingsHandler(this);
        // Loading happens before the listener is registered, so the values this refresh writes
        // into the widgets are not treated as user edits and do not set result 1001.
        refreshAll();
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }
}
