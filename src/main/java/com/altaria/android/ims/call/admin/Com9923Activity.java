/*
 * Admin screen that mirrors push-call server settings between SettingsHandler and the preference
 * widgets. When the preferences are ready, each widget is loaded from the stored settings. Its
 * summary is marked " (default)" when it matches the value from the default getter. While the
 * activity is resumed, the change listener writes edits of the server text and the two checkboxes
 * back to the settings. The HTTP request timeout is loaded and summarised but never written back,
 * because the listener has no branch for its key.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder;

import app.voip.settings.VoipConfig;
import app.voip.settings.DefaultKeys;

import app.ims.SettingsHandler;

public class Com9923Activity extends BasePreferenceActivity
implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Assigned in onCreate, and every sync method reads or writes through it, so none of them may
	 * run before onCreate.
	 */
	private SettingsHandler settings;
	
	@Override
    public void onPreferencesReady() {
		// Passing false loads each widget from the stored settings, and nothing is written back on
		// this path.
		syncTextPref(false);
		syncTimeoutPref();
		syncCheckBoxPref(getString(ImsTypeHolder.StringIds.pushCallIsSecureKey()),
						VoipConfig.B_PUSH_CALL_SETTING_IS_SECURE, false);
		syncCheckBoxPref(getString(ImsTypeHolder.StringIds.pushCallCheckCertKey()),
						VoipConfig.B_PUSH_CALL_SETTING_CHECK_CERT, false);
	}
	
	/**
	 * With toSettings false, the stored value is pulled into the widget. With true, the widget's
	 * text is pushed into the settings, but only when it differs from the stored value, so an
	 * unchanged edit causes no write.
	 */
	private void syncTextPref(boolean toSettings) {
		EditTextPreference editPref = (EditTextPreference)findPreference(
				getString(ImsTypeHolder.StringIds.pushCallServerKey()));
		if (editPref == null) {
			return;
		}
		if (!toSettings) {
			editPref.setText(settings.getStringSettingValue(
					DefaultKeys.DEFAULT_KEY, VoipConfig.S_PUSH_CALL_SETTING_SERVER));
		}
		String defValue = settings.getStringSetting(
				DefaultKeys.DEFAULT_KEY, VoipConfig.S_PUSH_CALL_SETTING_SERVER);
		String curValue = editPref.getText();
		// The summary compares against getStringSetting, while the widget is loaded from
		// getStringSettingValue; when the two texts match, the text is shown followed by "
		// (default)".
		editPref.setSummary(
				TextUtils.equals(curValue, defValue)? curValue + " (default)" : curValue);
		if (toSettings && !curValue.equals(settings.getStringSettingValue(
				DefaultKeys.DEFAULT_KEY, VoipConfig.S_PUSH_CALL_SETTING_SERVER))) {
			settings.setStringSetting(
					DefaultKeys.DEFAULT_KEY, VoipConfig.S_PUSH_CALL_SETTING_SERVER, curValue);
		}
	}
	
	/**
	 * Same load/store split as syncTextPref, applied to the boolean setting named by prefName; a
	 * store happens only when the checkbox differs from the stored flag.
	 */
	private void syncCheckBoxPref(String key, int prefName, boolean toSettings) {
		CheckBoxPreference checkPref = (CheckBoxPreference)findPreference(key);
		if (checkPref == null) {
			return;
		}
		if (!toSettings) {
			checkPref.setChecked(settings.isEnabledSetting(
					DefaultKeys.DEFAULT_KEY, prefName));
		}
		boolean enabled = checkPref.isChecked();
		if (toSettings && enabled != settings.isEnabledSetting(
				DefaultKeys.DEFAULT_KEY, prefName)) {
			settings.setBooleanSetting(
					DefaultKeys.DEFAULT_KEY, prefName, enabled);
		}
	}
	
	private void syncTimeoutPref() {
		EditTextPreference editPref = (EditTextPreference)findPreference("pref_http_request_timeout");
		if (editPref == null) {
			return;
		}
		editPref.setText(Integer.toString(settings.getIntSettingValue(
				DefaultKeys.DEFAULT_KEY, VoipConfig.I_HTTP_REQ_TIMEOUT)));
		int defaultValue = settings.getIntSetting(
				DefaultKeys.DEFAULT_KEY, VoipConfig.I_HTTP_REQ_TIMEOUT);
		String entry = editPref.getText();
		int selected = Integer.valueOf(entry); 
		// Example: a stored timeout of 30 with a default of 30 gives the summary "30 (default)"; a
		// stored 45 gives "45".
		editPref.setSummary(selected == defaultValue? entry + " (default)" : entry);
	}
	
	//----------------------------------------------------------------------
	// Activity methods
	//----------------------------------------------------------------------
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceFragment(ImsTypeHolder.PrefResources.com9923Preferences());
        settings = new SettingsHandler(this);
    }

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is added in onResume and removed here, so writes back to the settings
		// happen only while the activity is resumed.
		PreferenceManager.getDefaultSharedPreferences(this)
			.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this)
			.registerOnSharedPreferenceChangeListener(this);
	}

	//----------------------------------------------------------------------
	// Impl. for OnSharedPreferenceChangeListener
	//----------------------------------------------------------------------
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// A null key names no preference, so nothing is synced.
		if (key == null) {
			return;
		}
		// Each branch compares against the resource-string key and passes true so the new widget
		// value is stored; any other key, including the timeout, is ignored.
		if (key.equals(getString(
				ImsTypeHolder.StringIds.pushCallServerKey()))) {
			syncTextPref(true);
		} else if (key.equals(getString(
				ImsTypeHolder.StringIds.pushCallIsSecureKey()))) {
			syncCheckBoxPref(key, VoipConfig.B_PUSH_CALL_SETTING_IS_SECURE, true);
		} else if (key.equals(getString(
				ImsTypeHolder.StringIds.pushCallCheckCertKey()))) {
			syncCheckBoxPref(key, VoipConfig.B_PUSH_CALL_SETTING_CHECK_CERT, true);
		}
	}
}
