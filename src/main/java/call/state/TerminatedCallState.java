/*
 * Waiting-session state that silences terminate, release and cancel: each of the three overrides
 * calls ignoreEvent instead of the inherited handling, while every other event keeps
 * OutgoingWaitSessionState's behaviour.
 */
package call.state;

import app.call.state.CallContext;
import app.call.state.CallState;
import app.call.state.OutgoingWaitSessionState;

import util.Logger;

// State 0215
public class TerminatedCallState extends OutgoingWaitSessionState {
    private static TerminatedCallState instance = null;

    /**
     * Created lazily and shared across every use.
     */
    public static CallState getInstance() {
        if (instance == null) {
            instance = new TerminatedCallState();
            Logger.debug("CallActivity#State0215", "create");
        }
        return instance;
    }

    // 0215. 無効
    @Override
    public void onTerminate(CallContext context) {
        context.ignoreEvent();
    }
    // 0215. 無効
    @Override
    public void onReleased(CallContext context) {
        context.ignoreEvent();
    }
    // 0215. 無効
    @Override
    public void onCancel(CallContext context) {
        context.ignoreEvent();
    }
}
