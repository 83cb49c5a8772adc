/*
 * Builds a Wi-Fi view of a NetworkInfo2. After the base constructor creates and fills the extras
 * bundle, the SSID, BSSID, network id and RSSI from the attached WifiInfo are added to it. Because
 * these values sit in the bundle, they carry over when clone copies the bundle. It always reports
 * Wi-Fi only.
 */
package app.network;

import android.net.wifi.WifiInfo;

import androidx.annotation.Nullable;

public class WifiNetworkInfo extends NetworkInfoBase {

	public WifiNetworkInfo(NetworkInfo2 regularNI, String localAddress) {
		super(regularNI);
		addWifiDetails(regularNI.getWifiInfo());
		setLocalAddress(localAddress);
	}

	private WifiNetworkInfo(WifiNetworkInfo src) {
		super(src);
	}

	/**
	 * Strips one pair of surrounding double quotes, so "Home" with its quotes becomes Home. A
	 * single quote character or an unquoted name comes back unchanged, and a null WifiInfo gives
	 * null.
	 */
	private String getCleanSsid(@Nullable WifiInfo wifiInfo) {
		String ssid = null;
		if (wifiInfo != null) {
			ssid = wifiInfo.getSSID();
			if (ssid != null && ssid.length() >= 2 &&
					ssid.startsWith("\"") && ssid.endsWith("\"")) {
				ssid = ssid.substring(1, ssid.length() - 1);
			}
		}
		return ssid;
	}

	private void addWifiDetails(@Nullable WifiInfo wifiInfo) {
		if (wifiInfo != null) {
			putStringExtra("wifi-ssid", getCleanSsid(wifiInfo));
			putStringExtra("wifi-bssid", wifiInfo.getBSSID());
			putIntExtra("wifi-nw-id", wifiInfo.getNetworkId());
			putIntExtra("wifi-rssi", wifiInfo.getRssi());
		}
	}

	@Override
	public boolean isVpnState() {
		return false;
	}

	@Override
	public boolean isWifi() {
		return true;
	}

	@Override
	public boolean isCellular() {
		return false;
	}

	@Override
	public WifiNetworkInfo clone() {
		return new WifiNetworkInfo(this);
	}

	@Override
	public String toString() {
		String result = super.toString() + "state=[" + getIntExtra("wifi-state") + "], "
				+ "ssid=[" + getStringExtra("wifi-ssid") + "], "
				+ "bssid=[" + getStringExtra("wifi-bssid") + "], ";
		return result;
	}
}
