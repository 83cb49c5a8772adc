/*
 * Base activity for the support-function screens: it shows alert and progress dialogs, handles
 * keys, builds HTTP clients, stores preferences and checks server responses for its subclasses. A
 * message is stored in alertMessage first and read when the dialog is created and again when it is
 * prepared. Dialog requests made while the activity is not resumed are held in mPendingShowDialog
 * and shown on the next resume. Each alert is tied to a CommandCode that decides its close action
 * and the screen state recorded through OssUtil. validateOssResponse turns a response's ResultCode
 * into the matching alert. Back, search and menu keys are swallowed unless a subclass turns the
 * flag off.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;

import androidx.activity.OnBackPressedCallback;

import com.garrebex.voip.android.client.http.PersistentCookieStore;
import com.garrebex.voip.android.com050plus.service.IpphoneService2;
import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.BasicComActivity;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import app.http.DefaultSocketFactoryProvider;
import app.http.NonValidationHttpClientFactory;
import app.screen.ImsServiceResolver;
import app.screen.OssSettings.CommandCode;
import app.settings.OssUtil;

import api.request.BasicHttpErrorHandler;
import api.request.HttpRequestTask;
import api.response.BasicOssHttpResponse;
import api.response.BasicOssHttpResponse.ResultCode;
import api.response.OssSettingPresenter;

import util.CommonDialogFragment;
import util.Logger;
import util.TelephonyUtils;

import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;

/**
 * 通信サポート機能で使用するActivityの基底クラス
 */
public abstract class BasicOssActivity extends BasicComActivity {

    private static final String LOG_TAG = "BasicOssActivity";

    // メッセージ表示用ダイアログID
    private static final int
            DIALOG_OSS_ERROR_NONE = 1,
            DIALOG_OSS_ERROR_BACK = 2,
            DIALOG_OSS_ERROR_0101 = 3,
            DIALOG_OSS_ERROR_0201 = 4,
            DIALOG_OSS_ERROR_0601 = 5,
            DIALOG_OSS_ERROR_0701 = 6,
            DIALOG_OSS_ERROR_PW1 = 7,
            DIALOG_OSS_PROGRESS = 8;

    // アラートメッセージ
    private String alertMessage;

    // レスポンス受信中ダイアログを閉じた時のリスナー
    private DialogInterface.OnDismissListener dismissListener;

    // OSSリクエスト
    private HttpRequestTask ossSession;

    // ボタンを有効化するまでの遅延時間
    private static final int BUTTON_ENABLE_DELAY_MILLIS = 500;

    /**
     * Index into ignoringKey. All three flags start true, so each key is swallowed at first. Only
     * allowBackKey, ignoreBackKey and allowMenuKey change a flag, and nothing in this class clears
     * the search flag.
     */
    private static final int KEY_BACK = 0; // 通信サポート機能内での戻るキー操作無効化フラグ

    private static final int KEY_SEARCH = 1; // 通信サポート機能でのサーチキー操作無効化フラグ

    private static final int KEY_MENU = 2; // 通信サポート機能でのメニューキー操作無効化フラグ

    // 通信サポート機能での各キーの無効化フラグ
    private boolean[] ignoringKey = {
            true, true, true
    };

    /**
     * Cancels any request registered through setOssSession. The field is read once into a local,
     * so the null check and the cancel use the same task.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 通信サポート機能でのリクエストキャンセル
        HttpRequestTask task = ossSession;
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Lets the back callback registered in onCreate pass presses on instead of swallowing them.
     */
    protected void allowBackKey() {
        ignoringKey[KEY_BACK] = false;
    }

    /**
     * True between a resume hook and a pause hook. showOrDeferDialog uses it to decide whether a
     * dialog can be shown now.
     */
    private boolean mIsActive = false;

    /**
     * Holds at most one id, and -1 means none. A second deferred request replaces the first, so
     * only the latest one is shown on resume.
     */
    private int mPendingShowDialog = -1; // 後で表示するダイアログのID

