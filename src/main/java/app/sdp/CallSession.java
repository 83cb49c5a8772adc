/*
 * Runs one SIP call on top of an InviteSession and acts as that session's listener. It drives
 * media through MediaNegotiator for the SDP offer/answer and through the context's MediaEngine for
 * RTP, tones and send mode. Outgoing calls begin in startSession; incoming ones begin in the
 * three-argument constructor and then acceptSession. InviteSession callbacks carry the call
 * through early media, confirmation, re-INVITE/UPDATE handling, hold and termination, and each
 * step is reported to a CallListener. Hold is a four-value state machine whose pending values are
 * settled by later responses. Seven TimerTask slots and a set of recovery flags handle timeouts,
 * back-off retries and recovery after the network flow is lost.
 */
package app.sdp;

import app.content.Content;
import app.content.PbxInfoContent;
import app.content.SdpContent;
import log.Logger;
import app.sip.timer.InviteEvent;
import app.sip.timer.InviteSession;
import app.util2.LoggerFactory;
import bus.CallStateEvent;
import bus.ConfigBase;
import bus.SpecTable;
import callback.IoFailureException;
import media.sdp.Origin;
import media.sdp.SessionDescription;
import net.dravelix.ConfigurationException;
import net.dravelix.TransportException;
import sip.Address;
import sip.SipMessage;
import sip.SipMethods;
import sip.SipRequest;
import sip.SipResponse;
import sip.header.GenericHeader;
import sip.uri.SipUri;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimerTask;

/**
 * Most entry points are synchronized on this instance, so invite-session callbacks, timer tasks
 * and application calls run one at a time, and listener callbacks made from those methods run
 * while the monitor is held.
 */
public class CallSession implements InviteSession.SessionListener {
	private static final Logger log = LoggerFactory.forClass(CallSession.class);

	/**
	 * OFF and ON are settled values. PENDING_ON and PENDING_OFF mean a hold or unhold request has
	 * been sent and is waiting for its outcome. updateHoldState, onMessageReceived and
	 * handleSessionUpdate turn a pending value back into a settled one.
	 */
	private static class HoldState {
		public final static int HOLDSTATE_OFF = 0;
		public final static int HOLDSTATE_ON = 1;
		public final static int HOLDSTATE_PENDING_OFF = 2;
		public final static int HOLDSTATE_PENDING_ON = 3;
		public final static String describe(int state) {
			switch (state) {
				case HOLDSTATE_OFF :
					return "OFF";
				case HOLDSTATE_ON :
					return "ON";
				case HOLDSTATE_PENDING_OFF :
					return "PEND_OFF";
				case HOLDSTATE_PENDING_ON :
					return "PEND_ON";
				default :
					return "<UNKNOWN>";
			}
		}
		/**
		 * Only the two pending values count. Callers use this to decide whether a response or a
		 * new offer must settle the hold state, and whether a recovery offer should carry the
		 * requested hold direction.
		 */
		public static boolean isHoldPending(int holdState) {
			if (holdState == HOLDSTATE_PENDING_ON || holdState == HOLDSTATE_PENDING_OFF) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Receives call-progress, hold, tone and media events. Most callbacks come from synchronized
	 * methods, so a listener that blocks also stalls every other synchronized call on the session.
	 */
	public interface CallListener {
		void onHoldSet();
		void onHoldCleared();
		void onHoldRestored();
		void onHoldRollback();
		void onHoldUpdated();
		void onSessionStartingEvent(CallStatus status);
		void onSessionStartedEvent();
		void onSessionRejectedEvent(CallStatus status);
		void onSessionStartFailedEvent(CallStatus status);
		void onSessionStoppedEvent(CallStatus status);

		void onBeforeNegotiate();
		void onHoldChanged(boolean enable);
		void onHoldReleased();
		void onStateChanged(MediaSession newState, MediaSession oldState);

		void onMediaStarted();

		void onReorderTone();
		void onToneStarted();
		void onTonePlayed();
	}


	// Session Timers
	private final static class TimerType {
		/**
		 * These values are also indexes into the timers array, so they must stay distinct and
		 * within 0 to TIMER_NUM-1.
		 */
		public final static int AUTO_DROP			= 0;
		public final static int AUTO_CANCEL			= 1;
		public final static int AUTO_REJECT			= 2;
		public final static int BYE_CANCEL			= 3;
		public final static int AUTO_NEGOTIATION	= 4;
		public final static int AUTO_RECOVERY		= 5;
		public final static int AUTO_REFRESH		= 6;

		/**
		 * Used only in log messages; an index outside 0 to 6 still logs, with a placeholder name.
		 */
		static final String nameOf(int type) {
			String name;
			switch (type) {
				case 0:
					name = "AUTO_DROP";
					break;

				case 1:
					name = "AUTO_CANCEL";
					break;

				case 2:
					name = "AUTO_REJECT";
					break;

				case 3:
					name = "BYE_CANCEL";
					break;

				case 4:
					name = "AUTO_NEGOTIATION";
					break;

				case 5:
					name = "AUTO_RECOVERY";
					break;

				case 0x6:
					name = "AUTO_REFRESH";
					break;

				default:
					name = "<UNKNOWN_TIMER>";
			}
			return name;
		}
	}

	/**
	 * Length of the timers array and the bound of cancelAllTimers; it must equal the count of
	 * TimerType values (seven, 0 to 6).
	 */
	private static final int TIMER_NUM = 				7;

	// Early Media State
	private static final int EARLYMEDIA_LOCAL_TONE = 	0;
	/**
	 * earlyMediaState starts at LOCAL_TONE (0). A provisional response without SDP moves it to
	 * LOCAL_PLAYING, and one with SDP moves it to REMOTE. A final response in startRemoteMedia, a
	 * failed stopSession and resetMedia all set it back to 0.
	 */
	private static final int EARLYMEDIA_LOCAL_RINGTONE = 		1;
	private static final int EARLYMEDIA_LOCAL_PLAYING = 		2;
	private static final int EARLYMEDIA_REMOTE = 		3;

	/**
	 * Set by onFlowClosed only when no recovery attempt is running, and cleared when
	 * recoverSession begins. While it is true, acceptSession defers the accept. It is volatile
	 * because onFlowClosed is not synchronized.
	 */
	private volatile boolean recovering = 				false;

	// Session State
	private static final int STATE_READY = 				0;
	/**
	 * STATE_READY and STATE_STARTED are the values published through setState as CallStateEvents.
	 */
	private static final int STATE_STARTED = 			3;
	private final SessionManager2 context;
	private final InviteSession inviteSession;
	private CallListener listener;

	/**
	 * Starts at -1, which matches no state constant, so the first updateState call always fires an
	 * event.
	 */
	private int sessionState = 							-1;

	private SipRequest initialRequest = 				null;
	/**
	 * earlyMedia is true only while media runs for a provisional (<200) response. getMediaState
	 * treats it like mute, except under NcomFmc specs.
	 */
	private int earlyMediaState = 						0;
	private boolean earlyMedia = 						false;
	private boolean muted =					 			false;
	/**
	 * holdState tracks hold that this side requests. The onHold field tracks hold that the peer
	 * signals in its offers, as set by applySendRecvHold and applyInactiveHold.
	 */
	private int holdState = 							HoldState.HOLDSTATE_OFF;
	private MediaNegotiator mediaManager;
	private boolean onHold = 							false;
	/**
	 * tonePlayed is set once the digits of pendingTone have been sent during the special dial
	 * tone. toneDeferred records that the tone arrived with no digits waiting. negotiateBody
	 * reports onTonePlayed and clears both flags.
	 */
	private boolean tonePlayed = 						false;
	private boolean toneDeferred = 						false;
	private boolean outgoing = 							true;

	// media recovery
	private boolean retryingRecovery = 					false;
	private boolean retryRecovery = 					false;
	private boolean acceptPending = 					false;
	private boolean reInviteNeeded = 					false;

	// docomo tone
	private static final int TONE_SERVICE_ACTIVE = 					32770;
	private static final int TONE_SEND_DIGIT = 						32771;

	/**
	 * When this is non-null at the special-dial-tone event, its user part is sent to the PBX and
	 * it is cleared. negotiateBody also clears it.
	 */
	private SipUri pendingTone = 						null;

	// random generator
	private static Random random = 						new Random();

	/**
	 * Any exception from the context yields SpecTable.SPEC_NONE, so callers get a value instead of
	 * an exception.
	 */
	private int getSpecMode() {
		try {
			return context.getSpecVersion();
		}
		catch (Exception ex) {
			log.warn("failed to get spec mode");
			return SpecTable.SPEC_NONE;
		}
	}

	/**
	 * Returns null when the context is null or the lookup throws. isNetworkChanged treats null as
	 * a value of its own and compares it with the snapshot.
	 */
	private String getNetworkInfo() {
		String ni = null;
		try {
			if (context != null) {
				ni = context.getDisplayName();
			}
		}
		catch (Exception ex) {
			log.warn("failed to get network information");
		}
		return ni;
	}

	/**
	 * Snapshot taken only in the constructor. isNetworkChanged compares the current value against
	 * it.
	 */
	private String networkInfo = 						null;

	/**
	 * The invite-session listener is registered first so that events reach this object.
	 * networkInfo is read before the MediaNegotiator is built because it is passed in. The
	 * reliable option tag and the session timer come from config, and the timer is skipped when
	 * SpecTable flags the spec mode as the PBX spec.
	 */
	public CallSession(SessionManager2 context, InviteSession includeSession) {
		this.context = context;
		this.inviteSession = includeSession;
		this.inviteSession.setListener(this);
		networkInfo = getNetworkInfo();
		mediaManager = new MediaNegotiator(getSpecMode(), this.context.getConfig(), this.context.getLocalAddress(), networkInfo, this);
		log.debug("creating call session,isession=[" + inviteSession + "],netinfo=[" + networkInfo + "]");
		ConfigBase config = context.getConfig();
		this.inviteSession.setReliableOptionTag(config.getInt(65539));
		if (SpecTable.isDocomoPbx(getSpecMode())) {
			log.debug("skip to setup session-refresher for docomo-pbm mode");
		}
		else {
			inviteSession.startSessionTimer(config.getInt(65540), config.getInt(65542), config.getInt(65543));
		}
	}

	/**
	 * Constructor for an incoming call. It marks the call as not outgoing, keeps the INVITE,
	 * validates it and stores its SDP as the remote offer, so acceptSession answers instead of
	 * offering. A body that is not SdpContent throws a ClassCastException, which is logged and
	 * rethrown, so construction fails. A null body leaves no remote offer.
	 */
	public CallSession(SessionManager2 context, InviteSession inviteSession, SipRequest req) throws TransportException {
		this(context, inviteSession);
		this.outgoing = false;
		this.initialRequest = req;
		inviteSession.validateInitialRequest(req);
		try {
			SdpContent sdpBody = (SdpContent) req.getContent();
			if (sdpBody != null) {
				mediaManager.setRemoteOffer(sdpBody);
			}
		}
		catch (RuntimeException ex) {
			log.warn("unexpected SDP", ex);
			throw ex;
		}
	}

	private void onCancelRequest(SipRequest req) {

	}

	/**
	 * The Contact is built from the invite session's local party. INVITEs also receive the IMS
	 * feature tags.
	 */
	private void addInviteHeaders(SipRequest req) {
		req.putHeaderValue(201719854, new GenericHeader(getLocalContact()));
		addContactFeatureTags(req);
	}

	private void addOptionsHeaders(SipRequest req) {
		req.putHeaderValue(201719854, new GenericHeader(getLocalContact()));
	}

	private void addInfoHeaders(SipRequest req) {
		req.putHeaderValue(201719854, new GenericHeader(getLocalContact()));
	}

	/**
	 * Each notifier tolerates a null listener by only logging.
	 */
	private void notifySessionRejected(CallStatus evObj) {
		log.info("onSessionRejected: ev=[" + evObj + "]");
		if (listener == null) {
			log.warn("session user is null");
		}
		else {
			listener.onSessionRejectedEvent(evObj);
		}
	}

	private void notifySessionStartFailed(CallStatus evObj) {
		log.info("onSessionStartFailed: ev=[" + evObj + "]");
		if (listener == null) {
			log.warn("session user is null");
		}
		else {
			listener.onSessionStartFailedEvent(evObj);
		}
	}

	/**
	 * STATE_STARTED is published even when there is no listener.
	 */
	private void notifySessionStarted() {
		if (listener == null) {
			log.warn("session user is null");
		}
		else {
			listener.onSessionStartedEvent();
		}
		updateState(STATE_STARTED);
	}

	private void notifySessionStarting(CallStatus evObj) {
		log.info("onSessionStarting: ev=[" + evObj + "]");
		if (listener == null) {
			log.warn("session user is null");
		}
		else {
			listener.onSessionStartingEvent(evObj);
		}
	}

	private void notifySessionStopped(CallStatus evObj) {
		if (listener == null) {
			log.warn("session user is null");
		}
		else {
			listener.onSessionStoppedEvent(evObj);
		}
	}

	/**
	 * Applies only to IMS specs. The feature string is split on ';'. A token with '=' after its
	 * first character becomes a named parameter; any other token, including one that starts with
	 * '=', becomes a flag with an empty value. For example, "+g.a;+g.b=x" gives +g.a with an empty
	 * value and +g.b=x.
	 */
	private void addContactFeatureTags(SipRequest req) {
		if (!SpecTable.isIms(getSpecMode())) {
			return;
		}

		String features = context.getNetwork().getRequestSessionId();
		if (features != null) {
			
			// If the request has no Contact header, a blank GenericHeader is inserted so the tags
			// have somewhere to attach.
			GenericHeader cont = (GenericHeader) req.getHeader(235274253);
			if (cont == null) {
				log.info("no contact header found. set feature tags only.");
				cont = new GenericHeader(null,null);
				req.putHeaderValue(235274253, cont);
			}
			Address cont1 = cont.getInner();
			StringTokenizer st = new StringTokenizer(features, ";");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				int sepPos = token.indexOf("=");
				if (sepPos > 0) {
					String fname = token.substring(0, sepPos);
					String fvalue = token.substring(sepPos + 1);
					log.debug("onSendingInitialInvite: fname=[" + fname + "], fvalue=[" + fvalue + "]");
					cont1.addParameterFlagged(fname, fvalue, false);
				}
				else {
					log.debug("onSendingInitialInvite: token=[" + token + "]");
					cont1.addParameter(token, "");
				}
			}

		}
		// Accept-Contact carries "*;" followed by the raw feature string, for example
		// "*;+g.a;+g.b=x". A failure is only logged, so the request still goes out.
		if (features != null) {
			try {
				String acceptContactVal = "*;" + features;
				req.addTextHeader(235077634, acceptContactVal);
			}
			catch (Exception ex) {
				log.warn("failed to add Accept-Contact header", ex);
			}
		}
		
		// When getT2 returns a value, it is added as the P-Preferred-Service header named in the
		// log.
		String ppsv = context.getNetwork().getT2();
		if (ppsv != null) {
			try {
				req.addTextHeader(201457756, ppsv);
			}
			catch (Exception ex) {
				log.warn("failed to add P-Preferred-Service header", ex);
			}
		}
	}

