/*
 * Extends NetworkInfoBase for mobile data. The constructor takes the phone type from a
 * TelephonyManager when one is given and sets the local address. clone copies through a private
 * constructor that also carries any APN that was set, and the type checks always report cellular.
 * getApn prefers an APN set explicitly over the platform's extra info, and matchesApn compares
 * against it. A static table turns TelephonyManager network type codes into display names.
 */
package app.network;

import android.telephony.TelephonyManager;

/**
 * State of a mobile (cellular) data network: the common network info plus the phone type and
 * the APN in use.
 */
public class CellularNetworkState extends NetworkInfoBase {

	/**
	 * Stays PHONE_TYPE_NONE when no TelephonyManager is given, so isCdma is then false.
	 */
	private int phoneType = TelephonyManager.PHONE_TYPE_NONE;
	private String apn;

	public CellularNetworkState(NetworkInfo2 regularNI, String localAddress, TelephonyManager tm) {
		super(regularNI);
		if (tm != null) {
			phoneType = tm.getPhoneType();
		}
		setLocalAddress(localAddress);
	}

	private CellularNetworkState(CellularNetworkState src) {
		super(src);
		phoneType = src.phoneType;
		apn = src.apn;
	}

	/**
	 * The APN set on this state, else the one the platform reports as the network's extra info.
	 */
	public String getApn() {
		return apn != null ? apn : getExtraInfo();
	}

	public void setApn(String apn) {
		this.apn = apn;
	}

	/**
	 * Whether the APN in use is the given one (case ignored). A null or empty name never matches.
	 */
	public boolean matchesApn(String name) {
		String current = getApn();
		// The null and empty checks come first, so matchesApn("") is false even when the current
		// APN is empty.
		return name != null && name.length() > 0 && current != null && current.equalsIgnoreCase(name);
	}

	public boolean isCdma() {
		return phoneType == TelephonyManager.PHONE_TYPE_CDMA;
	}

	/**
	 * au (KDDI) runs the CDMA network.
	 */
	public boolean isAu() {
		// The answer comes only from the stored phone type.
		return isCdma();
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
	public CellularNetworkState clone() {
		return new CellularNetworkState(this);
	}

	/**
	 * The name of a mobile network type (TelephonyManager.NETWORK_TYPE_*).
	 */
	public static String getNetworkTypeName(int type) {
		switch (type) {
		case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
		case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
		case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
		case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
		case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
		case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
		case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
		case TelephonyManager.NETWORK_TYPE_EVDO_0: return "CDMA - EvDo rev. 0";
		case TelephonyManager.NETWORK_TYPE_EVDO_A: return "CDMA - EvDo rev. A";
		case TelephonyManager.NETWORK_TYPE_EVDO_B: return "CDMA - EvDo rev. B";
		case TelephonyManager.NETWORK_TYPE_1xRTT: return "CDMA - 1xRTT";
		case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
		case TelephonyManager.NETWORK_TYPE_EHRPD: return "CDMA - eHRPD";
		case TelephonyManager.NETWORK_TYPE_IDEN: return "iDEN";
		case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPA+";
		case TelephonyManager.NETWORK_TYPE_GSM: return "GSM";
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD_SCDMA";
		case TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
		case TelephonyManager.NETWORK_TYPE_NR: return "NR";
		// Any code not listed above, including NETWORK_TYPE_UNKNOWN, gives UNKNOWN.
		default: return "UNKNOWN";
		}
	}

	public static String networkTypeName(int type) {
		return getNetworkTypeName(type);
	}
}
