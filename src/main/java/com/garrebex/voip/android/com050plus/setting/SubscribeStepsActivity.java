/*
 * Shows the COM0202 layout and passes on the charge data it was started with to
 * ImportantExplanationActivity. onCreate reads a HashMap from the "param" extra and wraps it in a
 * ChargeRecord. The button then sends that record's response map onward under the same "param"
 * key, so the next screen gets the data in the same shape. The other lifecycle methods only log
 * and delegate to the superclass.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import java.util.HashMap;

import api.response.ChargeRecord;

import app.screen.OssSettings;

import com.garrebex.voip.android.sdk050voip.R;

import util.Logger;
import util.SdkCompat;

/**
 * 利用開始手順の画面
 * <ul>
 *     <li>COM0202</li>
 * </ul>
 */
public class SubscribeStepsActivity extends BasicOssActivity {

    /**
     * Built once in onCreate from the incoming extra, before the button listener that reads it is
     * attached.
     */
    private ChargeRecord chargeRecord;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("SubscribeStepsActivity", "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com0202);
        allowBackKey();

        // Read as a raw HashMap, the same type that is forwarded to the next screen.
        final HashMap response = SdkCompat.getSerializableExtra(getIntent(), "param", HashMap.class);
        this.chargeRecord = new ChargeRecord(response);

        final Button button1 = findViewById(R.id.com0202_btn01);
        button1.setOnClickListener(
            (v) -> {
                Intent next = new Intent(this, ImportantExplanationActivity.class);
                // Forwards the record's response map rather than the ChargeRecord itself, under
                // the same key this screen read from.
                next.putExtra("param", this.chargeRecord.getResponseMap());
                startActivity(next);
            }
        );
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        Logger.debug("SubscribeStepsActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        Logger.debug("SubscribeStepsActivity", "onPause");
        super.onPause();
    }

    /**
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        Logger.debug("SubscribeStepsActivity", "onRestart");
        super.onRestart();
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        Logger.debug("SubscribeStepsActivity", "onResume");
        super.onResume();
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        Logger.debug("SubscribeStepsActivity", "onStart");
        super.onStart();
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        Logger.debug("SubscribeStepsActivity", "onStop");
        super.onStop();
    }

    @Override
    protected OssSettings.CommandCode getStatusListener() {
        // Identifies this screen to the base class by command code COM0202.
        return OssSettings.CommandCode.COM0202;
    }
}