	/**
	 * Puts the same feature-tag parameters on the Contact of a received response, editing it in
	 * place. It adds neither Accept-Contact nor the service header. It is called only for a 200
	 * with method type 2.
	 */
	private void parseContactFeatureTags(SipResponse res) {
		if (!SpecTable.isIms(getSpecMode())) {
			return;
		}

		String features = context.getNetwork().getRequestSessionId();
		if (features != null) {
			GenericHeader cont = (GenericHeader) res.getHeader(235274253);
			if (cont == null) {
				log.info("no contact header found. set feature tags only.");
				cont = new GenericHeader(null, null);
				res.putHeaderValue(235274253, cont);
			}
			Address cont1 = cont.getInner();
			StringTokenizer st = new StringTokenizer(features, ";");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				int sepPos = token.indexOf("=");
				if (sepPos > 0) {
					String fname = token.substring(0, sepPos);
					String fvalue = token.substring(sepPos + 1);
					log.debug("onSendingInitialInvite: fname=[" + fname + "], fvalue=[" + fvalue + "]");
					cont1.addParameterFlagged(fname, fvalue, false);
				}
				else {
					log.debug("onSendingInitialInvite: token=[" + token + "]");
					cont1.addParameter(token, "");
				}
			}

		}
	}

	/**
	 * Stops local tones first, so a ringback or other local tone does not outlive the rejection.
	 */
	private synchronized void autoReject() throws IOException {
		log.info("auto reject session");
		getMediaService().stopLocalTones();
		// NcomFmc specs always use 408. Other specs use the configured code, falling back to 480
		// through getConfigIntOrDefault.
		if (SpecTable.isNcomFmc(getSpecMode())) {
			rejectWithCode(408);
		}
		else {
			rejectWithCode(getConfigIntOrDefault(65554, 480));
		}
	}

	private void cancelAllTimers() {
		for (int type = 0; type < TIMER_NUM; type++) {
			cancelTimer(type);
		}
	}

	/**
	 * An AUTO_CANCEL task is detached as well as cancelled, so a run that starts afterwards finds
	 * no owner and returns. Clearing the slot makes isTimerActive false and lets
	 * startOrRestartTimer create a fresh task.
	 */
	private void cancelTimer(int type) {
		if (timers[type] != null) {
			log.info("cancel timer. type=[" + TimerType.nameOf(type) + "]");
			context.cancelTask(timers[type]);
			if (TimerType.AUTO_CANCEL == type) {
				((AutoCancelTimer) timers[type]).detach();
			}
			timers[type] = null;
		}
	}

	/**
	 * Static, so it is shared by every CallSession. findRtpPort steps past it, which stops the
	 * next session from reusing the port the last one took.
	 */
	private static int lastRtpPort = 				-1;

	/**
	 * Reads the audio settings once, then makes up to 10 attempts to configure the MediaEngine at
	 * a port. Each IOException moves on to the next port from findRtpPort, and a successful
	 * attempt records the port in lastRtpPort. isLocal is forwarded unchanged to configure.
	 */
	private synchronized int setupRtpPort(SessionManager2 provider, boolean isLocal) throws IOException {
		ConfigBase config = provider.getConfig();
		boolean useRtcp = config.getBoolean(131075);
		log.debug("useRtcp=[" + useRtcp + "]");
		InetAddress localAddress = provider.getLocalAddress();
		int minPort = config.getInt(65549);
		int maxPort = config.getInt(65550);
		int initialPort = CallSession.findInitialRtpPort(useRtcp, minPort, maxPort);
		int snddly = config.getInt(65583);
		int rcvdly = config.getInt(65584);
		boolean earEcho = config.getBoolean(131097);
		boolean spkEcho = config.getBoolean(131098);
		boolean bluetoothDevice = config.getBoolean(131094);

		int useAgc = config.getInt(1114129);
		int agcTargetLevel = config.getInt(1114130);
		boolean forceCompression = config.getBoolean(131095);
		boolean forceDelayRecoveryControl = config.getBoolean(131096);

		int sampleRate = config.getInt(1114171);
		int precedence = config.getInt(1114170);
		int spkChannel = config.getInt(1114172);
		int micChannel = config.getInt(1114173);

		int noiseReduct = config.getInt(1114175);
		int dtmfDuration = config.getInt(1114174);

		int modeDevice = config.getInt(1114176);
		int modeBluetooth = config.getInt(1114177);
		int modeRingtone = config.getInt(1114178);

		int bluetoothConnect = config.getInt(1114179);
		int localPlayback = config.getInt(1114180);

		int moduleEchoCanceller = config.getInt(1114181);
		int moduleNoiseReduct = config.getInt(1114182);
		int moduleAgc = config.getInt(1114183);

		if (log.isDebugEnabled()) {
			log.debug("RTP params,port=[" + initialPort + "],min=[" + minPort + "],max=[" + maxPort + "],earEcho=[" + earEcho + "],spkEcho=[" + spkEcho + "],sndGain=[" + snddly + "],rcvGain=[" + rcvdly + "],useBluetooth=["
									+ bluetoothDevice + "],useAgc=[" + MediaEngine.AgcModeNames.agcModeName(useAgc) + "],agcTargetLevel=[" + agcTargetLevel + "],forceCompression=[" + forceCompression + "],forceDelayRecoveryControl=["
									+ forceDelayRecoveryControl
									+ "],defaultForceCompression=[true]"
									+ ",sampleRate=[" + sampleRate + "],precedence=[" + precedence + "],spkChannel=[" + spkChannel
									+ "],micChannel=[" + micChannel + "],noiseReduct=[" + noiseReduct + "],dtmfDuration=[" + dtmfDuration + "],modeDevice=[" + modeDevice
									+ "],modeBluetooth=[" + modeBluetooth + "],modeRingtone=[" + modeRingtone + "],bluetoothConnect=[" + bluetoothConnect + "],localPlayback=[" + localPlayback +
					"],moduleEchoCanceller=[" + moduleEchoCanceller + "],moduleNoiseReduct=[" + moduleNoiseReduct + "],moduleAgc=[" + moduleAgc + "]");
		}

		// Worked example with RTCP on, minPort 10000, maxPort 10010 and initialPort 10004.
		// Failures try 10006, then 10008, then 10000, because 10010 equals the maximum. After that
		// comes 10002, and then 10004, which equals initialPort, so the loop stops with an
		// exception instead of cycling.
		int rtpPort = initialPort;
		for (int retry = 0; retry < 10; retry++) {
			try {
				MediaEngine.MediaParams params = new MediaEngine.MediaParams();
				params.setAddress(localAddress);
				params.setPort(rtpPort);
				params.setMuted(useRtcp);
				params.setJitterDepth(snddly);
				params.setCodecId(rcvdly);

				params.setEchoCancel(earEcho);
				params.setAgcEnabled(spkEcho);
				params.setDtxEnabled(bluetoothDevice);
				params.setFrameCount(useAgc);
				params.setFrameSize(agcTargetLevel);
				params.setVadEnabled(forceCompression);
				params.setPlcEnabled(forceDelayRecoveryControl);

				params.setActive(true);
				params.setGain(sampleRate);
				params.setVolume(precedence);
				params.setPriority(spkChannel);
				params.setTimeout(micChannel);

				params.setRate(noiseReduct);
				params.setDuration(dtmfDuration);

				params.setDelay(modeDevice);
				params.setMaxSize(modeBluetooth);
				params.setTtl(modeRingtone);
				params.setSampleRate(bluetoothConnect);
				params.setLocalPort(localPlayback);

				params.setLevel(moduleEchoCanceller);
				params.setOffset(moduleNoiseReduct);
				params.setBitrate(moduleAgc);

				MediaEngine mediaService = provider.getTransport();
				mediaService.configure(params, isLocal);
				log.info("setup RTP port. port=[" + rtpPort + "]");
				CallSession.lastRtpPort = rtpPort;
				return rtpPort;
			}
			catch (IOException ex) {
				rtpPort = findRtpPort(useRtcp, rtpPort, minPort, maxPort);
				// Reaching initialPort or initialPort+1 again means the whole range has been
				// tried.
				if (rtpPort == initialPort || rtpPort == (initialPort + 1)) {
					log.warn("failed to open RTP/RTCP port. port=[" + rtpPort + "]");
					throw new IOException("failed to open RTP/RTCP port.");
				}
				log.info("retry to setup RTP port. port=[" + rtpPort + "]");
			}
		}
		throw new IOException("failed to open RTP/RTCP port: already activated ?");
	}

	// picks the next even port in [minPort, maxPort]; a random one when currentPort is -1
	private static synchronized int findRtpPort(boolean useRtcp, int currentPort, int minPort, int maxPort) {
		// When minPort is not below maxPort, or the range is 1, minPort is returned. For a random
		// start, nextInt(range) gives minPort to maxPort-1, and an odd result is bumped up to
		// even. An even current port advances by 2; an odd one advances by 3, which lands on even.
		if (minPort < maxPort) {
			int range = maxPort - minPort;
			if (range != 1) {
				int port;
				if (currentPort == -1) {
					port = random.nextInt(range) + minPort;
					if (port % 2 == 1) {
						port++;
					}
				}
				else if (currentPort % 2 == 0) {
					port = currentPort + 2;
				}
				else {
					port = currentPort + 3;
				}
				// A port above maxPort wraps to the first even port at or above minPort. So does a
				// port equal to maxPort when RTCP needs maxPort+1. Example: minPort 5001, maxPort
				// 5011, RTCP on, current 5010 gives 5012, which wraps to 5002.
				if (port > maxPort || port == maxPort && useRtcp) {
					if (minPort % 2 == 0) {
						port = minPort;
					}
					else {
						port = minPort + 1;
					}
				}
				// Continuing the example, if lastRtpPort is 5002 the result becomes 5004, with the
				// same wrap rule applied once more.
				if (lastRtpPort == port) {
					port += 2;
					if (port > maxPort || port == maxPort && useRtcp) {
						port = minPort % 2 != 0 ? minPort + 1 : minPort;
					}
				}
				return port;
			}
		}
		return minPort;
	}

