/*
 * Keeps two maps of live transactions, keyed by TransactionId and each guarded by its own monitor,
 * and sorts every message in processMessage by direction and kind. Lookups happen under the map
 * lock, while transaction calls, dispatch and observer callbacks run outside it. Messages leaving
 * this layer go through dispatchMessage and events through notifyContext. Both need setContext
 * first, or the message or event is silently dropped. Timers for all transactions share one static
 * daemon Timer through scheduleTimer.
 */
package sip;

import app.util2.LoggerFactory;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import log.Logger;

/**
 * The transaction layer (RFC 3261 section 17) between the transport (below) and the dialog layer
 * (above). Outgoing requests other than ACK get a client transaction that retransmits them and
 * times out; incoming requests other than ACK get a server transaction that answers
 * retransmissions with the last response. A CANCEL waits for the INVITE's provisional response
 * (client side) or is answered 200 and ends the INVITE with 487 (server side). ACK for a non-2xx
 * final response is absorbed by its INVITE transaction; ACK for 2xx, and 2xx/INVITE responses no
 * transaction knows, go up to the dialog layer.
 */
public class TransactionManager implements MessageHandler {

	private static Logger log = LoggerFactory.forClass(TransactionManager.class);

	/**
	 * Shared by all managers and runs on a daemon thread; replaced when scheduling on it fails.
	 */
	private static Timer timer = new Timer("transaction", true);

	private StackConfig config;

	private TransactionContext context;

	private TransactionObserver observer;

	/**
	 * Guarded by synchronizing on the map itself. Entries are added when a client transaction is
	 * created and taken out through removeClientTransaction.
	 */
	private final Map<TransactionId, ClientTransaction> clientTransactions = new HashMap<TransactionId, ClientTransaction>();

	private final Map<TransactionId, ServerTransaction> serverTransactions = new HashMap<TransactionId, ServerTransaction>();

	public TransactionManager(StackConfig config) {
		this.config = config;
	}

	/**
	 * Returns the StackConfig itself, which every getTimer method below reads from.
	 */
	public StackConfig getTimers() {
		return config;
	}

	/** Delay of the 100 Trying a server INVITE transaction sends by itself (timer X). */
	public long getTimerA() {
		return config.getTimerT1();
	}

	/** Non-INVITE client timeout (timer F), 64*T1. */
	public long getTimerB() {
		return config.getTimerM();
	}

	/** T1, first retransmit interval (timers A, E, G). */
	public long getTimerD() {
		return config.getTimerD();
	}

	/** T2, longest retransmit interval. */
	public long getTimerE() {
		return config.getTimerE();
	}

	/** T4, server timer I. */
	public long getTimerG() {
		return config.getTimerT4();
	}

	/** Server timer J, 64*T1. */
	public long getTimerH() {
		return config.getTimeout();
	}

	/** T4, client timer K. */
	public long getTimerI() {
		return config.getTimerT4();
	}

	/** Client timer D. */
	public long getTimerJ() {
		return config.getTimerT5();
	}

	/** Server timer H, 64*T1. */
	public long getTimerK() {
		return config.getTimerT2();
	}

	/** INVITE client timeout (timer B), 64*T1. */
	public long getTimerM() {
		return config.getTimerT3();
	}

	/**
	 * If the timer refuses the task (a cancelled Timer throws IllegalStateException), the timer is
	 * replaced and the schedule is tried once more. A second failure propagates to the caller.
	 */
	public void scheduleTimer(TimerTask task, long delay) {
		try {
			timer.schedule(task, delay);
		} catch (Throwable t) {
			log.warn("Failed to schedule TimerTask", t);
			timer.cancel();
			timer = new Timer("transaction", true);
			timer.schedule(task, delay);
		}
	}

	@Override
	public void setContext(TransactionContext context) {
		this.context = context;
	}

	@Override
	public TransactionContext getContext() {
		return context;
	}

	public void setTransactionObserver(TransactionObserver observer) {
		this.observer = observer;
	}

	@Override
	public void processMessage(boolean incoming, SipRequest req, SipResponse res) throws IOException, SipException {
		// One of req and res is expected. With both null nothing happens; with both set only req
		// is processed.
		if (incoming) {
			if (req != null) {
				processIncomingRequest(req);
			} else if (res != null) {
				processIncomingResponse(res);
			}
		} else {
			if (req != null) {
				processOutgoingRequest(req);
			} else if (res != null) {
				processOutgoingResponse(res);
			}
		}
	}

