/*
 * An Application that binds to an IMS user-interface service and answers questions about it, using
 * a ServiceResolver read from SessionCache key 1 to build start, stop and bind intents. Each query
 * method reads the bound binder into a local variable. When no binder is bound, the method starts
 * the service, requests a bind and returns false, and sendBroadcastRegisteringState also sets a
 * flag so it runs again once the connection arrives. The static accessors wrap SessionCache under
 * the class lock, and onCreate resets a set of cache keys before fetching the resolver.
 */
package com.altaria.android.ims.call;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import java.util.Iterator;

import com.altaria.android.ims.core.service.IUserInterface;
import app.ims.ServiceActions;
import app.ims.ServiceResolver;
import app.agc.PhoneNumberFormat;
import app.locator.SessionCache;
import util.Logger;

public class SpitzApplication extends BaseApplication implements ServiceActions {

    /**
     * Set only by sendBroadcastRegisteringState when it finds no binder. It is cleared in
     * onServiceConnected before the re-run, so each pending request is replayed once, and the
     * replay's return value is discarded.
     */
    private boolean pendingRegister;
    private ServiceResolver imsProvider;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Methods copy it into a
     * local variable so a disconnect during a call cannot null it mid-use.
     */
    private IUserInterface imsService;
    private final ServiceConnection serviceConnection;

    public SpitzApplication() {
        this.pendingRegister = false;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Logger.debug(SpitzApplication.this.getClass().getSimpleName(),
                        "onServiceConnected");
                // asInterface wraps the raw binder in the IUserInterface proxy used by every query
                // method.
                SpitzApplication.this.imsService = IUserInterface.IUserInterfaceStub.asInterface(binder);
                if (SpitzApplication.this.pendingRegister) {
                    SpitzApplication.this.pendingRegister = false;
                    SpitzApplication.this.sendBroadcastRegisteringState();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.debug(SpitzApplication.this.getClass().getSimpleName(),
                        "onServiceDisconnected");
                SpitzApplication.this.imsService = null;
            }
        };
    }

    /**
     * Static synchronized methods lock the class object, which is a different lock from the
     * instance lock taken by bindIms and the query methods.
     */
    public synchronized static Object getServiceObject(int key) {
        return SessionCache.get(key);
    }

    public static synchronized void setServiceObject(int key, Object value) {
        SessionCache.put(key, value);
    }

    /**
     * Flag 0 omits BIND_AUTO_CREATE, so the bind only connects to a service that is already
     * running; that is why the query methods call startImsService first. Repeated calls before the
     * connection arrives each call bindService again, because imsService stays null until then.
     */
    public synchronized void bindIms() {
        Logger.debug(this.getClass().getSimpleName(), "bindIms");
        if (this.imsService == null) {
            Intent i = this.imsProvider.createUserInterfaceIntent(this);
            this.bindService(i, this.serviceConnection, 0);
        } else {
            Logger.debug(this.getClass().getSimpleName(),
                    "already binded");
        }
    }

    public void stopImsService() {
        // Key 7 set to true is what TriggerRegister reads as "Application is finishing".
        // resetStates puts it back to false.
        SpitzApplication.setServiceObject(7, true);
        Intent i = this.imsProvider.createStopIntent(this);
        Logger.info("SpitzApplication",
                "send intent to stop service. intent=[" + (i + "]"));
        this.imsProvider.startForegroundServiceCompat(this, i);
    }

    /**
     * Returns the service's isEnabled() result, or false when the service is unbound or the remote
     * call fails.
     */
    public synchronized boolean isNotificationRegistered() {
        IUserInterface service = this.imsService;
        if (service == null) {
            Logger.debug(this.getClass().getSimpleName(),
                    "getNotificationRegisteredState");
            this.startImsService();
            this.bindIms();
            return false;
        }

        try {
            return service.isEnabled();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Not synchronized, and true only while a binder from onServiceConnected is held.
     */
    public boolean isImsServiceBound() {
        return this.imsService != null;
    }

    /**
     * Returns the service's isVisible() result. When the service is unbound it starts and binds it
     * and returns false, so a later call is needed for a real answer.
     */
    public synchronized boolean isReadyToRegister() {
        IUserInterface service = this.imsService;
        if (service == null) {
            Logger.debug(this.getClass().getSimpleName(),
                    "isReadyTryRegister");
            this.startImsService();
            this.bindIms();
            return false;
        }

        try {
            return service.isVisible();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looks through the running app processes for the entry whose pid matches this process. It
     * returns false when no entry matches, and otherwise returns true only when that process name
     * ends with ":daemon".
     */
    protected boolean isDaemonProcess() {
        int pId = Process.myPid();
        Iterator i = ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses().iterator();
        RunningAppProcessInfo info;
        do {
            if (!i.hasNext()) {
                return false;
            }

            info = (RunningAppProcessInfo) i.next();
        } while (info.pid != pId);

        Logger.debug("SpitzApplication", "processName=[" + info.processName
                + "], importance=[" + info.importance
                + "], reason=["
                + info.importanceReasonCode + "]");
        return info.processName.endsWith(":daemon");
    }

    /**
     * Keys 3, 7, 14 and 15 go to false and keys 4, 5 and 16 go to null. Key 7 must stay a non-null
     * Boolean, because TriggerRegister unboxes it.
     */
    protected void resetStates() {
        SessionCache.put(3, false);
        SessionCache.put(4, null);
        SessionCache.put(5, null);
        SessionCache.put(7, false);
        SessionCache.put(14, false);
        SessionCache.put(15, false);
        SessionCache.put(16, null);
    }

    /**
     * Returns the service's isLocked() result. Only this query sets pendingRegister when the
     * service is unbound, so onServiceConnected calls it again.
     */
    public synchronized boolean sendBroadcastRegisteringState() {
        IUserInterface service = this.imsService;
        if (service == null) {
            Logger.debug(this.getClass().getSimpleName(),
                    "sendBroadcastRegisteringState");
            this.startImsService();
            this.bindIms();
            this.pendingRegister = true;
            return false;
        }

        try {
            return service.isLocked();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the start intent from the resolver and hands it to the resolver's foreground-start
     * helper.
     */
    public void startImsService() {
        Intent i = this.imsProvider.createStartIntent(this);
        this.imsProvider.startForegroundServiceCompat(this, i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Resetting runs before the resolver is read, so any state from an earlier run is cleared
        // first. The resolver must already be in key 1 by this point, or imsProvider is null and
        // the later start and bind calls fail.
        this.resetStates();
        this.imsProvider = (ServiceResolver) getServiceObject(1);
        PhoneNumberFormat.init(this);
    }

    @Override
    public void onTerminate() {
        // Clears every SessionCache entry, including the resolver, before the superclass's
        // termination runs.
        SessionCache.clear();
        super.onTerminate();
    }
}
