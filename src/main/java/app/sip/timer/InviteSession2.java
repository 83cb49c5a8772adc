/*
 * Runs one SIP INVITE dialog for either side of a call: outgoing sessions are built from local and
 * remote addresses and begun with startSession, while incoming ones are built from the received
 * INVITE and answered with ringing, accept or reject. Incoming traffic enters through
 * handleRequest and handleResponse, which dispatch by method type to private handlers. Those
 * handlers move three pieces of shared state, all guarded by one read-write lock: a SessionState
 * value, a UA mode with pending method, and an offer/answer NegotiationState value. Results go to
 * a SessionListener, which startSession requires to be set beforehand. An optional SessionTimer
 * from startSessionTimer drives refreshes through sendRefresh, and terminateSession tears
 * everything down once and leaves the state at TERMINATED.
 */
package app.sip.timer;

import callback.IoFailureException;
import net.dravelix.Connector;
import net.dravelix.TransportException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.content.Content;
import app.util2.LoggerFactory;
import bus.HeaderRequirement;
import bus.SpecTable;
import bus.TransactionHandler;
import parser.ParseException2;
import log.Logger;
import sip.Address;
import sip.ProxyException;
import sip.SipMessage;
import sip.SipMethods;
import sip.SipRequest;
import sip.SipResponse;
import sip.SipSession;
import sip.header.HeaderField;
import sip.header.RetryAfter;
import sip.uri.SipUri;
import sip.uri.SipUri2;

public class InviteSession2 extends InviteSession {
	private static final Logger LOG = LoggerFactory.forClass(InviteSession2.class);
	/**
	 * Shared generator for the first RSeq value of reliable provisional responses and for the
	 * Retry-After value sent with 500 replies to UPDATE.
	 */
	private static Random RANDOM = new Random();

	/**
	 * Used as the From party of an outgoing INVITE when privacy is enabled, in place of the real
	 * local address.
	 */
	private static final Address ANONYMOUS = new Address("\"Anonymous\"", new SipUri(1, "anonymous", "anonymous.invalid", -1));
	/**
	 * Next number handed out by generateId; it is read and incremented only inside that
	 * synchronized static method, so ids stay distinct across threads.
	 */
	private static int sessionCounter2 = 1;

	/**
	 * Receives every notification. The notify helpers drop events when it is null, but
	 * sendRefresh(int, Content) calls canRefresh on it directly, so it must be set before any
	 * refresh runs.
	 */
	private InviteSession.SessionListener listener2;
	/**
	 * Stays null until startSessionTimer is called, and terminateSession sets it back to null.
	 * Every use is guarded by a null check, so a session without a timer simply skips refresh
	 * handling.
	 */
	private SessionTimer refresher;
	private String id = null;
	/**
	 * True for sessions built from addresses (the caller side) and false for those built from a
	 * received INVITE. stop and reject use it to choose between CANCEL and a final error response.
	 */
	private volatile boolean initiator = false;

	/**
	 * Holds a SessionState value. It is written only through setState under the write lock and
	 * read through getState under the read lock.
	 */
	private volatile int state2 = SessionState.INACTIVE;

	/**
	 * Changes only together with state2 inside setState. Reaching ACTIVE or TERMINATED resets this
	 * to NONE and pendingMethod to -1.
	 */
	private volatile int uaMode2 = UaMode.NONE;
	private volatile int pendingMethod = -1;
	/**
	 * Holds a NegotiationState value tracking the offer/answer exchange. An incoming INVITE that
	 * carries a body starts it at EARLY_OFFER_RECEIVED instead.
	 */
	private int negotiationState2 = NegotiationState.EARLY;
	/**
	 * The latest offer or answer body. getLocalBody returns it, re-INVITE refreshes resend it, and
	 * terminateSession clears it.
	 */
	private Content negotiationBody = null;

	private SipSession session = null;
	private SipUri2 uri = null;
	private Address localAddress = null;
	private Address remoteAddress = null;
	private boolean privacyEnabled2 = false;
	private boolean spbxMode = false;
	/**
	 * Set to true by checkUpdateAllowed once the peer advertises UPDATE. The shown code never sets
	 * it back to false, so one message advertising UPDATE is enough for the rest of the dialog.
	 */
	private boolean updateAllowed2 = false;
	/**
	 * Stays -1 until setReliableOptionTag stores a value. Only the values 1 and 2 make outgoing
	 * INVITEs advertise 100rel and make ringing send reliable provisional responses.
	 */
	private int reliableOption = -1;
	/**
	 * A value of 0 means no reliable provisional response has been sent yet. addRseqHeader picks a
	 * random start on the first one and adds 1 on each after that.
	 */
	private long rseq = 0;
	/**
	 * Guards state2, uaMode2, pendingMethod and negotiationState2. It is reentrant, so setters
	 * that already hold the write lock can call the getters, and nested setters, without
	 * deadlocking.
	 */
	private ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();
	/**
	 * Set by stop when the callee is still in PEND_HANDSHAKE2. The ACK that arrives later then
	 * triggers a BYE instead of activating the session.
	 */
	private boolean cancelRequested = false;
	/**
	 * Guarded by synchronized(this) in terminateSession so that teardown runs only on the first
	 * call.
	 */
	private boolean terminated = false;
	private TimeOffset timeResolver;
	private InviteHandler stack;
	/**
	 * For the callee this is the received INVITE; for the caller it is the sent INVITE. A 422
	 * retry in handleUnprocessable replaces it with the new INVITE, so a later CANCEL targets the
	 * latest one.
	 */
	private SipRequest inviteRequest2;

	/**
	 * Caller-side constructor. The dialog (session) stays null until startSession builds the
	 * INVITE through createInvite.
	 */
	protected InviteSession2(Address local, Address remote, SipUri2 uri, boolean privacyEnabled, InviteHandler stack) {
		super(local, remote, uri, privacyEnabled, stack);
		this.timeResolver = createResolver();
		this.id = generateId();
		this.localAddress = local;
		this.remoteAddress = remote;
		this.uri = uri;
		this.stack = stack;
		this.initiator = true;
		this.privacyEnabled2 = privacyEnabled;
		Logger log = LOG;
		if (log.isDebugEnabled())
			log.debug("constructing inviting session for B STEP 2.5");
	}

	/**
	 * Callee-side constructor. It takes both parties and the local URI from the dialog of the
	 * received INVITE, so the request must already carry a session.
	 */
	protected InviteSession2(SipRequest request, InviteHandler stack) {
		super(request, stack);
		this.session = request.getSession();
		this.inviteRequest2 = request;
		this.timeResolver = createResolver();
		this.id = generateId();
		this.localAddress = this.session.getLocalAddress();
		this.remoteAddress = this.session.getRemoteAddress();
		this.uri = this.session.getLocalUri();
		this.stack = stack;
		this.initiator = false;

		Logger log = LOG;
		if (log.isDebugEnabled())
			log.debug("constructing inviting session for B STEP 2.5");
		// Records whether the caller allows UPDATE, so that later calls to sendNegotiation can
		// send UPDATE instead of downgrading it to INVITE.
		checkUpdateAllowed(request);

		Content body = request.getContent();
		// When the INVITE carries an offer, accept must answer it. accept relies on
		// EARLY_OFFER_RECEIVED to move to EARLY_SENDING_ANSWER rather than EARLY_SENDING_OFFER.
		if ((body != null) && (body.getLength() > 0L))
			this.negotiationState2 = NegotiationState.EARLY_OFFER_RECEIVED;
	}

	/**
	 * Handles the response to a CANCEL sent by stop. It acts only while PEND_TEMRINATE, because
	 * the final outcome of the cancel arrives later as the 487 to the INVITE, through
	 * handleErrorResponse.
	 */
	private void handleCancelResponse(SipResponse res) {
		int state = getState();

		if (state == SessionState.TERMINATED) {
			LOG.debug("Dialog is already terminated. Maybe, 487/INV is processed.");
			return;
		}

		if (state != SessionState.PEND_TEMRINATE) {
			LOG.debug("unexpected state. state=[" + SessionState.getStateName(state) + "]");
			return;
		}

		// A 1xx response falls through both branches and is ignored. A 2xx is only logged, and a
		// response of 300 or above is passed to the listener through notifyError.
		int statusCode = res.getStatusCode3();

		if ((200 <= statusCode) && (statusCode < 300)) {
			LOG.info("cancel is in-progress. res=[" + res + "]");
		} else if (300 <= statusCode) {
			LOG.info("cancel is failed. res=[" + res + "]");

			notifyError(res);
		}
	}

	private SessionTimer getRefresher() {
		return this.refresher;
	}

	private SipUri2 getUri() {
		return this.uri;
	}

	/**
	 * Ends the session on a final error to the INVITE. A 487 that arrives while a CANCEL is
	 * pending is reported as a cancellation; any other error is reported with the response itself.
	 */
	private void handleErrorResponse(SipResponse res) {
		int state = getState();
		if (state == SessionState.TERMINATED) {
			return;
		}

		// For example, state PEND_TEMRINATE with status 487 gives true and InviteEvent(3); status
		// 486 in PEND_HANDSHAKE1 gives false and InviteEvent(res).
		boolean cancelled = (state == SessionState.PEND_TEMRINATE) && (res.getStatusCode3() == 487);

		terminateSession();
		if (cancelled)
			notifyTerminated(new InviteEvent(3));
		else
			notifyTerminated(new InviteEvent(res));
	}

	private TimeOffset getTimeResolver() {
		return this.timeResolver;
	}

	private int getPendingMethod() {
		try {
			this.stateLock.readLock().lock();
			return this.pendingMethod;
		} finally {
			this.stateLock.readLock().unlock();
		}
	}

	private void handleMessageRequest(SipRequest req) {
		notifyMessageRequest(req);
	}

	/**
	 * Status used when stop rejects an incoming INVITE. It is 480 when no listener is set and the
	 * listener's choice otherwise.
	 */
	private int getRejectCode() {
		SessionListener listener = getListener();
		if (listener == null) {
			return 480;
		}
		return listener.getRejectCode();
	}

	private int getUaMode() {
		try {
			this.stateLock.readLock().lock();
			return this.uaMode2;
		} finally {
			this.stateLock.readLock().unlock();
		}
	}

	private void handleNotifyRequest(SipRequest req) {
		notifyInfoRequest(req);
	}

	/**
	 * Requires both sides: the local option must be 1 or 2, and the message must carry the 100rel
	 * option tag in either of the two header fields checked. For example, option -1 always gives
	 * false.
	 */
	private boolean requires100rel(SipMessage msg) {
		int option = reliableOption;

		boolean optionWant = (option == 2) || (option == 1);
		boolean requires = msg.hasOptionTag(235012178, "100rel") || msg.hasOptionTag(201457730, "100rel");

		return optionWant && requires;
	}

	/**
	 * Answers every incoming PRACK with 200 and changes no state.
	 */
	private void handlePrackRequest(SipRequest req) throws IOException {
		req.createResponse(200).send();
	}

	private boolean isInitiator() {
		return this.initiator;
	}

