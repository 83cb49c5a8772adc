/*
 * Codec settings screen for one network mode that shows fixed codec config entries as checkboxes,
 * priority fields and a mode-set list. applyCodecPreference maps each hard-coded key to a fixed
 * config index and runs in one of two directions: with syncSettings false it loads the codec
 * config into the widget, and with true it stores the widget value in SettingUtils and then pushes
 * it to CallControl. onCreate creates the codec config before the fragment is set. onResume
 * fetches the shared preferences, registers the change listener and reloads every widget, and
 * onPause unregisters the listener using the prefs that onResume set.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder.PrefResources;
import com.altaria.android.util.MultiCheckListPreference;
import com.altaria.android.util.EditIntegerPreference;

import app.zaldavan.CallControl;

import app.agc.SettingUtils;

import app.sdp.CodecBitmask;

import util.Logger;

/**
 * <b>Codec Settings Activity</b><br>
 * Allows configuration of specific codec settings for 3G mode.
 */
public class CodecMobilePrefActivity extends BasePreferenceActivity {
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Members
	/////////////////////////////////////////////////////////////////////////////////////////////
	private SharedPreferences prefs; // manages user settings
	/**
	 * Created in onCreate; every index read and written on this screen goes through it.
	 */
	private SettingUtils codecConfig; // manages codec config
	/**
	 * The same object must be passed to register and unregister, and the field keeps it referenced
	 * while registered.
	 */
	private SettingsChangeListener changeListener = new SettingsChangeListener();

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Control Methods - Checkboxes
	/////////////////////////////////////////////////////////////////////////////////////////////
	private void refreshCheckBoxPreference(String key, int userIndex, boolean syncSettings) {
		// There is no summary for checkboxes; a save updates the stored config first and then
		// CallControl, so both hold the same flag.
		CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
		if (pref != null) {
			if (!syncSettings) {
				boolean currValue = codecConfig.getBoolean(userIndex);
				pref.setChecked(currValue);
			}
			
			boolean bValue = pref.isChecked();
			
			if (syncSettings) {
				codecConfig.updateBoolean(userIndex, bValue);
				CallControl.syncBoolConfig(userIndex, bValue);
			}
		}
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Control Methods - EditTextPreference
	/////////////////////////////////////////////////////////////////////////////////////////////
	private void refreshIntPreference(String key, int userIndex, boolean syncSettings) {
		EditTextPreference pref = (EditTextPreference) findPreference(key);
		if (pref != null) {
			if (!syncSettings) {
				// getNumber supplies the current value shown in the widget, and getInt is used as
				// the default to compare against.
				int currValue = codecConfig.getNumber(userIndex);
				pref.setText(Integer.toString(currValue));
			}
			
			int defValue = codecConfig.getInt(userIndex);
			// The text must parse as an int; empty or non-numeric input restores the stored value.
			int value = EditIntegerPreference.intOrStored(pref, () -> codecConfig.getNumber(userIndex));
			String strValue = pref.getText();
			// For example, with default 3, text "3" gives summary "3 (default)" and text "5" gives
			// "5".
			if (value == defValue) {
				strValue += " (default)";
			}
			pref.setSummary(strValue);
			
			if (syncSettings) {
				// The stored config is updated before CallControl, matching the checkbox path.
				codecConfig.updateInt(userIndex, value);
				CallControl.syncIntConfig(userIndex, value);
			}
		}
	}

	/////////////////////////////////////////////////////////
	// Preference Change Listener
	/////////////////////////////////////////////////////////
	private class SettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Logger.info("CodecMobilePrefActivity", "onSharedPreferenceChanged; key=["+key+"]");
			if (key == null) return;
			applyCodecPreference(sharedPreferences, key, true);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Apply single preference
	/////////////////////////////////////////////////////////////////////////////////////////////
	private void applyCodecPreference(SharedPreferences sharedPreferences, String key, boolean syncSettings) {
		// Each branch passes the same key string on, so findPreference and the route agree; keys
		// outside this list have no effect.
		if ("pref_srtp_support_3g".equals(key)) {
			refreshCheckBoxPreference("pref_srtp_support_3g", 131090, syncSettings);
		}
		else if ("pref_amr_support_3g".equals(key)) {
			refreshCheckBoxPreference("pref_amr_support_3g", 131078, syncSettings);
		}
		else if ("pref_amr_priority_3g".equals(key)) {
			refreshIntPreference("pref_amr_priority_3g", 65570, syncSettings);
		}
		else if ("pref_amr_modeset_3g".equals(key)) {
			// The mode set is kept as an int bitmask in the config, while the list widget holds
			// its string form; formatBitmask converts one way and parseBitmask the other.
			MultiCheckListPreference listPref = (MultiCheckListPreference) findPreference("pref_amr_modeset_3g");
			if (listPref != null) {
				if (!syncSettings) {
					int currValue = codecConfig.getNumber(65567);
					listPref.setValue(CodecBitmask.formatBitmask(currValue));
				}
				
				int defaultValue = codecConfig.getInt(65567);
				String selectedValue = listPref.getValue();
				int value = CodecBitmask.parseBitmask(selectedValue);
				
				Logger.info("CodecMobilePrefActivity", "modeset=["+selectedValue+"], config=[0x"+Integer.toHexString(value)+"]");
				// The default check compares parsed masks, so any selection string that parses to
				// the default mask is marked as default.
				if (value == defaultValue) {
					selectedValue += " (default)";
				}
				listPref.setSummary(selectedValue);
				
				if (syncSettings) {
					codecConfig.updateInt(65567, value);
					CallControl.syncIntConfig(65567, value);
				}
			}
		}
		else if ("pref_g711a_support_3g".equals(key)) {
			refreshCheckBoxPreference("pref_g711a_support_3g", 131080, syncSettings);
		}
		else if ("pref_g711a_priority_3g".equals(key)) {
			refreshIntPreference("pref_g711a_priority_3g", 65572, syncSettings);
		}
		else if ("pref_g711u_support_3g".equals(key)) {
			refreshCheckBoxPreference("pref_g711u_support_3g", 131082, syncSettings);
		}
		else if ("pref_g711u_priority_3g".equals(key)) {
			refreshIntPreference("pref_g711u_priority_3g", 65574, syncSettings);
		}
		else if ("pref_g722_support_3g".equals(key)) {
			refreshCheckBoxPreference("pref_g722_support_3g", 131084, syncSettings);
		}
		else if ("pref_g722_priority_3g".equals(key)) {
			refreshIntPreference("pref_g722_priority_3g", 65576, syncSettings);
		}
		else if ("pref_g729_support_3g".equals(key)) {
			refreshCheckBoxPreference("pref_g729_support_3g", 131086, syncSettings);
		}
		else if ("pref_g729_priority_3g".equals(key)) {
			refreshIntPreference("pref_g729_priority_3g", 65578, syncSettings);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Apply all preferences
	/////////////////////////////////////////////////////////////////////////////////////////////
	private void refreshAllCodecPreferences() {
		// Each entry loads one widget from the codec config with syncing off; the order follows
		// the layout, and no entry depends on another.
		applyCodecPreference(prefs, "pref_srtp_support_3g", false);
		applyCodecPreference(prefs, "pref_amr_support_3g", false);
		applyCodecPreference(prefs, "pref_amr_priority_3g", false);
		applyCodecPreference(prefs, "pref_amr_modeset_3g", false);
		
		applyCodecPreference(prefs, "pref_g711a_support_3g", false);
		applyCodecPreference(prefs, "pref_g711a_priority_3g", false);
		applyCodecPreference(prefs, "pref_g711u_support_3g", false);
		applyCodecPreference(prefs, "pref_g711u_priority_3g", false);
		applyCodecPreference(prefs, "pref_g722_support_3g", false);
		applyCodecPreference(prefs, "pref_g722_priority_3g", false);
		applyCodecPreference(prefs, "pref_g729_support_3g", false);
		applyCodecPreference(prefs, "pref_g729_priority_3g", false);		
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Lifecycle
	/////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.info("CodecMobilePrefActivity", "onCreate");
		super.onCreate(savedInstanceState);
		// Built before the fragment is set, so the config exists before onResume reloads the
		// widgets.
		codecConfig = new SettingUtils(this, "spitz.call", 2);
		setPreferenceFragment(PrefResources.codecMobilePreferences());
	}
	
	@Override
	public void onPause() {
		Logger.info("CodecMobilePrefActivity", "onPause");
		super.onPause();
		// prefs is set in onResume, which always runs before onPause in the activity lifecycle.
		prefs.unregisterOnSharedPreferenceChangeListener(changeListener);
	}
	
	@Override
	public void onResume() {
		Logger.info("CodecMobilePrefActivity", "onResume");
		super.onResume();
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // The listener is registered before the reload, so a widget whose persisted value changes
	    // during the reload can also pass through the listener with syncing on.
	    prefs.registerOnSharedPreferenceChangeListener(changeListener);
	    
	    // Reloading on every resume picks up config changes made while the screen was in the
	    // background.
	    refreshAllCodecPreferences();			
	}
}
