/*
 * Routes SIP requests and responses between the transport and the per-dialog sessions.
 * processMessage sends each message down one of four paths: incoming request, incoming response,
 * outgoing request or outgoing response. Incoming messages are matched to a SipSession by a dialog
 * key built from the Call-ID and tags, with forked responses re-keyed or cloned; they are then
 * dispatched to the session's listener or to the first registered handler that accepts them.
 * Outgoing INVITE responses drive reliable 1xx retransmission handlers and 2xx retransmitters,
 * which are linked through PRACK and ACK handling. Five shared collections hold this state
 * (sessions, pending sessions, 1xx handlers, 2xx handlers and registered handlers), and each is
 * guarded by synchronizing on the collection itself; forwardMessage sends nothing until setContext
 * has been called.
 */
package sip;

import app.util2.LoggerFactory;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import log.Logger;
import net.dravelix.Connector;
import net.dravelix.ConnectorException;
import sip.header.HeaderValue;
import sip.header.NumericHeader;
import sip.header.RSeq;
import sip.uri.SipUri;
import sip.uri.SipUri2;
import app.sip.util.UniqueIds;

/**
 * Sits between the transport, reached through the TransactionContext's MessageHandler, and the
 * application handlers registered with addTransaction.
 */
public class SipMessageRouter implements TransactionLayer {

  private static Logger log = LoggerFactory.forClass(SipMessageRouter.class);

  /**
   * Supplies the values returned by the getTimer* methods; it is assigned once, in the
   * constructor.
   */
  private StackConfig config;
  private TransactionContext context;
  /**
   * Live sessions keyed by their current getDialogId(); when a session's remote tag changes it
   * must be removed and re-added so that it stays reachable.
   */
  private Map<DialogId, SipSession> sessions;
  /**
   * Copied onto each new session as its local target at creation time.
   */
  private SipUri outboundProxy;
  /**
   * Copied onto each new session through setRemoteUri at creation time.
   */
  private SipUri secureOutboundProxy;
  /**
   * Registered handlers in HandlerComparator order; findHandler picks the first one in this order
   * that accepts a request.
   */
  private TreeSet<SipSessionBase> handlers;
  /**
   * SUBSCRIBE/REFER sessions that have no remote tag yet, parked so that an early NOTIFY can still
   * find them; keyed by the dialog id the session had when it was parked.
   */
  private Map<DialogId, SipSession> pendingSessions;
  /**
   * Reliable 1xx retransmission handlers keyed by TransactionKey (dialog id, method, CSeq, RSeq).
   */
  private Map<TransactionKey, ReliableResponseHandler> provisionalHandlers;
  /**
   * 2xx/INVITE retransmitters keyed by the request-side key from getSessionKey(request), which is
   * also the key that INVITE retransmission checks use.
   */
  private Map<DialogId, Invite2xxRetransmitter> successHandlers;
  /**
   * Route list stored by addMessages and returned by getMessages; it is reset to null by clear.
   */
  private List<Address> routes;

  /**
   * Every map is a plain HashMap, so each access elsewhere is wrapped in a synchronized block on
   * that map.
   */
  public SipMessageRouter(StackConfig conf) {
    this.sessions = new HashMap<DialogId, SipSession>();
    this.provisionalHandlers = new HashMap<TransactionKey, ReliableResponseHandler>();
    this.successHandlers = new HashMap<DialogId, Invite2xxRetransmitter>();
    this.pendingSessions = new HashMap<DialogId, SipSession>();
    this.handlers = new TreeSet<SipSessionBase>(new HandlerComparator());

    this.config = conf;
  }

  /**
   * Orders handlers by ascending port; handlers on the same port are ordered by identity hash code
   * so that they are not treated as equal.
   */
  static final private class HandlerComparator implements java.util.Comparator<SipSessionBase>, java.io.Serializable {
    @Override
    public int compare(SipSessionBase a, SipSessionBase b) {
      // This difference only decides whether the ports are equal; the value compared afterwards is
      // the port itself or the identity hash. For ports 5060 and 5070, 5060 - 5070 = -10, so the
      // 5060 handler sorts first.
      int p1 = a.getPort() - b.getPort();
      int p2 = 0;

      if (p1 == 0) {
        p1 = System.identityHashCode(a);
        p2 = System.identityHashCode(b);
      } else {
        p1 = a.getPort();
        p2 = b.getPort();
      }

      return (p1 - p2);
    }
  }

  /**
   * Sends a reliable 1xx through a ReliableResponseHandler, and a non-reliable one straight to the
   * transport.
   */
  private void handleProvisionalResponse(SipResponse res) throws IOException,
      SipException {
    // A null result means the response is not reliable (no 100rel option, no RSeq header) or its
    // key is already registered; in both cases it is forwarded as is.
    ReliableResponseHandler handler = create1xxHandler(res);

    if (handler == null) {
      forwardMessage(false, null, res);
    } else {
      // A handler for the previous sequence that is still running means an earlier reliable 1xx
      // has not been PRACKed yet. This handler stays in the map unstarted until handlePrack starts
      // it through findExistingProvisionalHandler.
      if (findOtherProvisionalHandler(handler) == null) {
        handler.start();
      } else {
        log.error("wait sending 1xx/INVITE response");
      }
    }
  }

  /**
   * Sends a 2xx/INVITE, or holds it back while a reliable 1xx that carries content is still
   * unacknowledged.
   */
  private void handleSuccessResponse(SipResponse res) throws IOException,
      SipException {
    boolean wait = false;

    // 2XX/INVITE final response sent
    synchronized (provisionalHandlers) {
      if (!provisionalHandlers.isEmpty()) {
        DialogId id = res.getSession().getDialogId();
        int method = res.getMethodType();
        // getExpires() is the value create1xxHandler stores as the CSeq part of the key, so this
        // matches handlers created for the same INVITE transaction.
        long timestamp = res.getExpires();
        List<ReliableResponseHandler> matches = new ArrayList<ReliableResponseHandler>();

        for (ReliableResponseHandler handler : provisionalHandlers.values()) {
          if (!handler.isStopped()) {
            if (id.equals(handler.getRequestDialog()) && method == handler.getRequestSequence()
                && timestamp == handler.getRequestId()) {
              // A matching handler that is still running with content delays the 2xx; handlers
              // without content stop blocking it.
              if (handler.hasContent()) {
                wait = true;
              } else {
                matches.add(handler);
              }
            }
          }
        }

        // Cleanup happens only when nothing blocks: idle matches are dropped from the map and busy
        // ones are stopped, so they no longer retransmit alongside the 2xx.
        if (!wait) {
          for (ReliableResponseHandler handler : matches) {
            if (handler.isIdle()) {
              remove1xxHandler(handler);
            } else {
              handler.stop();
            }
          }
        }
      }
    }

    // The retransmitter is registered even when the 2xx is held, so that handlePrack or
    // cancel1xxHandlers can find it later through get2xxHandler and start it.
    Invite2xxRetransmitter sender = create2xxHandler(res);

    if (wait) {
      if (log.isDebugEnabled()) {
        log.debug("wait sending 200/INVITE until PRACK has been received");
      }
    } else {
      forwardMessage(false, null, res);

      sender.start();
    }
  }

