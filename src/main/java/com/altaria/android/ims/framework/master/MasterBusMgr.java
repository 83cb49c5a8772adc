/*
 * Runs the master side of the enabler bus. The binder built in the constructor serves the slave
 * processes: they connect and disconnect, report installs, query values from the ImsInfo core, and
 * send SIP messages that a task hands on to that core. MasterBusImpl is the in-process control
 * side: it starts an enabler's service and blocks until the slave connects, delivers SIP messages
 * to a slave, queries the slave's state and broadcasts notices. slaveMap and pendingStarts are
 * shared between binder threads and control calls, each guarded by its own monitor, and
 * setEnablerCore and start must run before the bus is used.
 */
package com.altaria.android.ims.framework.master;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import app.enabler.EnablerActions;
import app.enabler.NoticeIntents;

import app.ims.recovery.ImsEnablerControl;
import app.ims.recovery.ImsInfo;
import app.ims.recovery.ImsInfoImpl;

import app.locator.AppConfig;
import app.locator.SessionCache;

import bridge.BridgeEnablerListener;
import bridge.BridgeListener;

import callback.InvalidStateException;
import callback.IoFailureException;

import com.altaria.android.ims.framework.bus.ParcelableEnablerInfo;
import com.altaria.android.ims.framework.bus.ParcelableMessage;
import com.altaria.android.ims.framework.slave.ImsEventReceiverForUI;
import com.altaria.android.ims.framework.slave.SlaveBus;
import com.altaria.android.net.sip.ParcelableAddress;
import com.altaria.android.net.uri.ParcelableUri;

import java.net.InetAddress;
import java.util.HashMap;

import sip.SipMessage;
import sip.SipRequest;

import sip.uri.SipUri;
import sip.uri.SipUri2;

import util.ConcurrentUtils;
import util.Logger;

import bus.MessageEvent;

public class MasterBusMgr implements EnablerActions {

    /**
     * Called from connectSlave and disconnect on the caller's thread, outside any lock. Exceptions
     * it throws are logged and swallowed.
     */
    public interface ConnectionListener {
        public void onDisconnected(String enablerId);
        public void onConnected(String enablerId);
    }

    /**
     * Handshake object for one pending start. hasCredential waits on it, and connectSlave sets
     * started and notifies it; started is read only after the wait ends.
     */
    private static final class StartBlock {
        private boolean started = false;
    }

    /**
     * Carries one outgoing SIP message from a slave to the core. perform catches every Throwable,
     * so a failed hand-off is logged and never escapes the task.
     */
    private final class SipSendTask implements ConcurrentUtils.Action {

        private final String senderId;
        private final SipMessage message;

        SipSendTask(String senderId, SipMessage message) {
            this.senderId = senderId;
            this.message = message;
        }

        @Override
        public void perform() {
            try {
                enablerCore.setCredentials(senderId, message);
            } catch (Throwable e) {
                Logger.error("MasterBusMgr", "IMasterBus.sendSipMessage: "
                        + "got exception", e);
            }
        }
    }

    private Context context;
    /**
     * Maps an enabler id to its connected slave, and every access locks on this map. Each id holds
     * one slave, so a reconnect replaces the earlier entry.
     */
    private HashMap<String, SlaveBus> slaveMap;
    /**
     * Maps an enabler id to the StartBlock of a hasCredential call that is still waiting. Only one
     * waiter per id is kept, so a second call for the same id replaces the first entry.
     */
    private HashMap<String, StartBlock> pendingStarts;
    private ImsEnablerControl busImpl;
    private MasterBus.MasterBusStub binder;
    private MasterBroadcastReceiver receiver;
    /**
     * The AppConfig from session-cache entry 10, captured at construction. start and stop set its
     * payload, and hasCredential builds its intent from it.
     */
    private AppConfig eventBus;
    private ConnectionListener connectionListener;
    /**
     * Set through setEnablerCore. The binder methods use it without a null check, so it has to be
     * set before slaves can call in; only the broadcast receiver checks for null.
     */
    private ImsInfo enablerCore;

