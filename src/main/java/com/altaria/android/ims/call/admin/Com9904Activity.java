/*
 * Edits integer timer and interval settings, each bound to a namespace and id in SettingsHandler,
 * and marks a value " (default)" when its text equals a label built from a string resource.
 * defaultPrefs is fetched once in onCreate; each onResume creates a new store, fills every field
 * with applyPrefToSettings false and then registers the change listener, which onPause removes. A
 * user edit comes back through syncPreference with true, is parsed and written to the store, or
 * replaced with the stored value when it is not an integer.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import app.analytics.VoipUtils;
import app.zaldavan.CallControl;
import app.ims.SettingsHandler;
import app.notification.ServiceLocator;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder;

import util.SecureSettingsUtils;
import util.Logger;

/**
 * 9904表示に対応するActivityクラス
 *
 */
public class Com9904Activity extends BasePreferenceActivity {
    protected SettingsHandler prefStore;
    private SharedPreferences defaultPrefs;
    private final SharedPrefListener prefListener = new SharedPrefListener();

    /**
     * デフォルト値の表示文字列を返す
     *
     * @param strId 文字列のリソースID
     * @return String 表示文字列
     */
    private String getDefaultLabel(int strId) {
        // Returns the resource string passed through SecureSettingsUtils.encrypt;
        // syncIntPrefWithDefault compares field text with this result to decide on the "
        // (default)" suffix.
        return SecureSettingsUtils.encrypt(getString(strId));
    }

    protected void syncIntPrefWithDefault(String pfkey, String ns, int id,
                                          boolean update, int def_str_id) {

        // The field is cast without a null check, so every key routed here must exist in the
        // loaded layout.
        EditTextPreference epf = (EditTextPreference) findPref(pfkey);
        String str;
        if (update) {
            str = epf.getText();
            // Text that does not parse (empty, or e.g. "12s") writes nothing and puts the stored
            // value back into the field, so the summary below always shows a number that is in the
            // store.
            try {
                int v = Integer.valueOf(str);
                prefStore.setIntSetting(ns, id, v);
                if ("spitz.call" == ns) {
                    CallControl.syncIntConfig(id, v);
                }
            } catch (NumberFormatException e) {
                str = "" + prefStore.getIntSettingValue(ns, id);
                epf.setText(str);
            }
        } else {
            // ストアの値を取得しpreferenceにセットする
            str = "" + prefStore.getIntSettingValue(ns, id);
            epf.setText(str);
        }

        // The comparison is on text, not on the parsed number, so the suffix depends on the exact
        // characters in the field.
        if (str.equals(getDefaultLabel(def_str_id)))
            epf.setSummary(str + " (default)");
        else
            epf.setSummary(str);
    }

