package sip;

import app.util2.LoggerFactory;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import log.Logger;
import net.dravelix.TransportTypes;

/**
 * The class represents a UAC transaction.
 */
public class ClientTransaction extends SipTransaction {

    private static final Logger log = LoggerFactory.forClass(ClientTransaction.class);

    private TransactionTimer timerA;

    private TransactionTimer timerB;

    private TransactionTimer timerD;

    private TransactionTimer timerE;

    private TransactionTimer timerF;

    private TransactionTimer timerK;

    /**
     * Held for the whole of processResponse, so one response's state change and dispatch finish
     * before the next response is looked at.
     */
    private final Lock responseLock = new ReentrantLock();

    /**
     * Guards inviteTransaction and cancelSent in sendCancel, so the CANCEL is sent at most once
     * even when a provisional response and cancelTransaction race.
     */
    private final Lock cancelLock = new ReentrantLock();

    /**
     * Set only after the dispatch and start both succeed. A failed attempt leaves it false, so a
     * later call tries again.
     */
    private boolean cancelSent = false;

    /**
     * Set by cancelTransaction. Its request is what sendCancel dispatches, carrying this
     * transaction's credentials.
     */
    private ClientTransaction inviteTransaction;

    /**
     * Creates a new instance of ClientTransaction.
     *
     * @param id an ID.
     * @param request a SIP request.
     * @param transactionManager a SIP transaction manager.
     */
    public ClientTransaction(TransactionId id, SipRequest request, TransactionManager transactionManager) {
        super(id, request, transactionManager, null);

        // INVITE starts in CALLING and other requests in TRYING. For an ACK no state is set here.
        if (request.isInvite()) {
            setState(CALLING);
        } else if (!request.isAck()) {
            setState(TRYING);
        }
    }

    /**
     * Handles an INVITE response when in Proceeding state.
     *
     * @param response a SIP response.
     *
     * @throws IOException if an I/O error occurs.
     * @throws SipException if a protocol error occurs.
     */
    private void handleProceedingInvite(SipResponse response) throws IOException, SipException {
        if (log.isDebugEnabled())
            log.debug("INVITE response received in Proceeding state");

        int statusCode = response.getStatusCode3();

        // A 2xx ends the transaction without an ACK from here. Only 300 to 699 complete it and get
        // an ACK.
        if (200 <= statusCode && statusCode < 300) {
            terminate();
        } else if (300 <= statusCode && statusCode < 700) {
            setState(COMPLETED);
            sendAck(response);
            // startTimerD ignores the call once D exists, so a repeated final response does not
            // reschedule it.
            startTimerD(getTimeoutB());
        }

        // Every response is passed up, provisional ones included, after the state has already
        // changed.
        getTimers().dispatchMessage(true, null, response);
    }

    /**
     * Handles a non-INVITE response when in Proceeding state.
     *
     * @param response a SIP response.
     *
     * @throws IOException if an I/O error occurs.
     * @throws SipException if a protocol error occurs.
     */
    private void handleProceedingNonInvite(SipResponse response) throws IOException, SipException {
        if (log.isDebugEnabled())
            log.debug("non-INVITE response received in Proceeding state");

        // Any final response completes the transaction. A provisional one leaves it in Proceeding.
        if (200 <= response.getStatusCode3()) {
            // Stopping F also stops E, so retransmission ends here.
            stopTimerF();
            setState(COMPLETED);
            // A zero delay makes startTimerK terminate at once instead of scheduling K.
            startTimerK(getTimeoutG());
        }

        getTimers().dispatchMessage(true, null, response);
    }

