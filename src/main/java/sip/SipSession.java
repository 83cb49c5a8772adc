package sip;

import app.util2.LoggerFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import log.Logger;
import parser.ParseException2;
import sip.header.BranchIds;
import sip.header.CSeq;
import sip.header.GenericHeader;
import sip.header.HeaderField;
import sip.header.IdSetHeader;
import sip.header.NumericHeader;
import sip.header.TokenValue;
import sip.header.ViaHeader;
import sip.uri.SipUri;
import sip.uri.SipUri2;
import app.sip.util.UniqueIds;

/**
 * SIP dialog.
 * <p>
 * {@link SipSession} represents a SIP dialog and holds its parameters such as
 * Call-ID, local and remote addresses, tags, CSeq numbers and the route set.
 * </p>
 * 
 * @see SipSessionBase
 */
public class SipSession implements Cloneable {
	private static Logger LOG = LoggerFactory.forClass(SipSession.class);
	/**
	 * Indexed by mode: 0 Undefined, 1 UAC, 2 UAS, 3 Proxy. getStateName() reports these names, not
	 * dialog states.
	 */
	private static final String[] MODE_NAMES = new String[] { "Undefined", "UAC", "UAS", "Proxy" };
	private static Address dummyAddress;
	private SipRequest currentRequest;
	private boolean cloned = false;
	private int state = 0;
	private int mode = 0;
	private boolean valid = true;
	/**
	 * Stays -1 until set. isInDialog treats only 2 and 8 as in dialog.
	 */
	private int retryCount = -1;
	private Address localAddress = null;
	private long remoteSeq = 0;
	private Address remoteAddress = null;
	private SipUri remoteTarget = null;
	private HeaderField routeSet = null;
	private SipUri localTarget = null;
	private SipUri remoteUri = null;
	private SipUri refreshTarget = null;
	private TransactionLayer dialogManager = null;
	private SipSessionBase listener = null;
	private Map<String, Object> attributes = new HashMap<String, Object>();
	private boolean enabled = true;
	private boolean open = true;
	private SipUri2 localUri;
	private long nextSeq;
	private long initialSeq;
	private DialogId dialogId;

	static {
		try {
			// If parsing fails, dummyAddress stays null. createRequest then throws when it clones
			// it for methods that get a Contact.
			dummyAddress = new Address("<sip:127.0.0.1>;_dummy_");
		} catch (ParseException2 e) {
			LOG.error("Failed to create Address", e);
		}
	}

	/**
	 * creates an SIP session instance.
	 * 
	 * @param localUri
	 *            local URI. If it is null, the URI of the remote address is
	 *            used.
	 * @param callId
	 *            Call-ID
	 * @param localAddress
	 *            local address
	 * @param remoteAddress
	 *            remote address
	 * @param dialogManager
	 *            dialog manager
	 */
	public SipSession(SipUri2 localUri, String callId, Address localAddress, Address remoteAddress, TransactionLayer dialogManager) {
		// The local CSeq starts at 1, and -1 is passed as the remote sequence.
		this(localUri, callId, localAddress, 1, remoteAddress, -1L, dialogManager);
	}

	/**
	 * creates an SIP session instance.
	 * 
	 * @param localUri
	 *            local URI. If it is null, the URI of the remote address is
	 *            used.
	 * @param callId
	 *            Call-ID
	 * @param localAddress
	 *            local address
	 * @param nextSeq
	 *            next Cseq
	 * @param remoteAddress
	 *            remote address
	 * @param remoteSeq
	 *            remote Cseq
	 * @param dialogManager
	 *            dialog manager
	 */
	public SipSession(SipUri2 localUri, String callId, Address localAddress, long nextSeq, Address remoteAddress, long remoteSeq, TransactionLayer dialogManager) {
		this.localUri = localUri;
		this.localAddress = localAddress;
		this.nextSeq = nextSeq;
		this.remoteAddress = remoteAddress;
		// A null localUri falls back to the remote address URI.
		if (localUri == null) {
			this.localUri = remoteAddress.getURI();
		}
		// The remoteSeq argument is stored only as initialSeq. The remoteSeq field stays 0 until
		// setRemoteSeq is called.
		this.initialSeq = remoteSeq;
		this.dialogManager = dialogManager;
		// Both addresses must be non-null. A missing local tag is generated, while the remote tag
		// may stay null.
		String local = this.localAddress.getParameter("tag");
		if (local == null) {
			local = UniqueIds.newId(getName());
		}
		String remote = this.remoteAddress.getParameter("tag");
		dialogId = new DialogId(callId, local, remote);
	}

