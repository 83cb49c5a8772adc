/*
 * Singleton HoldFinishingState whose only change is the menu check.
 */
package call.state;

import android.view.Menu;

import app.call.state.CallContext;
import app.call.state.CallState;
import app.call.state.HoldFinishingState;

import util.Logger;

// State 0730
public class ConferenceMenuCallState extends HoldFinishingState {
    private static ConferenceMenuCallState instance = null;

    public static CallState getInstance() {
        if (instance == null) {
            instance = new ConferenceMenuCallState();
            Logger.debug("CallActivity#State0730", "create");
        }
        return instance;
    }

    // 0730. メニュー有り
    @Override
    public boolean hasVisibleMenu(CallContext context, Menu menu){
        // The superclass runs for its effect on the menu and its return value is dropped, so the
        // result depends only on visible items, e.g. false for an empty menu.
        super.hasVisibleMenu(context, menu);
        return menu.hasVisibleItems();
    }
}
