/*
 * Tracks the call sessions of one endpoint and admits or refuses new ones, both for incoming
 * INVITE requests and for locally started sessions. As an InviteHandler.InviteListener it receives
 * accepts and onSessionCreated; onSessionCreated takes each request through the reject-code check,
 * the unsupported option-tag check and the session-limit check, and then hands it to the
 * InvitedListener. The sessions list is shared by all methods and guarded by its own monitor,
 * while sessionLock also spans each limit check plus insertion so that concurrent admissions
 * cannot both take the last free slot. Bulk operations copy the list under the monitor and then
 * act on the copy.
 */
package app.sdp;

import app.sip.timer.InviteHandler;
import app.sip.timer.InviteSession;
import app.util2.LoggerFactory;
import bus.MessageEvent;
import bus.Setting;
import bus.SpecTable;
import bus.TransactionHandler;
import callback.IoFailureException;
import log.Logger;
import net.dravelix.ConfigurationException;
import net.dravelix.TransportException;
import parser.ParseException2;
import sip.Address;
import sip.SipMessage;
import sip.SipRequest;
import sip.header.HeaderField;
import sip.header.IdSetHeader;
import sip.header.TokenListHeader;
import sip.uri.SipUri;
import sip.uri.SipUri2;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SessionManager2 implements InviteHandler.InviteListener {
    private static final Logger log = LoggerFactory.forClass(SessionManager2.class);
    private VoipCallService endpoint;
    /**
     * Every tracked session, incoming or outgoing; changes and iterations synchronize on the list
     * itself.
     */
    private LinkedList<CallSession> sessions = new LinkedList<CallSession>();
    /**
     * Held only while a limit check and the following addSession run together, in acquireSession
     * and startSession; it is taken before the list monitor, never inside it.
     */
    private Lock sessionLock = new ReentrantLock();
    private InviteHandler inviteHandler;
    /**
     * Must be set with setInvitedListener before any INVITE arrives: onSessionCreated only logs a
     * null listener, and checkReceivable then calls it directly.
     */
    private InvitedListener invitedListener;

    public SessionManager2(VoipCallService endpoint, List<TransactionHandler> handlerList) {
        this.endpoint = endpoint;
        // Adding the handler to the caller's list makes it part of whatever dispatch uses that
        // list; this object is its listener, and the name and the 100 are passed through
        // unchanged.
        this.inviteHandler = new InviteHandler("spitz.invite", this.endpoint, 100, this);
        handlerList.add(inviteHandler);
    }

    /*
     * Returns true if the request carries the X-ncomfmc-b-group header.
     */
    private boolean hasGroupHeader(SipRequest request) {
        boolean isGroupCall = false;
        // Only the presence of the header matters and its value is never inspected; a null
        // request, such as a session without an initial request may supply, counts as not a group
        // call.
        if (request == null) {
            return false;
        }
        String groupHeader = request.getHeaderByName("X-ncomfmc-b-group");
        if (groupHeader != null) {
            isGroupCall = true;
        }
        return isGroupCall;
    }

    /**
     * Check and insertion happen under sessionLock, so two INVITEs arriving with one slot free
     * cannot both pass checkCapacity. On refusal checkCapacity has already sent 486; this method
     * then terminates the peer session and throws MaxSessionsException, which onSessionCreated
     * catches and returns on. updateState(2) runs after the unlock, outside the admission lock.
     */
    private CallSession acquireSession(InviteSession peerSession, SipRequest offer) throws TransportException {

        CallSession session;
        try {
            this.sessionLock.lock();
            if (!this.checkCapacity(offer)) {
                peerSession.terminateSession();
                throw new MaxSessionsException("Max sessions are already online");
            }
            session = this.createSession(peerSession, offer);
            this.addSession(session);
        } finally {
            this.sessionLock.unlock();
        }
        session.updateState(2);
        return session;
    }

    private void addSession(CallSession session) {
        log.debug("addSession," + "count=[" + this.sessions.size() + "]," + "mgr=[" + this + "]");
        // The list monitor is needed even while sessionLock is held, because other methods touch
        // the list under the monitor only.
        synchronized (this.sessions) {
            this.sessions.add(session);
        }
        log.debug("addSession," + "count=[" + this.sessions.size() + "]," + "mgr=[" + this + "]");
    }

    /**
     * Any positive code from getRejectCode is sent back as the response status, e.g. 603 yields a
     * 603 reply; zero or negative lets the call proceed. A send failure is only logged and the
     * call is still refused, leaving the caller to terminate the peer session.
     */
    private boolean checkReceivable(SipRequest request) {

        Address address = request.getFrom();
        int ecode = this.invitedListener.getRejectCode(address);
        if (ecode > 0) {
            log.info("incoming call is not receivable." + " caller=[" + address + "]");
            SipMessage response = request.createResponse(ecode);
            try {
                response.send();
            } catch (IOException e) {
                log.warnException("onInvited; failed to send error response." + " ecode=[" + ecode + "]", e);
            }
            return false;
        }
        return true;

    }

    /**
     * Sends 420 listing the offending tags in the header with id 201457750, then throws
     * TransportException in every such case, even when the send failed, so onSessionCreated
     * terminates the session. A null or empty list returns normally.
     */
    private void rejectUnsupportedTags(SipRequest request) throws TransportException {

        TokenListHeader list = this.findUnsupportedTags(request);
        if (list != null && list.size() > 0) {
            log.info("onInvited; unsupported tags are found." + " tags=[" + list.toString() + "]");
            SipMessage response = request.createResponse(420);
            try {
                response.setHeaderString(201457750, list.toString());
                response.send();
            } catch (ConfigurationException e) {
                log.warnException("onInvited; failed to send 420 response", e);
            } catch (IOException e) {
                log.warnException("onInvited; failed to send 420 response", e);
            }
            throw new TransportException(list.toString());
        }

    }

    /**
     * Group calls always pass. Otherwise the limit is config key 65537, and the count excludes
     * group sessions: with a limit of 2 and one group call plus two ordinary calls tracked, count
     * is 2, 2 >= 2, so a 486 is sent and onRejected is called. A limit of 0 refuses every
     * non-group call. Runs under sessionLock, so the count stays valid until addSession.
     */
    private boolean checkCapacity(SipRequest request) {

        if (hasGroupHeader(request)) {
            // Group calls are not checked against the session limit.
            return true;
        }
        Address address = request.getFrom();
        int maxSessions = this.getConfig().getInt(65537);
        int count = this.countActiveSessions();
        if (count >= maxSessions) {
            // max busy
            log.warn("max sessions are already online." + " sessions=[" + count + "], max=[" + maxSessions + "]");
            SipMessage response = request.createResponse(486);
            try {
                response.send();
            } catch (IOException e) {
                log.warnException("onInvited; failed to send 486 response", e);
            }
            this.invitedListener.onRejected(address, request);
            return false;
        }
        log.notice("onInvited; sessions=[" + count + "], max=[" + maxSessions + "]");
        return true;

    }

    /**
     * Returns null when the request has no entry for header id 201457730, otherwise a list that
     * may be empty. Only 100rel can be reported, and only when config key 65539 reads 0. A parse
     * error is logged and the tags collected before it are returned.
     */
    private TokenListHeader findUnsupportedTags(SipRequest request) {

        TokenListHeader list = null;
        HeaderField entry = request.getHeaderEntry(201457730);
        if (entry == null) {
            return list;
        }
        list = new TokenListHeader();
        try {
            for (String tag : entry.toOptionTagSet()) {
                if ("100rel".equals(tag) && this.getConfig().getInt(65539) == 0) {
                    list.addToken("100rel");
                }
            }
        } catch (ParseException2 e) {
            log.errorException("checkUnspportedTags: unexpected exception", e);
        }
        return list;

    }

    private boolean isGroupCall(SipRequest request) {
        return this.hasGroupHeader(request);
    }

    protected boolean isInviteAllowed() {
        return this.endpoint.isRegisterRecovering();
    }

    protected boolean isSmartPbxMode() {
        // Any exception while reading framework key 131078 yields false instead of failing the
        // session start.
        try {
            return this.endpoint.getFramework().getBoolean(131078);
        } catch (Exception e) {
            log.warn("failed to get smart-pbx mode");
        }
        return false;
    }

    /**
     * Admission for locally started sessions. Unlike checkCapacity it never sends a response, and
     * in spec-compliant mode it counts every session, group ones included, whose tone was not
     * played: with a limit of 2 and three sessions, two of which have played their tone, count is
     * 1 and the start is allowed. The peer session is created only after the check passes, with
     * from cast to SipUri and used for both URI arguments. updateState gets 1 here, where
     * acquireSession passes 2.
     */
    protected CallSession startSession(Address who, SipUri2 from, boolean secure) {

        CallSession session;
        try {
            this.sessionLock.lock();
            int maxSessions = this.getConfig().getInt(65537);
            int count;
            if (this.isSpecCompliant()) {
                // in spec-compliant mode, sessions whose tone was played are not counted
                count = 0;
                synchronized (this.sessions) {
                    for (CallSession callSession : this.sessions) {
                        if (!callSession.isTonePlayed())
                            count++;
                    }
                }
            } else {
                count = this.countActiveSessions();
            }
            if (count >= maxSessions) {
                // max busy
                log.warn("max sessions are already online." + " sessions=[" + count + "], max=[" + maxSessions + "]");
                throw new MaxSessionsException("Max sessions are already online");
            }
            InviteSession peerSession = this.inviteHandler.createSession(who, (SipUri) from, (SipUri) from, secure);
            peerSession.setSpbxMode(this.isSmartPbxMode());
            session = this.newSession(peerSession);
            this.addSession(session);
        } finally {
            this.sessionLock.unlock();
        }
        session.updateState(1);
        return session;
    }

    /**
     * Calls finishRecovery on a snapshot, so the loop runs without the list monitor and is
     * unaffected if a session is removed meanwhile; the tracked list itself is not cleared.
     */
    protected void terminateAllSessions() {
        log.debug("onActive," + "count=[" + this.sessions.size() + "]," + "mgr=[" + this + "]");
        LinkedList<CallSession> list;
        synchronized (this.sessions) {
            list = (LinkedList<CallSession>) this.sessions.clone();
        }
        for (CallSession session : list) {
            log.debug("terminating session," + "session=[" + session + "]");
            session.finishRecovery();
        }
    }

    protected void sendSessionEvent(MessageEvent event) {
        this.endpoint.getFramework().deliverNotice(event);
    }

    /**
     * Clears the list under the monitor before stopping, so every session is dropped from tracking
     * even if quickStop on one of them throws and ends the loop early.
     */
    protected void quickStop() {
        log.info("quickStop");
        LinkedList<CallSession> list;
        synchronized (this.sessions) {
            list = (LinkedList<CallSession>) this.sessions.clone();
            this.sessions.clear();
        }
        for (CallSession session : list) {
            session.quickStop();
        }
    }

    /**
     * Runs checkAndRecover on a snapshot; the sessions stay tracked.
     */
    protected void recoverSessions() {
        log.debug("recoverSessions," + "count=[" + this.sessions.size() + "]," + "mgr=[" + this + "]");
        LinkedList<CallSession> list;
        synchronized (this.sessions) {
            list = (LinkedList<CallSession>) this.sessions.clone();
        }
        for (CallSession session : list) {
            session.checkAndRecover();
        }
    }

    /**
     * Returns false when the session was not tracked, for example after quickStop, halt or destroy
     * has already cleared the list.
     */
    protected boolean removeSession(CallSession session) {
        log.debug("removeSession," + "session=[" + session + "]," + "count=[" + this.sessions.size() + "]," + "mgr=["
                + this + "]");
        synchronized (this.sessions) {
            return this.sessions.remove(session);
        }
    }

    protected void scheduleTask(TimerTask timerTask, long to) {
        this.endpoint.getFramework().scheduleOnce(timerTask, to);
    }

    public void setInvitedListener(InvitedListener listener) {
        if (listener != null) {
            log.debug("setOnInvitedListener; listener=[" + listener.getClass().getName() + "]");
        } else {
            log.debug("setOnInvitedListener; listener=[null]");
        }
        this.invitedListener = listener;
    }

    protected void start() {
        log.info("start");
    }

    /**
     * An IOException from one session is logged and the loop continues; unlike halt, sessions stay
     * in the list and are not terminated, and to is only logged.
     */
    protected void stop(long to) {
        log.info("stop. wait=[" + to + "]");

        LinkedList<CallSession> list;
        synchronized (this.sessions) {
            list = (LinkedList<CallSession>) this.sessions.clone();
        }
        for (CallSession session : list) {
            try {
                session.stopSession();
            } catch (IOException e) {
                log.noteException("failed to stop session", e);
            }
        }
    }

    @Override
    public boolean accepts(SipRequest offer) {
        // only INVITE requests are accepted
        if (offer.getMethodType() != 2) {
            return false;
        }
        log.debug("isAcceptable; req=[" + offer + "]");
        return true;
    }

    @Override
    public void onSessionCreated(InviteSession peerSession, SipRequest request) throws TransportException {

        Address address = request.getFrom();
        log.notice("incoming call from caller=[" + address + "]");
        if (this.invitedListener == null) {
            log.warn("onInvited; listener=[null]");
        }

        if (!this.checkReceivable(request)) {
            // auto rejected
            peerSession.terminateSession();
            return;
        }

        try {
            this.rejectUnsupportedTags(request);
        } catch (TransportException e) {
            peerSession.terminateSession();
            throw e;
        }

        boolean shouldAutoAnswer = this.invitedListener.shouldAutoAnswer(address);

        CallSession session;
        try {
            session = this.acquireSession(peerSession, request);
        } catch (TransportException e) {
            peerSession.terminateSession();
            throw e;
        } catch (MaxSessionsException e) {
            return;
        }

        // Once a session is admitted, any exception from startAutoReject, sendAlert or the
        // listener hand-off is logged and cleanupSession is called instead of the exception
        // propagating.
        try {
            session.startAutoReject();
            if (shouldAutoAnswer) {
                session.sendAlert();
            }
            log.notice("onInvited; listener=[" + this.invitedListener.getClass().getName() + "]");
            // Group calls go straight to onAcceptSession; all others go to onPendingSession.
            if (this.isGroupCall(request)) {
                this.invitedListener.onAcceptSession(session);
            } else {
                this.invitedListener.onPendingSession(session);
            }
        } catch (Exception e) {
            log.errorException("onInvited; failed to send 180 response", e);
            session.cleanupSession();
        }
    }

    protected void cancelTask(TimerTask timerTask) {
        this.endpoint.getFramework().cancelTask(timerTask);
    }

    /**
     * getRejectCode must return a positive status to refuse a caller; onRejected is called only
     * for the capacity 486 case, not for reject-code refusals.
     */
    public interface InvitedListener {

        boolean shouldAutoAnswer(Address remote);

        void onAcceptSession(CallSession session);

        int getRejectCode(Address remote);

        void onRejected(Address remote, SipRequest offer);

        void onPendingSession(CallSession session);
    }

    /**
     * Clears the list first, then terminates each session without calling stopSession; halt does
     * both.
     */
    public void destroy() {
        LinkedList<CallSession> list;
        synchronized (this.sessions) {
            list = (LinkedList<CallSession>) this.sessions.clone();
            this.sessions.clear();
        }
        for (CallSession session : list) {
            session.terminateSession();
        }
    }

    protected boolean containsSession(CallSession session) {
        boolean contains;
        synchronized (this.sessions) {
            contains = this.sessions.contains(session);
        }
        return contains;
    }

    /**
     * Counts every tracked session except those whose initial request carries the group header; a
     * null initial request is counted. startSession uses it only outside spec-compliant mode.
     */
    protected int countActiveSessions() {
        int count = 0;
        synchronized (this.sessions) {
            for (CallSession session : this.sessions) {
                if (!this.hasGroupHeader(session.getInitialRequest())) {
                    count++;
                }
            }
        }
        return count;
    }

    protected CallSession newSession(InviteSession peerSession) {
        return new CallSession(this, peerSession);
    }

    protected CallSession createSession(InviteSession peerSession, SipRequest request) throws TransportException {
        return new CallSession(this, peerSession, request);
    }

    /**
     * Casts the endpoint's handler to CallConfig; any other handler type throws ClassCastException
     * here.
     */
    protected CallConfig getConfig() {
        return (CallConfig) this.endpoint.getHandler();
    }

    protected Setting getNetwork() {
        // Return Status Information
        return this.endpoint.getStatusInfo();
    }

    public InetAddress getLocalAddress() {
        return this.endpoint.getLocalAddress();
    }

    protected IdSetHeader getMediaInfo() {
        return this.inviteHandler.getAllowedMethods();
    }

    protected String getDisplayName() throws IoFailureException {
        return this.endpoint.getFramework().getString(196617);
    }

    protected int getSessionTimeout() {
        return this.endpoint.getFramework().getInt(65542);
    }

    protected MediaEngine getTransport() {
        return this.endpoint.getSessionConfig();
    }

    protected int getSpecVersion() {
        return this.endpoint.getFramework().getInt(65537);
    }

    /**
     * For each session a stopSession failure is logged and terminateSession still runs.
     */
    protected void halt() {
        log.info("halt");
        LinkedList<CallSession> list;
        synchronized (this.sessions) {
            list = (LinkedList<CallSession>) this.sessions.clone();
            this.sessions.clear();
        }
        for (CallSession session : list) {
            try {
                session.stopSession();
            } catch (IOException e) {
                log.noteException("failed to stop session", e);
            }
            session.terminateSession();
        }
    }

    protected boolean isCallWaitingEnabled() throws IoFailureException {
        return this.endpoint.getFramework().getBoolean(131077);
    }

    protected boolean isAutoAnswer() throws IoFailureException {
        return this.endpoint.getFramework().getBoolean(131076);
    }

    /**
     * True only when the version passes SpecTable.isNcomFmcB and its spec index is at least 6; a
     * RuntimeException while reading or classifying gives false, which makes startSession fall
     * back to countActiveSessions.
     */
    boolean isSpecCompliant() {
        try {
            int version = this.getSpecVersion();
            return SpecTable.isNcomFmcB(version) && SpecTable.getSpecIndex(version) >= 6;
        } catch (RuntimeException e) {
            log.warnException("Failed to get spec mode", e);
        }
        return false;
    }

}