    public MasterBusMgr(Context context) {
        this.context = context;
        slaveMap = new HashMap<String, SlaveBus>();
        pendingStarts = new HashMap<String, StartBlock>();
        binder = new MasterBus.MasterBusStub() {

            /**
             * It is called when an enabler is installed.
             *
             */
            @Override
            public void addEnabler(ParcelableEnablerInfo msg) {
                // The logged enabler id comes from the Setting's getRequestTimeout value, which is
                // the first string ParcelableEnablerInfo writes.
                String enablerId = msg.getInfo().getRequestTimeout();
                Logger.info("MasterBusMgr", "IMasterBus.install: "
                        + "enablerId=[" + enablerId + "]");
                enablerCore.setSubscriptionListener(msg.getInfo());
            }

            /**
             * Registers the connected slave of an enabler and wakes up a
             * pending start of that enabler.
             *
             */
            @Override
            public void connectSlave(String enablerId,
                    ParcelableEnablerInfo msg, SlaveBus slave) {
                Logger.info("MasterBusMgr", "IMasterBus.connect: "
                        + "enablerId=[" + enablerId + "]");
                // The slave is stored before the pending start is released, so when hasCredential
                // wakes, isRegistered and registerEnabler already find it.
                putSlave(enablerId, slave);
                enablerCore.setSubscriptionListener(msg.getInfo());
                // Holding the map lock while notifying stops hasCredential from removing the block
                // in between. hasCredential holds the block's monitor from before startService
                // until wait releases it, so the inner synchronized block cannot run between those
                // two steps and the notify is never lost.
                synchronized (pendingStarts) {
                    StartBlock pending = pendingStarts.get(enablerId);
                    if (pending != null) {
                        pending.started = true;
                        Logger.debug("MasterBusMgr", "IMasterBus.connect. "
                                + "notify. enablerId=[" + enablerId + "], "
                                + "started=[" + pending.started + "]");
                        synchronized (pending) {
                            pending.notify();
                        }
                    }
                }
                if (connectionListener != null) {
                    try {
                        connectionListener.onConnected(enablerId);
                    } catch (Throwable t) {
                        Logger.error("MasterBusMgr", "IMasterBus.connect: "
                                + "error", t);
                    }
                }
            }

            /**
             * It is called when an enabler is uninstalled.
             *
             */
            @Override
            public void removeEnabler(String enablerId) {
                Logger.info("MasterBusMgr", "IMasterBus.uninstall: "
                        + "enablerId=[" + enablerId + "]");
                // Only the core is told. A connected slave stays in slaveMap until disconnect.
                enablerCore.unregister(enablerId);
            }

            /**
             * Queries enabler running status.
             *
             */
            @Override
            public int getEnablerState(String enablerId) {
                int stat = enablerCore.getEnablerState(enablerId);
                Logger.info("MasterBusMgr", "IMasterBus.getEnablerState; "
                        + "enablerId=[" + enablerId + "], stat=[" + stat + "]");
                return stat;
            }

            /**
             * Retrieve a string value.
             *
             */
            @Override
            public String getStringInfo(int code) {
                String val = enablerCore.getStringInfo(code);
                Logger.verbose("MasterBusMgr", "IMasterBus.getStringInfo: "
                        + "key=[" + ImsInfoImpl.getKeyName(code) + "], "
                        + "val=[" + val + "]");
                return val;
            }

            /**
             * Retrieve an int value.
             *
             */
            @Override
            public int getIntInfo(int code) {
                int val = enablerCore.getIntInfo(code);
                Logger.verbose("MasterBusMgr", "IMasterBus.getIntInfo: "
                        + "key=[" + ImsInfoImpl.getKeyName(code) + "], "
                        + "val=[" + val + "]");
                return val;
            }

            /**
             * Retrieve a bool value.
             *
             */
            @Override
            public boolean getBoolInfo(int code) {
                Logger.verbose("MasterBusMgr", "IMasterBus.getBoolInfo: "
                        + "key=[" + ImsInfoImpl.getKeyName(code) + "]");
                return enablerCore.getBoolInfo(code);
            }

            /**
             * Retrieve an address.
             *
             */
            @Override
            public ParcelableAddress getAddressInfo(int code) {
                InetAddress val = enablerCore.getAddressInfo(code);
                if (val == null) {
                    return null;
                } else {
                    return new ParcelableAddress(val);
                }
            }

            /**
             * Retrieve an object.
             *
             */
            @Override
            public String getObjectInfo(int key) {
                return null;
            }

            /**
             * Retrieve a URI.
             *
             */
            @Override
            public ParcelableUri getUriInfo(int code) {
                SipUri2 val = enablerCore.getUriInfo(code);
                if (val == null) {
                    return null;
                } else {
                    return new ParcelableUri(val);
                }
            }

            /**
             * Removes the slave of the enabler and notifies the listener.
             *
             */
            @Override
            public void disconnect(String enablerId) {
                Logger.info("MasterBusMgr", "IMasterBus.disconnect: "
                        + "enablerId=[" + enablerId + "]");
                // A hasCredential call still waiting for this id is not woken here; it ends only
                // on a connect or its timeout.
                removeSlave(enablerId);
                if (connectionListener != null) {
                    try {
                        connectionListener.onDisconnected(enablerId);
                    } catch (Throwable t) {
                        Logger.error("MasterBusMgr", "IMasterBus.disconnect: "
                                + "error", t);
                    }
                }
            }

            /**
             * Sends a message to the enabler identified by specified
             * enablerId.
             *
             */
            @Override
            public void sendSipMessage(String enablerId, ParcelableMessage msg) {
                int type = msg.getType();
                // Non-SIP wrappers are only logged here. The getSipMessage call below then throws
                // InvalidStateException for them, so no task is submitted.
                if (type != 1) {
                    Logger.notice("MasterBusMgr", "IMasterBus.sendSipMessage: "
                            + "illegal message type. sender=[" + enablerId
                            + "], type=[" + type + "]");
                }
                ConcurrentUtils.submit(new SipSendTask(enablerId,
                        msg.getSipMessage()));
            }

        };
        // The control implementation and the receiver are created once per manager. start and stop
        // only change how the receiver is reached.
        busImpl = new MasterBusImpl();
        receiver = new MasterBroadcastReceiver();
        // Reads the same cache entry that ImsEventReceiverForService uses to find this manager
        // after start.
        eventBus = (AppConfig)SessionCache.getEntry(10);
    }

