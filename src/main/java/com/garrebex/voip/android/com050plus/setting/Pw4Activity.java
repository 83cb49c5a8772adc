/*
 * Shows a form with a 050 number and a mail address and asks the server to issue a temporary
 * password for them. Both fields are checked against fieldValidationRules before a
 * KrPwdHkkoRequest is sent through an HttpRequestTask. PublishTmpPwCallback then turns the
 * server's response or error code into an alert, a screen change or an inline field error. The
 * srcActivity intent extra picks the layout and title, whether the number is prefilled from
 * OssUtil.getSettingZ0, and the flag passed to the request. The single-button list from
 * getButtonViews is shared by linkRelatedButtons, the request task and enableButtonsDelayed.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garrebex.voip.android.sdk050voip.R;

import api.message.KrPwdHkkoRequest;
import api.request.HttpRequestTask;
import api.request.OssHttpException;
import api.request.RequestCallback;
import api.response.BasicOssHttpResponse;
import api.response.CommonRecord;

import app.screen.OssSettings.CommandCode;
import app.settings.ErrorDisplay;
import app.settings.OssUtil;

import util.Logger;

/**
 * Requests a temporary password for a 050 number and a mail address.
 */
public class Pw4Activity extends BasicOssActivity {
	private EditText no050Input;
	private EditText mailAddressInput;
	private int srcActivity;

	/**
	 * Each row names an input, its label and three message resources. The same table builds the
	 * ErrorDisplay in validateInputs and in the callback, so pre-send checks and server errors use
	 * the same field rows.
	 */
	private static int[][] fieldValidationRules = new int[][] {
			new int[] { R.id.com_pw4_etxt01, R.id.com_pw4_txt01,
					R.string.com_pw4_etxt01_errmsg_required, R.string.com_pw4_etxt01_errmsg_type, R.string.com_pw4_etxt01_errmsg_size },
			new int[] { R.id.com_pw4_etxt02, R.id.com_pw4_txt02,
					R.string.com_pw4_etxt02_errmsg_required, R.string.com_pw4_etxt02_errmsg_type, R.string.com_pw4_etxt02_errmsg_size } };

