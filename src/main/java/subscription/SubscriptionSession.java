package subscription;

import app.content.Content;
import app.util2.LoggerFactory;
import bus.TransactionHandler;
import net.dravelix.ConfigurationException;
import net.dravelix.ConnectorException;
import log.Logger;
import sip.Address;
import sip.SipMessage;
import sip.SipRequest;
import sip.SipResponse;
import sip.SipSession;
import sip.header.GenericHeader;
import sip.header.HeaderValue;
import sip.header.RetryAfter;
import sip.header.TokenParamHeader;
import sip.uri.SipUri2;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

/**
 * implementation of Subscription transaction (Dialog)
 *
 */
public class SubscriptionSession {

	// Utility
	private static final Logger log = LoggerFactory.forClass(SubscriptionSession.class);
	/**
	 * Callbacks and interceptor calls are skipped when this is null, except in handleActiveNotify
	 * and handleTerminatedNotify, which call it unconditionally.
	 */
	private SubscriptionListener listener;
	/**
	 * Sent with initial and refresh SUBSCRIBEs until cleared by unsubscribe, a stop, or an initial
	 * transaction timeout.
	 */
	private Content body; // body to SUBSCRIBE


	/********************
	 * protected constants
	 */


	// states
	public static final class SubscriptionState {

		// states
		public static final int IDLE = 0;
		public static final int SUBSCRIBED = 1;
		public static final int UNSUBSCRIBED = 2;
		public static final int PEND_INITIAL = 3;
		public static final int PEND_REFRESH = 4;
		public static final int PEND_FORCE_REFRESH = 5;
		public static final int PEND_UNSUB = 6;

		public static final int QUEUE_INITIAL = 7;
		public static final int QUEUE_REFRESH = 8;
		public static final int QUEUE_FORCE_REFRESH = 9;
		public static final int QUEUE_UNSUB = 10;

		public static final int WAIT_REFRESH = 11;
		public static final int WAIT_FORCE_REFRESH = 12;
		public static final int WAIT_UNSUB = 13;

		/**
		 * map state of given constant value into state name
		 * @param state
		 * @return
		 */
		public static final String name(int state) {
			// Keep in step with the constants above; any other value maps to "<UNKNOWN>".
			switch (state) {
			case IDLE:
				return "IDLE";
			case SUBSCRIBED:
				return "SUBSCRIBED";
			case UNSUBSCRIBED:
				return "UNSUBSCRIBED";
			case PEND_INITIAL:
				return "PEND_INITIAL";
			case PEND_REFRESH:
				return "PEND_REFRESH";
			case PEND_FORCE_REFRESH:
				return "PEND_FORCE_REFRESH";
			case PEND_UNSUB:
				return "PEND_UNSUB";
			case QUEUE_INITIAL:
				return "QUEUE_INITIAL";
			case QUEUE_REFRESH:
				return "QUEUE_REFRESH";
			case QUEUE_FORCE_REFRESH:
				return "QUEUE_FORCE_REFRESH";
			case QUEUE_UNSUB:
				return "QUEUE_UNSUB";
			case WAIT_REFRESH:
				return "WAIT_REFRESH";
			case WAIT_FORCE_REFRESH:
				return "WAIT_FORCE_REFRESH";
			case WAIT_UNSUB:
				return "WAIT_UNSUB";
			default:
				return "<UNKNOWN>";
			}
		}
	}; // end of class

	/**
	 * response codes used by this session
	 */
	public final static class ResponseCodes {

		/**
		 * map response constant into name string
		 * @param code
		 * @return
		 */
		public static final String name(int code) {
			// Only names the codes passed to setRespCode; any other code logs as "<UNKNOWN>".
			switch (code) {
			case 200:
				return "OK";
			case 415:
				return "UNSUPPORTED_MEDIATYPE";
			case 489:
				return "BAD_EVENT";
			case 500:
				return "INTERNAL_ERROR";
			default:
				return "<UNKNOWN>";
			}
		}

	}; // end of class


	/********************
	 * private variables
	 */

	private int state = SubscriptionState.IDLE;

	/**
	 * state flag variables for subscription/dialog
	 */
	private boolean active = false;
	/**
	 * Indexed by the TYPE constants of the timer task classes (0 to 3). cancelAllTimers walks the
	 * same range, so a new timer type needs both the array and that loop widened.
	 */
	private TimerTask[] timerTasks = new TimerTask[4];
	/**
	 * Refilled from each outgoing SUBSCRIBE by saveAcceptHeaders.
	 */
	private Set<String> acceptedTypes = new HashSet<String>();

	/** expires */
	private long expires = -1;

	/**
	 * flag to check staopping received event by remotes.
	 *
	 */
	private boolean stopping = false;

	/**
	 * Manager class
	 */
	private SubscribeHandler subscribeHandler; // mother conatiner
	/**
	 * Set by stopNormally while a SUBSCRIBE is in flight, so that the 2xx handler sends the
	 * un-SUBSCRIBE. setState clears it on every real state change.
	 */
	private boolean refreshPending = false;
	private SipUri2 from;
	private SipUri2 to;
	private SipUri2 contact;
	private SipUri2 route;

	// SUBSCRIBET Request/Response info
	private SipSession dialog;
	@SuppressWarnings("unused")
	private int respCode;


	/*******************
	 * constructor
	 *******************/

	SubscriptionSession(SubscribeHandler manager, SipUri2 from, SipUri2 to, SipUri2 contact, SipUri2 route) {
		// init state
		this.setState(SubscriptionState.IDLE);

		this.subscribeHandler = manager;
		// init fields
		this.from = from;
		this.to = to;
		this.contact = contact;
		this.route = route;

	}


