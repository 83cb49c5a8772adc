/*
 * Admin screen for call-control settings held by SettingUtils and pushed to CallControl. When the
 * preferences are ready, each listed key is loaded from config into its widget. While the activity
 * is resumed, PrefListener routes each change through syncPref. syncPref stores the value with
 * config and hands the same value to CallControl. List preferences hold lowercase text labels,
 * which HeaderRequirement converts to and from the stored numbers.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder;

import app.zaldavan.CallControl;

import app.agc.SettingUtils;

import util.Logger;

import bus.HeaderRequirement;

public class ControlPlanePrefActivity extends BasePreferenceActivity {
	private SettingUtils config;
	/**
	 * A single instance, so the object unregistered in onPause is the same one registered in
	 * onResume.
	 */
	private PrefListener listener = new PrefListener();
	
	private class PrefListener
	implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences prefs, String key) {
			Logger.debug("ControlPlanePrefActivity",
					"onSharedPreferenceChanged; key=[" + key + "]");
			// A null key names no preference, so nothing is synced.
			if (key == null) {
				return;
			}
			syncPref(prefs, key, true);
		}
	}
	
	//---------------------------------------------------------------
	// Activity methods
	//---------------------------------------------------------------
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Logger.debug("ControlPlanePrefActivity", "onCreate");
        super.onCreate(savedInstanceState);
        // Every sync method reads config, so it must be assigned before any of them runs.
        config = new SettingUtils(this, "spitz.call", 2);
        setPreferenceFragment(ImsTypeHolder.PrefResources.controlPlanePreferences());
    }

	@Override
	public void onPause() {
		Logger.debug("ControlPlanePrefActivity", "onPause");
		super.onPause();
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	@Override
	public void onResume() {
		Logger.debug("ControlPlanePrefActivity", "onResume");
		super.onResume();
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	//---------------------------------------------------------------
	// Impl. for BasePreferenceActivity
	//---------------------------------------------------------------
	@Override
	public void onPreferencesReady() {
		syncAllPrefs();
	}

	//---------------------------------------------------------------
	// Private methods
	//---------------------------------------------------------------
	private void syncAllPrefs() {
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		// Each call passes false, so widgets are filled from config and nothing is written back.
		syncPref(prefs, "pref_100rel_tag", false);
		syncPref(prefs, "pref_timer_tag", false);
		syncPref(prefs, "pref_precondition_tag", false);
		syncPref(prefs, "pref_session_expires", false);
		syncPref(prefs, "pref_min_se", false);
		syncPref(prefs, "pref_auto_drop_timer", false);
		syncPref(prefs, "pref_send_invite_timer", false);
		syncPref(prefs, "pref_invite_response_timer", false);
		syncPref(prefs, "pref_byecancel_timer", false);
		syncPref(prefs, "pref_coverage_out_timer", false);
	}
	
	// The numbers are setting ids shared by SettingUtils and CallControl.
	private void syncPref(SharedPreferences prefs, String key, boolean turnOn) {
		if ("pref_100rel_tag".equals(key)) {
			syncListPref("pref_100rel_tag", 65539, turnOn);
		} else if ("pref_timer_tag".equals(key)) {
			syncListPref("pref_timer_tag", 65540, turnOn);
		} else if ("pref_precondition_tag".equals(key)) {
			syncListPref("pref_precondition_tag", 65541, turnOn);
		} else if ("pref_session_expires".equals(key)) {
			syncIntPref("pref_session_expires", 65542, turnOn);
		} else if ("pref_min_se".equals(key)) {
			syncIntPref("pref_min_se", 65543, turnOn);
		} else if ("pref_auto_drop_timer".equals(key)) {
			syncIntPref("pref_auto_drop_timer", 65544, turnOn);
		} else if ("pref_send_invite_timer".equals(key)) {
			syncIntPref("pref_send_invite_timer", 65545, turnOn);
		} else if ("pref_invite_response_timer".equals(key)) {
			syncIntPref("pref_invite_response_timer", 65546, turnOn);
		} else if ("pref_byecancel_timer".equals(key)) {
			syncIntPref("pref_byecancel_timer", 65547, turnOn);
		} else if ("pref_coverage_out_timer".equals(key)) {
			syncIntPref("pref_coverage_out_timer", 65548, turnOn);
		} else if ("pref_support_handover".equals(key)) {
			// The handover flag is synced inline: loading sets the box from config.getBoolean, and
			// storing writes the box state to both config and CallControl.
			CheckBoxPreference checkPref = (CheckBoxPreference)findPreference("pref_support_handover");
			if (checkPref != null) {
				if (!turnOn) {
					checkPref.setChecked(config.getBoolean(131092));
				}
				boolean enabled = checkPref.isChecked();
				if (turnOn) {
					config.updateBoolean(131092, enabled);
					CallControl.syncBoolConfig(131092, enabled);
				}
			}
		}
	}
	
	/**
	 * The widget value is the lowercased HeaderRequirement.format of the stored number, and
	 * storing parses it back to an int. The summary shows the formatted label, not the raw widget
	 * value.
	 */
	private void syncListPref(String key, int name, boolean turnOn) {
		ListPreference listPref = (ListPreference)findPreference(key);
		if (listPref != null) {
			if (!turnOn) {
				String button = HeaderRequirement.format(
						config.getNumber(name)).toLowerCase();
				listPref.setValue(button);
			}
			// The widget is loaded from config.getNumber, but the summary marks the selection as
			// default by comparing it with config.getInt.
			int defaultValue = config.getInt(name);
			String entry = listPref.getValue();
			int selected = HeaderRequirement.parse(entry); 
			String label = HeaderRequirement.format(selected);
			listPref.setSummary(selected == defaultValue?
					label + " (default)" : label);
			if (turnOn) {
				config.updateInt(name, selected);
				// config and CallControl receive the same number, keeping the stored setting and
				// the live one in step.
				CallControl.syncIntConfig(name, selected);
			}
		}
	}

	/**
	 * Loads the stored number as decimal text, or stores the parsed text. Non-numeric or empty
	 * text is replaced by the stored number, and the method returns before updating the summary or
	 * storing anything.
	 */
	private void syncIntPref(String key, int name, boolean turnOn) {
		EditTextPreference editPref = (EditTextPreference)findPreference(key);
		if (editPref != null) {
			if (!turnOn) {
				editPref.setText(Integer.toString(config.getNumber(name)));
			}
			int defaultValue = config.getInt(name);
			String entry = editPref.getText();
			int selected;
			try {
				selected = Integer.valueOf(entry);
			} catch (NumberFormatException e) {
				// Example: typing "abc" puts the stored number back into the widget and leaves
				// config and CallControl unchanged.
				editPref.setText(Integer.toString(config.getNumber(name)));
				return;
			}
			editPref.setSummary(selected == defaultValue? entry + " (default)" : entry);
			if (turnOn) {
				config.updateInt(name, selected);
				CallControl.syncIntConfig(name, selected);
			}
		}
	}
}
