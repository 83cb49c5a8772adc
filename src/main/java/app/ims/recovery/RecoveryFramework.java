/*
 * Coordinates the start, stop, halt and quick recovery of a set of enablers around one core
 * enabler, driving a numeric framework state that advances as transition notices arrive through
 * deliverNotice. Quick recovery runs on its own numbered thread; a reentrant lock serializes
 * requests for it, a scheduled timer can pause it, and it can be cancelled through a flag plus a
 * thread interrupt. The class also builds a TLS socket factory whose trust manager delegates to
 * the platform default and can add validity and common-name checks against the stored P-CSCF
 * address. An inner SIP stack subclass shares the framework's registry, transaction manager and
 * outbound manager, passes transaction events on to registered observers, and turns ping/pong
 * callbacks into trace and event reports. Typed local parameters are read and written through an
 * ImsInfoImpl store.
 */
package app.ims.recovery;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import aka.DigestAuthManager;
import app.util2.LoggerFactory;
import bus.CallStateEvent;
import bus.ConfigManager;
import bus.CauseNames;
import bus.Enabler;
import bus.ErrorInfo;
import bus.FailureException;
import bus.FailureNotice;
import bus.FrameworkApi;
import bus.FrameworkCore;
import bus.KeyedException;
import bus.MessageEvent;
import bus.ModeNotice;
import bus.RetryEvent;
import bus.ServiceStates;
import bus.SessionInfo;
import bus.SpecTable;
import bus.TransitionEvent;
import callback.Listener;
import log.Logger;
import net.dravelix.Connector;
import sip.DialogId;
import sip.EventHandler;
import sip.OutboundFlowManager;
import sip.SipRequest;
import sip.SipResponse;
import sip.SipSession;
import sip.SipStack;
import sip.StackConfig;
import sip.TransactionId;
import sip.TransactionLayer;
import sip.TransactionManager;
import sip.TransactionObserver;
import sip.uri.SipUri;
import sip.uri.SipUri2;

public class RecoveryFramework extends FrameworkCore {
    protected static final Logger LOG = LoggerFactory.forClass(RecoveryFramework.class);

    /**
     * Static, so every instance shares it. createSslSocketFactory resolves it once and later calls
     * reuse it. It can stay null if the platform offers no X509 trust manager.
     */
    private static X509TrustManager trustManager;

    private ImsInfo listener;
    /**
     * Set by addEnabler when the id is "framework.core" and kept out of the enablers map. start,
     * stop, quickStop, halt and the recovery paths dereference it without a null check, so the
     * core enabler must be added before any of them runs.
     */
    private Enabler coreEnabler;
    /**
     * Written only through setStopping. stop() reads it to reject a second stop request, and state
     * 3 of the state machine reads it to tell a requested core stop from an accidental one.
     */
    private boolean stopping = false;
    /**
     * Guarded by synchronizing on the set itself. Being a HashSet, adding the same observer twice
     * keeps one entry.
     */
    private Set<TransactionObserver> observers = new HashSet<>();
    /**
     * Serializes quickRecover and stopRecovery. quickRecover also reads isLocked() to tell whether
     * another request was already in progress when it arrived.
     */
    private volatile ReentrantLock recoveryLock = new ReentrantLock();
    /**
     * The pause timer task calls notifyAll on this object and pauseQuickRecovery waits on it. The
     * expired flag is checked under the same monitor, which keeps an early expiry from being
     * missed.
     */
    private Object pauseMonitor = new Object();
    private ScheduledFuture<?> pauseTimer = null;
    /**
     * Volatile because callers set it while the recovery thread reads it through canRecover.
     * startRecoveryThread clears it before each new thread starts.
     */
    private volatile boolean quickRecoveryCancelled = false;
    /**
     * The most recently started recovery thread. Its index seeds the next thread's index, and its
     * interrupt status counts as cancellation.
     */
    private RecoveryThread recoveryThread = null;
    /**
     * True only while pauseQuickRecovery is blocked in wait; cancelOngoingRecovery uses it to
     * decide whether there is anything to cancel.
     */
    private volatile boolean paused = false;
    private ScheduledFuture<?> optionsTimeout = null;
    private ConfigManager config;
    private ImsInfoImpl paramStore;
    private SessionInfo stateHolder;
    private OutboundTransportManager stateMachine;
    private RecoveryTransactionManager eventHandler;
    private ImsSipStack registry;
    private DigestAuthManager pingPongTimer;
    private RecoveryListener noticeHandler;

    /**
     * Helpers are built after stateHolder because most take it as an argument. noticeHandler comes
     * last so that the registry, transaction manager and outbound manager its factory methods
     * return are already assigned.
     */
    public RecoveryFramework(FrameworkApi api, Listener bus, ConfigManager config) {
        super(api, bus);

        this.config = config;

        paramStore = new ImsInfoImpl(this);
        stateHolder = new FrameworkConfig(this);
        stateMachine = new OutboundTransportManager(this, stateHolder);
        eventHandler = new RecoveryTransactionManager(this, stateHolder);
        registry = new ImsSipStack(this, stateHolder);
        pingPongTimer = new DigestAuthManager(this, stateHolder);
        noticeHandler = new RecoveryListener();

        // setup resources
        stateMachine.setSslSocketFactory(createSslSocketFactory());
        registry.setAuthHandler(pingPongTimer);
    }

