/*
 * Admin screen for numeric, list and checkbox settings held by SettingUtils and pushed to
 * CallControl. When the preferences are ready, syncAllPrefs loads each key from config. While the
 * activity is resumed, SoundPrefListener sends each change through syncPref, which stores the
 * value with config and CallControl. Two list settings act as switches, and a value of 0 disables
 * the preferences that depend on them. Two numeric settings show a warning dialog when their value
 * falls outside what their checks accept.
 */
package com.altaria.android.ims.call.admin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder;

import app.zaldavan.CallControl;

import app.agc.SettingUtils;

import util.Logger;

public class ZaldaVanPrefActivity extends BasePreferenceActivity {
	private SettingUtils config;
	/**
	 * One instance, so onPause unregisters the same listener that onResume registered.
	 */
	private SoundPrefListener listener = new SoundPrefListener();

	@Override
	public void onPreferencesReady() {
		syncAllPrefs();
	}

	private class SoundPrefListener
	implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			Logger.debug("ZaldaVanPrefActivity",
					"onSharedPreferenceChanged; key=[" + key + "]");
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
		Logger.debug("ZaldaVanPrefActivity", "onCreate");
		super.onCreate(savedInstanceState);
        // Every sync method reads config, so it must be assigned before any of them runs.
        config = new SettingUtils(this, "spitz.call", 2);
		setPreferenceFragment(ImsTypeHolder.PrefResources.zaldaVanPreferences());
	}

	@Override
	public void onPause() {
		Logger.debug("ZaldaVanPrefActivity", "onPause");
		super.onPause();
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void onResume() {
		Logger.debug("ZaldaVanPrefActivity", "onResume");
		super.onResume();
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

    //---------------------------------------------------------------
	// Private methods
	//---------------------------------------------------------------
	private void syncAllPrefs() {
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		// Every call passes false. Loading the two mode lists also sets the enabled state of their
		// dependents. The two warning checks run on load too, so a stored out-of-range value shows
		// its dialog when the screen opens.
		syncPref(prefs, "pref_jitter_size", false);
		syncPref(prefs, "pref_recovery_start", false);
		syncPref(prefs, "pref_recovery_stop", false);
		syncPref(prefs, "pref_packet_time", false);
		syncPref(prefs, "pref_send_gain", false);
		syncPref(prefs, "pref_receive_gain", false);
		syncPref(prefs, "pref_echo_reduction", false);
		syncPref(prefs, "pref_enhance_mode", false);
		syncPref(prefs, "pref_call_monitor", false);
		syncPref(prefs, "pref_attention_thr", false);
		syncPref(prefs, "pref_caution_thr", false);
		syncPref(prefs, "pref_loss_seq", false);
		syncPref(prefs, "pref_good_seq", false);
		syncPref(prefs, "pref_error_count", false);
		syncPref(prefs, "pref_report_hang", false);
		syncPref(prefs, "pref_rfactor_mode", false);
		syncPref(prefs, "pref_rf_echo_level", false);
		syncPref(prefs, "pref_rf_net_delay", false);
		syncPref(prefs, "pref_rf_calc_period", false);
	}
	
	// The numbers are setting ids shared by SettingUtils and CallControl.
	private void syncPref(
			SharedPreferences prefs, String key, boolean turnOn) {
		if ("pref_jitter_size".equals(key)) {
			syncIntPref("pref_jitter_size", 65558, turnOn);
		} else if ("pref_recovery_start".equals(key)) {
			syncIntPref("pref_recovery_start", 65559, turnOn);
		} else if ("pref_recovery_stop".equals(key)) {
			syncIntPref("pref_recovery_stop", 65560, turnOn);
		} else if ("pref_packet_time".equals(key)) {
			syncListPref("pref_packet_time", 65556, turnOn);
		} else if ("pref_send_gain".equals(key)) {
			syncIntPref("pref_send_gain", 65583, turnOn);
		} else if ("pref_receive_gain".equals(key)) {
			syncIntPref("pref_receive_gain", 65584, turnOn);
		} else if ("pref_echo_reduction".equals(key)) {
			syncCheckBoxPref("pref_echo_reduction", 131093, turnOn);
		} else if ("pref_enhance_mode".equals(key)) {
			syncListPref("pref_enhance_mode", 65598, turnOn);
		} else if ("pref_call_monitor".equals(key)) {
			// A mode of 0 disables the six monitoring preferences below. Any other value enables
			// them, including the -1 returned when the list is missing.
			int mode = syncListPref("pref_call_monitor", 65587, turnOn);
			findPreference("pref_attention_thr").setEnabled(mode != 0);
			findPreference("pref_caution_thr").setEnabled(mode != 0);
			findPreference("pref_loss_seq").setEnabled(mode != 0);
			findPreference("pref_good_seq").setEnabled(mode != 0);
			findPreference("pref_error_count").setEnabled(mode != 0);
			findPreference("pref_report_hang").setEnabled(mode != 0);
		} else if ("pref_attention_thr".equals(key)) {
			syncIntPref("pref_attention_thr", 65588, turnOn);
		} else if ("pref_caution_thr".equals(key)) {
			syncIntPref("pref_caution_thr", 65589, turnOn);
		} else if ("pref_loss_seq".equals(key)) {
			syncIntPref("pref_loss_seq", 65590, turnOn);
		} else if ("pref_good_seq".equals(key)) {
			syncIntPref("pref_good_seq", 65591, turnOn);
		} else if ("pref_error_count".equals(key)) {
			syncListPref("pref_error_count", 65592, turnOn);
		} else if ("pref_report_hang".equals(key)) {
			syncListPref("pref_report_hang", 65593, turnOn);
		} else if ("pref_rfactor_mode".equals(key)) {
			// Same switch for the three R-factor preferences, each checked for null before it is
			// enabled or disabled.
			int mode = syncListPref("pref_rfactor_mode", 65594, turnOn);
			Preference pref = findPreference("pref_rf_echo_level");
			if (pref != null) {
				pref.setEnabled(mode != 0);
			}
			pref = findPreference("pref_rf_net_delay");
			if (pref != null) {
				pref.setEnabled(mode != 0);
			}
			pref = findPreference("pref_rf_calc_period");
			if (pref != null) {
				pref.setEnabled(mode != 0);
			}
		} else if ("pref_rf_echo_level".equals(key)) {
			int value = syncIntPref("pref_rf_echo_level", 65595, turnOn);
			// Apart from 5 and 65, any positive value warns. Zero and the -1 that syncIntPref
			// returns for missing or unparsable input stay quiet. Example: 10 shows the dialog, 65
			// does not. The value is already stored by then, so the dialog only warns.
			if (value > 0 && value != 5 && value != 65) {
				new AlertDialog.Builder(this)
				.setMessage(ImsTypeHolder.StringIds.rfEchoLevelWarning())
				.setNeutralButton(ImsTypeHolder.StringIds.dialogButtonLabel(),
				new DialogInterface.OnClickListener() {
					// The button has nothing to do; the dialog closes when it is pressed.
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				}).create().show();
			}
		} else if ("pref_rf_net_delay".equals(key)) {
			syncListPref("pref_rf_net_delay", 65596, turnOn);
		} else if ("pref_rf_calc_period".equals(key)) {
			int value = syncIntPref("pref_rf_calc_period", 65597, turnOn);
			// Since value is already above 0, only values over 60 show the dialog. Example: 30 is
			// quiet, while 90 warns and is still stored.
			if (value > 0 && (value < 1 || value > 60)) {
				new AlertDialog.Builder(this)
				.setMessage(ImsTypeHolder.StringIds.rfCalcPeriodWarning())
				.setNeutralButton(ImsTypeHolder.StringIds.dialogButtonLabel(),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				}).create().show();
			}
		}
	}

	/**
	 * Returns the checkbox state after syncing, or false when the preference is missing.
	 */
	private boolean syncCheckBoxPref(String key, int name, boolean turnOn) {
		CheckBoxPreference checkPref = (CheckBoxPreference)findPreference(key);
		boolean enabled = false;
		if (checkPref != null) {
			if (!turnOn) {
				checkPref.setChecked(config.getBoolean(name));
			}
			enabled = checkPref.isChecked();
			if (turnOn) {
				config.updateBoolean(name, enabled);
				CallControl.syncBoolConfig(name, enabled);
			}
		}
		return enabled;
	}

	/**
	 * The list's values are decimal numbers and its entries are display labels, and the summary
	 * uses the label. Returns the selected number, or -1 when the preference is missing.
	 */
	private int syncListPref(String key, int name, boolean turnOn) {
		ListPreference listPref = (ListPreference)findPreference(key);
		int selected = -1;
		if (listPref != null) {
			if (!turnOn) {
				listPref.setValue(Integer.toString(config.getNumber(name)));
			}
			int defaultValue = config.getInt(name);
			// No try here, unlike syncIntPref, so every value in the list must be decimal text.
			selected = Integer.valueOf(listPref.getValue()); 
			String entry = listPref.getEntry().toString();
			listPref.setSummary(selected == defaultValue? entry + " (default)" : entry);
			if (turnOn) {
				config.updateInt(name, selected);
				CallControl.syncIntConfig(name, selected);
			}
		}
		return selected;
	}

	/**
	 * Returns the number now in effect, or -1 when the preference is missing or its text cannot be
	 * parsed; the warning checks in syncPref treat -1 like 0.
	 */
	private int syncIntPref(String key, int name, boolean turnOn) {
		EditTextPreference editPref = (EditTextPreference)findPreference(key);
		int selected = -1;
		if (editPref != null) {
			if (!turnOn) {
				editPref.setText(Integer.toString(config.getNumber(name)));
			}
			int defaultValue = config.getInt(name);
			String entry = editPref.getText();
			try {
				selected = Integer.valueOf(entry);
			} catch (NumberFormatException e) {
				// Empty or non-numeric text: put back the saved value.
				editPref.setText(Integer.toString(config.getNumber(name)));
				return -1;
			}
			// Example: an entry of "40" with a default of 40 gives the summary "40 (default)".
			editPref.setSummary(selected == defaultValue? entry + " (default)" : entry);
			if (turnOn) {
				config.updateInt(name, selected);
				CallControl.syncIntConfig(name, selected);
			}
		}
		return selected;
	}
}