  // CANCEL is matched by Call-ID and From tag
  private SipSession findSessionByTag(SipRequest req) {
    // The first session with the same Call-ID and a remote tag equal to the From tag is returned;
    // sessions with no remote tag are skipped.
    String callid = req.getCallId();
    String tag = req.getFrom().getParameter("tag");
    // Loops over a snapshot copy, so sessions added or removed by other threads do not disturb the
    // loop. A request with no From tag never matches, because tag2 is non-null at the comparison.
    Set<SipSession> sessions = getSessions();

    for (SipSession sess : sessions) {
      String callid2 = sess.getCallId();

      if (!callid2.equals(callid)) {
        continue;
      }
      String tag2 = sess.getRemoteTag();
      if (tag2 == null || !tag2.equals(tag)) {
        continue;
      }
      return sess;
    }
    return null;
  }

  /**
   * Returns null while no context is set; forwardMessage then sends nothing.
   */
  private MessageHandler getSender(boolean incoming, SipMessage msg) {
    TransactionContext ctx = getContext();
    if (ctx == null) {
      return null;
    }
    return ctx.getMessageHandler(incoming, msg, this);
  }

  private SipSession findSessionForRequest(SipRequest req) {
    SipSession sess;

    // A CANCEL is matched by Call-ID and tag, not by the full dialog key.
    if (req.isCancel()) {
      return findSessionByTag(req);
    }

    // For a request the key is (Call-ID, To tag, From tag), which lines up with the dialog ids of
    // sessions this side created.
    DialogId id = getSessionKey(req);

    if (id == null) {
      return null;
    }

    synchronized (sessions) {
      sess = sessions.get(id);
      // A miss for this method type may be a NOTIFY that arrived before the SUBSCRIBE/REFER
      // response; the parked session is taken from pendingSessions and bound to the NOTIFY's From
      // tag.
      if (sess == null) {
        // NOTIFY received
        if (9 == req.getMethodType()) {
          sess = removePendingSession(req);

          if (sess != null) {
            String to_tag = req.getFrom().getParameter("tag");
            log.debug("replace remote tag in the " + getLabel()
                + " SIP session,sessionId=[" + sess.getDialogId()
                + "],remoteTag=[" + to_tag + "]");
            // Both removals use the session's old key, so they must run before setRemoteTag;
            // addSession then stores the session under its new key.
            removeSessionForNotify(sess);
            removeSession(sess);
            sess.setRemoteTag(to_tag);
            addSession(sess);
          }
        }
      }
    }
    return sess;
  }

  /**
   * Matches a response to its client session, rebinding or cloning the session when the remote tag
   * is new (forking).
   */
  private SipSession findSessionForResponse(SipResponse res) {
    // For a response the key is (Call-ID, From tag, To tag), which matches a session whose remote
    // tag is already the To tag.
    DialogId id = getSessionKey(res);

    if (id == null) {
      return null;
    }

    synchronized (sessions) {
      SipSession sess = sessions.get(id);
      // check forking session
      if (sess == null) {
        String callid = res.getCallId();
        String from_tag = res.getFrom().getParameter("tag");
        String to_tag = res.getTo().getParameter("tag");

        // On a miss, candidates are sessions with the same Call-ID whose local tag equals the
        // response's From tag, the tag this side chose when it sent the request. Example: an
        // INVITE sent with local tag a gets a 180 with To tag b, and the session is re-keyed with
        // remote tag b. A later 180 from another branch with To tag c misses (callid, a, c), finds
        // the session with remote tag b and clones it under c.
        Set<SipSession> sessions = getSessions();
        for (SipSession sess2 : sessions) {
          if (!sess2.getCallId().equals(callid)) {
            continue;
          }
          String tag2 = sess2.getLocalTag();
          if (!tag2.equals(from_tag)) {
            continue;
          }

          // The session already has a remote tag, so this is another fork. It is cloned and
          // re-keyed under the new tag, except for CANCEL, which returns the original non-cloned
          // session.
          if (sess2.getRemoteTag() != null) {
            if (res.isCancel()) {
              if (sess2.isCloned()) {
                continue;
              }
              return sess2;
            } else {
              if (log.isDebugEnabled()) {
                log.debug("cloning " + getLabel()
                    + " SIP session,sessionId=[" + sess2.getDialogId() + "]");
              }
              // The original session stays under its key; only the clone gets the new remote tag.
              sess2 = (SipSession) sess2.clone();
            }
          } else {
            if (res.isSubscribe() || res.isRefer()) {
              // response to SUBSCRIBE/REFER received
              removeSessionForNotify(sess2);
            }

            // Error responses and methods other than INVITE, SUBSCRIBE and REFER use the session
            // as is. The others re-key it, and it is removed first because the map is keyed by
            // getDialogId().
            if ((res.getStatusCode3() >= 300)
                || (!res.isInvite() && !res.isSubscribe() && !res.isRefer())) {
              return sess2;
            }
            removeSession(sess2);
          }

          log.debug("replace remote tag in the " + getLabel()
              + " SIP session,sessionId=[" + sess2.getDialogId()
              + "],remoteTag=[" + to_tag + "]");
          sess2.setRemoteTag(to_tag);
          addSession(sess2);

          return sess2;
        }

        // The search found no candidate, so the response has no session.
        sess = null;
      }

      return sess;
    }
  }

  /**
   * Removes and returns the parked session for a NOTIFY, or returns null when none matches; the
   * caller then handles the request as having no session.
   */
  private SipSession removePendingSession(SipRequest req) {
    SipSession sess;

    synchronized (pendingSessions) {
      DialogId id = getSessionKey(req);
      // Pending entries are added only while the session has no remote tag, and the lookup key has
      // its local tag set to null before the remove.
      if (id != null)
        id.setLocalTag(null);
      sess = pendingSessions.remove(id);
    }
    return sess;
  }