    /**
     * Each key maps to one namespace and id plus a resource for its default label; keys not listed
     * are ignored, so events for other SharedPreferences keys do nothing.
     */
    protected void syncPreference(SharedPreferences prefs, String key,
        boolean applyPrefToSettings) {
        if ("pref_flow_recover_base".equals(key)) {
            syncIntPrefWithDefault(key, "framework",
                65560,
                applyPrefToSettings, ImsTypeHolder.StringIds.flowRecoverBaseDefault());
        } else if ("pref_flow_recover_max".equals(key)) {
            syncIntPrefWithDefault(key, "framework",
                65561,
                applyPrefToSettings, ImsTypeHolder.StringIds.flowRecoverMaxDefault());
        } else if ("pref_reg_expires".equals(key)) {
            syncIntPrefWithDefault(key, "framework.core",
                65539, applyPrefToSettings,
                ImsTypeHolder.StringIds.regExpiresDefault());
        } else if ("pref_session_expires".equals(key)) {
            syncIntPrefWithDefault(key, "spitz.call",
                65542,
                applyPrefToSettings, ImsTypeHolder.StringIds.sessionExpiresDefault());
        } else if ("pref_ping_interval".equals(key)) {
            syncIntPrefWithDefault(key, "framework",
                65558,
                applyPrefToSettings, ImsTypeHolder.StringIds.pingIntervalDefault());
        } else if ("pref_pong_expires".equals(key)) {
            syncIntPrefWithDefault(key, "framework",
                65559,
                applyPrefToSettings, ImsTypeHolder.StringIds.pongExpiresDefault());
        } else if ("pref_send_invite_timer".equals(key)) {
            syncIntPrefWithDefault(key, "spitz.call",
                65545,
                applyPrefToSettings, ImsTypeHolder.StringIds.sendInviteTimerDefault());
        } else if ("pref_invite_response_timer".equals(key)) {
            syncIntPrefWithDefault(key, "spitz.call",
                65546,
                applyPrefToSettings, ImsTypeHolder.StringIds.inviteResponseTimerDefault());
        } else if ("pref_tcp_recovery_x1".equals(key)) {
            syncIntPrefWithDefault(key, DefaultKeys.DEFAULT_KEY,
                VoipConfig.I_TIMER_X1,
                applyPrefToSettings, ImsTypeHolder.StringIds.tcpRecoveryX1Default());
        } else if ("pref_tcp_recovery_x2_1".equals(key)) {
            syncIntPrefWithDefault(key, DefaultKeys.DEFAULT_KEY,
                VoipConfig.I_TIMER_X2_1,
                applyPrefToSettings, ImsTypeHolder.StringIds.tcpRecoveryX2_1Default());
        } else if ("pref_tcp_recovery_x2_2".equals(key)) {
            syncIntPrefWithDefault(key, DefaultKeys.DEFAULT_KEY,
                VoipConfig.I_TIMER_X2_2,
                applyPrefToSettings, ImsTypeHolder.StringIds.tcpRecoveryX2_2Default());
        } else if ("pref_reg_recovery_guard_timer".equals(key)) {
            // This entry takes its default label id from ServiceLocator.ServiceKey rather than
            // ImsTypeHolder.StringIds.
            syncIntPrefWithDefault(key, "beagle",
                1114132,
                applyPrefToSettings, ServiceLocator.ServiceKey.regRecoveryGuardTimerDefault());
        }
    }

    /**
     * All keys are synced in load mode, so the store is only read and each field and summary is
     * refreshed.
     */
    protected void syncAllPreferences() {
        final SharedPreferences defaultPrefs =
            PreferenceManager
            .getDefaultSharedPreferences(this);
        syncPreference(defaultPrefs, "pref_flow_recover_base", false);
        syncPreference(defaultPrefs, "pref_flow_recover_max", false);
        syncPreference(defaultPrefs, "pref_reg_expires", false);
        syncPreference(defaultPrefs, "pref_session_expires", false);
        syncPreference(defaultPrefs, "pref_ping_interval", false);
        syncPreference(defaultPrefs, "pref_pong_expires", false);
        syncPreference(defaultPrefs, "pref_send_invite_timer", false);
        syncPreference(defaultPrefs, "pref_invite_response_timer", false);
        syncPreference(defaultPrefs, "pref_tcp_recovery_x1", false);
        syncPreference(defaultPrefs, "pref_tcp_recovery_x2_1", false);
        syncPreference(defaultPrefs, "pref_tcp_recovery_x2_2", false);
        syncPreference(defaultPrefs, "pref_reg_recovery_guard_timer", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.trace("Com9904Activity", "onCreate");
        super.onCreate(savedInstanceState);

        // ImsTypeHolder.PrefResourcesから設定画面のXMLを読み出す
        setPreferenceFragment(ImsTypeHolder.PrefResources.com9904());

        // Fetched once here rather than in onResume, so onPause and onResume register and
        // unregister on the same instance.
        defaultPrefs =
            PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onPause() {
        Logger.trace("Com9904Activity", "onPause");
        super.onPause();

        defaultPrefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        VoipUtils.saveBeagleTimestampFor(this);
    }

    @Override
    public void onResume() {
        Logger.trace("Com9904Activity", "onResume");
        super.onResume();

        // The store is created before the fill and the listener registered after it, so values
        // written into fields during the fill are not written back to the store.
        prefStore = new SettingsHandler(this);
        syncAllPreferences();

        defaultPrefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    private class SharedPrefListener
        implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * A null key is skipped; any other key goes to syncPreference in apply mode.
         */
        public void onSharedPreferenceChanged(SharedPreferences prefs,
            String key) {

            Logger.trace("Com9904Activity", "onSharedPreferenceChanged; key=[" + key + "]");

            // preferenceが変更された時のキーがnullの場合処理をしない
            if (key == null) return;
            // preferenceに応じた各種設定をアプリケーションに反映する
            syncPreference(prefs, key, true);
        }
    }
}
