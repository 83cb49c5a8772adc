package app.network;

import android.os.Bundle;

/**
 * The wrapper object containing the network related information, data and APIs from
 * the internal platform objects to supply them for the clients.
 *
 */
public abstract class NetworkInfoBase {

	/**
	 * -1 means the type is not known; getType returns it as is.
	 */
	private int type = -1;
	private int subtype;
	private NetworkInfo2.ConnectionState state;
	private NetworkInfo2.ConnectionStatus detailedState;
	private boolean available;
	private boolean connected;
	private boolean failover;
	private boolean roaming;
	private boolean vpn;
	private String localAddress;
	private String networkId;	// not copied by the copy constructor
	private Bundle extras;

	/**
	 * Creates copy object using the supplied source.
	 *
	 * @param src The already existing and populated information object that will
	 * be copied into self.
	 */
	protected NetworkInfoBase(NetworkInfoBase src) {
		// A copy has a null networkId, so under isSameNetwork it never matches its source.
		if (src != null) {
			type = src.type;
			subtype = src.subtype;
			state = src.state;
			detailedState = src.detailedState;
			available = src.available;
			connected = src.connected;
			failover = src.failover;
			roaming = src.roaming;
			vpn = src.vpn;
			localAddress = src.localAddress;
			// The Bundle is cloned so that extras put on the copy do not show up in the source.
			extras = (Bundle) src.extras.clone();
		}
	}

	public NetworkInfoBase(NetworkInfo2 ni) {
		// extras must exist before populate, which writes the type names, reason and extra info
		// into it.
		extras = new Bundle();
		populate(ni);
	}

	/**
	 * localAddress is not taken from ni. Subclasses set it through setLocalAddress after this
	 * runs.
	 */
	private void populate(NetworkInfo2 ni)
	{
		type = ni.getType();
		subtype = ni.getSubtype();
		state = ni.getState();
		detailedState = ni.getDetailedState();
		available = ni.isAvailable();
		connected = ni.isConnected();
		failover = ni.isFailover();
		roaming = ni.isRoaming();
		vpn = ni.isVpn();
		networkId = ni.getNetworkId();
		extras.putString("extra-info", ni.getExtraInfo());
		extras.putString("reason", ni.getReason());
		extras.putString("type-name", ni.getTypeName());
		extras.putString("subtype-name", ni.getSubtypeName());
	}

	public abstract boolean isVpnState();
	public abstract boolean isWifi();
	public abstract boolean isCellular();

	public String getLocalAddress() {
		return localAddress;
	}

	/**
	 * Returns the connection state of the network.
	 *
	 * @return the connection state of the network
	 */
	public NetworkInfo2.ConnectionState getConnectionState() {
		return state;
	}

	/**
	 * Returns the network subtype - that is, the specific network transport (Wi-Fi network
	 * type, cell network type, etc.) used by this network.
	 *
	 * @return Network subtype
	 */
	public int getSubtype() {
		return subtype;
	}

	/**
	 * Returns the network type - that is, the specific thing like WIFI, Mobile, etc.
	 *
	 * @return Network type or -1 if not known
	 */
	public int getType() {
		return type;
	}

	/**
	 * Indicates whether network connectivity exists.
	 *
	 * @return true if network connectivity exists
	 */
	public boolean isConnected() {
		return connected;
	}

	public String getExtraInfo() {
		return extras.getString("extra-info");
	}

	public int getIntExtra(String key) {
		return extras.getInt(key);
	}

	public String getStringExtra(String key) {
		return extras.getString(key);
	}

	public void putIntExtra(String key, int value) {
		extras.putInt(key, value);
	}

	public void putStringExtra(String key, String value) {
		extras.putString(key, value);
	}

	protected void setLocalAddress(String laddress) {
		localAddress = laddress;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("type=[").append(extras.getString("type-name")).append("], ");
		result.append("subtype=[").append(extras.getString("subtype-name")).append("], ");
		result.append("state=[").append(state).append("], ");
		result.append("detail=[").append(detailedState).append("], ");
		result.append("connected=[").append(connected).append("], ");
		result.append("failover=[").append(failover).append("], ");
		result.append("roaming=[").append(roaming).append("], ");
		result.append("isVpn=[").append(vpn).append("], ");
		result.append("networkId=[").append(networkId).append("], ");

		// Extra info and reason are printed only when present; the local address is printed even
		// when null.
		String extra = extras.getString("extra-info");
		if (extra != null) {
			result.append("extra=[").append(extra).append("], ");
		}
		String reason = extras.getString("reason");
		if (reason != null) {
			result.append("reason=[").append(reason).append("], ");
		}
		result.append("local=[").append(localAddress).append("], ");
		return result.toString();
	}
}