	private static synchronized int findInitialRtpPort(boolean useRtcp, int minPort, int maxPort) {
		return findRtpPort(useRtcp, -1, minPort, maxPort);
	}

	/**
	 * Both SDP builders call onBeforeNegotiate first, so the listener sees every offer or answer
	 * that is generated, including hold and recovery offers.
	 */
	private MediaSession createLocalState(int port, int sessionInterval) {
		if (listener != null) {
			listener.onBeforeNegotiate();
		}
		return mediaManager.createLocalAnswer(port, sessionInterval);
	}

	private MediaSession createOfferState(int port, int sessionInterval) {
		if (listener != null) {
			listener.onBeforeNegotiate();
		}
		return mediaManager.createLocalOffer(port, sessionInterval);
	}

	/**
	 * Per the log messages, direction 0 is sendrecv and 1 is sendonly. 0 to 1 marks the call as
	 * held by the peer, and 1 to 0 releases it. Any other change returns false, and the caller
	 * logs it as unsupported. Unlike applyInactiveHold, this method leaves the send mode
	 * unchanged.
	 */
	private boolean applySendRecvHold(MediaSession oldState, MediaSession newState) {
		int oldDirection = oldState.getDirection();
		int newDirection = newState.getDirection();
		if (oldDirection == 0 && newDirection == 1) {
			setOnHold(true);
			log.info("on-hold set (sendrecv -> sendonly). c=[" + newState.toSdp().getConnection() + "]");
			if (listener == null) {
				log.warn("session user is null");
			}
			else {
				listener.onHoldChanged(true);
			}
			return true;
		}
		else if (oldDirection == 1 && newDirection == 0) {
			setOnHold(false);
			log.info("on-hold released (sendonly -> sendrecv). c=[" + newState.toSdp().getConnection() + "]");
			if (listener == null) {
				log.warn("session user is null");
			}
			else {
				listener.onHoldReleased();
			}
			return true;
		}

		return false;
	}


	/**
	 * Answers an SDP-less re-INVITE with a fresh offer in the 200 on the current local port. The
	 * peer's answer therefore arrives later, in the ACK. Negotiation state is cleared only after
	 * the send succeeds. A send failure returns false and leaves the state as it was.
	 */
	private boolean renegotiateLazily(SipRequest req) {
		int port = mediaManager.getLocalPort();
		try {
			log.info("start lazy re-negotiation");
			MediaSession localOffer = createOfferState(port, context.getSessionTimeout());

			SipResponse response = req.createResponse(200);
			response.setContent(new SdpContent(localOffer.toSdp()));
			inviteSession.applyResponseHeaders(response);
			response.send();
			mediaManager.clearNegotiation();
			if (isDocomoPbxMode()) {
				setOnHold(false);
			}

			return true;
		}
		catch (IOException ex) {
			log.warn("failed to send response", ex);
			return false;
		}
	}

	/**
	 * Runs one recovery attempt after the network flow was lost. The caller sets retryingRecovery
	 * beforehand, and recovering is cleared here. `work` is true for early-dialog states.
	 */
	private void recoverSession(boolean work) {
		log.debug("recovering session,early=[" + work + "],session=[" + inviteSession + "]");
		log.debug("refreshing IP address,old=[" + mediaManager.getLocalAddress() + "],new=[" + context.getLocalAddress() + "]");
		recovering = 					false;
		clearCallbacks();
		// An outgoing call still in its early dialog cannot be updated, so it is marked for
		// teardown by finishRecovery.
		if (work && outgoing) {
			reInviteNeeded = true;
			return;
		}

		// A changed network type also forces teardown instead of an in-place update.
		if (isNetworkChanged()) {
			reInviteNeeded = true;
			return;
		}

		// With no usable network, the attempt is postponed through the AUTO_RECOVERY timer.
		if (!hasNetwork()) {
			scheduleRecoveryRetry();
			return;
		}

		mediaManager.setLocalAddress(context.getLocalAddress());

		try {
			// Early dialog with no local offer outstanding. In invite-session state 2 a body-less
			// UPDATE is sent; if that fails, the session is marked for teardown. In any other
			// state the attempt ends here, and a deferred accept is carried out.
			if (work && mediaManager.getLocalOffer() == null) {
				getMediaService().suspendMedia();
				if (2 == inviteSession.getState()) {
					try {
						inviteSession.sendUpdateRequest(10, null);
					}
					catch (IllegalStateException ex) {
						log.warn("failed to send UPDATE request");
						reInviteNeeded = true;
					}
				}
				else {
					retryingRecovery = false;
					if (acceptPending) {
						acceptPending = false;
						try {
							acceptSession();
						}
						catch (IOException ex) {
							cleanupSession();
							notifySessionStopped(new CallStatus(201, -2, null));
						}
					}
				}
			}
			else {
				// In smart-PBX mode, the re-offer waits until canRecover allows it.
				if (context.isSmartPbxMode()) {
					if (!canRecover()) {
						scheduleRecoveryRetry();
						return;
					}
				}
				getMediaService().suspendMedia();

				// Media is suspended and a new RTP port is opened. The new offer then keeps the
				// hold direction: the requested direction if a hold change is pending, otherwise
				// the currently negotiated direction.
				int port = setupRtp(true);
				mediaManager.clearNegotiation();
				MediaSession localOffer = createOfferState(port, context.getSessionTimeout());
				if (HoldState.isHoldPending(holdState)) {
					localOffer.updateDirection(getHoldDirection());
				}
				else {
					MediaSession currentState = mediaManager.negotiate();
					log.debug("oldMedia, state=[" + MediaSession.directionName(currentState.getDirection()) + "]");
					localOffer.updateDirection(currentState.getDirection());
					mediaManager.clearNegotiation();
				}

				inviteSession.sendUpdateRequest(10, new SdpContent(localOffer.toSdp()));
			}
		}
		catch (IOException ex) {
			// An IOException from opening the port or sending does not end the call; the attempt
			// is rescheduled.
			log.error("Failed to recover session,session=[" + inviteSession + "]", ex);
			scheduleRecoveryRetry();
		}
	}

	/**
	 * Any of directions 0, 1 or 2 changing to 3 (inactive) marks the call as held and sets send
	 * mode 3. Changing from 3 back to 0, 1 or 2 releases it and recomputes the send mode with
	 * getMediaState. Other changes, such as 0 to 1, return false.
	 */
	private boolean applyInactiveHold(MediaSession oldState, MediaSession newState) {
		int previousState = oldState.getDirection();
		int newDirection = newState.getDirection();

		if ((previousState == 0 ||
					1 == previousState ||
					2 == previousState) &&
					3 == newDirection) {
			log.info("on-hold(ncom_fmc_b) set (" + MediaSession.directionName(previousState) + " -> inactive). c=[" + newState.toSdp().getConnection() + "]");
			setOnHold(true);
			if (listener == null) {
				log.warn("session user is null");
			}
			else {
				listener.onHoldChanged(true);
			}
			getMediaService().setSendMode(3);
			return true;
		}
		else if ((newDirection == 0 ||
					1 == newDirection ||
					2 == newDirection) &&
					3 == previousState) {
			log.info("on-hold(ncom_fmc_b) released (inactive -> " + MediaSession.directionName(newDirection) + "). c=[" + newState.toSdp().getConnection() + "]");
			setOnHold(false);
			if (listener == null) {
				log.warn("session user is null");
			}
			else {
				listener.onHoldReleased();
			}
			getMediaService().setSendMode(getMediaState());
			return true;
		}

		return false;
	}

	/**
	 * Compares the request's SDP origin with that of the current remote offer, or of the previous
	 * one if there is none; one of the two must exist. A missing origin on either side counts as a
	 * new session. A body-less request of method type 2 also counts, as the log notes; any other
	 * body-less request is a plain refresh.
	 */
	private boolean isSessionOriginChanged(SipRequest req) {
		if (hasSdpBody(req)) {
			MediaSession previousState = mediaManager.getRemoteOffer();
			if (previousState == null) {
				previousState = mediaManager.getPrevRemote();
			}
			Origin oldOrigin = previousState.getOrigin();
			if (oldOrigin == null) {
				return true;
			}
			Origin newOrigin = ((SdpContent) req.getContent()).getSdp().getOrigin();
			if (newOrigin == null) {
				return true;
			}

			boolean updated = oldOrigin.isDifferentSession(newOrigin);

			log.debug("sdp origin: [" + oldOrigin + "]->[" + newOrigin + "], updated=[" + updated + "]");
			return updated;
		}
		if ((req.getContentLength() == 0) && (req.getMethodType() == 2)) {
			log.debug("Re-INV w/o SDP found. updated=[true]");
			return true;
		}
		return false;
	}

	private synchronized void resetState() {
		clearCallbacks();
	}

	/**
	 * Handles info codes from the PBX. Codes 134 and 135 also settle the hold state to ON, with
	 * the listener told only on a real change.
	 */
	private void handlePbxInfo(PbxInfoContent pbxInfo) {
		switch (pbxInfo.getInfoCode()) {
			case 130:
				log.info("stop all local tones");
				getMediaService().stopLocalTones();
				break;

			case 131:
				log.info("play local ring-back-tone");
				getMediaService().playRingbackTone();
				break;

			case 132:
				log.info("play local re-order-tone");
				getMediaService().playLocalBt();
				// The re-order notice is skipped once the tone digits have been sent.
				if (listener != null && !tonePlayed) {
					listener.onReorderTone();
				}
				break;

			case 133:
				log.info("play local busy-tone");
				getMediaService().playLocalBt();
				break;

			case 134:
				log.info("play local special-dial-tone");
				if (holdState != HoldState.HOLDSTATE_ON) {
					holdState = HoldState.HOLDSTATE_ON;
					listener.onHoldSet();
				}
				getMediaService().playLocalSdt();
				// If digits are waiting, they are sent as TONE_SEND_DIGIT right away. Otherwise
				// toneDeferred records that the dial tone is already playing.
				if (pendingTone != null) {
					PbxInfoContent pbxIn = new PbxInfoContent(TONE_SEND_DIGIT, pendingTone.getUser());
					inviteSession.sendSessionInfo(pbxIn);
					pendingTone = null;
					tonePlayed = true;
					listener.onToneStarted();
				}
				else {
					toneDeferred = true;
				}
				break;

			case 135:
				log.info("play local hold-tone");
				getMediaService().playLocalHold();
				if (isDocomoPbxMode()) {
					if (holdState != HoldState.HOLDSTATE_ON) {
						holdState = HoldState.HOLDSTATE_ON;
						listener.onHoldSet();
					}
				}
				break;

			case 136:
				log.info("TODO: play local service-set-tone");
				getMediaService().playLocalSst();
				break;

			case 137:
				log.info("TODO: play local call-wating-tone");
				break;

			case 138:
				log.info("TODO: play local call-waiting-ring-back-tone");
				break;

			case TONE_SERVICE_ACTIVE:
				log.info("TODO: receive service activation event");
				break;

			case TONE_SEND_DIGIT:
				log.info("TODO: receive digit event. digit=[" + pbxInfo.getAuxInfo() + "]");
				break;

			default:
				log.warn("unknown pbx info. info=[" + pbxInfo.getInfoValue() + "]");
		}
	}

