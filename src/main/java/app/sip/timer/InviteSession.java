/*
 * Drives one INVITE dialog through a numeric state machine, either as the calling side (uac,
 * started by startSession) or as the called side (uas, built from a received INVITE and answered
 * with ringing, accept or reject). The owner feeds network traffic in through handleRequest,
 * handleResponse and handleSendError. These dispatch on method type and status class to private
 * handlers, which update state, uaMode and the offer/answer negotiation state and report outcomes
 * to the SessionListener. A SessionTimer, when startSessionTimer creates one, calls back through
 * the TimerHost methods to schedule tasks, compute delays and send refreshes. setListener must be
 * called before startSession and before traffic arrives, because most paths call the listener
 * without a null check. terminateSession is the common exit: it drops the timer, unregisters from
 * the InviteHandler, ends the dialog and sets TERMINATED.
 */
package app.sip.timer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.content.Content;
import app.util2.LoggerFactory;
import bus.HeaderRequirement;
import bus.RefresherRole;
import bus.SpecTable;
import bus.TransactionHandler;
import log.Logger;
import net.dravelix.Connector;
import net.dravelix.ConnectorException;
import net.dravelix.TransportException;
import parser.ParseException2;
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

/**
 * <pre>
 * invite dialog FSM management.
 * 
 *   a uac dialog
 *     create   : sending INVITE request
 *     release  : sending BYE request
 *   b uas dialog
 *     create   : receiving INVITE request
 *     release  : receiving BYE request
 * </pre>
 */
public class InviteSession implements SessionTimer.TimerHost {

    private static final Logger log = LoggerFactory.forClass(InviteSession.class);
    /**
     * Shared by all sessions; it supplies the 0–9 second Retry-After values of 500 responses and
     * the starting RSeq value.
     */
    private static Random       random = new Random();

    /**
     * Fixed From used by startSession when privacy is on and the timer mode is not AccessVoip; the
     * AccessVoip case keeps the local URI and only changes the display name.
     */
    private static final Address   anonymousFrom
            = new Address("\"Anonymous\"", new SipUri(1, "anonymous", "anonymous.invalid", -1));
    /**
     * Next number for generateId; it is read and incremented only inside that static synchronized
     * method, so concurrent constructors get distinct ids.
     */
    private static int             sessionCounter = 1;

    // see SessionStateNames
    private int        state              = 0;
    // 0: none, 1: uac, 2: uas
    private int        uaMode             = 0;
    // see NegotiationStateNames
    private int        negotiationState   = 0;
    /**
     * Set by stop when a BYE cannot be sent yet (uas waiting for ACK, or a refresh or
     * renegotiation in flight); handleAckRequest, handleUpdateResponse and handleInvite2xxResponse
     * act on it later. setState clears it on ACTIVE and TERMINATED.
     */
    private boolean    byeRequested       = false;
    /**
     * Selects InviteEvent(3) instead of InviteEvent(2) when a BYE is received, and suppresses
     * onAckReceived; setState clears it together with byeRequested.
     */
    private boolean    terminateOnFailure = false;

    /**
     * Given by the uac constructor and left false for uas; it chooses the Privacy header value and
     * the anonymous From in startSession.
     */
    private boolean    privacyEnabled     = false;
    /**
     * Recomputed by checkUpdateAllowed from the Allow header of each received INVITE, re-INVITE,
     * 1xx and 2xx; when false, refreshes and renegotiations fall back to INVITE and sendUpdate
     * throws.
     */
    private boolean    updateAllowed      = false;
    
    /**
     * -1 until setReliableOptionTag is called; only the values 1 and 2 make this side advertise
     * and use 100rel (Supported header, RSeq, PRACK).
     */
    private int                       reliableOptionTag   = -1;
    /**
     * 0 means no reliable provisional response has been sent yet, so addRseqHeader draws a random
     * start instead of incrementing.
     */
    private long                      rseqValue           = 0;
    // see EarlyUpdateStateNames
    private int                       earlyUpdateState    = 0;
    
    /**
     * Set through setListener; only notifyTermination, notifySuccessResponse, ringing and the flow
     * callbacks tolerate it being null.
     */
    private SessionListener           listener;
    /**
     * Null until startSessionTimer and again after terminateSession, so uses are wrapped in null
     * checks.
     */
    private SessionTimer              sessionTimer;
    /**
     * Set when the owner has already been told of termination (terminateWithBye, sendAutoBye,
     * noAckReceived and the -3 release paths); handleByeResponse then skips its own
     * onSessionTerminated.
     */
    private boolean                   byeSent             = false;
    /**
     * Its write lock makes the read-then-set of negotiationState atomic in setBody, renegotiate
     * and handleUpdateRequestOnDialog; the getter and setter themselves synchronize on this
     * instance.
     */
    private ReentrantReadWriteLock    negotiationLock     = new ReentrantReadWriteLock();
    /**
     * Built once per session by createResolver; computeWatchDelay delegates to it.
     */
    private TimeOffset                resolver;
    
    /**
     * Distinct id from generateId; equals and hashCode rely on it alone.
     */
    private String sessionId;
    private Address localParty;
    private Address remoteParty;
    /**
     * For uac this is the target given to the constructor; for uas it is the dialog's local URI.
     */
    private SipUri2  requestUri;
    /**
     * Null for a uac session until startSession creates the INVITE, and cleared again by
     * terminateSession.
     */
    private SipSession                    dialog;
    /**
     * Last body this side offered or answered; refresh INVITEs resend it and terminateSession
     * clears it.
     */
    private Content                      localBody;
    private InviteHandler          sessionManager;
    /**
     * The INVITE this session sent (uac) or received (uas); accept, ringing and reject answer it,
     * sendCancel forks the CANCEL from it, and handleUnprocessable replaces it with a resent
     * INVITE.
     */
    private SipRequest                   inviteRequest;

    /**
     * create session.(for uac)
     */
    protected InviteSession(Address localParty, Address remoteParty, SipUri2 requestUri, boolean privacyEnabled, InviteHandler manager){
        
        // Calling-side setup: no dialog exists until startSession sends the INVITE, so the parties
        // and request URI come from the caller.
        this.sessionId      = generateId();
        this.localParty     = localParty;
        this.remoteParty    = remoteParty;
        this.requestUri     = requestUri;
        this.dialog                 = null;
        this.sessionManager         = manager;
        this.resolver               = createResolver();
        this.byeRequested           = false;
        this.terminateOnFailure     = false;
        this.privacyEnabled         = privacyEnabled;
        
        log.debug("constructing inviting session");
        // Ends as uac, negotiation NONE and state INACTIVE, the exact values startSession checks.
        setUaMode(1);
        setNegotiationState(0);
        setState(0);
    }

    
    /**
     * create session.(for uas)
     */
    protected InviteSession(SipRequest sipRequest, InviteHandler manager){
        
        // Called-side setup: the parties and request URI are taken from the dialog of the received
        // INVITE.
        inviteRequest       = sipRequest;
        dialog              = sipRequest.getSession();
        sessionId           = generateId();
        localParty          = dialog.getLocalAddress();
        remoteParty         = dialog.getRemoteAddress();
        requestUri          = dialog.getLocalUri();
        sessionManager      = manager;
        resolver            = createResolver();
        byeRequested        = false;
        terminateOnFailure  = false;
        
        // Learns from the INVITE's Allow header whether UPDATE may be sent back later.
        checkUpdateAllowed(sipRequest);
        log.debug("constructing invited session");
        setUaMode(2);
        setNegotiationState(0);
        setState(0);
        
        // An absent or empty body leaves negotiation at NONE, so accept later puts this side's
        // offer in the 200 (lazy negotiation).
        Content contentBody = sipRequest.getContent();
        //the received INVITE carries an offer
        if(contentBody != null && contentBody.getLength() > 0){
            setNegotiationState(1);
        }
    }
    
    /**
     * handles a response to CANCEL.
     */
    private void handleCancelResponse(SipResponse responseMsg){
        // A 487 to the INVITE may already have run terminateSession, which leaves uamode none and
        // TERMINATED; that order is tolerated here instead of throwing.
        if(uaMode == 0 && state == 10){
            log.debug("Dialog is already terminated. Maybe, 487/INV is processed.");
        }
        else{
            if(this.uaMode != 1){
                throw new IllegalStateException(
                        "unexpected UA."
                      + " uamode=[" + RefresherRole.name(uaMode) + "]");
            }
            if(this.state != 8){
                throw new IllegalStateException(
                        "unexpected state."
                      + " sate=[" + SessionStateNames.getName(state) + "]");
            }
        }
        // Whatever the status, nothing is changed here; the session is finished by the INVITE's
        // own final response or by handleSendError.
        if(responseMsg.getStatusCode() >= 200){
            log.info("cancel is in-progress."
                   + " res=[" + responseMsg.getStatusCode() + "/CANCEL]");
        }
    }
    
