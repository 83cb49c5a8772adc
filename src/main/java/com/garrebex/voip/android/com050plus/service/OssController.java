/*
 * Runs a user-state check against a remote service and keeps it going on an alarm. doTask takes a
 * wake lock, builds a request from two stored settings and posts it to a TimingATask on the given
 * looper. TaskListener sends the result to onPostSendConfirmUserState or onFailedConfirmUserState,
 * and both release the wake lock in a finally block. The response handler is picked from a stored
 * screen flag and the contract state. It updates the stored state through OssUtil and then sets a
 * retry alarm (F0 seconds, at most three in a row) or the periodic alarm (timerZ seconds). A
 * four-value state, read and written under the object lock, decides whether doTask runs, whether
 * late results are dropped and what terminate cancels.
 */
package com.garrebex.voip.android.com050plus.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.BaseComApplication;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;

import api.message.UsrStateChkRequest;
import api.request.OssHttpException;
import api.request.OssHttpException.IfId;
import api.response.BasicOssHttpResponse.ErrorCode;
import api.response.BasicOssHttpResponse.ResponseCode;
import api.response.BasicOssHttpResponse.ResultCode;
import api.response.TicketResponseSpec;
import api.response.TicketResponseSpec.CancelStatus;

import app.analytics.VoipUtils;
import app.boot.PushRegistration;
import failure.FailureHandler;
import app.http.BaseHttpClient;
import app.http.DefaultSocketFactoryProvider;

import app.screen.OssSettings;
import app.settings.OssUtil;

import util.Logger;
import util.WakeLockManager;

public class OssController implements OssSettings, IpphoneServiceConstants {

    /**
     * Only the authorized-state paths call this: the response handler for AUTHORIZED and the
     * failure handler when authorized. data is the response map, or null when the request failed
     * before any response arrived.
     */
    public interface ResultCallback {
        public void onSuccess(Map<String, Object> data);

        public void onFailure(OssHttpException e, Map<String, Object> data);
    }

    /**
     * Replaced on each accepted doTask call and read by notifySuccess and notifyFailure. doTask
     * must have run before a result reaches those methods, or this is still null.
     */
    private ResultCallback callback;

    /**
     * Looper whose thread runs the blocking HTTP request inside TimingATask and delivers its
     * result.
     */
    private final Looper looper;

    private final Context context;

    /**
     * Counts consecutive retries. addRetryCounter allows three, then resets this to 0 so that the
     * next cycle starts again from 1.
     */
    private int retryCounter = 0;

    private ControllerState state;

    /**
     * Kept only so terminate can mark an in-flight request as cancelled. A new task replaces it on
     * every request.
     */
    private TimingATask timingTask;

    /**
     * STABLE means idle, waiting for the periodic alarm or the next doTask. WAITING_RESP means a
     * request is in flight. WAITING_RETRY means a retry alarm is set. TERMINATED means results and
     * doTask calls are ignored.
     */
    private static enum ControllerState {

        STABLE,
        WAITING_RESP,
        WAITING_RETRY,
        TERMINATED
    }

    /**
     * Binds the result callbacks to the client that made the request. The success path needs that
     * client's start and end times to estimate the clock offset.
     */
    private class TaskListener implements TimingATask.TaskCallback {

        private BaseHttpClient client;

        public TaskListener(BaseHttpClient client) {
            this.client = client;
        }

        @Override
        public void onFailure(OssHttpException ex) {


            OssController.this.onFailedConfirmUserState(ex);
        }

        @Override
        public void onSuccess(Map<String, Object> response) {

            OssController.this.onPostSendConfirmUserState(response, client);
        }
    }