	/**
	 * For a session refresh, the reply is a 200 with session-timer headers. When the request has
	 * SDP, the reply carries the current local answer after negotiation. It returns false only
	 * when the send fails.
	 */
	private boolean handleSessionRefresh(SipRequest request) {
		log.debug("doSessionRefresh. req=[" + request + "]");
		SipResponse response = request.createResponse(200);
		if (hasSdpBody(request)) {
			mediaManager.negotiate();
			MediaSession localAnswer = mediaManager.getLocalAnswer();
			response.setContent(new SdpContent(localAnswer.toSdp()));
		}
		try {
			inviteSession.applyResponseHeaders(response);
			response.send();
			return true;
		}
		catch (IOException ex) {
			log.warn("failed to send response", ex);
			return false;
		}

	}

	/**
	 * Handles a new offer from the peer inside a confirmed session. It detects hold and
	 * wildcard-address changes, answers with a 200 carrying SDP, then updates the negotiated state
	 * and media.
	 */
	private boolean handleSessionUpdate(SipRequest request) {
		MediaSession previousState = mediaManager.getRemoteOffer();
		// No current remote offer means our own hold offer is still outstanding. The peer's offer
		// overrides it, so the pending hold is undone silently: PENDING_ON goes to OFF and
		// PENDING_OFF goes to ON.
		if (previousState == null) {
			previousState = mediaManager.getPrevRemote();
			if (holdState == HoldState.HOLDSTATE_PENDING_ON) {
				holdState = HoldState.HOLDSTATE_OFF;
			}
			else if (holdState == HoldState.HOLDSTATE_PENDING_OFF){
				holdState = HoldState.HOLDSTATE_ON;
			}
		}
		int previousDirection = previousState.getDirection();

		int port = mediaManager.getLocalPort();
		SdpContent body = (SdpContent)request.getContent();
		MediaSession remoteOffer = mediaManager.createRemoteOffer(body);
		int newDirection = remoteOffer.getDirection();
		int updateForWildcardAddress = 0;

		// 1 means the peer moved to an any-local address, so RTP is paused now. 2 means it left
		// that address, so the media config is refreshed once the answer has gone out. 0 means
		// neither.
		if (!(previousState.isAnyLocal()) && remoteOffer.isAnyLocal()) {
			log.info("stop RTP on receiving wildcard address");
			getMediaService().pauseMedia();
			updateForWildcardAddress = 1;
		}
		else if (previousState.isAnyLocal() && !remoteOffer.isAnyLocal()) {
			updateForWildcardAddress = 2;
			log.info("resume RTP on receiving non-wildcard address");
		}

		log.debug("doSessionUpdate,pstate=[" + MediaSession.directionName(previousDirection) + "]" +
						",nstate=[" + MediaSession.directionName(newDirection) + "]" +
						",holdingState=[" + HoldState.describe(holdState) + "]");
		if (previousDirection != newDirection) {
			int mode = getSpecMode();
			boolean maybeLocalHold = true;
			// NcomFmcB specs with an index above 4 signal hold with inactive; all other specs use
			// sendrecv and sendonly.
			if (SpecTable.isNcomFmcB(mode) && SpecTable.getSpecIndex(mode) > 4) {
				maybeLocalHold = false;
			}

			if (maybeLocalHold) {
				if (!applySendRecvHold(previousState, remoteOffer)) {
					log.warn("unsupported update");
				}
			}
			else {
				if (!applyInactiveHold(previousState, remoteOffer)) {
					log.warn("unsupported update");
				}
			}

		}
		else {
			log.info("no state update. c=[" + remoteOffer.toSdp().getConnection() + "]");
		}

		// The new offer is stored only after the comparison, because previousState came from the
		// same negotiator.
		mediaManager.setRemoteOffer(body);
		try {
			// The answer copies the offer's any-local flag. Its body is recorded in the invite
			// session before sending. After the 200 goes out, SRTP options are applied only when
			// media is ready and the answer is sendrecv or sendonly.
			MediaSession localAnswer = createLocalState(port, context.getSessionTimeout());
			localAnswer.setAnyLocal(remoteOffer.isAnyLocal());
			localAnswer.updateDirection(localAnswer.getDirection());
			SipResponse response = request.createResponse(200);
			response.setContent(new SdpContent(localAnswer.toSdp()));
			inviteSession.applyResponseHeaders(response);
			inviteSession.setBody(response.getContent());
			response.send();
			MediaSession currentState = mediaManager.negotiate();
			currentState.updateDirection(localAnswer.getDirection());
			if (mediaManager.isReady()) {
				if (localAnswer.getDirection() == 0 ||
						1 == localAnswer.getDirection()) {
					getMediaService().setSrtpOptions(buildMediaConfig(currentState));
				}
			}

			if (updateForWildcardAddress == 2) {
				getMediaService().updateConfig(buildMediaConfig(currentState));
			}
			return true;
		}
		catch (IOException ex) {
			log.warn("failed to send response", ex);
			return false;
		}
	}

	/**
	 * An IllegalStateException, which the log links to a session that may already be cancelled, is
	 * only logged. An IOException reaches the caller.
	 */
	private void rejectWithCode(int code) throws IOException {
		try {
			inviteSession.reject(code);
		}
		catch (IllegalStateException ex) {
			log.error("Failed to reject the session. It may have been canceled.", ex);
		}
	}

	private synchronized CallbackHandle clearCallbacks() {
		return null;
	}

	/**
	 * Called once a recovery re-offer succeeds. It reloads the negotiated session, resets the send
	 * mode and starts media, then reapplies routing, hold and mute. For a settled ON or OFF hold
	 * state and an unchanged mute flag, those reapply calls find nothing to change.
	 */
	private synchronized void restartMedia() {
		try {
			clearCallbacks();

			MediaSession currentState = mediaManager.negotiate();
			getMediaService().setSendMode(getMediaState());
			getMediaService().startMedia(buildMediaConfig(currentState));
			setRouting(getRouting());
			setPbxHold(isPbxHeld());
			setMute(isMuted());
		}
		catch (SocketException ex) {
			log.warn("Failed to start media", ex);
		}
	}

	/**
	 * Clears retryRecovery and schedules AUTO_RECOVERY after 2100 + 10×[0,189] ms, which is 2100
	 * to 3990 ms. The variable holds milliseconds. If the timer is already pending, its task is
	 * rescheduled instead of a new one being made.
	 */
	private synchronized void scheduleRecoveryRetry() {
		log.debug("retrying recover session,session=[" + inviteSession + "]");
		retryRecovery = false;
		long secs = 2100 + random.nextInt(190) * 10;
		scheduleTimer(5, secs);
	}

	private synchronized void setOnHold(boolean onHold) {
		this.onHold = onHold;
	}

	/**
	 * A session timeout of -1 means there is no usable network. A RuntimeException from the
	 * context is treated the same way.
	 */
	private boolean hasNetwork() {
		boolean hasNetwork = false;
		try {
			hasNetwork = context.getSessionTimeout() != -1;
		}
		catch (RuntimeException ex) {
			hasNetwork = false;
		}
		return hasNetwork;
	}

	/**
	 * Recovery may go ahead only when isRecoveryOngoing is false and the context does not report
	 * that an INVITE is allowed. An IoFailureException counts as not ongoing.
	 */
	private boolean canRecover() {
		boolean ongoing = false;
		try {
			ongoing = isRecoveryOngoing();
		}
		catch (IOException ex) {
			// treated as not on-going
		}
		return !ongoing && !context.isInviteAllowed();
	}

	/**
	 * Applies only to NcomFmcB specs from index SPEC_NCOM_FMC_B_5 - SPEC_NCOM_FMC_B upward. A
	 * current value starting with "disconnected;" is never a change. A move between null and
	 * non-null is a change, and so is gaining or losing the "vpn;" prefix. Example: "vpn;a" to
	 * "lan;b" is a change; "lan;a" to "lan;b" is not.
	 */
	private boolean isNetworkChanged() {
		int mode = getSpecMode();
		if (SpecTable.isNcomFmcB(mode) &&
				SpecTable.SPEC_NCOM_FMC_B_5 - SpecTable.SPEC_NCOM_FMC_B <= SpecTable.getSpecIndex(mode)) {
			String network = getNetworkInfo();
			log.debug("networkinfo,prev=[" + networkInfo + "],curr=[" + network + "]");
			if (network != null && network.startsWith("disconnected;")) {
				return false;
			}
			if (network == null) {
				if (networkInfo != null) {
					return true;
				}
			}
			else if (networkInfo == null) {
				return true;
			}
			else {
				if (network.startsWith("vpn;")) {
					if (!networkInfo.startsWith("vpn;")) {
						return true;
					}
				}
				else if (networkInfo.startsWith("vpn;")) {
					return true;
				}
			}
		}
		return false;
	}

	// timer management
	private TimerTask timers[] = 							new TimerTask[TIMER_NUM];

	/**
	 * Each type has one task slot. If the slot is taken, the existing task is rescheduled with the
	 * new delay, and interval and millis are ignored, since they are used only when a task is
	 * created. Type 4 takes interval as the re-negotiation method and millis as its string. Type 6
	 * takes interval as the refresh state. An unknown type logs and schedules nothing.
	 */
	private void startOrRestartTimer(int type, long hdlrUri, int interval, String millis) {
			if (timers[type] != null) {
				log.info("restart timer. type=[" + TimerType.nameOf(type) + "], msecs=[" + hdlrUri + "]");
				context.scheduleTask(timers[type], hdlrUri);
				return;
			}
			switch (type) {
				case 0:
					timers[type] = new AutoDropTimer();
					break;

				case 1:
					timers[type] = new AutoCancelTimer(this);
					break;

				case 2:
					timers[type] = new AutoRejectTimer();
					break;

				case 3:
					timers[type] = new ByeCancelTimer();
					break;

				case 4:
					timers[type] = new AutoNegotiationTimer(interval, millis);
					break;

				case 5:
					timers[type] = new AutoRecoveryTimer();
					break;

				case 6:
					timers[type] = new AutoRefreshTimer(interval);
					break;

				default:
					log.error("unknown timer task. type=[" + TimerType.nameOf(type) + "]");
					return;
			}
			log.info("start timer. type=[" + TimerType.nameOf(type) + "], msecs=[" + hdlrUri + "]");
			context.scheduleTask(timers[type], hdlrUri);
	}

	/**
	 * Requires a positive Content-Length and a content type exactly equal to "application/sdp".
	 * The content must be non-null whenever the length is above zero.
	 */
	private boolean hasSdpBody(SipMessage sipRequest) {
		if (sipRequest.getContentLength() > 0) {
			Content content = sipRequest.getContent();
			return "application/sdp".equals(content.getType());
		}
		return false;
	}

	/**
	 * Passes 2 as the interval, which matters only when a type 4 or type 6 task is created.
	 */
	private void scheduleTimer(int timerType, long millis) {
		scheduleTimerWithParam(timerType, millis, 2);
	}

	private void scheduleTimerWithParam(int timerType, long millis, int interval) {
		startOrRestartTimer(timerType, millis, interval, null);
	}

	private boolean isTimerActive(int type) {
		return timers[type] != null;
	}

	// Auto Reject Timer

	private class AutoRejectTimer extends TimerTask {
		AutoRejectTimer() {
			super();
		}

		/**
		 * Clears its own slot first, so isTimerActive is false while the rejection runs. A failed
		 * reject still cleans up and is reported as a start failure.
		 */
		@Override
		public void run() {
			log.info("expired timer. type=[AUTO_REJECT]");
			timers[TimerType.AUTO_REJECT] = null;
			try {
				autoReject();
				CallStatus evReject = new CallStatus(201, 480, null);
				notifySessionRejected(evReject);
				cleanupSession();
			}
			catch (IOException ex) {
				log.warn("failed to reject", ex);
				cleanupSession();
				CallStatus evFailed = new CallStatus(201, 480, null);
				notifySessionStartFailed(evFailed);
			}
		}

	}

	// Auto Drop Timer

	private class AutoDropTimer extends TimerTask {
		AutoDropTimer() {
			super();
		}

		/**
		 * Scheduled by startSession for an unanswered outgoing call. onAckReceived,
		 * onEarlyFailure, stopSession and any provisional response other than 100 cancel it. If
		 * stopping fails, the session is cleaned up and a 487 start failure is reported.
		 */
		@Override
		public void run() {
			log.info("expired timer. type=[AUTO_DROP]");
			timers[TimerType.AUTO_DROP] =			null;
			try {
				stopSession();
			}
			catch (IOException ex) {
				log.warn("failed to drop call", ex);
				cleanupSession();
				CallStatus evFailed = new CallStatus(201, 487, null);
				notifySessionStartFailed(evFailed);
			}
		}
	}