  /**
   * Check whether incoming message is retransmitted message.
   * If it is retransmitted message, remove retransmission handler.
   *
   * @param req Request to be checked retransmission
   * @return true if it is retransmitted message. otherwise, false.
   */
  private boolean handleRetransmission(SipRequest req) {
    // Returns true when the request should go no further.
    Invite2xxRetransmitter retr;

    // re-transmitted message 200/INVITE
    if (req.isInvite()) {
      // A stored 2xx retransmitter under this INVITE's request key means the 2xx was already sent.
      // The INVITE is answered again from the retransmitter's status code and then dropped.
      retr = get2xxHandler(req);

      if (retr != null) {
        if (log.isTraceEnabled()) {
          log.trace("retransmitted INVITE is discarded");
        }

        retransmitSuccessAck(req, retr);
        return true;
      }
    } else if (req.isAck()) {
      // An ACK that matches a running retransmitter removes it and continues into normal
      // processing; an ACK with no match is taken as a duplicate and dropped.
      retr = find2xxHandlerAndRemove(req);
      if (retr == null) {
        if (log.isTraceEnabled()) {
          log.trace("retransmitted ACK is discarded");
        }
        return true;
      }

      retr.stop();
    }

    return false;
  }

  /*
   * Passes the event to the message handler of the session.
   */
  private void notifyEvent(TransactionEvent evt) {
    // The request's session wins when both a request and a response are present; events with no
    // listener are only traced.
    if (evt.getRequest() != null) {
      SipSession sess = evt.getRequest().getSession();
      if (sess != null && sess.getListener() != null) {
        sess.getListener().notifyEvent(evt);
      } else {
        if (log.isTraceEnabled()) {
          log.trace("Failed to notify event to sip message handler");
        }
      }
    } else if (evt.getResponse() != null) {
      SipSession sess = evt.getResponse().getSession();
      if (sess != null && sess.getListener() != null) {
        sess.getListener().notifyEvent(evt);
      } else {
        if (log.isTraceEnabled()) {
          log.trace("Failed to notify event to sip message handler");
        }
      }
    } else {
      log.warn("No SIP message in SIP event");
    }
  }

  /**
   * Returns false when a reliable 1xx must be dropped. The check applies only when the request
   * offered 100rel under either of the two header codes and the response requires it.
   */
  private boolean checkProvisionalRseq(SipResponse res) {
    long curr_seq = -1, rcv_seq = -1;

    SipRequest req = res.getRequest();
    if (req == null)
      return true;

    if (!req.hasOptionTag(235012178, "100rel")
        && !req.hasOptionTag(201457730, "100rel")) {
      return true;
    }

    if (!res.hasOptionTag(201457730, "100rel")) {
      return true;
    }

    // The RSeq value is read through getRetryAfter(); -1 and 0 are both treated as invalid.
    rcv_seq = res.getRetryAfter();

    if (rcv_seq == -1 || rcv_seq == 0) {
      log.error("Illegal RSeq header found");
      return false;
    }

    SipSession sess = res.getSession();
    curr_seq = sess.getRemoteSeq();

    // RSeq values must increase. With a stored remote sequence of 3, RSeq 3 is dropped as a
    // resend, while RSeq 4 is accepted and becomes the new stored value.
    if (rcv_seq <= curr_seq) {
      // ignore already received
      if (log.isDebugEnabled()) {
        log.debug("drop 1xx resending,rseq=[" + rcv_seq + "]");
      }
      return false;
    }

    if (log.isDebugEnabled()) {
      log.debug("updating rseq number for 100rel,sessionId=["
          + sess.getDialogId() + "],rseq=[" + rcv_seq + "]");
    }

    sess.setRemoteSeq(rcv_seq);

    return true;
  }

  /**
   * Returns false for a PRACK whose RAck matches no handler; processIncomingRequest then answers
   * 481 and does not dispatch it.
   */
  private boolean handlePrack(SipRequest req) {
    ReliableResponseHandler handler = find1xxHandler(req);

    if (handler == null) {
      log.error("Unknown PRACK is received,RAck=["
          + req.getHeaderValueOrNull(16842808) + "]");
      return false;
    }

    // The acknowledged handler is stopped but left in provisionalHandlers.
    handler.stop();

    ReliableResponseHandler ex_handler = findExistingProvisionalHandler(handler);

    // If no later 1xx is waiting, the 2xx held back by handleSuccessResponse (if any) is released;
    // otherwise the next queued 1xx starts.
    if (ex_handler == null) { // all provisional messages have received
      Invite2xxRetransmitter retr = get2xxHandler(handler.getDialog());
      if (retr != null) {
        retr.start();
      }
    } else {
      // handling 1XX response existing 1XX
      ex_handler.start();
    }

    return true;
  }

  private void removeSessionForNotify(SipSession sess) {
    if (log.isTraceEnabled()) {
      log.trace("removing " + getLabel()
          + " sip session for NOTIFY,sessionId=[" + sess.getDialogId() + "]");
    }

    synchronized (pendingSessions) {
      pendingSessions.remove(sess.getDialogId());
    }
  }

  /**
   * Despite its log text, resends the 2xx response rebuilt from the retransmitted INVITE with the
   * stored status code. Failures are only logged, so the caller still treats the INVITE as a
   * retransmission.
   */
  private void retransmitSuccessAck(SipRequest req, Invite2xxRetransmitter retr) {
    if (log.isTraceEnabled()) {
      log.trace("retransmitting 2XX/INVITE,req.sessionId=["
          + retr.getRequestSessionId() + "],res.sessionId=["
          + retr.getResponseSessionId() + "]");
    }

    try {
      SipResponse res;
      res = req.createResponse(retr.getStatusCode());
      forwardMessage(false, null, res);
    } catch (SipException e) {
      log.error("Failed to retransmit ACK", e);
    } catch (IOException e) {
      log.error("Failed to retransmit ACK", e);
    }
  }

  /**
   * The X-Reason header is added only when a reason is given; send failures propagate to the
   * caller.
   */
  private void sendErrorResponse(SipRequest req, int sc, String reason)
      throws IOException {
    SipResponse res;

    res = req.createResponse(sc);
    if (reason != null) {
      res.setHeader("X-Reason", reason);
    }

    res.send();
  }

  private void addPendingSession(SipSession sess) {
    if (log.isTraceEnabled()) {
      log.trace("adding " + getLabel()
          + " sip session for NOTIFY,sessionId=[" + sess.getDialogId() + "]");
    }

    synchronized (pendingSessions) {
      // The entry is keyed by the session's current dialog id, and a later put for the same id
      // replaces it.
      pendingSessions.put(sess.getDialogId(), sess);
    }
  }

  private SipSession createServerSession(SipRequest req) {
    return createSession(true, req);
  }

  /**
   * Builds a session from a request with CSeq 1 and registers it in sessions.
   */
  private SipSession createSession(boolean incoming, SipRequest req) {
    SipSession sess;

    Address uac, uas;
    // The local party comes first: To for an incoming request, From for an outgoing one.
    if (incoming) {
      uac = req.getTo();
      uas = req.getFrom();

      uac = (Address) uac.clone();
      uas = (Address) uas.clone();
    } else {
      uac = req.getFrom();
      uas = req.getTo();
      uac = (Address) uac.clone();
      uas = (Address) uas.clone();
    }

    // The header read here is the same one getSessionKey uses as the Call-ID.
    sess = newSession(req, (SipUri2) req.getUri2().clone(),
        req.getHeaderValueOrNull(50462731), uac, 1, uas,
        req.getExpires());
    sess.setLocalTarget(getOutboundProxy());
    sess.setRemoteUri(getSecureOutboundProxy());
    addSession(sess);
    return sess;
  }

