/*
 * Forwards each activity lifecycle callback to the application after the framework's own handling
 * has run. Every override calls super first, then the matching dispatch method with this activity,
 * plus the bundle for create and save-state. getCallbacksApplication casts the application object,
 * so it throws ClassCastException unless the application is a
 * LifecycleCallbacksSupportApplication.
 */
package com.altaria.android.ims.call;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Forwards activity lifecycle events to {@link LifecycleCallbacksSupportApplication}.
 */
public class LifecycleCallbacksSupportActivity extends FragmentActivity {

    public final LifecycleCallbacksSupportApplication getCallbacksApplication() {
        return (LifecycleCallbacksSupportApplication) getApplication();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getCallbacksApplication().dispatchActivityCreated(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getCallbacksApplication().dispatchActivityDestroyed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getCallbacksApplication().dispatchActivityPaused(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        getCallbacksApplication().dispatchActivityRestarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getCallbacksApplication().dispatchActivityResumed(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dispatched after super, so listeners receive the bundle that the framework has already
        // filled.
        super.onSaveInstanceState(outState);
        getCallbacksApplication().dispatchActivitySaveInstanceState(this, outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getCallbacksApplication().dispatchActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getCallbacksApplication().dispatchActivityStopped(this);
    }

}