	/**
	 * dispatch SUBSCRIBE response by its status class
	 * @param res
	 * @throws IOException
	 */
	private void dispatchResponse(SipResponse res) throws IOException {

		log.a("doSubscribeResp: res=[" + res + "]");

		// Dispatch is by hundreds, e.g. 423 / 100 = 4 goes to handle4xxResponse. Codes outside 100
		// to 699 are ignored.
		switch (res.getStatusCode3() / 100) {
		case 1:
			handle1xxResponse(res);
			break;
		case 2:
			handle2xxResponse(res);
			break;
		case 3:
			handle3xxResponse(res);
			break;
		case 4:
			handle4xxResponse(res);
			break;
		case 5:
			handle5xxResponse(res);
			break;
		case 6:
			handle6xxResponse(res);
			break;
		default:
			break;
		}

	}


	/**
	 * cancel timers and decide retransmission for a terminated subscription
	 * @param notifyMsg
	 * @param stateHeader
	 * @return retransmission task, or null if listener was notified of termination
	 */
	private RetransTimerTask processPendingNotify(SipRequest notifyMsg, SubscriptionStateHeader stateHeader) {
		// Timers are cancelled and the session is marked inactive first. Any retry built here
		// therefore runs as a fresh initial SUBSCRIBE in RetransTimerTask.run, not as a refresh.
		RetransTimerTask retransTimerTask = null;

		this.cancelAllTimers();
		this.active = false;

		SubscriptionStateHeader.SubscriptionReason reason = stateHeader.getReason();
		long retryAfter = stateHeader.getRetryAfter();

		// In IDLE, UNSUBSCRIBED, PEND_UNSUB, QUEUE_INITIAL, QUEUE_UNSUB and WAIT_UNSUB no retry is
		// built, so the listener is told of termination.
		switch (this.state) {
		case SubscriptionState.IDLE:
			log.i("doTerminatedNotify: unexpected internal state=["+ SubscriptionState.name(this.state) +"]");
			break;
		case SubscriptionState.SUBSCRIBED:
		case SubscriptionState.PEND_INITIAL:
		case SubscriptionState.PEND_REFRESH:
		case SubscriptionState.PEND_FORCE_REFRESH:
		case SubscriptionState.WAIT_REFRESH:
		case SubscriptionState.WAIT_FORCE_REFRESH:
		case SubscriptionState.QUEUE_REFRESH:
		case SubscriptionState.QUEUE_FORCE_REFRESH:
			// Reasons 1 and 4 retry with no delay, and 2, 3 and 6 give up. Any other reason waits
			// retryAfter when it is positive, and otherwise retries with no delay.
			switch (reason.getCode()) {
			case 1:
				retransTimerTask = new RetransTimerTask(1, 0, 0);
				break;

			case 4:
				retransTimerTask = new RetransTimerTask(1, 0, 0);
				break;

			case 2:
				retransTimerTask = null;
				break;

			case 3:
				retransTimerTask = null;
				break;

			case 6:
				retransTimerTask = null;
				break;

			default:
				if (retryAfter > 0) {
					retransTimerTask = new RetransTimerTask(2, 0, retryAfter);
				} else {
					retransTimerTask = new RetransTimerTask(1, 0, 0);
				}
				break;
			} // end switch
			break;

		default:
			// none
		} // end switch

		// The listener hears of termination only when no retry is scheduled. The body is passed
		// only for a NOTIFY that has content.
		if ((retransTimerTask == null) && (this.listener != null)) {

			Content body = null;

			if (notifyMsg.getContentLength() > 0) {
				body = notifyMsg.getContent();
			}
			// notify
			this.listener.onTerminated(new TerminatedEvent(reason, retryAfter, body));
		}


		return retransTimerTask;
	}



	/**
	 * post-shutdown process of subscription in case that  transaction timer has timed out.
	 */
	private void onTransactionTimeout() {
		log.a("doTransactionTimeout");

		// Events are fired before the state change, so a listener calling getState still sees the
		// pending state. Other states ignore the timeout.
		switch (this.state) {
		// A timed-out refresh waits quietly. active and the running expires timer are left as they
		// are.
		case SubscriptionState.PEND_REFRESH:
			setState(SubscriptionState.WAIT_REFRESH);
			break;
		case SubscriptionState.PEND_INITIAL:
			this.clearBody();
			this.releaseDialog();
			this.fireStateEvent(SubscriptionEvent.EventType.ERROR_TIMEOUT);
			setState(SubscriptionState.IDLE);
			break;
		// The earlier subscription is taken as still in place.
		case SubscriptionState.PEND_FORCE_REFRESH:
		case SubscriptionState.PEND_UNSUB:
			this.fireStateEvent(SubscriptionEvent.EventType.ERROR_TIMEOUT);
			this.setState(SubscriptionState.SUBSCRIBED);
			break;
		}
	}


	/**
	 * generate pre-defined sub-event , and notify event to listener on same thread
	 * @param subEventType
	 */
	private void fireStateEvent(int subEventType) {
		fireEvent(new SubscriptionEvent(this, subEventType));
	}


	/**
	 * fire program-defined sub-event, and notify event to listener on same thread
	 * @param subscriptionEvent
	 */
	private void fireEvent(SubscriptionEvent subscriptionEvent) {
		// Runs on the caller's thread, which is the timer thread for timer-driven events.
		log.e("fireEvent. event=["+ subscriptionEvent +"]");
		// invoke synchronously
		if (this.listener != null) {
			this.listener.onEvent(subscriptionEvent);
		} else {
			log.i("fireEvent. failed to send event. user=[null]");
		}
	}


	/**
	 * -- Expires header
	 * -- Event header
	 * -- P-Preferred-Identity header if a route is set
	 * -- Allow header
	 *
	 * @param msg
	 * @param SubscribeCode 0: initial, 1: refresh, 2: un-SUBSCRIBE
	 */
	private void setRequestHeaders(SipRequest msg, int SubscribeCode) {
		try {
			long expires;
			// Only code 2 differs; codes 0 and 1 build the same headers.
			if(SubscribeCode == 2) {
				// un-SUBSCRIBE
				msg.addLongHeader(17301528, 0);
			}else {
				// A value learned from a 2xx, a Subscription-State header or a 423 wins over the
				// handler default. For example, after a 423 carrying 1800, resends ask for 1800.
				if(this.expires >0) {
					expires = this.expires;
				}else {
					expires = this.subscribeHandler.getExpires();
				}
				log.e("setExpiresHeader: value=[" + expires + "]");
				msg.addLongHeader(17301528, expires);
			}
		} catch (ConnectorException e) {
			log.f("failed to set expires header", e);
		}

		try {
			// Event header
			msg.setHeaderString(33751063, this.subscribeHandler.getEvent());
		} catch (ConfigurationException e) {
			log.f("failed to set event header", e);
		}
		if (this.route != null) {
			msg.putHeaderValue(201719854, new GenericHeader(new Address(null, this.route)));
		}
		msg.putHeaderValue(201457671, this.subscribeHandler.getAllowedMethods());
	}