  /**
   * Walks the handlers in comparator order (lowest port first) and returns the first that accepts
   * the request, or null, which leads dispatchRequest to answer 404.
   */
  protected SipSessionBase findHandler(SipRequest req) {
    if (log.isTraceEnabled()) {
      log.trace("finding handler for req=[" + req + "]");
    }
    SipSessionBase response = null;
    SipSessionBase matched = null;
    synchronized (handlers) {
      Iterator<SipSessionBase> iter = handlers.iterator();

      while (iter.hasNext()) {
        response = iter.next();
        if (response.accepts(req)) {
          matched = response;
          break;
        }
      }
    }

    if (matched == null) {
      log.warn("no handlers are found for req=[" + req + "]");
    }

    return matched;
  }

  /**
   * A request takes precedence over a response; when both are null, or no context is set, nothing
   * is sent.
   */
  protected void forwardMessage(boolean incoming, SipRequest req, SipResponse res) throws IOException, SipException {
    if (req != null) {
      MessageHandler handler = getSender(incoming, req);
      if (handler != null) {
        // The handler is stored on the message before processing, so that later sends of the same
        // message use it.
        req.setProcessor(handler);
        handler.processMessage(incoming, req, null);
      }
    } else if (res != null) {
      MessageHandler handler = getSender(incoming, res);
      if (handler != null) {
        res.setProcessor(handler);
        handler.processMessage(incoming, null, res);
      }
    }
  }

  /**
   * Finds the 1xx handler named by a PRACK's RAck header: its response number, CSeq number and
   * method are combined with the session's dialog id into the key that create1xxHandler stored.
   */
  protected ReliableResponseHandler find1xxHandler(SipRequest req) {
    HeaderValue[] h = req.getHeaders(16842808);
    if (h == null || h.length == 0) {
      return null;
    }

    long rseq = ((RSeq) h[0]).getResponseNumber();
    long cseq = ((RSeq) h[0]).getCseqNumber();
    int method = ((RSeq) h[0]).getMethod();
    // processIncomingRequest sets the session on the request before handlePrack runs, so it is
    // present here.
    SipSession sess = req.getSession();
    TransactionKey key = new TransactionKey(sess.getDialogId(), method, cseq, rseq);

    synchronized (provisionalHandlers) {
      return provisionalHandlers.get(key);
    }
  }

  protected Invite2xxRetransmitter get2xxHandler(SipRequest req) {
    DialogId id = getSessionKey(req);

    return get2xxHandler(id);
  }

  protected Invite2xxRetransmitter get2xxHandler(DialogId id) {
    synchronized (successHandlers) {
      return successHandlers.get(id);
    }
  }

  /**
   * Prefix used in log messages; the base returns an empty string and subclasses may override it.
   */
  public String getLabel() {
    return "";
  }

  /**
   * Looks up the handler under the key that incrementSequence gives, the one queued after this
   * handler, and counts it only if it is not stopped.
   */
  protected ReliableResponseHandler findExistingProvisionalHandler(ReliableResponseHandler handler) {
    ReliableResponseHandler ex_handler;

    synchronized (provisionalHandlers) {
      ex_handler = provisionalHandlers.get(handler.getRequest().incrementSequence());
      if (ex_handler == null || ex_handler.isStopped()) {
        return null;
      }
    }

    return ex_handler;
  }

  public SipUri getOutboundProxy() {
    return outboundProxy;
  }

  /**
   * Uses createSessionKey, which puts the tags the other way round from getSessionKey. For a
   * request with From tag a and To tag b, getSessionKey gives (callid, b, a) and this method gives
   * (callid, a, b).
   */
  protected SipSession findSessionByKey(SipMessage msg) {
    DialogId id = createSessionKey(msg);

    if (id == null) {
      return null;
    }

    synchronized (sessions) {
      return sessions.get(id);
    }
  }

  /**
   * Checks the key from decrementSequence; a non-null result means an earlier reliable 1xx is
   * still being retransmitted.
   */
  protected ReliableResponseHandler findOtherProvisionalHandler(ReliableResponseHandler handler) {
    ReliableResponseHandler ex_handler;

    synchronized (provisionalHandlers) {
      ex_handler = provisionalHandlers.get(handler.getRequest().decrementSequence());
      if (ex_handler == null || ex_handler.isStopped()) {
        return null;
      }
    }

    return ex_handler;
  }

  public SipUri getSecureOutboundProxy() {
    return secureOutboundProxy;
  }

  /**
   * Returns a copy taken under the lock, so callers can iterate without holding it.
   */
  protected Set<SipSession> getSessions() {
    synchronized (sessions) {
      return new HashSet<SipSession>(sessions.values());
    }
  }

  public long getTimerT1() {
    return config.getTimerE();
  }

  /**
   * 64 times the configured getTimerD value; for example, 500 gives 32000.
   */
  public long getTimerB() {
    return config.getTimerD() * 64L;
  }

  public long getTimerD() {
    return config.getTimerD();
  }

  public long getTimerE() {
    return config.getTimerM();
  }

  public long getTimerT2() {
    return config.getTimerC();
  }

  @Override
  public Set<SipSessionBase> getTransactions() {
    synchronized (handlers) {
      // Returns a shallow TreeSet copy with the same comparator, so callers such as
      // handleOutboundEvent iterate without locking handlers.
      return (Set<SipSessionBase>) handlers.clone();
    }
  }

  /**
   * Factory that subclasses can override to supply a different SipSession; the base passes the
   * arguments through.
   */
  protected SipSession newSession(SipRequest req, SipUri2 uri, String callid,
                                  Address uac, long cseq, Address uas, long t) {
    return new SipSession(uri, callid, uac, cseq, uas, t, this);
  }

  @Override
  public void setContext(TransactionContext ctx) {
    // getSender reads the context on every send, so replacing it affects every later message.
    context = ctx;
  }

  protected SipSession newSessionWithContact(SipUri2 uri, String callid,
                                  Address uac, Address uas) {
      return new SipSession(uri, callid, uac, uas, this);
  }

  @Override
  public void addTransaction(SipSessionBase handler) {
    if (log.isTraceEnabled()) {
      log.trace("adding " + getLabel()
          + " SIP message handler. id=[" + handler.getId() + "]");
    }

    // The stack is set before insertion. TreeSet.add ignores a handler that compares equal to one
    // already present.
    handler.setStack(this);
    synchronized (handlers) {
      handlers.add(handler);
    }
  }

