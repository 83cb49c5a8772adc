/*
 * Keeps the authentication preference screen and the SettingsHandler store in step in both
 * directions. onResume first pulls every stored value into the preferences (storeToBundle false)
 * and only then registers a change listener. From then on each user edit is pushed back to the
 * store (storeToBundle true) and the activity result is set to 1001. syncPref is the one
 * dispatcher that maps each preference key to a bundle name and numeric setting id. The master
 * checkbox also enables or disables the nine dependent preferences, and the listener is removed on
 * pause, so edits are only forwarded while the screen is in the foreground.
 */
package com.altaria.android.ims.core.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.ims.ServiceActions;
import app.ims.SettingsHandler;

import app.notification.ServiceLocator;

import util.Logger;

/**
 * An activity that displays the options for authentication features.
 *
 */
public class ImsAuthPrefActivity extends BasePreferenceActivity
    implements ServiceActions
{
    /**
     * Default shared preferences, first assigned in onResume and later used by onPause to
     * unregister the listener.
     */
    private SharedPreferences prefs;
    /**
     * Rebuilt on every onResume; every sync helper reads from and writes to this instance.
     */
    private SettingsHandler store;
    
    /**
     * Implements a {@link SharedPreferences.OnSharedPreferenceChangeListener}
     * for supporting property sheet updates.
     */
    private class AuthPrefChangeListener
        implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key)
        {
            Logger.info("ImsAuthPrefActivity", "onSharedPreferenceChanged; key=[" + key + "]");

            // Skipped because syncPref calls key.equals and would throw. The platform delivers a
            // null key when the preferences are cleared.
            if (key == null)
                return;
            
            syncPref(key, true);
            // Runs for every non-null key, including keys syncPref ignores, so a caller that
            // started this activity for a result sees 1001 after any change.
            setResult(1001);
        }
    }
    
    private AuthPrefChangeListener prefListener = new AuthPrefChangeListener();
    
    
    /**
     * In the pull direction the checkbox is overwritten from the store. In the push direction the
     * current checkbox state is written to the store. A preference missing from the screen makes
     * this a no-op.
     */
    private void syncCheckBoxPref(String prefKey, String bundle,
                int flagId, boolean storeToBundle) {
        
        CheckBoxPreference pref = (CheckBoxPreference) findPreference(prefKey);
        
        if (pref != null) {
            
            if (storeToBundle == false)
                pref.setChecked(store.isEnabledSetting(bundle, flagId));
            
            boolean enabled = pref.isChecked();
            if (storeToBundle)
                store.setBooleanSetting(bundle, flagId, enabled);
                
        }
    }
    
    /**
     * In the pull direction the text is set from the stored string. The summary then shows one
     * asterisk per character, so "secret" becomes "******" and null or empty text gives an empty
     * summary.
     */
    private void syncEditTextPref(String prefKey, String bundle,
            int intId, boolean storeToBundle) {
        
        EditTextPreference ePref = (EditTextPreference) findPreference(prefKey);
        
        if (ePref != null) {
            
            if (storeToBundle == false) {
                ePref.setText(store.getStringSettingValue(bundle, intId));
            }
            
            String value = ePref.getText();
            
            String starVal = new String();
            if (value != null && value.length() > 0) {
                for (int i = 0; i < value.length(); i++)
                    starVal += "*" ;
            }
            
            ePref.setSummary(starVal);
            
            if (storeToBundle)
                store.setStringSetting(bundle, intId, value);
        }
    }
    
    private void syncPref(String key, boolean storeToBundle)
    {
        // The master checkbox sets the enabled state of the nine sub-settings in both directions.
        // When authentication is off in the store, the screen therefore opens with those entries
        // greyed out.
        if (key.equals("pref_enable_auth")) {
            
            CheckBoxPreference eaPref = (CheckBoxPreference) findPreference("pref_enable_auth");
            
            // Enable or disable the sub-settings for authentication
            if (eaPref != null) {
                
                if (storeToBundle == false) {
                    eaPref.setChecked(store.isEnabledSetting("framework", 131073));
                }
                
                boolean authEnabled = eaPref.isChecked();
                
                if (authEnabled == true) {
                    
                    setPrefEnabled("pref_check_stale", true);
                    setPrefEnabled("pref_digest_passwd", true);
                    setPrefEnabled("pref_milenage_k", true);
                    setPrefEnabled("pref_milenage_op", true);
                    setPrefEnabled("pref_no_blank_auth", true);
                    setPrefEnabled("pref_auth_reg_only", true);
                    setPrefEnabled("pref_pauth_inv_only", true);
                    setPrefEnabled("pref_shared_credential", true);
                    setPrefEnabled("pref_accept_any_realm", true);
                } else {
                    
                    setPrefEnabled("pref_check_stale", false);
                    setPrefEnabled("pref_digest_passwd", false);
                    setPrefEnabled("pref_milenage_k", false);
                    setPrefEnabled("pref_milenage_op", false);
                    setPrefEnabled("pref_no_blank_auth", false);
                    setPrefEnabled("pref_auth_reg_only", false);
                    setPrefEnabled("pref_pauth_inv_only", false);
                    setPrefEnabled("pref_shared_credential", false);
                    setPrefEnabled("pref_accept_any_realm", false);
                }
                
                // Only the push direction writes the flag; a pull leaves the store untouched.
                if (storeToBundle)
                    store.setBooleanSetting("framework", 131073, authEnabled);
            }
        }
        else if (key.equals("pref_check_stale")) {
            syncCheckBoxPref("pref_check_stale", "framework", 
                    131075, storeToBundle);
        }
        else if (key.equals("pref_digest_passwd")) {
            syncEditTextPref("pref_digest_passwd", "beagle", 
                    1245186, storeToBundle);
        }
        else if (key.equals("pref_milenage_k")) {
            syncEditTextPref("pref_milenage_k", "beagle", 
                    1245187, storeToBundle);
        }
        else if (key.equals("pref_milenage_op")) {
            syncEditTextPref("pref_milenage_op", "beagle", 
                    1245188, storeToBundle);
        }
        else if (key.equals("pref_no_blank_auth")) {
            syncCheckBoxPref("pref_no_blank_auth", "framework",
                    131076, storeToBundle);
        }
        else if (key.equals("pref_auth_reg_only")) {
            syncCheckBoxPref("pref_auth_reg_only", "framework",
                    131077, storeToBundle);
        }
        else if (key.equals("pref_pauth_inv_only")) {
            syncCheckBoxPref("pref_pauth_inv_only", "framework",
                    131078, storeToBundle);
        }
        else if (key.equals("pref_shared_credential")) {
            syncCheckBoxPref("pref_shared_credential", "framework",
                    131079, storeToBundle);
        }
        else if (key.equals("pref_accept_any_realm")) {
            syncCheckBoxPref("pref_accept_any_realm", "framework",
                    131080, storeToBundle);
        }
    }
        
    
    /**
     * Pulls each key from the store in turn. A key whose preference is not on the inflated screen
     * is skipped inside the helpers, because findPreference returns null.
     */
    private void syncAllPrefs()
    {
        syncPref("pref_enable_auth", false);
        syncPref("pref_check_stale", false);
        syncPref("pref_digest_passwd", false);
        syncPref("pref_milenage_k", false);
        syncPref("pref_milenage_op", false);
        syncPref("pref_no_blank_auth", false);
        syncPref("pref_auth_reg_only", false);
        syncPref("pref_pauth_inv_only", false);
        syncPref("pref_shared_credential", false);
        syncPref("pref_accept_any_realm", false);
    }
    
    /**
     * A missing preference is ignored, so the same key lists still work if the screen omits some
     * entries.
     */
    private void setPrefEnabled(String key, boolean enabled)
    {
        Preference p = findPreference(key);
        if (p != null)
            p.setEnabled(enabled);
    }
    
    @Override
    public void onCreate(Bundle state)
    {
        Logger.info("ImsAuthPrefActivity", "onCreate");
        
        super.onCreate(state);
        setPreferenceFragment(ServiceLocator.PrefScreenResources.authPreferences());
    }
    
    @Override
    public void onPause()
    {
        Logger.info("ImsAuthPrefActivity", "onPause");

        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public void onResume()
    {
        Logger.info("ImsAuthPrefActivity", "onResume");

        super.onResume();
        
        // Assigned here rather than in onCreate, so prefs is only available from the first resume
        // onward.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        store = new SettingsHandler(this);
        
        // Runs before the listener is registered, because setChecked and setText persist to shared
        // preferences. With the listener already active, each pulled value would be echoed back
        // into the store and would set the result.
        syncAllPrefs();

        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

}