    /**
     * Synchronized with doTask and terminate, so a response cannot be handled while a request is
     * being started or the controller is being shut down.
     */
    private synchronized void onPostSendConfirmUserState(Map<String, Object> data,
                                                         BaseHttpClient client) {
        if (isTerminated()) {
            Logger.info("OssController",
                    "Ignore onPostSendConfirmUserState because OssController is terminated.");
            return;
        }

        try {
            // When no contract is stored, the response is dropped without scheduling any alarm.
            // The controller then stays idle until doTask is called again.
            ContractStatus state = OssUtil.getContractState(context);
            if (state == ContractStatus.NONE) {
                Logger.info("OssController",
                        "Ignore onPostSendConfirmUserState because ContractState is " + state + ".");
                resetRetryCounter();
                OssController.this.setState(ControllerState.STABLE);
                return;
            }
            Logger.info("OssController",
                "Received PublishTicketRequester response. State=["
                + OssController.this.getState()
                + "]");
            // TicketResponseSpec takes a HashMap, so the map from TimingATask must be a HashMap
            // instance or this cast throws ClassCastException.
            TicketResponseSpec rsp = new TicketResponseSpec((HashMap<String, Object>) data);
            ResultCode code = rsp.resolveResult();

            // The stored screen flag takes priority over the contract state. AUTHORIZED picks the
            // second branch. Any other state reaches the third branch, because NONE was already
            // filtered out above.
            if (OssUtil.isPw3ScreenAfterDialog(context)) {
                doConfirmUserStateRespInPw3(code, rsp);
            } else if (isAuthorized()) {
                doConfirmUserStateRespInAuth(code, rsp, client);
            } else {
                doConfirmUserStateRespInOther(code, rsp, client);
            }

        } finally {
            // Pairs with the acquire in doTask on every path out of the try, including exceptions
            // thrown by the handlers.
            getPowerLock().release("OssController", 0);
        }
    }

    /**
     * Never notifies the callback. Every outcome except CANCELED ends in scheduleRetry, so while
     * the screen flag is set the check repeats every F0 seconds, three times, and then waits
     * timerZ seconds. CANCELED instead cancels the alarm and returns to STABLE.
     */
    private void doConfirmUserStateRespInPw3(ResultCode code, TicketResponseSpec spec) {
        switch (getState()) {
            case WAITING_RESP: {
                if (code != ResultCode.NO_ERR) {
                    Logger.info("OssController",
                            "doConfirmUserStateRespInPw3: Response code is NOT [N0000]."
                            + " ResultCode=["
                            + code
                            + "]");
                    scheduleRetry();
                    return;
                }

                if (!spec.isValid()) {
                    Logger.info("OssController",
                            "doConfirmUserStateRespInPw3: Validation check error. Retry.");
                    scheduleRetry();
                    return;
                }

                CancelStatus state = spec.getCancelCode();
                Logger.info("OssController",
                        "doConfirmUserStateRespInPw3: CustomerState=[" + state + "]");
                switch (state) {
                    case OUT_OF_SERVICE: {
                        // Stores T0 as true. The later saveFlagT0(false) call returns a value that
                        // decides whether the IMS service is restarted.
                        OssUtil.saveFlagT0(context, true);
                        scheduleRetry();
                        break;
                    }
                    case CANCELED: {
                        clearSuspendState();
                        PushCallHelper.cancelPushCall(context);

                        // handleCanceledReset stores the generic 9800 message. The next call
                        // overwrites it with the cancellation message, so this order decides which
                        // message remains.
                        handleCanceledReset(spec);

                        // メッセージ設定
                        OssUtil.setMessageFromResource(context,
                                R.string.oss_app_err_ope_cancel);
                        OssUtil.setFlagR0(context, true);
                        sendCancelBroadcast();

                        break;
                    }
                    // Unlike the other two branches, a normal IN_SERVICE answer still schedules a
                    // retry here instead of the periodic alarm.
                    case IN_SERVICE: {
                        boolean isSuspendAwake = OssUtil.saveFlagT0(context, false);

                        if (isSuspendAwake) {
                            Logger.info("OssController",
                                    "Suspend is awaked.");
                            OssUtil.restartImsService(context);
                        }
                        scheduleRetry();
                        break;
                    }
                    default: {
                        scheduleRetry();
                        break;
                    }
                }
                break;
            }
            default: {
                Logger.info("OssController",
                        "doConfirmUserStateRespInPw3: Invalid state.");
                scheduleRetry();
                break;
            }
        }

    }