	@Override
	protected CommandCode getStatusListener() {
		return CommandCode.COMPW4;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug("Pw4Activity", "onCreate");
		super.onCreate(savedInstanceState);

		// Defaults to 1 when the extra is absent. Any other value selects the layout whose number
		// field is not editable.
		srcActivity = getIntent().getIntExtra("param_src_activity", 1);
		if (srcActivity == 1) {
			setContentView(R.layout.com_pw4);
		} else {
			setContentView(R.layout.com_pw4_non_editable_telno);
		}
		allowBackKey();

		linkRelatedButtons(getButtonViews());

		no050Input = (EditText) findViewById(R.id.com_pw4_etxt01);
		mailAddressInput = (EditText) findViewById(R.id.com_pw4_etxt02);

		TextView title = (TextView) findViewById(R.id.com_pw4_txt00);
		if (srcActivity == 1) {
			title.setText(R.string.com_pw4_txt00_01);
		} else {
			title.setText(R.string.com_pw4_txt00_02);
			// Only in the non-1 case is the number prefilled from the stored setting, so the user
			// only types the mail address.
			no050Input.setText(OssUtil.getSettingZ0(this));
		}

		Button button = (Button) findViewById(R.id.com_pw4_btn01);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// On invalid input no request is sent. The linked buttons are re-enabled so the
				// user can correct the fields and tap again.
				if (!validateInputs()) {
					((OssButton) v).enableRelatedButtons();
					return;
				}

				KrPwdHkkoRequest request;
				Context context = Pw4Activity.this;
				String no050 = OssUtil.getSettingZ0(context);
				// The request gets false only when srcActivity is 1 and the stored number is null,
				// empty or differs from the typed one. For example, with srcActivity 1 and nothing
				// stored, the flag is false. With srcActivity 2 it is always true, whatever is
				// stored.
				if (srcActivity == 1 && (no050 == null || no050.length() == 0
						|| no050.equals(no050Input.getText().toString()) == false)) {
					request = new KrPwdHkkoRequest(Pw4Activity.this,
							createHttpClient(false), "compatibility", buildRequestParams(), false);
				} else {
					request = new KrPwdHkkoRequest(Pw4Activity.this,
							createHttpClient(true), "compatibility", buildRequestParams(), true);
				}

				// Each tap creates a new task and makes it the current session, so its result
				// reaches a fresh PublishTmpPwCallback.
				setOssSession(new HttpRequestTask(Pw4Activity.this,
						new PublishTmpPwCallback(), getButtonViews()));
				getOssSession().start(request);
			}
		});
	}

	@Override
	protected void onDestroy() {
		Logger.debug("Pw4Activity", "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Logger.debug("Pw4Activity", "onPause");
		super.onPause();
		// Schedules the shared button list to be re-enabled when the screen is paused.
		enableButtonsDelayed(getButtonViews());
	}

	@Override
	protected void onRestart() {
		Logger.debug("Pw4Activity", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Logger.debug("Pw4Activity", "onResume");
		super.onResume();
	}

	@Override
	protected void onStart() {
		Logger.debug("Pw4Activity", "onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Logger.debug("Pw4Activity", "onStop");
		super.onStop();
	}

	/**
	 * Reads the field text at send time, so the request carries what is on screen when the button
	 * is tapped. Empty fields become empty strings.
	 */
	private HashMap<String, String> buildRequestParams() {
		HashMap<String, String> params = new HashMap<String, String>(2);
		params.put("no050", no050Input.getText().toString());
		params.put("mailAd", mailAddressInput.getText().toString());
		return params;
	}

	private class PublishTmpPwCallback implements RequestCallback {
		@Override
		public void onSuccess(final Map<String, Object> response) {
			Logger.info("Pw4Activity", "Received PublishTmpPwRequester response.");

			ErrorDisplay errorDisplay = new ErrorDisplay(
					fieldValidationRules, Pw4Activity.this);
			// Clears messages from a previous attempt before a new result is shown.
			errorDisplay.clearErrors(R.id.com_pw4_mtxt01);

			Context context = Pw4Activity.this;
			BasicOssHttpResponse ossResponse = new CommonRecord(
					(HashMap) response);

			// Dispatches in two levels: first the overall validation result, then the specific
			// response code or error code.
			switch (validateOssResponse(ossResponse)) {
			case NO_ERR:
				showAlertByResIdWithScreen(R.string.com_pw4_txt05,
						CommandCode.COM0601);
				break;
			case EXCEPTIONAL_RESP_CD:
				switch (ossResponse.getResponseCode()) {
				case E1012:
				case E1013:
					showAlertMessageWithScreen(String.format(context
							.getString(R.string.oss_app_err_default_msg),
							ossResponse.getResponseCodeText()),
							CommandCode.COM0601);
					break;
				case E1021:
				case E1022:
				case E1023:
					// With srcActivity 1 the error is shown inline against the 050 number label.
					// Otherwise it goes to a generic alert and changes screen, like E1012 and
					// E1013.
					if (srcActivity == 1) {
						// The inline message is the string resource whose id is the response
						// code's getCode value.
						errorDisplay.showError(errorDisplay
								.new ErrorItem(R.id.com_pw4_txt01, Pw4Activity.this
								.getString(ossResponse.getResponseCode()
										.getCode())),
								R.id.com_pw4_root, R.id.com_pw4_mtxt01);
					} else {
						showAlertMessageWithScreen(String.format(context
								.getString(R.string.oss_app_err_default_msg),
								ossResponse.getResponseCodeText()),
								CommandCode.COM0601);
					}
					break;
				case E1101:
					// E1101 has a different message depending on srcActivity.
					int resId = srcActivity == 1 ? R.string.oss_resp_code_msg_e1101_0607a_mail : R.string.oss_resp_code_msg_e1101_pw1;
					showAlertMessage(context
							.getString(resId));
					break;
				case E1102:
					showAlertMessage(context
							.getString(R.string.oss_resp_code_msg_e1102_code));
					break;
				case E2000:
					showAlertMessage(context
							.getString(R.string.oss_resp_code_msg_e2000_code));
					break;
				case E2001:
					showAlertMessage(context
							.getString(R.string.oss_resp_code_msg_e2001_code));
					break;
				// Any response code not listed shows nothing.
				default:
					break;
				}
				break;
			case EXCEPTIONAL_ERR_CD:
				switch (ossResponse.getErrorCode()) {
				case E0171:
				case E0172:
				case E0173:
				case E0175:
					// These error codes are attached to the mail address label (txt02), with a
					// message looked up from the error code's getCode value.
					errorDisplay.showError(errorDisplay.new ErrorItem(
							R.id.com_pw4_txt02, getString(ossResponse.getErrorCode()
									.getCode())), R.id.com_pw4_root, R.id.com_pw4_mtxt01);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onFailure(final OssHttpException e) {
			Logger.warn("Pw4Activity", "Failed to send PublishTmpPwRequester. ", e);
			// Transport failures are handed to the shared API error handler instead of being shown
			// by this screen.
			createOssApi().handleRequestError(e);
		}
	}

	/**
	 * Builds a new one-element list on each call.
	 */
	private List<View> getButtonViews() {
		List<View> buttons = new ArrayList<View>();
		buttons.add(findViewById(R.id.com_pw4_btn01));
		return buttons;
	}

	/**
	 * Returns true only when ErrorDisplay reports no errors. Otherwise all errors are shown
	 * together under the root view.
	 */
	private boolean validateInputs() {
		ErrorDisplay errorDisplay = new ErrorDisplay(fieldValidationRules, this);
		List<ErrorDisplay.ErrorItem> errors = errorDisplay.validate();
		if (errors.size() != 0) {
			errorDisplay.showErrors(errors, R.id.com_pw4_root, R.id.com_pw4_mtxt01);
			return false;
		}
		return true;
	}
}
