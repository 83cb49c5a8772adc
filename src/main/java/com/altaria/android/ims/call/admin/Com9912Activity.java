/*
 * Shows the OSS connection settings as preferences and keeps them in step with a SettingsHandler
 * store. On each resume a new SettingsHandler is built, and every listed key is loaded from the
 * store into its widget with isSet false. Only then is the change listener registered, and later
 * edits come back through it with isSet true and are written to the store. The bool, string and
 * int sync helpers each return whether widget and store differed. A difference on the secure flag,
 * server address, port or certificate check also binds to the IMS service to call
 * removeHttpClient, and the listener is removed on pause.
 */
package com.altaria.android.ims.call.admin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import app.analytics.VoipUtils;
import app.ims.SettingsHandler;
import app.screen.ImsServiceResolver;
import app.settings.OssUtil;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;

import com.garrebex.voip.android.com050plus.service.IpphoneService2;
import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.util.EditIntegerPreference;

import util.Logger;

public class Com9912Activity extends BasePreferenceActivity implements DefaultKeys {

    /**
     * Logger tag name.
     */
    private static final String TAG = "Com9912Activity";
    /**
     * Fetched once in onCreate; the listener is registered on and unregistered from this same
     * object.
     */
    private SharedPreferences defaultPrefs;
    /**
     * Replaced on every onResume before loadAllPreferences runs; every sync helper reads and
     * writes through it, so none of them may run before the first onResume.
     */
    private SettingsHandler settings;

    private PrefChangeListener prefListener = new PrefChangeListener();

    private class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            Logger.info(TAG, "onSharedPreferenceChanged; key=[" + key + "]");

