/*
 * Watches the device's active network and tells registered listeners when a connection of one of
 * five monitored types begins or ends. startMonitoring sets a pending flag and registers a
 * default-network callback on API 29 and above, or a connectivity broadcast receiver below that;
 * both feed updateNetworkState. The first update after a start goes out as a snapshot through
 * onStateNotified. Later updates are compared with connectedNetworkType and reach onStateChanged
 * only on a transition. Posted refreshes and the network callback run on the main looper.
 */
package app.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TransportInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.network.IntentActions;
import app.network.NetworkInfo2;
import app.network.NetworkMonitorUtils;
import util.Logger;
import util.NetworkUtils;

public class PcallNetworkMonitor {

    private static final String LOG_TAG = "PcallNetworkMonitor";

    /**
     * onStateNotified receives the one snapshot taken after startMonitoring, and onStateChanged
     * receives later transitions only.
     */
    public interface Listener {
        void onStateChanged(ConnectionState state);
        void onStateNotified(ConnectionState state);
    }
    private Context context;
    private ConnectivityManager connectivityManager;
    private Handler handler;
    /**
     * Because this is a HashSet, adding the same listener twice keeps one entry and dispatch order
     * is undefined; null is never added.
     */
    private Set<Listener> listeners = new HashSet<>();
    /**
     * Holds the monitored type last stored as connected, or TYPE_NONE (-1) when there is none.
     * Every transition decision compares against this value, and the code writes -1 and TYPE_NONE
     * interchangeably.
     */
    private int connectedNetworkType = ConnectivityManager.TYPE_NONE; // Initial state is NW_TYPE_NULL
    private boolean started;
    /**
     * True from startMonitoring until the next updateNetworkState call, which it routes to
     * notifyCurrentNetworkState.
     */
    private boolean pending;

    public PcallNetworkMonitor(Context context, Listener listener) {
        this.context = context;
        if (listener != null) {
            listeners.add(listener);
        }
        handler = new Handler(Looper.getMainLooper());
        connectivityManager = (ConnectivityManager) this.context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // -1 equals TYPE_NONE, the value the field already holds, so setConnectedNetwork writes
        // and logs nothing here.
        setConnectedNetwork(-1);
    }

    public enum ConnectionState {
        NULL,
        CONNECTED,
        DISCONNECTED
    }

    private ConnectivityManager.NetworkCallback networkCallback;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Keyed by Network.toString(), so onLost, which receives no details, can find the info stored
     * when the network became available.
     */
    private HashMap<String, NetworkInfo2> networkMap;
    private NetworkInfo2 activeNetwork;