    /**
     * handles a response to an UPDATE sent in an early dialog.
     * 
     * @param retry true if the request was sent as early renegotiation
     */
    private void handleEarlyUpdateResponse(SipResponse responseMsg, boolean retry){

        // Read once so every 408 branch below tests the same timer mode.
        final int sessionTimerMode = getTimerMode();
        
        int        code              = -1;
        
        {
            // A usable Retry-After (see getRetryAfterSeconds) wins over the status class: for
            // example, 503 with Retry-After 20 ends here with an event that carries 20.
            long seconds = getRetryAfterSeconds(responseMsg);
            if(seconds >= 0){
                notifyTermination(new InviteEvent(responseMsg, seconds));
                return;
            }
        }
        
        // Provisional codes below 200 match no branch below and change nothing.
        code = responseMsg.getStatusCode();
        
        //2xx successful responses
        if(200 <= code && code < 300) {
            // A 2xx only reaches the listener; state and negotiation state are not touched here.
            notifySuccessResponse(responseMsg);
        }
        //3xx redirecting responses
        else if(300 <= code && code < 400) {
            notifyTermination(new InviteEvent(responseMsg));
        }
        //4xx request failure/5xx server failure/6xx global failure
        else if(400 <= code) {
            // 408 in NcomFmc mode with spec index above 2 sends auto-BYE only for a renegotiation
            // (retry true) and otherwise asks the owner to terminate with 0 seconds; in every
            // other mode 408 sends auto-BYE.
            if(408 == code) {
                if(SpecTable.isNcomFmc(sessionTimerMode)){
                    if(SpecTable.getSpecIndex(sessionTimerMode) > 2){
                        if(retry){
                            sendAutoBye();
                        }
                        else{
                            notifyTermination(new InviteEvent(responseMsg, 0L));
                        }
                    }
                    else{
                        sendAutoBye();
                    }
                }
                else{
                    sendAutoBye();
                }
            }
            else if(481 == code) {
                //dialog doesn't exist
                sendAutoBye();
            }
            else {
                notifyTermination(new InviteEvent(responseMsg));
            }
        }
    }

    
    /**
     * handles an INVITE response with status code 400 or above.
     */
    private void handleErrorResponse(SipResponse responseMsg){
        // Error responses to INVITE are valid only on the calling side; the TERMINATED check that
        // follows turns a late error after terminateSession into a no-op.
        if(uaMode != 1){
            throw new IllegalStateException(
                    "unexpected UA."
                  + " uamode=[" + RefresherRole.name(uaMode) + "]");
        }
        if(this.state == 10){
            return;
        }
        
        boolean cancel = false;
        {
            // A 487 while PEND_TEMRINATE means this side's CANCEL took effect, so the owner gets
            // InviteEvent(3) instead of an event built from the response.
            int code = responseMsg.getStatusCode();
            //responding cancel with 487/invite
            if(state == 8 && code == 487){
                cancel = true;
            }
        }
        // Termination runs before the listener call, so the listener already sees state
        // TERMINATED.
        terminateSession();
        if(cancel){
            listener.onEarlyFailure(new InviteEvent(3));
        }
        else{
            listener.onEarlyFailure(new InviteEvent(responseMsg));
        }
    }

    
    /**
     * handles a final non-2xx response to another request.
     */
    private void handleOtherResponse(SipResponse responseMsg){
        // Responses of method type 0 (the type sendSessionInfo creates) go to onInfoResponse; all
        // others go to onResponseReceived.
        int msgType = responseMsg.getMethodType();
        if(msgType == 0){
            listener.onInfoResponse(responseMsg);
        }
        else{
            listener.onResponseReceived(responseMsg);
        }
    }
    
    
    /**
     */
    private void handleInfoRequest(SipRequest requestMsg){
        // Type 0 requests are passed through unchanged; no state is touched and no response is
        // sent here.
        listener.onInfoRequest(requestMsg);
    }
    
    
    /**
     * handles INVITE received within the dialog.
     */
    private void handleReInvite(SipRequest sipRequest){

        log.info("receives Re-INVITE."
               + " state=[" + SessionStateNames.getName(state) + "]"
               + ", uamode=[" + RefresherRole.name(uaMode) + "]");
        // Allow is re-read from the re-INVITE, so the peer can grant or withdraw UPDATE
        // mid-dialog.
        checkUpdateAllowed(sipRequest);

        switch(state) {
            case 2: // PEND_HANDSHAKE1
            case 3: // PEND_HANDSHAKE2
                try{
                    // During the initial handshake a re-INVITE is refused with 500 and a
                    // Retry-After of 0–9 seconds: nextLong % 10 lies in -9..9, and abs maps it to
                    // 0..9.
                    final SipResponse error = sipRequest.createResponse(500);
                    error.setHeader("Retry-After", String.valueOf(Math.abs(random.nextLong() % (long)10)));
                    error.send();
                } catch (Exception e){
                    log.error("failed to send 500 response to Re-INVITE", e);
                }
                break;

            case 4: // ACTIVE
                // This side becomes uas and negotiation moves to OFFER whether or not the
                // re-INVITE has a body.
                setUaMode(2);
                setNegotiationState(1);

                // The timer is restarted only when the owner allows it and SessionTimer accepts
                // the request's timer headers.
                if(listener.isRefreshAllowed(sipRequest)) {
                    if(sessionTimer != null) {
                        if(sessionTimer.handleRefreshRequest(sipRequest)) {
                            log.debug("doInviteRequest: refresh session timer");
                            sessionTimer.startRefresher();
                        }
                    }
                }
                else {
                    log.info("doInviteRequest: skip to refresh session timer");
                }
                break;

            case 5: // PEND_REFRESH
            case 6: // PEND_RENEGOTIATE
            case 7: // PEND_REESTABLISH
                try{
                    // While this side has its own refresh, renegotiation or reestablish pending, a
                    // crossing re-INVITE gets 491.
                    final SipResponse error = sipRequest.createResponse(491);
                    error.send();
                } catch (Exception e){
                    log.error("failed to send 491 response to Re-INVITE", e);
                }
                break;

            case 8: // PEND_TEMRINATE
            case 10: // TERMINATED
                try{
                    // Terminating or terminated dialogs answer 481.
                    final SipResponse error = sipRequest.createResponse(481);
                    error.send();
                } catch (Exception e){
                    log.error("failed to send 481 response to Re-INVITE", e);
                }
                break;

            default:
                // INACTIVE, PEND_NETWORK, PEND_TEMRINATE2 and unknown states throw, and no
                // response is sent.
                throw new IllegalStateException(
                        "unexpected Re-INVITE."
                      + " state=[" + SessionStateNames.getName(state) + "]");
        }
    }
    
    
    /**
     */
    private void handleNotifyRequest(SipRequest requestMsg){
        listener.onNotifyRequest(requestMsg);
    }
    
    
    /**
     * sends BYE after a failed refresh.
     * @param ecode error code passed with the termination event
     */
    private void terminateWithBye(int ecode){
        
        try{
            // State is forced to ACTIVE because sendByeRequest throws on any other state; byeSent
            // is set before sending so that handleByeResponse does not report termination a second
            // time.
            setState(4);
            byeSent = true;
            sendByeRequest();
            // The owner is told right away with the given code, whether the BYE went out or
            // terminateSession had to run after an IOException.
            listener.onSessionTerminated(new InviteEvent(2, ecode));
        }
        catch(IOException e){
            log.error("failed to send auto-BYE", e);
            terminateSession();
            listener.onSessionTerminated(new InviteEvent(2, ecode));
        }
    }
    
    
    /**
     */
    private void handlePrackRequest(SipRequest sipRequest) {
        // On the called side a PRACK is always answered 200; RSeq is not checked here, and a send
        // failure is only logged.
        if(uaMode != 2) {
            throw new IllegalStateException(
                    "doPrackRequest: unexpected UA."
                  + " uamode=[" + RefresherRole.name(uaMode) + "]");
        }
        try{
            sipRequest.createResponse(200).send();
        } catch(IOException e){
            log.error("Failed to send 200/PRACK response", e);
        }
    }
    
    
    /**
     * releases the session; BYE is sent only for the uas side.
     */
    private void sendAutoBye(){
        
        try{
            // uaMode is read before setState(4), because entering ACTIVE resets uaMode to none.
            final boolean uas = uaMode == 2;
            
            setState(4);

            if(uas){
                byeSent = true;
                sendByeRequest();
            }
            // On the calling side no BYE is sent and the state stays ACTIVE; in both cases the
            // owner is notified immediately instead of after a BYE response.
            listener.onSessionTerminated(new InviteEvent(2));
        }
        catch (IOException e) {
            log.error("failed to send auto-BYE", e);
            terminateSession();
            listener.onSessionTerminated(new InviteEvent(2));
        }
    }
    
    
    /**
     * send update request(without session information)
     */
    private void sendUpdate(int updType) throws IOException {
        log.info("send update. method=[" + SipMethods.methodName(updType) + "]");

        // Allowed only before the dialog is confirmed (INACTIVE, PEND_HANDSHAKE1 or
        // PEND_HANDSHAKE2); later states are rejected with an exception.
        if(this.getState() != 0
        &&   2 != this.getState()
        &&   3 != this.getState()){
                throw new RuntimeException(
                    "update without body is not supported on a confirmed dialog");
        }
        if(!updateAllowed){
            throw new IllegalStateException("UPDATE not allowed");
        }

        // A stored localBody is still attached if present, and negotiation then moves to OFFER.
        final SipRequest sipRequest = dialog.createRequest(updType);
        if(localBody != null){
            sipRequest.setContent(localBody);
            setNegotiationState(1);
        }

        listener.onRequestSending(sipRequest);
        sipRequest.send();
    }
    

