/*
 * Describes a VPN running over a regular network. The base copy constructor copies the regular
 * info's fields, then a VPN state code and profile are kept and the local address is replaced. It
 * always reports VPN state and never Wi-Fi or cellular. toString puts the state name and profile
 * before the base text.
 */
package app.network;

import android.net.ConnectivityManager;

public class VpnNetworkInfo extends NetworkInfoBase {

	private int vpnState;
	private String profile;

	public VpnNetworkInfo(int vpnState, String profile, String localAddress, NetworkInfoBase regularNI) {
		super(regularNI);
		this.vpnState = vpnState;
		this.profile = profile;
		setLocalAddress(localAddress);
	}

	private VpnNetworkInfo(VpnNetworkInfo src) {
		super(src);
		vpnState = src.vpnState;
		profile = src.profile;
	}

	@Override
	public boolean isVpnState() {
		return true;
	}

	@Override
	public boolean isWifi() {
		return false;
	}

	@Override
	public boolean isCellular() {
		return false;
	}

	@Override
	public VpnNetworkInfo clone() {
		return new VpnNetworkInfo(this);
	}

	/**
	 * Maps the copied platform type to a code: mobile gives 0, Wi-Fi 1 and WiMAX 6. Any other
	 * type, including an unknown -1, gives -1.
	 */
	public int getVpnTypeCode() {
		int netType = getType();
		switch (netType) {
		case ConnectivityManager.TYPE_MOBILE:
			return 0;
		case ConnectivityManager.TYPE_WIFI:
			return 1;
		case ConnectivityManager.TYPE_WIMAX:
			return 6;
		default:
			return -1;
		}
	}

	/**
	 * Any code outside 0 to 5 gives UNKNOWN.
	 */
	public static String stateToString(int vpnState) {
		switch (vpnState) {
		case 4:
			return "IDLE";
		case 0:
			return "CONNECTING";
		case 3:
			return "CONNECTED";
		case 1:
			return "DISCONNECTING";
		case 2:
			return "CANCELLED";
		case 5:
			return "UNUSABLE";
		default:
			return "UNKNOWN";
		}
	}

	@Override
	public String toString() {
		String result = "vpnState=[" + stateToString(vpnState) + "], "
				+ "profile=[" + profile + "]; " + super.toString();
		return result;
	}
}
