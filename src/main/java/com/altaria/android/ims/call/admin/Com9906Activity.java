/*
 * Lets the user pick a codec mode for two networks, named wifi and 3g, and maps each mode to four
 * call settings: two codec on/off flags plus a preferred and a fallback number, stored through
 * SettingUtils in the "spitz.call" section and synced to CallControl. When the preferences are
 * ready, each list is loaded by guessing its mode from the four stored values. After that, the
 * change listener, registered in onResume and removed in onPause, saves each user pick by writing
 * all four values.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import app.agc.SettingUtils;
import app.zaldavan.CallControl;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder.PrefResources;
import com.altaria.android.util.SecureListPreference;

import util.Logger;

public class Com9906Activity extends BasePreferenceActivity {
	private CodecChangeListener changeListener;
	private SettingUtils settingsStore;

	@Override
	public void onPreferencesReady() {
		applyDefaults();
	}
	enum CodecMode {
		g711_only,
		g729_only,
		g711_g729,
		g729_g711,
		Unknown;
		/**
		 * Case-insensitive match on the constant names; any other text, null included, gives
		 * Unknown.
		 */
		public static CodecMode fromName(String val){
			if("g711_only".equalsIgnoreCase(val)){
				return CodecMode.g711_only;
			}
			if("g729_only".equalsIgnoreCase(val)){
				return CodecMode.g729_only;
			}
			if("g711_g729".equalsIgnoreCase(val)){
				return CodecMode.g711_g729;
			}
			if("g729_g711".equalsIgnoreCase(val)){
				return CodecMode.g729_g711;
			}
			return CodecMode.Unknown;
		}
	};

	public Com9906Activity() {
		changeListener = new CodecChangeListener();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.trace("Com9906Activity", "onCreate");
		super.onCreate(savedInstanceState);
		// Created before the preference fragment is set, since both loading and saving read and
		// write through it.
		settingsStore = new SettingUtils(this, "spitz.call", 2);
		setPreferenceFragment(PrefResources.com9906Preferences());
	}
	
	@Override
	public void onPause() {
		Logger.trace("Com9906Activity", "onPause");
		super.onPause();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.unregisterOnSharedPreferenceChangeListener(changeListener);
	}
	
	@Override
	public void onResume() {
		Logger.trace("Com9906Activity", "onResume");
		super.onResume();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.registerOnSharedPreferenceChangeListener(changeListener);
	}

	private void applyDefaults() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);		

		applyPreferenceByKey(sp, "pref_codec_wifi", false);
		applyPreferenceByKey(sp, "pref_codec_3g", false);
	}

	/**
	 * Any key other than the two codec lists is ignored.
	 */
	private void applyPreferenceByKey(SharedPreferences sp, String key, boolean isSaving) {
		if("pref_codec_3g".equals(key)) {
			applyCodecPreference(false,isSaving);
		}else if("pref_codec_wifi".equals(key)) {
			applyCodecPreference(true,isSaving);				
		}
	}

	private void applyCodecPreference(boolean isWifi,boolean isSaving) {
		// keys: G711 enabled, G729 enabled, preferred codec, fallback codec
		int[] keys = new int[4];
		String prefName;
		// The two networks use separate id sets in the same slot order, so applyCodecMode and
		// guessCodecMode serve both.
		if (isWifi) {
			keys[0] = 131083;
			keys[1] = 131087;
			keys[2] = 65575;
			keys[3] = 65579;
			prefName = "pref_codec_wifi";
		} else {
			keys[0] = 131082;
			keys[1] = 131086;
			keys[2] = 65574;
			keys[3] = 65578;
			prefName = "pref_codec_3g";
		}
		SecureListPreference prefCodec = (SecureListPreference) getPreference(prefName);
		// If the list is missing, nothing is loaded or saved.
		if(prefCodec==null){
			return;
		}
		if( !isSaving ){ //loading
			CodecMode initMode = guessCodecMode(keys);
			Logger.debug("Com9906Activity", "guess mode=["+initMode.name()+"]");
			// A stored combination that matches no mode selects the value "Unknown".
			prefCodec.setEncodedValue(initMode.name());
		}
		
		// The value is read back from the widget in both directions, so the summary always shows
		// the selected label; loading writes nothing to the store.
		String val = prefCodec.getDecodedValue();
		Logger.debug("Com9906Activity", "sval=["+val+"]");
		CodecMode currentMode = CodecMode.fromName(val);
		Logger.debug("Com9906Activity", "parse mode=["+currentMode.name()+"]");
		CharSequence summary = prefCodec.getEntry();
		prefCodec.setSummary(summary);
		if( isSaving ){ //save
			applyCodecMode(currentMode,keys);
		}
	}

	/**
	 * The numbers are 1 and 2 in either order: g711_only and g711_g729 write preferred 1 and
	 * fallback 2, while g729_only and g729_g711 write 2 and 1. Unknown writes nothing, leaving the
	 * stored values as they were.
	 */
	private void applyCodecMode(CodecMode mode, int[] keys) {
		switch (mode) {
		case g711_only :
			setFlagValue(keys[0],true);
			setFlagValue(keys[1],false);
			setIntValue(keys[2], 1);
			setIntValue(keys[3], 2);
			break;
		case g729_only :
			setFlagValue(keys[0],false);
			setFlagValue(keys[1],true);
			setIntValue(keys[2], 2);
			setIntValue(keys[3], 1);
			break;
		case g711_g729 :
			setFlagValue(keys[0],true);
			setFlagValue(keys[1],true);
			setIntValue(keys[2], 1);
			setIntValue(keys[3], 2);
			break;
		case g729_g711 :
			setFlagValue(keys[0],true);
			setFlagValue(keys[1],true);
			setIntValue(keys[2], 2);
			setIntValue(keys[3], 1);
			break;
		case Unknown:
		default:
			break;
		}
	}
	/**
	 * Each write goes to the store first, then to CallControl.
	 */
	private void setIntValue(int key, int value) {
		settingsStore.updateInt(key, value);
		CallControl.syncIntConfig(key, value);
	}

	private void setFlagValue(int key, boolean isEnabled) {
		settingsStore.updateBoolean(key, isEnabled);
		CallControl.syncBoolConfig(key, isEnabled);
	}

	/**
	 * Inverse of applyCodecMode, where the numbers decide the order only when both flags are on.
	 * Example: both on with preferred 2 and fallback 1 gives g729_g711, while equal numbers or
	 * both flags off give Unknown. With one flag on the numbers are ignored, so values written for
	 * g711_only read back as g711_only.
	 */
	private CodecMode guessCodecMode(int[] keys) {
		boolean g711 = settingsStore.getBoolean(keys[0]);
		boolean g729 = settingsStore.getBoolean(keys[1]);
		int preferred = settingsStore.getNumber(keys[2]);
		int fallback = settingsStore.getNumber(keys[3]);
		if(g711){
			if(g729){
				if(preferred<fallback){
					return CodecMode.g711_g729;
				}
				if(preferred>fallback){
					return CodecMode.g729_g711;
				}
				return CodecMode.Unknown;
			}else{
				return CodecMode.g711_only;
			}
		}else{
			if(g729){
				return CodecMode.g729_only;
			}else{
				return CodecMode.Unknown;
			}
		}
	}
	private class CodecChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
			Logger.trace("Com9906Activity", "onSharedPreferenceChanged; key=["+key+"]");
			// A null key is skipped; every other change is handled as a save.
			if(key == null) return;
			boolean isSaving = true;
			applyPreferenceByKey(sp, key,isSaving);
		} 
	}

}
