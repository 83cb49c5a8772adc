package com.altaria.android.ims.core.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceManager;

import app.ims.ServiceActions;
import app.ims.SettingsHandler;
import res.ResourceIds;
import util.Logger;

/**
 * Activity to edit the TLS preference.
 */
public class ImsTlsPrefActivity extends BasePreferenceActivity implements ServiceActions {
	/** the setting store */
	private SharedPreferences prefs = null;
	/** helper of setting management */
	private SettingsHandler enablerPrefs = null;
	/** listener detecting a change in the preferences */
	private TlsPrefListener prefListener = new TlsPrefListener();

	/**
	 * The receiver of the update notification of a preference content
	 */
	private class TlsPrefListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		// Implements OnSharedPreferenceChangeListener
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String prefKey){
			Logger.info("ImsTlsPrefActivity", "onSharedPreferenceChanged; key=["+prefKey+"]");
			// A null key cannot be matched to any TLS setting, so it is ignored.
			if(prefKey == null) return;
			syncTlsPrefByKey(prefKey, true);
			// The result is set for any non-null key, including keys that match no TLS setting.
			ImsTlsPrefActivity.this.setResult(1001);
		}
	}

	/**
	 * Sync the TLS pref by the given key
	 * @param prefKey key of the changed preference
	 * @param receiveNotify true to write the preference value to the enabler, false to load it from the enabler
	 */
	private void syncTlsPrefByKey(final String prefKey, final boolean receiveNotify){
		if("pref_tls_transport_3g".equals(prefKey)){
			syncTlsPref("pref_tls_transport_3g", "framework", 131089, receiveNotify);
		}else if("pref_tls_transport_wifi".equals(prefKey)){
			syncTlsPref("pref_tls_transport_wifi", "framework", 131090, receiveNotify);
		}else if("pref_tls_confirm_server_cert".equals(prefKey)){
			syncTlsPref("pref_tls_confirm_server_cert", "framework", 131093, receiveNotify);
		}else if("pref_tls_confirm_server_cert_cn".equals(prefKey)){
			syncTlsPref("pref_tls_confirm_server_cert_cn", "framework", 131094, receiveNotify);
		}
	}

	/** Make sure to apply the setting in the enabler */
	private boolean syncTlsPref(final String prefKey, final String enablerName, final int settingKey, final boolean receiveNotify){
		boolean enabled = false;
		CheckBoxPreference chk = (CheckBoxPreference)findPreference(prefKey);
		if(chk != null){
			// In load mode the checkbox takes the enabler's value. In notify mode the checkbox's
			// current value is written to the enabler.
			if(!receiveNotify){ chk.setChecked(enablerPrefs.isEnabledSetting(enablerName, settingKey)); }
			enabled = chk.isChecked();
			if(receiveNotify) enablerPrefs.setBooleanSetting(enablerName, settingKey, enabled);
		}
		// Returns false when the preference is not on the current screen.
		return enabled;
	}
	
	/**
	 * Sync values of all the TLS preferences in the enabler
	 */
	private void syncAllTlsPrefs(){
		syncTlsPrefByKey("pref_tls_transport_3g", false);
		syncTlsPrefByKey("pref_tls_transport_wifi", false);
		syncTlsPrefByKey("pref_tls_confirm_server_cert", false);
		syncTlsPrefByKey("pref_tls_confirm_server_cert_cn", false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		Logger.info("ImsTlsPrefActivity", "onCreate");
		super.onCreate(savedInstanceState);
		/// load preference screen GUI
		setPreferenceFragment(ResourceIds.PrefScreenResources.tlsPrefs());
	}

	@Override
	public void onPause(){
		Logger.info("ImsTlsPrefActivity", "onPause");
		super.onPause();
	    // stop listening for key changes
		prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	public void onResume(){
		Logger.info("ImsTlsPrefActivity", "onResume");
		super.onResume();
		prefs = PreferenceManager.getDefaultSharedPreferences(ImsTlsPrefActivity.this);
		// load subsystem setting helper
		enablerPrefs = new SettingsHandler(this);
		// make sure to sync the enabler settings
		syncAllTlsPrefs();
	    // Set up a listener whenever a key changes
	    prefs.registerOnSharedPreferenceChangeListener(prefListener);
	}
}