	/**
	 * returns the name of specified state integer.
	 * 
	 * @param state
	 *            state
	 * @return name of the state
	 */
	private static String stateName(int state) {
		if (0 == state) {
			return "Initial";
		} else if (1 == state) {
			return "Early";
		} else if (2 == state) {
			return "Confirmed";
		} else if (3 == state) {
			return "Terminated";
		} else {
			return "Unknown";
		}
	}

	/**
	 * checks if the request is within a dialog or not.
	 * 
	 * @param req
	 *            checks the request within a dialog or not.
	 * @return if the request is within dialog.
	 */
	private boolean isInDialog(SipRequest req) {
		// A request sent outside a dialog MUST NOT contain a Route header field.
		boolean dialog = false;
		// The request is used only for logging. The result depends on the remote tag and the retry
		// count alone.
		if ((dialogId.getRemoteTag() != null) && ((getRetryCount() == 2) || (getRetryCount() == 8)))
			dialog = true;
		if (LOG.isDebugEnabled())
			LOG.debug("checking if the request within the dialog or not," + "method=[" + SipMethods.methodName(req.getMethodType()) + "]," + "dialog=[" + dialog + "]");
		return dialog;
	}

	/**
	 * checks if the request may carry the configured route set.
	 * 
	 * @param req
	 *            request to be checked.
	 * @return true if the request may carry the route set.
	 */
	private boolean allowsRouteSet(SipRequest req) {
		// No config means no route set, and method type 1 is always refused. A null id set allows
		// every other method.
		StackConfig config = getDialogManager().getConfig();
		if (config == null)
			return false;
		if (req.getMethodType() == 1) {
			return false;
		}
		IdSetHeader transports = config.getSocketFactory();
		return (transports == null) || transports.containsCode(req.getMethodType());
	}

	/**
	 * checks if this session has already been invalidated.
	 * 
	 * @exception IllegalStateException
	 *                if this session is invalidated.
	 */
	private void checkValid() {
		if (!isValid())
			throw new IllegalStateException("SIP session is already invalidated," + "sessionId=[" + getDialogId() + "]");
	}

	/**
	 * sets the Route-Set of this session.
	 * 
	 * @param routeSet
	 *            route set.
	 */
	private synchronized void setRouteSet(HeaderField routeSet) {
		this.routeSet = routeSet;
	}

	/**
	 * resolves the target URI used by {@link #getDestination(SipRequest)}.
	 * 
	 * @return the remote URI or the local target.
	 */
	private SipUri resolveTarget() {
		// The remote URI is used only when it is set and getMaxForwards() of the config returns 2.
		// Otherwise the local target is used, which may be null.
		StackConfig stackConfig = getDialogManager().getConfig();
		if (stackConfig == null) {
			return getLocalTarget();
		}

		if ((getRemoteUri() != null) && (2 == stackConfig.getMaxForwards())) {
			return getRemoteUri();
		} else {
			return getLocalTarget();
		}
	}

