/*
 * Activity base that, on each resume, passes itself and the subclass's getStatusListener result to
 * OssUtil.setDeviceScreen before the superclass resume runs. onResumeBase lets a subclass run the
 * superclass resume without that step.
 */
package com.altaria.android.ims.call;

import android.os.Bundle;

import app.settings.OssUtil;
import app.screen.OssSettings;
import util.Logger;

public abstract class BasicComActivity extends BaseActivity implements OssSettings {

    protected abstract CommandCode getStatusListener();

    protected void onPauseBase() {
        super.onPause();
    }

    protected void onResumeBase() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("BasicComActivity", "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume, so the device screen is set before the superclass resume
        // work starts.
        OssUtil.setDeviceScreen(this, getStatusListener());
        super.onResume();
    }

    @Override
    protected void onStart() {
        Logger.d("BasicComActivity", "onStart");
        super.onStart();
    }

}
