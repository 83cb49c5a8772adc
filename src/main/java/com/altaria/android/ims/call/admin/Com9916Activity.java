/*
 * Mirrors network-profile settings held by a SettingsHandler into a preference screen and writes
 * user edits back. Once preferences are ready, syncAllPrefs calls applyPrefChange for every key
 * with bSave false, which loads the stored values into the widgets. While the activity is resumed,
 * a SharedPreferences listener sends each changed key through the same applyPrefChange with bSave
 * true, which stores the widget's value instead. applyPrefChange maps each preference key to a
 * numeric setting id in the "beagle" section and hands it to the checkbox or integer helper. The
 * checkbox also enables or disables the ping and pong fields of profiles 2 to 8.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder;

import app.ims.SettingsHandler;

import util.Logger;

/**
 * preference panel for IMS NWPROF
 **/
public class Com9916Activity extends BasePreferenceActivity {
	/**
	 * Created in onCreate. Every sync helper reads or writes through it, so it must exist before
	 * the first applyPrefChange call.
	 */
	protected SettingsHandler settingsStore;

	/**
	 * Turns each stored preference change into a save through applyPrefChange. It is only
	 * registered between onResume and onPause.
	 */
	private class NwprofChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			Logger.info("Com9916Activity", "onSharedPreferenceChanged; key=["+key+"]");

			// A null key names no single preference, so there is nothing to route.
			if( key == null )
				return;

