/*
 * A second FragmentActivity base class with the same forwarding as
 * LifecycleCallbacksSupportFragmentActivity: each lifecycle callback, including restart, runs
 * super and then notifies the application's activity listeners. Subclasses inherit that ordering,
 * and the app's Application must be a LifecycleCallbacksSupportApplication for the cast to
 * succeed.
 */
package com.altaria.android.ims.call;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class LifecycleCallbacksSupportListActivity extends FragmentActivity {

    public LifecycleCallbacksSupportListActivity() {
        super();
    }

    /**
     * Casts the process's Application. It throws ClassCastException if the manifest names some
     * other Application class.
     */
    public final LifecycleCallbacksSupportApplication getLifecycleApplication() {
        return (LifecycleCallbacksSupportApplication)this.getApplication();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Listeners receive the same saved-state bundle, which is null when the activity is
        // created for the first time.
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
