/*
 * Runs the first-time setup screen where the user enters a 050 number and password, sends them to
 * the server, and acts on the reply. Pressing the submit button validates both fields, clears the
 * skip-password preference, and starts an HttpRequestTask whose InitialSettingCallback classifies
 * the reply through validateOssResponse. A success or W0000 reply stores the number, password and
 * auth id and opens a follow-up screen. Field-specific error codes are shown under the matching
 * input, and a few codes raise alerts. When launched with an encrypted "param_useinfo" extra,
 * onCreate decrypts it and may prefill the fields, but only after checks on format, a
 * creation-time window and field validity.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import api.message.DispInitSetBeginRequest;
import api.request.HttpRequestTask;
import api.request.OssHttpException;
import api.request.RequestCallback;
import api.response.BasicOssHttpResponse;
import api.response.BasicOssHttpResponse.ResponseCode;
import api.response.BasicOssHttpResponse.ResultCode;
import api.response.UserAppProfile;
import app.agc.SettingsUtil;
import app.screen.OssSettings;
import app.settings.ErrorDisplay;
import app.settings.ErrorDisplay.ErrorItem;
import app.settings.OssUtil;
import codec.ByteCodec;
import com.garrebex.voip.android.sdk050voip.R;
import util.Logger;

public class InitialSettingIPPhoneActivity extends BasicOssActivity
{
    /**
     * Holds one row per input field, number first and password second, each with the field id, the
     * label that shows its error, and three message string ids. validateInputs and the
     * server-error branches in the callback pass it to ErrorDisplay.
     */
    private static int[][] validationRules = new int[][] { {R.id.com0607_etxt01, R.id.com0607_txt02, R.string.com0607_etxt01_errmsg_required, R.string.com0607_etxt01_errmsg_type, R.string.com0607_etxt01_errmsg_size}
                                                         , {R.id.com0607_etxt02, R.id.com0607_txt03, R.string.com0607_etxt02_errmsg_required, R.string.com0607_etxt02_errmsg_type, R.string.com0607_etxt02_errmsg_size} };

    private HashMap<String, String> buildCredentials() {
        // The keys "no050" and "pw050" are the parameter names handed to DispInitSetBeginRequest.
        // The values are read from the fields at submit time.
        HashMap<String, String> credentials = new HashMap<String, String>(2);
        credentials.put("no050", ((EditText) findViewById(R.id.com0607_etxt01)).getText().toString());
        credentials.put("pw050", ((EditText) findViewById(R.id.com0607_etxt02)).getText()
                        .toString());
        return credentials;
    }

    private List<View> getButtons() {
        // The same two buttons are passed to linkRelatedButtons, the request task and
        // enableButtonsDelayed, so they are disabled and re-enabled as a pair.
        List<View> buttons = new ArrayList<View>();
        buttons.add(findViewById(R.id.com0607_btn01));
        buttons.add(findViewById(R.id.com0607_btn02));
        return buttons;
    }

    private boolean isSameAsStoredTelNo() {
        // Returns false when nothing is stored, because the null check runs before equals. The
        // callback uses this to decide whether a reply concerns the number already saved on the
        // device.
        String storedTelNo = OssUtil.getSettingZ0(this);
        String inputedTelNo = ((EditText) findViewById(R.id.com0607_etxt01)).getText().toString();

        if ( (storedTelNo != null) && (inputedTelNo != null) && storedTelNo.equals(inputedTelNo) ) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isValidPassword(String password) {
        Resources res = getResources();
        int max = res.getInteger(R.integer.com0607_etxt02_maxlength);
        int min = res.getInteger(R.integer.com0607_etxt02_minlength);
        int length = password.length();

        // The range is inclusive at both ends: if the resources gave min 4 and max 8, a length of
        // 8 passes and 9 fails.
        if ( min <= length && length <= max ) {
            return true;
        } else {
            Logger.debug("InitialSettingIPPhoneActivity", "Invalid 050 password.");
            return false;
        }
    }

    private boolean isValidTelNo(String telNo) {
        if ( OssUtil.isPhone050(telNo) ) {
            return true;
        } else {
            Logger.debug("InitialSettingIPPhoneActivity", "Invalid 050 tel-no.");
            return false;
        }
    }

    private void saveSettings(UserAppProfile response) {
        // The number and auth id come from the server reply, but the password is read back from
        // the field. The field must therefore still hold the submitted text when a reply arrives.
        putSharedString("oss_preference_0607", "telno_050",
                         response.getRNo050());
        putSharedString("oss_preference_0607", "oss_pw",
                         ((EditText) findViewById(R.id.com0607_etxt02)).getText().toString());
        putSharedString("oss_preference_0607", "auth_id",
                         response.getRDistingId());
    }

    private void submitInitialSetting() {
        HashMap<String, String> credentials = buildCredentials();
        HttpRequestTask requestTask = new HttpRequestTask(this, new InitialSettingCallback(),
                                                          getButtons());
        // The task is registered as the current session before start, so base-class code that
        // calls getOssSession sees the running request.
        setOssSession(requestTask);
        getOssSession().start(new DispInitSetBeginRequest(this, createHttpClient(),
                                                  "compatibility", credentials));
    }

    private boolean validateInputs() {
        ErrorDisplay errorDisplay = new ErrorDisplay(InitialSettingIPPhoneActivity.validationRules, this);
        List<ErrorItem> errors = errorDisplay.validate();
        // An empty error list means both fields passed. Otherwise the errors are drawn into the
        // root layout and message view, and submission stops.
        if (errors.size() == 0) {
            return true;
        } else {
            errorDisplay.showErrors(errors, R.id.com0607_root, R.id.com0607_mtxt01);
            return false;
        }
    }

    /**
     * A W0000 whose body fails isValid is upgraded to CRITICAL after the alert. The
     * callback's W0000 branch therefore only sees valid bodies.
     */
    @Override
    protected BasicOssHttpResponse.ResultCode validateOssResponse(BasicOssHttpResponse response) {
        // The base class classifies the reply first; only its EXCEPTIONAL_RESP_CD result can be
        // overridden here.
        BasicOssHttpResponse.ResultCode result = super.validateOssResponse(response);

        if ( result == BasicOssHttpResponse.ResultCode.EXCEPTIONAL_RESP_CD
             && response.getResponseCode() == BasicOssHttpResponse.ResponseCode.W0000 && ! response.isValid() ) {
            showAlertByResIdWithScreen(R.string.oss_app_err_bad_response_9710, OssSettings.CommandCode.COM0601);
            result = BasicOssHttpResponse.ResultCode.CRITICAL;
        }

        return result;
    }

    @Override
    protected OssSettings.CommandCode getStatusListener() {
        return OssSettings.CommandCode.COM0607A;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("InitialSettingIPPhoneActivity", "onCreate");

        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens, even though it contains edit
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.com0607);
        allowBackKey();
        linkRelatedButtons(getButtons());

        ((Button) findViewById(R.id.com0607_btn01)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(InitialSettingIPPhoneActivity.this, Pw4Activity.class);
                    // The value 1 tells Pw4Activity which screen launched it.
                    intent.putExtra("param_src_activity", 1);
                    startActivity(intent);
                }
            });

        ((Button) findViewById(R.id.com0607_btn02)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The skip-password preference is cleared only after both fields pass local
                    // validation. On failure, enableRelatedButtons makes the linked buttons usable
                    // again so the user can correct the input and resend.
                    if ( validateInputs() ) {
                        clearSkipPasswordPreference();
                        submitInitialSetting();
                    } else {
                        ((OssButton) v).enableRelatedButtons();
                    }
                }
            });

        // 起動時に渡されたパラメータから自動入力する。
        String param = getIntent().getStringExtra("param_useinfo");

        // A missing or empty extra ends onCreate here, leaving the fields blank. Everything above
        // this point, including the button listeners, is already set up.
        if ( param != null && param.length() != 0 ) {
            Logger.debug("InitialSettingIPPhoneActivity", "received=[length=" + param.length() + "]");
        } else {
            Logger.info("InitialSettingIPPhoneActivity", "Intent has no parameter. Auto input doesn't work.");
            return;
        }

        // パラメータを復号する。
        String plainParam = SettingsUtil.decryptAes(
                OssUtil.getUrilinkSecretKey(this),
                "AES/CBC/PKCS5Padding",
                ByteCodec.decode(param.getBytes()));
        // The extra is first decoded by ByteCodec, then decrypted as AES/CBC/PKCS5 with the key
        // from OssUtil. A null or empty plaintext stops the prefill.
        if ( plainParam == null || plainParam.length() == 0 ) {
            Logger.info("InitialSettingIPPhoneActivity", "Failed to decrypt. Auto input doesn't work.");
            return;
        }

        // 復号したパラメータは「電話番号%作成日時%パスワード」の形式で、1個から3個。
        Logger.info("InitialSettingIPPhoneActivity", "Find parameter.");
        // With a limit of 3, any extra '%' stays in the last part: "a%b%c%d" splits into "a", "b"
        // and "c%d", so the password may contain '%'.
        String[] splitted = plainParam.split("%", 3);

        if ( splitted == null || splitted.length == 0 ) {
            Logger.info("InitialSettingIPPhoneActivity", "Invalid parameter. Auto input doesn't work.");
            return;
        }

        // 1個の場合は電話番号のみ。
        if ( splitted.length == 1 ) {
            // A single part is treated as the number alone. It is filled only if OssUtil accepts
            // it as a 050 number; the password field is left untouched.
            if ( isValidTelNo(splitted[0]) ) {
                Logger.info("InitialSettingIPPhoneActivity", "Find 050 telno.");
                ((EditText) findViewById(R.id.com0607_etxt01)).setText(splitted[0]);
            }
            return;
        }

        // 2個の場合は電話番号と作成日時。
        if ( splitted.length == 2 ) {
            // An input such as "%202401011200" yields an empty first part and is rejected. The
            // date part is never parsed in the two-part case.
            if ( splitted[0].length() == 0 ) {
                Logger.warn("InitialSettingIPPhoneActivity", "Find 050 telno and created date. But 050 telno is empty. Auto input doesn't work.");
                return;
            } else {
                Logger.info("InitialSettingIPPhoneActivity", "Find 050 telno and created date. Ignore created date.");
                if ( isValidTelNo(splitted[0]) ) {
                    ((EditText) findViewById(R.id.com0607_etxt01)).setText(splitted[0]);
                }
                return;
            }
        }

        // 3個の場合は電話番号、作成日時、パスワード。
        if ( splitted[0].length() == 0 || splitted[1].length() == 0
             || splitted[2].length() == 0 ) {
            Logger.warn("InitialSettingIPPhoneActivity", "Find all parameters. Something is empty. Auto input doesn't work.");
            return;
        }

        // 有効期間をチェック。
        DateFormat createdDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
        // The creation time is parsed as Tokyo wall-clock time, so the same string means the same
        // instant whatever the device's zone.
        createdDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        Date createdDate;

        try {
            createdDate = createdDateFormat.parse(splitted[1]);
        } catch (ParseException e) {
            Logger.warn("InitialSettingIPPhoneActivity", "Failed to parse date(date=[" + splitted[1] + "])."
                     + " Auto input doesn't work.");
            return;
        }

        Calendar created = Calendar.getInstance();
        // setTime on the next line replaces the cleared fields, so only the instant from
        // createdDate matters.
        created.clear();
        // 日時は日本標準時として扱う。
        created.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        created.setTime(createdDate);

        // 現在時刻+/-v分の範囲を外れたら無効
        Calendar startValidTime = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        Calendar endValidTime = (Calendar) startValidTime.clone();
        int timeout = OssUtil.getUrilinkTimeout(this);
        startValidTime.add(Calendar.MINUTE, -timeout);
        endValidTime.add(Calendar.MINUTE, timeout);
        // Calendar.compareTo compares instants, so the zones of the three calendars do not affect
        // the result. Both bounds are inclusive: with a timeout of 10 and a current time of 12:00,
        // times from 11:50 through 12:10 pass.
        if ( created.compareTo(startValidTime) < 0 || created.compareTo(endValidTime) > 0 ) {
            Logger.info("InitialSettingIPPhoneActivity", "Created date is out of range."
                     + " Auto input doesn't work.");
            return;
        }

        // Neither field is filled unless both the number and the password are valid.
        if ( isValidTelNo(splitted[0]) && isValidPassword(splitted[2]) ) {
            ((EditText) findViewById(R.id.com0607_etxt01)).setText(splitted[0]);
            ((EditText) findViewById(R.id.com0607_etxt02)).setText(splitted[2]);
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug("InitialSettingIPPhoneActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.debug("InitialSettingIPPhoneActivity", "onPause");
        super.onPause();
        // The linked buttons are re-enabled after a delay when the screen is left, so they are
        // usable again on return.
        enableButtonsDelayed(getButtons());
    }

    @Override
    protected void onRestart() {
        Logger.debug("InitialSettingIPPhoneActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.debug("InitialSettingIPPhoneActivity", "onResume");
        super.onResume();

        // The stored 0607 preferences are cleared on every resume, not only on the first start.
        OssUtil.clearOss0607Prefs(this);
    }

    @Override
    protected void onStart() {
        Logger.debug("InitialSettingIPPhoneActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.debug("InitialSettingIPPhoneActivity", "onStop");
        super.onStop();
    }

    private class InitialSettingCallback implements RequestCallback {
        @Override
        public void onFailure(OssHttpException exception) {
            Logger.exception("InitialSettingIPPhoneActivity", "Failed to send StartSettingRequester. ",
                     exception);
            // Transport failures go to the shared API error handler; no field errors are shown for
            // them.
            createOssApi().handleRequestError(exception);
        }

        @Override
        public void onSuccess(Map<String, Object> responseMap) {
            Logger.info("InitialSettingIPPhoneActivity", "Received StartSettingRequester response.");

            // The cast assumes the request task delivers a HashMap; any other Map type would throw
            // ClassCastException here.
            HashMap<String, Object> responseHashMap = (HashMap<String, Object>) responseMap;
            UserAppProfile userAppResponse = new UserAppProfile(responseHashMap);
            InitialSettingIPPhoneActivity targetActivity = InitialSettingIPPhoneActivity.this;

            ResultCode result = validateOssResponse(userAppResponse);

            if ( result == ResultCode.NO_ERR ) {
                // 中断中ならIMSの再起動を試みる。
                if ( OssUtil.saveFlagT0(targetActivity, false) && isSameAsStoredTelNo() ) {
                    Logger.info("InitialSettingIPPhoneActivity", "Suspend is awaked.");
                    OssUtil.restartImsService(targetActivity);
                }

                saveSettings(userAppResponse);

                Intent noticeActivity = new Intent(targetActivity, NotifyInitSettingNoticeActivity.class);
                // The whole reply map is forwarded, so the next screen reads the same fields that
                // were just saved.
                noticeActivity.putExtra("param", responseHashMap);
                startActivity(noticeActivity);
            } else if ( result == ResultCode.EXCEPTIONAL_RESP_CD ) {
                ResponseCode code = userAppResponse.getResponseCode();

                switch (code) {
                case W0000:
                    // As with NO_ERR, the settings are saved before the next screen opens, but the
                    // IMS restart check is skipped.
                    saveSettings(userAppResponse);
                    Intent intent = new Intent(targetActivity, NotifyNoWarrantyActivity.class);
                    intent.putExtra("param", responseHashMap);
                    startActivity(intent);
                    break;

                case E1021:
                case E1022:
                case E1023:
                    // 電話番号欄のエラー。
                    ErrorDisplay errorDisplay = new ErrorDisplay(InitialSettingIPPhoneActivity.validationRules, InitialSettingIPPhoneActivity.this);
                    // code.getCode() is used as a string resource id. The message is attached to
                    // the number field's label; the three codes differ only in their text.
                    ErrorItem error = errorDisplay.new ErrorItem(
                            R.id.com0607_txt02, getString(code.getCode()));
                    errorDisplay.showError(error, R.id.com0607_root, R.id.com0607_mtxt01);
                    break;

                case E1031:
                case E1032:
                case E1033:
                    // パスワード欄のエラー。
                    ErrorDisplay passwordErrorDisplay = new ErrorDisplay(InitialSettingIPPhoneActivity.validationRules, InitialSettingIPPhoneActivity.this);
                    // Works like the number-field case, but targets the password label.
                    ErrorItem passwordError = passwordErrorDisplay.new ErrorItem(
                            R.id.com0607_txt03, getString(code.getCode()));
                    passwordErrorDisplay.showError(passwordError, R.id.com0607_root, R.id.com0607_mtxt01);
                    break;

                case E1013:
                    showAlertMessageWithScreen(getString(R.string.oss_resp_code_msg_e1013_0607a), OssSettings.CommandCode.COM0601);
                    break;

                case E1101:
                    showAlertByResId(R.string.oss_resp_code_msg_e1101_0607a_pwd);
                    break;

                case E2001:
                    // If the rejected number is the one already stored, the flag is set to true
                    // and the alert stays on this screen. Otherwise the alert leads to the COM0601
                    // screen.
                    if ( isSameAsStoredTelNo() ) {
                        OssUtil.saveFlagT0(targetActivity, true);

                        showAlertByResId(code.getCode());
                    } else {
                        showAlertByResIdWithScreen(code.getCode(), OssSettings.CommandCode.COM0601);
                    }
                    break;

                default:
                    // Any other exceptional code produces no visible action here.
                    break;
                }
            }
        }
    }
}
