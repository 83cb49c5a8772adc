package app.network;

import static android.os.Build.VERSION.SDK_INT;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.net.InetAddress;
import java.util.HashMap;

import app.network.NetworkInfo2.ConnectionStatus;
import util.Logger;
import util.NetworkUtils;
import util.TelephonyUtils;

/**
 * A class that provides utility methods related to network monitoring.
 * Includes methods for obtaining network state from platform-specific objects
 * and resolving network addresses in the context of VPNs.
 */
public class NetworkMonitorUtils
{

	private static final String TAG = "NetworkMonitorUtils";

	// Maps of platform network states to the library's states (filled only below API 29)
	private static final HashMap<NetworkInfo.State, NetworkInfo2.ConnectionState> stateMap;
	private static final HashMap<NetworkInfo.DetailedState, NetworkInfo2.ConnectionStatus> detailedStateMap;

	static {
		stateMap = new HashMap<NetworkInfo.State, NetworkInfo2.ConnectionState>();
		detailedStateMap = new HashMap<NetworkInfo.DetailedState, NetworkInfo2.ConnectionStatus>();

		// Runs after both maps are assigned, because initStateMaps writes into them. On API 29 or
		// higher it leaves both maps empty.
		initStateMaps();
	}

	/**
	 * Conversion from the framework {@code NetworkInfo} object to the library
	 * {@code NetworkInfo2} object.
	 *
	 * @param context The application {@code Context}.
	 * @param ni The {@code NetworkInfo} object to convert.
	 * @return The converted {@code NetworkInfo2} object, or {@code null} on API 29 or higher.
	 */
	public static NetworkInfo2 fromNetworkInfo(Context context, Object ni)
	{

		// The instanceof test also turns a null argument into a null result, so callers may pass
		// the possibly null result of getNetworkInfo directly.
		if (!(ni instanceof NetworkInfo)) {
			return null;
		}
		// The state maps are empty from API 29, so conversion stops here instead of producing a
		// null detailed state.
		if (SDK_INT >= 29) {
			return null;
		}
		NetworkInfo networkInfo = (NetworkInfo) ni;
		NetworkInfo2 networkInfo2 = new NetworkInfo2(networkInfo.getType(), networkInfo.getSubtype(), networkInfo.getTypeName(), networkInfo.getSubtypeName());
		// A detailed state with no entry in detailedStateMap is stored as null.
		networkInfo2.setDetails(detailedStateMap.get(networkInfo.getDetailedState()), networkInfo.getReason(), networkInfo.getExtraInfo());
		networkInfo2.setFailover(networkInfo.isFailover());
		networkInfo2.setAvailable(networkInfo.isAvailable());
		networkInfo2.setRoaming(networkInfo.isRoaming());

		// Retrieve the local network address
		if (networkInfo2.getType() == ConnectivityManager.TYPE_WIFI) {

			WifiInfo wifiInfo = getWifiInfoLegacy(context);
			String laddr = getIpAddressString(wifiInfo);
			networkInfo2.setLocalAddress(laddr);
			networkInfo2.setWifiInfo(wifiInfo);
		}
		return networkInfo2;
	}

