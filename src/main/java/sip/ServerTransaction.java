package sip;

import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import app.util2.LoggerFactory;
import log.Logger;
import net.dravelix.TransportTypes;

public class ServerTransaction extends SipTransaction {

    private static Logger log = LoggerFactory.forClass(ServerTransaction.class);
    private TransactionTimer timerG;
    private TransactionTimer timerH;
    private TransactionTimer timerI;
    private TransactionTimer timerJ;
    private TransactionTimer timerX;
    /**
     * Holds the most recent response sent with a status above 100. Timer G replays it, a repeated
     * 2xx after termination is matched against it, and cancel2 compares against it.
     */
    private SipResponse lastResponse = null;

    /**
     * Separate from the object monitor used by the synchronized methods. Being reentrant, it lets
     * handlers that run under processResponse call terminate, which takes it again.
     */
    private final Lock lock = new ReentrantLock();

    public ServerTransaction(TransactionId transactionId, SipRequest request,
                             TransactionManager timers, MessageHandler handler) {

        super(transactionId, request, timers, handler);

        // This flag is true whenever the Via transport is not 1, and it only decides whether timer
        // G is started. It is distinct from the TERMINATED state.
        this.setTerminated(1 != request.getViaHeader().getTransport());

        // INVITE starts in PROCEEDING and non-INVITE in TRYING, matching the first state each
        // branch of processResponse handles.
        if (request.isInvite()) {
            setState(PROCEEDING);
        } else {
            setState(TRYING);
        }
    }

    private void handleInviteCompletedResponse(SipResponse res) {
        if (log.isDebugEnabled()) {
            log.debug("INVITE response received in Completed state");
            log.debug("Unexpected response,res=[" + res + "]");
        }
    }

    private void handleInviteConfirmedResponse(SipResponse res) {
        if (log.isDebugEnabled()) {
            log.debug("INVITE response received in Confirmed state");
            log.debug("Unexpected response,res=[" + res + "]");
        }
    }

    private void handleInviteProceedingResponse(SipResponse res) throws IOException, SipException {
        if (log.isTraceEnabled()) {
            log.trace("INVITE response received in Proceeding state");
        }

        int status = res.getStatusCode3();

        // A status of 300 or above completes the transaction and starts H and possibly G. A status
        // of 200 to 299 terminates before sending, so the transaction leaves the manager. Any
        // lower status is only sent, and the state stays PROCEEDING.
        if (300 <= status) {
            setState(COMPLETED);

            sendResponse(res);

            // start timer H
            startTimerH(getTimeoutD());

            // start timer G
            if (!isTerminated()) {
                // Must follow startTimerH, because startTimerG does nothing unless timer H exists
                // and is not cancelled. Its initial delay comes from getTimeoutH().
                startTimerG(getTimeoutH());
            }
        } else if (200 <= status) {
            // terminated immediately
            terminate();

            sendResponse(res);
        } else {
            sendResponse(res);
        }
    }

    private void handleInviteTerminatedResponse(SipResponse res) {
        if (log.isDebugEnabled()) {
            log.debug("INVITE response received in Terminated state,res=[" + res + "]");
        }

        // Nothing above 100 has been sent yet, so there is nothing to match against.
        if(getLastResponse() == null){
            return;
        }

        int status = res.getStatusCode3();
        int lastResponseStatus = getLastResponse().getStatusCode3();

        // 2xx/INVITE, send directly
        if (200 <= status && status < 300 && status == lastResponseStatus) {
            // Only a 2xx whose status equals the recorded last response is forwarded. For example,
            // after a 200, a repeated 200 is sent while a 180 or a 486 is dropped. Send failures
            // are logged, not thrown.
            try {
                getTimers().dispatchMessage(false, null, res);
            } catch (SipException e) {
                log.error("Failed to send 2xx/INVITE response", e);
            } catch (IOException e) {
                log.error("Failed to send 2xx/INVITE response", e);
            }
        }
    }

    private void handleNonInviteCompletedResponse(SipResponse res) {
        if (log.isDebugEnabled()) {
            log.debug("non-INVITE response received in Completed state,res=[" + res + "]");
        }
    }

