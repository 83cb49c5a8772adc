/*
 * Acts as a transaction handler for subscriptions. createSubscription builds SubscriptionSession
 * objects bound to this handler and tracks them in a locked list until removeSubscription
 * terminates and drops them. Responses, later requests and send failures go to the subscription
 * stored under the "subscription" attribute of the message's SipSession; messages whose session
 * has none are logged and discarded. New incoming requests are never taken: accepts returns false
 * and onPendingMessage throws. The event name and expiry are exposed through getters, and the
 * expiry can be changed after construction.
 */
package subscription;

import bus.Enabler;
import bus.TransactionHandler;
import net.dravelix.ConnectorException;
import sip.Address;
import sip.SipMessage;
import sip.SipRequest;
import sip.SipResponse;
import sip.SipSession;
import sip.header.IdSetHeader;
import sip.uri.SipUri2;
import app.util2.LoggerFactory;
import log.Logger;

import java.util.LinkedList;
import java.util.List;

public class SubscribeHandler extends TransactionHandler {

	private static final Logger LOG =
		LoggerFactory.forClass(SubscribeHandler.class);
	/**
	 * One instance is shared by every handler, because getAllowedMethods returns this same object.
	 */
	private static final IdSetHeader ALLOWED_METHODS = new IdSetHeader();
	static {
		ALLOWED_METHODS.addCode(9);
	}
	private String event;
	private long expires;
	/**
	 * Guarded by synchronizing on the list itself, since LinkedList is not thread-safe; each add
	 * and remove here holds that lock.
	 */
	private List<SubscriptionSession> subscriptions;

	public SubscribeHandler(String name, Enabler up, int timeout,
		String event, long expires) {
		super(name, up, timeout);
		// Runs after super because the superclass constructor must come first; a null event aborts
		// construction before any field here is set.
		if (event == null) {
			throw new IllegalArgumentException("argument event can't be null");
		}
		LOG.info("event=[" + event + "]," +
			" expires=[" + expires + "]");
		this.event = event;
		this.expires = expires;
		subscriptions = new LinkedList<SubscriptionSession>();
	}

	// the subscription is stored as an attribute of the dialog's session
	private SubscriptionSession findSubscription(SipSession session) {
		// Yields null when the attribute is absent; a non-null value of another type would fail
		// the cast with ClassCastException.
		return (SubscriptionSession)session.getAttribute("subscription");
	}

	/**
	 * A failed send is forwarded only when the request's session carries a subscription; otherwise
	 * it is logged at debug level and dropped.
	 */
	@Override
	public void onFailure(int code, SipMessage request) {
		Logger log = LOG;
		log.debug("doSendError: ecode=[" + TransactionHandler.TransactionResult.resultName(code) + "]" +
			", msg=[" + request + "]");
		SubscriptionSession sub;
		sub = findSubscription(request.getSession());
		if (sub == null) {
			log.debug("doSendError: no subscription found." +
				" ecode=[" + TransactionHandler.TransactionResult.resultName(code) + "]" +
				", " +
				"msg=[" + request + "]");
			return;
		}
		sub.onSendError(code, request);
	}

	/**
	 * source is passed straight to createMessage, while dialogSource and target are wrapped in
	 * Address objects with a null first argument.
	 */
	protected SipRequest createNotify(SipUri2 source, SipUri2 dialogSource,
		SipUri2 target) {
		return createMessage(8, source,
			new Address(null, dialogSource), new Address(null, target));
	}

	public SubscriptionSession createSubscription(SipUri2 source,
		SipUri2 dialogSource, SipUri2 target,
		SipUri2 localPreferredURI) {
		// A missing source or dialogSource yields null rather than an exception, so callers must
		// check the result; target is not checked here.
		if (source == null) {
			LOG.warn("createSubscription: invaled arg!!" + " (localPUI==null)");
			return null;
		}
		if (dialogSource == null) {
			LOG.warn("createSubscription: invaled arg!!" + " (remotePUI==null)");
			return null;
		}
		if (localPreferredURI == null) {
			LOG.info("createSubscription: localPreferredURI is not specified!");
		}
		SubscriptionSession sub;
		sub =
			new SubscriptionSession(this, source, dialogSource, target,
			localPreferredURI);
		synchronized (subscriptions) {
			subscriptions.add(sub);
		}
		return sub;
	}

	/**
	 * terminate runs first and outside the lock; removing a session that is not in the list leaves
	 * the list unchanged, and a null sub fails at terminate.
	 */
	public void removeSubscription(SubscriptionSession sub) {
		sub.terminate();
		synchronized (subscriptions) {
			subscriptions.remove(sub);
		}
	}

	public String getEvent() {
		return event;
	}

	public long getExpires() {
		return expires;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}

	/**
	 * Throws for every pending request, consistent with accepts returning false.
	 */
	@Override
	public void onPendingMessage(SipRequest request) throws ConnectorException {
		throw new ConnectorException(
			"SubscribeHandler never receives requests");
	}

	@Override
	public void onResponse(SipResponse response) {
		Logger log = LOG;
		log.debug("doResponse, res=[" + response + "]");
		SubscriptionSession sub;
		sub = findSubscription(response.getSession());
		if (sub == null) {
			log.warn("doSubseqRequest, no subscription." + " res=[" + response +
				"]");
			return;
		}
		sub.onResponse(response);
	}

	@Override
	public void onMessage(SipRequest request) {
		Logger log = LOG;
		log.debug("doSubseqRequest, req=[" + request + "]");
		SubscriptionSession sub;
		sub = findSubscription(request.getSession());
		if (sub == null) {
			log.warn("doSubseqRequest, no subscription." + " req=[" + request +
				"]");
			return;
		}
		sub.onSubsequentRequest(request);
	}

	@Override
	public IdSetHeader getAllowedMethods() {
		return ALLOWED_METHODS;
	}

	@Override
	public boolean accepts(SipRequest req) {
		return false;
	}
}