	/**
	 * Reads the IPv4 address of physNetworkInterface. If the first read is exactly "::" while a
	 * VPN is on top of a handled network type, it reads again up to five times, 100 ms apart,
	 * until it gets a non-empty value other than "::". This can block the caller for about half a
	 * second. If every retry fails, "::" is returned. An empty or null first read is returned
	 * without retrying.
	 */
	public static String getLocalAddressWithRetry(boolean currentlyVpnOnTheTop, int networkType, String physNetworkInterface) {
		String laddr = NetworkUtils.getActiveLocalIpv4Async(physNetworkInterface);

		Logger.debug(TAG, "onNetworkInfoUpdated laddr: " + laddr);
		if ("::".equals(laddr) && currentlyVpnOnTheTop && isVpnType(networkType)) {
			String resultLaddr = laddr;
			final int MAX_RETRIES = 5;
			for (int i = MAX_RETRIES; i > 0; i--) {
				String newLaddr = NetworkUtils.getActiveLocalIpv4Async(physNetworkInterface);
				if (!TextUtils.isEmpty(newLaddr) && !"::".equals(newLaddr)) {
					Logger.debug(TAG, "onNetworkInfoUpdated retry laddr: " + newLaddr);
					resultLaddr = newLaddr;
					break;
				}
				// The pause also follows the last failed attempt. An interrupt only shortens one
				// pause; the retries continue.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			laddr = resultLaddr;
		}
		return laddr;
	}


	/**
	 * Like getLocalAddressWithRetry, but it also reconciles the address read from
	 * physNetworkInterface with the one carried by the network event. Without a VPN on top of a
	 * handled type, the read value is returned and the event address is ignored.
	 */
	public static String resolveLocalAddressOverride(boolean currentlyVpnOnTheTop, int networkType, String physNetworkInterface, String localAddressFromNWEvent) {
		String laddr = NetworkUtils.getActiveLocalIpv4Async(physNetworkInterface);

		Logger.verbose(TAG, "onNetworkInfoUpdated laddr: " + laddr + " localAddressFromNWEvent: " + localAddressFromNWEvent);
		// Because && binds tighter than ||, this reads: (read address empty or "::", or a usable
		// event address that differs from it) and VPN on top and handled type.
		if ((TextUtils.isEmpty(laddr) || "::".equals(laddr) ||
				!TextUtils.isEmpty(localAddressFromNWEvent) && !"::".equals(localAddressFromNWEvent) &&
						!localAddressFromNWEvent.equals(laddr)) && currentlyVpnOnTheTop && isVpnType(networkType)) {
			String resultLaddr = laddr;
			final int MAX_RETRIES = 5;
			// Here the pause comes before each read, giving five reads over about 500 ms. A read
			// is accepted only if it is usable and matches the event address, or if the event
			// address itself is unusable.
			for (int i = MAX_RETRIES; i > 0; i--) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				String newLaddr = NetworkUtils.getActiveLocalIpv4Async(physNetworkInterface);
				if (!TextUtils.isEmpty(newLaddr) && !"::".equals(newLaddr) &&
						(TextUtils.isEmpty(localAddressFromNWEvent) || "::".equals(localAddressFromNWEvent) ||
								localAddressFromNWEvent.equals(newLaddr))) {
					Logger.debug(TAG, "onNetworkInfoUpdated retry laddr: " + newLaddr);
					resultLaddr = newLaddr;
					break;
				}
			}
			laddr = resultLaddr;

			// A usable event address wins over whatever was read, so in that case the result
			// always equals it. The retries decide the result only when the event address is empty
			// or "::".
			if (!TextUtils.isEmpty(localAddressFromNWEvent) && !"::".equals(localAddressFromNWEvent) &&
					!localAddressFromNWEvent.equals(laddr)) {
				Logger.verbose(TAG, "onNetworkInfoUpdated override local address from: " + laddr + " to " + localAddressFromNWEvent);
				laddr = localAddressFromNWEvent;
			}
		}
		return laddr;
	}


