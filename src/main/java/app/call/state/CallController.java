/*
 * Keeps all per-call state for a call service and hands it to the call states through the
 * CallContext interface. The constructor opens the media-engine control, registers the broadcast
 * receiver, the registration listener and the extension binding, and then enters itself as service
 * object 16; cleanupCall undoes each of these. Timer expiries go from TimerManager to the
 * call-action listener, and an unanswered wait timer ends the call through done. done stops timers
 * and the wake control, writes the final call record once, finishes any attached screen, resets
 * the per-call fields and stops the service.
 */
package app.call.state;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import java.io.IOException;

import app.agc.CallStateTracker;
import app.agc.NotificationUtil;
import app.call.dialog.ImsActions;
import app.call.dialog.LeadingRtp;
import app.call.extension.ExtensionServiceBinder;
import app.call.resolver.CallServiceResolver;
import app.enabler.EnablerActions;
import app.locator.SessionCache;
import app.zaldavan.CallControl;
import app.zaldavan.CallHandle;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.CallLog2.CallRecord;
import com.altaria.android.ims.call.provider.CallRecordWriter;
import sip.uri.SipUri2;
import util.Logger;

/**
 * Holds the live call for CallService: the media-engine control and its call handles, the call
 * record and result, the timers, the attached call screen and the current state. CallHandler
 * builds one per service and feeds it every event; the shared state objects reach the call only
 * through this object.
 */
public class CallController implements CallContext {

    private static final String TAG = "CallActivity#Call";

    /**
     * How long the service waits for a call to start, and for the call screen to bind.
     */
    private static final long WAIT_INTERVAL = 30000;

    /**
     * Told by the controller itself: an outgoing start, a timer expiry, an accept from outside the
     * screen.
     */
    public interface CallListener {
        /**
         * Called from handleIntent with the call intent it has just stored.
         */
        void onStartOutgoing(Intent intent);

        /**
         * Receives the expired timer id and its line parameter exactly as TimerManager reported
         * them.
         */
        void onTimeout(int id, int ch);

        /**
         * Called from handleActionIntent when an intent carries the accept extra.
         */
        void onAcceptCall();
    }

    private final Service parent;
    private final Handler handler;
    private final CallHandler.CallListeners listeners;
    private final TimerManager timers;
    private final CpuWakeControl wake;
    private final CallStateCommon common;
    /**
     * Two line slots, indexed 0 and 1; getConnection range-checks the index and setConnection does
     * not.
     */
    private final CallHandle[] connections = new CallHandle[2];

    private CallControl callControl;
    private ExtensionServiceBinder extension;
    private LeadingRtp audioRouter;
    private CallUi ui;
    private CallState state;
    private CallResult result = new CallResult();
    private CallRecord callRecord;
    /**
     * Lets closeCallInfo write the final record only once per record; setCallRecord clears it when
     * a different record arrives.
     */
    private boolean recordClosed;
    private Intent intent = new Intent();
    /**
     * Read and written only through getIntent2 and setIntent2, and dropped on reset; it is
     * separate from intent, which start and handleIntent replace.
     */
    private Intent pendingIntent;
    private String remoteNumber;
    private SipUri2 remoteUri;

    /**
     * Starts true and is set false by done and cleanupCall; onResetState does not set it back, and
     * isCancelled returns its inverse.
     */
    private boolean running = true;
    private boolean muted;
    private boolean alerting;
    private boolean connected;
    private boolean speakerOn;
    private boolean speakerRouting;
    private boolean bluetoothRouting;
    private boolean holdRouting;
    private boolean ringingRouting;
    private boolean bluetoothConnected;
    private boolean localHeld;
    private boolean uiActive;
    private boolean uiVisible;
    private boolean foregroundStarted;
    private boolean callServiceFlag;
    private boolean micPermissionRequested;
    private boolean backgroundCall;
    private boolean timeKept;
    private boolean permissionDialogShowing;
    private int callType;
    private int sessionType;
    private int launchType;
    private int activeChannel;
    /**
     * -1 means no screen recorded; onResetState restores this value.
     */
    private int currentScreen = -1;
    private String subscriberNumber;

    /**
     * Posted by startWaitTimer. If neither cancelWaitTimer nor done removes it within the bind
     * interval of 30000 ms, it ends the call through done.
     */
    private final Runnable waitTimeout = new Runnable() {
        @Override
        public void run() {
            Logger.info(TAG, "wait timer expired");
            done();
        }
    };

