/*
 * Edits five version-check defaults through SettingsUtil, using SecureEditTextPreference fields
 * looked up by resource string keys. onPreferencesReady fills each field from its stored default
 * and makes the activity that field's change listener. onPreferenceChange then picks the field by
 * key, parses the new text for that field, stores it through SettingsUtil, and refreshes the
 * summary and text. Any exception, such as text that does not parse as a number, rejects the
 * change, so neither the store nor the field changes.
 */
package com.altaria.android.ims.call.admin;

import android.os.Bundle;

import androidx.preference.Preference;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.util.SecureEditTextPreference;

import app.agc.SettingsUtil;
import app.voip.settings.VoipConfig;

import util.Logger;

public class Com9922Activity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * Appends " (default)" when value equals the text of the string resource key. For example, if
	 * that resource holds "60", value "60" yields "60 (default)" and "90" yields "90". Only the
	 * interval field uses this.
	 */
	private String summaryFor(String value, int key) {
		return value.equals(getString(key))
				? value + " (default)"
						: value;
	}

	/**
	 * key is a string resource id and is matched as an int against the five field ids. An id not
	 * listed leaves the looked-up preference untouched.
	 */
	private void initPref(int key) {
		SecureEditTextPreference secEditTxtPref =
				(SecureEditTextPreference)findPref(getString(key));

		if (key == ImsTypeHolder.StringIds.com9922FirstTextKey()) {
			String uaDefaultString = SettingsUtil.getDefaultStringSetting(this, VoipConfig.S_VERSION_CHECK_URL);
			secEditTxtPref.setSummary(uaDefaultString);
			secEditTxtPref.setText(uaDefaultString);
			secEditTxtPref.setOnPreferenceChangeListener(this);
		} else if (key == ImsTypeHolder.StringIds.com9922LongKey()) {
			String uaDefaultLong = String.valueOf(SettingsUtil.getDefaultLongSetting(this, VoipConfig.L_VERSION_CHECK_INTERVAL));
			secEditTxtPref.setSummary(summaryFor(uaDefaultLong, ImsTypeHolder.StringIds.com9922LongDefault()));
			secEditTxtPref.setText(uaDefaultLong);
			secEditTxtPref.setOnPreferenceChangeListener(this);
		} else if (key == ImsTypeHolder.StringIds.com9922FirstIntKey()) {
			String uaDefaultInt = String.valueOf(SettingsUtil.getDefaultIntSetting(this, VoipConfig.I_VERSION_UP_CODE));
			secEditTxtPref.setSummary(uaDefaultInt);
			secEditTxtPref.setText(uaDefaultInt);
			secEditTxtPref.setOnPreferenceChangeListener(this);
		} else if (key == ImsTypeHolder.StringIds.com9922SecondTextKey()) {
			String uaDefaultString = SettingsUtil.getDefaultStringSetting(this, VoipConfig.S_VERSION_XML_CODE);
			secEditTxtPref.setSummary(uaDefaultString);
			secEditTxtPref.setText(uaDefaultString);
			secEditTxtPref.setOnPreferenceChangeListener(this);
		} else if (key == ImsTypeHolder.StringIds.com9922SecondIntKey()) {
			String uaDefaultInt = String.valueOf(SettingsUtil.getDefaultIntSetting(this, VoipConfig.I_VERSION_CHECK_TIMEOUT));
			secEditTxtPref.setSummary(uaDefaultInt);
			secEditTxtPref.setText(uaDefaultInt);
			secEditTxtPref.setOnPreferenceChangeListener(this);
		}
	}

	@Override
	public void onPreferencesReady() {
		initPref(ImsTypeHolder.StringIds.com9922FirstTextKey());
		initPref(ImsTypeHolder.StringIds.com9922LongKey());
		initPref(ImsTypeHolder.StringIds.com9922FirstIntKey());
		initPref(ImsTypeHolder.StringIds.com9922SecondTextKey());
		initPref(ImsTypeHolder.StringIds.com9922SecondIntKey());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreferenceFragment(ImsTypeHolder.PrefResources.com9922Preferences());
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		try {
			// A failed cast throws ClassCastException, which is caught below and rejects the
			// change the same way a parse error does.
			SecureEditTextPreference secEditTxtPref = (SecureEditTextPreference) preference;
			String strvalue = (String) value;

			if (secEditTxtPref.getKey().equals(getString(ImsTypeHolder.StringIds.com9922FirstTextKey()))){
				SettingsUtil.setDefaultStringSetting(this, VoipConfig.S_VERSION_CHECK_URL, strvalue);
				secEditTxtPref.setSummary(strvalue);
				secEditTxtPref.setText(strvalue);
			} else if (secEditTxtPref.getKey().equals(getString(ImsTypeHolder.StringIds.com9922LongKey()))){
				// parseLong runs before the store call, so bad text throws first and nothing is
				// stored.
				SettingsUtil.setDefaultLongSetting(this, VoipConfig.L_VERSION_CHECK_INTERVAL, Long.parseLong(strvalue));
				secEditTxtPref.setSummary(summaryFor(strvalue, ImsTypeHolder.StringIds.com9922LongDefault()));
				secEditTxtPref.setText(strvalue);
			} else if (secEditTxtPref.getKey().equals(getString(ImsTypeHolder.StringIds.com9922FirstIntKey()))){
				SettingsUtil.setDefaultIntSetting(this, VoipConfig.I_VERSION_UP_CODE, Integer.parseInt(strvalue));
				secEditTxtPref.setSummary(strvalue);
				secEditTxtPref.setText(strvalue);
			} else if (secEditTxtPref.getKey().equals(getString(ImsTypeHolder.StringIds.com9922SecondTextKey()))){
				SettingsUtil.setDefaultStringSetting(this, VoipConfig.S_VERSION_XML_CODE, strvalue);
				secEditTxtPref.setSummary(strvalue);
				secEditTxtPref.setText(strvalue);
			} else if (secEditTxtPref.getKey().equals(getString(ImsTypeHolder.StringIds.com9922SecondIntKey()))){
				SettingsUtil.setDefaultIntSetting(this, VoipConfig.I_VERSION_CHECK_TIMEOUT, Integer.parseInt(strvalue));
				secEditTxtPref.setSummary(strvalue);
				secEditTxtPref.setText(strvalue);
			}
		} catch (Exception e) {
			Logger.error("com9922Activity", "onPreferenceChange", e);
			// Returning false makes the preference discard the new value.
			return false;
		}

		// Returning true lets the preference persist the new value as well.
		return true;
	}
}