    /**
     * Handles non-INVITE response when in Trying state.
     *
     * @param response a SIP response.
     *
     * @throws IOException if an I/O error occurs.
     * @throws SipException if a protocol error occurs.
     */
    private void handleTryingNonInvite(SipResponse response) throws IOException, SipException {
        if (log.isDebugEnabled())
            log.debug("non-INVITE response received in Trying state");

        // Below 200 moves to Proceeding, where E keeps retransmitting at the capped interval.
        if (response.getStatusCode3() < 200) {
            setState(PROCEEDING);
        } else {
            stopTimerF();
            setState(COMPLETED);
            startTimerK(getTimeoutG());
        }

        getTimers().dispatchMessage(true, null, response);
    }

    /**
     * Retransmits a request.
     */
    private void retransmitRequest() {
        // Throwable is caught so the timer thread survives. A failed retransmission is only
        // logged, and F or B still bounds the transaction.
        try {
            getTimers().dispatchMessage(false, getRequest(), null);
        } catch (Throwable t) {
            log.error("Failed to retransmit request", t);
        }
    }

    /**
     * Sends the CANCEL request of the CANCEL client transaction.
     */
    private void sendCancel() {

        cancelLock.lock();

        try {
            // Nothing is sent before cancelTransaction has supplied the transaction, or after one
            // successful send.
            if (inviteTransaction == null || cancelSent) {
                return;
            }

            try {
                SipRequest request = inviteTransaction.getRequest();
                request.setTransaction(inviteTransaction);

                // Take over the credentials of the request to be canceled
                request.setCredentials(getRequest().getCredentials());

                getTimers().dispatchMessage(false, request, null);

                // Starts that transaction's own timers, using the transport named in its Via
                // header.
                inviteTransaction.start(request.getViaHeader().getTransport());

                cancelSent = true;
            } catch (Exception e) {
                log.warn("Failed to send CANCEL,transaction = \"" + inviteTransaction.getId() + "\"", e);

                // On failure that transaction's retransmission stops, it is dropped from the
                // manager, and a NETWORK_IO error is reported for its request.
                inviteTransaction.stopTimerF();
                inviteTransaction.stopTimerE();

                getTimers().removeClientTransaction(inviteTransaction);

                notifyEvent(new TransactionEvent(TransactionEvent.EventType.Error,
                        TransactionEvent.ErrorSubType.NETWORK_IO, inviteTransaction.getRequest(), null));
            }
        } finally {
            cancelLock.unlock();
        }
    }

    /**
     * Starts Timer A.
     *
     * @param delay the delay of a timer.
     */
    private synchronized void startTimerA(long delay) {
        // A only runs while B exists and is not cancelled, so retransmission never outlives the
        // timeout timer.
        if (timerB == null || timerB.isCancelled()) {
            return;
        }

        // A new A replaces the old one only when it is absent or reports cancelled, so a running A
        // is never duplicated.
        if (timerA == null || (timerA != null && timerA.isCancelled())) {
            if (log.isDebugEnabled()) {
                log.debug("starting timer A,transactionId=[" + getId() + "]");
            }

            timerA = new TransactionTimer('A', delay);
            scheduleTimer(timerA);
        }
    }

    /**
     * Starts Timer B.
     *
     * @param delay the delay of a timer.
     */
    private synchronized void startTimerB(long delay) {
        if (log.isDebugEnabled()) {
            if (timerB == null) {
                log.debug("starting timer B,transactionId=[" + getId() + "]");
            } else {
                log.debug("timer B has already been started,transactionId=[" + getId() + "]");
            }
        }

        // B is created at most once, so a second start() does not extend the timeout.
        if (timerB == null) {
            timerB = new TransactionTimer('B', delay);
            scheduleTimer(timerB);
        }
    }

    /**
     * Start timer D.
     *
     * @param delay the delay of this timer.
     */
    private synchronized void startTimerD(long delay) {
        if (log.isDebugEnabled()) {
            if (timerD == null) {
                log.debug("starting timer D,transactionId=[" + getId() + "]");
            } else {
                log.debug("timer D has already been started,transactionId=[" + getId() + "]");
            }
        }

        if (timerD == null) {
            timerD = new TransactionTimer('D', delay);
            scheduleTimer(timerD);
        }
    }