    /**
     * Used for a stored contract that is not AUTHORIZED while the screen flag is off. Error codes,
     * invalid responses, OUT_OF_SERVICE and INVALID all retry. IN_SERVICE and any unlisted status
     * settle in STABLE with the periodic timerZ alarm, and CANCELED resets everything and cancels
     * the alarm.
     */
    private void doConfirmUserStateRespInOther(ResultCode code,
                                               TicketResponseSpec spec,
                                               BaseHttpClient client) {
        switch (getState()) {
            case WAITING_RESP: {

                long delta = 0;
                boolean contractParamsUpdated = false;

                if (code != ResultCode.NO_ERR) {
                    // Error reponse
                    Logger.info("OssController",
                            "doConfirmUserStateRespInOther: Response code is NOT [N0000]."
                            + " ResultCode=["
                            + code
                            + "]");
                    scheduleRetry();
                    return;
                }

                if (!spec.isValid()) {
                    // Validateチェックエラー
                    Logger.info("OssController",
                            "doConfirmUserStateRespInOther: Validation check error. Retry.");
                    scheduleRetry();
                    return;
                }
                try {
                    // The ParseException comes from one of the getters in the argument list, since
                    // calcDeltaMillis declares none.
                    delta = calcDeltaMillis(client.getStartTime(), client.getEndTime(),
                            spec.getAccessDTime());
                    OssUtil.updateDelta(context, delta);
                } catch (ParseException ex) {
                    Logger.error("OssController",
                            "Failed to calc delta time. Invalid oss time. ", ex);
                    // A bad server time retries without changing the contract state or the stored
                    // delta.
                    scheduleRetry();
                    return;
                }

                CancelStatus state = spec.getCancelCode();
                Logger.info("OssController",
                        "doConfirmUserStateRespInOther: CustomerState=[" + state + "]");
                switch (state) {
                    case IN_SERVICE: {
                        // A successful answer clears the counter, so a later failure starts a
                        // fresh series of three retries.
                        resetRetryCounter();

                        ContractStatus cs = OssUtil.getContractState(context);
                        // ステータスが既に認証済みの場合、ステータスは変更しない
                        if (cs != ContractStatus.AUTHORIZED) {
                            // Setting CONTRACTED here would downgrade an AUTHORIZED state, so that
                            // state is kept unchanged.
                            OssUtil.updateContractState(context, ContractStatus.CONTRACTED);
                        }

                        OssUtil.setFlagI0(context, spec.isFrdCdMailIn());

                        // prepareCall and completeCall bracket the update of registration
                        // parameters.
                        PushCallHelper.prepareCall(context);

                        contractParamsUpdated = OssUtil.applyRegistrationParams(context, spec);
                        PushCallHelper.completeCall(context);
                        break;
                    }
                    case OUT_OF_SERVICE: {
                        OssUtil.saveFlagT0(context, true);
                        scheduleRetry();
                        return;
                    }
                    case INVALID: {
                        scheduleRetry();
                        return;
                    }
                    case CANCELED: {
                        clearSuspendState();
                        PushCallHelper.cancelPushCall(context);

                        handleCanceledReset(spec);

                        // メッセージ設定
                        OssUtil.setMessageFromResource(context,
                                R.string.oss_app_err_ope_cancel);
                        OssUtil.setFlagR0(context, true);
                        sendCancelBroadcast();

                        return;
                    }
                    // Any other status takes the same STABLE path as IN_SERVICE but leaves the
                    // contract state and registration parameters untouched.
                    default: {
                        break;
                    }
                }

                setState(ControllerState.STABLE);
                // T0 is cleared on every STABLE outcome. Its return value triggers an IMS restart
                // only when registration parameters did not change; when they did change, only a
                // timestamp is saved.
                boolean isSuspendAwake = OssUtil.saveFlagT0(context, false);

                if (contractParamsUpdated) {
                    VoipUtils.saveBeagleTimestampFor(context);
                } else if (isSuspendAwake) {
                    Logger.info("OssController",
                            "Suspend is awaked.");
                    OssUtil.restartImsService(context);
                }

                // AlarmManager.set with an equal PendingIntent replaces any earlier alarm, so this
                // overrides a pending retry alarm.
                int timerZ = OssUtil.getSettingTimerZ(context);
                scheduleAlarm(timerZ);

                break;
            }
            default: {
                Logger.info("OssController",
                        "doConfirmUserStateRespInOther: Invalid state.");
                scheduleRetry();
                break;
            }
        }
    }

