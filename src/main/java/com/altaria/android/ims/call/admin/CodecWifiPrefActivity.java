/*
 * Codec settings screen for the other network mode. It keeps the codec config entries and the
 * shared preference widgets in step, with the mapping and lifecycle mirroring the mobile codec
 * screen but with its own keys and config indices. applyCodecPreference routes each hard-coded key
 * to a helper and a fixed index. With syncSettings false a helper loads the config into the
 * widget, and with true it stores the widget value in SettingUtils and then pushes it to
 * CallControl. onResume fetches the prefs, registers the listener and reloads every widget, and
 * onPause unregisters the listener.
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

import app.zaldavan.CallControl;

import app.agc.SettingUtils;

import app.sdp.CodecBitmask;

import util.Logger;

/**
 * <b>Codec Settings Activity</b><br>
 * Allows configuration of specific codec settings for WiFi mode.
 */
public class CodecWifiPrefActivity extends BasePreferenceActivity {
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Members
	/////////////////////////////////////////////////////////////////////////////////////////////
	// manages user settings
	private SharedPreferences prefs;

	// manages codec config
	private SettingUtils codecConfig;
	/**
	 * One instance, so unregister in onPause matches register in onResume; the field also keeps
	 * the weakly held listener reachable.
	 */
	private SettingsChangeListener changeListener = new SettingsChangeListener();
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Control Methods - Checkboxes
	/////////////////////////////////////////////////////////////////////////////////////////////
	private void refreshCheckBoxPreference(String key, int userIndex, boolean syncSettings) {
		// Checkboxes get no summary; on save, the stored config is updated before CallControl.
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
				// getNumber gives the current value for the widget, while getInt is used as the
				// default for the summary marker.
				int currValue = codecConfig.getNumber(userIndex);
				pref.setText(Integer.toString(currValue));
			}
			
			int defValue = codecConfig.getInt(userIndex);
			String strValue = pref.getText();					
		
			// Integer.valueOf throws NumberFormatException on empty, null or non-numeric text, so
			// all three take the catch branch.
			int value;
			try {
				value = Integer.valueOf(strValue);
			} catch (NumberFormatException e) {
				// On bad input, the stored number is put back in the field and nothing is saved or
				// re-summarized. Because setText persists the text, this can raise another change
				// callback, which then parses the restored value and saves that same value.
				pref.setText(Integer.toString(codecConfig.getNumber(userIndex)));
				return;
			}
			// For example, with default 2, text "2" gives summary "2 (default)" and text "7" gives
			// "7".
			if (value == defValue) {
				strValue += " (default)";
			}
			pref.setSummary(strValue);
			
