/*
 * An Application subclass that keeps two listener lists, one for activity lifecycle events and one
 * for fragment lifecycle events, and passes each event to every listener registered at that
 * moment. Activities and fragments in this package call the package-private dispatch methods from
 * their own lifecycle overrides. Each dispatch copies the matching list while holding that list's
 * lock, then calls the listeners in registration order after releasing it. Because registration
 * and unregistration take the same lock, a listener added or removed during a dispatch only
 * affects later dispatches.
 */
package com.altaria.android.ims.call;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class LifecycleCallbacksSupportApplication extends Application {

    /**
     * Receives one call per activity lifecycle step; the bundle given to the created and
     * save-instance-state calls is the one the activity itself received.
     */
    public interface ActivityLifecycleListener {
        void onActivityCreated(Activity activity, Bundle bundle);
        void onActivityDestroyed(Activity activity);
        void onActivityPaused(Activity activity);
        void onActivityRestarted(Activity activity);
        void onActivityResumed(Activity activity);
        void onActivitySaveInstanceState(Activity activity, Bundle bundle);
        void onActivityStarted(Activity activity);
        void onActivityStopped(Activity activity);
    }

    /**
     * Fragment counterpart of the activity listener; it has no restarted call because the fragment
     * classes dispatch no restart event.
     */
    public interface FragmentLifecycleListener {
        void onFragmentCreated(Fragment fragment, Bundle bundle);
        void onFragmentDestroyed(Fragment fragment);
        void onFragmentPaused(Fragment fragment);
        void onFragmentResumed(Fragment fragment);
        void onFragmentSaveInstanceState(Fragment fragment, Bundle bundle);
        void onFragmentStarted(Fragment fragment);
        void onFragmentStopped(Fragment fragment);
    }

    /**
     * The list object also serves as its own lock for every add, remove and snapshot, so the list
     * is only read or changed while that lock is held.
     */
    private ArrayList<ActivityLifecycleListener> activityListeners;
    private ArrayList<FragmentLifecycleListener> fragmentListeners;

    /**
     * Both lists are created here, so the register and snapshot methods never see a null field.
     */
    public LifecycleCallbacksSupportApplication() {
        this.activityListeners = new ArrayList<ActivityLifecycleListener>();
        this.fragmentListeners = new ArrayList<FragmentLifecycleListener>();
    }

    // Copies the listeners so callbacks run outside the lock; null when there are none.
    private Object[] snapshotActivityListeners() {
        Object[] snapshot;
        synchronized(this.activityListeners) {
            snapshot = this.activityListeners.size() > 0 ? this.activityListeners.toArray() : null;
        }

        return snapshot;
    }

    /**
     * Works the same way as the activity snapshot, but on the fragment list and its lock.
     */
    private Object[] snapshotFragmentListeners() {
        Object[] snapshot;
        synchronized(this.fragmentListeners) {
            snapshot = this.fragmentListeners.size() > 0 ? this.fragmentListeners.toArray() : null;
        }

        return snapshot;
    }

    /**
     * Duplicates are not filtered: registering the same listener twice makes it receive every
     * event twice until it is unregistered twice.
     */
    public void registerActivityListener(ActivityLifecycleListener listener) {
        synchronized(this.activityListeners) {
            this.activityListeners.add(listener);
        }
    }

    public void registerFragmentListener(FragmentLifecycleListener listener) {
        synchronized(this.fragmentListeners) {
            this.fragmentListeners.add(listener);
        }
    }

    /**
     * ArrayList.remove(Object) drops only the first equal entry and does nothing for an unknown
     * listener. A listener removed while a dispatch is running still gets that event, because the
     * dispatch iterates its own snapshot.
     */
    public void unregisterActivityListener(ActivityLifecycleListener listener) {
        synchronized(this.activityListeners) {
            this.activityListeners.remove(listener);
        }
    }

    public void unregisterFragmentListener(FragmentLifecycleListener listener) {
        synchronized(this.fragmentListeners) {
            this.fragmentListeners.remove(listener);
        }
    }

    /**
     * Every dispatch method follows this pattern: take a snapshot, skip all work when it is null,
     * and otherwise cast each element back to the listener type, which holds because only the
     * register method adds to the list. An exception thrown by a listener stops the loop and
     * propagates to the calling lifecycle method.
     */
    void dispatchActivityCreated(Activity activity, Bundle bundle) {
        Object[] listeners = this.snapshotActivityListeners();
        if(listeners != null) {
            int i = 0;
            while(i < listeners.length) {
                ((ActivityLifecycleListener)listeners[i]).onActivityCreated(activity, bundle);
                ++i;
            }
        }
    }

    void dispatchActivityDestroyed(Activity activity) {
        Object[] listeners = this.snapshotActivityListeners();
        if(listeners != null) {
            int i = 0;
            while(i < listeners.length) {
                ((ActivityLifecycleListener)listeners[i]).onActivityDestroyed(activity);
                ++i;
            }
        }
    }

    void dispatchActivityPaused(Activity activity) {
        Object[] listeners = this.snapshotActivityListeners();
        if(listeners != null) {
            int i = 0;
            while(i < listeners.length) {
                ((ActivityLifecycleListener)listeners[i]).onActivityPaused(activity);
                ++i;
            }
        }
    }

    void dispatchActivityRestarted(Activity activity) {
        Object[] listeners = this.snapshotActivityListeners();
        if(listeners != null) {
            int i = 0;
            while(i < listeners.length) {
                ((ActivityLifecycleListener)listeners[i]).onActivityRestarted(activity);
                ++i;
            }
        }
    }

    void dispatchActivityResumed(Activity activity) {
        Object[] listeners = this.snapshotActivityListeners();
        if(listeners != null) {
            int i = 0;
            while(i < listeners.length) {
                ((ActivityLifecycleListener)listeners[i]).onActivityResumed(activity);
                ++i;
            }
        }
    }

    /**
     * Listeners get the same Bundle that the activity is saving into, so anything they put in it
     * is saved with the activity's state.
     */
    void dispatchActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Object[] listeners = this.snapshotActivityListeners();
        if(listeners != null) {
            int i = 0;
            while(i < listeners.length) {
                ((ActivityLifecycleListener)listeners[i]).onActivitySaveInstanceState(activity, bundle);
                ++i;
            }
        }
    }

    void dispatchActivityStarted(Activity activity) {
        Object[] listeners = this.snapshotActivityListeners();
        if(listeners != null) {
            int i = 0;
            while(i < listeners.length) {
                ((ActivityLifecycleListener)listeners[i]).onActivityStarted(activity);
                ++i;
            }
        }
    }

    void dispatchActivityStopped(Activity activity) {
        Object[] listeners = this.snapshotActivityListeners();
        if(listeners != null) {
            int i = 0;
            while(i < listeners.length) {
                ((ActivityLifecycleListener)listeners[i]).onActivityStopped(activity);
                ++i;
            }
        }
    }

    /**
     * The fragment dispatchers use the fragment list snapshot but otherwise match the activity
     * dispatchers step for step.
     */
    void dispatchFragmentCreated(Fragment fragment, Bundle bundle) {
        Object[] listeners = this.snapshotFragmentListeners();
        if(listeners != null) {
            int i = 0;
            while(i < listeners.length) {
                ((FragmentLifecycleListener)listeners[i]).onFragmentCreated(fragment, bundle);
                ++i;
            }
        }
    }

    void dispatchFragmentDestroyed(Fragment fragment) {
        Object[] listeners = this.snapshotFragmentListeners();
        if(listeners != null) {
            int i = 0;
            while(i < listeners.length) {
                ((FragmentLifecycleListener)listeners[i]).onFragmentDestroyed(fragment);
                ++i;
            }
        }
    }

    void dispatchFragmentPaused(Fragment fragment) {
        Object[] listeners = this.snapshotFragmentListeners();
        if(listeners != null) {
            int i = 0;
            while(i < listeners.length) {
                ((FragmentLifecycleListener)listeners[i]).onFragmentPaused(fragment);
                ++i;
            }
        }
    }

    void dispatchFragmentResumed(Fragment fragment) {
        Object[] listeners = this.snapshotFragmentListeners();
        if(listeners != null) {
            int i = 0;
            while(i < listeners.length) {
                ((FragmentLifecycleListener)listeners[i]).onFragmentResumed(fragment);
                ++i;
            }
        }
    }

    /**
     * As on the activity side, listeners receive the fragment's outgoing state bundle and can add
     * entries to it.
     */
    void dispatchFragmentSaveInstanceState(Fragment fragment, Bundle bundle) {
        Object[] listeners = this.snapshotFragmentListeners();
        if(listeners != null) {
            int i = 0;
            while(i < listeners.length) {
                ((FragmentLifecycleListener)listeners[i]).onFragmentSaveInstanceState(fragment, bundle);
                ++i;
            }
        }
    }

    void dispatchFragmentStarted(Fragment fragment) {
        Object[] listeners = this.snapshotFragmentListeners();
        if(listeners != null) {
            int i = 0;
            while(i < listeners.length) {
                ((FragmentLifecycleListener)listeners[i]).onFragmentStarted(fragment);
                ++i;
            }
        }
    }

    void dispatchFragmentStopped(Fragment fragment) {
        Object[] listeners = this.snapshotFragmentListeners();
        if(listeners != null) {
            int i = 0;
            while(i < listeners.length) {
                ((FragmentLifecycleListener)listeners[i]).onFragmentStopped(fragment);
                ++i;
            }
        }
    }
}
