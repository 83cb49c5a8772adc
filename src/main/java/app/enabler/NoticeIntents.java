/*
 * Converts notice messages to and from Android Intents so they can travel between components.
 * toIntent writes the common "type", "srcId" and optional "dstId" extras, then type-specific
 * extras under prefixed keys. fromIntent reads "type" and rebuilds the matching MessageEvent
 * subclass from those same keys. The two methods share the key names and integer type codes, so
 * changing a key or a code in one means changing it in the other. Error causes, dialog ids and SIP
 * messages travel as Parcelable wrappers.
 */
package app.enabler;

import android.content.Intent;

import com.altaria.android.ims.framework.bus.ParcelableEnablerError;
import com.altaria.android.ims.framework.bus.ParcelableMessage;
import com.altaria.android.net.sip.ParcelableDialogId;

import app.locator.AppConfig;

import bus.CallStateEvent;
import bus.DialogEvent;
import bus.ErrorInfo;
import bus.FailureNotice;
import bus.MessageEvent;
import bus.MessageEvent2;
import bus.ModeChangeEvent;
import bus.RegistrationEvent;
import bus.RetryEvent;
import bus.SessionDeletedEvent;
import bus.TransitionEvent;

import sip.OutboundEvent;
import sip.SipRequest;
import sip.SipResponse;
import sip.TransactionEvent;

import util.Logger;
import util.SdkCompat;

public class NoticeIntents
{
    /**
     * Every Intent built by toIntent uses this action, formed by appending "Notice" to
     * AppConfig.apiKey.
     */
    public static final String action = AppConfig.apiKey + "Notice";