	/**
	 * Compares numerically, so ACTIVE and every later state, from PEND_REFRESH through TERMINATED,
	 * count as established.
	 */
	private boolean isEstablished() {
		return getState() >= SessionState.ACTIVE;
	}

	/**
	 * True only for a user part longer than three characters that begins with "186" or "184". For
	 * example, "1840123" gives true, while "184" alone gives false.
	 */
	private boolean isRestrictedUri() {
		SipUri2 uri = this.uri;
		if (uri != null) {
			String user = uri.getUser();
			if ((user != null) && (user.length() > 3) && (user.startsWith("186") || user.startsWith("184"))) {
				return true;
			}
		}
		return false;
	}

	private boolean isCancelRequested() {
		return this.cancelRequested;
	}

	/**
	 * Values below CONFIRMED are the early states, meaning the first offer/answer is still open.
	 * Values above CONFIRMED mean a later exchange is in progress. Each case throws with its own
	 * message.
	 */
	private void checkNegotiationConfirmed() {
		int nego = getNegotiationState2();
		if (NegotiationState.CONFIRMED > nego)
			throw new IllegalStateException("first negotiation not completed," + "negotiation=[" + NegotiationState.getNegotiationStateName(nego) + "]");
		else if (NegotiationState.CONFIRMED != nego)
			throw new IllegalStateException(
					"unexpected negotiation state," + "netotiation=[" + NegotiationState.getNegotiationStateName(nego) + "]");
	}

	private boolean isUpdateAllowed() {
		return this.updateAllowed2;
	}

	/**
	 * Handles an incoming UPDATE. It first screens any offer against the negotiation state, then
	 * acts by session state: an early update is passed to the listener, while inside a dialog the
	 * update may refresh the session timer.
	 */
	private void handleUpdateRequest(SipRequest req) {
		Content body = req.getContent();
		if ((body != null) && (body.getLength() > 0L)) {
			int nego;
			try {
				nego = getNegotiationState2();
				this.stateLock.writeLock().lock();
				// The write lock makes the CONFIRMED check and the move to OFFER_RECEIVED one
				// step. nego keeps the earlier value, so the switch below judges the state the
				// request found.
				if (NegotiationState.CONFIRMED == nego)
					setNegotiationState2(NegotiationState.OFFER_RECEIVED);
			} finally {
				this.stateLock.writeLock().unlock();
			}

			switch (nego) {
				default:
					LOG.warn("Unexpected negotiation state. state=[" + NegotiationState.getNegotiationStateName(nego) + "]");
					respondUpdateError(req, 491);

					return;
				// Both sides sent an offer at once. 491 is the usual answer, but in the NcomFmcB
				// timer mode at spec index 6 or higher, a transfer marked in P-N-SrvInfo gets 403
				// instead.
				case NegotiationState.SENDING_OFFER:
					LOG.info("got UPDATE request with offer before receiving answer");

					int mode = getTimerMode();
					if ((SpecTable.isNcomFmcB(mode)) && (SpecTable.getSpecIndex(mode) >= 6)
							&& ("transfer".equals(req.getHeaderByName("P-N-SrvInfo")))) {
						respondUpdateError(req, 403);
						return;
					}
					respondUpdateError(req, 491);

					return;
				// An offer arrived while a previous offer still waits for an answer.
				// respondUpdateError adds a Retry-After between 0 and 9 to this 500.
				case NegotiationState.OFFER_RECEIVED:
				case NegotiationState.SENDING_ANSWER:
					LOG.info("got UPDATE request with offer before sending answer");
					respondUpdateError(req, 500);

					return;
				// CONFIRMED falls out of the switch to the session-state handling below; every
				// other negotiation state has already returned.
				case NegotiationState.CONFIRMED:
			}
			LOG.info("got UPDATE request with offer");
		} else {
			LOG.debug("UPDATE request does not have content body");
		}
		switch (getState()) {
			default:
				respondUpdateError(req, 481);

				break;
			// States 2 and 3 are PEND_HANDSHAKE1 and PEND_HANDSHAKE2, so this UPDATE arrived
			// before the INVITE completed. The listener decides how to reply.
			case 2:
			case 3:
				notifyEarlyUpdate(req);

				break;
			// States 4 to 7 are ACTIVE through PEND_REESTABLISH. The timer is restarted only when
			// the listener allows it and the refresher accepts the request's timer headers.
			case 4:
			case 5:
			case 6:
			case 7:
				boolean accept = isRefreshAllowed(req);
				SessionTimer refresher = getRefresher();
				if ((accept) && (refresher != null) && (refresher.handleRefreshRequest(req))) {
					LOG.debug("doUpdateRequest: refresh session timer");

					refresher.startRefresher();
				} else {
					LOG.info("doUpdateRequest: skip to refresh session timer");
				}
		}
	}

	private void checkActiveState() {
		if (SessionState.ACTIVE != getState())
			throw new IllegalStateException("unexpected state," + "state=[" + SessionState.getStateName(this.state2) + "]");
	}

	/**
	 * Rolls the state back from expected to revert only if nothing has moved it meanwhile. For
	 * example, recoverState(6, 4) undoes sendNegotiation's PEND_RENEGOTIATE after a failed send,
	 * but leaves a TERMINATED session alone.
	 */
	private void recoverState(int expected, int revert) {
		try {
			this.stateLock.writeLock().lock();
			LOG.debug("recover state," + "current=[" + SessionState.getStateName(this.state2) + "]," + "expected=["
					+ SessionState.getStateName(expected) + "]," + "previous=[" + SessionState.getStateName(revert) + "]");

			if (this.state2 == expected)
				setState(revert);
		} finally {
			this.stateLock.writeLock().unlock();
		}
	}

	/**
	 * Checks only responses to INVITE (method type 2). For those, 1xx, 2xx and 3xx are accepted
	 * only in PEND_HANDSHAKE1, PEND_HANDSHAKE2, PEND_REFRESH, PEND_RENEGOTIATE and
	 * PEND_REESTABLISH, while 4xx and higher always pass. Responses to other methods always pass.
	 */
	private boolean isValidResponseForState(int state, SipResponse res) {
		int statusCode = res.getStatusCode3();
		boolean pass = true;
		if (2 == res.getMethodType()) {
			switch (statusCode / 100) {
				case 1:
				case 3:
					if ((state != SessionState.PEND_HANDSHAKE1) && (state != SessionState.PEND_HANDSHAKE2) && (state != SessionState.PEND_REFRESH)
							&& (state != SessionState.PEND_RENEGOTIATE) && (state != SessionState.PEND_REESTABLISH)) {
						pass = false;
					}
					break;
				case 2:
					if ((state != SessionState.PEND_HANDSHAKE1) && (state != SessionState.PEND_HANDSHAKE2) && (state != SessionState.PEND_REFRESH)
							&& (state != SessionState.PEND_RENEGOTIATE) && (state != SessionState.PEND_REESTABLISH)) {
						pass = false;
					}
					break;
				default:
			}

		}

		return pass;
	}

	/**
	 * Sends a final response to the received INVITE and then tears the session down locally.
	 */
	private void rejectInvite(SipRequest receivingInvite, int statusCode) throws IOException {
		LOG.debug("reject session");

		// A success or provisional code cannot reject the INVITE, so any value up to 299 is
		// replaced by 480. For example, 200 becomes 480, while 486 is sent as given.
		if (statusCode <= 299) {
			statusCode = 480;
		}
		SipResponse res = receivingInvite.createResponse(statusCode);
		notifyOutgoingResponse(res);
		res.send();
		terminateSession();
	}

	/**
	 * States INACTIVE, PEND_HANDSHAKE1 and PEND_HANDSHAKE2 mean the UPDATE was sent before the
	 * dialog was confirmed. Any other state treats the response as part of a mid-dialog refresh.
	 */
	private void handleUpdateResponse(SipResponse res) throws IOException {
		int state = getState();

		if ((state == SessionState.INACTIVE) || (2 == state) || (3 == state)) {
			handleInitialResponse(res);
		} else {
			handleRefreshResponse2(res);
		}
	}

	/**
	 * Returns false without error only when the session is already TERMINATED. It throws if the
	 * state is anything but INACTIVE or PEND_HANDSHAKE1, or if no INVITE was received.
	 */
	private boolean canAccept() {
		int state = getState();
		if (state == SessionState.TERMINATED) {
			LOG.info("session is already in terminated state. ignore accept");

			return false;
		}

		if ((state != SessionState.INACTIVE) && (state != SessionState.PEND_HANDSHAKE1))
			throw new IllegalStateException("unexpected state. state=[" + SessionState.getStateName(state) + "]");

		if (getInviteRequest() == null)
			throw new IllegalStateException("no receiving invite");

		return true;
	}

	/**
	 * Called by sendRefresh(int) after an unexpected failure, once the state is back to ACTIVE. It
	 * does nothing.
	 */
	private void onRefreshFailure(int method) {
	}

	private void notifyProvisional(SipResponse res) {
		SessionListener listener = getListener();
		if (listener != null)
			listener.onSuccessResponse(res);
	}

	/**
	 * Builds the initial INVITE. The dialog the stack creates for it becomes this session's dialog
	 * and the request becomes the stored INVITE, both before headers are added. A null body sends
	 * no offer, which is the lazy negotiation that startSession logs.
	 */
	private SipRequest createInvite(Content body) {
		SipRequest invite;
		if (isPrivacyEnabled())
			invite = getStack().createMessage(2, getUri(), ANONYMOUS, getRemoteParty());
		else {
			invite = getStack().createMessage(2, getUri(), getLocalParty(), getRemoteParty());
		}

		setSession(invite.getSession());
		setInviteRequest(invite);
		addSessionHeaders(invite);
		if (body != null) {
			invite.setContent(body);
		}
		return invite;
	}

	/**
	 * If the ACK cannot be built or sent, the dialog cannot be confirmed, so the session is torn
	 * down locally.
	 */
	private void sendAckFor(SipResponse res) {
		try {
			SipRequest ack = res.createAck();
			notifyOutgoingRequest(ack);
			ack.send();
		} catch (Exception e) {
			LOG.error("Failed to create ACK", e);

			terminateSession();
		}
	}

	/**
	 * Synchronous form of fireStop: the listener's onTerminationRequest runs on the calling
	 * thread.
	 */
	private void fireEvent(InviteEvent ev) {
		fireStop(false, ev);
	}

	/**
	 * Handles a response to a mid-dialog UPDATE. The session timer sees 2xx and 422 first. A 422
	 * that handleUnprocessable takes over ends the processing here.
	 */
	private void handleRefreshResponse2(SipResponse res) throws IOException {
		int remoteStatus = res.getStatusCode3();
		int remoteStatusB = remoteStatus / 100;

		SessionTimer refresher = getRefresher();
		if (refresher != null) {
			if (remoteStatusB == 2) {
				refresher.onRefreshResponse2xx(res);
				refresher.startRefresher();
			} else if (remoteStatus == 422) {
				handleUnprocessable(res);

				return;
			}

		}

		switch (remoteStatusB) {
			case 1:
				break;
			case 2:
				Content body = res.getContent();
				if ((body != null) && (body.getLength() > 0L)) {
					if (NegotiationState.SENDING_OFFER != getNegotiationState2()) {
						LOG.warn("unexpected negotiation state. state=[" + NegotiationState.getNegotiationStateName(this.negotiationState2) + "]");
					}
					// A 2xx with a body is taken as the answer to our offer and stored. A state
					// other than SENDING_OFFER is logged but still moved to CONFIRMED.
					setNegotiationState2(NegotiationState.CONFIRMED);
					setNegotiationBody(body);
				} else {
					LOG.info("2xx/UPDATE does not have content body");
				}

				// Returning to ACTIVE also resets the UA mode and pending method and forces the
				// negotiation state to CONFIRMED, through setState.
				setState(4);

				if (res.getContentLength() > 0)
					notifySessionConfirmed(res);
				break;
			// Responses of 300 and above go to handleUpdateError. This includes a 422 when no
			// refresher is set, since that case skipped the branch above.
			default:
				handleUpdateError(res);
		}
	}