    /**
     * handles a final response to a refresh request.
     * @return true if further processing of the response is to be skipped
     */
    private boolean handleRefreshResponse(SipResponse responseMsg) throws IOException {
        
        // Without a session timer nothing is handled here, and the false result lets the caller
        // continue with its normal processing.
        if(sessionTimer == null){
            return false;
        }
        
        final int sessionTimerMode = getTimerMode();
        
        {
            // A retryable Retry-After stops refreshing in any state, but ends processing early
            // only in PEND_REFRESH or PEND_RENEGOTIATE; otherwise the status class is still
            // examined.
            long seconds = getRetryAfterSeconds(responseMsg);
            if(seconds >= 0){
                sessionTimer.stopRefresher();
                if(state == 5
                   ||  state == 6){
                    notifyTermination(new InviteEvent(responseMsg, seconds));
                    return true;    
                }
            }
        }
        log.debug("doRefreshResponse: res=[" + responseMsg + "]");
        
        final int code           = responseMsg.getStatusCode();
        // Dispatch uses the hundreds digit; for example, 422 / 100 = 4.
        final int codeFirstDigit = code / 100;

        switch(codeFirstDigit){
            case 2:
                // A 2xx hands the new timer values to SessionTimer and restarts the refresher;
                // false lets the caller still ACK the INVITE or finish the UPDATE.
                sessionTimer.onRefreshResponse2xx(responseMsg);
                sessionTimer.startRefresher();
                return false;
            case 3:
                log.info("stop refresher. res=[" + responseMsg + "]");
                sessionTimer.stopRefresher();
                
                // During the handshake or termination a 3xx is left to the caller's normal
                // handling; in other states the owner is asked to terminate and processing stops.
                if(state == 2 
                   || state == 3 
                   || state == 8) {
                    return false;
                }
                if(state == 6){
                    listener.onTerminationRequest(new InviteEvent(responseMsg));
                }
                else {
                    listener.onTerminationRequest(new InviteEvent(responseMsg));
                }
                return true;
            case 4:
                // A 408 gets the special release only in NcomFmc mode with spec index above 2, and
                // only for an UPDATE refresh sent in PEND_REFRESH; every other 408 falls through
                // to the shared 408/481 path below.
                if(408 == code){
                    if(SpecTable.isNcomFmc(sessionTimerMode)){
                        if(SpecTable.getSpecIndex(sessionTimerMode) > 2){
                            if(isRefreshRejected(responseMsg)){
                                sessionTimer.stopRefresher();
                                notifyTermination(
                                        new InviteEvent(responseMsg, 0L));
                                return true;
                            }
                        }
                    }
                }
                else if(422 == code){
                    // 422 goes to handleUnprocessable, which either resends with timer values
                    // SessionTimer accepts or terminates the session.
                    handleUnprocessable(responseMsg);
                    return true;
                }
                else if(481 != code){
                    // 491 ends a renegotiation, or a refresh sent as UPDATE, through the owner; a
                    // 491 to a refresh re-INVITE continues like any other 4xx.
                    if(491 == code){
                        sessionTimer.stopRefresher();
                        if(state == 6){
                            listener.onTerminationRequest(new InviteEvent(responseMsg));
                            return true;
                        }
                        if(state == 5 && 10 == responseMsg.getMethodType()){
                            listener.onTerminationRequest(new InviteEvent(responseMsg));
                            return true;
                        }
                    }
                    log.info("stop refresher. res=[" + responseMsg + "]");
                    sessionTimer.stopRefresher();
                    
                    if(state == 2 
                       || state == 3 
                       || state == 8) {
                        return false;
                    }
                    if(state == 6){
                        listener.onTerminationRequest(new InviteEvent(responseMsg));
                    }
                    else {
                        listener.onTerminationRequest(new InviteEvent(responseMsg));
                    }
                    return true;
                }
                //408 and 481 release the session
                log.info("stop refresher. res=[" + responseMsg + "]");
                sessionTimer.stopRefresher();
                // Worked case: a 481 to a refresh in PEND_REFRESH under NcomFmc mode stops the
                // refresher, sends BYE through terminateWithBye(-3) and returns true; in other
                // modes only the owner is notified with -3, and no BYE is sent.
                if(state == 2
                  ||state == 3) {
                    return false;
                }
                log.warn("refresh or renegotiate failed. res=[" + responseMsg + "]");
                if(SpecTable.isNcomFmc(getTimerMode())){
                    terminateWithBye(-3);
                }
                else{
                    // byeSent records that the owner has already been notified of termination.
                    byeSent = true;
                    listener.onSessionTerminated(new InviteEvent(2, -3));
                }
                return true;
            default:
                // Other classes, such as 5xx and 6xx, get no timer handling and are left to the
                // caller.
                return false;
        }
    }
    
    
    /**
     * send update(with session information). ie. SDP
     * 
     * in an early dialog the request is sent only after the answer is received.
     */
    private void sendUpdateWithBody(int updType, Content contentBody) throws IOException {
        log.info("send update. method=[" + SipMethods.methodName(updType) + "]");
        
        // Outside the early states, the update is a renegotiation that moves this side to uac and
        // PEND_RENEGOTIATE.
        if(2 != this.getState()
        &&   3 != this.getState()){
            // AccessVoip mode picks the method from the body: none gives UPDATE (10), a body gives
            // INVITE (2); missing UPDATE permission then forces INVITE in any mode.
            if(SpecTable.isAccessVoip(getTimerMode())){
                if(contentBody == null){
                    updType = 10;
                }
                else{
                    updType = 2;
                }
            }
            if(!updateAllowed){
                updType = 2;
            }

            final SipRequest sipRequest = dialog.createRequest(updType);
            if(contentBody != null){
                sipRequest.setContent(contentBody);
                setNegotiationState(1);
            }
            
            // An INVITE gets the full session headers (100rel, Privacy, timer); an UPDATE gets
            // only the timer headers.
            if(2 == updType){
                addSessionHeaders(sipRequest);
            }
            else if(10 == updType){
                applySessionTimerRequest(sipRequest);
            }
            
            listener.onRequestSending(sipRequest);
            
            // uaMode and state are set before sending so that the response handlers, which test
            // state 6, route the reply to handleRenegotiateResponse.
            setUaMode(1);
            setState(6);
            sipRequest.send();
        }
        else{
            log.debug("uamode=[" + RefresherRole.name(uaMode) + "]"
                        + ",nego=[" + NegotiationStateNames.getName(getNegotiationState()) + "]");
            
            // In an early dialog a new offer is accepted only after the previous answer arrived
            // (negotiation ANSWER); the session state is left unchanged.
            if(2 != getNegotiationState()){
                throw new RuntimeException(
                    "update with body is not supported on a early dialog");
            }
            
            final SipRequest sipRequest = dialog.createRequest(updType);
            if(contentBody != null){
                sipRequest.setContent(contentBody);
                setNegotiationState(1);
            }
            
            listener.onRequestSending(sipRequest);
            sipRequest.send();
        }
    }

    
    /**
     * handles a final response to a renegotiation request.
     * @return true if further processing of the response is to be skipped
     */
    private boolean handleRenegotiateResponse(SipResponse responseMsg){
        
        {
            // With a retryable Retry-After the refresher stops, the owner is asked to terminate
            // with the delay, and the session returns to ACTIVE.
            long seconds = getRetryAfterSeconds(responseMsg);
            if(seconds >= 0){
                if(sessionTimer != null){
                    sessionTimer.stopRefresher();
                }
                notifyTermination(new InviteEvent(responseMsg, seconds));
                setState(4);
                return true;
            }
        }

        log.debug("doRenegotiateResponse: res=[" + responseMsg + "]");

        final int code           = responseMsg.getStatusCode();
        // Only 2xx counts as success; for example, a 200 restarts the refresher with the
        // response's timer values.
        final boolean codeMatch  = (code / 100) == 2;

        if(codeMatch) {
            if(sessionTimer != null){
                sessionTimer.onRefreshResponse2xx(responseMsg);
                sessionTimer.startRefresher();
            }
        }
        else {
            // In NcomFmcC mode, handshake and termination states leave the response to the caller,
            // 481 reports termination directly with -3, and any other failure asks the owner to
            // terminate and returns to ACTIVE. Other modes only ask the owner and let the caller
            // continue.
            if(SpecTable.isNcomFmcC(getTimerMode())){
                if(state == 2 
                    || state == 3 
                    || state == 8) {
                    return false;
                }
                //with 481 only terminate session
                if(481 == code){
                    log.warn("refresh or renegotiate failed. res=[" + responseMsg + "]");
                    byeSent = true;
                    listener.onSessionTerminated(new InviteEvent(2, -3));
                    return true;
                }
                listener.onTerminationRequest(new InviteEvent(responseMsg));
                setState(4);
                return true;
            }
            else{
                listener.onTerminationRequest(new InviteEvent(responseMsg));
            }
        }
        return false;
    }
    
    
    /**
     * handles UPDATE received from the remote party.
     */
    private void handleUpdateRequest(SipRequest sipRequest) {
        switch(state){
            case 2: // PEND_HANDSHAKE1
            case 3: // PEND_HANDSHAKE2
                {
                    // During the handshake, an UPDATE with a body carries an offer, and what
                    // happens depends on the negotiation state.
                    final Content contentBody = sipRequest.getContent();
                    if(contentBody != null
                       && contentBody.getLength() > 0){
                        final int negotiationState = getNegotiationState();
                        switch(negotiationState){
                            // With no negotiation yet, the body is taken as the first offer.
                            case 0:
                                log.warn("TODO - lazy negotiation is required");
                                setNegotiationState(1);
                                break;
                            // Glare with this side's pending offer: the calling side answers 491,
                            // the called side answers 500 with a 0–9 second Retry-After, and
                            // onUpdateRequest is not called.
                            case 1:
                                //an offer is already pending
                                if(uaMode == 1){
                                    log.debug("got unexpected UPDATE request with offer");
                                    try{
                                        final SipResponse error = sipRequest.createResponse(491);
                                        error.send();
                                    } catch (Exception e){
                                        log.error("failed to send 491 response to UPDATE", e);
                                    }
                                    return;
                                }
                                else if(uaMode == 2){
                                    log.debug("got unexpected UPDATE request with offer");
                                    try{
                                        final SipResponse error = sipRequest.createResponse(500);
                                        error.setHeader("Retry-After", String.valueOf(Math.abs(random.nextLong() % (long)10)));
                                        error.send();
                                    } catch (Exception e){
                                        log.error("failed to send 500 response to UPDATE", e);
                                    }
                                    return;
                                }
                                break;
                            // After a completed exchange the body is logged as a target refresh,
                            // and negotiation stays ANSWER.
                            case 2:
                                log.info("got target refresh request");
                                break;
                            default:
                                log.warn("unexpected negotiation state."
                                        + " state=[" + NegotiationStateNames.getName(negotiationState) + "]");
                        }
                    }
                    // Reached for every handshake UPDATE except glare, with or without a body.
                    listener.onUpdateRequest(sipRequest);
                }
                break;
            // Confirmed-dialog states use the glare and session-timer logic of
            // handleUpdateRequestOnDialog.
            case 4: // ACTIVE
            case 5: // PEND_REFRESH
            case 6: // PEND_RENEGOTIATE
            case 7: // PEND_REESTABLISH
                handleUpdateRequestOnDialog(sipRequest);
                break;
            default:
                // INACTIVE, PEND_NETWORK, the terminating states and TERMINATED answer 481.
                try{
                    final SipResponse error = sipRequest.createResponse(481);
                    error.send();
                } catch (Exception e){
                    log.error("failed to send 481 response to UPDATE", e);
                }
                break;
        }
    }
    
    
    /**
     * handle update for in-dialog request.
     */
    private void handleUpdateRequestOnDialog(SipRequest sipRequest){
        
        final Content contentBody = sipRequest.getContent();
        // Stays NONE when the UPDATE has no body, so a body-less UPDATE skips the glare check and
        // is treated only as a session refresh.
        int negotiationState = 0;
        
        if(contentBody != null && contentBody.getLength() > 0){
            try{
                // The check and the move to OFFER happen under the write lock, so renegotiate or
                // setBody cannot change the state between them.
                negotiationLock.writeLock().lock();
                negotiationState = getNegotiationState();
                // ANSWER or NONE: the peer's body becomes the new offer; OFFER: a negotiation is
                // already running, and the value read drives the glare response below.
                if(2 == negotiationState
                    || negotiationState == 0){
                    setNegotiationState(1);
                }
                else{
                    log.debug("doUpdateRequestOnDialog: another negotiation is on-going");
                }
            }
            finally{
                negotiationLock.writeLock().unlock();
            }
            //glare: our own offer is still pending
            if(negotiationState == 1){
                // Glare handling mirrors the early case, with 491 as uac and 500 with Retry-After
                // as uas; with uaMode none nothing is sent, but the method still returns.
                if(uaMode == 1){
                    sendRequestPending(sipRequest);
                }
                else if(uaMode == 2){
                    sendServerError(sipRequest);
                }
                return;
            }
        }
        
        // The timer is refreshed only when the owner allows it and SessionTimer accepts the
        // headers; no response is sent and onUpdateRequest is not called on this path.
        if(listener.isRefreshAllowed(sipRequest)) {
            if(sessionTimer != null){
                if(sessionTimer.handleRefreshRequest(sipRequest)) {
                    log.debug("doUpdateRequest: refresh session timer");
                    sessionTimer.startRefresher();
                }
            }
        }
        else {
            log.info("doUpdateRequest: skip to refresh session timer");
        }
    }
    
    
    /**
     * handles a response to UPDATE.
     */
    private void handleUpdateResponse(SipResponse responseMsg) throws IOException {

        // A stop() during refresh or renegotiation set byeRequested; the next UPDATE response of
        // any class then triggers the BYE, going through ACTIVE because sendByeRequest requires
        // that state.
        if(byeRequested){
            setState(4);
            try{
                sendByeRequest();
            }
            catch(Exception e){
                log.error("failed to send BYE on receiving UPDATE response", e);
                terminateSession();   
                listener.onSessionTerminated(new InviteEvent(2));
            }
            return;
        }
        
        // An early renegotiation (started by renegotiate in PEND_HANDSHAKE2) is handled as a
        // retry; the flag is cleared only on a final response, so a 1xx keeps it pending.
        if(1 == getEarlyUpdateState()){
            handleEarlyUpdateResponse(responseMsg, true);
            if(responseMsg.getStatusCode() >= 200){
                setEarlyUpdateState(0);
            }
            return;
        }
        
        // An UPDATE sent before the dialog is confirmed is not a retry, so in NcomFmc mode above
        // spec index 2 a 408 to it is reported instead of sending BYE.
        if(getState() == 0
            || 2 == getState()
            || 3 == getState()){
            handleEarlyUpdateResponse(responseMsg, false);
            return;
        }
        
        if(responseMsg.getStatusCode() < 200){
            log.debug("skip provisional response. res=[" + responseMsg + "]");
            return;
        }
        
        // PEND_RENEGOTIATE replies go to handleRenegotiateResponse and every other state to
        // handleRefreshResponse; a true result means the session was already released or handed to
        // the owner.
        if(6 == getState()){
            if(handleRenegotiateResponse(responseMsg)){
                log.debug("skip response process. res=[" + responseMsg + "]");
                return;
            }
        }
        else{
            if(handleRefreshResponse(responseMsg)){
                log.debug("skip response process. res=[" + responseMsg + "]");
                return;
            }
        }

        // Otherwise the UPDATE transaction is over and the dialog returns to ACTIVE; the owner
        // sees only responses that carry a body, such as an SDP answer.
        setState(4);
        if(responseMsg.getContentLength() > 0){
            listener.onResponseReceived(responseMsg);
        }
    }
    
    
    /**
     * notify termination event to session owner(ua).
     */
    private void notifyTermination(InviteEvent event){
        if(listener != null){
            listener.onTerminationRequest(event);
        }
    }
    
    
    /**
     * passes a 2xx response to session owner(ua).
     */
    private void notifySuccessResponse(SipResponse responseMsg){
        if(listener != null){
            listener.onSuccessResponse(responseMsg);
        }
    }
   
    
    /**
     * adds custom headers of session usage to sip request.
     * this method doesn't check method type.
     */
    private void addSessionHeaders(SipRequest sipRequest){
        
        // Supported: 100rel is added when the local option tag is 1 or 2, and Privacy is always
        // set, to id or none.
        if(reliableOptionTag == 2
         || reliableOptionTag == 1){
            sipRequest.addHeaderByName("Supported", "100rel");
        }
        
        if(privacyEnabled){
             sipRequest.setHeader("Privacy", "id");
        }
        else{
            sipRequest.setHeader("Privacy", "none");
        }
        
        if(sessionTimer != null){
            sessionTimer.onOutgoingRequest(sipRequest);
        }
    }
    
    
    /**
     * adds session timer headers to sip response.
     */
    private void applySessionTimerResponse(SipResponse responseMsg){

        if(sessionTimer != null){
            sessionTimer.onResponse(responseMsg);
        }
    }
    
    
    /**
     * adds 100rel and RSeq headers to a provisional response.
     * the first RSeq value is random, later ones are incremented.
     */
    private void addRseqHeader(SipResponse responseMsg){
        
        if(reliableOptionTag == 2
         || reliableOptionTag == 1){
            responseMsg.addHeaderByName("Supported", "100rel");
        }
        
        if(isReliableRequired(responseMsg)){
            responseMsg.addHeaderByName("Require", "100rel");
            
            // The start value is the top 31 bits of nextLong plus one, so it lies in 1..2^31 and
            // never equals the 0 that means unset; for example, a shifted value of 41 gives RSeq
            // 42, and the next reliable 1xx gets 43.
            if(rseqValue == 0){
                rseqValue = (random.nextLong() >>> (64-31)) + 1;
            }
            else{
                rseqValue++;
            }
            responseMsg.setHeader("RSeq", String.valueOf(rseqValue));
        }
    }
    
    
    /**
     * adds session timer headers to sip request.
     */
    private void applySessionTimerRequest(SipRequest sipRequest){
        if(sessionTimer != null){
            sessionTimer.onOutgoingRequest(sipRequest);
        }
    }
    