    //
    // unpack a notice message from an intent
    //
    public static MessageEvent fromIntent(Intent intent)
    {
        // Stays null when no case matches, so an unrecognized type gives the caller null rather
        // than an exception.
        MessageEvent msg = null;

        // A missing "type" extra reads as -1, which matches no case and reaches the default
        // branch.
        int type = intent.getIntExtra("type", -1);
        String srcId = intent.getStringExtra("srcId");
        // May be null, because toIntent writes "dstId" only when the destination is non-null.
        String dstId = intent.getStringExtra("dstId");
        int type2;

        switch (type)
        {
            case 1:
                type2 = intent.getIntExtra("frmupd.type", -1);
                // The cause is optional, since toIntent omits it when the FailureNotice has none;
                // err then stays null.
                ParcelableEnablerError cause = SdkCompat.getParcelableExtra(intent, "frmupd.cause",
                                                                            ParcelableEnablerError.class);
                ErrorInfo err = null;
                if (cause != null)
                {
                    err = cause.getError();
                }
                msg = new FailureNotice(type2, err);
                break;
            case 2:
                ParcelableEnablerError cause2
                        = SdkCompat.getParcelableExtra(intent, "statupd.cause", ParcelableEnablerError.class);
                ErrorInfo err2 = null;
                if (cause2 != null)
                {
                    err2 = cause2.getError();
                }
                // A missing "statupd.prev" or "statupd.curr" extra decodes as -1.
                msg = new TransitionEvent(srcId, dstId,
                                          intent.getIntExtra("statupd.prev", -1),
                                          intent.getIntExtra("statupd.curr", -1),
                                          err2);
                break;
            case 3:
                msg = new RegistrationEvent(srcId, dstId, intent.getIntExtra("regupd.stat", -1));
                break;
            case 4:
                int reqType = intent.getIntExtra("control.mode", -1);
                // Only mode 1 reads "control.max-wait". toIntent writes that extra for every mode,
                // but other modes ignore it here.
                if (reqType != 1)
                {
                    msg = new ModeChangeEvent(srcId, dstId, reqType);
                }
                else
                {
                    // only this mode carries a maximum wait
                    msg = new ModeChangeEvent(srcId,
                                              dstId,
                                              reqType,
                                              intent.getLongExtra("control.max-wait", -1L));
                }
                break;
            case 5:
                int code = intent.getIntExtra("sessupd.code", -1);
                ParcelableDialogId dlgId = SdkCompat.getParcelableExtra(intent, "sessupd.dlgid",
                                                                        ParcelableDialogId.class);
                // toIntent always writes "sessupd.dlgid" for this type, and the dialog id is
                // unwrapped from it directly.
                msg = new SessionDeletedEvent(srcId, dstId, code, dlgId.getDialogId());
                break;
            case 6:
                DialogEvent trxEvent;
                String errType = intent.getStringExtra("siperr.subtype");
                ParcelableMessage reqMsg = SdkCompat.getParcelableExtra(intent, "siperr.req",
                                                                        ParcelableMessage.class);
                SipRequest req = null;
                SipResponse resp = null;
                ParcelableDialogId dlgId2 = null;
                // Request and response are each optional. The dialog id is read only when at least
                // one of them is present, which matches toIntent writing it alongside either one.
                if (reqMsg != null)
                {
                    dlgId2 = SdkCompat.getParcelableExtra(intent, "siperr.dlgid",
                                                          ParcelableDialogId.class);
                    req = (SipRequest) reqMsg.getSipMessage();
                }

                ParcelableMessage respMsg = SdkCompat.getParcelableExtra(intent, "siperr.res",
                                                                         ParcelableMessage.class);
                if (respMsg != null)
                {
                    // When both are present, the same key is read twice. toIntent writes that key
                    // from the response last, so this holds the response's session id.
                    dlgId2 = SdkCompat.getParcelableExtra(intent, "siperr.dlgid", ParcelableDialogId.class);
                    resp = (SipResponse) respMsg.getSipMessage();
                }
                // Enum.valueOf restores the constant from the stored name. It throws
                // IllegalArgumentException for an unknown name and NullPointerException when
                // "siperr.subtype" is missing.
                TransactionEvent trxEvt =
                        new TransactionEvent(TransactionEvent.EventType.Error,
                                             TransactionEvent.ErrorSubType.valueOf(errType),
                                             req,
                                             resp);
                trxEvent = new DialogEvent(srcId, dstId, trxEvt);
                // The session is set only when a dialog id extra was found.
                if (dlgId2 != null)
                {
                    trxEvent.setSession(dlgId2.getDialogId());
                }
                msg = trxEvent;
                break;
            case 7:
                String errType2 = intent.getStringExtra("sipob.subtype");
                String obTxId = intent.getStringExtra("sipob.flow");
                String regId = intent.getStringExtra("sipob.regid");
                // The event is rebuilt with null as its second argument. "sipob.regid" carries
                // what toIntent took from getReason(), and the flow id is restored afterwards
                // through setTransactionId.
                OutboundEvent outEvent = new OutboundEvent(
                        OutboundEvent.OutboundEventType.valueOf(errType2),
                        null, regId);
                outEvent.setTransactionId(obTxId);
                msg = new MessageEvent2(srcId, dstId, outEvent);
                break;
            case 8:
                String id = intent.getStringExtra("dialog.id");
                int callState = intent.getIntExtra("dialog.state", -1);
                msg = new CallStateEvent(srcId, dstId, id, callState);
                break;
            // Type 9 has no case here or in toIntent, so it falls to the default branch and yields
            // null.
            case 10:
                int retryType = intent.getIntExtra("quick.recovery.type", -1);
                int cause1 = intent.getIntExtra("quick.recovery.cause", -1);
                msg = new RetryEvent(srcId, dstId, retryType, cause1);
                break;
            default:
                Logger.warn("NoticeUtils", "unknown notice message. type=["
                                      + MessageEvent.MessageType.messageTypeName(type)
                                      + "], [" + type + "]");
                break;
        }

        return msg;
    }


