/*
 * Shows a notice before the service settings are reset. On Continue it resets registration,
 * restores the saved number, password and auth id, and moves to a next screen chosen by the login
 * result it was given. onCreate builds a UserAppProfile from the intent's "param" map and keeps it
 * in regState. The Continue button stays disabled until the checkbox is ticked. On Continue, the
 * current Z0 number is compared with the saved one before clearOssPreferences overwrites Z0, and
 * handleRegState then records the contract status and starts the next activity.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import api.response.UserAppProfile;

import app.settings.OssUtil;

import app.screen.OssSettings.CommandCode;

import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceConstants.ContractStatus;
import com.garrebex.voip.android.sdk050voip.R;

import util.SdkCompat;
import util.Logger;

/**
 * サービスの初期化通知画面
 *
 */

public class NotifyInitSettingNoticeActivity extends BasicOssActivity {

    /** 処理後（初期化後）に遷移する画面判別のためのログイン結果 */
    private UserAppProfile regState;
    /** 「続ける」ボタン（確認ダイアグの継続） */
    private Button continueButton;

    /**
     * ログイン結果の状態に応じて次の画面へ遷移する
     * @param state ログインレスポンスのイベント情報
     */
    private void handleRegState(UserAppProfile state) {
        // Logs the state name and its code; state is the regState that onCreate builds before the
        // Continue listener is attached.
        Logger.info("NotifyInitSettingNoticeActivity", "RegState=[" + state.getUserAppState() + "(" + state.getUserAppState().getCode() + ")]");
        // Each handled case stores a contract status and starts the next screen. AUTHENTICATED and
        // PRE_REG both go to VerifyCustomerInformationActivity with param_trigger 2 and differ
        // only in param_screen_no (3 vs 1). The two temporary-password states go to Pw3Activity
        // with param_next_activity 2 or 3. This screen is not finished here.
        switch (state.getUserAppState()) {
        case AUTHENTICATED:
            OssUtil.updateContractState(this, ContractStatus.AUTHORIZED);
            Intent nextActivity1 = new Intent(this, VerifyCustomerInformationActivity.class);
            nextActivity1.putExtra("param_trigger", 2);
            nextActivity1.putExtra("param_screen_no", 3);
            startActivity(nextActivity1);
            break;
        case TEMP_PW_AUTHENTICATED:
            OssUtil.updateContractState(this, ContractStatus.NONE);
            Intent nextActivity2 =
                new Intent(this, Pw3Activity.class);
            nextActivity2.putExtra("param_next_activity", 2);
            startActivity(nextActivity2);
            break;
        case PRE_REG:
            OssUtil.updateContractState(this, ContractStatus.PRE_CONTRACT_NOT_AUTHORIZED);
            Intent nextActivity3 = new Intent(this, VerifyCustomerInformationActivity.class);
            nextActivity3.putExtra("param_trigger", 2);
            nextActivity3.putExtra("param_screen_no", 1);
            startActivity(nextActivity3);
            break;
        case TEMP_PW_PRE_REG:
            OssUtil.updateContractState(this, ContractStatus.NONE);
            Intent nextActivity5 =
                new Intent(this, Pw3Activity.class);
            nextActivity5.putExtra("param_next_activity", 3);
            startActivity(nextActivity5);
            break;
        // INVALID only logs an error, and any other state does nothing, so no next screen is
        // started.
        case INVALID:
            Logger.error("NotifyInitSettingNoticeActivity", "Invalid userAppState.");
            break;
        default:
            break;
        }
    }

    /**
     * @return 設定済の電話番号が無い場合、または退避した電話番号と同じ場合はtrue
     */
    private boolean isTelnoRegistered() {
        // A missing or empty Z0 setting counts as registered, so onCreate shows txt03 in that
        // case.
        String setTelno = OssUtil.getSettingZ0(this);
        if (setTelno == null || setTelno.length() == 0) {
            return true;
        }

        String regTelno = getSharedString("oss_preference_0607", "telno_050", "");
        // With a Z0 set but nothing saved under telno_050, the result is false; otherwise it is a
        // plain string comparison of the two numbers.
        if (regTelno == null || regTelno.length() == 0) {
            return false;
        }
        return setTelno.equals(regTelno);
    }

