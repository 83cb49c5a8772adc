/*
 * Admin screen for automated test calls. It edits call-automation settings kept by SettingsHandler
 * and starts or stops CallAutomationService. On resume, the listed preferences are loaded from the
 * settings before the change listener is registered. After that, each edit goes through syncPref,
 * which validates it and stores it back. The start button reads the stored settings rather than
 * the widgets, passes them as intent extras and starts the service, while the stop button stops
 * it. The outgoing and incoming checkboxes are kept mutually exclusive in the settings.
 */
package com.altaria.android.ims.call.admin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.garrebex.voip.android.test.CallAutomationService;
import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.ImsTypeHolder;

import app.voip.settings.VoipConfig;
import app.voip.settings.DefaultKeys;

import app.call.resolver.CallServiceResolver;

import app.ims.SettingsHandler;

import util.Logger;

public class Com9926Activity extends BasePreferenceActivity
implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Default shared preferences where the widgets keep their values; held so the same object
	 * registers and unregisters the listener.
	 */
	private SharedPreferences prefs;
	private SettingsHandler settings;
	
	@Override
	public void onPreferencesReady() {
		super.onPreferencesReady();
		// The start and stop entries both land in onPreferenceClick, which tells them apart by
		// key.
		findPreference("com9926_key_start").setOnPreferenceClickListener(this);
		findPreference("com9926_key_stop").setOnPreferenceClickListener(this);
	}
	
	//----------------------------------------------------------------------
	// Activity methods
	//----------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreferenceFragment(ImsTypeHolder.PrefResources.com9926Preferences());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        settings = new SettingsHandler(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading happens before the listener is registered, so the widget updates made while
		// loading are not seen by this activity's listener and are not written back.
		syncAllPrefs();
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	//----------------------------------------------------------------------
	// Impl. for OnPreferenceClickListener
	//----------------------------------------------------------------------
	@Override
	public boolean onPreferenceClick(Preference pref) {
		String key = pref.getKey();
		Logger.info("Com9926Activity",
				"onPreferenceClick, key=" + key + "]");
		// One explicit intent serves both branches; stopService matches on the component, so the
		// stop branch adds no extras.
		Intent serviceIntent = new Intent(this, CallAutomationService.class);
		if ("com9926_key_start".equals(key)) {
			CallServiceResolver resolver =
					(CallServiceResolver)SpitzApplication.getServiceObject(2);
			// Whether the call activity is already running is passed to the service as show_otoku.
			boolean showOtoku = resolver.isCallActivityRunning(this);
			String defaultKey = DefaultKeys.DEFAULT_KEY;
			// Every value here is read from the stored settings, so an entry that syncIntPref
			// rejected and replaced is never sent. Nine settings plus show_otoku become extras.
			boolean isOutgoing = settings.isEnabledSetting(
					defaultKey, VoipConfig.B_CALL_AUTOMATION_IS_OUTGOING);
			String remoteNumber = settings.getStringSettingValue(
					defaultKey, VoipConfig.S_CALL_AUTOMATION_NUMBER);
			int initialDelay = settings.getIntSettingValue(
					defaultKey, VoipConfig.I_CALL_AUTOMATION_INITIAL_DELAY);
			int dialingDelay = settings.getIntSettingValue(
					defaultKey, VoipConfig.I_CALL_AUTOMATION_DIAL_DELAY);
			int startCallDelay = settings.getIntSettingValue(
					defaultKey, VoipConfig.I_CALL_AUTOMATION_START_CALL_DELAY);
			int stopCallDelay = settings.getIntSettingValue(
					defaultKey, VoipConfig.I_CALL_AUTOMATION_STOP_CALL_DELAY);
			int acceptCallDelay = settings.getIntSettingValue(
					defaultKey, VoipConfig.I_CALL_AUTOMATION_ACCEPT_CALL_DELAY);
			int closeOtokuDelay = settings.getIntSettingValue(
					defaultKey, VoipConfig.I_CALL_AUTOMATION_CLOSE_OTOKU_DELAY);
			int maxTestCount = settings.getIntSettingValue(
					defaultKey, VoipConfig.I_CALL_AUTOMATION_MAX_TEST_COUNT);
			serviceIntent.putExtra(
					"is_outgoing", isOutgoing);
			serviceIntent.putExtra(
					"remote_number", remoteNumber);
			serviceIntent.putExtra(
					"delay_initial", initialDelay);
			serviceIntent.putExtra(
					"delay_dial", dialingDelay);
			serviceIntent.putExtra(
					"delay_start_call", startCallDelay);
			serviceIntent.putExtra(
					"delay_stop_call", stopCallDelay);
			serviceIntent.putExtra(
					"delay_accept_call", acceptCallDelay);
			serviceIntent.putExtra(
					"delay_close_otoku", closeOtokuDelay);
			serviceIntent.putExtra(
					"show_otoku", showOtoku);
			serviceIntent.putExtra(
					"max_test_count", maxTestCount);
			startService(serviceIntent);
		} else if ("com9926_key_stop".equals(key)) {
			stopService(serviceIntent);
		}
		// Returning false reports the click as not consumed.
		return false;
	}

	//----------------------------------------------------------------------
	// Impl. for OnSharedPreferenceChangeListener
	//----------------------------------------------------------------------
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences prefs, String key) {
		Logger.info("Com9926Activity", "onSharedPreferenceChanged, key=" + key + "]");
		// Keys that syncPref does not match, including null, fall through every branch, because
		// each comparison puts the constant first.
		syncPref(key, true);
	}
	
	//----------------------------------------------------------------------
	// Private methods
	//----------------------------------------------------------------------
	private void syncAllPrefs() {
		// The incoming key needs no entry of its own, because syncDirectionPrefs redraws both
		// direction checkboxes on every call.
		syncPref("com9926_key_is_outgoing", false);
		syncPref("com9926_key_remote_number", false);
		syncPref("com9926_key_stop_call_delay", false);
		syncPref("com9926_key_accept_call_delay", false);
		syncPref("com9926_key_max_test_count", false);
	}
	
	/**
	 * With toSettings false, a widget is loaded from the settings; with true, its value is
	 * validated and stored. The two delay keys reject values under 5, and the test count rejects
	 * negatives.
	 */
	private void syncPref(String key, boolean toSettings) {
		if ("com9926_key_is_outgoing".equals(key)) {
			syncDirectionPrefs(
					"com9926_key_is_outgoing", VoipConfig.B_CALL_AUTOMATION_IS_OUTGOING, toSettings);
		} else if ("com9926_key_is_incoming".equals(key)) {
			syncDirectionPrefs(
					"com9926_key_is_incoming", VoipConfig.B_CALL_AUTOMATION_IS_INCOMING, toSettings);
		} else if ("com9926_key_remote_number".equals(key)) {
			syncTextPref(
					"com9926_key_remote_number", VoipConfig.S_CALL_AUTOMATION_NUMBER, toSettings);
		} else if ("com9926_key_stop_call_delay".equals(key)) {
			syncIntPref("com9926_key_stop_call_delay",
					VoipConfig.I_CALL_AUTOMATION_STOP_CALL_DELAY, toSettings, 5);
		} else if ("com9926_key_accept_call_delay".equals(key)) {
			syncIntPref("com9926_key_accept_call_delay",
					VoipConfig.I_CALL_AUTOMATION_ACCEPT_CALL_DELAY, toSettings, 5);
		} else if ("com9926_key_max_test_count".equals(key)) {
			syncIntPref("com9926_key_max_test_count",
					VoipConfig.I_CALL_AUTOMATION_MAX_TEST_COUNT, toSettings, 0);
		}
	}
	
	/**
	 * Unlike the other store paths here, this one writes the text whenever toSettings is true,
	 * even when it equals the stored value.
	 */
	private void syncTextPref(String key, int prefName, boolean toSettings) {
		EditTextPreference editPref = (EditTextPreference)findPreference(key);
		if (editPref == null) {
			return;
		}
		if (!toSettings) {
			editPref.setText(settings.getStringSettingValue(
					DefaultKeys.DEFAULT_KEY, prefName));
		}
		String defValue = settings.getStringSetting(
				DefaultKeys.DEFAULT_KEY, prefName);
		String curValue = editPref.getText();
		editPref.setSummary(
				TextUtils.equals(curValue, defValue)? curValue + " (default)" : curValue);
		if (toSettings) {
			settings.setStringSetting(
					DefaultKeys.DEFAULT_KEY, prefName, curValue);
		}
	}
	
	/**
	 * turnOn true means the checkbox for key was just changed. Only checking a box writes
	 * settings: that direction becomes true and the other false. Unchecking writes nothing, so the
	 * redraw below re-checks the box while its setting is still true. Example: with outgoing
	 * checked, checking incoming stores incoming true and outgoing false, and both boxes are
	 * redrawn to match.
	 */
	private void syncDirectionPrefs(String key, int prefName, boolean turnOn) {
		CheckBoxPreference outgoingPref = (CheckBoxPreference)findPreference(
				"com9926_key_is_outgoing");
		CheckBoxPreference incomingPref = (CheckBoxPreference)findPreference(
				"com9926_key_is_incoming");
		if (outgoingPref == null || incomingPref == null) {
			return;
		}
		if (turnOn) {
			// toggle
			boolean checked = ("com9926_key_is_outgoing".equals(key))?
					outgoingPref.isChecked() : incomingPref.isChecked();
			int otherPrefName = ("com9926_key_is_outgoing".equals(key))?
					VoipConfig.B_CALL_AUTOMATION_IS_INCOMING : VoipConfig.B_CALL_AUTOMATION_IS_OUTGOING;
			if (checked) {
				settings.setBooleanSetting(
						DefaultKeys.DEFAULT_KEY, prefName, true);
				settings.setBooleanSetting(
						DefaultKeys.DEFAULT_KEY, otherPrefName, false);
			}
		}
		// Both boxes are redrawn from the settings, so they show the stored pair rather than the
		// clicked state.
		boolean isOutgoing = settings.isEnabledSetting(
				DefaultKeys.DEFAULT_KEY, VoipConfig.B_CALL_AUTOMATION_IS_OUTGOING);
		boolean isIncoming = settings.isEnabledSetting(
				DefaultKeys.DEFAULT_KEY, VoipConfig.B_CALL_AUTOMATION_IS_INCOMING);
		outgoingPref.setChecked(isOutgoing);
		incomingPref.setChecked(isIncoming);
	}
	
	/**
	 * minValue is the smallest accepted number; anything lower, as well as empty or non-numeric
	 * text, takes the same path as a parse failure.
	 */
	private void syncIntPref(String key,
			int prefName, boolean turnOn, int minValue) {
		EditTextPreference editPref = (EditTextPreference)findPreference(key);
		if (editPref == null) {
			return;
		}
		if (!turnOn) {
			editPref.setText(Integer.toString(
					settings.getIntSettingValue(DefaultKeys.DEFAULT_KEY, prefName)));
		}
		int defaultValue = settings.getIntSetting(
				DefaultKeys.DEFAULT_KEY, prefName);
		String entry = editPref.getText();
		int selected = 0;
		try {
			selected = Integer.parseInt(entry); 
			if (selected < minValue) {
				// Throwing here sends out-of-range values into the catch below. Example with
				// minValue 5: "3" parses but fails the check, so the text becomes the default from
				// getIntSetting, which is then stored when turnOn is true.
				throw new NumberFormatException();
			}
		} catch (NumberFormatException nfe) {
			Logger.warn("Com9926Activity", "invalid int value(" + entry
					+ "), set default(" + defaultValue + ")", nfe);
			entry = Integer.toString(defaultValue);
			editPref.setText(entry);
			selected = defaultValue;
		}
		// After a reset, selected equals defaultValue, so that summary carries " (default)".
		editPref.setSummary(selected == defaultValue?
				entry + " (default)" : entry);
		if (turnOn) {
			settings.setIntSetting(
					DefaultKeys.DEFAULT_KEY, prefName, selected);
		}
	}
}