    /**
     * The result code decides first. The *_ERR_CD codes notify failure and retry. The *_RESP_CD
     * codes, and NO_ERR with an invalid response, reset the registration, store an error message
     * in N0 and notify failure without any alarm. Only a valid NO_ERR goes on to the clock offset
     * and the customer state.
     */
    private void doConfirmUserStateRespInAuth(ResultCode code,
                                              TicketResponseSpec spec,
                                              BaseHttpClient client) {
        switch (getState()) {
            case WAITING_RESP: {
                boolean contractParamsUpdated = false;
                ContractStatus state = OssUtil.getContractState(context);
                String errorMessage;

                switch (code) {
                    case CRITICAL_ERR_CD:
                        notifyErrorAndRetry(code, spec);
                        return;
                    case CRITICAL_RESP_CD: {
                        handleConfirmError(spec);
                        ResponseCode responseCode = spec.getResponseCode();
                        // The response code's getCode value is used as a string resource id.
                        errorMessage = context.getString(responseCode.getCode());
                        OssUtil.setSettingN0(context, errorMessage);

                        notifyFailure(
                                new OssHttpException(
                                        BaseHttpClient.ResultCode.APP_ERROR,
                                        errorMessage),
                                spec.getResponseMap());
                        return;
                    }
                    case NORMAL_RESP_CD:
                        notifyErrorAndRetry(code, spec);
                        return;
                    case NO_ERR: {
                        if (!spec.isValid()) {
                            handleConfirmError(spec);
                            errorMessage = context.getString(
                                    R.string.oss_app_err_bad_response_9710);
                            OssUtil.setSettingN0(context, errorMessage);
                            notifyFailure(new OssHttpException(
                                            BaseHttpClient.ResultCode.APP_ERROR,
                                            errorMessage),
                                    spec.getResponseMap());
                            return;
                        }
                        break;
                    }
                    case NORMAL_ERR_CD:
                        notifyErrorAndRetry(code, spec);
                        return;
                    case NO_RESP_CD: {
                        handleConfirmError(spec);
                        errorMessage = context.getString(R.string.oss_app_err_no_code);
                        OssUtil.setSettingN0(context, errorMessage);

                        notifyFailure(new OssHttpException(
                                        BaseHttpClient.ResultCode.APP_ERROR,
                                        errorMessage),
                                spec.getResponseMap());
                        return;
                    }
                    case EXCEPTIONAL_ERR_CD:
                        notifyErrorAndRetry(code, spec);
                        return;
                    case EXCEPTIONAL_RESP_CD: {
                        handleConfirmError(spec);
                        ResponseCode responseCode = spec.getResponseCode();
                        // E2000 has its own message. Every other exceptional code is formatted
                        // into the default message using the code's text.
                        if (responseCode == ResponseCode.E2000) {
                            errorMessage = context.getString(
                                    R.string.oss_resp_code_msg_e2000_0215);
                        } else {
                            errorMessage = String.format(
                                    context.getString(R.string.oss_app_err_default_msg),
                                    spec.getResponseCodeText());
                        }
                        OssUtil.setSettingN0(context, errorMessage);
                        notifyFailure(new OssHttpException(
                                        BaseHttpClient.ResultCode.APP_ERROR,
                                        errorMessage),
                                spec.getResponseMap());
                        return;
                    }
                    case UNEXPECTED_RESP_CD: {
                        handleConfirmError(spec);
                        errorMessage = String.format(
                                context.getString(R.string.oss_app_err_unexpected_code),
                                spec.getResponseCodeText());
                        OssUtil.setSettingN0(context, errorMessage);
                        notifyFailure(new OssHttpException(
                                        BaseHttpClient.ResultCode.APP_ERROR,
                                        errorMessage),
                                spec.getResponseMap());
                        return;
                    }
                    default:
                        break;
                }

                long delta = 0;
                try {
                    delta = calcDeltaMillis(client.getStartTime(), client.getEndTime(),
                            spec.getAccessDTime());
                    OssUtil.updateDelta(context, delta);
                } catch (ParseException ex) {
                    Logger.error("OssController",
                            "Failed to calc delta time. Invalid oss time. ", ex);
                    // A bad server time here resets the registration and reports CRITICAL_ERROR
                    // with no retry, unlike the other branch, which only retries.
                    handleConfirmError(spec);
                    OssHttpException e = new OssHttpException(
                            BaseHttpClient.ResultCode.CRITICAL_ERROR,
                            "Failed to calc delta time. Invalid oss time.",
                            ex);
                    e.setIfId(IfId.ID_3_25);
                    notifyFailure(e, spec.getResponseMap());
                    return;
                }

                CancelStatus code2 = spec.getCancelCode();
                Logger.debug("OssController",
                        "doConfirmUserStateRespInAuth. ContractState=["
                        + state
                        + "], CustomerState=["
                        + code2
                        + "]");
                // OUT_OF_SERVICE sets T0 and then continues like IN_SERVICE. Only IN_SERVICE
                // starts the push call at the end. CANCELED reports success after the reset and
                // sets no new alarm, because handleCanceledReset cancelled it.
                switch (code2) {
                    case IN_SERVICE: {
                        break;
                    }
                    case OUT_OF_SERVICE: {
                        OssUtil.saveFlagT0(context, true);
                        break;
                    }
                    case CANCELED: {
                        clearSuspendState();
                        PushCallHelper.cancelPushCall(context);
                        handleCanceledReset(spec);

                        OssUtil.setMessageFromResource(context,
                                R.string.oss_app_err_ope_cancel_0215);
                        OssUtil.setFlagR0(context, true);

                        notifySuccess(spec.getResponseMap());
                        return;
                    }
                    default: {
                        Logger.warn("OssController",
                                "Invalid CustomerState."
                                + " State=[" + code2 + "]");
                        return;
                    }
                }

                // Unlike the other branch, this writes CONTRACTED even though the stored state was
                // AUTHORIZED.
                OssUtil.updateContractState(context,
                        ContractStatus.CONTRACTED);
                OssUtil.setFlagI0(context, spec.isFrdCdMailIn());

                contractParamsUpdated = OssUtil.applyRegistrationParams(context,
                        spec);
                // P0 records whether applying the registration parameters changed anything.
                OssUtil.setFlagP0(context, contractParamsUpdated);
                if (CancelStatus.IN_SERVICE == code2) {
                    PushCallHelper.startPushCall(context);
                }

                notifySuccessAndReschedule(spec.getResponseMap());

                return;
            }
            default: {
                Logger.info("OssController",
                        "doConfirmUserStateRespInAuth: Invalid state."
                        + " State=[" + getState() + "]");
                // A response that arrives in any state other than WAITING_RESP is treated as an
                // error and resets the registration.
                handleConfirmError(spec);
                OssHttpException e = new OssHttpException(
                        BaseHttpClient.ResultCode.APP_ERROR,
                        "Invalid internal state.");
                notifyFailure(e, spec.getResponseMap());
                return;
            }
        }
    }

