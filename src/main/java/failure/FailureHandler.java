/*
 * Handles a failed background user-state request by recording its message for later display and,
 * for a final error, clearing the registration. BasicHttpErrorHandler decides which hook runs;
 * both hooks act only on shared settings through OssUtil.
 */
package failure;

import android.content.Context;

import com.garrebex.voip.android.com050plus.service.IpphoneServiceConstants.ContractStatus;

import api.request.BasicHttpErrorHandler;
import app.screen.OssSettings.CommandCode;
import app.settings.OssUtil;

import util.Logger;

/**
 * Error handler for the background user-state check (OssController, Timing A) while the contract
 * is AUTHORIZED. No screen is at hand there, so the message is kept as the pending alert message
 * (setting N0) for the next screen. An error that is not worth a retry resets the registration and
 * the contract state to NONE, the same reset OssController does for an error response; a
 * connection error or timeout only keeps the message and handleRequestError returns false, so the
 * caller retries.
 */
public class FailureHandler extends BasicHttpErrorHandler {

    public FailureHandler(Context context) {
        super(context, CommandCode.COM0601, false);
    }

    @Override
    protected void onError() {
        Logger.info("FailureHandler", "Reset registration. message=[" + getMessage() + "]");
        // The registration is reset first and then the contract state moves to NONE. The message
        // is stored in both hooks, so the next screen can show it whether or not a reset happened.
        OssUtil.resetRegistration(getContext(), false);
        OssUtil.updateContractState(getContext(), ContractStatus.NONE);
        OssUtil.setPendingAlertMessage(getContext(), getMessage());
    }

    @Override
    protected void onConnectionError() {
        OssUtil.setPendingAlertMessage(getContext(), getMessage());
    }
}