	/**
	 * @return whether a stop was requested during refresh
	 */
	private boolean isStopping() {
		return stopping;
	}


	/**
	 * @param msg
	 * @return true if Event header matches the subscribed event package
	 */
	private boolean isValidEventPackage(SipMessage msg) {

		if (msg == null) {
			log.j("compareSubscripiton : Invalid arg!!");
			return false;
		}

		String subscriptionEvent = null;
		String subscriptionId = null;
		TokenParamHeader eventHeader = (TokenParamHeader)msg.getHeader(33751063);

		// Get Event header
		if (eventHeader == null) {
			log.j("compareSubscription : no Event header");
			return false;
		} else {
			// store
			subscriptionEvent = eventHeader.getValue();
			subscriptionId = eventHeader.getText("id");
		}

		// Only the event value is compared; a missing value never matches.
		if (!this.subscribeHandler.getEvent().equals(subscriptionEvent)) {
			log.a("isValidEventPackage: event was not matched.");
			// invalid case
			setRespCode(489);
			return false;
		}

		return true;
	}


	/**
	 * store values of Accept headers of given request
	 * @param acceptMsg
	 */
	private void saveAcceptHeaders(SipRequest acceptMsg) {
		// put to data owner
		this.acceptedTypes.clear();
		// The set is cleared first, so a request without Accept headers leaves it empty.
		HeaderValue[] headers = acceptMsg.getHeaders(201523201);
		if (headers == null) {
			log.i("saveAccept: request has no Accept header");
			return;
		}
		String accept;
		for (int i=0; i<headers.length; i++) {
			accept = ((TokenParamHeader)headers[i]).getValue();
			this.acceptedTypes.add(accept);
			log.a("saveAccept: accept=[" + accept + "]");
		}
	}


	/**
	 * generate and send out Initial Subscription
	 * @throws IOException
	 */
	private void sendSubscribe() throws IOException {

		// first, release lingering dialog
		releaseDialog();

		// always Initial Subscribe
		SipRequest subscribeMsg = this.subscribeHandler.createNotify(this.contact, this.from, this.to);

		// make dialog
		this.dialog = subscribeMsg.getSession();
		// Binds this session to the new dialog under the key "subscription".
		this.dialog.setAttribute("subscription", this);

		setRequestHeaders(subscribeMsg, 0);
		if (this.body != null) {
			// put body to SUBSCRIBE request
			subscribeMsg.setContent(this.body);
		}

		// invoke interceptor
		if (this.listener != null) {
			// Runs after headers and body are set and before the Accept headers are saved, so the
			// changes it makes are the ones recorded.
			this.listener.onSendingRequest(subscribeMsg);
		}

		// store Accept headers of the request
		saveAcceptHeaders(subscribeMsg);

		subscribeMsg.send();
	}


	private void sendResponse(SipRequest refreshMsg, int ackCode) throws IOException{
		// The response carries no body. The interceptor may still change it before it is sent.
		SipResponse ackMsg = refreshMsg.createResponse(ackCode);
		ackMsg.setContent(null);
		// invoke interceptor
		if (this.listener != null) {
			this.listener.onSendingResponse(ackMsg);
		}
		ackMsg.send();
	}

	/**
	 * send out refresh SUBSCRIBE within the dialog, with body if set.
	 * @throws IOException
	 */
	private void sendRefresh() throws IOException {
		// Needs a dialog from an earlier sendSubscribe.
		SipRequest refreshMsg = this.dialog.createRequest(8);
		setRequestHeaders(refreshMsg, 1);

		if (this.body != null) {
			// put body to SUBSCRIBE request
			refreshMsg.setContent(this.body);
		}

		// invoke interceptor
		if (this.listener != null) {
			this.listener.onSendingRequest(refreshMsg);
		}

		// store Accept headers of the request
		saveAcceptHeaders(refreshMsg);

		refreshMsg.send();
	}


	/**
	 * request final subscription
	 * @throws IOException
	 */
	private void sendUnsubscribe() throws IOException {
		// Same dialog precondition as sendRefresh. No body is ever attached.
		SipRequest unsubMsg = this.dialog.createRequest(8);
		setRequestHeaders(unsubMsg, 2);

		// revoke body
		this.body = null;

		// invoke interceptor
		if (this.listener != null) {
			this.listener.onSendingRequest(unsubMsg);
		}

		unsubMsg.send();
	}


	/**
	 * set to mark user tries to send un-SUBSCRIBE while the proceseedure
	 * @param isStopping
	 */
	private void setStopping(boolean isStopping) {
		this.stopping = isStopping;
	}

	/**
	 *
	 * @param respCode
	 */
	private void setRespCode(int respCode) {
		log.a("setRespCode: code=[" + ResponseCodes.name(respCode) +"]");
		this.respCode = respCode;
	}


	/**
	 * update internal state
	 * @param newState
	 */
	private void setState(int newState) {

		// Re-entering the current state keeps refreshPending. The 423 resend relies on this to
		// keep a stop that was requested during the first attempt.
		if (this.state == newState) {
			log.a("setState: no state update. old=new=[" + SubscriptionState.name(newState) + "]");
		} else {
			log.e("setState: old=[" + SubscriptionState.name(this.state) + "] -> new=[" + SubscriptionState.name(newState) + "]");
			this.state = newState;
			// reset forced stop
			this.refreshPending = false;
		}
	}