    private void notifySuccessAndReschedule(HashMap<String, Object> data) {
        // notifySuccess sets STABLE before the callback runs, so the callback sees STABLE even
        // though the alarm is only set afterwards.
        notifySuccess(data);
        int timerZ = OssUtil.getSettingTimerZ(context);
        scheduleAlarm(timerZ);
    }

    private void notifyErrorAndRetry(ResultCode code, TicketResponseSpec spec) {
        // The callback runs while the state is STABLE. scheduleRetry then moves the state to
        // WAITING_RETRY, or leaves it STABLE once the three retries are used up.
        notifyFailure(new OssHttpException(
                        BaseHttpClient.ResultCode.APP_ERROR,
                        "Error response. ResultCode=[" + code + "]"),
                spec.getResponseMap());
        scheduleRetry();
    }

    /**
     * Differs from handleConfirmError only in calling resetSettings instead of resetRegistration.
     * Both cancel the alarm, so no further check runs until doTask is called again.
     */
    private void handleCanceledReset(TicketResponseSpec spec) {
        resetRetryCounter();
        cancelTimer();
        OssUtil.resetSettings(context, false);
        saveResponseFields(spec);
        OssUtil.updateContractState(context, ContractStatus.NONE);
        OssUtil.setMessageFromResource(context,
                R.string.oss_app_err_other_9800);
        setState(ControllerState.STABLE);
    }

