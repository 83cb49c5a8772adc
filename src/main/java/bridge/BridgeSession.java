/*
 * Routes SIP traffic between the master stack and one slave enabler over the bus, as a transaction
 * handler. Whether a request is taken depends on the method set in the current Setting. A request
 * that opens a dialog is first screened by the setting's optional callback, which can produce a
 * rejection response. INVITEs then go to the bridge's pre-incoming step, and all other requests
 * and responses go to sendToSlave under this handler's name. When forwarding hits an I/O failure,
 * a request other than ACK is answered locally with 500, and anything else is only logged.
 */
package bridge;

import java.io.IOException;
import java.util.Iterator;

import app.util2.LoggerFactory;

import bus.Enabler;
import bus.Setting;
import bus.TransactionHandler;

import callback.IoFailureException;

import log.Logger;

import net.dravelix.ConnectorException;

import sip.SipMessage;
import sip.SipRequest;
import sip.SipResponse;
import sip.header.HeaderField;
import sip.header.IdSetHeader;

/**
 * The master stack's handler for one slave enabler ("Bridge" role): it takes the requests whose
 * method the enabler supports, screens new ones through the enabler's callback, and hands them
 * and every later request or response of their dialogs to the slave over the bus.
 */
public class BridgeSession extends TransactionHandler {

    private static final Logger LOG = LoggerFactory.forClass(BridgeSession.class);

    private final BridgeEnabler bridge;
    /**
     * Replaced as a whole by setInfo; volatile so handler threads see the newest setting without
     * locking.
     */
    private volatile Setting info;

    BridgeSession(Enabler parent, Setting info, BridgeEnabler bridge) {
        // The handler name is the parent's id plus ".bridge" (parent id "p1" gives "p1.bridge").
        // That name is the enabler id passed to startPreIncoming and sendToSlave and shown in
        // logs. The timeout comes from the setting given here; setInfo later replaces only the
        // field.
        super(parent.getId() + ".bridge", parent, info.getTimeout());
        this.bridge = bridge;
        this.info = info;
    }

    void setInfo(Setting info) {
        this.info = info;
    }

    Setting getInfo() {
        return info;
    }

    /**
     * The methods of the enabler, merged into the framework's method list.
     */
    @Override
    public IdSetHeader getAllowedMethods() {
        return info.getT1();
    }

    /**
     * A request is taken when the enabler supports its method; the callback screens it afterwards
     * (resolve in onPendingMessage). Its isAllowed always refuses (SimpleBridgeFilter), so it
     * cannot decide here.
     */
    @Override
    public boolean accepts(SipRequest req) {
        // Read once into a local so the null check and the lookup use the same set even if setInfo
        // runs in between; a null set accepts nothing.
        IdSetHeader methods = info.getT1();
        return methods != null && methods.containsCode(req.getMethodType());
    }

    /**
     * A request that opens a new dialog: rejected when the callback says so, an INVITE goes
     * through the pre-incoming step first, anything else straight to the slave.
     */
    @Override
    public void onPendingMessage(SipRequest req) throws ConnectorException {
        // With no callback, every new request is passed on unscreened.
        Setting.Callback cb = info.getCallback();
        if (cb != null) {
            // A non-null attribute means the request is refused; its code, label and header fields
            // shape the response sent back.
            Setting.Attribute rejection = cb.resolve(req);
            if (rejection != null) {
                reject(req, rejection);
                return;
            }
        }
        // An INVITE is not forwarded here; it goes only to the bridge's pre-incoming step.
        if (req.isInvite()) {
            bridge.startPreIncoming(getName(), req);
        } else {
            forward(req);
        }
    }

    /**
     * A request within a bridged dialog. A CANCEL also ends a pending pre-incoming step.
     */
    @Override
    public void onMessage(SipRequest req) throws ConnectorException {
        // The bridge hears of the CANCEL first, and the CANCEL is still forwarded to the slave
        // afterwards.
        if (req.isCancel()) {
            bridge.onCancel(req);
        }
        forward(req);
    }

    @Override
    public void onResponse(SipResponse res) throws ConnectorException {
        forward(res);
    }

    @Override
    public void onFailure(int result, SipMessage message) {
        // Only the result name is logged; no response is sent for the failed message.
        LOG.info("bridged transaction failed. enablerId=[" + getName() + "], result=["
                + TransactionResult.resultName(result) + "]");
    }

    void forward(SipMessage msg) {
        try {
            bridge.sendToSlave(getName(), msg);
        } catch (IoFailureException e) {
            LOG.warn("failed to forward the message to enabler [" + getName() + "]", e);
            // ACK never gets a response in SIP, so only other requests are answered with 500; a
            // response that fails to forward is just logged.
            if (msg.isRequest() && !((SipRequest) msg).isAck()) {
                reply((SipRequest) msg, 500, null);
            }
        }
    }

    private void reject(SipRequest req, Setting.Attribute rejection) {
        LOG.info("request rejected. enablerId=[" + getName() + "], code=[" + rejection.getCode()
                + "], reason=[" + rejection.getLabel() + "]");
        // The label becomes the reason phrase, then every header field of the attribute is added
        // in iterator order.
        SipResponse res = req.createResponseWithReason(rejection.getCode(), rejection.getLabel());
        for (Iterator<HeaderField> it = rejection.targetIterator(); it.hasNext();) {
            res.putHeaderEntry(it.next());
        }
        send(res);
    }

    /**
     * A null reason falls back to createResponse, which uses the default phrase for the code;
     * being static, it needs no session.
     */
    static void reply(SipRequest req, int code, String reason) {
        send(reason != null ? req.createResponseWithReason(code, reason) : req.createResponse(code));
    }

    private static void send(SipResponse res) {
        try {
            // A send failure is logged with its status code and never thrown, so callers carry on.
            res.send();
        } catch (IOException e) {
            LOG.warn("failed to send response " + res.getStatusCode(), e);
        }
    }
}
