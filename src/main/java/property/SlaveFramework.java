/*
 * Runs a framework that reads every local address, port, flag, host and URI from the SlaveInfo
 * passed to its constructor, and takes incoming traffic through its MasterBridge. The inner
 * MasterListener feeds SIP requests and responses into the SlaveStack. When the connection comes
 * up, it sets the stack's plain and secure outbound proxies, and it reports each connection change
 * to the API as a failure notice. Mode-change notices start, stop, release or immediately stop
 * every enabler while holding the enablers lock. Dialog and outbound events go to the stack, and
 * all other notices are dispatched locally. The local setters all throw
 * UnsupportedOperationException.
 */
package property;

import java.io.IOException;
import java.net.InetAddress;

import app.util2.LoggerFactory;
import callback.IoFailureException;
import log.Logger;
import sip.DialogId;
import sip.SipException;
import sip.SipMessage;
import sip.SipRequest;
import sip.SipResponse;
import sip.SipSession;
import sip.TransactionEvent;
import sip.TransactionLayer;
import sip.OutboundEvent;
import sip.uri.SipUri;
import sip.uri.SipUri2;

import bus.DialogEvent;
import bus.Enabler;
import bus.FailureException;
import bus.FailureNotice;
import bus.FrameworkApi;
import bus.FrameworkCore;
import bus.MessageEvent;
import bus.MessageEvent2;
import bus.ModeChangeEvent;
import bus.Setting;

/**
 * An IMS framework which works as master framework's slave
 */
public class SlaveFramework extends FrameworkCore {

    /** The stack for handling SIP protocol */
    private SlaveStack stack;

    /** Bridge object to master framework */
    private MasterBridge bridge;

    private static final Logger LOG = LoggerFactory.forClass(SlaveFramework.class);

    public SlaveFramework(final FrameworkApi framework, SlaveInfo master) {
        super(framework, master);
        LOG.trace("<new>");

        // The stack receives this framework so that its forwarding can reach getMaster and its
        // session removal can post notices here.
        stack = new SlaveStack(this);

        bridge = new MasterListener();
    }

    private void haltEnablers() {
        LOG.trace("haltEnablers");

        synchronized (enablers) {
            // The enablers monitor is held for the whole loop, so the map cannot be changed by
            // other synchronized users mid-iteration; used for mode 3.
            for (Enabler ue : enablers.values())
                ue.doRelease();
        }
    }

    private void quickStopEnablers() {
        LOG.trace("quickStopEnablers");

        // Used for mode 2; every enabler gets doImmediateStop under the same lock.
        synchronized (enablers) {
            for (Enabler ue : enablers.values())
                ue.doImmediateStop();
        }
    }

    private void startEnablers() throws FailureException {
        LOG.trace("startEnablers");

        synchronized (enablers) {
            // A FailureException from one enabler leaves the loop, so the enablers after it are
            // not started.
            for (Enabler ue : enablers.values())
                ue.doStart();
        }
    }

    private void stopEnablers(final long maxWait) throws IOException {
        LOG.trace("stopEnablers");

        synchronized (enablers) {
            // Each enabler receives the same maxWait, and an IOException from one ends the loop
            // before the rest are stopped.
            for (Enabler ue : enablers.values())
                ue.doStop(maxWait);
        }
    }

    /**
     * Posts the notice which is specified as argument to the framework
     */
    @Override
    public void deliverNotice(final MessageEvent notice) {
        LOG.trace("postNotice: notice=[" + notice + "]");

        // Dispatched with the flag true, whereas notices that the bridge does not handle itself
        // are dispatched with false.
        dispatchNotice(notice, true);
    }

    /** Not supported by slave framework */
    @Override
    public void setLocalAddress(final int type, final InetAddress value) {
        throw new UnsupportedOperationException("setXxxInfo is not supported by slave framework");
    }

    /** Not supported by slave framework */
    @Override
    public void setLocalFlag(final int type, final boolean value) {
        throw new UnsupportedOperationException("setXxxInfo is not supported by slave framework");
    }

    /** Not supported by slave framework */
    @Override
    public void setLocalIntValue(final int type, final int value) {
        throw new UnsupportedOperationException("setXxxInfo is not supported by slave framework");
    }

    /** Not supported by slave framework */
    @Override
    public void setLocalStringValue(final int type, final String value) {
        throw new UnsupportedOperationException("setXxxInfo is not supported by slave framework");
    }

    /** Not supported by slave framework */
    @Override
    public void setLocalObject(final int type, final SipUri2 value) {
        throw new UnsupportedOperationException("setXxxInfo is not supported by slave framework");
    }

    @Override
	public boolean isStarted() {
		return false;
	}

    protected SlaveInfo getMaster() {
        // Casts the bus object; a ClassCastException results if that object is not a SlaveInfo.
        return (SlaveInfo) getBus();
    }

    public MasterBridge getBridge() {
        return bridge;
    }

    public SlaveStack getStack() {
        return stack;
    }

    @Override
    public void onDestroy() {
        LOG.trace("destroyImpl");
    }

    /** Retrieves an address of specified type from the master framework */
    @Override
    public InetAddress getLocalAddress(final int type) throws IoFailureException {
        return getMaster().getInetAddress(type);
    }

    @Override
	public boolean isLocalFlag(final int type) throws IoFailureException {
        return getMaster().isSupported(type);
    }

    /**
     * Maps to the master's port query, which, unlike the other getters, declares no checked
     * exception.
     */
    @Override
	public int getLocalInt(final int type) {
        return getMaster().getPort(type);
    }

    @Override
	public Object getLocalObject(final int type) throws IoFailureException {
        return getMaster().getValue(type);
    }

    @Override
	public TransactionLayer getEventSink() {
        // The slave stack itself serves as the transaction layer.
        return stack;
    }