    private void handleConfirmError(TicketResponseSpec spec) {
        resetRetryCounter();
        cancelTimer();
        OssUtil.resetRegistration(context, false);
        saveResponseFields(spec);
        OssUtil.updateContractState(context, ContractStatus.NONE);
        OssUtil.setMessageFromResource(context,
                R.string.oss_app_err_other_9800);
        setState(ControllerState.STABLE);
    }

    private void resetRetryCounter() {
        Logger.debug("OssController", "resetRetryCounter");
        retryCounter = 0;
    }

    private void clearSuspendState() {
        // isPushEnabled is called only when push is available, and its return value is not used
        // here.
        if (PushRegistration.isPushAvailable(context)) {
            PushRegistration.isPushEnabled(context);
        }
    }

    private void saveResponseFields(TicketResponseSpec spec) {
        CancelStatus status = spec.getCancelCode();
        OssUtil.setLastSyncType(context, status);

        String str = spec.getResponseCodeText();
        // Null or empty text is stored as null. Text that matches no constant name is also stored
        // as null.
        ResponseCode msg = null;
        if (str != null && str.length() != 0) {
            try {
                msg = ResponseCode.valueOf(str);
            } catch (IllegalArgumentException ex) {
                msg = null;
            }
        }
        OssUtil.setPendingMessageType(context, msg);

        // Unlike the response code above, error-code text that matches no constant makes valueOf
        // throw IllegalArgumentException out of this method.
        str = spec.getErrorCodeText();
        ErrorCode code = (str == null || str.length() == 0) ? null :
                ErrorCode.valueOf(str);
        OssUtil.setPendingCallType(context, code);
    }

    private synchronized void setState(ControllerState next) {
        Logger.info("OssController",
                "State is updated. [" + state + "]-->[" + next + "]");
        state = next;
    }

    /**
     * The counter goes 0→1, 2, 3 and returns true each time. The fourth call resets it to 0 and
     * returns false, so scheduleRetry falls back to the timerZ alarm.
     */
    private boolean addRetryCounter() {
        retryCounter++;
        Logger.debug("OssController", "addRetryCounter: counter=[" + retryCounter + "]");
        if (retryCounter <= 3) {
            return true;
        } else {
            resetRetryCounter();
            return false;
        }
    }

