/*
 * Serves as the call context for the call handler and builds the incoming-call notification, using
 * a custom RemoteViews layout before Android S and the platform call style from S on.
 * setIncomingCall stores the incoming flag and contact name that the getters return, and the two
 * timer hooks start and cancel the same timer id. Every state change goes through setState, which
 * first records the current state and then replaces each known call-flow state with a matching UI
 * state before handing it to the base class. onResetState relies on that path to end a reset in
 * the idle state.
 */
package app.call.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.garrebex.voip.android.sdk050voip.R;

import com.altaria.android.ims.call.ImsTypeHolder;

import app.call.state.ActiveState;
import app.call.state.CallPermissions;
import app.call.state.CallState;
import app.call.state.DisconnectingState;
import app.call.state.EndCardState;
import app.call.state.HoldActiveState;
import app.call.state.HoldFinishingState;
import app.call.state.HoldingState;
import app.call.state.IdleState;
import app.call.state.OutgoingBindState;
import app.call.state.OutgoingBindWaitState;
import app.call.state.OutgoingBusConnectingState;
import app.call.state.OutgoingSessionStartingState;
import app.call.state.OutgoingWaitAnswerState;
import app.call.state.OutgoingWaitOnlineState;
import app.call.state.OutgoingWaitSessionState;

import app.zaldavan.CallControl;
import app.zaldavan.CallHandle;
import app.zaldavan.DefaultSoundManagerFactory;

import app.notification.ServiceLocator;

import call.ui.CallNotificationService;

import call.state.ActiveMenuCallState;
import call.state.BusyCallState;
import call.state.ConferenceMenuCallState;
import call.state.ConnectedMenuCallState;
import call.state.HeldMenuCallState;
import call.state.IdleCallState;
import call.state.OutgoingCallState;
import call.state.RegisteringCallState;
import call.state.TerminatedCallState;

import call.ui.DetourState220;
import call.ui.DetourState230;

import util.DeviceProfile;
import util.Logger;
import util.SecureSettingsUtils;

public class IncomingCallService extends CallNotificationService implements CallServiceListener, CallPermissions {

    /**
     * Written only by setIncomingCall and read by isIncomingCall, so it stays false until the
     * first call to setIncomingCall.
     */
    private boolean incoming;

    /**
     * Null until setIncomingCall runs; getContactName returns whatever was last passed, including
     * null.
     */
    private String contactName;

    /**
     * Holds the state that was current just before the latest setState call, taken before any
     * mapping is applied.
     */
    private CallState previousState;


    public IncomingCallService(Service parent, Handler handler, CallServiceHandler.CallServiceFactory factory) {
        super(parent, handler, factory);
    }

    @Override
    protected CallControl createToneGenerator(Context parent) {
        return CallControl.create(parent, new DefaultSoundManagerFactory());
    }