    //
    // package a notice message into an intent
    //
    public static Intent toIntent(MessageEvent msg)
    {
        // A new Intent is created on each call and carries the shared action.
        Intent intent = new Intent(action);
        int type;

        intent.putExtra("type", msg.getType());
        intent.putExtra("srcId", msg.getSource());
        // When dstId is omitted, fromIntent reads it back as null.
        if (msg.getDestination() != null)
        {
            intent.putExtra("dstId", msg.getDestination());
        }

        // Each case casts msg to the subclass for its type code, so a message whose getType()
        // disagrees with its class fails with ClassCastException.
        switch (msg.getType())
        {
            case 1:
                FailureNotice err = (FailureNotice) msg;
                type = err.getType2();
                intent.putExtra("frmupd.type", type);
                ErrorInfo cause = err.getCause();
                // Only a non-null cause is wrapped in ParcelableEnablerError; fromIntent treats an
                // absent extra as no cause.
                if (cause != null)
                {
                    intent.putExtra("frmupd.cause", new ParcelableEnablerError(cause));
                }
                break;
            case 2:
                TransitionEvent event = (TransitionEvent) msg;
                intent.putExtra("statupd.prev", event.getPrevious());
                intent.putExtra("statupd.curr", event.getCurrent());
                ErrorInfo cause1 = event.getCause();
                if (cause1 != null)
                {
                    intent.putExtra("statupd.cause", new ParcelableEnablerError(cause1));
                }
                break;
            case 3:
                RegistrationEvent reg = (RegistrationEvent) msg;
                intent.putExtra("regupd.stat", reg.getRegStatus());
                break;
            case 4:
                ModeChangeEvent reqEvent = (ModeChangeEvent) msg;
                intent.putExtra("control.mode", reqEvent.getMode());
                // Written for every mode, although fromIntent reads it back only when the mode is
                // 1.
                intent.putExtra("control.max-wait", reqEvent.getMaxWait());
                break;
            case 5:
                SessionDeletedEvent nxsEvent = (SessionDeletedEvent) msg;
                intent.putExtra("sessupd.code", nxsEvent.getCode());
                intent.putExtra("sessupd.dlgid", new ParcelableDialogId((nxsEvent.getSessionId())));
                break;
            case 6:
                DialogEvent trxEvent = (DialogEvent) msg;
                intent.putExtra("siperr.subtype", trxEvent.getMessage().getSubType().name());
                // Each present message writes "siperr.dlgid" from its own session. When both are
                // present, the response's value overwrites the request's.
                if (trxEvent.getMessage().getRequest() != null)
                {
                    intent.putExtra("siperr.dlgid", new ParcelableDialogId(trxEvent.getMessage().getRequest().getSession().getDialogId()));
                    ParcelableMessage req = new ParcelableMessage(trxEvent.getMessage().getRequest());
                    intent.putExtra("siperr.req", req);
                }

                if (trxEvent.getMessage().getResponse() != null)
                {
                    intent.putExtra("siperr.dlgid", new ParcelableDialogId(trxEvent.getMessage().getResponse().getSession().getDialogId()));
                    ParcelableMessage resp = new ParcelableMessage(trxEvent.getMessage().getResponse());
                    intent.putExtra("siperr.res", resp);
                }

                break;
            case 7:
                MessageEvent2 msgEvt = (MessageEvent2) msg;
                // The enum name is stored as a string so fromIntent can restore it with valueOf.
                intent.putExtra("sipob.subtype", msgEvt.getMessage().getEventType().name());
                // Both extras are optional; fromIntent gets null for whichever one is absent.
                if (msgEvt.getMessage().getTransactionId() != null)
                {
                    intent.putExtra("sipob.flow", msgEvt.getMessage().getTransactionId());
                }
                if (msgEvt.getMessage().getReason() != null)
                {
                    intent.putExtra("sipob.regid", msgEvt.getMessage().getReason());
                }
                break;
            case 8:
                CallStateEvent stateEvent = (CallStateEvent) msg;
                intent.putExtra("dialog.id", stateEvent.getId());
                intent.putExtra("dialog.state", stateEvent.getState());
                break;
            case 10:
                RetryEvent retryEvent = (RetryEvent) msg;
                intent.putExtra("quick.recovery.type", retryEvent.getRetryType());
                intent.putExtra("quick.recovery.cause", retryEvent.getCause());
                break;
            // An unknown type still returns an Intent that holds only the common extras.
            default:
                Logger.warn("NoticeUtils", "unknown notice message. type=["
                                      + MessageEvent.MessageType.messageTypeName(msg.getType())
                                      + "], [" + msg.getType() + "]");
                break;
        }

        return intent;
    }

}
