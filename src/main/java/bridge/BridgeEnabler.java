/*
 * Connects slave enablers to the framework through one master enabler. Outgoing slave traffic
 * arrives at Core.setCredentials and leaves through sendFromSlave; incoming traffic reaches a
 * slave through sendToSlave, and notices reach it through toSlave. startPreIncoming holds an
 * INVITE until endPreIncoming runs from notifyStatus, onBranch or onCancel. The slaves map is
 * guarded by its own lock, and the pending pair by the bridge's.
 */
package bridge;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.ims.recovery.AbstractImsInfo;
import app.ims.recovery.ImsChallengeTransaction;
import app.ims.recovery.ImsEnablerControl;
import app.ims.recovery.RecoveryFramework;
import app.util2.LoggerFactory;

import bus.ConfigManager;
import bus.Enabler;
import bus.FailureException;
import bus.MessageEvent;
import bus.ModeChangeEvent;
import bus.Setting;
import bus.TransactionHandler;

import callback.IoFailureException;

import log.Logger;

import sip.SipMessage;
import sip.SipRequest;
import sip.SipResponse;
import sip.header.ViaHeader;

import util.ConcurrentUtils;

/**
 * The master side of the enabler bus ("framework.bridge"). attachFramework joins it to the
 * framework: it becomes the framework's enabler core (what the master bus hands slave calls to),
 * and each slave enabler the launcher or a slave names gets a stand-in enabler whose handler
 * (BridgeSession) carries that enabler's SIP traffic between the network and the slave.
 * <p>
 * A new incoming INVITE first goes through the "pre-incoming" step: the bus's start listener
 * (the service) is told about it, and the step ends with a status (200 lets it through to the
 * slave, which is started if it is not connected).
 */
public class BridgeEnabler extends Enabler {

    private static final Logger LOG = LoggerFactory.forClass(BridgeEnabler.class);

    private final RecoveryFramework platform;
    private final Map<String, SlaveEnabler> slaves = new HashMap<String, SlaveEnabler>();
    /** The INVITE waiting for the end of its pre-incoming step, and its enabler. */
    private SipRequest pendingRequest;
    /**
     * Both pending fields are read and written under the bridge's own lock. Only one INVITE is
     * held at a time, and startPreIncoming replaces whatever was there.
     */
    private String pendingEnablerId;

    private BridgeEnabler(RecoveryFramework platform) {
        super("framework.bridge", platform, null);
        this.platform = platform;
    }

    /**
     * Joins a bridge to the framework: enabler core for the bus, stand-ins for the enablers the
     * launcher knows, and the end listener of the pre-incoming step.
     */
    public static BridgeEnabler attachFramework(RecoveryFramework platform) {
        BridgeEnabler bridge = new BridgeEnabler(platform);
        platform.setListener(bridge.new Core(platform));
        platform.addEnabler(bridge);

        ImsEnablerControl bus = bridge.getBus();
        // Without an ImsEnablerControl bus no end listener is registered, and startPreIncoming
        // then ends each step at once with 200.
        if (bus != null) {
            bus.addStateListener(new BridgeEnablerListener() {
                @Override
                public void onRequest(SipRequest request) {
                }

                @Override
                public boolean notifyStatus(int code) {
                    // Returns false when no INVITE is held, for example when onBranch or a CANCEL
                    // has already ended the step.
                    return bridge.endPreIncoming(code);
                }
            });
        }

        ConfigManager config = platform.getConfig();
        if (config != null) {
            for (Setting info : config.entries(true)) {
                bridge.install(info);
            }
        }
        return bridge;
    }

    private ImsEnablerControl getBus() {
        return platform.getBus() instanceof ImsEnablerControl ? (ImsEnablerControl) platform.getBus() : null;
    }

    /**
     * Adds the stand-in of a slave enabler, or updates its info. The launcher's own entry for the
     * enabler (with its callback) wins over the info a slave sends.
     */
    void install(Setting info) {
        String id = info.getRequestTimeout();
        ConfigManager config = platform.getConfig();
        Setting known = config != null ? config.find(id) : null;
        if (known != null) {
            info = known;
        }
        SlaveEnabler slave;
        boolean created = false;
        synchronized (slaves) {
            slave = slaves.get(id);
            if (slave == null) {
                slave = new SlaveEnabler(id, info);
                slaves.put(id, slave);
                created = true;
            } else {
                slave.session.setInfo(info);
            }
        }
        if (created) {
            LOG.info("install enabler. id=[" + id + "]");
            platform.addEnabler(slave);
            if (getBaseState() == 300) {
                slave.activate();
            }
            platform.refreshEnablerInfo();
        } else if (getBaseState() == 300) {
            slave.activate();
        }
    }