	/**
	 * Sends a BYE and reports the end. When sendBye is true, the state is set to PEND_TEMRINATE2
	 * first, so sendByeRequest keeps it instead of setting PEND_TEMRINATE, and handleByeResponse
	 * then sends no second notification. Listeners are told only when errorCode is negative. The
	 * event type depends on whether the dialog was still in its handshake when the call began.
	 */
	private void terminateDialog(boolean sendBye, int errorCode) {
		// Read before any change, so the report below reflects the state the dialog was in when
		// termination started.
		int state = getState();
		try {
			if (sendBye) {
				setState(9);
			}
			sendByeRequest();
			if ((sendBye) && (errorCode < 0))
				if ((state != SessionState.PEND_HANDSHAKE1) && (state != SessionState.PEND_HANDSHAKE2))
					notifySessionStopped(new InviteEvent(2, errorCode));
				else
					notifyTerminated(new InviteEvent(3, errorCode));
		} catch (Exception e) {
			// If building or sending the BYE fails, the session is ended locally and reported the
			// same way. Here the report depends only on errorCode being negative, not on sendBye.
			terminateSession();
			if (errorCode < 0)
				if ((state != SessionState.PEND_HANDSHAKE1) && (state != SessionState.PEND_HANDSHAKE2))
					notifySessionStopped(new InviteEvent(2, errorCode));
				else
					notifyTerminated(new InviteEvent(3, errorCode));
		}
	}

	/**
	 * Adds the 100rel Supported tag when reliable responses are enabled. It then sets Privacy from
	 * the privacy flag; in spbx mode a restricted target URI forces "none" even when privacy is
	 * on. Session timer headers are added last.
	 */
	private void addSessionHeaders(SipRequest msg) {
		int option = getReliableOption();
		if ((option == 2) || (option == 1)) {
			msg.addHeaderByName("Supported", "100rel");
		}
		if (this.spbxMode) {
			if ((this.privacyEnabled2) && (!isRestrictedUri()))
				msg.setHeader("Privacy", "id");
			else
				msg.setHeader("Privacy", "none");
		} else if (this.privacyEnabled2)
			msg.setHeader("Privacy", "id");
		else {
			msg.setHeader("Privacy", "none");
		}
		if (getRefresher() != null)
			getRefresher().onOutgoingRequest(msg);
	}

	/**
	 * Handles a response to an UPDATE sent before the dialog was confirmed. 1xx is ignored and 2xx
	 * may complete the offer/answer. Failures either stop the session through the listener or go
	 * to the timeout handling.
	 */
	private void handleInitialResponse(SipResponse res) {
		int statusCode = res.getStatusCode3();
		switch (statusCode / 100) {
			case 1:
				break;
			case 2:
				Content body = res.getContent();
				if ((body != null) && (body.getLength() > 0L)) {
					if (NegotiationState.SENDING_OFFER != getNegotiationState2()) {
						LOG.warn("unexpected negotiation state. state=[" + NegotiationState.getNegotiationStateName(this.negotiationState2) + "]");
					}

					setNegotiationState2(NegotiationState.CONFIRMED);
					setNegotiationBody(body);
				} else {
					LOG.info("early 2xx/UPDATE does not have content body");
				}

				notifyProvisional(res);

				break;
			case 4:
				// 408 and 481 go to handleRequestTimeout. Any other 4xx abandons the pending offer
				// and reports the failure.
				if ((408 != statusCode) && (481 != statusCode)) {
					try {

						this.stateLock.writeLock().lock();
						int state = getNegotiationState2();
						// Only the mid-dialog states SENDING_OFFER, OFFER_RECEIVED and
						// SENDING_ANSWER lie above CONFIRMED. They are rolled back, while early
						// states stay as they are.
						if (NegotiationState.CONFIRMED < state)
							setNegotiationState2(NegotiationState.CONFIRMED);
					} finally {
						this.stateLock.writeLock().unlock();
					}

					stopWithResponse(res);
				} else {
					handleRequestTimeout(res);
				}

				break;
			default:
				try {

					this.stateLock.writeLock().lock();
					int state = getNegotiationState2();
					if (NegotiationState.CONFIRMED < state)
						setNegotiationState2(NegotiationState.CONFIRMED);
				} finally {
					this.stateLock.writeLock().unlock();
				}

				stopWithResponse(res);
		}
	}

	/**
	 * Errors from building or sending the PRACK are only logged; the session continues.
	 */
	private void sendPrack(SipResponse res) {
		try {
			res.createPrack().send();
		} catch (ProxyException e) {
			LOG.error("Failed to create PRACK request", e);
		} catch (IOException e) {
			LOG.error("Failed to send PRACK request", e);
		}
	}

	private void applySessionTimerResponse(SipResponse res) {
		if (getRefresher() != null)
			getRefresher().onResponse(res);
	}

	/**
	 * Handles a failed mid-dialog refresh or renegotiation. A refresh in progress stops the
	 * refresher first, then the status code decides whether the dialog survives.
	 */
	private void handleUpdateError(SipResponse res) {
		Logger log = LOG;
		log.debug("doErrorSessionUpdateResponse: " + "res=[" + res + "]");

		int state = getState();
		if (state == SessionState.PEND_REFRESH) {
			SessionTimer timer = getRefresher();
			if (timer != null) {
				LOG.info("stop refresher. res=[" + res + "]");

				timer.stopRefresher();
			}
		}

		int statusCode = res.getStatusCode3();
		// In the NcomFmc timer mode above spec index 2, a timed-out refresh only fires a stop
		// event with expiry 0 and returns to ACTIVE. Otherwise, and for 481, the dialog is ended
		// locally.
		if (statusCode == 408) {
			int mode = getTimerMode();
			if ((SpecTable.isNcomFmc(mode)) && (SpecTable.getSpecIndex(mode) > 2) && (state == SessionState.PEND_REFRESH)) {
				fireEvent(new InviteEvent(res, 0L));

				setState(4);
			} else {
				terminateSession();

				notifySessionStopped(new InviteEvent(2, -3));
			}
		} else if (statusCode == 481) {
			terminateSession();

			notifySessionStopped(new InviteEvent(2, -3));
		} else {
			// Other errors leave the dialog alive. The listener hears of the failure, with a
			// Retry-After value when getSessionExpires finds one, and the state returns to ACTIVE.
			stopWithResponse(res);

			setState(4);
		}
	}

	/**
	 * re-INVITE or UPDATEリクエストの送信
	 *
	 * @param methodType
	 *            送信したいリクエストのメソッド種別
	 */
	private void sendRefresh(int methodType, Content body) throws IOException {
		LOG.info("send refresh," + "method=[" + SipMethods.methodName(methodType) + "]," + "allowUpd=[" + isUpdateAllowed() + "]," + "body=["
				+ (body == null ? null : body.describe()) + "]");

		// The listener can veto a refresh; in that case nothing changes.
		if (!this.listener2.canRefresh()) {
			LOG.warn("send refresh skip");
			return;
		}
		SipRequest request;
		try {
			this.stateLock.writeLock().lock();
			// Both checks throw IllegalStateException while holding the lock. sendRefresh(int)
			// catches that and only logs it, leaving the state untouched.
			checkActiveState();
			checkNegotiationConfirmed();
			request = getDialog().createRequest(methodType);

			if (body != null) {
				// The body argument only decides whether a body goes out; the stored negotiation
				// body is what gets attached. sendRefresh(int) passes exactly that stored body.
				request.setContent(this.negotiationBody);
				setNegotiationState2(NegotiationState.SENDING_OFFER);
			}
			applyHeaders(request);

			// PEND_REFRESH, with this side as UAC and the refresh method as the pending method.
			// handleResponseToInvite and handleUpdateResponse read the state to route the reply.
			setState(5, 2, methodType);
		} finally {
			this.stateLock.writeLock().unlock();
		}

		notifyOutgoingRequest(request);
		request.send();
	}

	/**
	 * Adds Require: 100rel and an RSeq only when the received INVITE asked for reliability and the
	 * local option allows it.
	 */
	private void addRseqHeader(SipResponse res) {
		if (requires100rel(res.getRequest())) {
			res.addHeaderByName("Require", "100rel");
			if (this.rseq == 0L)
				this.rseq = ((RANDOM.nextLong() >>> 33) + 1L);
			else {
				this.rseq += 1L;
			}
			res.setHeader("RSeq", this.rseq + "");
		}
	}

	private void handleZeroResponse(SipResponse res) {
		notifyInfoResponse(res);
	}

	/**
	 * Sends an error reply to an UPDATE or re-INVITE. For 500 a Retry-After of 0 to 9 seconds is
	 * added, from the absolute value of a random long modulo 10. A send failure is only logged.
	 */
	private void respondUpdateError(SipRequest req, int status) {
		try {
			SipResponse res = req.createResponse(status);
			if (500 == status) {
				res.setHeader("Retry-After", Math.abs(RANDOM.nextLong() % 10L) + "");
			}
			res.send();
		} catch (IOException e) {
			LOG.error("failed to send " + status + " response to UPDATE request", e);
		}
	}

	/**
	 * Routes responses to INVITE and re-INVITE. The session timer gets the first look at 2xx and
	 * 422. After that, refresh and renegotiation states treat failures as recoverable through
	 * handleUpdateError, while other states treat them as the end of the call.
	 */
	private void handleResponseToInvite(SipResponse res) throws IOException {
		int remoteStatus = res.getStatusCode3();
		int remoteStatusB = remoteStatus / 100;

		SessionTimer refresher = getRefresher();
		if (refresher != null) {
			if (remoteStatusB == 2) {
				refresher.onRefreshResponse2xx(res);
				refresher.startRefresher();
			} else if (remoteStatus == 422) {
				handleUnprocessable(res);

				return;
			}
		}

		int state = getState();

		if ((SessionState.PEND_REFRESH == state) || (SessionState.PEND_RENEGOTIATE == state)) {
			switch (remoteStatusB) {
				default:
					handleUpdateError(res);

					break;
				case 2:
					handleAckResponse(res);

					break;
				case 1:
					handleEarlyDialogResponse(res);
			}
		} else {
			// Outside a refresh, 3xx goes to handleGlobalFailure and 4xx–6xx go to
			// handleErrorResponse. Since states 5 and 6 were handled above, handleGlobalFailure
			// only sees the other states here.
			switch (remoteStatusB) {
				case 3:
					handleGlobalFailure(res);

					break;
				default:
					handleErrorResponse(res);

					break;
				case 2:
					handleAckResponse(res);

					break;
				case 1:
					handleEarlyDialogResponse(res);
			}
		}
	}

