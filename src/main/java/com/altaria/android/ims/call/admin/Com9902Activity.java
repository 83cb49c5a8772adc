/*
 * Shows the phone number, SIP user name and password on a preference screen and keeps them in step
 * with the SettingsHandler store. On each resume a new store is created, syncAllPreferences copies
 * every stored value into its field with update false and attaches the validator, and only then is
 * the change listener registered on the default SharedPreferences; onPause removes it again. A
 * user edit first passes PreferenceValidator, which can reject it with a dialog; an accepted value
 * is persisted, and the listener then calls syncPreference with update true to copy it into the
 * store. prefStore is null until the first onResume, so no sync method may run before it.
 */
package com.altaria.android.ims.call.admin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.agc.DialogHelper;
import app.agc.PhoneNumberFormat;
import app.analytics.VoipUtils;
import app.ims.SettingsHandler;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder;

import util.Logger;

/**
 * 9902表示に対応するActivityクラス
 *
 */

public class Com9902Activity extends BasePreferenceActivity
    implements DefaultKeys {
    // IMSのパラメータを読み出すためのクラス
    protected SettingsHandler prefStore;
    // パラメータの値が正しいかど検証するためのクラス
    protected final PreferenceValidator validator = new PreferenceValidator();
    // 電話番号、SIPユーザ名、パスワードが変更された時に呼び出されるリスナー
    private final SharedPrefListener prefListener = new SharedPrefListener();

    /**
     *  電話番号が更新された時に呼び出されるメソッド
     *  @param telno 更新された電話番号
     */
    protected void onTelnoUpdated(String telno) {
        // SIPドメインを読み出す
        prefStore.getStringSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.S_SIP_DOMAIN);
    }

    /**
     * preferenceの各種設定をシステムに適用するメソッド.
     * SharedPreferenceChangeListenerから呼び出される
     * 
     * @param prefs SharedPreferences
     * @param key 変更された設定項目のキー
     */
    protected void syncPreference(final SharedPreferences prefs, final String key,
        final boolean update) {
        // 電話番号の設定値がアプリに適用された時に呼び出される
        if ("pref_telno".equals(key)) {
            // One field serves both directions: update false fills the field from the store, and
            // update true means the user's accepted value is already in SharedPreferences and must
            // be copied into the store.
            final EditTextPreference pf = (EditTextPreference) findPref("pref_telno");
            // The validator is attached on the initial fill, which runs on every onResume, so it
            // is always in place before the user can edit.
            if (!update) {
                // 画面開いた時に表示
                pf.setText(prefStore.getStringSettingValue(DefaultKeys.DEFAULT_KEY,
                    VoipConfig.S_TELNO));
                pf.setOnPreferenceChangeListener(validator); // 入力エラーなどのバリデーション
            }
            // The text is now either the stored value just set or the accepted user input, so the
            // summary and the store write below use the same string.
            final String v = pf.getText();
            // Formatting relies on PhoneNumberFormat.init from onCreate, which has always run by
            // the time onResume reaches this point.
            pf.setSummary(PhoneNumberFormat.normalizeNumber(v, null));

            // 値が変更された時の対応
            if (update) {
                prefStore.getStringSettingValue(
                    DefaultKeys.DEFAULT_KEY, VoipConfig.S_SIP_DOMAIN);
                // The hook below is called only after this write, so an override of onTelnoUpdated
                // already finds the new number in the store.
                prefStore.setStringSetting(DEFAULT_KEY, VoipConfig.S_TELNO, v);
                onTelnoUpdated(v); // 電話番号更新に伴う処理
            }
        } else if ("pref_sipid".equals(key)) {
            // SIPユーザ名の設定値がアプリに適用された時に呼び出される
            final EditTextPreference pf = (EditTextPreference) findPref("pref_sipid");
            // Same fill-then-validate pattern as the phone number, but the value lives in the
            // "framework" namespace and the summary shows the raw text without formatting.
            if (!update) {
                pf.setText(prefStore.getStringSettingValue("framework",
                    196615));
                pf.setOnPreferenceChangeListener(validator);
            }
            final String v = pf.getText();
            pf.setSummary(v);

            // 値が変更された時の処理
            if (update) {
                // Writes to the same namespace and id the field was filled from, so a value read
                // on resume and saved unchanged round-trips exactly.
                prefStore.setStringSetting("framework",
                    196615, v);
            }
        } else if ("pref_passwd".equals(key)) {
            syncPasswordPref(update);
        }
    }

    /**
     * preferenceの各種設定をシステムに適用するメソッド
     */
    protected void syncAllPreferences() {
        // The three keys are synced with update false, so nothing is written to the store here;
        // syncPreference reads from the fields and the store, not from the SharedPreferences
        // passed in.
        final SharedPreferences defaultPrefs = PreferenceManager
            .getDefaultSharedPreferences(this);
        syncPreference(defaultPrefs, "pref_telno", false);
        syncPreference(defaultPrefs, "pref_sipid", false);
        syncPreference(defaultPrefs, "pref_passwd", false);
    }

    /**
     * バスワードの設定値がアプリに適用された時に呼び出される
     */
    protected void syncPasswordPref(boolean update) {
        // The password is read from and written to the "beagle" namespace under a single id, using
        // the same fill-then-validate pattern as the other two fields.
        final EditTextPreference pf = (EditTextPreference) findPref("pref_passwd");
        if (!update) {
            pf.setText(prefStore.getStringSettingValue("beagle",
                1245186));
            pf.setOnPreferenceChangeListener(validator);
        }
        // The summary masks the password with one asterisk per character, e.g. "abc1" becomes
        // "****", so only its length is shown.
        final String v = pf.getText();
        String s = "";
        for (int i = 0; i < v.length(); i++)
            s += "*";
        pf.setSummary(s);

        // 値が変更された時に呼び出される
        if (update) {
            prefStore.setStringSetting("beagle", 1245186, v);
        }
    }

    /**
     * パスワードの値に対するバリデーターメソッド.
     * 
     * @param value 検証対象
     * @return 検証結果. 正しくなかったら false.
     */
    protected boolean validatePassword(String value) {
        // A value passes only if it is non-null, non-empty and made entirely of printable ASCII
        // from '!' to '~' (0x21 to 0x7E), so spaces and non-ASCII characters fail; e.g. "p@ss!"
        // passes and "pass word" fails. On failure a dialog explains why and false is returned, so
        // the preference keeps its old value.
        boolean rc = false;

        if (value != null && value.length() != 0) {
            // validate sippwd
            if (value.matches("[!-~]+"))
                rc = true;
            else {
                final Dialog dialog = new AlertDialog.Builder(this).setMessage(
                    ImsTypeHolder.StringIds.passwordInvalidMessage()).setNeutralButton(
                        ImsTypeHolder.StringIds.dialogOkText(),
                        new DialogInterface.OnClickListener() {

                            // The OK handler is empty because AlertDialog buttons close the dialog
                            // themselves, returning the user to the settings screen.
                            public void onClick(DialogInterface dialog,
                                int which) {

                            }
                        }).create();
                dialog.show();
                DialogHelper.showDialog(this, dialog);
            }

        } else {
            // A null or empty value gets its own message, separate from the one for invalid
            // characters.
            final Dialog dialog = new AlertDialog.Builder(this).setMessage(
                ImsTypeHolder.StringIds.passwordEmptyMessage()).setNeutralButton(
                    ImsTypeHolder.StringIds.dialogOkText(),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            dialog.show();
            DialogHelper.showDialog(this, dialog);
        }

        return rc;
    }

    /**
     * SIPユーザ名の値に対するバリデーターメソッド
     * 
     * @param value 検証対象
     * @return 検証結果. 正しくなかったら false.
     */
    protected boolean validateSipId(String value) {
        // Applies the same printable-ASCII rule as validatePassword, differing only in the
        // messages shown.
        boolean rc = false;
        if (value != null && value.length() != 0) {
            // validate sipid
            if (value.matches("[!-~]+"))
                rc = true;
            else {
                final Dialog dialog = new AlertDialog.Builder(this).setMessage(
                    ImsTypeHolder.StringIds.sipIdInvalidMessage()).setNeutralButton(
                        ImsTypeHolder.StringIds.dialogOkText(),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                int which) {

                            }
                        }).create();
                dialog.show();
                DialogHelper.showDialog(this, dialog);
            }

        } else {
            final Dialog dialog = new AlertDialog.Builder(this).setMessage(
                ImsTypeHolder.StringIds.sipIdEmptyMessage()).setNeutralButton(
                    ImsTypeHolder.StringIds.dialogOkText(),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            dialog.show();
            DialogHelper.showDialog(this, dialog);
        }
        return rc;
    }

    /**
     * 電話番号の値に対するバリデーターメソッド
     * 
     * @param value 検証対象
     * @return 検証結果. 正しくなかったら false.
     */
    protected boolean validateTelno(String value) {
        // Checks run in a fixed order and the first failure picks the message: empty, longer than
        // 11, shorter than 11, not starting with "050", then any non-digit. For example
        // "0501234567" (10 chars) is too short, "09012345678" fails the prefix, "050-1234567" (11
        // chars) passes length and prefix but fails the digit check, and "05012345678" is
        // accepted.
        boolean rc = false;

        if (value != null && value.length() != 0) {
            // validate telno
            if (value.length() > 11) {
                final Dialog dialog = new AlertDialog.Builder(this).setMessage(
                    ImsTypeHolder.StringIds.telnoTooLongMessage()).setNeutralButton(
                        ImsTypeHolder.StringIds.dialogOkText(),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                int which) {

                            }
                        }).create();
                dialog.show();
                DialogHelper.showDialog(this, dialog);
            } else if (value.length() < 11) {
                final Dialog dialog = new AlertDialog.Builder(this).setMessage(
                    ImsTypeHolder.StringIds.telnoTooShortMessage()).setNeutralButton(
                        ImsTypeHolder.StringIds.dialogOkText(),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                int which) {

                            }
                        }).create();
                dialog.show();
                DialogHelper.showDialog(this, dialog);
            } else if (!value.startsWith("050")) {
                final Dialog dialog = new AlertDialog.Builder(this).setMessage(
                    ImsTypeHolder.StringIds.telnoPrefixMessage()).setNeutralButton(
                        ImsTypeHolder.StringIds.dialogOkText(),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                int which) {

                            }
                        }).create();
                dialog.show();
                DialogHelper.showDialog(this, dialog);
            } else {
                // Only the ASCII characters '0' to '9' count, so full-width or other Unicode
                // digits are rejected even though Character.isDigit would accept them.
                boolean digit = true;
                for (int i = 0, imax = value.length(); i < imax; i++) {
                    char ch = value.charAt(i);
                    if (!('0' <= ch && ch <= '9')) {
                        digit = false;
                        break;
                    }
                }

                if (digit)
                    rc = true;
                else {
                    final Dialog dialog = new AlertDialog.Builder(this).setMessage(
                        ImsTypeHolder.StringIds.telnoNotDigitMessage()).setNeutralButton(
                            ImsTypeHolder.StringIds.dialogOkText(),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                    int which) {

                                }
                            }).create();
                    dialog.show();
                    DialogHelper.showDialog(this, dialog);
                }
            }
        } else {
            final Dialog dialog = new AlertDialog.Builder(this).setMessage(
                ImsTypeHolder.StringIds.telnoEmptyMessage()).setNeutralButton(
                    ImsTypeHolder.StringIds.dialogOkText(),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            dialog.show();
            DialogHelper.showDialog(this, dialog);
        }
        return rc;
    }

    /**
     * システムが初期生成される時に呼び出されるメソッド.<br/>
     * 設定画面の処理を設定する
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the screen layout and the number formatter are set up here; the store and the field
        // values are loaded in onResume, so they are refreshed every time the screen returns.
        Logger.trace("Com9902Activity", "onCreate");
        super.onCreate(savedInstanceState);

        // ImsTypeHolder.PrefResourcesから設定画面のXMLを読み出す
        setPreferenceFragment(ImsTypeHolder.PrefResources.com9902());

        // PhoneNumberFormatクラスを初期化する
        PhoneNumberFormat.init(this);
    }

    /**
     * 画面が一時停止した時に呼び出される
     */
    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so the listener is attached
        // only while the screen is in the foreground and never twice.
        Logger.trace("Com9902Activity", "onPause");
        super.onPause();

        // リスナーを解除する
        final SharedPreferences defaultPrefs = PreferenceManager.
                                                   getDefaultSharedPreferences(this);
        defaultPrefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        VoipUtils.saveBeagleTimestampFor(this);
    }

    /**
     * 画面が表示されるときに呼び出されるメソッド
     */
    @Override
    public void onResume() {
        // The order matters: the store must exist before syncAllPreferences reads it, and the
        // listener is registered only after the fill, so the setText calls that persist stored
        // values are not taken as user edits and written back.
        Logger.trace("Com9902Activity", "onResume");
        super.onResume();

        // 最初にpreferenceの各種設定をアプリケーションに反映する
        prefStore = new SettingsHandler(this);
        syncAllPreferences();

        // リスナを設定する
        final SharedPreferences defaultPrefs = PreferenceManager.
                                                   getDefaultSharedPreferences(this);
        defaultPrefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * preferenceが変わったときに呼び出されるリスナーのクラス
     * 電話番号、SIPユーザ名、パスワードのいずれかのpreferenceが
     * 変わるたびに呼び出される
     *
     */
    private class SharedPrefListener
        implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Runs for every key in the default SharedPreferences; syncPreference ignores keys other
         * than the three handled here.
         */
        public void onSharedPreferenceChanged(SharedPreferences prefs,
            String key) {

            // The key is logged but never the value, so the password does not reach the trace log
            // through this path.
            Logger.trace("Com9902Activity", "onSharedPreferenceChanged; key=[" + key + "]");

            // preferenceが変更された時のキーがnullの場合処理をしない
            if (key == null) return;

            // preferenceに応じた各種設定をアプリケーションに反映する
            syncPreference(prefs, key, true);
        }
    }

    /**
     * preferenceが変更される時に入力値を検証するリスナーのクラス
     * 電話番号、SIPユーザ名、パスワードが変更された時に呼び出される
     */
    private class PreferenceValidator
        implements Preference.OnPreferenceChangeListener {
        /**
         * Runs before the new value is persisted; returning false discards the edit, so the store
         * and the SharedPreferences listener never see a rejected value.
         */
        public boolean onPreferenceChange(Preference pf, Object value) {

            // preference設定画面で変更された場所のキー
            final String key = pf.getKey();

            // preference設定画面で変更された後の新しい値
            final String newValue = ((String) value);

            // The password is masked in the log; the other two values are logged in full.
            Logger.debug("Com9902Activity", "onPreferenceChange Key:" + key
                + " newValue:" + ("pref_passwd".equals(key) ? "****" : newValue));
            // Starts as true so that any key other than the three checked below is accepted
            // unchanged.
            boolean rc = true;

            // 変更された値によって処理を分ける
            // 電話番号
            if ("pref_telno".equals(key)) {
                rc = validateTelno(newValue);
            } else if ("pref_sipid".equals(key)) {
                // SIPユーザ名
                rc = validateSipId(newValue);
            } else if ("pref_passwd".equals(key)) {
                // パスワード
                rc = validatePassword(newValue);
            }
            return rc;
        }
    }
}
