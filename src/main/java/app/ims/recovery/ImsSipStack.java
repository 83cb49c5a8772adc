/*
 * SIP stack that creates ImsChallengeTransaction sessions and adds IMS behavior around sending and
 * dispatch. Outgoing requests get a header token and digest auth headers. For some specs a
 * REGISTER first re-resolves the P-CSCF host, and BYE and CANCEL may be rerouted after a network
 * mode change. Default-realm 401 and 407 responses are answered here with a credentialed retry,
 * and each retry is paired with its original in challengeRequests so a later CANCEL can find its
 * partner. The P-CSCF address list and its current index are guarded by locking the list itself.
 */
package app.ims.recovery;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TimerTask;
import java.util.WeakHashMap;

import aka.AuthException;
import aka.DigestAuthManager;

import app.util2.LoggerFactory;

import bridge.BridgeSession;

import bus.KeyedException;
import bus.ModeNotice;
import bus.RoleNode;
import bus.SessionInfo;
import bus.SpecTable;

import log.Logger;

import net.dravelix.Connector;

import sip.Address;
import sip.EventHandler;
import sip.OutboundEvent;
import sip.SipException;
import sip.SipMessage;
import sip.SipRequest;
import sip.SipResponse;
import sip.SipSession;
import sip.SipSessionBase;
import sip.SipStack;
import sip.TransactionEvent;
import sip.TransactionId;
import sip.header.Challenge;
import sip.header.TokenValue;
import sip.header.ViaHeader;
import sip.uri.SipUri;
import sip.uri.SipUri2;

public class ImsSipStack extends RoleNode {

    private static final Logger LOG = LoggerFactory.forClass(ImsSipStack.class);
    /**
     * Set through setAuthHandler and used without null checks on the send and dispatch paths, so
     * it must be set before traffic flows.
     */
    private DigestAuthManager authManager;
    private RecoveryFramework framework;
    /**
     * IPv4 addresses resolved for the P-CSCF host. This list object is also the lock for
     * pcscfIndex.
     */
    private List<InetAddress> pcscfAddresses = new ArrayList();
    /**
     * Can be left past the end, for example after clearPcscfAddresses, so readers wrap it to 0
     * before use.
     */
    private int pcscfIndex = 0;
    /**
     * Picks a random starting P-CSCF when the address list changes.
     */
    private Random random = new Random(System.currentTimeMillis());
    // Links each challenge retry request and its original request in both directions; each value
    // is the other entry's key, so it is held weakly too
    private WeakHashMap<SipRequest, WeakReference<SipRequest>> challengeRequests = new WeakHashMap<>();

    public ImsSipStack(RecoveryFramework imsFramework, SessionInfo store) {
        super(0, store);
        this.framework = imsFramework;
    }

    /**
     * Reads one challenge header for a 401 and another for a 407, the latter flagged as proxy
     * auth. Any other status, or a missing header, is not a default-realm challenge.
     */
    private boolean isDefaultRealmChallenge(SipResponse response) {
        boolean isProxyAuth = false;
        Challenge challenge = null;
        if (response.getStatusCode() == 401) {
            challenge = (Challenge) response.getHeader(65626);
        } else if (response.getStatusCode() == 407) {
            isProxyAuth = true;
            challenge = (Challenge) response.getHeader(65589);
        } else {
            return false;
        }
        if (challenge == null) {
            return false;
        }
        String realm = challenge.getRealm();
        // With default realms enabled, the challenge's realm is stored as the default before the
        // acceptability check, whatever that check returns.
        if (realm != null && this.authManager.isDefaultRealmEnabled()) {
            this.authManager.setDefaultRealm(realm);
        }
        return this.authManager.isAcceptableRealm(realm, isProxyAuth);
    }