    /**
     */
    private synchronized int getNegotiationState(){
        return negotiationState;
    }

    /**
     * get Retry-After value(in second) from given response.
     * @return seconds if the response is retryable else -1
     */
    private long getRetryAfterSeconds(SipResponse responseMsg){

        // Retry-After header
        final RetryAfter retryAfter = (RetryAfter)responseMsg.getHeader(65605);
        // A missing header or a negative value means the response is not retryable.
        if(retryAfter == null){
            return -1;
        }
        
        final long seconds = retryAfter.getSeconds();
        if(seconds < 0){
            return -1;
        }
        final int sc       = responseMsg.getStatusCode();
        final int mode     = getTimerMode();
        // NcomFmc mode with spec index above 2 honours Retry-After on every status except 481; for
        // example, 408 with Retry-After 5 yields 5.
        if(SpecTable.isNcomFmc(mode)){
            if(SpecTable.getSpecIndex(mode) > 2){
                if(481 == sc){
                    return -1;
                }
                return seconds;
            }
        }
        // Other modes honour it only for the listed statuses: 486 with Retry-After 30 yields 30,
        // while 487 with the same header yields -1.
        if(404 == sc
           || 413 == sc
           || 480 == sc
           || 486 == sc
           || 500 == sc
           || 503 == sc
           || 600 == sc
           || 603 == sc
           ){
            return seconds;
        }
        return -1;
    }

    
    /**
     */
    private int getTimerMode(){
        // The mode is read from the InviteHandler on every call rather than cached in the session.
        return sessionManager.getSessionTimer();
    }
    
    /**
     * check 100rel is required by the request of the response.
     * @param responseMsg 'responseMsg'
     * @return true if required.
     */
    private boolean isReliableRequired(SipResponse responseMsg){
        
        // Local support (tag 1 or 2) is required first. AccessVoip mode then looks for 100rel only
        // in the request's Require header; other modes accept it in Supported or Require.
        if(reliableOptionTag != 2
          && reliableOptionTag != 1){
            return false;
        }
        // 201457730: Require, 235012178: Supported
        if(SpecTable.isAccessVoip(getTimerMode())){
            return responseMsg.getRequest().hasOptionTag(201457730, "100rel");
        }
        else{
            return (responseMsg.getRequest().hasOptionTag(235012178, "100rel")
                    || responseMsg.getRequest().hasOptionTag(201457730, "100rel")
                   );
        }
    }
    
    
    /**
     * @return true if the message belongs to an UPDATE sent as a pending refresh.
     */
    private boolean isRefreshRejected(SipMessage response){
        // True only for an UPDATE-typed message while PEND_REFRESH, meaning a refresh sent as
        // UPDATE; the 408 handling depends on it.
        return 10 == response.getMethodType() && state == 5;
    }
    
    
    /**
     * check negotiation state of the sip session.
     */
    private synchronized void checkNegotiationState(int expected){
        // Only expected == 1 is checked against a pending offer: starting a new offer while in
        // OFFER throws, NONE and ANSWER pass, and FAIL or any unknown value throws whatever is
        // expected.
        int current = getNegotiationState();
        switch(current){
        case 0:
            break;
        case 1:
            if(expected == 1){
                throw new IllegalStateException("failed to change offer state : no answer");
            }
            break;
        case 2:
            break;
        default:
            throw new IllegalStateException("session failed");
        }
    }
    
    
    /**
     * determines update request is acceptable by the remote party. 
     */
    private void checkUpdateAllowed(SipMessage sipMessage){
        // Reset first, so a message without Allow, or with an unparsable one, leaves UPDATE
        // disallowed.
        updateAllowed = false;
        /** check "Allow" header. if UPDATE method is allowed in "Allow" header
         *  set updateAllowed to 'true'
         *  or, leave updateAllowed to 'false'
         */
        try{
            final HeaderField header = sipMessage.getHeaderEntry(201457671);
            // The Allow header's method set must contain code 10, the UPDATE code used throughout
            // this class.
            if(header != null && header.toMethodSet().containsCode(10)){
                updateAllowed = true;
            }
        }
        catch(ParseException2 e) {
            log.error("failed to parse ALLOW header", e);
        }
        log.info("UPDATE allowed=[" + updateAllowed + "]");
    }
   
    /**
     * generate serial, session ID.
     * @return session ID
     */
    private synchronized static String generateId(){
        // Zero-padded to at least four digits: the first session gets isession-0001, and the
        // 10000th gets isession-10000.
        final String id = String.format("isession-%04d", sessionCounter);
        sessionCounter++;
        return id;
    }
    
    /**
     *  initialize time offset resolver.
     */
    private static TimeOffset createResolver(){
        TimeOffset ret = null;
        // SubtractTenOffset is built through its no-arg constructor by reflection; any failure is
        // logged and MinusOneOffset is used instead, so the result is never null.
        try{
            Class<?> target = SubtractTenOffset.class;
            final Constructor<?> con  = target.getDeclaredConstructor();
            ret = (TimeOffset)con.newInstance();
            log.debug("load resolver class");
        }
        catch(Exception e){
            log.warn("failed to load resolver class. use default resolver.", e);
        }
        if(ret == null){
            ret = new MinusOneOffset();
        }
        return ret;
    }
    
    
    /**
     */
    private void sendByeRequest() throws IOException {
        // Callers must put the session into ACTIVE first, and several do setState(4) just before
        // calling, which also resets uaMode and negotiation state.
        if(this.state != 4) {
            throw new IllegalStateException(
                "unexpected state."
              + " sate=[" + SessionStateNames.getName(state) + "]");
        }

        // The refresher is stopped so that no refresh request follows the BYE.
        if(sessionTimer != null){
            sessionTimer.stopRefresher();
        }
        
        final SipRequest   byeRequest = dialog.createRequest(5);
        listener.onRequestSending(byeRequest);
        // uac and PEND_TEMRINATE are set before sending so that handleByeResponse's checks pass
        // when the reply arrives.
        setUaMode(1);
        setState(8);
        byeRequest.send();
    }
   
   
    /**
     * on receiving 1xx-response to INVITE.
     * sends PRACK if 100rel is used and enters the early dialog.
     */
    private void handleEarlyDialogResponse(SipResponse sipResponse){
        // Provisional INVITE responses are valid in the handshake states and in PEND_REFRESH,
        // PEND_RENEGOTIATE or PEND_REESTABLISH, where they answer a re-INVITE.
        if(this.uaMode != 1){
            throw new IllegalStateException(
                    "unexpected UA."
                  + " uamode=[" + RefresherRole.name(uaMode) + "]");
        }
        if(this.state != 2
           &&this.state != 3
           &&this.state != 5
           &&this.state != 6
           &&this.state != 7
        ){
            throw new IllegalStateException(
                    "unexpected state."
                  + " sate=[" + SessionStateNames.getName(state) + "]");
        }
        
        // The 1xx's Allow header decides whether UPDATE can be used in the early dialog.
        checkUpdateAllowed(sipResponse);
        
        final boolean reliableSupported  = (reliableOptionTag == 2
                                           || reliableOptionTag == 1);
        // 235012178: Supported, 201457730: Require
        final boolean reliableRequired   = (sipResponse.hasOptionTag(235012178, "100rel")
                                           || sipResponse.hasOptionTag(201457730, "100rel"));
        
        // PRACK is sent only when both sides agree: local tag 1 or 2, and 100rel in the response's
        // Supported or Require. A failure is logged, and the response is still processed.
        if(reliableSupported && reliableRequired){
            try{
                final SipRequest pack = sipResponse.createPrack();
                pack.send();
            }
            catch(ProxyException e){
                log.error("Failed to create PRACK request", e);
            }
            catch(IOException e){
                log.error("Failed to send PRACK request", e);
            }
        }

        if(state == 2
            || state == 3){
            
            // Only a 1xx arriving in PEND_HANDSHAKE1 looks at the body: with no offer sent (NONE)
            // it is the peer's offer, and with this side's offer pending it is the answer.
            if(state == 2){
                log.info("entering early dialog");
                final Content contentBody = sipResponse.getContent();
                if(contentBody != null
                    && contentBody.getLength() > 0){
                    final int negotiationState = getNegotiationState();
                    switch(negotiationState){
                        case 0:
                            //lazy-negotiation receiving offer
                            log.info("receiving offer for lazy negotiation");
                            setNegotiationState(1);
                            break;
                        case 1:
                            log.info("receiving answer for early dialog");
                            setNegotiationState(2);
                            break;
                        default:
                            log.warn("unexpected negotiation state."
                                    + " state=[" + NegotiationStateNames.getName(negotiationState) + "]");
                    }   
                }
            }
            // Later 1xx in PEND_HANDSHAKE2 only repeat onEarlyDialog; provisional responses to a
            // re-INVITE in states 5–7 end after the PRACK step.
            setState(3);
            listener.onEarlyDialog(sipResponse);
        }
    }
    
    
    /**
     * cancels the sent invite request. 
     */
    private void sendCancel() throws IOException {
        // Without a stored INVITE nothing is sent and the state stays as it was.
        if(this.inviteRequest == null){
            log.warn("failed to create CANCEL because of no INVITE request.");
            return;
        }
        // The CANCEL is derived from the INVITE in the same session; entering PEND_TEMRINATE lets
        // handleErrorResponse recognise the following 487 and lets handleInvite2xxResponse detect
        // a 2xx that crossed the CANCEL.
        final SipRequest cancelRequest = inviteRequest.forkInSession();
        listener.onRequestSending(cancelRequest);
        setState(8);
        cancelRequest.send();
    }
    
    
    /**
     * 1xx response to another request; noop.
     */
    private void handleInfoResponse(SipResponse responseMsg){
    }
    
    
    /**
     * on receiving 2xx/INVITE: sends ACK and completes the dialog.
     * a CANCEL sent before this response is resolved by sending BYE.
     */
    private void handleInvite2xxResponse(SipResponse sipResponse) throws IOException 
    {
        // An unexpected 2xx is still ACKed before the exception is thrown, and a failed ACK also
        // terminates the session.
        if(this.uaMode != 1){
            try {
                sipResponse.createAck().send();
            }
            catch(Exception e){
                log.error("failed to send ACK", e);
                terminateSession();
            }
            throw new IllegalStateException(
                    "unexpected UA."
                  + " uamode=[" + RefresherRole.name(uaMode) + "]");
        }
        
        checkUpdateAllowed(sipResponse);
        
        // Besides the handshake and refresh states, PEND_TEMRINATE is accepted so that a 2xx that
        // crossed this side's CANCEL is still completed.
        if(this.state != 2
            && this.state != 3
            && this.state != 5
            && this.state != 6
            && this.state != 7
            && this.state != 8){
            try {
                sipResponse.createAck().send();
            }
            catch(Exception e){
                log.error("failed to send ACK", e);
                terminateSession();
            }
            throw new IllegalStateException(
                    "unexpected state."
                  + " sate=[" + SessionStateNames.getName(state) + "]");
        }
          
        Content contentBody = sipResponse.getContent();

        if(contentBody != null
            && contentBody.getLength() > 0){
            
            // NONE means the 2xx carries the peer's offer, and listener.negotiateBody supplies the
            // answer for the ACK; OFFER means this is the answer; ANSWER means early SDP already
            // settled it, so the body is ignored.
            final int negotiationState = getNegotiationState();
            switch(negotiationState){
                case 0:
                    log.info("lazy negotiation is required");
                    contentBody = listener.negotiateBody(contentBody);
                    setNegotiationState(1);
                    break;
                case 1:
                    log.debug("got negotiation answer");
                    setNegotiationState(2);
                    contentBody = null;
                    break;
                case 2:
                    log.info("got negotiation answer (ignoring). this answer must be the same with SDP for early dialog");
                    contentBody = null;
                    break;
                default:
                    log.warn("unexpected negotiation state."
                            + " state=[" + NegotiationStateNames.getName(negotiationState) + "]");
                    contentBody = null;
            }
        }
        else{
            log.warn("2xx/INVITE does not have content body");
            contentBody = null;
        }
        
        final SipRequest sipRequest = sipResponse.createAck();

        // With a stop pending, the ACK goes out without a body and onRequestSending is skipped.
        if(!byeRequested){
            if(contentBody != null){
                //lazy-negotiation: our answer goes in the ACK
                log.info("adding body to ACK");
                sipRequest.setContent(contentBody);
                setNegotiationState(2);
                localBody = contentBody;
            }
            listener.onRequestSending(sipRequest);
        }
        
        sipRequest.send();
        
        // oldState is kept because setState(4) overwrites state and clears uaMode and negotiation
        // state.
        int oldState = this.state;
        setState(4);
        // A 2xx after this side's CANCEL: the dialog is confirmed with ACK and immediately
        // released with BYE.
        if(oldState == 8){
            log.info("found race condition between sending CANCEL and 2xx/INVITE");
            try{
                log.debug("send BYE for race condition");
                sendByeRequest();
            }
            catch(Exception e){
                log.error("failed to send BYE for race condition", e);
                terminateSession();
            }
            return;
        }
        
        if(byeRequested){
            try{
                sendByeRequest();
            }
            catch(Exception e){
                log.error("failed to send BYE on receiving INVITE response", e);
                terminateSession();
                if(oldState != 2
                 && oldState != 3){
                    listener.onSessionTerminated(new InviteEvent(2));
                }
                else{
                    listener.onEarlyFailure(new InviteEvent(3));
                }
            }
        }
        else{
            // A 2xx to a re-INVITE goes to onResponseReceived; the initial 2xx (old state
            // PEND_HANDSHAKE1 or 2) is reported through onAckReceived.
            if(oldState != 2
                    && oldState != 3){
                listener.onResponseReceived(sipResponse);
            }
            else{
                listener.onAckReceived(sipResponse);
            }
        }
    }
  
    
    /**
     * send server error(500) to remote party.
     * usage of glare.
     */
    private void sendServerError(SipRequest sipRequest){
        try{
            final SipResponse error = sipRequest.createResponse(500);
            // Retry-After is 0–9 seconds, computed as in handleReInvite.
            error.setHeader("Retry-After", String.valueOf(Math.abs(random.nextLong() % (long)10)));
            error.send();
        } catch (Exception e){
            log.error("failed to send 500 response,request=[" + sipRequest + "]", e);
        }
    }

    
    /**
     * 2xx response to another request.
     */
    private void handleSuccessResponse(SipResponse responseMsg){
        // Type 0 responses go to onInfoResponse, REFER responses to onReferResponse, and all
        // others to onResponseReceived.
        final int msgType = responseMsg.getMethodType();
        if(msgType == 0){
            listener.onInfoResponse(responseMsg);
        }
        else{
            if(responseMsg.isRefer()){
                listener.onReferResponse(responseMsg);
            }
            else{
                listener.onResponseReceived(responseMsg);
            }
        }
    }
    
