package app.call.dialog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import app.agc.SettingUtils;
import app.network.CellularNetworkState;
import app.network.GenericNetworkInfo;
import app.network.NetworkInfo2;
import app.network.NetworkInfoBase;
import app.network.NetworkMonitorUtils;
import app.network.WifiNetworkInfo;
import app.sdp.MediaEngine;

import util.Logger;
import util.NetworkUtils;

/**
 * Sends RTP ahead of a call towards a configured remote host. It is disabled when no remote host
 * is configured and skipped while on Wi-Fi.
 */
public class LeadingRtp {
	private final Context context;
	private final MediaEngine rtpSession;
	private boolean enabled;
	private boolean started;
	private int localPort;
	private String localHost;
	private int remotePort;
	private String remoteHost;
	private boolean localAddrFromNetwork;
	private int portMinTx;
	private int portMaxTx;
	private int portMinRx;
	private int portMaxRx;
	private int minRandomPort;
	private int maxRandomPort;
	private int intervalA;
	private int intervalB;
	private int intervalC;
	private int intervalD;
	
	private static final SecureRandom random = new SecureRandom();
	
	public LeadingRtp(Context context, MediaEngine rtpSession) {
		Logger.info("LeadingRtp", "create LeadingRtp");
		this.context = context;
		this.rtpSession = rtpSession;
		loadConfig();
		started = false;
	}
	
	/**
	 * Returns null when there is no active network or no local address, or when the network type
	 * is not mobile, Wi-Fi or WiMAX.
	 */
	private NetworkInfoBase getNetworkState() {
		NetworkInfo2 activeNi = NetworkMonitorUtils.getActiveNetworkInfo(context);
		if (activeNi == null) {
			return null;
		}
		String localAddr = NetworkMonitorUtils.getLocalAddressWithRetry(activeNi.isVpn(), activeNi.getType(), remoteHost);
		NetworkInfoBase nstat = null;
		switch (activeNi.getType()) {
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
		case ConnectivityManager.TYPE_MOBILE: {
			TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (localAddr != null) {
				nstat = new CellularNetworkState(activeNi, localAddr, telMgr);
			}
			break;
		}
		case ConnectivityManager.TYPE_WIFI:
			if (localAddr != null) {
				nstat = new WifiNetworkInfo(activeNi, localAddr);
			}
			break;
		case ConnectivityManager.TYPE_WIMAX:
			if (localAddr != null) {
				nstat = new GenericNetworkInfo(activeNi, localAddr);
			}
			break;
		default:
			Logger.warning("LeadingRtp", "invalid network info");
			break;
		}

		Logger.verbose("LeadingRtp", "getNetworkState: localAddr=[" + localAddr + "], nstat=[" + nstat + "]");
		return nstat;
	}
	
	private int pickRandomPort() {
		// The upper bound is exclusive, so min 10000 and max 20000 give 10000 to 19999. max must
		// exceed min, or nextInt throws.
		return minRandomPort + random.nextInt(maxRandomPort - minRandomPort);
	}
	
	private void loadConfig() {
		SettingUtils settings = new SettingUtils(context, "spitz.call", 1);
		SettingUtils framSettings = new SettingUtils(context, "framework", 1);
		// This framework flag selects which setting key supplies intervalC.
		boolean altRate = framSettings.getBoolean(131098);
		remoteHost = settings.getText(1245186);
		remotePort = settings.getNumber(1114119);
		localHost = settings.getText(1245187);
		localPort = settings.getNumber(1114120);
		portMinTx = settings.getNumber(1114121);
		portMaxTx = settings.getNumber(1114122);
		portMinRx = settings.getNumber(1114125);
		portMaxRx = settings.getNumber(1114126);
		// The random range is loaded only when no fixed local port is configured, which is the
		// only case that uses it.
		if (localPort <= 0) {
			minRandomPort = settings.getNumber(65549);
			maxRandomPort = settings.getNumber(65550);
		}
		intervalA = settings.getNumber(1114123);
		// Non-positive intervals are normalised to 0.
		if (intervalA <= 0) {
			intervalA = 0;
		}
		intervalB = settings.getNumber(1114124);
		if (intervalB <= 0) {
			intervalB = 0;
		}
		intervalC = settings.getNumber(altRate?1114169:1114127);
		if (intervalC <= 0) {
			intervalC = 0;
		}
		intervalD = settings.getNumber(1114128);
		if (intervalD <= 0) {
			intervalD = 0;
		}
		
		// Without a remote host, every interval reads 0 and start and stop do nothing.
		if (remoteHost == null || remoteHost.length() == 0) {
			enabled = false;
			intervalA = 0;
			intervalB = 0;
			intervalC = 0;
			intervalD = 0;
		} else {
			enabled = true;
		}
		// An empty local host means the address comes from the active network at start time.
		if (localHost == null || localHost.length() == 0) {
			localAddrFromNetwork = true;
		} else {
			localAddrFromNetwork = false;
		}
	}
	
