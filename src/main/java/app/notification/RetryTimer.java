package app.notification;

import bus.ConfigBase;
import bus.ErrorInfo;
import bus.FrameworkConfig;
import bus.FrameworkCore;
import bus.SpecTable;
import util.Logger;

/**
 * This class handles the timer that is associated with a retry.
 *
 */
public class RetryTimer {

    /**
     * Current timer mode
     */
    private int mode;

    /**
     * Number of time we retried
     */
    private int retryCount;

    /**
     * The time when we should retry
     */
    private long retryAt;

    /**
     * The reference to the error timer configuration
     */
    private FrameworkConfig config;

    /**
     * The reference to the current timer delta source
     */
    private DelaySource delaySource;

    /**
     * The retry spec
     */
    private int spec;

    /**
     * True only between an updateTimerMode call that saw error -2 or -8 on the first retry and the
     * next call; while true, computeDelay uses the delay source instead of the doubling formula.
     */
    private boolean timerXActive = false;

    /**
     * Lets timer X engage only once per retry sequence; cleared by the first qualifying error and
     * set again by reset or a RETRY_AFTER schedule.
     */
    private boolean firstRetry = true;

    private ConfigBase settings;

    /**
     * Build a new retry configuration object
     *
     * @param framework the reference to the framework core
     * @param delaySource the source of the timer X delays
     */

    public RetryTimer(FrameworkCore framework, DelaySource delaySource) {
        config = framework.getBackend();
        settings = framework.getEnabler("framework.core").getHandler();
        // The spec is read once here, so later configuration changes do not switch between the
        // trial, incubation and public paths.
        spec = config.getInt(65537);
        this.delaySource = delaySource;
        Logger.info("RetryTimerMgr", "spec=[" + SpecTable.formatSpec(spec) + "]");
        // The timer starts in the same state as after reset: mode 0, count 0, no retry time, timer
        // X off.
        reset();
    }

    /**
     * Compute the retry delay to use
     *
     * @return the delay in seconds
     */
    private long computeDelay() {
        long secs;
        if (isTrial()) {
            // The trial spec always uses the fixed TimerN delay and ignores retryCount.
            secs = getTimerN();
            Logger.debug("RetryTimerMgr", "Trial: timerN=[" + secs + "]");
        } else if (isIncubating()) {
            // The delay doubles per retry and is capped at timerMax; with base 30 and max 600,
            // counts 0, 1, 2 give 30, 60 and 120 seconds, and count 5 would give 960, so 600 is
            // used.
            secs = (long) Math.min(getTimerMax(), getTimerBase() * Math.pow(2, retryCount));
            Logger.debug("RetryTimerMgr", "Incubation: timerBase=[" + getTimerBase() + "], timerMax=[" + getTimerMax() + "], count=[" + retryCount + "], time=[" + secs + "]");
        } else {
            // Timer X can only be active when isTimerXSupported held at the last updateTimerMode
            // call.
            if (timerXActive) {
                secs = getTimerX();
                Logger.debug("RetryTimerMgr", "Public: timerX=[" + secs + "]");
            } else {
                secs = (long) Math.min(getTimerMax(), getTimerBase() * Math.pow(2, retryCount));
                Logger.debug("RetryTimerMgr", "Public: timerBase=[" + getTimerBase() + "], timerMax=[" + getTimerMax() + "], count=[" + retryCount + "], time=[" + secs + "]");
            }
        }
        return secs;
    }

    /**
     * Get the timer base in seconds.
     *
     * @return the TImerBase
     */
    private long getTimerBase() {
        long secs;
        secs = config.getInt(65560);
        Logger.debug("RetryTimerMgr", "timerBase=[" + secs + "]");
        return secs;
    }

    /**
     * Get the timer max in seconds.
     *
     * @return the TImerMax
     */
    private long getTimerMax() {
        long secs;
        secs = config.getInt(65561);
        Logger.debug("RetryTimerMgr", "timerMax=[" + secs + "]");
        return secs;
    }