	// AutoCancel Handler

	private static class AutoCancelTimer extends TimerTask {
		/**
		 * Static with an explicit owner so that detach can cut the link; after detach, a late run
		 * does nothing.
		 */
		private CallSession owner = 							null;

		private AutoCancelTimer(CallSession session) {
			super();
			this.owner = session;
		}

		/**
		 * Synchronized on the task itself, so a run and detach cannot overlap.
		 */
		@Override
		public synchronized void run() {
			log.info("expired timer. type=[AUTO_CANCEL]");
			if (owner == null) {
				return;
			}
			owner.timers[TimerType.AUTO_CANCEL] =			null;
			try {
				owner.stopSession();
			}
			catch (IOException ex) {
				log.warn("failed to cancel", ex);
				owner.cleanupSession();
				CallStatus evFailed = new CallStatus(201, 487, null);
				owner.notifySessionStartFailed(evFailed);
			}
		}

		final synchronized void detach() {
			owner = null;
		}

	}

	// Bye Cancel

	private class ByeCancelTimer extends TimerTask {
		ByeCancelTimer() {
			super();
		}

		/**
		 * Only clears its slot; no other action is taken when it expires.
		 */
		@Override
		public void run() {
			log.info("expired timer. type=[BYE_CANCEL]");
			timers[TimerType.BYE_CANCEL] = null;
		}
	}

	// Nego-state Handler

	private class AutoNegotiationTimer extends TimerTask {
		/**
		 * method is passed to renegotiate. reason holds the string given at creation, which is the
		 * Via branch when the timer is started after a 491.
		 */
		private int	method;
		private String	reason;

		public AutoNegotiationTimer(int method_value, String reason_param) {
			super();
			this.method = method_value;
			this.reason = reason_param;
		}

		@Override
		public void run() {
			log.info("expired timer. type=[AUTO-NEGOTIATION]");
			timers[TimerType.AUTO_NEGOTIATION] = null;
			// If the peer has made an offer in the meantime, that offer replaces this retry.
			if (mediaManager.getRemoteOffer() != null) {
				log.debug("re-negotiation has been done by peer");
				return;
			}
			clearCallbacks();
			try {
				// Resends the current local answer with the hold direction as a new offer. An
				// IllegalStateException reschedules the timer with the same method: 2100 to 3990
				// ms for an outgoing call, 0 to 1990 ms for an incoming one.
				MediaSession localOffer = mediaManager.getLocalAnswer();
				localOffer.updateDirection(getHoldDirection());
				inviteSession.renegotiate(method, new SdpContent(localOffer.toSdp()));
			}
			catch (IllegalStateException e) {
				log.warn("failed to send re-negotiation: " + e.getMessage());
				if (outgoing) {
					long secs = 2100 + random.nextInt(190) * 10;
					scheduleTimerWithParam(4, secs, method);
				}
				else {
					long secs = random.nextInt(200) * 10;
					scheduleTimerWithParam(4, secs, method);
				}
			}
		}

	}

	// Auto Recovery Retry Timer

	private class AutoRecoveryTimer extends TimerTask {
		AutoRecoveryTimer() {
			super();
		}

		@Override
		public void run() {
			log.info("expired timer. type=[AUTO_RECOVERY]");
			timers[TimerType.AUTO_RECOVERY] = null;
			// Holds the session lock so the retry cannot interleave with callbacks.
			// retryingRecovery is cleared first so checkAndRecover starts a new attempt instead of
			// only setting retryRecovery. Any Throwable is caught so the timer thread keeps
			// running.
			synchronized (CallSession.this) {
				retryingRecovery = false;
				try {
					checkAndRecover();
				}
				catch (Throwable ex) {
					log.warn("Failed to retry to recover session", ex);
				}
			}
		}
	}

	// Auto-Refresh

	private class AutoRefreshTimer extends TimerTask {
		private int state;

		public AutoRefreshTimer(int state) {
			super();
			this.state = state;
		}

		@Override
		public void run() 
		{
			log.info("expired timer. type=[AUTO_REFRESH]");
			timers[TimerType.AUTO_REFRESH] = null;
			// state is the value given when the timer was created; handleUpdateFailed passes the
			// failed response's method type.
			inviteSession.sendRefresh(state);
		}
	}

	public synchronized void handleUpdateFailed(InviteEvent ev) {
		log.debug("onUpdateFailed. ev=[" + ev + "]");
		// Event type 1 carries a failure response. With no response there is nothing to act on.
		if (1 == ev.getType()) {
			SipResponse res = ev.getResponse();
			if (res == null) {
				return;
			}

			// A non-negative timeout is multiplied by 1000, so 5 gives 5000 ms. Unless the invite
			// session is in state 6 or its early-update state is 1, the refresh timer is used, and
			// only in state 5. Otherwise the re-negotiation timer retries.
			long retry = ev.getTimeoutMillis();
			if (retry >= 0) {
				retryRecovery =		false;
				if (6 != inviteSession.getState() &&
					1 != inviteSession.getEarlyUpdateState()) {
					if (5 == inviteSession.getState()) {
						scheduleTimerWithParam(6, retry * 1000L, res.getMethodType());
					}
				}
				else {
					scheduleTimerWithParam(4, retry * 1000L, res.getMethodType());
				}
			}
			else if (res.getStatusCode3() == 491) {
				retryRecovery =		false;
				if (6 != inviteSession.getState() &&
					1 != inviteSession.getEarlyUpdateState()) {
					if (5 == inviteSession.getState()) {
						int interval = outgoing ?
								random.nextInt(190) * 10 + 2100 :
								random.nextInt(200) * 10;

						scheduleTimerWithParam(6, interval, res.getMethodType());
					}
					else {
						updateHoldState(500);
					}
				}
				else {
					String branch = res.getViaHeader().getBranch();
					if (outgoing) {
						long timeout = random.nextInt(190) * 10 + 2100;
						startOrRestartTimer(4, timeout, res.getMethodType(), branch);
					}
					else {
						long timeout = random.nextInt(200) * 10;
						startOrRestartTimer(4, timeout, res.getMethodType(), branch);
					}
				}
			}
			else if (retryRecovery) {
				scheduleRecoveryRetry();
			}
			else {
				boolean recovery = retryingRecovery;
				retryingRecovery = false;
				updateHoldState(500);
				if (recovery) {
					resetState();
				}
			}
		}
		else if (4 == ev.getType()) {
			if (retryingRecovery) {
				scheduleRecoveryRetry();
				return;
			}

			if (!(context.getConfig().getBoolean(131092))) {
				try {
					stopSession();
				}
				catch (IOException ex) {
					log.warn("Failed to stop session", ex);
				}
				notifySessionStopped(new CallStatus(202, 0, "BYE"));
			}
		}
	}

	/**
	 * The category is status/100. A 2xx such as 200 commits the pending change, a 1xx such as 183
	 * changes nothing, and any other code such as 491 or 500 rolls it back. A settled state is
	 * never changed here.
	 */
	private void updateHoldState(int status) {
		int category = status / 100;
		log.info("updateNormalHold : isPendingTransferCancelFailureIgnored = [" + cancelFailureIgnored + "]");
		if (HoldState.isHoldPending(holdState) && category != 1) {

			if (category == 2) {
				if (holdState == HoldState.HOLDSTATE_PENDING_ON) {
					log.info("turn on hold mode");
					holdState = HoldState.HOLDSTATE_ON;
					CallListener listener = getListener();
					if (listener != null) {
						listener.onHoldSet();
					}

					// Committing hold ON renegotiates and, when media is ready, applies SRTP
					// options for a recvonly or sendonly result.
					MediaSession currentState = mediaManager.negotiate();
					if (mediaManager.isReady()) {
						if (2 == currentState.getDirection() || 1 == currentState.getDirection()) {
							getMediaService().setSrtpOptions(buildMediaConfig(currentState));
						}
					}
				}
				else {
					log.info("turn off hold mode");
					holdState = HoldState.HOLDSTATE_OFF;

					if (mediaManager.isReady()) {
						MediaSession currentState = mediaManager.negotiate();
						getMediaService().setSrtpOptions(buildMediaConfig(currentState));
					}

					CallListener listener = getListener();
					if (listener != null) {
						listener.onHoldCleared();
					}
				}
				// After any commit, the send mode is recomputed and cancelFailureIgnored is
				// cleared.
				getMediaService().setSendMode(getMediaState());
				cancelFailureIgnored = false;
			}
			else {
				log.warn("failed to update on-hold state. roll-back");
				// Rollback: PENDING_ON returns to OFF. PENDING_OFF returns to ON, unless
				// cancelFailureIgnored is set, in which case the unhold is completed as if it had
				// succeeded.
				if (holdState == HoldState.HOLDSTATE_PENDING_ON) {
					holdState = HoldState.HOLDSTATE_OFF;
					CallListener listener = getListener();
					if (listener != null) {
						listener.onHoldRollback();
					}
				}
				else if (cancelFailureIgnored){
					log.info("turn off hold mode (smart-pbx unhold error ignored)");
					holdState = HoldState.HOLDSTATE_OFF;
					if (mediaManager.isReady()) {
						MediaSession currentState = mediaManager.negotiate();
						getMediaService().setSrtpOptions(buildMediaConfig(currentState));
					}
					CallListener listener = getListener();
					if (listener != null) {
						listener.onHoldCleared();
					}
					getMediaService().setSendMode(getMediaState());
				}
				else {
					holdState = HoldState.HOLDSTATE_ON;
					CallListener listener = getListener();
					if (listener != null) {
						listener.onHoldRestored();
					}
				}
				cancelFailureIgnored = false;
			}
		}
	}

	/**
	 * Ends the invite session and publishes STATE_READY, which fires only if the state actually
	 * changes.
	 */
	protected void terminateSession() {
		log.info("terminate session");
		inviteSession.terminateSession();
		clearCallbacks();
		updateState(STATE_READY);
	}

	public void playTone() {
		MediaEngine mediaProvider = getMediaService();
		mediaProvider.playLocalSdt();
	}

	/**
	 * Sends a ringing provisional response for an incoming call.
	 */
	public synchronized void sendAlert() throws IOException {
		log.debug("alert");
		inviteSession.ringing();
	}

	/**
	 * When true, hold is always sendonly, the hold offer is made any-local, and getMediaState
	 * returns 1 instead of 3 while held.
	 */
	private boolean	transHold = 							false;

	// Pending Transfer Cancellation
	private boolean cancelFailureIgnored = 						false;

	/*
	 * Media Transport
	 */
	public boolean sendDigit(String digit) {
		// Sets send mode 1 first, then returns the result of playRingtone for the digit string.
		getMediaService().setSendMode(1);
		return getMediaService().playRingtone(digit);
	}

	void updateState(int newState) {
		setState(newState, false);
	}

	/**
	 * The decision and the update happen under the lock; the event is sent after this block
	 * releases it. Callers that already hold the monitor, such as stopSession, still hold it while
	 * the event goes out. Passing anyway=true fires the event even when the state is unchanged.
	 */
	public void setState(int state, boolean anyway) {
		boolean fireEvent = false;
		synchronized (this) {
			if (sessionState != state || anyway) {
				fireEvent = true;
			}
			if (fireEvent) {
				sessionState = state;
			}
		}
		if (fireEvent) {
			context.sendSessionEvent(new CallStateEvent("spitz.call", null, inviteSession.getId(), state));
		}
	}

	/**
	 * localhold is forwarded as isLocal to MediaEngine.configure. Recovery passes true, while
	 * startSession and the accept methods pass false.
	 */
	int setupRtp(boolean localhold) throws IOException {
		return setupRtpPort(context, localhold);
	}

	/**
	 * Cancels every timer and triggers the invite session's ACK-timeout handling, without removing
	 * the session or resetting media. RuntimeExceptions are only logged.
	 */
	public synchronized void quickStop() {
		log.info("quick stop session");
		cancelAllTimers();
		try {
			inviteSession.onAckTimeout();
		}
		catch (RuntimeException ex) {
			log.warn("failed to shutdown session", ex);
		}
	}

