/*
 * Hosts a ContactListFragment as the whole content view. When the Boolean from SessionCache entry
 * 3 is true, it shows itself on the lock screen with the locked argument false and pins portrait
 * orientation, except in multi-window mode.
 */
package com.altaria.android.ims.call.client;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.call.dialog.ContactListFragment;
import app.call.resolver.CallServiceResolver;
import app.locator.SessionCache;

public class SearchContactListActivity extends FragmentActivity {

    /**
     * Hook for the fragment placed in the content view; a subclass can return another.
     */
    protected Fragment createContentFragment() {
        return new ContactListFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so adding one
        // only when none exists avoids a second copy.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            Fragment fragment = createContentFragment();
            fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
        }

        boolean hasTelMode = ((Boolean) SessionCache.getEntry(3)).booleanValue();
        if (hasTelMode) {
            boolean locked = false;
            CallServiceResolver service = (CallServiceResolver) SessionCache.getEntry(2);
            service.showOnLockScreen("SearchContactListActivity", getWindow(), this, locked);

            if (isInMultiWindowMode()) {
                // -1 leaves the orientation unspecified so the system chooses it in a split
                // window; 1 pins portrait.
                setRequestedOrientation(-1);
            } else {
                setRequestedOrientation(1);
            }
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        // Re-applied on each mode change, so entering or leaving multi-window updates the
        // orientation rule.
        boolean hasTelMode = ((Boolean) SessionCache.getEntry(3)).booleanValue();
        if (hasTelMode) {
            if (isInMultiWindowMode()) {
                setRequestedOrientation(-1);
            } else {
                setRequestedOrientation(1);
            }
        }
    }
}
