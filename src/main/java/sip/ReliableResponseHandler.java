package sip;

import app.util2.LoggerFactory;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import log.Logger;

/**
 * This class retransmits a reliable provisional (100rel) response to an INVITE.
 */
public class ReliableResponseHandler {

    private static Logger log = LoggerFactory.forClass(ReliableResponseHandler.class);

    /**
     * One daemon timer is shared by all handlers, so pending retransmissions do not keep the JVM
     * alive.
     */
    private static Timer timer = new Timer("100rel", true);

    private static final int IDLE = 0;

    private static final int STARTED = 1;

    private static final int STOPPED = 2;

    private TransactionKey request;

    private SipResponse response;

    private DialogId dialog;

    private ResponseTimerTask timerW;

    private ResponseTimerTask timerX;

    /**
     * Moves IDLE to STARTED to STOPPED. A stop() while IDLE goes straight to STOPPED, so a later
     * start() does nothing.
     */
    private int state = IDLE;

    private SipMessageRouter transactionManager;

    /*
     * Create a new 1xx/invite handler for a reliable response.
     */
    protected ReliableResponseHandler(TransactionKey request, SipResponse response, DialogId dialog,
            SipMessageRouter transactionManager) {
        this.request = request;
        this.response = response;
        this.dialog = dialog;
        this.transactionManager = transactionManager;
    }

    /*
     * Gets the delay of timer W.
     *
     * @return the delay of timer W.
     */
    private long getInitialInterval() {
        return transactionManager.getTimerB();
    }

    /*
     * Gets the first delay of timer X.
     *
     * @return the first delay of timer X.
     */
    private long getMaxInterval() {
        return transactionManager.getTimerD();
    }

    /*
     * Retransmit the response.
     */
    private void retransmitResponse() {
        try {
            transactionManager.forwardMessage(false, null, response);
        } catch (SipException exception) {
            log.error("Failed to send response", exception);
        } catch (IOException e) {
            log.error("Failed to send response", e);
        }
    }

    /*
     * Starts timer W when the provisional response is first sent.
     *
     * @param delay the time in milliseconds until this timer will expire.
     */
    private synchronized void startWTimer(long delay) {
        if (log.isTraceEnabled()) {
            if (timerW == null)
                log.trace("starting timer W(100rel),id=[" + request + "]");
            else
                log.trace("timer W(100rel) has already been started,id=[" + request + "]");
        }

        // W is created at most once and bounds the whole retransmission.
        if (timerW == null) {
            timerW = new ResponseTimerTask('W', delay);
            schedule(timerW);
        }
    }

    /*
     * Starts timer X while timer W is running. On expiry of timer X the response is retransmitted.
     *
     * @param delay the time in milliseconds until this timer will expire.
     */
    private synchronized void startXTimer(long delay) {
        // X only runs while W is pending. W marks itself cancelled when it fires, which ends
        // retransmission.
        if (timerW == null || (timerW != null && timerW.isCancelled()))
            return;

        if (timerX == null || (timerX != null && timerX.isCancelled())) {
            if (log.isTraceEnabled()) {
                log.trace("starting timer X(100rel),id=[" + request + "]");
            }

            timerX = new ResponseTimerTask('X', delay);
            schedule(timerX);
        }
    }

    /*
     * Stops timer X.
     */
    private synchronized void stopXTimer() {
        if (timerX != null && !timerX.isCancelled()) {
            if (log.isTraceEnabled()) {
                log.trace("stop Timer X(100rel),id=[" + request + "]");
            }
            timerX.cancel();
        }
    }

    /*
     * This event arrives when the timer W or X expires.
     *
     * @param timer the timer W/X task.
     */
    private void onTimer(ResponseTimerTask timer) {
        try {
            switch (timer.getType()) {
            case 'W':
                onTimerWExpired();
                break;

            case 'X':
                onTimerXExpired();
                break;
            }
        } catch (Throwable t) {
            log.error("Failed to process 1XX/INVITE,PRACK", t);
        }
    }

