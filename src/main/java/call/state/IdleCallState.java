/*
 * Singleton end state that adds nothing to EndCardState; getInstance creates it lazily on first
 * call, logs once, and returns the same object afterwards.
 */
package call.state;

import app.call.state.CallState;
import app.call.state.EndCardState;

import util.Logger;

// 0920 End
public class IdleCallState extends EndCardState {
    private static IdleCallState instance = null;

    public static CallState getInstance() {
        if (instance == null) {
            instance = new IdleCallState();
            Logger.debug("CallActivity#State0920", "create");
        }
        return instance;
    }
}