    /**
     * Resumes the INVITE held in its pre-incoming step whose top Via branch is the given one.
     */
    public void onBranch(String branch) {
        SipRequest req;
        synchronized (this) {
            // This only peeks. endPreIncoming takes the request again under the lock, so if
            // another thread ended it in between, that call simply returns false.
            req = pendingRequest;
        }
        if (req == null || branch == null) {
            LOG.info("onBranch: no pending request. branch=[" + branch + "]");
            return;
        }
        ViaHeader via = req.getViaHeader();
        // The top Via branch has to match exactly; a held INVITE with no Via never matches here
        // and waits for another way to end.
        if (via != null && branch.equals(via.getBranch())) {
            endPreIncoming(200);
        } else {
            LOG.info("onBranch: branch does not match the pending request. branch=[" + branch + "]");
        }
    }

    void startPreIncoming(String enablerId, SipRequest req) {
        synchronized (this) {
            // Recorded before the bus is told, so an answer that comes back at once through
            // notifyStatus finds the request.
            pendingRequest = req;
            pendingEnablerId = enablerId;
        }
        ImsEnablerControl bus = getBus();
        if (bus != null) {
            bus.setRequestHandler(req);
        } else {
            endPreIncoming(200);
        }
    }

    /**
     * Ends the pre-incoming step of the held INVITE: 200 hands it to its slave (on a worker, since
     * starting the slave may wait), any other code answers it with that code.
     */
    boolean endPreIncoming(int code) {
        final SipRequest req;
        final String enablerId;
        // Taken and cleared under one lock, so a held INVITE ends exactly once, and later calls
        // see null and return false.
        synchronized (this) {
            req = pendingRequest;
            enablerId = pendingEnablerId;
            pendingRequest = null;
            pendingEnablerId = null;
        }
        if (req == null) {
            return false;
        }
        if (code != 200) {
            // Any code other than 200 answers the INVITE directly (for example 487 from onCancel),
            // and the slave never sees it.
            BridgeSession.reply(req, code, null);
            return true;
        }
        // Forwarding runs on a ConcurrentUtils worker, so the caller gets true back before the
        // slave has the request.
        ConcurrentUtils.submit(new ConcurrentUtils.Action() {
            @Override
            public void perform() {
                ImsEnablerControl bus = getBus();
                // 480 is sent back when the bus knows the enabler as neither registered nor
                // holding a credential; with no bus this check is skipped and the request is
                // forwarded.
                if (bus != null && !bus.isRegistered(enablerId) && !bus.hasCredential(enablerId)) {
                    LOG.warn("enabler did not start. id=[" + enablerId + "]");
                    BridgeSession.reply(req, 480, null);
                    return;
                }
                SlaveEnabler slave;
                synchronized (slaves) {
                    slave = slaves.get(enablerId);
                }
                if (slave != null) {
                    slave.session.forward(req);
                }
            }
        });
        return true;
    }

    void onCancel(SipRequest cancel) {
        boolean pending;
        synchronized (this) {
            pending = pendingRequest != null && cancel.getCallId().equals(pendingRequest.getCallId());
        }
        if (pending) {
            endPreIncoming(487);
        }
        ImsEnablerControl bus = getBus();
        // The bus hears of every CANCEL, whether or not it matched the held INVITE.
        if (bus != null) {
            bus.onCancel();
        }
    }

    void sendToSlave(String enablerId, SipMessage msg) throws IoFailureException {
        ImsEnablerControl bus = getBus();
        if (bus == null) {
            throw new IoFailureException("no enabler bus");
        }
        // The parameter is added only to requests in a session with a remote tag whose To header
        // still has no tag; responses and requests that already carry a tag pass through
        // unchanged.
        if (msg.isRequest() && msg.getSession() != null && msg.getSession().getRemoteTag() != null
                && msg.getTo().getParameter("tag") == null) {
            // the slave takes this tag as its own local tag for the new dialog
            msg.getTo().setParameter("imsframeworklocaltagname", msg.getSession().getLocalTag());
        }
        bus.registerEnabler(enablerId, msg);
    }

