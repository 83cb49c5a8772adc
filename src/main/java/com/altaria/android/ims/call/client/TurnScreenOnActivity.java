/*
 * Shows briefly over the lock screen, asking the service to show it there with the unlock argument
 * true, then finishes as soon as it is both resumed and focused. onResume, onPause and
 * onWindowFocusChanged each update their flag and then call notifyVisibilityChanged, which checks
 * both flags together. An instance recreated from saved state finishes at once in onCreate.
 */
package com.altaria.android.ims.call.client;

import android.app.Activity;
import android.os.Bundle;

import app.call.resolver.CallServiceResolver;
import app.locator.SessionCache;

import util.Logger;
import util.SdkCompat;

public class TurnScreenOnActivity extends Activity {

    private boolean resumed = false;
    private boolean windowFocused = false;

    private void notifyVisibilityChanged() {
        // Resume and focus can arrive in either order, so each callback re-checks the pair, and
        // only the one completing it triggers finish.
        boolean visible = resumed && windowFocused;
        Logger.debug("TurnScreenOnActivity", "onVisibleChanged: " + visible);
        if (visible) {
            finish();
        }
    }

    @Override
    public void finish() {
        Logger.debug("TurnScreenOnActivity", "finish");
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("TurnScreenOnActivity", "onCreate: " + savedInstanceState);
        super.onCreate(savedInstanceState);

        // A restored instance finishes and returns before showOnLockScreen is called.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        CallServiceResolver service = (CallServiceResolver) SessionCache.getEntry(2);
        boolean unlock = true;
        service.showOnLockScreen("TurnScreenOnActivity", getWindow(), this, unlock);
    }

    @Override
    protected void onDestroy() {
        Logger.debug("TurnScreenOnActivity", "onDestroy isFinishing: " + isFinishing());
        // If the system destroys the activity without it finishing, finish is still called here.
        if (!isFinishing()) {
            finish();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.debug("TurnScreenOnActivity", "onPause");
        resumed = false;
        super.onPause();
        notifyVisibilityChanged();
        // Only when finishing are 0 and 0 passed as the close transition.
        if (isFinishing()) {
            Logger.debug("TurnScreenOnActivity", "onPause isFinishing");
            SdkCompat.overrideTransitionClose(this, 0, 0);
        }
    }

    @Override
    protected void onResume() {
        Logger.debug("TurnScreenOnActivity", "onResume");
        resumed = true;
        super.onResume();
        notifyVisibilityChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.debug("TurnScreenOnActivity", "onWindowFocusChanged: " + hasFocus);
        windowFocused = hasFocus;
        super.onWindowFocusChanged(hasFocus);
        notifyVisibilityChanged();
    }
}