    private void handleNonInviteProceedingResponse(SipResponse res) throws IOException, SipException {
        if (log.isTraceEnabled()) {
            log.trace("non-INVITE response received in Proceeding state");
        }

        int status = res.getStatusCode3();

        // Any status of 200 or above completes the transaction and starts J with getTimeoutF().
        // Provisional responses are sent, and the state stays PROCEEDING.
        if (200 <= status) {
            // start timer J
            setState(COMPLETED);

            sendResponse(res);
            startTimerJ(getTimeoutF());
        } else {
            sendResponse(res);
        }
    }

    private void handleNonInviteTryingResponse(SipResponse res) throws IOException, SipException {
        if (log.isTraceEnabled()) {
            log.trace("non-INVITE response received in Trying state");
        }

        int status = res.getStatusCode3();

        // Same split as the Proceeding handler, except that a provisional response also moves the
        // state from TRYING to PROCEEDING.
        if (200 <= status) {
            // start timer J
            setState(COMPLETED);

            sendResponse(res);
            startTimerJ(getTimeoutF());
        } else {
            setState(PROCEEDING);

            sendResponse(res);
        }
    }

    private synchronized void startTimerG(long delay) {
        // G only starts while H is live. A new G is stored only when none exists or the stored one
        // is cancelled, so repeated calls leave at most one live G.
        TransactionTimer timer = timerH;
        if (null == timer || timer.isCancelled()) {
            return;
        }

        timer = timerG;
        if (null == timer || (null != timer && timer.isCancelled())) {
            if (log.isTraceEnabled()) {
                log.trace("starting timer G,transactionId=[" + getId() + "]");
            }

            timer = new TransactionTimer('G', delay);
            timerG = timer;
            scheduleTimer(timer);
        }
    }

    private synchronized void startTimerH(long delay) {
        if (log.isTraceEnabled()) {
            if (timerH == null) {
                log.trace("starting timer H,transactionId=[" + getId() + "]");
            } else {
                log.trace("timer H has already been started,transactionId=[" + getId() + "]");
            }
        }

        // A second call keeps the first timer H and its delay.
        if (null == timerH) {
            timerH = new TransactionTimer('H', delay);
            scheduleTimer(timerH);
        }
    }

    private synchronized void startTimerI(long delay) {
        if (log.isTraceEnabled()) {
            log.trace("starting timer I,transactionId=[" + getId() + "]");
        }

        // Unlike G and H, every call to startTimerI or startTimerJ schedules a new timer and
        // overwrites the field.
        TransactionTimer timer = new TransactionTimer('I', delay);
        timerI = timer;
        scheduleTimer(timer);
    }

    private synchronized void startTimerJ(long delay) {
        if (log.isTraceEnabled()) {
            log.trace("starting timer J,transactionId=[" + getId() + "]");
        }

        TransactionTimer timer = new TransactionTimer('J', delay);
        timerJ = timer;
        scheduleTimer(timer);
    }

    private synchronized void stopTimerG() {
        TransactionTimer timer = timerG;
        if (null == timer || (null != timer && timer.isCancelled())) {
            return;
        }

        if (log.isTraceEnabled()) {
            log.trace("stop Timer G, transaction=[" + getId() + "]");
        }
        timer.cancel();
    }

    private synchronized void stopTimerH() {
        TransactionTimer timer = timerH;
        if (null == timer || (null != timer && timer.isCancelled())) {
            return;
        }

        if (log.isTraceEnabled()) {
            log.trace("stop Timer H,transaction=[" + getId() + "]");
        }

        // G is cancelled together with H, since startTimerG will not run without a live H.
        stopTimerG();
        timer.cancel();
    }

    private void terminate() {
        // Needed because timer expiries call terminate outside processResponse. A caller already
        // holding the lock simply re-enters it.
        lock.lock();
        try {
            if (log.isDebugEnabled()) {
                log.debug("transaction terminated,transaction=[" + getId() + "]");
            }
            setState(TERMINATED);

            // remove
            getTimers().removeServerTransaction(this);
        } finally {
            lock.unlock();
        }
    }

