/*
 * Registering state for an outgoing call that records outgoing and registration events as a
 * possible incoming call. It passes them on only while no other call is pending, arming the ring
 * timeout first. Terminate ends the call with a cancel result only when push calling is enabled. A
 * request-100 timeout shows a dialog and moves to the end card state.
 */
package call.state;

import app.call.state.CallContext;
import app.call.state.CallResult;
import app.call.state.CallState;
import app.call.state.CallUi;
import app.call.state.EndCardState;
import app.call.state.OutgoingBindWaitState;
import app.call.ui.CallServiceListener;
import app.call.ui.CommonCallState;

import com.garrebex.voip.android.client.push.call.PushCallHelper;

import util.Logger;

// 0201 Registering
public class RegisteringCallState extends OutgoingBindWaitState {
    private static RegisteringCallState instance = null;

    /**
     * Single instance made on first request and reused afterwards.
     */
    public static CallState getInstance() {
        if (instance == null) {
            instance = new RegisteringCallState();
            Logger.debug("CallActivity#State0201", "create");
        }
        return instance;
    }

    /**
     * Shared by onOutgoing and onRegistered: the ring timeout is set before the superclass handles
     * the outgoing event.
     */
    private void doOnOutgoing(CallContext context, String event) {
        Logger.debug("CallActivity#State0201", "doOnOutgoing");

        CallServiceListener activity = (CallServiceListener)context;
        activity.setRingTimeout(activity);

        super.onOutgoing(context, event);
    }

    @Override
    public void onTerminate(CallContext context) {
        Logger.debug("CallActivity#State0201", "onTerminate");
        CommonCallState state = (CommonCallState)context.getCommonState();
        if (PushCallHelper.isPushCallEnabled(context.getParent())) {
            CallResult result = context.getCallResult();
            // Cause and reason go into the call result before the UI text and close delay are
            // derived from it.
            result.setCause(487);
            result.setReason("normalCancelDone");

            CallUi callUi = context.getCallUi();

            context.setAccessMode(context.getAccessMode());
            callUi.updateCauseText(context.getCallResult(), context.getAccessMode());
            callUi.releaseKeyGuard();

            // call情報クリア
            context.clearCall();

            // 発信中断
            state.endCallAction(context, 0, state.getCloseDelay(context, result), 0);
        } else {
            context.ignoreEvent();
        }
    }

    @Override
    public void onTimeout(CallContext context, int request, int result) {
        Logger.debug("CallActivity#State0201", "onTimeout");
        switch (request) {
            // Request 100 is the only timeout handled; other values fall through to a no-op.
            case 100:
                Logger.warning("CallActivity#State0201", "Timeout to outgoing");
                context.getCallUi().showDialog(2);
                context.setOutgoingFailed(false);
                // 発信失敗(呼び出し時間経過)
                context.transitionTo(EndCardState.getInstance());
                break;
            default:
                break;
        }
    }

    // 0201. 無効
    @Override
    public void onCancel(CallContext context) {
        context.ignoreEvent();
    }

    @Override
    public void onOutgoing(CallContext context, String event) {
        Logger.debug("CallActivity#State0201", "onOutgoing");

        CallServiceListener activity = (CallServiceListener)context;
        // 着信フラグを立てる
        activity.setIncomingCall(true, event);

        // 他に着信・発信未処理がある場合は新しい着信OutgtoingEventは無視
        if (activity.hasNoActiveCall() || !PushCallHelper.isPushCallEnabled(activity.getParent())) {
            // Handled when no call is active or push calling is off; with push on and a call
            // pending the event is dropped, but the incoming flag set above remains.
            doOnOutgoing(context, event);
        }
    }

    @Override
    public void onRegistered(CallContext context) {
        Logger.debug("CallActivity#State0201", "onRegisterd");

        // Continues only if no call is active and the incoming flag is set, passing the contact
        // name in place of an event.
        CallServiceListener activity = (CallServiceListener)context;
        // 他に着信・発信未処理がある場合は新しい着信OutgtoingEventは無視
        if (activity.hasNoActiveCall()) {
            // 着信の場合かどうかを判断する
            if (activity.isIncomingCall()) {
                doOnOutgoing(context, activity.getContactName());
            }
        }
    }
}
