/*
 * Runs the VoIP call service as a framework enabler: it builds a session manager and its
 * transaction handlers at construction, drives the manager through the start, stop, quick-stop and
 * halt hooks, and moves the base state between SessionState codes. Framework notices either end
 * all sessions or start session recovery, each on a fresh thread. A synchronized flag records
 * whether recovery is under way.
 */
package app.sdp;

import java.net.InetAddress;
import java.util.ArrayList;

import sip.Address;
import app.util2.LoggerFactory;
import bus.Enabler;
import bus.FrameworkCore;
import bus.MessageEvent;
import bus.RetryEvent;
import bus.Setting;
import bus.TransactionHandler;
import bus.TransitionEvent;
import callback.IoFailureException;
import log.Logger;
import sip.header.IdSetHeader;
import sip.uri.SipUri2;

public class VoipCallService extends Enabler {

    private static final Logger log4 = LoggerFactory.forClass(VoipCallService.class);
    private MediaEngine sessionConfig;
    /**
     * Snapshot of the handlers; getCapabilities returns this same array.
     */
    private TransactionHandler[] profiles;
    private SessionManager2 sessionManager;
    private int priority;
    /**
     * Guarded by this object's monitor through its synchronized getter and setter.
     */
    private boolean registerRecovering = false;

    public VoipCallService(String id, FrameworkCore framework) {
        super(id, framework, new CallConfig("spitz.call", framework));
        // The list is turned into an array right after the session manager is built with it, so
        // only handlers present at that point reach getCapabilities.
        ArrayList list = new ArrayList();
        sessionManager = new SessionManager2(this, list);
        profiles = (TransactionHandler[]) list.toArray(new TransactionHandler[0]);
    }

    /**
     * Builds a new descriptor on every call, holding the service name, a label, five codes, a
     * feature tag and priority 900; getStatusInfo returns a fresh one each time.
     */
    public static Setting createDescriptor() {
        Setting desc = new Setting("spitz.call");
        desc.setIntValue(1);
        desc.setStrValue("VoIP Call");
        IdSetHeader codes = new IdSetHeader();
        codes.addCode(2);
        codes.addCode(4);
        codes.addCode(5);
        codes.addCode(3);
        codes.addCode(10);
        desc.setObjValue(codes);
        desc.setAltValue("+g.3gpp.icsi-ref=\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"");
        desc.setHintValue("urn:urn-7:3gpp-service.ims.icsi.mmtel");
        desc.setPriority(900);
        return desc;
    }

    public static VoipCallService createCall(String id, FrameworkCore framework) {
        VoipCallService call = new VoipCallService(id, framework);
        framework.addEnabler(call);
        return call;
    }

    /**
     * Ending all sessions runs on a new thread, so the notice handler that calls this returns
     * without waiting; each call starts another thread.
     */
    private void onActive() {
        log4.trace("onActive isRegisterRecovering=[" + isRegisterRecovering() + "]");
        Thread thread = new Thread(new Runnable() {

            public void run() {
                VoipCallService.this.sessionManager.terminateAllSessions();
            }
        });
        thread.start();
    }

    /**
     * Recovery likewise runs on its own thread per call, which is not joined.
     */
    private void recoverSessions() {
        log4.trace("recoverSessions isRegisterRecovering=[" + isRegisterRecovering() + "]");
        Thread thread = new Thread(new Runnable() {

            public void run() {
                VoipCallService.this.sessionManager.recoverSessions();
            }
        });
        thread.start();
    }

    private synchronized void setRegisterRecovering(boolean recovering) {
        this.registerRecovering = recovering;
    }

    @Override
    public void doStart() {
        log4.debug("start");
        sessionManager.start();
        // Marks the service ACTIVE (300) only after the session manager has started.
        setState(300);
    }

    @Override
    protected String stateName(int state) {
        return SessionState.stateName(state);
    }

    @Override
    public void doStop(long maxWaitMs) {
        log4.debug("stop. id=[" + getId() + "]");
        // Only an active service stops its sessions here, and that branch leaves the state
        // untouched; otherwise the state drops straight to INACTIVE (0).
        if (getBaseState() == 300) {
            sessionManager.stop(maxWaitMs);
        } else {
            setState(0);
        }
    }

    public void cleanup() {
        sessionManager.destroy();
    }

    public int getSessionCount() {
        return sessionManager.countActiveSessions();
    }

    public CallSession createSession(Address localId, SipUri2 targetUri, boolean isAnonymous) {
        log4.info("createSession: local=[" + localId + "], target=[" + targetUri + "], isAnonymous=[" + isAnonymous + "]");
        return sessionManager.startSession(localId, targetUri, isAnonymous);
    }

    /**
     * Returns null when the framework lookup fails, so callers must handle a missing address.
     */
    protected InetAddress getLocalAddress() {
        try {
            return getFramework().getLocalAddress(262145);
        } catch (IoFailureException ex) {
            log4.error("unexpected bus error", ex);
            return null;
        }
    }

    public SessionManager2 getSessionManager() {
        return sessionManager;
    }

    protected MediaEngine getSessionConfig() {
        return sessionConfig;
    }

    public synchronized boolean isRegisterRecovering() {
        return registerRecovering;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSessionConfig(MediaEngine config) {
        this.sessionConfig = config;
    }

    @Override
    public void release() {
        log4.debug("disable. id=[" + getId() + "]");
        // Sets DISABLED (100) without stopping any sessions.
        setState(100);
    }

    @Override
    public Setting getStatusInfo() {
        return createDescriptor();
    }

    @Override
    public TransactionHandler[] getCapabilities() {
        return profiles;
    }

    @Override
    public void doRelease() {
        log4.debug("halt. id=[" + getId() + "]");
        // Halts the session manager before reporting INACTIVE (0).
        sessionManager.halt();
        setState(0);
    }

    @Override
    public void handleNotice(MessageEvent event) {
        Logger l = log4;
        if (l.isDebugEnabled()) {
            l.debug(new StringBuffer()
                    .append("onReceiveNotice: notice=[")
                    .append(event)
                    .append("]")
                    .toString());
        }
        // Only transition notices from the framework core are cast to TransitionEvent; base 300
        // clears the recovering flag and ends all sessions, base 500 sets it and recovers them,
        // and other bases are ignored.
        if (event.getType() == 2
                && "framework.core".equals(event.getSource())) {
            TransitionEvent e = (TransitionEvent) event;
            switch (e.getCurrentBase()) {
                case 300:
                    setRegisterRecovering(false);
                    onActive();
                    break;
                case 500:
                    setRegisterRecovering(true);
                    recoverSessions();
                    break;
            }
        } else if (event.getType() == 10) {
            RetryEvent e1 = (RetryEvent) event;
            if (1 == e1.getRetryType() && 2 == e1.getCause()) {
                setRegisterRecovering(true);
                recoverSessions();
            }
        }
    }

    @Override
    public void doImmediateStop() {
        log4.debug("quickStop. id=[" + getId() + "]");
        // Unlike doStop, the state is set to INACTIVE whether or not the service was active.
        if (getBaseState() == 300) {
            sessionManager.quickStop();
        }
        setState(0);
    }
}
