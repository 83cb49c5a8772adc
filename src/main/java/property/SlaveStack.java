/*
 * SIP stack for the slave framework whose forwardMessage hands outgoing requests and responses to
 * the master through SlaveInfo.sendMessage. Reliable-provisional and 2xx-retransmission hooks
 * return shared no-op handlers or null, and the sessions it creates are SlaveDialogs. A local tag
 * travels across as the parameter imsframeworklocaltagname: it is set on the From header of
 * outgoing requests and read back from the To header of requests that create sessions. Removing a
 * session also posts a SessionDeletedEvent through the framework.
 */
package property;

import java.io.IOException;
import java.util.List;

import app.util2.LoggerFactory;
import callback.IoFailureException;
import log.Logger;
import sip.Address;
import sip.DialogId;
import sip.Invite2xxRetransmitter;
import sip.ReliableResponseHandler;
import sip.SipRequest;
import sip.SipResponse;
import sip.SipSession;
import sip.uri.SipUri2;

import bus.RoleNode;
import bus.SessionDeletedEvent;
import bus.TransactionHandler;

/**
 * IMS Stack which is a component of slave framework
 *
 */
class SlaveStack extends RoleNode {

    /**
     * The owning framework, used to reach the master for sending and to deliver session-deleted
     * notices.
     */
    private final SlaveFramework framework;

		private static final Logger LOG = LoggerFactory.forClass(SlaveStack.class);
    /**
     * Static, so every stack instance shares these two do-nothing handlers.
     */
    private static NoOpSession noOpSession = new NoOpSession();
    private static NoOpTransaction noOpTransaction =
            new NoOpTransaction();

    /**
     * Constructs an IMS stack for slave framework
     *
     * @param master slave framework which includes this stack
     */
    public SlaveStack(final SlaveFramework master) {
        super(1, null);
        framework = master;
    }

    @Override
    protected void forwardMessage(final boolean isRequest,
            final SipRequest request, final SipResponse response) {
        // Nothing is forwarded when isRequest is true. A request is checked first, so if both are
        // present only the request is sent, and send failures are logged as warnings.
        if (!isRequest) try {
            if (request != null) {
                if (LOG.isDebugEnabled())
                    LOG.debug("forwarding sip request to master framework");

                // hand the tag over to the master framework as a parameter
                if (request.getSession().getRemoteTag() == null) {
                	final String name = request.getSession().getLocalTag();
                    request.getFrom().setParameter(
                            "imsframeworklocaltagname", name);
                }

                // The SipRequest itself is passed to sendMessage, so the From parameter set above
                // goes with it.
                framework.getMaster().sendMessage(request);
            }
            else if (response != null) {
                if (LOG.isDebugEnabled())
                    LOG.debug("forwarding sip response to master framework");
                framework.getMaster().sendMessage(response);
            }
        }
        catch (final IOException ex) {
            LOG.warn("Failed to forward SIP message to master framework", ex);
        }
    }

    @Override
    protected ReliableResponseHandler find1xxHandler(final SipRequest msg) {
        // Every request gets the same shared no-op handler, whose start and stop do nothing.
        return noOpSession;
    }
    
    @Override
    protected Invite2xxRetransmitter get2xxHandler(final SipRequest msg) {
        return null;
    }

    @Override
    protected Invite2xxRetransmitter get2xxHandler(final DialogId dialogId) {
        return null;
    }

    @Override
    protected ReliableResponseHandler findExistingProvisionalHandler(
            final ReliableResponseHandler res) {
        return null;
    }

    @Override
    protected SipSession newSession(final SipRequest request, final SipUri2 reqUri,
            final String sessionId, final Address localUri,
            final long localCseq, final Address remoteUri,
            final long remoteCseq) {
        final SipSession d = new SlaveDialog(reqUri, sessionId, localUri, localCseq,
                remoteUri, remoteCseq, this);

        // take over the local tag passed by the master framework
        final String localTag = request.getTo().getParameter("imsframeworklocaltagname");
        if (localTag != null) {
            if (LOG.isDebugEnabled())
                LOG.debug("replace local tag,name=[" + localTag + "]");

            d.getDialogId().setLocalTag(localTag);

            // The parameter is removed from the To header after the tag has been copied into the
            // dialog id.
            request.getTo().removeParameter("imsframeworklocaltagname");
        }

        return d;
    }

    @Override
    protected SipSession newSessionWithContact(SipUri2 reqUri,
            String sessionId, Address localUri, Address remoteUri) {
        LOG.trace("createSession: reqUri=[" + reqUri + "]"
                + ", callId=[" + sessionId + "]"
                + ", local=[" + localUri + "]"
                + ", remote=[" + remoteUri + "]");
        return new SlaveDialog(reqUri, sessionId, localUri, remoteUri, this);
    }

    @Override
    protected SipSession newSessionWithLocalIp(SipUri2 reqUri,
            Address localUri, Address remoteUri) {
        LOG.trace("createSession: reqUri=[" + reqUri + "]"
                + ", local=[" + localUri + "]"
                + ", remote=[" + remoteUri + "]");

        try {
            // The session id is derived from the master's local address for info type 196612; if
            // that lookup fails, null is returned and no session is created.
            final String localAddress = framework.getLocalString(196612);
            return new SlaveDialog(localAddress, reqUri, localUri, remoteUri, this);
        }
        catch (final IoFailureException ex) {
            LOG.error("createSession::"
                    + " failed to get local IP address",
                    ex);
            return null;
        }
    }

	@Override
    public void addMessages(final List<Address> uris) {
    }

    @Override
    protected boolean handleRetransmittedAck(final SipResponse msg) {
        // Reports every retransmitted ACK as handled.
        return true;
    }

    @Override
	public List<Address> getMessages() {
        return null;
    }

    @Override
    public void removeSession(final SipSession session) {
        // The base removal runs first; the session's listener must be a TransactionHandler,
        // because its name labels the event.
        super.removeSession(session);

    	final SessionDeletedEvent event = new SessionDeletedEvent(
    			((TransactionHandler) session.getListener()).getName(),
    			null, 1, session.getDialogId());
    	framework.deliverNotice(event);
    }

    @Override
    protected Invite2xxRetransmitter create2xxHandler(final SipResponse msg) {
        // The same shared retransmitter is returned for every response, and its start and stop
        // have no effect.
        return noOpTransaction;
    }

    @Override
    protected Invite2xxRetransmitter find2xxHandlerAndRemove(final SipRequest msg) {
        // Returns the shared no-op instance even though nothing was stored.
        return noOpTransaction;
    }

    @Override
    protected ReliableResponseHandler create1xxHandler(final SipResponse msg) {
        return null;
    }

    /**
     * Built with null for every base-constructor argument; start and stop are overridden to do
     * nothing, so calling them has no effect.
     */
    private static class NoOpTransaction extends Invite2xxRetransmitter{

        private NoOpTransaction() {
            super(null, null, null, null);
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }
    }

    /**
     * Likewise built with all-null arguments; its start and stop are empty.
     */
    private static class NoOpSession extends ReliableResponseHandler {

        private NoOpSession() {
            super(null, null, null, null);
        }

        @Override
        protected void start() {
        }

        @Override
        protected void stop() {
        }
    }
}
