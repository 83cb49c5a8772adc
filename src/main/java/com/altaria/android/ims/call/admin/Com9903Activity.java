/*
 * Edits connection and identity settings (P-CSCF address and port, public and private user IDs,
 * home domain, nickname, SIP domain, four checkbox flags and a TCP connect timeout), each bound to
 * a namespace and id in SettingsHandler. On resume every field is filled from the store with
 * applyPrefToSettings false, then a SharedPreferences listener is registered, and each later
 * change comes back through syncPreference with true and is written to the store. Editing the
 * nickname or SIP domain rebuilds a SIP URI into the slot the public user ID field displays and
 * then refreshes that field. Some edits also go to the application's call manager or are mirrored
 * under a second "pref_manual_" key.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import app.analytics.VoipUtils;
import app.ims.SettingsHandler;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.util.EditIntegerPreference;

import net.dravelix.ConfigurationException;

import java.text.MessageFormat;

import sip.uri.SipUri;

import util.Logger;

/**
 * 9903表示に対応するActivityクラス
 *
 */

public class Com9903Activity extends BasePreferenceActivity {
    /**
     * Set in onResume and used in onPause to unregister the listener, so onPause relies on
     * onResume having run first.
     */
    private SharedPreferences defaultPrefs;
    protected SettingsHandler prefStore;
    private final SharedPrefListener prefListener = new SharedPrefListener();

    /**
     * ホストドメインの設定値
     *
     * @param prefs defaultPrefs
     * @param applyPrefToSettings boolean
     */
    private void syncHomeDomain(SharedPreferences prefs,
        boolean applyPrefToSettings) {
        // Apply mode copies the field text to the store and to a mirror key; load mode reads the
        // store and writes the field.
        EditTextPreference pf = (EditTextPreference) findPref("pref_home_domain");
        String v;
        if (applyPrefToSettings) {
            // ホストドメインの設定
            v = pf.getText();
            // The mirror key is not one syncPreference handles, so the change event it fires is
            // ignored and does not loop back here.
            storePrefValue("pref_manual_home", v);
            prefStore.setStringSetting("framework",
                327681, v);
        } else {
            // If reading the value throws ConfigurationException, a second read through
            // getStringSettingValue supplies it, but only the summary is updated and the field
            // keeps its previous text.
            try {
                // ホストドメイン設定値を取得
                v = prefStore.getSettingValue("framework",
                    327681).toString();
                pf.setText(v);
            } catch (ConfigurationException e) {
                Logger.warn("Com9903Activity", "failed to load home domain", e);
                v = prefStore.getStringSettingValue("framework",
                    327681);
            }
        }
        pf.setSummary(v);
    }