    private void putSlave(String enablerId, SlaveBus slave) {
        synchronized (slaveMap) {
            slaveMap.put(enablerId, slave);
        }
    }

    private SlaveBus getSlave(String enablerId) {
        synchronized (slaveMap) {
            return slaveMap.get(enablerId);
        }
    }

    public IBinder getBinder() {
        return binder;
    }

    public ImsEnablerControl getBusImpl() {
        return busImpl;
    }

    public MasterBroadcastReceiver getReceiver() {
        return receiver;
    }

    public boolean hasSlave(String enablerId) {
        synchronized (slaveMap) {
            return slaveMap.containsKey(enablerId);
        }
    }

    public void removeSlave(String enablerId) {
        synchronized (slaveMap) {
            slaveMap.remove(enablerId);
        }
    }

    public void setEnablerCore(ImsInfo core) {
        enablerCore = core;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    /**
     * From SDK 34 on, the manager publishes itself as the AppConfig payload for
     * ImsEventReceiverForService. Earlier versions instead register receiver for the notice
     * action, not exported to other apps.
     */
    public void start() {
        if (Build.VERSION.SDK_INT >= 34) { // OS >= 14
            Logger.debug("MasterBusMgr", "start: register intent receiver OS >= 14");
            this.eventBus.setPayload(this);
        } else {
            Logger.debug("MasterBusMgr", "start: register intent receiver");
            IntentFilter filter = new IntentFilter(NoticeIntents.action);
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    public void stop() {
        if (Build.VERSION.SDK_INT >= 34) { // OS >= 14
            Logger.debug("MasterBusMgr", "stop: unregister intent receiver OS >= 14");
            this.eventBus.setPayload(null);
        } else {
            Logger.debug("MasterBusMgr", "stop: unregister intent receiver");
            try {
									// Unregistering a receiver that is not registered throws, so a
									// failure here is only logged and the slave map is still
									// cleared.
									context.unregisterReceiver(receiver);
							} catch (Throwable t) {
									Logger.error("MasterBusMgr", "stop. failed to unregister intent recevier", t);
							}
        }
        // Dropping every slave makes later queryEnablerState and registerEnabler calls fail as
        // unknown enablers until slaves connect again.
        synchronized (slaveMap) {
            slaveMap.clear();
        }
    }

    private class MasterBusImpl implements ImsEnablerControl {

        /**
         * Each listener slot holds at most one listener. The setter methods below overwrite it,
         * and null clears it.
         */
        private BridgeEnablerListener startPreIncomingListener = null;
        private BridgeEnablerListener endPreIncomingListener = null;
        private BridgeListener cancelListener = null;

        public MasterBusImpl() {
        }

        /**
         * Queries enabler running status.
         *
         */
        @Override
        public int queryEnablerState(String enablerId)
                throws IoFailureException {
            SlaveBus slave = getSlave(enablerId);
            if (slave == null) {
                throw new InvalidStateException(
                        "Unknown enabler. enablerId=[" + enablerId + "]");
            } else {
                try {
                    // Any RemoteException here, dead connections included, becomes an
                    // IoFailureException, and the slave entry is kept.
                    return slave.getEnablerState(enablerId);
                } catch (RemoteException e) {
                    Logger.error("MasterBusMgr", "MasterBusImpl."
                            + "getEnablerState", e);
                    throw new IoFailureException(
                            "getEnablerState error", e);
                }
            }
        }

        /**
         * Handles a pre-incoming message.
         *
         */
        @Override
        public void setRequestHandler(SipRequest request) {
            Logger.debug("MasterBusMgr", "onStartPreIncoming");
            if (this.startPreIncomingListener != null) {
                this.startPreIncomingListener.onRequest(request);
            } else {
                // Without a start listener the request is treated as finished with reply 200, and
                // the boolean from isInfoEnabled is discarded.
                isInfoEnabled(200);
            }
        }

        /**
         * Handles the end of a pre-incoming message.
         *
         */
        @Override
        public boolean isInfoEnabled(int reply) {
            Logger.debug("MasterBusMgr", "onEndPreIncoming");
            if (this.endPreIncomingListener != null) {
                return this.endPreIncomingListener.notifyStatus(reply);
            } else {
                // With no end listener, the reply is reported as not handled.
                return false;
            }
        }

        /**
         * Checks whether the slave of the enabler is connected.
         *
         */
        @Override
        public boolean isRegistered(String enablerId) {
            // Reports only whether a slave is in the map. A slave whose process died stays there
            // until disconnect, stop or a failed registerEnabler removes it.
            return hasSlave(enablerId);
        }

        /**
         * Starts the service of the enabler and, if its slave is not yet
         * connected, waits up to 10 seconds for it to connect.
         *
         */
        @Override
        public boolean hasCredential(String enablerId) {
            Intent intent = eventBus.createLogoutIntent(context);
            Uri uri = Uri.parse("ims:///" + enablerId);
            Logger.verbose("MasterBusMgr", "data: scheme=["
                    + uri.getScheme() + "], "
                    + "host=[" + uri.getHost() + "], "
                    + "path=[" + uri.getPath() + "]");
            intent.setData(uri);
            Logger.debug("MasterBusMgr", "startActivity. intent=[" + intent + "]");
            // An already connected slave still gets its service started, but the call returns true
            // at once without waiting.
            if (isRegistered(enablerId)) {
                Logger.debug("MasterBusMgr", "slave is connected");
                try {
                    context.startService(intent);
                } catch (Throwable t) {
                    Logger.error("MasterBusMgr", "failed to start activity", t);
                }
                return true;
            }
            // The block is registered before startService, so a connectSlave that arrives right
            // after the start finds it.
            StartBlock pending = new StartBlock();
            synchronized (pendingStarts) {
                Logger.debug("MasterBusMgr", "startActivity. put block. "
                        + "enablerId=[" + enablerId + "], "
                        + "started=[" + pending.started + "]");
                pendingStarts.put(enablerId, pending);
            }
            synchronized (pending) {
                try {
                    context.startService(intent);
                    Logger.debug("MasterBusMgr", "startActivity. wait start");
                    // Waits at most 10000 ms. If the slave connects after 3 s, notify ends the
                    // wait early with started true; if none connects within 10 s, the wait times
                    // out and started stays false. An exception from startService skips the wait
                    // entirely.
                    pending.wait(10000);
                    Logger.debug("MasterBusMgr", "startActivity. wait done");
                } catch (Throwable t) {
                    Logger.error("MasterBusMgr", "failed to start activity", t);
                }
            }
            boolean started = pending.started;
            Logger.debug("MasterBusMgr", "startActivity. remote block. "
                    + "enablerId=[" + enablerId + "], started=["
                    + pending.started + "]");
            // The block is always removed, whether the wait ended by notify, timeout or exception,
            // so a later connectSlave finds nothing to wake.
            synchronized (pendingStarts) {
                pendingStarts.remove(enablerId);
            }
            return started;
        }

        /**
         * Broadcasts an abort request for the enabler.
         *
         */
        @Override
        public void removeEnabler(String enablerId) {
            Intent intent = new Intent(ABORT_ENABLER_ACTION);
            // Restricting the broadcast to this app's package keeps the abort request from
            // reaching receivers in other apps.
            intent.setPackage(context.getPackageName());
            Uri uri = Uri.parse("ims:///" + enablerId);
            Logger.verbose("MasterBusMgr", "data: scheme=["
                    + uri.getScheme() + "], "
                    + "host=[" + uri.getHost() + "], "
                    + "path=[" + uri.getPath() + "]");
            intent.setData(uri);
            Logger.debug("MasterBusMgr", "abortEnabler. intent=[" + intent + "]");
            context.sendBroadcast(intent);
        }

        /**
         * Sends a message to the enabler identified by specified
         * enablerId.
         *
         */
        @Override
        public void registerEnabler(String enablerId,
                SipMessage message) throws IoFailureException {
            SlaveBus slave = getSlave(enablerId);
            if (slave == null) {
                throw new InvalidStateException(
                        "Unknown enabler. enablerId=[" + enablerId + "]");
            } else {
                try {
                    slave.receiveSipMessage(new ParcelableMessage(message));
                } catch (DeadObjectException e) {
                    // DeadObjectException is a RemoteException subclass, so it is caught first. A
                    // dead slave is dropped from slaveMap so later calls report it as unknown,
                    // while other remote errors keep the entry and surface as IoFailureException.
                    Logger.warning("MasterBusMgr",
                            "MasterBusImpl.sendSipMessage", e);
                    removeSlave(enablerId);
                    throw new InvalidStateException("dead connection. "
                            + "enablerId=[" + enablerId + "]");
                } catch (RemoteException e) {
                    Logger.error("MasterBusMgr", "MasterBusImpl."
                            + "sendSipMessage", e);
                    throw new IoFailureException(
                            "sendSipMessage error", e);
                }
            }
        }

        /**
         * Used for UI notification.
         *
         */
        @Override
        public void onResult(MessageEvent message) {
            Intent intent = NoticeIntents.toIntent(message);
            // From SDK 34 on, the notice intent is made explicit and addressed to
            // ImsEventReceiverForUI; on earlier versions it is sent as NoticeIntents built it.
            if (Build.VERSION.SDK_INT >= 34) { // OS >= 14
                intent.setClass(context, ImsEventReceiverForUI.class);
            }
            context.sendBroadcast(intent);
        }

        /**
         * Notifies the cancel listener.
         *
         */
        @Override
        public void onCancel() {
            Logger.debug("MasterBusMgr", "onCancel");
            if (this.cancelListener != null) {
                this.cancelListener.onCancel();
            }
        }

        /**
         * Sets the listener for the end of pre-incoming handling.
         *
         */
        @Override
        public void addStateListener(BridgeEnablerListener listener) {
            Logger.debug("MasterBusMgr", "setEndPreIncomingListener");
            // Fills the slot that isInfoEnabled reads.
            this.endPreIncomingListener = listener;
        }

        /**
         * Sets the listener for cancellation.
         *
         */
        @Override
        public void addEventListener(BridgeListener listener) {
            Logger.debug("MasterBusMgr", "setOnCancelListener");
            // Fills the slot that onCancel calls.
            this.cancelListener = listener;
        }

        /**
         * Sets the listener for the start of pre-incoming handling.
         *
         */
        @Override
        public void removeStateListener(BridgeEnablerListener listener) {
            Logger.debug("MasterBusMgr", "setStartPreIncomingListener");
            // Assigns rather than removes: the given listener becomes the one setRequestHandler
            // forwards requests to, and null clears it.
            this.startPreIncomingListener = listener;
        }

    }

    public class MasterBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (NoticeIntents.action.equals(action)) {
                // Converts the broadcast back into a MessageEvent and hands it to the core. The
                // null check covers notices that arrive before setEnablerCore.
                MessageEvent notice = NoticeIntents.fromIntent(intent);
                Logger.verbose("MasterBusMgr", "onReceive. notice=[" + notice + "]");
                if (enablerCore != null) {
                    enablerCore.setRegistrationListener(notice);
                }
            }
        }
    }

}