    /**
     * handler and listeners are assigned before create() runs, because create() hands them to the
     * control, the receiver and the extension binder. The object enters itself as service object
     * 16 only after create() has finished.
     */
    public CallController(Service service, Handler handler, CallHandler.CallListeners listeners) {
        this.parent = service;
        this.handler = handler;
        this.listeners = listeners;
        // Each expiry is passed on unchanged, id and line parameter, to the call-action listener.
        this.timers = new TimerManager(handler, new TimerManager.TimeoutListener() {
            @Override
            public void onTimeout(int id, int param) {
                CallController.this.listeners.callActionListener.onTimeout(id, param);
            }
        });
        this.wake = new CpuWakeControl(service, handler);
        this.common = createCallComponent();
        this.state = IdleState.getInstance();
        create();
        SpitzApplication.setServiceObject(16, this);
    }

    /**
     * Opens the media-engine control, joins the framework bus and starts listening for shutdown,
     * decline and registration changes.
     */
    protected void create() {
        callControl = createToneGenerator(parent);
        callControl.setCallListener(listeners.busListener);
        callControl.onCreate(parent, handler);
        // The audio router is built from this control's engine, so the control must be created
        // first.
        audioRouter = new LeadingRtp(parent, callControl.getAudioEngine());
        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        filter.addAction(EnablerActions.ABORT_ENABLER_ACTION);
        filter.addAction(ImsActions.DECLINE_CALL_ACTION);
        // Not exported, so other apps cannot send these actions; system broadcasts such as
        // shutdown are still delivered.
        parent.registerReceiver(listeners.shutdownReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // The tracker may be absent. In that case registration changes are not followed, and
        // cleanupCall checks the same way before removing the listener.
        if (CallStateTracker.getInstance() != null) {
            CallStateTracker.getInstance().addListener(listeners.registrationListener);
        }
        extension = new ExtensionServiceBinder(parent);
        extension.setListener(listeners.extensionListener);
        extension.bind();
        // Joining the bus comes last, after the receiver, the tracker listener and the extension
        // binding are all in place.
        callControl.connectFrameworkBus();
    }

    /**
     * Reached from the constructor through create(), so an override runs before the subclass's own
     * fields are assigned.
     */
    protected CallControl createToneGenerator(Context parent) {
        return CallControl.create(parent, null);
    }

    protected CallStateCommon createCallComponent() {
        return new CallStateCommon();
    }

    protected CallUi createCallUi(Activity activity) {
        return new CallUi(activity, this, listeners.operationListener);
    }

    // ---- service and screen life cycle (CallHandler)

    public void startWaitTimer() {
        // The delay comes from getBindTimeoutInterval, so an override changes it. Posting again
        // without cancelling queues a second run, and removeCallbacks clears all of them.
        handler.postDelayed(waitTimeout, getBindTimeoutInterval());
    }

    public void cancelWaitTimer() {
        handler.removeCallbacks(waitTimeout);
    }

    /**
     * Reattaching the same activity does nothing; a different activity gets a fresh CallUi that
     * replaces the current one. The action passed on is null when the activity has no intent.
     */
    public void attachUi(Activity activity) {
        if (ui != null && ui.getActivity() == activity) {
            return;
        }
        ui = createCallUi(activity);
        uiVisible = true;
        ui.onActivityCreated(activity, activity.getIntent() != null ? activity.getIntent().getAction() : null);
    }

    public void releaseUiSafely() {
        // Releases tone, keyguard and count-up, then drops the reference; a second call finds ui
        // null and does nothing.
        if (ui != null) {
            ui.releaseTone();
            ui.releaseKeyGuard();
            ui.stopCountUp();
            ui = null;
        }
    }

    public void detachCallControl() {
        if (ui != null) {
            ui.onCallPaused();
        }
    }

    protected void stopCallUi() {
        if (ui != null) {
            ui.onResumeCall();
        }
    }

    public void onCallReady() {
        // Initialisation is delegated to whatever state is current, with this controller as its
        // context.
        state.onInitialize(this);
    }

    public void forwardIntentToUi(Intent intent) {
        // The screen sees the intent first; the accept check below runs even when no screen is
        // attached.
        if (ui != null) {
            ui.handleNewIntent(intent);
        }
        handleActionIntent(intent);
    }

    public void setUiVisible(boolean visible) {
        uiVisible = visible;
    }

    public void setUiMuted(boolean muted) {
        setUiActive(muted);
    }

    public void setOnlineNotification() {
        getServiceResolver().broadcastCallEnded(parent);
        foregroundStarted = true;
    }

    public boolean isForegroundStarted() {
        return foregroundStarted;
    }

    /**
     * Ends the call at once (shutdown, enabler abort, task removed).
     */
    public void finish2() {
        CallHandle handle = getConnection(0);
        if (handle != null) {
            try {
                handle.unholdCall();
            } catch (IOException e) {
                Logger.warn(TAG, "failed to stop the call", e);
            }
        }
        done();
    }

    public void cleanupCall() {
        // Undoes what the constructor set up. running goes false first, so isCancelled already
        // reports true while the teardown runs.
        running = false;
        cancelWaitTimer();
        stopTimers();
        wake.destroy();
        try {
            parent.unregisterReceiver(listeners.shutdownReceiver);
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, "receiver not registered");
        }
        if (CallStateTracker.getInstance() != null) {
            CallStateTracker.getInstance().removeListener(listeners.registrationListener);
        }
        extension.unbind();
        callControl.onDestroy();
        // The slot is cleared only while it still holds this controller, so a newer controller's
        // entry is left in place.
        if (SpitzApplication.getServiceObject(16) == this) {
            SpitzApplication.setServiceObject(16, null);
        }
    }

