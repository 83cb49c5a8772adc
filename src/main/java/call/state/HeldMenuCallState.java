/*
 * Singleton HoldActiveState whose only change is the menu check.
 */
package call.state;

import android.view.Menu;

import app.call.state.CallContext;
import app.call.state.CallState;
import app.call.state.HoldActiveState;

import util.Logger;

// 0720 Hold
public class HeldMenuCallState extends HoldActiveState {
    private static HeldMenuCallState instance = null;

    public static CallState getInstance() {
        if (instance == null) {
            instance = new HeldMenuCallState();
            Logger.debug("CallActivity#State0720", "create");
        }
        return instance;
    }

    // 0720. メニュー有り
    @Override
    public boolean hasVisibleMenu(CallContext context, Menu menu){
        // The superclass prepares the menu first; its return value is ignored, so the answer comes
        // only from whether any item is visible.
        super.hasVisibleMenu(context, menu);
        return menu.hasVisibleItems();
    }
}
