/*
 * Runs the welcome screen. Four buttons open an about or tutorial page, start registration, open
 * initial IP phone setup and start a test call, and a menu item opens the settings index.
 * Registration either opens a browser on a URL carrying app and device details or, when the web
 * application is disabled, sends a DispRgtKykRequest. RegInfoCallback validates that reply, saves
 * the plan to preferences and picks the next activity. On each resume the screen clears OSS 0207
 * preferences. Until its own preference flag is set, it also waits for a network state and opens
 * an advertising page once connected.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import app.http.PcallNetworkMonitor;

import api.message.DispRgtKykRequest;
import api.request.HttpRequestTask;
import api.request.OssHttpException;
import api.request.RequestCallback;
import api.response.BasicOssHttpResponse.ResponseCode;
import api.response.BasicOssHttpResponse.ResultCode;
import api.response.ChargeRecord;

import app.agc.SettingsUtil;
import app.screen.OssSettings.CommandCode;
import app.settings.OssUtil;

import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import util.Logger;

public class WelcomeActivity extends BasicOssActivity {
	private static final String LOG_TAG = "WelcomeActivity";

	/**
	 * Watches the network once: the first notified state stops monitoring. Only CONNECTED opens
	 * the advertising page and sets the shown flag, so any other state leaves the check to be
	 * retried on the next resume.
	 */
	private class ConnectionCallback implements PcallNetworkMonitor.Listener {
		private PcallNetworkMonitor connection;

		@Override
		public void onStateChanged(PcallNetworkMonitor.ConnectionState newState) {
			// nop
		}

		@Override
		public void onStateNotified(PcallNetworkMonitor.ConnectionState newState) {
			// The monitor is attached after construction, so it may still be null here.
			if (connection != null) {
				connection.stopMonitoring();
			}
			if (newState == PcallNetworkMonitor.ConnectionState.CONNECTED) {
				String urlAdforce = ImsSettingsUtils
						.decryptValue(getString(R.string.defval_web_adforce));
				OssUtil.openWebBrowser(WelcomeActivity.this, urlAdforce);
				setAdvertisingShown(true);
			}
		}

		public void setConnection(PcallNetworkMonitor connection) {
			this.connection = connection;
		}
	}

	/**
	 * Handles the registration-info reply. A non-NO_ERR result proceeds only for the W0000
	 * exceptional code. A normal result must pass four count and pattern checks before the plan is
	 * saved and SubscribeStepsActivity starts.
	 */
	private class RegInfoCallback implements RequestCallback {
		@Override
		public void onSuccess(Map<String, Object> data) {
			Logger.info(LOG_TAG, "Received RegInfoRequester response.");
			HashMap<String, Object> response = (HashMap<String, Object>) data;
			ChargeRecord parsed = new ChargeRecord(response);
			ResultCode result = validateOssResponse(parsed);
			// Branch order matters. The count is checked for null before it is compared with 0 or
			// unboxed in hasValidTelPattern, either of which would throw on null. The two boxed
			// counts are compared with equals, not ==.
			if (result != ResultCode.NO_ERR) {
				// Any other error result ends here with no action in this callback.
				if (result == ResultCode.EXCEPTIONAL_RESP_CD) {
					if (parsed.getResponseCode() == ResponseCode.W0000) {
						// The plan is saved on this path too, before NotifyNoWarrantyActivity
						// starts.
						saveSubscriptionPlan(parsed);
						Intent intent = new Intent(WelcomeActivity.this,
								NotifyNoWarrantyActivity.class);
						intent.putExtra("param", response);
						intent.putExtra("caller", CommandCode.COM0201);
						startActivity(intent);
					}
				}
			} else if (parsed.getSelectNmPtNmCount() == null) {
				// 件数が取得できない場合
				Logger.error(LOG_TAG,
						"Invalid data. NumOfTelNoPatternCount is nothing.");
				showAlertByResIdWithScreen(
						R.string.oss_app_err_bad_response_9710,
						CommandCode.COM0601);
			} else if (parsed.getSelectNmPtNmCount() == 0) {
				// 件数が０の場合
				Logger.error(LOG_TAG, "NumOfTelNoPatternCount is zero.");
				showAlertByResIdWithScreen(
						R.string.oss_app_err_bad_response_9710,
						CommandCode.COM0601);
			} else if (!parsed.getSelectNmPtNmCount().equals(parsed.getSelectNmPtCount())) {
				// 件数が不整合の場合
				Logger.error(LOG_TAG,
						"Invalid data. NumOfTelNoPatternCount=["
								+ parsed.getSelectNmPtNmCount() + "], NumOfTelNoPattern=["
								+ parsed.getSelectNmPtCount() + "]");
				showAlertByResIdWithScreen(
						R.string.oss_app_err_bad_response_9710,
						CommandCode.COM0601);
			} else if (!hasValidTelPattern(parsed)) {
				// 有効な電話番号パターンが１つも無い場合
				Logger.error(LOG_TAG,
						"Invalid data. Recieved data has no valid tel number pattern.");
				showAlertByResIdWithScreen(
						R.string.oss_app_err_bad_response_9710,
						CommandCode.COM0601);
			} else {
				// プラン情報を保存。
				saveSubscriptionPlan(parsed);
				Intent intent = new Intent(WelcomeActivity.this,
						SubscribeStepsActivity.class);
				intent.putExtra("param", response);
				startActivity(intent);
			}
		}

		@Override
		public void onFailure(OssHttpException error) {
			Logger.logException(LOG_TAG, "Failed to send RegInfoRequester. ", error);
			createOssApi().handleRequestError(error);
		}

	}

	/**
	 * Checks entries 0 to count-1 and succeeds on the first LIST or LOWER4 pattern; a count of
	 * zero returns false. The count is unboxed here, so callers must rule out null first.
	 */
	private boolean hasValidTelPattern(ChargeRecord chargeRecord) {
		int count = chargeRecord.getSelectNmPtNmCount();
		for (int i = 0; i < count; ++i) {
			switch (chargeRecord.getSelectNmPt(i)) {
				case LIST:
				case LOWER4:
					return true;
				default:
					break;
			}
		}
		return false;
	}

	/**
	 * SPに利用申請確認用情報を保存する
	 * 
	 * @param chargeRecord
	 *            RegInfoRequesterのレスポンスデータ
	 */
	private void saveSubscriptionPlan(ChargeRecord chargeRecord) {
		// Option codes are numbered from 1 while the record is indexed from 0. A count of 2 writes
		// optional_service_cd1 from index 0 and optional_service_cd2 from index 1.
		putSharedString("oss_preference", "plan_cd", chargeRecord.getChargeCode().getCode());
		int count = chargeRecord.getOptServNmCount();
		putSharedString("oss_preference", "num_of_optional_service", String.valueOf(count));
		for (int i = 1; i <= count; i++) {
			putSharedString("oss_preference", "optional_service_cd" + i,
					chargeRecord.getOptServCd(i - 1));
		}
		OssUtil.setFlagI0(this, chargeRecord.isFrdCdShown());
		return;
	}

	/**
	 * Builds a fresh list of the same four buttons on each call. This group is passed to
	 * linkRelatedButtons, enableButtonsDelayed and HttpRequestTask.
	 */
	private List<View> getButtonViews() {
		List<View> views = new ArrayList<View>(4);
		views.add(findViewById(R.id.com0201_btn01));
		views.add(findViewById(R.id.com0201_btn02));
		views.add(findViewById(R.id.com0201_btn03));
		views.add(findViewById(R.id.com0201_btn04));
		return views;
	}

	private void setAdvertisingShown(boolean shown) {
		SharedPreferences pref = getSharedPreferences("pref_advertising",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("pref_key_shown_advertising", shown);
		// commit writes synchronously, so the flag is stored before the next resume reads it.
		editor.commit();
	}

	private void showAdvertisingIfNeeded() {
		if (hasShownAdvertising()) {
			return;
		}

		// A new monitor starts on every resume while the flag is false; the callback stops it
		// after its first notification.
		ConnectionCallback callback = new ConnectionCallback();
		PcallNetworkMonitor networkMonitor = new PcallNetworkMonitor(this,
				callback);
		callback.setConnection(networkMonitor);
		networkMonitor.startMonitoring();
		return;
	}

	private boolean hasShownAdvertising() {
		SharedPreferences pref = getSharedPreferences("pref_advertising",
				MODE_PRIVATE);
		boolean ret = pref.getBoolean("pref_key_shown_advertising", false);
		Logger.debug(LOG_TAG, "shownAdvertisingPage=[" + ret + "]");
		return ret;
	}

	@Override
	protected CommandCode getStatusListener() {
		return CommandCode.COM0201;
	}

	protected String getModel() {
		String model = Build.MODEL;
		// A missing or empty model becomes "unknown", and the result is cut to at most 128 UTF-8
		// bytes.
		if (model == null || model.length() == 0) {
			model = "unknown";
		}

		model = SettingsUtil.truncateToUtf8Bytes(model, 128);
		return model;
	}

	protected String getOsVersion() {
		String version = Build.VERSION.RELEASE;
		// Same fallback and 128-byte limit as the model.
		if (version == null || version.length() == 0) {
			version = "unknown";
		}

		version = SettingsUtil.truncateToUtf8Bytes(version, 128);
		return version;
	}

	private String buildRegistrationUrl() {
		String baseUrl = OssUtil.getApplicationUrl(this);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apVer", OssUtil.getAppVersion(this)));
		params.add(new BasicNameValuePair("buildModel", getModel()));
		params.add(new BasicNameValuePair("buildOS", "AndroidOS"));
		params.add(new BasicNameValuePair("buildVer", getOsVersion()));
		// Parameters are form-encoded as UTF-8, so a model such as "Pixel 7" is sent as
		// buildModel=Pixel+7.
		return baseUrl + '?' + URLEncodedUtils.format(params, "UTF-8");
	}

	/*(非 Javadoc) 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		//Activityが生成される際に呼び出される
		Logger.debug(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com0201);
		allowBackKey();
		allowMenuKey();
		linkRelatedButtons(getButtonViews());

		//　ボタンが押された場合のactionを定義
		((Button)findViewById(R.id.com0201_btn01)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// With the web application enabled, the about page opens in the browser;
						// otherwise the tutorial opens in WebViewActivity.
						if (OssUtil.isWebApplicationEnabled(WelcomeActivity.this)) {
							if (!OssUtil.openWebBrowser(WelcomeActivity.this,
									ImsSettingsUtils.decryptValue(getString(R.string.defval_web_about)))) {
								// Only when the browser cannot be opened is the button group
								// handed to enableButtonsDelayed here.
								enableButtonsDelayed(getButtonViews());
							}
						} else {
							Intent intent = new Intent(WelcomeActivity.this,
									WebViewActivity.class);
							intent.putExtra("target_url",
									ImsSettingsUtils.decryptValue(getString(R.string.defval_web_tutorial)));
							intent.putExtra("target_url_title",
									getString(R.string.web_tutorial_title));
							intent.putExtra("method", 1);
							startActivity(intent);
						}
					}
				}
		);

		((Button)findViewById(R.id.com0201_btn02)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WelcomeActivity self = WelcomeActivity.this;
						if (OssUtil.isWebApplicationEnabled(self)) {
							Logger.debug(LOG_TAG, "URL=[" + buildRegistrationUrl() + "]");
							// The URL is built again rather than reused from the log line; both
							// calls produce the same parameters.
							if (!OssUtil.openWebBrowser(self, buildRegistrationUrl())) {
								enableButtonsDelayed(getButtonViews());
							}
						} else {
							// The request runs as the activity's OSS session, with the button
							// group passed in and the reply handled by RegInfoCallback.
							setOssSession(new HttpRequestTask(self, new RegInfoCallback(), getButtonViews()));
							getOssSession().start(new DispRgtKykRequest(
									self, createHttpClient(), "compatibility", null));
						}
					}
				}
		);

		((Button)findViewById(R.id.com0201_btn04)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(WelcomeActivity.this, com.garrebex.voip.android.com050plus.setting.InitialSettingIPPhoneActivity.class);
						WelcomeActivity.this.startActivity(i);
						return;
					}
				}
		);

		((Button)findViewById(R.id.com0201_btn03)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(WelcomeActivity.this, TestCallStarterActivity.class);
						WelcomeActivity.this.startActivity(i);
						return;
					}
				}
		);
		return;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ID 1 is the one onOptionsItemSelected matches to open settings.
		menu.add(0, 1, 0, R.string.com0201_menu_setting)
				.setIcon(ImsTypeHolder.CallDrawables.getSettingIcon());
		return super.onCreateOptionsMenu(menu);
	}

	protected void onDestroy(){
		Logger.debug(LOG_TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			Intent intent = new Intent(this, SettingIndexActivity.class);
			// CLEAR_TOP reuses an existing SettingIndexActivity in the task and closes any
			// activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onPause(){
		Logger.debug(LOG_TAG, "onPause");
		super.onPause();
		// The button group is handed to enableButtonsDelayed whenever the screen is left.
		enableButtonsDelayed(getButtonViews());
	}

	protected void onRestart(){
		Logger.debug(LOG_TAG, "onRestart");
		super.onRestart();
	}
	
	protected void onResume(){
		Logger.debug(LOG_TAG, "onResume");
		super.onResume();
		// Runs on every return to the screen, before the advertising check.
		OssUtil.clearOss0207Prefs(this);
		showAdvertisingIfNeeded();
	}
	
	protected void onStart(){
		Logger.debug(LOG_TAG, "onStart");
		super.onStart();
	}
	
	protected void onStop(){
		Logger.debug(LOG_TAG, "onStop");
		super.onStop();
	}
}
