/*
 * Common call-state handling that adds microphone-permission dialog management, analytics logging
 * and the link to dialog 100 on top of CallStateCommon. Leaving a state while the UI is in the
 * foreground adds a rationale fragment tagged MicrophonePermission and marks the resume as
 * pending. Entering a state dismisses that fragment if it exists. Ending a call checks
 * DetourCallUi.isDialogShown to replace the SIP code with -1, and an incoming call dismisses
 * dialog 100. The casts require a DetourCallUi and a CallActivity.
 */
package call.ui;

import app.analytics.FaEventLogger;
import app.call.resolver.CallServiceResolver;
import app.zaldavan.CallHandle;
import app.zaldavan.CallControl;
import app.zaldavan.NativeSoundManager;
import app.call.state.CallContext;
import app.call.state.CallHandler;
import app.call.state.CallPermissions;
import app.call.state.CallStateCommon;
import app.call.state.IncomingAnswerWaitingState;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.provider.CallLog2;

import app.call.dialog.PermissionRationaleDialog;

/**
 * 通話共通メッセージハンドラクラス
 */
public class MessageHandler extends CallStateCommon implements CallPermissions {

    @Override
    protected void onEnter(CallContext callContext) {
        // マイク権限ダイアログが表示中の場合、それを閉じる。
        DetourCallUi ui = (DetourCallUi) callContext.getCallUi();
        // Finds the fragment by the same tag that onExit adds it with. Nothing happens when there
        // is no UI or the UI is not in the foreground.
        if(ui != null && ui.isForeground()){
            Fragment f = ((CallActivity) ui.getActivity()).getSupportFragmentManager().findFragmentByTag("MicrophonePermission");
            if ( f != null) {
                ((PermissionRationaleDialog) f).dismiss();
            }
        }
    }

    /**
     * 通話終了イベント（切断）
     *  Detourダイアログ表示中はSIPコードを-1として処理する
     *
     * @param callContext コンテキスト
     * @param event イベントコード
     * @param sipcode エラーコード
     * @param reason 理由コード
     */
    @Override
    public void endCallAction(CallContext callContext, int event, int sipcode, int reason) {
        int tmpSipcode = sipcode;
        DetourCallUi ui = (DetourCallUi) callContext.getCallUi();
        FaEventLogger mCallManager = ((BaseComApplication) callContext.getParent().getApplicationContext()).getCallManager();

        CallLog2.CallRecord call = callContext.getCallRecord();
        // The record and its duration are read before the superclass ends the call, so logging
        // uses the values from before that processing.
        long duration = call.getDuration();

        if (ui != null) {
            // Example: dialog 100 has been requested, even if only deferred, and sipcode 404
            // arrives, so super receives -1. With no dialog shown, or no UI at all, the original
            // code is passed on.
            if (ui.isDialogShown()) {
                // ダイアログ表示中はSIPコードを-1にする
                super.endCallAction(callContext, event, -1, reason);
            }
            // ダイアログ非表示の場合
            else {
                super.endCallAction(callContext, event, tmpSipcode, reason);
            }

        } else {
            super.endCallAction(callContext, event, tmpSipcode, reason);
        }
        // 通話時間があれば、FAイベントログ通話時間の送信と、発着信の国内/海外カウントの送信
        if (3 != call.getType()
                && duration > 0) {
            //FA：通話時間（トータル／平均／測定回数）
            mCallManager.logCallTotalDuration(duration);
            mCallManager.logCallDuration(duration);

            //FA：発信／着信-国内／海外
            String targetNumber = callContext.getTargetNumber();
            boolean isVisitor = callContext.isVisitor();

            // Logging requires a positive duration and a type other than 3. Type 2 adds an
            // outgoing count, type 1 adds an incoming count, and other types log only durations.
            // Example: type 2 with duration 45 logs the total, the duration and the outgoing
            // count.
            if (call.getType() == 2) {
                //FA：発信ー国内／海外
                mCallManager.logOutgoingCount(true, targetNumber, isVisitor);
            } else if (call.getType() == 1) {
                //FA：着信ー国内／海外
                mCallManager.logIncomingCount(true, targetNumber, isVisitor);
            }
        }
    }

    /**
     * 着信イベント
     *
     * @param callContext コンテキスト
     */
    @Override
    public void incomingCall(CallContext callContext) {
        DetourCallUi ui = (DetourCallUi) callContext.getCallUi();
        if(ui != null) {
            // Closing dialog 100 also clears dialogShown, or drops the request if it is still
            // deferred.
            ui.dismissDialog(100);
        }
        super.incomingCall(callContext);
    }

