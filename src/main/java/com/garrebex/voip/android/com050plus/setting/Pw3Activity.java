/*
 * Lets the user set a new password: it checks the new password and its confirmation on the device,
 * then sends a "compatibility" password registration request with the number, the stored password
 * and the new one. On success it saves the new password, then goes on according to the
 * "param_next_activity" intent extra kept in nextActivity. Value 1 means no onward screen, so it
 * requests the admin menu with the new credentials and opens AdministrationMenuActivity. Other
 * values open VerifyCustomerInformationActivity with a screen number. Other results go to one of
 * two handlers, chosen by whether there is a next screen, and only the navigation one resets
 * stored settings.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garrebex.voip.android.sdk050voip.R;

import app.http.BaseHttpClient;
import api.message.RgtHonPwdRequest;
import api.message.StartKnrMnuRequest;
import api.request.HttpRequestTask;
import api.request.OssHttpException;
import api.request.RequestCallback;
import api.response.FullContractForm;
import api.response.BasicOssHttpResponse.ErrorCode;
import api.response.BasicOssHttpResponse.ResponseCode;
import api.response.BasicOssHttpResponse.ResultCode;
import api.response.RelayNumberForm;
import app.screen.OssSettings.CommandCode;
import app.settings.ErrorDisplay;
import app.settings.OssUtil;
import util.Logger;

/**
 * 新しいパスワード入力画面。<br />
 *
 */
public class Pw3Activity extends BasicOssActivity {

	/**
	 * エラー検出のためのルール。
	 */
	private static int[][] validationRules = { // @formatter:off
		{ R.id.com_pw3_etxt01, // 要素ID。
		0, // 共通規則。
		R.string.com_pw3_etxt01_errmsg_required, // 未入力時メッセージ。
		R.string.com_pw3_etxt01_errmsg_type, // 形式不正時メッセージ。
		R.string.com_pw3_etxt01_errmsg_size, // 桁数不正時メッセージ。
		}
	};// @formatter:on

	/**
	 * Destination code read from the intent in onCreate, defaulting to 1. 1 means no onward
	 * screen; 2 and 3 both go to VerifyCustomerInformationActivity, with screen numbers 3 and 1.
	 */
	private int nextActivity;

	/**
	 * 通信中ダイアログ。
	 */
	private ProgressDialog progressDialog;