	private void startOnWorker(final boolean caller, final InetAddress remoteAddrIn) {
		// do in worker thread
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.info("LeadingRtp", "startLeadingRtpOnWorkerThread: caller=[" + caller + "]");
				
				if (!enabled) {
					Logger.info("LeadingRtp", "Disabled leading RTP");
					return;
				}
				
				NetworkInfoBase nstat = getNetworkState();
				if (nstat != null) {
					// Only Wi-Fi cancels the start. A null network state fails later, and only if
					// the local address must come from the network.
					if (nstat.getType() == ConnectivityManager.TYPE_WIFI) {
						Logger.info("LeadingRtp", "Cancel start leading RTP because connecting wifi");
						return;
					}
				}
				
				InetAddress remoteAddr;
				if (remoteAddrIn == null) {
					try {
						remoteAddr = NetworkUtils.resolveIpv4Address(remoteHost);
					} catch (UnknownHostException e) {
						Logger.warning("LeadingRtp", "UnknownHostException: remote host=" + remoteHost);
						return;
					}
				} else {
					// already resolved
					remoteAddr = remoteAddrIn;
				}

				InetAddress localNetAddr;
				if (localAddrFromNetwork) {
					// check network
					if (nstat == null) {
						Logger.warning("LeadingRtp", "NetworkState is null");
						return;
					}
					try {
						localNetAddr = NetworkUtils.resolveIpv4Address(nstat.getLocalAddress());
					} catch (UnknownHostException e) {
						Logger.warning("LeadingRtp", "UnknownHostException: local addr=" + nstat.getLocalAddress());
						return;
					}
				} else {
					try {
						localNetAddr = NetworkUtils.resolveIpv4Address(localHost);
					} catch (UnknownHostException e) {
						Logger.warning("LeadingRtp", "UnknownHostException: local host=" + localHost);
						return;
					}
				}
				
				// A new start replaces a running session, so the previous resources are released
				// before new endpoints are set.
				if (started) {
					Logger.info("LeadingRtp", "already started");
					stopLeadingRtp();
				}
				
				// use different port according to caller/callee
				int portMin;
				int portMax;
				// The caller uses the Tx port range and the callee the Rx range.
				if (caller) {
					portMin = portMinTx;
					portMax = portMaxTx;
				} else {
					portMin = portMinRx;
					portMax = portMaxRx;
				}
				
				int activePort = localPort;
				if (activePort <= 0) {
					int retry = 0;
					// Up to four random ports are tried. started becomes true whether or not any
					// attempt succeeded.
					do {
						activePort = pickRandomPort(); // randomize port number
						Logger.verbose("LeadingRtp", "random local port=[" + activePort + "]");
	
						if (rtpSession.startLeadingRtp(localNetAddr, activePort, remoteAddr, remotePort, portMin, portMax)) {
							break; // OK
						}
						
						retry++;
						Logger.info("LeadingRtp", "retry leading RTP with another port. retry=[" + retry + "]");
					} while (retry < 4);
				} else {
					// A fixed port gets a single attempt.
					rtpSession.startLeadingRtp(localNetAddr, activePort, remoteAddr, remotePort, portMin, portMax);
				}
				
				started = true;
			}
		});
		
		worker.start();
	}
	
	/**
	 * Get the interval of RTP leading for phase A
	 */
	public int getIntervalA() {
		// return 0 if Wi-Fi
		NetworkInfoBase nstat = getNetworkState();
		if (nstat != null) {
			if (nstat.getType() == ConnectivityManager.TYPE_WIFI) {
				return 0;
			}
		}
		
		// Also 0 when leading RTP is disabled or the configured value was non-positive.
		return intervalA;
	}
	
	/**
	 * Get the interval of RTP leading for phase B
	 */
	public int getIntervalB() {
		// return 0 if Wi-Fi
		NetworkInfoBase nstat = getNetworkState();
		if (nstat != null) {
			if (nstat.getType() == ConnectivityManager.TYPE_WIFI) {
				return 0;
			}
		}
		return intervalB;
	}
	
	/**
	 * Get the interval of RTP leading for phase C
	 */
	public int getIntervalC() {
		// return 0 if Wi-Fi
		NetworkInfoBase nstat = getNetworkState();
		if (nstat != null) {
			if (nstat.getType() == ConnectivityManager.TYPE_WIFI) {
				return 0;
			}
		}
		return intervalC;
	}
	
	/**
	 * Get the interval of RTP leading for phase D
	 */
	public int getIntervalD() {
		// return 0 if Wi-Fi
		NetworkInfoBase nstat = getNetworkState();
		if (nstat != null) {
			if (nstat.getType() == ConnectivityManager.TYPE_WIFI) {
				return 0;
			}
		}
		
		return intervalD;
	}
	
	/**
	 * Start leading RTP
	 */
	public void startLeadingRtp(boolean caller, InetAddress remoteAddr) {
		Logger.debug("LeadingRtp", "startLeadingRtp: caller=[" + caller + "]");
		
		startOnWorker(caller, remoteAddr);
	}
	
	/**
	 * Stop leading RTP
	 */
	public void stopLeadingRtp() {
		Logger.debug("LeadingRtp", "stopLeadingRtp");
		// A no-op when disabled or already stopped, so a second call does not release again.
		if (!enabled) {
			Logger.info("LeadingRtp", "Disabled leading RTP");
			return;
		}
		
		if (!started) {
			Logger.info("LeadingRtp", "already stopped");
			return;
		}
		
		rtpSession.stopLeadingRtp();
		started = false;
	}
}
