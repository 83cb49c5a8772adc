/*
 * Base class for a pluggable component whose lifecycle is stored as an int state code. The
 * hundreds of the code select the phase named by EnablerStateNames, and the lower digits carry a
 * sub-state. start, stop and recover first check the base state, then call the subclass hooks
 * doStart, doStop, doImmediateStop, doRelease or doRecover. Subclasses move the state through
 * setState or setStateWithCause. Each change is pushed as a TransitionEvent, first to the owning
 * FrameworkCore's deliverNotice and then to the registered StateListener.
 */
package bus;

import java.io.IOException;
import log.Logger;
import app.util2.LoggerFactory;

public abstract class Enabler {
    private static final Logger log = LoggerFactory.forClass(Enabler.class);
    protected final String enablerId;
    protected final FrameworkCore framework;
    /**
     * postError and the setState methods read this field once into a local, so the null check and
     * the call use the same value even if setListener runs in between.
     */
    protected StateListener listener;
    protected ConfigBase handler;
    /**
     * Starts at 0 (INACTIVE). Only setState and setStateWithCause write it.
     */
    private int state;

    public Enabler(String id, FrameworkCore fw, ConfigBase eh) {
        enablerId = id;
        framework = fw;
        handler = eh;
        state = 0;
    }

    // strips the sub-state, leaving the hundreds of the state code
    public static final int baseCode(int code) {
        // Integer division truncates toward zero. So 399 gives 300, and a negative code above
        // -100, such as -50, gives 0.
        return (code / 100) * 100;
    }

    /**
     * True for INACTIVE, DISABLED and ACTIVE bases. For example, 305 reduces to 300 and is
     * accepted, while 250 reduces to 200 (ACTIVATING) and is rejected.
     */
    public static final boolean isAcceptableCode(int code) {
        int base = baseCode(code);
        return (base == 0) || (base == 100) || (base == 300);
    }

    /**
     * For example, 120 reduces to 100 and counts as stopped, while 300 does not.
     */
    public static final boolean isStoppedCode(int code) {
        int base = baseCode(code);
        return (base == 0) || (base == 100);
    }

    public abstract void doStart() throws FailureException;

    /**
     * Allowed only from base state 0. If doStart fails, the failure is logged, release is called
     * and the same exception is rethrown. Any other base state, such as ACTIVE (300), raises
     * IllegalStateException.
     */
    public void start() throws FailureException {
        int baseState = getBaseState();
        if (baseState == 0) {
            try{
                doStart();
            }catch(Exception e){
                log.error("failed to start enabler [" + getId() + "]", e);
                // release is called before rethrowing, so the subclass's release hook runs on
                // every failed start.
                release();
                throw e;
            }
        }else{
            String id = "illegal state to start. id=[" + enablerId + "], state=[" + EnablerStateNames.nameOf(baseState) + "]";
            log.warn(id);
            throw new IllegalStateException(id);
        }
    }

    protected String stateName(int state) {
        return EnablerStateNames.nameOf(state);
    }

    public abstract void doStop(long tout) throws IOException;

    /**
     * Only logs when the base state is INACTIVE or DISABLED. Otherwise tout chooses the hook: a
     * positive value calls doStop(tout), exactly 0 calls doImmediateStop, and a negative value
     * calls doRelease. For example, stop(-1) from ACTIVE goes to doRelease. Failures are logged
     * and rethrown unchanged.
     */
    public void stop(long tout) throws IOException {
        int baseState = getBaseState();
        if ((baseState != 0) && (baseState != 100)) {
            try{
                if(tout > 0L){
                    doStop(tout);
                }else if(tout == 0L){
                    doImmediateStop();
                }else{
                    doRelease();
                }
            }catch(Exception e){
                log.error("failed to stop enabler [" + getId() + "]", e);
                throw e;
            }
        }else{
            String id = "enabler is not active. id=[" + enablerId + "], state=[" + EnablerStateNames.nameOf(baseState) + "]";
            log.info(id);
        }
    }

    public abstract void release();