	/**
	 *
	 * @param retrans
	 */
	private void scheduleRetrans(RetransTimerTask retrans) {

		// cancel any running Retrans timer task
		cancelTimer(RetransTimerTask.TYPE);
		// The slot is filled before scheduling so cancelAllTimers can reach the task. Passing null
		// only clears the slot.
		this.timerTasks[RetransTimerTask.TYPE] = retrans;
		if (retrans != null) {
			// schedule meant retransmission
			this.subscribeHandler.getSession().scheduleOnce(retrans, retrans.getExpires() * 1000);
		}
	}

	/**
	 * Set new or reset TimerTask with spefified delayed time for invoking it.
	 * @param type one of Refresh, Expires<br>Unsubscribe timers
	 * @param expires delay in seconds
	 */
	private void scheduleTimer(int type, long expires) {

		// handle2xxResponse and handleSubscriptionState cancel all timers first, so on those paths
		// a fresh task is created here.
		if (this.timerTasks[type] == null) {
			switch(type) {
			case RefreshTimerTask.TYPE:
				this.timerTasks[type] = new RefreshTimerTask();
				break;
			case ExpiresTimerTask.TYPE:
				this.timerTasks[type] = new ExpiresTimerTask();
				break;
			case UnsubNotifyTimerTask.TYPE:
				this.timerTasks[type] = new UnsubNotifyTimerTask();
				break;
			default:
				log.j("unknown timer task. type=[" + type + "]");
				return;
			}
			// The delay is converted from seconds to milliseconds, e.g. 3000 becomes 3000000.
			this.subscribeHandler.getSession().scheduleOnce(timerTasks[type], expires * 1000);
		} else {
			this.subscribeHandler.getSession().scheduleOnce(timerTasks[type], expires * 1000);
		}
	}


	/**
	 * update expiration from Subscription-State header and
	 * restart refresh and expires timers
	 *
	 * @param msg
	 * @param stateHeader
	 */
	private void handleSubscriptionState(SipMessage msg, SubscriptionStateHeader stateHeader) {
		// expires
		switch (this.state) {
		// Only pending states take the header's expires. In SUBSCRIBED and all other states the
		// timers are left alone.
		case SubscriptionState.PEND_INITIAL:
		case SubscriptionState.PEND_FORCE_REFRESH:
		case SubscriptionState.PEND_REFRESH:
			if (stateHeader.getExpires() > 0) {
				// override by Expires of Subscription-State header
				log.e("stateAuthProc: Subscription-State has expires");
				this.expires = stateHeader.getExpires();
			} else {
				log.e("StateAuthProc: Subscription-State has no expires");
			}
 			this.active = true;
 			// Reads the field, so the previous value applies when the header has none. Timers
 			// restart only for a positive value.
 			if (expires > 0) {
 				this.cancelAllTimers();
 	 			// For example, expires 3600 refreshes after 3000 s, and expires 600 refreshes
 	 			// after 300 s.
 	 			scheduleTimer(RefreshTimerTask.TYPE, computeRefreshInterval(expires));
 	 			scheduleTimer(ExpiresTimerTask.TYPE, expires);
 			}
			break;
		default:
			// none.
		}
	}


	/**
	 * request final SUBSCRIBE and enter into "Graceful termination" stage
	 *
	 * @throws IOException
	 */
	private void unsubscribe() throws IOException {
		// The request is sent before the state change, so a send failure leaves the state and
		// timers unchanged.
		this.body = null;
		sendUnsubscribe();
		setState(SubscriptionState.PEND_UNSUB);

		// wait Unsubscribe notify from remote UA
		long delta = 60;
		// Delay in seconds. The task raises UNSUB_NOTIFY_TIMEOUT only if the state is UNSUBSCRIBED
		// when it fires.
		scheduleTimer(UnsubNotifyTimerTask.TYPE, delta);
	}


	/**
	 * calculate the time of refresh by given Expires value in second
	 * @param expires the value of input Expires
	 * @return time in seconds
	 */
	private long computeRefreshInterval(long expires) {

		// 50 percent of request expires or 10 minutes before expiry , which is longer
		return Math.max(expires / 2, expires - 600);
	}

	/**
	 * cancel and clear every single timer task currently triggered
	 */
	private void cancelAllTimers() {
		// This range must match the length of timerTasks.
		for (int type=0; type<4; type++) {
			cancelTimer(type);
		}
	}


	/**
	 * cancel timer task of given type and clear its slot
	 * @param type
	 */
	private void cancelTimer(int type) {
		if (this.timerTasks[type] != null) {
			this.subscribeHandler.getSession().cancelTask(this.timerTasks[type]);
			this.timerTasks[type] = null;
		}
	}


	/**
	 * drop body of SUBSCRIBE
	 */
	private void clearBody() {
		this.body = null;
	}


	/**
	 * release SIP Dialog hold by this instance.
	 */
	private void releaseDialog() {
		// release dialog if exists
		if (this.dialog != null) {
			this.dialog.terminate();
			this.dialog = null;
		}
	}


	/********************************
	 * Response handling subroutinues
	 ********************************/

	/**
	 * handle 1xx provisional reponse
	 *
	 * @param response
	 */
	private void handle1xxResponse(SipResponse response) {
		log.a("do1xxResp: res=[" + response + "]");
	}


