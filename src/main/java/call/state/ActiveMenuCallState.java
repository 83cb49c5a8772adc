/*
 * Singleton state that keeps ActiveState's behaviour and changes only the menu check: the
 * superclass still runs its menu handling, but the result is whether the menu has any visible
 * item.
 */
package call.state;

import android.view.Menu;

import app.call.state.ActiveState;
import app.call.state.CallContext;
import app.call.state.CallState;

import util.Logger;

// 0610 Talk
public class ActiveMenuCallState extends ActiveState {
    private static ActiveMenuCallState instance = null;

    public static CallState getInstance() {
        if (instance == null) {
            instance = new ActiveMenuCallState();
            Logger.debug("CallActivity#State0610", "create");
        }
        return instance;
    }

    // 0610. メニュー有り
    @Override
    public boolean hasVisibleMenu(CallContext context, Menu menu){
        super.hasVisibleMenu(context, menu);
        return menu.hasVisibleItems();
    }
}