    /**
     * 3xx response to INVITE.
     */
    private void handleInviteRedirect(SipResponse responseMsg){
        // A 3xx ends the call attempt; the session is terminated before the owner is told through
        // onEarlyFailure.
        if(this.uaMode != 1){
            throw new IllegalStateException(
                    "unexpected UA."
                  + " uamode=[" + RefresherRole.name(uaMode) + "]");
        }
        if(this.state != 2
           &&this.state != 3
           &&this.state != 5
           &&this.state != 6
           &&this.state != 7
        ){
            throw new IllegalStateException(
                    "unexpected state."
                  + " sate=[" + SessionStateNames.getName(state) + "]");
        }
        terminateSession();
        listener.onEarlyFailure(new InviteEvent(responseMsg));
    }
    
    /**
     * send request pending(491) response to remote party.
     * usage of glare.
     */
    private void sendRequestPending(SipRequest sipRequest){
        try{
            final SipResponse error = sipRequest.createResponse(491);
            error.send();
        } catch (Exception e){
            log.error("failed to send 491 response,request=[" + sipRequest + "]", e);
        }
    }


    /**
     * 3xx response to another request; noop.
     */
    private void handleRedirect(SipResponse responseMsg){
    }

    /**
     * Only 0 and 1 are used: renegotiate sets 1 in PEND_HANDSHAKE2, and a final UPDATE response or
     * handleSendError sets it back to 0.
     */
    private void setEarlyUpdateState(int earlyUpdateState){
        if(this.earlyUpdateState != earlyUpdateState){
            log.debug("earlyUpdateState=[" + EarlyUpdateStateNames.getName(this.earlyUpdateState) + "]"
                        + "->[" + EarlyUpdateStateNames.getName(earlyUpdateState) + "]");
            this.earlyUpdateState = earlyUpdateState;
        }
        else{
            log.debug("earlyUpdateState not updated; [" + EarlyUpdateStateNames.getName(earlyUpdateState) + "]");
        }
        log.debug("uamode=[" + RefresherRole.name(uaMode) + "]"
                + ",nego=[" + NegotiationStateNames.getName(getNegotiationState()) + "]");
    }
    
    /**
     * resends the request after 422 if the session timer accepts it.
     */
    private void handleUnprocessable(SipResponse responseMsg) throws IOException {
        // With no timer, or when SessionTimer rejects the 422's values, the attempt ends as an
        // early failure.
        if(sessionTimer == null || !sessionTimer.onRefreshResponse422(responseMsg)){
            terminateSession();
            listener.onEarlyFailure(new InviteEvent(responseMsg));
            return;
        }
        
        // The retry repeats the rejected method in the same dialog: an INVITE reuses the stored
        // INVITE body and session headers, an UPDATE gets only timer headers.
        int sipMethod = responseMsg.getMethodType();
        final SipRequest sipRequest = dialog.createRequest(sipMethod);
                
        if(sipMethod == 2){
            final Content contentBody = inviteRequest.getContent();
            addSessionHeaders(sipRequest);
            if(contentBody != null){
                sipRequest.setContent(contentBody);
            }
        }
        else if(sipMethod == 10){
            applySessionTimerRequest(sipRequest);
        }
        else{
            log.warn("unexpected 422 response."
                    + " res=[" + responseMsg + "]");
        }
        
        listener.onRequestSending(sipRequest);
        
        // The resent INVITE replaces inviteRequest, so sendCancel and later 422 retries work from
        // it.
        if(sipMethod == 2){
            inviteRequest = sipRequest;
        }
        
        sipRequest.send();
    }
    
    /**
     * handles ACK received for a sent 2xx/INVITE.
     */
    private void handleAckRequest(SipRequest sipRequest) {
        
        // A duplicate ACK after the session went ACTIVE is ignored before the uaMode check,
        // because entering ACTIVE already reset uaMode to none.
        final int oldState = this.state;
        if(oldState == 4){
            log.info("doAckRequest: invite session is already active. ignore incoming ACK.");
            return;
        }
        
        if(this.uaMode != 2) {
            throw new IllegalStateException(
                    "doAckRequest: unexpected UA."
                  + " uamode=[" + RefresherRole.name(uaMode) + "]");
        }
        // An ACK is expected after accept (PEND_HANDSHAKE2) or after a 2xx to a re-INVITE in the
        // pending states.
        if(oldState != 3
           &&oldState != 5
           &&oldState != 6
           &&oldState != 7
        ){
            throw new IllegalStateException(
                    "doAckRequest: unexpected state."
                  + " state=[" + SessionStateNames.getName(state) + "]");
        }
        
        // A stop() in PEND_HANDSHAKE2 ends here: the dialog is confirmed and released with BYE at
        // once. If that fails, the owner gets an early failure when the call was never confirmed,
        // and a termination otherwise.
        if(byeRequested){
            setState(4);
            try{
                sendByeRequest();
            }
            catch(Exception e){
                log.error("failed to send BYE on receiving ACK", e);
                terminateSession();
                if(oldState == 3){
                    listener.onEarlyFailure(new InviteEvent(3));
                }
                else{
                    listener.onSessionTerminated(new InviteEvent(2));
                }
            }
            return;
        }
        
        Content contentBody = sipRequest.getContent();
        
        // The ACK's body is passed to the owner; the returned content is not used.
        if(contentBody != null
           && contentBody.getLength() > 0){
            //lazy-negotiation final stage
            listener.negotiateBody(contentBody);
        }
        
        setUaMode(0);
        //kept before setState changes the state
        final boolean sendAck = (state == 3
                                  && !terminateOnFailure) ?
                                          true : false;
        setState(4);
        
        // The refresher starts only once the ACK has confirmed the dialog.
        if(sessionTimer != null){
            sessionTimer.startRefresher();
        }
        if(sendAck){
            listener.onAckReceived(sipRequest);
        }
    }
    
