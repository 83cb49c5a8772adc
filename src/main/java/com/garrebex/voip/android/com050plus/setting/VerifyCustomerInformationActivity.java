/*
 * Runs a multi-screen 050 registration flow: a pre-registration review form (com0208), passcode
 * entry (com0209), waiting for an authorization call (com0210), a wait screen while settings are
 * applied (com0215) and a completion screen (com0216). The current screen is kept in shared
 * preferences as a ScreenState name under "pre_reg_cur_screen", so the flow survives pauses and
 * process restarts; onCreate chooses the start state and onResume either redraws it or checks it
 * against the stored contract status. Each step sends an HTTP request through HttpRequestTask, and
 * the matching listener advances the state through setActivityState, which also records the
 * contract status and device screen. Authorization-state polling reuses an AlarmManager broadcast
 * caught by TriggerReceiver. The final step binds to the phone service to register a timing A
 * listener, whose callbacks reach the main looper through messageHandler.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import api.message.AuthStateChkRequest;
import api.message.InitSetRequest;
import api.message.IpDnwBngAuthRequest;
import api.message.RgtKykRequest;
import api.request.HttpRequestTask;
import api.request.OssHttpException;
import api.request.OssHttpException.IfId;
import api.request.RequestCallback;
import api.response.AbstractContractForm;
import api.response.AuthStatusSpec;
import api.response.AuthStatusSpec.AuthStatus;
import api.response.AuthTelNoResponse;
import api.response.BasicOssHttpResponse.ErrorCode;
import api.response.BasicOssHttpResponse.ResponseCode;
import api.response.BasicOssHttpResponse.ResultCode;
import api.response.ConfirmAuthStateErrorHandler;
import api.response.MapBackedContractForm;
import api.response.OssSettingPresenter;
import api.response.Plus050Form;
import api.response.SipProfile;
import api.response.TicketResponseSpec;
import app.analytics.VoipUtils;
import app.boot.PushRegistration;
import app.http.BaseHttpClient;
import app.screen.OssSettings;
import app.screen.OssSettings.CommandCode;
import app.settings.ErrorDisplay;
import app.settings.OssUtil;
import com.garrebex.voip.android.com050plus.service.IpphoneService2;
import com.garrebex.voip.android.com050plus.service.IpphoneService2.IpphoneServiceStub;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceConstants.ContractStatus;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceListener;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceListener.IpphoneServiceListenerStub;
import com.garrebex.voip.android.sdk050voip.R;
import util.CommonDialogFragment;
import util.Logger;
import util.SdkCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Verify customer information activity.
 */
public class VerifyCustomerInformationActivity extends BasicOssActivity {

    /**
     * Log tag used by every Logger call in this activity.
     */
    private static final String TAG = "VerifyCustomerInformationActivity";
    /**
     * 1, 2 or 3, as named by triggerName. It is saved as "first_create_trigger" in onPause and
     * read back when the activity starts with trigger 3. It also selects the passcode screen texts
     * and which screen follows an AUTH_ERROR alert.
     */
    private int startTrigger;
    /**
     * Contract form values from the "param" intent extra. They fill the pre-registration screen
     * and are copied into the pre-registration request headers.
     */
    private HashMap<String, String> params;
    private BroadcastReceiver receiver;
    /**
     * Set while the pre-registration screen is filled from its option services.
     * applyOptionalServices reads it to decide whether optServCd1 is sent.
     */
    private boolean internationalCallDisabled;
    /**
     * Set to true when the InitSet response is NO_ERR and cleared on entering COM0216.
     * onResumeAgain uses it to register the timing A listener late when that response arrived
     * while the activity was inactive.
     */
    private boolean settingCompleted;
    /**
     * Read and reset in one step by isRestarting at each onResume.
     */
    private boolean restarting;
    /**
     * Set in onPause and consumed in onResume, so any resume that follows a pause takes the
     * onResumeAgain path.
     */
    private boolean paused;
    /**
     * Confirm button of the passcode screen. It is kept enabled only while the input holds exactly
     * four characters.
     */
    private Button confirmButton;
    /**
     * True after an alarm-triggered confirm was actually sent. It suppresses the E2000 alert
     * during polling and is cleared after each confirm response or failure.
     */
    private boolean timerWoke;
    /**
     * Records whether the current confirm request came from the button (true) or from the timer or
     * resume (false). onConfirmAuthStateFailed uses it to pick the error handler.
     */
    private boolean useTimingA;
    /**
     * Taken from the locale check in onCreate. When true, names are shown family-first and sent
     * unmodified; when false, spaces are stripped from the four name fields before sending.
     */
    private boolean reverseNameOrder;
    /**
     * True only between onResume and onPause. Response handlers check it so screen changes that
     * must run in the foreground are deferred until the next resume.
     */
    private boolean appActive = false;

    /**
     * Receives the service's timing A callbacks and only forwards them to messageHandler, so the
     * handling runs on the main looper. Message what 1 carries the completion map; what 2 carries
     * the network id in arg1, the result code in arg2 and an optional map.
     */
    private IpphoneServiceListener serviceListener = new IpphoneServiceListenerStub() {

        @Override
        public void onFailedTimingA(int networkId, int resultCode, Map map) {
            VerifyCustomerInformationActivity.this.messageHandler
                    .sendMessage(VerifyCustomerInformationActivity.this.messageHandler.obtainMessage(2, networkId, resultCode, map));
        }

        @Override
        public void onCompleteTimingA(Map map) {
            VerifyCustomerInformationActivity.this.messageHandler.sendMessage(VerifyCustomerInformationActivity.this.messageHandler.obtainMessage(1, map));
        }
    };