            // A null key names no single preference, so there is nothing to route to
            // applyPrefChange.
            if (key == null) {
                return;
            }
            // isSet true: the changed value is taken from its widget and pushed into settings.
            applyPrefChange(sharedPreferences, key, true);
        }
    }

    /**
     * OSS設定項目を読み込んで画面に表示する。
     */
    private void loadAllPreferences() {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);

        // isSet false copies stored values into the widgets. For the four connection keys a
        // difference found here also returns true and so calls refreshHttpClient, even during this
        // load pass.
        applyPrefChange(sharedPref, "pref_use_oss", false);
        applyPrefChange(sharedPref, "pref_is_secure", false);
        applyPrefChange(sharedPref, "pref_oss_server_addr", false);
        applyPrefChange(sharedPref, "pref_oss_server_port", false);
        applyPrefChange(sharedPref, "pref_is_check_cert", false);
        applyPrefChange(sharedPref, "pref_customer_control_url", false);
        applyPrefChange(sharedPref, "pref_ap_version", false);
        applyPrefChange(sharedPref, "pref_if_version", false);
        applyPrefChange(sharedPref, "pref_timer_y", false);
        applyPrefChange(sharedPref, "pref_http_request_timeout", false);
        applyPrefChange(sharedPref, "pref_http_retry_interval", false);
        applyPrefChange(sharedPref, "pref_confirm_state_timer", false);
    }

    /**
     * Routes one key to the sync helper of its type, tying each key to one VoipConfig setting id;
     * the sp argument is not read, and a key not listed is only logged.
     */
    private void applyPrefChange(SharedPreferences sp, String key, boolean isSet) {
        if (key.equals("pref_use_oss")) {
            // OSSを使用する
            syncBoolPref("pref_use_oss", VoipConfig.B_USE_OSS, isSet);
        } else if (key.equals("pref_is_secure")) {
            // SSL設定
            if (syncBoolPref("pref_is_secure", VoipConfig.B_OSS_IS_SECURE, isSet)) {
                // Runs only when a helper reported a difference, so saving an unchanged value
                // skips the service bind.
                refreshHttpClient();
            }
        } else if (key.equals("pref_oss_server_addr")) {
            // OSSサーバーアドレス
            if (syncStringPref("pref_oss_server_addr", VoipConfig.S_OSS_SERVER_ADDRESS, isSet)) {
                refreshHttpClient();
            }
        } else if (key.equals("pref_oss_server_port")) {
            // OSSサーバーポート
            if (syncIntPref("pref_oss_server_port", VoipConfig.I_OSS_SERVER_PORT, isSet)) {
                refreshHttpClient();
            }
        } else if (key.equals("pref_is_check_cert")) {
            // SSL証明書確認
            if (syncBoolPref("pref_is_check_cert", VoipConfig.B_OSS_IS_CHECK_CERT, isSet)) {
                refreshHttpClient();
            }
        } else if (key.equals("pref_customer_control_url")) {
            // 顧客制御URL
            syncStringPref("pref_customer_control_url", VoipConfig.S_CUSTOMER_CONTROL_URL, isSet);
        } else if (key.equals("pref_ap_version")) {
            // アプリバージョン
            syncStringPref("pref_ap_version", VoipConfig.S_AP_VERSION, isSet);
        } else if (key.equals("pref_if_version")) {
            // インターフェースバージョン
            syncStringPref("pref_if_version", VoipConfig.S_IF_VERSION, isSet);
        } else if (key.equals("pref_timer_y")) {
            // タイマーY
            syncIntPref("pref_timer_y", VoipConfig.I_TIMER_Y, isSet);
        } else if (key.equals("pref_http_request_timeout")) {
            // HTTP通信リクエストタイムアウト
            syncIntPref("pref_http_request_timeout", VoipConfig.I_HTTP_REQ_TIMEOUT, isSet);
        } else if (key.equals("pref_http_retry_interval")) {
            // HTTP通信リクエストリトライ間隔
            syncIntPref("pref_http_retry_interval", VoipConfig.I_HTTP_RETRY_INTERVAL, isSet);
        } else if (key.equals("pref_confirm_state_timer")) {
            // 状態確認タイマー（表題は更新しない）
            syncIntPref("pref_confirm_state_timer", VoipConfig.I_CONFIRM_STATE_TIMER, isSet, false);
        } else {
            // 未定義のキー
            Logger.warn(TAG, "Unknown preference key(" + key + ")");
        }
    }

    private void initApVersionDefault() {

        // Fills an empty or missing app version with OssUtil.getAppVersion; any non-empty text,
        // typed or stored, is kept as is.
        EditTextPreference pref = (EditTextPreference) findPreference("pref_ap_version");
        String val = pref.getText();

        if (val == null || val.length() == 0) {
            pref.setText(OssUtil.getAppVersion(this));
        }
    }

    /**
     * With isSet false, copies the stored flag into the checkbox and reports whether the checkbox
     * had differed; with isSet true, writes the checkbox state only when it differs from the
     * store. Example: stored true, checkbox false, isSet false leaves the box checked and returns
     * true.
     */
    private boolean syncBoolPref(String prefKey, int settingKey, boolean isSet) {

        boolean isChanged = false;

        CheckBoxPreference pref = (CheckBoxPreference) findPreference(prefKey);
        if (pref != null) {
            if (!isSet) {
                // Get user setting or default value.
                boolean storedVal = settings.isEnabledSetting(DEFAULT_KEY, settingKey);
                isChanged = storedVal != pref.isChecked();

                pref.setChecked(storedVal);
            }

            // Get user setting from preference.
            final boolean nextVal = pref.isChecked();


            if (isSet) {
                // Store setting value.
                if (nextVal != settings.isEnabledSetting(DEFAULT_KEY, settingKey)) {
                    settings.setBooleanSetting(DEFAULT_KEY, settingKey, nextVal);
                    isChanged = true;
                }
            }
        }

        return isChanged;
    }

    /**
     * Same load/store pattern for text values, and each call also rewrites the summary.
     */
    private boolean syncStringPref(String prefKey, int settingKey, boolean isSet) {

        boolean isChanged = false;

        EditTextPreference pref = (EditTextPreference) findPreference(prefKey);
        if (pref != null) {
            if (!isSet) {
                // Get user setting or default value.
                final String storedVal = settings.getStringSettingValue(DEFAULT_KEY, settingKey);
                // storedVal is the receiver of equals, so a null widget text simply counts as a
                // change.
                isChanged = !storedVal.equals(pref.getText());

                // Set user/default value to preference.
                pref.setText(storedVal);
            }

            // The summary marks the text that equals this value; example: text "abc" and this
            // value "abc" give summary "abc (default)", any other text is shown bare.
            final String defaultVal = settings.getStringSetting(DEFAULT_KEY, settingKey);

            String val = pref.getText();
            if (TextUtils.equals(val, defaultVal)) {
                val = val + " (default)";
            }
            pref.setSummary(val);

            if (isSet) {
                // Store setting value.
                final String nextVal = pref.getText();
                // Compared against a fresh read of the store, so a write happens only when the
                // edit really differs.
                if (!nextVal.equals(settings.getStringSettingValue(DEFAULT_KEY, settingKey))) {
                    settings.setStringSetting(DEFAULT_KEY, settingKey, nextVal);
                    isChanged = true;
                }
            }
        }

        return isChanged;
    }

    /**
     * Keeps summary updates on; only pref_confirm_state_timer passes false.
     */
    private boolean syncIntPref(String prefKey, int settingKey, boolean isSet) {
        return syncIntPref(prefKey, settingKey, isSet, true);
    }

    /**
     * editSummaryChk false leaves the summary untouched while loading and storing still happen.
     */
    private boolean syncIntPref(String prefKey, int settingKey, boolean isSet,
            boolean editSummaryChk) {

        boolean isChanged = false;

        EditTextPreference pref = (EditTextPreference) findPreference(prefKey);
        if (pref != null) {

            if (!isSet) {
                // Get user setting or default value.
                final int storedVal = settings.getIntSettingValue(DEFAULT_KEY, settingKey);
                final String nextValStr = pref.getText();

                // Empty or missing text counts as changed since there is nothing to compare, and
                // the || order keeps Integer.valueOf from seeing null or an empty string.
                isChanged = nextValStr == null || nextValStr.length() == 0
                        || storedVal != Integer.valueOf(nextValStr);

                // Set user/default value to preference.
                pref.setText(Integer.toString(storedVal));
            }

            final int defaultVal = settings.getIntSetting(DEFAULT_KEY, settingKey);
            // Text that does not parse as an int (a cleared field, for example) is replaced by
            // the stored value, which is used instead.
            int id = EditIntegerPreference.intOrStored(pref, () -> settings.getIntSettingValue(DEFAULT_KEY, settingKey));
            String nextValStr = pref.getText();
            // Example: widget value 30 with this value 30 gives summary "30 (default)"; a widget
            // value of 45 gives just "45".
            if (id == defaultVal) {
                nextValStr = nextValStr + " (default)";
            }
            if (editSummaryChk) {
                pref.setSummary(nextValStr);
            }

            if (isSet) {
                // Store setting value.
                if (id != settings.getIntSettingValue(DEFAULT_KEY, settingKey)) {
                    settings.setIntSetting(DEFAULT_KEY, settingKey, id);
                    isChanged = true;
                }
            }
        }

        return isChanged;
    }

    /**
     * Each call opens its own binding, so every connection-setting change costs one bind, call and
     * unbind cycle.
     */
    private void refreshHttpClient() {
        removeHttpClientViaService();
    }

    private void removeHttpClientViaService() {

        // The connection unbinds itself from both callbacks, so it lives only for the one
        // removeHttpClient call.
        final ServiceConnection conn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {

                Logger.debug(TAG, "onServiceDisconnected(removeHttpClient).");

                unbindService(this);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                Logger.debug(TAG, "onServiceConnected(removeHttpClient).");

                final IpphoneService2 stub = IpphoneService2.IpphoneServiceStub
                        .asInterface(service);
                try {
                    // A RemoteException is logged and the unbind below still runs.
                    stub.removeHttpClient();
                } catch (RemoteException e) {
                    Logger.error(TAG, "Failed to removeHttpClient. ", e);
                }

                unbindService(this);
            }
        };

        // The intent comes from the ImsServiceResolver returned by
        // SpitzApplication.getServiceObject; BIND_AUTO_CREATE starts the service if it is not
        // already running.
        final Intent i = ((ImsServiceResolver) SpitzApplication
                .getServiceObject(1))
                .createServiceIntent(Com9912Activity.this);
        bindService(i, conn, BIND_AUTO_CREATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        setPreferenceFragment(ImsTypeHolder.PrefResources.ossSettings());

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While paused no changes are written back, since nothing is listening.
        defaultPrefs.unregisterOnSharedPreferenceChangeListener(prefListener);

        VoipUtils.saveBeagleTimestampFor(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        settings = new SettingsHandler(this);

        loadAllPreferences();

        // Registered after the load so that the setText and setChecked calls made while loading,
        // which persist to these same preferences, do not come back as isSet true writes.
        defaultPrefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public void onPreferencesReady() {

        // Runs once the preference widgets exist; only the app version default is set here, while
        // the other values load in onResume.
        initApVersionDefault();
    }
}
