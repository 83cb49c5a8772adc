/*
 * Displays one value from a contract record passed in by the launching screen. It reads the
 * HashMap stored under the intent extra "param", wraps it in FullContractForm and shows its charge
 * reference ID in an edit field. This class sets no click handlers, so leaving the screen is left
 * to the back key that allowBackKey permits. The lifecycle overrides only log and then call the
 * superclass.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.os.Bundle;
import android.widget.EditText;

import java.util.HashMap;

import com.garrebex.voip.android.sdk050voip.R;

import api.response.FullContractForm;

import app.screen.OssSettings;

import util.Logger;
import util.SdkCompat;

/**
 * Confirmation card information (before change)
 */
public class DontChangeCardInformationActivity extends BasicOssActivity {
	@Override
	protected OssSettings.CommandCode getStatusListener() {
		// Gives the base activity COM0704B as this screen's command code.
		return OssSettings.CommandCode.COM0704B;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug("DontChangeCardInformationActivity", "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.com0704b);

		// Lets the back key leave this screen, since the class sets no click handlers of its own.
		allowBackKey();

		//  設定
		HashMap<String, Object> fullContractHashMap = (HashMap<String, Object>) SdkCompat.getSerializableExtra(getIntent(), "param", HashMap.class);
		// The "param" extra is expected to be the contract HashMap, read through SdkCompat and
		// wrapped in FullContractForm for typed access.
		FullContractForm fullContract = new FullContractForm(fullContractHashMap);

		EditText etxt01 = (EditText) findViewById(R.id.com0704b_etxt01);
		// The charge reference ID is written into etxt01 once, in onCreate, and this class does
		// not refresh it later.
		etxt01.setText(fullContract.getChargeReferId());
	}

	@Override
	protected void onStart() {
		Logger.debug("DontChangeCardInformationActivity", "onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Logger.debug("DontChangeCardInformationActivity", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Logger.debug("DontChangeCardInformationActivity", "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Logger.debug("DontChangeCardInformationActivity", "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Logger.debug("DontChangeCardInformationActivity", "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Logger.debug("DontChangeCardInformationActivity", "onDestroy");
		super.onDestroy();
	}
}
