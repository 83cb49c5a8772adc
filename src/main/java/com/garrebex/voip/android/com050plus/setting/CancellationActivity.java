/*
 * Consent step of cancellation: the continue button starts disabled and follows the consent
 * checkbox, and pressing it opens CancellationReasonActivity. The other lifecycle overrides only
 * log and call through.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.garrebex.voip.android.sdk050voip.R;

import app.screen.OssSettings.CommandCode;
import util.Logger;

/**
 * 解約画面クラス
 *
 */
public class CancellationActivity extends BasicOssActivity {
	private final static String TAG = "CancellationActivity";

	/**
	 * Kept as a field so the checkbox listener can enable or disable it.
	 */
	private Button continueButton;

        @Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com0705);
		allowBackKey();

		continueButton = (Button) findViewById(R.id.com0705_btn01);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CancellationActivity.this, CancellationReasonActivity.class));
			}
		});

		CheckBox consentCheckbox = (CheckBox)findViewById(R.id.com0705_checkbox01);
		consentCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Read after the click has toggled the box, so unchecking it disables the button
				// again.
				boolean isChecked = consentCheckbox.isChecked();
				continueButton.setEnabled(isChecked);
			}
		});
		// Forces the button off at start, so the reason screen can be reached only after the box
		// is ticked.
		continueButton.setEnabled(false);
	}

	@Override
	protected void onStart() {
		Logger.log(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Logger.log(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Logger.log(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Logger.log(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onRestart() {
		Logger.log(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		Logger.log(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected CommandCode getStatusListener() {
		return CommandCode.COM0705;
	}
}
