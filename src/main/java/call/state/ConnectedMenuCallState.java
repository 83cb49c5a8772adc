/*
 * Singleton HoldingState whose only change is the menu check.
 */
package call.state;

import android.view.Menu;

import app.call.state.CallContext;
import app.call.state.CallState;
import app.call.state.HoldingState;

import util.Logger;

// State 0710
public class ConnectedMenuCallState extends HoldingState {
    private static ConnectedMenuCallState instance = null;

    public static CallState getInstance() {
        if (instance == null) {
            instance = new ConnectedMenuCallState();
            Logger.debug("CallActivity#State0710", "create");
        }
        return instance;
    }

    // 0710. メニュー有り
    @Override
    public boolean hasVisibleMenu(CallContext context, Menu menu){
        // The superclass call is kept for its menu handling; its return value is discarded, and an
        // empty or fully hidden menu yields false.
        super.hasVisibleMenu(context, menu);
        return menu.hasVisibleItems();
    }
}