	/**
	 * handle 2xX reponse
	 * draw state machine as SUBSCRIBE and call notification to the application
	 *
	 * @param response
	 * @throws IOException
	 */
	private void handle2xxResponse(SipResponse response) throws IOException {

		if(response == null) {
			log.j("do2xxResp: Invalid arg!!");
			return;
		}
		log.a("do2xxResp: res=[" + response + "]");

		// A 2xx in PEND_UNSUB completes the un-SUBSCRIBE; in UNSUBSCRIBED it is only logged.
		if (state == SubscriptionState.UNSUBSCRIBED || state == SubscriptionState.PEND_UNSUB) {
			if(state == SubscriptionState.PEND_UNSUB) {
				setState(SubscriptionState.UNSUBSCRIBED);

				// ended subscription successful
				if (this.listener != null) {
					this.listener.onUnsubscribed();
				}
			}else {
				log.j("do2xxResp : unexpected internal state=[" + SubscriptionState.name(this.state) + "]");
			}
		}else {
			try {
				// On a parse failure the previous expires value is kept.
				expires = response.getLongHeader(17301528);
			} catch (ConnectorException e) {
				log.b("do2xxResp: failed to parse Expires header", e);
			}
			this.active = true;

			// validate refresh timer and subscription timer
			this.cancelAllTimers();
			// For example, 3600 gives a refresh after 3000 s and expiry after 3600 s.
			this.scheduleTimer(RefreshTimerTask.TYPE, computeRefreshInterval(expires));
			this.scheduleTimer(ExpiresTimerTask.TYPE, expires);

			switch (this.state) {
			case SubscriptionState.PEND_INITIAL:
			case SubscriptionState.PEND_FORCE_REFRESH:
				// subscription established
				if (this.listener != null) {
					// onSubscribed is reported even when a stop was requested and the un-SUBSCRIBE
					// follows at once.
					this.listener.onSubscribed();
				}
				// refresh here, unsubscribe on early stop
				if (this.refreshPending) {
					unsubscribe();
				} else {
					setState(SubscriptionState.SUBSCRIBED);
				}
				break;

			case SubscriptionState.PEND_REFRESH:
				if (isStopping()) {
					setStopping(false);
					if (this.refreshPending) {
						clearBody();
						unsubscribe();
					} else {
						sendRefresh();
					}
				} else if (this.refreshPending) {
					// unsubscribe on early stop
					unsubscribe();
				} else {
					setState(SubscriptionState.SUBSCRIBED);
				}
				break;

			case SubscriptionState.WAIT_REFRESH:
			case SubscriptionState.WAIT_FORCE_REFRESH:
			// Any other state, SUBSCRIBED included, settles to SUBSCRIBED or honours a pending
			// stop.
			default:
				// refresh here, unsubscribe on early stop
				if (this.refreshPending) {
					unsubscribe();
				} else {
					setState(SubscriptionState.SUBSCRIBED);
				}
				break;
			} // end switch
		}
	}


	/**
	 * handle 3xX reponse
	 * terminate subscription
	 *
	 * @param response
	 */
	private void handle3xxResponse(SipResponse response) {
		log.a("do3xxResp: res=[" + response + "]");
		this.active = false;
		fireEvent(new SubscriptionEvent(this, SubscriptionEvent.EventType.ERROR_RESPONSE, response));
		// terminate keeps the state; only the timers and the dialog are dropped.
		terminate();
	}


	/**
	 * 404 -&gt; Not Found
	 * 413 -&gt; Too Large
	 * 421 -&gt; Extension Required
	 * 423 -&gt; Interval Too Brief
	 * 480 -&gt; Temporarily Unavailable
	 * 481 -&gt; Dialog/Transaction Doesn't Exist
	 * 486 -&gt; Busy Here
	 * 489 -&gt; Bad Event
	 * Others
	 *
	 * @param res
	 * @throws IOException
	 */
	private void handle4xxResponse(SipResponse res) throws IOException {
		log.a("do4xxResp: res=[" + res + "]");

		int statusCode = res.getStatusCode3();
		RetransTimerTask retrans;

		switch (statusCode) {
		case 421:
			if (this.state != SubscriptionState.IDLE) {
				// release lingering dialog
				this.releaseDialog();
			}
			fireEvent(new SubscriptionEvent(this, SubscriptionEvent.EventType.ERROR_RESPONSE, res));
			break;

		case 423:
			try {
				// Min-Expires header
				this.expires = res.getLongHeader(17301538);
				// resend with the new expiry and return
				switch (this.state) {
				// Each case resends in the same state. Setting the current state again keeps
				// refreshPending.
				case SubscriptionState.PEND_INITIAL:
					setState(SubscriptionState.PEND_INITIAL);
					sendSubscribe();
					return;

				case SubscriptionState.PEND_REFRESH:
					setState(SubscriptionState.PEND_REFRESH);
					sendRefresh();
					return;

				case SubscriptionState.PEND_FORCE_REFRESH:
					setState(SubscriptionState.PEND_FORCE_REFRESH);
					sendRefresh();
					return;

				// The dialog is dropped and the state stays PEND_UNSUB.
				case SubscriptionState.PEND_UNSUB:
					// sucide if final SUBSCRIBE was issued
					this.releaseDialog();
					return;
				default:
					log.i("do4xxResp: unexpected internal state=["+ SubscriptionState.name(this.state) +"]");
					fireEvent(new SubscriptionEvent(this, SubscriptionEvent.EventType.ERROR_RESPONSE, res));
					return;
				}
			} catch (ConnectorException e) {
				log.f("do4xxResp: failed to parse Min-Expires header", e);
				// An unset -1 becomes 0 in Java, so the handler default applies on the next
				// request. Nothing is resent here.
				this.expires /= 2;
			} catch (IOException e) {
				// Rolls back to the state held before the resend, then throws a new IOException.
				if (getState() == SubscriptionState.PEND_INITIAL) {
					setState(SubscriptionState.IDLE);
				} else if (getState() == SubscriptionState.PEND_FORCE_REFRESH) {
					setState(SubscriptionState.SUBSCRIBED);
				} else if (getState() == SubscriptionState.PEND_REFRESH) {
					setState(SubscriptionState.SUBSCRIBED);
				}
				throw new IOException();
			}
			break;

		case 404: // Not Found
		case 413: // Too Large
		case 480: // Temporarily Unavailable
		case 486: // Busy
			// Without Retry-After the error goes to the listener and nothing is retried.
			RetryAfter retryAfter = (RetryAfter)res.getHeader(65605);
			if (retryAfter == null) {
				fireEvent(new SubscriptionEvent(this, SubscriptionEvent.EventType.ERROR_RESPONSE, res));
				break;
			}

			long delay = retryAfter.getSeconds();
			retrans = null;

			// The state stays pending until the retry runs. RetransTimerTask.run picks refresh or
			// initial by active, not by the arguments given here.
			switch (this.state) {
			case SubscriptionState.PEND_INITIAL:
				// reSendInitial Subscription
				retrans = new RetransTimerTask(2, 0, delay);
				break;

			case SubscriptionState.PEND_REFRESH:
			case SubscriptionState.PEND_FORCE_REFRESH:
				retrans = new RetransTimerTask(2, 1, delay);
				break;

			default:
				log.i("do4xxResp: unexpected internal state=["+ SubscriptionState.name(this.state) +"]");
				fireEvent(new SubscriptionEvent(this, SubscriptionEvent.EventType.ERROR_RESPONSE, res));
				break;
			} // end switch

			if (retrans != null) {
				scheduleRetrans(retrans);
			}
			break;

		case 481:
			this.releaseDialog();
			this.active = false;
			fireEvent(new SubscriptionEvent(this, SubscriptionEvent.EventType.ERROR_RESPONSE, res));
			break;

		case 489:
			fireEvent(new SubscriptionEvent(this, SubscriptionEvent.EventType.ERROR_RESPONSE, res));
			break;

		default:
			// nop
			log.i("do4xxResp: unsupported error. state=["+ SubscriptionState.name(this.state) +"]");
			fireEvent(new SubscriptionEvent(this, SubscriptionEvent.EventType.ERROR_RESPONSE, res));
		} // end switch
	}


