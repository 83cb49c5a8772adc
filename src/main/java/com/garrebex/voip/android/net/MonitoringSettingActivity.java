/*
 * Shows three network monitor switches as checkboxes and keeps them in step with boolean values in
 * SettingsHandler. The three refresh methods share one pattern: with bSave false they copy the
 * stored value into the checkbox, and with bSave true they copy the checkbox into settings and log
 * it. onPreferencesReady loads all three and then registers for shared preference changes.
 * onSharedPreferenceChanged then saves the checkbox whose key changed.
 */
package com.garrebex.voip.android.net;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder;

import app.ims.SettingsHandler;

import app.flags.VoipSettings;

import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;

import util.Logger;

public class MonitoringSettingActivity extends BasePreferenceActivity implements 
		SharedPreferences.OnSharedPreferenceChangeListener 	
{
	/**
	 * Created in onCreate and used by every refresh method for both loading and saving.
	 */
	protected SettingsHandler settings;
	
	private SharedPreferences prefs;

	private void refreshMonitorAlarm(boolean bSave) {
		CheckBoxPreference cb_pref;
		boolean bval;
		
		cb_pref = (CheckBoxPreference) findPreference(getString(ImsTypeHolder.StringIds.monitorAlarmKey()));
		if (cb_pref==null) {
			return;
		}
		
		if (bSave) {
			bval = cb_pref.isChecked();
			settings.setBooleanSetting(DefaultKeys.DEFAULT_KEY,
					VoipConfig.B_NETWORK_MONITOR_ALARM, bval);
			Logger.info("MonitoringSettingActivity", "refreshMonitorAlarm: saved bval=["+bval+"]");
		} else {
			bval = settings.isEnabledSetting(DefaultKeys.DEFAULT_KEY,
					VoipConfig.B_NETWORK_MONITOR_ALARM);
			cb_pref.setChecked(bval);
			Logger.info("MonitoringSettingActivity", "refreshMonitorCheck: loaded bval=["+bval+"]");
		}
	}

	private void refreshMonitorCheck(boolean bSave) {
		CheckBoxPreference cb_pref;
		boolean bval;
		
		cb_pref = (CheckBoxPreference) findPreference(getString(ImsTypeHolder.StringIds.monitorCheckKey()));
		if (cb_pref==null) {
			return;
		}
		
		if (bSave) {
			bval = cb_pref.isChecked();
			settings.setBooleanSetting(DefaultKeys.DEFAULT_KEY,
					VoipConfig.B_NETWORK_MONITOR_CHECK, bval);
			Logger.info("MonitoringSettingActivity", "refreshMonitorCheck: saved bval=["+bval+"]");
			// Turning the monitor on or off is also written as an event log entry, which the alarm
			// setting does not do.
			Logger.event("MonitoringSettingActivity", "NetworkMonitor "+(bval?"ON":"OFF"));
		} else {
			bval = settings.isEnabledSetting(DefaultKeys.DEFAULT_KEY,
					VoipConfig.B_NETWORK_MONITOR_CHECK);
			cb_pref.setChecked(bval);
			Logger.info("MonitoringSettingActivity", "refreshMonitorCheck: loaded bval=["+bval+"]");
		}
	}

	private void refreshMonitorIncomingCheck(boolean bSave) {
		CheckBoxPreference cb_pref;
		boolean bval;
		
		cb_pref = (CheckBoxPreference) findPreference(getString(ImsTypeHolder.StringIds.monitorIncomingCheckKey()));
		// After onPreferencesReady removes this checkbox, the lookup finds nothing, so loads and
		// saves for the incoming check do nothing.
		if (cb_pref==null) {
			return;
		}
		
		if (bSave) {
			bval = cb_pref.isChecked();
			settings.setBooleanSetting(DefaultKeys.DEFAULT_KEY,
					VoipConfig.B_NETWORK_MONITOR_INCOMING_CHECK, bval);
			Logger.info("MonitoringSettingActivity", "refreshMonitorIncomingCheck: saved bval=["+bval+"]");
			Logger.event("MonitoringSettingActivity", "NetworkMonitor(Incoming) "+(bval?"ON":"OFF"));
		} else {
			bval = settings.isEnabledSetting(DefaultKeys.DEFAULT_KEY,
					VoipConfig.B_NETWORK_MONITOR_INCOMING_CHECK);
			cb_pref.setChecked(bval);
			Logger.info("MonitoringSettingActivity", "refreshMonitorIncomingCheck: loaded bval=["+bval+"]");
		}
	}

	@Override
	public void onPreferencesReady() {
		// The incoming-check checkbox stays on screen only when VoipSettings.isHoldToneEnabled
		// returns true.
		if (!VoipSettings.isHoldToneEnabled(this)) {
			getPreferenceScreen().removePreference(
					findPreference(getString(ImsTypeHolder.StringIds.monitorIncomingCheckKey())));
		}
		
		// The loads run before the listener is registered, so the setChecked calls they make do
		// not reach onSharedPreferenceChanged and are not saved back.
		refreshMonitorCheck(false);
		refreshMonitorAlarm(false);
		refreshMonitorIncomingCheck(false);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreferenceFragment(ImsTypeHolder.PrefResources.monitoringPrefsRes());

		settings = new SettingsHandler(this);
	}

	@Override
	protected void onDestroy() {
		// prefs is assigned only in onPreferencesReady, so this line depends on that callback
		// having run.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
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
		// Keys are checked one by one without else, and since each key matches at most one branch,
		// a change saves only its own checkbox.
		if (key.equals(getString(ImsTypeHolder.StringIds.monitorCheckKey()))) {
			refreshMonitorCheck(true);
		}
		if (key.equals(getString(ImsTypeHolder.StringIds.monitorAlarmKey()))) {
			refreshMonitorAlarm(true);
		}
		if (key.equals(getString(ImsTypeHolder.StringIds.monitorIncomingCheckKey()))) {
			refreshMonitorIncomingCheck(true);
		}
	}
}
