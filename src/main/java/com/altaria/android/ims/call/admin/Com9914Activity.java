/*
 * Debug settings screen built on BaseDebugAppSettingsActivity: the getter overrides hand the base
 * class the layout and preference keys it works with. Loading and change handling go through
 * refreshAllPreferences and applyPreferenceChange, each calling the base first. This class adds an
 * auto-boot checkbox and a Wi-Fi lock checkbox synced against two "framework.core" settings, plus
 * a log-enable timeout kept as a long. A menu item zips the crash log folder and hands it to a
 * mail app. Pause also saves a timestamp through VoipUtils.
 */
package com.altaria.android.ims.call.admin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.FileProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import app.analytics.VoipUtils;
import app.ims.SettingsHandler;
import app.locator.AppConfig;
import app.voip.settings.VoipConfig;

import com.altaria.android.ims.call.ImsTypeHolder;

import java.io.File;
import java.io.IOException;

import util.AppUtils;
import util.FileUtils;
import util.Logger;
import util.ZipUtils;

public class Com9914Activity extends BaseDebugAppSettingsActivity {

    /**
     * Logger tag name.
     */
    private static final String TAG = "Com9914Activity";

    @Override
    protected String getLogLevelKey() {
        return "pref_log_level";
    }

    @Override
    protected String getCrashMaxFilesKey() {
        return "pref_crash_max_files";
    }

    @Override
    protected String getFirebaseEnabledKey() {
        return "pref_firebase_enabled";
    }

    @Override
    protected int getContentViewId() {
        return ImsTypeHolder.PrefResources.debugSettings();
    }

    @Override
    protected String getTagName() {
        // Returns the same text as TAG.
        return "Com9914Activity";
    }

    @Override
    protected String getServiceRecoveryIntervalKey() {
        return "pref_service_recovery_interval";
    }

    /**
     * The same mail address preference also supplies the recipient in sendCrashReport.
     */
    @Override
    protected String getSummaryKeyA() {
        return "pref_mail_addr";
    }

    @Override
    protected String getSummaryKeyB() {
        return "pref_mail_password";
    }

    @Override
    protected String getListKey() {
        return "pref_logcat_filter_level";
    }

    @Override
    protected String getStringKey() {
        return "pref_logcat_filter_tags";
    }

    @Override
    protected String getPrimaryIntKey() {
        return "pref_logcat_max_files";
    }

    @Override
    protected String getSecondaryIntKey() {
        return "pref_logcat_max_size";
    }

    /**
     * Returns null when the key has no preference on screen; that null then becomes the only entry
     * in the recipient array.
     */
    private String getEditTextValue(String key) {
        final EditTextPreference ep = (EditTextPreference) findPreference(key);
        return ep != null ? ep.getText() : null;
    }

    /**
     * 自動起動設定（ ON / OFF ）の設定値表示更新.
     * @param isSet 設定フラグ
     */
    private void syncAutoBootPref(boolean isSet){

        boolean bval;

        // With isSet false the stored flag is copied into the checkbox first; with isSet true the
        // checkbox state is written every time, with no change check.
        final CheckBoxPreference pref
           = (CheckBoxPreference) findPreference("pref_auto_boot");

        if (pref != null) {

            if (!isSet) {
                bval = this.getSettings().isEnabledSetting(
                       "framework.core",
                       131076);
                pref.setChecked(bval);
                Logger.verbose(TAG, "refreshAutoBoot: load bval=[" + bval + "]");
            }
            bval = pref.isChecked();
            if (isSet) {
                this.getSettings().setBooleanSetting(
                        "framework.core",
                        131076, bval);
                Logger.verbose(TAG, "refreshAutoBoot: saved bval=[" + bval + "]");
            }
        }
    }

    /**
     * WiFiロック設定（ ON / OFF ）の設定値表示更新.
     * @param isSet 設定フラグ
     */
    private void syncWifiLockPref(boolean isSet){

        boolean bval;

        // Same load and store steps as syncAutoBootPref, for a different framework.core setting.
        final CheckBoxPreference pref
           = (CheckBoxPreference) findPreference("pref_wifi_lock");

        if (pref != null) {

            if (!isSet) {
                bval = this.getSettings().isEnabledSetting(
                       "framework.core",
                       131078);
                pref.setChecked(bval);
                Logger.verbose(TAG, "refreshWifiLock: load bval=[" + bval + "]");
            }
            bval = pref.isChecked();
            if (isSet) {
                this.getSettings().setBooleanSetting(
                        "framework.core",
                        131078, bval);
                Logger.verbose(TAG, "refreshWifiLock: saved bval=[" + bval + "]");
            }
        }
    }

