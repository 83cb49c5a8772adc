/*
 * Turns platform connectivity signals into connect, disconnect and switch callbacks on a
 * ConnectivityListener, filtered by an access mode. On API 29 and later a default-network callback
 * feeds onDefaultNetworkChanged; below that a connectivity broadcast feeds notifyNetworkInfo, and
 * a separate VPN broadcast reports VPN state straight to the listener. Every non-VPN path goes
 * through onNetworkInfoUpdated, which resolves a local address, wraps the info in a per-transport
 * state and passes it to onConnectivityChanged, which picks the mobile, Wi-Fi or WiMAX handler.
 * Those handlers compare the new state with the previous one kept in the states array and with the
 * selected network. They use two 10-second timers: a skew timer that delays disconnect reports,
 * and a lazy guard timer that holds back a Wi-Fi connect while mobile is still up. start must run
 * before events arrive; stop undoes its registrations and cancels both timers.
 */
package app.network;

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
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.TimerTask;

import bus.AccessTypes;
import bus.FrameworkCore;
import util.DeviceProfile;
import util.Logger;
import util.NetworkUtils;
import util.PermissionUtils;
import util.SdkCompat;
import util.TelephonyUtils;

/**
 * ネットワーク監視モジュール.
 */
public class NetworkMonitor {

    /** Tag */
    private static final String TAG = "NetworkMonitor";
    /** Timer interval */
    private static final long POLLING_INTERVAL = 10000L;

    /** Context */
    private final Context context;
    /** FrameworkCore */
    private final FrameworkCore settings;
    /** Listener */
    private final ConnectivityListener listener;
    /** ConnectivityManager */
    private ConnectivityManager connectivityManager;
    /** Skew timer and lazy guard timer */
    private SkewTimerTask skewTimer = null;
    /**
     * Pending delayed Wi-Fi connect task, or null; replaced by startLazyGuardTimer, cleared by
     * cancelLazyGuardTimer and by the task itself when it runs.
     */
    private LazyGuardTask lazyGuardTimer = null;
    /** Selected access network */
    private int selected = -1;
    /** Access mode */
    private int accessMode;
    /** Previous network statuses */
    private final NetworkInfoBase[] states = new NetworkInfoBase[10];
    /** Connectivity receiver */
    private boolean connReceiverRegistered = false;
    /** VPN receiver */
    private boolean vpnReceiverRegistered = false;
    /** Current active network information */
    private NetworkInfo2 currentNetworkInfo = null;
    /**
     * Set only after TelephonyUtils accepts the display-info listener (API 30 and up), so register
     * and unregister each run at most once per cycle.
     */
    private boolean displayListenerRegistered = false;
    /** Last state */
    private NetworkInfoBase lastState;
    /** Enable local address override */
    private boolean overrideEnabled;
    /** Local address override */
    private String overrideAddress;

    /**
     * ネットワーク変化を通知するリスナ。
     */
    public interface ConnectivityListener {
        /**
         * Connected event handler.
         *
         * @param nstat NetworkInfo
         */
        public void onConnected2(NetworkInfoBase nstat);
        /**
         * Disconnected event handler.
         *
         * @param pstat NetworkInfo
         */
        public void onDisconnected(NetworkInfoBase pstat);
        /**
         * Switched event handler.
         *
         * @param pstat Previous NetworkInfo
         * @param nstat Next NetworkInfo
         */
        public void onConnectedSwitch(NetworkInfoBase pstat, NetworkInfoBase nstat);
    }

    /**
     * モバイルネットワークのIPアドレスが前回と異なるか判定する。
     *
     * @param nstat NetworkStateMobile
     * @return true when IP address is changed
     */
    private boolean isMobileAddressChanged(CellularNetworkState nstat) {
        // Compares against the last mobile state stored in states; anything that is not a
        // CellularNetworkState, including null on first use, counts as changed.
        NetworkInfoBase prev = states[ConnectivityManager.TYPE_MOBILE];
        if (!(prev instanceof CellularNetworkState)) {
            return true;
        }

        CellularNetworkState pstat = (CellularNetworkState) prev;
        String naddr = nstat.getLocalAddress();
        if (naddr == null || !naddr.equals(pstat.getLocalAddress())) {
            return true;
        }

        return false;
    }

    /**
     * Whether to suspend temporarily.
     *
     * @return true when suspend
     */
    private static boolean isSuspended(NetworkInfoBase info) {
        // Null-tolerant: a missing state is never treated as suspended.
        return info != null && info.getConnectionState() == NetworkInfo2.ConnectionState.SUSPENDED;
    }

    /**
     * 通信の一時切断かつローカルアドレスが取得済みか判定する。
     *
     * @return true when suspended with a valid local address
     */
    private static boolean isSuspendedWithAddress(Context context, NetworkInfoBase info) {
        // All three must hold: the device profile opts in to suspend handling, the state is
        // SUSPENDED, and it carries a non-empty address other than "::". When true, the mobile
        // handler treats a drop as temporary and keeps mobile selected.
        return DeviceProfile.isCheckNwSuspendEvent(context) && isSuspended(info) && hasValidAddress(info);
    }

    /**
     * Connectivity事件が有効かを判定します。
     *
     * <p>
     * 以下のいずれかの場合は無効とする。
     * <ul>
     * <li>接続状態でローカルアドレスが未取得</li>
     * </ul>
     * </p>
     *
     * @param nstat NetworkInfoBase
     * @return true when valid
     */
    private boolean isValidEvent(NetworkInfoBase nstat) {
        // Only connected states are checked; disconnected or suspended states pass even with no
        // address, so disconnect transitions are never filtered out here.
        if (nstat.isConnected()) {
            String address = nstat.getLocalAddress();
            // Unspecified IPv4 and IPv6 addresses count as missing; rejecting makes
            // onNetworkInfoUpdated return false, which leads notifyNetworkInfo to schedule a
            // retry.
            if (address == null || "0.0.0.0".equals(address) || "::".equals(address)) {
                Logger.info(TAG, "isValidEvent; skip invalid event. nstat=[" + nstat + "]");
                return false;
            }
        }

        return true;
    }

    /**
     * Wi-Fiの接続が変化したかどうか判定する。
     *
     * @param nstat NetworkInfoBase
     * @return true when change
     */
    private boolean isWifiChanged(WifiNetworkInfo nstat) {
        // Reports a change if the previous Wi-Fi state is absent or of another class, else
        // compares SSID, BSSID and local address in that order and returns true at the first
        // mismatch.
        NetworkInfoBase prev = states[ConnectivityManager.TYPE_WIFI];
        if (!(prev instanceof WifiNetworkInfo)) {
            return true;
        }
        WifiNetworkInfo pstat = (WifiNetworkInfo) prev;

        // A null new SSID counts as a change even when the previous SSID is also null; the same
        // holds for BSSID and address below.
        String nssid = ((WifiNetworkInfo) nstat).getStringExtra("wifi-ssid");
        if (nssid == null || !nssid.equals(pstat.getStringExtra("wifi-ssid"))) {
            return true;
        }

        String nbssid = nstat.getStringExtra("wifi-bssid");
        if (nbssid == null || !nbssid.equals(pstat.getStringExtra("wifi-bssid"))) {
            return true;
        }

        String naddr = nstat.getLocalAddress();
        if (naddr == null || !naddr.equals(pstat.getLocalAddress())) {
            return true;
        }

        return false;
    }