    /**
     */
    private synchronized void setNegotiationState(int negotiationState){
        // Synchronized on this like the getter; callers that need an atomic read-then-set also
        // hold negotiationLock.
        if(log.isDebugEnabled()){
            log.debug("negotiation state=[" + NegotiationStateNames.getName(this.negotiationState) + "]"
                        + "->[" + NegotiationStateNames.getName(negotiationState) + "]"); 
        }
        this.negotiationState = negotiationState;
    }
    
    
    /**
     * handles BYE received from the remote party.
     */
    private void handleByeRequest(SipRequest sipRequest) {
        
        int succ = 200;
        // When the dialog reports state 1, BYE is answered 200 whatever this session's state;
        // otherwise only ACTIVE and the three pending states get 200, and the rest get 481.
        boolean pr = (dialog.getState() == 1);
        
        if(!pr){
            switch(state){
                case 4:
                case 5:
                case 6:
                case 7:
                    break;
                default:
                    succ  = 481;
            }
        }
        
        if(sessionTimer != null){
            sessionTimer.stopRefresher();
        }
        
        // uas and PEND_TEMRINATE are set before sending; the finally block terminates the session
        // and notifies the owner even if the response could not be sent.
        try{
            final SipResponse res = sipRequest.createResponse(succ);
            listener.onResponseSending(res);
            setUaMode(2);
            setState(8);
            res.send();
        }
        catch(IOException e){
            log.error("failed to send " + succ + " response to BYE", e);
        }
        finally{
            InviteEvent ev = terminateOnFailure ? new InviteEvent(3) : new InviteEvent(2);
            terminateSession();
            listener.onSessionTerminated(ev);
        }
    }
    
    
    /**
     * handles a response to the sent BYE.
     */
    private void handleByeResponse(SipResponse sipResponse){
        if(this.uaMode != 1){
            throw new IllegalStateException(
                    "unexpected UA."
                  + " uamode=[" + RefresherRole.name(uaMode) + "]");
        }
        if(this.state != 8){
            throw new IllegalStateException(
                    "unexpected state."
                  + " sate=[" + SessionStateNames.getName(state) + "]");
        }
        log.info("bye done");
        terminateSession();
        
        // when BYE was sent automatically the termination is already notified
        if(!byeSent){
            listener.onSessionTerminated(new InviteEvent(2));
        }
    }
    
    
    /**
     * set session's current state. 
     */
    private void setState(int state){
        // Entering ACTIVE or TERMINATED resets uaMode to none and negotiation to NONE and clears
        // byeRequested and terminateOnFailure, so callers that need those old values must read
        // them first. Setting the current state again changes nothing.
        if(this.state != state){
            log.debug("state=[" + SessionStateNames.getName(this.state) + "]"
                        + "->[" + SessionStateNames.getName(state) + "]");
            this.state = state;
            if(state == 4
                || state == 10){
                setUaMode(0);
                setNegotiationState(0);
                byeRequested = false;
                terminateOnFailure = false;
            }
        }
        else{
            log.debug("state not updated; [" + SessionStateNames.getName(state) + "]");
        }
        log.debug("uamode=[" + RefresherRole.name(uaMode) + "]"
                + ",nego=[" + NegotiationStateNames.getName(getNegotiationState()) + "]");
    }

    
    /**
     * handles CANCEL received from the remote party.
     */
    private void handleCancelRequest(SipRequest sipRequest) {
        if(this.uaMode != 2){
            throw new IllegalStateException(
                    "unexpected UA."
                  + " uamode=[" + RefresherRole.name(uaMode) + "]");
        }
        // INACTIVE, PEND_HANDSHAKE1 and PEND_HANDSHAKE2 end the session as an early failure; in
        // later states CANCEL is ignored. No response to the CANCEL is sent here.
        if(this.state == 2
            || this.state == 0){
            log.info("canceled."
                   + " state=[" + SessionStateNames.getName(state) + "]");
            terminateSession();
            listener.onEarlyFailure(new InviteEvent(3));
        }
        else if(this.state == 3){
            terminateSession();
            listener.onEarlyFailure(new InviteEvent(3));
        }
        else{
            log.info("ignore cancel."
                   + " state=[" + SessionStateNames.getName(state) + "]");
        }
    }

    
    /**
     * set ua mode of session. 
     */
    private void setUaMode(int uaMode){
        if(this.uaMode != uaMode){
         log.debug("uamode=[" + RefresherRole.name(this.uaMode) + "]"
                     + "->[" + RefresherRole.name(uaMode) + "]");
            this.uaMode = uaMode;
        }
        else{
            log.debug("uamode not updated; [" + RefresherRole.name(this.uaMode) + "]");
        }
    }


    /**
     * set option setting for usage tag of 100rel.
     * 
     * @param reliableOptionTag option setting for usage tag of 100rel
     */
    public void setReliableOptionTag(int reliableOptionTag){
        log.debug("100rel extension param:"
                + " option-tag=[" + HeaderRequirement.format(reliableOptionTag) + "]");
        // Read whenever headers are built, so it should be set before ringing or startSession.
        this.reliableOptionTag = reliableOptionTag;
    }
    

    /**
     * use session timer(min-se, session-expires)
     * @param uaMode current uamode.
     * @param minSe minse
     * @param sessionExpires session-expires
     */
    public void startSessionTimer(int uaMode, long minSe, long sessionExpires){
        
        // Replaces any existing timer; the new one calls back into this session as its TimerHost.
        sessionTimer = new SessionTimer(this, uaMode, minSe, sessionExpires);
    }

    /**
     */
    public void onOutboundFlowClosed(String reginfo, String flowToken,
            Connector channel) {
        
        log.debug("sipOutboundFlowClosed:"
                + " regId=[" + reginfo + "]"+ ",flowToken=[" + flowToken + "]");
        
        // Flow events are forwarded only when a listener is set.
        if(this.listener != null){
            this.listener.onFlowClosed();
        }
    }


    /**
     */
    public void onOutboundFlowCreated(String reginfo, String flowToken,
            Connector channel) {
        
        log.debug("sipOutboundFlowCreated:"
                + " regId=[" + reginfo + "]"+ ",flowToken=[" + flowToken + "]");
        
        if(this.listener != null){
            this.listener.onFlowCreated();
        }
    }


    /**
     * method send invite to remote party(address)
     * @param localContent initial body(may under lazy negotiation, null)
     */
    public void startSession(Content localContent) throws IOException {
        // Only a fresh uac session in INACTIVE, with a listener, may start.
        if(uaMode != 1){
            throw new IllegalStateException(
                    "unexpected UA."
                  + " uamode=[" + RefresherRole.name(uaMode) + "]");
        }
        if(this.state != 0){
            throw new IllegalStateException(
                    "unexpected state."
                  + " sate=[" + SessionStateNames.getName(state) + "]");
        }
        if(this.listener == null){
            throw new IllegalStateException("listener is not set");
        }
        
        log.debug("start");
        
        // An existing dialog is only warned about; the new INVITE's session replaces it below.
        if(this.dialog != null){ 
            log.warn("session already exists");
        }
        
        SipRequest sipRequest = null;
        
        log.debug("createRequest:"
                + " uri=[" + this.requestUri + "]"
                + ", from=[" + this.localParty + "]"
                + ", to=[" + this.remoteParty + "]"
                );
        // With privacy on, AccessVoip mode keeps the local URI and sets the display name Anonymous
        // on a clone; other modes use the fixed anonymous From.
        if(privacyEnabled){
            if(SpecTable.isAccessVoip(getTimerMode())){
                Address fromTmp  = (Address)this.localParty.clone();
                fromTmp.setDisplayName("Anonymous");
                sipRequest = sessionManager.createMessage(2
                                        , this.requestUri, fromTmp, this.remoteParty);
            }
            else{
                sipRequest = sessionManager.createMessage(2
                                        , this.requestUri, anonymousFrom, this.remoteParty);
            }
        }
        else{
            sipRequest = sessionManager.createMessage(2
                                    , this.requestUri, this.localParty, this.remoteParty);
        }

        this.dialog = sipRequest.getSession();
        this.inviteRequest = sipRequest;

        addSessionHeaders(sipRequest);
        if(localContent != null){
            sipRequest.setContent(localContent);
        }
        listener.onRequestSending(sipRequest);
        // The state passes through PEND_NETWORK to PEND_HANDSHAKE1 before sending, so responses
        // find the handshake state.
        setState(1);
        // A body makes this INVITE the offer; without one, negotiation stays NONE and the peer's
        // first body is treated as its offer.
        if(localContent != null){
            setNegotiationState(1);
            localBody = localContent;
        }
        else{
            log.info("body is null. lazy negotiation will be applied");
        }
        setState(2);
        sipRequest.send();
    }
    
    
    /**
     */
    public void stop() throws IOException {
        log.debug("stop."
                + " state=[" + SessionStateNames.getName(state) + "]"
                + ", uamode=[" + RefresherRole.name(uaMode) + "]");
        
        // Calling side: the handshake states send CANCEL, ACTIVE sends BYE, and the pending
        // refresh states are forced back to ACTIVE so that sendByeRequest accepts them.
        if(this.uaMode == 1){
            switch(state){
                case 2: // PEND_HANDSHAKE1
                case 3: // PEND_HANDSHAKE2
                    sendCancel();
                    break;
                case 4: // ACTIVE
                    sendByeRequest();
                    break;
                case 5: // PEND_REFRESH
                case 6: // PEND_RENEGOTIATE
                case 7: // PEND_REESTABLISH
                    setState(4);
                    sendByeRequest();
                    break;
                default:
                    log.debug("nothing todo");
                    terminateSession();
                    break;
            }
        }
        else if(this.uaMode == 2){
            // Called side: before the 200, the INVITE is rejected with listener.getRejectCode();
            // after accept, or while a refresh is pending, byeRequested defers the BYE.
            switch(state){
                case 0: // INACTIVE
                    reject(listener.getRejectCode());
                    break;
                case 1: // PEND_NETWORK
                case 2: // PEND_HANDSHAKE1
                    reject(listener.getRejectCode());
                    break;
                case 3: // PEND_HANDSHAKE2
                    //BYE is sent on receiving ACK
                    byeRequested = true;
                    break;
                case 4: // ACTIVE
                    sendByeRequest();
                    break;
                case 5: // PEND_REFRESH
                case 6: // PEND_RENEGOTIATE
                case 7: // PEND_REESTABLISH
                    byeRequested = true;
                    break;
                default:
                    terminateSession();
                    break;
            }
        }
        else if(this.uaMode == 0){
            // With uaMode none, only ACTIVE sends BYE; any other state is torn down locally.
            if(state != 4){
                terminateSession();
            }
            else{
                sendByeRequest();
            }
        }
        else{
            log.warn("unexpected UA mode. uamode=[" + this.uaMode + "]");
            terminateSession();
        }
    }
    
    
    /**
     * handle request coming from remote-party.
     * @param sipRequest newly created request message
     */
    public void handleRequest(SipRequest sipRequest) throws IOException {
        
        log.info("receiving req=[" + sipRequest + "]");

        // Dispatch is by method type code; types without a branch are only logged and get no
        // response here.
        if(sipRequest.getMethodType() == 2){
            handleReInvite(sipRequest);
        }
        else if(sipRequest.getMethodType() == 7){
            handlePrackRequest(sipRequest);
        }
        else if(sipRequest.getMethodType() == 3){
            handleAckRequest(sipRequest);
        }
        else if(sipRequest.getMethodType() == 4){
            handleCancelRequest(sipRequest);
        }
        else if(sipRequest.getMethodType() == 5){
            handleByeRequest(sipRequest);
        }
        else if(sipRequest.getMethodType() == 10){
            handleUpdateRequest(sipRequest);
        }
        else if(sipRequest.getMethodType() == 9){
            handleNotifyRequest(sipRequest);
        }
        else if(sipRequest.getMethodType() == 0){
            handleInfoRequest(sipRequest);
        }
        else{
            log.warn("receiving unsupported request. req=[" + sipRequest + "]");
        }
    }
    
    
    /**
     * destroys session.
     */
    public void terminateSession(){
        
        log.debug("terminate");

        // The timer is shut down and dropped, the session unregistered and the dialog ended;
        // setState(10) then resets uaMode and negotiation, and localBody is dropped last.
        if(sessionTimer != null){
            sessionTimer.terminateRefresher();
            sessionTimer = null;
        }
        sessionManager.removeSession(this);

        if(dialog != null){
            dialog.terminate();
            dialog = null;
        }
        setState(10);
        localBody = null;
    }
    

