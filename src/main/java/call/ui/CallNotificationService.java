/*
 * Drives the incoming-call UI and its bookkeeping for a call controller. showCallUi either
 * launches the incoming-call activity directly or, on SDK 29 and later when the app is not
 * visible, builds a heads-up notification with click, accept and decline intents; it calls the
 * subclass's prepareNotificationState and then buildNotification to do so. Contact lookups by
 * phone number feed the ringtone choice, the caller photo and the display name, and they yield
 * nothing without READ_CONTACTS. resetState clears the per-call display fields at the start of
 * each showCallUi, and a pending media start request is retried each time the call UI stops.
 */
package call.ui;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.agc.ContactsHelper;
import app.agc.PhoneNumberFormat;
import app.analytics.FaEventLogger;
import app.call.dialog.ImsActions;
import app.call.resolver.CallServiceResolver;
import app.call.state.ActiveState;
import app.call.state.CallController;
import app.call.state.CallHandler;
import app.call.state.HoldActiveState;
import app.zaldavan.CallControl;
import app.zaldavan.CallHandle;
import app.flags.VoipSettings;
import com.velnofen.zaldavan.EsEngineJni;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.provider.CallLog2.CallRecord;
import com.altaria.android.ims.call.ImsTypeHolder.CallDrawables;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;
import util.DeviceProfile;
import util.Logger;

public abstract class CallNotificationService extends CallController {

    /**
     * showCallUi sets this to true only when it posts a notification, and to false when it
     * launches the activity directly.
     */
    private boolean notificationShown = false;
    /**
     * Stored by resolveDisplayName and cleared to null by resetState.
     */
    private CallRecord callInfo = null;
    private String displayName = "";
    private Bitmap contactPhoto = null;

    /**
     * Set by resolveDisplayName: true when the record carried a cached contact name, false when
     * the normalized number was used instead.
     */
    private boolean contactNameFound = false;

    // コールバック開始/再開要求フラグ
    private boolean mediaStartRequested = false;