    /**
     * retry EVENT_CONNECTED with waiting.
     *
     * @param networkInfo NetworkInfo object of EVENT_CONNECTED
     */
    private void retryConnectedEvent(NetworkInfo2 networkInfo) {
        // Runs on its own thread started by scheduleRetry; the wait starts at 500 ms and doubles
        // after each rejected attempt: 500, 1000, 2000, 4000 ms and so on.
        final long BASE_WAIT_MILLISECOND = 500;
        long waitMilliSecond = BASE_WAIT_MILLISECOND;
        for (;;) {
            Logger.debug(TAG, "retryConnectedEvent sleep: " + waitMilliSecond);
            try {
                Thread.sleep(waitMilliSecond);
            } catch (InterruptedException ex) {
                // Interruption only shortens the current wait; the loop goes on to the next
                // attempt.
                Logger.verbose(TAG, "retryConnectedEvent sleep interrupted.");
            }

            // Locks the monitor so the staleness test and the retry cannot interleave with
            // notifyNetworkInfo, onNetworkInfoUpdated or an expiring skew task.
            synchronized (this) {
                // Identity test: stops once onNetworkInfoUpdated has recorded a different
                // NetworkInfo2 object, because replaying this older one would overwrite newer
                // state.
                if (networkInfo != currentNetworkInfo) {
                    break;
                }

                // onNetworkInfoUpdated sets currentNetworkInfo to this same object, so the
                // staleness test keeps passing until another event arrives; the loop ends on
                // acceptance or on a newer event.
                if (onNetworkInfoUpdated(networkInfo)) {
                    break;
                }
                waitMilliSecond = waitMilliSecond << 1;
            }
        }
    }

    /**
     * Maps a ConnectivityManager type constant to a label for logs only; -1 is the unselected
     * value used throughout this class, and any other value is echoed inside the fallback label.
     */
    protected static final String typeName(int type) {
        switch (type) {
        case ConnectivityManager.TYPE_MOBILE:
            return "TYPE_MOBILE";
        case ConnectivityManager.TYPE_MOBILE_MMS:
            return "TYPE_MOBILE_MMS";
        case ConnectivityManager.TYPE_MOBILE_SUPL:
            return "TYPE_MOBILE_SUPL";
        case ConnectivityManager.TYPE_MOBILE_DUN:
            return "TYPE_MOBILE_DUN";
        case ConnectivityManager.TYPE_MOBILE_HIPRI:
            return "TYPE_MOBILE_HIPRI";
        case ConnectivityManager.TYPE_WIFI:
            return "TYPE_WIFI";
        case ConnectivityManager.TYPE_BLUETOOTH:
            return "TYPE_BLUETOOTH";
        case ConnectivityManager.TYPE_WIMAX:
            return "TYPE_WIMAX";
        case ConnectivityManager.TYPE_VPN:
            return "TYPE_VPN";
        case ConnectivityManager.TYPE_ETHERNET:
            return "TYPE_ETHERNET";
        case -1:
            return "NET_TYPE_UNKNOWN";
        default:
            return "TYPE_<UNKNOWN(" + type + ")>";
        }
    }

    /**
     * Connectivityの変更を通知。
     *
     * @param nstat NetworkStateBase
     */
    private void onConnectivityChanged(NetworkInfoBase nstat) {
        // Called only from onNetworkInfoUpdated, after the state passed isValidEvent and under the
        // monitor lock.
        Logger.info(TAG, "onConnectivityChanged; nstat=[" + nstat + "]");
        Logger.verbose(TAG, "onConnectivityChanged; selected=[" + AccessTypes.toName(selected)
                + "], accessMode=[" + AccessModes.modeName(accessMode) + "]");

        // Recorded for every type, including ignored ones; the VPN paths attach lastState to the
        // VPN state and use its type for the address lookup.
        lastState = nstat;
        switch (nstat.getType()) {
        case ConnectivityManager.TYPE_MOBILE:
        // HIPRI shares the mobile slot, so both are compared against one previous state.
        case ConnectivityManager.TYPE_MOBILE_HIPRI: {
            // Any mobile, Wi-Fi or WiMAX event cancels a pending lazy Wi-Fi connect; the Wi-Fi
            // handler may start a fresh one right after.
            cancelLazyGuardTimer();
            onMobileConnectivityChanged(nstat);
            // Stored after the handler runs because handlers read this slot as the previous state;
            // this write also covers the early return when the access mode skips mobile events.
            states[ConnectivityManager.TYPE_MOBILE] = nstat;
            break;
        }
        case ConnectivityManager.TYPE_WIFI: {
            cancelLazyGuardTimer();
            onWifiConnectivityChanged(nstat);
            states[ConnectivityManager.TYPE_WIFI] = nstat;
            break;
        }
        case ConnectivityManager.TYPE_WIMAX: {
            cancelLazyGuardTimer();
            onWimaxConnectivityChanged(nstat);
            states[ConnectivityManager.TYPE_WIMAX] = nstat;
            break;
        }
        default:
            Logger.info(TAG, "ignore onConnectivityChanged event. nstat=[" + nstat + "]");
            break;
        }
    }