	/**
	 * Invite-session states 0, 2 and 3 count as in progress; 4, 5 and 6 count as active. Any other
	 * state returns without action.
	 */
	public synchronized void checkAndRecover() {
		boolean recoveryEnabled = context.getConfig().getBoolean(131092);
		boolean onProgress = false;
		if (inviteSession.getState() == 0 || 2 == inviteSession.getState() || 3 == inviteSession.getState()) {
			onProgress = true;
		}

		boolean onActive = false;
		if ((4 == inviteSession.getState()) ||
					5 == inviteSession.getState() ||
						 6 == inviteSession.getState()) {
			onActive = true;
		}

		if (!onProgress && !onActive) {
			return;
		}

		// With recovery enabled, a second request during a running attempt only sets
		// retryRecovery, and may mark a network change for teardown. Otherwise it starts an
		// attempt. With recovery disabled, an early session is cleaned up with status -2 and an
		// active one is stopped with BYE.
		if (recoveryEnabled) {
			if (retryingRecovery) {
				log.debug("recovering is on-going");
				retryRecovery = 						true;
				if (isNetworkChanged()) {
					reInviteNeeded = true;
				}
			}
			else {
				retryingRecovery = true;
				recoverSession(onProgress);
			}
		}
		else if (onProgress) {
			cleanupSession();
			notifySessionStopped(new CallStatus(201, -2, null));
		}
		else {
			try {
				stopSession();
			}
			catch (IOException ex) {
				log.warn("Failed to stop session", ex);
			}
			notifySessionStopped(new CallStatus(202, 0, "BYE"));
		}
	}

	/**
	 * Uses the configured reject code, or 480 when the configured value is below 300.
	 */
	public synchronized void rejectDefault() throws IOException {
		rejectWithStatus(getConfigIntOrDefault(65554, 480));
	}

	public synchronized void rejectWithStatus(int status) throws IOException {
		log.info("reject session");
		rejectWithCode(status);
	}

	/**
	 * Any value below 300, including 0 from an unset key, is replaced: 0 becomes 480 and 486 stays
	 * 486.
	 */
	private int getConfigIntOrDefault(int paramId, int defaultValue) {
		ConfigBase config = this.context.getConfig();
		int val = config.getInt(paramId);
		if (val < 300) {
			val = defaultValue;
		}
		return val;
	}

	/**
	 * Gives the send mode passed to MediaEngine.setSendMode. Early media counts as stopped, except
	 * under NcomFmc specs.
	 */
	int getMediaState() {
		boolean stop = earlyMedia;
		if (SpecTable.isNcomFmc(getSpecMode())) {
			stop = false;
		}
		// In silent media mode, only 2 (stopped, muted or held) or 1 is returned.
		if (MediaMode.isSilent(context.getConfig().getInt(65586))) {
			if (stop || muted || isPbxHeld()) {
				return 2;
			}
			return 1;
		}

		int state = 0;

		// Otherwise: held with transHold gives 1 and held without it gives 3; not held but muted
		// or in early media gives 2; everything else gives 1.
		if (isPbxHeld()) {
			if (transHold) {
				state = 1;
			}
			else {
				state = 3;
			}
		}
		else if (stop || muted) {
			state = 2;
		}
		else {
			state = 1;
		}

		return state;
	}

	// Listeners & Callbacks

	@Override
	public synchronized void onRequestSending(SipRequest req) {
		clearCallbacks();
		// Method type 2 gets the media-info header, plus the Contact and feature tags when it is
		// an INVITE. Type 3 goes to onCancelRequest and type 10 gets a Contact. Types 4 and 5 pass
		// unchanged, and any other type is only logged.
		int method = req.getMethodType();
		if (method == 2) {
			req.putHeaderValue(201457671, this.context.getMediaInfo());
			if (req.isInvite()) {
				addInviteHeaders(req);
			}
			else {
				addOptionsHeaders(req);
			}
		}
		else if (method == 3) {
			onCancelRequest(req);
		}
		else if (method == 10) {
			addInfoHeaders(req);
		}
		else if (method != 4 && method != 5) {
			log.warn("unexpected sending request. method=[" + SipMethods.methodName(req.getMethodType()) + "]");
		}
	}

	@Override
	public synchronized void onInfoRequest(SipRequest req) {
		// In PBX-info mode, the body must be PbxInfoContent. A 200 is always sent, in that mode or
		// not.
		log.debug("onInfoRequest,req=[" + req + "]");
		if (isDocomoPbxMode()) {
			PbxInfoContent pbxInfo = (PbxInfoContent) req.getContent();
			log.info("PbxInfoBody: info=[" + pbxInfo.getInfoValue() + "]");
			handlePbxInfo(pbxInfo);
		}
		try {
			SipResponse res = req.createResponse(200);
			res.send();
		}
		catch (IOException ex) {
			log.warn("failed to send INFO response", ex);
		}

	}

	/**
	 * Nothing to add to a response the session sends; session-timer headers are added where the
	 * responses are built.
	 */
	@Override
	public void onResponseSending(SipResponse res) {
	}

	/**
	 * Any status other than 200, including a provisional one, settles a pending hold: PENDING_OFF
	 * goes back to ON, and PENDING_ON goes back to OFF. A settled ON produces onHoldUpdated.
	 * Unlike updateHoldState, no media settings change.
	 */
	public synchronized void onMessageReceived(SipResponse res) {
		log.debug("onInfoResponse,res=[" + res + "]");
		if (res.getStatusCode3() != 200) {
			if (holdState == HoldState.HOLDSTATE_PENDING_OFF) {
				holdState = HoldState.HOLDSTATE_ON;
				CallListener listener = getListener();
				if (listener != null) {
					listener.onHoldRestored();
				}
			}
			else if (holdState == HoldState.HOLDSTATE_PENDING_ON) {
				holdState = HoldState.HOLDSTATE_OFF;
				CallListener listener = getListener();
				if (listener != null) {
					listener.onHoldRollback();
				}
			}
			else if (holdState == HoldState.HOLDSTATE_ON) {
				CallListener listener = getListener();
				if (listener != null) {
					listener.onHoldUpdated();
				}
			}
		}
	}

	@Override
	public synchronized void onInfoResponse(SipResponse res) {
		log.debug("onCancelFailed. res=[" + res + "]");
		clearCallbacks();
	}

	@Override
	public synchronized void onOtherRequest(int requestId, SipRequest req) 
	{
		log.debug("onReferFailed. req=[" + req + "]");
		clearCallbacks();
	}

	@Override
	public synchronized void onReferResponse(SipResponse stateCode) 
	{
		log.debug("onRefer. res=[" + stateCode + "]");
		clearCallbacks();
	}

	@Override
	public int getRejectCode() {
		// The configured code, or 480 when the configured value is below 300.
		return getConfigIntOrDefault(65555, 480);
	}

	public void setListener(CallListener listener) {
		this.listener = listener;
	}


	/**
	 * Acts only when recovery marked the session for teardown. The session is stopped, even if
	 * that fails, and the outcome is reported: an outgoing call still in states 0, 2 or 3 becomes
	 * a 487 start failure, and anything else becomes a BYE.
	 */
	public void finishRecovery() {
		clearCallbacks();
		if (reInviteNeeded) {
			boolean onProgress = false;
			if (0 == inviteSession.getState() ||
					2 == inviteSession.getState() ||
					3 == inviteSession.getState()) {
				onProgress = true;
			}
			try {
				stopSession();
			}
			catch (IOException ex) {
				log.warn("Failed to stop session", ex);
			}
			if (onProgress && outgoing) {
				notifySessionStartFailed(new CallStatus(201, 487, null));
			}
			else {
				notifySessionStopped(new CallStatus(202, 0, "BYE"));
			}
		}
	}

	public void pauseMedia() {
		MediaEngine mediaProvider = getMediaService();
		mediaProvider.stopLocalSdt();
	}

	/**
	 * True while in any early-media state other than LOCAL_TONE (0).
	 */
	public boolean isEarlyMedia() {
		return	earlyMediaState != 0;
	}

	public CallListener getListener() {
		return this.listener ;
	}

	public synchronized boolean isOnHold() {
		return	onHold ;
	}

	public boolean isPbxHeld() {
		return	holdState == HoldState.HOLDSTATE_ON;
	}

	/**
	 * Gives the direction for the next offer. ON or PENDING_ON gives 1 (sendonly) with transHold,
	 * 3 (inactive) when the media mode is inactive, and 1 otherwise. Any other state gives 0
	 * (sendrecv).
	 */
	int getHoldDirection() {
		if (holdState == HoldState.HOLDSTATE_ON || holdState == HoldState.HOLDSTATE_PENDING_ON) {
			int mode = this.context.getConfig().getInt(65586);
			if (transHold) {
				return 1;
			}
			if (MediaMode.isInactive(mode)) {
				return 3;
			}
			else {
				return 1;
			}
		}
		else {
			return 0;
		}
	}

	/**
	 * In PBX-info mode, hold is requested with a TONE_SERVICE_ACTIVE INFO and a pending state, and
	 * the PBX's INFO or the next answer settles it. A request that matches the current direction
	 * sends nothing. This path always returns true.
	 */
	public synchronized boolean setPbxHold(boolean pbxHold) {
		if (isDocomoPbxMode()) {
			if (holdState == HoldState.HOLDSTATE_ON || holdState == HoldState.HOLDSTATE_PENDING_ON) {
				if (!pbxHold) {
					holdState = HoldState.HOLDSTATE_PENDING_OFF;
					PbxInfoContent info = new PbxInfoContent(TONE_SERVICE_ACTIVE);
					inviteSession.sendSessionInfo(info);
				}
			}
			else {
				if (pbxHold) {
					holdState = HoldState.HOLDSTATE_PENDING_ON;
					PbxInfoContent info = new PbxInfoContent(TONE_SERVICE_ACTIVE);
					inviteSession.sendSessionInfo(info);
				}
			}
			return true;
		}
		else {
			return setHold(pbxHold);
		}
	}

	/**
	 * Only OFF with hold=true or ON with hold=false proceeds. Pending states, repeated requests, a
	 * missing invite session or an unconfirmed session all return false without sending.
	 */
	private synchronized boolean setHold(boolean hold) {
		int state = holdState;
		if (state != HoldState.HOLDSTATE_OFF) {
			if (state != HoldState.HOLDSTATE_ON) {
				log.warn("setHold: no update. holdState=[" + HoldState.describe(holdState) + "]");
				return false;
			}
			if (hold) {
				log.info("setHold: no update. holdState=[" + HoldState.describe(holdState) + "]");
				return false;
			}
		}
		else if (!hold) {
			log.info("setHold: no update. holdState=[" + HoldState.describe(holdState) + "]");
			return false;
		}
		if (inviteSession == null) {
			log.info("setHold: no invite session. ignore request");
			return false;
		}
		if (!inviteSession.isConfirmed()) {
			String stateName = InviteSession.SessionStateNames.getName(inviteSession.getState());
			log.warn("setHold: invite session is not in ACTIVE state. ignore request. state=[" + stateName + "]");
			return false;
		}
		int mode = context.getConfig().getInt(65586);
		holdState = hold ? HoldState.HOLDSTATE_PENDING_ON : HoldState.HOLDSTATE_PENDING_OFF;
		log.debug("setHold: hold=[" + hold + "], state=[" + HoldState.describe(holdState) + "], mode=[" + MediaMode.modeName(mode) + "]");
		log.debug("setHold: isTransHoldSpbx=[" + transHold + "], isPendingTransferCancelFailureIgnored=[" + cancelFailureIgnored + "]");
		// With media mode 256, the state still becomes pending and true is returned, but no offer
		// is sent.
		if (mode != 256) {
			MediaSession localOffer;
			// With no current remote offer, the last local answer is reused; otherwise a refreshed
			// local offer is taken. An IllegalStateException from renegotiate is only logged,
			// which leaves the state pending.
			if (mediaManager.getRemoteOffer() == null) {
				localOffer = mediaManager.getLocalAnswer();
			}
			else {
				localOffer = mediaManager.refreshLocalOffer();
			}
			localOffer.updateDirection(getHoldDirection());
			if (transHold) {
				localOffer.setAnyLocal(hold);
			}
			mediaManager.setUpdatedAt(System.currentTimeMillis());
			try {
				inviteSession.renegotiate(10, new SdpContent(localOffer.toSdp()));
			}
			catch (IllegalStateException ex) {
				log.warn("failed to send normal hold: " + ex.getMessage());
			}
		}
		return true;
	}

