/*
 * Drives a SIP registration lifecycle as an enabler on the recovery framework, keeping an integer
 * state that every callback switches on. Starting opens UDP/TCP transport on a chosen local port,
 * points the stack at the outbound proxy and sends the initial REGISTER through RegisterHandler.
 * Refresh, error and flow results come back through onRegisterResult, and subscription results
 * from RegInfoSubscriber through onEvent. Stop, recovery and error paths lead into doShutdown,
 * which releases both handlers, closes transports and sets state 0. A platform local value (65539)
 * marks a live registration and is checked and cleared before a down notice is posted, and a
 * single block timer bounds a graceful stop.
 */
package ims.core;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Random;
import java.util.TimerTask;

import javax.net.ssl.SSLException;

import app.util2.LoggerFactory;
import bus.Enabler;
import bus.ErrorInfo;
import bus.FailureException;
import bus.MessageEvent;
import bus.ModeChangeEvent;
import bus.RegistrationEvent;
import bus.Setting;
import bus.SpecTable;
import bus.TransactionHandler;
import callback.InvalidStateException;
import callback.IoFailureException;
import app.ims.recovery.RecoveryFramework;
import log.Logger;
import sip.SipResponse;
import sip.SipSession;
import sip.SipStack;
import sip.uri.SipUri;

/**
 * Implements both listener interfaces so the constructor can hand this same object to
 * RegisterHandler and RegInfoSubscriber as their callback target.
 */