    /**
     * handling response coming from remote-party.
     * @param responseMsg newly created response message
     */
    public void handleResponse(SipResponse responseMsg) throws IOException  {
        log.info("receiving res=[" + responseMsg + "]");
        
        final int statusCode       = responseMsg.getStatusCode();
        final int statusCodeDigit1 = statusCode / 100;
        
        // Final INVITE responses first pass through the renegotiate or refresh handler, chosen by
        // state, and the normal dispatch runs only when that returns false. Example: a 200 to a
        // refresh re-INVITE in PEND_REFRESH restarts the refresher, then handleInvite2xxResponse
        // ACKs it and sets ACTIVE.
        if(responseMsg.getMethodType() == 2){
            if(statusCode >= 200){
                if(6 == getState()){
                    if(handleRenegotiateResponse(responseMsg)){
                        log.debug("skip response process. res=[" + responseMsg + "]");
                        return;
                    }
                }
                else{
                    if(handleRefreshResponse(responseMsg)){
                        log.debug("skip response process. res=[" + responseMsg + "]");
                        return;
                    }
                }
            }
            switch(statusCodeDigit1){
            case 1:
                this.handleEarlyDialogResponse(responseMsg);
                break;
            case 2:
                this.handleInvite2xxResponse(responseMsg);
                break;
            case 3:
                this.handleInviteRedirect(responseMsg);
                break;
            // 4xx, 5xx and 6xx all go to handleErrorResponse.
            default:
                this.handleErrorResponse(responseMsg);
            }
        }
        else if(responseMsg.getMethodType() == 4){
            handleCancelResponse(responseMsg);
        }
        else if(responseMsg.getMethodType() == 5){
            handleByeResponse(responseMsg);
        }
        else if(responseMsg.getMethodType() == 10){
            handleUpdateResponse(responseMsg);
        }
        else{
            switch(statusCodeDigit1){
            case 1:
                handleInfoResponse(responseMsg);
                break;
            case 2:
                this.handleSuccessResponse(responseMsg);
                break;
            case 3:
                this.handleRedirect(responseMsg);
                break;
            default:
                this.handleOtherResponse(responseMsg);
            }
        }
    }

    /**
     * validates initial session-timer of the received request.
     * sends 422 and throws if the request is not acceptable.
     */
    public void validateInitialRequest(SipRequest sipRequest) throws TransportException {
        // Without a timer every request passes. A rejected request gets 422 with the Min-SE
        // header, and the TransportException is thrown even if building or sending the 422 failed.
        if(sessionTimer != null){
            if(!sessionTimer.handleRefreshRequest(sipRequest)){
                try{
                    final SipResponse error = sipRequest.createResponse(422);
                    // Min-SE header
                    error.addLongHeader(17367075, this.sessionTimer.getMinSe());
                    error.send();
                } catch (ConnectorException e) {
                    log.error("validateIniReq: failed to set Min-SE header to 422/INVITE", e);
                } catch (IOException e) {
                    log.error("validateIniReq: failed to send error response", e);
                }
                throw new TransportException("Sent 422 response");
            }
        }
    }

    /**
     * process sending error.
     */
    public void handleSendError(int transactionResult, SipMessage req){
        log.warn("doSendError:"
                + " ecode=[" + TransactionHandler.TransactionResult.resultName(transactionResult) + "]"
                + ", msg=[" + req + "]"
                + ",state=[" + SessionStateNames.getName(getState()) + "]");
        
        // The branches are tried in order, pending early renegotiation first and then by state;
        // result -2 is the value the log lines treat as a transaction timeout.
        if(1 == getEarlyUpdateState()){
            if(transactionResult == -2){
                terminateWithBye(-2);
            }
            else{
                notifyTermination(new InviteEvent(4));
            }
            setEarlyUpdateState(0);
        }
        else if(getState() == 2
            || getState() == 3){
            // In the handshake, a failed UPDATE asks the owner to terminate and a timed-out INVITE
            // ends the session; other failures are ignored.
            if(req.isRequest()){
                if(req.getMethodType() == 10){
                    notifyTermination(new InviteEvent(4));
                }
                else if(req.getMethodType() == 2){
                    if(transactionResult == -2){
                        log.warn("INVITE request transaction timeout");
                        terminateSession();
                        listener.onSessionTerminated(new InviteEvent(2, -2));
                    }
                }
            }
        }
        else if(getState() == 6){
            // A failed renegotiation request returns to ACTIVE first; a timeout then sends BYE
            // with code -2, and other results ask the owner to terminate.
            if((req.getMethodType() == 2 || req.getMethodType() == 10) && req.isRequest()){
                setState(4);
                if(transactionResult == -2){
                    terminateWithBye(-2);
                }
                else{
                    notifyTermination(new InviteEvent(4));
                }
            }
        }
        else if(getState() == 5){
            if((req.getMethodType() == 2 || req.getMethodType() == 10) && req.isRequest()){
                // Failed refresh: in NcomFmc mode above spec index 2, a timed-out UPDATE refresh
                // is retried through sendRefresh(10), and other timeouts release with BYE.
                // Non-timeout failures return to ACTIVE, except in AccessVoip mode, which asks the
                // owner to terminate and leaves the state unchanged.
                setUaMode(0);
                final int sipMode = getTimerMode();
                if(transactionResult == -2){
                    if(SpecTable.isNcomFmc(sipMode)
                            &&SpecTable.getSpecIndex(sipMode) >  2
                            &&isRefreshRejected(req)){
                        if(sessionTimer != null){
                            sendRefresh(10);
                        }
                    }
                    else{
                        log.warn(SipMethods.methodName(req.getMethodType()) + " request transaction timeout. stop the dialog");
                        terminateWithBye(-2);
                    }
                }
                else{
                    if(SpecTable.isAccessVoip(sipMode)){
                        notifyTermination(new InviteEvent(4));
                        return;
                    }
                    setState(4);
                }
            }
        }
        else if(getState() == 8){
            // While terminating, a CANCEL timeout or send failure is an early failure and a
            // cancelled CANCEL is only logged; a timed-out BYE or INVITE ends the session.
            if(req == null){
                return;
            }
            if(req.getMethodType() == 4){
                if(transactionResult == -2){
                    log.warn("CANCEL request transaction timeout");
                    listener.onEarlyFailure(new InviteEvent(3));
                }
                else if(transactionResult == -4){
                    log.warn("sending CANCEL request is canceled");
                }
                else if(transactionResult == -3){
                    log.warn("failed to send CANCEL request");
                    listener.onEarlyFailure(new InviteEvent(3));
                }
            }
            else if(req.getMethodType() == 5){
                if(transactionResult == -2){
                    log.warn("BYE request transaction timeout");
                    terminateSession();
                    listener.onSessionTerminated(new InviteEvent(2));
                }
            }
            else if(req.getMethodType() == 2){
                if(transactionResult == -2){
                    log.warn("INVITE request transaction timeout");
                    terminateSession();
                    listener.onSessionTerminated(new InviteEvent(2, -2));
                }
            }
        }
    }


    /**
     * adds session timer and Allow headers to a response.
     */
    public void applyResponseHeaders(SipResponse dstResponse){
        // Timer headers are added only when a timer exists; Allow is always set from the
        // InviteHandler.
        if(sessionTimer != null){
            sessionTimer.onResponse(dstResponse);
        }
        // Allow header
        dstResponse.putHeaderValue(201457671, sessionManager.getAllowedMethods());
    }


    public int getEarlyUpdateState(){
        return earlyUpdateState;
    }

    /**
     * gets session ID.
     * @return session ID
     */
    public String getId(){
        return sessionId;
    }

    /**
     */
    public Address getLocalParty(){
        return this.localParty; 
    }

    /**
     */
    @Override
    public long computeWatchDelay(long value){
        // Delegates to the resolver chosen by createResolver.
        return this.resolver.adjust(value);
    }

    /**
     */
    public Content getLocalBody(){
        return localBody;
    }
    
    /**
     */
    @Override
    public boolean isUpdateSupported(){
        // True only in NcomFmcC mode with spec index 3 or higher.
        final int sipMode = getTimerMode();
        return SpecTable.isNcomFmcC(sipMode)
                &&SpecTable.getSpecIndex(sipMode) >= 3;
    }

    /**
     */
    @Override
    public void onTimerExpired(){
        log.info("session expired. send auto-BYE");
        // Session expiry sends BYE and reports termination with code -3, the same code used for a
        // failed refresh.
        terminateWithBye(-3);
    }

    /**
     */
    public Address getRemoteParty(){
        return this.remoteParty;
    }

    /**
     */
    @Override
    public long computeExpiryDelay(long delay){
        // NcomFmc mode shortens the delay by 10 (for example, 1800 becomes 1790); other modes
        // return it unchanged.
        long result = delay;
        if(SpecTable.isNcomFmc(getTimerMode())){
            result -= 10;
        }
        return result;
    }
    
    
    /**
     * cancels given time-out task.
     */
    @Override
    public void cancelTask(TimerTask task){
        // Timer tasks run on the InviteHandler's session scheduler, the same one scheduleTask
        // uses.
        sessionManager.getSession().cancelTask(task);
    }

    /**
     */
    public SipSession getDialog(){
        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o){
        // Equality, like hashCode, depends only on sessionId.
        if(this == o){
            return true;
        }
        if(o == null){
            return false;
        }
        if(o instanceof InviteSession == false){
            return false;
        }
        return sessionId.equals(((InviteSession)o).sessionId);
    }
    
    /**
     * schedules timer task.
     */
    @Override
    public void scheduleTask(TimerTask task, long delay){
        sessionManager.getSession().scheduleOnce(task, delay);
    }


    /**
     * send session refresh request to remote party.
     * INVITE is used when UPDATE is not allowed by the remote party.
     */
    @Override
    public void sendRefresh(int refreshType){
        
        log.info("send refresh."
                + " method=[" + SipMethods.methodName(refreshType) + "]"
                + ", allowUpd=[" + updateAllowed + "]");

        // The owner can veto any refresh; without UPDATE permission the refresh is sent as an
        // INVITE.
        if(!(listener.canRefresh())){
            log.warn("send refresh skip");
            return;
        }

        if(!updateAllowed) {
            refreshType = 2;
        }

        final SipRequest sipRequest = dialog.createRequest(refreshType);

        // An INVITE refresh resends localBody as a new offer along with the session headers; an
        // UPDATE refresh carries only timer headers.
        if(refreshType == 2){
            if(localBody != null){
                sipRequest.setContent(localBody);
                setNegotiationState(1);
            }
            
            addSessionHeaders(sipRequest);
        }
        else if(refreshType == 10){
            applySessionTimerRequest(sipRequest);
        }
        
        listener.onRequestSending(sipRequest);
        try{
            // An IOException restores uaMode none and ACTIVE; other Throwables are only logged,
            // and the state remains PEND_REFRESH.
            setUaMode(1);
            setState(5);
            sipRequest.send();
        }
        catch(IOException e){
            log.error("failed to send session refresh request", e);
            setUaMode(0);
            setState(4);
        }
        catch(Throwable e){
            log.error("failed to send session refresh requestt", e);
        }
    }


    /**
     * gets session's current state.
     * @return current state.
     */
    public int getState(){
        return state;
    }

