/*
 * Writes one info log line for each Activity and Fragment lifecycle event it receives, tagged with
 * the component's simple class name and naming the event. The class registers itself as both the
 * activity listener and the fragment listener of LifecycleCallbacksSupportApplication in onCreate,
 * and removes both registrations in onTerminate, so the overrides only log between those two
 * calls. Every override only logs: none changes state or calls a superclass method, so a subclass
 * that overrides one replaces its log line unless it calls super.
 */
package com.altaria.android.ims.call;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import util.Logger;

/**
 * FragmentおよびActivityのライフサイクルイベントをログに書き出すのが目的のクラス。
 *
 */
public abstract class BaseApplication extends LifecycleCallbacksSupportApplication
        implements LifecycleCallbacksSupportApplication.ActivityLifecycleListener,
        LifecycleCallbacksSupportApplication.FragmentLifecycleListener{

    @Override
    public void onFragmentCreated(Fragment fragment, Bundle savedInstanceState) {
        // getSimpleName returns an empty string for anonymous classes, so such fragments are
        // logged with an empty tag.
        Logger.info(fragment.getClass().getSimpleName() ,"onFragmentCreated.");
    }

    @Override
    public void onFragmentPaused(Fragment fragment) {
        Logger.info(fragment.getClass().getSimpleName() ,"onFragmentPaused.");
    }

    @Override
    public void onFragmentStarted(Fragment fragment) {
        Logger.info(fragment.getClass().getSimpleName() ,"onFragmentStarted.");
    }

    @Override
    public void onActivityRestarted(Activity activity) {
        Logger.info(activity.getClass().getSimpleName() ,"onActivityRestarted.");
    }

    @Override
    public void onFragmentStopped(Fragment fragment) {
        Logger.info(fragment.getClass().getSimpleName() ,"onFragmentStopped.");
    }

    @Override
    public void onFragmentDestroyed(Fragment fragment) {
        Logger.info(fragment.getClass().getSimpleName() ,"onFragmentDestroyed.");
    }

    @Override
    public void onFragmentSaveInstanceState(Fragment fragment, Bundle outState) {
        Logger.info(fragment.getClass().getSimpleName() ,"onFragmentSaveInstanceState.");
    }

    @Override
    public void onFragmentResumed(Fragment fragment) {
        Logger.info(fragment.getClass().getSimpleName() ,"onFragmentResumed.");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.info(activity.getClass().getSimpleName() ,"onActivityCreated.");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.info(activity.getClass().getSimpleName() ,"onActivityDestroyed.");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.info(activity.getClass().getSimpleName() ,"onActivityPaused.");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.info(activity.getClass().getSimpleName() ,"onActivityResumed.");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.info(activity.getClass().getSimpleName() ,"onActivitySaveInstanceState.");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.info(activity.getClass().getSimpleName() ,"onActivityStarted.");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.info(activity.getClass().getSimpleName() ,"onActivityStopped.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The same object is passed for both listener kinds, and registration follows
        // super.onCreate, so the base application's own setup has finished before any event
        // reaches these overrides.
        registerActivityListener(this);
        registerFragmentListener(this);
    }

    @Override
    public void onTerminate() {
        // Both listeners are removed before super.onTerminate, which is the onCreate order
        // reversed.
        unregisterActivityListener(this);
        unregisterFragmentListener(this);
        super.onTerminate();
    }
}