	protected void processIncomingRequest(SipRequest req) throws IOException, SipException {
		TransactionId id = TransactionId.createServerId(req);
		if (req.isAck()) {
			// An ACK is matched to the server transaction with the same branch and method code 2.
			// Only in COMPLETED or CONFIRMED state does that transaction absorb it; otherwise the
			// ACK goes up with no transaction of its own.
			ServerTransaction invite = findServerTransaction(id.withMethod(2));
			if (invite != null && (invite.getState() == SipTransaction.COMPLETED || invite.getState() == SipTransaction.CONFIRMED)) {
				invite.processAck(req);
				return;
			}
			dispatchMessage(true, req, null);
			return;
		}
		// A repeat of a request whose server transaction still exists is answered from that
		// transaction and not passed up again.
		ServerTransaction existing = findServerTransaction(id);
		if (existing != null) {
			if (log.isDebugEnabled()) {
				log.debug("retransmitted request received,transactionId=[" + id + "]");
			}
			existing.retransmitLastResponse();
			return;
		}
		// The transaction is registered before any response can be sent, so the 200 to a CANCEL
		// below finds it through processOutgoingResponse.
		ServerTransaction txn = createServerTransaction(id, req);
		txn.start(req);
		if (req.isCancel()) {
			// A CANCEL whose method-2 server transaction exists gets a 200 at once, and that
			// transaction is then cancelled. A CANCEL with no match gets no response here but
			// still goes up.
			ServerTransaction invite = findServerTransaction(id.withMethod(2));
			if (invite != null) {
				processOutgoingResponse(req.createResponse(200));
				invite.cancel2();
			}
		}
		dispatchMessage(true, req, null);
	}

	protected void processIncomingResponse(SipResponse res) throws IOException, SipException {
		TransactionId id = TransactionId.createServerId(res);
		ClientTransaction txn;
		// The response's key must match the request's branch and method. A miss goes to
		// onUnknownResponse.
		synchronized (clientTransactions) {
			txn = clientTransactions.get(id);
		}
		if (txn == null) {
			onUnknownResponse(res);
			return;
		}
		res.setTransaction(txn);
		// Fills in the request only when the response lacks one.
		if (res.getRequest() == null) {
			res.setRequest(txn.getRequest());
		}
		txn.processResponse(res);
	}

	/**
	 * A response no client transaction matches: a 2xx to INVITE (a retransmission after the
	 * transaction ended) goes up to the dialog layer; anything else is dropped.
	 */
	protected void onUnknownResponse(SipResponse response) throws IOException, SipException {
		int code = response.getStatusCode3();
		// For example, a 200 to INVITE with no transaction goes up, while a 180 or 486 is logged
		// at debug level and dropped.
		if (response.isInvite() && 200 <= code && code < 300) {
			dispatchMessage(true, null, response);
		} else if (log.isDebugEnabled()) {
			log.debug("response without transaction dropped,res=[" + response + "]");
		}
	}

	protected void processOutgoingRequest(SipRequest req) throws IOException, SipException {
		// ACK is sent with no client transaction, so this layer never retransmits it or times it
		// out.
		if (req.isAck()) {
			dispatchMessage(false, req, null);
			return;
		}
		TransactionId id = TransactionId.createServerId(req);
		ClientTransaction txn = createClientTransaction(id, req);
		if (req.isCancel()) {
			ClientTransaction invite;
			synchronized (clientTransactions) {
				invite = clientTransactions.get(id.withMethod(2));
			}
			// A CANCEL for a known method-2 client transaction is handed to that transaction and
			// not sent here. The CANCEL's own transaction stays registered and unstarted.
			if (invite != null) {
				invite.cancelTransaction(txn);
				return;
			}
		}
		try {
			dispatchMessage(false, req, null);
		} catch (IOException e) {
			removeClientTransaction(txn);
			throw e;
		} catch (SipException e) {
			removeClientTransaction(txn);
			throw e;
		}
		// start runs after dispatch, so it reads the transport from the Via as the send left it. A
		// request with no Via would throw here.
		txn.start(req.getViaHeader().getTransport());
	}

	protected void processOutgoingResponse(SipResponse res) throws IOException, SipException {
		ServerTransaction txn = null;
		// The transaction attached to the response is used only while the map still holds that
		// same object under its id. Otherwise, or if none is attached, a lookup by the response's
		// own key is used.
		if (res.getTransaction() instanceof ServerTransaction) {
			txn = (ServerTransaction) res.getTransaction();
			if (findServerTransaction(txn.getId()) != txn) {
				txn = null;
			}
		}
		if (txn == null) {
			txn = findServerTransaction(TransactionId.createServerId(res));
		}
		if (txn == null) {
			// With no server transaction the response is sent down statelessly, with no
			// retransmission.
			dispatchMessage(false, null, res);
		} else {
			txn.processResponse(res);
		}
	}

	/**
	 * Sends a response through the server transaction it belongs to; false when there is none.
	 */
	public boolean routeResponse(SipResponse res) {
		// Returns false both when no server transaction matches and when any step throws. That
		// includes a context handler that is not a SipMessageRouter, or an unset context.
		ServerTransaction txn = findServerTransaction(TransactionId.createServerId(res));
		if (txn == null) {
			return false;
		}
		try {
			// Sent down from the dialog layer above, in its dialog, as a response made there: the
			// dialog is confirmed and a 2xx/INVITE is retransmitted until its ACK.
			SipMessageRouter up = (SipMessageRouter) context.getMessageHandler(true, res, this);
			res.setRequest(txn.getRequest());
			res.setTransaction(txn);
			res.setSession(up.findSessionByKey(res));
			res.setProcessor(up);
			res.send();
			return true;
		} catch (Exception e) {
			log.warn("Failed to send response,res=[" + res + "]", e);
			return false;
		}
	}

