/*
 * Wraps a NetworkInfo2 snapshot with a caller-supplied local address as a network that always
 * reports cellular, never Wi-Fi or VPN; clone copies it through the base copy constructor.
 */
package app.network;

public class GenericNetworkInfo extends NetworkInfoBase {

	public GenericNetworkInfo(NetworkInfo2 regularNI, String localAddress) {
		super(regularNI);
		setLocalAddress(localAddress);
	}

	private GenericNetworkInfo(GenericNetworkInfo src) {
		super(src);
	}

	@Override
	public boolean isVpnState() {
		return false;
	}

	@Override
	public boolean isWifi() {
		return false;
	}

	@Override
	public boolean isCellular() {
		return true;
	}

	@Override
	public GenericNetworkInfo clone() {
		return new GenericNetworkInfo(this);
	}

	@Override
	public String toString() {
		String result = super.toString();
		return result;
	}
}
