/*
 * Edits the jitter buffer, packet time, gain, echo, enhancement and call-monitor settings of the
 * "spitz.call" section, tying each preference key to one numeric setting id. applyPreferenceByKey
 * sends a key to one of three helpers by widget type: integer text, integer list or checkbox. Each
 * helper loads the stored value into the widget when isSaving is false; when it is true, the
 * helper writes the widget value to SettingUtils and syncs it to CallControl. Loading runs for all
 * keys in onPreferencesReady, and saving comes from the change listener, which is active between
 * onResume and onPause.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.agc.SettingUtils;
import app.zaldavan.CallControl;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder.PrefResources;
import com.altaria.android.util.SecureListPreference;
import com.altaria.android.util.EditIntegerPreference;

import util.Logger;

public class Com9909Activity extends BasePreferenceActivity {
	private SettingUtils settingsStore;
	private final JitterChangeListener changeListener;

	@Override
	public void onPreferencesReady() {
		applyDefaults();
	}
	public Com9909Activity() {
		changeListener = new JitterChangeListener();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.trace("Com9909Activity", "onCreate");
		super.onCreate(savedInstanceState);
		settingsStore = new SettingUtils(this, "spitz.call", 2);
		setPreferenceFragment(PrefResources.com9909Preferences());
	}
	
	@Override
	public void onPause() {
		Logger.trace("Com9909Activity", "onPause");
		super.onPause();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.unregisterOnSharedPreferenceChangeListener(changeListener);
	}
	
	@Override
	public void onResume() {
		Logger.trace("Com9909Activity", "onResume");
		super.onResume();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.registerOnSharedPreferenceChangeListener(changeListener);
	}

	/**
	 * Loads every key; pref_call_monitor also sets the enabled state of the six threshold items,
	 * whatever order those items load in.
	 */
	private void applyDefaults() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		applyPreferenceByKey(sp, "pref_jitter_size",false);
		applyPreferenceByKey(sp, "pref_recovery_start",false);
		applyPreferenceByKey(sp, "pref_recovery_stop",false);
		applyPreferenceByKey(sp, "pref_packet_time",false);
		applyPreferenceByKey(sp, "pref_send_gain",false);
		applyPreferenceByKey(sp, "pref_receive_gain",false);
		applyPreferenceByKey(sp, "pref_echo_reduction",false);
		applyPreferenceByKey(sp, "pref_enhance_mode",false);
		applyPreferenceByKey(sp, "pref_call_monitor",false);
		applyPreferenceByKey(sp, "pref_attention_thr",false);
		applyPreferenceByKey(sp, "pref_caution_thr",false);
		applyPreferenceByKey(sp, "pref_loss_seq",false);
		applyPreferenceByKey(sp, "pref_good_seq",false);
		applyPreferenceByKey(sp, "pref_error_count",false);
		applyPreferenceByKey(sp, "pref_report_hang",false);
	}

	private void applyPreferenceByKey(SharedPreferences sp, String key, boolean isSaving) {
		if("pref_jitter_size".equals(key)) {
			applyEditTextPreference("pref_jitter_size",65558,isSaving);
		}else if("pref_recovery_start".equals(key)) {
			applyEditTextPreference("pref_recovery_start",65559,isSaving);
		}else if("pref_recovery_stop".equals(key)) {
			applyEditTextPreference("pref_recovery_stop",65560,isSaving);
		}else if("pref_packet_time".equals(key)) {
			applyListPreference("pref_packet_time",65556,isSaving);
		}else if("pref_send_gain".equals(key)) {
			// The gains are shown with their values, then disabled each time they are applied, so
			// they cannot be edited here.
			applyEditTextPreference("pref_send_gain",65583,isSaving);
			Preference pref = getPreference("pref_send_gain");
			pref.setEnabled(false);
		}else if("pref_receive_gain".equals(key)) {
			applyEditTextPreference("pref_receive_gain",65584,isSaving);
			Preference pref = getPreference("pref_receive_gain");
			pref.setEnabled(false);
		}else if("pref_echo_reduction".equals(key)) {
			applyCheckBoxPreference("pref_echo_reduction",131097,isSaving);
		}else if("pref_enhance_mode".equals(key)) {
			applyListPreference("pref_enhance_mode",65598,isSaving);
		}else if("pref_call_monitor".equals(key)) {
			// A monitor value of 0 disables the six threshold items; any other value enables them,
			// including the -1 that applyListPreference returns when the list is missing.
			int val = applyListPreference("pref_call_monitor",65587,isSaving);
			boolean isEnable = val != 0;
			getPreference("pref_attention_thr").setEnabled(isEnable);
			getPreference("pref_caution_thr").setEnabled(isEnable);
			getPreference("pref_loss_seq").setEnabled(isEnable);
			getPreference("pref_good_seq").setEnabled(isEnable);
			getPreference("pref_error_count").setEnabled(isEnable);
			getPreference("pref_report_hang").setEnabled(isEnable);
		}else if("pref_attention_thr".equals(key)) {
			applyEditTextPreference("pref_attention_thr",65588,isSaving);
		}else if("pref_caution_thr".equals(key)) {
			applyEditTextPreference("pref_caution_thr",65589,isSaving);
		}else if("pref_loss_seq".equals(key)) {
			applyEditTextPreference("pref_loss_seq",65590,isSaving);
		}else if("pref_good_seq".equals(key)) {
			applyEditTextPreference("pref_good_seq",65591,isSaving);
		}else if("pref_error_count".equals(key)) {
			applyListPreference("pref_error_count",65592,isSaving);
		}else if("pref_report_hang".equals(key)) {
			applyListPreference("pref_report_hang",65593,isSaving);
		}
	}

	/**
	 * Returns the applied integer, or -1 when the preference is missing.
	 */
	private int applyEditTextPreference(String prefKey, int key, boolean isSaving) {
		EditTextPreference pref = (EditTextPreference) getPreference(prefKey);
		if(pref==null){
			return -1;
		}
		if( !isSaving ){ //loading
			// Loading fills the text from getNumber, while the default marker compares against
			// getInt for the same id.
			pref.setText(Integer.toString(settingsStore.getNumber(key)));
		}
		int defVal = settingsStore.getInt(key);
		// The text must be a decimal integer. Empty or non-numeric text is replaced by the
		// stored value.
		int value = EditIntegerPreference.intOrStored(pref, () -> settingsStore.getNumber(key));
		String str = pref.getText();
		// Example: if getInt gives 60 and the text is "60", the summary reads "60 (default)"; the
		// shown part is the widget's text, not the parsed value.
		pref.setSummary(value == defVal ? str + " (default)" : str);
		if( isSaving ){ //save
			// Saving stores the parsed value, not the raw text.
			settingsStore.updateInt(key, value);
			CallControl.syncIntConfig(key, value);
		}
		return value;
	}
	
	private int applyListPreference(String prefKey, int key, boolean isSaving) {
		SecureListPreference pref = (SecureListPreference) getPreference(prefKey);
		if(pref==null){
			return -1;
		}
		if( !isSaving ){ //loading
			// The list's stored value is the decimal text of the number.
			pref.setEncodedValue(Integer.toString(settingsStore.getNumber(key)));
		}
		int defVal = settingsStore.getInt(key);
		String str = pref.getDecodedValue();
		// The decoded value must be a decimal integer string; Integer.valueOf throws
		// NumberFormatException otherwise.
		int value = Integer.valueOf(str);
		// The summary uses the entry label, with the same default marker as the text helper.
		String summary = pref.getEntry().toString();
		pref.setSummary(value == defVal ? summary + " (default)" : summary);
		if( isSaving ){ //save
			settingsStore.updateInt(key, value);
			CallControl.syncIntConfig(key, value);
		}
		return value;
	}

	/**
	 * Checkbox counterpart: returns false when the preference is missing and adds no default
	 * marker to the summary.
	 */
	private boolean applyCheckBoxPreference(String prefKey, int key, boolean isSaving) {
		CheckBoxPreference pref = (CheckBoxPreference) getPreference(prefKey);
		if(pref==null){
			return false;
		}
		if( !isSaving ){ //loading
			pref.setChecked(settingsStore.getBoolean(key));
		}
		boolean value = pref.isChecked();
		if( isSaving ){ //save
			settingsStore.updateBoolean(key, value);
			CallControl.syncBoolConfig(key, value);
		}
		return value;
	}

	private class JitterChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
			Logger.trace("Com9909Activity", "onSharedPreferenceChanged; key=["+key+"]");
			// Null keys are skipped; other changes are saved, and keys this screen does not handle
			// pass through the dispatch with no effect.
			if(key == null) return;
			boolean isSaving = true;
			applyPreferenceByKey(sp, key,isSaving);
		} 
	}

}