    /**
     * Starts timer E.
     *
     * @param delay the delay of this timer.
     */
    private synchronized void startTimerE(long delay) {
        // E only runs while F exists and is not cancelled, which keeps retransmission inside F's
        // lifetime.
        if (timerF == null || (timerF != null && timerF.isCancelled())) {
            return;
        }

        if (timerE == null || (timerE != null && timerE.isCancelled())) {
            if (log.isDebugEnabled()) {
                log.debug("starting timer E,transactionId=[" + getId() + "]");
            }

            timerE = new TransactionTimer('E', delay);
            scheduleTimer(timerE);
        }
    }

    /**
     * Starts Timer F.
     *
     * @param delay the delay of this timer.
     */
    private synchronized void startTimerF(long delay) {
        if (log.isDebugEnabled()) {
            if (timerF == null) {
                log.debug("starting timer F,transactionId=[" + getId() + "]");
            } else {
                log.debug("timer F has been started already,transactionId=[" + getId() + "]");
            }
        }

        if (timerF == null) {
            timerF = new TransactionTimer('F', delay);
            scheduleTimer(timerF);
        }
    }

    /**
     * Starts timer K.
     *
     * @param delay the delay of this timer.
     */
    private synchronized void startTimerK(long delay) {
        if (log.isDebugEnabled()) {
            if (timerK == null) {
                log.debug("starting timer K,transactionId=[" + getId() + "]");
            } else {
                log.debug("timer K has been started already,transactionId=[" + getId() + "]");
            }
        }

        if (timerK == null) {
            // With zero delay the transaction terminates immediately if it is COMPLETED, and
            // timerK stays null.
            if (delay == 0) {
                onTimerKExpired();
            } else {
                timerK = new TransactionTimer('K', delay);
                scheduleTimer(timerK);
            }
        }
    }

    /**
     * Stops timer A.
     */
    private synchronized void stopTimerA() {
        if (timerA != null && !timerA.isCancelled()) {
            if (log.isDebugEnabled()) {
                log.debug("stop Timer A, transaction=[" + getId() + "]");
            }
            timerA.cancel();
        }
    }

    /**
     * Stops timer D.
     */
    private synchronized void stopTimerD() {
        if (timerD != null && !timerD.isCancelled()) {
            if (log.isDebugEnabled()) {
                log.debug("stop Timer D, transaction=[" + getId() + "]");
            }
            timerD.cancel();
        }
    }

    /**
     * Stops Timer E.
     */
    private synchronized void stopTimerE() {
        if (timerE != null && !timerE.isCancelled()) {
            if (log.isDebugEnabled()) {
                log.debug("stop Timer E, transaction=[" + getId() + "]");
            }
            timerE.cancel();
        }
    }

    /**
     * Stops timer F.
     */
    private synchronized void stopTimerF() {
        if (timerF != null && !timerF.isCancelled()) {
            if (log.isDebugEnabled()) {
                log.debug("stop Timer F, transaction=[" + getId() + "]");
            }
            // E is stopped together with F, so no retransmission is left behind after the timeout
            // timer is gone.
            stopTimerE();
            timerF.cancel();
        }
    }

    /**
     * Stops Timer K.
     */
    private synchronized void stopTimerK() {
        if (timerK != null && !timerK.isCancelled()) {
            if (log.isDebugEnabled()) {
                log.debug("stop Timer K, transaction=[" + getId() + "]");
            }
            timerK.cancel();
        }
    }

    /**
     * Action on timer A expiration.
     */
    private synchronized void onTimerAExpired() {
        if (log.isTraceEnabled()) {
            log.trace("timer A expired,transactionId=[" + getId() + "]");
        }

        // Retransmits only in CALLING. Once a provisional response moves the transaction to
        // Proceeding, retransmission stops.
        if (getState() == CALLING) {
            retransmitRequest();
            // The interval doubles with no cap, for example 500, 1000, 2000, and so on.
            // startTimerA refuses once B is cancelled.
            startTimerA(timerA.getDelay() * 2);
        }
    }

