/*
 * Mirrors the IMS core settings that SettingsHandler holds under the "framework.core" bundle into
 * a preference screen, and writes user edits back. onResume pulls all stored values with
 * storeToBundle false and only then registers the shared-preferences listener. Each later change
 * runs syncPref with storeToBundle true and sets result 1001. Checkbox, integer-text and list
 * preferences each have a helper. The integer and list helpers rebuild the summary and append "
 * (default)" when the current value matches the store's default, and keys not in the syncPref
 * chain have no effect.
 */
package com.altaria.android.ims.core.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.util.EditIntegerPreference;

import app.ims.ServiceActions;
import app.ims.SettingsHandler;

import app.notification.ServiceLocator;

import ims.core.FeatureMode;

import util.Logger;


/**
 * An activity that displays the options for the IMS core configuration.
 *
 */
public class ImsCorePrefActivity extends BasePreferenceActivity
    implements ServiceActions
{
    private SharedPreferences prefs;
    private SettingsHandler store;
    
    /**
     * Implements a {@link SharedPreferences.OnSharedPreferenceChangeListener}
     * for supporting property sheet updates.
     */
    private class CorePrefChangeListener
        implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key)
        {
            Logger.info("ImsCorePrefActivity", "onSharedPreferenceChanged; key=[" + key + "]");

            // A null key arrives when shared preferences are cleared; syncPref calls key.equals
            // and would throw on it.
            if (key == null)
                return;
            
            syncPref(key, true);
            // Set for every forwarded key, so the caller sees 1001 after any change made while
            // this screen listens.
            setResult(1001);
        }
    }
    
    private final CorePrefChangeListener prefListener = new CorePrefChangeListener();


    
    /**
     * Returns the checkbox state after syncing, or false when the preference is not on the screen.
     */
    private boolean syncCheckBoxPref(String prefKey, String bundle,
                int flagId, boolean storeToBundle) {
        
        boolean enabled;
        CheckBoxPreference pref = (CheckBoxPreference) findPreference(prefKey);
        
        if (pref != null) {
            if (storeToBundle == false)
                pref.setChecked(store.isEnabledSetting(bundle, flagId));
            
            enabled = pref.isChecked();
            if (storeToBundle)
                store.setBooleanSetting(bundle, flagId, enabled);
        }
        else
            enabled = false;
        
        return enabled;
    }
    
    private void syncEditTextPref(String prefKey, String bundle,
            int intId, boolean storeToBundle) {
        
        int setVal;
        EditTextPreference ePref = (EditTextPreference) findPreference(prefKey);
        
        if (ePref != null) {
            
            // Pull direction: EditTextPreference holds strings, so the stored integer is converted
            // to text.
            if (storeToBundle == false) {
                int val = store.getIntSettingValue(bundle, intId);
                ePref.setText(Integer.toString(val));
            }
            
            // Mark the summary when the value equals the default
            setVal = store.getIntSetting(bundle, intId);
            // Unusable text: fall back to the stored value
            int curVal = EditIntegerPreference.intOrStored(ePref, () -> store.getIntSettingValue(bundle, intId));
            // The summary uses the raw text, while the default check uses the integer. With a
            // default of 3600 and text "3600", the summary reads "3600 (default)".
            String value = ePref.getText();
            if (curVal == setVal)
                value += " (default)";
            
            ePref.setSummary(value);
            
            if (storeToBundle) {
                store.setIntSetting(bundle, intId, curVal);
            }
        }
    }
    
    /**
     * The summary shows the list entry label, not the raw value. Current and default values are
     * compared through FeatureMode.sameMode. Two different strings that map to the same mode
     * therefore still count as the default.
     */
    private int syncListPref(String prefKey, String bundle,
            int intId, boolean storeToBundle) {
        
        int setVal = -1;
        ListPreference lPref = (ListPreference) findPreference(prefKey);
        
        if (lPref != null) {
            
            if (storeToBundle == false)
            {
                // Pull direction: selects the list entry whose value string equals the stored
                // string.
                String value = store.getStringSettingValue(bundle, intId);
                lPref.setValue(value);
            }
            
            String defVal = store.getStringSetting(bundle, intId);
            String value = lPref.getValue();
            
            String entryVal = lPref.getEntry().toString();
            if (FeatureMode.sameMode(value, defVal))
                entryVal += " (default)";
            
            lPref.setSummary(entryVal);
            
            if (storeToBundle) {
                // The push direction writes the entry's value string, not the label shown in the
                // summary.
                store.setStringSetting(bundle, intId, value);
            }
        }
        
        return setVal;
    }
    
    /**
     * Like syncListPref, but fixed to pref_reg_pkg. The default check uses FeatureMode.sameMode
     * as well.
     */
    private int syncRegPkgPref(boolean storeToBundle) {
        
        int setVal = -1;
        ListPreference lPref = (ListPreference) findPreference("pref_reg_pkg");
        
        if (lPref != null) {
            
            if (storeToBundle == false) {
                String value = store.getStringSettingValue("framework.core", 65538);
                lPref.setValue(value);
            }
            
            String defVal = store.getStringSetting("framework.core", 65538);
            String value = lPref.getValue();
            
            String entryVal = lPref.getEntry().toString();
            if (FeatureMode.sameMode(value, defVal))
                entryVal += " (default)";
            
            lPref.setSummary(entryVal);
            
            if (storeToBundle) {
                store.setStringSetting("framework.core", 65538, value);
            }
        }
        
        return setVal;
    }
    
    /**
     * Forwards to setPreferenceFragment, which does nothing when a fragment already fills the
     * content area, for example after a configuration change.
     */
    protected void setPreferencesXml(int prefResId) {
        
        setPreferenceFragment(prefResId);
    }
    
    protected void syncPref(String key, boolean storeToBundle)
    {
        // Each branch pairs a preference key with a setting id in "framework.core". Changing an id
        // here changes which stored setting that preference reads and writes.
        if (key.equals("pref_reg_pkg")) {
            
            syncRegPkgPref(storeToBundle);
        }
        else if (key.equals("pref_clear_reg")) {
            
            syncCheckBoxPref("pref_clear_reg", "framework.core", 
                    131073, storeToBundle);
        }
        else if (key.equals("pref_reg_expires")) {

            syncEditTextPref("pref_reg_expires", "framework.core", 
                    65539, storeToBundle);
        }
        else if (key.equals("pref_pref_tag")) {
            
            syncListPref("pref_pref_tag", "framework.core",
                         65541, storeToBundle);
        }
        else if (key.equals("pref_path_tag")) {
            
            syncListPref("pref_path_tag", "framework.core",
                         65542, storeToBundle);
        }
        else if (key.equals("pref_use_allow")) {
            
            syncCheckBoxPref("pref_use_allow", "framework.core",
                    131074, storeToBundle);
        }
        else if (key.equals("pref_use_expires")) {
            
            syncCheckBoxPref("pref_use_expires", "framework.core",
                    131075, storeToBundle);
        }
        else if (key.equals("pref_default_retry")) {
            
            syncEditTextPref("pref_default_retry", "framework.core", 
                    65546, storeToBundle);
        }
        else if (key.equals("pref_daemon_recovery")) {
            
            syncEditTextPref("pref_daemon_recovery", "framework.core", 
                    65545, storeToBundle);
        }
        else if (key.equals("pref_daemon_wait")) {
            
            syncEditTextPref("pref_daemon_wait", "framework.core", 
                    65554, storeToBundle);
        }
        else if (key.equals("pref_auto_boot")) {
            
            syncCheckBoxPref("pref_auto_boot", "framework.core", 
                    131076, storeToBundle);
        }
        else if (key.equals("pref_wifi_lock")) {
            
            syncCheckBoxPref("pref_wifi_lock", "framework.core", 
                    131078, storeToBundle);
        }
    }
        
    /**
     * Pulls every key. No branch on this screen changes another preference's state, so the order
     * of these calls does not matter.
     */
    protected void syncAllPrefs()
    {
        syncPref("pref_reg_pkg", false);
        syncPref("pref_clear_reg", false);
        syncPref("pref_reg_expires", false);
        syncPref("pref_pref_tag", false);
        syncPref("pref_path_tag", false);
        syncPref("pref_use_allow", false);
        syncPref("pref_use_expires", false);
        syncPref("pref_daemon_recovery", false);
        syncPref("pref_daemon_wait", false);
        syncPref("pref_default_retry", false);
        syncPref("pref_auto_boot", false);
        syncPref("pref_wifi_lock", false);
    }
    
    @Override
    public void onCreate(Bundle state)
    {
        Logger.info("ImsCorePrefActivity", "onCreate");
        
        super.onCreate(state);
        // Inflates the core screen resource supplied by ServiceLocator.
        setPreferencesXml(ServiceLocator.PrefScreenResources.corePreferences());
    }
    
    @Override
    public void onPause()
    {
        Logger.info("ImsCorePrefActivity", "onPause");

        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public void onResume()
    {
        Logger.info("ImsCorePrefActivity", "onResume");

        super.onResume();
        
        // Both fields are rebuilt on each resume, and syncAllPrefs then rereads every value from
        // the store, so changes made while paused show up.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        store = new SettingsHandler(this);
        
        // Runs before the listener is registered, because setChecked, setText and setValue persist
        // to shared preferences and would otherwise be pushed straight back to the store.
        syncAllPrefs();

        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

}
