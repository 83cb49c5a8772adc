/*
 * Final cancellation screen: both the OK button and the back key start MainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP instead of simply closing this screen. On creation it also calls
 * PushRegistration.isPushEnabled when push is available. The other lifecycle methods only log and
 * call through.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;

import com.garrebex.voip.android.com050plus.client.MainActivity;
import com.garrebex.voip.android.sdk050voip.R;

import app.boot.PushRegistration;
import app.screen.OssSettings.CommandCode;
import util.Logger;

/**
 * 解約完了画面クラス
 *
 */
public class CancellationCompletionActivity extends BasicOssActivity {

	private final static String TAG = "CancellationCompletionActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com0707);

		// Registered with the dispatcher and enabled from the start, so back runs this navigation
		// in place of the default finish.
		OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
			@Override
			public void handleOnBackPressed() {
				Intent i = new Intent(CancellationCompletionActivity.this, MainActivity.class);
				// If MainActivity is already in the task, CLEAR_TOP finishes the activities above
				// it, including this one.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		};
		getOnBackPressedDispatcher().addCallback(callback);

		Button okButton = (Button) findViewById(R.id.com0707_btn01);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same navigation as the back key.
				Intent i = new Intent(CancellationCompletionActivity.this, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		// isPushEnabled is called only when isPushAvailable returns true.
		if(PushRegistration.isPushAvailable(this)) {
			PushRegistration.isPushEnabled(this);
		}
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
		return CommandCode.COM0707;
	}
}