    private Handler messageHandler = new Handler(Looper.getMainLooper()) {

        // Decodes the two message kinds posted by serviceListener. Any other what value falls
        // through to the normal Handler dispatch.
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // The payload is cast to HashMap, so the map the service delivers must be a
                // HashMap or this throws ClassCastException.
                VerifyCustomerInformationActivity.this.onTimingACompleted(new TicketResponseSpec((HashMap) msg.obj));
                break;
            case 2:
                // The two ints are turned back into the network id and the HTTP result enums that
                // onTimingAFailed switches on.
                IfId ifId = OssUtil.toNetworkId(msg.arg1);
                BaseHttpClient.ResultCode httpError = OssUtil.toAuthResult(msg.arg2);
                TicketResponseSpec responseForm = null;
                // A response body is parsed only for ID_3_25 failures that carry a map. Every
                // other failure passes null, which sends onTimingAFailed down its generic error
                // path.
                if (msg.obj != null) {
                    switch (ifId) {
                    case ID_3_25:
                        responseForm = new TicketResponseSpec((HashMap) msg.obj);
                        break;
                    default:
                        break;
                    }
                }
                VerifyCustomerInformationActivity.this.onTimingAFailed(ifId, httpError, responseForm);
                break;
            default:
                super.dispatchMessage(msg);
            }
        }
    };

    /**
     * Returns the flag and clears it in one step, so a single onResume consumes it.
     */
    protected boolean isRestarting() {
        boolean status = this.restarting;
        this.restarting = false;
        return status;
    }

    /**
     * Chooses the starting ScreenState from the launch trigger and registers the confirm-timer
     * receiver. Screens are drawn later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        this.params = (HashMap<String, String>) SdkCompat.getSerializableExtra(intent, "param", HashMap.class);
        // Defaults to 2 when the extra is absent.
        this.startTrigger = this.getIntent().getIntExtra("param_trigger", 2);
        Logger.debug(TAG, "onCreate: startTrigger=[" + this.triggerName(this.startTrigger) + "]");
        this.receiver = new TriggerReceiver();
        IntentFilter intentFilter = new IntentFilter(OssSettings.ACTION_CONFIRM_TIMER);
        // Registered here and unregistered in onDestroy, so alarm broadcasts reach the activity
        // only while it exists. Because it is not exported, only broadcasts from this app's own
        // package, such as the confirm PendingIntent, are delivered.
        this.registerReceiver(this.receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        // Trigger 1 always restarts the flow at the pre-registration screen, whatever state is
        // stored.
        if (this.startTrigger == 1) {
            this.setActivityState(ScreenState.PEND_COM0208);
        } else if (this.startTrigger == 3) {
            // On a process restart, the trigger saved in onPause replaces 3; a stored 0 means none
            // was saved, and 3 is kept.
            int savedTrigger = this.getSharedInt("oss_preference", "first_create_trigger", 0);
            Logger.debug(TAG, "onCreate: savedTrigger=[" + this.triggerName(savedTrigger) + "]");
            if (savedTrigger != 0) {
                this.startTrigger = savedTrigger;
            }
            ScreenState state = this.getActivityState();
            // Rolls each stored state back to the last screen that can be redrawn. For example,
            // PEND_COM0210 (passcode sent, no reply) becomes COM0209, and PEND_COM0216 becomes
            // COM0215, so onResumeFirstTime sends the setting request again. All ten states are
            // covered.
            switch (state) {
            case PEND_COM0208:
            case COM0208:
            case PEND_COM0209:
                this.setActivityState(ScreenState.PEND_COM0208);
                break;
            case COM0209:
            case PEND_COM0210:
                this.setActivityState(ScreenState.COM0209);
                break;
            case COM0210:
            case PEND_COM0215:
                this.setActivityState(ScreenState.COM0210);
                break;
            case COM0215:
            case PEND_COM0216:
                this.setActivityState(ScreenState.COM0215);
                break;
            case COM0216:
                this.setActivityState(ScreenState.COM0216);
                break;
            }
        } else {
            // Any other trigger picks the screen from "param_screen_no", defaulting to 1. A number
            // outside 1 to 4 leaves the stored state unchanged.
            switch (this.getIntent().getIntExtra("param_screen_no", 1)) {
            case 1:
                this.setActivityState(ScreenState.COM0209);
                break;
            case 2:
                this.setActivityState(ScreenState.COM0210);
                break;
            case 3:
                this.setActivityState(ScreenState.COM0215);
                // Screen 3 also sets flag V0. While V0 is set, buildRegistrationParams sends
                // earlyStFlg "0"; onCustomerStateCompleted clears it.
                OssUtil.setFlagV0(this, true);
                break;
            case 4:
                this.setActivityState(ScreenState.COM0216);
                break;
            }
        }
        this.reverseNameOrder = OssUtil.isJapaneseLocale();
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();

        // The null check and reset make a second onDestroy skip unregistering.
        if (this.receiver != null) {
            this.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    @Override
    protected CommandCode getStatusListener() {
        return CommandCode.COM0208;
    }

    /**
     * Saves the trigger first so a later process restart (trigger 3) can recover it, then marks
     * the activity paused for the next onResume.
     */
    @Override
    protected void onPause() {
        Logger.debug(TAG, "onPause");
        this.appActive = false;
        this.putSharedInt("oss_preference", "first_create_trigger", this.startTrigger);
        super.onPauseBase();
        this.setPaused(true);
        final ScreenState activityState = this.getActivityState();
        ContractStatus contractState = OssUtil.getContractState(this);
        Logger.info(TAG, "Current state. ActivityState=[" + activityState + "],ContractState=[" + contractState + "]");
        // Hands the buttons of the screen currently shown to enableButtonsDelayed: both
        // pre-registration buttons for COM0208 and PEND_COM0209, and the passcode confirm button
        // for COM0209 and PEND_COM0210.
        switch (activityState) {
        case COM0208:
        case PEND_COM0209:
            this.enableButtonsDelayed(this.getButtons());
            break;
        case PEND_COM0210:
        case COM0209:
            this.enableButtonsDelayed(this.getCom0209ButtonViews());
            // showAuthTelNoScreen reads this key back: when it holds 2, the re-setting texts are
            // shown and the key is removed.
            this.putSharedInt("oss_preference", "auth_telno_trigger", this.startTrigger);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onRestart() {
        Logger.debug(TAG, "onRestart" + ". ActivityState=[" + this.getActivityState() + "],ContractStat=["
                + OssUtil.getContractState(this) + "]");
        super.onRestart();
    }

    /**
     * Both flags are read before branching, so both are cleared. Only the first resume after
     * onCreate, with neither flag set, reaches onResumeFirstTime; a resume after a pause or
     * restart re-checks the stored state.
     */
    @Override
    protected void onResume() {
        Logger.debug(TAG, "onResume");
        this.appActive = true;
        super.onResumeBase();
        boolean status = this.isRestarting();
        boolean pausedFlag = this.consumePaused();
        Logger.debug(TAG, "onResume: restarting=[" + status + "], paused=[" + pausedFlag + "]");
        if (status) {
            this.onResumeAgain();
        } else if (pausedFlag) {
            this.onResumeAgain();
        } else {
            this.onResumeFirstTime();
        }
    }

    @Override
    protected void onStart() {
        Logger.debug(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.debug(TAG, "onStop");
        super.onStop();
    }

    /**
     * Checks the stored screen against the stored contract status. Matching pairs redraw or
     * continue the flow; any other pair resets registration and shows the 9800 error, which leads
     * to screen COM0601.
     */
    private void onResumeAgain() {
        String screenName = this.getSharedString("oss_preference", "pre_reg_cur_screen", "");
        ScreenState state;
        ContractStatus contractState;
        // An empty value means no screen name is stored, so this read's default "" is treated as
        // invalid, unlike getActivityState, which defaults to PEND_COM0208.
        if (screenName.length() == 0) {
            OssUtil.clearAllPrefs(this);
            Logger.debug(TAG, "onResumeSince2ndTimes. Invalid ActivityState.");
            this.showAlertByResIdWithScreen(R.string.oss_app_err_other_9800, CommandCode.COM0601);
            this.finishWithInvalidState();
            return;
        }
        // valueOf throws IllegalArgumentException if the stored text is not a ScreenState constant
        // name.
        state = ScreenState.valueOf(screenName);
        contractState = OssUtil.getContractState(this);
        Logger.info(TAG, "onResumeSince2ndTimes. ActivityState=[" + state + "],ContractState=[" + contractState + "]");
        // Example: stored COM0209 with PRE_CONTRACT_NOT_AUTHORIZED redraws the passcode screen.
        // The same stored state with CONTRACTED falls to that case's default, resetting
        // registration and showing the error.
        switch (state) {
        case PEND_COM0208:
        case COM0208:
        case PEND_COM0209:
            switch (contractState) {
            case NONE:
                this.showPreRegistrationScreen();
                this.setActivityState(ScreenState.COM0208);
                break;
            default:
                // Invalid ContractState
                Logger.error(TAG, "Invalid ContractState. ActivityState=[" + state + "],ContractState=[" + contractState + "]");
                this.finishWithInvalidState();
                this.showAlertByResIdWithScreen(R.string.oss_app_err_other_9800, CommandCode.COM0601);
                break;
            }
            break;
        // The passcode request is still in flight, so nothing is redrawn; AuthTelNoListener
        // advances the state when it answers.
        case PEND_COM0210:
            switch (contractState) {
            case PRE_CONTRACT_NOT_AUTHORIZED:
            case PRE_CONTRACT_AUTHORIZING:
                break;
            default:
                // Invalid ContractState
                Logger.error(TAG, "Invalid ContractState. ActivityState=[" + state + "],ContractState=[" + contractState + "]");
                this.finishWithInvalidState();
                this.showAlertByResIdWithScreen(R.string.oss_app_err_other_9800, CommandCode.COM0601);
                break;
            }
            break;
        case COM0209:
            switch (contractState) {
            case PRE_CONTRACT_NOT_AUTHORIZED:
                this.showAuthTelNoScreen();
                this.setActivityState(ScreenState.COM0209);
                break;
            default:
                // Invalid ContractState
                Logger.error(TAG, "Invalid ContractState. ActivityState=[" + state + "],ContractState=[" + contractState + "]");
                this.finishWithInvalidState();
                this.showAlertByResIdWithScreen(R.string.oss_app_err_other_9800, CommandCode.COM0601);
                break;
            }
            break;
        // A confirm request is in flight. A contract already completed jumps straight to the
        // completion screen; the two in-progress statuses wait for the response.
        case PEND_COM0215:
            switch (contractState) {
            case PRE_CONTRACT_AUTHORIZING:
            case AUTHORIZED:
                break;
            case CONTRACTED:
                this.showCompleteScreen();
                this.setActivityState(ScreenState.COM0216);
                break;
            default:
                // Invalid ContractState
                Logger.error(TAG, "Invalid ContractState. ActivityState=[" + state + "],ContractState=[" + contractState + "]");
                this.finishWithInvalidState();
                this.showAlertByResIdWithScreen(R.string.oss_app_err_other_9800, CommandCode.COM0601);
                break;
            }
            break;
        // With the call still being authorized, the confirm is resent at once instead of waiting
        // for the alarm. It is sent with useTimingA false, so a failure goes through
        // ConfirmAuthStateErrorHandler.
        case COM0210:
            switch (contractState) {
            case PRE_CONTRACT_AUTHORIZING:
                this.sendConfirm();
                break;
            case AUTHORIZED:
                break;
            case CONTRACTED:
                this.showCompleteScreen();
                this.setActivityState(ScreenState.COM0216);
                break;
            default:
                // Invalid ContractState
                Logger.error(TAG, "Invalid ContractState. ActivityState=[" + state + "],ContractState=[" + contractState + "]");
                this.finishWithInvalidState();
                this.showAlertByResIdWithScreen(R.string.oss_app_err_other_9800, CommandCode.COM0601);
                break;
            }
            break;
        case PEND_COM0216:
        case COM0215:
            // NONE clears all preferences and then writes the state name back, so the key keeps a
            // screen whatever clearAllPrefs removed.
            switch (contractState) {
            case NONE:
                OssUtil.clearAllPrefs(this);
                if (OssUtil.isSettingR0Enabled(this)) {
                    OssUtil.setFlagR0(this, false);
                    this.showNotice(OssUtil.getSettingN0(this), CommandCode.COM0101);
                }
                this.putSharedString("oss_preference", "pre_reg_cur_screen", state.name());
                break;
            // Authorized, and the InitSet response already arrived while inactive: the listener
            // registration deferred in onDoSettingResponse is done now. Without settingCompleted
            // nothing happens here.
            case AUTHORIZED:
                if (this.settingCompleted) {
                    this.setActivityState(ScreenState.PEND_COM0216);
                    this.registerTimingAListener();
                }
                break;
            case CONTRACTED:
                this.showCompleteScreen();
                this.setActivityState(ScreenState.COM0216);
                break;
            default:
                // Invalid ContractState
                Logger.error(TAG, "Invalid ContractState. ActivityState=[" + state + "],ContractState=[" + contractState + "]");
                this.finishWithInvalidState();
                this.showAlertByResIdWithScreen(R.string.oss_app_err_other_9800, CommandCode.COM0601);
                break;
            }
            break;
        case COM0216:
            switch (contractState) {
            case CONTRACTED:
                break;
            default:
                // Invalid ContractState
                Logger.error(TAG, "Invalid ContractState. ActivityState=[" + state + "],ContractState=[" + contractState + "]");
                this.finishWithInvalidState();
                this.showAlertByResIdWithScreen(R.string.oss_app_err_other_9800, CommandCode.COM0601);
                break;
            }
            break;
        default:
            Logger.warn(TAG, "Invalid ActivityState(" + state + ").");
            this.finishWithInvalidState();
            this.showAlertByResIdWithScreen(R.string.oss_app_err_other_9800, CommandCode.COM0601);
            break;
        }
    }

    /**
     * Redraws from the stored state alone, without checking the contract status; each pending
     * state shows the screen that sent its request. COM0215 and PEND_COM0216 also resend the
     * InitSet request.
     */
    private void onResumeFirstTime() {
        ContractStatus contractState = OssUtil.getContractState(this);
        ScreenState state = this.getActivityState();
        Logger.debug(TAG, "onResume1stTime. ActivityState=[" + state + "],ContractState=[" + contractState + "]");
        switch (state) {
        case PEND_COM0208:
        case COM0208:
        case PEND_COM0209:
            this.showPreRegistrationScreen();
            this.setActivityState(ScreenState.COM0208);
            break;
        case PEND_COM0210:
        case COM0209:
            this.showAuthTelNoScreen();
            this.setActivityState(ScreenState.COM0209);
            break;
        case PEND_COM0215:
        case COM0210:
            this.showAuthCallScreen();
            this.setActivityState(ScreenState.COM0210);
            break;
        case PEND_COM0216:
        case COM0215:
            this.showWaitScreen();
            this.setActivityState(ScreenState.COM0215);
            this.sendDoSetting();
            break;
        case COM0216:
            this.showCompleteScreen();
            this.setActivityState(ScreenState.COM0216);
            break;
        default:
            break;
        }
    }

    /**
     * The call-wait screen with its confirm button enabled.
     */
    private void showAuthCallScreen() {
        this.showConfirmScreen(true);
    }

    /**
     * Back is ignored on this screen. The confirm click builds the passcode header, attaches
     * AuthTelNoListener and this screen's button to a new session, starts the request and marks
     * PEND_COM0210 so a resume does not redraw over the pending request.
     */
    private void showAuthTelNoScreen() {
        this.ignoreBackKey();
        this.setContentView(R.layout.com0209);
        this.setTitle(R.string.com0209_label);
        this.linkRelatedButtons(this.getCom0209ButtonViews());
        this.confirmButton = (Button) this.findViewById(R.id.com0209_btn01);
        // Starts disabled; the watcher below enables it.
        this.confirmButton.setEnabled(false);
        this.confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VerifyCustomerInformationActivity activity = VerifyCustomerInformationActivity.this;
                HashMap<String, String> headers = VerifyCustomerInformationActivity.this.buildAuthTelNoParams();
                VerifyCustomerInformationActivity.this.setOssSession(new HttpRequestTask(activity, new VerifyCustomerInformationActivity.AuthTelNoListener(),
                        VerifyCustomerInformationActivity.this.getCom0209ButtonViews()));
                VerifyCustomerInformationActivity.this.getOssSession().start(
                        new IpDnwBngAuthRequest(activity, VerifyCustomerInformationActivity.this.createHttpClient(), "compatibility", headers));
                VerifyCustomerInformationActivity.this.setActivityState(ScreenState.PEND_COM0210);
            }
        });
        ((EditText) this.findViewById(R.id.com0209_etxt01)).addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing to do
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enabled only at exactly four characters; the length is checked, not the content.
                VerifyCustomerInformationActivity.this.confirmButton.setEnabled(s.length() == 4);
            }
        });
        // The saved trigger defaults to 3 when absent. If either trigger is 2, the re-setting
        // texts replace the defaults, texts 02 to 04 are hidden and the saved key is removed, so
        // it applies once; otherwise text 04 shows the stored phone number.
        int requestTrigger = this.getSharedInt("oss_preference", "auth_telno_trigger", 3);
        if ((this.startTrigger == 2) || (requestTrigger == 2)) {
            this.removeSharedPreference("oss_preference", "auth_telno_trigger");
            ((TextView) this.findViewById(R.id.com0209_txt01)).setText(R.string.com0209_txt01_2);
            this.findViewById(R.id.com0209_txt02).setVisibility(View.GONE);
            this.findViewById(R.id.com0209_txt03).setVisibility(View.GONE);
            this.findViewById(R.id.com0209_txt04).setVisibility(View.GONE);
            ((TextView) this.findViewById(R.id.com0209_txt05)).setText(R.string.com0209_txt05_2);
        } else {
            ((TextView) this.findViewById(R.id.com0209_txt04)).setText(this.getTelNo());
        }
    }

    /**
     * Back is allowed here. The first button simply finishes the activity; the second sends the
     * pre-registration request.
     */
    private void showPreRegistrationScreen() {
        this.allowBackKey();
        this.setContentView(R.layout.com0208);
        this.setTitle(R.string.com0208_label);
        this.linkRelatedButtons(this.getButtons());
        ((Button) this.findViewById(R.id.com0208_btn01)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VerifyCustomerInformationActivity.this.finish();
            }
        });
        ((Button) this.findViewById(R.id.com0208_btn02)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VerifyCustomerInformationActivity activity = VerifyCustomerInformationActivity.this;
                // Headers are a copy, so the option and name edits below leave params unchanged;
                // params are read again when this screen is redrawn.
                HashMap<String, String> headers = new HashMap();
                headers.putAll(VerifyCustomerInformationActivity.this.params);
                VerifyCustomerInformationActivity.this.applyOptionalServices(headers);
                // Spaces are stripped from the name fields only when reverseNameOrder is false;
                // the same flag is also passed to the request.
                if (VerifyCustomerInformationActivity.this.reverseNameOrder == false) {
                    VerifyCustomerInformationActivity.this.encodeNameFields(headers);
                }
                VerifyCustomerInformationActivity.this.setOssSession(new HttpRequestTask(activity, new VerifyCustomerInformationActivity.PreRegistrationListener(),
                        VerifyCustomerInformationActivity.this.getButtons()));
                VerifyCustomerInformationActivity.this.getOssSession().start(
                        new RgtKykRequest(activity, VerifyCustomerInformationActivity.this.createHttpClient(), "compatibility", headers,
                                VerifyCustomerInformationActivity.this.reverseNameOrder));
                // Marked pending so a resume before the reply returns to this screen.
                VerifyCustomerInformationActivity.this.setActivityState(ScreenState.PEND_COM0209);
            }
        });
        MapBackedContractForm form = new MapBackedContractForm(this.params);
        ((EditText) this.findViewById(R.id.com0208_etxt02)).setText(OssUtil.formatPhone(form.get050Number()));
        String familyName = form.getFamilyName();
        String givenName = form.getGivenName();
        ((EditText) this.findViewById(R.id.com0208_etxt03)).setText(this.joinName(givenName, familyName));
        familyName = form.getKanaFamilyName();
        givenName = form.getKanaGivenName();
        ((EditText) this.findViewById(R.id.com0208_etxt04)).setText(familyName + " " + givenName);
        ((EditText) this.findViewById(R.id.com0208_etxt05)).setText(OssUtil.formatPartialPhone(form.getPostName()));
        // Address, banchi and building name are joined with no separator; a null banchi or
        // building name is skipped.
        StringBuilder addressSb = new StringBuilder(form.getAddress());
        if (form.getBanchi() != null) {
            addressSb.append(form.getBanchi());
        }
        if (form.getBuildingName() != null) {
            addressSb.append(form.getBuildingName());
        }
        ((EditText) this.findViewById(R.id.com0208_etxt06)).setText(addressSb.toString());
        String telNo = form.getContactName();
        ((EditText) this.findViewById(R.id.com0208_etxt07)).setText(OssUtil.formatPhone(telNo));
        ((EditText) this.findViewById(R.id.com0208_etxt08)).setText(form.getMailAddress());
        ((EditText) this.findViewById(R.id.com0208_etxt09)).setText(form.getCreditHolderName());
        // Reordered from the stored expiry: for a value such as 202512 it shows "12", txt21, "/",
        // "25", txt22. A value shorter than four characters makes substring throw.
        StringBuilder creditExpiry = new StringBuilder()
                .append(form.getCreditExpiry().substring(4))
                .append(this.getString(R.string.com0208_txt21))
                .append("/")
                .append(form.getCreditExpiry().substring(2, 4))
                .append(this.getString(R.string.com0208_txt22));

        ((EditText) this.findViewById(R.id.com0208_etxt10)).setText(creditExpiry);
        StringBuilder dummyCode = new StringBuilder();
        // Shows one asterisk per character, so only the code's length is visible.
        for (int i = 0, maxCount = form.getSecurityCode().length(); i < maxCount; i++) {
            dummyCode.append('*');
        }
        ((EditText) this.findViewById(R.id.com0208_etxt11)).setText(dummyCode);
        int optionCount = form.getOptionServiceName();
        if (optionCount > 0) {
            // Options are numbered from 1. Only the international-call option changes the screen;
            // if it appears more than once, the last entry sets the flag.
            for (int i = 1; i <= optionCount; i++) {
                switch (form.getOptionServiceType(i)) {
                case DISABLE_INTERNATIONAL_CALL:
                    this.internationalCallDisabled = form.isInternationalCallDisabled();
                    int textid = this.internationalCallDisabled ? R.string.com0208_txt20 : R.string.com0208_txt19;
                    ((EditText) this.findViewById(R.id.com0208_etxt12)).setText(this.getString(textid));
                    this.findViewById(R.id.com0208_internationalcall).setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
                }
            }
        }
        // Stores the contact number for the passcode screen's text and the 050 password used by
        // later requests.
        this.saveTelNo(form);
    }

    /**
     * Hides the keyboard and shows the animated wait screen. The animation start is posted to the
     * image view so it runs after the new layout is attached, not inside setContentView.
     */
    private void showWaitScreen() {
        this.hideKeyboard();
        this.setContentView(R.layout.com0215);
        this.setTitle(R.string.com0215_label);
        ImageView imageView = (ImageView) this.findViewById(R.id.com0215_img01);
        imageView.setImageResource(R.drawable.illust_0215_anime);
        AnimationDrawable animation = (AnimationDrawable) imageView.getDrawable();
        Runnable startAnimation = new VerifyCustomerInformationActivity.AnimationStarter(animation);
        imageView.post(startAnimation);
    }

    /**
     * The confirm click disables the button before sending, and sends with useTimingA true so a
     * failure uses the OSS API handler. The failure and retry paths re-enable it.
     */
    private void showConfirmScreen(boolean enableConfirmButton) {
        this.hideKeyboard();
        this.setContentView(R.layout.com0210);
        this.setTitle(R.string.com0210_label);
        this.linkRelatedButtons(this.getCom0210ButtonViews());
        Button confirmButton = (Button) this.findViewById(R.id.com0210_btn01);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.info(TAG, "Confirm button is pushed.");
                VerifyCustomerInformationActivity.this.findViewById(R.id.com0210_btn01).setEnabled(false);
                VerifyCustomerInformationActivity.this.sendConfirmAuthState(true);
            }
        });
        confirmButton.setEnabled(enableConfirmButton);
        ImageView imageView = (ImageView) this.findViewById(R.id.com0210_img01);
        imageView.setImageResource(R.drawable.illust_0210_anime);
        AnimationDrawable animation = (AnimationDrawable) imageView.getDrawable();
        animation.start();
    }

    /**
     * Shows the completion screen; its button opens the carrier selection activity.
     */
    private void showCompleteScreen() {
        this.hideKeyboard();
        this.setContentView(R.layout.com0216);
        this.setTitle(R.string.com0216_label);
        ((Button) this.findViewById(R.id.com0216_btn01)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VerifyCustomerInformationActivity.this.startActivity(
                        new Intent(VerifyCustomerInformationActivity.this, com.garrebex.voip.android.com050plus.setting.SelectCarrierActivity.class));
            }
        });
        if (PushRegistration.isPushAvailable(this)) {
            PushRegistration.isPushEnabled(this);
        }
    }

    /**
     * Persists the state name first, then updates the pair for each stable screen: COM0209 with
     * PRE_CONTRACT_NOT_AUTHORIZED, COM0210 with PRE_CONTRACT_AUTHORIZING, COM0215 with AUTHORIZED
     * and COM0216 with CONTRACTED. onResumeAgain checks exactly these pairs. Pending states are
     * only persisted.
     */
    private void setActivityState(ScreenState state) {
        Logger.info(TAG, "setActivityState. [" + this.getActivityState() + "]-->[" + state + "]");
        this.putSharedString("oss_preference", "pre_reg_cur_screen", state.name());
        switch (state) {
        case PEND_COM0208:
            break;
        case COM0208:
            break;
        case PEND_COM0209:
            break;
        case COM0209:
            OssUtil.updateContractState(this, ContractStatus.PRE_CONTRACT_NOT_AUTHORIZED);
            OssUtil.setDeviceScreen(this, CommandCode.COM0209);
            break;
        case PEND_COM0210:
            break;
        case COM0210:
            OssUtil.updateContractState(this, ContractStatus.PRE_CONTRACT_AUTHORIZING);
            OssUtil.setDeviceScreen(this, CommandCode.COM0210);
            break;
        case PEND_COM0215:
            break;
        case COM0215:
            OssUtil.updateContractState(this, ContractStatus.AUTHORIZED);
            OssUtil.setDeviceScreen(this, CommandCode.COM0215);
            break;
        case PEND_COM0216:
            break;
        case COM0216:
            // Entering COM0216 ends the flow: the deferred-setting flag is cleared and the timing
            // A listener is removed from the service.
            this.settingCompleted = false;
            this.unbindTimingAListener();
            OssUtil.updateContractState(this, ContractStatus.CONTRACTED);
            OssUtil.setDeviceScreen(this, CommandCode.COM0216);
            break;
        }
    }

    /**
     * Defaults to PEND_COM0208 when nothing is stored. An unknown or empty stored name makes
     * valueOf throw.
     */
    private ScreenState getActivityState() {
        String stateName = this.getSharedString("oss_preference", "pre_reg_cur_screen", ScreenState.PEND_COM0208.name());
        return ScreenState.valueOf(stateName);
    }

    private boolean isActive() {
        return this.appActive;
    }

    private void setTimerWoke(boolean woke) {
        this.timerWoke = woke;
    }

    private boolean isTimerWoke() {
        return this.timerWoke;
    }

    private void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Read and reset in one step, like isRestarting.
     */
    private boolean consumePaused() {
        boolean flag = this.paused;
        this.paused = false;
        return flag;
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
            InputMethodManager imm = (InputMethodManager) this.getSystemService("input_method");
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Stops the timing A timer and restores the registration defaults; the activity itself is not
     * finished here.
     */
    private void finishWithInvalidState() {
        this.stopTimingATimer();
        OssUtil.resetRegistrationDefault(this);
    }

    private void setUseTimingA(boolean status) {
        this.useTimingA = status;
    }

    private boolean isTimingAUsed() {
        return this.useTimingA;
    }

    private void saveTelNo(MapBackedContractForm form) {
        this.putSharedString("oss_preference", "tel_no", form.getContactName());
        OssUtil.setSettingA1(this, form.getPassword050());
    }

    /**
     * Returns the stored number formatted, or "" when none is stored.
     */
    private String getTelNo() {
        String telNo = this.getSharedString("oss_preference", "tel_no", "");
        if (telNo.length() != 0) {
            return OssUtil.formatPhone(telNo);
        } else {
            return "";
        }
    }

    /**
     * Removes spaces from the kanji and kana family and given name values in place.
     */
    private void encodeNameFields(HashMap<String, String> headers) {
        headers.put("kanjSei", OssUtil.removeSpaces(headers.get("kanjSei")));
        headers.put("kanjMei", OssUtil.removeSpaces(headers.get("kanjMei")));
        headers.put("kanaSei", OssUtil.removeSpaces(headers.get("kanaSei")));
        headers.put("kanaMei", OssUtil.removeSpaces(headers.get("kanaMei")));
    }

    /**
     * For given name "A" and family name "B", returns "B A" when reverseNameOrder is true and "A
     * B" otherwise.
     */
    private String joinName(String givenName, String familyName) {
        if (this.reverseNameOrder) {
            return familyName + " " + givenName;
        } else {
            return givenName + " " + familyName;
        }
    }

    /**
     * Handles the pre-registration reply. On NO_ERR it saves the assigned id and 050 number,
     * clears the temporary preferences and moves to the passcode screen. E4000 alerts toward
     * COM0201, and error codes go to handlePreRegistrationError. Any other result leaves the state
     * at PEND_COM0209.
     */
    private class PreRegistrationListener implements RequestCallback {

        @Override
        public void onFailure(OssHttpException exception) {
            Logger.errorWithCause(TAG, "Failed to send PreRegistrationRequester. ", exception);
            VerifyCustomerInformationActivity.this.createOssApi().handleRequestError(exception);
        }

        @Override
        public void onSuccess(Map<String, Object> headers) {
            Logger.info(TAG, "Received PreRegistrationRequester response.");
            Plus050Form responseForm = new Plus050Form((HashMap) headers);
            ResultCode resultCode = VerifyCustomerInformationActivity.this.validateOssResponse(responseForm);
            if (resultCode == ResultCode.NO_ERR) {
                VerifyCustomerInformationActivity.this.savePreRegistrationResult(responseForm);
                VerifyCustomerInformationActivity.this.savePreRegistrationPrefs();
                /* Clear temporary stored info */
                OssUtil.clearOss0207Prefs(VerifyCustomerInformationActivity.this);
                VerifyCustomerInformationActivity.this.showAuthTelNoScreen();
                VerifyCustomerInformationActivity.this.setActivityState(ScreenState.COM0209);
            } else {
                if (resultCode == ResultCode.EXCEPTIONAL_RESP_CD && responseForm.getResponseCode() == ResponseCode.E4000) {
                    VerifyCustomerInformationActivity.this.showAlertByResIdWithScreen(responseForm.getResponseCode().getCode(), CommandCode.COM0201);
                } else if (resultCode == ResultCode.EXCEPTIONAL_ERR_CD) {
                    VerifyCustomerInformationActivity.this.handlePreRegistrationError(responseForm);
                }
            }
        }
    }

    /**
     * Input-related error codes are saved under "pre_reg_input_error_code" before the activity
     * finishes. E0132 and E0134 only show an alert and keep the screen; any other code does
     * nothing.
     */
    private void handlePreRegistrationError(Plus050Form responseForm) {
        switch (responseForm.getErrorCode()) {
        case E0041:
        case E0042:
        case E0043:
        case E0045:
        case E0081:
        case E0082:
        case E0091:
        case E0092:
        case E0093:
        case E0101:
        case E0102:
        case E0111:
        case E0112:
        case E0113:
        case E0124:
        case E0131:
        case E0141:
        case E0142:
        case E0151:
        case E0152:
        case E0161:
        case E0162:
        case E0163:
        case E0164:
        case E0165:
        case E0171:
        case E0172:
        case E0173:
        case E0175:
        case E0181:
        case E0182:
        case E0183:
        case E0211:
        case E0212:
        case E0213:
        case E0221:
        case E0222:
        case E0223:
        case E0231:
        case E0232:
        case E0233:
        case E0234:
        case E0241:
        case E0242:
        case E0243:
        case E0251:
        case E0252:
        case E0253:
        case E0342:
        case E0343:
        case E0491:
        case E0903:
            this.putSharedString("oss_preference", "pre_reg_input_error_code", responseForm.getErrorCode().name());
            this.finish();
            break;
        case E0132:
        case E0134:
            this.showAlertByResIdWithScreen(responseForm.getErrorCode().getCode(), CommandCode.NONE);
            break;
        default:
            break;
        }
    }

    /**
     * Drops the pre-registration inputs, including the stored input error code. The option count
     * is parsed from its stored string, defaulting to "0", before that key is removed.
     */
    private void savePreRegistrationPrefs() {
        int i;
        this.removeSharedPreference("oss_preference", "customer_type");
        this.removeSharedPreference("oss_preference", "plan_cd");
        int optionCount = Integer.parseInt(this.getSharedString("oss_preference", "num_of_optional_service", "0"));
        for (i = 1; i <= optionCount; i++) {
            this.removeSharedPreference("oss_preference", "optional_service_cd");
        }
        this.removeSharedPreference("oss_preference", "num_of_optional_service");
        this.removeSharedPreference("oss_preference", "tel_no_pattern");
        this.removeSharedPreference("oss_preference", "pre_reg_input_error_code");
    }

    private void savePreRegistrationResult(Plus050Form responseForm) {
        OssUtil.saveG0Setting(this, responseForm.getDistingId());
        OssUtil.setSettingZ0(this, responseForm.getNo050());
    }

    /**
     * Stops the timer and fully resets the setting; like finishWithInvalidState, it does not
     * finish the activity.
     */
    private void finishWithError() {
        this.stopTimingATimer();
        OssUtil.resetSettingFull(this);
    }

    /**
     * Cancels any pending confirm alarm before arming a new one, so only one is outstanding.
     */
    private void scheduleConfirmTimer(int delay) {
        this.cancelConfirmTimer();
        this.scheduleTimer(delay);
    }

    private void scheduleTimer(int delay) {
        PendingIntent pendingIntent = this.createConfirmIntent();
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        Logger.info(TAG, "Confirm send timer wake up after " + delay + "[sec].");
        // The delay is in seconds; for example, 30 fires 30000 ms of elapsed time from now and
        // wakes the device. The int multiplication overflows for delays above about 2147483
        // seconds.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay * 1000, pendingIntent);
    }

    private void cancelConfirmTimer() {
        Logger.debug(TAG, "cancelConfirmStateTimer");
        PendingIntent pendingIntent = this.createConfirmIntent();
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * The action, package, request code 0 and flags are the same on every call, so the intent made
     * for cancel matches the one that was scheduled. The package makes the broadcast reach this
     * app's non-exported receiver.
     */
    private PendingIntent createConfirmIntent() {
        Intent intent = new Intent();
        intent.setAction(OssSettings.ACTION_CONFIRM_TIMER);
        intent.setPackage(this.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, flags);
        return pendingIntent;
    }

    /**
     * Sends the setting request with the stored 050 number and password, with no buttons tied to
     * the session, and marks PEND_COM0216 until DoSettingListener answers.
     */
    private void sendDoSetting() {
        HashMap<String, String> headers = this.buildRegistrationParams();
        this.setOssSession(new HttpRequestTask(this, new VerifyCustomerInformationActivity.DoSettingListener(), false));
        this.getOssSession().start(new InitSetRequest(this, this.createHttpClient(), "compatibility", headers));
        this.setActivityState(ScreenState.PEND_COM0216);
    }

    private boolean sendConfirm() {
        return this.sendConfirmAuthState(false);
    }

    /**
     * Only one confirm is in flight at a time: while PEND_COM0215 is stored, the call is dropped
     * and returns false. TriggerReceiver uses that result to decide whether to mark the send as
     * timer-woken. Any pending alarm is cancelled before sending.
     */
    private boolean sendConfirmAuthState(boolean useTimingA) {
        // Recorded even when the request is dropped; the listener clears it after the next
        // response.
        this.setUseTimingA(useTimingA);
        ScreenState activityState = this.getActivityState();
        if (activityState != ScreenState.PEND_COM0215) {
            this.cancelConfirmTimer();
            HashMap<String, String> headers = this.buildAuthParams();
            this.setOssSession(new HttpRequestTask(this, new VerifyCustomerInformationActivity.ConfirmAuthStateListener(), false));
            this.getOssSession().start(new AuthStateChkRequest(this, this.createHttpClient(false), "compatibility", headers));
            this.setActivityState(ScreenState.PEND_COM0215);
            return true;
        } else {
            Logger.info(TAG, "Ignore confirm authorization state request because already sent and waiting response now ...");
            return false;
        }
    }

    private HashMap<String, String> buildAuthParams() {
        HashMap<String, String> headers = new HashMap(2);
        headers.put("no050", OssUtil.getSettingZ0(this));
        headers.put("pw050", OssUtil.getSettingA1(this));
        return headers;
    }

    private HashMap<String, String> buildRegistrationParams() {
        HashMap<String, String> headers = new HashMap(3);
        headers.put("no050", OssUtil.getSettingZ0(this));
        headers.put("pw050", OssUtil.getSettingA1(this));
        boolean flag = OssUtil.isFlagV0Enabled(this);
        // Inverted: when flag V0 is set, "0" is sent, otherwise "1".
        headers.put("earlyStFlg", flag ? "0" : "1");
        return headers;
    }

    private HashMap<String, String> buildAuthTelNoParams() {
        HashMap<String, String> headers = new HashMap(1);
        // The raw passcode text, already limited to four characters by the confirm button's
        // watcher.
        headers.put("passCd", ((EditText) this.findViewById(R.id.com0209_etxt01)).getText().toString());
        return headers;
    }

    /**
     * Runs after timing A completes in PEND_COM0216. In or out of service, it clears V0, saves
     * flag T0 and applies the registration parameters, then shows the completion screen. CANCELED
     * clears preferences and shows any pending notice. Other codes leave the state unchanged.
     */
    private void onCustomerStateCompleted(TicketResponseSpec responseForm) {
        Logger.trace(TAG, "confirmUserStateCompleted");
        switch (responseForm.getCancelCode()) {
        case IN_SERVICE:
        case OUT_OF_SERVICE:
            if (OssUtil.isFlagV0Enabled(this)) {
                OssUtil.setFlagV0(this, false);
            }
            // The value returned by saveFlagT0 is kept as the suspended indicator tested below.
            boolean suspended = OssUtil.saveFlagT0(this, false);
            // The || short-circuits: clearPendingSetting runs only when applyRegistrationParams
            // returns false. The IMS service is restarted only when both return false and
            // suspended is true.
            if (OssUtil.applyRegistrationParams(this, responseForm) || (OssUtil.clearPendingSetting(this))) {
                Logger.info(TAG, "Updated f2gw info.");
                VoipUtils.saveBeagleTimestampFor(this);
            } else {
                Logger.info(TAG, "Not updated f2gw info.");
                if (suspended) {
                    Logger.info(TAG, "Suspend is awaked.");
                    OssUtil.restartImsService(this);
                }
            }
            this.showCompleteScreen();
            this.setActivityState(ScreenState.COM0216);
            break;
        case CANCELED:
            OssUtil.clearAllPrefs(this);
            if (OssUtil.isSettingR0Enabled(this)) {
                OssUtil.setFlagR0(this, false);
                this.showNotice(OssUtil.getSettingN0(this), CommandCode.COM0101);
            }
            break;
        default:
            break;
        }
    }

    private void resumeTimingA() {
        this.registerTimingAListener();
    }

    /**
     * Binds the service, registers serviceListener, asks the service to send timing A, then
     * unbinds at once; the registration is made before unbinding. A RemoteException is only
     * logged, so no callback may arrive.
     */
    private void registerTimingAListener() {
        ServiceConnection serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.debug(TAG, "onServiceConnected(addTimingAListenerAndSend).");

                IpphoneService2 binder = IpphoneServiceStub.asInterface(service);
                try {
                    binder.addTimingAListener(VerifyCustomerInformationActivity.this.serviceListener);
                    binder.sendTimingA();
                } catch (RemoteException e) {
                    Logger.warnWithCause(TAG, "Failed to addTimingAListenerAndSend. ", e);
                }
                VerifyCustomerInformationActivity.this.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.debug(TAG, "onServiceDisconnected(addTimingAListenerAndSend).");
                VerifyCustomerInformationActivity.this.unbindService(this);
            }
        };

        // The same binding helper is used to add the listener here and to remove it in
        // unbindTimingAListener.
        this.bindStopTimingService(serviceConnection);
    }

    /**
     * Same bind-call-unbind pattern as registerTimingAListener, removing serviceListener. It runs
     * when COM0216 is entered.
     */
    private void unbindTimingAListener() {
        ServiceConnection serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.debug(TAG, "onServiceConnected(removeTimingAListener).");

                IpphoneService2 binder = IpphoneServiceStub.asInterface(service);
                try {
                    binder.removeTimingAListener(VerifyCustomerInformationActivity.this.serviceListener);
                } catch (RemoteException e) {
                    Logger.warnWithCause(TAG, "Failed to removeTimingAListener. ", e);
                }
                VerifyCustomerInformationActivity.this.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.debug(TAG, "onServiceDisconnected(removeTimingAListener).");
                VerifyCustomerInformationActivity.this.unbindService(this);
            }
        };

        this.bindStopTimingService(serviceConnection);
    }

    /**
     * Without a parsed response, TimingErrorHandler reports the HTTP result, and preferences are
     * cleared only if it returns true. With a response, only notices are shown; the screen state
     * is never changed here. A NORMAL_RESP_CD result shows any pending notice without a screen
     * change.
     */
    private synchronized void onTimingAFailed(IfId network, BaseHttpClient.ResultCode httpResult, TicketResponseSpec responseForm) {
        final ScreenState activityState = this.getActivityState();
        Logger.info(TAG, "timingAFailed. IfId=[" + network + "],HttpError=[" + httpResult + "],ActivityState=[" + activityState + "]");

        if (responseForm == null) {
            Logger.info(TAG, "AuthTicketInfo or PublishTicketInfo is null.");
            TimingErrorHandler handler = new TimingErrorHandler(this);
            if (handler.reportError(httpResult)) {
                OssUtil.clearAllPrefs(this);
            }
            return;
        }

        final ResultCode result = this.validateOssResponse(responseForm);
        Logger.info(TAG, "timingAFialed: ResponseType=[" + result + "],RespCode=[" + responseForm.getResponseCode() + "],ErrCode=["
                + responseForm.getErrorCode() + "]");
        switch (result) {
        case EXCEPTIONAL_RESP_CD:
            // Only ID_3_25 responses are expected here, and both listed code groups show the same
            // notice toward COM0601.
            switch (network) {
            case ID_3_25:
                switch (responseForm.getResponseCode()) {
                case E1012:
                case E1013:
                    this.showNotice(OssUtil.getSettingN0(this), CommandCode.COM0601);
                    break;
                case E1021:
                case E1022:
                case E1023:
                case E1031:
                case E1032:
                case E1033:
                case E1101:
                case E2000:
                    this.showNotice(OssUtil.getSettingN0(this), CommandCode.COM0601);
                    break;
                default:
                    Logger.warn(TAG, "Invalid ResponseCode(" + responseForm.getResponseCode() + ").");
                }
                break;
            default:
                Logger.warn(TAG, "Invalid IfId(" + network + ").");
                break;
            }
            break;
        case NORMAL_RESP_CD:
            this.onConfirmStateDone();
            break;
        case CRITICAL_RESP_CD:
        case UNEXPECTED_RESP_CD:
        case NO_RESP_CD:
            this.showNotice(OssUtil.getSettingN0(this), CommandCode.COM0601);
            break;
        default:
            Logger.warn(TAG, "Invalid ResponseType(" + result + ").");
            break;
        }
    }

    /**
     * Shows the stored notice only if it is non-empty, and blanks it first so it is shown once.
     */
    private void showNotice(String message, CommandCode code) {
        if ((message != null) && (message.length() != 0)) {
            OssUtil.setSettingN0(this, "");
            this.showAlertMessageWithScreen(message, code);
        }
    }

    private void onConfirmStateDone() {
        final String message = OssUtil.getSettingN0(this);
        this.onConfirmStateNotice(message);
    }

    /**
     * Same one-shot notice as showNotice, but without a screen transition.
     */
    private void onConfirmStateNotice(String message) {
        if ((message != null) && (message.length() != 0)) {
            OssUtil.setSettingN0(this, "");
            this.showAlertMessage(message);
        }
    }

    /**
     * Only PEND_COM0216 acts on completion. Earlier states log a warning, and COM0216 ignores it,
     * so a repeated completion is not processed twice.
     */
    public synchronized void onTimingACompleted(TicketResponseSpec responseForm) {
        final ScreenState activityState = this.getActivityState();
        Logger.info(TAG, "timingACompleted. ActivityState=[" + activityState + "],CustomerState=[" + responseForm.getCancelCode() + "]");
        switch (activityState) {
        case PEND_COM0208:
        case COM0208:
        case PEND_COM0209:
        case COM0209:
        case PEND_COM0210:
        case COM0210:
        case PEND_COM0215:
        case COM0215:
            Logger.warn(TAG, "Illegal state.");
            return;
        case PEND_COM0216:
            this.onCustomerStateCompleted(responseForm);
            break;
        case COM0216:
            // Ignore
            break;
        }
    }

    /**
     * If the OSS error handler returns true, the setting is reset. Otherwise only NO_RESP moves to
     * the call-wait screen and confirms immediately; other reasons leave PEND_COM0210 stored.
     */
    private synchronized void onAuthTelNoFailed(OssHttpException exception) {
        Logger.errorWithCause(TAG, "Failed to send AuthTelNoRequester. ", exception);

        if (this.createOssApi().handleRequestError(exception)) {
            this.finishWithError();
            return;
        }
        if (exception.getReason() == BaseHttpClient.ResultCode.NO_RESP) {
            this.showAuthCallScreen();
            this.setActivityState(ScreenState.COM0210);
            this.sendConfirm();
        }
    }

    private synchronized void onConfirmAuthStateFailed(OssHttpException exception) {
        Logger.errorWithCause(TAG, "Failed to send ConfirmAuthStateRequester. ", exception);

        // A button-driven confirm is judged by the OSS API handler; a timer- or resume-driven one
        // by ConfirmAuthStateErrorHandler. If the handler returns false, the user gets the button
        // back and another confirm is scheduled after the U1 interval.
        if ((this.isTimingAUsed() ? this.createOssApi() : new ConfirmAuthStateErrorHandler(this)).handleRequestError(exception)) {
            this.finishWithError();
        } else {
            this.setActivityState(ScreenState.COM0210);
            this.findViewById(R.id.com0210_btn01).setEnabled(true);
            this.scheduleConfirmTimer(OssUtil.getSettingU1(this));
        }
    }

    /**
     * Always resets after the presenter handles the error, so a failed setting request never
     * continues the flow.
     */
    private synchronized void onDoSettingFailed(OssHttpException exception) {
        Logger.errorWithCause(TAG, "Failed to send DoSettingRequester. ", exception);
        OssSettingPresenter handler = new OssSettingPresenter(this, CommandCode.COM0601, true);
        handler.handleRequestError(exception);
        this.finishWithError();
    }

    /**
     * Rewrites the option keys from scratch. Example: with optServNm "2" and international calls
     * disabled, optServCd1 and optServCd2 are removed, optServCd1 is set to the disable code and
     * optServNm becomes "1"; otherwise optServNm becomes "0". A missing optServNm makes parseInt
     * throw NumberFormatException.
     */
    private void applyOptionalServices(HashMap<String, String> params) {
        int i;
        int optionCount = Integer.parseInt(params.remove("optServNm"));
        int serviceCount = 0;
        for (i = 1; i <= optionCount; i++) {
            params.remove("optServCd" + i);
        }
        if (this.internationalCallDisabled) {
            serviceCount = 1;
            params.put("optServCd1", String.valueOf(AbstractContractForm.InternationalCallOption.DISABLE_INTERNATIONAL_CALL.getCode()));
        }
        params.put("optServNm", String.valueOf(serviceCount));
    }

    /**
     * These lists go to linkRelatedButtons, to HttpRequestTask for the request sessions and to
     * enableButtonsDelayed.
     */
    private List<View> getCom0209ButtonViews() {
        List<View> buttons = new ArrayList(1);
        buttons.add(this.findViewById(R.id.com0209_btn01));
        return buttons;
    }

    private List<View> getCom0210ButtonViews() {
        List<View> buttons = new ArrayList(1);
        buttons.add(this.findViewById(R.id.com0210_btn01));
        return buttons;
    }

    private List<View> getButtons() {
        List<View> buttons = new ArrayList();
        buttons.add(this.findViewById(R.id.com0208_btn01));
        buttons.add(this.findViewById(R.id.com0208_btn02));
        return buttons;
    }

    /**
     * Names the trigger values for logging only; any other value logs "unknown".
     */
    private String triggerName(int trigger) {
        switch (trigger) {
        case 1:
            return "TRIGGER_REGISTER";
        case 2:
            return "TRIGGER_RE_SETTING";
        case 3:
            return "TRIGGER_PROCESS_RESTART";
        default:
            return "unknown";
        }
    }

    /**
     * Forwards the setting request result to the synchronized handlers below.
     */
    private class DoSettingListener implements RequestCallback {

        @Override
        public void onFailure(OssHttpException exception) {
            VerifyCustomerInformationActivity.this.onDoSettingFailed(exception);
        }

        @Override
        public void onSuccess(Map<String, Object> headers) {
            VerifyCustomerInformationActivity.this.onDoSettingResponse(headers);
        }
    }

    /**
     * On NO_ERR it marks the setting complete and registers the timing A listener at once if
     * active; otherwise onResumeAgain does it. It then stores the H0 value and passes the form to
     * hasChangedSettings. Every other result resets first, and only EXCEPTIONAL_RESP_CD then shows
     * an alert.
     */
    private synchronized void onDoSettingResponse(Map<String, Object> headers) {
        Logger.info(TAG, "Received DoSettingRequester response.");
        try {
            SipProfile form = new SipProfile((HashMap) headers);
            ResultCode result = this.validateOssResponse(form);
            switch (result) {
            case NO_ERR:
                this.settingCompleted = true;
                if (this.isActive()) {
                    this.resumeTimingA();
                } else {
                    Logger.info(TAG, "onPostSendDoSetting: 050plus application is not active. Processing of a continuation will restart after onResume().");
                }
                OssUtil.setSettingH0(this, form.getFrdCd());
                OssUtil.hasChangedSettings(this, form);
                break;
            case NORMAL_ERR_CD:
            case NO_RESP_CD:
            default:
                this.finishWithError();
                switch (result) {
                case EXCEPTIONAL_RESP_CD:
                    final ResponseCode responseCode = form.getResponseCode();
                    // Dispatches on the response code's declaration position
                    switch (responseCode.ordinal()) {
                    case 19:
                        this.showAlertByResIdWithScreen(responseCode.getCode(), CommandCode.COM0601);
                        break;
                    case 17:
                        this.showAlertByResIdWithScreen(R.string.oss_resp_code_msg_e1102_code, CommandCode.COM0601);
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        this.showAlertMessageWithScreen(String.format(this.getString(R.string.oss_app_err_default_msg), form.getResponseCodeText()),
                                CommandCode.COM0601);
                        break;
                    default:
                        this.showAlertByResIdWithScreen(responseCode.getCode(), CommandCode.COM0601);
                        break;
                    }
                    break;
                default:
                    break;
                }
                break;
            }
        } catch (Throwable exception) {
            OssSettingPresenter handler = new OssSettingPresenter(this, CommandCode.COM0601, true);
            handler.handleRequestError(new OssHttpException(BaseHttpClient.ResultCode.APP_ERROR, exception));
            this.finishWithError();
            Logger.errorWithCause(TAG, "Exception occurred. ", exception);
        }
    }

    /**
     * Both flags are cleared only after the handler runs, because the handlers read them:
     * isTimingAUsed on failure and isTimerWoke for E2000.
     */
    private class ConfirmAuthStateListener implements RequestCallback {

        @Override
        public void onFailure(OssHttpException exception) {
            VerifyCustomerInformationActivity.this.onConfirmAuthStateFailed(exception);
            VerifyCustomerInformationActivity.this.setTimerWoke(false);
            VerifyCustomerInformationActivity.this.setUseTimingA(false);
        }

        @Override
        public void onSuccess(Map<String, Object> headers) {
            VerifyCustomerInformationActivity.this.onConfirmAuthStateResponse(headers);
            VerifyCustomerInformationActivity.this.setTimerWoke(false);
            VerifyCustomerInformationActivity.this.setUseTimingA(false);
        }
    }

    /**
     * AUTHORIZED proceeds to the setting step if active. Otherwise it stores COM0210, which
     * records PRE_CONTRACT_AUTHORIZING, so onResumeAgain resends the confirm. REQ_AUTH keeps
     * polling after the U1 interval. Timeouts and the FAIL and WAIT statuses return to passcode
     * entry, and AUTH_ERROR resets the setting.
     */
    private synchronized void onConfirmAuthStateResponse(Map<String, Object> headers) {
        Logger.info(TAG, "Received ConfirmAuthStateRequester response.");
        try {
            AuthStatusSpec form = new AuthStatusSpec((HashMap) headers);
            ResultCode result = this.validateOssResponse(form);
            switch (result) {
            case NO_ERR:
                AuthStatus status = form.getStatus();
                switch (status) {
                case AUTHORIZED:
                    // Dismisses the dialog with id 1 before leaving the call-wait screen.
                    CommonDialogFragment.dismissByActivity(this, 1);
                    if (this.isActive()) {
                        this.showWaitScreen();
                        this.setActivityState(ScreenState.COM0215);
                        this.sendDoSetting();
                    } else {
                        Logger.info(TAG, "050plus application is not active. Processing of a continuation will restart after onResume().");
                        this.setActivityState(ScreenState.COM0210);
                        this.findViewById(R.id.com0210_btn01).setEnabled(true);
                    }
                    break;
                case REQ_AUTH:
                    this.showAlertByResId(R.string.oss_auth_by_call_failed);
                    this.setActivityState(ScreenState.COM0210);
                    this.findViewById(R.id.com0210_btn01).setEnabled(true);
                    this.scheduleConfirmTimer(OssUtil.getSettingU1(this));
                    break;
                case REQ_AUTH_TIMEOUT:
                    this.showAlertByResId(R.string.oss_auth_by_call_failed_03);
                    this.showAuthTelNoScreen();
                    this.setActivityState(ScreenState.COM0209);
                    break;
                case AUTH_ERROR:
                    this.finishWithError();
                    this.showAlertByResIdWithScreen(R.string.oss_auth_by_call_failed_04,
                            this.startTrigger == 1 ? CommandCode.COM0201 : CommandCode.COM0601);
                    break;
                case FAIL_AUTH:
                    this.showAlertByResId(R.string.oss_auth_by_call_failed_05);
                    this.showAuthTelNoScreen();
                    this.setActivityState(ScreenState.COM0209);
                    break;
                case FAIL_NO_INPUT_PB:
                    this.showAlertByResId(R.string.oss_auth_by_call_failed_06);
                    this.showAuthTelNoScreen();
                    this.setActivityState(ScreenState.COM0209);
                    break;
                case FAIL_BUSY:
                    this.showAlertByResId(R.string.oss_auth_by_call_failed_07);
                    this.showAuthTelNoScreen();
                    this.setActivityState(ScreenState.COM0209);
                    break;
                case FAIL_MISSED:
                    this.showAlertByResId(R.string.oss_auth_by_call_failed_08);
                    this.showAuthTelNoScreen();
                    this.setActivityState(ScreenState.COM0209);
                    break;
                case FAIL_OTHER:
                    this.showAlertByResId(R.string.oss_auth_by_call_failed_09);
                    this.showAuthTelNoScreen();
                    this.setActivityState(ScreenState.COM0209);
                    break;
                case WAIT_AUTH:
                    // WAIT_AUTH shows the same message as FAIL_OTHER.
                    this.showAlertByResId(R.string.oss_auth_by_call_failed_09);
                    this.showAuthTelNoScreen();
                    this.setActivityState(ScreenState.COM0209);
                    break;
                default:
                    break;
                }
                break;
            case CRITICAL_RESP_CD:
                this.finishWithError();
                break;
            // Any unlisted response code resets silently; the E1021 to E1101 group resets with the
            // server's text. E2000 keeps polling, and its alert is skipped for alarm-driven sends
            // so each periodic retry does not raise another alert.
            case EXCEPTIONAL_RESP_CD:
                final ResponseCode responseCode = form.getResponseCode();
                switch (responseCode) {
                default:
                    this.finishWithError();
                    break;
                case E1021:
                case E1022:
                case E1023:
                case E1031:
                case E1032:
                case E1033:
                case E1101:
                    this.finishWithError();
                    this.showAlertMessageWithScreen(String.format(this.getString(R.string.oss_app_err_default_msg), form.getResponseCodeText()),
                            CommandCode.COM0601);
                    break;
                case E2000:
                    if (!this.isTimerWoke()) {
                        this.showAlertByResId(R.string.oss_resp_code_msg_e2000_code);
                    }
                    this.setActivityState(ScreenState.COM0210);
                    this.findViewById(R.id.com0210_btn01).setEnabled(true);
                    this.scheduleConfirmTimer(OssUtil.getSettingU1(this));
                    break;
                }
                break;
            default:
                this.finishWithError();
                break;
            }
        } catch (Throwable exception) {
            Logger.errorWithCause(TAG, "Exception occurred. ", exception);
            if (this.createOssApi().handleRequestError(new OssHttpException(BaseHttpClient.ResultCode.APP_ERROR, exception))) {
                this.finishWithError();
            } else {
                this.setActivityState(ScreenState.COM0210);
                this.findViewById(R.id.com0210_btn01).setEnabled(true);
            }
        }
    }

    /**
     * Forwards the passcode request result to the synchronized handlers.
     */
    private class AuthTelNoListener implements RequestCallback {

        @Override
        public void onFailure(OssHttpException exception) {
            Logger.debug(TAG, "onFailed(AuthTelNoListener)");
            VerifyCustomerInformationActivity.this.onAuthTelNoFailed(exception);
        }

        @Override
        public void onSuccess(Map<String, Object> headers) {
            Logger.debug(TAG, "onPostSend(AuthTelNoListener)");
            VerifyCustomerInformationActivity.this.onAuthTelNoResponse(headers);
        }
    }

    /**
     * NO_ERR moves to the call-wait screen and schedules the first confirm after the U1 interval.
     * Normal error or response codes return to passcode entry without a message.
     * EXCEPTIONAL_RESP_CD only logs, leaving PEND_COM0210 stored. E0902 proceeds as if accepted
     * and confirms at once. E0271 to E0273 show an inline error on the passcode screen.
     */
    private synchronized void onAuthTelNoResponse(Map<String, Object> headers) {
        Logger.info(TAG, "Received AuthTelNoRequester response.");
        try {
            AuthTelNoResponse form = new AuthTelNoResponse((HashMap) headers);
            ResultCode result = this.validateOssResponse(form);
            if (result == ResultCode.NO_ERR) {
                this.showAuthCallScreen();
                this.setActivityState(ScreenState.COM0210);
                this.scheduleConfirmTimer(OssUtil.getSettingU1(this));
            } else {
                switch (result) {
                case NORMAL_ERR_CD:
                case NORMAL_RESP_CD:
                    this.setActivityState(ScreenState.COM0209);
                    break;
                case EXCEPTIONAL_RESP_CD:
                    Logger.warn(TAG, "Invalid ResponseType. ResponseType=[" + result + "]");
                    break;
                case EXCEPTIONAL_ERR_CD:
                    final ErrorCode errorCode = form.getErrorCode();
                    switch (errorCode) {
                    case E0902:
                        this.showAuthCallScreen();
                        this.setActivityState(ScreenState.COM0210);
                        this.sendConfirm();
                        break;
                    case E0271:
                    case E0272:
                    case E0273:
                        ErrorDisplay display = new ErrorDisplay(this);
                        display.showError(display.new ErrorItem(R.id.com0209_tview07, this.getString(errorCode.getCode())), R.id.com0209_root,
                                R.id.com0209_mtxt01);
                        this.setActivityState(ScreenState.COM0209);
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    this.finishWithError();
                    break;
                }
            }
        } catch (Throwable exception) {
            if (this.createOssApi().handleRequestError(new OssHttpException(BaseHttpClient.ResultCode.APP_ERROR, exception))) {
                this.finishWithError();
            }
            Logger.errorWithCause(TAG, "Exception occurred. ", exception);
        }
    }

    /**
     * Each PEND_ state means the request leading to the following screen was sent and has not been
     * answered. States are persisted by name(), so renaming a constant breaks stored values.
     */
    enum ScreenState {
        PEND_COM0208,
        COM0208,
        PEND_COM0209,
        COM0209,
        PEND_COM0210,
        COM0210,
        PEND_COM0215,
        COM0215,
        PEND_COM0216,
        COM0216;
    }

    /**
     * The timerWoke flag is set only when sendConfirm actually started a request; a dropped call
     * leaves it unchanged.
     */
    private class TriggerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (OssSettings.ACTION_CONFIRM_TIMER.equals(action)) {
                Logger.info(TAG, "Wake up confirm send timer !");
                if (VerifyCustomerInformationActivity.this.sendConfirm()) {
                    VerifyCustomerInformationActivity.this.setTimerWoke(true);
                }
            }
        }
    }

    /**
     * Defers AnimationDrawable.start() to a posted Runnable, as used by showWaitScreen.
     */
    private class AnimationStarter implements Runnable {

        private AnimationDrawable animation;

        AnimationStarter(AnimationDrawable animation) {
            this.animation = animation;
        }

        @Override
        public void run() {
            this.animation.start();
        }
    }

}