	/**
	 * The PBX-info mode is on when the context reports auto-answer. Exceptions are treated as off.
	 */
	private boolean isDocomoPbxMode() {
		boolean isAutoAnswer = false;
		try {
			isAutoAnswer = context.isAutoAnswer();
		}
		catch (Exception ex) {
			log.warn("failed to get docomo-pbx mode");
		}
		return isAutoAnswer;
	}

	@Override
	public synchronized boolean isRefreshAllowed(SipRequest req) {
		log.debug("onUpdateRequest. req=[" + req + "]");
		clearCallbacks();
		if (isSessionOriginChanged(req)) {
			log.info("session updated. req=[" + req + "]");
			if (req.getContentLength() == 0 && req.getMethodType() == 2) {
				return renegotiateLazily(req);
			}
			return handleSessionUpdate(req);
		}
		log.info("session refreshed. req=[" + req + "]");
		return handleSessionRefresh(req);
	}

	/**
	 * Runs only when AUTO_REJECT is not already pending and config gives a delay above 0 ms.
	 */
	public void startAutoReject() {
		if (!isTimerActive(TimerType.AUTO_REJECT)) {
			ConfigBase paramBase = this.context.getConfig();
			long hdlrUri = paramBase.getInt(65546);
			if (hdlrUri > 0L) {
				log.debug("starting auto_reject timer,msecs=[" + hdlrUri + "]");
				cancelTimer(TimerType.AUTO_REJECT);
				scheduleTimer(TimerType.AUTO_REJECT, hdlrUri);

			}
		}
	}

	/**
	 * Answers an UPDATE in the early dialog with a 200. If the request has SDP, the answer comes
	 * from a fresh negotiation. A send failure is only logged.
	 */
	@Override
	public void onUpdateRequest(SipRequest req) {
		log.debug("onEarlyUpdate. req=[" + req + "]");
		SipMessage response = req.createResponse(200);
		if (hasSdpBody(req)) {
			mediaManager.negotiate();
			MediaSession local = mediaManager.getLocalAnswer();
			response.setContent(new SdpContent(local.toSdp()));
		}
		try {
			response.send();
		}
		catch (IOException ex) {
			log.warn("failed to send response", ex);
		}
	}

	/**
	 * In smart-PBX mode a refresh needs a usable network; in any other mode it is always allowed.
	 */
	@Override
	public boolean canRefresh() {
		if (context.isSmartPbxMode()) {
			return hasNetwork();
		}
		return true;
	}

	/**
	 * Records the disconnection unless a recovery attempt is running. Recovery itself starts from
	 * checkAndRecover.
	 */
	@Override
	public void onFlowClosed() {
		if (!retryingRecovery) {
			recovering = true;
		}
	}

	@Override
	public void onFlowCreated() {

	}

	/**
	 * The drop, cancel and reject timers are cancelled first. If inviteSession.stop fails, only
	 * the local tones and early-media state are reset, the exception reaches the caller, and the
	 * session stays registered. On success, the session is removed, media is stopped and
	 * STATE_READY is published.
	 */
	public synchronized void stopSession() throws IOException {
		log.info("cancel/stop session");
		cancelTimer(0);
		cancelTimer(1);
		cancelTimer(2);
		try {
			inviteSession.stop();
		}
		catch (IOException ex) {
			getMediaService().stopLocalTones();
			earlyMediaState = 0;
			throw ex;
		}
		context.removeSession(this);
		resetMedia();
		clearCallbacks();
		updateState(STATE_READY);
	}

	/**
	 * Skips when media is already running. onMediaStarted is sent only if the engine reports
	 * running after the start attempt; a SocketException is only logged.
	 */
	public void startMedia() {
		MediaEngine transport = getMediaService();
		if (transport.isRunning()) {
			log.info("startMedia skip: Already running.");
			return;
		}
		log.info("startMedia");
		MediaSession mediaState = mediaManager.negotiate();
		try {
			getMediaService().startMedia(buildMediaConfig(mediaState));
		}
		catch (SocketException ex) {
			log.warn("startMedia", ex);
		}
		if (getMediaService().isRunning()) {
			if (CallSession.this.listener != null) {
				listener.onMediaStarted();
			}
		}
	}

	@Override
	public Content negotiateBody(Content body) {
		log.info("onLazyNegotiate");
		MediaSession remoteState = mediaManager.getRemoteOffer();
		MediaSession localState = mediaManager.getLocalOffer();

		// Acts only when a local offer is waiting for the peer's answer. The body is taken as that
		// answer. In invite-session state 6 the running media is reconfigured; in any other state
		// it is started.
		if (remoteState == null && localState != null) {
			mediaManager.setRemoteAnswer((SdpContent)body);
			MediaSession mediaState = mediaManager.negotiate();
			try {
				int state = inviteSession.getState();
				log.debug("onLazyNegotiate. isession=[" + InviteSession.SessionStateNames.getName(state) + "]");
				if (state == 6) {
					getMediaService().updateConfig(buildMediaConfig(mediaState));
				}
				else {
					getMediaService().startMedia(buildMediaConfig(mediaState));
				}
			}
			catch (SocketException ex) {
				log.warn("failed to start audio media", ex);
			}
			if (getMediaService().isRunning()) {
				if (CallSession.this.listener != null) {
					listener.onMediaStarted();
				}
			}

			// A completed negotiation in PBX-info mode ends hold and drops waiting digits. If tone
			// digits were sent, onTonePlayed is reported; otherwise onHoldCleared is.
			if (isDocomoPbxMode()) {
				holdState = HoldState.HOLDSTATE_OFF;
				pendingTone = null;
				if (tonePlayed) {
					listener.onTonePlayed();
					tonePlayed = false;
					toneDeferred = false;
				}
				else {
					listener.onHoldCleared();
				}
			}
			return null;
		}

		return null;
	}

	@Override
	public synchronized void onRefreshResponse(SipResponse stateCode) 
	{ // onEarlyUpdated
		log.debug("onEarlyUpdate. res=[" + stateCode + "],retryRecovery=[" + retryRecovery + "]" +
				",recovering=[" + retryingRecovery +  "]" +
				",accepting=[" + acceptPending +  "]");

		// An SDP answer, if present, is stored before the hold state is settled, so a committed
		// hold negotiates with it.
		if (stateCode.getContentLength() > 0 &&
				"application/sdp".equals(stateCode.getContentType())) {
			SdpContent body = (SdpContent) stateCode.getContent();
			if (body != null) {
				mediaManager.setRemoteAnswer(body);
			}
		}
		updateHoldState(stateCode.getStatusCode3());
		if (200 <= stateCode.getStatusCode3() &&
				stateCode.getStatusCode3() < 300) {
			// On success, a requested extra recovery attempt comes first. Otherwise recovery is
			// complete and a deferred accept runs; if that fails, the call is cleaned up with
			// status -2.
			if (retryRecovery) {
				scheduleRecoveryRetry();
				return;
			}

			retryingRecovery =		false;
			if (acceptPending) {
				acceptPending = false;
				try {
					acceptSession();
				}
				catch (IOException ex) {
					cleanupSession();
					notifySessionStopped(new CallStatus(201, -2, null));
				}
			}
		}
		else {
			if (retryRecovery) {
				scheduleRecoveryRetry();
				return;
			}
			retryingRecovery =		false;
		}
	}

	@Override
	public synchronized void onTerminationRequest(InviteEvent ev) 
	{ // onUpdateFailed
		// Delegates to handleUpdateFailed after clearing callbacks.
		clearCallbacks();
		handleUpdateFailed(ev);
	}

	boolean isRecoveryOngoing() throws IoFailureException {
		// Delegates to context.isCallWaitingEnabled; canRecover reads the result as whether
		// recovery is ongoing.
		return context.isCallWaitingEnabled();
	}

	@Override
	public synchronized void onEarlyFailure(InviteEvent ev) { // onStartFailed
		// Cancels the drop and cancel timers. When this session is no longer registered but others
		// are, nothing is reported. Type 1 reports the status and reason of a response of 300 or
		// above, and a lower status reports nothing. Type 3 reports 487, and any other type
		// reports -1.
		log.debug("onStartFailed. ev=[" + ev + "]");
		CallStatus evStatus = null;
		boolean techq = false;
		cancelTimer(0);
		cancelTimer(1);
		if (!context.containsSession(this) && context.countActiveSessions() > 0) {
			if (context.isSpecCompliant()) {
				clearCallbacks();
			}
			return;
		}
		switch (ev.getType()) {
			case 1:
				SipResponse res = ev.getResponse();
				if (res.getStatusCode3() >= 300) {
					evStatus = new CallStatus(201, res.getStatusCode3(), res.getReasonPhrase());
					techq = true;
				}
				break;

			case 3:
				evStatus = new CallStatus(201, 487, "normalCancelDone");
				techq = true;
				break;

			default:
				evStatus = new CallStatus(201, -1, null);
				techq = true;
				break;
		}

		if (techq) {
			notifySessionStartFailed(evStatus);
		}
	}

	@Override
	public synchronized void onEarlyDialog(SipResponse responseObject) { // onStarting
		// Every provisional response is reported. The first one starts AUTO_CANCEL when config
		// gives a delay above 0 ms.
		log.debug("onStarting. res=[" + responseObject + "]");
		int dbgid = responseObject.getStatusCode3();
		String reason = responseObject.getReasonPhrase();
		notifySessionStarting(new CallStatus(1, dbgid, reason));
		if (!isTimerActive(1)) {
			ConfigBase config = this.context.getConfig();
			long hdlrUri = config.getInt(65545);
			if (hdlrUri > 0L) {
				scheduleTimer(1, hdlrUri);
			}
		}
		// A 100 returns before the drop timer is cancelled and before early media changes.
		if (dbgid == 100) {
			return;
		}
		cancelTimer(0);
		// The early-media state decides the action. With SDP, remote early media starts, whether
		// from the initial state or replacing a local ringback. Without SDP, the local ringback
		// plays once. REMOTE ignores further responses.
		switch (earlyMediaState) {
			case EARLYMEDIA_LOCAL_TONE:
				if (hasSdpBody(responseObject)) {
					log.debug("onStarting: play early media");
					earlyMediaState =  EARLYMEDIA_REMOTE;
					try {
						startRemoteMedia(responseObject);
					}
					catch (SocketException ex) {
						log.warn("onStarting: failed to start early media", ex);
					}
				}
				else {
					log.debug("onStarting: play local RBT");
					earlyMediaState = EARLYMEDIA_LOCAL_PLAYING;
					MediaEngine provider = getMediaService();
					provider.playRingbackTone();
				}

				break;

			case EARLYMEDIA_LOCAL_RINGTONE:
				log.error("onStarting: switch local waiting tone [NOT SUPPORTED]");
				break;

			case EARLYMEDIA_LOCAL_PLAYING:

				if (hasSdpBody(responseObject)) {
					log.debug("onStarting: switch local RBT to early media");
					earlyMediaState = EARLYMEDIA_REMOTE;
					try {
						startRemoteMedia(responseObject);
					}
					catch (SocketException ex) {
						log.warn("onStarting: failed to start early media", ex);
					}
				}
				else {
					log.debug("onStarting: local RBT is already playing. ignore response");
				}
				break;

			case EARLYMEDIA_REMOTE:
				log.debug("onStarting: early media is already playing. ignore response");
				break;
		}
	}

	@Override
	public synchronized void onSuccessResponse(SipResponse responseObject) {
		// Only a 200 with method type 2 carries the feature tags onto its Contact.
		if (responseObject.getMethodType() == 2 && responseObject.getStatusCode3() == 200) {
			parseContactFeatureTags(responseObject);
		}
	}

	@Override
	public synchronized void onAckReceived(SipMessage responseObject) { // onStarted
		log.debug("onStarted. msg=[" + responseObject + "]");
		cancelTimer(0);
		cancelTimer(1);
		notifySessionStarted();
		if (!responseObject.isRequest()) {
			try {
				startRemoteMedia((SipResponse) responseObject);
			}
			catch (SocketException ex) {
				log.warn("failed to start audio media", ex);
			}
		}
	}

