/*
 * Shows the tcall settings (phone numbers, server, port and three timers) as preferences backed by
 * a SettingUtils store built for DEFAULT_KEY. The listener is registered in onResume and removed
 * in onPause, and onPreferencesReady loads every key from the store with isSet false. Edits then
 * arrive through the listener with isSet true and are written back. Unlike the OSS screen, writes
 * here happen on each change event without comparing against the stored value, and no change flag
 * is returned.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import app.agc.SettingUtils;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder;

import util.Logger;

public class Com9913Activity extends BasePreferenceActivity implements DefaultKeys {
    /**
     * Logger tag name.
     */
    private static final String TAG = "Com9913Activity";
    private SettingUtils settings;

    private PrefChangeListener prefListener = new PrefChangeListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Built before the fragment is set, so it exists by the time onPreferencesReady calls the
        // sync helpers.
        settings = new SettingUtils(this, DEFAULT_KEY, 1);

        setPreferenceFragment(ImsTypeHolder.PrefResources.tcallSettings());
    }

    @Override
    public void onPause() {
        Logger.info(TAG, "onPause");
        super.onPause();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public void onResume() {
        Logger.info(TAG, "onResume");
        super.onResume();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public void onPreferencesReady() {
        // Loading runs here, once the preference widgets can be found by findPreference.
        loadAllPreferences();
    }

    private class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            Logger.info(TAG, "onSharedPreferenceChanged; key=[" + key + "]");

            // A null key has no setting to route.
            if (key == null) {
                return;
            }
            dispatchPrefChange(sharedPreferences, key, true);
        }
    }

    /**
     * 設定内容を読み込んで画面に表示する
     */
    private void loadAllPreferences() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        dispatchPrefChange(sharedPref, "pref_tcall_telnos", false);
        dispatchPrefChange(sharedPref, "pref_tcall_server", false);
        dispatchPrefChange(sharedPref, "pref_tcall_port", false);
        dispatchPrefChange(sharedPref, "pref_tcall_timer1", false);
        dispatchPrefChange(sharedPref, "pref_tcall_timer2", false);
        dispatchPrefChange(sharedPref, "pref_tcall_timer3", false);
    }

    /**
     * Keys not listed fall through with no effect, and sp is not read.
     */
    private void dispatchPrefChange(SharedPreferences sp, String key, boolean isSet) {
        if ("pref_tcall_telnos".equals(key)) {
            syncStringPref("pref_tcall_telnos", VoipConfig.S_TCALL_TELNOS, isSet);
        } else if ("pref_tcall_server".equals(key)) {
            syncStringPref("pref_tcall_server", VoipConfig.S_TCALL_SERVER, isSet);
        } else if ("pref_tcall_port".equals(key)) {
            syncIntPref("pref_tcall_port", VoipConfig.I_TCALL_PORT, isSet);
        } else if ("pref_tcall_timer1".equals(key)) {
            syncIntPref("pref_tcall_timer1", VoipConfig.I_TCALL_TIMER1, isSet);
        } else if ("pref_tcall_timer2".equals(key)) {
            syncIntPref("pref_tcall_timer2", VoipConfig.I_TCALL_TIMER2, isSet);
        } else if ("pref_tcall_timer3".equals(key)) {
            syncIntPref("pref_tcall_timer3", VoipConfig.I_TCALL_TIMER3, isSet);
        }
    }

    /**
     * The load pass puts getText's value into the widget; both passes then set the summary, and
     * the store pass saves the text through updateString.
     */
    private void syncStringPref(String prefKey, int settingKey, boolean isSet) {

        EditTextPreference pref = (EditTextPreference) findPreference(prefKey);
        if (pref != null) {
            if (!isSet) {
                // Get user setting or default value.
                final String storedVal = settings.getText(settingKey);

                // Set user/default value to preference.
                pref.setText(storedVal);
            }

            // Example: text "abc" and this value "abc" give summary "abc (default)"; otherwise the
            // text is shown bare.
            final String defaultVal = settings.getString(settingKey);

            String val = pref.getText();
            if (TextUtils.equals(val, defaultVal)) {
                val = val + " (default)";
            }
            pref.setSummary( val );

            if (isSet) {
                // Store setting value.
                settings.updateString(settingKey, pref.getText());
            }
        }
    }

    /**
     * Same pattern for numbers: load from getNumber, compare against getInt for the summary, store
     * through updateInt.
     */
    private void syncIntPref(String prefKey, int settingKey, boolean isSet) {

        EditTextPreference pref = (EditTextPreference) findPreference(prefKey);
        if (pref != null) {

            if (!isSet) {
                // Get user setting or default value.
                final int storedVal = settings.getNumber(settingKey);

                // Set user/default value to preference.
                pref.setText(Integer.toString(storedVal));
            }

            final int defaultVal = settings.getInt(settingKey);

            String val = pref.getText();
            // Text that does not parse as an int is replaced by the stored value.
            int id;
            try {
                id = Integer.valueOf(val);
            } catch (NumberFormatException e) {
                Logger.info(TAG, "syncIntPref; invalid number for key=[" + prefKey + "]");
                // Example: text "12a" for pref_tcall_port fails to parse, the field is reset to
                // the stored port, and the method returns before the summary and store steps, so
                // the bad text is never saved.
                pref.setText(Integer.toString(settings.getNumber(settingKey)));
                return;
            }
            if (id == defaultVal) {
                val = val + " (default)";
            }
            pref.setSummary( val );

            if (isSet) {
                // Store setting value.
                settings.updateInt(settingKey, id);
            }
        }
    }
}
