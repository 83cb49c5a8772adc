/*
 * Runs the screen where the user changes the account password. Tapping the submit button first
 * checks the current, new and confirmation fields on the device. If they pass, it sends the
 * current and new passwords through an HttpRequestTask. UpdateAuthInfoListener then either shows
 * server-side errors next to the matching field, or stores the new password and shows a completion
 * alert. getButtons supplies the single submit button to the button linking in onCreate, to the
 * request task and to the delayed re-enable in onPause.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garrebex.voip.android.sdk050voip.R;

import api.message.UpdateAuthInfRequest;
import api.request.HttpRequestTask;
import api.request.OssHttpException;
import api.request.RequestCallback;
import api.response.BasicOssHttpResponse;
import api.response.TicketSpecC;

import app.screen.OssSettings;
import app.settings.ErrorDisplay;
import app.settings.OssUtil;

import util.Logger;

/**
 * Set a new password to the 050-plus.
 * 
 */
public class ChangePasswordActivity extends BasicOssActivity {
	/**
	 * Gives the base activity COM0703 as this screen's command code.
	 */
	@Override
	protected OssSettings.CommandCode getStatusListener() {
		return OssSettings.CommandCode.COM0703;
	}

    /**
     * Each row gives an input field, its label, and its required, type and size message resources,
     * in the order ErrorDisplay reads them. Row 0 is the current password and row 1 the new
     * password. The confirmation field etxt03 has no row, so it is checked only by the comparison
     * in validateInputs.
     */
    private static int[][] validationRules = {
        // etxt, tview, required msg, type msg, size msg
        { R.id.com0703_etxt01, R.id.com0703_tview01, R.string.com0703_etxt01_errmsg_required, R.string.com0703_etxt01_errmsg_type, R.string.com0703_etxt01_errmsg_size},
        { R.id.com0703_etxt02, R.id.com0703_tview02, R.string.com0703_etxt02_errmsg_required, R.string.com0703_etxt02_errmsg_type, R.string.com0703_etxt02_errmsg_size},
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug("ChangePasswordActivity", "onCreate");
		super.onCreate(savedInstanceState);

		// The soft keyboard stays hidden when the screen opens, until the user taps a field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.com0703);

		allowBackKey();
		
		// The submit button is linked as a related group here, before any click can happen,
		// because the click handler calls enableRelatedButtons on it when local validation fails.
		linkRelatedButtons(getButtons());

		Button btn01 = (Button) findViewById(R.id.com0703_btn01);
		btn01.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
			    // On a local validation failure the button group is re-enabled and no request is
			    // sent.
			    if (!validateInputs()) {
                    // enable buttons
                    ((OssButton)v).enableRelatedButtons();
                    return;
			    }
			    ChangePasswordActivity me = ChangePasswordActivity.this;
			    // Field values are read at click time, after validation has passed, so the request
			    // carries what the user saw as valid.
			    HashMap<String, String> params = buildPasswordParams();
			    // A new task is built and stored as the session on every valid click, before start
			    // is called, so getOssSession returns this task and not an earlier one.
			    setOssSession(new HttpRequestTask(me, new UpdateAuthInfoListener(), getButtons()));
			    getOssSession().start(new UpdateAuthInfRequest(me, createHttpClient(), "compatibility", params));
			}
		});
	}

	/**
	 * Maps the current password (etxt01) to oPw050 and the new one (etxt02) to nPw050. The
	 * confirmation field is only compared and never sent.
	 */
	private HashMap<String, String> buildPasswordParams() {
	    HashMap<String, String> params = new HashMap<String, String>(2);
	    params.put("oPw050", ((TextView)findViewById(R.id.com0703_etxt01)).getText().toString());
	    params.put("nPw050", ((TextView)findViewById(R.id.com0703_etxt02)).getText().toString());
	    return params;
	}

    /**
     * Returns a fresh one-element list holding the submit button on each call, so callers can keep
     * or change their list without affecting each other.
     */
    private List<View> getButtons() {
        List<View> list = new ArrayList<View>(1);
        list.add(findViewById(R.id.com0703_btn01));
        return list;
    }

    /**
     * Runs the checks in order: the ErrorDisplay rules, then confirmation equals new, then new
     * differs from current. It stops at the first failure, shows it and returns false. For
     * example, current "abc123", new "xyz789", confirmation "xyz78" passes the rules if they allow
     * those values, then fails the second check, so the error is shown at tview03.
     */
    private boolean validateInputs() {
        ((TextView) findViewById(R.id.com0703_tview03)).setTextColor(Color.BLACK); // reset

        // Native validation
        ErrorDisplay validator = new ErrorDisplay(validationRules, this);
        // Rule violations for both rows are collected and shown together, and the comparisons
        // below are skipped.
        List<ErrorDisplay.ErrorItem> errors = validator.validate();
        if (errors.size() != 0) {
            validator.showErrors(errors, R.id.com0703_root, R.id.com0703_mtxt01);
            return false;
        }

        // Text is compared raw, without trimming, so "pass1 " and "pass1" count as different.
        String input1 = ((TextView) findViewById(R.id.com0703_etxt01)).getText().toString();
        String input2 = ((TextView) findViewById(R.id.com0703_etxt02)).getText().toString();
        String input3 = ((TextView) findViewById(R.id.com0703_etxt03)).getText().toString();

        // Input check
        if (!input2.equals(input3)) {
            errors = new ArrayList<ErrorDisplay.ErrorItem>(1);
            // A mismatched confirmation is reported at the confirmation field's label, tview03.
            validator.showError(validator.new ErrorItem(R.id.com0703_tview03, getString(R.string.com0703_errmsg_pw_diff)),
                    R.id.com0703_root, R.id.com0703_mtxt01);
            return false;
        }

        // A new password equal to the current one is reported at the new-password label, tview02.
        if (input2.equals(input1)) {
            errors = new ArrayList<ErrorDisplay.ErrorItem>(1);
            validator.showError(validator.new ErrorItem(R.id.com0703_tview02, getString(R.string.com0703_errmsg_pw_same)),
                    R.id.com0703_root, R.id.com0703_mtxt01);
            return false;
        }

        return true;
    }

    /**
     * Handles the result of the password update request started by the submit button.
     */
    private class UpdateAuthInfoListener implements RequestCallback {
        @Override
        public void onSuccess(Map<String, Object> responses) {
            Logger.info("ChangePasswordActivity", "Received UpdateAuthInfoRequester response.");
            // The raw response map is wrapped in TicketSpecC so validateOssResponse can classify
            // it into a ResultCode.
            BasicOssHttpResponse response = new TicketSpecC((HashMap<String, Object>)responses);
            BasicOssHttpResponse.ResultCode rc = validateOssResponse(response);

            // Only an exceptional response code E4000 leads to an alert here, which moves on to
            // the COMPW1 screen. Any other non-NO_ERR result gets no further handling in this
            // method.
            if (rc != BasicOssHttpResponse.ResultCode.NO_ERR) {
                if (rc == BasicOssHttpResponse.ResultCode.EXCEPTIONAL_RESP_CD) {
                    if (response.getResponseCode() == BasicOssHttpResponse.ResponseCode.E4000) {
                        showAlertByResIdWithScreen(response.getResponseCode().getCode(),
                                OssSettings.CommandCode.COMPW1);
                        return;
                    }
                } else if (rc == BasicOssHttpResponse.ResultCode.EXCEPTIONAL_ERR_CD) {
                    // Incorrect Input value
                    ErrorDisplay validator = new ErrorDisplay(validationRules, ChangePasswordActivity.this);
                    // Server error codes E0311 to E0314 are shown at the current-password label,
                    // and E0321 to E0324 at the new-password label. Other error codes show nothing
                    // here.
                    BasicOssHttpResponse.ErrorCode code = response.getErrorCode();
                    switch(code) {
                    // An error is displayed next to a validation error item.
                    case E0311:
                    case E0312:
                    case E0313:
                    case E0314:
                        validator.showError(validator.new ErrorItem(R.id.com0703_tview01, getString(code.getCode())),
                                R.id.com0703_root, R.id.com0703_mtxt01);
                        break;
                    case E0321:
                    case E0322:
                    case E0323:
                    case E0324:
                        validator.showError(validator.new ErrorItem(R.id.com0703_tview02, getString(code.getCode())),
                                R.id.com0703_root, R.id.com0703_mtxt01);
                        return;
                    default:
                        break;
                    }
                }
                // Every error path ends at this return. Clearing the skip-password preference,
                // saving the new password as setting A1 and showing the success alert are reached
                // only on NO_ERR.
                return;
            }
			// Clear skip password setting
            clearSkipPasswordPreference();

            // Update setting A1
            OssUtil.setSettingA1(ChangePasswordActivity.this, ((TextView) findViewById(R.id.com0703_etxt02)).getText().toString());

            // Complete to update A1
            showAlertByResIdWithScreen(R.string.com0703_validation_okmsg, OssSettings.CommandCode.NONE);
        }

        @Override
        public void onFailure(OssHttpException e) {
            // Transport failures are logged and then passed to the base API's handleRequestError.
            // The form is left as it is.
            Logger.error("ChangePasswordActivity", "Failed to send UpdateAuthInfoRequester. ", e);
            createOssApi().handleRequestError(e);
        }
    }

	@Override
	protected void onStart() {
		Logger.debug("ChangePasswordActivity", "onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Logger.debug("ChangePasswordActivity", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Logger.debug("ChangePasswordActivity", "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Logger.debug("ChangePasswordActivity", "onPause");
		super.onPause();
		
		// When the screen pauses, the submit button is scheduled to be re-enabled, so it is usable
		// when the user comes back to this screen.
		enableButtonsDelayed(getButtons()); 
	}

	@Override
	protected void onStop() {
		Logger.debug("ChangePasswordActivity", "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Logger.debug("ChangePasswordActivity", "onDestroy");
		super.onDestroy();
	}	
}
