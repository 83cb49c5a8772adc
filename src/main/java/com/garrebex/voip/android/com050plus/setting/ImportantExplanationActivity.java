/*
 * Shows an important notice before the user chooses a payment phone. The charge record arrives as
 * a HashMap under the intent extra "param". Its notice HTML is loaded into a WebView, and taps on
 * links are sent to WebViewActivity instead of opening inside that view. "Do Not Accept" closes
 * the screen. "Accept" opens SelectPhoneActivity and passes on the same record map under "param".
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.HashMap;

import com.garrebex.voip.android.sdk050voip.R;

import api.response.ChargeRecord;

import app.screen.OssSettings;
import app.settings.OssUtil;

import util.Logger;
import util.SdkCompat;

/**
 * Important Explanation
 *
 * @see SelectPhoneActivity Payment phone number selection
 */
public class ImportantExplanationActivity extends BasicOssActivity {
    /**
     * Kept as a field so the Accept listener can pass on its response map after onCreate returns.
     */
    private ChargeRecord notice;

	@Override
	protected OssSettings.CommandCode getStatusListener() {
		// Gives the base activity COM0203 as this screen's command code.
		return OssSettings.CommandCode.COM0203;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug("ImportantExplanationActivity", "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.com0203);

		allowBackKey();

		// "Important" information
        HashMap<String, Object> chargeRecord = (HashMap<String, Object>) SdkCompat.getSerializableExtra(getIntent(), "param", HashMap.class);
        // The charge record map from the launching screen is wrapped once and used for both the
        // notice text and the forwarded data.
        notice = new ChargeRecord(chargeRecord);

		// "Do Not Accept" button
		Button btn01 = (Button) findViewById(R.id.com0203_btn01);
		btn01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finish current activity
				Logger.info("ImportantExplanationActivity", "[Not Accept] is pushed.");
				// Finishing returns to the previous screen without starting the payment phone
				// selection.
				finish();
			}
		});

		// "Accept" button
		Button btn02 = (Button) findViewById(R.id.com0203_btn02);
		btn02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Move to Payment phone number selection
				Logger.info("ImportantExplanationActivity", "[Accept] is pushed.");
				Intent intent = new Intent(ImportantExplanationActivity.this, SelectPhoneActivity.class);
				// The original response map is passed on under the same "param" key this screen
				// read, so the next screen receives the same record. This screen stays on the back
				// stack.
				intent.putExtra("param", notice.getResponseMap());
				startActivity(intent);
			}
		});

		// Important notice
		String importance = notice.getImpDate();
		// A missing or empty notice is logged and replaced by an empty string, so the WebView
		// loads a blank page instead of failing on null.
		if (importance == null || importance.length() == 0) {
		    Logger.warn("ImportantExplanationActivity", "Notice is empty.");
		    importance = "";
		}

		// Load notice
		WebView im01 = (WebView) findViewById(R.id.com0203_webview01);
		// Link taps inside the notice go to ExternalLinkClient, which opens them in a separate
		// activity.
		im01.setWebViewClient(new ExternalLinkClient());
	    // There is no base URL, so relative links in the notice do not resolve against any site.
	    // The text is loaded as is, since loadDataWithBaseURL does not decode escapes.
	    im01.loadDataWithBaseURL(null, importance, "text/html", "utf-8", null);
	}

    /**
     * A client class for handling a click on external links.
     */
    private class ExternalLinkClient extends WebViewClient {
        /**
         * Both overloads do the same thing: the String form serves older platform versions and the
         * WebResourceRequest form newer ones. Returning true means the notice WebView never leaves
         * the notice itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(ImportantExplanationActivity.this, WebViewActivity.class);
            // The URL goes to WebViewActivity under "target_url", together with 1 under "method".
            intent.putExtra("target_url", url);
            intent.putExtra("method", 1);
            startActivity(intent);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Intent intent = new Intent(ImportantExplanationActivity.this, WebViewActivity.class);
            intent.putExtra("target_url", request.getUrl().toString());
            intent.putExtra("method", 1);
            startActivity(intent);
            return true;
        }
    }

	/**
	 * Like the other lifecycle overrides here, this only logs and then calls the superclass.
	 */
	@Override
	protected void onStart() {
		Logger.debug("ImportantExplanationActivity", "onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Logger.debug("ImportantExplanationActivity", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Logger.debug("ImportantExplanationActivity", "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Logger.debug("ImportantExplanationActivity", "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Logger.debug("ImportantExplanationActivity", "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Logger.debug("ImportantExplanationActivity", "onDestroy");
		super.onDestroy();
	}
}