	/**
	 * 500 -&gt; Internal Error
	 * 503 -&gt; Service Unavailable
	 *
	 * @param res
	 */
	private void handle5xxResponse(SipResponse res) {
		log.a("do5xxResp: res=[" + res + "]");

		int statusCode = res.getStatusCode3();
		RetransTimerTask retrans = null;

		switch (statusCode) {
		case 500:
		case 503:
			RetryAfter retryAfter = (RetryAfter)res.getHeader(65605);
			if (retryAfter == null) {
				fireEvent(new SubscriptionEvent(this, SubscriptionEvent.EventType.ERROR_RESPONSE, res));
				break;
			}

			long delay = retryAfter.getSeconds();
			switch (this.state) {
			case SubscriptionState.PEND_INITIAL:
				retrans = new RetransTimerTask(2, 0, delay);
				break;

			case SubscriptionState.PEND_REFRESH:
			case SubscriptionState.PEND_FORCE_REFRESH:
				retrans = new RetransTimerTask(2, 1, delay);
				break;

			// Unlike the 4xx path, a Retry-After received in any other state raises no event.
			default:
				log.i("do5xxResp: unexpected internal state=["+ SubscriptionState.name(this.state) +"]");
				break;
			} // end switch
			break;

		default:
			// nop
			log.i("do5xxResp: unsupported error. state=["+ SubscriptionState.name(this.state) +"]");
		} // end switch

		if (retrans != null) {
			scheduleRetrans(retrans);
		}
	}


	/**
	 * 600 -&gt; Busy Everywhere
	 * 603 -&gt; Decline
	 *
	 * @param res
	 */
	private void handle6xxResponse(SipResponse res) {
		log.a("do6xxResp: res=[" + res + "]");

		int statusCode = res.getStatusCode3();
		RetransTimerTask retrans = null;

		switch (statusCode) {
		case 600:
		case 603:
			RetryAfter retryAfter = (RetryAfter)res.getHeader(65605);
			if (retryAfter == null) {
				fireEvent(new SubscriptionEvent(this, SubscriptionEvent.EventType.ERROR_RESPONSE, res));
				break;
			}

			long delay = retryAfter.getSeconds();
			switch (this.state) {
			case SubscriptionState.PEND_INITIAL:
				retrans = new RetransTimerTask(2, 0, delay);
				break;

			case SubscriptionState.PEND_REFRESH:
			case SubscriptionState.PEND_FORCE_REFRESH:
				retrans = new RetransTimerTask(2, 1, delay);
				break;

			// As with 5xx, other states get neither a retry nor an event.
			default:
				log.i("do6xxResp: unexpected internal state=["+ SubscriptionState.name(this.state) +"]");
				break;
			} // end switch
			break;

		default:
			// nop
			log.i("do6xxResp: unsupported error. state=["+ SubscriptionState.name(this.state) +"]");
		} // end switch

		if (retrans != null) {
			scheduleRetrans(retrans);
		}
	}

	/************************************
	 * Request handling subroutines
	 ************************************/

	/***
	 * handling the NOTIFY request with active
	 * @param request
	 * @param subscriptionStateHeader
	 */
	private void handleActiveNotify(SipRequest request, SubscriptionStateHeader subscriptionStateHeader) {
		handleSubscriptionState(request, subscriptionStateHeader);
		// The listener must be set. Otherwise the exception is caught in handleNotifyRequest and
		// the NOTIFY is answered with 500.
		this.listener.onNotify(new MessageBody(request.getContent()));
	}

	/**
	 * @param request
	 */
	private void handleNotifyRequest(SipRequest request) throws IOException{

		// A missing or mismatched Event header is answered with 500.
		if (!isValidEventPackage(request)) {
			log.i("doNotifyRequest: isValidEventPackage failed!");
			 // Internal Error
			sendResponse(request, 500);
			return;
		}

		// Subscription-State header
		SubscriptionStateHeader subscriptionStateHeader = SubscriptionStateHeader.fromMessage((TokenParamHeader)request.getHeader(196689));
		int stateCode = subscriptionStateHeader.getState().getCode();
		RetransTimerTask retransTask;
		// State codes other than 1, 2 and 3 are only logged, and the NOTIFY gets no response.
		switch(stateCode) {
		case 1:
			try {
				handleActiveNotify(request, subscriptionStateHeader);
				sendResponse(request, 200);
			} catch (Exception e) {
				log.f("doNotifyRequest: doActiveNotify failed", e);
				 // Internal Error
				sendResponse(request, 500);
			}
			break;

		case 3:
			try {
				retransTask = processPendingNotify(request, subscriptionStateHeader);
				// The 200 goes out before the retry is armed. If sending throws, a 500 is sent and
				// no retry is scheduled.
				sendResponse(request, 200);
				if (retransTask != null) {
					scheduleRetrans(retransTask);
				}
			} catch (Exception e) {
				log.f("doNotifyRequest: doPendingNotify failed", e);
				 // Internal Error
				sendResponse(request, 500);
			}
			break;

		case 2:
			try {
				handleTerminatedNotify(request, subscriptionStateHeader);
				sendResponse(request, 200);
			} catch (Exception e) {
				log.f("doNotifyRequest: doPendingNotify failed", e);
				 // Internal Error
				sendResponse(request, 500);
			}
			break;
		default:
			log.j("DoNotifyRequest Unknown Subscription-State");
			break;
		}
	}