    public CallNotificationService(
            Service service,
            Handler callHandler,
            CallHandler.CallListeners callListeners) {
        super(service, callHandler, callListeners);
    }
    /**
     * Acts only when a start was requested, the microphone permission is held, and the state is
     * ActiveState or HoldActiveState; it then resumes connection 0.
     */
    private void retryStartMedia() {
        if(isMediaStartRequested() && ((CallHandler) getHandler()).hasMicPermission()) {
            Logger.info("CallActivity#Call", "doRetryStartMedia");
            if (getState() instanceof ActiveState || getState() instanceof HoldActiveState) {
                CallHandle handle = getConnection(0);
                if (null != handle) {
                    handle.resumeCall();
                    // This writes the request flag back to false, so a later stopCallUi does not
                    // resume the call again unless a new request is recorded.
                    setSpeakerphoneEnabled(false);
                }
            }
        }
    }
    /**
     * Only photoId reaches the query, so id does not affect the result. The result is null when no
     * bytes came back, and BitmapFactory also returns null for bytes it cannot decode.
     */
    private Bitmap decodePhoto(long id, long photoId) {
        byte[] imageData = loadPhotoData(photoId);
        if (imageData == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
    }
    /**
     * Reads the PHOTO column of the first data row whose id is photoId. It returns null without
     * READ_CONTACTS, when the query throws or yields no cursor, when no row matches, or when
     * reading the blob fails.
     */
    private byte[] loadPhotoData(long photoId) {
        if (!hasContactsPermission(getParent())) {
            return null;
        }

        Logger.debug("CallActivity#Call", "getPhotoData: photoId=[" + photoId + "]");
        Uri photoUri = ContentUris.withAppendedId(ContactsHelper.DATA_CONTENT_URI, photoId);

        Cursor cursor;
        try {
            // Any exception from the query is logged and turned into null rather than propagated.
            cursor = getParent().getContentResolver().query(
                    photoUri, new String[] {ContactsHelper.PHOTO},null, null,null);
        } catch (Exception e) {
            Logger.error("CallActivity#Call", "getPhotoDataQuery:Exception = " + e);
            return null;
        }
        if (cursor == null) {
            return null;
        }
        try {
            byte[] data;
            if (cursor.moveToFirst()) {
                data = cursor.getBlob(0);
            } else {
                Logger.info("CallActivity#Call", "Index 0 requested, with a size of 0");
                return null;
            }

            return data;
        } catch (Exception e) {
            Logger.logThrowable("CallActivity#Call", "Photo load failed.", e);
            return null;
        } finally {
            // Runs on every path once a cursor exists, including the early return for an empty
            // result.
            cursor.close();
        }
    }private boolean hasContactsPermission(Context context) {
        // Only READ_CONTACTS is checked; queryContacts and loadPhotoData both return null when it
        // is not granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Clears every per-call display field but leaves the media start request untouched.
     */
    private void resetState() {
        setNotificationShown(false);
        setCallInfo(null);
        setDisplayName("");
        setContactPhoto(null);
        setContactNameFound(false);
    }private boolean shouldEnableNwMonitoring() {
        // Monitoring is wanted only when auto gain, feature support and echo cancellation are all
        // enabled; the first setting found off returns false.
        if (!VoipSettings.isAutoGainEnabled(getParent())) {
            return false;
        }

        if (!VoipSettings.isFeatureSupported(getParent())) {
            return false;
        }

        if (!VoipSettings.isEchoCancelEnabled(getParent())) {
            return false;
        }

        return true;
    }
    /**
     * Here this only records the value in the media start flag read by isMediaStartRequested and
     * retryStartMedia.
     */
    @Override
    public void setSpeakerphoneEnabled(boolean isEnabled) {
        mediaStartRequested = isEnabled;
    }

    @Override
    public boolean rejectBusyCall(CallHandle handle) {
        // When the base class did not reject the call, an incoming count is logged with false and
        // the subscriber number from the call control's property store. The base result is
        // returned unchanged.
        final boolean rejectedCall = super.rejectBusyCall(handle);
        if (!rejectedCall) {
            CallControl esCtrl = getCallControl();
            CallServiceResolver notifier = getNotifier();

            final FaEventLogger callManager =
                ((BaseComApplication) getParent().getApplicationContext()).getCallManager();
            callManager.logIncomingCountDefault(false, notifier.getSubscriberNumber(esCtrl.getPropertyStore()));
        }
        return rejectedCall;
    }
    @Override
    protected void stopCallUi() {
        // Retrying after the base stop means a pending media start request is acted on each time
        // the call UI stops.
        super.stopCallUi();
        retryStartMedia();
    }
    /**
     * showCallUi passes the display name as both ticker and text, true for the heads-up flag, the
     * accept and decline icons, labels and intents, and the contact photo, which may be null. The
     * result goes to broadcastIncomingNotification.
     */
    abstract public Notification buildNotification(
        Context context,
        int smallIcon,
        CharSequence ticker,
        CharSequence title,
        CharSequence text,
        PendingIntent onClickIntent,
        boolean useHeadsup,
        int acceptIcon,
        CharSequence acceptText,
        PendingIntent acceptIntent,
        int cancelIcon,
        CharSequence cancelText,
        PendingIntent cancelIntent,
        Bitmap mBitmap);
    @Override
    public boolean canHandleEvent(final int event) {

        // On SDK 29 and later, looks up the caller's contact and hands sendDtmf on the connection
        // for this event either the contact's custom ringtone or, with no ringtone or no match,
        // the default ringtone URI, returning its result. Earlier SDKs return false with no
        // lookup.
        if (DeviceProfile.isSdk29OrLater(getParent())) {

            Cursor ringtoneCursor = null;
            CallHandle handle = getConnection(event);
            String ringtone = null;

            try {
                ringtoneCursor = queryContacts(getCurrentCallInfo().getNumber());

                if (ringtoneCursor != null && ringtoneCursor.moveToFirst()) {
                    ringtone = ringtoneCursor.getString(ringtoneCursor.getColumnIndex(ContactsHelper.CUSTOM_RINGTONE));

                    if (ringtone != null && ringtone.length() != 0) {
                        // User selected custom ringtone for this contact
                        return handle.sendDtmf(ringtone);
                    } else {
                        // No custom ringtone for this contact
                        return handle.sendDtmf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
                    }
                } else {
                    // No contact exists
                    return handle.sendDtmf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
                }
            } finally {
                // Every return above leaves from inside the try, so this close covers all of them.
                if (ringtoneCursor != null) {
                    ringtoneCursor.close();
                }
            }
        }

        return false;
    }
    /**
     * showCallUi calls this right after building the three intents. The display name and contact
     * photo it reads immediately afterwards are what the notification shows, and resetState has
     * just cleared both.
     */
    abstract public void prepareNotificationState();
    /**
     * Builds the caller label from the current call record: the cached contact name when it is
     * non-empty, otherwise the normalized number, prefixed with getCallerName's text for the
     * record's incoming call type. It also stores the record in callInfo and sets
     * contactNameFound.
     */
    public String resolveDisplayName() {
        boolean isContactFound = false;

        CallRecord record = getCurrentCallInfo();
        setCallInfo(record);

        String number;
        if(!TextUtils.isEmpty(record.getCachedName())) {
            number = record.getCachedName();
            isContactFound = true;
        } else {
            number = PhoneNumberFormat.normalizeNumber(record.getNumber(), null);
        }

        CallServiceResolver notifier = getNotifier();

        number = notifier.getCallerName(
            getParent(),
            record.getIncomingCallType()) + number;
        setContactNameFound(isContactFound);

        return number;
    }
    public String getDisplayName() {
        return displayName;
    }@Override
    public void showCallUi() {
        // Marks the UI visible and clears per-call state first, so the label and photo start empty
        // for each call.
        Logger.info("CallActivity#Call", "showIncomingNotification");
        setUiVisible(true);
        resetState();

        if (DeviceProfile.isSdk29OrLater(getParent())) {
            // While the app is visible, the activity is started directly and no notification is
            // posted.
            if (BaseComApplication.isVisible()) {
                setNotificationShown(false);
                startIncomingCallActivity(0);
                return;
            }

            setNotificationShown(true);

            Intent uiIntent = getNotifier().createCallActivityIntent(getParent());

            // PendingIntent matching ignores extras, so the distinct request codes 1000 and 222
            // keep the click and accept intents from collapsing into one when their intents
            // otherwise match. FLAG_ONE_SHOT lets each one fire once.
            final PendingIntent onClickIntent = PendingIntent.getActivity(
                getParent().getApplicationContext(),
                1000,
                uiIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            int incomingAccept = CallDrawables.acceptIcon();
            String incomingAcceptText = getParent().getString(StringIds.acceptLabel());

            uiIntent = getNotifier().createCallActivityIntent(getParent());
            uiIntent.putExtra("extra.action",
                    ImsActions.ACCEPT_CALL_ACTION);
            final PendingIntent acceptIntent = PendingIntent.getActivity(
                getParent().getApplicationContext(),
                222,
                uiIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            int incomingDecline = CallDrawables.declineIcon();
            String incomingDeclineText = getParent().getString(StringIds.declineLabel());

            // Decline is sent as a broadcast limited to this app's package instead of opening the
            // activity.
            uiIntent = new Intent(ImsActions.DECLINE_CALL_ACTION);
            uiIntent.setPackage(getParent().getPackageName());
            final PendingIntent declineIntent = PendingIntent.getBroadcast(
                getParent(),
                111,
                uiIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            prepareNotificationState();

            String ticker = getDisplayName();

            final Notification notification = buildNotification(
                getParent(),
                CallDrawables.notificationSmallIcon(),
                ticker,
                getParent().getString(StringIds.incomingCallTitle()),
                ticker,
                onClickIntent,
                true,
                incomingAccept,
                incomingAcceptText,
                acceptIntent,
                incomingDecline,
                incomingDeclineText,
                declineIntent,
                getContactPhoto());

            getNotifier().broadcastIncomingNotification(getParent(), notification);
        } else {
            // Before SDK 29 the activity is always started directly.
            setNotificationShown(false);
            startIncomingCallActivity(0);
        }

    }

    public Bitmap getContactPhoto() {
        return contactPhoto;
    }
    /**
     * Matches the number either against its display-formatted form or against stored numbers with
     * dashes, spaces and parentheses stripped, ordered by display name. The caller owns the
     * returned cursor and must close it. Returns null without READ_CONTACTS.
     */
    protected Cursor queryContacts(String number) {
        if (hasContactsPermission(getParent())) {
            return getParent().getContentResolver().query(
                    ContactsHelper.PHONE_CONTENT_URI,
                    new String[] {
                            ContactsHelper.CONTACT_ID,
                            ContactsHelper.PHOTO_ID,
                            ContactsHelper.DISPLAY_NAME,
                            ContactsHelper.CUSTOM_RINGTONE,
                    },ContactsHelper.NUMBER + "=? OR REPLACE(REPLACE(REPLACE(REPLACE("
                            + ContactsHelper.NUMBER + ",'-',''),' ',''),'(',''),')','')=?",
                    new String[] {
                            PhoneNumberFormat.formatForDisplay(getParent(), number),
                            number,
                    },
                    "display_name COLLATE LOCALIZED ASC");
        }
        return null;
    }

    /**
     * Uses the first matching row in display-name order. A photo is decoded only when both its
     * PHOTO_ID and CONTACT_ID values are nonzero, and the PHOTO_ID value, held in id, is the one
     * decodePhoto loads. Otherwise the result is null.
     */
    public Bitmap loadContactPhoto() {
        long photoId = 0;
        long id = 0;
        Cursor ringtoneCursor = null;
        try {
            ringtoneCursor = queryContacts(getCurrentCallInfo().getNumber());
            if (ringtoneCursor != null) {
                if (ringtoneCursor.moveToFirst()) {
                    id = ringtoneCursor.getLong(ringtoneCursor.getColumnIndex(ContactsHelper.PHOTO_ID));
                    photoId = ringtoneCursor.getLong(ringtoneCursor.getColumnIndex(ContactsHelper.CONTACT_ID));
                }
            }
        } finally {
            if (ringtoneCursor != null) {
                ringtoneCursor.close();
            }
        }

        return (photoId != 0 && id != 0) ? decodePhoto(photoId, id) : null;
    }
    public boolean isContactNameFound() {
        return contactNameFound;
    }
    public boolean isMediaStartRequested() {
        return mediaStartRequested;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public void setContactPhoto(Bitmap contactPhoto) {
        this.contactPhoto = contactPhoto;
    }
    @Override
    protected void create() {
        super.create();

        // Network monitoring is configured only when ringback is enabled; the engine gets 1 when
        // shouldEnableNwMonitoring holds and 0 otherwise.
        if (!VoipSettings.isRingbackEnabled(getParent())) {
            return;
        }

        int ecode = EsEngineJni.setNwMonitoringAlarm(shouldEnableNwMonitoring() ? 1 : 0);

        if (ecode != 0) {
            // 失敗したときはログだけ採取しておく
            Logger.error("CallActivity#Call", "failed to call setNwMonitoringAlarm: ecode=[" + ecode +"]");
        }
    }
    @Override
    public void unregisterCallInfo(CallRecord info) {
        super.unregisterCallInfo(info);
        int callType = info.getType();
        // Type 3 counts as zero duration whatever the record says, so it is always counted when
        // the state is not active.
        long duration = callType == 3 ? 0 : info.getDuration();
        // Only calls ending outside ActiveState with no positive duration are counted: types 1 and
        // 3 as incoming, type 2 as outgoing, and any other type not at all.
        if (!(getState() instanceof ActiveState) && duration <= 0) {
            CallServiceResolver notifier = getNotifier();
            CallControl esCtrl = getCallControl();
            final FaEventLogger callManager =
                ((BaseComApplication) getParent().getApplicationContext()).getCallManager();
            // 着信成功等ではない着信はログを取っておく
            if (callType == 1 || callType == 3) {
                callManager
                    .logIncomingCountDefault(false, notifier.getSubscriberNumber(esCtrl.getPropertyStore()));
            } else if (callType == 2) {
                callManager
                    .logOutgoingCountDefault(false, notifier.getSubscriberNumber(esCtrl.getPropertyStore()));
            }
        }
    }

    public void setCallInfo(CallRecord callInfo) {
        this.callInfo = callInfo;
    }
    public void setContactNameFound(boolean contactNameFound) {
        this.contactNameFound = contactNameFound;
    }
    public void setNotificationShown(boolean notificationShown) {
        this.notificationShown = notificationShown;
    }
}