	private void storeReliableOption(int reliableOption) {
		this.reliableOption = reliableOption;
	}

	private void applySessionTimerRequest(SipRequest msg) {
		if (getRefresher() != null)
			getRefresher().onOutgoingRequest(msg);
	}

	/**
	 * Handles a transport failure while sending. Nothing happens while the inherited early update
	 * state is 1. In the handshake states a failed UPDATE fires a stop event, and a failed INVITE
	 * reports an early failure except in the NcomFmc mode above spec index 2. In PEND_RENEGOTIATE
	 * the listener is asked to stop, in PEND_REFRESH the state drops back to ACTIVE, and a failed
	 * CANCEL while terminating is reported as an early failure.
	 */
	private void handleSendFailure(SipMessage msg) {
		if (1 != getEarlyUpdateState())
			if ((getState() == 2) || (getState() == 3)) {
				if ((msg == null) || (!msg.isRequest())) {
					return;
				}
				if (msg.getMethodType() == 10)
					fireEvent(new InviteEvent(4));
				else if (msg.getMethodType() == 2) {
					int mode = getTimerMode();
					if ((!SpecTable.isNcomFmc(mode)) || (SpecTable.getSpecIndex(mode) <= 2))
						notifyTerminated(new InviteEvent(4));
				}
			} else if (getState() == 6) {
				if ((msg == null) || (!msg.isRequest())) {
					return;
				}
				if ((msg.getMethodType() == 2) || (msg.getMethodType() == 10)) {
					fireEvent(new InviteEvent(4));
				}
			} else if (getState() == 5) {
				if ((msg == null) || (!msg.isRequest())) {
					return;
				}
				if ((msg.getMethodType() == 2) || (msg.getMethodType() == 10)) {
					setState(4);
				}
			} else if ((getState() == 8) && (msg != null) && (msg.getMethodType() == 4)) {
				LOG.warn("failed to send CANCEL request");

				notifyTerminated(new InviteEvent(3));
			}
	}

	private void setInviteRequest(SipRequest inviteRequest2) {
		this.inviteRequest2 = inviteRequest2;
	}

	/**
	 * Handles a response to a PRACK. A 2xx without a body closes an open exchange: the early
	 * answer received earlier, or an answer being sent, becomes CONFIRMED. A 2xx with a body, or
	 * any other status, changes nothing.
	 */
	private void handlePrackResponse(SipResponse res) {
		int statusCode = res.getStatusCode3();
		if ((200 <= statusCode) && (statusCode < 300)) {
			Content body = res.getContent();
			if ((body == null) || (body.getLength() <= 0L)) {
				Logger log = LOG;
				log.info("2xx/PRACK does not have content body");

				try {
					this.stateLock.writeLock().lock();
					int state = getNegotiationState2();
					switch (state) {
						default:
							break;
						case NegotiationState.EARLY_ANSWER_RECEIVED:
							log.info("first negotiation confirmed");

							setNegotiationState2(NegotiationState.CONFIRMED);
							break;
						case NegotiationState.SENDING_ANSWER:
							log.info("subsequent negotiation confirmed");

							setNegotiationState2(NegotiationState.CONFIRMED);
					}
				} finally {
					this.stateLock.writeLock().unlock();
				}

			}

		}
	}

	private void setNegotiationBody(Content negotiationBody) {
		this.negotiationBody = negotiationBody;
	}

	private void handleUnknownResponse(SipResponse res) {
		notifyUnknownResponse(res);
	}

	/**
	 * Takes the write lock so that callers not already holding it still update atomically. Setting
	 * the same value only logs.
	 */
	private void setNegotiationState2(int state) {
		try {
			this.stateLock.writeLock().lock();
			if (this.negotiationState2 != state) {
				LOG.debug("negotiationState=[" + NegotiationState.getNegotiationStateName(this.negotiationState2) + "]" + "->[" + NegotiationState.getNegotiationStateName(state) + "]");

				this.negotiationState2 = state;
			} else {
				LOG.debug("negotiation state not updated; [" + NegotiationState.getNegotiationStateName(state) + "]");
			}
		} finally {
			this.stateLock.writeLock().unlock();
		}
	}

	/** Re-INVITE もしくはINVITEリクエストの受信 */
	private void handleReInvite2(SipRequest request) {
		// The flow mirrors handleUpdateRequest. An offer is screened against the negotiation state
		// first; then only an ACTIVE dialog moves to PEND_RENEGOTIATE, as UAS with INVITE pending,
		// and may refresh the session timer.
		int state = getState();

		Logger LOG2 = LOG;
		LOG2.info("receives Re-INVITE," + "state=[" + SessionState.getStateName(state) + "]");

		checkUpdateAllowed(request);

		Content body = request.getContent();
		int nego;
		if ((body != null) && (body.getLength() > 0L)) {
			try {

				this.stateLock.writeLock().lock();
				nego = getNegotiationState2();
				// Only CONFIRMED moves to OFFER_RECEIVED. nego keeps the earlier value for the
				// checks below.
				switch (nego) {
					case NegotiationState.CONFIRMED:
						setNegotiationState2(NegotiationState.OFFER_RECEIVED);
						break;
				}
			} finally {
				this.stateLock.writeLock().unlock();
			}

			// An offer that arrives while an earlier one is still open gets 491. Offers in early
			// or SENDING_OFFER states get 500 with a Retry-After. Only CONFIRMED continues.
			switch (nego) {
				case NegotiationState.OFFER_RECEIVED:
				case NegotiationState.SENDING_ANSWER:
					LOG2.info("got re-INVITE request with offer before sending answer," + "state=[" + NegotiationState.getNegotiationStateName(nego) + "]");

					respondUpdateError(request, 491);

					return;
				default:
					LOG2.info("got re-INVITE request with offer," + "state=[" + NegotiationState.getNegotiationStateName(nego) + "]");

					respondUpdateError(request, 500);

					return;
				case NegotiationState.CONFIRMED:
			}
		} else {
			LOG2.debug("INVITE request does not have content body");
		}

		switch (state) {
			default:
				respondUpdateError(request, 500);

				break;
			case 4:
				// PEND_RENEGOTIATE, with this side as UAS (1) and INVITE (2) as the pending
				// method.
				setState(6, 1, 2);
				boolean accept = isRefreshAllowed(request);
				SessionTimer refresher = getRefresher();
				if ((accept) && (refresher != null) && (refresher.handleRefreshRequest(request))) {
					LOG2.debug("doInviteRequest: refresh session timer");

					refresher.startRefresher();
				} else {
					LOG2.info("doInviteRequest: skip to refresh session timer");
				}

				break;
			// States 8, 9 and 10 are the terminating and terminated states, so the dialog is
			// treated as gone and the request gets 481.
			case 8:
			case 9:
			case 10:
				respondUpdateError(request, 481);
		}
	}

	private void setRefresher(SessionTimer refresher) {
		this.refresher = refresher;
	}

	/**
	 * Follows the same state cases as handleSendFailure, with these differences: an INVITE failure
	 * during the handshake is ignored, and a CANCEL failure while terminating is only logged.
	 */
	private void handleCancelError(SipMessage msg) {
		if (1 != getEarlyUpdateState())
			if ((getState() == 2) || (getState() == 3)) {
				if ((msg == null) || (!msg.isRequest())) {
					return;
				}
				if (msg.getMethodType() == 10)
					fireEvent(new InviteEvent(4));
			} else if (getState() == 6) {
				if ((msg == null) || (!msg.isRequest())) {
					return;
				}
				if ((msg.getMethodType() == 2) || (msg.getMethodType() == 10)) {
					fireEvent(new InviteEvent(4));
				}
			} else if (getState() == 5) {
				if ((msg == null) || (!msg.isRequest())) {
					return;
				}
				if ((msg.getMethodType() == 2) || (msg.getMethodType() == 10)) {
					setState(4);
				}
			} else if ((getState() == 8) && (msg != null) && (msg.getMethodType() == 4))
				LOG.warn("sending CANCEL request is canceled");
	}

	private void setSession(SipSession session2) {
		this.session = session2;
	}

	/**
	 * Handles a transaction timeout on a request. What happens depends on the session state and on
	 * the method that timed out.
	 */
	private void handleTimeout(SipMessage msg) {
		if (!msg.isRequest())
			return;
		int mode = getTimerMode();
		int method = msg.getMethodType();
		int state = getState();
		if (1 == getEarlyUpdateState())
			return;
		// During the handshake, a timed-out UPDATE only fires a stop event. A timed-out INVITE
		// ends the whole session.
		if ((state == 2) || (state == 3)) {
			if (10 == method)
				fireEvent(new InviteEvent(4));
			else if (2 == method) {
				LOG.warn("INVITE request transaction timeout");

				stopRefresher();
				terminateSession();
				notifySessionStopped(new InviteEvent(2, -2));
			}

		} else if (getState() == 6) {
			// A renegotiation timeout returns to ACTIVE and reports the method and Via only in the
			// NcomFmcB mode at spec index 6 or higher. Otherwise the dialog is ended with BYE.
			if ((2 == method) || (10 == method))
				if ((SpecTable.isNcomFmcB(mode)) && (SpecTable.getSpecIndex(mode) >= 6)) {
					setState(4);

					notifySessionStopped(
							new InviteEvent(2, -2, msg.getMethodType(), msg.getViaHeader().toString()));
				} else {
					terminateDialog(true, -2);
				}
		} else if (getState() == 5) {
			if ((2 == method) || (10 == method)) {
				// In the NcomFmc mode above spec index 2 with a timer present, the timed-out
				// refresh is retried once as an UPDATE after returning to ACTIVE. sendRefresh(int)
				// sends a re-INVITE instead when UPDATE is not allowed.
				if ((SpecTable.isNcomFmc(mode)) && (SpecTable.getSpecIndex(mode) > 2) && (getRefresher() != null)) {
					setState(4);

					sendRefresh(10);
				} else {
					LOG.warn(SipMethods.methodName(msg.getMethodType()) + " request transaction timeout." + " stop the dialog");

					terminateDialog(true, -2);
				}
			}

		} else if (8 == state)
			if (4 == method) {
				LOG.warn("CANCEL request transaction timeout");

				notifyTerminated(new InviteEvent(3));
			} else if (5 == method) {
				LOG.warn("BYE request transaction timeout");

				terminateSession();
				notifySessionStopped(new InviteEvent(2));
			} else if (2 == method) {
				LOG.warn("INVITE request transaction timeout");

				terminateSession();
				notifySessionStopped(new InviteEvent(2, -2));
			}
	}