  protected SipSession newSessionWithLocalIp(SipUri2 uri, Address uac,
      Address uas) {
    String localhost = null;
    try {
      // If the local address cannot be found, localhost stays null and is still passed to
      // UniqueIds for the Call-ID.
      localhost = InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      log.error("failed to get local ip address", e);
    }

    SipSession result = newSessionWithContact(uri,
        UniqueIds.newIdForHost(localhost), uac, uas);

    return result;
  }

  /**
   * Each collection is cleared under its own lock, one at a time, and every 1xx and 2xx
   * retransmitter is stopped first. Registered handlers are kept; stop removes them.
   */
  @Override
  public void clear() {
    synchronized (sessions) {
      for (SipSession sess : sessions.values()) {
        sess.clearAttributes();
      }

      sessions.clear();
    }

    synchronized (provisionalHandlers) {
      for (ReliableResponseHandler handler : provisionalHandlers.values()) {
        handler.stop();
      }

      provisionalHandlers.clear();
    }

    synchronized (successHandlers) {
      for (Invite2xxRetransmitter handler : successHandlers.values()) {
        handler.stop();
      }

      successHandlers.clear();
    }

    synchronized (pendingSessions) {
      pendingSessions.clear();
    }
    addMessages(null);
  }

  @Override
  public void stop() {
    clear();

    synchronized (handlers) {
      for (SipSessionBase handler : handlers) {
        handler.clearListeners();
      }
      handlers.clear();
    }
  }

  /**
   * Broadcasts an outbound connection event to every registered handler that has an EventHandler.
   * The reason, transaction and transaction id fields carry the registration id, connector and
   * flow token.
   */
  protected void handleOutboundEvent(OutboundEvent evt) {
    String reg_id = evt.getReason();
    Connector conn = evt.getTransaction();
    String flow_token = evt.getTransactionId();

    if (log.isTraceEnabled()) {
      String conn_id = (conn == null ? null : conn.getId().toString());
      log.trace("sip outbound event received,subtype=["
          + evt.getSubType() + "],regId=[" + reg_id + "],flowToken=["
          + flow_token + "],connectorId=[" + conn_id + "]");
    }

    for (SipSessionBase handler : getTransactions()) {
      EventHandler event_handler = handler.getHandler();
      if (event_handler == null) {
        continue;
      }

      TransactionEvent.SubType subtype = evt.getSubType();

      if (OutboundEvent.OutboundEventType.CREATED == subtype) {
        event_handler.onConnectorAdded(reg_id, flow_token, conn);
      } else if (OutboundEvent.OutboundEventType.CLOSED == subtype) {
        event_handler.onConnectorRemoved(reg_id, flow_token, conn);
      } else if (OutboundEvent.OutboundEventType.STARTED == subtype) {
        event_handler.onSipOutboundStarted();
      } else if (OutboundEvent.OutboundEventType.STOPPED == subtype) {
        event_handler.onSipOutboundStopped();
      } else if (OutboundEvent.OutboundEventType.IOERROR == subtype) {
        // An IOERROR event is reported to handlers as a stopped stack.
        event_handler.onStackStopped();
      } else {
        log.warn("Unexpected SIP outbound event,subtype=[" + subtype
            + "]");
        // An unknown subtype is warned about once for each handler.
        continue;
      }
    }
  }

  @Override
  public void addMessages(List<Address> list) {
    // The list is stored by reference; getMessages returns the same object.
    this.routes = list;
  }

  @Override
  public SipSession getSession(DialogId id) {
    synchronized (sessions) {
      return sessions.get(id);
    }
  }

  // Returns false if the 2XX/INVITE response is a retransmission; the ACK is then sent again
  protected boolean handleRetransmittedAck(SipResponse res) {
    SipSession sess = res.getSession();

    // A live session and a response with no request attached mean a retransmitted 2xx.
    if (sess.isTerminated() || res.getRequest() != null) {
      return true;
    }

    if (log.isTraceEnabled()) {
      log.trace("retransmitted 2XX/INVITE response received");
    }

    // processOutgoingRequest stores each outgoing ACK as the current request and clears it when an
    // INVITE is sent. If a 2xx arrives before that INVITE's ACK exists, nothing is resent, but the
    // response is still dropped.
    SipRequest req = sess.getCurrentRequest();
    if (req != null) {
      if (log.isTraceEnabled()) {
        log.trace("retransmitting ACK,sessionId=[" + sess.getDialogId() + "]");
      }

      try {
        forwardMessage(false, req, null);
      } catch (SipException e) {
        log.error("Failed to retransmit ACK", e);
      } catch (IOException e) {
        log.error("Failed to retransmit ACK", e);
      }
    }

    return false;
  }

  @Override
  public StackConfig getConfig() {
    return config;
  }

  @Override
  public TransactionContext getContext() {
    return context;
  }

  @Override
  public List<Address> getMessages() {
    return routes;
  }

  /**
   * Handles an incoming request in order: retransmission filter, session lookup or creation under
   * the sessions lock, PRACK matching, then dispatch.
   */
  protected void processIncomingRequest(SipRequest req) throws IOException {
    if (log.isTraceEnabled()) {
      log.trace("incoming request received,req=[" + req + "]");
    }

    if (handleRetransmission(req)) {
      return;
    }

    SipSession sess;

    // Lookup and creation share one lock on sessions, so a thread that also locks sessions cannot
    // add a session for the same key in between.
    synchronized (sessions) {
      sess = findSessionForRequest(req);
      // Marks requests that arrived with no existing session.
      req.setDirty(sess == null);

      if (sess == null) {
        // check UNKNOWN BYE/NOTIFY CANCEL TRANSACTION
        if (req.isUpdate() || req.isNotify() || req.isBye()
            || req.isCancel() || req.isPrack() || req.isAck()) {

          DialogId id = getSessionKey(req);

          log.error("No session, request = \"" + req + "\", session = \""
              + id + "\"");

          if (req.isAck()) {
            sess = createServerSession(req);

            try {
            	SipRequest bye = sess.createRequest(5);
            	bye.send();
            } catch (IOException e) {
              log.error("Failed to send BYE request", e);
            }

            removeSession(sess);
          } else {
            sendErrorResponse(req, 481, "No session");
          }

          return;
        }

        // A To tag marks an in-dialog request, but no session was found for it, so it is rejected
        // instead of creating a session.
        if (req.getTo().getParameter("tag") != null) {
          sendErrorResponse(req, 481, "unexpected tag parameter of To header");
          return;
        }

        sess = createServerSession(req);

        if (log.isDebugEnabled()) {
          log.debug("session created,sessionId=[" + sess.getDialogId() + "]");
        }

        // The retry count is only set while it is still -1, the value of a new session, so it
        // records the method of the first request.
        if (sess.getRetryCount() == -1) {
          sess.setRetryCount(req.getMethodType());
        }
      } else {
        if (log.isTraceEnabled()) {
          DialogId id = getSessionKey(req);
          log.trace("found session,sessionId=[" + id + "]");
        }
      }

      req.setSession(sess);
      sess.processIncomingRequest(req);
    }

    // The PRACK check runs after the session has processed the request, so that find1xxHandler can
    // read the session.
    if (req.isPrack()) {
      if (!handlePrack(req)) {
        sendErrorResponse(req, 481, "Unexpected RAck header");
        return;
      }
    }

    dispatchRequest(req);
  }

