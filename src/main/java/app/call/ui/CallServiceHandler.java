/*
 * Connects the generic call handler to IncomingCallService. createCallContext builds that service
 * and keeps it in a field, and two overrides use that field before deferring to the base class.
 * One handles an unregistered-state message; the other handles an emulated UI action.
 */
package app.call.ui;

import android.app.Service;
import android.os.Build;
import android.os.Message;

import app.call.state.CallAction;
import app.call.state.CallHandler;
import app.call.state.CallState;
import app.call.state.CallUi;

import util.PermissionUtils;

public class CallServiceHandler extends CallHandler {

    private IncomingCallService callService;

    public class CallServiceFactory extends CallHandler.CallListeners {

    }

    public CallServiceHandler(Service service) {
        super(service);
    }

    @Override
    protected IncomingCallService createCallContext(Service service) {
        // callService is set only here, and both dispatchTransition and handleUiEmulate
        // dereference it, so either one would throw NullPointerException if it ran before this
        // method.
        callService = new IncomingCallService(service, this, new CallServiceFactory());
        return callService;
    }

    @Override
    protected void dispatchTransition(CallState state, Message msg) {
        // msg.obj must be a Boolean here or the cast throws. A false value (registered again) triggers onRegistered before
        // the normal dispatch.
        if (msg.what == MSG_STATE_UNREGISTERED) {
            if (!(Boolean)msg.obj) {
                state.onRegistered(callService);
            }
        }

        super.dispatchTransition(state, msg);
    }

    @Override
    protected boolean handleUiEmulate(CallAction aloEvent) {
        CallUi callUi = callService.getCallUi();
        // The shortcut applies only when no call UI exists or it is in the background, and the
        // event carries action code 2; a null event always takes the base path.
        if ((callUi == null || !callUi.isForeground())
                && aloEvent != null && 2 == aloEvent.getAction()) {
            // The activity is launched directly only on Android Q or later with overlay permission
            // granted; returning true then skips the base handling, and every other case falls
            // through to super.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && PermissionUtils.isOverlayPermissionGranted(callService.getParent())) {
                callService.startCallActivity();
                return true;
            }
        }

        return super.handleUiEmulate(aloEvent);
    }

}