    /**
     * invoked only for INVITE transaction
     */
    private synchronized void timerGExpired() {
        if (log.isDebugEnabled()) {
            log.debug("timer G expired,transactionId=[" + getId() + "]");
        }

        // Retransmits only while COMPLETED. Once an ACK has moved the state to CONFIRMED, or the
        // transaction is terminated, the expiry does nothing further.
        if (COMPLETED == this.getState()) {
            this.retransmitLastResponse();

            // re-start timer G
            long nextDelay = timerG.getDelay() * 2;
            // Backoff doubles the last delay and caps it at getTimeoutI(). For example, a 500 ms
            // start with a 4000 cap gives 1000, 2000, 4000, 4000.
            if(nextDelay > getTimeoutI()){
                nextDelay = getTimeoutI();
            }

            startTimerG(nextDelay);
        }
    }

    /**
     * invoked only for INVITE transaction
     */
    private void timerHExpired() {
        if (log.isDebugEnabled()) {
            log.debug("timer H expired,transactionId=[" + getId() + "]");
        }

        // G is cancelled before terminating so it does not stay scheduled.
        stopTimerG();
        terminate();
    }

    private synchronized void timerIExpired() {
        if (log.isDebugEnabled()) {
            log.debug("timer I expired,transactionId=[" + getId() + "]");
        }

        terminate();
    }

    private synchronized void timerJExpired() {
        if (log.isDebugEnabled()) {
            log.debug("timer J expired,transactionId=[" + getId() + "]");
        }

        terminate();
    }

    private synchronized void timerXExpired() {

        if (log.isDebugEnabled()) {
            log.debug("timer X (100 trying) expired,transactionId=[" + getId() + "]");
        }

        // The automatic 100 goes out only if no response above 100 has been sent. sendResponse
        // also stops X, so an earlier response from the application normally keeps this path from
        // running.
        if (this.lastResponse == null) {
            try {
                sendResponse(this.getRequest().createResponse(100));

                // 100 trying
                TransactionEvent e = new TransactionEvent(TransactionEvent.EventType.Notice,
                        TransactionEvent.NoticeSubType.INVITE_100_TRING, getRequest(), null);
                // Informs the context through notifyContext that the 100 was generated by the
                // stack.
                this.sendEvent(e);
            } catch (SipException e) {
                log.error("Failed to send 100 trying", e);
            } catch (IOException e) {
                log.error("Failed to send 100 trying", e);
            }
        }
    }

    private void sendEvent(TransactionEvent event) {
        this.getTimers().notifyContext(event);
    }

    private void sendResponse(SipResponse res) throws IOException, SipException {
        synchronized (this) {
            // A 100 is never recorded, so it is never replayed by timer G and never blocks the
            // automatic 100 in timerXExpired.
            if (res.getStatusCode3() > 100){
                this.lastResponse = res;
            }

            stopTimerX();
        }

        // The dispatch runs after the synchronized block, so the monitor is not held while the
        // message is sent.
        this.getTimers().dispatchMessage(false, null, res);
    }

    private synchronized SipResponse getLastResponse() {
        return this.lastResponse;
    }