  @Override
  public void handleEvent(TransactionEvent evt) {
    if (log.isTraceEnabled()) {
      log.trace("event notified,event=[" + evt + "]");
    }

    TransactionEvent.EventType type = evt.getEventType();

    if (TransactionEvent.EventType.Notice == type) {
      TransactionEvent.SubType sub_type = evt.getSubType();
      // A 100 Trying notice for an INVITE whose session is no longer valid is answered with 486.
      // The event is still passed to the listener afterwards.
      if (TransactionEvent.NoticeSubType.INVITE_100_TRING == sub_type && evt.getRequest() != null) {
        SipSession sess = evt.getRequest().getSession();
        if (sess != null && !sess.isValid()) {
          SipRequest req = evt.getRequest();
          SipResponse res;
          try {
            res = req.createResponse(486);
            res.send();
          } catch (IOException e) {
            log.error("Failed to send 486/INVITE response", e);
          }
        }
      }

      notifyEvent(evt);
    } else if (TransactionEvent.EventType.Error == type) {
      notifyEvent(evt);
    } else if (TransactionEvent.EventType.SipOutbound == type) {
      handleOutboundEvent((OutboundEvent) evt);
    } else {
      log.warn("Unknown event,type=[" + type + "]");
    }
  }

  /**
   * Handles an incoming response in order: a 100 is dropped, the session is found, INVITE checks
   * run, the session processes it, then it is dispatched.
   */
  protected void processIncomingResponse(SipResponse res) {
    if (log.isTraceEnabled()) {
      log.trace("incoming response received,res=[" + res + "]");
    }

    if (res.getStatusCode3() == 100) {
      return;
    }

    SipSession sess = findSessionForResponse(res);

    if (sess == null) {
      log.error("No SIP session related to the receiving response, response = \"" +
                res + "\", Call-ID = \"" + res.getCallId() + "\" ");

      // A 2xx to an INVITE with no session still gets an ACK and then a request from a temporary
      // client session, which is removed afterwards; other unmatched responses are only logged.
      if (res.isInvite() && 200 <= res.getStatusCode3() && res.getStatusCode3() < 300) {
        if (res.getRequest() != null) {
          // create a session only to send ACK and BYE
          log.error("creating ACK and BYE requests for INVITE response without session");
          sess = createSession(false, res.getRequest());
          sess.processIncomingResponse(res);
          res.setSession(sess);

          try {
            SipRequest ack = res.createAck();
            ack.send();

            SipRequest bye = sess.createRequest(5);
            bye.send();
          } catch (IOException e) {
            log.error("Failed to send ACK or BYE request", e);
          }

          removeSession(sess);
        }
      }

      return;
    }

    res.setSession(sess);

    if (res.isInvite()) {
      int sc = res.getStatusCode3();

      // Only 101-199 go through the RSeq check, and only 2xx through the retransmission check; a
      // false result drops the response before the session sees it.
      if (100 < sc && sc < 200) {
        if (!checkProvisionalRseq(res)) {
          return;
        }
      } else if (200 <= sc && sc < 300) {
        if (!handleRetransmittedAck(res)) {
          return;
        }
      }
    }

    sess.processIncomingResponse(res);

    dispatchResponse(res);
  }

  @Override
  public void setOutboundProxy(SipUri uri) {
    if (log.isDebugEnabled()) {
      log.debug("setting outbound proxy (P-CSCF),uri=["
          + uri + "]");
    }

    // Only sessions created after this call get the new value as their local target.
    outboundProxy = uri;
  }

  /**
   * Prepares an outgoing request from its session (which must be set) and hands it to the
   * transport.
   */
  protected void processOutgoingRequest(SipRequest req) throws IOException, SipException {
    if (log.isTraceEnabled()) {
      log.trace("outgoing request received,req=[" + req + "]");
    }

    SipSession sess = req.getSession();
    // Locks the session so that the first method recorded in the retry count is not overwritten.
    synchronized (sess) {
      if (sess.getRetryCount() == -1) {
        sess.setRetryCount(req.getMethodType());
      }
    }

    if (req.isSubscribe() || req.isRefer()) {
      if (sess.getRemoteTag() == null)
      {
        // A SUBSCRIBE or REFER without a remote tag is parked so that a NOTIFY arriving before the
        // response can still find its session.
        addPendingSession(sess);
      }
    }

    // For a live session, an INVITE clears the stored ACK and an ACK replaces it;
    // handleRetransmittedAck resends whatever is stored.
    if (!sess.isTerminated()) {
      if (req.isInvite()) {
        sess.setCurrentRequest(null);
      } else if (req.isAck()) {
        sess.setCurrentRequest(req);
      }
    }

    // The target URI comes from the session's refresh target.
    req.setTargetUri(sess.getRefreshTarget());
    forwardMessage(false, req, null);
  }

  @Override
  public SipSession createSession(SipUri2 uri, Address uac, Address uas) {
    // The Call-ID is generated from the local IP address, and the session is registered right
    // away.
    SipSession sess = newSessionWithLocalIp(uri, uac, uas);
    sess.setLocalTarget(getOutboundProxy());
    sess.setRemoteUri(getSecureOutboundProxy());
    addSession(sess);

    return sess;
  }

  protected void processOutgoingResponse(SipResponse res) throws IOException, SipException {
    if (log.isTraceEnabled()) {
      log.trace("outgoing response received,res=[" + res + "]");
    }

    // The session sees the response before any retransmission handling.
    SipSession sess = res.getSession();
    if (sess != null) {
      sess.processOutgoingResponse(res);
    }

    if (res.isInvite()) {
      int sc = res.getStatusCode3();

      // A 100 falls into the else branch and is forwarded directly, like final responses of 300
      // and above.
      if (101 <= sc && sc < 200) {
        handleProvisionalResponse(res);
      } else if (200 <= sc && sc < 300) {
        handleSuccessResponse(res);
      } else {
        forwardMessage(false, null, res);
      }
    } else {
      forwardMessage(false, null, res);
    }
  }

