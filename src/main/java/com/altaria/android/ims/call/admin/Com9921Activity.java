/*
 * Edits nine push and contents-server settings kept by a SettingsHandler under DEFAULT_KEY; the
 * preference keys are read from string resources in onCreate. Each onResume creates a fresh
 * SettingsHandler and loads every stored value into its widget through syncAllPrefs. Only then
 * does it register the change listener, so the text set while loading is not routed back as a
 * save. After that, each changed key goes through applyPrefChange with bSave true. The string and
 * integer helpers write a value only when it differs from the stored one and report whether
 * anything differed.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.util.EditIntegerPreference;

import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;

import app.ims.SettingsHandler;

import util.Logger;

public class Com9921Activity extends BasePreferenceActivity implements DefaultKeys {
	private SettingsHandler settingsStore;
	/**
	 * Fetched in onCreate and used only to register and unregister the listener.
	 */
	private SharedPreferences prefs;

	/**
	 * Null until onCreate fills them from string resources. applyPrefChange matches incoming keys
	 * against them.
	 */
	private String firstPrefKey;
	private String secondPrefKey;
	private String thirdPrefKey;
	private String fourthPrefKey;
	private String fifthPrefKey;
	private String sixthPrefKey;
	private String seventhPrefKey;
	private String eighthPrefKey;
	private String ninthPrefKey;

	private class SettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			Logger.info("Com9921Activity", "onSharedPreferenceChanged; key=["+key+"]");

			if( key == null )
				return;

			applyPrefChange(prefs, key, true);
		}
	}

	private SettingsChangeListener prefListener = new SettingsChangeListener();

	/* returns whether the preference and the stored setting differed */
	private boolean syncIntPref(
			final String key,
			final int valueId,
			boolean bSave) {

		// With no preference for the key, modified stays false.
		EditTextPreference preference = (EditTextPreference)findPref(key);
		boolean modified = false;

		if( preference != null ) {
			String text;
			int value;
			int defval;

			if( !bSave ) {
				value = settingsStore.getIntSettingValue(DEFAULT_KEY, valueId);
				text = preference.getText();
				// On load, empty text or text that differs from the stored value counts as
				// modified before it is overwritten. For example, text "20" against a stored 30
				// returns true and the widget then shows "30".
				if( text == null
						|| text.length() == 0
						|| value != Integer.valueOf(text) )
				{
					modified = true;
				}

				preference.setText(Integer.toString(value));
			}

			defval = settingsStore.getIntSetting(DEFAULT_KEY, valueId);
			text = preference.getText();
			// Empty text falls back to the getIntSetting value. With defval 10 and a stored 15,
			// the summary reads "10 (default)" and a save writes 10.
			if( text != null && text.length() != 0 ) {
				// unparsable text keeps the stored value and is shown again in the preference.
				value = EditIntegerPreference.intOrStored(preference, () -> settingsStore.getIntSettingValue(DEFAULT_KEY, valueId));
				text = preference.getText();
			} else {
				text = String.valueOf(defval);
				value = defval;
			}

			if( value == defval ) {
				preference.setSummary(text + " (default)");
			} else {
				preference.setSummary(text);
			}

			if( bSave ) {
				// Comparing with the stored value keeps an unchanged number from being written
				// again.
				if( value != settingsStore.getIntSettingValue(DEFAULT_KEY, valueId) ) {
					modified = true;
					settingsStore.setIntSetting(DEFAULT_KEY, valueId, value);
				}
			}
		}

		return modified;
	}

	/**
	 * key.equals needs a non-null key. The listener filters out null, and syncAllPrefs passes the
	 * resource strings read in onCreate.
	 */
	private void applyPrefChange(final SharedPreferences prefs, final String key, boolean bSave) {
		if( key.equals(firstPrefKey) ) {
			syncStringPref(firstPrefKey, VoipConfig.S_PUSH_PROVIDER_ADDR, bSave);
		}
		else if( key.equals(secondPrefKey) ) {
			syncIntPref(secondPrefKey, VoipConfig.I_PUSH_PROVIDER_HTTP_TIMEOUT, bSave);
		}
		else if( key.equals(thirdPrefKey) ) {
			syncStringPref(thirdPrefKey, VoipConfig.S_CONTENTS_SERVER_URL, bSave);
		}
		else if( key.equals(fourthPrefKey) ) {
			syncIntPref(fourthPrefKey, VoipConfig.I_CONTENTS_SERVER_HTTP_TIMEOUT, bSave);
		}
		else if( key.equals(fifthPrefKey) ) {
			syncStringPref(fifthPrefKey, VoipConfig.S_PUSH_EMAIL_OF_SENDER, bSave);
		}
		else if( key.equals(sixthPrefKey) ) {
			syncIntPref(sixthPrefKey, VoipConfig.I_GCM_REQUEST_RETRY_COUNT, bSave);
		}
		else if( key.equals(seventhPrefKey) ) {
			syncIntPref(seventhPrefKey, VoipConfig.I_PUSH_REQUEST_RETRY_COUNT, bSave);
		}
		else if( key.equals(eighthPrefKey) ) {
			syncIntPref(eighthPrefKey, VoipConfig.I_PUSH_REQUEST_RETRY_INTERVAL, bSave);
		}
		else if( key.equals(ninthPrefKey) ) {
			syncIntPref(ninthPrefKey, VoipConfig.I_GCM_REQUEST_TIMEOUT, bSave);
		}
		else {
			Logger.warn("Com9921Activity", "Unknown preference key("+key+")");
			return;
		}
	}

	private void syncAllPrefs() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		applyPrefChange(prefs, firstPrefKey, false);
		applyPrefChange(prefs, secondPrefKey, false);
		applyPrefChange(prefs, thirdPrefKey, false);
		applyPrefChange(prefs, fourthPrefKey, false);
		applyPrefChange(prefs, fifthPrefKey, false);
		applyPrefChange(prefs, sixthPrefKey, false);
		applyPrefChange(prefs, seventhPrefKey, false);
		applyPrefChange(prefs, eighthPrefKey, false);
		applyPrefChange(prefs, ninthPrefKey, false);
	}

	/**
	 * Returns whether the widget text and the stored string differed. A missing preference returns
	 * false.
	 */
	private boolean syncStringPref(
			final String key,
			final int valueId,
			boolean bSave)
	{
		EditTextPreference preference = (EditTextPreference)findPref(key);
		boolean modified = false;

		if( preference != null ) {
			String value;

			if( !bSave ) {
				value = settingsStore.getStringSettingValue(DEFAULT_KEY, valueId);
				modified = !value.equals(preference.getText());
				preference.setText(value);
			}

			String defval = settingsStore.getStringSetting(DEFAULT_KEY, valueId);
			value = preference.getText();
			// TextUtils.equals accepts nulls, so a null text or default still gets a summary.
			if( TextUtils.equals(value, defval) ) {
				preference.setSummary(value + " (default)");
			} else {
				preference.setSummary(value);
			}

			if( bSave ) {
				// Only a changed string is written to the store.
				if( !value.equals(settingsStore.getStringSettingValue(DEFAULT_KEY, valueId)) )
				{
					modified = true;
					settingsStore.setStringSetting(DEFAULT_KEY, valueId, value);
				}
			}
		}

		return modified;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreferenceFragment(ImsTypeHolder.PrefResources.com9921Preferences());
		firstPrefKey = getString(ImsTypeHolder.StringIds.com9921FirstPrefKey());
		secondPrefKey = getString(ImsTypeHolder.StringIds.com9921SecondPrefKey());
		thirdPrefKey = getString(ImsTypeHolder.StringIds.com9921ThirdPrefKey());
		fourthPrefKey = getString(ImsTypeHolder.StringIds.com9921FourthPrefKey());
		fifthPrefKey = getString(ImsTypeHolder.StringIds.com9921FifthPrefKey());
		sixthPrefKey = getString(ImsTypeHolder.StringIds.com9921SixthPrefKey());
		seventhPrefKey = getString(ImsTypeHolder.StringIds.com9921SeventhPrefKey());
		eighthPrefKey = getString(ImsTypeHolder.StringIds.com9921EighthPrefKey());
		ninthPrefKey = getString(ImsTypeHolder.StringIds.com9921NinthPrefKey());
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the register in onResume, so edits are stored only while the screen is in
		// front.
		prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new handler is created on every resume, before syncAllPrefs reads through it.
		this.settingsStore = new SettingsHandler(this);
		syncAllPrefs();
		// Registered after loading, so the setText calls made during the sync do not come back as
		// saves.
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
	}
}
