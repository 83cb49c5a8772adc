/*
 * Shows a second service-unavailable screen from the com0607b layout, with a single OK button that
 * closes it. getStatusListener gives the base activity command code COM0607B. The lifecycle
 * overrides only log and pass on to the base class.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garrebex.voip.android.sdk050voip.R;
import app.screen.OssSettings.CommandCode;
import util.Logger;

public class ServiceUnavailableActivity2 extends BasicOssActivity {

    // ログクラス名
    private static final String LOG_CLASS_NAME = "ServiceUnavailableActivity2";

	@Override
	protected CommandCode getStatusListener() {
		// The base class gets this screen's command code through this override.
		return CommandCode.COM0607B;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.log(LOG_CLASS_NAME,"onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.com0607b);

		Button btn01 = (Button)findViewById(R.id.com0607b_btn01);

		// [通常系]OKボタン
		btn01.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() removes only this activity and returns to the previous screen.
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Logs the callback name before calling the base method, as every lifecycle override here
		// does.
		Logger.log(LOG_CLASS_NAME,"onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Logger.log(LOG_CLASS_NAME,"onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Logger.log(LOG_CLASS_NAME,"onRestart");
		super.onRestart();
	}


	@Override
	protected void onResume() {
		Logger.log(LOG_CLASS_NAME,"onResume");
		super.onResume();
	}


	@Override
	protected void onStart() {
		Logger.log(LOG_CLASS_NAME,"onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Logger.log(LOG_CLASS_NAME,"onStop");
		super.onStop();
	}

}