    @Override
	public String getLocalString(final int type) throws IoFailureException {
        return getMaster().getHost(type);
    }

    @Override
	public SipUri2 getLocalQuality(int type) throws IoFailureException {
        return getMaster().getUri(type);
    }

    /**
     * Uses the outer framework's stack, enablers and API directly, so it needs no state of its
     * own.
     */
    private class MasterListener implements MasterBridge {

        /**
         * Host and port come from the master through the outer getters; on an IoFailureException
         * the error is logged and null is returned, and onConnected then leaves the proxy unset.
         */
        private SipUri getPcscf() {
            try {
                return new SipUri(1, getLocalString(196614), getLocalInt(65543));
            } catch (IoFailureException ex) {
                LOG.error("Failed to get PCSCF", ex);
            }
            return null;
        }

        /** P-CSCF on the port following the plain one */
        private SipUri getSecurePcscf() {
            try {
                // If the plain port is 5060, this yields 5061; only the host lookup can throw,
                // because getLocalInt declares no checked exception.
                return new SipUri(1, getLocalString(196614), getLocalInt(65543) + 1);
            } catch (IoFailureException ex) {
                LOG.error("Failed to get PCSCF", ex);
            }
            return null;
        }

        @Override
        public int getSessionCount(String roleName) {
            // The result is the named enabler's getState value.
            return getEnabler(roleName).getState();
        }

        @Override
        public Setting getSessionHandle(String roleName) {
            return getEnabler(roleName).getStatusInfo();
        }

        @Override
        public void onSipMessage(final SipMessage msg) {
            LOG.trace("onSipMessage: msg=[" + msg + "]");
            // The stack is attached to the message before processing; the first argument true is
            // passed for both requests and responses.
            msg.setProcessor(stack);

            // A request goes in the request slot with a null response, and a response the other
            // way round; SipException and IOException are logged and not rethrown, so the caller
            // never sees a failure.
            if (msg.isRequest()) {
                try {
                    stack.processMessage(true, (SipRequest) msg, null);
                } catch (SipException ex) {
                    LOG.error("Failed to process request", ex);
                } catch (IOException ex) {
                    LOG.error("Failed to process request", ex);
                }
            }
            else {
                try {
                    stack.processMessage(true, null, (SipResponse) msg);
                } catch (SipException ex) {
                    LOG.error("Failed to process response", ex);
                } catch (IOException ex) {
                    LOG.error("Failed to process response", ex);
                }
            }
        }

        @Override
        public void onConnected(boolean isConnected) {
            LOG.trace("onConnected: connected=[" + isConnected + "]");

            final FailureNotice notice;

            // Connected gives notice type 21 and refreshes both proxies where they resolve;
            // disconnected gives type 22 and leaves the proxies as they were.
            if (isConnected) {
            	notice = new FailureNotice(21);

                SipUri pcscf = getPcscf();
                if (pcscf != null) {
                    stack.setOutboundProxy(pcscf);
                }
                pcscf = getSecurePcscf();

                if (pcscf != null) {
                    stack.setSecureOutboundProxy(pcscf);
                }
            }
            else {
            	notice = new FailureNotice(22);
            }

            // The API is informed in both cases, after any proxy update.
            getApi().onFailure(notice);
        }

        @Override
        public void onNotice(MessageEvent notice) {
            LOG.trace("onNotice: notice=[" + notice + "]");

            // Type 4 is a mode change, 7 an outbound event and 6 a dialog event; any other type
            // falls through to local dispatch with the flag false.
            switch (notice.getType()) {
            case 4: {
            	final ModeChangeEvent e = (ModeChangeEvent) notice;
                // Mode 0 starts, 1 stops with the event's maxWait, 3 releases and 2 immediately
                // stops the enablers; modes 4 and 5 are ignored, and other values are only logged.
                switch (e.getMode()) {
                case 0:
                    // Exceptions from starting or stopping are logged here and not passed on.
                    try {
                        startEnablers();
                    }
                    catch (Exception ex) {
                        LOG.error("failed to start enabler", ex);
                    } break;

                case 1: {
                    try {
                        stopEnablers(e.getMaxWait());
                    }
                    catch (Exception ex) {
                        LOG.error("failed to start enabler", ex);
                    }} break;

                case 3: {
                    haltEnablers();
                } break;

                case 2: {
                    quickStopEnablers();
                } break;

                case 4:
                case 5:
                    break;

                default:
                    LOG.info("onNotice: unknown control mode. mode=["
                            + e.getMode() + "]");
                    break;
                }} break;

            case 7: {
                // The outbound message is unwrapped from the MessageEvent2 and handed to the stack
                // unchanged.
                final OutboundEvent m = ((MessageEvent2) notice).getMessage();
                getStack().handleEvent(m);
            } break;

            case 6: {
            	final DialogEvent n = (DialogEvent) notice;
            	final TransactionEvent m = n.getMessage();
                final DialogId sid = n.getSession();
                LOG.debug("sessionId=[" + sid + "]");

                // A null dialog id or an unknown session drops the event. Otherwise the session is
                // attached to the request if there is one, or else to the response, before the
                // stack handles it; an event with neither is ignored.
                if (sid != null) {
                    SipSession session = getStack().getSession(sid);
                    if (session == null) {
                        LOG.debug("No session found, sessionId=[" + sid + "]");
                    }
                    else if (m.getRequest() != null) {
                        m.getRequest().setSession(session);
                        getStack().handleEvent(m);
                    }
                    else if (m.getResponse() != null) {
                        m.getResponse().setSession(session);
                        getStack().handleEvent(m);
                    }
                }
            } break;

            default:
                dispatchNotice(notice, false);
            }
        }
    }
}