	/**
	 * Updates remote target from a request.
	 * 
	 * @param req
	 *            request.
	 */
	private void updateRemoteTarget(SipRequest req) {
		// Only INVITE, SUBSCRIBE and REFER change the target: the Contact URI if present, else the
		// To URI. A non-SIP URI fails the SipUri cast.
		if (req.isInvite() || req.isSubscribe() || req.isRefer()) {
			GenericHeader contact = (GenericHeader) req.getHeader(235274253);
			if (contact != null) {
				setRemoteTargetUri((SipUri) contact.getInner().getURI().clone());
			} else {
				setRemoteTargetUri((SipUri) req.getTo().getURI().clone());
			}
			if (LOG.isTraceEnabled())
				LOG.trace("[" + getStateName() + "]: updating remote target," + "sessionId=[" + getDialogId() + "]," + "remoteTarget=[" + remoteTarget + "]");
		}
	}

	/**
	 * Updates remote target from a response.
	 * 
	 * @param res
	 *            the response to be processed.
	 */
	private void updateRemoteTargetFromResponse(SipResponse res) {
		if (res.isInvite() || res.isSubscribe() || res.isRefer()) {
			int myState = getState();
			int rc = res.getStatusCode3();
			// Learned only in state Initial or Early. A 3xx–6xx clears the target, and a 1xx or
			// 2xx without Contact keeps the old one.
			if ((myState == 0) || (1 == myState)) {
				if (rc < 300) {
					GenericHeader contact = (GenericHeader) res.getHeader(235274253);
					if (contact != null) {
						setRemoteTargetUri((SipUri) contact.getInner().getURI().clone());
						if (LOG.isTraceEnabled())
							LOG.trace("[" + getStateName() + "]: updating remote target," + "sessionId=[" + getDialogId() + "]," + "remoteTarget=[" + remoteTarget + "]");
					}
				} else {
					setRemoteTargetUri(null);
				}
			}
		}
	}

	/**
	 * Updates route set from a request.
	 * 
	 * @param req
	 *            request, must not be null.
	 */
	private synchronized void updateRouteSet(SipRequest req) {
		// The set is replaced only when the field has at least one value, and the request's order
		// is kept as is.
		if (req.isInvite() || req.isSubscribe() || req.isRefer()) {
			HeaderField recordRoute = req.getCseq();
			if ((recordRoute != null) && (recordRoute.size() > 0)) {
				if (LOG.isDebugEnabled())
					LOG.debug("[" + getStateName() + "]: updating route set," + "sessionId=[" + getDialogId() + "]");
				setRouteSet((HeaderField) recordRoute.clone());
			}
		}
	}

	/**
	 * Updates route set based on response. Route set is updated only in the
	 * initial or early state of the session.
	 * 
	 * @param res
	 *            response. It must not be null.
	 */
	private synchronized void updateRouteSetFromResponse(SipResponse res) {
		if (res.isInvite() || res.isSubscribe() || res.isRefer()) {
			int myState = getState();
			if ((myState == 0) || (1 == myState)) {
				if (res.getStatusCode3() < 300) {
					HeaderField recordRoute = res.getCseq();
					if ((recordRoute != null) && (recordRoute.size() > 0)) {
						if (LOG.isDebugEnabled())
							LOG.debug("[" + getStateName() + "]: updating route set," + "sessionId=[" + getDialogId() + "]");
						// Reversed on a clone, not on the response's own field, so the stored set
						// runs opposite to the received order.
						recordRoute = (HeaderField) recordRoute.clone();
						recordRoute.reverse();
						setRouteSet(recordRoute);
					}
				} else {
					// In Initial or Early, a 3xx–6xx drops the route set.
					setRouteSet(null);
				}
			}
		}
	}

	/**
	 * Updates the state based on the status code of a response.
	 * <ul>
	 * <li>Initial: 1xx to Early, 2xx to Confirmed</li>
	 * <li>Early: 2xx to Confirmed, 3xx or above to Initial</li>
	 * <li>Confirmed: unchanged</li>
	 * <li>otherwise: Terminated</li>
	 * </ul>
	 * 
	 * @param statusCode
	 *            status code of the response.
	 */
	private void updateState(int statusCode) {
		// A 3xx or higher in Initial leaves the state unchanged. State 3 and unknown values go to
		// Terminated on every call.
		switch (getState()) {
		case 0:
			if (statusCode < 200) {
				changeState(1);
			} else if (statusCode < 300) {
				changeState(2);
			}
			break;
		case 1:
			if ((200 <= statusCode) && (statusCode < 300)) {
				changeState(2);
			} else if (300 <= statusCode) {
				changeState(0);
			}
			break;
		case 2:
			break;
		default:
			changeState(3);
			break;
		}
	}

