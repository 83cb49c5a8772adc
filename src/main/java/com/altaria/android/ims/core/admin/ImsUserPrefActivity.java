/*
 * Edits IMS user identity settings: SIM mode, IMSI, public and private user identities, home
 * domain and a display setting. Every key goes through updatePreference, whose userOperation flag
 * separates a refresh, which reads values into the screen, from a user edit, which writes to
 * shared preferences and a SettingsHandler store. A SIM mode change cascades to the IMSI and then
 * to the three identities. These are derived from the IMSI's MCC and MNC in USIM modes and typed
 * by hand in ISIM manual mode. onResume refreshes everything before registering the change
 * listener, and onPause removes it.
 */
package com.altaria.android.ims.core.admin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import net.dravelix.ConfigurationException;

import app.ims.ServiceActions;
import app.ims.SettingsHandler;

import res.ResourceIds;

import util.Logger;
import util.TelephonyUtils;

public class ImsUserPrefActivity extends BasePreferenceActivity implements ServiceActions {

    /**
     * Values of SimMode.mode; -1 marks an unrecognised mode string.
     */
    private static final int MODE_USIM_AUTO = 1;
    private static final int MODE_USIM_MANUAL = 2;
    private static final int MODE_ISIM_MANUAL = 3;

    private SharedPreferences prefs;
    private PrefChangeListener prefListener = new PrefChangeListener();

    /**
     * Treated as ISIM manual until onResume reads the stored mode.
     */
    private SimMode simMode = new SimMode("isim-manual");

    /**
     * The IMSI that derived identities are built from. It is null in ISIM manual mode, and in USIM
     * auto when none is stored.
     */
    private String imsi;

    private ListPreference simModePref;
    private EditTextPreference imsiPref;
    private EditTextPreference publicUidPref;
    private EditTextPreference privateUidPref;
    private EditTextPreference homeDomainPref;

    private SettingsHandler frameworkStore;

    /**
     * Example: IMSI 001010123456789 gives MCC 001, MNC 010 and
     * sip:ims.mnc010.mcc001.3gppnetwork.org. An IMSI too short for the substrings gives an empty
     * string.
     */
    private String buildHomeDomainUri() {
        try {
            return "sip:ims.mnc" + getMnc() + ".mcc" + getMcc() + ".3gppnetwork.org";
        } catch (StringIndexOutOfBoundsException e) {
            return "";
        }
    }

    private String buildPrivateUserUri() {
        try {
            return imsi + "@ims.mnc" + getMnc() + ".mcc" + getMcc() + ".3gppnetwork.org";
        } catch (StringIndexOutOfBoundsException e) {
            return "";
        }
    }

    private String buildPublicUserUri() {
        if (imsi == null)
            return "";
        return "sip:" + buildPrivateUserUri();
    }

    private class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Logger.info("ImsUserPrefActivity", "onSharedPreferenceChanged; key=[" + key + "]");
            if (key == null)
                return;

            // Passes true, so the changed value and the values derived from it are written to the
            // settings store.
            updatePreference(key, true);

