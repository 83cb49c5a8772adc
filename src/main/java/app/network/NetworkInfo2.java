/*
 * Keeps one network's connection description: type and subtype fixed at construction, plus a
 * mutable coarse state, detailed state, flags, id, local address and Wi-Fi info. The coarse state
 * is assigned only in setDetails (or its alias setStatus), which derives it from the detailed
 * state through a static table, so the two agree once a detail has been set. Every mutable field
 * is read and written under the instance lock. The four final fields need no lock.
 */
package app.network;

import android.net.wifi.WifiInfo;

import java.util.EnumMap;

/**
 * The app's own copy of a platform NetworkInfo: type and subtype with their names, the
 * connection state and its detail, and what the monitor adds (network id, VPN flag, local
 * address, Wi-Fi info).
 */
public class NetworkInfo2 {

    /** Coarse connection state, as android.net.NetworkInfo.State. */
    public enum ConnectionState {
        CONNECTING, CONNECTED, SUSPENDED, DISCONNECTING, DISCONNECTED, UNKNOWN
    }

    /** Detailed connection state, as android.net.NetworkInfo.DetailedState. */
    public enum ConnectionStatus {
        IDLE, SCANNING, CONNECTING, AUTHENTICATING, OBTAINING_IPADDR, CONNECTED, SUSPENDED,
        DISCONNECTING, DISCONNECTED, FAILED, BLOCKED, VERIFYING_POOR_LINK, CAPTIVE_PORTAL_CHECK
    }

    /**
     * Covers every ConnectionStatus value, so a non-null detail always yields a non-null coarse
     * state; UNKNOWN is never a target and appears only before the first setDetails.
     */
    private static final EnumMap<ConnectionStatus, ConnectionState> stateMap =
            new EnumMap<ConnectionStatus, ConnectionState>(ConnectionStatus.class);

    static {
        stateMap.put(ConnectionStatus.IDLE, ConnectionState.DISCONNECTED);
        stateMap.put(ConnectionStatus.SCANNING, ConnectionState.DISCONNECTED);
        stateMap.put(ConnectionStatus.CONNECTING, ConnectionState.CONNECTING);
        stateMap.put(ConnectionStatus.AUTHENTICATING, ConnectionState.CONNECTING);
        stateMap.put(ConnectionStatus.OBTAINING_IPADDR, ConnectionState.CONNECTING);
        stateMap.put(ConnectionStatus.VERIFYING_POOR_LINK, ConnectionState.CONNECTING);
        stateMap.put(ConnectionStatus.CAPTIVE_PORTAL_CHECK, ConnectionState.CONNECTING);
        stateMap.put(ConnectionStatus.CONNECTED, ConnectionState.CONNECTED);
        stateMap.put(ConnectionStatus.SUSPENDED, ConnectionState.SUSPENDED);
        stateMap.put(ConnectionStatus.DISCONNECTING, ConnectionState.DISCONNECTING);
        stateMap.put(ConnectionStatus.DISCONNECTED, ConnectionState.DISCONNECTED);
        stateMap.put(ConnectionStatus.FAILED, ConnectionState.DISCONNECTED);
        stateMap.put(ConnectionStatus.BLOCKED, ConnectionState.DISCONNECTED);
    }

    /**
     * Fixed at construction, which is why their getters are not synchronized.
     */
    private final int type;
    private final int subtype;
    private final String typeName;
    private final String subtypeName;
    /**
     * Until setDetails runs, state is UNKNOWN while detailedState is IDLE, a pair the table never
     * produces because IDLE maps to DISCONNECTED.
     */
    private ConnectionState state = ConnectionState.UNKNOWN;
    private ConnectionStatus detailedState = ConnectionStatus.IDLE;
    private String reason;
    private String extraInfo;
    private boolean available;
    private boolean failover;
    private boolean roaming;
    private boolean vpn;
    private String networkId;
    private String localAddress;
    private boolean localAddressFlag;
    private WifiInfo wifiInfo;

