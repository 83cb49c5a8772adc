/*
 * Answers CommonDialogFragment's callbacks by passing each one down a chain of overridable hooks.
 * Creation runs createDialog, then onCreateDialog. Start runs onDialogStart, then onPrepareDialog,
 * then prepareDialog. Each default step does nothing but call the next one. The attach listener
 * registered in onCreate binds restored dialog fragments to the new activity instance, so their
 * callbacks reach the live activity.
 */
package com.altaria.android.ims.call;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;

import util.CommonDialogFragment;

/**
 * Base of the app's screens. Hosts CommonDialogFragment dialogs: createDialog passes to
 * onCreateDialog and onDialogStart to onPrepareDialog, then prepareDialog; subclasses override
 * whichever of these they use.
 */
public class BaseActivity extends LifecycleCallbacksSupportActivity
        implements CommonDialogFragment.CommonDialogFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A dialog fragment restored with this activity gets the activity as its listener again.
        getSupportFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
                // Fragments of any other type are left untouched.
                if (fragment instanceof CommonDialogFragment) {
                    ((CommonDialogFragment) fragment).setListener(BaseActivity.this);
                }
            }
        });
        // The listener is added before super.onCreate because the fragment manager re-attaches
        // saved fragments during it; added later, those attaches would be missed.
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog createDialog(int id, Bundle args, CommonDialogFragment fragment) {
        return onCreateDialog(id, args, fragment);
    }

    /**
     * Returning null makes CommonDialogFragment show its default empty dialog.
     */
    public Dialog onCreateDialog(int id, Bundle args, CommonDialogFragment fragment) {
        return null;
    }

    @Override
    public void onDialogStart(int id, Dialog dialog, Bundle args, CommonDialogFragment fragment) {
        // The two hops give two override points: a subclass may override onPrepareDialog and skip
        // prepareDialog, or override only prepareDialog.
        onPrepareDialog(id, dialog, args, fragment);
    }

    public void onPrepareDialog(int id, Dialog dialog, Bundle args, CommonDialogFragment fragment) {
        prepareDialog(id, dialog, args, fragment);
    }

    /**
     * Empty by default, so a subclass that prepares nothing needs no override.
     */
    public void prepareDialog(int id, Dialog dialog, Bundle args, CommonDialogFragment fragment) {
    }
}