  /**
   * Removes the session and stops the first 2xx retransmitter whose response session id matches;
   * that retransmitter stays in successHandlers until it is removed by key.
   */
  @Override
  public void removeSession(SipSession sess) {
    if (log.isTraceEnabled()) {
      log.trace("removing " + getLabel()
          + " sip session,sessionId=[" + sess.getDialogId() + "]");
    }

    synchronized (sessions) {
      sessions.remove(sess.getDialogId());
    }

    synchronized (successHandlers) {
      for (Invite2xxRetransmitter handler : successHandlers.values()) {
        DialogId id = handler.getResponseSessionId();

        if (sess.getDialogId().equals(id)) {
          handler.stop();
          break;
        }
      }
    }
  }

  /**
   * Removes the handler's key only if an entry exists under it; the handler is not stopped here.
   */
  void remove1xxHandler(ReliableResponseHandler handler) {
    synchronized (provisionalHandlers) {
      if (log.isTraceEnabled()) {
        log.trace("removing 1XX/INVITE response retransmission handler,handlerId=["
            + handler.getRequest() + "]");
      }

      ReliableResponseHandler ex_handler = provisionalHandlers.get(handler.getRequest());
      if (ex_handler == null) {
        if (log.isTraceEnabled()) {
          log.trace("no 1XX/INVITE response retransmission handler,handlerId=["
              + handler.getRequest() + "]");
        }

        return;
      }

      provisionalHandlers.remove(handler.getRequest());
    }
  }

  @Override
  public void processMessage(boolean incoming, SipRequest req, SipResponse res) throws IOException, SipException {
    if (log.isTraceEnabled()) {
      log.trace("message processor invoked,incoming=[" + incoming + "],req=["
          + req + "],res=[" + res + "]");
    }

    // An incoming call with neither message returns at once; an outgoing one does nothing.
    if (incoming) {
      if (req != null) {
        processIncomingRequest(req);
      } else if (res != null) {
        processIncomingResponse(res);
      } else {
        return;
      }
    } else {
      if (req != null) {
        processOutgoingRequest(req);
      } else if (res != null) {
        processOutgoingResponse(res);
      }
    }
  }

  /**
   * Finds the retransmitter for an ACK by response-side session id plus getExpires() equal to
   * getTimeout(), then removes it from the map. The caller stops it.
   */
  protected Invite2xxRetransmitter find2xxHandlerAndRemove(SipRequest req) {
    synchronized (successHandlers) {
      DialogId id = getSessionKey(req);
      Invite2xxRetransmitter invite = null;

      for (Invite2xxRetransmitter sender : successHandlers.values()) {
        if (sender.getResponseSessionId().equals(id)) {
          if (req.getExpires() == sender.getTimeout()) {
            invite = sender;
            break;
          }
        }
      }

      if (invite == null) {
        if (log.isTraceEnabled()) {
          log.trace("no 2XX/INVITE response retransmission handler,res.sessionId=["
              + id + "],cseq=[" + req.getExpires() + "]");
        }

        return null;
      }

      if (log.isTraceEnabled()) {
        log.trace("removing 2XX/INVITE response retransmission handler,res.sessionId=["
            + id + "],cseq=[" + req.getExpires() + "]");
      }

      // remove2xxHandler locks successHandlers again, which Java allows because the lock is
      // reentrant.
      remove2xxHandler(invite);

      return invite;
    }
  }

  @Override
  public void setSecureOutboundProxy(SipUri uri) {
    if (log.isDebugEnabled()) {
      log.debug("setting secure outbound proxy (P-CSCF),uri=["
          + uri + "]");
    }

    secureOutboundProxy = uri;
  }

  /**
   * Removes the entry only when the map holds this exact instance under its request session id; a
   * newer retransmitter stored under the same key is left in place.
   */
  void remove2xxHandler(Invite2xxRetransmitter sender) {
    synchronized (successHandlers) {
      Invite2xxRetransmitter invite = successHandlers.get(sender.getRequestSessionId());

      if (invite == null || invite != sender) {
        if (log.isDebugEnabled()) {
          log.debug("2XX/INVITE retransmission handler not removed,req.sessionId=["
              + sender.getRequestSessionId()
              + "],res.sessionId=["
              + sender.getResponseSessionId() + "]");
        }
      } else {
        if (log.isDebugEnabled()) {
          log.debug("2XX/INVITE retransmission handler removed,req.sessionId=["
              + sender.getRequestSessionId()
              + "],res.sessionId=["
              + sender.getResponseSessionId() + "]");
        }
        successHandlers.remove(sender.getRequestSessionId());
      }
    }
  }

  /**
   * Returns a new registered handler for a reliable 1xx, or null when the response lacks the
   * 100rel option, lacks the numeric header read as RSeq, or repeats an existing key.
   */
  protected ReliableResponseHandler create1xxHandler(SipResponse res) {
    synchronized (provisionalHandlers) {
      if (!res.hasOptionTag(201457730, "100rel")) {
        return null;
      }
      HeaderValue[] h = res.getHeaders(17301575);
      if (h == null || h.length == 0) {
        return null;
      }

      long rseq = ((NumericHeader) h[0]).getValue();
      long cseq = res.getExpires();
      int method = res.getMethodType();
      SipSession sess = res.getSession();
      TransactionKey key = new TransactionKey(sess.getDialogId(), method, cseq, rseq);
      // The handler also keeps the request-side key, the same key create2xxHandler uses, so
      // handlePrack can find the held 2xx.
      DialogId dialog_id = getSessionKey(res.getRequest());

      if (log.isTraceEnabled()) {
        log.trace("adding 1XX/INVITE retransmission handler,handlerId=["
            + key + "]");
      }

      ReliableResponseHandler ex_handler = provisionalHandlers.get(key);
      if (ex_handler != null) {
        log.warn("Unexpected 1xx/INVITE with illegal RSeq number : " + rseq);
        return null;
      }

      ReliableResponseHandler handler = new ReliableResponseHandler(key, res,
          dialog_id, this);
      // Stored under handler.getRequest(), the key that remove1xxHandler and the sequence lookups
      // use.
      provisionalHandlers.put(handler.getRequest(), handler);

      return handler;
    }
  }

  @Override
  public SipSession createSession(SipUri2 uri, String callId,
                                           Address from, Address to) {
    // Uses the given Call-ID rather than generating one, then registers the session.
    SipSession sess = newSessionWithContact(uri, callId, from, to);
    sess.setLocalTarget(getOutboundProxy());
    sess.setRemoteUri(getSecureOutboundProxy());
    addSession(sess);

    return sess;
  }

