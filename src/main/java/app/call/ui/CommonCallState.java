/*
 * Handles the start of outgoing calls and the arrival of incoming ones. startOutgoingCall refuses
 * when a call is active, resolves and checks the number, then stores the record and callee URI and
 * commits display state 7; onInvited builds an incoming record and uses a matching push-call
 * record instead when one exists.
 */
package app.call.ui;

import android.app.Service;

import app.call.state.CallStateCommon;
import app.call.resolver.CallServiceResolver;
import app.call.state.CallContext;
import app.call.state.CallPermissions;
import app.zaldavan.CallControl;
import app.zaldavan.CallHandle;
import com.altaria.android.ims.call.provider.CallLog2;
import com.garrebex.voip.android.client.push.call.PushCallHelper;
import sip.Address;
import util.Logger;

/**
 *  A Class that describes the state common to all states.
 */
public class CommonCallState extends CallStateCommon implements CallPermissions {

    /**
     * This is the implementation of outgoing call.
     */
    public boolean startOutgoingCall(CallContext context, String uri) {
        Logger.debug("CallActivity#StateCommon", "outgoingCall: " + uri);
        final CallControl call = context.getCallControl();
        final CallUiController ui = (CallUiController) context.getCallUi();
        final CallServiceResolver resolver = context.getServiceResolver();
        final Service parentActivity = context.getParent();

        // Any call state above 0 rejects a new call.
        if (call.getCallState() > 0) {
            Logger.warn("CallActivity#StateCommon", "Max sessions are already online");
            return false;
        }

        // The record is created before resolution; on failure it is dropped and the context stays
        // unchanged.
        CallLog2.CallRecord cr = context.createCallRecord(2);
        uri = resolveNumber(context, uri);

        if (null == uri || 0 == uri.length()) {
            Logger.error("CallActivity#StateCommon", "Failed to resolve URI.");
            return false;
        }

        Logger.info("CallActivity#StateCommon", "number=[" + uri + "]");

        //Set a uri of destination and make a call.
        cr.setNumber(uri);

        // A blocked number shows dialog 3 and returns without storing the record.
        if (resolver.isBlockedNumber(parentActivity, cr.getNumber())) {
            Logger.warn("CallActivity#StateCommon", "Detour number");
            ui.showDialog(3);
            return false;
        }

        // Record and callee are stored before the display state and commit, so the committed state
        // sees them; the record keeps the resolved number, the SIP URI its normalized form.
        context.setCallRecord(cr);
        context.setCalleeUri(call.createSipUri(normalizePhoneNumber(context, uri)));
        setDisplayState(context, 7);
        context.commitState();

        ui.acquireKeyGuard();
        return true;
    }

    /**
     * This is the implementation of the incoming call.
     */
    @Override
    protected void onInvited(CallContext context, CallHandle handle) {
        final Address from = handle.getCallInfo();
        Logger.verbose("CallActivity#StateCommon", "onInvited: caller=[" + from + "]");

        Service parentService = context.getParent();
        CallLog2.CallRecord rec = context.createCallRecord(3);

        Logger.info("CallActivity#StateCommon", "onInvited: crecord=[" + rec + "]");

        sendInvite(context, from, rec, handle.getStatistics());

        CallLog2.CallRecord pushRec = null;
        // Push lookup by number runs only when push calls are enabled.
        if (PushCallHelper.isPushCallEnabled(parentService)) {
            pushRec = PushCallHelper.findCallRecord(parentService, rec.getNumber());
        }

        // A matching push record takes the new record's cached name and a zero duration and
        // replaces it; otherwise the new record becomes the default.
        if (null != pushRec) {
            pushRec.setCachedName(rec.getCachedName());
            pushRec.setDuration(0L);
            context.setRecord(pushRec);
        } else {
            context.setDefaultRecord(rec);
        }
    }
}
