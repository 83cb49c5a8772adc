/*
 * Dialog session that ImsSipStack creates for its requests. It swaps a CANCEL's target for the
 * request paired with it after an auth challenge, and keeps the last INVITE sent so ImsSipStack
 * can build a CANCEL from a slave. It also re-exposes several NodeRole methods as public overrides
 * that only call the superclass.
 */
package app.ims.recovery;

import app.util2.LoggerFactory;

import bus.NodeRole;

import app.sip.util.UniqueIds;

import log.Logger;

import sip.Address;
import sip.SipRequest;
import sip.uri.SipUri;
import sip.uri.SipUri2;

public class ImsChallengeTransaction extends NodeRole {

    private static final Logger LOG = LoggerFactory.forClass(ImsChallengeTransaction.class);
    /**
     * Set by ImsSipStack after each INVITE it sends. It stays null until then, and in that case a
     * slave CANCEL cannot be built.
     */
    private SipRequest lastInvite;

    ImsChallengeTransaction(String callId, SipUri2 uri, Address remoteParty, Address localParty, ImsSipStack dialogManager) {
        // Derives a fresh id from callId and clones both addresses, so the session gets its own
        // Address objects.
        super(0, uri, UniqueIds.newIdForHost(callId), (Address) remoteParty.clone(), (Address) localParty.clone(), dialogManager);
    }

    ImsChallengeTransaction(SipUri2 uri, String callId, Address remoteParty, Address localParty, ImsSipStack dialogManager) {
        super(0, uri, callId, (Address) remoteParty.clone(), (Address) localParty.clone(), dialogManager);
    }

    ImsChallengeTransaction(SipUri2 uri, String callId, Address localParty, long localSeqNum, Address remoteParty, long remoteSeqNum, ImsSipStack dialogManager) {
        // Unlike the other constructors, this one keeps the caller's address objects and takes
        // explicit local and remote sequence numbers.
        super(0, uri, callId, localParty, localSeqNum, remoteParty, remoteSeqNum, dialogManager);
    }

    // A cancel for a request that was re-sent after a challenge targets the re-sent request
    @Override
    protected SipRequest createInSessionRequest(SipRequest cancelRequest) {
        // Looks up the partner recorded by ImsSipStack.dispatchResponse. Pairs are stored both
        // ways, so an original yields its latest retry. Without a partner, the given request is
        // used.
        SipRequest cancelRequest2 = ((ImsSipStack) getDialogManager()).getCancelRequest(cancelRequest);
        if (cancelRequest2 == null) {
            return super.createInSessionRequest(cancelRequest);
        }
        Logger logger = LOG;
        if (logger.isDebugEnabled()) {
            logger.debug("creating cancel request for the challenge request,transactionId=[" + cancelRequest2.getTransaction().getId() + "]");
        }
        return super.createInSessionRequest(cancelRequest2);
    }

    public SipRequest getLastInvite() {
        return this.lastInvite;
    }

    public void setLastInvite(SipRequest inviteRequest) {
        this.lastInvite = inviteRequest;
    }

    @Override
    public SipUri getDestination(SipRequest request) {
        return super.getDestination(request);
    }

    @Override
    public void attachRouteSet(SipRequest request) {
        super.attachRouteSet(request);
    }

    @Override
    public void setRemoteTargetUri(SipUri remoteTarget) {
        super.setRemoteTargetUri(remoteTarget);
    }

    @Override
    public void setNextSeq(long nextSeq) {
        super.setNextSeq(nextSeq);
    }

    @Override
    public void updateRouteUri(SipUri uri) {
        super.updateRouteUri(uri);
    }
}