	/**
	 * Overridable factory called by createClientTransaction, so a subclass can supply its own
	 * ClientTransaction.
	 */
	protected ClientTransaction newClientTransaction(TransactionId id, SipRequest request, TransactionManager txnmgr) {
		return new ClientTransaction(id, request, txnmgr);
	}

	/**
	 * The observer hears Creating before construction and Created after registration. put replaces
	 * any transaction already held under the same id.
	 */
	private ClientTransaction createClientTransaction(TransactionId id, SipRequest req) {
		if (observer != null) {
			observer.onClientTransactionCreating(id);
		}
		ClientTransaction txn = newClientTransaction(id, req, this);
		req.setTransaction(txn);
		synchronized (clientTransactions) {
			clientTransactions.put(id, txn);
		}
		if (observer != null) {
			observer.onClientTransactionCreated(id);
		}
		return txn;
	}

	private ServerTransaction createServerTransaction(TransactionId id, SipRequest req) {
		if (observer != null) {
			observer.onServerTransactionCreating(id);
		}
		ServerTransaction txn = new ServerTransaction(id, req, this, this);
		req.setTransaction(txn);
		synchronized (serverTransactions) {
			serverTransactions.put(id, txn);
		}
		if (observer != null) {
			observer.onServerTransactionCreated(id);
		}
		return txn;
	}

	public ServerTransaction findServerTransaction(TransactionId id) {
		synchronized (serverTransactions) {
			return serverTransactions.get(id);
		}
	}

	public void removeClientTransaction(ClientTransaction transaction) {
		TransactionId id = transaction.getId();
		if (observer != null) {
			observer.onClientTransactionRemoving(id);
		}
		boolean removed;
		synchronized (clientTransactions) {
			// Removes the entry only if the map still holds this very object, so a newer
			// transaction under the same id survives. Removing is always reported; Removed is
			// reported only after an actual removal.
			removed = clientTransactions.get(id) == transaction && clientTransactions.remove(id) != null;
		}
		if (removed && observer != null) {
			observer.onClientTransactionRemoved(id);
		}
	}

	public void removeServerTransaction(ServerTransaction transaction) {
		TransactionId id = transaction.getId();
		if (observer != null) {
			observer.onServerTransactionRemoving(id);
		}
		boolean removed;
		synchronized (serverTransactions) {
			removed = serverTransactions.get(id) == transaction && serverTransactions.remove(id) != null;
		}
		if (removed && observer != null) {
			observer.onServerTransactionRemoved(id);
		}
	}

	/**
	 * Package-level hook that passes the expired task back to the transaction that owns it.
	 */
	void onServerTimerExpired(ServerTransaction transaction, TimerTask timer) {
		transaction.fireTimer(timer);
	}

	/**
	 * Passes a message to the next layer the context names.
	 */
	public void dispatchMessage(boolean incoming, SipRequest req, SipResponse res) throws IOException, SipException {
		// Without a context, or with neither message given, the call does nothing.
		if (context == null) {
			return;
		}
		SipMessage msg = req != null ? req : res;
		if (msg == null) {
			return;
		}
		MessageHandler handler = context.getMessageHandler(incoming, msg, this);
		if (handler != null) {
			// The message records the handler it was given to before that handler starts
			// processing it.
			msg.setProcessor(handler);
			handler.processMessage(incoming, req, res);
		}
	}

	/**
	 * Passes a transaction event up to the layer the context names.
	 */
	public void notifyContext(TransactionEvent event) {
		// Without a context the event is dropped.
		if (context == null) {
			return;
		}
		MessageHandler handler = context.getEventHandler(event, this);
		if (handler != null) {
			handler.handleEvent(event);
		}
	}

	@Override
	public void handleEvent(TransactionEvent event) {
		notifyContext(event);
	}

	/**
	 * Aborts every transaction, stopping its timers.
	 */
	public void clear() {
		List<ClientTransaction> clients;
		synchronized (clientTransactions) {
			// Copies the values under the lock and aborts outside it, so abort runs without
			// holding the map lock and the maps may change meanwhile. Server transactions are
			// aborted after all client ones.
			clients = new ArrayList<ClientTransaction>(clientTransactions.values());
		}
		for (ClientTransaction txn : clients) {
			txn.abort();
		}
		List<ServerTransaction> servers;
		synchronized (serverTransactions) {
			servers = new ArrayList<ServerTransaction>(serverTransactions.values());
		}
		for (ServerTransaction txn : servers) {
			txn.abort();
		}
	}

	public void stop() {
		// Same as clear. The shared static timer is left running for other managers.
		clear();
	}
}
