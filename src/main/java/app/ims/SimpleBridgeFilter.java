/*
 * Screens incoming SIP requests for the "spitz.call" setting and records calls that were turned
 * away as missed. resolve runs checks in a fixed order: the request URI against the registered
 * URI, then the offered audio formats, then busy state, then the session-expires minimum. It
 * returns the first rejection (404, 488, 486 or 422), or null to accept after tagging group calls
 * with a header. Busy rejections and onAdded both go through recordMissedCall, which writes or
 * updates a call-log record and raises a missed-call notification. The voipBusy flag is shared
 * between the broadcast receiver and checkBusy, and register and unregister clear it while
 * attaching or detaching that receiver.
 */
package app.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import app.agc.NotificationUtil;
import app.agc.SettingsUtil;
import app.analytics.VoipUtils;
import app.call.dialog.ImsActions;
import app.call.resolver.CallServiceResolver;
import app.content.SdpContent;
import app.locator.SessionCache;
import app.voip.settings.VoipConfig;

import bus.FrameworkCore;
import bus.Setting;
import bus.SpecTable;

import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.CallLog2.CallRecord;
import com.altaria.android.ims.call.provider.CallRecordWriter;
import com.altaria.android.ims.core.service.BasicIpphoneService;
import com.altaria.android.ims.core.service.ImsService;
import com.altaria.android.ims.settings.ImsSettingsItem;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import callback.IoFailureException;

import media.sdp.Attribute;
import media.sdp.MediaDescription;
import media.sdp.RtpmapAttribute;
import media.sdp.SessionDescription;

import java.util.HashSet;
import java.util.Set;

import sip.Address;
import sip.SipRequest;
import sip.header.DeltaParamHeader;
import sip.header.HeaderField;
import sip.uri.SipUri;
import sip.uri.SipUri2;
import sip.uri.TelUri;

import util.ConcurrentUtils;
import util.Logger;
import util.TelephonyUtils;

class SimpleBridgeFilter implements Setting.Callback {

    private FrameworkCore paramStore;
    private Context context;
    /**
     * Set only by busyReceiver and cleared to false by the constructor, register and unregister.
     */
    private boolean voipBusy;

