/*
 * Keeps three flags: IMS registration, network connection and an active mobile call. From these it
 * works out whether a call can be placed. The connection receiver sets the first two from
 * broadcasts and a telephony callback sets the third. Each update runs updateCallable, which tells
 * listeners only when the combined answer flips. init creates the single instance and calls
 * refresh to start the telephony watch; release stops the watch and drops all listeners.
 */
package app.agc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

import app.ims.ServiceActions;
import util.Logger;
import util.TelephonyUtils;

/**
 * Tracks whether a call can be placed: the IMS registration state (UPDATE_REGISTERING
 * broadcasts, handed on by RegisterConnectionReceiver), the network state
 * (CONNECTION_STATE_UPDATED) and whether a mobile call is active. One instance per UI process,
 * made by init.
 */
public class CallStateTracker {

    private static final String TAG = "CallStateTracker";

    /**
     * Told when the state changes, on the main thread. Every method has an empty default, so a
     * listener overrides only what it uses.
     */
    public interface CallingStateListener {
        /** Whether a call can be placed now. */
        default void onCallableChanged(boolean callable) {
            // Forwards to onChanged, so a listener may override either name and still be told.
            onChanged(callable);
        }

        default void onChanged(boolean callable) {
        }

        /** Whether a mobile call is active. */
        default void onCallActiveChanged(boolean active) {
            // Forwards to onCallingChanged, in the same way onCallableChanged forwards to
            // onChanged.
            onCallingChanged(active);
        }

        default void onCallingChanged(boolean calling) {
        }

        /** Whether the registration was lost. */
        default void onUnregisteredChanged(boolean unregistered) {
        }

        /** The telecom-framework setting changed (setSettingEnabled / applySetting). */
        default void onEnabledChanged(boolean enabled) {
        }

        default void onVoLteStateChanged(boolean voLTEState) {
        }

        default void onCallStateChanged(boolean callable) {
        }

        default void onCallEnded(boolean callable) {
        }

        default void onAuxStateChanged(boolean b) {
        }

        default void onExtraStateChanged(boolean b) {
        }

        default void onPermissionChanged(boolean hasPermission) {
        }

        default void onCallPermissionChanged(boolean callPermission) {
        }
    }

    /**
     * What a list screen asks of its host before it offers a call.
     */
    public interface CallState {
        boolean canStartCall();

        boolean isInCall();

        /**
         * Every query here falls back to one of the two abstract methods, so a host has to
         * implement only canStartCall and isInCall.
         */
        default boolean isAvailable() {
            return canStartCall();
        }

        default boolean isCallActive() {
            return isInCall();
        }

        default boolean isRegistered() {
            return canStartCall();
        }
    }

    private static CallStateTracker instance;

    private final Context context;
    private final ArrayList<CallingStateListener> listeners = new ArrayList<CallingStateListener>();

    /**
     * Starts false, so canCall stays false until a broadcast reports registering as true.
     */
    private boolean registered = false;
    /**
     * Assumed connected at start. A CONNECTION_STATE_UPDATED broadcast that lacks the extra also
     * counts as connected.
     */
    private boolean networkConnected = true;
    private boolean callActive = false;
    private boolean settingEnabled = false;
    /**
     * Holds the last value sent through onCallableChanged. updateCallable compares against it, so
     * listeners hear only real flips.
     */
    private boolean callable = false;
    /**
     * True once the telephony callback is registered. refresh retries registration while this is
     * false, and release unregisters only when it is true.
     */
    private boolean phoneStateWatched = false;

