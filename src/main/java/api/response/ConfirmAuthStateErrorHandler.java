/*
 * Handles errors from the repeated COM0601 request; connection failures are only logged.
 */
package api.response;

import app.screen.OssSettings.CommandCode;
import com.garrebex.voip.android.com050plus.setting.BasicOssActivity;

import util.Logger;

/**
 * Error handler for the authorization-state check (AuthStateChk) that the verification screen
 * repeats on its own timer. An error answer is shown like any settings-screen error; a connection
 * error or timeout shows nothing and handleRequestError returns false, so the screen keeps polling.
 */
public class ConfirmAuthStateErrorHandler extends OssSettingPresenter {

    public ConfirmAuthStateErrorHandler(BasicOssActivity activity) {
        super(activity, CommandCode.COM0601, false);
    }

    @Override
    protected void onConnectionError() {
        // Logs without showing any dialog, so a failed poll is visible only in the log.
        Logger.info("ConfirmAuthStateErrorHandler", "Connection error, retry later. [" + getMessage() + "]");
    }
}