	/**
	 * Obtains {@code NetworkInfo} from active data network.
	 *
	 * @param context The application {@code Context}.
	 * @return Returns {@code NetworkInfo} object for the currently active network,
	 * if there's any.
	 *
	 * Returns {@code null} if there's no such network connected.
	 */
	public static NetworkInfo2 getActiveNetworkInfo(final Context context)
	{
		if (context == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// From API 29 the active network is used directly. While a VPN is active this may be the
		// VPN network, which getNetworkInfoCompat reports only if it also has a Wi-Fi or cellular
		// transport.
		if (SDK_INT >= 29) {
			Network network = manager.getActiveNetwork();
			if (network == null) {
				return null;
			}
			return getNetworkInfoCompat(context, network, null, null);
		} else {
			return getActiveNetworkInfoOnVpn(context);
		}
	}

	/**
	 * Obtains {@code NetworkInfo} from the connected data network, preferring Wi-Fi
	 * over mobile, and marks it as VPN if a VPN network is present.
	 *
	 * @param context The application {@code Context}.
	 * @return Returns {@code NetworkInfo} object for the connected data network,
	 * if there's any, whether or not a VPN is running on top of it.
	 *
	 * Returns {@code null} if there's no such network connected.
	 */
	public static NetworkInfo2 getActiveNetworkInfoOnVpn(final Context context)
	{
		NetworkInfo2 resultNetInfo = null;

		if (context != null) {

			final ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			Network connNwV23 = null;
			Network mobileNw = null;
			Network vpnNwV23 = null;

			// Go through all networks to find the 'real' data network, even on VPN.
			Network[] allNetworks = getAllNetworks(context);
			// When several networks share a transport, the last one in the array wins. A VPN
			// network is only recorded, never chosen as the data network.
			for (Network nw : allNetworks != null ? allNetworks : new Network[0]) {
				if (nw != null) {
					NetworkCapabilities capabilities = cm.getNetworkCapabilities(nw);
					if (capabilities == null) {
						continue;
					}
					boolean wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
					boolean mobile = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
					boolean vpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
					boolean isInternet = capabilities.hasCapability(12);
					if (wifi && isInternet) {
						connNwV23 = nw;
					}
					if (mobile && isInternet) {
						mobileNw = nw;
					}
					if (vpn) {
						vpnNwV23 = nw;
					}
				}
			}

			// Wi-Fi is preferred even when mobile data is also up.
			if (connNwV23 == null) {
				// No Wi-Fi network, fall back to mobile
				connNwV23 = mobileNw;
			}
			Network actualConnectedNetwork = connNwV23;
			if (actualConnectedNetwork != null) {
				// API 29 and 30 also reach this branch, since getAllNetworks still returns
				// networks up to API 30.
				if (SDK_INT >= 29) {
					resultNetInfo = getNetworkInfoCompat(context, actualConnectedNetwork, null, null);
				} else {
					// Obtain the non-VPN Network object and make the NetworkInfo object
					NetworkInfo platformNI = getNetworkInfoFrom(actualConnectedNetwork, cm);
					resultNetInfo = NetworkMonitorUtils.fromNetworkInfo(context, platformNI);
					if (resultNetInfo != null) {
						// Network.toString() serves as the ID that isSameNetwork compares.
						resultNetInfo.setNetworkId(actualConnectedNetwork.toString());
					}
				}
			}
			// The VPN flag is set whenever any VPN network exists, whichever data network it runs
			// over.
			if (resultNetInfo != null && vpnNwV23 != null) {
				resultNetInfo.setVpn(true);
				// Replace ID with VPN ID. This way we can easily detect change in VPN
				resultNetInfo.setNetworkId(vpnNwV23.toString());
			}
		}

		Logger.info(TAG, "getActiveNetworkInfoOnVpn connected network: " + IntentActions.typeName(resultNetInfo != null ? resultNetInfo.getType() : -1) +
						" isVpn: " + (resultNetInfo != null && resultNetInfo.isVpn()));
		return resultNetInfo;
	}

	// Returns the currently known networks, or null on API 31 or higher
	private static Network[] getAllNetworks(Context context)
	{
		Network[] networks = null;
		if (context != null && SDK_INT <= 30) {
			final ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				networks = cm.getAllNetworks();
			}
		}
		return networks;
	}