	/**
	 * send refresh if subscription is active
	 * @throws IOException
	 *
	 */
	private void refreshSelf() throws IOException {

		// An inactive session sends nothing and keeps its state.
		if (!this.active) {
			log.j("doSelfRefresh: No active subscription");
			return;
		}

		// drop state to pending
		setState(SubscriptionState.PEND_REFRESH);

		sendRefresh();
	}


	/**
	 * @param request
	 * @param subscriptionStateHeader
	 */
	private void handleTerminatedNotify(SipRequest request, SubscriptionStateHeader subscriptionStateHeader) {
		handleSubscriptionState(request, subscriptionStateHeader);
		// The listener must be set, as in handleActiveNotify.
		this.listener.onNotify(new MessageBody(request.getContent()));
	}



	/************************************
	 * public method for internal use
	 ************************************/


	/**
	 * invoked when request couldn't get thru.
	 *
	 * @param errorCode
	 * @param syntax
	 */
	public void onSendError(int errorCode, SipMessage syntax) {
		log.e("doSendError: ecode=[" + TransactionHandler.TransactionResult.resultName(errorCode) + "], msg=[" + syntax + "]");

		// All other error codes are ignored.
		switch (errorCode) {
		case -2: // transaction timeout
			onTransactionTimeout();
			break;
		default:
			// never this
		}
	}


	/**
	 * handle subsequent request message
	 *
	 * @param request
	 */
	public void onSubsequentRequest(SipRequest request) {
		log.a("doSubseqRequest: req=[" + request + "]");

		// Only NOTIFY is handled. Send failures are logged, not raised.
		int methodCode = request.getMethodType();
		switch (methodCode) {
		case 9: // NOTIFY
			try {
				handleNotifyRequest(request);
			} catch (IOException e) {
				log.h("doSubseqRequest: failed to send message", e);
			}
			break;
		default:
			// never this
			log.j("doSubseqRequest: unexpected SIP request");
		} // end switch
	}


	/**
	 * plain and clean internal status
	 *
	 * @return
	 */
	protected int getState() {
		return this.state;
	}


	/**
	 * stop subscription and un-subscription
	 *
	 * @exception IOException
	 */
	public void stopNormally() throws IOException {
		log.a("normalStop: state=[" + SubscriptionState.name(this.state) + "]");

		switch (this.state) {
		case SubscriptionState.SUBSCRIBED:
			// send final Subscription
			unsubscribe();
			break;

		case SubscriptionState.PEND_REFRESH:
		case SubscriptionState.PEND_FORCE_REFRESH:
		case SubscriptionState.PEND_INITIAL:
			// risen stopping caution flag
			this.refreshPending = true;
			break;

		case SubscriptionState.QUEUE_INITIAL:
		case SubscriptionState.QUEUE_REFRESH:
		case SubscriptionState.QUEUE_FORCE_REFRESH:
		case SubscriptionState.WAIT_REFRESH:
		case SubscriptionState.WAIT_FORCE_REFRESH:
			// Nothing is sent and the state is not changed.
			cancelAllTimers();
			// release and forget
			releaseDialog();
			this.body = null;
			break;

		default:
			// nothing to do
		} // end switch
	}


	/**
	 * stop subscription immediately.
	 *
	 */
	public void quickStop() {
		log.a("quicklStop: state=[" + SubscriptionState.name(this.state) + "]");
		cancelAllTimers();

		switch (this.state) {
		case SubscriptionState.SUBSCRIBED:
		case SubscriptionState.PEND_REFRESH:
		case SubscriptionState.PEND_FORCE_REFRESH:
		case SubscriptionState.QUEUE_REFRESH:
		case SubscriptionState.WAIT_REFRESH:
		case SubscriptionState.WAIT_FORCE_REFRESH:

			// send un-SUBSCRIBE and fall-through
			try {
				// Falls through on purpose: the dialog is released and the state goes to IDLE
				// without waiting for the answer. The unsub-notify timer armed by unsubscribe
				// stays scheduled but does nothing once the state is IDLE.
				unsubscribe();
			} catch (IOException e) {
				log.b("quicklStop: failed to send Un-SUBSCRIBE", e);
			}

		case SubscriptionState.UNSUBSCRIBED:
		case SubscriptionState.PEND_INITIAL:
		case SubscriptionState.PEND_UNSUB:
			// release resources
			releaseDialog();
			// set state
			setState(SubscriptionState.IDLE);
			break;

		case SubscriptionState.IDLE:
			// already released though
			break;

		// QUEUE_INITIAL, QUEUE_UNSUB and WAIT_UNSUB land here and keep their state; their timers
		// are already cancelled.
		default:
			// unexpected
			log.a("quicklStop: illegal internal state=["+ SubscriptionState.name(this.state) +"]");
			break;
		}
	}


	/**
	 * replace SubscriptionListener with given one
	 *
	 * @param listener
	 */
	public void setListener(SubscriptionListener listener) {
		this.listener = listener;
	}


