/*
 * Shows a no-warranty notice, and Continue is enabled only after the user ticks a checkbox. The
 * screen also links to an unsupported-devices page and an inquiry page in WebViewActivity.
 * onCreate keeps the intent's "param" map and "caller" code. Continue forwards that map unchanged,
 * under the same key, to SubscribeStepsActivity when the caller is COM0201 and to
 * NotifyInitSettingNoticeActivity otherwise, then finishes this screen. The other button simply
 * finishes it.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.HashMap;

import app.screen.OssSettings.CommandCode;

import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import util.SdkCompat;
import util.Logger;

/**
 * 保証対象外通知画面
 *
 */

public class NotifyNoWarrantyActivity extends BasicOssActivity {

    /** コンテキスト間の引継ぎ情報 */
    private HashMap<String, Object> params;
    /** 「続ける」ボタン（確認ダイアグの継続） */
    private Button continueButton;

    /**
     * @return この画面の画面コード
     */
    @Override
    protected CommandCode getStatusListener() {
        return CommandCode.COM0607C;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("NotifyNoWarrantyActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com0607c);

        allowBackKey();

        // Bundleで取得
        @SuppressWarnings("unchecked")
        HashMap<String,Object> param = SdkCompat.getSerializableExtra(getIntent(),
            "param", HashMap.class);
        // Kept in a field so the Continue listener can forward it; it may be null if the intent
        // carried no param, and it is passed on as is.
        this.params = param;
        // caller is captured by the Continue listener; a missing extra gives null.
        CommandCode caller =
            (CommandCode) getIntent().getSerializableExtra("caller");
        Logger.debug("NotifyNoWarrantyActivity", "caller=[" + caller + "]");

        // チェックボックスのon/off動作
        CheckBox check =
            (CheckBox) findViewById(R.id.com0607c_checkbox01);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean active) {
                // Continue is enabled only while the box is ticked.
                continueButton.setEnabled(active);
            }
        });

        Button btn = (Button) findViewById(R.id.com0607c_btn01);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 「続ける」ボタン
        continueButton = (Button) findViewById(R.id.com0607c_btn02);
        // Disabled at start, so the notice must be acknowledged before the user can go on.
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Logger.info("NotifyNoWarrantyActivity", "Pushed [Continue].");
                Intent intent;
                // Only COM0201 leads to SubscribeStepsActivity. Any other caller, null included,
                // leads to NotifyInitSettingNoticeActivity, which builds its login result from
                // this same param map.
                if (caller == CommandCode.COM0201)
                    intent = new Intent(NotifyNoWarrantyActivity.this, SubscribeStepsActivity.class);
                else
                    intent = new Intent(NotifyNoWarrantyActivity.this, NotifyInitSettingNoticeActivity.class);
                intent.putExtra("param", params);
                startActivity(intent);
                // Finishing removes this notice from the back stack, so Back from the next screen
                // does not return here.
                finish();
            }
        });

        // 未対応機種を開く
        View notifyRemote =
            findViewById(R.id.com0607c_txt03);
        notifyRemote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotifyNoWarrantyActivity.this, WebViewActivity.class);
                // The URL is a string resource passed through ImsSettingsUtils.decryptValue, the
                // title is another resource, and method is set to 1 for WebViewActivity.
                intent.putExtra("target_url", ImsSettingsUtils.decryptValue(
                    getString(R.string.defval_web_unsupported)));
                intent.putExtra("target_url_title", getString(R.string.web_unsupported_title));
                intent.putExtra("method", 1);
                startActivity(intent);
            }
        });

        // お問合せを開く
        View notifyRemote2 =
            findViewById(R.id.com0607c_txt04);
        notifyRemote2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same as the link above but with the inquiry URL and title; this screen stays
                // open underneath.
                Intent intent = new Intent(NotifyNoWarrantyActivity.this, WebViewActivity.class);
                intent.putExtra("target_url", ImsSettingsUtils.decryptValue(
                    getString(R.string.defval_web_inquiry)));
                intent.putExtra("target_url_title", getString(R.string.web_inquiry_title));
                intent.putExtra("method", 1);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        Logger.debug("NotifyNoWarrantyActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.debug("NotifyNoWarrantyActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Logger.debug("NotifyNoWarrantyActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.debug("NotifyNoWarrantyActivity", "onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Logger.debug("NotifyNoWarrantyActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.debug("NotifyNoWarrantyActivity", "onStop");
        super.onStop();
    }
}