    /**
     * Get the trial spec TimerN value in seconds.
     *
     * @return the TimerN
     */
    private long getTimerN() {
        // TimerN comes from the framework.core enabler settings, not from the backend config used
        // for base and max.
        long secs = settings.getInt(65545);
        Logger.debug("RetryTimerMgr", "timerN=[" + secs + "]");
        return secs;
    }

    private long getTimerX() {
        return delaySource.nextDelay();
    }

    /**
     * Indicate if we must use the Incubation Period procedure
     *
     * @return true if we must use the new behavior
     */
    private boolean isIncubating() {
        return spec == SpecTable.SPEC_NCOM_FMC_B_2;
    }

    /**
     * Indicate if the spec supports the timer X mode
     *
     * @return true if the timer X mode is supported
     */
    private boolean isTimerXSupported() {
        return SpecTable.isNcomFmc(spec) && SpecTable.getSpecIndex(spec) >= 3;
    }

    /**
     * Indicate if we must use the Trial procedure
     *
     * @return true if we must use the new behavior
     */
    private boolean isTrial() {
        return spec == SpecTable.SPEC_NCOM_FMC_B_1;
    }

    /**
     * Return the configued retry at timestamp
     *
     * @return the retry at timestamp
     */
    public long getRetryAt() {
        return retryAt;
    }

    /**
     * Return the configued retry mode
     *
     * @return the retry mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Reset the retry state.
     */
    public void reset() {
        Logger.debug("RetryTimerMgr", "resetRetry");
        mode = 0;
        retryCount = 0;
        // A value of -1 means no retry is scheduled.
        retryAt = -1;
        timerXActive = false;
        firstRetry = true;
    }

    /**
     * Update the timer X mode according to the last error
     */
    public void updateTimerMode(ErrorInfo error) {
        if(isTimerXSupported()) {
            // Only error codes -2 and -8 can turn timer X on; a later qualifying error in the same
            // sequence turns it off again.
            if(error != null && (-2 == error.getCode() || -8 == error.getCode())){
                if (firstRetry) {
                    // The doubling restarts from timerBase once timer X is left.
                    retryCount = 0;
                    timerXActive = true;
                    firstRetry = false;
                } else {
                    timerXActive = false;
                }
            } else {
                timerXActive = false;
            }
            Logger.info("RetryTimerMgr", "timerx mode updated ["+timerXActive+"]");
        }
    }

    /**
     * Release the timer manager resources
     */
    public void release() {
        // After this call, incremental scheduling would dereference the cleared fields, so release
        // must be the last call.
        config = null;
        settings = null;
        delaySource = null;
    }

    /**
     * According tho the specified retry mode update the timrt
     * @param mode the requested retry mode
     * @param delta delta between sysdate and retry after instant
     */
    public void scheduleRetry(int mode, long delta) {
        // Set before the switch, but the default branch resets it to 0 again.
        this.mode = mode;
        switch (mode) {
            case 1: // retry after the given delta

                retryCount = 0;
                firstRetry = true;
                Logger.debug("RetryTimerMgr", "mode=[RETRY_AFTER], delta=[" + delta + "], retryCount=[" + retryCount + "]");
                // The delta is in seconds and retryAt is in epoch milliseconds; a delta of 120
                // gives now plus 120000.
                retryAt = System.currentTimeMillis() + (delta * 1000);
                break;
            case 2: // incremental retry
                long secs = computeDelay();
                Logger.debug("RetryTimerMgr", "mode=[RETRY_INCREMENT], secs=[" + secs + "], retryCount=[" + retryCount + "]");
                retryAt = System.currentTimeMillis() + (secs * 1000);
                // The count does not advance while timer X is active, so the exponential sequence
                // resumes where it stopped.
                if(!timerXActive) {
                    retryCount++;
                }
                break;

            // Any mode other than 1 or 2 clears the whole retry state.
            default:
                reset();
                break;
        }
    }
}
