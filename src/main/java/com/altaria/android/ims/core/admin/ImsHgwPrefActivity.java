/*
 * Binds the home-gateway preference screen to SettingsHandler values in "framework.core". Edits
 * are forwarded back through a shared-preferences listener that is active only between onResume
 * and onPause. A master checkbox enables or disables four dependent preferences. The others use a
 * free-text helper, an integer helper that leaves the store alone on non-numeric input, and a list
 * helper whose default check compares parsed MediaType results. Before the full pull in onResume,
 * the telephone-number preference is refreshed from the store and may get a bind listener so its
 * edit dialog opens with the stored text.
 */
package com.altaria.android.ims.core.admin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.ims.ServiceActions;
import app.ims.SettingsHandler;

import app.notification.ServiceLocator;

import ims.core.MediaType;

import util.Logger;

/**
 * An activity that displays the IMS HGW configuration options.
 *
 */
public class ImsHgwPrefActivity extends BasePreferenceActivity
    implements ServiceActions
{
    private SharedPreferences prefs;
    private SettingsHandler store;
    
    /**
     * Implements a {@link SharedPreferences.OnSharedPreferenceChangeListener}
     * for supporting property sheet updates.
     */
    private class HgwPrefChangeListener
        implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key)
        {
            Logger.info("ImsHgwPrefActivity", "onSharedPreferenceChanged; key=[" + key + "]");

            // Null arrives when shared preferences are cleared; syncPref calls key.equals and
            // would throw.
            if (key == null)
                return;
            
            syncPref(key, true);
            // Set for every forwarded key, so the caller sees 1001 after any change.
            setResult(1001);
        }
    }

    private final HgwPrefChangeListener prefListener = new HgwPrefChangeListener();

    /**
     * A missing preference is ignored.
     */
    private void setPrefEnabled(String key, boolean enabled)
    {
        Preference p = findPreference(key);
        if (p != null)
            p.setEnabled(enabled);
    }

    /**
     * Returns the checkbox state after syncing, or false when the preference is absent;
     * pref_ngn_mode uses this result to drive its dependents.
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
            
            if (storeToBundle == false) {
                int val = store.getIntSettingValue(bundle, intId);
                ePref.setText(Integer.toString(val));
            }
            
            // Mark the summary when the value equals the default
            setVal = store.getIntSetting(bundle, intId);
            String value = ePref.getText();
            int curVal;
            // Non-numeric text, including null, makes Integer.valueOf throw. The summary then
            // shows the raw text and the store is not written even when pushing, so "80a" is shown
            // as "80a" and nothing is saved.
            try {
                curVal = Integer.valueOf(value);
            } catch (NumberFormatException e) {
                ePref.setSummary(value);
                return;
            }
            // With a default of 8080, the text "8080" shows "8080 (default)"; "08080" also parses
            // to 8080 and is marked the same way.
            if (curVal == setVal)
                value += " (default)";
            
            ePref.setSummary(value);
            
            if (storeToBundle) {
                store.setIntSetting(bundle, intId, curVal);
            }
        }
    }

    private int syncTerminalTypePref(boolean storeToBundle)
    {
        int setVal = -1;
        ListPreference lPref = (ListPreference)findPreference("pref_ngn_terminal_type");

        if (lPref != null) {

            if (storeToBundle == false)
            {
                String value = store.getStringSettingValue("framework.core", 65548);
                lPref.setValue(value);
            }

            String defVal = store.getStringSetting("framework.core", 65548);
            String value = lPref.getValue();

            String entryVal = lPref.getEntry().toString();
            // Marked as default whenever the two parsed results are equal under ==, even if the
            // raw strings differ.
            if (MediaType.parseMediaType(value) == MediaType.parseMediaType(defVal))
                entryVal += " (default)";

            lPref.setSummary(entryVal);

            if (storeToBundle) {
                store.setStringSetting("framework.core", 65548, value);
            }
        }

        return setVal;
    }

    private void syncTextPref(String prefKey, String bundle,
            int strId, boolean storeToBundle)
    {
        EditTextPreference tPref = (EditTextPreference) findPreference(prefKey);

        if (tPref != null) {

            if (storeToBundle == false) {
                String value = store.getStringSettingValue(bundle, strId);
                tPref.setText(value);
            }

            // Mark the summary when the value equals the default
            String defVal = store.getStringSetting(bundle, strId);
            String value = tPref.getText();

            String summary = value;
            // Compares the raw strings with TextUtils.equals, which does not throw on null and
            // treats two nulls as equal.
            if (TextUtils.equals(value, defVal))
                summary += " (default)";

            tPref.setSummary(summary);

            if (storeToBundle)
                store.setStringSetting(bundle, strId, value);

        }
    }

    protected void setPreferencesXml(int prefResId) {

        setPreferenceFragment(prefResId);
    }
    
    protected void syncPref(String key, boolean storeToBundle)
    {        
        if (key.equals("pref_ngn_mode")) {
            
            // If the checkbox is absent the helper returns false, so all four dependents are
            // disabled.
            boolean enabled = syncCheckBoxPref("pref_ngn_mode", 
                    "framework.core", 131077, 
                    storeToBundle);

            // Enable or disable the dependent settings
            setPrefEnabled("pref_ngn_http_addr", enabled);
            setPrefEnabled("pref_ngn_http_port", enabled);
            setPrefEnabled("pref_ngn_terminal_type", enabled);
            setPrefEnabled("pref_ngn_hgw_telnum", enabled);
        }
        
        else if (key.equals("pref_ngn_http_addr")) {
            
            syncTextPref("pref_ngn_http_addr", "framework.core",
                    196617, storeToBundle);
        }
        else if (key.equals("pref_ngn_http_port")) {
            
            syncEditTextPref("pref_ngn_http_port", "framework.core",
                    65547, storeToBundle);
        }
        else if (key.equals("pref_ngn_terminal_type")) {
            
            syncTerminalTypePref(storeToBundle);
        }

        else if (key.equals("pref_ngn_hgw_telnum")) {

            syncTextPref("pref_ngn_hgw_telnum", "framework.core",
                    196625, storeToBundle);
        }
    }
    
    protected void syncAllPrefs()
    {
        // pref_ngn_mode is pulled first; only its branch changes enabled states, and the other
        // keys just sync values.
        syncPref("pref_ngn_mode", false);
        syncPref("pref_ngn_http_addr", false);
        syncPref("pref_ngn_http_port", false);
        syncPref("pref_ngn_terminal_type", false);
        syncPref("pref_ngn_hgw_telnum", false);
    }
    
    @Override
    public void onCreate(Bundle state)
    {
        Logger.info("ImsHgwPrefActivity", "onCreate");
        
        super.onCreate(state);
        setPreferencesXml(ServiceLocator.PrefScreenResources.hgwPreferences());
    }
    
    @Override
    public void onPause()
    {
        Logger.info("ImsHgwPrefActivity", "onPause");

        super.onPause();
        // prefs is assigned in onResume, so this relies on a resume having come before.
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public void onResume()
    {
        Logger.info("ImsHgwPrefActivity", "onResume");

        super.onResume();
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        store = new SettingsHandler(this);

        // Reset the local pref view on resume
        final EditTextPreference chPref =
                (EditTextPreference)findPreference("pref_ngn_hgw_telnum");
        if (chPref != null) {

            String setting = store.getStringSettingValue("framework.core", 196625);
            String curVal = chPref.getText();

            // The text is replaced only when the stored number is non-null and differs from it.
            // The bind listener rereads the store each time the dialog binds its EditText, so the
            // dialog shows the stored number at that moment.
            if (setting != null && !setting.equals(curVal)) {
                chPref.setText(setting);
                chPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                    @Override
                    public void onBindEditText(@NonNull EditText edit) {

                        String chVal = store.getStringSettingValue("framework.core", 196625);

                        edit.setText(chVal);
                    }
                });

            }
        }

        // Runs before the listener is registered, because setChecked, setText and setValue persist
        // to shared preferences and would otherwise be written straight back to the store.
        syncAllPrefs();

        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

}