			if (syncSettings) {
				// The stored config is written before CallControl sees the new priority.
				codecConfig.updateInt(userIndex, value);
				CallControl.syncIntConfig(userIndex, value);
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Preference Change Listener
	/////////////////////////////////////////////////////////////////////////////////////////////	
	private class SettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Logger.info("CodecWifiPrefActivity", "onSharedPreferenceChanged; key=["+key+"]");
			if (key == null) return;
			applyCodecPreference(sharedPreferences, key, true);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Apply single preference
	/////////////////////////////////////////////////////////////////////////////////////////////
	private void applyCodecPreference(SharedPreferences sharedPreferences, String key, boolean syncSettings) {
		// Every key is handled in exactly one branch and forwards its own string to the helper;
		// any key not listed is ignored.
		if ("pref_srtp_support_wifi".equals(key)) {
			refreshCheckBoxPreference("pref_srtp_support_wifi", 131091, syncSettings);
		}
		else if ("pref_amr_support_wifi".equals(key)) {
			refreshCheckBoxPreference("pref_amr_support_wifi", 131079, syncSettings);
		}
		else if ("pref_amr_priority_wifi".equals(key)) {
			refreshIntPreference("pref_amr_priority_wifi", 65571, syncSettings);
		}
		else if ("pref_amr_modeset_wifi".equals(key)) {
			// The mode-set list is handled inline because it converts between the widget's string
			// and the config's int bitmask with CodecBitmask.
			MultiCheckListPreference listPref = (MultiCheckListPreference) findPreference("pref_amr_modeset_wifi");
			if (listPref != null) {
				if (!syncSettings) {
					int currValue = codecConfig.getNumber(65568);
					listPref.setValue(CodecBitmask.formatBitmask(currValue));
				}
				
				int defaultValue = codecConfig.getInt(65568);
				String selectedValue = listPref.getValue();
				// The parsed mask, not the selection string, is what gets compared, logged in hex
				// and stored.
				int value = CodecBitmask.parseBitmask(selectedValue);
				
				Logger.info("CodecWifiPrefActivity", "modeset=["+selectedValue+"], config=[0x"+Integer.toHexString(value)+"]");
				// Selection strings that parse to the default mask count as default even if
				// written differently.
				if (value == defaultValue) {
					selectedValue += " (default)";
				}
				listPref.setSummary(selectedValue);
				
				if (syncSettings) {
					codecConfig.updateInt(65568, value);
					CallControl.syncIntConfig(65568, value);
				}
			}
		}
		else if ("pref_g711a_support_wifi".equals(key)) {
			refreshCheckBoxPreference("pref_g711a_support_wifi", 131081, syncSettings);
		}
		else if ("pref_g711a_priority_wifi".equals(key)) {
			refreshIntPreference("pref_g711a_priority_wifi", 65573, syncSettings);
		}
		else if ("pref_g711u_support_wifi".equals(key)) {
			refreshCheckBoxPreference("pref_g711u_support_wifi", 131083, syncSettings);
		}
		else if ("pref_g711u_priority_wifi".equals(key)) {
			refreshIntPreference("pref_g711u_priority_wifi", 65575, syncSettings);
		}
		else if ("pref_g722_support_wifi".equals(key)) {
			refreshCheckBoxPreference("pref_g722_support_wifi", 131085, syncSettings);
		}
		else if ("pref_g722_priority_wifi".equals(key)) {
			refreshIntPreference("pref_g722_priority_wifi", 65577, syncSettings);
		}
		else if ("pref_g729_support_wifi".equals(key)) {
			refreshCheckBoxPreference("pref_g729_support_wifi", 131087, syncSettings);
		}
		else if ("pref_g729_priority_wifi".equals(key)) {
			refreshIntPreference("pref_g729_priority_wifi", 65579, syncSettings);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Apply all preferences
	/////////////////////////////////////////////////////////////////////////////////////////////
	private void refreshAllCodecPreferences() {
		// Loads every widget from the codec config with syncing off, so nothing is written to
		// CallControl by this pass itself.
		applyCodecPreference(prefs, "pref_srtp_support_wifi", false);
		applyCodecPreference(prefs, "pref_amr_support_wifi", false);
		applyCodecPreference(prefs, "pref_amr_priority_wifi", false);
		applyCodecPreference(prefs, "pref_amr_modeset_wifi", false);
		
		applyCodecPreference(prefs, "pref_g711a_support_wifi", false);
		applyCodecPreference(prefs, "pref_g711a_priority_wifi", false);
		applyCodecPreference(prefs, "pref_g711u_support_wifi", false);
		applyCodecPreference(prefs, "pref_g711u_priority_wifi", false);
		applyCodecPreference(prefs, "pref_g722_support_wifi", false);
		applyCodecPreference(prefs, "pref_g722_priority_wifi", false);
		applyCodecPreference(prefs, "pref_g729_support_wifi", false);
		applyCodecPreference(prefs, "pref_g729_priority_wifi", false);		
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Lifecycle
	/////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.info("CodecWifiPrefActivity", "onCreate");
		super.onCreate(savedInstanceState);
		// Created before the fragment is set, so it is ready before onResume reloads the widgets.
		codecConfig = new SettingUtils(this, "spitz.call", 2);
		setPreferenceFragment(PrefResources.codecWifiPreferences());
	}
	
	@Override
	public void onPause() {
		Logger.info("CodecWifiPrefActivity", "onPause");
		super.onPause();
		// Uses the prefs fetched in onResume, which always runs before onPause.
		prefs.unregisterOnSharedPreferenceChangeListener(changeListener);
	}
	
	@Override
	public void onResume() {
		Logger.info("CodecWifiPrefActivity", "onResume");
		super.onResume();
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // Registering before the reload means a widget whose persisted value changes during the
	    // reload can be handled again with syncing on.
	    prefs.registerOnSharedPreferenceChangeListener(changeListener);
	    
	    // Runs on each resume, so the widgets reflect the codec config at the moment the screen
	    // returns.
	    refreshAllCodecPreferences();
	}
}