    private void sendCancelBroadcast() {
        // broadcast
        Intent intent = new Intent();
        intent.setAction(CANCELLATION_ACTION);
        // setPackage limits delivery of the broadcast to receivers in this application.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Created once in the constructor. It is acquired in doTask and released once per request: by
     * a result handler, or by terminate while a response is pending.
     */
    private WakeLockManager powerLock;

    private synchronized ControllerState getState() {
        return state;
    }

    private WakeLockManager getPowerLock() {
        return powerLock;
    }

    /**
     * Only AUTHORIZED counts. CONTRACTED, NONE and any other value return false.
     */
    private boolean isAuthorized() {
        ContractStatus state = OssUtil.getContractState(context);
        Logger.debug("OssController", "ContractState=[" + state + "]");

        switch (state) {
            case AUTHORIZED:
                return true;
            case CONTRACTED: // FALL THROUGH
            case NONE: // FALL THROUGH
            default:
                return false;
        }
    }

    private boolean isTerminated() {
        switch (getState()) {
            case TERMINATED:
                return true;
            default:
                return false;
        }
    }

    private void notifyFailure(OssHttpException e, HashMap<String, Object> data) {
        e.setIfId(IfId.ID_3_25);
        // The state is set to STABLE before the callback runs, so the callback may call doTask
        // again and have it accepted.
        setState(ControllerState.STABLE);
        this.callback.onFailure(e, data);
    }

    private void notifySuccess(HashMap<String, Object> data) {
        setState(ControllerState.STABLE);
        this.callback.onSuccess(data);
    }

    /**
     * Handles transport failures. With no contract the failure is dropped. When authorized,
     * FailureHandler decides whether a reset happened, and the callback receives a null map. A
     * reset clears the counter and sets no alarm; otherwise, and in every non-authorized case, a
     * retry is scheduled.
     */
    private synchronized void onFailedConfirmUserState(OssHttpException e) {
        if (isTerminated()) {
            Logger.warn("OssController",
                    "Ignore onFailedConfirmUserState because OssController is terminated.", e);
            return;
        }

        try {
            e.setIfId(IfId.ID_3_25);
            Logger.logException("OssController", "onFailedConfirmUserState. ", e);

            ContractStatus state = OssUtil.getContractState(context);
            if (state == ContractStatus.NONE) {
                Logger.info("OssController",
                        "Ignore onFailedConfirmUserState because ContractState is " + state + ".");
                resetRetryCounter();
                OssController.this.setState(ControllerState.STABLE);
                return;
            }

            if (isAuthorized()) {
                FailureHandler handler = new FailureHandler(context);
                boolean needReset = handler.handleRequestError(e);
                notifyFailure(e, null);

                // リセットが実行された場合、retryカウンタをリセットして、ステータスをSTABLEに戻す
                if (needReset) {
                    resetRetryCounter();
                } else {
                    scheduleRetry();
                }

            } else {
                scheduleRetry();
            }
        } finally {
            getPowerLock().release("OssController", 0);
        }
    }

    /**
     * A retry sets the alarm F0 seconds ahead and waits in WAITING_RETRY. Once the retries are
     * used up, it sets the timerZ alarm and returns to STABLE.
     */
    private void scheduleRetry() {
        boolean requiredRetry = addRetryCounter();
        if (requiredRetry) {
            int retryTia = OssUtil.getSettingF0(context);
            scheduleAlarm(retryTia);
            setState(ControllerState.WAITING_RETRY);
        } else {
            int timerZ = OssUtil.getSettingTimerZ(context);
            scheduleAlarm(timerZ);
            setState(ControllerState.STABLE);
        }
    }

    /**
     * Starts in STABLE with no alarm set. The first alarm is only scheduled after the first
     * response or failure.
     */
    public OssController(Context context, final Looper looper) {
        this.context = context;
        this.looper = looper;
        this.state = ControllerState.STABLE;
        powerLock = WakeLockManager.createInstance(context);
    }

    private PendingIntent getAlarmIntent() {
        return createAlarmPendingIntent(context);
    }

    private HashMap<String, String> buildRequestParams() {
        HashMap<String, String> map = new HashMap<String, String>(2);
        // The two stored settings are sent under the keys no050 and pw050.
        String value = OssUtil.getSettingZ0(context);
        map.put("no050", value);

        value = OssUtil.getSettingA1(context);
        map.put("pw050", value);

        return map;
    }

    private HttpClient createHttpClient() {
        // The socket factory gets the extra cipher suites that the application reports.
        List<String> cipherSuites = BaseComApplication.getAdditionalCipherSuites(context);
        return new DefaultSocketFactoryProvider(cipherSuites).create();
    }

    private void sendConfirmUserStateRequest() {
        UsrStateChkRequest task =
                new UsrStateChkRequest(context,
        createHttpClient(),
        "compatibility",
        buildRequestParams());
        TimingATask.TaskCallback cb = new TaskListener(task);
        timingTask = new TimingATask(looper, cb);
        timingTask.sendRequest(task);
        // WAITING_RESP is set after posting. This is still safe because doTask holds the object
        // lock, and the synchronized result handlers cannot run until it is released.
        setState(ControllerState.WAITING_RESP);
    }

    protected synchronized void terminate() {
        ControllerState state = getState();
        Logger.info("OssController", "terminate: State=[" + state + "]");
        // TERMINATED is recorded before cleanup, so any result that arrives afterwards returns
        // early. A request in flight also loses its wake lock here, because its handler will not
        // release it.
        setState(ControllerState.TERMINATED);
        switch (state) {
            case STABLE: // FALL THROUGH
            case WAITING_RETRY: {
                cancelTimer();
                break;
            }
            case WAITING_RESP: {
                if (timingTask != null) {
                    timingTask.cancel();
                }
                cancelTimer();
                getPowerLock().release("OssController", 0);
                break;
            }
            case TERMINATED: // FALL THROUGH
            default: {
                // A second terminate call returns here without touching the timer or the wake lock
                // again.
                return;
            }
        }
    }

    protected void cancelTimer() {
        Logger.debug("OssController", "cancelTimingATimer().");
        cancelTimingATimer(context);
    }

    /**
     * Returns false when a request is already in flight or the controller is terminated. From
     * WAITING_RETRY the pending retry alarm is dropped and the request is sent at once.
     */
    public synchronized boolean doTask(ResultCallback callback) {
        Logger.info("OssController", "doTask. State=[" + getState() + "]");

        switch (getState()) {
            case TERMINATED: // FALL THROUGH
            case WAITING_RESP: {
                Logger.info("OssController", "Ignore request to doTask.");
                return false;
            }
            case WAITING_RETRY: {
                Logger.info("OssController", "Stop waiting retry and send ConfirmUserState.");
                cancelTimer();
                break;
            }
            case STABLE: // FALL THROUGH
            default: {
                break;
            }
        }

        getPowerLock().acquire("OssController", 0);
        this.callback = callback;
        sendConfirmUserStateRequest();
        return true;
    }

    protected void scheduleAlarm(int second) {

        PendingIntent pi = getAlarmIntent();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Logger.info("OssController", "TimingA or Retry wake up after " + second + "[sec].");
        // The delay is elapsed time since boot and wakes the device, so 60 seconds schedules the
        // alarm 60000 ms after now, even if the device sleeps.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 1000 * second,
                pi);
    }