  protected Invite2xxRetransmitter create2xxHandler(SipResponse res) {
    synchronized (successHandlers) {
      DialogId req_id = getSessionKey(res.getRequest());
      DialogId res_id = res.getSession().getDialogId();

      if (log.isTraceEnabled()) {
        log.trace("adding 2XX/INVITE retransmission handler,req.sessionId=["
            + req_id + "],res.sessionId=[" + res_id + "],cseq=["
            + res.getExpires() + "]");
      }

      Invite2xxRetransmitter sender = new Invite2xxRetransmitter(res, req_id,
          res_id, this);

      // A put under an existing request key replaces the earlier retransmitter in the map.
      successHandlers.put(sender.getRequestSessionId(), sender);

      return sender;
    }
  }

  /**
   * Answers 404 and then terminates the request's session.
   */
  protected void sendNotFound(SipRequest req) throws IOException {
    SipResponse res = req.createResponse(404);
    res.send();
    req.getSession().terminate();
  }

  public void addSession(SipSession sess) {
    if (log.isTraceEnabled()) {
      log.trace("adding " + getLabel()
          + " sip session,sessionId=[" + sess.getDialogId() + "]");
    }

    synchronized (sessions) {
      // A session with the same dialog id replaces the earlier entry.
      sessions.put(sess.getDialogId(), sess);
    }
  }

  /**
   * Requests give (Call-ID, From tag, To tag) and responses give (Call-ID, To tag, From tag), the
   * reverse of getSessionKey; null when the Call-ID header is missing.
   */
  protected DialogId createSessionKey(SipMessage msg) {
    DialogId sess_id = null;
    String call_id = msg.getHeaderValueOrNull(50462731);
    if (call_id == null) {
      log.error("Request has not a CSeq header");
      return null;
    }

    if (msg.isRequest()) {
      String from_tag = msg.getFrom().getParameter("tag");
      String to_tag = msg.getTo().getParameter("tag");

      sess_id = new DialogId(call_id, from_tag, to_tag);
    } else {
      String from_tag = msg.getFrom().getParameter("tag");
      String to_tag = msg.getTo().getParameter("tag");

      sess_id = new DialogId(call_id, to_tag, from_tag);
    }

    return sess_id;
  }

  /**
   * Requests give (Call-ID, To tag, From tag) and responses give (Call-ID, From tag, To tag). For
   * both directions this yields the same key for one dialog as seen from this side.
   */
  public DialogId getSessionKey(SipMessage msg) {
    DialogId id = null;
    String call_id = msg.getHeaderValueOrNull(50462731);
    if (call_id == null) {
      log.error("Request has not a CSeq header");
      return null;
    }

    if (msg.isRequest()) {
      String from_tag = msg.getFrom().getParameter("tag");
      String to_tag = msg.getTo().getParameter("tag");

      id = new DialogId(call_id, to_tag, from_tag);
    } else {
      String from_tag = msg.getFrom().getParameter("tag");
      String to_tag = msg.getTo().getParameter("tag");

      id = new DialogId(call_id, from_tag, to_tag);
    }

    return id;
  }

  protected void dispatchRequest(SipRequest req) throws IOException {
    if (log.isTraceEnabled()) {
      log.trace("dispatching request,req=[" + req + "]");
    }

    // A missing or invalid session is answered with 481.
    SipSession sess = req.getSession();
    if (sess == null || !sess.isValid()) {
      SipResponse res = req.createResponse(481);
      res.send();
      return;
    }

    SipSessionBase listener = sess.getListener();
    if (listener == null) {
      listener = findHandler(req);
    }

    if (listener == null) {
      sendNotFound(req);
      return;
    }

    // The chosen handler is stored on the session, so later requests in the dialog skip
    // findHandler.
    req.getSession().setListener(listener);

    // For a terminated session the listener sees the request only if the session is still open,
    // and the request is then proxied to its URI in every case.
    if (sess.isTerminated()) {
      if (sess.isOpen()) {
        try {
          listener.dispatchMessage(req);
        } catch (Throwable e) {
          log.error("Failed to process request", e);
        }
      }

      req.getProxy().proxyTo(req.getUri2());
    } else {
      try {
        listener.dispatchMessage(req);
      } catch (Throwable e) {
        log.error("Failed to process request", e);
        // A handler failure becomes a 500, unless a response has already been committed.
        if (!req.isCommitted()) {
          SipResponse res = req.createResponse(500);
          res.send();
        }
      }
    }
  }

  protected void dispatchResponse(SipResponse res) {
    if (log.isTraceEnabled()) {
      log.trace("dispatching response,res=[" + res + "]");
    }

    SipSession sess = res.getSession();
    if (sess == null || !sess.isValid()) {
      if (log.isTraceEnabled()) {
        log.trace("No SIP session");
      }
      return;
    }

    SipSessionBase listener = sess.getListener();
    if (listener == null) {
      if (log.isTraceEnabled()) {
        log.trace("No SIP message handler");
      }
      return;
    }

    // When the response has a proxy, the proxy gets the response and the listener does not.
    Proxy proxy = res.getProxy();
    if (proxy == null) {
      try {
        listener.onResponse(res);
      } catch (ConnectorException e) {
        log.warn("Failed to process response", e);
      } catch (Throwable e) {
        log.warn("Failed to process response", e);
      }
    } else {
      proxy.onResponse(res);
    }
  }

  /**
   * Stops and removes every 1xx handler for the same dialog, method and CSeq as the given one. It
   * then reports PRACK_NOT_RECEIVED to the session's listener and starts the held 2xx
   * retransmitter, if any.
   */
  void cancel1xxHandlers(ReliableResponseHandler handler, SipResponse res) {
    synchronized (provisionalHandlers) {
      DialogId dialog = handler.getRequestDialog();
      int method = handler.getRequestSequence();
      long timestamp = handler.getRequestId();

      // The entry iterator's remove is used so that entries can be removed during the loop without
      // a ConcurrentModificationException.
      Iterator<Map.Entry<TransactionKey, ReliableResponseHandler>> iter = provisionalHandlers.entrySet().iterator();

      while (iter.hasNext()) {
        Map.Entry<TransactionKey, ReliableResponseHandler> entry = iter.next();

        if (dialog.equals((entry.getKey().getKey()))
            && method == (entry.getKey().getType())
            && timestamp == (entry.getKey().getTimestamp())) {
          entry.getValue().stop();

          if (log.isDebugEnabled()) {
            log.debug("removing 1XX/INVITE response retransmission handler,handlerId=["
                + entry.getValue().getRequest() + "]");
          }

          iter.remove();
        }
      }
    }

    // The event carries only the response, so notifyEvent reaches the listener through the
    // response's session.
    handleEvent(new TransactionEvent(TransactionEvent.EventType.Error,
        TransactionEvent.ErrorSubType.PRACK_NOT_RECEIVED, null, res));

    Invite2xxRetransmitter retr = get2xxHandler(handler.getDialog());
    if (retr != null) {
      retr.start();
    }
  }

}