    /**
     * For access-VoIP specs, only requests marked with the "credential" attribute (as
     * dispatchResponse marks its retries) get auth headers; other requests clear the
     * authenticators instead. Every other spec always gets headers.
     */
    private boolean shouldAddAuthHeaders(SipRequest request) {
        int spec = this.framework.getLocalInt(65537);
        if (SpecTable.isAccessVoip(spec)) {
            if (request.getAttribute("credential") != null) {
                return true;
            }
            this.authManager.clearAuthenticators();
            return false;
        }
        return true;
    }

    /**
     * Returns true when processOutgoingRequest should hold back the REGISTER and schedule quick
     * recovery. An unchanged list or a config failure gives false. A changed list is applied
     * (current address stored, recovery policies re-registered, session retargeted) and gives true
     * only if addresses were known before. For example, the first resolve fills an empty list and
     * returns false, so the REGISTER goes out.
     */
    private boolean refreshPcscfAddress(SipRequest request) {
        synchronized (this.pcscfAddresses) {
            // Captured before updatePcscfAddresses, which refills the list.
            boolean wasEmpty = this.pcscfAddresses.isEmpty();
            try {
                if (!updatePcscfAddresses()) {
                    return false;
                }
                InetAddress internalIp = getPcscfAddress();
                try {
                    this.framework.setAddress("framework", 262147, internalIp);
                    SipStack sipStack = this.framework.getNoticeHandler();
                    sipStack.register(this.framework.createRecoveryPolicy());
                    sipStack.registerTls(this.framework.createRecoveryPolicyWithOffset());
                    request.getSession().setLocalTarget(this.framework.createRecoveryPolicy());
                    request.getSession().setRemoteUri(this.framework.createRecoveryPolicyWithOffset());
                    return !wasEmpty;
                } catch (KeyedException e) {
                    LOG.warn("Failed to config PCSCF address", e);
                    return false;
                }
            } catch (UnknownHostException e2) {
                LOG.warn("Failed to get SIP server IP address list from DNS", e2);
                // A DNS failure notifies listeners with ModeNotice(1). With no addresses ever
                // known it returns true, so that REGISTER is dropped and recovery is scheduled.
                this.framework.notifyListener(new ModeNotice(1));
                return wasEmpty;
            }
        }
    }