    /**
     * A SIP message a slave sends to the network: a request goes out in its master session
     * (created for a new dialog), whose later traffic comes back to the sender; a response goes
     * through the server transaction of its request.
     */
    void sendFromSlave(String senderId, SipMessage msg) {
        RecoveryFramework.RecoveryListener stack = platform.getNoticeHandler();
        try {
            if (msg.isRequest()) {
                SipRequest req = (SipRequest) msg;
                ImsChallengeTransaction session = stack.createServerTransaction(req);
                if (session == null) {
                    session = stack.getChallengeTransaction(req);
                }
                SlaveEnabler slave;
                synchronized (slaves) {
                    slave = slaves.get(senderId);
                }
                // The sender's session becomes the listener only when none is set, so later
                // traffic of that transaction goes back to the first slave that used it.
                if (slave != null && session.getListener() == null) {
                    session.setListener(slave.session);
                }
                req.setSession(session);
                req.setProcessor(platform.getRegistry());
                req.send();
            } else if (!stack.handleRequest((SipResponse) msg)) {
                LOG.warn("no transaction for the response from enabler [" + senderId + "]");
            }
        } catch (Exception e) {
            LOG.error("failed to send the message from enabler [" + senderId + "]", e);
        }
    }

    @Override
    public void doStart() throws FailureException {
        setState(300);
    }

    @Override
    public void doStop(long tout) throws IOException {
        doImmediateStop();
    }

    @Override
    public void doImmediateStop() {
        synchronized (this) {
            // The held INVITE is dropped without an answer, and any later end call returns false.
            pendingRequest = null;
            pendingEnablerId = null;
        }
        setState(0);
    }

    @Override
    public void doRelease() {
        doImmediateStop();
    }

    @Override
    public void release() {
    }

    @Override
    public Setting getStatusInfo() {
        return new Setting(getId());
    }

    @Override
    public TransactionHandler[] getCapabilities() {
        return null;
    }

    @Override
    public void handleNotice(MessageEvent msg) {
    }

    /**
     * Stand-in of a slave enabler on the master: active while the framework is, and owner of the
     * handler for the enabler's traffic.
     */
    private final class SlaveEnabler extends Enabler {
        private final BridgeSession session;

        SlaveEnabler(String id, Setting info) {
            super(id, platform, null);
            session = new BridgeSession(this, info, BridgeEnabler.this);
        }

        void activate() {
            if (getBaseState() != 300) {
                setState(300);
            }
        }

        void deactivate() {
            if (getBaseState() != 0) {
                setState(0);
            }
        }

        /** Hands a notice for this enabler to its slave. */
        private void toSlave(MessageEvent msg) {
            // Without a bus the notice is dropped. A RuntimeException from the bus is logged, so a
            // failing slave does not break the start or stop.
            ImsEnablerControl bus = getBus();
            if (bus != null) {
                try {
                    bus.onResult(msg);
                } catch (RuntimeException e) {
                    LOG.warn("failed to send notice to enabler [" + getId() + "]", e);
                }
            }
        }

        @Override
        public void doStart() throws FailureException {
            activate();
            toSlave(new ModeChangeEvent("framework", getId(), ModeChangeEvent.ModeType.START));
        }

        @Override
        public void doStop(long tout) throws IOException {
            deactivate();
            toSlave(new ModeChangeEvent("framework", getId(), ModeChangeEvent.ModeType.STOP, tout));
        }

        @Override
        public void doImmediateStop() {
            deactivate();
            toSlave(new ModeChangeEvent("framework", getId(), ModeChangeEvent.ModeType.QUICK_STOP));
        }

        @Override
        public void doRelease() {
            deactivate();
            toSlave(new ModeChangeEvent("framework", getId(), ModeChangeEvent.ModeType.HALT));
        }

        @Override
        public void release() {
        }

        @Override
        public Setting getStatusInfo() {
            return session.getInfo();
        }

        @Override
        public TransactionHandler[] getCapabilities() {
            return new TransactionHandler[] { session };
        }

        /** Notices addressed to this enabler reach it here; they belong to the slave. */
        @Override
        public void handleNotice(MessageEvent msg) {
            if (getId().equals(msg.getDestination())) {
                toSlave(msg);
            }
        }
    }

    /**
     * The framework's enabler core: what the master bus hands the slaves' calls to.
     */
    private final class Core extends AbstractImsInfo {

        Core(RecoveryFramework framework) {
            super(framework);
        }

        @Override
        public void setSubscriptionListener(Setting info) {
            // A slave that announces itself goes through install, where a launcher entry with the
            // same id replaces the info the slave sent.
            install(info);
        }

        @Override
        public void unregister(String enablerId) {
            SlaveEnabler slave;
            synchronized (slaves) {
                slave = slaves.get(enablerId);
            }
            if (slave != null) {
                LOG.info("uninstall enabler. id=[" + enablerId + "]");
                slave.deactivate();
            }
        }

        @Override
        public void setCredentials(String senderId, SipMessage message) {
            sendFromSlave(senderId, message);
        }

        @Override
        public void setRegistrationListener(MessageEvent notice) {
            platform.notifyListener(notice);
        }
    }
}
