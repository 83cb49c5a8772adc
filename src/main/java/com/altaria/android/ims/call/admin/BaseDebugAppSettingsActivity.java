/*
 * Debug settings screen that copies values held by SettingsHandler into preference widgets and
 * writes the user's edits back. Subclasses supply the layout id and every preference key, and
 * applyPreferenceChange maps each key to a refresh helper and a setting index. Each helper runs
 * one way or the other. With syncSettings false it loads the stored setting into the widget. With
 * true it reads the widget and stores the value. In both cases it redraws the summary, adding "
 * (default)" when the value matches the default. onCreate builds the settings handler before the
 * fragment is set, onPreferencesReady loads every value, and the change listener is registered
 * only from onResume to onPause.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.util.SecureListPreference;

import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;

import app.ims.SettingsHandler;

import util.LogLevel;
import util.Logger;

import app.crash.ClientConfig;

import recovery.ServiceRecovery;

/** 
 *  <b>Base Settings Activity</b><br>
 *  Base class of the specific settings activities.
 */
public abstract class BaseDebugAppSettingsActivity extends BasePreferenceActivity implements DefaultKeys {
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Abstract Methods
	/////////////////////////////////////////////////////////////////////////////////////////////
	protected abstract String getTagName();
	/**
	 * Passed to setPreferenceFragment in onCreate to inflate the preference hierarchy.
	 */
	protected abstract int getContentViewId();
	/**
	 * The key getters below drive both the if/else chain in applyPreferenceChange and
	 * refreshAllPreferences; the first matching branch wins, so two getters returning the same key
	 * would hide the later one.
	 */
	protected abstract String getListKey();
	protected abstract String getStringKey();
	/**
	 * Keys A and B only get their summary set to their current text; no setting is read or written
	 * for them.
	 */
	protected abstract String getSummaryKeyA();
	protected abstract String getSummaryKeyB();
	protected abstract String getPrimaryIntKey();
	protected abstract String getSecondaryIntKey();
	/**
	 * Besides being stored, the value for this key is handed to ClientConfig.setMaxFiles on both
	 * load and save.
	 */
	protected abstract String getCrashMaxFilesKey();
	protected abstract String getLogLevelKey();
	protected abstract String getServiceRecoveryIntervalKey();
	protected abstract String getFirebaseEnabledKey();

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Members
	/////////////////////////////////////////////////////////////////////////////////////////////
	protected SettingsHandler settings;
	/**
	 * A single instance kept in a field, so onPause unregisters the same object onResume
	 * registered; SharedPreferences holds its listeners weakly, so the field also keeps it alive.
	 */
	private SettingsChangeListener changeListener = new SettingsChangeListener();	
	protected SettingsHandler getSettings() {
		return settings;
	}
	