	/**
	 * gets the name of the given mode.
	 * 
	 * @param state
	 *            mode of SIP session.
	 * @return name of the mode in String.
	 */
	private static String stateNameOf(int state) {
		// Negative and out-of-range modes give "Unknown" through the caught index exception.
		try {
			return MODE_NAMES[state];
		} catch (Exception e) {
			return "Unknown";
		}
	}

	/**
	 * returns if this {@link SipSession} is enabled or not.
	 * 
	 * @return true if {@link SipSession} is enabled.
	 */
	boolean isEnabled() {
		return enabled;
	}

	/**
	 * gets the remote address.
	 * 
	 * @return the remote address of this dialog.
	 */
	public Address getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * gets the remote tag.
	 * 
	 * @return the remote tag.
	 */
	public String getRemoteTag() {
		return dialogId.getRemoteTag();
	}

	/**
	 * gets the local URI
	 * 
	 * @return local URI.
	 */
	public SipUri2 getLocalUri() {
		return localUri;
	}

	/**
	 * gets the remote seq.
	 * 
	 * @return the remote seq.
	 */
	protected long getRemoteSeq() {
		return remoteSeq;
	}

	/**
	 * gets the remote URI
	 * 
	 * @return remote URI.
	 */
	public SipUri getRemoteUri() {
		return remoteUri;
	}

	/**
	 * gets the dialog manager.
	 * 
	 * @return the dialog manager.
	 */
	protected TransactionLayer getDialogManager() {
		return dialogManager;
	}

	/**
	 * gets the state of this session.
	 * 
	 * @return the state of this session.
	 */
	public int getState() {
		return state;
	}

	/**
	 * returns if this SipSession is open or not.
	 * 
	 * @return true if the SipSession is open.
	 */
	boolean isOpen() {
		return open;
	}

	/**
	 * gets name of the dialog.
	 * 
	 * @return name of the dialog.
	 */
	protected String getName() {
		return "";
	}

	/**
	 * terminates this SIP session, removes it from the dialog manager and
	 * clears its listener.
	 */
	public synchronized void terminate() {
		// Only the first call removes the session from the dialog manager and clears the listener.
		// Later calls do nothing.
		if (valid) {
			valid = false;
			getDialogManager().removeSession(this);
			setListener(null);
		}
	}

	/**
	 * returns if the SIP session is a clone or not.
	 * 
	 * @return true if this {@link SipSession} was created by cloning.
	 */
	public synchronized boolean isCloned() {
		return cloned;
	}

	/**
	 * returns if the SIP session is in proxy mode.
	 * 
	 * @return true if the mode of this {@link SipSession} is Proxy.
	 */
	synchronized boolean isTerminated() {
		// True exactly when the mode is 3, which MODE_NAMES lists as Proxy.
		return mode == 3;
	}

	/**
	 * returns if the SIP session is valid or not. The SIP session should not be
	 * called if it returns false.
	 * 
	 * @return true if this {@link SipSession} is valid.
	 */
	public synchronized boolean isValid() {
		return valid;
	}

	/**
	 * processes incoming SIP request information for this session.
	 * 
	 * @param request
	 *            SIP request
	 */
	protected void processIncomingRequest(SipRequest request) {
		if (LOG.isDebugEnabled())
			LOG.debug("[" + getStateName() + "]: processing incoming request," + "sessionId=[" + getDialogId() + "]");
		// Treated as status 487: Early falls back to Initial, while Initial and Confirmed stay as
		// they are.
		if (request.isCancel()) {
			updateState(487);
		}
	}

