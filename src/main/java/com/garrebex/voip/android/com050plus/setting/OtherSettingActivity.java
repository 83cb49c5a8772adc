/*
 * Validates and edits a set of integer call and SIP settings, both from static entry points and
 * through a preference screen. Each setting is a (section key, numeric id) pair that is read and
 * written through SettingsHandler, or through SettingUtils for the "spitz.call" section, and
 * checked against an allowed-value string array from resources. Screen rows are loaded from
 * storage in onResume with doUpdate false and written back from onSharedPreferenceChanged with
 * doUpdate true, both routed through applyPreference. Changes in the "spitz.call" section are also
 * pushed to CallControl.syncIntConfig, and a DTMF duration change recomputes two derived DTMF
 * timing values.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;
import com.altaria.android.ims.settings.ImsSettingsUtils;
import com.altaria.android.util.SecureListPreference;

import app.analytics.VoipUtils;
import app.agc.SettingUtils;
import app.agc.SettingsUtil;
import app.zaldavan.CallControl;
import app.ims.SettingsHandler;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;
import util.CommonDialogFragment;
import util.Logger;

/**
 * Registers itself as the shared-preference listener only between onResume and onPause, so edits
 * on the screen are written to storage while it is in front.
 */
public class OtherSettingActivity extends BasePreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "OtherSettingActivity";

	/**
	 * Key of the preference row whose click opens the reset confirmation dialog with id 100.
	 */
	private static final String PREF_KEY_INIT = "pref_other_init";

	/**
	 * Reads and writes settings by section key and id for any section; it serves the SIP rows, the
	 * DEFAULT_KEY values and the reset path.
	 */
	private SettingsHandler settings;
	/**
	 * Bound to the "spitz.call" section; the audio rows read it with getNumber and write it with
	 * updateInt.
	 */
	private SettingUtils serviceSettings;

	/**
	 * Returns true when at least one element is true, and false for an empty array; it decides
	 * whether a whole category stays visible.
	 */
	protected static boolean anyTrue(Boolean[] list) {
		int result = 0;
		for (Boolean b : list) {
			if (b) {
				result++;
			}
		}
		return (result > 0);
	}

	/**
	 * A null context returns without touching storage. Only the two SIP entries of
	 * getServiceDefaults are checked, and neither is the DTMF duration id, so this path never
	 * recomputes DTMF intervals.
	 */
	public static void checkValidServiceSettings(Context context) {
		Logger.a(TAG, "checkValidServiceSettings");
		if (context == null) {
			return;
		}
		applyValidSettings(context,getServiceDefaults(context));
	}

	// Each entry is { section key, setting id, allowed values }
	private static void applyValidSettings(Context context, Object[][] Defaults)
	{
		// A stored value is kept when its decimal string appears in the allowed list. Otherwise
		// the value from getIntSetting is tried, and if that is also outside the list, the first
		// allowed value is written. Entries with a missing key, an id of zero or less, or a null
		// list are skipped, so the noise reduction entry is never checked here.
		SettingsHandler s = new SettingsHandler(context);
		String key;
		int id;
		String[] values;
		if (Defaults != null) {
			for (Object[] entry : Defaults) {
				// Entries whose length is not 3 are ignored rather than causing an error.
				if (entry != null && entry.length == 3) {
					key = (entry[0] instanceof String) ? (String) entry[0] : null;
					id = (entry[1] instanceof Integer) ? ((Integer) entry[1]).intValue() : 0;
					values = (entry[2] != null) ? (String[]) entry[2] : null;
					if (key != null && id > 0 && values != null) {
						int value = s.getIntSettingValue(key, id);
						// Example: with allowed values {"0","1","2"} and a stored 5 the check
						// fails; if getIntSetting then gives 7, which is also outside the list, 0
						// parsed from values[0] is written.
						if (!containsValue(String.valueOf(value), values)) {
							Logger.p(com.garrebex.voip.android.com050plus.setting.OtherSettingActivity.TAG,
									"Invalid value for key=[" +
											SettingsUtil.getSettingName(key, id) +
											"], value =[" + value + "]");
							value = s.getIntSetting(key, id);
							if (!containsValue(String.valueOf(value), values)) {
								Logger.p(com.garrebex.voip.android.com050plus.setting.OtherSettingActivity.TAG,
										"Invalid default value for key=[" +
												SettingsUtil.getSettingName(key, id) +
												"], value =[" + value + "]");
								// values[0] must parse as a decimal int, or Integer.parseInt
								// throws NumberFormatException; an empty list would throw
								// ArrayIndexOutOfBoundsException.
								s.setIntSetting(key, id, Integer.parseInt(values[0]));
							} else {
								s.getSettingState(key, id);
							}
							// Only in the "spitz.call" section is the corrected value pushed to
							// CallControl, so the call layer sees the same number as storage.
							if ("spitz.call".equals(key)) {
								CallControl.syncIntConfig(id, s.getIntSettingValue(key, id));
							}
							SettingsUtil.logSettingItem(context, key, id);
							// The DTMF duration drives two derived values, so they are recomputed
							// only when this entry needed correcting.
							if (("spitz.call".equals(key)) && (1114174 == id)) {
								refreshDtmfIntervals(context, s);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Runs the same validation over the wider UI table, which adds the DTMF duration, mode and
	 * gain entries.
	 */
	public static void checkValidUISettings(Context context) {
		Logger.a(TAG, "checkValidUISettings");
		if (context == null) {
			return;
		}
		applyValidSettings(context, getUISettingsTable(context));
	}

	/**
	 * Uses an exact, case-sensitive string match, so "08" would not match a stored 8. Null items
	 * are skipped, and a null list gives false.
	 */
	private static boolean containsValue(String value, String[] list) {
		int result = 0;
		if (list != null) {
			for (String item : list) {
				if (item != null) {
					if (item.equals(value))
					{
						result++;
						break;
					}
				}
			}
		}
		return (result > 0);
	}

	/**
	 * The index order here must match updateCategoryVisibility: 0 sampling rate, 1 IP precedence,
	 * 2 speaker channel, 3 mic channel, 4 noise reduction, 5 DTMF duration.
	 */
	protected static Boolean[] getServiceFlags(Context context) {
		return new Boolean[] { isSettingEnabled(context, StringIds.samplingRateSettingId()), isSettingEnabled(context, StringIds.ipPrecedenceSettingId()), isSettingEnabled(context, StringIds.spkChannelSettingId()), isSettingEnabled(context, StringIds.micChannelSettingId()), isSettingEnabled(context, StringIds.noiseReductionSettingId()), isSettingEnabled(context, StringIds.dtmfDurationSettingId()) };
	}

	private static Boolean isSettingEnabled(Context context, int stringId) {
		return Boolean.valueOf(SettingUtils.readBooleanFrom(context, stringId));
	}

	/**
	 * Index 0 is the SIP IP header TOS flag and index 1 the invite wait timer flag, as read by
	 * updateCategoryVisibility.
	 */
	protected static Boolean[] getSipFlags(Context context) {
		return new Boolean[] { isSettingEnabled(context, StringIds.sipIpHeaderTosSettingId()), isSettingEnabled(context, StringIds.inviteWaitTimerSettingId()) };
	}

	/**
	 * Holds only the two SIP entries; it feeds checkValidServiceSettings.
	 */
	private static Object[][] getServiceDefaults(Context context)
	{
		return new Object[][]
				{
						new Object[] { "framework", Integer.valueOf(65567), context.getResources().getStringArray(R.array.sip_ip_header_tos_values) },
						new Object[] { "framework.core", Integer.valueOf(65554), context.getResources().getStringArray(R.array.invite_wait_timer_values) }
					};
	}

	/**
	 * Holds the two SIP entries plus the audio entries and feeds resetToDefaults. The null list on
	 * the noise reduction entry means its value is never compared, only refreshed and synced.
	 */
	private static Object[][] getInitSettingsTable(Context context)
	{
		return new Object[][]
				{
						new Object[] { "framework", Integer.valueOf(65567), context.getResources().getStringArray(R.array.sip_ip_header_tos_values) },
						new Object[] { "framework.core", Integer.valueOf(65554), context.getResources().getStringArray(R.array.invite_wait_timer_values) },
						new Object[] { "spitz.call", Integer.valueOf(1114171), context.getResources().getStringArray(R.array.zaldavan_sampling_rate_values) },
						new Object[] { "spitz.call", Integer.valueOf(1114170), context.getResources().getStringArray(R.array.zaldavan_ip_precedence_values) },
						new Object[] { DefaultKeys.DEFAULT_KEY, Integer.valueOf(VoipConfig.I_NETWORK_MONITOR_IP_PRECEDENCE), context.getResources().getStringArray(R.array.zaldavan_ip_precedence_values) },
						new Object[] { "spitz.call", Integer.valueOf(1114173), context.getResources().getStringArray(R.array.zaldavan_mic_channel_values) },
						new Object[] { "spitz.call", Integer.valueOf(1114172), context.getResources().getStringArray(R.array.zaldavan_spk_channel_values) },
						new Object[] { "spitz.call", Integer.valueOf(1114175), null },
						new Object[] { "spitz.call", Integer.valueOf(1114174), context.getResources().getStringArray(R.array.zaldavan_dtmf_duration_values) }
					};
	}

	private static Object[][] getUISettingsTable(Context context)
	{
		return new Object[][]
				{
							new Object[] { "spitz.call", Integer.valueOf(1114171), context.getResources().getStringArray(R.array.zaldavan_sampling_rate_values) },
							new Object[] { "spitz.call", Integer.valueOf(1114170), context.getResources().getStringArray(R.array.zaldavan_ip_precedence_values) },
							new Object[] { DefaultKeys.DEFAULT_KEY, Integer.valueOf(VoipConfig.I_NETWORK_MONITOR_IP_PRECEDENCE), context.getResources().getStringArray(R.array.zaldavan_ip_precedence_values) },
							new Object[] { "spitz.call", Integer.valueOf(1114173), context.getResources().getStringArray(R.array.zaldavan_mic_channel_values) },
							new Object[] { "spitz.call", Integer.valueOf(1114172), context.getResources().getStringArray(R.array.zaldavan_spk_channel_values) },
							new Object[] { "spitz.call", Integer.valueOf(1114175), null },
							new Object[] { "spitz.call", Integer.valueOf(1114174), context.getResources().getStringArray(R.array.zaldavan_dtmf_duration_values) },
							new Object[] { "spitz.call", Integer.valueOf(1114176), context.getResources().getStringArray(R.array.zaldavan_mode_device_values) },
							new Object[] { "spitz.call", Integer.valueOf(1114177), context.getResources().getStringArray(R.array.zaldavan_mode_bluetooth_values) },
							new Object[] { "spitz.call", Integer.valueOf(1114178), context.getResources().getStringArray(R.array.zaldavan_mode_ringtone_values) },
							new Object[] { "spitz.call", Integer.valueOf(65583), context.getResources().getStringArray(R.array.send_gain_values) },
							new Object[] { "spitz.call", Integer.valueOf(65584), context.getResources().getStringArray(R.array.receive_gain_values) }
				};
	}

	/**
	 * Runs from the positive button of dialog 100. Unlike applyValidSettings, it starts from
	 * getIntSetting rather than getIntSettingValue, processes entries with a null list, and syncs
	 * every "spitz.call" entry to CallControl whether or not its value changed.
	 */
	private void resetToDefaults()
	{
		Logger.a(TAG, "initSettings");
		Object[][] Defaults = getInitSettingsTable(this);
		String key;
		int id;
		String[] values;
		if (Defaults != null) {
			for (Object[] entry : Defaults) {
				if (entry != null && entry.length == 3) {
					key = (entry[0] instanceof String) ? (String) entry[0] : null;
					id = (entry[1] instanceof Integer) ? ((Integer) entry[1]).intValue() : 0;
					values = (entry[2] != null) ? (String[]) entry[2] : null;
					if (key != null && id > 0) {
						int value = settings.getIntSetting(key, id);
						// A null list skips validation and takes the else branch.
						if (values != null && !containsValue(String.valueOf(value), values)) {
							Logger.p(com.garrebex.voip.android.com050plus.setting.OtherSettingActivity.TAG,
									"Invalid default value for key=[" +
											SettingsUtil.getSettingName(key, id) +
											"], value =[" + value + "]");
							settings.setIntSetting(key, id, Integer.parseInt(values[0]));
						} else {
							settings.getSettingState(key, id);
						}
						if ("spitz.call".equals(key)) {
							CallControl.syncIntConfig(id, settings.getIntSettingValue(key, id));
						}
						SettingsUtil.logSettingItem(this, key, id);
					}
				}
			}
		}
		// Runs once after the loop, unconditionally, so the DTMF interval and delay follow
		// whatever duration the loop settled on.
		refreshDtmfIntervals(this, settings);
		// Reloads every screen row from storage with doUpdate false, so the screen shows the reset
		// values.
		syncAllPreferences();
	}

	/**
	 * A category with no enabled flag is hidden whole; otherwise only the rows whose flag is false
	 * are hidden. It is called from onPreferencesReady, once the preference tree exists.
	 */
	private void updateCategoryVisibility() {
		Boolean[] sip = getSipFlags(this);
		Boolean[] services = getServiceFlags(this);
		if (anyTrue(sip)) {
			hidePreferenceIfDisabled(sip[0], "pref_category_sip_setting", "pref_sip_ip_header_tos");
			hidePreferenceIfDisabled(sip[1], "pref_category_sip_setting", "pref_invite_wait_timer");
		}
		else {
			hideCategory("pref_category_sip_setting");
		}
		if (anyTrue(services))
		{
			hidePreferenceIfDisabled(services[0], "pref_category_audio_setting", "pref_zaldavan_sampling_rate");
			hidePreferenceIfDisabled(services[1], "pref_category_audio_setting", "pref_zaldavan_ip_precedence");
			hidePreferenceIfDisabled(services[2], "pref_category_audio_setting", "pref_zaldavan_spk_channel");
			hidePreferenceIfDisabled(services[3], "pref_category_audio_setting", "pref_zaldavan_mic_channel");
			hidePreferenceIfDisabled(services[4], "pref_category_audio_setting", "pref_zaldavan_noise_reduction");
			hidePreferenceIfDisabled(services[5], "pref_category_audio_setting", "pref_zaldavan_dtmf_duration");
		}
		else {
			hideCategory("pref_category_audio_setting");
		}
	}

	// DTMF interval and delay period follow the DTMF duration plus a configured offset
	private static void refreshDtmfIntervals(Context context, SettingsHandler settings)
	{
		Logger.a(TAG, "refreshDTMFIntervals");
		int key = 1114174;
		int value = settings.getIntSettingValue("spitz.call", key);
		// The offset comes from a resource string passed through ImsSettingsUtils.decryptValue and
		// must parse as an int. Example: a duration of 100 with an offset of 20 stores an interval
		// of 120.
		int addDelay = Integer.parseInt(ImsSettingsUtils.decryptValue(context.getString(R.string.defval_dtmf_interval_additional)));
		settings.setIntSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.I_DTMF_INTERVAL, value + addDelay);
		SettingsUtil.logSettingItem(context, DefaultKeys.DEFAULT_KEY, VoipConfig.I_DTMF_INTERVAL);
		// The delay period uses its own offset resource but the same duration value.
		addDelay = Integer.parseInt(ImsSettingsUtils.decryptValue(context.getString(R.string.defval_dtmf_delay_period_additional)));
		settings.setIntSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.I_DTMF_DELAY_PERIOD, value + addDelay);
		SettingsUtil.logSettingItem(context, DefaultKeys.DEFAULT_KEY, VoipConfig.I_DTMF_DELAY_PERIOD);
	}

	/**
	 * With doUpdate false the row is loaded from storage; with true, the row's current value is
	 * written to storage. Keys that match no branch have no effect.
	 */
	private void applyPreference(SharedPreferences prefs, String key, boolean doUpdate)
	{
		if ("pref_sip_ip_header_tos".equals(key)) {
			syncListPreference("pref_sip_ip_header_tos", "framework", 65567, doUpdate);
		}
		else if ("pref_invite_wait_timer".equals(key)) {
			syncListPreference("pref_invite_wait_timer", "framework.core", 65554, doUpdate);
		}
		else if ("pref_zaldavan_sampling_rate".equals(key)) {
			syncServicePreference("pref_zaldavan_sampling_rate", 1114171, doUpdate);
		} else {
			if ("pref_zaldavan_ip_precedence".equals(key)) {
				syncServicePreference("pref_zaldavan_ip_precedence", 1114170, doUpdate);
				if (doUpdate) {
					// The new IP precedence is also copied to the network-monitor IP precedence
					// under DEFAULT_KEY, keeping both values in step. It is read back from
					// serviceSettings after syncServicePreference has stored it.
					int ipPrecedence = serviceSettings.getNumber(1114170);
					settings.setIntSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.I_NETWORK_MONITOR_IP_PRECEDENCE, ipPrecedence);
					SettingsUtil.logSettingItem(this, DefaultKeys.DEFAULT_KEY, VoipConfig.I_NETWORK_MONITOR_IP_PRECEDENCE);
				}
			}
			else if ("pref_zaldavan_spk_channel".equals(key)) {
				syncServicePreference("pref_zaldavan_spk_channel", 1114172, doUpdate);
			}
			else if ("pref_zaldavan_mic_channel".equals(key)) {
				syncServicePreference("pref_zaldavan_mic_channel", 1114173, doUpdate);
			}
			else if ("pref_zaldavan_noise_reduction".equals(key)) {
				syncCheckBoxPreference("pref_zaldavan_noise_reduction", 1114175, doUpdate);
			}
			else if ("pref_zaldavan_dtmf_duration".equals(key))
			{
				syncServicePreference("pref_zaldavan_dtmf_duration", 1114174, doUpdate);
				if (doUpdate) {
					// A new DTMF duration changes the derived interval and delay period, so both
					// are recomputed right after the duration is stored.
					refreshDtmfIntervals(this, settings);
				}
			}
		}
	}

	/**
	 * Loads each of the eight rows from storage; it is called from onResume and after a reset.
	 */
	private void syncAllPreferences()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		applyPreference(prefs, "pref_sip_ip_header_tos", false);
		applyPreference(prefs, "pref_invite_wait_timer", false);
		applyPreference(prefs, "pref_zaldavan_sampling_rate", false);
		applyPreference(prefs, "pref_zaldavan_ip_precedence", false);
		applyPreference(prefs, "pref_zaldavan_spk_channel", false);
		applyPreference(prefs, "pref_zaldavan_mic_channel", false);
		applyPreference(prefs, "pref_zaldavan_noise_reduction", false);
		applyPreference(prefs, "pref_zaldavan_dtmf_duration", false);
	}

	/**
	 * Returns -1 when the row is absent from the screen, otherwise the row's decoded value parsed
	 * as an int; a non-numeric decoded value throws NumberFormatException.
	 */
	private int syncListPreference(String key, String framework, int setting, boolean doUpdate)
	{
		int result = -1;
		SecureListPreference pref = (SecureListPreference)findPreference(key);
		if (pref != null)
		{
			if (!doUpdate) {
				// When loading, the stored int is copied into the row as its encoded value, so the
				// decode below reads back the same number.
				pref.setEncodedValue(Integer.toString(settings.getIntSettingValue(framework, setting)));
			}
			settings.getIntSetting(framework, setting);
			result = Integer.valueOf(pref.getDecodedValue()).intValue();
			// The summary shows the label of the selected entry; when getEntry is null, the
			// summary is left as it was.
			if (pref.getEntry() != null) {
				pref.setSummary(pref.getEntry().toString());
			}
			if (doUpdate)
			{
				settings.setIntSetting(framework, setting, result);
				SettingsUtil.logSettingItem(this, framework, setting);
			}
		}
		return result;
	}

	/**
	 * Follows the same flow as syncListPreference but uses serviceSettings for the "spitz.call"
	 * section, and each write is also pushed to CallControl.
	 */
	private int syncServicePreference(String key, int id, boolean doUpdate)
	{
		int result = -1;
		SecureListPreference pref = (SecureListPreference)findPreference(key);
		if (pref != null)
		{
			if (!doUpdate) {
				pref.setEncodedValue(Integer.toString(serviceSettings.getNumber(id)));
			}
			serviceSettings.getInt(id);
			result = Integer.valueOf(pref.getDecodedValue()).intValue();
			if (pref.getEntry() != null) {
				pref.setSummary(pref.getEntry().toString());
			}
			if (doUpdate)
			{
				serviceSettings.updateInt(id, result);
				CallControl.syncIntConfig(id, result);
				SettingsUtil.logSettingItem(this, "spitz.call", id);
			}
		}
		return result;
	}

	/**
	 * Any non-zero stored number shows as checked; a write stores 2 for checked and 0 for
	 * unchecked. Example: a stored 1 shows checked, and unticking then ticking the box stores 2.
	 * Returns -1 if the row is absent.
	 */
	private int syncCheckBoxPreference(String key, int id, boolean doUpdate)
	{
		int result = -1;
		CheckBoxPreference pref = (CheckBoxPreference)findPreference(key);
		if (pref != null)
		{
			if (!doUpdate) {
				pref.setChecked(serviceSettings.getNumber(id) != 0);
			}
			result = pref.isChecked() ? 2 : 0;
			serviceSettings.getInt(id);
			String.valueOf(pref.isChecked());
			if (doUpdate)
			{
				serviceSettings.updateInt(id, result);
				CallControl.syncIntConfig(id, result);
				SettingsUtil.logSettingItem(this, "spitz.call", id);
			}
		}
		return result;
	}

	/**
	 * A missing category key is ignored.
	 */
	private void hideCategory(String key) {
		PreferenceCategory category = (PreferenceCategory)findPreference(key);
		if (category != null) {
			category.setVisible(false);
		}
	}

	/**
	 * Hides the row only when its flag is false and the category is present.
	 */
	private void hidePreferenceIfDisabled(Boolean setting, String categoryKey, String preferenceKey) {
		if (!setting) {
			PreferenceCategory category = (PreferenceCategory)findPreference(categoryKey);
			if (category != null) {
				findPreference(preferenceKey).setVisible(false);
			}
		}
	}

	@Override
	public void onPreferencesReady()
	{
		// The row may be absent from the layout, in which case no click handler is set.
		Preference prefInit = findPreference(PREF_KEY_INIT);
		if (prefInit != null) {
			prefInit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference paramAnonymousPreference)
				{
					// Dialog id 100 is built by createDialog below.
					CommonDialogFragment.showFromActivity(OtherSettingActivity.this, 100, null);
					return true;
				}
			});
		}
		updateCategoryVisibility();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both handlers must exist before onResume, which syncs every row through them.
		this.settings = new SettingsHandler(this);
		this.serviceSettings = new SettingUtils(this, "spitz.call", 2);
		setPreferenceFragment(R.xml.pref_other);
	}

	@Override
	public void onPause() {
		Logger.a(TAG, "onPause");
		super.onPause();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Stops change handling while the screen is not in front; registration is restored in
		// onResume.
		preferences.unregisterOnSharedPreferenceChangeListener(this);

		// Saves the timestamp only when the activity is really ending, not on every pause.
		if (isFinishing())
			VoipUtils.saveBeagleTimestampFor(this);
	}
	
	@Override
	public void onResume() {
		Logger.a(TAG, "onResume");
		super.onResume();
		// Rows are loaded before the listener is registered, so preference writes made while
		// loading do not reach onSharedPreferenceChanged as edits.
		syncAllPreferences();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Logger.a(TAG, "onSharedPreferenceChanged; key=[" + key + "]");
		// Each change reported here is treated as an edit and written to storage with doUpdate
		// true.
		applyPreference(prefs, key, true);
	}

	@Override
	public Dialog createDialog(int id, Bundle args, final CommonDialogFragment finishable)
	{
		// Id 100 is the reset confirmation; any other id goes to the base class.
		if (100 == id) {
			return new AlertDialog.Builder(this)
					.setMessage(R.string.other_settings_init_dialog_message)
					.setPositiveButton(
							StringIds.positiveButtonText(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int whichButton) {
									// The negative button has no listener, so cancelling leaves
									// all settings unchanged.
									resetToDefaults();
								}
							}).setNegativeButton(StringIds.negativeButtonText(), null)
					.create();
		}
		return super.createDialog(id, args, finishable);
	}
}