	/**
	 * send out the first SUBSCRIBE
	 *
	 * @param addendum
	 * @throws IOException
	 */
	public void start(Content addendum) throws IOException {
		log.a("start");

		// Only allowed from IDLE. A second call while a SUBSCRIBE is pending is logged and
		// ignored.
		if (this.state != SubscriptionState.IDLE) {
			log.j("start: unexpected internal state ["+ SubscriptionState.name(this.state) +"]");
			// should not happen
			return;
		}

		// Kept for later refreshes.
		this.body = addendum;
		setState(SubscriptionState.PEND_INITIAL);
		try {
			sendSubscribe();
		} catch (IOException ex) {
			// do some for before throwing
			setState(SubscriptionState.IDLE);
			// Thrown as a new exception after the rollback to IDLE; the body stays set.
			throw new IOException();
		}
	}

	/**
	 * quick and dirty way of stopping subscription
	 *
	 */
	public void terminate() {
		log.a("terminate: state=[" + SubscriptionState.name(this.state) + "]");

		// Neither the state nor active is touched here; callers set those.
		if (this.state != SubscriptionState.IDLE) {
			// clear all pending timers created
			cancelAllTimers();

			// release dialo if so
			releaseDialog();
		}

		// don't change state here.
	}


	/**
	 * handle SIP reponse
	 * directly dispatch response to internal procedure
	 *
	 * @param response
	 */
	public void onResponse(SipResponse response) {
		log.a("doResponse: res=[" + response + "]");

		// Only SUBSCRIBE responses are dispatched. IOExceptions from resends stop here as log
		// entries.
		int methodCode = response.getMethodType();
		switch (methodCode) {
		case 8: // SUBSCRIBE
			try {
				dispatchResponse(response);
			} catch (IOException e) {
				log.h("doResponse: failed to send message", e);
			}
			break;

		default:
			// never this
			log.j("doResponse: unexpected SIP response");
		}
	}


	/**********************************
	 * timer task classes
	 **********************************/


	/**
	 * User timer task to re-Subscribe to remote UAS.
	 *
	 */
	private class RefreshTimerTask extends TimerTask {
		/** fixed timer type identifier */
		public static final int TYPE = 0;


		@Override
		public void run() {
			log.a("start refresh");
			// The slot is cleared first so a later scheduleTimer creates a new task instead of
			// reusing this one.
			timerTasks[TYPE] = null;
			try {
				log.e("RefreshTimerCallback: expired Refresh Timer");
				// Only logged; refreshSelf still runs and checks active.
				if (getState() != SubscriptionState.SUBSCRIBED) {
					log.e("RefreshTimerCallback: Unexpected internal state");
				}

				// onward refresh
				refreshSelf();
			} catch (Exception ex) {
				log.h("failed to send refresh", ex);
				// refreshSelf has already moved the state to PEND_REFRESH, so this falls back to
				// SUBSCRIBED.
				setState(SubscriptionState.SUBSCRIBED);
			}
		}
	}


	/**
	 * set additional timer to bind subscription time internally.
	 *
	 */
	private class ExpiresTimerTask extends TimerTask {
		/** fixed timer type identifier */
		public static final int TYPE = 1;

		/**
		 * mark subscription inactive and fire expiration event
		 */
		@Override
		public void run() {
			log.e("wakeup expire timer");
			timerTasks[TYPE] = null;

			// validate
			if (active) {
				// The expiry event is fired even when the session is already inactive.
				active = false;
			} else {
				log.i("ExpiresTask: subscription does not exist.");
			}
			fireStateEvent(SubscriptionEvent.EventType.SUBSCRIPTION_EXPIRED);
		}
	}


	/**
	 * unSubNotify Timer activity.The timer is set up after sending the final subscription,
	 * and then if the respond is 200OK, wait Notfiy reply back from remote unit.
	 *
	 */
	private class UnsubNotifyTimerTask extends TimerTask {
		/** fixed timer type identifier */
		public static final int TYPE = 3;

		/**
		 * fire callback to unSubNotify
		 */
		@Override
		public void run() {
			log.e("wakeup unsub-notify timer");
			timerTasks[TYPE] = null;
			active = false;

			// Only reached after a 2xx to the un-SUBSCRIBE. In any other state the timeout is
			// dropped, but active is still cleared.
			if (getState() == SubscriptionState.UNSUBSCRIBED) {
				fireStateEvent(SubscriptionEvent.EventType.UNSUB_NOTIFY_TIMEOUT);
				setState(SubscriptionState.IDLE);
			} else {
				// ignore
				log.e("doUnSubNotify: ignore event. state=["+ SubscriptionState.name(state) +"]");
			}

		}
	}

	/**
	 * retries SUBSCRIBE after a delay
	 *
	 */
	private class RetransTimerTask extends TimerTask {
		/** fixed timer type identifier */
		public static final int TYPE = 2;


		private int kind;
		private int flag;
		private long expires;

		/**
		 *
		 * @param kind
		 * @param flag
		 * @param expires
		 */
		public RetransTimerTask(int kind, int flag, long expires) {
			// expires is the delay that scheduleRetrans hands to the timer.
			this.kind = kind;
			this.flag = flag;
			this.expires = expires;
		}

		/**
		 * @return the expires
		 */
		public long getExpires() {
			return expires;
		}


		/**
		 * re-SendInitial subscription
		 */
		@Override
		public void run() {
			log.e("wakeup retrans timer");
			timerTasks[TYPE] = null;

			// active is cleared by pending NOTIFYs, 3xx, 481 and expiry, so those paths restart
			// with an initial SUBSCRIBE. Otherwise the dialog is refreshed.
			if (active) {
				// mark refresh
				try {
					setState(SubscriptionState.PEND_REFRESH);
					sendRefresh();
				} catch (IOException e) {
					log.f("failed to send retrans SUBSCRIBE", e);
					// move back
					setState(SubscriptionState.SUBSCRIBED);
				}
			} else {
				// onward Initial SUBSCRIBE
				try {
					// mark reSendInitial
					setState(SubscriptionState.PEND_INITIAL);
					sendSubscribe();
				} catch (IOException e) {
					log.f("failed to send retrans SUBSCRIBE", e);
					// move back
					setState(SubscriptionState.IDLE);
				}
			}

		}
	}

} // end class