    /**
     * Mobileの接続状態が変化した場合に通知を受け取り、<br>
     * 接続通知、切断通知、または切替通知を行う。
     *
     * @param nstat NetworkInfoBase
     */
    private void onMobileConnectivityChanged(NetworkInfoBase nstat) {
        // Mobile events drive the listener only in access modes 1 and 2.
        if (1 != accessMode
                && 2 != accessMode) {
            return;
        }

        if (Logger.isDebugEnabled()) {
            Logger.verbose(TAG, "Mobile: selected=[" + AccessTypes.toName(selected) + "]");
            Logger.verbose(TAG, "      : pstat=[" + states[ConnectivityManager.TYPE_MOBILE] + "]");
            Logger.verbose(TAG, "      : nstat=[" + nstat + "]");
        }

        // With nothing or mobile selected, mobile transitions drive the listener; with Wi-Fi
        // selected they matter only on early-Wi-Fi devices; any other selection is ignored apart
        // from storing the state.
        switch (selected) {
        case -1:
        case ConnectivityManager.TYPE_MOBILE: {
            // Disconnected to connected: a pending delayed disconnect is cancelled first, so the
            // listener never hears a disconnect after this connect.
            if (isConnected(nstat) && isNotConnected(states[ConnectivityManager.TYPE_MOBILE])) {
                // Disconnected -> Connected
                cancelSkewTimer();
                setSelected(ConnectivityManager.TYPE_MOBILE);

                // Coming back from a suspension that kept its address, the reconnect is a switch
                // only if the address moved; otherwise it is absorbed, since no disconnect was
                // ever reported for the suspension.
                if (isSuspendedWithAddress(context, states[ConnectivityManager.TYPE_MOBILE])) {
                    Logger.info(TAG, "Mobile: Suspended (Temporary disconnected) -> Connected");
                    CellularNetworkState cellularNetworkState = (CellularNetworkState) nstat;
                    if (isMobileAddressChanged(cellularNetworkState)) {
                        listener.onConnectedSwitch(states[ConnectivityManager.TYPE_MOBILE], nstat);
                        break;
                    } else {
                        Logger.info(TAG, "onMobileConnectivityChanged; ignore event; no changes");
                        break;
                    }
                } else {
                    Logger.debug(TAG, "Mobile: Disconnected -> Connected");
                }

                // A reconnect after a real disconnect is reported as a fresh connect.
                listener.onConnected2(nstat);
                break;
            }

            // Connected to not connected: the listener is not told now; the skew timer reports
            // onDisconnected after 10 seconds unless a reconnect cancels it first.
            if (isNotConnected(nstat) && isConnected(states[ConnectivityManager.TYPE_MOBILE])) {
                // A suspension with an address keeps mobile selected; a real disconnect clears the
                // selection at once even though the callback is delayed.
                if (isSuspendedWithAddress(context, nstat)) {
                    Logger.info(TAG, "Mobile: Connected -> Suspended (Temporary disconnected)");

                } else {
                    Logger.debug(TAG, "Mobile: Connected -> Disconnected");
                    setSelected(-1);
                }

                startSkewTimer(nstat);
                break;
            }

            // Connected to connected is reported as a switch only when the local address differs
            // from the stored one.
            if (isConnected(nstat) && isConnected(states[ConnectivityManager.TYPE_MOBILE])) {
                CellularNetworkState cellularNetworkState = (CellularNetworkState) nstat;
                if (isMobileAddressChanged(cellularNetworkState)) {
                    Logger.debug(TAG, "Mobile:Connected -> Connected");
                    cancelSkewTimer();
                    setSelected(ConnectivityManager.TYPE_MOBILE);

                    listener.onConnectedSwitch(states[ConnectivityManager.TYPE_MOBILE], nstat);
                    break;
                } else {
                    Logger.verbose(TAG, "onMobileConnectivityChanged; ignore event; no changes");
                    break;
                }
            }
            break;
        }
        case ConnectivityManager.TYPE_WIFI: {
            // With Wi-Fi selected, mobile events matter only on devices flagged for early Wi-Fi,
            // where the Wi-Fi connect is held back until mobile drops.
            if (!DeviceProfile.isEarlyWifi(context)) {
                // skip if not necessary for the model
                break;
            }

            // Releases the Wi-Fi connect held in onWifiConnectivityChanged, using the stored Wi-Fi
            // state; the lazy guard timer was already cancelled by onConnectivityChanged before
            // this handler ran.
            if (isNotConnected(nstat)) {
                // Mobileが切断されたので、待機中のOnConnected(WIFI)を発行する
                if (isConnected(states[ConnectivityManager.TYPE_WIFI])) {
                    Logger.info(TAG, "raise lazy onConnected(WIFI) event");
                    listener.onConnected2(states[ConnectivityManager.TYPE_WIFI]);
                } else {
                    Logger.warn(TAG, "unexpected onMobileConnectivityChanged; nstat=[" + nstat + "]");
                    Logger.warn(TAG, " pstat[WIFI]=[" + states[ConnectivityManager.TYPE_WIFI] + "]");
                    Logger.warn(TAG, " pstat[MOBILE]=[" + states[ConnectivityManager.TYPE_MOBILE] + "]");
                }
                break;
            }

            break;
        }
        default:
            break;
        }

        // Written here for every path past the access-mode check; onConnectivityChanged writes the
        // same value again afterward.
        states[ConnectivityManager.TYPE_MOBILE] = nstat;
    }

    /**
     * Returns true only when the info became a state, passed isValidEvent and was dispatched;
     * false makes notifyNetworkInfo retry. Synchronized, so receivers, callbacks, retries and the
     * startup checker are serialized.
     */
    private synchronized boolean onNetworkInfoUpdated(@NonNull NetworkInfo2 networkInfo) {
        Logger.debug(TAG, "onNetworkInfoUpdated begin");

        // Recorded before any check, so retryConnectedEvent can tell whether a newer event has
        // replaced the one it is retrying.
        currentNetworkInfo = networkInfo;
        int type = networkInfo.getType();
        // The framework string setting is passed unchanged to both address helpers.
        String frameworkAddress = settings.getStringValue("framework", 196617);
        String networkAddress = networkInfo.getLocalAddress();
        String localIpAddress;
        // On API 29+ an address already carried by the info goes through the override resolver
        // unless it is empty or "::"; otherwise the address is looked up with retries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && networkInfo.hasLocalAddress()
                && !TextUtils.isEmpty(networkAddress) && !"::".equals(networkAddress)) {
            localIpAddress = NetworkMonitorUtils.resolveLocalAddressOverride(networkInfo.isLocalAddressSupported(), type, frameworkAddress, networkAddress);
        } else {
            localIpAddress = NetworkMonitorUtils.getLocalAddressWithRetry(networkInfo.isLocalAddressSupported(), type, frameworkAddress);
        }

        Logger.debug(TAG, "onNetworkInfoUpdated. type=[" + typeName(type) + "], info=[" + networkInfo + "], local=[" + localIpAddress + "]");