    /**
     * Passes the error to the listener's onChange2 without changing state. Does nothing when no
     * listener is set.
     */
    protected void postError(ErrorInfo errorInfo) {
        StateListener l = listener;
        if (l != null) {
            l.onChange2(errorInfo);
        }
    }

    public final ConfigBase getHandler() {
        return handler;
    }

    public abstract Setting getStatusInfo();

    public final FrameworkCore getFramework() {
        return framework;
    }

    public final String getId() {
        return enablerId;
    }

    protected StateListener getListener() {
        return listener;
    }

    public abstract TransactionHandler[] getCapabilities();

    public final int getState() {
        return state;
    }

    public final int getBaseState() {
        return baseCode(state);
    }

    /**
     * Returns the status info's retransmitResponse text, so getStatusInfo must not return null
     * here.
     */
    public String getDescription() {
        return getStatusInfo().retransmitResponse();
    }

    public abstract void doRelease();

    public abstract void handleNotice(MessageEvent msg);

    public abstract void doImmediateStop();

    /**
     * The default does nothing, so recover on an active enabler has no effect unless a subclass
     * overrides this.
     */
    public void doRecover() throws IOException {
    }

    /**
     * Uses the same active-state guard as stop. When the base state is INACTIVE or DISABLED it
     * only logs.
     */
    public void recover() throws IOException {
        int baseState = getBaseState();
        if ((baseState != 0) && (baseState != 100)) {
            try{
                doRecover();
            }catch(Exception e){
                log.error("failed to recover enabler [" + getId() + "]", e);
                throw e;
            }
        }else{
            String id = "enabler is not active. id=[" + enablerId + "], state=[" + EnablerStateNames.nameOf(baseState) + "]";
            log.info(id);
        }
    }

    protected void setListener(StateListener stateListener) {
        listener = stateListener;
    }

    /**
     * A new state equal to the current one is only logged, and no event is sent. Otherwise the
     * event is built from the old state before the field is overwritten. For example, 200 -> 300
     * yields an event carrying 200 and 300. A null framework only logs an error, and the listener
     * still gets the event.
     */
    protected final void setState(int newState) {
        if (state != newState) {
            log.info("enabler state updated. id=[" + enablerId + "], [" + stateName(state) + "] -> [" + stateName(newState) + "]");
            TransitionEvent event = new TransitionEvent(enablerId, null, state, newState);
            state = newState;
            FrameworkCore core = framework;
            if(core != null){
                core.deliverNotice(event);
            }else{
                log.error("can't post notice because framework is null");
            }
            StateListener listener2 = listener;
            if(listener2 != null){
                listener2.onMessage(event);
            }
        }else{
            log.info("enabler state not updated. id=[" + enablerId + "], state=[" + stateName(state) + "]");
        }
    }

    /**
     * Works like setState, but the log line and the event also carry the error cause.
     */
    protected final void setStateWithCause(int newState, ErrorInfo errorInfo) {
        if (state != newState) {
            log.info("enabler state updated. id=[" + enablerId + "], [" + stateName(state) + "] -> [" + stateName(newState) + "], cause=[" + errorInfo + "]");
            TransitionEvent event = new TransitionEvent(enablerId, null, state, newState, errorInfo);
            state = newState;
            FrameworkCore core = framework;
            if(core != null){
                core.deliverNotice(event);
            }else{
                log.error("can't post notice because framework is null");
            }
            StateListener listener2 = listener;
            if(listener2 != null){
                listener2.onMessage(event);
            }
        }else{
            log.info("enabler state not updated. id=[" + enablerId + "], state=[" + stateName(state) + "]");
        }
    }

    public static final class EnablerStateNames {
        public static final String nameOf(int type) {
            // Names come from the base code, so 305 and 300 both read ACTIVE. Codes of 600 and
            // above, or -100 and below, give <UNKNOWN>.
            switch (baseCode(type)) {
                case 0:
                    return "INACTIVE";
                case 100:
                    return "DISABLED";
                case 200:
                    return "ACTIVATING";
                case 300:
                    return "ACTIVE";
                case 400:
                    return "DEACTIVATING";
                case 500:
                    return "RECOVERING";
                default:
                    return "<UNKNOWN>";
            }
        }
    }
}