    public void startCallActivity() {
        // Uses the stored launchType, unlike showCallUi, which always launches with 0.
        startIncomingCallActivity(launchType);
    }

    // ---- incoming-call checks (bus listener)

    public int indexOfConnection(CallHandle handle) {
        // Compares by identity; returns -1 when the handle is on neither line.
        for (int i = 0; i < connections.length; i++) {
            if (connections[i] == handle) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true when the new call may go on to the states. While another call is up, the new
     * one is answered busy (486) and false is returned.
     */
    public boolean rejectBusyCall(CallHandle handle) {
        // The test is by class, so a subclass of any of these states also lets the new call
        // through.
        if (state instanceof IdleState || state instanceof BusConnectedState
                || state instanceof DisconnectingState || state instanceof TerminateBindingState) {
            return true;
        }
        Logger.info(TAG, "busy: reject the new call. state=[" + state + "]");
        try {
            // A failed busy answer is only logged; false is still returned, so the caller drops
            // the call.
            handle.holdCallWithMode(486);
        } catch (IOException e) {
            Logger.warn(TAG, "failed to reject the call", e);
        }
        return false;
    }

    public boolean canAcceptCall(CallHandle handle) {
        return rejectBusyCall(handle);
    }

    public boolean isRingingResponseAllowed() {
        // Depends only on the mobile-call tracker, not on this controller's own state.
        return !isBusy();
    }

    // ---- hooks the call-service variants override

    protected void onResetState() {
        // Clears only per-call data and returns to IdleState. running, ui, callType, launchType,
        // activeChannel, the routing flags and the timers are left as they are.
        result = new CallResult();
        callRecord = null;
        recordClosed = false;
        remoteNumber = null;
        remoteUri = null;
        pendingIntent = null;
        connections[0] = null;
        connections[1] = null;
        muted = false;
        speakerOn = false;
        connected = false;
        foregroundStarted = false;
        currentScreen = -1;
        state = IdleState.getInstance();
    }

    public boolean hasPermissions() {
        return checkMicPermission();
    }

    /**
     * Plays the ringtone for the call on the channel; false when nothing was started.
     */
    public boolean canHandleEvent(int event) {
        // Also false when no screen is attached, whatever the event.
        return ui != null && ui.shouldPlayRingtone(event);
    }

    public void showCallUi() {
        // Marks the screen visible and launches it with launch type 0, which overwrites the stored
        // launchType.
        setUiVisible(true);
        startIncomingCallActivity(0);
    }

    public void setSpeakerphoneEnabled(boolean isEnabled) {
    }

    // ---- CallContext

    @Override
    public String getRemoteNumber() {
        // The record's number is a fallback used only while no number has been set directly.
        if (remoteNumber == null && callRecord != null) {
            return callRecord.getNumber();
        }
        return remoteNumber;
    }

    @Override
    public void setRemoteNumber(String phoneNumber) {
        remoteNumber = phoneNumber;
    }

    @Override
    public LeadingRtp getAudioRouter() {
        return audioRouter;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public CallHandler.CallListeners getCallbackObject() {
        return listeners;
    }

    @Override
    public int getCallType() {
        return callType;
    }

    @Override
    public void setCallType(int type) {
        callType = type;
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public void setMuted(boolean isMuted) {
        muted = isMuted;
    }

    @Override
    public boolean isAlerting() {
        return alerting;
    }

    @Override
    public void setAlerting(boolean a) {
        alerting = a;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setState(CallState s) {
        Logger.debug(TAG, "setState: " + state + " -> " + s);
        state = s;
    }

    @Override
    public CallState getState() {
        return state;
    }

    @Override
    public void timeKeep() {
        timeKept = true;
    }

    @Override
    public boolean isTimeKeeped() {
        return timeKept;
    }

    @Override
    public void clearTimeKeep() {
        timeKept = false;
    }

    @Override
    public CallRecord createCallInfo(int type) {
        // Dated with the current time in milliseconds. Creating the record does not save it;
        // setCallRecord or registerCallInfo does that.
        CallRecord record = new CallRecord(type);
        record.setDate(System.currentTimeMillis());
        return record;
    }

    @Override
    public CallRecord getCurrentCallInfo() {
        return callRecord;
    }

    @Override
    public void setCallInfo(CallRecord record) {
        setCallRecord(record);
    }

    /**
     * A record not yet in the call log is added to it here, so that later updates find it.
     * (CallNotificationService keeps its own setCallInfo for the notification's record.)
     */
    @Override
    public void setCallRecord(CallRecord record) {
        // Only a different record reopens closing; setting the same record again keeps an already
        // closed record closed.
        if (record != callRecord) {
            recordClosed = false;
        }
        callRecord = record;
        // A negative id marks a record not yet stored. A record without a number is kept as
        // current but not saved.
        if (record != null && record.getId() < 0 && record.getNumber() != null) {
            registerCallInfo(record);
        }
    }

    @Override
    public void registerCallInfo(CallRecord record) {
        ((CallRecordWriter) SessionCache.getEntry(8)).save(parent, record);
    }

    /**
     * Writes the call's final record; an incoming call that was never answered is reported as
     * missed.
     */
    @Override
    public void unregisterCallInfo(CallRecord record) {
        CallRecordWriter writer = (CallRecordWriter) SessionCache.getEntry(8);
        // Same negative-id test as setCallRecord: unsaved records are inserted and stored ones are
        // updated.
        if (record.getId() < 0) {
            writer.save(parent, record);
        } else {
            writer.update(parent, record);
        }
        if (record.getType() == 3) {
            NotificationUtil.onMissedCall(parent);
        }
    }

    private void closeCallInfo() {
        // Both done and releaseCall come through here. The flag makes the second of them a no-op
        // for the same record, so releaseCall followed by done writes once.
        if (callRecord != null && !recordClosed) {
            recordClosed = true;
            unregisterCallInfo(callRecord);
        }
    }

    @Override
    public void isBackgroundCall(boolean isBackgroundCall) {
        backgroundCall = isBackgroundCall;
    }

    @Override
    public boolean isMicPermissionRequested() {
        return micPermissionRequested;
    }

    @Override
    public void setMicPermissionRequested(boolean requested) {
        micPermissionRequested = requested;
    }

    @Override
    public void setSessionType(int type) {
        sessionType = type;
    }

    @Override
    public int getIncomingId() {
        return launchType;
    }

    @Override
    public void removeOnGoingNotification() {
        // Three fixed notification ids; cancelling one that was never posted has no effect.
        cancelNotification(4099);
        cancelNotification(4100);
        cancelNotification(4101);
    }

    @Override
    public void postNotification(int id, Notification info) {
        ((NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, info);
    }

    @Override
    public void cancelNotification(int id) {
        ((NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    @Override
    public boolean checkMicPermission() {
        // Checked against the service context, so the answer does not depend on a screen being
        // attached.
        return ContextCompat.checkSelfPermission(parent, CallConstants.PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isUiActive() {
        return uiActive;
    }

    @Override
    public void setUiActive(boolean b) {
        uiActive = b;
    }

    @Override
    public Intent getIntent2() {
        return pendingIntent;
    }

    @Override
    public void setIntent2(Intent intent) {
        pendingIntent = intent;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    /**
     * Opens the call screen unless one is attached already.
     */
    @Override
    public void showCallActivity() {
        if (ui == null) {
            startIncomingCallActivity(launchType);
        }
    }

    @Override
    public void startIncomingCallActivity(int launchType) {
        // The type is stored before the launch, so getIncomingId and a later startCallActivity
        // read this value back.
        setCallActivityLaunchType(launchType);
        parent.startActivity(getServiceResolver().createCallActivityIntent(parent));
    }

    @Override
    public CallHandle getConnection(int line) {
        // Out-of-range lines give null instead of throwing; for example getConnection(2) and
        // getConnection(-1) both return null.
        return (line >= 0 && line < connections.length) ? connections[line] : null;
    }

    @Override
    public void setConnection(CallHandle mConnection, int line) {
        // No range check here: a line other than 0 or 1 throws ArrayIndexOutOfBoundsException.
        connections[line] = mConnection;
    }

    @Override
    public CallUi getUi() {
        return ui;
    }

    @Override
    public void schedule(int id, int line, long time) {
        timers.startTimer(id, line, time);
    }

    @Override
    public void reschedule(int id, int line, long time) {
        timers.restartTimer(id, line, time);
    }

    @Override
    public boolean has(int id) {
        return timers.isTimerStarted(id);
    }

    @Override
    public void cancel(int id) {
        timers.cancelTimer(id);
    }

    @Override
    public void stopTimers() {
        timers.cancelAllTimers();
    }

    /**
     * The call is over: its record is written, the screen closes and the service stops.
     */
    @Override
    public void done() {
        Logger.info(TAG, "done");
        // The wait callback and timers are cancelled first, so none fires into a call being torn
        // down. The record is closed before onResetState drops it, the activity is finished before
        // the reset, and the service is told to stop last. onResetState does not clear ui.
        cancelWaitTimer();
        stopTimers();
        wake.stop();
        closeCallInfo();
        getServiceResolver().broadcastCallEnded(parent);
        removeOnGoingNotification();
        if (ui != null) {
            ui.getActivity().finish();
        }
        running = false;
        onResetState();
        parent.stopSelf();
    }

    @Override
    public boolean isActive() {
        // True in ActiveState or any subclass of it.
        return state instanceof ActiveState;
    }

    @Override
    public void setCallActivityLaunchType(int type) {
        launchType = type;
    }

    @Override
    public void restart(Intent intent) {
        start(intent);
    }

    @Override
    public void start(Intent intent) {
        // Stored before the accept check, so getIntent returns the latest start intent even when
        // it carries no accept action.
        this.intent = intent;
        handleActionIntent(intent);
    }

    @Override
    public CallStateCommon getEvent() {
        return common;
    }

    @Override
    public void setConnected(boolean isConnected) {
        connected = isConnected;
    }

    @Override
    public CpuWakeControl getWake() {
        return wake;
    }

    @Override
    public void setSpeakerphone(boolean speakerOn) {
        this.speakerOn = speakerOn;
    }

    @Override
    public boolean isSpeakerOn() {
        return speakerOn;
    }

    @Override
    public Service getParent() {
        return parent;
    }

    @Override
    public CallResult getResult() {
        return result;
    }

    @Override
    public long getBindTimeoutInterval() {
        // 30000 ms, used both for the call-start wait and for the screen bind wait.
        return WAIT_INTERVAL;
    }

    @Override
    public boolean hasMessages(int id) {
        return handler.hasMessages(id);
    }

    @Override
    public boolean isLineActive(int line) {
        // A line counts as active whenever a handle is stored on it, whatever the call's state.
        return getConnection(line) != null;
    }

    @Override
    public CallControl getCallControl() {
        return callControl;
    }

    @Override
    public CallServiceResolver getServiceResolver() {
        // Looked up from service object 2 on every call instead of being cached.
        return (CallServiceResolver) SpitzApplication.getServiceObject(2);
    }

    @Override
    public SipUri2 getRemoteUri() {
        return remoteUri;
    }

    @Override
    public void setRemoteUri(SipUri2 uri) {
        remoteUri = uri;
    }

    @Override
    public int getChannelId() {
        return activeChannel;
    }

    @Override
    public void setActiveChannel(int line) {
        activeChannel = line;
    }

    @Override
    public void releaseCall() {
        // Does the same record-closing and end broadcast as done, but keeps the service, screen,
        // notifications and per-call fields; a later done does not write the record again.
        stopTimers();
        wake.stop();
        closeCallInfo();
        getServiceResolver().broadcastCallEnded(parent);
    }

    @Override
    public void startRinging(int line) {
        // The ringing result is discarded, and the line number is passed on as the event.
        canHandleEvent(line);
    }

    @Override
    public void stopRingtone() {
        CallHandle handle = getConnection(0);
        if (handle != null) {
            handle.enableNoiseSuppress();
        }
    }

    @Override
    public void showIncomingNotification() {
        showCallUi();
    }

    /**
     * The call intent the bound screen was opened with starts the outgoing call.
     */
    @Override
    public void handleIntent(Intent intent) {
        // Other intents are ignored, and the stored intent changes only for a call intent.
        if (getServiceResolver().isCallIntent(intent)) {
            this.intent = intent;
            listeners.callActionListener.onStartOutgoing(intent);
        }
    }

    /**
     * An intent carrying the accept action answers the call as the accept button would.
     */
    @Override
    public void handleActionIntent(Intent intent) {
        if (common.hasActionExtra(intent)) {
            listeners.callActionListener.onAcceptCall();
        }
    }

    @Override
    public void ignoreEvent() {
        Logger.debug(TAG, "event ignored in " + state);
    }

    /**
     * A mobile call in progress makes the line busy.
     */
    @Override
    public boolean isBusy() {
        // A missing tracker counts as not busy.
        return CallStateTracker.getInstance() != null && CallStateTracker.getInstance().isBusy();
    }

    @Override
    public void notifyBusy() {
        getServiceResolver().broadcastPhoneState(parent, true);
    }

    @Override
    public boolean isCancelled() {
        return !running;
    }

    @Override
    public boolean isEventIgnored(int line) {
        // Events are ignored whenever a screen is attached; the line is not consulted.
        return ui != null;
    }

    @Override
    public void clearSession() {
        getServiceResolver().broadcastCallEnded(parent);
    }

    @Override
    public void finishSession() {
        finish2();
    }

    @Override
    public void setLocalHeld(boolean held) {
        localHeld = held;
    }

    @Override
    public void setBluetoothConnected(boolean connected) {
        bluetoothConnected = connected;
    }

    @Override
    public boolean isBluetoothAvailable() {
        return bluetoothConnected;
    }

    @Override
    public boolean isBluetoothOn() {
        return bluetoothRouting;
    }

    @Override
    public void setSpeakerRouting(boolean on) {
        speakerRouting = on;
    }

    @Override
    public void setBluetoothRouting(boolean on) {
        bluetoothRouting = on;
    }

    @Override
    public void setHeadsetRouting(boolean on) {
        bluetoothRouting = on;
    }

    @Override
    public void setHoldRouting(boolean on) {
        holdRouting = on;
    }

    @Override
    public void setRingingRouting(boolean on) {
        ringingRouting = on;
    }

    @Override
    public boolean isRouting(int route) {
        // Route 2 reads the hold flag and 3 the ringing flag. Any other route is true only when
        // neither is on; for example, with hold on, route 1 gives false.
        switch (route) {
            case 2:
                return holdRouting;
            case 3:
                return ringingRouting;
            default:
                return !holdRouting && !ringingRouting;
        }
    }

    @Override
    public boolean isSpeakerRouted() {
        return speakerRouting;
    }

    @Override
    public void sendMessage(int what, int arg, Object obj) {
        // arg goes into arg1 with arg2 fixed at 0, and the message is handled on this controller's
        // handler.
        handler.sendMessage(handler.obtainMessage(what, arg, 0, obj));
    }

    @Override
    public Object getMessageObject() {
        // The handle on the active channel, or null when that line is empty or out of range.
        return getConnection(activeChannel);
    }

    @Override
    public int getCurrentScreen() {
        return currentScreen;
    }

    @Override
    public void setCurrentScreen(int screen) {
        currentScreen = screen;
    }

    /**
     * A dialog shown after the call has ended closes the call screen with it.
     */
    @Override
    public void onDialogClosed() {
        // In any other state, closing the dialog leaves the call running.
        if (state instanceof DisconnectingState || state instanceof IdleState) {
            done();
        }
    }

    @Override
    public boolean isVisitor() {
        return false;
    }

    @Override
    public void setSubscriberNumber(String number) {
        subscriberNumber = number;
    }

    @Override
    public void setPermissionDialogShowing(boolean showing) {
        permissionDialogShowing = showing;
    }

    @Override
    public boolean isCallServiceActive() {
        return callServiceFlag;
    }

    @Override
    public boolean isServiceActive() {
        return running && getConnection(0) != null;
    }

    @Override
    public void setCallServiceFlag(boolean flag) {
        callServiceFlag = flag;
    }
}
