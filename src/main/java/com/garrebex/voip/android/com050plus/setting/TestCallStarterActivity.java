/*
 * Lets the user start a test call from the COM0604 screen, but only when all microphone
 * permissions are granted; otherwise the activity finishes at once. The button sets a pending flag
 * and starts either TestCallActivity or NonMemberTestCallActivity with a tel: URI. The number is
 * drawn from a setting that may list several numbers. On the next resume the flag is consumed, and
 * for a contracted user with flag T0 on, T0 is switched off and a settings broadcast is sent.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import app.call.dialog.ImsActions;
import app.carrier.ActivityHost;
import app.settings.OssUtil;
import app.screen.CallServiceResolver;
import app.screen.OssSettings;

import com.altaria.android.ims.call.SpitzApplication;
import com.garrebex.voip.android.sdk050voip.R;

import util.AppUtils;
import util.Logger;

/**
 * テスト通話開始の画面
 * <ul>
 *     <li>COM0604</li>
 * </ul>
 */
public class TestCallStarterActivity extends BasicOssActivity {
    private Random random = new Random();
    /**
     * Set just before a call screen is started; onResume reads and clears it, so the T0 update
     * runs at most once per launch.
     */
    private boolean callPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("TestCallStarterActivity", "onCreate");

        // Without every microphone permission, no layout or listener is set up and the screen
        // closes.
        if(!AppUtils.hasAllPermissions(this, ActivityHost.MIC_PERMISSIONS)) {
            Logger.warn("MediaListActivity", "onCreate microphone permission is not granted: finish.");
            finish();
        } else {
            this.setContentView(R.layout.com0604);
            this.allowBackKey();
            (findViewById(R.id.com0604_btn01))
               .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Marks that the next onResume is a return from a call screen started
                        // here.
                        TestCallStarterActivity.this.callPending = true;
                        // Who may place SIP calls gets the test call; anyone else the free RTP test.
                        Intent intent = new Intent(ImsActions.CALL_ACTION,
                                Uri.parse("tel:" + TestCallStarterActivity.this.pickRandomNumber()),
                                TestCallStarterActivity.this, ((CallServiceResolver) SpitzApplication.getServiceObject(2))
                                .isCallPermitted(TestCallStarterActivity.this) ? TestCallActivity.class : NonMemberTestCallActivity.class);
                        TestCallStarterActivity.this.startActivity(intent);
                    }
                });
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug("TestCallStarterActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.debug("TestCallStarterActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Logger.debug("TestCallStarterActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.debug("TestCallStarterActivity", "onResume");
        boolean wasCallPending = this.callPending;
        // Cleared before anything else, so a later resume, for example from the background, does
        // not repeat the update.
        this.callPending = false;
        super.onResume();
        // All three conditions must hold; the flag is then switched off and the change is
        // announced by broadcast.
        if(wasCallPending && OssUtil.isContracted(this) && OssUtil.isFlagT0Enabled(this)) {
            OssUtil.setFlagT0Bool(this, false);
            OssUtil.sendSettingsBroadcast(this);
        }
    }

    @Override
    protected void onStart() {
        Logger.debug("TestCallStarterActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.debug("TestCallStarterActivity", "onStop");
        super.onStop();
    }

    /**
     * Picks one number at random when the setting holds a comma separated list.
     */
    private String pickRandomNumber() {
        String numbers = OssUtil.getSettingL1(this);
        // Only a separator found after the first character triggers splitting; a string whose
        // first separator is at index 0, or that has none, is returned unchanged.
        if(numbers.indexOf(44) > 0) {
            List list = new ArrayList();

            // Tokens are added in the loop's update clause, so the body is empty; StringTokenizer
            // skips empty pieces, so "a,,b" yields only a and b.
            for(StringTokenizer tokenizer = new StringTokenizer(numbers, ","); tokenizer.hasMoreTokens(); list.add(tokenizer.nextToken())) {
                ;
            }

            // Each token is equally likely; with "a,b,c", nextInt(3) picks index 0, 1 or 2.
            return (String)list.get(this.random.nextInt(list.size()));
        } else {
            return numbers;
        }
    }

    @Override
    protected OssSettings.CommandCode getStatusListener() {
        return OssSettings.CommandCode.COM0604;
    }
}
