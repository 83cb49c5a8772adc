/*
 * Shows the call-encryption preference screen and copies five settings (SRTP on/off, server
 * certificate check, certificate name check, TLS cipher suite and SRTP crypto type) between the
 * preference widgets and a SettingsHandler store addressed by section name and numeric id, pushing
 * some of them on to CallControl. Each key is routed through applyPreferenceByKey in one of two
 * directions: load (saving=false) writes stored config into the widget, and save (saving=true)
 * writes the widget value into config. onResume loads all five and only then registers the change
 * listener, so later user edits arrive as saves. The SRTP switch gates the other items, and the
 * certificate check further gates the name check.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.analytics.VoipUtils;
import app.zaldavan.CallControl;
import app.ims.SettingsHandler;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder.PrefResources;
import com.altaria.android.ims.call.res.StringIds;
import com.altaria.android.util.SecureListPreference;

import resources.SharedResources;

import util.Logger;
import util.SecureSettingsUtils;

public class Com9905Activity extends BasePreferenceActivity {
	/**
	 * Registered in onResume and removed in onPause; it turns each change with a non-null key into
	 * a save for that key.
	 */
	private CryptChangeListener changeListener;
	private SharedPreferences prefs;
	private SettingsHandler settingsStore;

	enum TlsCipherSuite {
		tls_rsa_with_aes_128_cbc_sha,
		tls_rsa_with_aes_256_cbc_sha,
		unknown
	}
	enum SrtpCryptType {
		aes_cm_128_hmac_sha1_32,
		aes_cm_128_hmac_sha1_80,
		aes_cm_256_hmac_sha1_32,
		aes_cm_256_hmac_sha1_80,
		unknown;
		/**
		 * Matches display names case-insensitively, so the lower-case config names read back from
		 * storage parse as well; any other text, null included, gives unknown. Example:
		 * "aes_cm_256_hmac_sha1_80" gives aes_cm_256_hmac_sha1_80.
		 */
		public static SrtpCryptType fromName(String strName){
			if("AES_CM_128_HMAC_SHA1_32".equalsIgnoreCase(strName)){
				return SrtpCryptType.aes_cm_128_hmac_sha1_32;
			}
			if("AES_CM_128_HMAC_SHA1_80".equalsIgnoreCase(strName)){
				return SrtpCryptType.aes_cm_128_hmac_sha1_80;
			}
			if("AES_CM_256_HMAC_SHA1_32".equalsIgnoreCase(strName)){
				return SrtpCryptType.aes_cm_256_hmac_sha1_32;
			}
			if("AES_CM_256_HMAC_SHA1_80".equalsIgnoreCase(strName)){
				return SrtpCryptType.aes_cm_256_hmac_sha1_80;
			}
			return SrtpCryptType.unknown;
		};
		/**
		 * Upper-case label used as the preference summary; unknown and any other value share one
		 * fallback text with configName.
		 */
		public static String displayName(SrtpCryptType type){
			switch (type) {
			case aes_cm_128_hmac_sha1_32:
				return "AES_CM_128_HMAC_SHA1_32";
			case aes_cm_128_hmac_sha1_80:
				return "AES_CM_128_HMAC_SHA1_80";
			case aes_cm_256_hmac_sha1_32:
				return "AES_CM_256_HMAC_SHA1_32";
			case aes_cm_256_hmac_sha1_80:
				return "AES_CM_256_HMAC_SHA1_80";

			case unknown:
			default:
				return "uknown";
			}
		};
		/**
		 * Lower-case form written to config; for the four known suites it equals the constant's
		 * own name.
		 */
		public static String configName(SrtpCryptType type){
			switch (type) {
			case aes_cm_128_hmac_sha1_32:
				return "aes_cm_128_hmac_sha1_32";
			case aes_cm_128_hmac_sha1_80:
				return "aes_cm_128_hmac_sha1_80";
			case aes_cm_256_hmac_sha1_32:
				return "aes_cm_256_hmac_sha1_32";
			case aes_cm_256_hmac_sha1_80:
				return "aes_cm_256_hmac_sha1_80";

			case unknown:
			default:
				return "uknown";
			}
		};
	}
	public Com9905Activity() {
		changeListener = new CryptChangeListener();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.trace("Com9905Activity", "onCreate");
		super.onCreate(savedInstanceState);
		setPreferenceFragment(PrefResources.com9905Preferences());
	}
	
	@Override
	public void onPause() {
		Logger.trace("Com9905Activity", "onPause");
		super.onPause();
		prefs.unregisterOnSharedPreferenceChangeListener(changeListener);
		VoipUtils.saveBeagleTimestampFor(this);
	}
	
	@Override
	public void onResume() {
		Logger.trace("Com9905Activity", "onResume");
		super.onResume();
		// The store is rebuilt on each resume, before applyDefaults needs it for loading.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		settingsStore = new SettingsHandler(this);
		// Loading runs before the listener is registered, so values written into the widgets here
		// are not seen by changeListener and saved straight back to config.
		applyDefaults();
		prefs.registerOnSharedPreferenceChangeListener(changeListener);
	}

	/**
	 * Order matters: SRTP is loaded first, so applyConfirmServerCert sees the SRTP checkbox
	 * already in its loaded state when it decides whether the name check may be enabled.
	 */
	private void applyDefaults() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		applyPreferenceByKey(sp, "pref_tls_srtp", false);
		applyPreferenceByKey(sp, "pref_tls_confirm_server_cert", false);
		applyPreferenceByKey(sp, "pref_tls_confirm_server_cert_cn", false);
		applyPreferenceByKey(sp, "pref_tls_cipher_suite", false);
		applyPreferenceByKey(sp, "pref_call_crypt_type", false);
	}

	private class CryptChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
			Logger.trace("Com9905Activity", "onSharedPreferenceChanged; key=[" + key + "]");
			// A null key, as reported when the preferences are cleared, names no setting and is
			// skipped.
			if (key == null) {
				return;
			}
			applyPreferenceByKey(sp, key, true);
		}
	}

	/**
	 * The keys are distinct, so at most one branch runs; keys outside these five are ignored.
	 */
	private void applyPreferenceByKey(SharedPreferences sp, String key, boolean saving) {
		if ("pref_tls_srtp".equals(key)) {
			applySrtpEnabled(sp, saving);
		}
		if ("pref_tls_confirm_server_cert".equals(key)) {
			applyConfirmServerCert(sp, saving);
		}
		if ("pref_tls_confirm_server_cert_cn".equals(key)) {
			applyConfirmServerCertCn(sp, saving);
		}
		if ("pref_tls_cipher_suite".equals(key)) {
			applyCipherSuite(sp, saving, SharedResources.Strings.customCipherSuites());
		}
		if ("pref_call_crypt_type".equals(key)) {
			applyCallCryptType(sp, saving);
		}
	}

	private void applyCallCryptType(SharedPreferences sp, boolean saving) {
		SecureListPreference prefCallCryptType = (SecureListPreference) getPreference("pref_call_crypt_type");
		SrtpCryptType srtpCryptType = SrtpCryptType.unknown;
		// Saving parses the list's shown label (getEntry), not its stored value, so each label
		// must spell one of the four display names; a label that matches none gives unknown, and
		// unknown's config name is what gets stored and synced.
		if (saving) {
			String stringVal = prefCallCryptType.getEntry().toString();
			srtpCryptType = SrtpCryptType.fromName(stringVal);
			settingsStore.setStringSetting("spitz.call", 196611, SrtpCryptType.configName(srtpCryptType));
			CallControl.syncStringConfig(196611, SrtpCryptType.configName(srtpCryptType));
		} else {
			// Loading converts whatever is stored to its config name, which becomes the list's
			// selected value.
			String currentStr = settingsStore.getStringSettingValue("spitz.call", 196611);
			srtpCryptType = SrtpCryptType.fromName(currentStr);
			prefCallCryptType.setEncodedValue(SrtpCryptType.configName(srtpCryptType));
		}
		// The summary is set in both directions from the parsed type.
		String displayName = SrtpCryptType.displayName(srtpCryptType);
		prefCallCryptType.setSummary(displayName);
	}
	private void setPreferenceEnabled(String prefKey, boolean prefEnabled) {
		Preference pref = getPreference(prefKey);
		if (pref != null) {
			pref.setEnabled(prefEnabled);
		}
	}
	private void applySrtpEnabled(SharedPreferences sp, boolean saving) {
		CheckBoxPreference prefSrtpEanbled = (CheckBoxPreference) getPreference("pref_tls_srtp");
		Boolean srtpEnabled = false;
		// Saving copies the one checkbox value into four stored flags across two sections and
		// syncs two of those ids to CallControl.
		if (saving) {
			// save preference value to config
			srtpEnabled = prefSrtpEanbled.isChecked();
			settingsStore.setBooleanSetting("framework", 131089, srtpEnabled);
			settingsStore.setBooleanSetting("framework", 131090, srtpEnabled);
			settingsStore.setBooleanSetting("spitz.call", 131090, srtpEnabled);
			settingsStore.setBooleanSetting("spitz.call", 131091, srtpEnabled);
			CallControl.syncBoolConfig(131090, srtpEnabled);
			CallControl.syncBoolConfig(131091, srtpEnabled);
			
		} else {
			// set config value to UI
			Boolean bval = Boolean.valueOf(getString(StringIds.defaultTlsSrtp()));
			// Loading reads the UI's own SharedPreferences entry, not the config store; the
			// fallback comes from a string resource through Boolean.valueOf, so only "true" in any
			// letter case gives true.
			bval = sp.getBoolean("pref_tls_srtp", bval);
			srtpEnabled = bval;
			prefSrtpEanbled.setChecked(srtpEnabled);
		}
		// With SRTP off, every dependent item is disabled; with it on, the three direct items are
		// enabled and the name check follows the stored certificate-check flag.
		setPreferenceEnabled("pref_tls_confirm_server_cert", srtpEnabled);
		setPreferenceEnabled("pref_tls_cipher_suite", srtpEnabled);
		setPreferenceEnabled("pref_call_crypt_type", srtpEnabled);
		if (srtpEnabled) {
			boolean confirmCert = settingsStore.isEnabledSetting("framework", 131093);
			setPreferenceEnabled("pref_tls_confirm_server_cert_cn", confirmCert);
		} else {
			setPreferenceEnabled("pref_tls_confirm_server_cert_cn", srtpEnabled);
		}
	}
	private void applyConfirmServerCert(SharedPreferences sp, boolean saving) {
		CheckBoxPreference prefConfirmCert = (CheckBoxPreference) getPreference("pref_tls_confirm_server_cert");
		Boolean isConfirmCert = false;
		if (saving) {
			// save preference value to config
			isConfirmCert = prefConfirmCert.isChecked();
			settingsStore.setBooleanSetting("framework", 131093, isConfirmCert);
		} else {
			// set config value to UI
			isConfirmCert = settingsStore.isEnabledSetting("framework", 131093);
			prefConfirmCert.setChecked(isConfirmCert);
		}
		// The name check is enabled to match the certificate check only while the SRTP box is
		// ticked; with SRTP off it keeps the disabled state applySrtpEnabled gave it.
		CheckBoxPreference prefSrtpEanbled = (CheckBoxPreference) getPreference("pref_tls_srtp");
		if (prefSrtpEanbled.isChecked()) {
			setPreferenceEnabled("pref_tls_confirm_server_cert_cn", isConfirmCert);
		}
	}
	/**
	 * Only stores or loads its own flag; no other item depends on it.
	 */
	private void applyConfirmServerCertCn(SharedPreferences sp, boolean saving) {
		CheckBoxPreference prefConfirmCertCn = (CheckBoxPreference) getPreference("pref_tls_confirm_server_cert_cn");
		Boolean isConfirmCertCn = false;
		if (saving) {
			// save preference value to config
			isConfirmCertCn = prefConfirmCertCn.isChecked();
			settingsStore.setBooleanSetting("framework", 131094, isConfirmCertCn);
		} else {
			// set config value to UI
			isConfirmCertCn = settingsStore.isEnabledSetting("framework", 131094);
			prefConfirmCertCn.setChecked(isConfirmCertCn);
		}
	}
	/**
	 * srcStrings is a string resource id; its text is the custom suite list, which is encrypted
	 * before it is stored.
	 */
	private void applyCipherSuite(SharedPreferences sp, boolean saving, int srcStrings) {
		SecureListPreference prefCipherSuit = (SecureListPreference) getPreference("pref_tls_cipher_suite");
		String cipherDesc = "";
		if (saving) {
			String prefDecoded = prefCipherSuit.getDecodedValue();
			// Only the decoded value "custom" stores a suite; any other choice stores an empty
			// string, which later loads as "default".
			if ("custom".equals(prefDecoded)) {
				String cypherName = getString(srcStrings);
				cipherDesc = SecureSettingsUtils.encrypt(cypherName);
				settingsStore.setStringSetting("framework", 196620, cipherDesc);
			} else {
				cipherDesc = "";
				settingsStore.setStringSetting("framework", 196620, cipherDesc);
			}
		} else { // loading
			cipherDesc = settingsStore.getStringSettingValue("framework", 196620);
			// An empty stored value selects "default"; anything else selects "custom".
			prefCipherSuit.setEncodedValue("".equals(cipherDesc) ? "default" : "custom");
		}
		
		// The summary reads "Default" for an empty value and otherwise shows the stored text as it
		// is.
		if ("".equals(cipherDesc)) {
			prefCipherSuit.setSummary("Default");
		} else {
			prefCipherSuit.setSummary(cipherDesc);
		}
	}

}