	/**
	 * Shows the raw text with no default marker, and does nothing when the key is not in the
	 * current hierarchy.
	 */
	protected void updateSummary(String key) {
		EditTextPreference pref = (EditTextPreference) findPreference(key);
		if (pref != null) {
			pref.setSummary(pref.getText());
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Control Methods - Checkboxes
	/////////////////////////////////////////////////////////////////////////////////////////////
	protected void refreshCheckBoxPreference(String key, int userIndex, boolean syncSettings) {
		// On sync, the checkbox state goes into the setting; otherwise the setting is pushed into
		// the checkbox. Unlike the text helpers, no summary is set.
		CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
		if (pref != null) {
			if (syncSettings) {
				boolean bValue = pref.isChecked();
				settings.setBooleanSetting(SRC_DEFAULT, userIndex, bValue);
			}
			else {
				boolean bValue = settings.isEnabledSetting(SRC_DEFAULT, userIndex);
				pref.setChecked(bValue);
			}
		}
	}
	

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Control Methods - EditTextPreference
	/////////////////////////////////////////////////////////////////////////////////////////////
	private int refreshIntPreference(String key, int userIndex, boolean syncSettings) {
		// Returns -1 when the preference is not found; otherwise returns the parsed value, or the
		// default when the text is empty or unparsable.
		int value = -1;
		EditTextPreference pref = (EditTextPreference) findPreference(key);
		if (pref != null) {
			if (!syncSettings) {
				// The ...Value getter gives the current setting, while getIntSetting at the next
				// step is used as the default to compare against.
				int currValue = settings.getIntSettingValue(SRC_DEFAULT, userIndex);
				pref.setText(Integer.toString(currValue));
			}
			
			int defValue = settings.getIntSetting(SRC_DEFAULT, userIndex);
			String strValue = pref.getText();					

			// Empty text and text that does not parse as an int fall back to the default.
			if (TextUtils.isEmpty(strValue)) {
				strValue = Integer.toString(defValue);
			}
			
			// Example with default 5: text "12" gives 12 and summary "12"; text "abc" gives 5 and
			// summary "5 (default)". The widget text itself is left as typed.
			try {
				value = Integer.valueOf(strValue);
			}
			catch (NumberFormatException e) {
				value = defValue;
				strValue = Integer.toString(defValue);
			}
			if (value == defValue) {
				strValue += " (default)";
			}
			pref.setSummary(strValue);
			
			if (syncSettings) {
				// A bad entry is stored as the default, since value already fell back to it.
				settings.setIntSetting(SRC_DEFAULT, userIndex, value);
			}
		}
		return value;
	}
	
	private void refreshStringPreference(String key, int userIndex, boolean syncSettings) {
		EditTextPreference pref = (EditTextPreference) findPreference(key);
		if (pref != null) {
			if (!syncSettings) {
				String currValue = settings.getStringSettingValue(SRC_DEFAULT, userIndex);
				pref.setText(currValue);
			}
			
			// TextUtils.equals treats two nulls as equal, so a null value with a null default is
			// also marked as default.
			String defValue = settings.getStringSetting(SRC_DEFAULT, userIndex);					
			String value = pref.getText();					
			String summary = value;
			
			if (TextUtils.equals(value, defValue)) {
				summary += " (default)";
			}
			pref.setSummary(summary);
			
			if (syncSettings) {
				settings.setStringSetting(SRC_DEFAULT, userIndex, value);
			}
		}
	}

	/**
	 * There is no empty-text check here; empty or null text makes Integer.valueOf throw
	 * NumberFormatException, which lands on the default like any other bad input.
	 */
	private int refreshValidatedIntPreference(String key, int userIndex, boolean syncSettings) {
		int value = -1;
		EditTextPreference pref = (EditTextPreference) findPreference(key);
		if (pref != null) {
			if (!syncSettings) {
				int currValue = settings.getIntSettingValue(SRC_DEFAULT, userIndex);
				pref.setText(Integer.toString(currValue));
			}
			
			int defValue = settings.getIntSetting(SRC_DEFAULT, userIndex);
			String strValue = pref.getText();					

			try {
				value = Integer.valueOf(strValue);
			}
			catch (NumberFormatException e) {
				value = defValue;
			}
			
			// Only 0 to 9999 inclusive is kept. For example, 10000 or -1 becomes the default,
			// while 0 and 9999 pass.
			if (value > 9999 || value < 0) value = defValue; //don't allow huge/small number
			
			//overwrite pref to show the valid value
			strValue = Integer.toString(value);
			// Writing the corrected text back persists it, which can raise a second change
			// callback; that pass finds a valid value and the same text, so it stops there.
			pref.setText(strValue);
			
			if (value == defValue) {
				strValue += " (default)";
			}
			pref.setSummary(strValue);
			
			if (syncSettings) {
				settings.setIntSetting(SRC_DEFAULT, userIndex, value);
			}
		}
		return value;
	}
	
	protected long refreshLongPreference(String key, int userIndex, boolean syncSettings) {
		Logger.debug(getTagName(), "refreshLongItem: key=["+key+"]");
		long value = -1;
		EditTextPreference pref = (EditTextPreference) findPreference(key);
		if (pref != null) {
			if (!syncSettings) {
				long currValue = settings.getLongSettingValue(SRC_DEFAULT, userIndex);
				pref.setText(Long.toString(currValue));
			}
			
			long defValue = settings.getLongSetting(SRC_DEFAULT, userIndex);
			String strValue = pref.getText();	

			// Empty text is replaced by the default before parsing, so the summary then reads
			// "<default> (default)".
			if (TextUtils.isEmpty(strValue)) {
				strValue = Long.toString(defValue);
			}

			value = Long.valueOf(strValue);
			if (value == defValue) {
				strValue += " (default)";
			}
			pref.setSummary(strValue);
			
			if (syncSettings) {
				settings.setLongSetting(SRC_DEFAULT, userIndex, value);
			}
		}
		return value;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Control Methods - ListPreference
	/////////////////////////////////////////////////////////////////////////////////////////////
	private void refreshListPreference(boolean syncSettings) {
		// The widget is loaded with setEncodedValue and read with getDecodedValue, so the default
		// comparison and the stored value both use the decoded form.
		SecureListPreference listPref = (SecureListPreference) findPreference(getListKey());
		if (listPref != null) {
			if (!syncSettings) {
				String selectedValue = settings.getStringSettingValue(SRC_DEFAULT, VoipConfig.I_LOGCAT_FILTER_LEVEL);
				listPref.setEncodedValue(selectedValue);
			}

			String defaultValue = settings.getStringSetting(SRC_DEFAULT, VoipConfig.I_LOGCAT_FILTER_LEVEL);
			
			String selectedValue = listPref.getDecodedValue();
			// The summary shows the visible entry label, not the underlying value that is compared
			// and stored.
			String entry = listPref.getEntry().toString();
			if (TextUtils.equals(selectedValue, defaultValue)) {
				entry += " (default)";
			}
			listPref.setSummary(entry);
			
			if (syncSettings) {
				settings.setStringSetting(SRC_DEFAULT, VoipConfig.I_LOGCAT_FILTER_LEVEL, selectedValue);
			}
		}
	}
	
	/**
	 * Reads and writes the setting under the "beagle" source and index 1114113 rather than
	 * SRC_DEFAULT, and shows the raw value as the summary.
	 */
	private void refreshBeaglePreference(boolean syncSettings) {
		SecureListPreference listPref = (SecureListPreference) findPreference(getLogLevelKey());
		if (listPref != null) {
			if (!syncSettings) {
				String selectedValue = settings.getStringSettingValue("beagle", 1114113);
				listPref.setEncodedValue(selectedValue);
			}

			String defaultValue = settings.getStringSetting("beagle", 1114113);					
			String selectedValue = listPref.getDecodedValue();
			String summary = selectedValue;
			if (TextUtils.equals(selectedValue, defaultValue)) {
				summary += " (default)";
			}
			listPref.setSummary(summary);
			
			if (syncSettings) {
				// The new level reaches the Logger right away, before it is stored, so log output
				// changes without a restart.
				Logger.setLogLevel(LogLevel.parseLogLevel(selectedValue));
				settings.setStringSetting("beagle", 1114113, selectedValue);
			}
		}
	}
	

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Preference Change Listener
	/////////////////////////////////////////////////////////////////////////////////////////////
	private class SettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Logger.info(getTagName(), "onSharedPreferenceChanged; key=["+key+"]");
			// SharedPreferences can report a null key when it is cleared; such calls are ignored.
			if (key == null) return;
			applyPreferenceChange(sharedPreferences, key, true);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Apply single preference
	/////////////////////////////////////////////////////////////////////////////////////////////
	protected void applyPreferenceChange(SharedPreferences sharedPreferences, String key, boolean syncSettings) {
		// Keys that match no branch are ignored, so preferences outside this list never touch
		// settings.
		if (getLogLevelKey().equals(key)) {
			refreshBeaglePreference(syncSettings);
		}
		else if (getCrashMaxFilesKey().equals(key)) {
			int value = refreshIntPreference(key, VoipConfig.I_CRASH_MAX_FILES, syncSettings);
			// Runs whether loading or saving, so opening the screen also re-applies the stored
			// count to ClientConfig.
			ClientConfig.setMaxFiles(value);
		}
		else if (getPrimaryIntKey().equals(key)) {
			refreshIntPreference(key, VoipConfig.I_LOGCAT_MAX_FILES, syncSettings);
    	}
		else if (getSecondaryIntKey().equals(key)) {
			refreshIntPreference(key, VoipConfig.I_LOGCAT_MAX_SIZE, syncSettings);
    	}
		else if (getListKey().equals(key)) {
			refreshListPreference(syncSettings);
    	}
		else if (getStringKey().equals(key)) {
			refreshStringPreference(key, VoipConfig.S_LOGCAT_FILTER_TAGS, syncSettings);
    	}
		else if (getSummaryKeyA().equals(key)) {
			updateSummary(key);
    	}
		else if (getSummaryKeyB().equals(key)) {
			updateSummary(key);
    	}
		else if (getServiceRecoveryIntervalKey().equals(key)) {
			refreshValidatedIntPreference(key, VoipConfig.I_SERVICE_RECOVERY_INTERVAL, syncSettings);

			//re-schedule with the new interval
			if (syncSettings) {
				ServiceRecovery.scheduleAlarm(BaseDebugAppSettingsActivity.this);
			}
		}
		else if (getFirebaseEnabledKey().equals(key)) {
			refreshCheckBoxPreference(key, VoipConfig.B_FIREBASE_ENABLED, syncSettings);

			// Only a user edit re-runs the Firebase setup through the application's call manager,
			// so the toggle takes effect without a restart.
			if (syncSettings) {
				// apply the change immediately
				((BaseComApplication) getApplicationContext()).getCallManager().setupFirebaseFunctions();
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Apply all preferences
	/////////////////////////////////////////////////////////////////////////////////////////////
	protected void refreshAllPreferences() {
		// Loads every routed key with syncSettings false, so the save-only side effects (alarm,
		// Firebase, logger) are skipped.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		applyPreferenceChange(sharedPreferences, getLogLevelKey(), false);
		applyPreferenceChange(sharedPreferences, getCrashMaxFilesKey(), false);
		applyPreferenceChange(sharedPreferences, getPrimaryIntKey(), false);
		applyPreferenceChange(sharedPreferences, getSecondaryIntKey(), false);
		applyPreferenceChange(sharedPreferences, getListKey(), false);
		applyPreferenceChange(sharedPreferences, getStringKey(), false);
		applyPreferenceChange(sharedPreferences, getSummaryKeyA(), false);
		applyPreferenceChange(sharedPreferences, getSummaryKeyB(), false);
		applyPreferenceChange(sharedPreferences, getServiceRecoveryIntervalKey(), false);
		applyPreferenceChange(sharedPreferences, getFirebaseEnabledKey(), false);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Lifecycle
	/////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.info(getTagName(), "onCreate");
		super.onCreate(savedInstanceState);
		
		// Must exist before the fragment is set, because every refresh helper dereferences
		// settings once the preferences are ready.
		settings = new SettingsHandler(this);
		
		setPreferenceFragment(getContentViewId());
	}
	
	@Override
    public void onPreferencesReady() {
       	// Called once the fragment's preferences exist, so findPreference can resolve the keys the
       	// helpers look up.
       	refreshAllPreferences(); // ensure settings have been set
    }
	
	@Override
	public void onPause() {
		Logger.info(getTagName(), "onPause");
		super.onPause();
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	    // Edits made while paused are not saved or applied by this listener.
	    sharedPreferences.unregisterOnSharedPreferenceChangeListener(changeListener);
	}

	@Override
	public void onResume() {
		Logger.info(getTagName(), "onResume");
		super.onResume();
		
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	    // Registered on every resume to pair with the unregister in onPause.
	    sharedPreferences.registerOnSharedPreferenceChangeListener(changeListener);		
	}
}