    /**
     * Action on timer B expiration.
     */
    private synchronized void onTimerBExpired() {
        if (log.isTraceEnabled()) {
            log.trace("timer B expired,transactionId=[" + getId() + "]");
        }

        // A is stopped first so nothing is retransmitted after the timeout.
        stopTimerA();

        // Only a transaction that never got a response times out. The error event follows removal
        // from the manager.
        if (getState() == CALLING) {
            terminate();
            onTransactionTimeout();
        }
    }

    /**
     * Action on timer D expiration.
     */
    private synchronized void onTimerDExpired() {
        if (log.isTraceEnabled()) {
            log.trace("timer D expired,transactionId=[" + getId() + "]");
        }

        if (getState() == COMPLETED) {
            terminate();
        }
    }

    /**
     * Action on timer E expiration.
     */
    private synchronized void onTimerEExpired() {
        if (log.isTraceEnabled()) {
            log.trace("timer E expired,transactionId=[" + getId() + "]");
        }

        int state = getState();

        // Completed or terminated transactions neither retransmit nor restart E.
        if (state != TRYING && state != PROCEEDING) {
            return;
        }

        retransmitRequest();

        if (state == TRYING) {
            // The delay doubles up to getTimeoutI(). With 500 and a cap of 4000 that gives 500,
            // 1000, 2000, 4000, 4000.
            long timeout = timerE.getDelay() * 2;
            startTimerE((timeout > getTimeoutI()) ? getTimeoutI() : timeout);
        } else if (state == PROCEEDING) {
            // In Proceeding, E runs straight at the cap.
            startTimerE(getTimeoutI());
        }
    }

    /**
     * Action on timer F expiration.
     */
    private synchronized void onTimerFExpired() {
        if (log.isTraceEnabled()) {
            log.trace("timer F expired,transactionId=[" + getId() + "]");
        }

        stopTimerE();

        // Only a transaction still waiting for a final response reports TXN_TIMEOUT.
        if (getState() == TRYING || getState() == PROCEEDING) {
            terminate();
            onTransactionTimeout();
        }
    }

    /**
     * Action on timer K expiration.
     */
    private synchronized void onTimerKExpired() {
        if (log.isDebugEnabled()) {
            log.debug("timer K expired,transactionId=[" + getId() + "]");
        }

        if (getState() == COMPLETED) {
            terminate();
        }
    }

    /**
     * Action on transaction expired.
     */
    private void onTransactionTimeout() {
        if (log.isTraceEnabled()) {
            log.trace("client transaction expired,transactionId=[" + getId() + "]");
        }

        notifyEvent(new TransactionEvent(TransactionEvent.EventType.Error, TransactionEvent.ErrorSubType.TXN_TIMEOUT,
                getRequest(), null));
    }

    /**
     * Notifies an event.
     *
     * @param event the SIP transaction event.
     */
    private void notifyEvent(TransactionEvent event) {
        getTimers().notifyContext(event);
    }

    /**
     * Checks whether a CANCEL is sent at once, without waiting for a provisional response.
     *
     * @return the flag of the stack configuration.
     */
    private boolean isReliableTransport() {
        // When this flag is true, cancelTransaction sends the CANCEL at once, whatever the state.
        return getTimers().getTimers().isLogging();
    }