    /**
     * Request code 0, the action and the package identify the single alarm. scheduleAlarm,
     * isServicePending and cancelTimingATimer must build exactly the same intent to match it.
     */
    protected static PendingIntent createAlarmPendingIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_TIMING_A);
        intent.setPackage(context.getPackageName());

        PendingIntent pi = PendingIntent.getService(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return pi;
    }

    protected static boolean isServicePending(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_TIMING_A);
        intent.setPackage(context.getPackageName());

        // FLAG_NO_CREATE returns null instead of creating anything, so a non-null value means a
        // matching PendingIntent still exists.
        PendingIntent pi = PendingIntent.getService(
                context,
                0,
                intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        return pi != null;
    }

    protected static void cancelTimingATimer(Context context) {
        Logger.debug("OssController", "cancelTimingATimer(Context).");

        PendingIntent pi = createAlarmPendingIntent(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels the alarm whose PendingIntent equals the one built by createAlarmPendingIntent.
        am.cancel(pi);
    }

    /**
     * Estimates the server clock minus the local clock in ms, assuming the server stamped its time
     * halfway through the request, plus a fixed 500 ms. Example: start 1000, end 1600, so netAvg
     * is 300; server 2000 becomes 2500, and the result is 2500 − 1300 = 1200. Calendar.add changes
     * the server Calendar that was passed in.
     */
    private long calcDeltaMillis(Calendar begin, Calendar end, Calendar server) {
        long t0 = begin.getTimeInMillis();
        long t1 = end.getTimeInMillis();
        final int NETWORK_DELAY = 500;
        // 平均遅延時間を計算
        long netAvg = (t1 - t0) / 2;
        // 現在時刻に推定遅延時間を加える
        server.add(Calendar.MILLISECOND, NETWORK_DELAY);

        return server.getTimeInMillis() - (t0 + netAvg);
    }
}