			applyPrefChange(prefs, key, true);
		}
	}

	/**
	 * A single instance, so the object registered in onResume is the same one unregistered in
	 * onPause.
	 */
	private final NwprofChangeListener prefListener = new NwprofChangeListener();

	/* loads the stored setting into the preference, or stores the preference's value when bSave is set */
	protected boolean syncCheckBoxPref(
			String key,
			final String keysection,
			final int valueId,
			boolean bSave)
	{
		// With no preference for the key, checkedValue stays false, and applyPrefChange then
		// disables the dependent fields.
		CheckBoxPreference pref = (CheckBoxPreference)findPref(key);
		boolean checkedValue = false;

		if(pref != null) {
			if(!bSave) {
				checkedValue = settingsStore.isEnabledSetting(keysection, valueId);
				pref.setChecked(checkedValue);
			}

			// Reading back from the widget makes both paths return what is now shown: the loaded
			// value when loading, and the user's value when saving.
			checkedValue = pref.isChecked();

			if(bSave) {
				settingsStore.setBooleanSetting(keysection, valueId, checkedValue);
			}
		}

		return checkedValue;
	}

	/**
	 * Returns the parsed integer, or -1 when the key has no preference on screen.
	 * getIntSettingValue supplies the text to show and the fallback. getIntSetting supplies the
	 * value that earns the " (default)" mark: if getIntSetting returns 30, text "30" gives the
	 * summary "30 (default)" while "45" gives just "45".
	 */
	protected int syncIntPref(
			String key,
			final String keysection,
			final int valueId,
			boolean bSave)
	{
		EditTextPreference pref = (EditTextPreference)findPref(key);
		int integerValue = -1;

		if(pref != null) {
			if(!bSave) {
				int tempValue = settingsStore.getIntSettingValue(keysection, valueId);
				pref.setText(Integer.toString(tempValue));
			}

			int settingValue = settingsStore.getIntSetting(keysection, valueId);
			String value = pref.getText();
			// text that is not a decimal int (e.g. empty) is not stored; the stored value is shown
			// again instead.
			try {
				// Integer.valueOf also throws NumberFormatException for null text, so a preference
				// with no text takes the fallback as well.
				integerValue = Integer.valueOf(value);
			}
			catch(NumberFormatException e) {
				integerValue = settingsStore.getIntSettingValue(keysection, valueId);
				value = Integer.toString(integerValue);
				pref.setText(value);
				// The fallback already is the stored value, so writing it again is skipped.
				bSave = false;
			}
			if(integerValue == settingValue) {
				pref.setSummary(value + " (default)");
			}
			else{
				pref.setSummary(value);
			}

			if(bSave) {
				settingsStore.setIntSetting(keysection, valueId, integerValue);
			}
		}

		return integerValue;
	}

	/**
	 * A key not listed here falls through with no effect. bSave is passed on unchanged: false
	 * loads from the store, true stores the widget value.
	 */
	protected void applyPrefChange(SharedPreferences prefs, String key, boolean bSave) {
        final String keysection = "beagle";
		if("pref_enable_nwprof".equals(key)) {
			boolean checkedValue = syncCheckBoxPref(
					"pref_enable_nwprof",
					keysection,
					1179650,
					bSave);

			// The checkbox state returned above, whether just loaded or just saved, decides
			// whether the profile 2 to 8 fields can be edited.
			findPref("pref_nwprof_2_ping_interval").setEnabled(checkedValue);
			findPref("pref_nwprof_2_pong_expires").setEnabled(checkedValue);
			findPref("pref_nwprof_3_ping_interval").setEnabled(checkedValue);
			findPref("pref_nwprof_3_pong_expires").setEnabled(checkedValue);
			findPref("pref_nwprof_4_ping_interval").setEnabled(checkedValue);
			findPref("pref_nwprof_4_pong_expires").setEnabled(checkedValue);
			findPref("pref_nwprof_5_ping_interval").setEnabled(checkedValue);
			findPref("pref_nwprof_5_pong_expires").setEnabled(checkedValue);
			findPref("pref_nwprof_6_ping_interval").setEnabled(checkedValue);
			findPref("pref_nwprof_6_pong_expires").setEnabled(checkedValue);
			findPref("pref_nwprof_7_ping_interval").setEnabled(checkedValue);
			findPref("pref_nwprof_7_pong_expires").setEnabled(checkedValue);
			findPref("pref_nwprof_8_ping_interval").setEnabled(checkedValue);
			findPref("pref_nwprof_8_pong_expires").setEnabled(checkedValue);
		}

		else if("pref_nwprof_1_ping_interval".equals(key)) {
			syncIntPref(
					"pref_nwprof_1_ping_interval",
					keysection,
					1114116,
					bSave);
		}
		else if("pref_nwprof_1_pong_expires".equals(key)) {
			syncIntPref(
					"pref_nwprof_1_pong_expires",
					keysection,
					1114117,
					bSave);
		}

		else if("pref_nwprof_2_ping_interval".equals(key)) {
			syncIntPref(
					"pref_nwprof_2_ping_interval",
					keysection,
					1114118,
					bSave);
		}
		else if("pref_nwprof_2_pong_expires".equals(key)) {
			syncIntPref(
					"pref_nwprof_2_pong_expires",
					keysection,
					1114119,
					bSave);
		}

		else if("pref_nwprof_3_ping_interval".equals(key)) {
			syncIntPref(
					"pref_nwprof_3_ping_interval",
					keysection,
					1114120,
					bSave);
		}
		else if("pref_nwprof_3_pong_expires".equals(key)) {
			syncIntPref(
					"pref_nwprof_3_pong_expires",
					keysection,
					1114121,
					bSave);
		}

		else if("pref_nwprof_4_ping_interval".equals(key)) {
			syncIntPref(
					"pref_nwprof_4_ping_interval",
					keysection,
					1114122,
					bSave);
		}
		else if("pref_nwprof_4_pong_expires".equals(key)) {
			syncIntPref(
					"pref_nwprof_4_pong_expires",
					keysection,
					1114123,
					bSave);
		}

		else if("pref_nwprof_5_ping_interval".equals(key)) {
			syncIntPref(
					"pref_nwprof_5_ping_interval",
					keysection,
					1114124,
					bSave);
		}
		else if("pref_nwprof_5_pong_expires".equals(key)) {
			syncIntPref(
					"pref_nwprof_5_pong_expires",
					keysection,
					1114125,
					bSave);
		}

		else if("pref_nwprof_6_ping_interval".equals(key)) {
			syncIntPref(
					"pref_nwprof_6_ping_interval",
					keysection,
					1114126,
					bSave);
		}
		else if("pref_nwprof_6_pong_expires".equals(key)) {
			syncIntPref(
					"pref_nwprof_6_pong_expires",
					keysection,
					1114127,
					bSave);
		}

		else if("pref_nwprof_7_ping_interval".equals(key)) {
			syncIntPref(
					"pref_nwprof_7_ping_interval",
					keysection,
					1114128,
					bSave);
		}
		else if("pref_nwprof_7_pong_expires".equals(key)) {
			syncIntPref(
					"pref_nwprof_7_pong_expires",
					keysection,
					1114129,
					bSave);
		}

		else if("pref_nwprof_8_ping_interval".equals(key)) {
			syncIntPref(
					"pref_nwprof_8_ping_interval",
					keysection,
					1114130,
					bSave);
		}
		else if("pref_nwprof_8_pong_expires".equals(key)) {
			syncIntPref(
					"pref_nwprof_8_pong_expires",
					keysection,
					1114131,
					bSave);
		}
	}

	/**
	 * Every call passes bSave false, so this only loads values into the widgets and writes nothing
	 * to the store.
	 */
	protected void syncAllPrefs() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		applyPrefChange(prefs, "pref_enable_nwprof", false);

		applyPrefChange(prefs, "pref_nwprof_1_ping_interval", false);
		applyPrefChange(prefs, "pref_nwprof_1_pong_expires", false);
		applyPrefChange(prefs, "pref_nwprof_2_ping_interval", false);
		applyPrefChange(prefs, "pref_nwprof_2_pong_expires", false);
		applyPrefChange(prefs, "pref_nwprof_3_ping_interval", false);
		applyPrefChange(prefs, "pref_nwprof_3_pong_expires", false);
		applyPrefChange(prefs, "pref_nwprof_4_ping_interval", false);
		applyPrefChange(prefs, "pref_nwprof_4_pong_expires", false);
		applyPrefChange(prefs, "pref_nwprof_5_ping_interval", false);
		applyPrefChange(prefs, "pref_nwprof_5_pong_expires", false);
		applyPrefChange(prefs, "pref_nwprof_6_ping_interval", false);
		applyPrefChange(prefs, "pref_nwprof_6_pong_expires", false);
		applyPrefChange(prefs, "pref_nwprof_7_ping_interval", false);
		applyPrefChange(prefs, "pref_nwprof_7_pong_expires", false);
		applyPrefChange(prefs, "pref_nwprof_8_ping_interval", false);
		applyPrefChange(prefs, "pref_nwprof_8_pong_expires", false);
	}

	@Override
	public void onPreferencesReady() {
		// The helpers look each preference up by key, so the full load waits until the preferences
		// exist.
		syncAllPrefs();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.info("Com9916Activity", "onCreate");
		super.onCreate(savedInstanceState);
		this.settingsStore = new SettingsHandler(this);
		setPreferenceFragment(ImsTypeHolder.PrefResources.com9916Preferences());
	}

	@Override
	public void onPause() {
		Logger.info("Com9916Activity", "onPause");
		super.onPause();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Paired with the register in onResume, so preference changes reach the store only while
		// the screen is in front.
		prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	public void onResume() {
		Logger.info("Com9916Activity", "onResume");
		super.onResume();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered again on every resume to match the unregister in onPause.
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
	}
}