    /**
     * クラッシュログをZIPにしてメールで送信する.
     */
    private void sendCrashReport() {

        // Both the folder and the zip name come from string resources, turned into storage files
        // by FileUtils.
        final SettingsHandler settingsHandlerDebugInfo = new SettingsHandler( this );
        final File crashLogDirHandler = FileUtils.getStorageFile(this,
                settingsHandlerDebugInfo.getStringResource(ImsTypeHolder.StringIds.crashLogDir()) );

        File crashReportZipName = FileUtils.getStorageFile(this,
                settingsHandlerDebugInfo.getStringResource(ImsTypeHolder.StringIds.crashReportZip()) );

        // When the folder is missing or empty, nothing is zipped and no intent is started.
        if(!FileUtils.isNonEmptyDirectory(crashLogDirHandler)){
            // ログディレクトリが存在しない場合は処理終了
            return;
        }

        try {
            // Zipファイルを作成する
            ZipUtils.zipFolder(crashLogDirHandler, crashReportZipName);

            String toAddress = getEditTextValue("pref_mail_addr");
            String subject = settingsHandlerDebugInfo
                    .getStringResource(ImsTypeHolder.StringIds.crashReportSubject());
            String body = settingsHandlerDebugInfo
                    .getStringResource(ImsTypeHolder.StringIds.crashReportBody());

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { toAddress });
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);

            Uri uri = Uri.fromFile(crashReportZipName);
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            // FileProvider経由のURIで上書きする
            Uri uriCompat = FileProvider.getUriForFile(this,
                    AppConfig.logoutPath, crashReportZipName);
            // getUriForFile resolves the zip through the provider authority AppConfig.logoutPath,
            // and this content URI is what the receiving app gets as the attachment.
            intent.putExtra(Intent.EXTRA_STREAM, uriCompat);

            intent.setType("application/zip");

            AppUtils.startActivitySafely( this, intent);

        } catch (IOException e) {

            // A failure while zipping ends here with a log entry, and no intent is started.
            Logger.error(TAG, "failed to send crash report", e);
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    // onCreate（） メソッドオーバーライド：アクティビティ初期化処理 Class Initialize Processing
    //-----------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //-----------------------------------------------------------------------------------------------------------
    // onCreateOptionsMenu（） メソッドオーバーライド：オプションメニューの追加
    //-----------------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item id 2 is the value onOptionsItemSelected switches on; the two must stay equal.
        final int BUTTON3 = 2;

        // 送信ボタンを作成
        menu.add(0, BUTTON3, 0, ImsTypeHolder.StringIds.sendMenu()).setIcon(
                android.R.drawable.ic_menu_send);
        return super.onCreateOptionsMenu(menu);
    }

    //-----------------------------------------------------------------------------------------------------------
    // onOptionsItemSelected（） メソッドオーバーライド：オプションメニューの選択
    //---------------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // 処理を分岐する
        switch (item.getItemId()) {

        case 2: // 送信ボタンクリック時処理
            sendCrashReport();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void applyPreferenceChange(SharedPreferences sp, String key, boolean isSet) {

        // The base class handles its own keys first; the three keys below are then handled here.
        super.applyPreferenceChange(sp, key, isSet);

        if ("pref_auto_boot".equals(key)) {
            syncAutoBootPref(isSet);

        } else if ("pref_wifi_lock".equals(key)) {
            syncWifiLockPref(isSet);

        } else if ("pref_log_enable_timeout".equals(key)) {
            // The timeout is kept as a long under VoipConfig.L_LOG_TIMEOUT_MS through the base's
            // refreshLongPreference.
            refreshLongPreference(
                    key, VoipConfig.L_LOG_TIMEOUT_MS, isSet);
        }
    }

    @Override
    protected void refreshAllPreferences() {
        // After the base load pass, the Wi-Fi lock and log timeout keys are loaded from the store
        // with isSet false.
        super.refreshAllPreferences();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        applyPreferenceChange(sharedPref, "pref_wifi_lock", false);
        applyPreferenceChange(sharedPref, "pref_log_enable_timeout", false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on each pause, as the OSS settings screen also does.
        VoipUtils.saveBeagleTimestampFor(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