    private final TelephonyUtils.CallStateCallback phoneStateCallback = new TelephonyUtils.CallStateCallback() {
        @Override
        public void onCallStateChanged2(int state, String phoneNumber) {
            // Any state other than idle, such as ringing or off-hook, counts as an active mobile
            // call.
            setCallActive(state != TelephonyManager.CALL_STATE_IDLE);
        }
    };

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (ServiceActions.UPDATE_REGISTERING_ACTION.equals(action)) {
                boolean newRegistered = intent.getBooleanExtra("registering", false);
                Logger.debug(TAG, "registering=[" + newRegistered + "]");
                // Fires only on a real change, and passes the inverse: onUnregisteredChanged(true)
                // means the registration was lost.
                if (newRegistered != registered) {
                    registered = newRegistered;
                    for (CallingStateListener l : copyListeners()) {
                        l.onUnregisteredChanged(!registered);
                    }
                }
            } else if (ServiceActions.CONNECTION_STATE_UPDATED_ACTION.equals(action)) {
                networkConnected = intent.getBooleanExtra("network_connected", true);
                Logger.debug(TAG, "network_connected=[" + networkConnected + "]");
            }
            // Runs for every action received, even one that changed nothing; updateCallable
            // filters out non-changes.
            updateCallable();
        }
    };

    private CallStateTracker(Context context) {
        // Holds the application context, so the static instance keeps no reference to the calling
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized void init(Context context) {
        // Any later call is ignored, even one made with a different context.
        if (instance == null) {
            instance = new CallStateTracker(context);
            instance.refresh();
        }
    }

    public static synchronized CallStateTracker getInstance() {
        // Null until init has run.
        return instance;
    }

    /**
     * Stops watching the phone's call state; the instance stays usable.
     */
    public void release() {
        if (phoneStateWatched) {
            TelephonyUtils.unregisterCallStateListener(context, phoneStateCallback);
            phoneStateWatched = false;
        }
        synchronized (listeners) {
            // After a release, listeners must add themselves again to be notified.
            listeners.clear();
        }
    }

    /**
     * Reads the phone's call state again and starts watching it once READ_PHONE_STATE is held
     * (called after the permission is granted).
     */
    public void refresh() {
        if (!phoneStateWatched) {
            // Uses the register call's result as the flag, so a failed attempt is tried again on
            // the next refresh.
            phoneStateWatched = TelephonyUtils.registerCallStateListener(context, phoneStateCallback);
        }
        // Hands the callback over for a reading of the current state, whether or not the watch
        // above was registered.
        TelephonyUtils.requestCallState(context, phoneStateCallback);
    }

    public void setSettingEnabled(boolean enabled) {
        // Setting the same value again notifies nobody.
        if (settingEnabled != enabled) {
            settingEnabled = enabled;
            for (CallingStateListener l : copyListeners()) {
                l.onEnabledChanged(enabled);
            }
        }
    }

    public void applySetting(boolean enabled) {
        setSettingEnabled(enabled);
    }

    public boolean isSettingEnabled() {
        return settingEnabled;
    }

    public BroadcastReceiver getConnectionReceiver() {
        return connectionReceiver;
    }

    public void addListener(CallingStateListener listener) {
        synchronized (listeners) {
            // Adding a listener twice still gives one entry, so each change reaches it only once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(CallingStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Registered, on the network and no mobile call active. */
    public boolean canCall() {
        // Example: registered true, connected true and callActive true gives false. When the call
        // ends, setCallActive(false) flips callable to true and listeners get
        // onCallableChanged(true).
        return registered && networkConnected && !callActive;
    }

    public boolean isCallable() {
        return canCall();
    }

    public boolean isCallReady() {
        return canCall();
    }

    public boolean isCallableWithoutPush() {
        return canCall();
    }

    /**
     * With push calls the app registers when a call is placed, so only an active mobile call
     * stands in the way.
     */
    public boolean canCallWithPush() {
        return !callActive;
    }

    public boolean isPushCallReady() {
        return canCallWithPush();
    }

    public boolean isCallableWithPush() {
        return canCallWithPush();
    }

    /** Whether the app is registered, so that a VoIP call can be placed. */
    public boolean canVoip() {
        // Unlike canCall, this ignores an active mobile call.
        return registered && networkConnected;
    }

    /** Whether a mobile call is active. */
    public boolean isBusy() {
        return callActive;
    }

    public boolean isCallInProgress() {
        return callActive;
    }

    private void setCallActive(boolean active) {
        if (callActive != active) {
            callActive = active;
            for (CallingStateListener l : copyListeners()) {
                l.onCallActiveChanged(active);
            }
        }
        // Runs even when callActive did not change; this is harmless, because updateCallable
        // notifies only on a flip.
        updateCallable();
    }

    private void updateCallable() {
        boolean now = canCall();
        if (now != callable) {
            callable = now;
            for (CallingStateListener l : copyListeners()) {
                l.onCallableChanged(now);
            }
        }
    }

    private ArrayList<CallingStateListener> copyListeners() {
        synchronized (listeners) {
            // Iteration happens on this snapshot, outside the lock, so a callback that adds or
            // removes listeners does not disturb the loop.
            return new ArrayList<CallingStateListener>(listeners);
        }
    }
}