    /**
     * ニックネームの設定値
     *
     * @param prefs defaultPrefs
     * @param applyPrefToSettings boolean
     */
    private void syncNickname(SharedPreferences prefs,
        boolean applyPrefToSettings) {
        // Apply mode stores the nickname and then rebuilds the URI kept in the public user ID
        // slot; load mode only fills the field.
        EditTextPreference pf = (EditTextPreference) findPref("pref_nickname");
        String v;
        if (applyPrefToSettings) {
            v = pf.getText();
            prefStore.setStringSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.S_NICKNAME, v);
            String sipDomain = prefStore.getStringSettingValue(DefaultKeys.DEFAULT_KEY,
                VoipConfig.S_SIP_DOMAIN);
            // Pairs the new nickname with the currently stored SIP domain; syncSipDomain builds
            // the same URI from the other side, so whichever of the two is saved last decides the
            // stored URI.
            SipUri ssUri = new SipUri(1, v, sipDomain,
                -1);
            prefStore.setStringSetting("framework.core",
                327681, ssUri.toString());
            // Reloads the public user ID field from the store so it shows the rebuilt URI. If that
            // field is persisted and its text changes, the listener receives "pref_public_uid" and
            // syncPublicUid runs in apply mode, writing the same URI back and notifying the call
            // manager.
            syncPublicUid(prefs, false);
        } else {
            v = prefStore.getStringSettingValue(DefaultKeys.DEFAULT_KEY,
                VoipConfig.S_NICKNAME);
            pf.setText(v);
        }
        pf.setSummary(v);
    }

    /**
     * P-CSCFの設定値
     *
     * @param prefs defaultPrefs
     * @param applyPrefToSettings boolean
     */
    private void syncPcscfAddr(SharedPreferences prefs,
        boolean applyPrefToSettings) {
        // The field is reloaded from the store only in load mode; in apply mode it already holds
        // the user's value.
        EditTextPreference pf = (EditTextPreference) findPref("pref_pcscf_addr");
        if (!applyPrefToSettings) {
            pf.setText(prefStore.getStringSettingValue("framework",
                262147));
        }
        String v = pf.getText();
        pf.setSummary(v);
        if (applyPrefToSettings) {
            prefStore.setStringSetting("framework",
                262147, v);

            // The call manager is told after the store write so that setUserPropSipServer can pick
            // up the new address; this needs the application object to be a BaseComApplication.
            BaseComApplication app = (BaseComApplication) getApplicationContext();
            app.getCallManager().setUserPropSipServer(this);
        }
    }

    /**
     * プライベートユーザIDの設定値
     *
     * @param prefs defaultPrefs
     * @param applyPrefToSettings boolean
     */
    private void syncPrivateUid(SharedPreferences prefs,
        boolean applyPrefToSettings) {
        // Uses the same "framework" id that Com9902Activity uses for the SIP user name, so an edit
        // on either screen shows up on the other at its next resume.
        EditTextPreference pf = (EditTextPreference) findPref("pref_private_uid");
        String v;
        if (applyPrefToSettings) {
            v = pf.getText();
            storePrefValue("pref_manual_prid", v);
            prefStore.setStringSetting("framework",
                196615, v);
        } else {
            v = prefStore.getStringSettingValue("framework",
                196615);
            pf.setText(v);
        }
        pf.setSummary(v);
    }

    /**
     * パブリックユーザIDの設定値
     *
     * @param prefs defaultPrefs
     * @param applyPrefToSettings boolean
     */
    private void syncPublicUid(SharedPreferences prefs,
        boolean applyPrefToSettings) {
        // Apply mode stores the text as the public user ID, mirrors it to "pref_manual_puid" and
        // passes it on to the call manager; load mode falls back to getStringSettingValue when the
        // read throws, as syncHomeDomain does.
        EditTextPreference pf = (EditTextPreference) findPref("pref_public_uid");
        String v;
        if (applyPrefToSettings) {
            v = pf.getText();
            storePrefValue("pref_manual_puid", v);
            prefStore.setStringSetting("framework.core",
                327681, v);
            final BaseComApplication app = (BaseComApplication) getApplicationContext();
            app.getCallManager().setUserPropPublicUid(this);
        } else {
            try {
                v = prefStore.getSettingValue("framework.core",
                    327681).toString();
                pf.setText(v);
            } catch (ConfigurationException e) {
                Logger.warn("Com9903Activity", "failed to load public uid", e);
                v = prefStore.getStringSettingValue("framework.core",
                    327681);
            }
        }
        pf.setSummary(v);
    }

    /**
     * SIPドメインの設定値
     *
     * @param prefs defaultPrefs
     * @param applyPrefToSettings boolean
     */
    private void syncSipDomain(SharedPreferences prefs,
        boolean applyPrefToSettings) {
        // The counterpart of syncNickname: stores the SIP domain, combines it with the stored
        // nickname into the public user ID URI and reloads that field.
        EditTextPreference pf = (EditTextPreference) findPref("pref_sip_domain");
        String v;
        if (applyPrefToSettings) {
            v = pf.getText();
            prefStore.setStringSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.S_SIP_DOMAIN, v);
            String nickname = prefStore.getStringSettingValue(DefaultKeys.DEFAULT_KEY,
                VoipConfig.S_NICKNAME);
            SipUri ssUri = new SipUri(1, nickname, v,
                -1);
            prefStore.setStringSetting("framework.core",
                327681, ssUri.toString());
            syncPublicUid(prefs, false);
        } else {
            v = prefStore.getStringSettingValue(DefaultKeys.DEFAULT_KEY,
                VoipConfig.S_SIP_DOMAIN);
            pf.setText(v);
        }
        pf.setSummary(v);
    }

    /**
     * P-CSCFポートの設定値
     *
     * @param prefs defaultPrefs
     * @param applyPrefToSettings boolean
     */
    private void syncPcscfPort(SharedPreferences prefs,
        boolean applyPrefToSettings) {
        // The port text is refreshed from the store only in load mode; in both modes it is parsed
        // again below.
        EditTextPreference pf = (EditTextPreference) findPref("pref_pcscf_port");
        if (!applyPrefToSettings) {
            pf.setText(Integer.toString(prefStore.getIntSettingValue(
                "framework", 65555)));
        }

        int v;
        // Integer.valueOf throws NumberFormatException for null, empty or non-numeric text such as
        // "50a", in which case the stored port is used and put back into the field, so an
        // unparsable edit stores the old value again.
        try {
            v = Integer.valueOf(pf.getText());
        } catch (NumberFormatException e) {
            v = prefStore.getIntSettingValue("framework",
                65555);
            pf.setText(Integer.toString(v));
        }
        // The summary format receives two values, the port and the port plus one; e.g. a port of
        // 5060 passes 5060 and 5061.
        pf.setSummary(MessageFormat.format(
            getString(ImsTypeHolder.StringIds.pcscfPortSummaryFormat()), v, v + 1));
        if (applyPrefToSettings) {
            prefStore.setIntSetting("framework",
                65555, v);
        }
    }

    /**
     * Writes one string to the default SharedPreferences with a synchronous commit; it is used
     * only for mirror keys that syncPreference ignores.
     */
    private void storePrefValue(String key, String value) {
        Logger.trace("Com9903Activity", "storePref. key=[" + key + "], value=[" + value + "]");

        final SharedPreferences pref = PreferenceManager
                                           .getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Copies a checkbox to the store in update mode or from it otherwise, and returns the value
     * synced. A key that is not on the screen throws IllegalArgumentException, unlike syncIntPref,
     * which skips it.
     */
    protected boolean syncCheckBoxPref(String pfkey, String ns, int id,
        boolean update) {
        CheckBoxPreference cb = (CheckBoxPreference) findPref(pfkey);
        if (cb == null) throw new IllegalArgumentException();

        if (update) {
            boolean a = cb.isChecked();
            prefStore.setBooleanSetting(ns, id, a);
            return a;
        } else {
            boolean a = prefStore.isEnabledSetting(ns, id);
            cb.setChecked(a);
            return a;
        }
    }

    /**
     * A key that is not on the screen is skipped silently.
     */
    protected void syncIntPref(String pfkey, String ns, int id, boolean update) {
        EditTextPreference epf = (EditTextPreference) findPref(pfkey);
        if (epf == null) return;

        if (!update) {
            epf.setText(Integer.toString(prefStore.getIntSettingValue(ns, id)));
        }

        // The summary gets " (default)" appended when the parsed value equals what getIntSetting
        // returns for the same slot.
        int defValue = prefStore.getIntSetting(ns, id);
        // If the text does not parse as an int, the stored value is put back into the field and
        // used instead.
        int i = EditIntegerPreference.intOrStored(epf, () -> prefStore.getIntSettingValue(ns, id));
        String v = epf.getText();
        String s = (i == defValue) ? v + " (default)" : v;

        epf.setSummary(s);
        // The parsed value, or the stored value it fell back to, is written back only in update
        // mode.
        if (update) prefStore.setIntSetting(ns, id, i);
    }

    /**
     * Keys not listed here, including the "pref_manual_" mirror keys, are ignored, which ends any
     * change event fired by a mirror write.
     */
    protected void syncPreference(SharedPreferences prefs, String key,
        boolean applyPrefToSettings) {
        if ("pref_pcscf_addr".equals(key)) {
            syncPcscfAddr(prefs, applyPrefToSettings);
        } else if ("pref_pcscf_port".equals(key)) {
            syncPcscfPort(prefs, applyPrefToSettings);
        } else if ("pref_public_uid".equals(key)) {
            syncPublicUid(prefs, applyPrefToSettings);
        } else if ("pref_private_uid".equals(key)) {
            syncPrivateUid(prefs, applyPrefToSettings);
        } else if ("pref_home_domain".equals(key)) {
            syncHomeDomain(prefs, applyPrefToSettings);
        } else if ("pref_nickname".equals(key)) {
            syncNickname(prefs, applyPrefToSettings);
        } else if ("pref_sip_domain".equals(key)) {
            syncSipDomain(prefs, applyPrefToSettings);
        } else if ("pref_clear_reg".equals(key)) {
            syncCheckBoxPref(key, "framework.core",
                131073, applyPrefToSettings);
        } else if ("pref_sip_outbound".equals(key)) {
            syncCheckBoxPref(key, "framework",
                131084, applyPrefToSettings);
        } else if ("pref_force_outbound".equals(key)) {
            syncCheckBoxPref(key, "framework",
                131085, applyPrefToSettings);
        } else if ("pref_delay_retrans_200invite".equals(key)) {
            syncCheckBoxPref(key, "framework",
                131095,
                applyPrefToSettings);
        } else if ("pref_tcp_connect_timeout".equals(key)) {
            syncIntPref(key, "framework",
                65563,
                applyPrefToSettings);
        }
    }

    /**
     * Every key is synced in load mode, so the nickname and SIP domain are only read here and no
     * URI is rebuilt during the fill.
     */
    protected void syncAllPreferences() {
        final SharedPreferences defaultPrefs = PreferenceManager
                                                   .getDefaultSharedPreferences(this);
        syncPreference(defaultPrefs, "pref_pcscf_addr", false);
        syncPreference(defaultPrefs, "pref_pcscf_port", false);
        syncPreference(defaultPrefs, "pref_public_uid", false);
        syncPreference(defaultPrefs, "pref_private_uid", false);
        syncPreference(defaultPrefs, "pref_home_domain", false);
        syncPreference(defaultPrefs, "pref_nickname", false);
        syncPreference(defaultPrefs, "pref_sip_domain", false);
        syncPreference(defaultPrefs, "pref_clear_reg", false);
        syncPreference(defaultPrefs, "pref_sip_outbound", false);
        syncPreference(defaultPrefs, "pref_force_outbound", false);
        syncPreference(defaultPrefs, "pref_delay_retrans_200invite", false);
        syncPreference(defaultPrefs, "pref_tcp_connect_timeout", false);
    }

    /**
     * Only the screen layout is set here; defaultPrefs, the store and the field values are set up
     * in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.trace("Com9903Activity", "onCreate");
        super.onCreate(savedInstanceState);

        // ImsTypeHolder.PrefResourcesから設定画面のXMLを読み出す
        setPreferenceFragment(ImsTypeHolder.PrefResources.com9903());
    }

    @Override
    public void onPause() {
        Logger.trace("Com9903Activity", "onPause");
        super.onPause();

        // リスナーを解除する
        defaultPrefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        VoipUtils.saveBeagleTimestampFor(this);
    }

    /**
     * defaultPrefs and the store are obtained before the fill, and the listener is registered
     * after it, so values written into fields during the fill are not sent back to the store.
     */
    @Override
    public void onResume() {
        Logger.trace("Com9903Activity", "onResume");
        super.onResume();

        defaultPrefs = PreferenceManager
                           .getDefaultSharedPreferences(this);
        prefStore = new SettingsHandler(this);
        syncAllPreferences();

        // リスナを設定する
        defaultPrefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    private class SharedPrefListener
        implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * A null key is skipped; every other key goes to syncPreference in apply mode, which
         * ignores keys it does not know.
         */
        public void onSharedPreferenceChanged(SharedPreferences prefs,
            String key) {

            Logger.trace("Com9903Activity", "onSharedPreferenceChanged; key=[" + key + "]");

            // preferenceが変更された時のキーがnullの場合処理をしない
            if (key == null) return;
            // preferenceに応じた各種設定をアプリケーションに反映する
            syncPreference(prefs, key, true);
        }
    }
}
