/*
 * Shows the SIP stack settings screen and keeps each preference widget in step with the
 * SettingsHandler store. updatePref maps each preference key to a typed helper (checkbox, integer
 * text or list) and to a store name and index. A persist flag chooses the direction: false loads
 * the widget from the store, and true saves the widget into the store. Each helper refreshes the
 * summary and adds " (default)" when the value matches the store's default getter. onResume
 * refreshes everything before it starts listening. Each later change is saved through the same
 * path and sets result 1001 for the calling menu screen.
 */
package com.altaria.android.ims.core.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.altaria.android.util.EditIntegerPreference;

import resources.ResourceIds;

import app.ims.ServiceActions;
import app.ims.SettingsHandler;

import app.util2.Equality;

import util.Logger;

public class ImsStackPrefActivity extends BasePreferenceActivity implements ServiceActions {

    private static final String LOG_TAG = "ImsStackPrefActivity";

    /**
     * Both fields are created in onResume and stay null until then. onPause uses prefs, so it
     * depends on onResume having run first.
     */
    private SharedPreferences prefs;
    private SettingsHandler store;
    private final PrefChangeListener listener = new PrefChangeListener();

    /**
     * Copies a boolean setting between the checkbox and the store and returns the checkbox's final
     * state. It returns false when the key is absent, which also disables every dependent of the
     * outbound flag.
     */
    private boolean updateBoolPref(String key, String moname, int mindex, boolean persist) {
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
    private void updateIntPref(String key, String moname, int mindex, boolean persist) {
        EditTextPreference editPref = (EditTextPreference) findPreference(key);
        if (editPref != null) {
            if (!persist) {
                editPref.setText(Integer.toString(store.getIntSettingValue(moname, mindex)));
            }
            // The summary compares against the store's default getter. Example: default 30 with
            // text "30" gives "30 (default)", and text "45" gives "45".
            int defaultVal = store.getIntSetting(moname, mindex);
            // When the text does not parse, the value from the store's current getter is used, so
            // the store never receives an unparsable integer.
            int newVal = EditIntegerPreference.intOrStored(editPref, () -> store.getIntSettingValue(moname, mindex));
            String newValStr = editPref.getText();
            editPref.setSummary(newVal == defaultVal ? newValStr + " (default)" : newValStr);
            if (persist) {
                store.setIntSetting(moname, mindex, newVal);
            }
        }
    }

    /**
     * The ping mode is kept as a string under "framework"/196619. On a load, the stored value is
     * pushed into the list first, so getValue and getEntry describe that stored value.
     */
    private String updatePingMode(boolean persist) {
        ListPreference pingModePref = (ListPreference) findPreference("pref_ping_mode");
        String ret = null;
        if (pingModePref != null) {
            if (!persist) {
                pingModePref.setValue(store.getStringSettingValue("framework", 196619));
            }
            String defaultVal = store.getStringSetting("framework", 196619);
            ret = pingModePref.getValue();
            String displayText = pingModePref.getEntry().toString();
            // The " (default)" suffix is chosen with Equality.equalsNullSafe, so a null value or a
            // null default does not throw here.
            pingModePref.setSummary(Equality.equalsNullSafe(ret, defaultVal, false) ? displayText + " (default)" : displayText);
            if (persist) {
                store.setStringSetting("framework", 196619, ret);
            }
        }
        return ret;
    }

    /**
     * Routes a key to its helper and its store name and index; keys without a branch are ignored.
     * Only pref_sip_2xx_retransmission_timeout passes the incoming key on instead of a literal.
     */
    private void updatePref(String key, boolean persist) {
        if ("pref_tcp_threshold".equals(key)) {
            updateIntPref("pref_tcp_threshold", "framework", 65549, persist);
        } else if ("pref_sip_timer".equals(key)) {
            updateSipTimer(persist);
        } else if ("pref_sip_2xx_retransmission_timeout".equals(key)) {
            updateIntPref(key, "framework", 65565, persist);
        } else if ("pref_sip_outbound".equals(key)) {
            // Outbound is a master switch: its checked state enables or disables the seven
            // outbound-related preferences below. Unchecking it greys them out but leaves their
            // stored values as they are.
            boolean outbound_enabled = updateBoolPref("pref_sip_outbound", "framework", 131084, persist);
            setPrefEnabled("pref_force_outbound", outbound_enabled);
            setPrefEnabled("pref_no_outbound_tags", outbound_enabled);
            setPrefEnabled("pref_quick_flow", outbound_enabled);
            setPrefEnabled("pref_quick_flow_recovery_timer", outbound_enabled);
            setPrefEnabled("pref_ping_mode", outbound_enabled);
            setPrefEnabled("pref_flow_recover_base", outbound_enabled);
            setPrefEnabled("pref_flow_recover_max", outbound_enabled);
        } else if ("pref_force_outbound".equals(key)) {
            updateBoolPref("pref_force_outbound", "framework", 131085, persist);
        } else if ("pref_no_outbound_tags".equals(key)) {
            updateBoolPref("pref_no_outbound_tags", "framework", 131086, persist);
        } else if ("pref_quick_flow".equals(key)) {
            updateBoolPref("pref_quick_flow", "framework", 131087, persist);
        } else if ("pref_quick_flow_recovery_timer".equals(key)) {
            updateIntPref("pref_quick_flow_recovery_timer", "framework", 65564, persist);
        } else if ("pref_ping_mode".equals(key)) {
            updatePingMode(persist);
        } else if ("pref_ping_interval".equals(key)) {
            updateIntPref("pref_ping_interval", "framework", 65558, persist);
        } else if ("pref_pong_expires".equals(key)) {
            updateIntPref("pref_pong_expires", "framework", 65559, persist);
        } else if ("pref_flow_recover_base".equals(key)) {
            updateIntPref("pref_flow_recover_base", "framework", 65560, persist);
        } else if ("pref_flow_recover_max".equals(key)) {
            updateIntPref("pref_flow_recover_max", "framework", 65561, persist);
        } else if ("pref_use_udp_only".equals(key)) {
            // nothing to update for this key
        } else if ("pref_use_udp_3g".equals(key)) {
            updateBoolPref("pref_use_udp_3g", "framework", 131088, persist);
        } else if ("pref_random_usrinfo".equals(key)) {
            updateBoolPref("pref_random_usrinfo", "framework", 131091, persist);
        } else if ("pref_global_location".equals(key)) {
            updateBoolPref("pref_global_location", "framework", 131092, persist);
        }
    }

    /**
     * Same pattern as updatePingMode, but the timer setting lives in "beagle"/1245190 instead of
     * the "framework" group.
     */
    private String updateSipTimer(boolean persist) {
        ListPreference sipTimerPref = (ListPreference) findPreference("pref_sip_timer");
        String ret = null;
        if (sipTimerPref != null) {
            if (!persist) {
                sipTimerPref.setValue(store.getStringSettingValue("beagle", 1245190));
            }
            String defaultVal = store.getStringSetting("beagle", 1245190);
            ret = sipTimerPref.getValue();
            String displayText = sipTimerPref.getEntry().toString();
            sipTimerPref.setSummary(Equality.equalsNullSafe(ret, defaultVal, false) ? displayText + " (default)" : displayText);
            if (persist) {
                store.setStringSetting("beagle", 1245190, ret);
            }
        }
        return ret;
    }

    /**
     * Calls updatePref once for every key that updatePref handles. The outbound switch comes
     * before its dependents, so their enabled state is settled before they are loaded.
     */
    private void refreshAll() {
        updatePref("pref_tcp_threshold", false);
        updatePref("pref_sip_timer", false);
        updatePref("pref_sip_2xx_retransmission_timeout", false);
        updatePref("pref_sip_outbound", false);
        updatePref("pref_force_outbound", false);
        updatePref("pref_no_outbound_tags", false);
        updatePref("pref_quick_flow", false);
        updatePref("pref_quick_flow_recovery_timer", false);
        updatePref("pref_ping_mode", false);
        updatePref("pref_ping_interval", false);
        updatePref("pref_pong_expires", false);
        updatePref("pref_flow_recover_base", false);
        updatePref("pref_flow_recover_max", false);
        updatePref("pref_use_udp_only", false);
        updatePref("pref_use_udp_3g", false);
        updatePref("pref_random_usrinfo", false);
        updatePref("pref_global_location", false);
    }

    /**
     * Changes only whether the user can edit the preference, not its value. Keys that are not on
     * the screen are skipped.
     */
    private void setPrefEnabled(String key, boolean enable) {
        Preference pref = findPreference(key);
        if (pref != null) {
            pref.setEnabled(enable);
        }
    }

    private class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
            Logger.debug(LOG_TAG, "onSharedPreferenceChanged; key=[" + key + "]");
            // A null key can arrive when the whole preference file is cleared. No single setting
            // matches that case, so nothing is saved.
            if (key == null) {
                return;
            }
            // The widget has already written its new value into SharedPreferences; this call
            // copies it into the store and refreshes the summary.
            updatePref(key, true);
            // 1001 is the code ImsPreferenceActivity checks to see that a setting changed.
            setResult(1001);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        Logger.debug(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setPreferenceFragment(ResourceIds.PrefScreenResources.stackScreen());
    }

    @Override public void onPause() {
        Logger.debug(LOG_TAG, "onPause");
        super.onPause();
        // Once the screen leaves the foreground, changes are no longer saved into the store.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override public void onResume() {
        Logger.debug(LOG_TAG, "onResume");
        super.onResume();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        store = new SettingsHandler(this);
        // Refreshing before registration keeps the widget updates made during loading from firing
        // the listener, which would save the values back and set result 1001.
        refreshAll();
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }
}