    @Override
    public void setLocalAddress(int key, InetAddress value) {
        // Silently ignored when the parameter store does not exist yet.
        if (paramStore != null) {
            paramStore.setInetAddress(key, value);
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();

        // the core enabler is kept out of the enablers map, so its cache is cleared here
        Enabler core = this.coreEnabler;
        if (core != null) {
            core.getHandler().clearCache();
        }
    }

    /**
     * 一時的にQuick Recoveryを中断する。
     */
    public void pauseQuickRecovery(long waitTime) {
        LOG.info("pauseQuickRecovery: expires=[" + waitTime + "]");

        if (waitTime == 0) {
            return;
        }

        if (isQuickRecoveryCancelled()) {
            return;
        }

        FrameworkApi user = getApi();
        if (user == null) {
            return; // not available.
        }

        // A one-element array, because the anonymous task can only capture effectively final
        // locals. It is written and read under pauseMonitor, so the waiting side sees an expiry
        // that happened first.
        final boolean[] expired = { false };

        pauseTimer = user.schedule(new Runnable() {
            @Override
            public void run() {
                // notifyAll must run while holding the monitor, otherwise Object throws
                // IllegalMonitorStateException. Setting expired inside the same block pairs with
                // the check made before waiting.
                synchronized (pauseMonitor) {
                    try {
                        expired[0] = true;

                        beginTrace("recovery");

                        // Only the log text differs: it depends on whether SpecTable classifies
                        // local int 65537 as FMC.
                        if (SpecTable.isFmc(getLocalInt(65537))) {
                            LOG.info("timerx timer expired");
                        } else {
                            LOG.info("recovery timer expired");
                        }

                        pauseMonitor.notifyAll();
                    } finally {
                        endTrace("recovery");
                    }
                }
            }
        }, waitTime, TimeUnit.MILLISECONDS);

        // If the future has already completed or been cancelled, no notification will come, so
        // there is nothing to wait for.
        if (pauseTimer.isDone() || pauseTimer.isCancelled()) {
            // timer expires immediately
            return;
        }

        synchronized (pauseMonitor) {
            // The timer may fire between scheduling and entering this block. Its notifyAll would
            // then already have happened, and a wait here would never be woken, so the flag is
            // checked first.
            if (expired[0]) {
                // timer expired before the wait
                return;
            }

            try {
                paused = true;

                endTrace("recovery");
                LOG.info("pauseQuickRecovery wait");

                // Ends when the timer task calls notifyAll, or throws when this thread is
                // interrupted. cancelQuickRecovery interrupts recoveryThread, so that path only
                // ends the wait when the recovery thread is the one waiting.
                pauseMonitor.wait();
            } catch (Exception e) {
                LOG.warn("pauseQuickRecovery wait canceled");

                // cancel(true) keeps the expiry task from firing later for a wait that is already
                // over.
                pauseTimer.cancel(true);

                setQuickRecoveryCancelled(true);
            } finally {
                beginTrace("recovery");

                paused = false;
            }
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * 一時停止中のQuick Recoveryを取り消す。
     */
    public boolean cancelOngoingRecovery() {
        if (paused) {
            cancelQuickRecovery();

            if (LOG.isInfoEnabled()) {
                LOG.info("on-going recovery canceled");
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Entry point for a recovery request. Cause 1 is dropped while a recovery is running. Cause 2
     * cancels the running one and closes connections before starting again. Any other cause is
     * rejected once a recovery thread has ever existed, but starts one when none has.
     */
    public void quickRecover(int cause) {
        // startRecoveryThread joins the previous recovery thread. If the recovery thread itself
        // asked for recovery, it would wait for itself forever, so such calls are refused here.
        if (recoveryLock.isHeldByCurrentThread() || isOnRecoveryThread()) {
            LOG.warn("quickRecover skip: current thread is recovery thread");

            return;
        }

        try {
            beginTrace("recovery");

            endTrace("pingpong_error");

            boolean isRecoveryOngoing = false;

            // Sampled before taking the lock. It is true when another caller holds the lock, or
            // when the existing thread is still alive, because isRecoveryThreadTerminated returns
            // true for any state except TERMINATED.
            if (recoveryLock.isLocked() || (recoveryThread != null && isRecoveryThreadTerminated())) {
                isRecoveryOngoing = true;
            }

            if (LOG.isInfoEnabled()) {
                LOG.info("quickRecover,cause=[" + CauseNames.describeCause(cause) + "]" + " isRecoveryOngoing: "
                        + isRecoveryOngoing + " state: "
                        + ServiceStates.describeService(getFrameworkState()));
            }

            // Waits for any other quickRecover or stopRecovery caller. Every early return below
            // still passes through the finally block, which unlocks and ends the trace.
            recoveryLock.lock();

            LOG.info("quickRecover get Lock cause=[" + CauseNames.describeCause(cause) + "] state: "
                    + ServiceStates.describeService(getFrameworkState()));

            if (recoveryThread != null) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("quickRecover,recoveryThread=[" + recoveryThread.getState() + "], name=["
                            + recoveryThread.getName() + "]");
                }

                if (1 == cause) {
                    // Example: a cause 1 request that arrives while recovery-3 is RUNNABLE finds
                    // the helper true and returns without starting recovery-4.
                    if (isRecoveryThreadTerminated() || isRecoveryOngoing) {
                        LOG.trace("quickRecover: recover is in process, skip recovery.");
                        return;
                    }
                } else if (2 == cause) {
                    // The thread is only interrupted here. startRecoveryThread then joins it, so
                    // the new thread never overlaps the old one.
                    cancelQuickRecovery(); // Interrupt the recovery thread
                    noticeHandler.closeConnections(-1);
                } else {
                    LOG.warn("quickRecover: unknown recovery cause,cause=[" + cause + "]");
                    return;
                }
            }

            startRecoveryThread(cause);
        } finally {
            recoveryLock.unlock();

            LOG.info("quickRecover release Lock cause=" + CauseNames.describeCause(cause));

            endTrace("recovery");
        }
    }

    /**
     * Waits for any live previous thread so that at most one recovery thread runs at a time. An
     * interrupt during the join is swallowed and startup goes on. Indices continue from the
     * previous thread, giving names recovery-0, recovery-1 and so on.
     */
    private void startRecoveryThread(int cause) {
        if (recoveryThread != null && Thread.State.TERMINATED != recoveryThread.getState()) {
            try {
                LOG.info("join QuickRecoveryThread: " + recoveryThread.getName());
                recoveryThread.join();
            } catch (InterruptedException e) {
                // nothing to do.
            }
        }

        // Cleared before the new thread starts, so a cancellation meant for the previous run does
        // not make the new run's canRecover fail.
        setQuickRecoveryCancelled(false);
        int nextIndex = recoveryThread == null ? 0 : recoveryThread.getIndex() + 1;
        recoveryThread = new RecoveryThread(nextIndex, cause);
        recoveryThread.start();
        LOG.info("QuickRecoveryThread name=[" + recoveryThread.getName() + "] start");

        // Waits briefly for the new thread to leave NEW, up to ten 100 ms sleeps. The state is
        // read before each sleep. Example: a first read of RUNNABLE still sleeps once and then
        // breaks, about 100 ms in total; a thread that stays NEW keeps the loop going for up to
        // about one second.
        for (int i = 0; i < 10; i++) {
            Thread.State state = recoveryThread.getState();

            if (Thread.State.TERMINATED == state) {
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException _e) {
            }

            if (Thread.State.NEW != state) {
                break;
            }
        }
    }

    /**
     * Runs one recovery for the cause it was built with. Local flag 131077 is set true for the run
     * and reset in finally, so it is cleared even when runRecovery throws.
     */
    private class RecoveryThread extends Thread {
        private int index;
        private int cause;

        private RecoveryThread(int index, int cause) {
            super("recovery-" + index);

            this.index = index;
            this.cause = cause;
        }

        private int getIndex() {
            return index;
        }

        @Override
        public void run() {
            try {
                try {
                    setLocalFlag(131077, true);
                } catch (KeyedException _e) {
                    LOG.warn("Failed to set recovering state", _e);
                }
                runRecovery(cause);
            } finally {
                try {
                    setLocalFlag(131077, false);
                } catch (KeyedException _e) {
                    LOG.warn("Failed to set recovering state", _e);
                }
                LOG.info("recovery thread terminated");
            }
        }
    }

    /**
     * Despite its name this returns true while the thread has not terminated, including NEW. It
     * requires recoveryThread to be non-null.
     */
    private boolean isRecoveryThreadTerminated() {
        return Thread.State.TERMINATED != recoveryThread.getState();
    }

    /**
     * The core enabler is never in the enablers map, so only the other enablers are checked. An
     * empty map yields true.
     */
    private boolean allEnablersStopped() {
        synchronized (enablers) {
            for (String id : enablers.keySet()) {
                Enabler enabler = enablers.get(id);
                if (!Enabler.isStoppedCode(enabler.getState())) {
                    LOG.info("enabler [" + id + "] is not stopped");
                    return false;
                }
            }
        }

        return true;
    }

    private void runRecovery(int cause) {
        try {
            beginTrace("recovery");

            quickRecoverImpl(cause);
        } finally {
            endTrace("recovery");
        }
    }

    /**
     * Recovery stops when local int 65540 equals 2, which the log calls no network, or when it has
     * been cancelled. getLocalInt returns -1 on a read failure, which counts as able to recover.
     */
    private boolean canRecover() {
        if (getLocalInt(65540) == 2) {
            LOG.trace("skip recovery, no network");
            return false;
        }

        if (isQuickRecoveryCancelled()) {
            LOG.trace("skip recovery, quick recovery canceled");
            return false;
        }

        return true;
    }

    /**
     * The state is sampled before and after the address refresh and notifier setup. The later
     * value picks the branch and the earlier one gates recovery in states 2 and 3. Example: old 3
     * and new 3 recovers the core; old 2 and new 2 only logs.
     */
    private void quickRecoverImpl(int cause) {
        int oldState = getFrameworkState();

        LOG.info("quickRecover: state=[" + ServiceStates.describeService(getFrameworkState()) + "]");

        // P-CSCF アドレスに変更があれば更新する。
        updatePcscfAddress();

        // prepare recovery notifier
        noticeHandler.register(createRecoveryPolicy());
        // Both registrations use the same host. The TLS one uses port+1 unless framework flag
        // 131099 is set; see createRecoveryPolicyWithOffset.
        noticeHandler.registerTls(createRecoveryPolicyWithOffset());
        {
            String localHost = getLocalString(196612);

            int port = getIntValue("framework", 65552);

            // InetAddress.getByName(null) returns a loopback address, so a missing local host also
            // takes the loopback branch. A name that cannot be resolved counts as non-loopback.
            boolean loopbackAddress = isLoopbackAddress(localHost);

            if (loopbackAddress) {
                noticeHandler.sendTo(null, -1, -1);
            } else {
                // The second port is the first plus one. Example: a configured 5060 sends to ports
                // 5060 and 5061.
                noticeHandler.sendTo(localHost, port, port + 1);
            }
        }

        int newState = getFrameworkState();

        switch (newState) {
        case 1:
            LOG.info("quickRecover: restart core. state=[" + ServiceStates.describeService(getFrameworkState()) + "]");

            restartCore(cause);
            break;

        case 2:
        case 3:
            LOG.info("quickRecover: start quick recover. state=["
                    + ServiceStates.describeService(getFrameworkState()) + "]");

            // Only a framework that was fully running (state 3) before this recovery re-runs the
            // core. Coming from state 2 leaves the startup in progress alone.
            if (3 == oldState) {
                recoverCoreEnabler(cause);
            }
            break;

        case 6:
            LOG.info("quickRecover: retry quick recover. state=["
                    + ServiceStates.describeService(getFrameworkState()) + "]");

            retryRecoverCore(cause);
            break;

        default:
            LOG.info("quickRecover: ignore quick recover. state="
                    + "[" + ServiceStates.describeService(getFrameworkState()) + "]");
            break;
        }
    }

    /**
     * When the stored address is one the registry knows, the registry's current address replaces
     * it if the two differ. Otherwise the registry's P-CSCF list is cleared. A failed write is
     * only logged.
     */
    private void updatePcscfAddress() {
        InetAddress oldAddress = getLocalAddress(262147);

        if (registry.isPcscfAddress(oldAddress)) {
            InetAddress newAddress = registry.getPcscfAddress();

            // P-CSCF アドレスに変更があった場合
            if (newAddress != null && !newAddress.equals(oldAddress)) {
                try {
                    setAddressFor("framework", 262147, newAddress);
                } catch (KeyedException _e) {
                    LOG.warn("Failed to update pcscf address", _e);
                }
            }
        } else {
            registry.clearPcscfAddresses();
        }
    }

    /**
     * Releases the core even while it runs, stops the OPTIONS timer and keepalives, closes
     * connections, and reports failure notice 14; cause 1 adds an ErrorInfo for "framework.core"
     * with code -2. The notice is sent before canRecover, so listeners see it even when the
     * restart is then skipped. Any exception moves the registry to its next P-CSCF address and
     * resets to state 0 with notice 3.
     */
    private void restartCore(int cause) {
        try {
            // stop the core enabler even if it is running.
            coreEnabler.doRelease();

            stopOptionsTimeout();

            noticeHandler.resetRecovery();

            noticeHandler.closeConnections(-1);

            switch (cause) {

            case 1:
                ErrorInfo recoveryCauseInfo = new ErrorInfo("framework.core", -2);

                dispatchEvent(new FailureNotice(14, recoveryCauseInfo));
                break;

            // Other cases
            default:
                dispatchEvent(new FailureNotice(14, null));
                break;
            }

            if (!canRecover()) {
                return;
            }

            LOG.info("quickRecover: start core enabler");

            setStopping(false);

            // Moving to state 1 posts control event 11. controlStateMachine then waits in state 1
            // for the core to report base state 300.
            updateState(1, true);

            coreEnabler.start();
        } catch (Exception e) {
            LOG.warn("quickRecover: failed to restart core enabler", e);

            refreshPcscfAddress();

            transitionTo(3);
        }
    }

    /**
     * Cause 2 sends no failure notice; other causes send notice 15. Nothing further happens in
     * state 5, which stop sets while stopping, or in state 0. On an exception the current state is
     * kept, as the log says, rather than halting as retryRecoverCore does.
     */
    private void recoverCoreEnabler(int cause) {
        try {
            LOG.info("quickRecover: recover core enabler");

            stopOptionsTimeout();

            noticeHandler.resetRecovery();

            noticeHandler.closeConnections(-1);

            switch (cause) {

            case 1:
                ErrorInfo recoveryCauseInfo = new ErrorInfo("framework.core", -2);

                dispatchEvent(new FailureNotice(15, recoveryCauseInfo));
                break;

            case 2:
                // do nothing.
                break;

            default:
                dispatchEvent(new FailureNotice(15, null));
                break;
            }

            if (getFrameworkState() == 5 || getFrameworkState() == 0) {
                return;
            }

            if (!canRecover()) {
                return;
            }

            // State 6 posts control event 13, and the state machine's case 6 takes over once the
            // core reports success (300) or failure (0).
            updateState(6, true);

            // The third RetryEvent argument is 0 here and 1 in retryRecoverCore; otherwise the two
            // events are built the same way.
            deliverNotice(new RetryEvent("framework", null, 0, cause));

            coreEnabler.recover();
        } catch (Exception e) {
            String message = "failed to recover core enabler. keep current state for the bearer recovery."
                    + " state=[" + ServiceStates.describeService(getFrameworkState()) + "]";

            LOG.warn(message, e);
        }
    }

    /**
     * Only moves the registry to its next address and logs it. The stored address changes later,
     * when updatePcscfAddress runs at the next start or recovery.
     */
    private void refreshPcscfAddress() {
        InetAddress next = registry.nextPcscfAddress();

        LOG.info("refresh pcscf ip address," + "next=[" + next + "]");
    }

    /**
     * Runs the same teardown and notices as recoverCoreEnabler, but for a framework already in
     * state 6. A failure here halts everything and resets to state 0 with notice 3.
     */
    private void retryRecoverCore(int cause) {
        try {
            LOG.info("quickRecover: retry recovering core enabler");

            stopOptionsTimeout();

            noticeHandler.resetRecovery();

            noticeHandler.closeConnections(-1);

            switch (cause) {

            case 1:
                ErrorInfo recoveryCauseInfo = new ErrorInfo("framework.core", -2);

                dispatchEvent(new FailureNotice(15, recoveryCauseInfo));
                break;

            case 2:
                // do nothing.
                break;

            default:
                dispatchEvent(new FailureNotice(15, null));
                break;
            }

            if (getFrameworkState() == 5 || getFrameworkState() == 0) {
                return;
            }

            if (!canRecover()) {
                return;
            }

            updateState(6, true);

            deliverNotice(new RetryEvent("framework", null, 1, cause));

            coreEnabler.recover();
        } catch (Exception e) {
            LOG.warn("failed to recover core enabler. halt framework", e);

            halt();

            transitionTo(3);
        }
    }

    /**
     * True when the flag is set, or when the current recovery thread has its interrupt status set.
     * isInterrupted does not clear that status.
     */
    private boolean isQuickRecoveryCancelled() {
        if (quickRecoveryCancelled) {
            return true;
        } else if (recoveryThread == null) {
            return false;
        } else {
            return recoveryThread.isInterrupted();
        }
    }

    private boolean isOnRecoveryThread() {
        return Thread.currentThread() == recoveryThread;
    }

    /**
     * Does nothing before any recovery thread exists. The flag is set before the interrupt because
     * a caught InterruptedException clears the interrupt status, and canRecover would otherwise
     * miss the cancellation.
     */
    private void cancelQuickRecovery() {
        if (recoveryThread != null) {
            LOG.info("cancelQuickRecovery");
            setQuickRecoveryCancelled(true);
            recoveryThread.interrupt();
        }
    }

    private void setQuickRecoveryCancelled(boolean value) {
        quickRecoveryCancelled = value;
    }

    /**
     * The recovery thread skips the lock. The caller holding it may be inside startRecoveryThread
     * joining that same thread, and each would then wait on the other. The finally block evaluates
     * the same condition on the same thread, so lock and unlock stay paired.
     */
    public void stopRecovery() {
        try {
            if (!isOnRecoveryThread()) {
                recoveryLock.lock();
            }

            LOG.info("stop recover,isStopping=[" + stopping + "]");

            cancelQuickRecovery();
        } finally {
            if (!isOnRecoveryThread()) {
                recoveryLock.unlock();
            }
        }
    }

    /**
     * Whatever newState is, the framework state always becomes 0, without a control event.
     * newState only chooses the failure notice key. Example: transitionTo(3) leaves state 0,
     * clears the registry, authenticators and transactions, then sends FailureNotice(3). A value
     * of -1 sends no notice.
     */
    void enterState(int newState, ErrorInfo cause) {
        updateState(0, false);

        registry.clear();

        pingPongTimer.clearAuthenticators();

        noticeHandler.clearTransactions();

        if (newState != -1) {
            if (cause == null) {
                dispatchEvent(new FailureNotice(newState));
            } else {
                dispatchEvent(new FailureNotice(newState, cause));
            }
        }
    }

    /**
     * Type 8 goes out as a call state event and type 9 as a mode notice; other types are dropped.
     * The casts fail with ClassCastException if an event's type does not match its class.
     */
    public void notifyListener(MessageEvent event) {
        FrameworkApi api = getApi();
        if (api == null) {
            return;
        }

        switch (event.getType()) {
        case 8:
            api.onEvent((CallStateEvent) event);
            break;

        case 9:
            api.onModeNotice((ModeNotice) event);
            break;
        }
    }

    // ========================================
    // private methods.
    // ========================================

    private void transitionTo(int newState) {
        enterState(newState, null);
    }

    private void postControlEvent(int key) {
        dispatchEvent(new FailureNotice(key));
    }

    /**
     * Notices are dropped while no API is attached.
     */
    private void dispatchEvent(FailureNotice event) {
        FrameworkApi api = getApi();
        if (api != null) {
            api.onFailure(event);
        }
    }

    /**
     * Marks the start of the named trace by calling api.isEnabled(id); the result is ignored.
     * endTrace does the same through isReachable.
     */
    private void beginTrace(String id) {
        FrameworkApi api = getApi();

        if (api != null) {
            api.isEnabled(id);
        }
    }

    private void endTrace(String id) {
        FrameworkApi api = getApi();

        if (api != null) {
            api.isReachable(id);
        }
    }

    /**
     * Posts a control event only when the superclass reports the state changed and notify is true.
     * Mapping: 0 posts 1, 1 posts 11, 3 posts 0, 4 and 5 post 12, 6 posts 13; 2 and 7 post
     * nothing.
     */
    private void updateState(int newState, boolean notify) {
        if (super.updateFrameworkState(newState)) {
            if (!notify) {
                return;
            }

            switch (newState) {
            case 0:
                postControlEvent(1);
                break;

            case 1:
                postControlEvent(11);
                break;

            case 3:
                postControlEvent(0);
                break;

            case 4:
            case 5:
                postControlEvent(12);
                break;

            case 6:
                postControlEvent(13);
                break;
            }
        }
    }

    @Override
    public synchronized void deliverNotice(MessageEvent event) {
        LOG.info("postNotice. notice=[" + event.toString() + "]");

        switch (event.getType()) {
        case 2:
            controlStateMachine((TransitionEvent) event);
            break;

        default:
            break;
        }

        dispatchNotice(event, true);
    }

    /**
     * Only FMC-B specs qualify. At spec index B_7 or above, smart-pbx mode decides by the previous
     * network string; otherwise "vpn" needs a non-null protocol other than "tcp", and "internet"
     * needs null or "tcp". Between B_5 and B_7 the same rule applies with "udp". Protocol names
     * are compared case-sensitively. Example: at the B_5 tier, "vpn" over "tcp" gives true; at B_7
     * without smart-pbx it gives false.
     */
    boolean isRouteAllowed(String category, String domain, int rcode, String protocolName) {
        int param = getLocalInt(65537);

        if (SpecTable.isFmcB(param) == false) {
            return false;
        }

        boolean result = false;

        if ((SpecTable.SPEC_FMC_B_7 - SpecTable.SPEC_FMC_B) <= SpecTable.getSpecIndex(param)) {
            boolean isSmartPbx = false;

            try {
                if (isLocalFlag(131078)) {
                    isSmartPbx = true;
                } else {
                    isSmartPbx = false;
                }
            } catch (Exception _e) {
                LOG.warn("failed to get smart-pbx mode");

                isSmartPbx = false;
            }

            if (isSmartPbx) {
                String previousNetwork = null;

                try {
                    previousNetwork = getLocalString(196618);
                } catch (Exception _e) {
                    LOG.warn("failed to get S_PREV_NETWORK_INFO", _e);

                    previousNetwork = null;
                }

                // The previous network value is lowercased before the prefix test. Example: with
                // "VPN-1" stored, "internet" is allowed and "vpn" is not; with no value, neither
                // category is allowed.
                if (previousNetwork == null) {
                    return false;
                } else if ("vpn".equals(category) && !previousNetwork.toLowerCase().startsWith("vpn")) {
                    return true;
                } else if ("internet".equals(category) && previousNetwork.toLowerCase().startsWith("vpn")) {
                    return true;
                } else {
                    return false;
                }
            }

            if ("vpn".equals(category)) {
                if ((protocolName != null)// NOT TCP
                        && !protocolName.equals("tcp")) {
                    result = true;
                } else {
                    result = false;
                }

            } else if ("internet".equals(category)) {
                if (protocolName == null) {
                    result = true;
                } else if (protocolName.equals("tcp")) {
                    result = true;
                } else {
                    result = false;
                }

            } else {
                result = false;
            }

        } else if ((SpecTable.SPEC_FMC_B_5 - SpecTable.SPEC_FMC_B) <= SpecTable.getSpecIndex(param)) {
            if ("vpn".equals(category)) {
                if ((protocolName != null) && !protocolName.equals("udp")) {
                    result = true;

                } else {
                    result = false;
                }

            } else if ("internet".equals(category)) {
                if (protocolName == null) {
                    result = true;
                } else if (protocolName.equals("udp")) {
                    result = true;

                } else {
                    result = false;
                }

            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    private boolean isLoopbackAddress(String address) {
        try {
            return InetAddress.getByName(address).isLoopbackAddress();
        } catch (UnknownHostException _e) {
            return false;
        }
    }

    /**
     * Requires both the core and every other enabler to report an acceptable state code. One
     * enabler still in transition makes the caller wait for a later notice.
     */
    private boolean isCoreStable() {
        // Core Enablerの状態が変遷中でないこと
        if (!Enabler.isAcceptableCode(coreEnabler.getState())) {
            LOG.info("core enabler is not stable");

            return false;
        }

        // その他のEnablerの状態が変遷中でないこと
        synchronized (enablers) {
            for (String id : enablers.keySet()) {
                Enabler enabler = enablers.get(id);
                if (!Enabler.isAcceptableCode(enabler.getState())) {
                    LOG.info("enabler [" + id + "] is not stable");

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Only notices whose base state changed are considered. currentState is the new base of the
     * source enabler; 300 means started or recovered and 0 means stopped or failed, as the log
     * messages show. What happens depends on the framework state. Example in state 3: the core
     * drops to 0 while not stopping, so halt sends FailureNotice(1) through transitionTo, and
     * enterState then sends FailureNotice(2) with the event's cause.
     */
    private void controlStateMachine(TransitionEvent event) {
        final String key = event.getSource();
        final int currentState = event.getCurrentBase();

        LOG.info("controlStateMachine: state=[" + ServiceStates.describeService(getFrameworkState()) + "], ev=["
                + event + "]");

        // state is not changed.
        if (!event.isBaseChanged()) {
            LOG.info("controlStateMachine: skip updating state machine");
            return;
        }

        switch (getFrameworkState()) {
        case 1:
            if ("framework.core".equals(key)) {
                if (currentState == 300) {
                    LOG.info("core enabler has started successfully");

                    // With other enablers present the framework moves silently to state 2 and
                    // starts each one, except those whose base state is 100. A failed start is
                    // logged and the loop continues. Case 2 then waits for every enabler to
                    // settle.
                    if (enablers.size() > 0) {
                        updateState(2, false);

                        // start enablers.
                        synchronized (enablers) {
                            for (String id : enablers.keySet()) {
                                Enabler enabler = enablers.get(id);

                                if (enabler.getBaseState() == 100) {
                                    LOG.info("skip to start enabler [" + id + "]");
                                    continue;
                                }

                                LOG.info("starting enabler... [" + id + "]");

                                try {
                                    enabler.start();
                                } catch (Exception e) {
                                    LOG.warn("failed to start enabler [" + id + "].");
                                }
                            }
                        }
                    } else {
                        LOG.info("no more enablers to start");

                        updateState(3, true);
                    }
                } else if (currentState == 0) {
                    LOG.warn("core enabler failed to start");

                    enterState(3, event.getCause());
                }
            }

            break;

        case 2:
            // Any source's notice can finish the start phase. Once everything is stable, a core at
            // 300 completes to state 3; otherwise everything is halted and reset to 0 with notice
            // 3.
            if (isCoreStable()) {
                if (coreEnabler.getBaseState() == 300) {
                    updateState(3, true);
                } else {
                    halt();
                    enterState(3, event.getCause());
                }
            }
            break;

        case 3:
            if ("framework.core".equals(key)) {
                if (!stopping && currentState == 0) {
                    LOG.warn("core enabler has accidentally stopped");

                    halt();
                    enterState(2, event.getCause());
                }
            }
            break;

        case 6:
            if ("framework.core".equals(key)) {
                if (currentState == 300) {
                    LOG.info("core enabler has recovered successfully");

                    if (enablers.size() > 0) {
                        // Mirrors the start path: state 7, then each enabler except those at base
                        // 100 is recovered, and case 7 decides completion.
                        updateState(7, false);

                        // recover enablers.
                        synchronized (enablers) {
                            for (String id : enablers.keySet()) {
                                Enabler enabler = enablers.get(id);

                                if (enabler.getBaseState() == 100) {
                                    LOG.info("skip to recover enabler [" + id + "]");
                                    continue;
                                }

                                LOG.info("recovering enabler... [" + id + "]");

                                try {
                                    enabler.recover();
                                } catch (Exception e) {
                                    LOG.warn("failed to recover enabler [" + id + "].");
                                }
                            }
                        }
                    } else {
                        LOG.info("no more enablers to recover");

                        updateState(3, true);
                    }
                } else if (currentState == 0) {
                    LOG.warn("core enabler failed to recover");

                    enterState(3, event.getCause());
                }
            }
            break;

        case 5:
            // in stopping enablers.
            if (allEnablersStopped()) {
                if (Enabler.isStoppedCode(coreEnabler.getState())) {
                    LOG.info("all enablers are stopped");

                    transitionTo(1);
                } else {
                    LOG.info("ready to stop core");

                    try {
                        long timeout1 = getIntValue("framework", 65557);

                        coreEnabler.stop(timeout1);
                    } catch (Exception e) {
                        LOG.fatal("failed to stop core normally. halt.", e);

                        coreEnabler.doRelease();

                        transitionTo(1);
                    }
                }
            }
            break;

        case 7:
            // in recovering enablers.
            if (isCoreStable()) {
                if (coreEnabler.getBaseState() == 300) {
                    updateState(3, true);
                } else {
                    halt();
                    enterState(3, event.getCause());
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Resolves the default X509 trust manager once and wraps it, even when it is null, so
     * handshakes fail with a CertificateException rather than a NullPointerException. Null key
     * managers mean no client certificate is offered; a null SecureRandom uses the default. Any
     * failure returns null.
     */
    private synchronized SSLSocketFactory createSslSocketFactory() {
        try {
            if (trustManager == null) {
                TrustManagerFactory factory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());

                // Using null here initializes the TMF with the default trust store.
                factory.init((KeyStore) null);

                TrustManager[] tms = factory.getTrustManagers();
                if (tms != null) {
                    for (TrustManager tm : tms) {
                        if (tm instanceof X509TrustManager) {
                            trustManager = (X509TrustManager) tm;
                            break;
                        }
                    }
                }
            }

            if (trustManager == null) {
                // will perhaps cause failure in later processes.
                LOG.error("Failed to get default trust manager");
            }

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new CertVerifyingTrustManager(trustManager) }, null);

            return context.getSocketFactory();
        } catch (Exception e) {
            LOG.error("Failed to create ssl socket factory", e);

            return null;
        }
    }

    /**
     * An inner class, so each handshake reads the current framework flags; a flag change takes
     * effect at the next handshake without rebuilding the factory.
     */
    private class CertVerifyingTrustManager implements X509TrustManager {
        private X509TrustManager delegate;

        private CertVerifyingTrustManager(X509TrustManager delegate) {
            this.delegate = delegate;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (LOG.isDebugEnabled()) {
                LOG.debug("checkClientTrusted called," + "chain.length=[" + chain.length + "],"
                        + "authType=[" + authType + "]");
            }

            if (delegate == null) {
                throw new CertificateException("default trust manager not found");
            }
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (LOG.isDebugEnabled()) {
                LOG.debug("checkServerTrusted acalled," + "chain.length=[" + chain.length + "],"
                        + "authType=[" + authType + "]");
            }

            if (delegate == null) {
                throw new CertificateException("default trust manager not found");
            }

            try {
                // Flag 131093 turns on the extra checks after the delegate's own chain validation.
                // Flag 131094 adds the common-name check, and only when 131093 is also set.
                boolean checkMode = isFlagSet("framework", 131093);

                delegate.checkServerTrusted(chain, authType);

                // The checks below read chain[0], so an empty chain is rejected here.
                if (chain.length == 0) {
                    throw new CertificateException("no certificate chain");
                }

                if (checkMode) {
                    checkValidity(chain[0]);

                    if (isFlagSet("framework", 131094)) {
                        checkCommonName(chain[0]);
                    }
                }
            } catch (CertificateException e) {
                // Only logs the leaf certificate when there is one; the same exception is rethrown
                // so the handshake fails.
                if (LOG.isInfoEnabled() && chain.length > 0) {
                    LOG.info("not trusted server certificate: " + e.getMessage() + "," + "cert=[" + chain[0] + "]");
                }

                throw e;
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            if (LOG.isDebugEnabled()) {
                LOG.debug("getAcceptedIssuers called");
            }

            if (delegate != null) {
                return delegate.getAcceptedIssuers();
            } else {
                return null;
            }
        }

        /**
         * Checks the leaf against the current time; the two exception types say whether it has
         * expired or is not yet valid.
         */
        private void checkValidity(X509Certificate cert)
                throws CertificateExpiredException, CertificateNotYetValidException {
            if (LOG.isDebugEnabled()) {
                LOG.debug("cheking server cert validity," + "notBefore=[" + cert.getNotBefore() + "],"
                        + "notAfter=[" + cert.getNotAfter() + "]");
            }

            // throws CertificateExpiredException and CertificateNotYetValidException
            cert.checkValidity();
        }

        /**
         * Reads the same local flag 131078 as isRouteAllowed; a read failure counts as normal
         * mode.
         */
        private boolean isSmartPbxMode() {
            boolean value = false;
            try {
                value = isLocalFlag(131078);
            } catch (Exception _e) {
                LOG.warn("failed to get smart-pbx mode");

                value = false;
            }

            return value;
        }

        /**
         * Compares each CN in the subject with the stored P-CSCF address's host name, split into
         * dot-separated labels and compared case-sensitively; any mismatch throws.
         * InetAddress.toString gives "hostname/literal", and an empty host name part means no
         * lookup was done, so the literal IP is used. When no address is stored there is nothing
         * to compare, and the method returns.
         */
        private void checkCommonName(X509Certificate cert) throws CertificateException {
            InetAddress pcscfAddress = getAddress("framework", 262147);
            String pcscfName = null;

            if (pcscfAddress != null) {
                String addr = pcscfAddress.toString();// "hostname/address"
                pcscfName = addr.substring(0, addr.indexOf("/"));

                // InetAddress has never been resolved.
                if (pcscfName.length() == 0) {
                    pcscfName = addr.substring(addr.indexOf("/") + 1);
                }
            }

            if (pcscfName == null) {
                return;
            }

            // check common name.
            X500Principal principal = cert.getSubjectX500Principal();
            // RFC1779 formatting yields tokens such as "CN=name", and each one starting with "CN="
            // is checked in turn.
            StringTokenizer st = new StringTokenizer(principal.getName("RFC1779"), ",");

            while (st.hasMoreTokens()) {
                String token = st.nextToken().trim();

                if (token.startsWith("CN=")) {
                    String certCommonName = token.substring(3).trim();

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("cheking server cert common name," + "cn=[" + certCommonName + "]," + "pcscf=["
                                + pcscfName + "]");
                    }

                    String[] certCommon = certCommonName.split("\\.");
                    String[] pcscfArray = pcscfName.split("\\.");

                    String Message = "";

                    if (isSmartPbxMode()) {
                        LOG.info("checkCommonName is SmartPBX Mode");

                        // Smart-pbx mode allows a name with more labels than the certificate. With
                        // a "*" in the first of several labels, the labels after it are compared
                        // right-aligned. Example: "*.b.c" against "w.x.b.c" gives diff 1, matches
                        // b with b and c with c, and passes. Without a wildcard the label counts
                        // and every label must match.
                        if (certCommon.length > pcscfArray.length) {
                            Message = "Unmatched common name," + "cn=[" + certCommonName + "]," + "pcscf=["
                                    + pcscfName + "]";
                            throw new CertificateException(Message);
                        }

                        if (certCommon.length > 1 && certCommon[0].indexOf("*") != -1) {
                            LOG.info("checkCommonName is SmartPBX Mode : left most name contains wildcard");

                            int diff = pcscfArray.length - certCommon.length;
                            for (int i = 1; i < certCommon.length; i++) {
                                if (!certCommon[i].equals(pcscfArray[i + diff])) {
                                    Message = "Unmatched common name," + "cn=[" + certCommonName + "]," + "pcscf=["
                                            + pcscfName + "]";
                                    throw new CertificateException(Message);
                                }
                            }
                        } else {
                            if (certCommon.length != pcscfArray.length) {
                                Message = "Unmatched common name," + "cn=[" + certCommonName + "]," + "pcscf=["
                                        + pcscfName + "]";
                                throw new CertificateException(Message);
                            }

                            for (int i = 0; i < certCommon.length; i++) {
                                if (!certCommon[i].equals(pcscfArray[i])) {
                                    Message = "Unmatched common name," + "cn=[" + certCommonName + "]," + "pcscf=["
                                            + pcscfName + "]";
                                    throw new CertificateException(Message);
                                }
                            }
                        }
                    } else {
                        LOG.info("checkCommonName is Normal Mode");

                        // Normal mode needs equal label counts. A first label containing "*" is
                        // turned into a regex with ".*". Example: "*.b.c" matches "x.b.c" but not
                        // "w.x.b.c", which has four labels.
                        if (certCommon.length != pcscfArray.length) {
                            Message = "Unmatched common name," + "cn=[" + certCommonName + "]," + "pcscf=["
                                    + pcscfName + "]";
                            throw new CertificateException(Message);
                        }

                        // leftWildCard
                        for (int i = 0; i < certCommon.length; i++) {
                            if (i == 0 && (certCommon[0].indexOf("*") != -1)) {
                                Pattern pattern = Pattern.compile(certCommon[0].replace("*", ".*"));

                                if (!pattern.matcher(pcscfArray[0]).matches()) {
                                    Message = "Unmatched common name," + "cn=[" + certCommonName + "],"
                                            + "pcscf=[" + pcscfName + "]";
                                    throw new CertificateException(Message);
                                }
                            } else {
                                if (!certCommon[i].equals(pcscfArray[i])) {
                                    Message = "Unmatched common name," + "cn=[" + certCommonName + "],"
                                            + "pcscf=[" + pcscfName + "]";
                                    throw new CertificateException(Message);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A SIP stack whose create and get methods hand back the framework's own registry, transaction
     * manager and outbound manager, so the stack and the framework share those instances. It
     * registers itself for SIP and transaction callbacks.
     */
    public class RecoveryListener extends SipStack implements EventHandler,
            TransactionObserver {
        public RecoveryListener() {
            addSipListener(this);
            setListener(this);
        }

        @Override
        protected TransactionLayer createRegistrations() {

            return registry;
        }

        @Override
        protected TransactionManager createServerTransactions() {
            return eventHandler;
        }

        @Override
        protected OutboundFlowManager createClientTransactions() {
            return stateMachine;
        }

        @Override
        public TransactionLayer getRegistrations() {
            return registry;
        }

        @Override
        public TransactionManager getServerTransactions() {
            return eventHandler;
        }

        @Override
        protected OutboundFlowManager getClientTransactions() {
            return stateMachine;
        }

        public ImsChallengeTransaction getChallengeTransaction(SipRequest arg0) {
            return registry.createChallengeTransaction(arg0);
        }

        public ImsChallengeTransaction createServerTransaction(SipRequest request) {
            return registry.findSlaveTransaction(request);
        }

        public SipSession getSender(DialogId arg0) {
            return registry.getSession(arg0);
        }

        /**
         * Although named as a request handler, it takes a response and returns whether the server
         * transaction manager routed it.
         */
        public boolean handleRequest(SipResponse arg0) {
            return getServerTransactions().routeResponse(arg0);
        }

        /**
         * Starts a UDP keepalive toward the stored P-CSCF address on port 65555, the same port the
         * recovery policy uses.
         */
        public void refreshAddress() {
            applyAddress(getAddress("framework", 262147),
                    getIntValue("framework", 65555));
        }

        public void applyAddress(InetAddress pcscf, int port) {
            stateMachine.startUdpKeepAlive(pcscf, port);
        }

        /**
         * Stops every UDP keepalive. start and every recovery path call this before closing
         * connections.
         */
        public void resetRecovery() {
            stateMachine.stopAllUdpKeepAlives();
        }

        @Override
        public void afterPongTimeout() {
            LOG.debug("afterExecutingPongTimeoutTask");
            endTrace("pong_task");
        }

        @Override
        public void onServerTransactionRemoving(TransactionId arg0) {

        }

        @Override
        public void onSipOutboundStopped() {
            LOG.info("sip outbound stopped event received");

            try {
                setLocalFlag(131075, false);
            } catch (KeyedException e) {
                LOG.warn("Failed to set SIP outbound state", e);
            }
        }

        @Override
        public void onClientTransactionCreating(TransactionId arg0) {
            // Only client transactions with method code 1 are traced; the removal callback ends
            // the same "transaction" trace for that code.
            if (1 == arg0.getMethod()) {

                LOG.debug("beforeCreateClientTransaction," + "id=[" + arg0 + "]");
                beginTrace("transaction");
            }
        }

        @Override
        public void beforeReceivingPong() {
            LOG.debug("beforeReceivingPong");
            // Each ping/pong phase reports its id when it begins and ends the matching trace
            // afterwards. Ping failures and missing pongs report "pingpong_error", which
            // quickRecover ends when it runs.
            reportEvent("pong_received", 1);
        }

        @Override
        public void onClientTransactionRemoved(TransactionId arg0) {
            if (1 == arg0.getMethod()) {

                LOG.debug("afterRemoveClientTransaction," + "id=[" + arg0 + "]");

                endTrace("transaction");
            }
            // Observers are called while the set's lock is held. An observer must not add or
            // remove observers from inside the callback, because the set is being iterated.
            synchronized (observers) {
                for (TransactionObserver observer : observers) {
                    observer.onClientTransactionRemoved(arg0);
                }
            }
        }

        @Override
        public void onStackStarted() {

        }

        @Override
        public void beforePingTask() {
            LOG.debug("beforeExecutingPingTask");
            reportEvent("ping_task", 1);
        }

        @Override
        public void onServerTransactionRemoved(TransactionId arg0) {
            // Server transactions are traced only for method code 2, matching
            // onServerTransactionCreating.
            if (2 == arg0.getMethod()) {

                LOG.debug("afterRemoveServerTransaction," + "id=[" + arg0 + "]");

                endTrace("transaction");
            }

            synchronized (observers) {
                for (TransactionObserver observer : observers) {
                    observer.onServerTransactionRemoved(arg0);
                }
            }
        }

        @Override
        public void onStackStopped() {

        }

        @Override
        public void beforePongTimeoutTask() {
            LOG.debug("beforeExecutingPongTimeoutTask");
            reportEvent("pong_task", 1);
        }

        @Override
        public void onPingFailed() {
            LOG.debug("pingFailed");
            reportEvent("pingpong_error", 1);
        }

        @Override
        public void onSipOutboundStarted() {
            LOG.info("sip outbound started event received");

            try {
                // Local flag 131075 follows the SIP outbound state, true while started and false
                // after onSipOutboundStopped.
                setLocalFlag(131075, true);
            } catch (KeyedException e) {
                LOG.warn("Failed to set SIP outbound state", e);
            }
        }

        @Override
        protected StackConfig createConfig() {
            return stateHolder;
        }

        @Override
        public void onServerTransactionCreating(TransactionId arg0) {
            if (2 == arg0.getMethod()) {

                LOG.debug("beforeCreateServerTransaction," + "id=[" + arg0 + "]");
                beginTrace("transaction");
            }
        }

        @Override
        public void onServerTransactionCreated(TransactionId arg0) {
            synchronized (observers) {
                for (TransactionObserver observer : observers) {
                    observer.onServerTransactionCreated(arg0);
                }
            }

        }

        @Override
        public void afterPingTask() {
            LOG.debug("afterExecutingPingTask");
            endTrace("ping_task");
        }

        @Override
        public void onClientTransactionRemoving(TransactionId arg0) {

        }

        @Override
        public void onConnectorAdded(String arg0, String arg1, Connector arg2) {

        }

        @Override
        public void onNoPongReceived() {
            LOG.debug("noPongReceived");
            reportEvent("pingpong_error", 1);
        }

        @Override
        public void onClientTransactionCreated(TransactionId arg0) {
            synchronized (observers) {
                for (TransactionObserver observer : observers) {
                    observer.onClientTransactionCreated(arg0);
                }
            }
        }

        @Override
        public void onConnectorRemoved(String arg0, String arg1, Connector arg2) {

        }

        @Override
        public void afterReceivingPong() {
            LOG.debug("afterReceivingPong");
            endTrace("pong_received");
        }

    }

    /**
     * Reports the event by calling api.hasFlag(id, value) and ignores the result; nothing happens
     * without an API.
     */
    private void reportEvent(String id, int value) {
        FrameworkApi api = getApi();

        if (api != null) {
            api.hasFlag(id, value);
        }
    }

    /**
     * A null observer is ignored, and adding an observer that is already present leaves one entry.
     */
    public void addObserver(TransactionObserver observer) {
        if (observer != null) {
            synchronized (observers) {
                observers.add(observer);
            }
        }
    }

    public void removeObserver(TransactionObserver observer) {
        if (observer != null) {
            synchronized (observers) {
                observers.remove(observer);
            }
        }
    }

    // ========================================
    // functions for adapters.
    // ========================================

    public final ImsSipStack getRegistry() {
        return registry;
    }

    public final RecoveryTransactionManager getTransactionManager() {
        return eventHandler;
    }

    @Override
    public final TransactionLayer getEventSink() {
        return getRegistry();
    }

    public final SessionInfo getStateStore() {
        return stateHolder;
    }

    public final RecoveryListener getNoticeHandler() {
        return noticeHandler;
    }

    public final ConfigManager getConfig() {
        return config;
    }

    public ImsInfo getListener() {
        return listener;
    }

    public SipUri createRecoveryPolicy() {
        return new SipUri(1, getStringValue("framework", 196617), getIntValue("framework", 65555));
    }

    /**
     * Flag 131099 keeps the plain port; otherwise the port is shifted by one. Example: 5060
     * becomes 5061.
     */
    public SipUri createRecoveryPolicyWithOffset() {
        if (isFlagSet("framework", 131099)) {
            return new SipUri(1, getStringValue("framework", 196617), getIntValue("framework", 65555));
        }

        return new SipUri(1, getStringValue("framework", 196617), getIntValue("framework", 65555) + 1);
    }

    public final boolean isEnablerActive(String enablerId) {
        try {
            Listener bus = getBus();

            // Only the master bus (ImsEnablerControl) can answer: an enabler is active while its
            // slave is connected. Any Throwable also yields false.
            if (bus != null && bus instanceof ImsEnablerControl) {
                return ((ImsEnablerControl) bus).isRegistered(enablerId);
            }

            return false;
        } catch (Throwable e) {
            LOG.warn("failed to get enabler state,enablerId=[" + enablerId + "]", e);

            return false;
        }
    }

    /**
     * The interval is read from key 65566 in milliseconds; zero or less disables the timer. A
     * pending timer is cancelled first so only one is ever scheduled. On expiry,
     * OptionsTimeoutTask closes all connections.
     */
    public synchronized void startOptionsTimeout() {
        long optionForRetryInterval = getIntValue("framework", 65566);

        if (optionForRetryInterval <= 0) {
            return;
        }

        stopOptionsTimeout();

        if (LOG.isInfoEnabled()) {
            LOG.info("starting OPTIONS request timeout timer");
        }

        FrameworkApi user = getApi();

        if (user == null) {
            LOG.warn("failed to create OPTIONS requst timeout timer: no framework user");
            return;
        }

        optionsTimeout = user.schedule(
                new OptionsTimeoutTask(), optionForRetryInterval,
                TimeUnit.MILLISECONDS);
    }

    public synchronized void stopOptionsTimeout() {
        // Only a timer that is still pending is cancelled. cancel(true) may also interrupt the
        // task if it is running.
        if (optionsTimeout != null && !optionsTimeout.isCancelled() && !optionsTimeout.isDone()) {
            if (LOG.isInfoEnabled()) {
                LOG.info("stopping OPTIONS request timeout timer");
            }
            optionsTimeout.cancel(true);
        }
    }

    @Override
    public void setLocalObject(int key, SipUri2 value) {
        if (paramStore != null) {
            paramStore.setUri(key, value);
        }
    }

    @Override
    public void setLocalFlag(int key, boolean value) {
        if (paramStore != null) {
            paramStore.setBoolean(key, value);
        }
    }

    @Override
    public void setLocalStringValue(int key, String value) {
        if (paramStore != null) {
            paramStore.setString(key, value);
        }
    }

    @Override
    public void setLocalIntValue(int key, int value) {
        if (paramStore != null) {
            paramStore.setInt(key, value);
        }
    }

    @Override
    public InetAddress getLocalAddress(int key) {
        InetAddress value = paramStore.getInetAddress(key);

        if (LOG.isDebugEnabled()) {
            LOG.debug("getAddressInfo: " + "key=[" + ImsInfoImpl.getKeyName(key) + "], " + "addr=[" + value + "]");
        }

        return value;
    }

    @Override
    public SipUri2 getLocalQuality(int key) {
        SipUri2 value = paramStore.getUri(key);

        if (LOG.isDebugEnabled()) {
            LOG.debug("getUriInfo: " + "key=[" + ImsInfoImpl.getKeyName(key) + "], " + "uri=[" + value + "]");
        }

        return value;
    }

    @Override
    public boolean isLocalFlag(int key) {
        boolean value = paramStore.getBoolean(key);

        if (LOG.isDebugEnabled()) {
            LOG.debug("getBoolInfo: " + "key=[" + ImsInfoImpl.getKeyName(key) + "], " + "val=[" + value + "]");
        }

        return value;
    }

    @Override
    public String getLocalString(int key) {
        String value = paramStore.getString(key);

        if (LOG.isDebugEnabled()) {
            LOG.debug("getStringInfo: " + "key=[" + ImsInfoImpl.getKeyName(key) + "], val=[" + value + "]");
        }

        return value;
    }

    /**
     * Returns -1 when the store throws, so callers cannot tell a failed read from a stored -1.
     */
    @Override
    public int getLocalInt(int key) {
        int value = -1;

        try {
            value = paramStore.getInt(key);
        } catch (Exception _e) {
            LOG.warn("getIntInfo: failed to get key=[" + ImsInfoImpl.getKeyName(key) + "]");
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("getIntInfo: " + "key=[" + ImsInfoImpl.getKeyName(key) + "], " + "val=[" + value + "]");
        }

        return value;
    }

    @Override
    public Object getLocalObject(int key) {
        return paramStore.getObject(key);
    }

    // ========================================
    // utility methods.
    // ========================================

    private static boolean equalsNullable(String a, String b) {
        if (a == null) {
            return (b == null);
        } else {
            return a.equals(b);
        }
    }

    private void validateConfig() {
        LOG.info("validate config");

        // no validation tasks for this implementation.
    }

    // ========================================
    // override super-class methods.
    // ========================================

    @Override
    public void onDestroy() {
        LOG.trace("destroyImpl");

        // After this the SSL factory is detached and config is null. refreshEnablerInfo, which
        // reads config without a null check, must not run after destroy.
        noticeHandler.stop();

        // release ssl socket factory.
        stateMachine.setSslSocketFactory(null);

        config = null;

        try {
            SSLContext context = SSLContext.getInstance("TLS");

            context.init(null, null, null);
        } catch (Exception _e) {
            // do nothing.
        }
    }

    public void setListener(ImsInfo value) {
        listener = value;
    }

    // ========================================
    // life-cycle operations
    // ========================================

    @Override
    public void addEnabler(Enabler disabler) {
        LOG.info("addEnabler. id=[" + disabler.getId() + "]");

        super.addEnabler(disabler);

        if ("framework.core".equals(disabler.getId())) {
            coreEnabler = disabler;
            enablers.remove("framework.core");
        }
    }

    @Override
    public Enabler getEnabler(String id) {
        if ("framework.core".equals(id)) {
            return coreEnabler;
        }

        return super.getEnabler(id);
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    /**
     * Only a framework in state 0 starts; -1 is first reset silently to 0. Cached authenticators,
     * configuration-derived values, the OPTIONS timer, keepalives, connections and recovery
     * policies are all refreshed before the core starts. A failure moves to the next P-CSCF
     * address and resets to state 0 with notice 3, so start can be called again.
     */
    public void start() {
        LOG.info("start: state=[" + ServiceStates.describeService(getFrameworkState()) + "]");

        if (getFrameworkState() == -1) {
            // reset framework state.
            updateState(0, false);
        }

        if (getFrameworkState() != 0) {
            LOG.warn("ignore start request." + " state=[" + ServiceStates.describeService(getFrameworkState()) + "]");

            return;
        }

        setStopping(false);
        stateHolder.setPriority(-1);

        pingPongTimer.clearAuthenticators();

        // P-CSCF アドレスに変更があれば更新する。
        updatePcscfAddress();

        validateConfig();
        refreshEnablerInfo();

        stopOptionsTimeout();

        // reset recovery agent.
        noticeHandler.resetRecovery();

        noticeHandler.closeConnections(-1);

        noticeHandler.register(createRecoveryPolicy());
        noticeHandler.registerTls(createRecoveryPolicyWithOffset());

        LOG.info("validate config done");

        try {
            LOG.info("start core enabler");

            // State 1 posts control event 11. The state machine then waits for the core's 300
            // notice before starting the other enablers.
            updateState(1, true);

            // report recover status.
            setLocalFlag(131077, false);

            coreEnabler.start();
        } catch (Exception e) {
            LOG.warn("failed to start core enabler", e);

            refreshPcscfAddress();

            enterState(3, (e instanceof FailureException ? ((FailureException) e).getFailure() : null));
        }
    }

    /**
     * The state check and the stopping flag change together under the instance monitor, so
     * concurrent stop calls let only one through. The enabler loop runs after the monitor is
     * released, so deliverNotice, which synchronizes on the same object, is not blocked while
     * enablers stop.
     */
    public void stop() {
        LOG.info("stop: state=[" + ServiceStates.describeService(getFrameworkState()) + "]");

        long timeout;

        synchronized (this) {
            if (getFrameworkState() == 0 || getFrameworkState() == -1) {
                LOG.trace("framework is not running." + " state=[" + ServiceStates.describeService(getFrameworkState())
                        + "]");

                return;
            }

            if (this.stopping) {
                LOG.trace("framework is under stop process."
                        + " state=[" + ServiceStates.describeService(getFrameworkState()) + "]");

                return;
            }

            setStopping(true);
            stateHolder.setPriority(3000);

            timeout = getIntValue("framework", 65556);

            updateState(5, true);
        }

        if (enablers.size() > 0) {
            synchronized (enablers) {
                for (String id : enablers.keySet()) {
                    Enabler enabler = enablers.get(id);
                    int state = enabler.getBaseState();

                    // Enablers with base state 0 or 100 are skipped. A stop that throws falls back
                    // to releasing the enabler.
                    if (state == 0) {
                        LOG.info("skip inactive service. id=[" + id + "]");
                        continue;

                    } else if (state == 100) {
                        LOG.info("skip disabled service. id=[" + id + "]");
                        continue;
                    }

                    try {
                        enabler.stop(timeout);
                    } catch (Exception e) {
                        enabler.doRelease();
                    }
                }
            }
        }

        // If enablers are still stopping, nothing more happens here; state 5 of the state machine
        // finishes the stop as their notices arrive.
        if (allEnablersStopped()) {
            if (Enabler.isStoppedCode(coreEnabler.getState())) {
                LOG.info("all enablers are stopped");
                transitionTo(1);
            } else {
                LOG.info("ready to stop core");

                long timeout1 = getIntValue("framework", 65557);

                try {
                    coreEnabler.stop(timeout1);
                } catch (Exception e) {
                    LOG.fatal("failed to stop core normally. halt.", e);

                    coreEnabler.doRelease();

                    transitionTo(1);
                }
            }
        }

    }

    private void setStopping(boolean stopping) {
        LOG.info("setStopping:" + "[" + this.stopping + "]" + "->[" + stopping + "]");
        this.stopping = stopping;
    }

    /**
     * Forces every non-stopped enabler, then the core, to stop immediately without waiting for
     * notices. Unless the state is already 0 or -1, it then resets to state 0 with notice 1.
     */
    public void quickStop() {
        LOG.info("quickStop: state=[" + ServiceStates.describeService(getFrameworkState()) + "]");
        setStopping(true);
        stateHolder.setPriority(3000);

        synchronized (enablers) {
            for (String id : enablers.keySet()) {
                Enabler enabler = enablers.get(id);

                if (Enabler.isStoppedCode(enabler.getBaseState())) {
                    LOG.info("skip stopped enabler. id=[" + id + "]");
                    continue;
                }

                enabler.doImmediateStop();
            }
        }

        // stop the core enabler.
        if (Enabler.isStoppedCode(coreEnabler.getBaseState())) {
            LOG.info("skip stopped enabler. id=[framework.core]");
        } else {
            coreEnabler.doImmediateStop();
        }

        if (getFrameworkState() != 0 && getFrameworkState() != -1) {
            transitionTo(1);
        }
    }

    /**
     * Like quickStop, but releases enablers instead of stopping them, and releases the core
     * without checking its state. The reset to state 0 sends notice 1, so callers that follow with
     * enterState send two notices.
     */
    public void halt() {
        LOG.info("halt: state=[" + ServiceStates.describeService(getFrameworkState()) + "]");
        setStopping(true);
        stateHolder.setPriority(3000);

        synchronized (enablers) {
            for (String id : enablers.keySet()) {
                Enabler enabler = enablers.get(id);

                if (Enabler.isStoppedCode(enabler.getBaseState())) {
                    LOG.info("skip stopped enabler. id=[" + id + "]");
                    continue;
                }

                enabler.doRelease();
            }
        }

        LOG.info("halt enabler. id=[framework.core]");
        coreEnabler.doRelease();

        if (getFrameworkState() != 0 && getFrameworkState() != -1) {
            transitionTo(1);
        }
    }

    /**
     * 設定値の更新を反映する。
     */
    public boolean refreshEnablerInfo() {
        LOG.info("refresh enabler info");
        boolean value = false;

        try {
            String oldValue = null;
            String currentValue = null;

            // refresh supported method list.
            currentValue = registry.getAllowedMethods().toString();
            oldValue = getLocalString(196609);

            if (!equalsNullable(currentValue, oldValue)) {
                value = true;

                setLocalStringValue(196609, currentValue);
                LOG.info("update S_METHOD_LIST. "
                        + "old=[" + oldValue + "] " + "-> new=[" + currentValue + "]");
            }
        } catch (KeyedException _e) {
            LOG.error("failed to set S_METHOD_LIST", _e);
        }

        try {
            String oldValue = null;
            String currentValue = null;

            // update Useragent header.
            {
                // Starts with string 196612 and appends each non-core enabler's non-null
                // description after a space, in map iteration order. Example: "UA" with
                // descriptions "A" and "B" gives "UA A B". A null base value is appended as the
                // text "null".
                StringBuffer buffer = new StringBuffer();

                buffer.append(getStringValue("framework", 196612));
                synchronized (enablers) {
                    for (String id : enablers.keySet()) {
                        Enabler enabler = enablers.get(id);
                        String description = enabler.getDescription();

                        if (description != null) {
                            buffer.append(" ");
                            buffer.append(description);
                        }
                    }
                }

                currentValue = buffer.toString();
                oldValue = getLocalString(196610);
            }

            if (!equalsNullable(currentValue, oldValue)) {
                value = true;

                setLocalStringValue(196610, currentValue);
                LOG.info("update S_USER_AGENT. "
                        + "old=[" + oldValue + "] " + "-> new=[" + currentValue + "]");
            }
        } catch (KeyedException _e) {
            LOG.error("failed to set S_USER_AGENT", _e);
        }

        try {
            String oldValue = null;
            String currentValue = null;

            // get feature tags.
            currentValue = config.getDomain();
            oldValue = getLocalString(196611);

            if (!equalsNullable(currentValue, oldValue)) {
                value = true;

                setLocalStringValue(196611, currentValue);
                LOG.info("update S_FEATURE_TAGS. "
                        + "old=[" + oldValue + "] " + "-> new=[" + currentValue + "]");
            }
        } catch (KeyedException _e) {
            LOG.error("failed to set S_FEATURE_TAGS", _e);
        }

        return value;
    }

    // ========================================
    // inner classes.
    // ========================================

    private class OptionsTimeoutTask implements Runnable {
        @Override
        public void run() {
            LOG.trace("expired OPTIONS request timeout timer");

            noticeHandler.closeConnections(-1);
        }
    }

}