    /**
     * Does nothing below API 29. Nulling the field makes a second call skip the unregister.
     */
    private void unregisterDefaultNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
        }
    }

    /**
     * Sends CONNECTED only for a connected network of a monitored type, and DISCONNECTED for
     * anything else, including no network. Unlike onNetworkStateChanged, it dispatches before
     * storing the type, so isConnectedToMonitoredNetwork still returns the old value inside
     * onStateNotified.
     */
    private void notifyCurrentNetworkState(NetworkInfo2 activeNw) {
        Logger.d(LOG_TAG, "currentNetworkStateNotified");

        if (activeNw == null) {
            Logger.d(LOG_TAG, "currentNetworkStateNotified: Active network does not exist.");
            dispatchStatus(ConnectionState.DISCONNECTED);
            setConnectedNetwork(-1);

        } else {
            int activeNwType = activeNw.getType();

            if (isMonitoredType(activeNwType) == true) {
                Logger.i(LOG_TAG, "currentNetworkStateNotified: Active network(" + typeName(activeNwType) + ") is monitoring target.");

                if (activeNw.isConnected() == true) {
                    Logger.i(LOG_TAG, "currentNetworkStateNotified: Active network is connected.");
                    dispatchStatus(ConnectionState.CONNECTED);
                    setConnectedNetwork(activeNwType);

                } else {
                    Logger.i(LOG_TAG, "currentNetworkStateNotified: Active network is disconnected.");
                    dispatchStatus(ConnectionState.DISCONNECTED);
                    setConnectedNetwork(-1);
                }

            } else {
                Logger.i(LOG_TAG, "currentNetworkStateNotified: Active network(" + typeName(activeNwType) + ") is NOT monitoring target.");
                dispatchStatus(ConnectionState.DISCONNECTED);
                setConnectedNetwork(-1);
            }
        }
    }

    // connectedNetworkType protection method
    private int getConnectedNetworkType() {
        return connectedNetworkType;
    }

    // pending protection method
    private boolean isPending() {
        return pending;
    }

    /**
     * Any other value, including TYPE_NONE, returns false, so isConnectedToMonitoredNetwork is
     * true only while a monitored type is stored.
     */
    private boolean isMonitoredType(int networkType) {
        return (networkType == ConnectivityManager.TYPE_MOBILE ||
                networkType == ConnectivityManager.TYPE_WIFI ||
                networkType == ConnectivityManager.TYPE_MOBILE_HIPRI ||
                networkType == ConnectivityManager.TYPE_WIMAX ||
                networkType == ConnectivityManager.TYPE_VPN);
    }

    /**
     * Dispatches onStateChanged only when the state moves relative to connectedNetworkType,
     * storing the new value before each dispatch. Example: with WIFI stored and a connected MOBILE
     * arriving, listeners get DISCONNECTED with TYPE_NONE stored, then CONNECTED with MOBILE
     * stored. A disconnected MOBILE arriving instead changes nothing, and WIFI stays.
     */
    private void onNetworkStateChanged(NetworkInfo2 activeNw) {
        int connectedNwType = getConnectedNetworkType();

        Logger.d(LOG_TAG, "networkStateChanged. current connected network=[" + typeName(connectedNwType) + "]");

       if (activeNw == null) {
            Logger.d(LOG_TAG, "networkStateChanged: Active network does not exist.");
            if (connectedNwType != ConnectivityManager.TYPE_NONE) {
                Logger.i(LOG_TAG, "networkStateChanged: Transit to Disconnected.");
                // Connected to other network -> Update connectedNetworkType with TYPE_NONE and then notify disconnected
                setConnectedNetwork(ConnectivityManager.TYPE_NONE);
                dispatchStateChanged(ConnectionState.DISCONNECTED);
            } else {
                Logger.i(LOG_TAG, "networkStateChanged: Ignore. Stay " + typeName(connectedNwType) + ".");
            }
        } else {
            Logger.v(LOG_TAG, activeNw.toString());

            int activeNwType = activeNw.getType();

            // A non-monitored active network ends any stored connection, just as a missing network
            // does.
            if (isMonitoredType(activeNwType) == false) {
                Logger.d(LOG_TAG, "networkStateChanged: Active network(" + typeName(activeNwType) + ") is NOT monitoring target.");
                if (connectedNwType != ConnectivityManager.TYPE_NONE) {
                    Logger.i(LOG_TAG, "networkStateChanged: Active network is changed. [" + typeName(connectedNwType) + "]-->[" + typeName(activeNwType) + "]");
                    setConnectedNetwork(ConnectivityManager.TYPE_NONE);
                    dispatchStateChanged(ConnectionState.DISCONNECTED);
                } else {
                    Logger.i(LOG_TAG, "networkStateChanged: Ignore. Stay " + typeName(activeNwType) + ".");
                }

            } else {
                Logger.d(LOG_TAG, "networkStateChanged: Active network(" + typeName(activeNwType) + ") is monitoring target.");
                // For the same type as stored, a connected report is a repeat and sends nothing,
                // while a disconnected report ends the connection.
                if (connectedNwType == activeNwType) {
                    Logger.i(LOG_TAG, "networkStateChanged: Active network(" + typeName(activeNwType) + ") is NOT changed.");
                    if (activeNw.isConnected() == true) {
                        Logger.i(LOG_TAG, "networkStateChanged: Active network(" + typeName(activeNwType) + ") state is connected.");
                        // No dispatch since the same network state
                    } else {
                        Logger.i(LOG_TAG, "networkStateChanged: Active network(" + typeName(activeNwType) + ") state is disconnected. Transit to Disconnected.");
                        setConnectedNetwork(ConnectivityManager.TYPE_NONE);
                        dispatchStateChanged(ConnectionState.DISCONNECTED);
                    }
                } else {
                    Logger.i(LOG_TAG, "networkStateChanged: Active network is changed. [" + typeName(connectedNwType) + "]-->[" + typeName(activeNwType) + "]");
                    if (connectedNwType != ConnectivityManager.TYPE_NONE) {
                        if (activeNw.isConnected() == true) {
                            Logger.i(LOG_TAG, "networkStateChanged: Active network state is connected. [" + typeName(connectedNwType) + "]-->[" + typeName(activeNwType) + "]. Notify disconnected and connected.");
                            // Each stored value is set before its dispatch, so
                            // isConnectedToMonitoredNetwork reads false during DISCONNECTED and
                            // true during CONNECTED.
                            setConnectedNetwork(ConnectivityManager.TYPE_NONE);
                            dispatchStateChanged(ConnectionState.DISCONNECTED);
                            setConnectedNetwork(activeNwType);
                            dispatchStateChanged(ConnectionState.CONNECTED);
                        } else {
                            Logger.i(LOG_TAG, "networkStateChanged: Active network state is disconnected. Stay " + typeName(connectedNwType) + ".");
                        }
                    } else {
                        // With nothing stored, only a connected network starts a connection.
                        if (activeNw.isConnected() == true) {
                            Logger.i(LOG_TAG, "networkStateChanged: Active network state is connected. [" + typeName(connectedNwType) + "]-->[" + typeName(activeNwType) + "]");
                            setConnectedNetwork(activeNwType);
                            dispatchStateChanged(ConnectionState.CONNECTED);
                        } else {
                            Logger.i(LOG_TAG, "networkStateChanged: Active network state is disconnected. Stay " + typeName(connectedNwType) + ".");
                        }
                    }
                }
            }
        }
    }

    /*
    * Get refresh active network info from system to dispatch network notification to listener
    * Listener should register to PcallNetworkMonitor
    * */
    private void refreshActiveNetwork() {
        // Queries the active network on the main thread after the caller returns. While pending is
        // set, the result becomes the snapshot; otherwise it goes through the change check, which
        // sends nothing if the state has not moved.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateNetworkState(NetworkMonitorUtils.getActiveNetworkInfo(context));
            }
        });
    }

    /**
     * Get string name of network type
     *
     * @param networkType network type
     * @return String name of network type
     */
    private String typeName(int networkType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_NONE:
                return "NW_TYPE_NULL";
            case ConnectivityManager.TYPE_MOBILE:
                return "NW_TYPE_MOBILE";
            case ConnectivityManager.TYPE_WIFI:
                return "NW_TYPE_WIFI";
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                return "NW_TYPE_MOBILE_HIPRI";
            case ConnectivityManager.TYPE_WIMAX:
                return "NW_TYPE_WIMAX";
            case ConnectivityManager.TYPE_VPN:
                return "NW_TYPE_VPN";
        }

        return "UNKNOWN";
    }

    /**
     * Notify current network state to listeners
     *
     * @param connectionState network state active or not
     */
    private void dispatchStateChanged(ConnectionState connectionState) {
        for (Listener listener : listeners) {
            if (listener != null) {
                listener.onStateChanged(connectionState);
            }
        }
    }

    /**
     * Update state of active network to listener
     * Listener need to register to PcallNetworkMonitor instance and start monitoring with PcallNetworkMonitor
     * */
    private void updateNetworkState(NetworkInfo2 activeNw) {
        // Check if need to notify current network state, only notify at startMonitoring
        if (isPending() == true) {
            // pending is cleared only after the snapshot is dispatched, so only the first update
            // after startMonitoring takes this path.
            notifyCurrentNetworkState(activeNw);
            setPending(false);
        } else {
            onNetworkStateChanged(activeNw);
        }
    }

    // NetworkCallback handling for API level 29 or upper
    private void onNetworkCallbackUpdate(Network network, NetworkInfo2 networkInfo, boolean available) {
        // The same Network gives the same key, so a loss removes the entry stored when it became
        // available.
        String key = network.toString();

        if (available == true) {
            if (networkInfo != null) {
                // When a different network becomes available while another is recorded as active,
                // the old info is marked DISCONNECTED and run through updateNetworkState first.
                // This lets listeners see the old connection end before the new network is checked
                // against the stored type.
                if (activeNetwork != null &&
                        NetworkMonitorUtils.isSameNetwork(networkInfo, activeNetwork) == false) {
                    activeNetwork.setStatus(NetworkInfo2.ConnectionStatus.DISCONNECTED, null, null);
                    updateNetworkState(activeNetwork);
                }

                networkMap.put(key, networkInfo);
                activeNetwork = networkInfo;
                updateNetworkState(networkInfo);
            }

        } else {
            // A loss for a network never recorded here dispatches nothing; otherwise the lost
            // info, marked DISCONNECTED, takes the same update path.
            NetworkInfo2 removedNetworkInfo = networkMap.remove(key);
            if (removedNetworkInfo != null) {
                // activeNetwork is cleared only when the lost network is the recorded active one.
                if (activeNetwork != null &&
                        NetworkMonitorUtils.isSameNetwork(removedNetworkInfo, activeNetwork) == true) {
                    activeNetwork = null;
                }

                removedNetworkInfo.setStatus(NetworkInfo2.ConnectionStatus.DISCONNECTED, null, null);
                updateNetworkState(removedNetworkInfo);
            }
        }
    }

    private void dispatchStatus(ConnectionState connectionState) {
        for (Listener listener : listeners) {
            if (listener != null) {
                listener.onStateNotified(connectionState);
            }
        }
    }

    // connectedNetworkType protection method

    /**
     * Update connectedNetworkType to new type, only update new value and write log for changed network network state and new network type
     *
     * @param networkType type of network
     */
    private void setConnectedNetwork(int networkType) {
        // Writes and logs only on a change; for example, storing WIFI while WIFI is already stored
        // does nothing.
        if (connectedNetworkType != networkType) {
            int preNwType = connectedNetworkType;
            connectedNetworkType = networkType;

            Logger.d(LOG_TAG, "setConnectedNetwork. [" + typeName(preNwType) + "]-->[" + typeName(connectedNetworkType) + "]");
        }
    }

    // pending protection method

    private void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Register network state callback
     */
    private void registerDefaultCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            networkMap = new HashMap<>();

            networkCallback = NetworkMonitorUtils.NetworkCallbackWrapper.wrap(new ConnectivityManager.NetworkCallback() {
                // available stays true from onAvailable until the first report, and nc, lp and
                // inetAddress cache the latest values. A network is reported once capabilities,
                // link properties and a non-null address have all arrived, whichever change
                // callback comes last.
                private boolean available = false;
                private NetworkCapabilities nc = null;
                private LinkProperties lp = null;
                private InetAddress inetAddress = null;

                private void onNotifyAvailable(@NonNull Network network,
                                               @NonNull NetworkCapabilities networkCapabilities,
                                               @NonNull LinkProperties linkProperties) {
                    Logger.v(LOG_TAG, "DEFAULT onNotifyAvailable network: " + network);

                    NetworkInfo2 networkInfo = NetworkMonitorUtils.getNetworkInfoCompat(
                            context,
                            network,
                            networkCapabilities,
                            linkProperties);


                    onNetworkCallbackUpdate(network, networkInfo, true);

                    // Cleared after reporting, so later capability changes are not reported again.
                    available = false;
                }

                @Override
                public void onAvailable(@NonNull Network network) {
                    Logger.v(LOG_TAG, "DEFAULT onAvailable network: " + network);

                    // Clearing the caches makes the first report wait for fresh values from this
                    // network rather than reuse earlier ones.
                    available = true;
                    nc = null;
                    lp = null;
                    inetAddress = null;
                }

                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                    nc = networkCapabilities;
                    boolean isMobile = nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                    boolean isWifi = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    boolean isVpn = nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                    TransportInfo transportInfo = nc.getTransportInfo();
                    Logger.v(LOG_TAG, "DEFAULT onCapabilitiesChanged network: " + network
                             + " isWifi: " + isWifi
                             + " isMobile: " + isMobile
                             + " isVpn: " + isVpn
                             + " transportInfo: " + transportInfo
                    );

                    // Capability updates report the network only before its first report, and only
                    // once link properties and an address are known.
                    if (available == true) {
                        if (nc != null && lp != null && inetAddress != null) {
                            onNotifyAvailable(network, nc, lp);
                        }
                    }
                }

                @Override
                public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                    boolean changed = false;

                    lp = linkProperties;
                    InetAddress oldInetAddress = inetAddress;
                    inetAddress = NetworkUtils.getInetAddressFromLinkProperties(lp);
                    String log = "";

                    // A null address never counts as a change, but the first non-null address
                    // after onAvailable does, since the old value is then null.
                    if (inetAddress != null && inetAddress.equals(oldInetAddress) == false) {
                        changed = true;
                        log = " changed from: " + oldInetAddress;
                    }

                    Logger.v(LOG_TAG, "DEFAULT onLinkPropertiesChanged network: " + network + " inetAddress: " + inetAddress + log);

                    // After the first report, this path still fires when the address moves from
                    // one value to another, so the network is reported again with its new link
                    // properties.
                    if (available == true || changed == true) {
                        if (nc != null && lp != null && inetAddress != null) {
                            onNotifyAvailable(network, nc, lp);
                        }
                    }
                }

                @Override
                public void onLost(@NonNull Network network) {
                    Logger.v(LOG_TAG, "DEFAULT onLost network: " + network);

                    onNetworkCallbackUpdate(network, null, false);
                }
            });

            connectivityManager.registerDefaultNetworkCallback(networkCallback, handler);
        }
    }

    /**
     * Asks the system directly and leaves connectedNetworkType and the listeners untouched, so the
     * answer can differ from the tracked state between updates.
     */
    public ConnectionState getCurrentState() {
        ConnectionState state = ConnectionState.DISCONNECTED;
        NetworkInfo2 networkInfo = NetworkMonitorUtils.getActiveNetworkInfo(context);

        if (networkInfo != null && isMonitoredType(networkInfo.getType()) && networkInfo.isConnected()) {
            state = ConnectionState.CONNECTED;
        }

        return state;
    }

    /**
     * stopMonitoring does not reset the tracked type, so after a stop this keeps returning the
     * last tracked answer.
     */
    public boolean isConnectedToMonitoredNetwork() {
        return isMonitoredType(getConnectedNetworkType());
    }

    /**
     * Every call posts a refresh, even before monitoring starts, so all listeners get a change
     * dispatched if the state has moved since the last update.
     */
    public void registerListener(Listener listener) {
        if (listener != null) {
            listeners.add(listener);
        }

        Logger.i(LOG_TAG, "registerListener: " + listener + " listeners: " + listeners.size());

        refreshActiveNetwork();
    }

    /**
     * start monitoring current network change <br>
     * Caution, Must always start monitoring along with registerListener method
     */
    public synchronized void startMonitoring() {
        Logger.d(LOG_TAG, "startMonitoring");

        // Tearing down first means a repeated start never leaves two callbacks or receivers
        // registered.
        stopMonitoring();

        // Set before registration so that the first update from either source becomes the
        // snapshot.
        setPending(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            registerDefaultCallback();
            // The posted refresh and the callback both reach updateNetworkState on the main
            // thread, and whichever arrives first takes the snapshot path.
            refreshActiveNetwork();

        } else {
            connectivityReceiver = new ConnectivityReceiver();
            // registerReceiver requires an explicit exported or not-exported flag.
            context.registerReceiver(connectivityReceiver, new IntentFilter(IntentActions.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED);
        }

        started = true;
    }

    /**
     * stop monitoring current network change <br>
     * Caution, Must always stop monitoring along with unregisterListener method
     */
    public synchronized void stopMonitoring() {
        Logger.d(LOG_TAG, "stopMonitoring");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            unregisterDefaultNetworkCallback();

        } else {
            if (connectivityReceiver != null) {
                context.unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            }
        }

        started = false;
    }

    /**
     * Removing the last listener does not stop monitoring; the callback or receiver stays
     * registered until stopMonitoring.
     */
    public void unregisterListener(Listener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }

        Logger.i(LOG_TAG, "unregisterListener: " + listener);
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Takes the same lock as startMonitoring and stopMonitoring, so a broadcast is not
            // handled while monitoring is being started or stopped. The context used is the one
            // passed to onReceive.
            synchronized (PcallNetworkMonitor.this) {
                if (started == true) {
                    Logger.v(LOG_TAG, "onReceive");

                    updateNetworkState(NetworkMonitorUtils.getActiveNetworkInfo(context));
                }
            }
        }
    }
}