	/**
	 * processes incoming SIP response information for this session.
	 * 
	 * @param response
	 *            SIP response
	 */
	protected synchronized void processIncomingResponse(SipResponse response) {
		if (LOG.isDebugEnabled())
			LOG.debug("[" + getStateName() + "]: processing incoming response," + "sessionId=[" + getDialogId() + "]");
		// In mode 3 the route set and remote target are left alone, but the state still follows
		// the status code.
		if (!isTerminated()) {
			updateRouteSetFromResponse(response);
			updateRemoteTargetFromResponse(response);
		}
		// Responses for which isPrack() is true never change the state.
		if (!response.isPrack()) {
			updateState(response.getStatusCode3());
		}
	}

	/**
	 * processes outgoing SIP response information for this session.
	 * 
	 * @param response
	 *            SIP response
	 */
	synchronized void processOutgoingResponse(SipResponse response) {
		if (LOG.isDebugEnabled())
			LOG.debug("[" + getStateName() + "]: processing outgoing response," + "sessionId=[" + getDialogId() + "]");
		// The response's request must be non-null. Dialog data is taken from it when it is dirty,
		// or for a 1xx or 2xx INVITE response while Initial or Early.
		if (response.getRequest().isDirty() || (response.isInvite() && (response.getStatusCode3() < 300) && ((getState() == 0) || (1 == getState())))) {
			updateRouteSet(response.getRequest());
			updateRemoteTarget(response.getRequest());
			updateState(response.getStatusCode3());
		}
	}

	/**
	 * updates the URL of the head of the route set.
	 * 
	 * @param u
	 *            resolved URL.
	 */
	protected synchronized void updateRouteUri(SipUri u) {
		// Only the first route entry changes. A null or empty set is left alone. u must be
		// non-null.
		HeaderField h = routeSet;
		if ((h != null) && (h.size() > 0)) {
			GenericHeader gh = (GenericHeader) routeSet.resolveValueAt(0);
			gh.getInner().setURI((SipUri) u.clone());
		}
	}

	/**
	 * sets current request on processing
	 * 
	 * @param request
	 *            current request on processing
	 */
	void setCurrentRequest(SipRequest request) {
		currentRequest = request;
	}

	/**
	 * sets attribute value.
	 * 
	 * @param name
	 *            attribute name
	 * @param value
	 *            attribute value
	 */
	public synchronized void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/**
	 * sets {@link SipSessionBase} to this class.
	 * 
	 * @param listener
	 *            listener to be set.
	 */
	public void setListener(SipSessionBase listener) {
		this.listener = listener;
	}

	/**
	 * sets the next seq.
	 * 
	 * @param nextSeq
	 *            next seq
	 */
	protected void setNextSeq(long nextSeq) {
		this.nextSeq = nextSeq;
	}

	/**
	 * sets the retry count. It is initialized to -1.
	 * 
	 * @param retryCount
	 *            retry count
	 */
	void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * sets the mode.
	 * 
	 * @param mode
	 *            the mode to be set.
	 * @throws IllegalStateException
	 *             if this session already has a mode.
	 */
	public synchronized void setMode(int mode) {
		// A mode can be set once, and a second call throws even with the same value.
		if (this.mode != 0)
			throw new IllegalStateException("this session already has a mode : " + getStateName());
		this.mode = mode;
	}

	/**
	 * clears all attributes.
	 */
	void clearAttributes() {
		synchronized (attributes) {
			attributes.clear();
		}
	}

	/**
	 * sets local target.
	 * 
	 * @param localTarget
	 *            local target.
	 */
	public void setLocalTarget(SipUri localTarget) {
		this.localTarget = localTarget;
	}