public class FrameworkEnabler extends Enabler implements
	RegisterHandler.RegisterListener,
	RegInfoSubscriber.Listener
{
    private static final Logger LOG = LoggerFactory.forClass(FrameworkEnabler.class);

    private final RecoveryFramework platform;
    /**
     * Not final: create() assigns it from platform.getNoticeHandler() after the constructor
     * returns, so an instance built with the protected constructor alone keeps a null stack.
     */
    private RecoveryFramework.RecoveryListener stack;

    private final RegisterHandler registerHandler;

    private final RegInfoSubscriber reginfoManager;

    /**
     * Retry policy shared with RegisterHandler and exposed through getResolver.
     */
    private RetryPolicy resolver = null;

    /**
     * One slot per timer type; only index 0, the block timer, is used, and a null slot means no
     * timer is pending.
     */
    private final TimerTask [] timerTasks = new TimerTask[1];
    
    /**
     * The base class receives the enabler name, the platform and a CoreConfig built for the same
     * name.
     */
    protected FrameworkEnabler(RecoveryFramework platform) {
	super("framework.core",
	      platform,
	      new CoreConfig("framework.core", platform));

	this.platform = platform;

	try {
	    // Loads the retry policy reflectively; a missing class, a class that is not a RetryPolicy
	    // (ClassCastException) or a failing constructor all land in the catch below with resolver
	    // still null.
	    resolver = (RetryPolicy)Class.forName("ims.core.ServiceRetryPolicy").getDeclaredConstructor().newInstance();
	    resolver.setSettings(platform);
	    LOG.debug("load resolver class");
	}
	catch (Exception e) {
	    LOG.debug("failed to load resolver class. use default resolver.");
	}
	// This null check, not the catch, installs the fallback, so any failure before the assignment
	// above ends with DefaultRetryPolicy configured from the same platform.
	if (resolver == null) {
	    resolver = new DefaultRetryPolicy();
	    resolver.setSettings(platform);
	}
	
	// RegisterHandler is passed this enabler twice plus the resolver; both handlers exist before
	// start, so getCapabilities can return them at any time.
	registerHandler = new RegisterHandler(this, this, resolver);
	reginfoManager = new RegInfoSubscriber(this, this);
	
    }

    /**
     * Order matters: the enabler is constructed, given the platform's notice handler as its stack,
     * and only then added to the platform, so the stack is set before the enabler is handed over.
     */
    public static FrameworkEnabler create(RecoveryFramework platform) {
	FrameworkEnabler enabler = new FrameworkEnabler(platform);
	enabler.stack = platform.getNoticeHandler();
	platform.addEnabler(enabler);
	return enabler;
    }

    @Override
    public void doStart()
	throws FailureException
    {
	LOG.trace("start");

	// Start is only legal from state 0; any other state throws IllegalStateException rather than
	// FailureException and changes nothing.
	if (getState() != 0) {
	    String msg = "unexpected state=[" + stateName(getState()) + "]";
	    LOG.warn(msg);
	    throw new IllegalStateException(msg);
	}

	// The states 201, 204 and 205 are stepped through in order with no work between them, leaving
	// 205 current while transport is opened.
	setState(201);

	setState(204);
	setState(205);
	
	// Transport must be open before the proxy is set up and the VPN address refreshed; an
	// IOException from any of these three steps aborts start.
	try {
	    openTransport();

	    // setup outbound proxy,
	    setupOutbound();

	    checkVpnSettings();
	}
	catch (IOException e) {
	    LOG.error("failed to init SIP stack", e);
	    ErrorInfo ei;
	    // SSLException is a subclass of IOException, so it is tested first; it maps to reason -8,
	    // any other IOException to -2. The state drops back to 0 with that cause, the error is
	    // posted, and the exception is rethrown wrapped in FailureException.
	    if (e instanceof SSLException) {
		ei = new ErrorInfo("framework.core", -8);
	    }
	    else {
		ei = new ErrorInfo("framework.core", -2);
	    }
	    setStateWithCause(0, ei);
	    postError(ei);

	    throw new FailureException(ei, e);
	}

	try {
	    // 206 is set before the REGISTER goes out so that results arriving from RegisterHandler
	    // (refresh, no-link, link loss) are matched against it.
	    setState(206);
	    registerHandler.startRegister();
	}
	catch (IOException e) {
	    LOG.error("failed to send Ini-REGISTER", e);
	    ErrorInfo ei;
	    if (e instanceof SSLException) {
		ei = new ErrorInfo("framework.core", -8);
	    }
	    else {
		ei = new ErrorInfo("framework.core", -2);
	    }
	    setStateWithCause(0, ei);
	    postError(ei);

	    throw new FailureException(ei, e);
	}
    }
    
    /**
     * The listener is stored by the base class and read back in notifyListener with a cast to
     * ServiceEventListener.
     */
    public void setEventListener(ServiceEventListener listener){
	super.setListener(listener);
    }
    
    @Override
	protected String stateName(int state){
	return ServiceState.stateName(state);
    }

    @Override
    public void doStop(long recoveryInterval)
	throws IOException
    {
	LOG.verbose("normal stop");

	// Chooses how to stop from the current state; states not listed, such as 400 to 403, fall to
	// the default and do nothing.
	int state = getState();
	switch (state) {
	// In state 0 or 100, doShutdown skips the 400 step and just releases resources and resets to
	// 0.
	case 0:
	case 100:
	    doShutdown(null);
	    break;

	// These states are shut down at once through normalDown with next state 102, without calling
	// registerHandler.normalStop.
	case 200:
	case 201:
	case 202:
	case 203:
	case 204:
	case 205:
	case 206:
	case 501:
	    normalDown(102);
	    break;

	// From state 300 the stop is graceful and bounded by recoveryInterval: when the block timer
	// fires, BlockTimerTask forces doShutdown. With a reginfo mode set, 402 is entered and the
	// subscription terminated first; its callbacks in 402 then move to 403 and call normalStop.
	// Otherwise 403 and normalStop start directly, and onActiveEvent in 403 finishes with
	// normalDown(102).
	case 300:
	    startTimer(0, recoveryInterval);

            // notify closing to app.
            normalDownPreprocess(102);

            if (hasActiveRegistration()) {
                setState(402);
                reginfoManager.terminateSubscription();
            }
            else {
                setState(403);
                registerHandler.normalStop();
            }
	    break;

	// In 207 and 502 the subscription is released rather than terminated, and the state goes
	// straight to 403 before normalStop.
	case 207:
	case 502:
	    startTimer(0, recoveryInterval);

            // notify closing to app.
            normalDownPreprocess(102);

            if (hasActiveRegistration()) {
                reginfoManager.release();
            }
            setState(403);
	    registerHandler.normalStop();
	    break;

	default:
	    break;
	}
    }

    /**
     * cancel retry after register
     */
    public boolean cancelOngoingRecovery() {
	// True only when RegisterHandler reports that a pending retry timer was cancelled.
	boolean rv = registerHandler.cancelRetryTimer();
	if (rv) {
	    if (LOG.isDebugEnabled()) {
		LOG.debug("on-going recovery canceled");
	    }
	}
	return rv;
    }

    public void notifyListener(ServiceEvent ev) {
	ServiceEventListener l;
	// With no listener set, the event is dropped silently.
	l = (ServiceEventListener)getListener();
	if (l != null) {
	    l.onServiceEvent(ev);
	}
    }

    public RetryPolicy getResolver() {
	return resolver;
    }

    @Override
    public void onRegistrationChanged(final int event)
    {
	// Both registration changes are reported as ServiceEvent type 2, told apart only by the text
	// "active" or "terminated"; other values are ignored.
	switch (event) {
	case 2: {
	    notifyListener(new ServiceEvent(2, "active"));
	    break;
	}
	case 3: {
	    notifyListener(new ServiceEvent(2, "terminated"));
	    break;
	}
	default:
	    break;
	}
    }

    @Override
    public void onEvent(final int type,
			final SipResponse res)
    {
	// Routes RegInfoSubscriber results to their handlers; each handler acts only in certain
	// states, and types not listed are dropped.
	switch (type) {
	case -3:
	    onReginfoErrorGeneric();
	    break;

	case -1:
	    onReginfoErrorSubscribe(res);
	    break;

	case 1:
	    onReginfoRecovered();
	    break;

	case 2:
	    onRegisterHandlerError();
	    break;

	case 3:
	    onReginfoTerminated();
	    break;

	case 4:
	    onReginfoNoPuid();
	    break;
	};
    }

    SipStack getStack() {
        return stack;
    }

    @Override
    public void onRegisterResult(final int event, final SipResponse res, final String reason)
    {
	// Most error events do two things in order: post an error with a mapped reason through
	// fireError, then run a handler that checks the state before shutting down. For example, event
	// -4 posts reason -6, then onAuthFailed in state 300 shuts down with ErrorInfo -6 carrying the
	// response.
	LOG.debug("onRegisterEvent. type=[" + ServerTransaction.typeName(event) + "]"
		  + ", state=[" + stateName(getState()) + "]"
		  + ", reason=[" + reason + "]"
		  );
	switch (event) {
	case 101: {
	    LOG.verbose("onRegisterEvent. type=["
                        + ServerTransaction.typeName(event) + "]");
	    notifyListener(new ServiceEvent(1, reason));
	    break;
	}
	// Events -100 and -5 shut down in any state, with no state check.
	case -100: {
	    LOG.warn("onRegisterEvent. type=["
                        + ServerTransaction.typeName(event) + "], res=[" + res + "]");
	    fireError(-99);
	    errorDown(-99);
	    break;
	}
	case -3: {
	    fireError(-1);
	    onRegisterErrorEvent(event, res);
	    break;
	}
	case -4: {
	    fireError(-6);
	    onAuthFailed(event, res);
	    break;
	}
	case -2: {
	    fireError(-4);
	    onLinkLost(event);
	    break;
	}
	case -5: {
	    LOG.info("Transport error detected. type=["
                    + ServerTransaction.typeName(event) + "]");
	    fireError(-2);
	    errorDown(-2);
	    break;
	}
	case -1: {
	    fireError(-3);
	    onNoLinkEvent(event);
	    break;
	}
	case 3: {
	    fireError(-5);
	    onRegistrationExpired(event);
	    break;
	}
	case 11: {
	    // Flow open and close reach the listener as ServiceEvent type 3; closing also posts reason
	    // -9 before onFlowClosed chooses between recovery, shutdown and waiting.
	    notifyListener(new ServiceEvent(3, "flow_opened"));
	    break;
	}
	case 12: {
	    notifyListener(new ServiceEvent(3, "flow_closed"));
	    fireError(-9);
	    onFlowClosed(event);
	    break;
	}
	// Events 1 and 2 post no error; they only advance the state machine.
	case 1: {
	    onRefreshEvent(event);
	    break;
	}
	case 2: {
	    onActiveEvent(event);
	    break;
	}
	default: {
	    LOG.warn("onRegisterEvent. type=[" + ServerTransaction.typeName(event) + "]");
	    break;
	}
	};
    }

    @Override
    public void release() {
	// Frees only the register handler; the subscriber is released in doShutdown when a reginfo
	// mode is set.
	registerHandler.release();
    }

    @Override
    public Setting getStatusInfo() {
        // Returns a Setting holding only the enabler name, with no values added.
        Setting ss = new Setting("framework.core");

        return ss;
    }

    /**
     * Is it registering to network?
     *
     * @return <code>true</code> if registering task is running.
     */
    public boolean isRegistering() {
        // Reflects only whether RegisterHandler reports a retry timer pending.
        return registerHandler.hasRetryTimer();
    }

    /**
     * Returns if a reginfo mode is set.
     */
    boolean
	hasActiveRegistration()
    {
	// Any non-zero mode counts as active; later code treats mode 1 (continue registered if the
	// subscription fails) and mode 2 (stop if it fails) differently.
	int mode = getReginfoMode();
	return (mode != 0);
    }

    /**
     * Gets available capabilities
     */
    @Override
    public TransactionHandler [] getCapabilities() {
        // A new array is built on each call, holding the two handlers created in the constructor.
        return new TransactionHandler[] {
            registerHandler,
	    reginfoManager
        };
    }

    /**
     * Halts all operations.
     */
    @Override
    public void
	doRelease()
    {
	LOG.verbose("halt");

	try {
	    // Idle states shut down directly and every other state goes through normalDown(102);
	    // exceptions are logged and not rethrown to the caller.
	    int state = getState();
	    switch (state) {
	    case 0:
	    case 100:
		doShutdown(null);
		break;

	    default:
		normalDown(102);
		break;
	    }
	}
	catch (Exception e) {
	    LOG.error("failed halt stop", e);
	}
    }

    @Override
    public void handleNotice(MessageEvent me) {
        // Only messages of type 4 are cast to ModeChangeEvent, and only mode 100 triggers a
        // Re-REGISTER; everything else is logged at trace and ignored.
        if (me.getType() != 4) {
            LOG.trace("onReceiveNotice: ignore notice=[" + me + "]");
            return;
        }
        ModeChangeEvent cme = (ModeChangeEvent)me;
        if (cme.getMode() != 100) {
            LOG.trace("onReceiveNotice: ignore control=[" + cme + "]");
            return;
        }

        try {
            LOG.verbose("onReceiveNotice: send Re-REGISTER");
            registerHandler.refresh();
        }
        catch (IllegalStateException e) {
            LOG.severe("failed to send Re-REGISTER", e);
        }

	catch (RuntimeException e) {
	    LOG.warn("failed to send Re-REGISTER", e);
	}
    }

    /**
     * Forces stop services.
     */
    @Override
    public void
	doImmediateStop()
    {
	LOG.verbose("quick stop");

	try {
            int state = getState();
            // States 207, 300, 501 and 502 get quickStop, which stops the subscription and
            // register handler at once without the block timer; 200 to 206 and 400 to 403 take
            // normalDown, and any other state is ignored.
            switch (state) {
            case 0:
            case 100:
                doShutdown(null);
                break;

	    case 207:
	    case 300:
	    case 501:
	    case 502:
		quickStop(102);
		break;

	    case 200:
	    case 201:
	    case 202:
	    case 203:
	    case 204:
	    case 205:
	    case 206:
	    case 400:
	    case 401:
	    case 402:
	    case 403:
		normalDown(102);
		break;

            default:
		break;
	    }
	}
	catch (Exception e) {
	    LOG.error("failed quick stop", e);
	}
    }

    /**
     * Recovers network operations.
     */
    @Override
    public void
	doRecover()
	throws IOException
    {
	int state= getState();
	// Recovery does nothing while idle (0 or 100).
	switch (state) {
	case 0:
	case 100: {
	    break;
	}
	default:
	    try {
		// 501 is set before reopening, so onRefreshEvent treats the next refresh as completing
		// recovery. On IOException the state stays 501, the error is posted (-8 for SSL, -2
		// otherwise) and the exception is rethrown; any other exception shuts down with -99.
		setState(501);

		openTransport();

		// setup outbound proxy,
		setupOutbound();

                checkVpnSettings();

                // registerHandler.recover runs only after the transport, outbound and VPN steps
                // succeed.
                registerHandler.recover();
	    }
	    catch (IOException e) {
		LOG.verbose("failed recover. keep current state. state=["
			    + stateName(getState()) + "]");
		if (e instanceof SSLException) {
		    fireError(-8);
		}
		else {
		    fireError(-2);
		}
		throw e;
	    }
	    catch (Exception e) {
		LOG.error("failed recover", e);
		errorDown(-99);
	    }
	    break;
	}
    }

    /**
     * Same Re-REGISTER and error handling as handleNotice, but callable directly without a
     * mode-change notice.
     */
    public void sendReRegister()
    {
        try {
            LOG.verbose("onReceiveNotice: send Re-REGISTER");
            registerHandler.refresh();
        }
        catch (IllegalStateException e) {
            LOG.severe("failed to send Re-REGISTER", e);
        }
	catch (RuntimeException e) {
	    LOG.warn("failed to send Re-REGISTER", e);
	}
    }

    private void
	checkVpnSettings()
    {
	// check spec
	int fmt = platform.getIntValue("framework", 65537);
	// Acts only for an NcomFmcB spec with index 5 or 6 on a network whose interface name starts
	// with "vpn"; then the stack refreshes its address. For index 4 or 7 it returns at once.
	if (! (SpecTable.isNcomFmcB(fmt)
	       && 5 <= SpecTable.getSpecIndex(fmt)
	       && SpecTable.getSpecIndex(fmt) <= 6
		   )) {
	    return;
	}
	if (! isVpnNetwork()) {
	    return;
	}
	stack.refreshAddress();
    }

    private void
	resetTransport()
    {
	// Called before closing connections here and after each failed open in openTransport.
	stack.resetRecovery();
    }

    private void
	cancelBlockTimer()
    {
	cancelTimer(0);
    }

    private void startTimer(final int type, long interval)
    {
	// Any pending task of the same type is cancelled first, so at most one block timer is
	// scheduled.
	cancelTimer(type);

	if (type != 0) {
	    LOG.warn("unknown timer task. type=[" + type + "]");
	    return;
	}

	// The new task is kept in the slot so cancelTimer can find and cancel it later.
	timerTasks[type] = new BlockTimerTask();
	LOG.debug("start timer task."
		  + " type=[" + TimerTypeNames.nameOf(type) + "]"
		  + ", msecs=[" + interval + "]"
		  );

	platform.scheduleOnce(timerTasks[type], interval);
    }

    private void cancelTimer(final int type)
    {
	// Cancelling an empty slot does nothing; after a cancel the slot is cleared so a second call
	// also does nothing.
	if (timerTasks[type] != null) {
	    LOG.debug("cancel timer task."
		      + " type=[" + TimerTypeNames.nameOf(type) + "]"
		      );

	    platform.cancelTask(timerTasks[type]);
	    timerTasks[type] = null;
	}
    }

    private void
	doCloseAllTransport()
	throws IOException
    {
	LOG.trace("doCloseAllTransport");
	
	// Resets the stack, closes every connection (-1), then sets local value 65538, which
	// openTransport fills with the bound port, back to -1.
	resetTransport();
	stack.closeConnections(-1);

	try {
	    platform.setLocalIntValue(65538, -1);
	}
	catch (InvalidStateException e) {
	    LOG.warn("unexpected exception", e);
	}
    }
    
    private void
	errorDown(final int reason)
    {
	LOG.trace("doErrorDown");

	// Wraps the reason in an ErrorInfo without a SIP response, then runs the same two steps as
	// errorDownWithError.
	ErrorInfo ei = new ErrorInfo("framework.core", reason);
	errorDownPreprocess(ei);
	doShutdown(ei);
    }
    
    private void
	errorDownWithError(ErrorInfo ei)
    {
	LOG.trace("doErrorDown2");
	
	errorDownPreprocess(ei);
	doShutdown(ei);
    }
    
    private void
	errorDownPreprocess(final ErrorInfo ei)
    {
	LOG.trace("doErrorDownPreprocess");        

	try {
	    // The down notice is tied to the registered flag: only a value of 1, set by setRegistered,
	    // leads to flipping it to 2 and posting 104. A second call then finds 2 and returns before
	    // posting. If reading the flag throws a RuntimeException, the notice is still posted.
	    int reg = platform.getLocalInt(65539);
	    if (reg != 1) {
		LOG.verbose("registration is already inactive. skip process");
		return;
	    }

	    try {
		platform.setLocalIntValue(65539, 2);
	    }
	    catch (InvalidStateException e) {
		LOG.error("unexpected error", e);
	    }
	}
	catch (RuntimeException e) {
	    LOG.error("unexpected bus error", e);
	}

	postStateEvent(104);
    }
    
    private void
	fireError(int reason)
    {
	postError(new ErrorInfo("framework.core", reason));
    }

    private void
	normalDown(int nextState)
    {
	// Posts the given next state as the down notice, then shuts down with no error cause.
	LOG.trace("doNormalDown");

	normalDownPreprocess(nextState);
	doShutdown(null);
    }
    
    private void
	normalDownPreprocess(final int nextState)
    {
	LOG.trace("doNormalDownPreprocess");        

	try {
	    // Same flag handling as errorDownPreprocess, but the posted state is the caller's
	    // nextState (102 or 103 in this class) instead of 104.
	    int reg = platform.getLocalInt(65539);
	    if (reg != 1) {
		LOG.verbose("registration is already inactive. skip process");
		return;
	    }

	    try {
		platform.setLocalIntValue(65539, 2);
	    }
	    catch (InvalidStateException e) {
		LOG.error("unexpected error", e);
	    }
	}
	catch (RuntimeException e) {
	    LOG.error("unexpected bus error", e);
	}

	postStateEvent(nextState);
    }

    private final void
	postStateEvent(int nextState)
    {
	// The notice goes out through the framework as a RegistrationEvent for this enabler with a
	// null second argument.
	getFramework().deliverNotice
	    (new RegistrationEvent("framework.core", null, nextState));
    }
    
    private void
	doShutdown(ErrorInfo ei)
    {
	LOG.trace("doShutdown");

	// Uses the base state rather than getState; in base state 0 or 100 the 400 step is skipped,
	// otherwise 400 is set first, which BlockTimerTask and onFlowClosed both check.
	int state = getBaseState();
        if (state == 0
            || state == 100) {
            LOG.trace("doShutdown: skip setting DEACTIVATING. category=["
                        + Enabler.EnablerStateNames.nameOf(state)
                        + "]"
                        );
	}
        else {
            setStateWithCause(400, null);
	}

	// Cancelling the block timer here keeps it from firing a second shutdown after this one.
	cancelBlockTimer();

        // The subscriber is released only when a reginfo mode is set; the register handler is
        // released in every case.
        if (hasActiveRegistration()) {
            reginfoManager.release();
        }

	registerHandler.release();

	// A failure to close transports is logged and ignored, so the final reset to 0 still happens,
	// carrying ei as cause (null for a normal stop).
	try {
	    doCloseAllTransport();
	}
	catch (IOException e) {
	    LOG.warn("failed to close transports (ignore)", e);
	}

	// set idle state
	setStateWithCause(0, ei);
    }
    
    private void
	quickStop(int nextState)
    {
	// Nothing is awaited here: the subscription and the register handler are stopped directly and
	// doShutdown follows in the same call.
	LOG.trace("doQuickStop");
        // notify to user
	normalDownPreprocess(nextState);

	// if reginfo subscriber is alive,
	// stop it immediately.
	if (hasActiveRegistration()) {
	    reginfoManager.stopSubscription();
	}

	registerHandler.quickStop();
	doShutdown(null);
    }

    private void
	onRegisterErrorEvent(int type, SipResponse res)
    {
        // In these states a REGISTER error shuts down with reason -1 and the SIP response kept in
        // the ErrorInfo; elsewhere the event is only logged.
        int state = getState();

	switch (state) {
	case 206:
	case 207:
	case 300:
	case 501:
	case 502:
	case 401:
	case 402:
	case 403:
	    errorDownWithError(new ErrorInfo("framework.core",
                                             -1,
                                             res));
	    break;
	default:
	    LOG.warn("unexpected event. type=["
		     + ServerTransaction.typeName(type) + "]"
		     + ", state=[" + stateName(getState()) + "]"
            	    );
	    break;
	}
    }

    private void
	onActiveEvent(int type)
    {
	// Event 2 counts only in state 403, the state set before normalStop, where it completes the
	// graceful stop with down notice 102.
	if (getState() != 403) {
	    
	    LOG.warn("unexpected event. type=["
		     + ServerTransaction.typeName(type) + "]"
		     + ", state=[" + stateName(getState()) + "]"
            	    );
	}
	else {
	    normalDown(102);
	}
    }

    private void
	onLinkLost(int type)
    {
	// Link loss shuts down with -4 only in states 206, 207, 402, 403, 501 and 502; in 300, for
	// example, it is only logged.
	switch (getState()) {
	case 206:
	case 207:
	case 402:
	case 403:
	case 501:
	case 502:
	    errorDown(-4);
	    break;
	default:
	    LOG.warn("unexpected event. type=["
		     + ServerTransaction.typeName(type) + "]"
		     + ", state=[" + stateName(getState()) + "]"
            	    );
	    break;
	}
    }


    private void
	onNoLinkEvent(int type)
    {
	// No-link shuts down with -3 only during state 206, the initial registration.
	if (getState() != 206) {
	    LOG.warn("unexpected event. type=["
		     + ServerTransaction.typeName(type) + "]"
		     + ", state=[" + stateName(getState()) + "]"
            	    );
	}
	else {
	    LOG.info("No-link detected while initial register."
		     + " type=[" + ServerTransaction.typeName(type) + "]"
		     + ", state=[" + stateName(getState()) + "]"
		     );
	    errorDown(-3);
	}
    }

    private void
	onRegistrationExpired(int type)
    {
	switch (getState()) {
	case 300:
	case 501:
	case 502:
	case 401:
	case 402:
	case 403:
	    LOG.info("registration expired."
		     + " type=[" + ServerTransaction.typeName(type) + "]"
		     + ", state=[" + stateName(getState()) + "]"
		     );
	    // Reason -5 is used when the platform reports coverage enabled, otherwise -2.
	    if (platform.isCoverageEnabled()) {
		errorDown(-5);
	    }
	    else {
		errorDown(-2);
	    }
	    break;
	default:
	    LOG.warn("unexpected event. type=["
		     + ServerTransaction.typeName(type) + "]"
		     + ", state=[" + stateName(getState()) + "]"
            	    );
	    break;
	}
    }

    private void
	onFlowClosed(int type)
    {
	// Without voice, a closed flow stops the enabler with -2 unless it is already in 400 with a
	// bearer status other than -1.
	if (! isVoiceEnabled()) {
	    if (getBearerStatus() != -1
		&&
		getState() == 400) {
		LOG.debug("FLOW_CLOSED: ignore event."
                        + " already in deactivation process");
		return;
	    }

	    LOG.verbose("FLOW_CLOSED: stop framework");
	    errorDown(-2);
	    return;
	}

	// With voice, the bearer status decides: when it is not -1, the state chooses between
	// ignoring, quick recovery and shutdown.
	int spec = platform.getIntValue("framework", 65537);
	int bearer = getBearerStatus();

	if (bearer != -1) {
	    switch (getState()) {
	    case 0:
	    case 100:
		LOG.debug("FLOW_CLOSED: ignore event."
                            + " enabler is already stopped");
		break;

	    case 206:
		// In 206 quick recovery is tried only for an Fmc spec with index above 2 or an AccessVoip
		// spec; an Fmc spec at index 2 that is not AccessVoip shuts down with -2.
		if (SpecTable.isFmc(spec)
		    && SpecTable.getSpecIndex(spec) > 2) {
		    LOG.verbose("FLOW_CLOSED: start quick recovery");
		    platform.quickRecover(1);
		}
		else if (SpecTable.isAccessVoip(spec)) {
		    LOG.verbose("FLOW_CLOSED: start quick recovery");
		    platform.quickRecover(1);
		}
		else {
		    LOG.debug("FLOW_CLOSED: ignore event."
                                + " enabler is not started");
		    errorDown(-2);
		}
		break;

	    case 400:
	    case 401:
	    case 402:
	    case 403:
		LOG.debug("FLOW_CLOSED: ignore event."
                            + " already in deactivation process");
		break;

	    // Any other state, such as 207, 300, 501 or 502, starts quick recovery.
	    default:
		LOG.verbose("FLOW_CLOSED: start quick recovery");
		platform.quickRecover(1);
		break;
	    }
	}
	else {
	    // With bearer status -1, only an Fmc spec above index 2 in state 300 recovers; otherwise
	    // nothing is done and the enabler waits for the bearer.
	    if (SpecTable.isFmc(spec)
		&&
		SpecTable.getSpecIndex(spec) > 2
		&&
		300 == getState()) {
		
		LOG.verbose("FLOW_CLOSED: start quick recovery");
		platform.quickRecover(1);
		return;
	    }

	    LOG.verbose("FLOW_CLOSED: no data network available. wait for the bearer recovery");
	}
    }

    private void
	onRefreshEvent(int type)
    {
	// Event 1 in 300 is a routine refresh and changes nothing.
	switch (getState()) {
	case 300:
	    LOG.trace("normal refresh has done. type=["
		      + ServerTransaction.typeName(type) + "]"
		      + ", state=[" + stateName(getState()) + "]"
		      );
            break;

	// In 206 or 501 the refresh completes registration or recovery. With a reginfo mode set, 207
	// is entered and the subscriber reset, and registration is confirmed later by
	// onReginfoRecovered; without one, setRegistered runs at once.
	case 206:
        case 501:
	    if (hasActiveRegistration()) {
		try {
		    setState(207);
		    reginfoManager.resetRegistration();
		}
		catch (Exception e) {
                    // If the reset throws, the subscriber is released; mode 1 continues as
                    // registered without it, any other mode starts a graceful stop in 403, and a
                    // failing normalStop is only logged.
                    if (LOG.isDebugEnabled()) LOG.warn("failed to start refinfo manager", e);
		    reginfoManager.release();

		    switch (getReginfoMode()) {
		    case 1:
			LOG.info("failed to start ReginfoMgr");
			LOG.verbose("disable ReginfoMgr and continue.");
			setRegistered();
			break;

		    default:
			LOG.warn("failed to start ReginfoMgr");
			setState(403);
			try {
			    registerHandler.normalStop();
			}
			catch (IOException e2) {
			    LOG.warn("failed to stop RegMgr", e2);
			}
			break;
		    }
		}
	    }
	    else {
		setRegistered();
	    }
	    break;

	default:
	    LOG.warn("unexpected event. type=["
		     + ServerTransaction.typeName(type) + "]"
		     + ", state=[" + stateName(getState()) + "]"
            	    );
	    break;
	}
    }

    private void
	setRegistered()
    {
	LOG.trace("setRegistered");

	// The flag is set to 1 before the notice and state change, so a later down path finds it and
	// posts its notice; failures writing it are logged and do not stop the transition.
	try {
	    platform.setLocalIntValue(65539, 1);
	}
	catch (InvalidStateException e) {
	    LOG.error("unexpected error", e);
	}
	catch (RuntimeException e) {
	    LOG.error("unexpected bus error", e);
	}

	// notify to user
	postStateEvent(100);

	setState(300);
    }

    private boolean
	isVoiceEnabled()
    {
	// For Fmc specs voice needs flag 131087 and, when auto recovery (flag 131098) is on, the
	// "spitz.call" enabler must also be active; other specs need only flag 131087.
	int spec = platform.getIntValue("framework", 65537);
	if (SpecTable.isFmc(spec)) {
	    if (platform.isFlagSet("framework", 131087) == false) {
		return false;
	    }
	    if (isAutoRecovery()) {
		return platform.isEnablerActive("spitz.call");
	    }
	    return true;
	}
	return platform.isFlagSet("framework", 131087);
    }

    private int getBearerStatus()
    {
	// Read from local platform value 65542; callers compare it against -1.
	return platform.getLocalInt(65542);
    }

    private int getReginfoMode()
    {
	// Read from the handler's values, not from the platform's local store.
	return getHandler().getInt(65538);
    }

    private String getNetworkName()
    {
	// Local value 196617; isVpnNetwork tests its prefix, and openTransport calls this without
	// using the result.
	String ifname = platform.getLocalString(196617);
	return ifname;
    }

    private void
	onAuthFailed(int type, SipResponse res)
    {
	// In the listed states an authentication failure shuts down with -6 and the response;
	// otherwise it is only logged.
	switch (getState()) {
	case 206:
	case 207:
	case 300:
	case 501:
	case 502:
	case 401:
	case 402:
        case 403: {
	    LOG.info("Authentication failed."
		     + " type=[" + ServerTransaction.typeName(type) + "]"
		     + ", state=[" + stateName(getState()) + "]"
            	    );
	    errorDownWithError(new ErrorInfo("framework.core",
                                             -6,
                                             res));
	    break;
	}

	default:
	    LOG.warn("unexpected event. type=["
		     + ServerTransaction.typeName(type) + "]"
		     + ", state=[" + stateName(getState()) + "]"
            	    );
	    break;
	}
    }

    
    /*
     * RegInfoSubscriber callbacks
     */
    private void
	onReginfoErrorGeneric()
    {
	// In 402 the graceful stop moves on to 403; in 207 mode 1 accepts the registration without the
	// subscription while other modes stop; in 300 or 401 only mode 2 stops. Each failed normalStop
	// shuts down with -99.
	if (LOG.isTraceEnabled()) {
	    LOG.trace("onReginfoErrorGeneric,state=["
		      + stateName(getState())
		      + "]"
		      );
	}

	switch (getState()) {
        case 402:
	    setState(403);
            try {
                registerHandler.normalStop();
            }
            catch (IOException e) {
                LOG.warn("failed to stop register handler", e);
                errorDown(-99);
            }
	    break;
	case 207:
	    if (getReginfoMode() == 1) {
		setRegistered();
	    }
	    else {
		setState(403);
		try {
		    registerHandler.normalStop();
		}
		catch (IOException e) {
		    LOG.warn("failed to stop RegMgr", e);
		    errorDown(-99);
		}
	    }
	    break;
	case 300:
	case 401: {
	    if (getReginfoMode() == 2) {
		setState(403);
		try {
		    registerHandler.normalStop();
		}
		catch (IOException e) {
		    LOG.warn("failed to stop RegMgr", e);
		    errorDown(-99);
		}
            }
	    break;
	}
	default:
	    break;
	}
    }

    private void
	onReginfoErrorSubscribe(SipResponse res)
    {
	// Handled the same way as onReginfoErrorGeneric, state by state.
	if (LOG.isTraceEnabled()) {
	    LOG.trace("onReginfoErrorSubscribe,state=["
		      + stateName(getState())
		      + "]"
		      );
	}

	switch (getState()) {
        case 402:
	    setState(403);
            try {
                registerHandler.normalStop();
            }
            catch (IOException e) {
                LOG.warn("failed to stop register handler", e);
                errorDown(-99);
            }
	    break;
	case 207:
	    if (getReginfoMode() == 1) {
		setRegistered();
	    }
	    else {
		setState(403);
		try {
		    registerHandler.normalStop();
		}
		catch (IOException e) {
		    LOG.warn("failed to stop RegMgr", e);
		    errorDown(-99);
		}
	    }
	    break;
	case 300:
	case 401: {
	    if (getReginfoMode() == 2) {
		setState(403);
		try {
		    registerHandler.normalStop();
		}
		catch (IOException e) {
		    LOG.warn("failed to stop RegMgr", e);
		    errorDown(-99);
		}
            }
	    break;
	}
	default:
	    break;
	}
    }

    private void
	onReginfoRecovered()
    {
	// The subscription coming back in 207 completes the registration that onRefreshEvent left
	// pending.
	switch (getState()) {
	case 207:
	    setRegistered();
	    break;

	default:
	    break;
	}
    }

    private void
	onReginfoNoPuid()
    {
	if (LOG.isTraceEnabled()) {
	    LOG.trace("onReginfoNoPuid,state=["
		      + stateName(getState())
		      + "]"
		      );
	}

	// A no-PUID result only matters in 300, where the enabler stops gracefully with down notice
	// 103.
	switch (getState()) {
	case 300: {
	    normalDown(103);
	    break;
	}
	default:
	    break;
	}
    }

    private void
	onReginfoTerminated()
    {
	if (LOG.isTraceEnabled()) {
	    LOG.trace("onReginfoTerminated,state=["
		      + stateName(getState())
		      + "]"
		      );
	}

	// In 402 termination lets the graceful stop continue to 403; in 300 or 401 mode 2 stops with
	// notice 103 and other modes ignore it.
	switch (getState()) {
        case 402: {
	    setState(403);
            try {
                registerHandler.normalStop();
            }
            catch (IOException e) {
                LOG.warn("failed to stop register handler", e);
                errorDown(-99);
            }
            break;
        }
	case 300:
	case 401: {
	    switch (getReginfoMode()) {
	    case 2: {
		normalDown(103);
		break;
	    }
	    default:
		break;
	    }
	    break;
	}
	default:
	    break;
	}
    }

    private void
	onRegisterHandlerError()
    {
	// Acts only in 402; if normalStop throws, shutdown runs directly with no error cause rather
	// than through errorDown.
	switch (getState()) {
	case 402: {
	    setState(403);
            try {
                registerHandler.normalStop();
            }
            catch (IOException e) {
                LOG.warn("failed to stop register handler", e);
                doShutdown(null);
            }
	    break;
	}
	default:
	    break;
	}
    }

    /**
     * Opens SIP transport.
     */
    private void
        openTransport()
        throws IOException
    {
        // Picks a local port and opens transport on it, trying further ports until one succeeds or
        // a branch clears again; the branch is chosen by spec and by the port range from settings.
        LOG.trace("doOpenTransport");
	int spec = platform.getIntValue("framework", 65537);

	// open ims transport
	String sttAddr = platform.getLocalString(196612);
	int minPort = platform.getIntValue("framework", 65553);
	int maxPort = platform.getIntValue("framework", 65554);
	int lPort = platform.getIntValue("framework", 65552);
	getNetworkName();

        // port of the previous attempt, -1 before the first one
        int localPort = -1;
	// Setting again to false marks the current attempt as the last one.
	boolean again = true;
        Random rand = null;

	while (again) {
            try {
                int port;
                if (SpecTable.isNcomFmcB(spec)
                    && 5 <= SpecTable.getSpecIndex(spec)
		    && SpecTable.getSpecIndex(spec) >= 6
		    && isVpnNetwork()) {
                    // The first attempt uses lPort; after that a single-port range retries minPort
                    // unless it was just tried, an inverted range fails at once, and otherwise a
                    // random port in the range is chosen.
                    if (localPort == -1) {
                        port = lPort;
                    }
                    else {
                        if (minPort == maxPort) {
                            if (localPort == minPort) {
                                again = false;
                                throw new IOException("failed to open server socket."
                                                      + " maxPort=[" + maxPort+ "]"
                                                      + ", minPort=[" + minPort + "]"
                                                      );
                            }
                            port = minPort;
                        }
                        else if (minPort > maxPort) {
                            again = false;
                            throw new IOException("illegal port settings."
                                                  + " maxPort=[" + maxPort+ "]"
                                                  + ", minPort=[" + minPort + "]"
                                                  );
                        }
                        else {
                            if (rand == null) {
                                rand = new Random();
                            }
                            // nextInt excludes its bound, so the port lies in minPort to maxPort -
                            // 1; for 5060 and 5070 it is 5060 to 5069.
                            port = minPort + rand.nextInt(maxPort - minPort);
                        }
                    }
                }
                else if (SpecTable.isFmc(spec)
                         && 1 < SpecTable.getSpecIndex(spec)
                    ) {
                    // Fmc specs with index above 1 use lPort when the range is inverted or a
                    // single port, and a random port as above otherwise.
                    if (minPort > maxPort) {
                        LOG.warn("illegal port settings."
                                 + " maxPort=[" + maxPort+ "]"
                                 + ", minPort=[" + minPort + "]"
                                 );
                        port = lPort;
                    }
                    else if (minPort == maxPort) {
                        port = lPort;
                    }
                    else {
                        if (rand == null) {
                            rand = new Random();
                        }
                        port = minPort + rand.nextInt(maxPort - minPort);
                    }
                }
                else if (minPort > 0 && maxPort > 0) {
                    // With a positive range, lPort is tried first and then ports step upward,
                    // wrapping to minPort, until lPort comes round again. For min 5060, max 5062
                    // and lPort 5061 the attempts are 5061, 5062, 5060, then 5061 as the last.
                    if (localPort < 0) {
                        port = lPort;
                    }
                    else {
                        if (minPort > maxPort) {
                            LOG.info("illegal port settings."
                                     + " maxPort=[" + maxPort+ "]"
                                     + ", minPort=[" + minPort + "]"
                                     );
                            // An inverted range collapses to the single port maxPort.
                            minPort = maxPort;
                        }
                        // step through the port range
                        if (localPort >= minPort
                            && localPort < maxPort) {
                            localPort++;
                        }
                        else {
                            localPort = minPort;
                        }
                        if (localPort == lPort) {
                            again = false;
                        }
                        if (lPort < minPort || lPort > maxPort) {
                            lPort = minPort;
                        }
                        port = localPort;
                    }
                }
                else {
                    // With no positive range only one attempt is made.
                    again = false;
                    port = localPort;
                }
                // Remembered so the next iteration steps on from the port just tried.
                localPort = port;

                try {
                    LOG.debug("local=[" + InetAddress.getLocalHost().getHostAddress() + "], port=[" + port + "]");
                }
                catch (Exception e) {
                    // ignore.
                }

		String addr;
		// A loopback address is bound directly; otherwise the stack is given the address and both
		// ports, and the sockets are opened with a null address.
		if (isLoopback(sttAddr)) {
		    addr = sttAddr;
		}
		else {
		    stack.sendTo(sttAddr, port, port + 1);
		    addr = null;
		}

                // The second port is always one above the first.
                openUdpTcpTransport(addr, port, port+1);

                // On success the bound port is saved in local value 65538 and the method returns;
                // doCloseAllTransport later resets it.
                platform.setLocalIntValue(65538, port);

                return;
            }
            catch (Exception e) {
                // A failed attempt resets the stack and closes all connections before the next
                // try; the specific IOExceptions thrown above are only logged here, and the
                // generic one below is thrown once the loop ends.
                LOG.warn("failed to create SIP transport", e);
                resetTransport();
                stack.closeConnections(-1);
            }
        }
        throw new IOException("Failed to open SIP transport");
    }

    private boolean
	isLoopback(final String mynumber)
    {
	boolean rv;
	// Unknown hosts count as not loopback; InetAddress.getByName(null) returns a loopback address,
	// so a null setting counts as loopback.
	try {
	    java.net.InetAddress addr
		= java.net.InetAddress.getByName(mynumber);
	    rv = addr.isLoopbackAddress();
	}
	catch (java.net.UnknownHostException e) {
	    rv = false;
	}
	return rv;
    }

    private boolean
	isVpnNetwork()
    {
	String ifname = getNetworkName();
	// A null interface name is not VPN; the prefix check ignores case, so "VPN0" matches.
	return (ifname != null
		&&
		ifname.toLowerCase().startsWith("vpn")
	    );
    }

    private boolean
	isAutoRecovery()
    {
	return platform.isFlagSet("framework", 131098);
    }

    private void
	openUdpTcpTransport(String add, int port, int port2)
	throws IOException
    {
	// Opens nothing for NcomFmcC at index 3 or more, for NcomFmcB at 3 to 4 or 7 and above, or for
	// NcomFmcB at 5 to 6 off VPN; NcomFmcB at 5 to 6 on VPN gets UDP only, and every other spec
	// gets UDP and TCP on the same port.
	int spec = platform.getIntValue("framework", 65537);

	boolean tcp;

	if (SpecTable.isNcomFmcC(spec)
	    && 3 <= SpecTable.getSpecIndex(spec)) {
	    return;
	}

	if (SpecTable.isNcomFmcB(spec)) {
	    int s = SpecTable.getSpecIndex(spec);
	    if (3 <= s && s <= 4) {
		return;
	    }
	    else if (5 <= s && s <= 6) {
		if (! isVpnNetwork()) {
		    return;
		}
		tcp = false;
	    }
	    else if (7 <= s) {
		return;
	    }
	    else {
		tcp = true;
	    }
	}
	else {
	    tcp = true;
	}

	LOG.debug("opening IPv4/UDP transport."
		  + " addr=[" + add + "]"
		  + ", port=[" + port + "]"
		  );
	stack.openConnection(1, add, port, 1);

	if (tcp) {
	    LOG.debug("opening IPv4/TCP transport."
		      + " addr=[" + add + "]"
		      + ", port=[" + port + "]"
		      );
	    stack.openConnection(1, add, port, 0);
	}

    }
    
    private void
	setupOutbound()
    {
	LOG.trace("doSetupOutbound");

        // setup transport addreses.
        int port = platform.getIntValue("framework", 65555);
        // The second port is port + 1, or the same port when flag 131099 is set; 5060 gives 5061
        // or 5060.
        int port2 = port + 1;

        if (platform.isFlagSet("framework", 131099)) {
            port2 = port;
        }

        String proxyAddr = null;
	String proxyFqdn = platform.getStringValue("framework", 196614);

        // resolve all address.
        if (proxyFqdn != null) {
            // The first IPv4 address of the FQDN is used; IPv6 entries are skipped and lookup
            // failures leave proxyAddr null.
            try {
                java.net.InetAddress [] addrs
                    = java.net.InetAddress.getAllByName(proxyFqdn);
                for (java.net.InetAddress addr : addrs) {
                    if (addr instanceof Inet6Address) {
                        LOG.verbose("skip inet6Address=[" + addr + "]");
                    }
                    else if (addr instanceof Inet4Address) {
                        proxyAddr = addr.getHostAddress();
                        break;
                    }
                }
            }
            catch (Exception e) {
                // nop
            }
        }

        // When no IPv4 address was found, the configured address 196617 is used instead.
        if (proxyAddr == null) {
            proxyAddr = platform.getStringValue("framework", 196617);
            
            LOG.debug("outbound proxy (P-CSCF)."
                      + " addr=[" + proxyAddr + "]"
                      + ", port=[" + port + "]"
                      + ", sport=[" + port2 + "]"
                      );
                      
        }
        else {
            LOG.debug("outbound proxy (P-CSCF)."
                      + " fqdn=[" + proxyFqdn + "]"
                      + ", addr=[" + proxyAddr + "]"
                      + ", port=[" + port + "]"
                      + ", sport=[" + port2 + "]"
                      );
        }

        // Both URIs share the proxy address; the first uses port and is registered plainly, the
        // second uses port2 and is registered for TLS.
        SipUri tgt = new SipUri(1, proxyAddr, port);
        SipUri target = new SipUri(1, proxyAddr, port2);

        stack.register(tgt);
        stack.registerTls(target);

        SipSession session;
        RegisterHandler rHandler = registerHandler;
        // If the register handler already has a session, it is pointed at the same two URIs.
        if (rHandler != null
            && (session = rHandler.getSipSession()) != null ) {
            session.setLocalTarget(tgt);
            session.setRemoteUri(target);
        }
    }
    
    private final static class TimerTypeNames {
        /**
         * Only type 0 has a name; any other type logs as "<UNKNOWN>".
         */
        final static String nameOf(int type) {
	    String rv = "<UNKNOWN>";
	    switch (type) {
	    case 0:
		rv = "BLOCK";
		break;
	    default:
		break;
	    }
	    return rv;
	}
    }

    /**
     * Shuts down the enabler when the blocking timer expires.
     */
    private class BlockTimerTask extends java.util.TimerTask {
	@Override
	public void run() {
	    try {
		LOG.verbose("expired blocking timer. shutdown enabler now");
                // The slot is cleared before doShutdown so its cancelBlockTimer does not cancel
                // this running task; shutdown runs even when the base state is not 400, after
                // logging it.
                timerTasks[0] = null;
		if (getBaseState() != 400) {
		    LOG.info("unexpected internal state=["
			     + stateName(getState()) + "]");
		}
		doShutdown(null);
	    }
	    catch (Exception e) {
		LOG.error("failed to shutdown", e);
	    }
	}
    }
}
