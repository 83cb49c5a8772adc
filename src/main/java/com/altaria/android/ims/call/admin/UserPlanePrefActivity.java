/*
 * Shows the user-plane call settings (RTP port range, STUN, DTMF mode, hold mode and
 * telephone-event payload number) and keeps each widget in step with a SettingUtils store. Once
 * the preference fragment is ready, syncAllPrefs runs syncPref for each key with isDirty false,
 * loading the stored value into the widget and setting its summary. While the activity is resumed,
 * a shared-preference listener runs syncPref with isDirty true, which writes the widget's value to
 * the store and passes it to CallControl. The listener is registered in onResume and removed in
 * onPause.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResIds;

import app.zaldavan.CallControl;

import app.agc.SettingUtils;

import util.Logger;

import app.sdp.DtmfMode;
import app.sdp.MediaMode;

public class UserPlanePrefActivity extends BasePreferenceActivity {
	/**
	 * One instance is kept for the activity's life, because onPause must pass
	 * unregisterOnSharedPreferenceChangeListener the same object that onResume registered.
	 */
	private PrefChangeListener prefListener;
	private SettingUtils prefStore;

	private class PrefChangeListener implements
			SharedPreferences.OnSharedPreferenceChangeListener {
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			Logger.debug("UserPlanePrefActivity",
					"onSharedPreferenceChanged; key=[" + key + "]");

			// A null key names no setting, so there is nothing to sync.
			if (key == null)
				return;
			syncPref(prefs, key, true);
		}
	}

	public UserPlanePrefActivity() {
		super();
		prefListener = new PrefChangeListener();
	}

	/**
	 * With isDirty false the box is set from the stored boolean for prefId. With isDirty true the
	 * box's current state is written to the store and sent to CallControl. A key missing from the
	 * screen makes this a no-op.
	 */
	private void syncCheckBoxPref(String key, int prefId, boolean isDirty) {
		CheckBoxPreference pref = (CheckBoxPreference) findPref(key);
		if (pref == null)
			return;
		if (!isDirty)
			pref.setChecked(prefStore.getBoolean(prefId));
		boolean isEnable = pref.isChecked();
		if (isDirty) {
			prefStore.updateBoolean(prefId, isEnable);
			CallControl.syncBoolConfig(prefId, isEnable);
		}
	}

	private void syncNumberPref(String key, int prefId, boolean isDirty) {
		EditTextPreference pref = (EditTextPreference) findPref(key);
		if (pref == null)
			return;
		if (!isDirty)
			pref.setText(Integer.toString(prefStore.getNumber(prefId)));
		// The summary gains " (default)" when the number equals prefStore.getInt(prefId). For
		// example, if that returns 10000 and the text is "10000", the summary reads "10000
		// (default)", while "10001" shows as plain "10001".
		int prefDef = prefStore.getInt(prefId);
		String v = pref.getText();
		// Text that is not a decimal int puts the stored value back in the widget, and nothing is
		// stored.
		int pv;
		try {
			pv = Integer.valueOf(v);
		} catch (NumberFormatException e) {
			pref.setText(Integer.toString(prefStore.getNumber(prefId)));
			return;
		}
		pref.setSummary(pv == prefDef ? v + " (default)" : v);
		if (isDirty) {
			prefStore.updateInt(prefId, pv);
			CallControl.syncIntConfig(prefId, pv);
		}
	}

	/**
	 * Maps a preference key to its sync routine and setting id, and ignores keys not listed here.
	 * The two list settings follow the same load, summary and store steps as syncNumberPref, but
	 * convert between the widget's string value and the stored int through DtmfMode or MediaMode.
	 */
	private void syncPref(SharedPreferences prefs, String key, boolean isDirty) {
		if ("pref_min_rtp_port".equals(key)) {
			syncNumberPref("pref_min_rtp_port", 65549, isDirty);
		} else if ("pref_max_rtp_port".equals(key)) {
			syncNumberPref("pref_max_rtp_port", 65550, isDirty);
		} else if ("pref_use_stun".equals(key)) {
			syncCheckBoxPref("pref_use_stun", 131077, isDirty);
		} else if ("pref_dtmf_mode".equals(key)) {
			ListPreference pref = (ListPreference) findPref("pref_dtmf_mode");
			if (pref == null)
				return;
			if (!isDirty)
				pref.setValue(DtmfMode.modeName(prefStore.getNumber(65564))
						.toLowerCase());
			int prevDef = prefStore.getInt(65564);
			int cur = DtmfMode.parseMode(pref.getValue());
			String curName = DtmfMode.modeName(cur);
			pref.setSummary(cur == prevDef ? curName + " (default)" : curName);
			if (isDirty) {
				prefStore.updateInt(65564, cur);
				CallControl.syncIntConfig(65564, cur);
			}
		} else if ("pref_hold_mode".equals(key)) {
			ListPreference pref = (ListPreference) findPref("pref_hold_mode");
			if (pref == null)
				return;
			if (!isDirty)
				pref.setValue(MediaMode.modeName(prefStore.getNumber(65586)));
			int prevDef = prefStore.getInt(65586);
			int cur = MediaMode.parseMode(pref.getValue());
			String curName = MediaMode.modeName(cur);
			pref.setSummary(cur == prevDef ? curName + " (default)" : curName);
			if (isDirty) {
				prefStore.updateInt(65586, cur);
				CallControl.syncIntConfig(65586, cur);
			}
		} else if ("pref_tel_event_pt_num".equals(key)) {
			syncNumberPref("pref_tel_event_pt_num", 65565, isDirty);
		}
	}

	/**
	 * Runs only load passes (isDirty false), so opening the screen fills widgets and summaries
	 * from the store without writing anything back.
	 */
	private void syncAllPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		syncPref(prefs, "pref_min_rtp_port", false);
		syncPref(prefs, "pref_max_rtp_port", false);
		syncPref(prefs, "pref_use_stun", false);
		syncPref(prefs, "pref_dtmf_mode", false);
		syncPref(prefs, "pref_hold_mode", false);
		syncPref(prefs, "pref_tel_event_pt_num", false);
	}

	@Override
	public void onPreferencesReady() {
		syncAllPrefs();
	}

	@Override
	public void onCreate(Bundle st) {
		Logger.debug("UserPlanePrefActivity", "onCreate");
		super.onCreate(st);
		// The store has to exist before onPreferencesReady triggers syncAllPrefs, since every sync
		// routine reads from it.
		prefStore = new SettingUtils(this, "spitz.call", 2);
		setPreferenceFragment(ResIds.xml.userPlanePref());
	}

	@Override
	public void onPause() {
		Logger.debug("UserPlanePrefActivity", "onPause");
		super.onPause();
		// Changes made while the activity is paused are not pushed to the store or to CallControl.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	public void onResume() {
		Logger.debug("UserPlanePrefActivity", "onResume");
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(prefListener);
	}
}