	/**
	 * clones this object.
	 */
	@Override
	public Object clone() {
		// The copy starts valid, marked cloned and Initial, with its own dialog id, addresses,
		// remote target and route set. The attributes map and listener are still the same objects
		// as in the original.
		SipSession session;
		try {
			session = (SipSession) super.clone();
		} catch (CloneNotSupportedException e) {
			// Not reached, since this class implements Cloneable.
			return null;
		}
		session.dialogId = (DialogId) dialogId.clone();
		synchronized (session) {
			session.valid = true;
			session.cloned = true;
		}
		session.state = 0;
		if (localUri != null) {
			session.localUri = (SipUri2) localUri.clone();
		}
		if (localAddress != null) {
			session.localAddress = (Address) localAddress.clone();
		}
		if (remoteAddress != null) {
			session.remoteAddress = (Address) remoteAddress.clone();
		}
		if (remoteTarget != null) {
			session.remoteTarget = (SipUri) remoteTarget.clone();
		}
		// The original's lock is taken before the copy's, so the route set and mode are read
		// together.
		synchronized (this) {
			synchronized (session) {
				if (routeSet != null) {
					session.routeSet = (HeaderField) routeSet.clone();
				}
				session.mode = mode;
			}
		}
		return session;
	}

	/**
	 * creates request for in session request. New SipRequest holds same
	 * attributes, but each of them has cloned URL values.
	 * 
	 * @param req
	 *            request.
	 * @return request for in session message.
	 */
	protected SipRequest createInSessionRequest(SipRequest req) {
		// The request must belong to this session, or IllegalArgumentException is thrown. The
		// result is method type 4, processed by the dialog manager.
		SipSession session = req.getSession();
		if (session == null)
			throw new IllegalArgumentException("req has no SIP session");
		if (this != session)
			throw new IllegalArgumentException("req has illegal SIP session");
		SipRequest request = new SipRequest(req, 4, (Address) req.getFrom().clone(), (Address) req.getTo().clone());
		request.setProcessor(dialogManager);
		return request;
	}

	/**
	 * sets the tag of the remote address and the dialog id.
	 * 
	 * @param tag
	 *            tag, or null to remove it.
	 */
	public void setRemoteTag(String tag) {
		// Null removes the tag parameter from the remote address, while the dialog id gets an
		// empty string rather than null.
		if (tag == null) {
			remoteAddress.removeParameter("tag");
			dialogId.setRemoteTag("");
		} else {
			remoteAddress.setParameter("tag", tag);
			dialogId.setRemoteTag(tag);
		}
	}

	/**
	 * creates a request with the specified method using the next CSeq number
	 * of the SIP session.
	 * 
	 * @param method
	 *            method.
	 * @return SIP request.
	 * @throws IllegalStateException
	 *             if this SIP dialog has already been invalidated.
	 */
	public SipRequest createRequest(int method) {
		// Post-increment: the request gets the current number and the counter advances, e.g. 1,
		// then 2 for the next call.
		return createRequest(method, nextSeq++);
	}

	/**
	 * sets the remote target of this session.
	 * 
	 * @param remoteTarget
	 *            remote target.
	 */
	protected void setRemoteTargetUri(SipUri remoteTarget) {
		this.remoteTarget = remoteTarget;
	}

	/**
	 * creates a request with the specified method and CSeq number.
	 * 
	 * @param method
	 *            method.
	 * @param seq
	 *            CSeq sequence number.
	 * @return request.
	 */
	protected SipRequest createRequest(int method, long seq) {
		checkValid();
		// checkValid() above throws once terminate() has run. Local URI, local address and remote
		// address must be non-null.
		SipRequest request = new SipRequest(this, method, (SipUri2) getLocalUri().clone(), (Address) getLocalAddress().clone(), (Address) getRemoteAddress().clone());
		// set header
		request.setProcessor(getDialogManager());
		// Call-ID
		request.putHeaderValue(50462731, new TokenValue(getCallId()));
		// CSeq
		request.putHeaderValue(16842771, new CSeq(seq, method));
		// Max-Forwards
		request.putHeaderValue(17301536, new NumericHeader(70L));
		// set Request URI
		SipUri requestUrl = getRouteTarget();
		// A strict-routing head (no lr) becomes the URI. With loose routing or no route set the
		// remote target is used, and if that is null the local URI stays.
		if ((requestUrl == null) || (requestUrl.isLrParam())) {
			if (remoteTarget != null) {
				request.setUri((SipUri2) remoteTarget.clone());
			}
		} else {
			request.setUri(requestUrl);
		}
		// Route header field
		attachRouteSet(request);
		// set destination
		request.setRequestUri(getDestination(request));
		// adds Via with Dummy value.
		ViaHeader via = new ViaHeader("SIP/2.0", 1, "127.0.0.1", -1);
		via.setBranch(BranchIds.branchFor(request, false));
		via.setParam("_dummy_", "");
		request.putHeaderValue(100728920, via);
		// adds Contact header field with dummy value
		if (request.isRegister() || request.isInvite() || request.isUpdate() || request.isSubscribe() || request.isRefer()) {
			request.putHeaderValue(235274253, new GenericHeader((Address) dummyAddress.clone()));
		}
		return request;
	}

