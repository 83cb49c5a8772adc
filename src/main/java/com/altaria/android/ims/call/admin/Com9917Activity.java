/*
 * Edits leading-RTP host, port, payload and timer settings kept in a SettingUtils store opened
 * with "spitz.call" and 1. When preferences are ready, syncAllPrefs loads each stored value into
 * its widget and attaches a validator. While the activity is resumed, a SharedPreferences listener
 * routes each changed key to applyPrefChange, which writes the widget value back. The validator
 * rejects empty text on every field except the two host fields, and an empty remote host disables
 * all the other fields. Integer fields are parsed through EditIntegerPreference.intOrStored and
 * get a " (default)" summary when the value equals getInt.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.util.EditIntegerPreference;

import app.agc.SettingUtils;

import util.Logger;

public class Com9917Activity extends BasePreferenceActivity {

	/* the host preferences may be cleared, all others must not be empty */
	private class LeadingRtpChangeValidator implements Preference.OnPreferenceChangeListener {

		/**
		 * Returning true lets the preference persist the new text, and that change then reaches
		 * the SharedPreferences listener, which stores it.
		 */
		@Override
		public boolean onPreferenceChange(Preference pp, Object newValue) {
			final String key = pp.getKey();
			final String value = (String) newValue;

			Logger.debug("Com9917Activity", "onPreferenceChange; Key=["+key+"] newValue=["+value+"]");

			if( "pref_leading_rtp_remote_host".equals(key) ||
					"pref_leading_rtp_local_host".equals(key) )
			{
				return true;
			}

			// returning false keeps the old text, so the integer fields never receive empty text.
			if( TextUtils.isEmpty(value) )
			{
				return false;
			}

			return true;
		}
	}

	private class LeadingRtpChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			Logger.info("Com9917Activity", "onSharedPreferenceChanged; key=["+key+"]");

			// A null key names no single preference, so there is nothing to route.
			if( key == null )
				return;

			applyPrefChange(prefs, key, true);
		}
	}

	/**
	 * Opened in onCreate. Both sync helpers read and write through it.
	 */
	private SettingUtils rtpStore;
	private final LeadingRtpChangeListener rtpPrefListener = new LeadingRtpChangeListener();
	private final LeadingRtpChangeValidator rtpValidator = new LeadingRtpChangeValidator();

	/**
	 * Returns the parsed integer, or -1 when the key has no preference. getNumber supplies the
	 * text to show and the fallback, and getInt supplies the value that earns the " (default)"
	 * mark. For example, with getInt returning 20, text "20" shows "20 (default)" and "25" shows
	 * "25".
	 */
	private int syncIntPref(
			String key,
			final int valueId,
			boolean bSave)
	{
		EditTextPreference pref = (EditTextPreference)findPref(key);
		int integerValue = -1;

		if(pref != null) {
			if(!bSave) {
				pref.setText(Integer.toString(rtpStore.getNumber(valueId)));
				// The validator is attached only on the load path. Loading again simply replaces
				// it with the same instance.
				pref.setOnPreferenceChangeListener(rtpValidator);
			}

			int settingValue = rtpStore.getInt(valueId);
			// the validator blocks empty text; other text that does not parse as an int (a number
			// too long for an int, for example) is replaced by the stored value.
			integerValue = EditIntegerPreference.intOrStored(pref, () -> rtpStore.getNumber(valueId));
			String value = pref.getText();
			if(integerValue == settingValue) {
				pref.setSummary(value + " (default)");
			}
			else{
				pref.setSummary(value);
			}

			if(bSave) {
				rtpStore.updateInt(valueId, integerValue);
			}
		}

		return integerValue;
	}

	
	/**
	 * Returns the widget text, or null when the key has no preference. Unlike the integer helper,
	 * the summary shows the text with no default mark.
	 */
	private String syncStringPref(
			String key,
			final int valueId,
			boolean bSave)
	{
		EditTextPreference pref = (EditTextPreference)findPref(key);
		String stringValue = null;

		if(pref != null) {
			if(!bSave) {
				pref.setText(rtpStore.getText(valueId));
				pref.setOnPreferenceChangeListener(rtpValidator);
			}

			stringValue = pref.getText();
			pref.setSummary(stringValue);

			if(bSave) {
				rtpStore.updateString(valueId, stringValue);
			}
		}

		return stringValue;
	}
	
	private void applyPrefChange(SharedPreferences prefs, String key, boolean bSave) {
		if("pref_leading_rtp_remote_host".equals(key)) {
			String szTxt = syncStringPref(
					"pref_leading_rtp_remote_host",
					1245186,
					bSave);

			// TextUtils.isEmpty treats null like empty, so a missing or cleared remote host
			// disables the fields listed below.
			boolean enable = !TextUtils.isEmpty(szTxt);
			findPref("pref_leading_rtp_remote_port").setEnabled(enable);
			// Only the local host is checked for presence before it is toggled.
			if( findPref("pref_leading_rtp_local_host") != null )
				findPref("pref_leading_rtp_local_host").setEnabled(enable);
			findPref("pref_leading_rtp_local_port").setEnabled(enable);
			findPref("pref_leading_rtp_caller_plength").setEnabled(enable);
			findPref("pref_leading_rtp_caller_ptime").setEnabled(enable);
			findPref("pref_leading_rtp_timer_l1a").setEnabled(enable);
			findPref("pref_leading_rtp_timer_l1b").setEnabled(enable);
			findPref("pref_leading_rtp_callee_plength").setEnabled(enable);
			findPref("pref_leading_rtp_callee_ptime").setEnabled(enable);
			findPref("pref_leading_rtp_timer_l2a").setEnabled(enable);
			findPref("pref_leading_rtp_timer_l2b").setEnabled(enable);
			findPref("pref_leading_rtp_timer_push_l2a").setEnabled(enable);
		}
		else if("pref_leading_rtp_remote_port".equals(key)) {
			syncIntPref(
					"pref_leading_rtp_remote_port",
					1114119,
					bSave);
		}
		else if("pref_leading_rtp_local_host".equals(key)) {
			syncStringPref(
					"pref_leading_rtp_local_host",
					1245187,
					bSave);
		}
		else if("pref_leading_rtp_local_port".equals(key)) {
			syncIntPref(
					"pref_leading_rtp_local_port",
					1114120,
					bSave);
		}
		else if("pref_leading_rtp_caller_plength".equals(key)) {
			syncIntPref(
					"pref_leading_rtp_caller_plength",
					1114121,
					bSave);
		}
		else if("pref_leading_rtp_caller_ptime".equals(key)) {
			syncIntPref(
					"pref_leading_rtp_caller_ptime",
					1114122,
					bSave);
		}
		else if("pref_leading_rtp_timer_l1a".equals(key)) {
			syncIntPref(
					"pref_leading_rtp_timer_l1a",
					1114123,
					bSave);
		}
		else if("pref_leading_rtp_timer_l1b".equals(key)) {
			syncIntPref(
					"pref_leading_rtp_timer_l1b",
					1114124,
					bSave);

			// A change to timer_l1b also re-syncs the local port, which refreshes its summary and,
			// when saving, stores its parsed value again.
			syncIntPref(
					"pref_leading_rtp_local_port",
					1114120,
					bSave);
		}
		else if("pref_leading_rtp_callee_plength".equals(key)) {
			syncIntPref(
					"pref_leading_rtp_callee_plength",
					1114125,
					bSave);
		}
		else if("pref_leading_rtp_callee_ptime".equals(key)) {
			syncIntPref(
					"pref_leading_rtp_callee_ptime",
					1114126,
					bSave);
		}
		else if("pref_leading_rtp_timer_l2a".equals(key)) {
			syncIntPref(
					"pref_leading_rtp_timer_l2a",
					1114127,
					bSave);
		}
		else if("pref_leading_rtp_timer_l2b".equals(key)) {
			syncIntPref(
					"pref_leading_rtp_timer_l2b",
					1114128,
					bSave);
		}
		else if("pref_leading_rtp_timer_push_l2a".equals(key)) {
			syncIntPref(
					"pref_leading_rtp_timer_push_l2a",
					1114169,
					bSave);
		}
	}

	/**
	 * Every call passes bSave false, so loading writes nothing to the store. The remote host comes
	 * first so the enabled state of the other fields is set during the same pass.
	 */
	private void syncAllPrefs() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		applyPrefChange(prefs, "pref_leading_rtp_remote_host", false);

		applyPrefChange(prefs, "pref_leading_rtp_remote_port", false);
		applyPrefChange(prefs, "pref_leading_rtp_local_host", false);
		applyPrefChange(prefs, "pref_leading_rtp_local_port", false);
		applyPrefChange(prefs, "pref_leading_rtp_caller_plength", false);
		applyPrefChange(prefs, "pref_leading_rtp_caller_ptime", false);
		applyPrefChange(prefs, "pref_leading_rtp_timer_l1a", false);
		applyPrefChange(prefs, "pref_leading_rtp_timer_l1b", false);
		applyPrefChange(prefs, "pref_leading_rtp_callee_plength", false);
		applyPrefChange(prefs, "pref_leading_rtp_callee_ptime", false);
		applyPrefChange(prefs, "pref_leading_rtp_timer_l2a", false);
		applyPrefChange(prefs, "pref_leading_rtp_timer_l2b", false);
		applyPrefChange(prefs, "pref_leading_rtp_timer_push_l2a", false);
	}

	@Override
	public void onPreferencesReady() {
		syncAllPrefs();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.info("Com9917Activity", "onCreate");
		super.onCreate(savedInstanceState);
		this.rtpStore = new SettingUtils(this, "spitz.call", 1);
		setPreferenceFragment(ImsTypeHolder.PrefResources.com9917Preferences());
	}

	@Override
	public void onPause() {
		Logger.info("Com9917Activity", "onPause");
		super.onPause();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Paired with the register in onResume, so edits are stored only while the screen is in
		// front.
		prefs.unregisterOnSharedPreferenceChangeListener(rtpPrefListener);
	}

	@Override
	public void onResume() {
		Logger.info("Com9917Activity", "onResume");
		super.onResume();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(rtpPrefListener);
	}
}