    /**
     * 受話イベント
     *
     * @param callContext コンテキスト
     * @param event イベントコード
     */
    @Override
    public void acceptCall(CallContext callContext, int event) {
        boolean isWaitInAnswered = callContext.getState() instanceof IncomingAnswerWaitingState;
        super.acceptCall(callContext, event);

        // After the superclass accepts the call, the subscriber number is resolved from the
        // session's property store and stored on the context before the start time is logged.
        Context context = callContext.getParent();
        CallControl control = callContext.getCallSession();
        CallServiceResolver resolver = callContext.getServiceResolver();
        String number = resolver.getSubscriberNumber(control.getPropertyStore());
        callContext.setSubscriberNumber(number);
        BaseComApplication app = ((BaseComApplication) context.getApplicationContext());
        FaEventLogger mCallManager = app.getCallManager();
        mCallManager.logCallStartTime();
    }

    /**
     * 送受話状態遷移時
     *
     * @param callContext コンテキスト
     */
    @Override
    public void onStart(CallContext callContext) {
        CallControl control = callContext.getCallSession();
        BaseComApplication app = ((BaseComApplication) callContext.getParent().getApplicationContext());
        FaEventLogger mCallManager = app.getCallManager();
        // The session's audio engine must be a NativeSoundManager. Its session report goes to the
        // jitter log each time this state starts.
        mCallManager.logJitterReport(((NativeSoundManager) control.getAudioEngine()).getSessionReport());
    }

    /**
     * マイク権限要求ダイアログを表示する
     *
     * @param callContext コンテキスト
     */
    @Override
    protected void onExit(CallContext callContext) {
        // In the background none of this happens: the resume is not deferred, the flag stays unset
        // and no fragment is added.
        DetourCallUi ui = (DetourCallUi) callContext.getCallUi();
        if(ui != null && ui.isForeground()){
            // Without the microphone permission the resume waits for it.
            ((CallHandler) callContext.getHandler()).pendingResume = true;
            // マイク権限要求ダイアログ表示中に設定する。
            callContext.setPermissionDialogShowing(true);

            // The tag here matches the one that onEnter searches for, so the next onEnter in the
            // foreground dismisses this fragment.
            PermissionRationaleDialog prd = PermissionRationaleDialog.newInstance("MicrophonePermission", ImsTypeHolder.StringIds.microphonePermissionMessage());
            FragmentTransaction fragmentTransaction = ((CallActivity) ui.getActivity()).getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(prd, "MicrophonePermission");
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state, but the fragment may then be missing when that state is restored.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * 着信受付開始
     *
     * @param callContext コンテキスト
     * @param callServiceHandle VoIPサービス
     */
    @Override
    public boolean startIncomingCall(CallContext callContext, CallHandle callServiceHandle) {
        boolean accepted = super.startIncomingCall(callContext, callServiceHandle);
        // Analytics are logged only when the superclass refuses, so the value passed to
        // logIncomingCountDefault is always false.
        if (!accepted) {
            Context context = callContext.getParent();
            CallControl control = callContext.getCallSession();
            CallServiceResolver resolver = callContext.getServiceResolver();
            String subscriber = resolver.getSubscriberNumber(control.getPropertyStore());
            BaseComApplication app = ((BaseComApplication) context.getApplicationContext());
            FaEventLogger mCallManager = app.getCallManager();
            mCallManager.logIncomingCountDefault(accepted, subscriber);
        }

        return accepted;
    }

    /**
     * 発信受付開始
     *
     * @param callContext コンテキスト
     * @param calldest 発信先番号
     * @return [false] 発信不可能
     */
    @Override
    public boolean startOutgoingCall(CallContext callContext, String calldest) {
        boolean accepted = super.startOutgoingCall(callContext, calldest);
        // Logged only on refusal, so logOutgoingCountDefault always receives false together with
        // the resolved subscriber number.
        if (!accepted) {
            Context context = callContext.getParent();
            CallControl control = callContext.getCallSession();
            CallServiceResolver resolver = callContext.getServiceResolver();
            String subscriber = resolver.getSubscriberNumber(control.getPropertyStore());
            BaseComApplication app = ((BaseComApplication) context.getApplicationContext());
            FaEventLogger mCallManager = app.getCallManager();
            mCallManager.logOutgoingCountDefault(accepted, subscriber);
        }

        return accepted;
    }
}