    // Resolves the P-CSCF host again and reports whether its IPv4 address list changed
    private boolean updatePcscfAddresses() throws UnknownHostException {
        // No re-resolve, and so no change reported, while "spitz.call" is registered with the
        // enabler control.
        if (((ImsEnablerControl) this.framework.getBus()).isRegistered("spitz.call")) {
            return false;
        }
        InetAddress internalIp = this.framework.getAddress("framework", 262147);
        if (internalIp == null) {
            return false;
        }
        // InetAddress.toString gives "hostname/literal", so the text before the slash is the host
        // name. An address created without a name gives an empty one, and nothing is resolved.
        String tmpIp = internalIp.toString();
        String fqdn = tmpIp.substring(0, tmpIp.indexOf("/"));
        if (fqdn.length() == 0) {
            return false;
        }
        Logger logger = LOG;
        if (logger.isDebugEnabled()) {
            logger.debug("getting pcscf ip address,fqdn=[" + fqdn + "]");
        }
        // An UnknownHostException here propagates to refreshPcscfAddress. IPv6 results are
        // skipped, so an IPv6-only answer leaves an empty set.
        InetAddress[] dns = InetAddress.getAllByName(fqdn);
        Set<InetAddress> newAddresses = new HashSet<>();
        for (InetAddress addr : dns) {
            if (addr instanceof Inet6Address) {
                LOG.info("skip adding inet6Address=[" + addr + "]");
            } else if (addr instanceof Inet4Address) {
                LOG.info("adding inet4Address=[" + addr + "]");
                newAddresses.add(addr);
            }
        }
        Logger logger2 = LOG;
        if (logger2.isDebugEnabled()) {
            logger2.debug("pcscf ip address list=[" + newAddresses + "]");
        }
        synchronized (this.pcscfAddresses) {
            // Both collections are duplicate-free, so equal size plus containsAll means the same
            // addresses. For example, old [a, b] with new {b, a} is no change, while new {a, c}
            // replaces the list.
            if (this.pcscfAddresses.size() != newAddresses.size() || !this.pcscfAddresses.containsAll(newAddresses)) {
                if (logger2.isDebugEnabled()) {
                    logger2.debug("pcscf ip address list is changed,initial=[" + this.pcscfAddresses.isEmpty() + "]");
                }
                boolean initialConfig = this.pcscfAddresses.isEmpty();
                this.pcscfAddresses.clear();
                // The list takes HashSet iteration order, so indexes are not tied to the DNS
                // answer order.
                this.pcscfAddresses.addAll(newAddresses);
                this.pcscfIndex = this.pcscfAddresses.indexOf(internalIp);
                // On the first fill, the index follows the configured address if it is present.
                // Otherwise, and on every later change, it is random. For example, a first fill of
                // {a, b, c} with b configured keeps b's position; a later change picks any of the
                // three; an empty set gives 0.
                if (this.pcscfIndex == -1 || !initialConfig) {
                    this.pcscfIndex = this.pcscfAddresses.isEmpty() ? 0 : this.random.nextInt(this.pcscfAddresses.size());
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Only BYE and CANCEL are rerouted, and only for NcomFmcB specs whose index reaches the
     * SPEC_NCOM_FMC_B_5 offset.
     */
    private void updateRouteForNetworkMode(SipRequest request) {
        if (!request.isBye() && !request.isCancel()) {
            return;
        }
        int spec = this.framework.getLocalInt(65537);
        // Assumes the session is an ImsChallengeTransaction, which is what this stack's session
        // factories create.
        ImsChallengeTransaction txn = (ImsChallengeTransaction) request.getSession();
        if (SpecTable.isNcomFmcB(spec) && SpecTable.SPEC_NCOM_FMC_B_5 - SpecTable.SPEC_NCOM_FMC_B <= SpecTable.getSpecIndex(spec)) {
            SipUri dest = txn.getDestination(request);
            String host = dest.getHost();
            String transport = dest.getParameter("transport");
            int port = dest.getPort();
            String localRoutingMode = this.framework.getLocalString(196617);
            // A local routing mode starting with "vpn", in any case, checks only the vpn route;
            // anything else, null included, checks the internet route. When the route is allowed,
            // the session's targets switch to the framework's recovery policy URIs, and only the
            // vpn branch also updates the route URI.
            if (localRoutingMode != null && localRoutingMode.toLowerCase().startsWith("vpn")) {
                if (this.framework.isRouteAllowed("vpn", host, port, transport)) {
                    LOG.debug("[ncom b] network mode change found (vpn mode),request[" + request + "] is sent using " + transport + "]");
                    txn.setRemoteTargetUri(this.framework.createRecoveryPolicy());
                    txn.setLocalTarget(this.framework.createRecoveryPolicy());
                    txn.setRemoteUri(this.framework.createRecoveryPolicyWithOffset());
                    txn.updateRouteUri(this.framework.createRecoveryPolicy());
                    return;
                }
                return;
            }
            if (this.framework.isRouteAllowed("internet", host, port, transport)) {
                LOG.debug("[ncom b] network mode change found (internet mode),request[" + request + "] is sent using TLS");
                txn.setRemoteTargetUri(this.framework.createRecoveryPolicy());
                txn.setLocalTarget(this.framework.createRecoveryPolicy());
                txn.setRemoteUri(this.framework.createRecoveryPolicyWithOffset());
            }
        }
    }

    /**
     * Builds a session from the request's dialog fields, with local sequence one past
     * request.getExpires() and remote sequence -1. It points the session at the outbound proxies
     * and adds it to the stack.
     */
    public ImsChallengeTransaction createChallengeTransaction(SipRequest request) {
        SipUri2 destUri = request.getTargetUri();
        String callId = request.getCallId();
        Address from = request.getFrom();
        long cseq = request.getExpires();
        Address to = request.getTo();
        ImsChallengeTransaction challengeTxn = new ImsChallengeTransaction(destUri, callId, from, cseq + 1, to, -1L, this);
        String imsframeworkLocalTag = request.getFrom().getParameter("imsframeworklocaltagname");
        // A From parameter imsframeworklocaltagname overrides the session's local tag and is
        // removed so it is not sent.
        if (imsframeworkLocalTag != null) {
            Logger logger = LOG;
            if (logger.isDebugEnabled()) {
                logger.debug("replace local tag,name=[" + imsframeworkLocalTag + "]");
            }
            challengeTxn.getLocalAddress().setTag(imsframeworkLocalTag);
            request.getFrom().removeParameter("imsframeworklocaltagname");
        }
        challengeTxn.setLocalTarget(getOutboundProxy());
        challengeTxn.setRemoteUri(getSecureOutboundProxy());
        addSession(challengeTxn);
        return challengeTxn;
    }

    /**
     * Returns the current P-CSCF, wrapping a stale index to 0. An empty list gives null and resets
     * the index.
     */
    public InetAddress getPcscfAddress() {
        synchronized (this.pcscfAddresses) {
            if (!this.pcscfAddresses.isEmpty()) {
                if (this.pcscfAddresses.size() <= this.pcscfIndex) {
                    this.pcscfIndex = 0;
                    return this.pcscfAddresses.get(this.pcscfIndex);
                }
                return this.pcscfAddresses.get(this.pcscfIndex);
            }
            this.pcscfIndex = 0;
            return null;
        }
    }

    /**
     * Round-robin advance. For example, with three addresses, index 2 moves to 0, while a stale
     * index past the end resets to 0 without advancing further.
     */
    public InetAddress nextPcscfAddress() {
        synchronized (this.pcscfAddresses) {
            if (!this.pcscfAddresses.isEmpty()) {
                if (this.pcscfAddresses.size() <= this.pcscfIndex) {
                    this.pcscfIndex = 0;
                } else {
                    this.pcscfIndex++;
                    if (this.pcscfIndex == this.pcscfAddresses.size()) {
                        this.pcscfIndex = 0;
                    }
                }
                return this.pcscfAddresses.get(this.pcscfIndex);
            }
            this.pcscfIndex = 0;
            return null;
        }
    }

    public void clearPcscfAddresses() {
        synchronized (this.pcscfAddresses) {
            this.pcscfAddresses.clear();
        }
    }

    public boolean isPcscfAddress(InetAddress addr) {
        boolean zContains;
        synchronized (this.pcscfAddresses) {
            zContains = this.pcscfAddresses.contains(addr);
        }
        return zContains;
    }

    TokenValue createHeaderToken() {
        return new TokenValue(this.framework.getLocalString(196610));
    }

    @Override
    protected void forwardMessage(boolean isIncoming, SipRequest request, SipResponse response) throws IOException, SipException {
        if (!isIncoming && request != null) {
            // Outgoing requests only. The header token is added when framework.core's flag is off
            // and the header is absent, then auth headers are added if shouldAddAuthHeaders
            // allows. Incoming messages and responses pass through unchanged.
            if (!isFrameworkCoreEnabled() && request.getHeaderValueOrNull(131159) == null) {
                request.putHeaderValue(131159, createHeaderToken());
            }
            if (shouldAddAuthHeaders(request)) {
                this.authManager.addAuthHeaders(request);
            }
        }
        super.forwardMessage(isIncoming, request, response);
    }

    public boolean isFrameworkCoreEnabled() {
        return this.framework.isEnabled("framework.core", 131077);
    }

    public void setAuthHandler(DigestAuthManager authHandler) {
        this.authManager = authHandler;
    }

    @Override
    protected SipSession newSession(SipRequest request, SipUri2 remoteUri, String callId, Address from, long cSeq, Address to, long rcseq) {
        return new ImsChallengeTransaction(remoteUri, callId, from, cSeq, to, rcseq, this);
    }

    @Override
    protected SipSession newSessionWithContact(SipUri2 remoteUri, String remoteTag, Address from, Address to) {
        return new ImsChallengeTransaction(remoteUri, remoteTag, from, to, this);
    }

    @Override
    protected SipSession newSessionWithLocalIp(SipUri2 remoteUri, Address from, Address to) {
        // The config identifier goes to the constructor that derives a new id from it.
        return new ImsChallengeTransaction(((SessionInfo) getConfig()).getIdentifier(), remoteUri, from, to, this);
    }

    @Override
    public void clear() {
        // Also drops all challenge pairs, so getCancelRequest finds no partner afterwards.
        super.clear();
        synchronized (this.challengeRequests) {
            this.challengeRequests.clear();
        }
    }

    // A bridge session gets the event first, then every other session
    @Override
    protected void handleOutboundEvent(OutboundEvent event) {
        String regId = event.getReason();
        Connector c = event.getTransaction();
        String flowToken = event.getTransactionId();
        Logger logger = LOG;
        boolean bTraceEnabled = logger.isTraceEnabled();
        SipSessionBase firstSession = null;
        if (bTraceEnabled) {
            String connId = c == null ? null : c.getId().toString();
            logger.trace("sip outbound event received,subtype=[" + event.getSubType() + "],regId=[" + regId + "],flowToken=[" + flowToken + "],connectorId=[" + connId + "]");
        }
        // Only the first BridgeSession found gets the early delivery. It is marked even if it has
        // no handler, and the second loop skips it, so no session is told twice.
        for (SipSessionBase dlg : getTransactions()) {
            if (!(dlg instanceof BridgeSession)) {
                continue;
            }
            EventHandler m = dlg.getHandler();
            if (m != null) {
                TransactionEvent.SubType subType = event.getSubType();
                if (OutboundEvent.OutboundEventType.CREATED == subType) {
                    m.onConnectorAdded(regId, flowToken, c);
                } else if (OutboundEvent.OutboundEventType.CLOSED == subType) {
                    m.onConnectorRemoved(regId, flowToken, c);
                } else if (OutboundEvent.OutboundEventType.STARTED == subType) {
                    m.onSipOutboundStarted();
                } else if (OutboundEvent.OutboundEventType.STOPPED == subType) {
                    m.onSipOutboundStopped();
                } else if (OutboundEvent.OutboundEventType.IOERROR == subType) {
                    // An IO error is reported to handlers as a stopped stack.
                    m.onStackStopped();
                } else {
                    LOG.warn("Unexpected SIP outbound event,subtype=[" + subType + "]");
                }
            }
            firstSession = dlg;
            break;
        }
        for (SipSessionBase dlg2 : getTransactions()) {
            if (firstSession == null || dlg2 != firstSession) {
                EventHandler m2 = dlg2.getHandler();
                if (m2 != null) {
                    TransactionEvent.SubType subType2 = event.getSubType();
                    if (OutboundEvent.OutboundEventType.CREATED == subType2) {
                        m2.onConnectorAdded(regId, flowToken, c);
                    } else if (OutboundEvent.OutboundEventType.CLOSED == subType2) {
                        m2.onConnectorRemoved(regId, flowToken, c);
                    } else if (OutboundEvent.OutboundEventType.STARTED == subType2) {
                        m2.onSipOutboundStarted();
                    } else if (OutboundEvent.OutboundEventType.STOPPED == subType2) {
                        m2.onSipOutboundStopped();
                    } else if (OutboundEvent.OutboundEventType.IOERROR == subType2) {
                        m2.onStackStopped();
                    } else {
                        LOG.warn("Unexpected SIP outbound event,subtype=[" + subType2 + "]");
                    }
                }
            }
        }
    }

    @Override
    protected void processOutgoingRequest(SipRequest request) throws IOException, SipException {
        int spec = this.framework.getLocalInt(65537);
        // For NcomFmc specs with an index above 2, a REGISTER may instead cause quickRecover(2) to
        // be scheduled with a delay of 1000, and the REGISTER itself is then not sent.
        if (SpecTable.isNcomFmc(spec) && SpecTable.getSpecIndex(spec) > 2 && request.isRegister()) {
            synchronized (this.pcscfAddresses) {
                if (refreshPcscfAddress(request)) {
                    TimerTask recoveryTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            ImsSipStack.LOG.info("pcscf addresses changed, starting quick recovery");
                            ImsSipStack.this.framework.quickRecover(2);
                        }
                    };
                    this.framework.scheduleOnce(recoveryTimerTask, 1000L);
                    return;
                }
            }
        }
        ImsChallengeTransaction txn = (ImsChallengeTransaction) request.getSession();
        updateRouteForNetworkMode(request);
        // The request URI and route set come from the session after any network-mode rerouting, so
        // they use the updated targets.
        request.setRequestUri(txn.getDestination(request));
        txn.attachRouteSet(request);
        // A CANCEL from a slave, marked by findSlaveTransaction, is rebuilt here rather than sent
        // as received.
        if (request.isCancel() && request.getAttribute("imsframeworkslavemessage") != null) {
            request.getFrom().removeParameter("imsframeworklocaltagname");
            TransactionId txId = TransactionId.createServerId(request).withMethod(2);
            // A request stored on the session under this transaction id string (dispatchResponse
            // stores challenged originals this way) is forked and sent in place of the CANCEL.
            SipRequest cancelReq = (SipRequest) txn.getAttribute(txId.toString());
            if (cancelReq != null) {
                Logger logger = LOG;
                if (logger.isDebugEnabled()) {
                    logger.debug("transaction is terminated for received cancel from slave,transactionId=[" + txId + "]");
                }
                super.processOutgoingRequest(cancelReq.forkInSession());
                return;
            }
            SipRequest inviteToCancel = txn.getLastInvite();
            if (inviteToCancel == null) {
                // Without a prior INVITE on this session there is nothing to cancel, so sending
                // fails.
                throw new IOException("no invite request to cancel");
            }
            ViaHeader inviteVia = inviteToCancel.getViaHeader();
            ViaHeader viaHeader = request.getViaHeader();
            // Copies the INVITE's Via host, port and transport so the CANCEL matches it, with a
            // fixed branch value.
            viaHeader.setHost(inviteVia.getHost());
            viaHeader.setPort(inviteVia.getPort());
            viaHeader.setTransport(inviteVia.getTransport());
            viaHeader.setBranch("_dummy_");
            if (SpecTable.isNcomFmc(spec) && SpecTable.getSpecIndex(spec) > 2) {
                RecoveryTransactionManager txManager = this.framework.getTransactionManager();
                // The INVITE is registered with the recovery transaction manager once per
                // transaction id.
                if (txManager.getRecoveredTxn(txId) == null) {
                    txManager.addRecoveredTxn(txId, inviteToCancel);
                }
            }
        }
        // The marker parameter is stripped from every request before sending.
        request.getFrom().removeParameter("imsframeworklocaltagname");
        super.processOutgoingRequest(request);
        // Recorded only after super succeeds; an exception leaves the previous INVITE in place.
        if (request.isInvite()) {
            txn.setLastInvite(request);
        }
    }

    @Override
    protected void dispatchResponse(SipResponse response) {
        Logger logger = LOG;
        if (logger.isDebugEnabled()) {
            logger.debug("dispatching response,res=[" + response + "]");
        }
        // A default-realm challenge is answered here only when config flag 131073 is on.
        // isDefaultRealmChallenge runs first regardless, so its default-realm update happens even
        // when the flag is off.
        if (isDefaultRealmChallenge(response) && ((SessionInfo) getConfig()).isEnabled(131073)) {
            if (logger.isDebugEnabled()) {
                logger.debug("hooked " + response.getStatusCode() + " for default realm");
            }
            try {
                this.authManager.handleChallenge(response);
                SipRequest retryRequest = response.createSubsequentRequest();
                synchronized (this.challengeRequests) {
                    // If the challenged request is itself a retry, the map yields its original,
                    // which stays the anchor. Otherwise the challenged request is the original and
                    // is stored on the session under its transaction id. For example, INVITE A
                    // challenged gives retry B, pairing A and B; B challenged gives retry C,
                    // pairing A and C, so CANCEL lookups from A reach the newest retry.
                    WeakReference<SipRequest> origRef = this.challengeRequests.get(response.getRequest());
                    SipMessage origRequest = origRef == null ? null : origRef.get();
                    if (origRequest == null) {
                        origRequest = response.getRequest();
                        String origReqBranch = origRequest.getTransaction().getId().toString();
                        response.getSession().setAttribute(origReqBranch, origRequest);
                    }
                    ((WeakHashMap) this.challengeRequests).put(origRequest, new WeakReference<>(retryRequest));
                    ((WeakHashMap) this.challengeRequests).put(retryRequest, new WeakReference<>(origRequest));
                }
                // Passed to setReceivedTime and logged as the delay: 500 for a 401 to an INVITE, 0
                // otherwise.
                long timerF = 0;
                if (response.isInvite() && response.getStatusCode() == 401) {
                    timerF = 500;
                }
                if (logger.isTraceEnabled()) {
                    logger.trace("send challenge request,req=[" + retryRequest + "], delay=[" + timerF + "]");
                }
                try {
                    retryRequest.setReceivedTime(timerF);
                    // This attribute is what shouldAddAuthHeaders checks for access-VoIP specs.
                    retryRequest.setAttribute("credential", Boolean.TRUE);
                    retryRequest.send();
                } catch (IOException e) {
                    LOG.warn("failed to send retry request", e);
                    // A send failure becomes a network IO error event. Either way, the challenge
                    // response is not dispatched further.
                    handleEvent(new TransactionEvent(TransactionEvent.EventType.Error, TransactionEvent.ErrorSubType.NETWORK_IO, retryRequest, null));
                }
                return;
            } catch (AuthException e2) {
                // On an auth failure, the challenge response falls through to normal dispatch.
                LOG.info("Authentication failed", e2);
            }
        } else if (response.getStatusCode() != 401 && response.getStatusCode() != 407) {
            // Error counts are reset for any status other than 401 and 407; challenges not handled
            // here leave the counts as they are.
            this.authManager.resetErrorCounts(response.getStatusCode());
        }
        super.dispatchResponse(response);
    }

    SipRequest getCancelRequest(SipRequest request) {
        SipRequest sipRequest;
        synchronized (this.challengeRequests) {
            // Null when no pair was recorded or the partner has been collected.
            WeakReference<SipRequest> ref = this.challengeRequests.get(request);
            sipRequest = ref == null ? null : ref.get();
        }
        return sipRequest;
    }

    /**
     * Marks the request as coming from a slave, which processOutgoingRequest checks for CANCEL. A
     * CANCEL matches a non-cloned session by Call-ID and by local tag equal to its From tag, and
     * returns null when none matches.
     */
    public ImsChallengeTransaction findSlaveTransaction(SipRequest request) {
        request.setAttribute("imsframeworkslavemessage", "true");
        if (request.isCancel()) {
            String callId = request.getCallId();
            String fromTag = request.getFrom().getParameter("tag");
            for (SipSession session : getSessions()) {
                if (session.getCallId().equals(callId) && session.getLocalTag().equals(fromTag) && !session.isCloned()) {
                    return (ImsChallengeTransaction) session;
                }
            }
            return null;
        }
        // Any other request is matched by the superclass lookup.
        return (ImsChallengeTransaction) super.findSessionByKey(request);
    }
}