	/**
	 * When the response has no SDP, the invite session's local body is used in its place. Local
	 * tones stop before the answer is stored.
	 */
	private void startRemoteMedia(SipResponse response) throws SocketException {
		int stateCode = response.getStatusCode3();
		SdpContent body = (SdpContent) response.getContent();
		if (body == null) {
			body = (SdpContent)inviteSession.getLocalBody();
		}

		log.info("start remote media for session receiver. scode=[" + stateCode + "], sdp=[" + body.getType() + "]");

		getMediaService().stopLocalTones();

		// The result decides whether already-running early media needs reconfiguring for the final
		// answer.
		boolean sdpParsed = mediaManager.setRemoteAnswer(body);

		MediaSession mediaState = mediaManager.negotiate();
		// A status below 200 starts early media. A final status either reconfigures media already
		// running as remote early media or starts it fresh, then resets the early-media state to
		// 0.
		if (stateCode < 200) {
			earlyMedia = true;
			getMediaService().setSendMode(getMediaState());
			getMediaService().startMedia(buildMediaConfig(mediaState));
		}
		else {
			earlyMedia = false;
			if (earlyMediaState == EARLYMEDIA_REMOTE) {
				getMediaService().setSendMode(getMediaState());
				if (sdpParsed) {
					getMediaService().updateConfig(buildMediaConfig(mediaState));
				}
			}
			else {
				getMediaService().setSendMode(getMediaState());
				getMediaService().startMedia(buildMediaConfig(mediaState));
			}
			earlyMediaState = 0;
		}

		MediaEngine mediaService = getMediaService();
		if (mediaService.isRunning()) {
			CallListener listener = getListener();
			if (listener != null) {
				listener.onMediaStarted();
			}
		}
	}

	public void stopTones() {
		MediaEngine provider = getMediaService();
		provider.stopLocalTones();
	}

	public int getRouting() {
		// Reads the route from the engine twice, once for the log and once for the return value.
		log.debug("getRouting: route=[" + MediaEngine.AudioRouteNames.audioRouteName(getMediaService().getRouting()) + "]");
		return getMediaService().getRouting();
	}

	public void setRouting(int target) {
		log.debug("setRouting: route=[" + MediaEngine.AudioRouteNames.audioRouteName(target) + "]");
		getMediaService().setRouting(target);
	}

	@Override
	public synchronized void onResponseReceived(SipResponse responseObject) {
		// Stores any SDP answer, then settles the pending hold from the status. After that, either
		// the requested extra recovery attempt is scheduled, or an in-flight recovery ends by
		// restarting media. A RuntimeException, such as a non-SDP body, is logged and rethrown.
		log.debug("onUpdateResponse. res=[" + responseObject + "]");
		try {
			SdpContent answerSdp = (SdpContent) responseObject.getContent();
			if (answerSdp != null) {
				mediaManager.setRemoteAnswer(answerSdp);
			}
			clearCallbacks();
			updateHoldState(responseObject.getStatusCode3());
			if (retryRecovery) {
				scheduleRecoveryRetry();
			}
			else if (retryingRecovery) {
				restartMedia();
				retryingRecovery =		false;
			}
		}
		catch (RuntimeException runtimeException) {
			log.warn("unexpected SDP", runtimeException);
			throw runtimeException;
		}
	}

	@Override
	public synchronized void onNotifyRequest(SipRequest requestObject) { // onNotify
		log.debug("onNotify. req=[" + requestObject + "]");
		clearCallbacks();
	}

	/**
	 * Opens a non-local RTP port, sends the INVITE with a new offer, and starts AUTO_DROP when
	 * config gives a delay above 0 ms.
	 */
	public void startSession() throws IOException {
		log.info("start session");
		SessionDescription sdpSession = createOfferState(setupRtp(false), this.context.getSessionTimeout()).toSdp();
		log.debug("send invite. body=[" + sdpSession + "]");
		this.inviteSession.startSession(new SdpContent(sdpSession));
		long sessionTimeout = this.context.getConfig().getInt(65544);
		if (sessionTimeout > 0) {
			scheduleTimer(0, sessionTimeout);
		}
	}

	/**
	 * Returns at once if invite-session state is 4. While recovery runs or the flow is down, only
	 * acceptPending is set, and recoverSession or onRefreshResponse performs the accept later. A
	 * session timeout of -1 is only logged.
	 */
	public synchronized void acceptSession() throws IOException {
		log.info("accept session");
		if (this.inviteSession.getState() == 4) {
			log.info("already activated");
			return;
		}
		int sessionTimeout = this.context.getSessionTimeout();
		if (sessionTimeout == -1) {
			log.warn("wait accepting the session. invalid network type");
		}
		if (retryingRecovery) {
			acceptPending = true;
			log.info("wait accepting the session. the recovery is on-going");
			return;
		}
		else if (recovering) {
			acceptPending = true;
			log.info("wait accepting the session. disconnected");
			return;
		}
		cancelTimer(2);
		boolean startMedia = false;
		int port = setupRtp(false);
		mediaManager.setLocalAddress(this.context.getLocalAddress());
		MediaSession mediaState;
		// With no remote offer, the 200 carries an offer and media waits for the answer. With an
		// offer, the 200 carries the answer and media starts immediately.
		if (mediaManager.getRemoteOffer() == null) {
			mediaState = createOfferState(port, sessionTimeout);
		}
		else {
			mediaState = createLocalState(port, sessionTimeout);
			startMedia = true;
		}
		SessionDescription sdpSession = mediaState.toSdp();
		inviteSession.accept(new SdpContent(sdpSession));
		if (startMedia) {
			mediaState = mediaManager.negotiate();
			getMediaService().startMedia(buildMediaConfig(mediaState));
			if (getMediaService().isRunning()) {
				if (CallSession.this.listener != null) {
					listener.onMediaStarted();
				}
			}
		}
	}

	/**
	 * Follows the same steps as acceptSession, including deferral during recovery, but never
	 * starts media after sending the 200.
	 */
	public synchronized void acceptWithoutMicrophone() throws IOException {
		log.info("acceptWithoutMicrophone session");
		if (this.inviteSession.getState() == 4) {
			log.info("already activated");
			return;
		}
		int sessionTimeout = this.context.getSessionTimeout();
		if (sessionTimeout == -1) {
			log.warn("wait accepting the session. invalid network type");
		}
		if (retryingRecovery) {
			acceptPending = true;
			log.info("wait accepting the session. the recovery is on-going");
			return;
		}
		else if (recovering) {
			acceptPending = true;
			log.info("wait accepting the session. disconnected");
			return;
		}
		cancelTimer(2);

		int port = setupRtp(false);

		mediaManager.setLocalAddress(this.context.getLocalAddress());
		MediaSession mediaState ;
		if (mediaManager.getRemoteOffer() == null) {
			mediaState = createOfferState(port, sessionTimeout);
		}
		else {
			mediaState = createLocalState(port, sessionTimeout);
		}
		SessionDescription sdpSession = mediaState.toSdp();
		inviteSession.accept(new SdpContent(sdpSession));
	}

	/**
	 * Cancels every timer, terminates the invite session (publishing STATE_READY), unregisters the
	 * session and detaches the negotiator, in that order.
	 */
	public synchronized void cleanupSession() {
		cancelAllTimers();
		terminateSession();
		context.removeSession(this);
		mediaManager.detachSession();
	}


	public boolean isMuted() {
		return	muted ;
	}

	/**
	 * Does nothing when unchanged; otherwise it recomputes the send mode, where mute yields state
	 * 2 unless the call is held.
	 */
	public void setMute(boolean isMute) {
		if (isMute == this.muted) {
			log.info("setMute: no update. isMute=[" + this.muted + "]");
			return;
		}
		log.debug("setMute: mute=[" + isMute + "]");
		this.muted = isMute;
		getMediaService().setSendMode(getMediaState());
	}

	public boolean isTonePlayed() {
		return	tonePlayed ;
	}

	public SipRequest getInitialRequest() {
		return initialRequest ;
	}

	public Address getLocalContact() {
		return new Address(inviteSession.getLocalParty().getDisplayName(), inviteSession.getLocalParty().getURI());
	}

	public Address getRemoteContact() {
		return new Address(inviteSession.getRemoteParty().getDisplayName(), inviteSession.getRemoteParty().getURI());
	}

	protected SessionManager2 getContext() {
		return context;
	}

	MediaEngine getMediaService() {
		return context.getTransport();
	}

	/**
	 * Built from the first codec of the negotiated session, so that session must hold at least one
	 * codec. Local and remote sockets are set only when media is ready.
	 */
	MediaEngine.MediaConfig buildMediaConfig(MediaSession currentState) {
		ConfigBase config = this.context.getConfig();
		MediaSession.Codec codec = currentState.getFirstCodec();

		MediaEngine.MediaConfig build = new MediaEngine.MediaConfig();
		build.setRemoteAddress(mediaManager.getRemoteAddress());
		build.setRemotePort(mediaManager.getRemotePort());
		build.setPayloadType(codec.getPayloadType());
		build.setEncoding(codec.getEncoding());
		build.setPtime(currentState.getPtime());
		build.setMaxPtime(currentState.getMaxPtime());
		build.setActive(mediaManager.isReady());
		if (mediaManager.isReady()) {
			build.setSender(new MediaEngine.Payload(mediaManager.getLocalSocket()));
			build.setReceiver(new MediaEngine.Payload(mediaManager.getRemoteSocket()));
		}
		build.setTimeout(config.getInt(65558));
		build.setJitterDepth(config.getInt(65559));
		build.setTtl(config.getInt(65560));

		// Encoding 0 is read as AMR and encodings 6 to 9 as SILK. The casts rely on the codec
		// class matching its encoding value.
		if (codec.getEncoding() == 0) {
			build.setCodecId(((MediaSession.AmrCodec) codec).getMaxMode());
		}

		if (codec.getEncoding() == 6 ||
				codec.getEncoding() == 7 ||
				codec.getEncoding() == 8 ||
				codec.getEncoding() == 9) {
			int bitrate = ((MediaSession.SilkCodec) codec).getMaxAverageBitrate();
			boolean useinbandfec = ((MediaSession.SilkCodec) codec).isUseInbandFec();
			boolean usedtx = ((MediaSession.SilkCodec) codec).isUseDtx();

			int complexity = ((MediaSession.SilkCodec) codec).getComplexity();
			int playbackrate = ((MediaSession.SilkCodec) codec).getPlaybackRate();
			build.setListener(new MediaEngine.RetryPolicy(bitrate,useinbandfec,usedtx,complexity,playbackrate));
		}
		return build;
	}

	/**
	 * Stops local tones and media and resets the early-media state to 0.
	 */
	public void resetMedia() {
		clearCallbacks();
		getMediaService().stopLocalTones();
		earlyMediaState = 0;
		getMediaService().stopMedia();
	}

	@Override
	public synchronized void onSessionTerminated(InviteEvent ev) {
		// Stays silent when this session is no longer registered but others are active. Event type
		// 1 reports the response status and reason. Type 2 reports BYE, with status -6 for retry
		// count -2 and an extra flag of 1 for -4. Any other type reports a plain BYE.
		log.debug("onStopped. ev=[" + ev + "], cause=[" + ev.getRetryCount()+ "]");
		clearCallbacks();
		if (!(context.containsSession(this)) && context.countActiveSessions() > 0) {
			if (context.isSpecCompliant()) {
				return;
			}
			return;
		}

		CallStatus evObj;
		switch (ev.getType()) {
			case 1:
				SipResponse res = ev.getResponse();
				evObj = new CallStatus(202, res.getStatusCode3(), res.getReasonPhrase());
				break;

			case 2:
				if (ev.getRetryCount() == -2) {
					evObj = new CallStatus(202, -6, "BYE");
				}
				else if (ev.getRetryCount() == -4) {
					evObj = new CallStatus(202, 0, "BYE", 1);
				}
				else {
					evObj = new CallStatus(202, 0, "BYE");
				}
				break;

			default:
				evObj = new CallStatus(202, 0, "BYE");
				break;
		}
		log.info("onSessionStopped: ev=[" + evObj + "]");
		notifySessionStopped(evObj);
	}

}