            // Any change except the display setting sets result 1001 for the caller.
            if (!"pref_display".equals(key))
                setResult(1001);
        }
    }

    private class SimMode {
        private int mode = -1;

        SimMode(String value) {
            if ("usim-auto".equals(value)) {
                mode = MODE_USIM_AUTO;
                Logger.info("ImsUserPrefActivity", "mode=[USIM_AUTO]");
            } else if ("usim-manual".equals(value)) {
                mode = MODE_USIM_MANUAL;
                Logger.info("ImsUserPrefActivity", "mode=[USIM_MANUAL]");
            } else if ("isim-manual".equals(value)) {
                mode = MODE_ISIM_MANUAL;
                Logger.info("ImsUserPrefActivity", "mode=[ISIM_MANUAL]");
            } else {
                Logger.warn("ImsUserPrefActivity", "inlvaid SIM mode. mode=[" + value + "]");
            }
        }

        int getMode() {
            return mode;
        }

        /**
         * Enables only the entries the mode lets the user edit: the IMSI in USIM manual, the three
         * identities in ISIM manual, and none in USIM auto. USIM auto copies the telephony IMSI
         * into pref_imsi. When there is none, it shows a notice and stores nothing.
         */
        void applyModeToPreferences() {
            switch (mode) {
                case MODE_USIM_AUTO:
                    imsiPref.setEnabled(false);
                    publicUidPref.setEnabled(false);
                    privateUidPref.setEnabled(false);
                    homeDomainPref.setEnabled(false);
                    String telephonyImsi = TelephonyUtils.getSubscriberIdCompat(ImsUserPrefActivity.this);
                    if (telephonyImsi == null) {
                        new AlertDialog.Builder(ImsUserPrefActivity.this)
                                .setMessage(ResourceIds.Strings.msgSimautoNotallowed())
                                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        storePref("pref_imsi", telephonyImsi);
                    }
                    break;
                case MODE_USIM_MANUAL:
                    imsiPref.setEnabled(true);
                    publicUidPref.setEnabled(false);
                    privateUidPref.setEnabled(false);
                    homeDomainPref.setEnabled(false);
                    break;
                case MODE_ISIM_MANUAL:
                    imsiPref.setEnabled(false);
                    publicUidPref.setEnabled(true);
                    privateUidPref.setEnabled(true);
                    homeDomainPref.setEnabled(true);
                    break;
            }
        }

        /**
         * Returns -1 for an unrecognised mode.
         */
        int getSummaryResId() {
            switch (mode) {
                case MODE_USIM_AUTO:
                    return ResourceIds.Strings.prefSimmodeSummUsimauto();
                case MODE_USIM_MANUAL:
                    return ResourceIds.Strings.prefSimmodeSummUsimmanual();
                case MODE_ISIM_MANUAL:
                    return ResourceIds.Strings.prefSimmodeSummIsimmanual();
            }

            return -1;
        }
    }

    /**
     * With userOperation false, values are read from the store into the screen; with true, they
     * are saved to shared preferences and the store. Keys are chained: pref_sim_mode calls
     * pref_imsi, which calls the three identity keys, so one call updates the whole identity
     * group.
     */
    private void updatePreference(String key, boolean userOperation) {
        if ("pref_sim_mode".equals(key)) {
            if (simModePref != null) {
                String defaultVal = getString(ResourceIds.Strings.defaultSimMode());
                defaultVal = prefs.getString("pref_sim_mode", defaultVal);
                Logger.info("ImsUserPrefActivity", "SIM_MODE=[" + defaultVal + "]");

                simMode = new SimMode(defaultVal);
                String summary = getString(simMode.getSummaryResId());
                simModePref.setSummary(summary);
                simMode.applyModeToPreferences();

                // Copies the last hand-entered IMSI from pref_manual_imsi back into pref_imsi, so
                // switching to another mode and back keeps it.
                if (simMode.getMode() == MODE_USIM_MANUAL) {
                    defaultVal = prefs.getString("pref_manual_imsi", null);
                    imsi = defaultVal;
                    storePref("pref_imsi", imsi);
                }
                // Outside ISIM_MANUAL, passes true whatever userOperation was, so the derived
                // identities are written to frameworkStore even from refreshPreferences.
                updatePreference("pref_imsi", userOperation || simMode.getMode() != MODE_ISIM_MANUAL);
            }
        } else if ("pref_imsi".equals(key)) {
            if (imsiPref != null) {
                switch (simMode.getMode()) {
                    case MODE_USIM_AUTO:
                        imsi = prefs.getString("pref_imsi", null);
                        imsiPref.setSummary(imsi);
                        // With no IMSI to derive from, the identity entries are left as they were.
                        if (imsi == null)
                            return;

                        break;
                    case MODE_USIM_MANUAL:
                        String defaultVal = getString(ResourceIds.Strings.defaultImsi());
                        imsi = prefs.getString("pref_imsi", defaultVal);
                        String imsiSummary = imsi;
                        // The suffix needs a non-empty default, so an empty IMSI shows none.
                        if (defaultVal.equals(imsi) && defaultVal.length() != 0)
                            imsiSummary += " (default)";
                        imsiPref.setSummary(imsiSummary);

                        // Kept under its own key because USIM auto overwrites pref_imsi with the
                        // telephony value, and the hand-entered IMSI must survive that.
                        if (userOperation)
                            storePref("pref_manual_imsi", imsi);
                        break;
                    case MODE_ISIM_MANUAL:
                        imsi = null;
                        imsiPref.setSummary(null);
                        break;
                }

                updatePreference("pref_public_uid", userOperation);
                updatePreference("pref_private_uid", userOperation);
                updatePreference("pref_home_domain", userOperation);
            }
        } else if ("pref_private_uid".equals(key)) {
            switch (simMode.getMode()) {
                case MODE_USIM_AUTO:
                case MODE_USIM_MANUAL:
                    // A derived entry is only shown, and it reaches the store on a user edit or on
                    // a USIM-mode refresh, where the sim-mode branch forces the flag to true.
                    String summary = buildPrivateUserUri();
                    privateUidPref.setSummary(summary);
                    if (userOperation)
                        frameworkStore.setStringSetting("framework", 196615, summary);
                    break;
                case MODE_ISIM_MANUAL:
                    String privUserId = null;

                    // On refresh the stored value goes into the entry, and setText persists it to
                    // shared preferences so the read below returns it. During onResume's refresh
                    // the listener is not yet registered, so this is not treated as an edit.
                    if (!userOperation) {
                        privUserId = frameworkStore.getStringSettingValue("framework", 196615);
                        privateUidPref.setText(privUserId);
                    }

                    privUserId = getString(ResourceIds.Strings.defaultPrivateUid());
                    privUserId = prefs.getString("pref_private_uid", privUserId);
                    summary = privUserId;
                    // Compared with the same resource default used as the fallback when the key is
                    // unset.
                    if (getString(ResourceIds.Strings.defaultPrivateUid()).equals(summary))
                        summary += " (default)";
                    privateUidPref.setSummary(summary);
                    if (userOperation) {
                        // A hand-entered identity is also kept under a manual key, besides being
                        // written to the store.
                        storePref("pref_manual_prid", privUserId);
                        frameworkStore.setStringSetting("framework", 196615, privUserId);
                    }
                    break;
            }
        } else if ("pref_home_domain".equals(key)) {
            switch (simMode.getMode()) {
                case MODE_USIM_AUTO:
                case MODE_USIM_MANUAL:
                    String summary = buildHomeDomainUri();
                    homeDomainPref.setSummary(summary);
                    if (userOperation)
                        frameworkStore.setStringSetting("framework", 327681, summary);
                    break;
                case MODE_ISIM_MANUAL:
                    String homeDomain = null;

                    if (!userOperation) {
                        try {
                            homeDomain = frameworkStore.getSettingValue("framework", 327681).toString();
                            homeDomainPref.setText(homeDomain);
                        } catch (Exception e) { // a ConfigurationException thrown past the signature
                            Logger.error("ImsUserPrefActivity", "failed to load home domain", e);
                        }
                    }

                    homeDomain = getString(ResourceIds.Strings.defaultHomeDomain());
                    homeDomain = prefs.getString("pref_home_domain", homeDomain);
                    summary = homeDomain;
                    if (getString(ResourceIds.Strings.defaultHomeDomain()).equals(summary))
                        summary += " (default)";
                    homeDomainPref.setSummary(summary);
                    if (userOperation) {
                        storePref("pref_manual_home", homeDomain);
                        frameworkStore.setStringSetting("framework", 327681, homeDomain);
                    }
            }
        } else if ("pref_public_uid".equals(key)) {
            switch (simMode.getMode()) {
                case MODE_USIM_AUTO:
                case MODE_USIM_MANUAL:
                    // The public identity is read and written under framework.core, while the
                    // private identity and home domain use framework.
                    String summary = buildPublicUserUri();
                    publicUidPref.setSummary(summary);
                    if (userOperation)
                        frameworkStore.setStringSetting("framework.core", 327681, summary);
                    break;
                case MODE_ISIM_MANUAL:
                    String publicUserid = null;

                    if (!userOperation) {
                        try {
                            publicUserid = frameworkStore.getSettingValue("framework.core", 327681).toString();
                            publicUidPref.setText(publicUserid);
                        } catch (Exception e) { // a ConfigurationException thrown past the signature
                            Logger.error("ImsUserPrefActivity", "failed to load puid", e);
                        }
                    }

                    publicUserid = getString(ResourceIds.Strings.defaultPublicUid());
                    publicUserid = prefs.getString("pref_public_uid", publicUserid);
                    summary = publicUserid;
                    if (getString(ResourceIds.Strings.defaultPublicUid()).equals(summary))
                        summary += " (default)";
                    publicUidPref.setSummary(summary);
                    if (userOperation) {
                        storePref("pref_manual_puid", publicUserid);
                        frameworkStore.setStringSetting("framework.core", 327681, publicUserid);
                    }
                    break;
            }
        } else if ("pref_display".equals(key)) {
            EditTextPreference dispLog = (EditTextPreference) findPreference("pref_display");
            if (dispLog != null) {
                String lines;

                // On refresh the entry takes the store's value; on an edit the saved text is
                // written back, so entry and store stay equal.
                if (!userOperation)
                    dispLog.setText(frameworkStore.getStringSettingValue("beagle", 1245189));

                lines = dispLog.getText();
                dispLog.setSummary(lines);

                if (userOperation)
                    frameworkStore.setStringSetting("beagle", 1245189, lines);
            }
        }
    }

    /**
     * Display first, then SIM mode, whose branch cascades through the IMSI and every identity
     * entry.
     */
    private void refreshPreferences() {
        updatePreference("pref_display", false);
        updatePreference("pref_sim_mode", false);
    }

    /**
     * commit writes synchronously. When prefListener is registered, the write also fires
     * onSharedPreferenceChanged for the key.
     */
    private void storePref(String key, String value) {
        Logger.info("ImsUserPrefActivity", "storePref. key=[" + key + "], value=[" + value + "]");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private String getMcc() {
        if (imsi == null)
            return null;

        return imsi.substring(0, 3);
    }

    /**
     * Example: IMSI 440101234567890 has MCC 440, so the MNC is 0 plus 10, giving 010. IMSI
     * 001010123456789 has MCC 001 and a three-digit MNC of 010.
     */
    private String getMnc() {
        if (imsi == null)
            return null;

        // MCC 440 and 441 use a two-digit MNC
        int digit = 3;
        if ("440".equals(getMcc()) || "441".equals(getMcc()))
            digit = 2;

        if (digit == 3)
            return imsi.substring(3, 6);
        if (digit == 2)
            return "0" + imsi.substring(3, 5);

        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info("ImsUserPrefActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setPreferenceFragment(ResourceIds.Xmls.prefScreen());
    }

    @Override
    public void onPause() {
        Logger.info("ImsUserPrefActivity", "onPause");
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public void onResume() {
        Logger.info("ImsUserPrefActivity", "onResume");
        super.onResume();

        // All lookups and the store are redone on each resume, before refreshPreferences, which
        // uses every one of them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        frameworkStore = new SettingsHandler(this);
        simModePref = (ListPreference) findPreference("pref_sim_mode");
        imsiPref = (EditTextPreference) findPreference("pref_imsi");
        publicUidPref = (EditTextPreference) findPreference("pref_public_uid");
        privateUidPref = (EditTextPreference) findPreference("pref_private_uid");
        homeDomainPref = (EditTextPreference) findPreference("pref_home_domain");

        refreshPreferences();
        // Registered after the refresh, so writes made while loading are not taken as user edits
        // and do not set the result.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }
}