    /*
     * On expiry of timer W, stops the retransmission and removes this handler.
     */
    private synchronized void onTimerWExpired() {
        if (log.isTraceEnabled()) {
            log.trace("timer W(100rel) expired,handlerId=[" + request + "]");
        }

        stopXTimer();

        // The handler is always removed. cancel1xxHandlers runs only if stop() was never called.
        transactionManager.remove1xxHandler(this);
        if (state == STARTED) {
            state = STOPPED;
            transactionManager.cancel1xxHandlers(this, response);
        }
    }

    /*
     * On expiry of timer X, retransmits the response while timer W is running.
     */
    private synchronized void onTimerXExpired() {
        if (log.isTraceEnabled()) {
            log.trace("timer X(100rel) expired,id=[" + request + "]");
        }

        if (timerW == null || (timerW != null && timerW.isCancelled()))
            return;

        retransmitResponse();

        // X ran and marked itself cancelled, so it is replaced. The delay doubles with no cap
        // until W fires, for example 500, 1000, 2000.
        startXTimer(timerX.getDelay() * 2);
    }

    long getRequestId() {
        return this.request.getTimestamp();
    }

    TransactionKey getRequest() {
        return request;
    }

    int getRequestSequence() {
        return request.getType();
    }

    DialogId getDialog() {
        return dialog;
    }

    /*
     * Returns the dialog of the request.
     *
     * @return the dialog of the request.
     */
    DialogId getRequestDialog() {
        return request.getKey();
    }

    boolean hasContent() {
        return response.getContent() != null;
    }

    synchronized boolean isIdle() {
        return state == IDLE;
    }

    synchronized boolean isStopped() {
        return state == STOPPED;
    }

    protected void schedule(ResponseTimerTask task) {
        try {
            timer.schedule(task, task.getDelay());
        } catch (Throwable t) {
            log.error("Failed to schedule TimerTask", t);
            // Timer.cancel discards every task still pending on the old timer, including other
            // handlers' tasks. The retry has no limit.
            timer.cancel();
            timer = new Timer("100rel", true);
            schedule(task);
        }
    }

    /*
     * Starts the 1xx/invite handler when the reliable provisional response is first sent.
     */
    protected void start() {
        synchronized (this) {
            // Only the state check and change are atomic. The first send and the timer starts run
            // after the lock is released.
            if (state != IDLE) {
                if (log.isTraceEnabled()) {
                    log.trace("1XX/INVITE retransmission handler has already been started,id=[" + request + "]");
                }

                return;
            }

            if (log.isTraceEnabled()) {
                log.trace("start 1XX/INVITE retransmission handler,id=[" + request + "]");
            }

            state = STARTED;
        }

        // W must be started before X, because startXTimer returns while W is missing.
        retransmitResponse();
        startWTimer(getInitialInterval());
        startXTimer(getMaxInterval());
    }

    /*
     * Stops the retransmission of the response.
     */
    protected void stop() {
        synchronized (this) {
            if (state == IDLE) {
                state = STOPPED;

                return;
            } else if (state == STOPPED) {
                if (log.isTraceEnabled()) {
                    log.trace("1XX/INVITE retransmission handler has already been stopped,id=[" + request + "]");
                }

                return;
            }

            if (log.isTraceEnabled()) {
                log.trace("stop 1XX/INVITE retransmission handler,id=[" + request + "]");
            }

            state = STOPPED;
        }

        // Only X is stopped. W still fires later and removes the handler, but skips
        // cancel1xxHandlers because the state is STOPPED.
        stopXTimer();
    }

    /*
     * A timer task of this handler, which marks itself cancelled once it has run.
     */
    private class ResponseTimerTask extends TimerTask {

        private boolean cancelled = false;

        private char type;

        private long delay;

        public ResponseTimerTask(char type, long delay) {
            this.type = type;
            this.delay = delay;
        }

        public char getType() {
            return type;
        }

        public long getDelay() {
            return delay;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean cancel() {
            cancelled = true;
            return super.cancel();
        }

        @Override
        public void run() {
            // Marked before dispatch, so a fired X can be replaced and a fired W stops further X
            // restarts.
            cancelled = true;

            onTimer(this);
        }

    }
}