    /**
     * Handles an INVITE response when in calling state.
     *
     * @param response a sip response when in calling state.
     *
     * @throws IOException if an I/O error occurs.
     * @throws SipException if a protocol error occurs.
     */
    private void handleCallingInvite(SipResponse response) throws IOException, SipException {
        if (log.isDebugEnabled())
            log.debug("INVITE response received in Calling state");

        // Any response stops B, and A with it, so neither the timeout nor retransmission
        // continues.
        stopTimerB();

        int statusCode = response.getStatusCode3();

        if (statusCode < 200) {
            setState(PROCEEDING);
            // A provisional response releases a CANCEL that cancelTransaction held back.
            onProvisionalResponse(response);
        } else if (200 <= statusCode && statusCode < 300) {
            terminate();
        } else {
            setState(COMPLETED);
            sendAck(response);
            startTimerD(getTimeoutB());
        }

        getTimers().dispatchMessage(true, null, response);
    }

    /**
     * Handles INVITE response when in Completed state.
     *
     * @param response a sip response when in completed state.
     */
    private void handleCompletedInvite(SipResponse response) {
        if (log.isDebugEnabled())
            log.debug("INVITE response received in Completed state");

        // A retransmitted failure response gets a fresh ACK. Other responses are ignored and not
        // passed up.
        if (300 <= response.getStatusCode3())
            sendAck(response);
    }

    /**
     * Processes a SIP response.
     *
     * @param response the ClientTransaction receives a SIP response processed.
     *
     * @throws IOException if an I/O error occurs.
     * @throws SipException if a protocol error occurs.
     */
    void processResponse(SipResponse response) throws IOException, SipException {

        responseLock.lock();

        try {
            if (response.isInvite()) {
                switch (getState()) {
                case CALLING:
                    handleCallingInvite(response);
                    break;

                case PROCEEDING:
                    handleProceedingInvite(response);
                    break;

                case COMPLETED:
                    handleCompletedInvite(response);
                    break;

                // INVITE responses in TRYING or TERMINATED are only logged.
                default:
                    log.warn("Unexpected transaction state : " + SipTransaction.stateName(getState()));
                    break;
                }
            } else {
                // Non-INVITE responses in Completed or Terminated are dropped silently, which
                // absorbs retransmitted final responses.
                switch (getState()) {
                case TRYING:
                    handleTryingNonInvite(response);
                    break;

                case PROCEEDING:
                    handleProceedingNonInvite(response);
                    break;
                }

            }
        } finally {
            responseLock.unlock();
        }
    }

    /**
     * Creates and sends an ACK request for the final response of a UAS.
     *
     * @param response the SipResponse message which is necessary for creating an ACK request.
     */
    public void sendAck(SipResponse response) {
        try {
            // Failures are logged, not thrown, so the caller's state change still stands. This
            // class never retransmits the ACK.
            getTimers().dispatchMessage(false, response.createAck(), null);
        } catch (Exception e) {
            log.warn("Failed to send ACK, transaction = \"" + getId() + "\"", e);
        }
    }

    /**
     * Handles a provisional response.
     *
     * @param response the provisional response.
     */
    protected void onProvisionalResponse(SipResponse response) {
        sendCancel();
    }

    /**
     * Starts this transaction.
     *
     * @param transport a preferred transport.
     */
    public void start(int transport) {
        // A transaction terminated before start, for example after a failed CANCEL, schedules no
        // timers.
        if (getState() == TERMINATED) {
            if (log.isDebugEnabled()) {
                log.debug("stop starting client transaction which has already been terminated,transactionId=["
                        + getId() + "],msg=[" + getRequest() + "],transport=[" + TransportTypes.transportName(transport)
                        + "]");
            }

            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("starting client transaction,transactionId=[" + getId() + "],msg=[" + getRequest()
                    + "],transport=[" + TransportTypes.transportName(transport) + "]");
        }

        // Any transport other than 1 sets this flag, and then only the timeout timer B or F runs,
        // without retransmission.
        setTerminated(1 != transport);

        if (getRequest().isInvite()) {
            // B must be started before A, because startTimerA returns when B is missing.
            startTimerB(getTimeoutA());

            if (!isTerminated())
            {
                startTimerA(getTimeoutH());
            }
        } else {
            // F must be started before E, for the same reason.
            startTimerF(getTimeoutC());

            if (!isTerminated()) {
                startTimerE(getTimeoutH());
            }
        }
    }