    @Override
    public Dialog onCreateDialog(int id, Bundle args, CommonDialogFragment dialogFragment) {

        // All seven alert ids build their dialog from the shared alertMessage and differ only in
        // the CommandCode that picks the close action. A null code means the button only closes
        // the popup. The progress id returns a bare ProgressDialog that onPrepareDialog
        // configures. Any other id goes to the superclass.
        Logger.debug(LOG_TAG, "onCreateDialog. id=[" + getDialogIdName(id) + "]");

        Dialog dialog = null;
        switch (id) {
            // アラートダイアログ生成
            case DIALOG_OSS_ERROR_NONE:
                dialog = createAlertDialog(getAlertMessage(), null, dialogFragment);
                break;
            case DIALOG_OSS_ERROR_BACK:
                dialog = createAlertDialog(getAlertMessage(), CommandCode.NONE, dialogFragment);
                break;
            case DIALOG_OSS_ERROR_0101:
                dialog = createAlertDialog(getAlertMessage(), CommandCode.COM0101, dialogFragment);
                break;
            case DIALOG_OSS_ERROR_0201:
                dialog = createAlertDialog(getAlertMessage(), CommandCode.COM0201, dialogFragment);
                break;
            case DIALOG_OSS_ERROR_0601:
                dialog = createAlertDialog(getAlertMessage(), CommandCode.COM0601, dialogFragment);
                break;
            case DIALOG_OSS_ERROR_0701:
                dialog = createAlertDialog(getAlertMessage(), CommandCode.COM0701, dialogFragment);
                break;
            case DIALOG_OSS_ERROR_PW1:
                dialog = createAlertDialog(getAlertMessage(), CommandCode.COMPW1, dialogFragment);
                break;
            case DIALOG_OSS_PROGRESS:
                dialog = createProgressDialog();
                break;
            default:
                dialog = super.onCreateDialog(id, args, dialogFragment);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPauseBase() {
        // The flag is cleared before the superclass runs, so any dialog requested during or after
        // pausing is deferred.
        mIsActive = false;

        super.onPauseBase();
    }

    @Override
    protected void onResumeBase() {
        // The flag is set before the pending dialog is replayed. Because of this order,
        // showOrDeferDialog shows the dialog and resets mPendingShowDialog, rather than deferring
        // it again.
        mIsActive = true;

        super.onResumeBase();

        if (-1 != mPendingShowDialog) {
            // 表示が出来なかったダイアログが存在する場合
            showOrDeferDialog(mPendingShowDialog);
        }
    }

    // アラートダイアログ生成
    public Dialog createAlertDialog(String msg, final CommandCode screenId, CommonDialogFragment dialogFragment) {
        // The screen state is written through OssUtil when the dialog is built, not when the
        // button is clicked. Every listener chosen here resets that state to NONE on click.
        // Example: COM0201 takes the last branch, so clicking Close restarts the activity that
        // OssUtil maps to COM0201.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // A null message is shown as empty text rather than passed to the builder.
        if (msg != null) {
            builder.setMessage(msg);
        } else {
            builder.setMessage("");
        }
        // The dialog cannot be cancelled with back or an outside touch, so the Close button, with
        // its screen action, is the only way out.
        dialogFragment.setCancelable(false);

        if (screenId == null) {
            // ポップアップを閉じるだけ
            builder.setPositiveButton(R.string.common_close, createCloseListener());
            // With no target screen, the last screen recorded by OssUtil is written back as the
            // current state.
            OssUtil.setScreenState(this, OssUtil.getLastScreen(this));
        } else if (screenId == CommandCode.NONE) {
            // ポップアップを閉じてActivityを終了
            builder.setPositiveButton(R.string.common_close, createFinishListener());
            OssUtil.setScreenState(this, screenId);
        } else if (screenId == CommandCode.COM0101) {
            builder.setPositiveButton(R.string.common_close, createLogoutListener());
            OssUtil.setScreenState(this, screenId);
        } else if (screenId == CommandCode.COM0601) {
            builder.setPositiveButton(R.string.common_close, createBackToMainListener());
            OssUtil.setScreenState(this, screenId);
        } else {
            // 再起動して閉じるだけ
            builder.setPositiveButton(R.string.common_close, createScreenListener(screenId));
            OssUtil.setScreenState(this, screenId);
        }
        AlertDialog dialog = builder.create();
        return dialog;
    }

    public DialogInterface.OnClickListener createScreenListener(final CommandCode screenId) {
        // OssUtil resolves the activity class when the listener is built, not on each click.
        return createRestartActivityListener(OssUtil.getActivityForScreen(screenId));
    }

    public DialogInterface.OnClickListener createRestartActivityListener(
                                                final Class<? extends Activity> activityClass) {
        // Per Android's FLAG_ACTIVITY_CLEAR_TOP rule, if the target is already in the task, the
        // activities above it are finished and it comes to the front instead of being stacked
        // again.
        return new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                OssUtil.setScreenState(BasicOssActivity.this, CommandCode.NONE);
                Intent intent = new Intent(BasicOssActivity.this, activityClass);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        };
    }

    public DialogInterface.OnClickListener createCloseListener() {
        return new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only resets the screen state. The AlertDialog's own button handling closes the
                // popup.
                OssUtil.setScreenState(BasicOssActivity.this, CommandCode.NONE);
            }
        };
    }

    /**
     * Return to the main dialer, when the user touches the close button.
     */
    public DialogInterface.OnClickListener createLogoutListener() {
        return new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The state is reset before the dialer is launched.
                OssUtil.setScreenState(BasicOssActivity.this, CommandCode.NONE);
                OssUtil.startMainDialer(BasicOssActivity.this);
            }
        };
    }

    /**
     * When the user touches the close button, back to main dialer.
     * @return Listener
     */
    public DialogInterface.OnClickListener createBackToMainListener() {
        return new Dialog.OnClickListener() {
            // The class is looked up once, when the listener is created. The click always opens
            // the COM0601 activity, with CLEAR_TOP and the extra param_is_back_to_main set to true
            // for the target to read.
            private final Class<? extends Activity> activityClass = OssUtil.getActivityForScreen(CommandCode.COM0601);
            public void onClick(DialogInterface dialog, int which) {
                OssUtil.setScreenState(BasicOssActivity.this, CommandCode.NONE);
                Intent intent = new Intent(BasicOssActivity.this, activityClass);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("param_is_back_to_main", true);
                startActivity(intent);
            }
        };
    }

    /**
     * Finish current Activity when the user touch OK button.
     *
     * @return Listener
     */
    public DialogInterface.OnClickListener createFinishListener() {
        return new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                OssUtil.setScreenState(BasicOssActivity.this, CommandCode.NONE);
                // The screen state is reset before the activity is finished.
                finish();
            }
        };
    }

    public void showAlertByResId(int id) {
        // The resource id is resolved to text here, so the dialog keeps the string and not the id.
        showAlertMessage(getString(id));
    }

    public void showAlertByResIdWithScreen(int id, final CommandCode screenId) {
        showAlertMessageWithScreen(getString(id), screenId);
    }

    public void showAlertMessage(String msg) {
        setAlertMessage(msg);
        showOrDeferDialog(DIALOG_OSS_ERROR_NONE);
    }

    public void showAlertMessageWithScreen(String msg, final CommandCode screenId) {

        // The message is stored before screenId is checked. An unmapped code leaves alertMessage
        // changed but shows nothing. A null screenId throws NullPointerException at the enum
        // switch. Example: COM0701 maps to DIALOG_OSS_ERROR_0701, whose Close button restarts the
        // COM0701 activity.
        setAlertMessage(msg);

        int dialogId;
        switch (screenId) {
            case NONE:
                dialogId = DIALOG_OSS_ERROR_BACK;
                break;
            case COM0101:
                dialogId = DIALOG_OSS_ERROR_0101;
                break;
            case COM0201:
                dialogId = DIALOG_OSS_ERROR_0201;
                break;
            case COM0601:
                dialogId = DIALOG_OSS_ERROR_0601;
                break;
            case COM0701:
                dialogId = DIALOG_OSS_ERROR_0701;
                break;
            case COMPW1:
                dialogId = DIALOG_OSS_ERROR_PW1;
                break;
            default:
                Logger.error(LOG_TAG, "showAlertDialog. Invalid screenId(" + screenId + ")");
                return;
        }

        showOrDeferDialog(dialogId);
    }

    public void showAlertMessageOptional(String msg, final CommandCode screenId, boolean includesScreenId) {
        // When includesScreenId is false, screenId is ignored and a plain close-only alert is
        // shown.
        if (includesScreenId) {
            showAlertMessageWithScreen(msg, screenId);
        } else {
            showAlertMessage(msg);
        }
    }

    private void showOrDeferDialog(int id) {
        // Example: an alert requested in the background sets pending to 1. If showProgressDialog
        // follows, pending becomes 8, and only the progress dialog appears on resume. Pending is
        // cleared only when the id being shown equals the stored one.
        if (mIsActive) {
            CommonDialogFragment.showFromActivity(this, id, null);

            if (id == mPendingShowDialog) {
                mPendingShowDialog = -1;
            }
        } else {
            mPendingShowDialog = id;
            Logger.info(LOG_TAG, "App is in background. Pending showDialog id: "
                    + mPendingShowDialog);
        }
    }

    // レスポンス受信中ダイアログ表示
    public void showProgressDialog(final DialogInterface.OnDismissListener listener) {

        // The listener must be stored before the dialog is requested, because
        // configureProgressDialog installs a wrapper that reads this field when the dialog is
        // dismissed.
        dismissListener = listener;
        showOrDeferDialog(DIALOG_OSS_PROGRESS);
    }

    /**
     * Consumes key-down events for back, menu and search, so the progress dialog cannot be left by
     * a key. Key-up events and all other keys return false and pass on.
     */
    private class DialogKeyListener implements DialogInterface.OnKeyListener {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            switch(event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    switch(keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_MENU:
                        case KeyEvent.KEYCODE_SEARCH:
                            return true;
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * Called from onPrepareDialog each time the progress dialog is prepared. The dismiss wrapper
     * calls the screen's listener once and then clears it, so a later dismissal does nothing until
     * showProgressDialog stores a new listener.
     */
    private void configureProgressDialog(ProgressDialog progressDialog,
            CommonDialogFragment dialogFragment) {
        // ダイアログの表示設定（キャンセル不可・メッセージ設定）
        dialogFragment.setCancelable(false);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.oss_sending));

        progressDialog.setOnKeyListener(new DialogKeyListener());

        dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 各画面で指定したリスナーが存在すれば呼び出す
                if (null != dismissListener) {
                    dismissListener.onDismiss(dialog);
                    clearDismissListener();
                }
            }
        });
    }

    public void clearDismissListener() {
        dismissListener = null;

    }

    // レスポンス受信中ダイアログ生成
    private Dialog createProgressDialog() {
        // Style, message, key and dismiss handling are added later in configureProgressDialog.
        ProgressDialog progressDialog = new ProgressDialog(this);
        return progressDialog;
    }

    protected void linkRelatedButtons(final List<View> btnList) {
        // Every view in the list must be an OssButton, or the cast throws ClassCastException. Each
        // button receives the whole list, including itself.
        for(final View btn : btnList) {
            ((OssButton)btn).setRelatedButtons(btnList);
        }
    }
    protected void enableButtonsDelayed(final List<View> btnList) {

        // The views are enabled 500 ms later, not at once.
        setViewsEnabledDelayed(btnList, true);
    }

    private void setViewsEnabledDelayed(final List<View> vList, final boolean enabled) {

        // 指定した時間経過後に有効化
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable enableProc = new Runnable() {
            @Override
            public void run() {
                for (View v : vList) {
                    v.setEnabled(enabled);
                }

            }
        };
        handler.postDelayed(enableProc, BUTTON_ENABLE_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        // Clears the same flag as onPauseBase, so either pause hook stops dialogs from being shown
        // directly.
        mIsActive = false;

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Mirrors onResumeBase: the flag is set first, then any deferred dialog is replayed.
        mIsActive = true;

        super.onResume();

        if (-1 != mPendingShowDialog) {
            // 表示が出来なかったダイアログが存在する場合
            showOrDeferDialog(mPendingShowDialog);
        }
    }

    protected String getClientInfo() {
        return TelephonyUtils.getDeviceIdentifier(this);
    }

    private String getAlertMessage() {
        return alertMessage;
    }

    private void setAlertMessage(String alertMessage) {
        this.alertMessage = alertMessage;
    }

    /**
     * Used only for log text. An unknown id gives an empty name.
     */
    private static String getDialogIdName(int id) {
        switch (id) {
            case DIALOG_OSS_ERROR_NONE:
                return "DIALOG_OSS_ERROR_NONE";
            case DIALOG_OSS_ERROR_BACK:
                return "DIALOG_OSS_ERROR_BACK";
            case DIALOG_OSS_ERROR_0101:
                return "DIALOG_OSS_ERROR_0101";
            case DIALOG_OSS_ERROR_0201:
                return "DIALOG_OSS_ERROR_0201";
            case DIALOG_OSS_ERROR_0601:
                return "DIALOG_OSS_ERROR_0601";
            case DIALOG_OSS_ERROR_0701:
                return "DIALOG_OSS_ERROR_0701";
            case DIALOG_OSS_ERROR_PW1:
                return "DIALOG_OSS_ERROR_PW1";
            case DIALOG_OSS_PROGRESS:
                return "DIALOG_OSS_PROGRESS";
            default:
                return "";
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args, CommonDialogFragment dialogFragment) {
        // The message text is set again here, so the dialog shows the current alertMessage even if
        // it was built earlier with other text. The progress dialog gets its style and listeners
        // here, not in createProgressDialog.
        Logger.info(LOG_TAG, "onPrepareDialog. id=[" + getDialogIdName(id) + "],msg=[" + getAlertMessage() + "]");

        // ダイアログ種別の判定
        switch (id) {
            case DIALOG_OSS_ERROR_NONE:
            case DIALOG_OSS_ERROR_BACK:
            case DIALOG_OSS_ERROR_0101:
            case DIALOG_OSS_ERROR_0201:
            case DIALOG_OSS_ERROR_0601:
            case DIALOG_OSS_ERROR_0701:
            case DIALOG_OSS_ERROR_PW1:
                // メッセージの設定
                ((AlertDialog) dialog).setMessage(getAlertMessage());
                break;

            case DIALOG_OSS_PROGRESS:
                configureProgressDialog((ProgressDialog) dialog, dialogFragment);
                break;
        }

        super.onPrepareDialog(id, dialog, args, dialogFragment);
    }

    /**
     * A new client is built through createHttpClient(), which is synchronous, so it carries the
     * persisted cookie store over oss_cookie.dat. That makes the session id come from cookies
     * saved by earlier requests. Returns the value of the first cookie named ASP.NET_SessionId, or
     * null if there is none.
     */
    protected String getSessionId() {

        // セッション情報取得オブジェクト生成
        HttpClient httpClient = createHttpClient();
        AbstractHttpClient dhc = (AbstractHttpClient) httpClient;

        // セッション情報取得
        CookieStore store = dhc.getCookieStore();
        List<Cookie> list = store.getCookies();

        for (Cookie cookie : list) {
            if ("ASP.NET_SessionId".equals(cookie.getName())) {
                return cookie.getValue();
            }
        }

        return null;
    }

    protected void clearSkipPasswordPreference() {
        // Written as a plain boolean, unlike the int and string helpers, which encrypt their
        // values.
        this.putSharedBoolean("oss_preference", "skip_input_pw",
                false);
    }

    protected void bindStopTimingService(ServiceConnection connection) {

        // The service intent comes from the ImsServiceResolver registered with SpitzApplication.
        // BIND_AUTO_CREATE starts the service if it is not already running.
        ImsServiceResolver serviceResolver = (ImsServiceResolver) SpitzApplication.getServiceObject(1);
        Intent intent = serviceResolver.createServiceIntent(this);

        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    protected void stopTimingATimer() {

        // The connection is single use. It calls stopTimingATimer once after connecting and then
        // unbinds itself. A RemoteException is only logged, and the unbind still follows.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {

                Logger.debug(LOG_TAG, "onServiceConnected(stopTimingATimer).");

                IpphoneService2 i = IpphoneService2.IpphoneServiceStub.asInterface(service);
                try {
                    i.stopTimingATimer();

                } catch (RemoteException e) {
                    Logger.warn(LOG_TAG, "Failed to stopTimingATimer. ", e);
                }

                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Logger.debug(LOG_TAG, "onServiceDisconnected(stopTimingATimer).");

                unbindService(this);
            }
        };

        bindStopTimingService(connection);
    }

    public BasicHttpErrorHandler createOssApi() {

        return new OssSettingPresenter(this);
    }

    protected boolean putSharedBoolean(String file, String key, boolean value) {
        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously and returns whether the
        // write succeeded. The last argument of getSharedBoolean is the default returned when the
        // key is missing.
        SharedPreferences settings = getSharedPreferences(file, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    protected boolean getSharedBoolean(String file, String key, boolean value) {
        SharedPreferences settings = getSharedPreferences(file, 0);
        return settings.getBoolean(key, value);
    }

    protected boolean putSharedInt(String file, String key, int value) {
        // The int is stored as an encrypted decimal string, so it must be read back with
        // getSharedInt, not SharedPreferences.getInt.
        String encryptedIntTxt = ImsSettingsUtils.encryptValue(String.valueOf(value));
        SharedPreferences settings = getSharedPreferences(file, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, encryptedIntTxt);
        return editor.commit();
    }

    protected int getSharedInt(String file, String key, int value) {
        // The default goes through getSharedString as text. Example: with the key missing and a
        // default of 5, "5" is encrypted and then decrypted, which returns 5. An empty decrypted
        // value becomes null and returns 0. A non-numeric value throws NumberFormatException.
        String intTxt = getSharedString(file, key, String.valueOf(value));
        if (intTxt == null) {
            return 0;
        }
        else {
            return Integer.parseInt(intTxt);
        }
    }

    protected boolean putSharedString(String file, String key, String value) {
        String encrVal = ImsSettingsUtils.encryptValue(value);
        SharedPreferences settings = getSharedPreferences(file, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, encrVal);
        return editor.commit();
    }

    protected String getSharedString(String file, String key, String value) {
        SharedPreferences settings = getSharedPreferences(file, 0);
        // The default is encrypted, so a missing key and a stored value both pass through
        // decryptValue. Any empty decrypted result is returned as null.
        String encrVal = settings.getString(key, ImsSettingsUtils.encryptValue(value));
        String decWepPwd = ImsSettingsUtils.decryptValue(encrVal);

        return (decWepPwd.length() != 0) ? decWepPwd : null;
    }

    protected void removeSharedPreference(String file, String key) {
        SharedPreferences settings = getSharedPreferences(file, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    protected HttpClient createHttpClient() {
        // The no-argument form is synchronous, so the client always gets the persistent cookie
        // store.
        return createHttpClient(true);
    }

    @SuppressWarnings("deprecation")
    protected HttpClient createHttpClient(boolean isSynchronous) {

        HttpClient httpClient = null;

        List<String> cipherSuits = BaseComApplication
                .getAdditionalCipherSuites(getApplicationContext());

        // Certificate validation is skipped only when both conditions hold: the debug server is
        // enabled and certificate checking is not forced. Both factories receive the application's
        // additional cipher suites.
        if (OssUtil.isDebugServerEnabled(this) && !OssUtil.isCertificateCheckForced(this)) {
            // ホストに無条件で接続できるHttpClient
            httpClient = new NonValidationHttpClientFactory(cipherSuits).createClient();

        } else {
            // ソケットレイヤの署名検証要求HttpClient
            httpClient = new DefaultSocketFactoryProvider(cipherSuits).createClient();
        }

        // Only synchronous clients get the cookie store persisted in oss_cookie.dat. The cast
        // assumes both factories return an AbstractHttpClient.
        if(isSynchronous) {
            AbstractHttpClient dhc = (AbstractHttpClient) httpClient;

            dhc.setCookieStore(new PersistentCookieStore(this, "oss_cookie.dat"));
        }

        return httpClient;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {

            @Override
            public void handleOnBackPressed() {

                // While the flag is set, the press is swallowed. Otherwise this callback disables
                // itself and dispatches again, so the next enabled callback or the default back
                // action runs. The callback then stays disabled for the rest of the activity's
                // life.
                if (ignoringKey[KEY_BACK]) {
                    // 通信サポート機能内での戻るキーの無効化
                    Logger.debug(LOG_TAG, "Ignore back key");

                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The switch reads the key code from the event, not from the keyCode parameter. Back is
        // not handled here but in the dispatcher callback set up in onCreate.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                if (ignoringKey[KEY_MENU]) {
                    // 通信サポート機能内でのメニューキーの無効化
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_SEARCH:
                if (ignoringKey[KEY_SEARCH]) {
                    // 通信サポート機能内でのサーチキーの無効化
                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    protected void ignoreBackKey() {
        ignoringKey[KEY_BACK] = true;
    }

    protected void allowMenuKey() {
        ignoringKey[KEY_MENU] = false;
    }

    /**
     * onDestroy cancels this task, so it should be the request that is currently running.
     */
    protected HttpRequestTask getOssSession() {
        return ossSession;
    }

    public void setOssSession(HttpRequestTask ossSession) {
        this.ossSession = ossSession;
    }

    protected ResultCode validateOssResponse(BasicOssHttpResponse response) {

        // Example: CRITICAL_ERR_CD shows the error code's string under COM0601, and its Close
        // button opens the COM0601 activity with param_is_back_to_main. Every branch returns the
        // resolved code except NO_ERR with an invalid response.
        ResultCode resultCode = response.resolveResult();
        Logger.debug(LOG_TAG, "validateOssResponse: ResponseType=[" + resultCode + "]");

        switch (resultCode) {

            case NORMAL_RESP_CD:
                // レスポンスが異常
                showAlertByResId(response.getResponseCode().getCode());
                break;

            case NORMAL_ERR_CD:
                // エラーコードが異常
                showAlertByResId(response.getErrorCode().getCode());
                return resultCode;

            case CRITICAL_RESP_CD:
                // レスポンスのエラーレベルが高い場合
                showAlertByResIdWithScreen(response.getResponseCode().getCode(),
                        CommandCode.COM0601);
                return resultCode;

            case CRITICAL_ERR_CD:
                // エラーコードのエラーレベルが高い場合
                showAlertByResIdWithScreen(response.getErrorCode().getCode(),
                        CommandCode.COM0601);
                return resultCode;

            case UNEXPECTED_RESP_CD:
                // サポートしていないレスポンスコードの場合
                showAlertMessageWithScreen(String.format(getString(R.string.oss_app_err_unexpected_code),
                        		response.getResponseCodeText()),
                        CommandCode.COM0601);
                return resultCode;

            case UNEXPECTED_ERR_CD:
                // サポートしていないエラーコードの場合
                showAlertMessageWithScreen(String.format(getString(R.string.oss_app_err_unexpected_code),
                        						response.getErrorCodeText()),
                        CommandCode.COM0601);
                return resultCode;

            case NO_RESP_CD:
                // 対応するレスポンス要素がない場合
                showAlertByResIdWithScreen(R.string.oss_app_err_no_code,
                        CommandCode.COM0601);
                return resultCode;

            case NO_ERR_CD:
                // 対応するエラーコード要素がない場合
                showAlertByResIdWithScreen(R.string.oss_app_err_no_code,
                        CommandCode.COM0601);
                return resultCode;

            case NO_ERR:
                // A response with no error code can still fail isValid. In that case CRITICAL is
                // returned instead of NO_ERR, along with the back-to-main alert.
                if(!response.isValid()) {
                    showAlertByResIdWithScreen(R.string.oss_app_err_bad_response_9710, CommandCode.COM0601);
                    resultCode = ResultCode.CRITICAL;
                }
                return resultCode;

            // No dialog is shown for these codes, so the caller must report them itself.
            case EXCEPTIONAL_RESP_CD:
            case EXCEPTIONAL_ERR_CD:
                // ここではダイアログを表示しない
                break;
            default:
                // その他、フレームワークエラー
                showAlertByResIdWithScreen(R.string.oss_app_err_other_9800,
                    CommandCode.COM0601);
                return resultCode;
        }

        return resultCode;
    }

}