	/**
	 * 通信中ダイアログを閉じる。
	 */
	private void hideProgress() {
		// Must run only after showProgress has assigned progressDialog; every caller here is a
		// request callback or catch block reached after the send button called showProgress.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 管理メニュー取得リクエストの送信パラメータ。
	 * 
	 * @return パラメータとその値のマップ。
	 */
	private HashMap<String, String> buildPublishParams() {
		HashMap<String, String> params = new HashMap<String, String>(2);
		// By the time this runs, A1 has already been overwritten with the new password in the
		// success handler, so the admin menu request logs in with the new credentials.
		params.put("no050", OssUtil.getSettingZ0(this));
		params.put("pw050", OssUtil.getSettingA1(this));
		return params;
	}

	/**
	 * パスワード変更リクエストの送信パラメータ。
	 * 
	 * @return 送信パラメータマップ。
	 */
	private HashMap<String, String> buildCompatibilityParams() {
		HashMap<String, String> params = new HashMap<String, String>(1);
		params.put("no050", OssUtil.getSettingZ0(this));
		// The stored A1 value goes out as the temporary password and the raw field text as the
		// real one, with no trimming.
		params.put("tmpPw050", OssUtil.getSettingA1(this));
		params.put("realPw050",
				((TextView) findViewById(R.id.com_pw3_etxt01)).getText().toString());
		return params;
	}

	/**
	 * ナビゲーション付きのレスポンスコードハンドリング。
	 *
	 * @param result 処理結果コード。
	 * @param form レスポンスフォーム。
	 */
	private void handleResultWithNavigation(ResultCode result, RelayNumberForm form) {
		// Used when a next screen exists. Response codes E1021–E1101 wipe all settings before
		// alerting with screen COM0601. E1102 only alerts. Business codes E0281–E0284 show the
		// code's message in the form's message area. Normal codes do nothing.
		switch (result) {
		// 例外リッスン
		case EXCEPTIONAL_RESP_CD:
			ResponseCode resp = form.getResponseCode();
			// @formatter:off
			switch (resp) { // @formatter:on
			case E1021:
			case E1022:
			case E1023:
			case E1031:
			case E1032:
			case E1033:
			case E1101:
				// リセットと、
				OssUtil.resetSettingFull(this);
				// 表示。
				showAlertMessageWithScreen(
						String.format(getString(R.string.oss_app_err_default_msg),
								form.getResponseCodeText()),
						CommandCode.COM0601);

				break;
			case E1102:
				// 表示。
				showAlertByResId(R.string.oss_resp_code_msg_e1102_code);
				break;

			default:
				break;
			}
			break;

		// 業務エラーコードリッスン
		case EXCEPTIONAL_ERR_CD:
			ErrorCode errorCode = form.getErrorCode();
			// @formatter:off
			switch (errorCode) { // @formatter:on
			case E0281:
			case E0282:
			case E0283:
			case E0284:
				ErrorDisplay validator = new ErrorDisplay(validationRules, this);
				validator.showError(validator.new ErrorItem(0,
						getString(errorCode.getCode())), R.id.com_pw3_root,
						R.id.com_pw3_mtxt01);
				break;

			default:
				break;
			}
			break;

		case NORMAL_RESP_CD:
		case NORMAL_ERR_CD:
			break;

		default:
			// Any result not matched above also wipes all stored settings.
			OssUtil.resetSettingFull(this);
			break;
		}
	}

	/**
	 * ナビゲーションなし時のレスポンスコードハンドリング。
	 *
	 * @param result 処理結果コード。
	 * @param form レスポンスフォーム。
	 */
	private void handleResultWithoutNavigation(ResultCode result, RelayNumberForm form) {
		// Same routing as the navigation variant, except that nothing is reset, either for the
		// E1021–E1101 group or for unmatched results.
		switch (result) {
		// 例外リッスン
		case EXCEPTIONAL_RESP_CD:
			ResponseCode resp = form.getResponseCode();
			// @formatter:off
			switch (resp) { // @formatter:on
			case E1021:
			case E1022:
			case E1023:
			case E1031:
			case E1032:
			case E1033:
			case E1101:
				// 表示。
				showAlertMessageWithScreen(
						String.format(getString(R.string.oss_app_err_default_msg),
								form.getResponseCodeText()),
						CommandCode.COM0601);

				break;
			case E1102:
				// 表示。
				showAlertByResId(R.string.oss_resp_code_msg_e1102_code);
				break;

			default:
				break;
			}
			break;

		// 業務エラーコードリッスン
		case EXCEPTIONAL_ERR_CD:
			ErrorCode errorCode = form.getErrorCode();
			// @formatter:off
			switch (errorCode) { // @formatter:on
			case E0281:
			case E0282:
			case E0283:
			case E0284:
				ErrorDisplay validator = new ErrorDisplay(validationRules, this);
				validator.showError(validator.new ErrorItem(0,
						getString(errorCode.getCode())), R.id.com_pw3_root,
						R.id.com_pw3_mtxt01);
				break;

			default:
				break;
			}
			break;

		// ナビゲーション付きのときと違い、リセットしない。
		default:
			break;
		}
	}

	/**
	 * 「ボタングループ」を生成して返す。
	 *
	 * @return 画面内の有効な（無効化対象の）ボタン一覧。
	 */
	private List<View> getButtonViews() {
		// The same single-button list is given to linkRelatedButtons, to HttpRequestTask and to
		// enableButtonsDelayed in onPause.
		List<View> buttonViews = new ArrayList<View>(1);
		buttonViews.add(findViewById(R.id.com_pw3_btn01)); // 送信ボタン。
		return buttonViews;
	}

	/**
	 * 遷移先Activityクラスを取得。
	 *
	 * @return 遷移先Activityのクラス。該当しない場合は「null」。
	 */
	private Class<?> getNextActivityClass() {
		switch (nextActivity) {
		case 1:
			return AdministrationMenuActivity.class;

		case 2:
		case 3:
			return VerifyCustomerInformationActivity.class;
		}

		// Reached for 1 and for any value other than 2 or 3; the success path asks for a class
		// only after hasNextScreen returned true.
		return null;
	}

	/**
	 * 遷移先の画面番号を取得。
	 *
	 * @return 画面番号。
	 */
	private int getNextScreenNo() {
		// Example: nextActivity 2 gives screen 3 and 3 gives screen 1. Anything else logs a
		// warning and falls back to 1.
		switch (nextActivity) {
		case 2:
			return 3;

		case 3:
			return 1;
		}
		Logger.warn("Pw3Activity", "Invalid nextActivity(" + nextActivity + ")");
		return 1;
	}

	/**
	 * 遷移先の有無を返す。
	 *
	 * @return 遷移先あり＝true。無し=false。
	 */
	private boolean hasNextScreen() {
		// Any value other than 1, including unexpected ones, counts as having a next screen.
		return nextActivity != 1;
	}

	/**
	 * 通信中ダイアログを表示する。
	 */
	private void showProgress() {
		// 表示中でない場合のみ表示する。
		if ((progressDialog != null) && progressDialog.isShowing())
			return;

		// Each call builds a fresh non-cancelable spinner; the guard above stops a second dialog
		// from stacking while one is visible.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.oss_sending));
		progressDialog.show();
	}

	/**
	 * 遷移先に応じた画面コードを設定する。
	 * 
	 * @param page 遷移先Activityの番号。
	 */
	private void showNoticeForType(int page) {
		// Page 1 and unlisted values keep COM0701; 2 selects COM0215 and 3 selects COM0209; the
		// result is stored through setScreenState.
		CommandCode code = CommandCode.COM0701;

		switch (page) {
		case 1:
			break;

		case 2:
			code = CommandCode.COM0215;
			break;

		case 3:
			code = CommandCode.COM0209;
			break;
		}

		OssUtil.setScreenState(this, code);
	}

	/**
	 * エラー表示ライブラリを使用して入力情報の一次チェックを行う。
	 * 
	 * @return チェック結果「OK=true」、「NG=false」。
	 */
	private boolean validateInputs() {

		// Runs three checks in order: the rule table, the confirmation match, then the difference
		// from the current password. The first failure shows its message in com_pw3_mtxt01 and
		// returns false, so later checks are skipped.
		ErrorDisplay validator = new ErrorDisplay(validationRules, this);
		validator.setErrorHeader(""); // エラーヘッダー無効。

		List<ErrorDisplay.ErrorItem> errors = validator.validate();

		if (errors.size() != 0) {
			validator.showErrors(errors, R.id.com_pw3_root, R.id.com_pw3_mtxt01);
			return false;
		}

		// 次のルール。入力された新しいパスワードと「確認用」パスワードが一致しているか？
		String newPw = ((TextView) findViewById(R.id.com_pw3_etxt01)).getText().toString();
		String checkPw = ((TextView) findViewById(R.id.com_pw3_etxt02)).getText().toString();

		// Exact, case-sensitive comparison of the two fields.
		if (!newPw.equals(checkPw)) {
			List<ErrorDisplay.ErrorItem> errList = new ArrayList<ErrorDisplay.ErrorItem>(1);
			errList.add(validator.new ErrorItem(0,
					getString(R.string.com_pw3_errmsg_pw_diff)));
			validator.showErrors(errList, R.id.com_pw3_root, R.id.com_pw3_mtxt01);
			return false;
		}

		// 現在のパスワードと、新しいパスワードが同じとは？
		if (newPw.equals(OssUtil.getSettingA1(this))) {
			List<ErrorDisplay.ErrorItem> errList = new ArrayList<ErrorDisplay.ErrorItem>(1);
			errList.add(validator.new ErrorItem(0,
					getString(R.string.com_pw3_errmsg_pw_same)));
			validator.showErrors(errList, R.id.com_pw3_root, R.id.com_pw3_mtxt01);
			return false;
		}

		return true;
	}

	@Override
	protected CommandCode getStatusListener() {
		// Identifies this screen to the base class as COMPW3.
		return CommandCode.COMPW3;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug("Pw3Activity", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_pw3);

		// 遷移先の決定。
		nextActivity = getIntent().getIntExtra("param_next_activity", 1);
		// The back key is allowed only when no onward screen follows.
		if (!hasNextScreen()) {
			allowBackKey();
		}

		showNoticeForType(nextActivity);

		// ボタン運命共同体の設定。
		linkRelatedButtons(getButtonViews());

		// 送信ボタン。
		((Button) findViewById(R.id.com_pw3_btn01))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Validation failed and nothing will be sent, so the clicked button
						// re-enables its linked group itself.
						if (!validateInputs()) {
							// ボタンを再度有効にする。
							((OssButton) view).enableRelatedButtons();
							return;
						}

						// 通信中ダイアログを表示する。
						showProgress();

						// The session is stored through setOssSession before start, and the button
						// list is handed to the task.
						setOssSession(new HttpRequestTask(Pw3Activity.this,
								new PublishPasswordListener(), false, getButtonViews()));

						getOssSession().start(
								new RgtHonPwdRequest(Pw3Activity.this,
										createHttpClient(),
										"compatibility",
										buildCompatibilityParams()));
					}
				});
	}

	@Override
	protected void onDestroy() {
		Logger.debug("Pw3Activity", "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Logger.debug("Pw3Activity", "onPause");
		super.onPause();
		// Linked buttons are re-enabled after a delay when the screen pauses.
		enableButtonsDelayed(getButtonViews());
	}

	@Override
	protected void onRestart() {
		Logger.debug("Pw3Activity", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Logger.debug("Pw3Activity", "onResume");
		super.onResume();
	}

	@Override
	protected void onStart() {
		Logger.debug("Pw3Activity", "onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Logger.debug("Pw3Activity", "onStop");
		super.onStop();
	}

	/**
	 * パスワード送信応答リスナー。
	 */
	private class PublishPasswordListener implements RequestCallback {

		@Override
		public void onSuccess(Map<String, Object> response) {
			Logger.info("Pw3Activity", "Received PublishPwRequester response.");

			try {
				// レスポンスを解析し、通信ステータスを確認する。
				RelayNumberForm form = new RelayNumberForm((HashMap<String, Object>) response);

				ResultCode result = validateOssResponse(form);

				// レスポンスで分岐。
				switch (result) {
				// 正常！
				case NO_ERR:
					// Saves the new password before either branch, so both the menu request and
					// later screens use it.
					OssUtil.setSettingA1(
							Pw3Activity.this,
							((TextView) findViewById(R.id.com_pw3_etxt01))
									.getText().toString());

					clearSkipPasswordPreference();

					if (hasNextScreen()) {
						hideProgress();
						// 別画面に遷移する。
						Intent intent = new Intent(Pw3Activity.this,
								getNextActivityClass());
						// Trigger 2 and the screen number from getNextScreenNo tell the next
						// activity how it was reached.
						intent.putExtra("param_trigger", 2);
						intent.putExtra("param_screen_no",
								getNextScreenNo());
						startActivity(intent);
					} else {
						// パスワードが変わったので、管理メニューを取得する。
						setOssSession(new HttpRequestTask(Pw3Activity.this,
								new LoginAdminMenuListener(), false));

						// The progress dialog stays open on this branch; LoginAdminMenuListener
						// hides it when the menu response or failure arrives.
						getOssSession()
								.start(new StartKnrMnuRequest(
										Pw3Activity.this, createHttpClient(),
										"compatibility",
										buildPublishParams()));
					}
					break;

				// 正常終了以外。
				default:
					// Hidden before the handlers because they may show alerts.
					hideProgress();

					if (hasNextScreen()) {
						handleResultWithNavigation(result, form);
					} else {
						handleResultWithoutNavigation(result, form);
					}
					break;
				}
			} catch (Throwable e) {
				// Any exception while parsing or navigating is wrapped as APP_ERROR; settings are
				// wiped only if handleRequestError returns true.
				hideProgress();
				if (createOssApi().handleRequestError(
						new OssHttpException(BaseHttpClient.ResultCode.APP_ERROR, e))) {
					OssUtil.resetSettingFull(Pw3Activity.this);
				}
				Logger.error("Pw3Activity", "Exception occurred. ", e);
			}
		}

		@Override
		public void onFailure(OssHttpException e) {
			Logger.error("Pw3Activity", "Failed to send PublishPwRequester. ", e);
			hideProgress();

			// Settings are wiped only when the shared error handler asks for it by returning true.
			if (createOssApi().handleRequestError(e)) {
				OssUtil.resetSettingFull(Pw3Activity.this);
			}
		}
	}

	/**
	 * 管理メニュー取得リクエスト応答リスナー。
	 */
	private class LoginAdminMenuListener implements RequestCallback {

		@Override
		public void onSuccess(Map<String, Object> response) {
			Logger.info("Pw3Activity", "Received LoginAdminMenuRequester response.");

			// Hidden first, since every branch below ends the request.
			hideProgress();

			Context context = Pw3Activity.this;

			// レスポンスを解析し、通信ステータスを確認する。
			FullContractForm form = new FullContractForm((HashMap<String, Object>) response);

			ResultCode result = validateOssResponse(form);

			// レスポンスで分岐。
			switch (result) {
			// 正常！
			case NO_ERR:
				// A successful response without user info is treated as unusable.
				if (form.hasUserInfo()) {
					// メニューに遷移する。
					Intent intent = new Intent(context,
							AdministrationMenuActivity.class);
					// Passes the whole response to the menu and clears activities above it in the
					// task.
					intent.putExtra("param", (HashMap<String, Object>) response);

					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

				} else {
					// パスワードを消去する。
					OssUtil.setSettingA1(context, "");

					showAlertMessageWithScreen(
							context.getString(R.string.oss_app_err_bad_response_9710),
							CommandCode.COM0601);
				}
				break;

			default:
				ResponseCode resp = form.getResponseCode();

				switch (result) {
				case EXCEPTIONAL_RESP_CD:
					// @formatter:off
					switch (resp) { // @formatter:on
					case E1021:
					case E1022:
					case E1023:
					case E1031:
					case E1032:
					case E1033:
					case E1101:
						// 表示。
						showAlertMessageWithScreen(
								String.format(
										context.getString(R.string.oss_app_err_default_msg),
										form.getResponseCodeText()),
								CommandCode.COM0601);

						break;
					case E1102:
						// 表示。
						showAlertByResIdWithScreen(R.string.oss_resp_code_msg_e1102_code,
								CommandCode.COM0601);
						break;

					// E2001 shows the message resource carried by the response code itself.
					case E2001:
						showAlertByResIdWithScreen(resp.getCode(), CommandCode.COM0601);
						break;
					}
					break;

				// 上記以外のコードは想定外。
				case NORMAL_RESP_CD:
				case NORMAL_ERR_CD:
				case EXCEPTIONAL_ERR_CD:
					Logger.warn("Pw3Activity", "Unexpected ResponseType. type=["
							+ result + "]");
					break;
				}
				break;
			}
		}

		@Override
		public void onFailure(OssHttpException e) {
			Logger.error("Pw3Activity", "Failed to send LoginAdminMenuRequester. ",
					e);
			hideProgress();

			// Unlike the password listener, the return value is ignored, so settings are never
			// reset here.
			createOssApi().handleRequestError(e);
		}
	};
}