	/**
	 * gets current request on processing.
	 * 
	 * @return current request on processing.
	 */
	SipRequest getCurrentRequest() {
		return currentRequest;
	}

	/**
	 * sets the remote Cseq.
	 * 
	 * @param remoteSeq
	 *            remote Cseq.
	 */
	protected void setRemoteSeq(long remoteSeq) {
		this.remoteSeq = remoteSeq;
	}

	/**
	 * gets attribute value by name.
	 * 
	 * @param name
	 *            attribute name
	 * @return attribute object
	 */
	public synchronized Object getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * sets the remote URI of this session.
	 * 
	 * @param uri
	 *            remote URI of this SIP session.
	 */
	public void setRemoteUri(SipUri uri) {
		remoteUri = uri;
	}

	/**
	 * gets the local Call-ID.
	 * 
	 * @return the local Call-ID.
	 */
	public String getCallId() {
		return dialogId.getCallId();
	}

	/**
	 * change the new state.
	 * 
	 * @param newState
	 *            NewState to which changed.
	 */
	void changeState(int newState) {
		if (LOG.isTraceEnabled())
			LOG.trace("[" + getStateName() + "]: change state: [" + stateName(state) + "]->[" + stateName(newState) + "]");
		this.state = newState;
	}

	/**
	 * Attaches Route Header into the request.
	 * 
	 * @param request
	 *            request.
	 */
	protected void attachRouteSet(SipRequest request) {
		// Method type 4 never gets a Route header.
		if (request.getMethodType() == 4)
			return;
		HeaderField result = null;
		// clone the route set and tries to modify it.
		synchronized (this) {
			if (routeSet != null) {
				result = new HeaderField(201785414, (HeaderField) routeSet.clone());
			}
		}
		// Outside a dialog, a non-empty service route list replaces the stored set when the method
		// allows it. Otherwise, with tracing off, method types 2 and 11 get the resolved target
		// inserted first.
		if (!isInDialog(request)) {
			List<Address> serviceRoutes = getDialogManager().getMessages();
			if (allowsRouteSet(request) && (serviceRoutes != null) && (serviceRoutes.size() > 0)) {
				result = new HeaderField(201785414);
				for (Address addr : serviceRoutes) {
					result.addValue(new GenericHeader(addr));
				}
			} else {
				StackConfig stackConfig = getDialogManager().getConfig();
				if ((stackConfig != null) && !stackConfig.isTracing() && ((request.getMethodType() == 2) || (request.getMethodType() == 11))) {
					SipUri uri = resolveTarget();
					if (uri != null) {
						if (result == null) {
							result = new HeaderField(201785414);
						}
						Address addr = new Address((SipUri2) uri.clone());
						result.insertValue(0, new GenericHeader(addr));
					}
				}
			}
		}
		if (result != null) {
			SipUri requestUrl = getRouteTarget();
			// The head is removed and the remote target is appended last, so remoteTarget must be
			// non-null here.
			if ((requestUrl != null) && !requestUrl.isLrParam()) {
				// If the first URI of route set is not loose-routable,
				// it build out the Routeset again.
				Address addr = new Address((SipUri2) remoteTarget.clone());
				result.removeValueAt(0);
				result.addValue(new GenericHeader(addr));
			}
			request.putHeaderEntry(result);
		}
	}