	/**
	 * Changes the state, UA mode and pending method together under the write lock. They change
	 * only when the state actually changes, so repeating a state keeps the earlier mode and
	 * pending method.
	 */
	private void setState(int newState, int newUaMode, int newPendingMethod) {
		try {
			this.stateLock.writeLock().lock();
			if (this.state2 != newState) {
				LOG.debug("state=[" + SessionState.getStateName(this.state2) + "]" + "->[" + SessionState.getStateName(newState) + "]");

				this.state2 = newState;
				this.uaMode2 = newUaMode;
				this.pendingMethod = newPendingMethod;
				// ACTIVE and TERMINATED close any open exchange. For example, setState(4) after a
				// 2xx to a re-INVITE also leaves the negotiation state CONFIRMED.
				if ((SessionState.ACTIVE == newState) || (SessionState.TERMINATED == newState)) {
					this.uaMode2 = 0;
					this.pendingMethod = -1;
					setNegotiationState2(NegotiationState.CONFIRMED);
				}
			} else {
				LOG.debug("state not updated; [" + SessionState.getStateName(newState) + "]");
			}
			LOG.debug("uamode=[" + UaMode.getUaModeName(this.uaMode2) + "]," + "nego=[" + NegotiationState.getNegotiationStateName(getNegotiationState2()) + "]");
		} finally {
			this.stateLock.writeLock().unlock();
		}
	}

	private void notifyError(SipResponse msg) {
		SessionListener listener = getListener();
		if (listener != null)
			listener.onInfoResponse(msg);
	}

	private void setCancelRequested(boolean cancelRequested) {
		this.cancelRequested = cancelRequested;
	}

	/**
	 * Reads the seconds from the header returned as RetryAfter, and -1 means none applies. In the
	 * NcomFmc mode above spec index 2, a failed UPDATE refresh uses the seconds for any status
	 * except 481. Otherwise only the listed status codes use them. For example, 503 with 30
	 * seconds gives 30, while 486 without the header gives -1.
	 */
	private long getSessionExpires(SipResponse res) {
		RetryAfter raHdr = (RetryAfter) res.getHeader(65605);

		if (raHdr == null) {
			return -1L;
		}

		long seSec = raHdr.getSeconds();

		if (seSec < 0L)
			return -1L;
		int code = res.getStatusCode3();
		int mode = getTimerMode();
		if ((SpecTable.isNcomFmc(mode)) && (SpecTable.getSpecIndex(mode) > 2) && (10 == res.getMethodType())
				&& (SessionState.PEND_REFRESH == getState())) {
			if (481 == code)
				return -1L;
			return seSec;
		}

		if ((404 == code) || (413 == code) || (480 == code) || (486 == code) || (500 == code) || (503 == code) || (600 == code) || (603 == code)) {
			return seSec;
		}

		return -1L;
	}

	private void notifyEarlyUpdate(SipRequest msg) {
		SessionListener listener = getListener();
		if (listener != null)
			listener.onUpdateRequest(msg);
	}

	private void setUpdateAllowed(boolean updateAllowed) {
		this.updateAllowed2 = updateAllowed;
	}

	private void notifyMessageRequest(SipRequest req) {
		SessionListener listener = getListener();
		if (listener != null)
			listener.onInfoRequest(req);
	}

	/**
	 * Handles a 408 or 481 to an early UPDATE. In the NcomFmc mode above spec index 2, a 408 only
	 * fires a stop event with expiry 0 and keeps the session. Every other case ends the session
	 * and reports an early failure.
	 */
	private void handleRequestTimeout(SipResponse res) {
		if (408 == res.getStatusCode3()) {
			int mode = getTimerMode();
			if ((SpecTable.isNcomFmc(mode)) && (SpecTable.getSpecIndex(mode) > 2)) {
				fireEvent(new InviteEvent(res, 0L));

				return;
			}
		}
		if (isInitiator())
			terminateSession();
		else {
			terminateSession();
		}
		notifyTerminated(new InviteEvent(3));
	}

	/**
	 * The timer mode comes from the stack session's local settings. The SpecTable checks elsewhere
	 * use it to choose mode-specific behaviour.
	 */
	private int getTimerMode() {
		return getStack().getSession().getLocalInt(65537);
	}

	private void notifyInfoResponse(SipResponse info) {
		SessionListener listener = getListener();
		if (listener != null)
			listener.onRefreshResponse(info);
	}

	private void stopRefresher() {
		if (getRefresher() != null)
			getRefresher().stopRefresher();
	}

	/**
	 * Asks the listener for the answer to an offer and returns null when no listener is set. Some
	 * callers invoke this while holding the write lock, so the listener runs with the lock held.
	 */
	private Content getAnswerBody(Content offerBody) {
		SessionListener listener = getListener();
		if (listener != null)
			return listener.negotiateBody(offerBody);
		return null;
	}

	/**
	 * Sends a re-INVITE or UPDATE that may carry a new offer. When isRefresh is true, the
	 * negotiation and ACTIVE checks are skipped. If the send fails, PEND_RENEGOTIATE is rolled
	 * back to ACTIVE and the IOException is rethrown.
	 */
	private void sendNegotiation(boolean isRefresh, int method, Content body) throws IOException {
		LOG.info("send renegotiation," + "method=[" + SipMethods.methodName(method) + "]," + "allowUpd=[" + isUpdateAllowed() + "]," + "body=["
				+ (body == null ? null : body.describe()) + "]");

		SipRequest request;
		try {
			this.stateLock.writeLock().lock();

			// UPDATE falls back to re-INVITE when the peer has not advertised UPDATE. For example,
			// method 10 with updateAllowed2 false is sent as method 2.
			if ((method == 10) && (!isUpdateAllowed())) {
				method = 2;
			}

			// A re-INVITE cannot be sent until the state reaches ACTIVE, because the first INVITE
			// transaction is still open.
			if ((!isEstablished()) && (2 == method)) {
				throw new IllegalStateException("another INVITE request is handling");
			}

			if (!isRefresh) {
				if (null != body) {
					checkNegotiationConfirmed();
				}
				if (isEstablished()) {
					checkActiveState();
				}
			}
			request = getDialog().createRequest(method);

			if (body != null) {
				request.setContent(body);
				setNegotiationState2(NegotiationState.SENDING_OFFER);
			}
			applyHeaders(request);

			// Only an established dialog moves to PEND_RENEGOTIATE. An early UPDATE keeps the
			// handshake state, so handleUpdateResponse routes its reply to handleInitialResponse.
			if (isEstablished()) {
				setState(6);
			}
		} finally {
			this.stateLock.writeLock().unlock();
		}
		try {
			notifyOutgoingRequest(request);
			request.send();
		} catch (IOException e) {
			LOG.error("failed to send session negotiation request", e);

			recoverState(6, 4);
			throw e;
		}
	}

	private void notifyInfoRequest(SipRequest message) {
		SessionListener listener = getListener();
		if (listener != null)
			listener.onNotifyRequest(message);
	}

	private void notifySendError(int error, SipRequest req) {
		SessionListener listener = getListener();
		if (listener != null)
			listener.onOtherRequest(error, req);
	}

	private void notifyUnknownResponse(SipResponse info) {
		SessionListener listener = getListener();
		if (listener != null)
			listener.onReferResponse(info);
	}

	private void notifyOutgoingRequest(SipRequest request) {
		SessionListener listener = getListener();
		if (listener != null)
			listener.onRequestSending(request);
	}

	/**
	 * Sets the UPDATE flag when the message's method-set header includes method 10. A header that
	 * fails to parse is logged and leaves the flag as it was.
	 */
	private void checkUpdateAllowed(SipMessage message) {
		try {
			HeaderField allow = message.getHeaderEntry(201457671);
			if ((allow != null) && (allow.toMethodSet().containsCode(10))) {
				setUpdateAllowed(true);
			}
		} catch (ParseException2 e) {
			LOG.error("failed to parse Allow header", e);
		}

		LOG.info("UPDATE allowed=[" + isUpdateAllowed() + "]");
	}

	private void notifyOutgoingResponse(SipResponse response) {
		SessionListener listener = getListener();
		if (listener != null)
			listener.onResponseSending(response);
	}

	private void notifyTerminated(InviteEvent ev) {
		SessionListener listener = getListener();
		if (listener != null)
			listener.onEarlyFailure(ev);
	}

	/**
	 * Ids are zero-padded to at least four digits. For example, counter 7 gives "isession-0007",
	 * while 12345 gives "isession-12345".
	 */
	private static synchronized String generateId() {
		return String.format("isession-%04d", new Object[] { Integer.valueOf(sessionCounter2++) });
	}

	private void notifyAckReceived(SipMessage ack) {
		SessionListener listener = getListener();
		if (listener != null)
			listener.onAckReceived(ack);
	}

	/**
	 * Creates a SubtractTenOffset through its no-argument constructor. Any failure is logged and a
	 * MinusOneOffset is used instead, so the result is never null.
	 */
	private static TimeOffset createResolver() {
		TimeOffset resolver = null;
		try {
			Class clz = SubtractTenOffset.class;
			Constructor zeroConstructor = clz.getDeclaredConstructor(new Class[0]);
			resolver = (TimeOffset) zeroConstructor.newInstance(new Object[0]);
			LOG.debug("load resolver class");
		} catch (Exception e) {
			LOG.warn("failed to load resolver class. use default resolver.", e);
		}
		return resolver == null ? new MinusOneOffset() : resolver;
	}

	/**
	 * Stops the refresher first so that no refresh fires during teardown. It throws
	 * IllegalStateException when the dialog is already gone. The state becomes PEND_TEMRINATE
	 * unless terminateDialog already set PEND_TEMRINATE2.
	 */
	private void sendByeRequest() throws IOException {
		stopRefresher();

		SipSession s = getDialog();
		if (s == null) {
			throw new IllegalStateException("session already invalidated");
		}
		SipRequest bye = s.createRequest(5);

		notifyOutgoingRequest(bye);

		if (9 != getState()) {
			setState(8);
		}
		bye.send();
	}

	private void notifyProvisionalResponse(SipResponse response) {
		SessionListener listener = getListener();
		if (listener != null)
			listener.onEarlyDialog(response);
	}

	/**
	 * Handles a 1xx to INVITE. It first rejects states where such a response is unexpected, then
	 * sends a PRACK when reliability was requested. Only in PEND_HANDSHAKE1 does it process any
	 * SDP and enter PEND_HANDSHAKE2.
	 */
	private void handleEarlyDialogResponse(SipResponse res) {
		int state = getState();

		if (!isValidResponseForState(state, res)) {
			throw new IllegalStateException("unexpected state." + " state=[" + SessionState.getStateName(state) + "]");
		}

		checkUpdateAllowed(res);

		boolean requires = requires100rel(res);
		if (requires)
			sendPrack(res);
		if (state == 2) {
			LOG.info("entering early dialog");

			Content body = res.getContent();
			if ((body != null) && (body.getLength() > 0L)) {
				try {

					this.stateLock.writeLock().lock();
					int nego = getNegotiationState2();
					switch (nego) {
						// An offer in a provisional response is taken up only if that response is
						// reliable. For an unreliable one the offer is ignored and the state stays
						// EARLY.
						case NegotiationState.EARLY:
							if (requires) {
								LOG.info("receiving offer for lazy negotiation");

								setNegotiationState2(NegotiationState.EARLY_OFFER_RECEIVED);
							} else {
								LOG.info("ignore receiving offer in un-reliable provisional response");
							}

							break;
						case NegotiationState.EARLY_SENDING_OFFER:
							LOG.info("receiving answer for first negotiation");

							setNegotiationState2(NegotiationState.EARLY_ANSWER_RECEIVED);
							setNegotiationBody(body);

							break;
						default:
							LOG.warn("unexpected negotiation state. state=[" + NegotiationState.getNegotiationStateName(nego) + "]");
					}

				} finally {
					this.stateLock.writeLock().unlock();
				}
			}

			setState(3);
		}

		// Only handshake states notify the listener of the early dialog. Provisional responses to
		// a re-INVITE are otherwise ignored here.
		if ((state == 2) || (state == 3))
			notifyProvisionalResponse(res);
	}