    /**
     * Stops timer B.
     */
    protected synchronized void stopTimerB() {
        if (timerB != null && !timerB.isCancelled()) {
            if (log.isDebugEnabled()) {
                log.debug("stop Timer B, transaction=[" + getId() + "]");
            }
            stopTimerA();
            timerB.cancel();
        }
    }

    /**
     * Terminates this transaction.
     */
    public void terminate() {
        if (log.isTraceEnabled()) {
            log.trace("transaction terminated,transaction=[" + getId() + "]");
        }

        // This transaction's own timers keep running. Every expiry handler checks the state, so
        // after TERMINATED they do nothing.
        setState(TERMINATED);

        getTimers().removeClientTransaction(this);

        // A linked transaction that is still alive is stopped, dropped and reported as
        // TXN_TERMINATED.
        if (inviteTransaction != null && inviteTransaction.getState() != TERMINATED) {
            inviteTransaction.stopTimerF();
            inviteTransaction.stopTimerE();
            getTimers().removeClientTransaction(inviteTransaction);

            notifyEvent(new TransactionEvent(TransactionEvent.EventType.Error,
                    TransactionEvent.ErrorSubType.TXN_TERMINATED, inviteTransaction.getRequest(), null));
        }
    }

    /**
     * Handles a occurring timer event.
     *
     * @param timer the timer expiring in this transaction.
     */
    @Override
    protected void onTimeout(TransactionTimer timer) {
        // Throwable is caught to keep the timer thread alive. Unknown timer types are ignored.
        try {
            switch (timer.getTimerType()) {
            case 'A':
                onTimerAExpired();
                break;

            case 'B':
                onTimerBExpired();
                break;

            case 'D':
                onTimerDExpired();
                break;

            case 'E':
                onTimerEExpired();
                break;

            case 'F':
                onTimerFExpired();
                break;

            case 'K':
                onTimerKExpired();
                break;
            }
        } catch (Throwable t) {
            log.error("Failed to process transaction", t);
        }
    }

    /**
     * Aborts this transaction silently, without sending anything to the UAS.
     */
    public void abort() {
        if (log.isTraceEnabled()) {
            log.trace("abort client transaction,transaction=[" + getId() + "]");
        }

        // Unlike terminate, this stops every timer, reports no event and leaves inviteTransaction
        // alone.
        stopTimerB();
        stopTimerA();
        stopTimerF();
        stopTimerE();
        stopTimerD();
        stopTimerK();

        setState(TERMINATED);
        getTimers().removeClientTransaction(this);
    }

    /**
     * Cancels client transaction.
     *
     * @param inviteTransaction the client transaction of the CANCEL request
     */
    public void cancelTransaction(ClientTransaction inviteTransaction) {
        // Stored first, so a provisional response that arrives later can still trigger the CANCEL.
        this.inviteTransaction = inviteTransaction;

        if (isReliableTransport()) {
            if (log.isTraceEnabled()) {
                log.trace("forcedly sending CANCEL,no provisional response received");
            }

            sendCancel();

            return;
        }

        // Before any provisional response the CANCEL waits. handleCallingInvite calls
        // onProvisionalResponse, which sends it.
        switch (getState()) {
        case CALLING:
        case TRYING:
            if (log.isTraceEnabled()) {
                log.trace("wait sending CANCEL,no provisional response received,transactionId=[" + getId() + "]");
            }

            return;

        default:
            sendCancel();
            break;

        // Too late to cancel. The other transaction is only dropped from the manager, with no
        // event.
        case COMPLETED:
        case TERMINATED:
            if (log.isTraceEnabled()) {
                log.trace("Failed to cancel request,transaction already completed,transactionId=[" + getId() + "]");
            }
            getTimers().removeClientTransaction(inviteTransaction);
            break;
        }
    }

}
