/*
 * A dialog session used by the slave stack that, before the normal response handling, keeps its
 * next local sequence number above the value read from each incoming response.
 */
package property;

import app.util2.LoggerFactory;
import app.sip.util.UniqueIds;
import log.Logger;
import sip.Address;
import sip.SipResponse;
import sip.uri.SipUri2;

import bus.NodeRole;

/**
 * A SIP session which works on slave framework
 *
 */
class SlaveDialog extends NodeRole {

    private static Logger LOG = LoggerFactory.forClass(SlaveDialog.class);

    /**
     * The session id is generated from the local address, and the dialog receives clones of both
     * addresses.
     */
    public SlaveDialog(final String localAddress, final SipUri2 reqUri,
            final Address localUri, final Address remoteUri,
            final SlaveStack stack) {
        super(1, reqUri, UniqueIds.newIdForHost(localAddress), (Address) localUri.clone(), (Address) remoteUri.clone(), stack);
    }

    public SlaveDialog(final SipUri2 reqUri, final String sessionId,
            final Address localUri, final Address remoteUri, final SlaveStack stack) {
        super(1, reqUri, sessionId, (Address) localUri.clone(), (Address) remoteUri.clone(), stack);
    }

    /**
     * Takes the addresses without cloning, together with both starting sequence numbers;
     * SlaveStack.newSession uses this form.
     */
    SlaveDialog(final SipUri2 reqUri, final String sessionId,
            final Address localUri, final long localCseq, final Address remoteUri,
            final long remoteCseq, final SlaveStack stack) {
        super(1, reqUri, sessionId, localUri, localCseq, remoteUri, remoteCseq, stack);
    }

    @Override
    protected void processIncomingResponse(final SipResponse msg) {
        final long localCseq = getNextSeq();
        final long responseCseq = msg.getExpires();
        // Example: next local 5 and response value 7 set the next number to 8, while next local 9
        // and response value 7 leave it unchanged.
        if (localCseq <= responseCseq) {
            if (LOG.isDebugEnabled())
                LOG.debug("updating local cseq number to ["
                        + (responseCseq + 1) + "],localCseq=[" + localCseq
                        + "],responseCseq=[" + responseCseq + "]");

            setNextSeq(responseCseq + 1);
        }

        super.processIncomingResponse(msg);
    }
}