	/**
	 * Builds a {@code NetworkInfo2} for the given {@code Network} from its capabilities
	 * and link properties, without the deprecated {@code NetworkInfo}-returning methods.
	 *
	 * @param context The application {@code Context}.
	 * @return The network info for a Wi-Fi or mobile network, {@code null} otherwise.
	 */
	public static NetworkInfo2 getNetworkInfoCompat(final Context context, final Network nw,
			NetworkCapabilities capabilities, LinkProperties lp)
	{
		NetworkInfo2 networkInfo = null;
		if (context != null && nw != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Callers that already hold capabilities or link properties, such as a network
			// callback, pass them in. Otherwise they are queried here.
			if (capabilities == null) {
				capabilities = cm.getNetworkCapabilities(nw);
			}
			if (lp == null) {
				lp = cm.getLinkProperties(nw);
			}
			// Both are required; a network missing either gives null.
			if (capabilities != null && lp != null) {
				int type = -1;
				int subtype = 0;
				ConnectionStatus detailedState = ConnectionStatus
						.DISCONNECTED;

				InetAddress ia = NetworkUtils.getInetAddressFromLinkProperties(lp);
				String iaHostAddress = ia != null ? ia.getHostAddress() : null;
				boolean isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
				boolean isMobile = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
				boolean isVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
				if (isVpn) {
					Logger.info(TAG, "getAvailableNetworkInfoCompat Wifi/Mobile && VPN=ON");
				}
				String typeName = "";
				String subtypeName = "";
				String extraInfo = null;
				String reason = null;
				WifiInfo wifiInfo = null;
				// Only Wi-Fi and mobile networks are reported
				if (isWifi) {
					// Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports
					// is reported as Wi-Fi.
					detailedState = ConnectionStatus.CONNECTED;
					type = ConnectivityManager.TYPE_WIFI;
					typeName = IntentActions.typeName(type);
					wifiInfo = getWifiInfo(context, capabilities);
				} else if (isMobile) {
					detailedState = ConnectionStatus.CONNECTED;
					type = ConnectivityManager.TYPE_MOBILE;
					typeName = IntentActions.typeName(type);
					// The subtype comes from TelephonyUtils, not from nw.
					subtype = TelephonyUtils.getNetworkType();
					subtypeName = CellularNetworkState.getNetworkTypeName(subtype);
					extraInfo = getExtraInfoOf(nw, cm);
				}

				// A network with neither Wi-Fi nor cellular transport stays DISCONNECTED and gives
				// null. The reason is always null on this path.
				if (ConnectionStatus.CONNECTED == detailedState) {
					networkInfo = new NetworkInfo2(type, subtype, typeName, subtypeName);
					networkInfo.setDetails(detailedState, reason, extraInfo);
					networkInfo.setNetworkId(nw.toString());
					networkInfo.setAvailable(true);
					networkInfo.setVpn(isVpn);
					networkInfo.setLocalAddress(iaHostAddress);
					networkInfo.setWifiInfo(wifiInfo);
				}
			}
		}
		Logger.info(TAG, "getAvailableNetworkInfoCompat network: " + (networkInfo != null ? IntentActions.typeName(networkInfo.getType()) + " isVpn: " + networkInfo.isVpn() : (String) null));
		// Return the selected network
		return networkInfo;
	}

	private static String getExtraInfoOf(Network nw, ConnectivityManager cm) {
		NetworkInfo nwi = getNetworkInfoFrom(nw, cm);
		return nwi != null ? nwi.getExtraInfo() : null;
	}

	/**
	 * Any exception from the lookup is logged and turned into null.
	 */
	private static NetworkInfo getNetworkInfoFrom(Network nw, ConnectivityManager cm) {
		NetworkInfo nwi = null;
		try {
			nwi = cm.getNetworkInfo(nw);
		} catch (Exception e) {
			Logger.error(TAG, "Failed to get NetworkInfo from network: " + nw);
		}
		return nwi;
	}

	private static String getIpAddressString(WifiInfo wifiInfo) {
		String ipAddress = null;
		// The int address from WifiInfo is read only up to API 30; above that the result is null.
		if (wifiInfo != null && SDK_INT <= 30) {
			ipAddress = NetworkUtils.getHostAddressOrNull(NetworkUtils.intToInetAddress(wifiInfo.getIpAddress()));
		}
		return ipAddress;
	}

