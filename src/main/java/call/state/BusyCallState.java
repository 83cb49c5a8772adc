/*
 * Connecting state that treats bus-connected and registration events as a possible incoming call,
 * going on only while no other call is pending and arming the ring timeout first. Terminate ends
 * the call with a cancel result only when push calling is enabled. A request-100 timeout moves to
 * the end card state.
 */
package call.state;

import app.call.state.CallContext;
import app.call.state.CallResult;
import app.call.state.CallState;
import app.call.state.CallUi;
import app.call.state.EndCardState;
import app.call.state.OutgoingBusConnectingState;
import app.call.ui.CallServiceListener;
import app.call.ui.CommonCallState;

import com.garrebex.voip.android.client.push.call.PushCallHelper;

import util.Logger;

// 0210 Connecting
public class BusyCallState extends OutgoingBusConnectingState {
    private static BusyCallState instance = null;

    /**
     * Created lazily on first call and shared by every transition into this state.
     */
    public static CallState getInstance() {
        if (instance == null) {
            instance = new BusyCallState();
            Logger.debug("CallActivity#State0210", "create");
        }
        return instance;
    }

    /**
     * Common path for onBusConnected and onRegistered: arms the ring timeout, then lets the
     * superclass handle the event.
     */
    private void doOnBusConnected(CallContext context, String event) {
        Logger.debug("CallActivity#State0210", "doOnBusConnected");

        CallServiceListener activity = (CallServiceListener)context;
        activity.setRingTimeout(activity);

        super.onBusConnected(context, event);
    }

    @Override
    public void onTerminate(CallContext context) {
        Logger.debug("CallActivity#State0210", "onTerminate");
        CommonCallState state = (CommonCallState)context.getCommonState();
        if (PushCallHelper.isPushCallEnabled(context.getParent())) {
            CallResult result = context.getCallResult();
            // The cause and reason are set before the cause text and close delay are computed from
            // the call result.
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
        Logger.debug("CallActivity#State0210", "onTimeout");
        switch (request) {
            // Only request 100 is acted on; any other request value is dropped.
            case 100:
                Logger.warning("CallActivity#State0210", "Timeout to outgoing");
                context.getCallUi().showDialog(2);
                context.setOutgoingFailed(false);
                // 発信失敗(呼び出し時間経過)
                context.transitionTo(EndCardState.getInstance());
                break;
            default:
                break;
        }
    }

    @Override
    public void onBusConnected(CallContext context, String event) {
        Logger.debug("CallActivity#State0210", "onBusConneted");

        CallServiceListener activity = (CallServiceListener)context;
        // 着信フラグを立てる
        activity.setIncomingCall(true, event);

        // 他に着信・発信未処理がある場合は新しい着信BusConnectedEventは無視
        if (activity.hasNoActiveCall() || !PushCallHelper.isPushCallEnabled(activity.getParent())) {
            // Runs when no other call is active, or whenever push calling is off; with push on and
            // another call pending the event is skipped, though the incoming flag set above stays
            // set.
            doOnBusConnected(context, event);
        }
    }

    // 0210. 無効
    @Override
    public void onCancel(CallContext context) {
        context.ignoreEvent();
    }

    @Override
    public void onRegistered(CallContext context) {
        Logger.debug("CallActivity#State0210", "onRegisterd");

        // Proceeds only when no call is active and the incoming flag is set, using the contact
        // name as the event.
        CallServiceListener activity = (CallServiceListener)context;
        // 他に着信・発信未処理がある場合は新しい着信BusConnectedEventは無視
        if (activity.hasNoActiveCall()) {
            // 着信の場合かどうかを判断する
            if (activity.isIncomingCall()) {
                doOnBusConnected(context, activity.getContactName());
            }
        }
    }
}
