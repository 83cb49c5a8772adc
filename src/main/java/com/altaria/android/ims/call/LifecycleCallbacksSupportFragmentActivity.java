/*
 * A FragmentActivity base class that forwards each of its lifecycle callbacks, including restart,
 * to the LifecycleCallbacksSupportApplication's activity listeners. Every override calls super
 * first and then dispatches, so listeners observe the activity after the framework step is done.
 * The app's Application must be a LifecycleCallbacksSupportApplication, or the cast in
 * getLifecycleApplication fails on the first callback.
 */
package com.altaria.android.ims.call;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class LifecycleCallbacksSupportFragmentActivity extends FragmentActivity {

    public LifecycleCallbacksSupportFragmentActivity() {
        super();
    }

    /**
     * A ClassCastException is thrown here if the manifest's Application class is not a
     * LifecycleCallbacksSupportApplication.
     */
    public final LifecycleCallbacksSupportApplication getLifecycleApplication() {
        return (LifecycleCallbacksSupportApplication)this.getApplication();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.getLifecycleApplication().dispatchActivityCreated(this, bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.getLifecycleApplication().dispatchActivityDestroyed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.getLifecycleApplication().dispatchActivityPaused(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The framework calls onRestart before onStart when a stopped activity returns, so
        // listeners get restarted and then started.
        this.getLifecycleApplication().dispatchActivityRestarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.getLifecycleApplication().dispatchActivityResumed(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        this.getLifecycleApplication().dispatchActivitySaveInstanceState(this, bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.getLifecycleApplication().dispatchActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.getLifecycleApplication().dispatchActivityStopped(this);
    }
}
