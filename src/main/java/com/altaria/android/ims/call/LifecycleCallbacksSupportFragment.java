/*
 * A Fragment base class that reports each of its lifecycle callbacks to the
 * LifecycleCallbacksSupportApplication, so fragment listeners registered there are notified. Every
 * override runs the framework's own handling first and then dispatches, so listeners see the
 * fragment after its state change. It only works while the fragment is attached and the app's
 * Application is that class.
 */
package com.altaria.android.ims.call;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class LifecycleCallbacksSupportFragment extends Fragment {

    public LifecycleCallbacksSupportFragment() {
        super();
    }

    /**
     * getActivity() returns null when the fragment is detached, and the cast fails if the
     * Application is some other class, so this must only be called from attached lifecycle
     * callbacks.
     */
    public final LifecycleCallbacksSupportApplication getLifecycleApplication() {
        return (LifecycleCallbacksSupportApplication)this.getActivity().getApplication();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // On a first creation the framework passes a null bundle, and listeners receive that null
        // unchanged.
        this.getLifecycleApplication().dispatchFragmentCreated(this, bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getLifecycleApplication().dispatchFragmentDestroyed(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.getLifecycleApplication().dispatchFragmentPaused(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getLifecycleApplication().dispatchFragmentResumed(this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        this.getLifecycleApplication().dispatchFragmentSaveInstanceState(this, bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.getLifecycleApplication().dispatchFragmentStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.getLifecycleApplication().dispatchFragmentStopped(this);
    }
}
