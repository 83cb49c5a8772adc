/*
 * Lets four network monitor timing integers be edited as text preferences and mirrors them into
 * SettingsHandler. onPreferencesReady calls refreshIntItem in load mode for each key. Every shared
 * preference change goes through onSharedPreferenceChanged, which calls refreshIntItem in save
 * mode for the matching key. onDestroy removes the listener and asks the application's net client
 * to reload its timer settings.
 */
package com.garrebex.voip.android.net;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder;

import app.ims.SettingsHandler;

import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;

import util.Logger;

public class MonitoringDebugSettingActivity extends BasePreferenceActivity implements 
		SharedPreferences.OnSharedPreferenceChangeListener 	
{
	private SettingsHandler settings;
	/**
	 * Kept so that onDestroy can unregister the same listener that onCreate registered.
	 */
	private SharedPreferences prefs;
	
	// Returns true if the displayed value differed from the stored one (load) or the stored value was updated (save)
	private boolean refreshIntItem(String key, int defvalid, boolean bSave) {
		EditTextPreference et_pref;
		int sval,bval;
		String str;
		boolean bChanged = false;
		
		// When the key has no preference on screen, the method returns false in both modes and
		// does not touch settings.
		et_pref = (EditTextPreference) findPreference(key);
		if (et_pref==null) {
			return bChanged;
		}
		// In load mode, bChanged compares the old text with the stored value. For example, text
		// "30" with a stored 30 gives false, empty or null text gives true, and text "abc" fails
		// to parse and gives false. In every case the text is then overwritten with the stored
		// value.
		if (!bSave) {
			// Load the int setting value into the preference
			bval = settings.getIntSettingValue(DefaultKeys.DEFAULT_KEY, defvalid);
			str = et_pref.getText();
			if (str!=null) {
				try {
					if (str.length()==0) {
						bChanged = true;
					} else if (bval!=Integer.valueOf(str).intValue()) {
						bChanged = true;
					} else {
						bChanged = false;
					}
				} catch (NumberFormatException e) {
					Logger.debug("MonitoringSettingActivity", "refreshIntItem NumberFormatException "+e);
					bChanged = false;
				}
			} else {
				bChanged = true;
			}
			et_pref.setText(Integer.toString(bval));
		}
		// Refresh display
		bval = settings.getIntSetting(DefaultKeys.DEFAULT_KEY, defvalid);
		str = et_pref.getText();
		// Empty, null or unparsable text falls back to bval, and unparsable text is also replaced
		// in the preference so the field shows a number again.
		if (str!=null && str.length()!=0) {
			try {
				sval = Integer.valueOf(str);
			} catch (NumberFormatException e) {
				Logger.debug("MonitoringSettingActivity", "refreshIntItem NumberFormatException "+e);
				str = String.valueOf(bval);
				et_pref.setText(str);
				sval = bval;
			}
		} else {
			str = String.valueOf(bval);
			sval = bval;
		}
		// With bval 30, text "30" shows the summary "30 (default)" and text "45" shows "45".
		if (sval==bval) {	// default value
			et_pref.setSummary(str+" (default)");
		} else {
			et_pref.setSummary(str);
		}
		
		if (bSave) {
			// Save if value was changed
			if (sval!=settings.getIntSettingValue(DefaultKeys.DEFAULT_KEY, defvalid)) {
				settings.setIntSetting(DefaultKeys.DEFAULT_KEY, defvalid, sval);
				return true;
			}
			return false;
		}
		return bChanged;
	}

	@Override
	public void onPreferencesReady() {
		// In load mode these calls only fill the text fields from settings and refresh the
		// summaries. Their return values are ignored.
		refreshIntItem(getString(ImsTypeHolder.StringIds.checkIntervalKey()), 
				VoipConfig.I_NETWORK_MONITOR_CHECK_INTERVAL, false);
		
		refreshIntItem(getString(ImsTypeHolder.StringIds.checkAutoDurationKey()), 
				VoipConfig.I_NETWORK_MONITOR_CHECK_AUTO_DURATION, false);
		
		refreshIntItem(getString(ImsTypeHolder.StringIds.checkManualDurationKey()), 
				VoipConfig.I_NETWORK_MONITOR_CHECK_MANUAL_DURATION, false);
		
		refreshIntItem(getString(ImsTypeHolder.StringIds.deleteTimerKey()), 
				VoipConfig.I_NETWORK_MONITOR_DELETE_TIMER, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreferenceFragment(ImsTypeHolder.PrefResources.monitoringDebugPrefsRes());

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		settings = new SettingsHandler(this);
	}

	@Override
	protected void onDestroy() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		BaseComApplication app = (BaseComApplication)getApplication();
		// The application's net client re-reads the timings edited here whenever this screen is destroyed.
		app.getNetClient().loadTimerSettings();
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		String prefName="MonitoringSettingActivity";
		Logger.debug(prefName, "onSharedPreferenceChanged; key=["+key+"]");
		if (key==null) {	// return immediately if key is null
			return;
		}
		// Each known key maps to exactly one refreshIntItem call in save mode. Any other key is
		// only logged.
		if (key.equals(getString(ImsTypeHolder.StringIds.checkIntervalKey()))) {
			refreshIntItem(getString(ImsTypeHolder.StringIds.checkIntervalKey()), 
					VoipConfig.I_NETWORK_MONITOR_CHECK_INTERVAL, true);
			}
		if (key.equals(getString(ImsTypeHolder.StringIds.checkAutoDurationKey()))) {
			refreshIntItem(getString(ImsTypeHolder.StringIds.checkAutoDurationKey()), 
					VoipConfig.I_NETWORK_MONITOR_CHECK_AUTO_DURATION, true);
			}
		if (key.equals(getString(ImsTypeHolder.StringIds.checkManualDurationKey()))) {
			refreshIntItem(getString(ImsTypeHolder.StringIds.checkManualDurationKey()), 
					VoipConfig.I_NETWORK_MONITOR_CHECK_MANUAL_DURATION, true);
			}
		if (key.equals(getString(ImsTypeHolder.StringIds.deleteTimerKey()))) {
			refreshIntItem(getString(ImsTypeHolder.StringIds.deleteTimerKey()), 
					VoipConfig.I_NETWORK_MONITOR_DELETE_TIMER, true);
			}
	}
}