    public NetworkInfo2(int type, int subtype, String typeName, String subtypeName) {
        this.type = type;
        this.subtype = subtype;
        this.typeName = typeName;
        this.subtypeName = subtypeName;
    }

    public int getType() {
        return type;
    }

    public int getSubtype() {
        return subtype;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getSubtypeName() {
        return subtypeName;
    }

    public synchronized ConnectionState getState() {
        return state;
    }

    public synchronized ConnectionStatus getDetailedState() {
        return detailedState;
    }

    /**
     * Sets the detailed state; the coarse state follows from it. A null detail leaves the coarse
     * state null too.
     */
    public synchronized void setDetails(ConnectionStatus detailedState, String reason, String extraInfo) {
        this.detailedState = detailedState;
        // Example: OBTAINING_IPADDR maps to CONNECTING, so isConnected stays false until a
        // CONNECTED detail arrives; FAILED and BLOCKED both collapse to DISCONNECTED.
        this.state = detailedState != null ? stateMap.get(detailedState) : null;
        this.reason = reason;
        this.extraInfo = extraInfo;
    }

    /**
     * Same effect as setDetails, and it takes the lock through that call.
     */
    public void setStatus(ConnectionStatus detailedState, String reason, String extraInfo) {
        setDetails(detailedState, reason, extraInfo);
    }

    /**
     * True only for the coarse CONNECTED state; CONNECTING, SUSPENDED and UNKNOWN all give false.
     */
    public synchronized boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    public synchronized String getReason() {
        return reason;
    }

    public synchronized String getExtraInfo() {
        return extraInfo;
    }

    public synchronized boolean isAvailable() {
        return available;
    }

    public synchronized void setAvailable(boolean available) {
        this.available = available;
    }

    public synchronized boolean isFailover() {
        return failover;
    }

    public synchronized void setFailover(boolean failover) {
        this.failover = failover;
    }

    public synchronized boolean isRoaming() {
        return roaming;
    }

    public synchronized void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }

    public synchronized boolean isVpn() {
        return vpn;
    }

    public synchronized void setVpn(boolean vpn) {
        this.vpn = vpn;
    }

    /**
     * Whether the local address has to be read past a VPN on top of this network.
     */
    public synchronized boolean isLocalAddressSupported() {
        // Returns the VPN flag itself, so it always equals isVpn().
        return vpn;
    }

    public synchronized String getNetworkId() {
        return networkId;
    }

    public synchronized void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public synchronized String getLocalAddress() {
        return localAddress;
    }

    public synchronized void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
        // The flag follows the address: a null address clears it, and any other value sets it.
        this.localAddressFlag = localAddress != null;
    }

    public synchronized boolean hasLocalAddress() {
        return localAddressFlag;
    }

    /**
     * Changes the flag without touching the address, so hasLocalAddress() can disagree with
     * getLocalAddress() until setLocalAddress runs again.
     */
    public synchronized void setLocalAddressFlag(boolean hasLocalAddress) {
        this.localAddressFlag = hasLocalAddress;
    }

    public synchronized WifiInfo getWifiInfo() {
        return wifiInfo;
    }

    public synchronized void setWifiInfo(WifiInfo wifiInfo) {
        this.wifiInfo = wifiInfo;
    }

    @Override
    public synchronized String toString() {
        // Built under the lock so every field comes from the same moment; a null reason prints as
        // (unspecified) and a null extra as (none), while a null id or address prints as null.
        return "type: " + typeName + "[" + subtypeName + "], state: " + state + "/" + detailedState
                + ", reason: " + (reason == null ? "(unspecified)" : reason)
                + ", extra: " + (extraInfo == null ? "(none)" : extraInfo)
                + ", failover: " + failover + ", available: " + available + ", roaming: " + roaming
                + ", vpn: " + vpn + ", id: " + networkId + ", local: " + localAddress;
    }
}