    void processResponse(SipResponse res) throws IOException, SipException {
        lock.lock();
        try {
            if (res.isInvite()) {
                // States with no case are ignored without logging: TRYING for INVITE, and
                // CONFIRMED or TERMINATED for non-INVITE.
                switch (this.getState()) {
                    case PROCEEDING:
                        handleInviteProceedingResponse(res);
                        break;
                    case COMPLETED:
                        handleInviteCompletedResponse(res);
                        break;
                    case CONFIRMED:
                        handleInviteConfirmedResponse(res);
                        break;
                    case TERMINATED:
                        handleInviteTerminatedResponse(res);
                        break;
                }
            } else {
                switch (this.getState()) {
                    case TRYING:
                        handleNonInviteTryingResponse(res);
                        break;
                    case PROCEEDING:
                        handleNonInviteProceedingResponse(res);
                        break;
                    case COMPLETED:
                        handleNonInviteCompletedResponse(res);
                        break;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called by timer G. It does nothing before a response above 100 has been sent, and send
     * errors are logged instead of propagated.
     */
    void retransmitLastResponse() {
        try {
            SipResponse lastResponse = this.getLastResponse();
            if (lastResponse != null) {

                this.getTimers().dispatchMessage(false, null, lastResponse);

            }
        } catch (SipException e) {
            log.error("Failed to retransmit response", e);
        } catch (IOException e) {
            log.error("Failed to retransmit response", e);
        }
    }

    /**
     * start server transaction
     */
    public void start(SipRequest req) {
        if (log.isTraceEnabled()) {
            int transport = req.getViaHeader().getTransport();

            log.trace("starting server transaction,transactionId=[" + getId() + "],msg=[" + req +
                    "],transport=[" + TransportTypes.transportName(transport) + "]");
        }

        // send auto response TRYING
        if (req.isInvite()) {
            // Only INVITE gets timer X, with delay getTimeoutJ(). startTimerX ignores later calls
            // once the field is set.
            startTimerX(getTimeoutJ());
        }
    }

    public synchronized void startTimerX(long delay) {
        if (null == timerX) {
            if (log.isTraceEnabled()) {
                log.trace("starting timer X (100 trying),transactionId=[" + getId() + "],expires=[" + delay + "]");
            }

            timerX = new TransactionTimer('X', delay);
            scheduleTimer(timerX);
        }
    }

    public synchronized void stopTimerX() {
        TransactionTimer timer = timerX;

        if (null == timer || (null != timer && timer.isCancelled())) {
            return;
        }

        if (log.isTraceEnabled()) {
            log.trace("stop timer X (100 trying), transactionId=[" + getId() + "]");
        }

        timer.cancel();
    }

    @Override
    protected void onTimeout(TransactionTimer timer) {
        // Expiry is reported to the manager through onServerTimerExpired. The handling for each
        // timer type lives in fireTimer.
        getTimers().onServerTimerExpired(this, timer);
    }

    /**
     * server transaction abort abnormally
     */
    public void abort() {
        if (log.isDebugEnabled()) {
            log.debug("abort server transaction,transaction=[" + getId() + "]");
        }

        // stopTimerH also cancels G, and the separate stopTimerG covers a G still live after H was
        // cancelled. Unlike terminate, this path does not take the lock.
        stopTimerH();
        stopTimerG();
        setState(TERMINATED);

        getTimers().removeServerTransaction(this);
    }

    /**
     * cancel INVITE
     */
    public boolean cancel2() {
        if (log.isDebugEnabled()) {
            log.debug("cancel server transaction,transaction=[" + getId() + "]");
        }

        try {
            SipRequest request = getRequest();
            // Sends a 487 through the normal state machine and returns true only if that exact
            // object became lastResponse, meaning it was sent. For example, an INVITE already
            // COMPLETED ignores it, and false is returned.
            final SipResponse response = request.createResponse(487);
            processResponse(response);
            return response == lastResponse;
        } catch (Exception e) {
            log.error("Failed to send 487 response", e);
        }
        return false;
    }

    protected void fireTimer(TimerTask task) {
        try {
            // The cast expects a TransactionTimer. Any Throwable, including a failed cast, is
            // logged rather than propagated to the caller, and unknown timer types fall through
            // with no action.
            TransactionTimer timer = (TransactionTimer) task;
            switch (timer.getTimerType()){
                case 'G':
                    timerGExpired();
                    break;
                case 'H':
                    timerHExpired();
                    break;
                case 'I':
                    timerIExpired();
                    break;
                case 'J':
                    timerJExpired();
                    break;
                case 'X':
                    timerXExpired();
                    break;
            }
        } catch (Throwable e) {
            log.error("Failed to process transaction", e);
        }
    }

    /**
     * process ACK
     */
    void processAck(SipRequest ack) {
        lock.lock();
        try {
            if (log.isTraceEnabled()) {
                log.trace("ACK received,transactionId=[" + getId() + "]");
            }

            if (this.getRequest().isInvite() && COMPLETED == this.getState()) {
                setState(CONFIRMED);

                // stop timer H
                stopTimerH();

                // start timer I
                startTimerI(getTimeoutE());
            }
        } finally {
            lock.unlock();

        }
    }
}