	/**
	 * Sends the request derived from the stored INVITE through forkInSession as the CANCEL. The
	 * state becomes PEND_TEMRINATE before sending, so the CANCEL response and the 487 find it.
	 */
	private void sendCancel() throws IOException {
		SipRequest inviteRequest = getInviteRequest();
		if (inviteRequest == null) {
			LOG.warn("failed to create CANCEL because of no INVITE request");
			throw new IllegalStateException("failed to create CANCEL because of no INVITE request");
		}

		SipRequest cancel = inviteRequest.forkInSession();

		notifyOutgoingRequest(cancel);
		setState(8);
		cancel.send();
	}

	private void notifySessionStopped(InviteEvent ev) {
		SessionListener listener = getListener();
		if (listener != null)
			listener.onSessionTerminated(ev);
	}

	/**
	 * Reports a failed response through onTerminationRequest. The Retry-After seconds are attached
	 * only when getSessionExpires returns 0 or more.
	 */
	private void stopWithResponse(SipResponse response) {
		long sessExpires = getSessionExpires(response);
		if (sessExpires >= 0L)
			fireEvent(new InviteEvent(response, sessExpires));
		else
			fireEvent(new InviteEvent(response));
	}

	/**
	 * Handles a 2xx to INVITE or re-INVITE. It completes the offer/answer from the body, sends the
	 * ACK (with an answer body when the 2xx held an offer), and moves to ACTIVE.
	 */
	private void handleAckResponse(SipResponse response) {
		int state = getState();

		/** 200/INVITEレスポンス受信時にCANCELリクエスト送信済みの場合 */
		if (!isValidResponseForState(state, response)) {
			LOG.info("unexpected incoming 200/INVITE response. sending CANCEL" + " may be rejected?");

			sendAckFor(response);

			// Integer.MIN_VALUE is negative, so terminateDialog reports the end to the listener
			// after the BYE.
			terminateDialog(true, Integer.MIN_VALUE);

			return;
		}

		checkUpdateAllowed(response);

		Content answerBody = null;
		Content body = response.getContent();
		if ((body != null) && (body.getLength() > 0L)) {
			try {
				this.stateLock.writeLock().lock();
				int nego = getNegotiationState2();
				switch (nego) {
					// A 2xx with a body while nothing was offered is an offer. The answer goes in
					// the ACK, and for CONFIRMED the same happens mid-dialog.
					case NegotiationState.EARLY:
						LOG.info("lazy negotiation is required");

						answerBody = getAnswerBody(body);
						setNegotiationState2(NegotiationState.EARLY_OFFER_RECEIVED);

						break;
					case NegotiationState.EARLY_SENDING_OFFER:
						LOG.debug("got negotiation answer");

						setNegotiationState2(NegotiationState.EARLY_ANSWER_RECEIVED);
						setNegotiationBody(body);

						break;
					case NegotiationState.EARLY_OFFER_RECEIVED:
					case NegotiationState.EARLY_SENDING_ANSWER:
					default:
						LOG.warn("unexpected negotiation state. state=[" + NegotiationState.getNegotiationStateName(nego) + "]");

						break;
					case NegotiationState.EARLY_ANSWER_RECEIVED:
						LOG.info("got negotiation answer (ignoring). this answer must be the same with SDP for early dialog");

						break;
					case NegotiationState.CONFIRMED:
						LOG.info("lazy negotiation is required");

						answerBody = getAnswerBody(body);
						setNegotiationState2(NegotiationState.OFFER_RECEIVED);
						break;
					case NegotiationState.SENDING_OFFER:
						LOG.debug("got negotiation answer");

						setNegotiationState2(NegotiationState.CONFIRMED);
						setNegotiationBody(body);
				}

			} finally {
				this.stateLock.writeLock().unlock();
			}
		} else {
			LOG.warn("2xx/INVITE does not have content body");
		}

		try {
			SipRequest ack = response.createAck();
			if (answerBody != null) {
				LOG.info("adding body to ACK");

				ack.setContent(answerBody);
				try {
					this.stateLock.writeLock().lock();
					int nego = getNegotiationState2();
					// An answer in an ACK closes the exchange. The early or the mid-dialog sending
					// state is chosen from the state the offer set above.
					if (nego == NegotiationState.EARLY_OFFER_RECEIVED) {
						setNegotiationState2(NegotiationState.EARLY_SENDING_ANSWER);
					} else {
						setNegotiationState2(NegotiationState.SENDING_ANSWER);
					}
				} finally {
					this.stateLock.writeLock().unlock();
				}

				setNegotiationBody(answerBody);
			}
			notifyOutgoingRequest(ack);
			ack.send();
		} catch (IOException e) {
			LOG.error("Failed to send ACK", e);
		}
		// The state becomes ACTIVE even if the ACK failed to send; that failure is only logged.
		setState(4);
		// A first 2xx notifies through onAckReceived, while a 2xx to a re-INVITE notifies through
		// onResponseReceived.
		if ((state == 2) || (state == 3))
			notifyAckReceived(response);
		else
			notifySessionConfirmed(response);
	}