        NetworkInfoBase nstat = null;
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                CellularNetworkState cell = new CellularNetworkState(networkInfo, localIpAddress, tm);
                // Non-CDMA cells get their APN through setApnInfo; CDMA states get the fixed label
                // cdma2000.
                if (!cell.isCdma()) {
                    setApnInfo(context, cell);
                } else {
                    cell.setApn("cdma2000");
                }
                nstat = cell;
                break;
            case ConnectivityManager.TYPE_WIFI:
                nstat = new WifiNetworkInfo(networkInfo, localIpAddress);
                break;
            case ConnectivityManager.TYPE_WIMAX:
                // A WiMAX info that supports a local address but resolved only to "::" is
                // rejected, which leads to a retry from notifyNetworkInfo.
                if (networkInfo.isLocalAddressSupported() && "::".equals(localIpAddress)) {
                    Logger.warn(TAG, "onNetworkInfoUpdated. failed to retrieve local addr for WiMAX. local=[" + localIpAddress + "]");
                    return false;
                }
                nstat = new GenericNetworkInfo(networkInfo, localIpAddress);
                break;
            // Other types, VPN included, build no state, so the method returns false and nothing
            // is dispatched.
            default:
                Logger.info(TAG, "ignored event. type=[" + typeName(networkInfo.getType()) + "], info=[" + networkInfo + "]");
                break;
        }

        // A rejected or unsupported event never reaches the handlers, so lastState and the states
        // slots stay unchanged.
        if (nstat != null && isValidEvent(nstat)) {
            onConnectivityChanged(nstat);
            return true;
        }

        Logger.debug(TAG, "onNetworkInfoUpdated end");

        return false;
    }

    /**
     * 通信手段の状態変化を通知する。
     */
    private synchronized void notifyNetworkInfo(NetworkInfo2 networkInfo) {
        // A VPN event is first run through onNetworkInfoUpdated with its result ignored, then
        // replaced by the active network behind the VPN; if none is found, processing ends with no
        // retry.
        if (networkInfo.getType() == ConnectivityManager.TYPE_VPN) {
            // VPNのイベントを処理した後、アクティブなネットワークを通知する
            onNetworkInfoUpdated(networkInfo);

            NetworkInfo2 vpnNetworkInfo = NetworkMonitorUtils.getActiveNetworkInfoOnVpn(context);
            if (vpnNetworkInfo != null) {
                networkInfo = vpnNetworkInfo;
                Logger.debug(TAG, "notify active network. networkInfo=[" + networkInfo + "]");
            } else {
                return;
            }
        } else if (networkInfo.isLocalAddressSupported() && !networkInfo.hasLocalAddress()) {
            NetworkInfo2 vpnNetworkInfo = NetworkMonitorUtils.getActiveNetworkInfoOnVpn(context);
            if (vpnNetworkInfo != null) {
                if (vpnNetworkInfo.getType() == networkInfo.getType()) {
                    networkInfo.setLocalAddressFlag(vpnNetworkInfo.hasLocalAddress());
                }
            }
        }

        // Rejected events are retried on a new thread with growing waits; the retry ends when a
        // newer event arrives or an attempt is accepted.
        boolean consumed = onNetworkInfoUpdated(networkInfo);
        if (!consumed) {
            // 処理されなかったイベントは別スレッドで再試行する
            scheduleRetry(networkInfo);
        }
    }

    private void scheduleRetry(NetworkInfo2 networkInfo) {
        // Each call starts its own thread; nothing keeps a reference to it.
        new Thread(() -> retryConnectedEvent(networkInfo)).start();
    }

    /**
     * API 29+ path. A new default with info first marks a different previous default DISCONNECTED
     * and replays it, so handlers see the drop before the new connect; available with null info
     * does nothing.
     */
    private void onDefaultNetworkChanged(@NonNull Network network, NetworkInfo2 networkInfo, boolean available) {
        String networkName = network.toString();
        if (available) {
            if (networkInfo != null) {
                if (defaultNetwork != null && !NetworkMonitorUtils.isSameNetwork(networkInfo, defaultNetwork)) {
                    defaultNetwork.setStatus(NetworkInfo2.ConnectionStatus.DISCONNECTED, null, null);
                    onNetworkInfoUpdated(defaultNetwork);
                }
                // Keyed by Network.toString() so onLost, which only receives the Network, can find
                // the last info for it.
                networkInfoMap.put(networkName, networkInfo);
                defaultNetwork = networkInfo;
                onNetworkInfoUpdated(defaultNetwork);
            }
        } else {
            // On loss the mapped info is removed, marked DISCONNECTED and replayed; unknown
            // networks are ignored, and the default is cleared only when the lost network matches
            // it.
            NetworkInfo2 oldNetworkInfo = networkInfoMap.remove(networkName);
            if (oldNetworkInfo != null) {
                if (defaultNetwork != null && NetworkMonitorUtils.isSameNetwork(oldNetworkInfo, defaultNetwork)) {
                    defaultNetwork = null;
                }
                oldNetworkInfo.setStatus(NetworkInfo2.ConnectionStatus.DISCONNECTED, null, null);
                onNetworkInfoUpdated(oldNetworkInfo);
            }
        }
    }

    /**
     * Wi-Fiの状態が変化した場合に通知を受け取り、<br>
     * 接続通知、切断通知を行う。
     *
     * @param nstat NetworkInfoBase
     */
    private void onWifiConnectivityChanged(NetworkInfoBase nstat) {
        // Wi-Fi events drive the listener only in access modes 0 and 2.
        if (0 != accessMode
                && 2 != accessMode) {
            return;
        }

        if (Logger.isDebugEnabled()) {
            Logger.verbose(TAG, "WiFi: selected=[" + AccessTypes.toName(selected) + "]");
            Logger.verbose(TAG, "    : pstat=[" + states[ConnectivityManager.TYPE_WIFI] + "]");
            Logger.verbose(TAG, "    : nstat=[" + nstat + "]");
        }

        // Disconnected to connected: the skew timer is cancelled before anything else so a pending
        // delayed disconnect cannot follow this connect.
        if (isConnected(nstat) && isNotConnected(states[ConnectivityManager.TYPE_WIFI])) {
            // Disconnected -> Connected
            Logger.debug(TAG, "WiFi: Disconnected -> Connected");

            cancelSkewTimer();

            // A connected Wi-Fi state without an address is neither selected nor reported here.
            if (nstat.getLocalAddress() != null) {
                setSelected(ConnectivityManager.TYPE_WIFI);

                // On lazy-mobile devices a still-connected mobile state is forgotten, so the
                // early-Wi-Fi check below and a later Wi-Fi drop both treat mobile as not
                // connected.
                if (DeviceProfile.isLazyMobile(context) && isConnected(states[ConnectivityManager.TYPE_MOBILE])) {
                    Logger.warn(TAG, "clear mobile state for lazyMobileDisconnected model");
                    states[ConnectivityManager.TYPE_MOBILE] = null;
                }

                // On early-Wi-Fi devices with mobile still connected the connect is held: released
                // by onMobileConnectivityChanged when mobile drops, or by LazyGuardTask after 10
                // seconds if Wi-Fi is still connected then.
                if (DeviceProfile.isEarlyWifi(context)) {
                    if (isConnected(states[ConnectivityManager.TYPE_MOBILE])) {
                        // Mobileのdisconnectedが来るまで待ってconnectedを通知する(onMobileConnectivityChangedでみる)
                        Logger.info(TAG, "wait onConnected(WIFI) event until MOBILE is disconnected");

                        // 10秒経過してもWi-Fiが接続中ならWiFi接続イベントを発行
                        startLazyGuardTimer(nstat);
                    } else {
                        listener.onConnected2(nstat);
                    }
                } else {
                    listener.onConnected2(nstat);
                }
            }
        } else if (isNotConnected(nstat)) {
            // Wi-Fi lost while mobile is connected fails over immediately: mobile becomes selected
            // and no skew timer runs.
            if (isConnected(states[ConnectivityManager.TYPE_MOBILE])) {
                // Connected -> Disconnected (MobileにFailOverする)
                Logger.debug(TAG, "WiFi: Connected -> Disconnected, Mobile: Connected");
                setSelected(ConnectivityManager.TYPE_MOBILE);
                // A stored mobile address of "::" is refreshed by a retried lookup and written
                // into the state before failover is announced, so the listener receives a usable
                // address.
                if ("::".equals(states[ConnectivityManager.TYPE_MOBILE].getLocalAddress())) {
                    String localAddress = NetworkMonitorUtils.getLocalAddressWithRetry(states[ConnectivityManager.TYPE_MOBILE].isConnected(),
                            states[ConnectivityManager.TYPE_MOBILE].getType()
                            , settings.getStringValue("framework", 196617));
                    Logger.info(TAG, "Illegal mobile local address found. Update. [::]-->[" + localAddress + "]");
                    states[ConnectivityManager.TYPE_MOBILE].setLocalAddress(localAddress);
                }
                // The mobile connect is reported only if Wi-Fi was connected before this event; a
                // repeated Wi-Fi disconnect changes the selection silently.
                if (isConnected(states[ConnectivityManager.TYPE_WIFI])) {
                    listener.onConnected2(states[ConnectivityManager.TYPE_MOBILE]);
                }
            } else if (isConnected(states[ConnectivityManager.TYPE_WIFI])) {
                // Connected -> Disconnected single
                Logger.debug(TAG, "WiFi: Connected -> Disconnected");
                // Wi-Fi alone dropped: the selection clears now, and the listener hears about it
                // after the skew delay.
                setSelected(-1);
                startSkewTimer(nstat);
            }

        } else if (isConnected(nstat) && isConnected(states[ConnectivityManager.TYPE_WIFI])) {
            Logger.debug(TAG, "WiFi: Connected -> Connected");

            // Connected to connected re-selects Wi-Fi and cancels a pending delayed disconnect
            // even when nothing visible changed.
            cancelSkewTimer();
            setSelected(ConnectivityManager.TYPE_WIFI);

            // When both states are WifiNetworkInfo, only SSID, BSSID or address changes are
            // reported; for any other pairing every connected event becomes a switch.
            if (nstat instanceof WifiNetworkInfo && states[ConnectivityManager.TYPE_WIFI] instanceof WifiNetworkInfo) {
                // アドレス、SSID、BSSIDに変化があった場合のみ切替を通知する
                WifiNetworkInfo wifiNetworkInfo = (WifiNetworkInfo) nstat;
                if (isWifiChanged(wifiNetworkInfo)) {
                    listener.onConnectedSwitch(states[ConnectivityManager.TYPE_WIFI], nstat);
                } else {
                    Logger.verbose(TAG, "onWifiConnectivityChanged; ignore event; no changes");
                }

            } else {
                listener.onConnectedSwitch(states[ConnectivityManager.TYPE_WIFI], nstat);
            }

        }
    }

    /**
     * WiMAXの状態が変化した場合に通知を受け取り、
     * 接続通知、切断通知を行う。
     * @param nstat NetworkInfoBase
     */
    private void onWimaxConnectivityChanged(NetworkInfoBase nstat) {
        // WiMAX events drive the listener only in access modes 4 and 2.
        if (4 != accessMode
                && 2 != accessMode) {
            return;
        }

        if (Logger.isDebugEnabled()) {
            Logger.verbose(TAG, "WiMAX: selected=[" + AccessTypes.toName(selected) + "]");
            Logger.verbose(TAG, "     : pstat=[" + states[ConnectivityManager.TYPE_WIMAX] + "]");
            Logger.verbose(TAG, "     : nstat=[" + nstat + "]");
        }

        // Ignored while Wi-Fi or any other network is selected; the state is still stored by
        // onConnectivityChanged.
        switch (selected) {
            case -1:
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_WIMAX: {
                if (isConnected(nstat) && isNotConnected(states[ConnectivityManager.TYPE_WIMAX])) {
                    // Disconnected -> Connected
                    Logger.verbose(TAG, "WiMAX: Disconnected -> Connected");

                    cancelSkewTimer();
                    setSelected(ConnectivityManager.TYPE_WIMAX);
                    listener.onConnected2(nstat);

                } else if (isNotConnected(nstat) && isConnected(states[ConnectivityManager.TYPE_WIMAX])) {
                    // Connected -> Disconnected
                    Logger.verbose(TAG, "WiMAX: Connected -> Disconnected");


                    setSelected(-1);

                    startSkewTimer(nstat);

                } else if (isConnected(nstat) && (isConnected(states[ConnectivityManager.TYPE_MOBILE]) || isConnected(states[ConnectivityManager.TYPE_WIMAX]))) {
                    Logger.verbose(TAG, "WiMAX: Connected -> Connected");

                    cancelSkewTimer();
                    setSelected(ConnectivityManager.TYPE_WIMAX);
                    listener.onConnectedSwitch(states[ConnectivityManager.TYPE_WIMAX], nstat);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Info of the current default network on API 29+, or null; read and replaced only by
     * onDefaultNetworkChanged.
     */
    private NetworkInfo2 defaultNetwork;
    /**
     * Created only in registerDefaultNetworkCallback, so it stays null below API 29.
     */
    private HashMap<String,NetworkInfo2> networkInfoMap;

    /**
     * Kept so unregisterDefaultNetworkCallback can pass the same object back; null while not
     * registered.
     */
    private ConnectivityManager.NetworkCallback defaultNetworkCallback;

    /**
     * Connectivity Receiver
     */
    private final BroadcastReceiver connReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "conReceiver begin");

            // The parcelable extra is converted by NetworkMonitorUtils.fromNetworkInfo before
            // anything else sees it.
            NetworkInfo2 networkInfo = NetworkMonitorUtils.fromNetworkInfo(context,
                    SdkCompat.getParcelableExtra(intent, IntentActions.EXTRA_NETWORK_INFO, NetworkInfo2.class));
            // A null conversion result drops the broadcast without touching state.
            if (networkInfo != null) {
                Logger.info(TAG, "network state updated. info=[" + networkInfo + "]");
                notifyNetworkInfo(networkInfo);
            }

            Logger.debug(TAG, "conReceiver end");
        }
    };

    /** VPN state transited  */
    private final BroadcastReceiver vpnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The state arrives as a serialized enum and only its ordinal is used; a missing or
            // non-enum extra becomes -1, is logged and then ignored.
            String profile = intent.getStringExtra("profile_name");

            Serializable stat = SdkCompat.getSerializableExtra(intent, "connection_state", Enum.class);
            int state;
            try {
                state = ((Enum) stat).ordinal();
            } catch (Exception ex) {
                Logger.error(TAG, "failed to get vpn state", ex);
                state = -1;
            }

            Logger.debug(TAG, "VPN event: profile=[" + profile + "]"
                    + ", stat=[" + VpnNetworkInfo.stateToString(state) + "]");

            // Only ordinals 3 and 4 are acted on; 3 is treated as connected and 4 as disconnected,
            // with no skew delay in either case.
            if (state == 3
                    || state == 4) {
                Logger.info(TAG, "VPN state updated. stat=[" + VpnNetworkInfo.stateToString(state) + "]");
                final boolean connected = (state == 3);
                // The address lookup uses the type of the last non-VPN state as the underlying
                // transport, or -1 if none has been seen yet.
                String localIpAddress =
                        NetworkMonitorUtils.getLocalAddressWithRetry(connected
                                , (lastState != null ? lastState.getType() : -1)
                                , settings.getStringValue("framework", 196617));
                VpnNetworkInfo vpnState = new VpnNetworkInfo(state, profile,
                        localIpAddress,
                        lastState);
                // Selection and listener calls happen only in access mode 3; in other modes the
                // VPN state is built and discarded.
                if (3 == accessMode) {
                    // アクセス手段VPNのときのみ通知する
                    if (state == 3) {
                        setSelected(vpnState.getVpnTypeCode());
                        listener.onConnected2(vpnState);
                    } else {
                        setSelected(-1);
                        listener.onDisconnected(vpnState);
                    }
                }
            } else {
                Logger.debug(TAG, "ignore VPN event. stat=[" + VpnNetworkInfo.stateToString(state) + "]");
            }
        }
    };

    /**
     * 遅延Disconnectedタイマーを開く
     *
     * @param nstat NetworkStateMobile
     */
    private void startSkewTimer(NetworkInfoBase nstat) {
        // Only one skew task is live: any previous one is cancelled first, so repeated drops
        // restart the 10-second POLLING_INTERVAL countdown.
        Logger.verbose(TAG, "startSkewTimer. interval=[" + POLLING_INTERVAL + "]");

        cancelSkewTimer();
        skewTimer = new SkewTimerTask(nstat);
        // A framework flag decides the isBackgroundTask argument passed to
        // FrameworkCore.scheduleTask.
        boolean isBackgroundTask = settings.isFlagSet("framework", 0x20018);

        settings.scheduleTask(skewTimer, POLLING_INTERVAL, isBackgroundTask);

    }

    /**
     * 遅延Disconnectedタイマーを閉じる
     */
    private void cancelSkewTimer() {
        // Clearing the field matters as much as cancelling: SkewTimerTask checks it under the
        // monitor lock, so a task already running sees null and skips its disconnect.
        if (skewTimer != null) {
            Logger.verbose(TAG, "cancelSkewTimer");
            settings.cancelTask(skewTimer);
            skewTimer = null;
        }
    }

    /**
     * 遅延Disconnectedタイマータスク
     */
    private class SkewTimerTask extends TimerTask {
        /** NetworkStateMobile */
        private final NetworkInfoBase state;

        /**
         * コンストラクタ
         * @param state NetworkStateMobile
         */
        SkewTimerTask(NetworkInfoBase state) {
            this.state = state;
        }

        @Override
        public void run() {
            // Runs on the scheduler's thread; locking the monitor orders it against handlers, so a
            // cancel that wins the lock suppresses the callback.
            synchronized (NetworkMonitor.this) {
                Logger.debug(TAG, "expired skew task begin");

                if (skewTimer != null) {
                    // Reports the state captured at start; the selection is already -1 after a
                    // plain disconnect, while after a mobile suspension that kept mobile selected
                    // this is where it finally clears.
                    listener.onDisconnected(state);
                    setSelected(-1);
                    skewTimer = null;
                    Logger.debug(TAG, "expired skew task end");
                } else {
                    Logger.debug(TAG, "Skew timer is already cancelled");
                }

            }
        }
    }

    /**
     * 遅延onConnectedタイマーを開く
     *
     * @param nstat NetworkStateWifi
     */
    private void startLazyGuardTimer(NetworkInfoBase nstat) {
        // Like startSkewTimer, replaces any pending task so only the latest Wi-Fi state can be
        // released after 10 seconds.
        Logger.verbose(TAG, "startLazyGuardTimer. interval=[" + POLLING_INTERVAL + "]");

        cancelLazyGuardTimer();
        lazyGuardTimer = new LazyGuardTask(nstat);
        boolean isBackgroundTask = settings.isFlagSet("framework", 0x20018);

        settings.scheduleTask(lazyGuardTimer, POLLING_INTERVAL, isBackgroundTask);
    }

    /**
     * 遅延onConnectedタイマーを閉じる
     */
    private void cancelLazyGuardTimer() {
        // Clearing the field also lets onMobileConnectivityChanged release the held connect itself
        // without a second report from this timer.
        if (lazyGuardTimer != null) {
            Logger.verbose(TAG, "cancelLazyGuardTimer");
            settings.cancelTask(lazyGuardTimer);
            lazyGuardTimer = null;
        }
    }

    /**
     * 遅延onConnectedタイマータスク
     */
    private class LazyGuardTask extends TimerTask {
        /** NetworkStateWifi */
        private final NetworkInfoBase state;

        /**
         * コンストラクタ
         * @param state NetworkStateWifi
         */
        LazyGuardTask(NetworkInfoBase state) {
            this.state = state;
        }

        @Override
        public void run() {
            // Re-checks the stored Wi-Fi state at expiry, so a Wi-Fi drop during the wait
            // suppresses the connect.
            if (isConnected(states[ConnectivityManager.TYPE_WIFI])) {
                Logger.debug(TAG, "expired lazy guard task");
                listener.onConnected2(state);
            } else {
                Logger.info(TAG, "expired lazy guard task. skip onConnected event");
            }
            lazyGuardTimer = null;
        }
    }

    /**
     * コンストラクタ。
     *
     * @param context Context
     * @param listener ConnectivityListener
     */
    public NetworkMonitor(Context context, FrameworkCore settings, ConnectivityListener listener) {
        // Only stores collaborators and fetches the ConnectivityManager from the application
        // context; nothing is registered until start.
        Logger.verbose(TAG, "create");

        this.context = context;
        this.settings = settings;
        this.listener = listener;
        connectivityManager = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * APN情報を設定する。
     *
     * @param nstat CellularNetworkState
     */
    public static void setApnInfo(Context context, CellularNetworkState nstat) {
        // Reads the APN from the state and writes the same value back; a null APN is logged as a
        // warning and stays null.
        String apn = nstat.getApn();

        nstat.setApn(apn);
        if (apn == null) {
            Logger.warn(TAG, "setApnInfo: apn=[" + apn + "]");
        } else {
            Logger.debug(TAG, "setApnInfo: apn=[" + apn + "]");
        }
    }

    private void registerDefaultNetworkCallback() {
        // The platform splits one change into onAvailable, onCapabilitiesChanged and
        // onLinkPropertiesChanged; this callback buffers capabilities, link properties and address
        // and reports only when all three are known.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            networkInfoMap = new HashMap<String,NetworkInfo2>();

            defaultNetworkCallback = NetworkMonitorUtils.NetworkCallbackWrapper.wrap(new ConnectivityManager.NetworkCallback() {
                // Set by onAvailable and cleared after each report, so a fresh network is reported
                // once and later reports need an address change.
                private boolean available = false;
                private NetworkCapabilities capabilities = null;
                private LinkProperties linkProperties = null;
                private InetAddress localAddress = null;

                private void onNotifyAvailable(@NonNull Network network, @NonNull NetworkCapabilities capabilities,
                        @NonNull LinkProperties linkProperties) {
                    Logger.debug(TAG, "DEFAULT onNotifyAvailable network: " + network);
                    NetworkInfo2 networkInfo = NetworkMonitorUtils.getNetworkInfoCompat(context, network, capabilities, linkProperties);
                    onDefaultNetworkChanged(network, networkInfo, true);
                    // After a report, capability updates alone no longer report; only a
                    // link-properties address change does.
                    available = false;
                }

                @Override
                public void onAvailable(@NonNull Network network) {
                    Logger.debug(TAG, "DEFAULT onAvailable network: " + network);
                    // Buffers are reset so nothing from the previous network leaks into the next
                    // report.
                    available = true;
                    capabilities = null;
                    linkProperties = null;
                    localAddress = null;
                }

                @Override
                public void onCapabilitiesChanged(@NonNull Network network,
                        @NonNull NetworkCapabilities networkCapabilities) {
                    capabilities = networkCapabilities;
                    boolean wifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    boolean mobile = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                    boolean vpn = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                    TransportInfo transportInfo = networkCapabilities.getTransportInfo();
                    Logger.debug(TAG, "DEFAULT onCapabilitiesChanged network: " + network + " isWifi: " + wifi + " isMobile: " + mobile + " isVpn: " + vpn + " transportInfo: " + transportInfo);
                    // Capabilities trigger a report only for a fresh network whose link properties
                    // and address arrived first; e.g. onAvailable, onLinkPropertiesChanged,
                    // onCapabilitiesChanged reports here.
                    if (available && capabilities != null && linkProperties != null && localAddress != null) {
                        onNotifyAvailable(network, capabilities, linkProperties);
                    }
                }

                @Override
                public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                    this.linkProperties = linkProperties;
                    InetAddress localAddress = NetworkUtils.getInetAddressFromLinkProperties(linkProperties);
                    boolean changed = false;
                    String changedString = "";
                    if (localAddress != null && !localAddress.equals(this.localAddress)) {
                        changed = true;
                        changedString = " changed from: " + this.localAddress;
                    }
                    this.localAddress = localAddress;
                    Logger.debug(TAG, "DEFAULT onLinkPropertiesChanged network: " + network + " inetAddress: " + this.localAddress + changedString);
                    // Reports for a fresh network or an address change once capabilities are
                    // known; e.g. onAvailable, onCapabilitiesChanged, onLinkPropertiesChanged
                    // reports here.
                    if (available || changed) {
                        if (capabilities != null && this.linkProperties != null && this.localAddress != null) {
                            onNotifyAvailable(network, capabilities, this.linkProperties);
                        }
                    }
                }

                @Override
                public void onLost(@NonNull Network network) {
                    Logger.debug(TAG, "DEFAULT onLost network: " + network);
                    // Loss needs no buffered data; the last info is looked up in networkInfoMap by
                    // onDefaultNetworkChanged.
                    onDefaultNetworkChanged(network, null, false);
                }
            });
            // Both receiver flags are set so the startup checker treats the monitor as running on
            // this path, and unregisterDefaultNetworkCallback clears them.
            connectivityManager.registerDefaultNetworkCallback(this.defaultNetworkCallback);
            connReceiverRegistered = true;
            vpnReceiverRegistered = true;
        }
    }

    private BroadcastReceiver displayInfoReceiver;

    @RequiresApi(api = Build.VERSION_CODES.R)
    private final TelephonyUtils.DisplayInfoCallback displayInfoListener = new TelephonyUtils.DisplayInfoCallback() {
        @Override
        public void onDisplayInfoChanged2(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
            // Only logs network type and override type; nothing else in this class reads them.
            int networkType = telephonyDisplayInfo.getNetworkType();
            int overrideNetworkType = telephonyDisplayInfo.getOverrideNetworkType();
            Logger.verbose(TAG, "DisplayInfoListener.onDisplayInfoChanged networkType: " + CellularNetworkState.networkTypeName(networkType) + " overrideNetworkType: " + TelephonyUtils.overrideNetworkTypeName(overrideNetworkType));
        }
    };

    /**
     * 接続確認タイマーを実行、接続通知を出す。
     */
    public void start() {
        Logger.verbose(TAG, "start");

        // API 29+ uses the default-network callback; below that each receiver is registered once,
        // guarded by its flag under that receiver's own lock, so repeated start calls do not
        // double-register.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            registerDefaultNetworkCallback();
        } else {
            synchronized (connReceiver) {
                if (!connReceiverRegistered) {
                    Logger.verbose(TAG, "registering conReceiver");

                    IntentFilter conFilter = new IntentFilter();
                    conFilter.addAction(IntentActions.CONNECTIVITY_CHANGE);
                    context.registerReceiver(connReceiver, conFilter, Context.RECEIVER_EXPORTED);
                    connReceiverRegistered = true;

                } else {
                    Logger.debug(TAG, "skip registering conReceiver");
                }
            }

            synchronized (vpnReceiver) {
                if (!vpnReceiverRegistered) {
                    Logger.verbose(TAG, "registering vpnReceiver");

                    IntentFilter vpnFilter = new IntentFilter();
                    vpnFilter.addAction("vpn.connectivity");
                    context.registerReceiver(vpnReceiver, vpnFilter, Context.RECEIVER_EXPORTED);
                    vpnReceiverRegistered = true;

                } else {
                    Logger.debug(TAG, "skip registering vpnReceiver");
                }
            }
        }

        // 接続チェッカー: 起動後にActiveNetworkのnetworkInfoを取得して通知する
        new Thread() {
            @Override
            public void run() {
                try {
                    // The startup checker waits 500 ms, giving receivers or callbacks a chance to
                    // deliver the current network, then fills the gap.
                    Thread.sleep(500);

                    Logger.debug(TAG, "Connected checker: wakeup");

                    // In access mode 3 any active network yields a VPN connect built from the
                    // active local address, with state -1, no profile and lastState as underlying
                    // network.
                    if (3 == accessMode) {
                        // VPNモードの場合
                        if (vpnReceiverRegistered) {
                            Logger.verbose(TAG, "Connected checker: netmon running");

                            NetworkInfo2 ninfo = NetworkMonitorUtils.getActiveNetworkInfo(context);
                            if (ninfo != null) {
                                Logger.verbose(TAG, "Connected checker: try to start service");
                                String localIpAddress = NetworkUtils.getActiveLocalHostAddress(settings.getStringValue("framework", 196617));
                                VpnNetworkInfo vpnState = new VpnNetworkInfo(-1, null,
                                        localIpAddress,
                                        lastState);
                                setSelected(vpnState.getVpnTypeCode());
                                listener.onConnected2(vpnState);
                            }
                        } else {
                            Logger.verbose(TAG, "Connected checker: skip. netmon stopped");
                        }
                    } else {
                        // VPN以外の場合
                        if (connReceiverRegistered) {
                            Logger.verbose(TAG, "Connected checker: netmon running");

                            // Acts only if no event has selected a network yet: with no active
                            // network it sends onDisconnected(null) as the initial state, else it
                            // processes the active info like any event, without retry.
                            if (selected == -1) {
                                Logger.debug(TAG, "Connected checker: network is not selected yet");
                                NetworkInfo2 ninfo = NetworkMonitorUtils.getActiveNetworkInfo(context);
                                if (ninfo == null) {
                                    Logger.debug(TAG, "Connected checker: has no active network. send dummy onDiconnected event");
                                    if (listener != null) {
                                        listener.onDisconnected(null);
                                    }
                                } else {
                                    Logger.debug(TAG, "Connected checker: has active network. ninfo=[" + ninfo + "]");
                                    onNetworkInfoUpdated(ninfo);
                                }

                            } else {
                                Logger.verbose(TAG, "Connected checker: skip. network is selected");
                            }

                        } else {
                            Logger.verbose(TAG, "Connected checker: skip. netmon stopped");
                        }
                    }
                } catch (InterruptedException ex) {
                    // do nothing
                }
            }
        }.start();

        // Registration can return false; the receiver registered next re-attempts it each time the
        // permission-changed broadcast arrives.
        registerDisplayInfoListener();
        registerDisplayInfoReceiver();
    }

    private void registerDisplayInfoReceiver() {
        // Registered at most once per start and stop cycle, not exported.
        if (displayInfoReceiver == null) {
            displayInfoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    registerDisplayInfoListener();
                }
            };
            context.registerReceiver(displayInfoReceiver, new IntentFilter(PermissionUtils.PERMISSION_CHANGED_ACTION), Context.RECEIVER_NOT_EXPORTED);
        }
    }

    private void registerDisplayInfoListener() {
        // The flag together with the success result keeps the listener from being registered
        // twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !displayListenerRegistered && TelephonyUtils.registerDisplayInfoListener(context, displayInfoListener)) {
            displayListenerRegistered = true;
            Logger.debug(TAG, "registerDisplayInfoListener");
        }
    }

    private void unregisterDefaultNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clears the shared flags so the startup checker and a later start see the monitor as
            // stopped.
            if (defaultNetworkCallback != null) {
                connectivityManager.unregisterNetworkCallback(this.defaultNetworkCallback);
                defaultNetworkCallback = null;
                connReceiverRegistered = false;
                vpnReceiverRegistered = false;
            }
        }
    }

    /**
     * 接続確認タイマーを停止。
     */
    public void stop() {
        Logger.verbose(TAG, "stop");

        // Timers are cancelled first so no delayed disconnect or Wi-Fi connect fires after
        // stopping.
        cancelSkewTimer();
        cancelLazyGuardTimer();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            unregisterDefaultNetworkCallback();
        } else {
            synchronized (connReceiver) {
                if (connReceiverRegistered) {
                    Logger.verbose(TAG, "unregistering conReceiver");

                    context.unregisterReceiver(connReceiver);
                    connReceiverRegistered = false;

                } else {
                    Logger.debug(TAG, "skip unregistering conReceiver");
                }
            }

            synchronized (vpnReceiver) {
                if (vpnReceiverRegistered) {
                    Logger.verbose(TAG, "unregistering vpnReceiver");

                    context.unregisterReceiver(vpnReceiver);
                    vpnReceiverRegistered = false;

                } else {
                    Logger.debug(TAG, "skip unregistering vpnReceiver");
                }
            }
        }

        // Removes the receiver before the listener so a late permission broadcast cannot
        // re-register the listener.
        unregisterDisplayInfoReceiver();
        unregisterDisplayInfoListener();
    }

    private void unregisterDisplayInfoReceiver() {
        if (displayInfoReceiver != null) {
            context.unregisterReceiver(displayInfoReceiver);
            displayInfoReceiver = null;
        }
    }

    private void unregisterDisplayInfoListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && displayListenerRegistered && TelephonyUtils.unregisterDisplayInfoListener(context, displayInfoListener)) {
            displayListenerRegistered = false;
            Logger.debug(TAG, "unregisterDisplayInfoListener");
        }
    }

    /**
     * アクセスモードを変更する。
     *
     * @param mode アクセスモード
     */
    public void setAccessMode( int mode) {
        Logger.verbose(TAG, "setAccessMode: mode=[" + AccessModes.modeName(mode) + "]");

        // Takes effect from the next event; states, selection and timers are left as they are.
        accessMode = mode;
    }

    /**
     * 選択ネットワークを変更する。
     *
     * @param newSelected The new selected network type
     */
    private void setSelected(int newSelected) {
        // Updates the in-memory selection and mirrors new and previous values into two
        // FrameworkCore local int slots; a failure there is logged while the in-memory value still
        // changes.
        Logger.debug(TAG, "setSelected; prev=[" + AccessTypes.toName(selected) + "] -> selected=[" + AccessTypes.toName(newSelected) + "]");

        int prevselected = selected;
        selected = newSelected;
        try {
            settings.setLocalIntValue(65542, newSelected);
            settings.setLocalIntValue(65544, prevselected);
        } catch (Exception ex) {
            Logger.error(TAG, "failed to update access network type", ex);
        }
    }

    /**
     * Get local address of selected interface
     */
    public String getLocalAddress() {
        // The override wins whenever enabled, even if overrideAddress is null; otherwise the
        // address of the selected slot in states, or null when nothing is selected.
        if (overrideEnabled) {
            return overrideAddress;
        }
        if (selected == -1) {
            return null;
        }
        return states[selected].getLocalAddress();
    }

    /**
     * Get whether local address override is enabled
     */
    public boolean isOverrideEnabled() {
        return overrideEnabled;
    }

    /**
     * Enable or disable local address override
     */
    public void setOverrideEnabled(boolean overrideEnabled) {
        this.overrideEnabled = overrideEnabled;
    }

    /**
     * Whether state is CONNECTED
     *
     * @param pstat NetworkInfoBase
     * @return true when Previous state is CONNECTED
     */
    private static boolean isConnected(NetworkInfoBase pstat) {
        // Null counts as not connected, so a missing previous state behaves like a disconnected
        // one.
        return pstat != null && pstat.getConnectionState() == NetworkInfo2.ConnectionState.CONNECTED;
    }

    /**
     * Whether state is not CONNECTED
     *
     * @param pstat NetworkInfoBase
     * @return true when Previous state is not CONNECTED
     */
    private static boolean isNotConnected(NetworkInfoBase pstat) {
        // Exact complement of isConnected: null, SUSPENDED or any other state is not connected.
        return pstat == null || pstat.getConnectionState() != NetworkInfo2.ConnectionState.CONNECTED;
    }

    private static boolean hasValidAddress(NetworkInfoBase info) {
        // Null, empty or "::" addresses fail; used only by isSuspendedWithAddress.
        return info != null && !TextUtils.isEmpty(info.getLocalAddress()) && !"::".equals(info.getLocalAddress());
    }
}