    @Override
    public Notification buildNotification(Context parent, int iconId, CharSequence tickerText, CharSequence title, CharSequence contentText, PendingIntent pendingIntent, boolean priority, int deviation, CharSequence answerTitle, PendingIntent answerIntent, int duration, CharSequence declineTitle, PendingIntent declineIntent, Bitmap bitmap) {

        Logger.info("CallActivity#Call", "createIncomingCallNotification: iconId: " + iconId + " ticker: "
                + tickerText + " title: " + title + " contextText: " + contentText
                + " pendingIntent: " + pendingIntent + " priority: " + priority);

        Notification notification = null;
        // Below Android S the notification uses NotificationCompat with a custom layout; from S on
        // it uses the platform Notification.CallStyle, which needs API 31.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(parent
                    , parent.getString(ServiceLocator.ServiceKey.getIncomingCallChannelId()));
            RemoteViews remoteViews = new RemoteViews(parent.getPackageName(), ImsTypeHolder.CallLayouts.incomingCallNotificationLayout());
            // The accept and reject buttons in the custom layout fire the answer and decline
            // intents, so both intents should be non-null on this path.
            remoteViews.setOnClickPendingIntent(R.id.sp52_btn_accept, answerIntent);
            remoteViews.setOnClickPendingIntent(R.id.sp52_btn_reject, declineIntent);
            String tickerName = getParent().getString(ImsTypeHolder.StringIds.incomingCallTicker(), contentText);
            // A null bitmap falls back to the default caller drawable, so the image view is never
            // left empty.
            if (bitmap != null) {
                Logger.info("CallActivity#Call", "createIncomingCallNotification:largeIcon.getByteCount()=[" + bitmap.getByteCount() + "]");
                remoteViews.setImageViewBitmap(R.id.ivLargeIcon, bitmap);
            } else {
                remoteViews.setImageViewResource(R.id.ivLargeIcon, ImsTypeHolder.CallDrawables.defaultCallerIcon());
            }
            remoteViews.setTextViewText(R.id.tvTitle, getParent().getString(ImsTypeHolder.StringIds.incomingCallTitle()));
            remoteViews.setTextViewText(R.id.tvMessage1, contentText);
            // The same RemoteViews serves as both the heads-up view and the expanded view, so any
            // change to the layout shows in both.
            builder.setCustomHeadsUpContentView(remoteViews);
            builder.setSmallIcon(iconId);
            builder.setTicker(tickerName);
            builder.setOngoing(true);
            builder.setWhen(System.currentTimeMillis());
            builder.setShowWhen(true);
            builder.setAutoCancel(true);
            builder.setCustomBigContentView(remoteViews);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
            // The same pendingIntent serves as both the full-screen intent and the content intent;
            // priority is passed as the high-priority flag for the full-screen launch.
            builder.setFullScreenIntent(pendingIntent, priority);
            builder.setContentIntent(pendingIntent);
            builder.setDefaults(Notification.DEFAULT_ALL);
            // setDefaults replaces the flags set by the previous line, so the defaults in effect
            // on this path are vibration only.
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            // setAllowSystemGeneratedContextualActions exists only from API 29, hence the version
            // check; the S branch below calls it without one because S is already later.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                builder.setAllowSystemGeneratedContextualActions(false);
            }
            notification = builder.build();
        } else {
            Notification.Builder builder = new Notification.Builder(parent, parent.getString(ServiceLocator.ServiceKey.getIncomingCallChannelId()));
            Icon icon;
            if (bitmap != null) {
                icon = Icon.createWithBitmap(bitmap);
            } else {
                icon = Icon.createWithResource(parent, ImsTypeHolder.CallDrawables.defaultCallerIcon());
            }
            Person caller = new Person.Builder()
                    .setName(contentText)
                    .setIcon(icon)
                    .build();
            builder.setContentIntent(pendingIntent);
            builder.setContentText(getParent().getString(ImsTypeHolder.StringIds.incomingCallTitle()));
            // forIncomingCall takes the decline intent before the answer intent, and the platform
            // draws both buttons from them, so swapping the arguments would swap the buttons.
            builder.setStyle(Notification.CallStyle.forIncomingCall(caller,
                    declineIntent, answerIntent));
            builder.setSmallIcon(iconId);
            builder.setFullScreenIntent(pendingIntent, priority);
            builder.setAllowSystemGeneratedContextualActions(false);
            // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification without the
            // delay it can otherwise apply to foreground-service notifications from Android S.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            builder.setCategory(Notification.CATEGORY_CALL);
            builder.setOngoing(true);
            builder.setAutoCancel(true);
            notification = builder.build();
        }
        return notification;
    }

    @Override
    public boolean canHandleEvent(int callId) {
        // Before SDK 29 this returns false without consulting the base class.
        if (DeviceProfile.isSdk29OrLater(getParent())) {
            CallHandle call = getCall(callId);
            // With a non-null call-log URI, a successful sendDtmf of its string on the call handle
            // returns true; a null URI or a failed send falls back to the base class.
            Uri uri = getServiceResolver().getCallLogUri(getParent(), getCallRecord());
            Logger.debug("CallActivity#Call", "playRingTone: uri=[" + uri + "]");
            if (uri != null) {
                if (call.sendDtmf(uri.toString())) {
                    return true;
                } else {
                    return super.canHandleEvent(callId);
                }
            } else {
                return super.canHandleEvent(callId);
            }
        }else {
            return false;
        }
    }

    @Override
    protected void onResetState() {
        super.onResetState();
        // IdleState is not in the setState mapping, so it reaches the base class unchanged and a
        // reset always ends in the idle state.
        setState(IdleState.getInstance());
    }

    @Override
    public String getContactName() {
        return contactName;
    }

    @Override
    public boolean hasPermissions() {
        return super.hasPermissions();
    }

    @Override
    public void setOutgoingReadyTimer(CallServiceListener callServiceContext) {
        // Starts timer id 100, the same id setRingTimeout cancels. The third argument comes from a
        // string resource passed through SecureSettingsUtils.encrypt and then parsed, so a result
        // that is not a decimal integer throws NumberFormatException.
        callServiceContext.startTimer(100, 0
                , Integer.valueOf(SecureSettingsUtils.encrypt(callServiceContext.getParent().getString(R.string.defval_outgoing_ready_timer))).intValue());
    }

    @Override
    public void setRingTimeout(CallServiceListener callServiceContext) {
        // Cancels only timer 100, the one setOutgoingReadyTimer starts, on the context that is
        // passed in rather than on this instance.
        callServiceContext.cancelTimer(100);
    }

    @Override
    protected CallUiController createCallUi(Activity activity) {
        // The controller gets this service and the callback object's operation listener, which
        // links UI events to this context.
        return new CallUiController(activity, this, getCallbackObject().operationListener);
    }

    @Override
    protected CommonCallState createCallComponent() {
        return new CommonCallState();
    }

    @Override
    public void prepareNotificationState() {
        // The display name is set before the photo, and the log line reads back the stored name
        // rather than the resolved value.
        setDisplayName(resolveDisplayName());
        setContactPhoto(loadContactPhoto());
        Logger.debug("CallActivity#Call", "getContactNameAndImage: getResolveContactName=[" + getDisplayName() + "]");
    }

    @Override
    public void setIncomingCall(boolean isIncomingCall, String contactName) {
        this.incoming = isIncomingCall;
        this.contactName = contactName;
    }

    @Override
    public boolean hasNoActiveCall() {
        // Any call state of zero or below counts as no active call; only positive values mean a
        // call is in progress.
        return getCallControl().getCallState() <= 0;
    }

    @Override
    public boolean isIncomingCall() {
        return incoming;
    }

    @Override
    public void setState(CallState callState) {
        CallState previousState = super.getState();
        this.previousState = previousState;
        // The instanceof checks run in order and the first match wins, so a subclass state must
        // stay above its parent. Unlisted states, DisconnectingState and OutgoingWaitOnlineState
        // pass through unchanged.
        if (callState instanceof EndCardState) {
            // For example, an OutgoingBindState argument reaches the base class as
            // OutgoingCallState, and an EndCardState arrives as IdleCallState.
            callState = IdleCallState.getInstance();
        } else if (callState instanceof DisconnectingState) {
            // Nothing to do.
        }  else if (callState instanceof HoldFinishingState) {
            callState = ConferenceMenuCallState.getInstance();
        } else if (callState instanceof HoldActiveState) {
            callState = HeldMenuCallState.getInstance();
        } else if (callState instanceof HoldingState) {
            callState = ConnectedMenuCallState.getInstance();
        } else if (callState instanceof ActiveState) {
            callState = ActiveMenuCallState.getInstance();
        } else if (callState instanceof OutgoingWaitSessionState) {
            callState = TerminatedCallState.getInstance();
        } else if (callState instanceof OutgoingBusConnectingState) {
            callState = BusyCallState.getInstance();
        } else if (callState instanceof OutgoingBindWaitState) {
            callState = RegisteringCallState.getInstance();
        } else if (callState instanceof OutgoingBindState) {
            callState = OutgoingCallState.getInstance();
        } else if (callState instanceof OutgoingWaitAnswerState) {
            callState = DetourState230.getInstance();
        } else if (callState instanceof OutgoingWaitOnlineState) {
            // Nothing to do.
        } else if (callState instanceof OutgoingSessionStartingState) {
            callState = DetourState220.getInstance();
        }

        // Mapped states never reach the base class in their original form; only the replacement UI
        // state is stored there.
        super.setState(callState);
    }

}