	private static WifiInfo getWifiInfo(Context context, NetworkCapabilities capabilities) {
		// From API 31 WifiInfo comes from the capabilities' transport info. Its location-sensitive
		// fields, such as SSID and BSSID, are redacted unless the callback was registered with
		// FLAG_INCLUDE_LOCATION_INFO.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return getWifiInfoFromTransport(capabilities);
		} else {
			return getWifiInfoLegacy(context);
		}
	}

	private static WifiInfo getWifiInfoLegacy(Context context) {
		WifiInfo wifiInfo = null;
		// Limited to API 30 or lower; otherwise null is returned.
		if (context != null && SDK_INT <= 30) {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiInfo = wifiManager.getConnectionInfo();
		}
		return wifiInfo;
	}

	private static WifiInfo getWifiInfoFromTransport(NetworkCapabilities capabilities) {
		WifiInfo transportInfo = null;
		if (capabilities != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			TransportInfo ti = capabilities.getTransportInfo();
			// Transport info of another kind, or none, gives null.
			if (ti instanceof WifiInfo) {
				transportInfo = (WifiInfo) ti;
			}
		}
		return transportInfo;
	}

	/**
	 * Network callback that forwards all notifications to a wrapped callback.
	 * On API 31 or higher it is created with {@code FLAG_INCLUDE_LOCATION_INFO}.
	 */
	@RequiresApi(api = Build.VERSION_CODES.Q)
	public static class NetworkCallbackWrapper extends ConnectivityManager.NetworkCallback {

		/**
		 * May be null. Every forward checks it, so a null wrapped callback simply drops
		 * notifications.
		 */
		private final ConnectivityManager.NetworkCallback wrapped;

		private NetworkCallbackWrapper(ConnectivityManager.NetworkCallback wrapped) {
			this.wrapped = wrapped;
		}

		/**
		 * Wraps the provided callback.
		 *
		 * @param nc The original {@code NetworkCallback} implementation supplied by the user.
		 * @return The instance of the wrapper class to be supplied to the {@link ConnectivityManager}
		 */
		public static NetworkCallbackWrapper wrap(ConnectivityManager.NetworkCallback nc) {
			// From API 31 the flagged constructor is used, so forwarded capabilities keep
			// location-sensitive Wi-Fi details.
			return SDK_INT >= Build.VERSION_CODES.S
					? new NetworkCallbackWrapper(nc, FLAG_INCLUDE_LOCATION_INFO)
					: new NetworkCallbackWrapper(nc);
		}

		@RequiresApi(api = Build.VERSION_CODES.S)
		private NetworkCallbackWrapper(ConnectivityManager.NetworkCallback callback, int flags) {
			super(flags);
			this.wrapped = callback;
		}

		@Override
		public void onAvailable(@NonNull Network network) {
			if (wrapped != null) {
				wrapped.onAvailable(network);
			}
		}

		@Override
		public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
			if (wrapped != null) {
				wrapped.onBlockedStatusChanged(network, blocked);
			}
		}

		@Override
		public void onCapabilitiesChanged(@NonNull Network network,
				@NonNull NetworkCapabilities networkCapabilities) {
			if (wrapped != null) {
				wrapped.onCapabilitiesChanged(network, networkCapabilities);
			}
		}

		@Override
		public void onLinkPropertiesChanged(@NonNull Network network,
				@NonNull LinkProperties linkProperties) {
			if (wrapped != null) {
				wrapped.onLinkPropertiesChanged(network, linkProperties);
			}
		}

		@Override
		public void onLosing(@NonNull Network network, int maxMsToLive) {
			if (wrapped != null) {
				wrapped.onLosing(network, maxMsToLive);
			}
		}

		@Override
		public void onLost(@NonNull Network network) {
			if (wrapped != null) {
				wrapped.onLost(network);
			}
		}

		@Override
		public void onUnavailable() {
			if (wrapped != null) {
				wrapped.onUnavailable();
			}
		}
	}

	/**
	 * Answers whether the two supplied {@code NetworkInfo2} objects
	 * represent the same network.
	 * Compares based on their {@link NetworkInfo2#getNetworkId()}.
	 *
	 * @param source One of the two compared objects - usually older version of {@code NetworkInfo2}
	 * @param target One of the two compared objects - usually newer version of {@code NetworkInfo2}
	 * @return {@code TRUE} if both objects have the same non-null ID, {@code FALSE} otherwise.
	 */
	public static boolean isSameNetwork(NetworkInfo2 source, NetworkInfo2 target) {
		// Two infos without an ID never match, not even each other. The ID is Network.toString(),
		// or the VPN network's ID when a VPN exists, so moving onto or off a VPN counts as a
		// network change.
		if (source != null && target != null && source.getNetworkId() != null && target.getNetworkId() != null) {
			return source.getNetworkId().equals(target.getNetworkId());
		}
		// Can't determine if reasonably matching
		return false;
	}

	/**
	 * Answers whether the two supplied {@code NetworkInfo2} objects
	 * represent the same network of the same type.
	 *
	 * @param source One of the two compared objects - usually older version of {@code NetworkInfo2}
	 * @param target One of the two compared objects - usually newer version of {@code NetworkInfo2}
	 * @return {@code TRUE} if both objects have the same network ID and the same network type.
	 */
	public static boolean isSameNetworkAndType(NetworkInfo2 source, NetworkInfo2 target) {
		boolean isSameNetwork = isSameNetwork(source, target);
		if (!isSameNetwork) {
			return false;
		}
		// Both are non-null here, since isSameNetwork returned true.
		return source.getType() == target.getType();
	}

	/**
	 * Tells whether the supplied network is of a type which is handled.
	 *
	 * @param networkType The type obtained from {@code NetworkInfo}
	 * @return True if the type is mobile, Wi-Fi, mobile HIPRI or WiMAX, false otherwise
	 */
	public static boolean isVpnType(int networkType) {
		return networkType == ConnectivityManager.TYPE_MOBILE || networkType == ConnectivityManager.TYPE_WIFI
				|| networkType == ConnectivityManager.TYPE_MOBILE_HIPRI || networkType == ConnectivityManager.TYPE_WIMAX;
	}

	// -----------------------------------------------------------------------------------
	// Private utils
	// -----------------------------------------------------------------------------------

	private static void initStateMaps()
	{
		// On API 29 or higher the maps stay empty; fromNetworkInfo returns before consulting them.
		if (SDK_INT >= 29) {
			return;
		}
		stateMap.put(NetworkInfo.State.CONNECTED, NetworkInfo2.ConnectionState.CONNECTED);
		stateMap.put(NetworkInfo.State.CONNECTING, NetworkInfo2.ConnectionState.CONNECTING);
		stateMap.put(NetworkInfo.State.DISCONNECTED, NetworkInfo2.ConnectionState.DISCONNECTED);
		stateMap.put(NetworkInfo.State.DISCONNECTING, NetworkInfo2.ConnectionState.DISCONNECTING);
		stateMap.put(NetworkInfo.State.SUSPENDED, NetworkInfo2.ConnectionState.SUSPENDED);
		stateMap.put(NetworkInfo.State.UNKNOWN, NetworkInfo2.ConnectionState.UNKNOWN);

		detailedStateMap.put(NetworkInfo.DetailedState.IDLE, ConnectionStatus.IDLE);
		detailedStateMap.put(NetworkInfo.DetailedState.SCANNING, ConnectionStatus.SCANNING);
		detailedStateMap.put(NetworkInfo.DetailedState.CONNECTING, ConnectionStatus.CONNECTING);
		detailedStateMap.put(NetworkInfo.DetailedState.AUTHENTICATING, ConnectionStatus.AUTHENTICATING);
		detailedStateMap.put(NetworkInfo.DetailedState.OBTAINING_IPADDR, ConnectionStatus.OBTAINING_IPADDR);
		detailedStateMap.put(NetworkInfo.DetailedState.CONNECTED, ConnectionStatus.CONNECTED);
		detailedStateMap.put(NetworkInfo.DetailedState.SUSPENDED, ConnectionStatus.SUSPENDED);
		detailedStateMap.put(NetworkInfo.DetailedState.DISCONNECTING, ConnectionStatus.DISCONNECTING);
		detailedStateMap.put(NetworkInfo.DetailedState.DISCONNECTED, ConnectionStatus.DISCONNECTED);
		detailedStateMap.put(NetworkInfo.DetailedState.FAILED, ConnectionStatus.FAILED);
		detailedStateMap.put(NetworkInfo.DetailedState.BLOCKED, ConnectionStatus.BLOCKED);
		detailedStateMap.put(NetworkInfo.DetailedState.VERIFYING_POOR_LINK, ConnectionStatus.VERIFYING_POOR_LINK);
		detailedStateMap.put(NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK, ConnectionStatus.CAPTIVE_PORTAL_CHECK);
	}
}