    /**
     * Tracks BUSY_ACTION broadcasts while registered, so checkBusy sees the latest reported VoIP
     * state.
     */
    private BroadcastReceiver busyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("SimpleBridgeFilter","onReceive: "+intent);
            if (ImsActions.BUSY_ACTION.equals(intent.getAction())) {
                // A broadcast without the extra counts as not busy.
                boolean busy = intent.getBooleanExtra("phone.state",false);
                voipBusy = busy;
                Logger.debug("SimpleBridgeFilter","onReceive: busy = "+busy);
            }
        }
    };

    SimpleBridgeFilter(FrameworkCore store, Context context) {
        paramStore = store;
        this.context = context;
        voipBusy = false;
    }

    /**
     * Returns a 486 rejection or null. Device call state is consulted only when
     * VoipUtils.isSettingEnabled is false, but the VoIP busy flag is checked in every case. Both
     * busy paths record a missed call before returning the rejection.
     */
    private Setting.Attribute checkBusy(SipRequest request) {
        if (VoipUtils.isSettingEnabled(context) == false) {
            if (TelephonyUtils.isInCall2(context)) {
                Logger.info("SimpleBridgeFilter","checkBusy: Device call state is busy.");
                recordMissedCall(request);
                // When the context is the service, recovery is cancelled, a start is scheduled
                // with the argument 10000 and the rejection is reported as DEVICE_BUSY; any other
                // context only logs.
                if(context instanceof BasicIpphoneService){
                    ((BasicIpphoneService)context).cancelRecoveryLocked();
                    ((BasicIpphoneService)context).scheduleStart(10000);
                    ((BasicIpphoneService)context).onCallRejected(BasicIpphoneService.RejectCause.DEVICE_BUSY);
                }else {
                    Logger.warn("SimpleBridgeFilter","checkBusy: unexpected context,context=["+context+"]");
                }
                return new Setting.Attribute(486,"Device call state is busy");
            }
        }
        if (voipBusy) {
            Logger.info("SimpleBridgeFilter","checkBusy: VoIP client is busy.");
            recordMissedCall(request);
            return new Setting.Attribute(486,"VoIP client is busy");
        }
        return null;
    }

    /**
     * Returns null when the check is disabled, or when both user and host of the request URI equal
     * those of the registered URI. Every other outcome, including an exception during the
     * comparison, yields 404.
     */
    private Setting.Attribute checkRequestUri(SipRequest request) {
        if (isUinfoCheckEnabled() == false) {
            Logger.trace("SimpleBridgeFilter","skip checking random uinfo");
            return null;
        }
        SipUri registeredUri = (SipUri) getRegisteredUri();
        SipUri requestUri = (SipUri) request.getUri2();
        try {
            if (registeredUri.getUser().equals(requestUri.getUser()) &&
                    registeredUri.getHost().equals(requestUri.getHost())) {
                Logger.trace("SimpleBridgeFilter","request/registering URI match: req=["+requestUri+
                        "], reg=["+registeredUri+"]");
                return null;
            }
            Logger.warn("SimpleBridgeFilter","request/registering URI mismatch: req=["+requestUri+
                    "], reg=["+registeredUri+"]");
            return new Setting.Attribute(404,"unexpected request URI");
        } catch (Exception e) {
            Logger.warnWithCause("SimpleBridgeFilter","failed to check request/registering URIs: req=["+requestUri+
                    "], reg=["+registeredUri+"]",e);
        }
        return new Setting.Attribute(404,"unexpected request URI");
    }

    /**
     * Applies only when the request lists the "timer" option tag and carries the header read here.
     * Equal values pass, because only a strictly smaller session-expires is rejected. For example,
     * with a configured minimum of 90, a request offering 60 gets 422 with a header stating 90,
     * while one offering 90 is accepted.
     */
    private Setting.Attribute checkSessionExpires(SipRequest request) {
        if (request.hasOptionTag(235012178,"timer")) {
            DeltaParamHeader se = (DeltaParamHeader)
                    request.getHeader(50921549);
            if (se != null) {
                // The minimum is read from the settings on every call rather than cached.
                long minSe = ImsSettingsUtils.getItem(context,
                        "spitz.call",65543).getIntValue();
                long sessionExpires = se.getSeconds();
                if (minSe > sessionExpires) {
                    Logger.info("SimpleBridgeFilter","too small session-expires: session-expires=["+
                            sessionExpires+"],min-se=["+minSe+"]");
                    DeltaParamHeader minSeParam = new DeltaParamHeader();
                    minSeParam.setSeconds(minSe);
                    HeaderField minSeHeader = new HeaderField(17367075,minSeParam);
                    return new Setting.Attribute(422,"Session Interval Too Small",minSeHeader);
                }
            }
        }
        return null;
    }

    /**
     * Accepts as soon as any audio stream offers a format in the supported set. Under an IMS spec
     * mode it also accepts an rtpmap attribute that isCodecAllowed permits. Non-audio streams are
     * ignored, and an SDP with no acceptable audio stream gives 488.
     */
    private Setting.Attribute checkMedia(SipRequest request) {
        Set<String> supportedTypes = getSupportedTypes();{
            StringBuffer buff = new StringBuffer("supported=[");
            for (String type : supportedTypes) {
                buff.append(type);
                buff.append(", ");
            }
            // Trims the trailing ", " left by the loop before logging.
            buff.delete(buff.length()-2,buff.length());
            Logger.warn("SimpleBridgeFilter",buff.append("]").toString());
        }

        // The body is expected to be SDP content.
        SdpContent sdpContent = (SdpContent) request.getContent();
        SessionDescription sdp = sdpContent.getSdp();
        int mcount = sdp.getMediaDescriptionCount();
        for (int i = 0; i < mcount; i++) {
            MediaDescription media = sdp.getMediaDescription(i);
            if ("audio".equals(media.getMediaType())) {
                int fmtCount = media.getFormatCount();
                StringBuffer buff = new StringBuffer("offer=[");
                for (int n = 0; n < fmtCount; n++) {
                    if (n > 0) {
                        buff.append(", ");
                    }
                    buff.append(media.getFormat(n));
                }
                Logger.warn("SimpleBridgeFilter",buff.append("]").toString());
                // Formats are compared as strings against the payload numbers built by
                // getSupportedTypes. For example, an offer of [96, 8] with "8" supported returns
                // null at the second format.
                for (int n = 0; n < fmtCount; n++) {
                    if (supportedTypes.contains(media.getFormat(n))) {
                        return null;
                    }
                }
                // The rtpmap fallback runs only after every listed format of this stream has
                // missed the supported set.
                int mode = getSpecMode();
                if (SpecTable.isIms(mode)) {
                    for (int a = 0; a < media.getAttributeCount(); a++) {
                        Attribute attr = media.getAttribute(a);
                        if (attr instanceof RtpmapAttribute) {
                            if (isCodecAllowed((RtpmapAttribute) attr)) {
                                return null;
                            }
                        }
                    }
                }
            }
        }
        Logger.warn("SimpleBridgeFilter","No acceptable media are found.");
        return new Setting.Attribute(488,"Media are unacceptable");
    }

    /**
     * Prefers the configured telephone number and falls back to the user part of the To URI only
     * when that read throws. A null setting value is returned as is, without the fallback. Returns
     * null if both reads fail.
     */
    private String getLocalTelNo(SipRequest request) {
        try {
            return SettingsUtil.getDefaultStringSetting(context,
                    VoipConfig.S_TELNO);
        } catch (Exception e) {
            Logger.warnWithCause("SimpleBridgeFilter","failed to get VoIPConfig.S_TELNO",e);
        }
        try {
            return ((SipUri)request.getTo().getURI()).getUser();
        } catch (Exception e) {
            Logger.warn("SimpleBridgeFilter","failed to get tel number in To header");
        }
        return null;
    }

    /**
     * Returns the number of a tel URI or the user part of a SIP URI taken from P-N-RepNo. Returns
     * null when the header is absent, cannot be parsed or has another scheme.
     */
    private String getRepNumber(SipRequest request) {
        String repNo = request.getHeaderByName("P-N-RepNo");
        if (repNo == null) {
            return null;
        }
        try {
            SipUri2 uri = SipUri2.parse(repNo);
            if (uri.isTelUri()) {
                return ((TelUri)uri).getNumber();
            } else if (uri.isSipUri()) {
                return ((SipUri)uri).getUser();
            } else {
                Logger.warn("SimpleBridgeFilter", "P-N-RepNo has unknown URI");
                return null;
            }
        } catch (Exception e) {
            Logger.infoWithCause("SimpleBridgeFilter",
                    "failed to parse P-N-RepNo header field: " + repNo,e);
        }
        return null;
    }

    /**
     * An IoFailureException is swallowed without logging and yields null.
     */
    private SipUri2 getRegisteredUri() {
        try {
            return paramStore.getLocalQuality(327683);
        } catch (IoFailureException ioe) {
        }
        return null;
    }

    /**
     * Keeps SpecTable.SPEC_NONE if reading the mode throws a RuntimeException.
     */
    private int getSpecMode() {
        int mode = SpecTable.SPEC_NONE;
        try {
            mode = paramStore.getLocalInt(65537);
        } catch (RuntimeException ioe) {
            Logger.warnWithCause("SimpleBridgeFilter","stop: failed to get spec mode",ioe);
        }
        return mode;
    }

    /**
     * Builds the set of static payload numbers whose enable flags are on. The network type picks
     * an offset added to each flag id: types 1 and 6 give 1, type 0 gives 0, and anything else,
     * including a failed read left at -1, gives -1. For example, type 6 gives offset 1, so payload
     * "0" is tested with id 131083.
     */
    private Set<String> getSupportedTypes() {
        Set<String> types = new HashSet<>();
        int nwtype = -1;
        try {
            nwtype = paramStore.getLocalInt(65542);
        } catch (RuntimeException ioe) {
            Logger.warnWithCause("SimpleBridgeFilter","failed to get network type",ioe);
        }
        int off = -1;
        switch (nwtype) {
        case 1:
        case 6:
            off = 1;
            break;
        case 0:
            off = 0;
            break;
        default:
            break;
        }
        if (ImsSettingsUtils.getItem(context,"spitz.call",
                131082 + off).getBoolValue()) {
            types.add("0");
        }
        if (ImsSettingsUtils.getItem(context,"spitz.call",
                131080 + off).getBoolValue()) {
            types.add("8");
        }
        if (ImsSettingsUtils.getItem(context,"spitz.call",
                131084 + off).getBoolValue()) {
            types.add("9");
        }
        if (ImsSettingsUtils.getItem(context,"spitz.call",
                131086 + off).getBoolValue()) {
            types.add("18");
        }
        // Payload "3" uses its own pair of ids, and any offset other than 0, including -1, selects
        // the second.
        if (off == 0) {
            if (ImsSettingsUtils.getItem(context,"spitz.call",
                    131123).getBoolValue()) {
                types.add("3");
            }
        } else {
            if (ImsSettingsUtils.getItem(context,"spitz.call",
                    131124).getBoolValue()) {
                types.add("3");
            }
        }
        return types;
    }

    /**
     * An absent item counts as disabled instead of throwing.
     */
    private boolean isSettingEnabled(int id) {
        ImsSettingsItem setting = ImsSettingsUtils.getItem(context,"spitz.call",id);
        if (setting != null) {
            return setting.getBoolValue();
        }
        return false;
    }

    /**
     * A request counts as a group call only under an IMS spec mode with a spec index of at least 6
     * that carries P-N-RepNo and has a known local number. The representative number must also
     * differ from the local one, and an unparseable header, which gives null, counts as different.
     * Synchronized on this, like the callback methods.
     */
    private synchronized boolean isGroupCall(SipRequest request) {
        int mode = getSpecMode();
        if (SpecTable.isIms(mode)) {
            if (SpecTable.getSpecIndex(mode) < 6) {
                return false;
            }
            String pN = request.getHeaderByName("P-N-RepNo");
            if (pN != null) {
                String telNo = getLocalTelNo(request);
                if (telNo == null) {
                    return false;
                }
                Logger.debug("SimpleBridgeFilter","isGroupCall: telno=[" + telNo + "],"+
                        "p-n-repno=["+pN+"]");
                return !telNo.equals(getRepNumber(request));
            }
        }
        return false;
    }

    /**
     * Permits only SILK at clock rates 8000, 12000, 16000 or 24000, each gated by its own setting.
     * Network type 0 uses one set of ids, and any other known type uses the other. Clock rates are
     * compared as exact strings, and any other codec or rate is refused.
     */
    private boolean isCodecAllowed(RtpmapAttribute attr) {
        int nwtype = -1;
        try {
            nwtype = paramStore.getLocalInt(65542);
        } catch (RuntimeException ioe) {
            Logger.warnWithCause("SimpleBridgeFilter","failed to get network type",ioe);
        }
        // -1 is the initial value, kept when the read throws, so codecs are refused when the
        // network type is unknown.
        if (nwtype == -1) {
            return false;
        }
        if (nwtype == 0) {
            if("SILK".equals(attr.getEncodingName())) {
                if("8000".equals(attr.getClockRate())) {
                    return isSettingEnabled(131099);
                }
                if("12000".equals(attr.getClockRate())) {
                    return isSettingEnabled(131102);
                }
                if("16000".equals(attr.getClockRate())) {
                    return isSettingEnabled(131105);
                }
                if("24000".equals(attr.getClockRate())) {
                    return isSettingEnabled(131108);
                }
            }
        } else {
            if ("SILK".equals(attr.getEncodingName())) {
                if ("8000".equals(attr.getClockRate())) {
                    return isSettingEnabled(131111);
                }
                if ("12000".equals(attr.getClockRate())) {
                    return isSettingEnabled(131114);
                }
                if ("16000".equals(attr.getClockRate())) {
                    return isSettingEnabled(131117);
                }
                if ("24000".equals(attr.getClockRate())) {
                    return isSettingEnabled(131120);
                }
            }
        }
        return false;
    }

    /**
     * Flag in the "framework" group that turns the request-URI check on.
     */
    private boolean isUinfoCheckEnabled() {
        return paramStore.isFlagSet("framework", 131091);
    }

    private void showNotification(CallRecord record) {
        NotificationUtil.addMissedNotification(context,record);
    }

    /**
     * Group calls are never logged or notified. Otherwise the caller is saved through the
     * resolver, a call-log record is written or updated, a notification is raised and the incoming
     * count is logged.
     */
    private void recordMissedCall(SipRequest request) {
        if (isGroupCall(request)) {
            return;
        }

        Address caller = request.getFrom();

        Logger.info("SimpleBridgeFilter","missedNotification: caller=["+caller+"]");
        CallRecord missedCall = new CallRecord(3);
        // The timestamp is the moment the request is turned away.
        missedCall.setDate(System.currentTimeMillis());
        CallServiceResolver resolver = (CallServiceResolver)
                SpitzApplication.getServiceObject(2);
        resolver.saveCallSession(context,null,caller,missedCall,request);

        // With push calls enabled, the record already created for the same number is updated with
        // zero duration and the new record's name, incoming type and call identifier instead of
        // saving a second row. If no such record exists, nothing is written.
        if(PushCallHelper.isPushCallEnabled(context)){
            CallRecord pushMissedCall = PushCallHelper.findCallRecord(
                    context,missedCall.getNumber());

            if(pushMissedCall!=null){
                pushMissedCall.setDuration(0L);
                pushMissedCall.setCachedName(missedCall.getCachedName());
                pushMissedCall.setIncomingCallType(missedCall.getIncomingCallType());
                pushMissedCall.setCallIdentifier(missedCall.getCallIdentifier());
                CallRecordWriter writer = (CallRecordWriter) SessionCache.getEntry(8);
                writer.update(context,pushMissedCall);
            }else{
                Logger.warn("SimpleBridgeFilter","Failed to update missed push call record: cannot find record in DB.");
            }
        }else{
            CallRecordWriter writer = (CallRecordWriter) SessionCache.getEntry(8);
            writer.save(context,missedCall);
        }


        // In smart PBX mode the notification is shown on a background task and the service is told
        // the dialog ended; otherwise NotificationUtil.onMissedCall handles it.
        if(context instanceof BasicIpphoneService &&((BasicIpphoneService)context).isSmartPbxMode()){
            ConcurrentUtils.submit(() -> {
                showNotification(missedCall);
            });
            ((BasicIpphoneService)context).onDialogEnded();
        } else {
            NotificationUtil.onMissedCall(context);
        }
        // The application context is expected to be a BaseComApplication.
        BaseComApplication app = (BaseComApplication)
                context.getApplicationContext();
        app.getCallManager().logIncomingCountDefault(
                false,resolver.getSubscriberNumber(paramStore));
    }

    /**
     * Every request reported here goes through recordMissedCall, which still skips group calls.
     */
    @Override
    public void onAdded(SipRequest request) {
        Logger.debug("SimpleBridgeFilter","rejectedRequest");
        recordMissedCall(request);
    }

    @Override
    public synchronized void onCode(int code) {
    }

    @Override
    public synchronized void onRemoved(SipRequest request) {
    }

    @Override
    public synchronized void onUpdated(SipRequest request, int status) {
    }

    /**
     * Always false; screening happens only through resolve.
     */
    @Override
    public synchronized boolean isAllowed(SipRequest request) {
        return false;
    }

    /**
     * Check order decides what is recorded: URI and media failures return before checkBusy, so 404
     * and 488 rejections leave no missed-call record, and a 422 from the last check also leaves
     * none. Only the busy paths write records.
     */
    @Override
    public Setting.Attribute resolve(SipRequest request) {
        Setting.Attribute attr;
        // For an INVITE with push calls enabled, an ImsService context cancels its recovery and
        // clears its push reason before any check runs.
        if(PushCallHelper.isPushCallEnabled(context)&& request.isInvite()){
            if (context instanceof ImsService) {
                ((ImsService)context).cancelRecoveryLocked();
                ((ImsService)context).setPushProcessReason(null);
            }
        }
        if((attr = checkRequestUri(request))!=null){
            return attr;
        }
        if((attr = checkMedia(request))!=null){
            return attr;
        }
        if ((attr = checkBusy(request)) != null) {
            return attr;
        }

        if ((attr = checkSessionExpires(request)) != null) {
            return attr;
        }
        // Runs only after every check has passed, so only accepted requests get the group header.
        if (isGroupCall(request)) {
            request.setHeader("X-ncomfmc-b-group", getRepNumber(request));
        }

        return null;
    }

    /**
     * Clears the busy flag and then listens for BUSY_ACTION broadcasts with RECEIVER_NOT_EXPORTED,
     * so other apps cannot deliver them.
     */
    public void register() {
        Logger.debug("SimpleBridgeFilter","start");
        voipBusy = false;
        context.registerReceiver(busyReceiver, new IntentFilter(ImsActions.BUSY_ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Failures to unregister, such as a receiver that was never registered, are logged and
     * ignored. The busy flag is cleared either way.
     */
    public void unregister() {
        Logger.debug("SimpleBridgeFilter","stop");
        try {
            context.unregisterReceiver(busyReceiver);
        } catch (Throwable t) {
            Logger.warnWithCause("SimpleBridgeFilter","stop: failed to unregister recevier",t);
        }
        voipBusy = false;
    }
}
