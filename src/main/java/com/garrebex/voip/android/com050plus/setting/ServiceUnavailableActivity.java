/*
 * Shows a screen telling the user the service is unavailable, built from the com0201b layout. Its
 * OK button closes the screen, and tapping the second text opens WebViewActivity on a page whose
 * address comes from a string resource. getStatusListener gives the base activity this screen's
 * command code. The lifecycle overrides only log and pass on to the base class.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.settings.ImsSettingsUtils;
import app.screen.OssSettings.CommandCode;
import util.Logger;

public class ServiceUnavailableActivity extends BasicOssActivity {

    // ログクラス名
    private static final String LOG_CLASS_NAME = "ServiceUnavailableActivity";

	@Override
	protected CommandCode getStatusListener() {
		// Handed to BasicOssActivity through this override, so the base class can tie this screen
		// to command COM0201B.
		return CommandCode.COM0201B;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.log(LOG_CLASS_NAME,"onCreate");
		// Android requires super.onCreate in every onCreate, and it runs before the layout is set.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.com0201b);
		allowBackKey();

		Button btn01 = (Button)findViewById(R.id.com0201b_btn01);

		// [通常系]OKボタン
		btn01.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes only this screen, returning to the activity below it on the back stack.
				finish();
			}
		});

		TextView txt02 = (TextView)findViewById(R.id.com0201b_txt02);
		txt02.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ServiceUnavailableActivity.this, WebViewActivity.class);
				// The stored address is passed through ImsSettingsUtils.decryptValue before use.
				// The extra keys must match the names the receiving activity reads.
				intent.putExtra("target_url", ImsSettingsUtils.decryptValue(getString(R.string.defval_web_unsupported)));
				intent.putExtra("target_url_title", getString(R.string.web_unsupported_title));
				intent.putExtra("method", 1);
				startActivity(intent);
            }
        });
    }

	@Override
	protected void onDestroy() {
		// Each lifecycle override logs its callback name, then calls the base method.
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