	/**
	 * gets the destination URL of a request. In the initial state, or for a
	 * request other than INVITE, SUBSCRIBE and REFER without a tag, the
	 * resolved target is used if any. Otherwise the head of the route set, the
	 * remote target or the remote address URI is used, in this order.
	 * 
	 * @param request
	 *            request to be destined.
	 * @return destination
	 */
	protected SipUri getDestination(SipRequest request) {
		if (LOG.isDebugEnabled())
			LOG.debug("getting destination," + "service-route=[" + getDialogManager().getMessages() + "]");

		// A null resolved target falls through to the route set lookup.
		if ((getState() == 0) || ((dialogId.getRemoteTag() == null) && !request.isInvite() && !request.isSubscribe() && !request.isRefer())) {
			SipUri uri = resolveTarget();
			if (uri != null) {
				return uri;
			}
		}
		SipUri result = getRouteTarget();
		if (result == null) {
			result = remoteTarget;
			if (result == null) {
				// A non-SIP remote address URI leaves the result null.
				if (remoteAddress.getURI().isSipUri()) {
					result = (SipUri) remoteAddress.getURI();
				}
			}
		}
		return result;
	}

	/**
	 * gets the head of route set.
	 * 
	 * @return the head of route set.
	 */
	synchronized SipUri getRouteTarget() {
		// Returns a clone of the head URI. An empty or missing set, or a non-SIP head, gives null.
		HeaderField h = routeSet;
		if ((h != null) && (h.size() > 0)) {
			SipUri2 url = ((GenericHeader) routeSet.resolveValueAt(0)).getInner().getURI();
			if (url.isSipUri()) {
				return (SipUri) url.clone();
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * gets {@link SipSessionBase} of this session.
	 * 
	 * @return listener object
	 */
	public SipSessionBase getListener() {
		return listener;
	}

	/**
	 * gets id of this session as {@link DialogId}.
	 * 
	 * @return the id of this session.
	 */
	public DialogId getDialogId() {
		return dialogId;
	}

	/**
	 * gets the local address.
	 * 
	 * @return the local address.
	 */
	public Address getLocalAddress() {
		return localAddress;
	}

	/**
	 * gets the next seq.
	 * 
	 * @return the next seq.
	 */
	public long getNextSeq() {
		return nextSeq;
	}

	/**
	 * gets the local tag.
	 * 
	 * @return the local tag.
	 */
	public String getLocalTag() {
		return dialogId.getLocalTag();
	}

	/**
	 * gets the retry count.
	 * 
	 * @return the retry count.
	 */
	int getRetryCount() {
		return retryCount;
	}

	/**
	 * returns the mode of this session: undefined, UAC, UAS or Proxy.
	 * 
	 * @return the mode of this session.
	 */
	public synchronized int getMode() {
		return mode;
	}

	/**
	 * gets the debug string for this object.
	 * 
	 * @return debug string.
	 */
	@Override
	public String toString() {
		return dialogId.toString();
	}

	/**
	 * gets the mode as string.
	 * 
	 * @return the mode as String.
	 */
	public String getStateName() {
		return stateNameOf(getMode());
	}

	/**
	 * gets the refresh target.
	 * 
	 * @return refresh target.
	 */
	public SipUri getRefreshTarget() {
		return refreshTarget;
	}

	/**
	 * gets the set of registered {@link SipUri}s for requesting.
	 * 
	 * @return set of registered {@link SipUri}s.
	 */
	Set<SipUri> getDialogSet() {
		return getDialogManager().getContext().getTransportTypes();
	}

	/**
	 * gets the local target.
	 * 
	 * @return the local target.
	 */
	public SipUri getLocalTarget() {
		return localTarget;
	}
}