    /**
     * Z0パラメータを検索する<br>
     * 登録済みのZ0パラメータと同じならtrueを返す
     * @return 登録済みのZ0パラメータと同じならtrue
     */
    private boolean isTelnoSame() {
        String setZ0 = OssUtil.getSettingZ0(this);
        String stdZ0 = getSharedString("oss_preference_0607", "telno_050", "");

        // Unlike isTelnoRegistered, an unset Z0 is no automatic match: a null Z0 gives false,
        // while an empty Z0 matches only an empty saved value (the "" default).
        if (setZ0 != null && stdZ0 != null && setZ0.equals(stdZ0)) {
            return true;
        }
        return false;
    }

    /**
     * 退避したパラメータを設定に戻し、
     * 退避領域をクリアする
     */
    private void clearOssPreferences() {
        // Each saved value is read from oss_preference_0607 and written back before
        // clearOss0607Prefs runs; in the other order every setting would be restored as "", the
        // default for a missing key.
        OssUtil.setSettingZ0(this, getSharedString("oss_preference_0607", "telno_050", ""));
        OssUtil.setSettingA1(this, getSharedString("oss_preference_0607", "oss_pw", ""));
        OssUtil.saveG0Setting(this, getSharedString("oss_preference_0607", "auth_id", ""));
        OssUtil.clearOss0607Prefs(this);
    }

    /**
     * @return この画面の画面コード
     */
    @Override
    protected CommandCode getStatusListener() {
        // Screen code this activity reports to the base class.
        return CommandCode.COM0607D;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("NotifyInitSettingNoticeActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com0607d);

        allowBackKey();

        // txt03 is shown when isTelnoRegistered is true (no Z0 set, or Z0 equals the saved
        // number), txt01 otherwise.
        int msgId = isTelnoRegistered() ? R.string.com0607d_txt03 : R.string.com0607d_txt01;
        TextView view = (TextView) findViewById(R.id.com0607d_tview01);
        view.setText(msgId);

        // Hands both buttons to the base class as one related group.
        linkRelatedButtons(buttonList());

        @SuppressWarnings("unchecked")
        HashMap<String,Object> param = SdkCompat.getSerializableExtra(getIntent(),
            "param", HashMap.class);
        // regState is built once here from the map forwarded by the previous screen and is read
        // only when Continue is pressed.
        regState = new UserAppProfile(param);

        CheckBox check =
            (CheckBox) findViewById(R.id.com0607d_checkbox01);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean active) {
                // Ticking the box is the only way to enable Continue; unticking disables it again.
                continueButton.setEnabled(active);
            }
        });

        Button btn = (Button) findViewById(R.id.com0607d_btn01);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        continueButton = (Button) findViewById(R.id.com0607d_btn02);
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info("NotifyInitSettingNoticeActivity", "Pushed [Continue].");
                PushCallHelper.prepareCall(NotifyInitSettingNoticeActivity.this);
                // isTelnoSame must run here, before clearOssPreferences copies the saved number
                // back into Z0; afterwards it would compare the restored Z0 against a cleared save
                // area.
                OssUtil.resetRegistrationByInitSetting(NotifyInitSettingNoticeActivity.this, isTelnoSame());
                stopTimingATimer();
                clearOssPreferences();
                // The screen change comes last, after registration is reset and the saved settings
                // are restored.
                handleRegState(regState);
            }
        });
    }

    private List<View> buttonList() {
        List<View> buttons = new ArrayList<View>(2);
        buttons.add(findViewById(R.id.com0607d_btn01));
        buttons.add(findViewById(R.id.com0607d_btn02));
        return buttons;
    }

    @Override
    protected void onDestroy() {
        Logger.debug("NotifyInitSettingNoticeActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.debug("NotifyInitSettingNoticeActivity", "onPause");
        super.onPause();

        // The checkbox decides which buttons enableButtonsDelayed receives: both when it is
        // ticked, and only btn01 (which finishes the screen) when it is not, so Continue stays
        // disabled.
        boolean active = ((CheckBox) findViewById(R.id.com0607d_checkbox01)).isChecked();
        if (active) {
            enableButtonsDelayed(buttonList());
        } else {
            List<View> select = new ArrayList<View>(1);
            select.add(findViewById(R.id.com0607d_btn01));
            enableButtonsDelayed(select);
        }
    }

    @Override
    protected void onRestart() {
        Logger.debug("NotifyInitSettingNoticeActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.debug("NotifyInitSettingNoticeActivity", "onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Logger.debug("NotifyInitSettingNoticeActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.debug("NotifyInitSettingNoticeActivity", "onStop");
        super.onStop();
    }
}
