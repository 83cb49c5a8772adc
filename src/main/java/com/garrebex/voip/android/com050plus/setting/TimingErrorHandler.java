/*
 * Adapts the basic HTTP error handling for the setting screens. Failures go first through
 * handleHttpError, and anything that method does not consume is resolved by contract state. Both
 * fallback paths show the pending alert message stored through OssUtil once, clearing it before
 * display.
 */
package com.garrebex.voip.android.com050plus.setting;

import com.garrebex.voip.android.com050plus.service.IpphoneServiceConstants;
import com.garrebex.voip.android.sdk050voip.R;

import api.request.BasicHttpErrorHandler;
import api.request.OssHttpException;

import app.http.BaseHttpClient.ResultCode;
import app.screen.OssSettings;
import app.screen.OssSettings.CommandCode;
import app.settings.OssUtil;

import util.Logger;

public class TimingErrorHandler extends BasicHttpErrorHandler {
	private BasicOssActivity activity;

	/**
	 * Defaults to reporting against COM0601 with retry disabled.
	 */
	protected TimingErrorHandler(BasicOssActivity activity) {
		this(activity, CommandCode.COM0601, false);
	}

	protected TimingErrorHandler(BasicOssActivity activity, CommandCode callerScreenId, boolean retryFlg) {
		super(activity, callerScreenId, retryFlg);
		this.activity = activity;
	}

	@Override
	protected void onError() {
		String message = OssUtil.getPendingAlertMessage(activity);
		if (message != null && message.length() != 0) {
			// Cleared before showing, so a repeated error does not show the same message again.
			OssUtil.setPendingAlertMessage(activity, "");
			activity.showAlertMessageWithScreen(message, getConfig());
		}
	}

	@Override
	public boolean handleRequestFailure(OssHttpException error, OssSettings.CommandCode callerScreenId, boolean retryFlg) {
		final String TAG = "TimingAErrorHandler";
		final ResultCode httpError = error.getReason();
		Logger.info(TAG, "doHttpRequestFailed. HttpError=[" + httpError + "]");

		// A true result means the error is fully handled. APP_ERROR returns false after its alert,
		// so it still falls through to the contract check below.
		if (handleHttpError(httpError, error.getStatusCode(), callerScreenId)) {
			return true;
		}
		// With no contract, the pending message is shown and the failure counts as handled.
		// Otherwise the connection path runs and false is returned.
		if (OssUtil.getContractState(getContext()) == IpphoneServiceConstants.ContractStatus.NONE) {
			onError();
			return true;
		} else {
			onConnectionError();
		}
		return false;
	}

	@Override
	protected void onConnectionError() {
		String target_screen = OssUtil.getPendingAlertMessage(activity);
		if (target_screen != null && target_screen.length() != 0) {
			OssUtil.setPendingAlertMessage(activity, "");
			// Works like onError, but the alert also receives the retry flag.
			activity.showAlertMessageOptional(target_screen, getConfig(), isRetryable());
		}
	}

	@Override
	public boolean handleHttpError(ResultCode httpError, int statusCode, CommandCode callerScreenId) {
		switch (httpError) {
			case APP_ERROR:
				activity.showAlertByResIdWithScreen(R.string.oss_app_err_other_9800, callerScreenId);
				return false;
			case ERROR_RESP:
				onError();
				return true;
			default:
				return super.handleHttpError(httpError, statusCode, callerScreenId);
		}
	}

	public boolean reportError(ResultCode error) {
		// Wraps a bare result code in an exception tagged with interface ID_3_25 and passes it
		// through the base error handling.
		OssHttpException ex = new OssHttpException(error);
		ex.setIfId(OssHttpException.IfId.ID_3_25);
		return super.handleRequestError(ex);
	}
}
