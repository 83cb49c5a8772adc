/*
 * Outgoing call state that, with push calling enabled, starts the outgoing call through the common
 * state on either a bus-connected or an outgoing event. It then arms the outgoing ready timer
 * before deferring to OutgoingBindState. If starting fails, it marks the outcome and jumps
 * straight to the end card state without calling the superclass. With push disabled, both events
 * go to the superclass unchanged.
 */
package call.state;

import app.call.state.CallContext;
import app.call.state.CallState;
import app.call.state.EndCardState;
import app.call.state.OutgoingBindState;
import app.call.ui.CallServiceListener;
import app.call.ui.CommonCallState;

import com.garrebex.voip.android.client.push.call.PushCallHelper;

import util.Logger;

// 0200 Outgoing call
public class OutgoingCallState extends OutgoingBindState {
    private static OutgoingCallState instance = null;

    public static CallState getInstance() {
        if (instance == null) {
            instance = new OutgoingCallState();
            Logger.debug("CallActivity#State0200", "create");
        }
        return instance;
    }

    @Override
    public void onBusConnected(CallContext context, String event) {
        Logger.debug("CallActivity#State0200", "onBusConneted");
        CallServiceListener activity = (CallServiceListener)context;
        if (PushCallHelper.isPushCallEnabled(activity.getParent())) {
            // A false return from startOutgoingCall ends the flow here: the return skips both the
            // ready timer and the superclass handler.
            if (!((CommonCallState)context.getCommonState()).startOutgoingCall(context, event)) {
                Logger.warning("CallActivity#State0200", "failed to outgoing call");
                context.setOutgoingFailed(false);
                context.transitionTo(EndCardState.getInstance());
                return;
            }
            // Armed only after a successful start.
            activity.setOutgoingReadyTimer(activity);
        }

        super.onBusConnected(context, event);
    }

    @Override
    public void onOutgoing(CallContext context, String event) {
        Logger.debug("CallActivity#State0200", "onOutgoing");
        CallServiceListener activity = (CallServiceListener)context;
        CommonCallState commonState = (CommonCallState)context.getCommonState();
        // Same start-or-fail sequence as onBusConnected, driven by the outgoing event instead.
        if (PushCallHelper.isPushCallEnabled(activity.getParent())) {
            if (!commonState.startOutgoingCall(context, event)) {
                Logger.warning("CallActivity#State0200", "failed to outgoing call");
                context.setOutgoingFailed(false);
                context.transitionTo(EndCardState.getInstance());
                return;
            }
            activity.setOutgoingReadyTimer(activity);
        }

        super.onOutgoing(context, event);
    }
}