    /**
     * accepts the received invitation with 200 response.
     * @param contentBody body of the 200 response
     */
    public void accept(Content contentBody) throws IOException {

        // A repeated accept after the dialog is confirmed (uaMode none) is ignored; only a uas
        // session in INACTIVE or PEND_HANDSHAKE1 may accept.
        if(this.uaMode != 2){
            if(this.uaMode == 0){
                log.info("session is already in stable state. ignore accept");
                return;
            }
            throw new IllegalStateException(
                    "unexpected UA."
                  + " uamode=[" + RefresherRole.name(uaMode) + "]");
        }
        if(this.state != 0
           && this.state != 2){
            throw new IllegalStateException(
                    "unexpected state."
                  + " sate=[" + SessionStateNames.getName(state) + "]");
        }

        if(this.inviteRequest == null){
            throw new IllegalStateException("no receiving invite");
        }

        log.debug("accept");

        // The 200 gets timer headers, the body and Allow; localBody keeps the body for later
        // refresh INVITEs.
        final SipResponse response = inviteRequest.createResponse(200);
        applySessionTimerResponse(response);
        response.setContent(contentBody);
        // Allow header
        response.putHeaderValue(201457671, sessionManager.getAllowedMethods());
        listener.onResponseSending(response);
        this.localBody = contentBody;
        
        final int negotiationState = getNegotiationState();
        switch(negotiationState){
        case 0:
            //lazy-negotiation: 200 carries our offer
            setNegotiationState(1);
            break;
        case 1:
            //200 carries our answer
            setNegotiationState(2);
            break;
        default:
            log.warn("unexpected negotiation state."
                    + " state=[" + NegotiationStateNames.getName(negotiationState) + "]");
        }
        // PEND_HANDSHAKE2 now waits for handleAckRequest or noAckReceived.
        setState(3);
        
        response.send();
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode(){
        return sessionId.hashCode();
    }


    /**
     */
    public void setBody(Content localBody){
        try{
            // Under the negotiation lock, an outstanding offer is withdrawn (OFFER back to NONE)
            // and the new body is stored for later offers and refreshes; nothing is sent here.
            negotiationLock.writeLock().lock();
            if(1 == getNegotiationState()){
                setNegotiationState(0);
            }
            this.localBody = localBody;
        }
        finally{
            negotiationLock.writeLock().unlock();
        }
    }


    /**
     * returns true if the session is ACTIVE, or PEND_HANDSHAKE2 on the uas side.
     */
    public boolean isConfirmed(){
        // PEND_HANDSHAKE2 counts as confirmed only for uas, where the 200 has already been sent.
        if(uaMode == 2){
            if(state == 3){
                return true;
            }
            return (state == 4);
        }
        return (state == 4);
    }
    
    
    /**
     * called when ack is not received for the sent 2xx/INVITE.
     */
    public void noAckReceived(){
        log.debug("noAckReceived: state=[" + SessionStateNames.getName(getState()) + "]");
        // Only PEND_HANDSHAKE2 reacts: the session is moved to ACTIVE so a BYE can be sent, the
        // owner gets termination with -2 at once, and byeSent stops handleByeResponse from
        // reporting again.
        if(getState() == 3){
            try{
                setState(4);
                byeSent = true;
                sendByeRequest();
                listener.onSessionTerminated(new InviteEvent(2, -2));
            }
            catch(Exception e){
                log.error("failed to send BYE on receiving INVITE request", e);
                terminateSession();   
                listener.onSessionTerminated(new InviteEvent(2, -2));
            }
        }
    }
    
    /**
     */
    public void onAckTimeout(){
        
    }

    /**
     * API for ua to send update request to remote party.
     */
    public void sendUpdateRequest(int method, Content localBody) throws IOException {
        // The refresher is stopped before any UPDATE is built; a null body selects the path that
        // is allowed only before confirmation.
        if(sessionTimer != null){
            sessionTimer.stopRefresher();
        }
        if(localBody == null){
            sendUpdate(method);
        }
        else{
            sendUpdateWithBody(method, localBody);
        }
    }


    /**
     * called when the session is refreshed completely
     */
    public void onRefreshDone(){
    }

  
    /**
     * reject invitation.
     * @param reason response code; 480 is used for codes up to 299
     */
    public void reject(int reason) throws IOException {
        
        if(this.uaMode != 2){
            throw new IllegalStateException(
                    "unexpected UA."
                  + " uamode=[" + RefresherRole.name(uaMode) + "]");
        }
        if(this.state != 0
           && this.state != 2){
            throw new IllegalStateException(
                    "unexpected state."
                  + " sate=[" + SessionStateNames.getName(state) + "]");
        }

        if(this.inviteRequest == null){
            throw new IllegalStateException("no receiving invite");
        }
        
        int code = 0;
        
        // Codes up to 299 are not rejections, so 480 replaces them: reject(200) sends 480, while
        // reject(486) sends 486.
        if(reason > 299){
            code = reason;
        }
        else{
            code = 480;
        }
        
        log.debug("reject");

        final SipResponse response = inviteRequest.createResponse(code);
        listener.onResponseSending(response);
        response.send();
        // The session is terminated after sending; an IOException from send skips this step and
        // propagates.
        terminateSession();
    }


    /**
     * sends 180 response to the received invitation.
     */
    public void ringing() throws IOException {
        
        if(this.uaMode != 2){
            throw new IllegalStateException(
                    "unexpected UA."
                  + " uamode=[" + RefresherRole.name(uaMode) + "]");
        }
        if(this.state != 0
           && this.state != 2){
            throw new IllegalStateException(
                    "unexpected state."
                  + " state=[" + SessionStateNames.getName(state) + "]");
        }
        
        if(this.inviteRequest == null){
            throw new IllegalStateException("no receiving invite");
        }

        log.debug("ringing");
        
        final int code = 180;
        final SipResponse response = inviteRequest.createResponse(code);

        // Adds the 100rel headers and, when the INVITE asked for reliability, Require and the next
        // RSeq.
        addRseqHeader(response);
        
        if(listener != null){
            listener.onResponseSending(response);
        }
        else{
            log.warn("ringing; no session listener");
        }

        // ringing moves the session to PEND_HANDSHAKE1, where accept and reject are still allowed.
        setState(2);
        response.send();
    }


    /**
     * send session control information to remote-party.
     * @param contentBody body of the request
     */
    public void sendSessionInfo(Content contentBody){
        
        // A type 0 request in the dialog; state and negotiation are untouched, and a send failure
        // is only logged.
        final SipRequest resq = dialog.createRequest(0);
        if(contentBody != null){
            resq.setContent(contentBody);
        }
        listener.onRequestSending(resq);
        try{
            resq.send();
        }
        catch(IOException e){
            log.error("Failed to send session control information", e);
        }
    }


    /**
     * send renegotiate request to remote party.
     * in PEND_HANDSHAKE2 the request is sent as early update.
     */
    public void renegotiate(int method, Content updateContent){
        log.info("send renegotiate."
                + " method=[" + SipMethods.methodName(method) + "]"
                + ", allowUpd=[" + updateAllowed + "]"
                + ", body=[" + (updateContent == null ? "null" : updateContent.describe()) + "]");
        
        // AccessVoip picks the method from the body: UPDATE without one, INVITE with one.
        if(SpecTable.isAccessVoip(getTimerMode())){
            
            if(updateContent == null){
                method = 10;
            }
            else{
                method = 2;
            }
        }

        final SipRequest sipRequest;
        try{
            // The lock covers the state check, the request build and the state change, so setBody
            // and incoming UPDATEs see a consistent negotiation state; sending happens after
            // release.
            negotiationLock.writeLock().lock();
            if(updateContent != null){
                // A body is a new offer and is refused with IllegalStateException while a previous
                // offer is unanswered.
                checkNegotiationState(1); 
            }

            if(SpecTable.isAccessVoip(getTimerMode())){
                if(updateContent == null){
                    method = 10;
                }
                else{
                    method = 2;
                }
            }    
            
            if(!updateAllowed){
                //re-invite renegotiation
                method = 2;
            }
            sipRequest = this.dialog.createRequest(method);
            
            if(updateContent != null){
                sipRequest.setContent(updateContent);
                setNegotiationState(1);
                localBody = updateContent;
            }
            if(method == 2){
                addSessionHeaders(sipRequest);
            }
            else if(method == 10){
                applySessionTimerRequest(sipRequest);
            }
            
            listener.onRequestSending(sipRequest);
            // In PEND_HANDSHAKE2 the request is marked as an early renegotiation, and
            // handleUpdateResponse treats its reply as a retry; in other states this side becomes
            // uac in PEND_RENEGOTIATE.
            if(3 == getState()){
                setEarlyUpdateState(1);
            }
            else{
                setUaMode(1);
                setState(6);
            }
        }
        finally{
            negotiationLock.writeLock().unlock();
        }
        try{
            sipRequest.send();
        }
        catch(IOException e){
            // A send failure is only logged; the state set above is kept.
            log.error("failed to send session refresh request", e);
        }
    }


    @Override
	public String toString() {
		return new StringBuffer()
                              .append("id=[").append(sessionId).append("]")
                              .append(", state=[").append(SessionStateNames.getName(state)).append("]")
                              .append(", uamode=[").append(RefresherRole.name(uaMode)).append("]")
			                  .append(", session=[").append(dialog).append("]")
			                  .toString();
	}

    /**
     */
    public void setListener(InviteSession.SessionListener listener) {
        log.debug("setListener; listener=[" + listener + "]");
        this.listener = listener;
    }


    /**
     */
    public void setSpbxMode(boolean support) {
        log.info("setSpbxMode do nothing");
    }
    
    /**
     * callbacks of the invite session to its owner.
     */
    public interface SessionListener { 

        /**
         */
        public void onFlowClosed();
        
        
        /**
         */
        public void onFlowCreated();

        
        /**
         */
        public void onSuccessResponse(SipResponse response);

        
        /**
         */
        public void onEarlyFailure(InviteEvent exception);

        
        /**
         * @param sipMessageMsg 
         */
        public void onAckReceived(SipMessage sipMessageMsg);

        
        /**
         */
        public void onSessionTerminated(InviteEvent ev);

        /**
         */
        public void onResponseSending(SipResponse responseMsg);
        
        
        /**
         */
        public void onRequestSending(SipRequest request);


        /**
         */
        public void onEarlyDialog(SipResponse responseMsg);

        /**
         */
        public void onTerminationRequest(InviteEvent event);


        /**
         */
        public void onRefreshResponse(SipResponse responseMsg);


        /**
         */
        public void onInfoResponse(SipResponse responseMsg);
        
        /**
         * @param responseMsg
         */
        public void onResponseReceived(SipResponse responseMsg);


        /**
         */
        public void onReferResponse(SipResponse sipResponse);
        
        /**
         */
        public void onUpdateRequest(SipRequest sipRequest);

        
        /**
         * @param notifyRequest request message 
         */
        public void onNotifyRequest(SipRequest notifyRequest);

        
        /**
         * @return true if the session may be refreshed now
         */
        public boolean canRefresh();

        
        /**
         */
        public void onOtherRequest(int method, SipRequest req);

        
        /**
         */
        public void onInfoRequest(SipRequest sipMessage);

        
        /**
         */
        public boolean isRefreshAllowed(SipRequest sipRequest);
        
        
        /**
         */
        public Content negotiateBody(Content contentBody);

        
        /**
         * @return response code used when the invitation is rejected on stop
         */
        public int getRejectCode();
    }
    
    
    /**
     * session state names
     */
    public static final class SessionStateNames{

        /**
         * Names used only in log output; the state logic compares the numbers directly.
         */
        public static final String getName(int state){

            switch(state){
                case -1: return "INVALID";
                case 0: return "INACTIVE";
                case 1: return "PEND_NETWORK";
                case 2: return "PEND_HANDSHAKE1";
                case 3: return "PEND_HANDSHAKE2";
                case 4: return "ACTIVE";
                case 5: return "PEND_REFRESH";
                case 6: return "PEND_RENEGOTIATE";
                case 7: return "PEND_REESTABLISH";
                case 8: return "PEND_TEMRINATE";
                case 9: return "PEND_TEMRINATE2";
                case 10: return "TERMINATED";
                default: return "<UNKNOWN>";
            }
        }
    }
    
    
    /**
     * early update state names
     */
    public static final class EarlyUpdateStateNames{
        /**
         * Log names for earlyUpdateState; only 0 and 1 are set by this class.
         */
        static final String getName(int state){
            switch(state){
                case -1: return "INVALID";
                case 0: return "INACTIVE";
                case 1: return "PEND_RENEGOTIATE_UAC";
            }
            return "<UNDEFINED>";
        }
     }
    
    
    /**
     * offer/answer negotiation state names
     */
    public static final class NegotiationStateNames{
		/**
		 * Log names for negotiationState; checkNegotiationState treats FAIL and unknown values as
		 * a failed session.
		 */
		static final String getName(int state){
            switch(state){
                case -1: return "FAIL";
                case 0: return "NONE";
                case 1: return "OFFER";
                case 2: return "ANSWER";
            }
			return "<UNDEFINED>";
		}
	}
}