	/**
	 * With async true the listener is called on a new thread named "update_failed", so the caller
	 * returns without waiting. Otherwise it runs on the calling thread.
	 */
	private void fireStop(boolean async, final InviteEvent ev) {
		final SessionListener listener = getListener();
		if (listener != null)
			if (async) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						listener.onTerminationRequest(ev);
					}
				}, "update_failed").start();
			} else
				listener.onTerminationRequest(ev);
	}

	private boolean isRefreshAllowed(SipRequest request) {
		SessionListener listener = getListener();
		if (listener != null) {
			return listener.isRefreshAllowed(request);
		}
		return false;
	}

	/**
	 * Ends the session on a 3xx to INVITE in the handshake and pending states. Any other state
	 * throws IllegalStateException.
	 */
	private void handleGlobalFailure(SipResponse res) {
		int state = getState();
		switch (state) {
			case 2:
			case 3:
			case 5:
			case 6:
			case 7:
				terminateSession();
				notifyTerminated(new InviteEvent(res));
				return;
		}
		throw new IllegalStateException("unexpected state. state=[" + SessionState.getStateName(state) + "]");
	}

	private void notifySessionConfirmed(SipResponse response) {
		SessionListener listener = getListener();
		if (listener != null)
			listener.onResponseReceived(response);
	}

	/**
	 * INVITE gets the full session headers (100rel, Privacy, timer), while UPDATE gets only the
	 * session timer headers.
	 */
	private void applyHeaders(SipRequest msg) {
		if (2 == msg.getMethodType())
			addSessionHeaders(msg);
		else if (10 == msg.getMethodType())
			applySessionTimerRequest(msg);
	}

	/**
	 * Lets the refresher adjust its values from a 422. When it accepts, the same method is resent
	 * in the dialog; an INVITE retry reuses the stored INVITE's body and becomes the new stored
	 * INVITE. When there is no refresher, or it declines, the session ends as an early failure.
	 */
	private void handleUnprocessable(SipResponse response) throws IOException {
		SessionTimer st = getRefresher();
		if ((st != null) && (st.onRefreshResponse422(response))) {
			SipSession s = getDialog();
			if (s == null) {
				LOG.warn("failed to send 422: no sip session");
				return;
			}
			int method = response.getMethodType();
			SipRequest retry = s.createRequest(method);
			if (method == 2) {
				Content body = getInviteRequest().getContent();
				addSessionHeaders(retry);
				if (body != null)
					retry.setContent(body);
			} else if (method == 10) {
				applySessionTimerRequest(retry);
			} else {
				LOG.warn("unexpected 422 response. res=[" + response + "]");
			}
			notifyOutgoingRequest(retry);
			if (method == 2)
				setInviteRequest(retry);
			retry.send();
		} else {
			terminateSession();
			notifyTerminated(new InviteEvent(response));
		}
	}

	private int getReliableOption() {
		return this.reliableOption;
	}

	/**
	 * Handles an incoming ACK. A duplicate ACK in ACTIVE is ignored, and states other than
	 * PEND_HANDSHAKE2 and 5–7 throw.
	 */
	private void handleAckRequest(SipRequest message) {
		int state = getState();
		if (state == 4) {
			LOG.info("doAckRequest: invite session is already active." + " ignore incoming ACK.");

			return;
		}
		switch (state) {
			case 3:
			case 5:
			case 6:
			case 7:
				break;
			default:
				throw new IllegalStateException("doAckRequest: unexpected state." + " state=[" + SessionState.getStateName(state) + "]");
		}

		// A cancel deferred by stop is carried out now: a BYE is sent with error code 0, so the
		// listener gets no report.
		if (isCancelRequested()) {
			terminateDialog(false, 0);
		} else {
			Content body = message.getContent();
			if ((body != null) && (body.getLength() > 0L)) {
				// An answer carried in the ACK is passed to the listener, and the returned body is
				// discarded.
				getAnswerBody(body);
			}

			setState(4);

			if (getRefresher() != null) {
				getRefresher().startRefresher();
			}

			if (state == 3)
				notifyAckReceived(message);
		}
	}

	private InviteHandler getStack() {
		return this.stack;
	}

	/**
	 * Replies 200 to a BYE in states 2 through 7 and 481 otherwise. The finally block tears down
	 * and notifies even if sending the reply fails.
	 */
	private void handleByeRequest(SipRequest message) {
		int state = getState();
		int statusCode = 200;
		switch (state) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				break;
			default:
				statusCode = 481;
		}

		try {
			SipResponse res = message.createResponse(statusCode);
			notifyOutgoingResponse(res);
			setState(8);
			res.send();
		} catch (IOException e) {
			LOG.error("failed to send " + statusCode + " response to BYE", e);
		} finally {
			InviteEvent ev = new InviteEvent(2, -4);
			terminateSession();
			notifySessionStopped(ev);
		}
	}

	private SipRequest getInviteRequest() {
		return this.inviteRequest2;
	}

	/**
	 * Any response to our BYE ends the session. Only a plain PEND_TEMRINATE reports here, since
	 * terminateDialog has already reported when it set PEND_TEMRINATE2.
	 */
	private void handleByeResponse(SipResponse response) {
		int state = getState();
		LOG.info("bye done");

		terminateSession();
		if (8 == state)
			notifySessionStopped(new InviteEvent(2));
	}

	/**
	 * Passing -1 for both stores -1 as the UA mode and pending method when the state changes,
	 * unless the new state is ACTIVE or TERMINATED, which reset them anyway.
	 */
	private void setState(int state) {
		setState(state, -1, -1);
	}

	private SessionListener getListener() {
		return this.listener2;
	}

	/**
	 * A CANCEL that arrives in INACTIVE or either handshake state ends the session as an early
	 * failure. In later states it is only logged.
	 */
	private void handleCancelRequest(SipRequest message) {
		int state = getState();

		if ((state == 2) || (state == 0)) {
			LOG.info("canceled. state=[" + SessionState.getStateName(state) + "]");

			terminateSession();
			notifyTerminated(new InviteEvent(3));
		} else if (state == 3) {
			LOG.info("canceled(race condition). state=[" + SessionState.getStateName(state) + "]");

			terminateSession();
			notifyTerminated(new InviteEvent(3));
		} else {
			LOG.info("ignore cancel. state=[" + SessionState.getStateName(state) + "]");
		}
	}

	private int getNegotiationState2() {
		try {
			this.stateLock.readLock().lock();
			return this.negotiationState2;
		} finally {
			this.stateLock.readLock().unlock();
		}
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void setReliableOptionTag(int reliableOption) {
		// Stores the value used by requires100rel and addSessionHeaders. Only 1 and 2 turn on
		// 100rel.
		LOG.debug("100rel extension param: option-tag=[" + HeaderRequirement.format(reliableOption) + "]");

		storeReliableOption(reliableOption);
	}

	@Override
	public void startSessionTimer(int sessionTimeMode, long sessionExpires, long minSE) {
		// Replaces any earlier refresher. It should be called before the first request or response
		// so that the timer headers are added.
		setRefresher(new SessionTimer(this, sessionTimeMode, sessionExpires, minSE));
	}

	@Override
	public void onOutboundFlowClosed(String regId, String flowToken, Connector connector) {
		LOG.debug("sipOutboundFlowClosed: regId=[" + regId + "],flowToken=[" + flowToken + "]");
	}

	@Override
	public void onOutboundFlowCreated(String regId, String flowToken, Connector connector) {
		LOG.debug("sipOutboundFlowCreated: regId=[" + regId + "],flowToken=[" + flowToken + "]");
	}

	/**
	 * Caller-side start. It requires the caller role, INACTIVE state and a set listener. The state
	 * goes through PEND_NETWORK to PEND_HANDSHAKE1 before the INVITE is sent, so early responses
	 * find the handshake state.
	 */
	@Override
	public void startSession(Content body) throws IOException {
		if (!isInitiator()) {
			throw new IllegalStateException("unexpected UA." + " initiator=[" + isInitiator() + "]");
		}

		if (getState() != 0) {
			throw new IllegalStateException("unexpected state." + " state=[" + SessionState.getStateName(getState()) + "]");
		}

		if (getListener() == null) {
			throw new IllegalStateException("listener is not set");
		}

		LOG.debug("start");

		if (getDialog() != null) {
			LOG.warn("session already exists");
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("start: uri=[" + this.uri + "]," + "from=[" + this.localAddress + "]," + "to=[" + this.remoteAddress + "]");
		}
		SipRequest invite = createInvite(body);

		notifyOutgoingRequest(invite);

		setState(1);

		if (body == null)
			LOG.info("body is null. lazy negotiation will be applied");
		else {
			// A body is the first offer. Without one the state stays EARLY and the peer's offer is
			// expected in a provisional response or in the 2xx.
			setNegotiationState2(NegotiationState.EARLY_SENDING_OFFER);
		}
		setState(2);

		invite.send();
	}

	/**
	 * Ends the session in the way the state requires: BYE once the dialog exists, CANCEL or a
	 * final error during the handshake, and local teardown otherwise.
	 */
	@Override
	public void stop() throws IOException {
		int state = getState();
		LOG.debug("stop. state=[" + SessionState.getStateName(state) + "]");

		switch (state) {
			default:
				terminateSession();

				break;
			case 6:
			case 7:
				if ((getPendingMethod() == 2) && (getUaMode() == 1)) {
					sendByeRequest();
				} else {
					sendByeRequest();
				}
				break;
			case 4:
				sendByeRequest();

				break;
			case 5:
				sendByeRequest();

				break;
			case 2:
				if (isInitiator()) {
					sendCancel();
				} else {
					rejectInvite(getInviteRequest(), getRejectCode());
				}
				break;
			// In PEND_HANDSHAKE2 the callee has already sent 200, so it cannot reject. It marks
			// the cancel, and handleAckRequest sends the BYE when the ACK arrives.
			case 3:
				if (isInitiator()) {
					sendCancel();
				} else {
					setCancelRequested(true);
				}
				break;
			// A caller in INACTIVE has sent nothing yet, so nothing happens.
			case 0:
				if (!isInitiator())
					rejectInvite(getInviteRequest(), getRejectCode());
				break;
		}
	}

	public boolean isPrivacyEnabled() {
		return this.privacyEnabled2;
	}

	@Override
	public void handleRequest(SipRequest message) throws IOException {
		Logger LOG2 = LOG;
		LOG2.info("receiving req=[" + message + "]," + "state=[" + SessionState.getStateName(getState()) + "]," + "negoState=["
				+ NegotiationState.getNegotiationStateName(getNegotiationState2()) + "]");

		// Methods without a handler are answered 405. A send failure there propagates as
		// IOException.
		switch (message.getMethodType()) {
			default:
				LOG2.warn("receiving unsupported request. " + "req=[" + message + "]");
				SipResponse res = message.createResponse(405);
				res.send();
				break;
			case 10:
				handleUpdateRequest(message);
				break;
			case 0:
				handleMessageRequest(message);
				break;
			case 7:
				handlePrackRequest(message);
				break;
			case 9:
				handleNotifyRequest(message);
				break;
			case 2:
				handleReInvite2(message);
				break;
			case 5:
				handleByeRequest(message);
				break;
			case 4:
				handleCancelRequest(message);
				break;
			case 3:
				handleAckRequest(message);
		}
	}

	/**
	 * Only the first call does the work; the flag check and set are atomic under the monitor. The
	 * order is: stop the timer, remove the session from the stack, end the dialog, then set
	 * TERMINATED, which also forces negotiation to CONFIRMED, and clear the body.
	 */
	@Override
	public void terminateSession() {
		LOG.debug("terminate");

		synchronized (this) {
			if (this.terminated) {
				return;
			}

			this.terminated = true;
		}

		SessionTimer refresher = getRefresher();
		if (refresher != null) {
			refresher.terminateRefresher();
			setRefresher(null);
		}

		getStack().removeSession(this);
		SipSession s = getDialog();
		if (s != null) {
			s.terminate();
			setSession(null);
		}
		setState(10);
		setNegotiationBody(null);
	}

	@Override
	public void handleResponse(SipResponse message) throws IOException {
		Logger LOG2 = LOG;
		LOG2.info("receiving res=[" + message + "]," + "state=[" + SessionState.getStateName(getState()) + "]," + "negoState=["
				+ NegotiationState.getNegotiationStateName(getNegotiationState2()) + "]");

		int method = message.getMethodType();
		// Responses to methods without a case are only logged. Responses to method 9 are accepted
		// and ignored.
		switch (method) {
			default:
				LOG2.warn("receiving unsupported response. " + "res=[" + message + "]");
				break;
			case 5:
				handleByeResponse(message);
				break;
			case 4:
				handleCancelResponse(message);
				break;
			case 2:
				handleResponseToInvite(message);
				break;
			case 10:
				handleUpdateResponse(message);
				break;
			case 12:
				handleUnknownResponse(message);
				break;
			case 0:
				handleZeroResponse(message);
				break;
			case 7:
				handlePrackResponse(message);
				break;
			case 9:
				break;
		}
	}

	/**
	 * The non-refresh path of sendNegotiation: a body requires a CONFIRMED negotiation and, once
	 * established, an ACTIVE state.
	 */
	public void sendUpdateWithBody(int method, Content body) throws IOException {
		sendNegotiation(false, method, body);
	}

	/**
	 * When the refresher rejects the request's session timer values, a 422 is sent and
	 * TransportException is thrown to stop further processing. The exception is thrown even if the
	 * 422 could not be sent.
	 */
	@Override
	public void validateInitialRequest(SipRequest req) throws TransportException {
		SessionTimer refresher = getRefresher();
		if ((refresher != null) && (!refresher.handleRefreshRequest(req))) {
			try {
				req.createResponse(422).send();
			} catch (IOException e) {
				LOG.error("validateIniReq: failed to send error response", e);
			}
			throw new TransportException("Sent 422 response");
		}
	}

	/**
	 * REFER requests go straight to the listener. Otherwise the error codes -2, -4 and -3 go to
	 * handleTimeout, handleCancelError and handleSendFailure; other codes are only logged.
	 */
	@Override
	public void handleSendError(int error, SipMessage message) {
		LOG.warn("doSendError: " + "ecode=[" + TransactionHandler.TransactionResult.resultName(error) + "]," + " msg=[" + message + "]," + "state=[" + SessionState.getStateName(getState()) + "]");

		if ((message != null) && (message.isRequest()) && (message.isRefer())) {
			notifySendError(error, (SipRequest) message);
			return;
		}
		if (-2 == error) {
			handleTimeout(message);
		} else if (-4 == error) {
			handleCancelError(message);
		} else if (-3 == error) {
			handleSendFailure(message);
		}
	}

	/**
	 * Adds the session timer headers, then the stack's allowed methods, to a response.
	 */
	@Override
	public void applyResponseHeaders(SipResponse response) {
		SessionTimer refresher = getRefresher();
		if (refresher != null)
			refresher.onResponse(response);

		response.putHeaderValue(201457671, getStack().getAllowedMethods());
	}

	@Override
	public Address getLocalParty() {
		return this.localAddress;
	}

	@Override
	public long computeWatchDelay(long requestExpiry) {
		// The result depends only on the TimeOffset that createResolver chose.
		return getTimeResolver().adjust(requestExpiry);
	}

	@Override
	public Content getLocalBody() {
		return this.negotiationBody;
	}

	@Override
	public void onTimerExpired() {
		LOG.info("session expired. send auto-BYE");
		// The -3 code makes terminateDialog report the end to the listener after sending the BYE.
		terminateDialog(true, -3);
	}

	@Override
	public Address getRemoteParty() {
		return this.remoteAddress;
	}

	@Override
	public long computeExpiryDelay(long sessionExpires) {
		// In the NcomFmc timer mode, expiry is moved 10 units earlier. For example, 1800 becomes
		// 1790, while other modes return 1800 unchanged.
		return SpecTable.isNcomFmc(getTimerMode()) ? sessionExpires - 10L : sessionExpires;
	}

	@Override
	public void cancelTask(TimerTask task) {
		getStack().getSession().cancelTask(task);
	}

	@Override
	public SipSession getDialog() {
		return this.session;
	}

	/**
	 * Equality and hashCode both use only the generated id, and any InviteSession with the same id
	 * counts as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if ((obj == null) || (!(obj instanceof InviteSession))) {
			return false;
		}
		InviteSession another = (InviteSession) obj;
		return getId().equals(another.getId());
	}

	@Override
	public void scheduleTask(TimerTask task, long delay) {
		LOG.info("scheduling task," + "task=[" + task + "]," + "msec=[" + delay + "]");

		getStack().getSession().scheduleOnce(task, delay);
	}

	/**
	 * Called for session timer refreshes. Without UPDATE support, or when INVITE is asked for, it
	 * sends a re-INVITE with the stored body; otherwise it sends an UPDATE with no body. A failed
	 * state check only logs, while any other failure returns the state to ACTIVE.
	 */
	@Override
	public void sendRefresh(int method) {
		try {
			if ((!isUpdateAllowed()) || (2 == method)) {
				sendRefresh(2, getLocalBody());
			} else if (10 == method)
				sendRefresh(10, null);
			else
				LOG.warn("Failed to send refresh." + " method=[" + SipMethods.methodName(method) + "]");
		} catch (IllegalStateException e) {
			LOG.error("failed to send session refresh request" + "state=[" + SessionState.getStateName(getState()) + "]," + "netotiation=["
					+ NegotiationState.getNegotiationStateName(getNegotiationState2()) + "]", e);
		} catch (Throwable e) {
			LOG.error("failed to send session refresh request", e);

			setState(4);
			onRefreshFailure(method);
		}
	}

	@Override
	public int getState() {
		try {
			this.stateLock.readLock().lock();
			return this.state2;
		} finally {
			this.stateLock.readLock().unlock();
		}
	}

	/**
	 * Callee-side answer. It sends 200 to the stored INVITE with timer headers, the body and the
	 * allowed methods. The state becomes PEND_HANDSHAKE2 before sending, so the incoming ACK is
	 * accepted.
	 */
	@Override
	public void accept(Content content) throws IOException {
		if (!canAccept()) {
			return;
		}

		LOG.debug("accept");

		SipResponse response = getInviteRequest().createResponse(200);

		applySessionTimerResponse(response);

		response.setContent(content);
		response.putHeaderValue(201457671, getStack().getAllowedMethods());
		notifyOutgoingResponse(response);
		setNegotiationBody(content);
		try {
			this.stateLock.writeLock().lock();
			int state = getNegotiationState2();
			switch (state) {
				// With no offer received, our body is the offer and the ACK is expected to carry
				// the answer. With an offer received, our body is the answer.
				case NegotiationState.EARLY:
					setNegotiationState2(NegotiationState.EARLY_SENDING_OFFER);

					break;
				case NegotiationState.EARLY_SENDING_OFFER:
				case NegotiationState.EARLY_SENDING_ANSWER:
				default:
					LOG.warn("unexpected negotiation state." + " negoState=[" + NegotiationState.getNegotiationStateName(state) + "]");

					break;
				case NegotiationState.EARLY_OFFER_RECEIVED:
					setNegotiationState2(NegotiationState.EARLY_SENDING_ANSWER);

					break;
				case NegotiationState.CONFIRMED:
					LOG.warn("session recovered? " + " negoState=[" + NegotiationState.getNegotiationStateName(state) + "]");
			}

		} finally {
			this.stateLock.writeLock().unlock();
		}

		setState(3);

		response.send();
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	@Override
	public void setBody(Content body) {
		try {
			this.stateLock.writeLock().lock();
			// Value 7 is OFFER_RECEIVED: supplying the body closes that exchange. The body is
			// stored in every case.
			if (7 == getNegotiationState2()) {
				setNegotiationState2(NegotiationState.CONFIRMED);
			}
			setNegotiationBody(body);
		} finally {
			this.stateLock.writeLock().unlock();
		}
	}

	@Override
	public boolean isConfirmed() {
		// Returns true in every case, whatever the state.
		return true;
	}

	@Override
	public void noAckReceived() {
		LOG.debug("noAckReceived: state=[" + SessionState.getStateName(getState()) + "]");

		// Moving to ACTIVE first makes terminateDialog report through onSessionTerminated rather
		// than as an early failure, because it reads the state before sending the BYE.
		if (3 == getState()) {
			setState(4);

			terminateDialog(true, -2);
		}
	}

	@Override
	public void onAckTimeout() {
	}

	@Override
	public void sendUpdateRequest(int method, Content body) throws IOException {
		// The refresh path of sendNegotiation, which skips the negotiation and ACTIVE checks.
		sendNegotiation(true, method, body);
	}

	@Override
	public void onRefreshDone() {
	}

	/**
	 * Callee-only. It is allowed in INACTIVE or PEND_HANDSHAKE1 and throws otherwise. A success
	 * code is sent as 480 by rejectInvite.
	 */
	@Override
	public void reject(int statusCode) throws IOException {
		if (isInitiator()) {
			throw new IllegalStateException("UA is initiator");
		}

		int state = getState();
		switch (state) {
			case SessionState.INACTIVE:
			case SessionState.PEND_HANDSHAKE1:
				SipRequest invite = getInviteRequest();
				if (invite == null) {
					throw new IllegalStateException("no receiving invite");
				}

				rejectInvite(invite, statusCode);

				return;
		}
		throw new IllegalStateException("unexpected state. state=[" + SessionState.getStateName(state) + "]");
	}

	/**
	 * Sends 180 to the stored INVITE, made reliable with RSeq when both sides want 100rel. The
	 * state is set to PEND_HANDSHAKE1 before sending.
	 */
	@Override
	public void ringing() throws IOException {
		int state = getState();
		switch (state) {
			case SessionState.INACTIVE:
			case SessionState.PEND_HANDSHAKE1:
				SipRequest invite = getInviteRequest();
				if (invite == null) {
					throw new IllegalStateException("no receiving invite");
				}

				LOG.debug("ringing");

				SipResponse response = invite.createResponse(180);

				addRseqHeader(response);

				notifyOutgoingResponse(response);
				setState(2);
				response.send();

				return;
		}

		throw new IllegalStateException("unexpected state. state=[" + SessionState.getStateName(state) + "]");
	}

	/**
	 * Sends a method-0 request inside the current dialog, with the body when one is given. Send
	 * errors are only logged.
	 */
	@Override
	public void sendSessionInfo(Content body) {
		SipRequest message = getDialog().createRequest(0);
		if (null != body) {
			message.setContent(body);
		}
		notifyOutgoingRequest(message);
		try {
			message.send();
		} catch (IOException e) {
			LOG.error("Failed to send session control information", e);
		}
	}

	/**
	 * A send failure here cannot reach the caller, so it is reported on a separate thread as a
	 * stop event.
	 */
	@Override
	@Deprecated
	public void renegotiate(int method, Content body) {
		try {
			sendUpdateWithBody(method, body);
		} catch (IOException e) {
			LOG.warn("Failed to send renegotiation", e);

			fireStop(true, new InviteEvent(4));
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("id=[").append(getId()).append("],");
		buf.append("state=[").append(SessionState.getStateName(getState())).append("],");

		buf.append("uamode=[").append(UaMode.getUaModeName(getUaMode())).append("],");
		buf.append("local=[").append(getLocalParty()).append("],");
		buf.append("remote=[").append(getRemoteParty()).append("],");
		buf.append("session=[").append(getDialog()).append("]");
		return buf.toString();
	}

	@Override
	public void setListener(SessionListener listener2) {
		LOG.debug("setListener; listener=[" + listener2 + "]");

		this.listener2 = listener2;
	}

	@Override
	public void setSpbxMode(boolean spbxMode) {
		this.spbxMode = spbxMode;
	}

	/**
	 * State codes for state2. The numeric order matters, because isEstablished treats every value
	 * from ACTIVE upward as established and the handlers switch on the raw numbers.
	 */
	public static final class SessionState {
		public static final int INVALID = -1;
		private static final int INACTIVE = 0;
		private static final int PEND_NETWORK = 1;
		private static final int PEND_HANDSHAKE1 = 2;
		private static final int PEND_HANDSHAKE2 = 3;
		private static final int ACTIVE = 4;
		private static final int PEND_REFRESH = 5;
		private static final int PEND_RENEGOTIATE = 6;
		private static final int PEND_REESTABLISH = 7;
		private static final int PEND_TEMRINATE = 8;
		private static final int PEND_TEMRINATE2 = 9;
		private static final int TERMINATED = 10;

		private static final String getStateName(int sessionState) {
			switch (sessionState) {
				case INACTIVE:
					return "INACTIVE";
				case PEND_HANDSHAKE1:
					return "PEND_HANDSHAKE1";
				case PEND_HANDSHAKE2:
					return "PEND_HANDSHAKE2";
				case PEND_NETWORK:
					return "PEND_NETWORK";
				case PEND_RENEGOTIATE:
					return "PEND_RENEGOTIATE";
				case ACTIVE:
					return "ACTIVE";
				case PEND_REFRESH:
					return "PEND_REFRESH";
				case PEND_REESTABLISH:
					return "PEND_REESTABLISH";
				case PEND_TEMRINATE:
					return "PEND_TEMRINATE";
				case PEND_TEMRINATE2:
					return "PEND_TEMRINATE2";
				case TERMINATED:
					return "TERMINATED";
				case INVALID:
					return "INVALID";
			}
			return "<UNKNOWN>";
		}
	}

	/**
	 * Values for uaMode2: UAS marks a received re-INVITE and UAC marks a refresh this side sent.
	 */
	private static final class UaMode {
		private static final int UNKNOWN = -1;
		private static final int NONE = 0;
		private static final int UAS = 1;
		private static final int UAC = 2;

		private static final String getUaModeName(int uaMode) {
			switch (uaMode) {
				case UNKNOWN:
					return "UNKNOWN";
				case NONE:
					return "NONE";
				case UAC:
					return "UAC";
				case UAS:
					return "UAS";
			}
			return "<UNKNOWN>";
		}

	}

	/**
	 * Values for negotiationState2. Codes below CONFIRMED belong to the first exchange and codes
	 * above it to later ones; checkNegotiationConfirmed and handleInitialResponse rely on that
	 * ordering.
	 */
	private static final class NegotiationState {
		private static final int EARLY = 0;
		private static final int EARLY_SENDING_OFFER = 1;
		private static final int EARLY_OFFER_RECEIVED = 2;
		private static final int EARLY_SENDING_ANSWER = 3;
		private static final int EARLY_ANSWER_RECEIVED = 4;
		private static final int CONFIRMED = 5;
		private static final int SENDING_OFFER = 6;
		private static final int OFFER_RECEIVED = 7;
		private static final int SENDING_ANSWER = 8;

		private static final String getNegotiationStateName(int state) {
			switch (state) {
				case EARLY:
					return "EARLY";
				case EARLY_SENDING_OFFER:
					return "EARLY_SENDING_OFFER";
				case EARLY_OFFER_RECEIVED:
					return "EARLY_OFFER_RECEIVED";
				case EARLY_SENDING_ANSWER:
					return "EARLY_SENDING_ANSWER";
				case EARLY_ANSWER_RECEIVED:
					return "EARLY_ANSWER_RECEIVED";
				case CONFIRMED:
					return "CONFIRMED";
				case SENDING_OFFER:
					return "SENDING_OFFER";
				case OFFER_RECEIVED:
					return "OFFER_RECEIVED";
				case SENDING_ANSWER:
					return "SENDING_ANSWER";
			}
			return "<UNKNOWN>";
		}
	}
}
