/*
 * Turns call events from many sources into messages on the main looper and feeds each one to the
 * current CallState of a CallController, so state transitions run one at a time on the main
 * thread. The inner CallListeners object supplies the callbacks for call control, sessions, the
 * call screen, registration, broadcasts and the extension service. They capture their arguments
 * into a Message and post it: the channel index goes in arg1, and causes or flags go in arg2 or
 * obj. A few callbacks run checks of their own first. handleMessage reads the state under the
 * handler's lock, and dispatchTransition maps the message code to one CallState method. UI action
 * codes go further, through handleUiEmulate and handleUiEvent. The activity and service lifecycle
 * methods share that lock and the callContext field, which destroy sets to null, so queued
 * messages and the null-checked methods then do nothing.
 */
package app.call.state;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.agc.CallStateTracker;
import app.call.dialog.ImsActions;
import app.call.extension.CallInfo;
import app.call.extension.CommandType;
import app.call.extension.IExtensionServiceListener;
import app.enabler.EnablerActions;
import app.zaldavan.CallControl;
import app.zaldavan.CallHandle;
import sip.Address;
import util.CommonDialogFragment;
import util.Logger;
import util.SdkCompat;

/**
 * Handler whose handleMessage is the single entry point of the call state machine; the public
 * methods called by the activity or service, and several listener callbacks, synchronize on this
 * same instance.
 */
public class CallHandler extends Handler {
    private static final String LOG_TAG = "CallActivity#CallHandler";
    /**
     * Controller holding the current CallState, UI, intent and call data; created in the
     * constructor and set to null by destroy, which is why most methods test it first.
     */
    private CallController callContext;

    /**
     * Non-static, so every listener can call this handler's sendMessage and read callContext; one
     * instance is built in createCallContext and handed to the CallController constructor.
     */
    public class CallListeners{
        /**
         * Set on each incoming CallHandle that onCallInvited or onCallAccepted lets through, so
         * that session's events come back here as channel-indexed MSG_SESSION_* messages.
         */
        public CallHandle.CallHandleListener sessionListener;
        public CallUi.CallListener operationListener;
        public CallControl.CallControlListener busListener;
        public CallController.CallListener callActionListener;
        /** Registered with ExtensionService while the call runs (remote control, extension clients). */
        public IExtensionServiceListener extensionListener;

        /**
         * Shutdown and the enabler abort end the call at once through finish2, outside the message
         * queue, while decline goes through the queue like a tap on the call screen.
         */
        public BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                    Logger.info(LOG_TAG, "onReceive: shutdown");
                    callContext.finish2();
                } else if (EnablerActions.ABORT_ENABLER_ACTION.equals(intent.getAction())) {
                    Logger.info(LOG_TAG, "onReceive: abort enabler");
                    callContext.finish2();
                } else if (ImsActions.DECLINE_CALL_ACTION.equals(intent.getAction())) {
                    Logger.info(LOG_TAG, "onReceive: decline call");
                    // Posted as MSG_UI_OPERATION, not the emulate code, so no reject button is
                    // clicked; handleUiEvent case 3 sets the online notification again and then
                    // calls state.onBackPressed.
                    callContext.setOnlineNotification();
                    // 3: decline call operation
                    sendMessage(obtainMessage(MSG_UI_OPERATION, new CallAction(3)));
                }
            }
        };

        /**
         * Each boolean travels boxed in Message.obj, and dispatchTransition unboxes it with a
         * primitive cast, so obj must stay non-null for these codes.
         */
        public CallStateTracker.CallingStateListener registrationListener = new CallStateTracker.CallingStateListener() {
            @Override
            public void onCallableChanged(boolean callable) {
                Logger.debug(LOG_TAG, "onCallableChanged: callable=" + callable);
                // MSG_STATE_CALLABLE has no case in dispatchTransition, so it only produces the
                // log lines in handleMessage.
                sendMessage(obtainMessage(MSG_STATE_CALLABLE, callable));
            }

            @Override
            public void onCallActiveChanged(boolean active) {
                Logger.debug(LOG_TAG, "onCallActiveChanged: active=" + active);
                sendMessage(obtainMessage(MSG_STATE_ACTIVE, active));
            }

            @Override
            public void onUnregisteredChanged(boolean unregistered) {
                Logger.debug(LOG_TAG, "onUnregisteredChanged: unreg=" + unregistered);
                sendMessage(obtainMessage(MSG_STATE_UNREGISTERED, unregistered));
            }
        };

        /**
         * Builds the listeners created in this body; the shutdownReceiver and registrationListener
         * initializers above have already run by this point.
         */
        public CallListeners() {
            sessionListener = new CallHandle.CallHandleListener() {
                @Override
                public void onSessionStarting(CallHandle session, int cause, String phrase) {
                    // Each session callback turns its CallHandle into a channel index with
                    // indexOfConnection and sends that as arg1, so states see channels, not
                    // handles; the lookup runs on the callback's thread before the message is
                    // queued.
                    int ch = callContext.indexOfConnection(session);
                    Logger.debug(LOG_TAG, "onStarting: ch=" + ch + " cause=" + cause + " phrase=" + phrase);
                    sendMessage(obtainMessage(MSG_SESSION_STARTING, ch, cause, phrase));
                }

                @Override
                public void onSessionStartFailed(CallHandle session, int cause, String phrase) {
                    int ch = callContext.indexOfConnection(session);
                    Logger.debug(LOG_TAG, "onFailed: ch=" + ch + " cause=" + cause + " phrase=" + phrase);
                    sendMessage(obtainMessage(MSG_SESSION_FAILED, ch, cause, phrase));
                }

                @Override
                public void onSessionEnded(CallHandle session, int cause, int details) {
                    int ch = callContext.indexOfConnection(session);
                    Logger.debug(LOG_TAG, "onTerminated: ch=" + ch + " cause=" + cause + " detailCause=" + details);
                    // The detail cause does not fit in the two int args, so it is boxed into obj
                    // and cast back to Integer for state.onRtpError.
                    sendMessage(obtainMessage(MSG_SESSION_TERMINATED, ch, cause, Integer.valueOf(details)));
                }

                @Override
                public void onMediaReset(CallHandle session) {
                    int ch = callContext.indexOfConnection(session);
                    Logger.debug(LOG_TAG, "onStopped: ch=" + ch);
                    sendMessage(obtainMessage(MSG_SESSION_STOPPED, ch, 0, null));
                }

                @Override
                public void onMediaStarted(CallHandle session) {
                    int ch = callContext.indexOfConnection(session);
                    Logger.debug(LOG_TAG, "onRTPSessionEstablished: ch=" + ch);
                    sendMessage(obtainMessage(MSG_RTP_SESSION_ESTABLISHED, ch, 0, null));
                }

                @Override
                public void onSessionStarted(CallHandle session) {
                    int ch = callContext.indexOfConnection(session);
                    Logger.debug(LOG_TAG, "onEstablished: ch=" + ch);
                    sendMessage(obtainMessage(MSG_SESSION_ESTABLISHED, ch, 0, null));

                    // The menu is invalidated here on the callback's thread, right after posting,
                    // not when the established message is later handled.
                    CallUi callUi = callContext.getUi();
                    if (callUi != null) {
                        callUi.invalidateMenu();
                    }
                }

                @Override
                public void onHoldSet(CallHandle session) {
                    int ch = callContext.indexOfConnection(session);
                    Logger.debug(LOG_TAG, "onHold: ch=" + ch);
                    sendMessage(obtainMessage(MSG_SESSION_HOLD, ch, 0, null));
                }

                @Override
                public void onHoldRollback(CallHandle session) {
                    int ch = callContext.indexOfConnection(session);
                    Logger.debug(LOG_TAG, "onHoldFailed: ch=" + ch);
                    sendMessage(obtainMessage(MSG_SESSION_HOLD_FAILED, ch, 0, null));
                }

                @Override
                public void onHoldCleared(CallHandle session) {
                    int ch = callContext.indexOfConnection(session);
                    Logger.debug(LOG_TAG, "onUnhold: ch=" + ch);
                    sendMessage(obtainMessage(MSG_SESSION_UNHOLD, ch, 0, null));
                }

                @Override
                public void onHoldRestored(CallHandle session) {
                    int ch = callContext.indexOfConnection(session);
                    Logger.debug(LOG_TAG, "onUnholdFailed: ch=" + ch);
                    sendMessage(obtainMessage(MSG_SESSION_UNHOLD_FAILED, ch, 0, null));
                }

                @Override
                public void onHoldChanged(CallHandle session, boolean isLocalPlay) {
                    int ch = callContext.indexOfConnection(session);
                    Logger.debug(LOG_TAG, "onHeld: ch=" + ch + " localPlay=" + isLocalPlay);
                    // isLocalPlay rides in obj as a Boolean and is cast back for state.onCallHold.
                    sendMessage(obtainMessage(MSG_SESSION_HELD, ch, 0, isLocalPlay));
                }

                @Override
                public void onHoldReleased(CallHandle session) {
                    int ch = callContext.indexOfConnection(session);
                    Logger.debug(LOG_TAG, "onUnHeld: ch=" + ch);
                    sendMessage(obtainMessage(MSG_SESSION_UNHELD, ch, 0, null));
                }

                @Override
                public void onToneStarted(CallHandle session) {
                    int ch = callContext.indexOfConnection(session);
                    Logger.debug(LOG_TAG, "onSendingTransfer: ch=" + ch);
                    sendMessage(obtainMessage(MSG_SESSION_SENDING_TRANSFER, ch, 0, null));
                }

                @Override
                public void onHoldUpdated(CallHandle session) {
                    int ch = callContext.indexOfConnection(session);
                    Logger.debug(LOG_TAG, "onTransferDone: ch=" + ch);
                    sendMessage(obtainMessage(MSG_SESSION_TRANSFER_DONE, ch, 0, null));
                }

                @Override
                public void onReorderTone(CallHandle session) {
                    int ch = callContext.indexOfConnection(session);
                    Logger.debug(LOG_TAG, "onTransferFailed: ch=" + ch);
                    sendMessage(obtainMessage(MSG_SESSION_TRANSFER_FAILED, ch, 0, null));
                }
            };

            // Call-screen actions enter the queue as MSG_UI_OPERATION, so they are handled after
            // any message already posted.
            operationListener = new CallUi.CallListener() {
                @Override
                public void onEvent(CallAction operation) {
                    Logger.debug(LOG_TAG, "onOperationEvent: " + operation.toString());
                    sendMessage(obtainMessage(MSG_UI_OPERATION, operation));
                }
            };

            // onCallInvited, onBeforeInvite and onCallAccepted lock the handler, so their checks
            // cannot interleave with handleMessage or the synchronized lifecycle methods.
            busListener = new CallControl.CallControlListener() {

                @Override
                public void onBusConnected() {
                    Logger.debug(LOG_TAG, "onBusConnected");
                    sendEmptyMessage(MSG_BUS_CONNECTED);
                }

                @Override
                public void onBusDisconnected() {
                    Logger.debug(LOG_TAG, "onBusDisconnected");
                    sendEmptyMessage(MSG_BUS_DISCONNECTED);
                }

                @Override
                public void onCallInvited(CallHandle session) {
                    // The lock covers the timer cancel, the busy check and the listener attach,
                    // and the post follows outside it. For example, if rejectBusyCall returns
                    // false, the session gets no listener and no MSG_START_INCOMING, so the state
                    // machine never sees that call.
                    synchronized (CallHandler.this) {
                        Logger.debug(LOG_TAG, "onInvited");
                        // cancel wait timer
                        callContext.cancelWaitTimer();
                        boolean ok = callContext.rejectBusyCall(session);
                        Logger.debug(LOG_TAG, "onInvited: succeed=" + ok);
                        if(!ok) {
                            return;
                        }
                        // Attached under the lock before MSG_START_INCOMING is posted, so this
                        // session's later events reach the handler as channel-indexed messages.
                        session.setListener(sessionListener);
                    }
                    // pass to calling state machine
                    sendMessage(obtainMessage(MSG_START_INCOMING, session));
                }

                @Override
                public boolean onBeforeInvite(Address from) {
                    synchronized (CallHandler.this) {
                        Logger.debug(LOG_TAG, "onReceivingInvite");
                        boolean ringing = callContext.isRingingResponseAllowed();
                        Logger.debug(LOG_TAG, "onReceivingInvite: " + from + " 180 response=" + ringing);
                        return ringing;
                    }
                }

                @Override
                public void onCallAccepted(CallHandle session) {
                    synchronized (CallHandler.this) {
                        Logger.debug(LOG_TAG, "onAccepted");
                        // cancel wait timer
                        callContext.cancelWaitTimer();
                        // Same pattern as onCallInvited, but gated by canAcceptCall and posted as
                        // MSG_START_GROUP_INCOMING, which dispatchTransition routes to
                        // state.onEvent.
                        boolean ok = callContext.canAcceptCall(session);
                        Logger.debug(LOG_TAG, "onAccepted: succeed=" + ok);
                        if(!ok) {
                            return;
                        }
                        session.setListener(sessionListener);
                    }
                    // pass to calling state machine
                    sendMessage(obtainMessage(MSG_START_GROUP_INCOMING, session));
                }

                @Override
                public void onCallRejected(CallHandle session, int cause, String phrase) {
                    int ch = callContext.indexOfConnection(session);
                    Logger.debug(LOG_TAG, "onFailed: ch=" + ch + " cause=" + cause + " phrase=" + phrase);
                    sendMessage(obtainMessage(MSG_SESSION_FAILED, ch, cause, phrase));
                }

                @Override
                public void onCallEvent(int route) {
                    Logger.debug(LOG_TAG, "onRouteChanged");
                    // The route value travels in arg1 and reaches state.onCallRejected.
                    sendMessage(obtainMessage(MSG_SESSION_ROUTE_CHANGED, route, 0, null));
                }

                @Override
                public void onMuteChanged(boolean connected) {
                    Logger.debug(LOG_TAG, "onBluetoothConnected: connected=" + connected);
                    // The connected flag is boxed in obj and handed on to
                    // state.onBluetoothConnected.
                    sendMessage(obtainMessage(MSG_SESSION_BLUETOOTH_CONNECTED, connected));
                }
            };

            callActionListener = new CallController.CallListener() {
                @Override
                public void onStartOutgoing(Intent intent) {
                    Logger.debug(LOG_TAG, "onStartOutgoing: " + intent);
                    // cancel wait timer
                    callContext.cancelWaitTimer();
                    // pass to calling state machine
                    sendMessage(obtainMessage(MSG_START_OUTGOING, intent));
                }

                @Override
                public void onTimeout(int id, int ch) {
                    Logger.debug(LOG_TAG, "onTimeout: id=" + id + " ch=" + ch);
                    // The timer id goes in arg1 and the channel in arg2, and state.onTimerFired
                    // receives them in that order.
                    sendMessage(obtainMessage(MSG_TIMEOUT, id, ch, null));
                }

                @Override
                public void onAcceptCall() {
                    Logger.debug(LOG_TAG, "onAcceptCall");
                    // Action 2 is posted as an emulated operation. With a UI, handleUiEmulate
                    // clicks the accept button. Without one, it falls through to handleUiEvent
                    // case 2, which sets the online notification again and calls onAcceptCall.
                    callContext.setOnlineNotification();
                    // 2: accept call operation
                    sendMessage(obtainMessage(MSG_UI_OPERATION_EMULATE, new CallAction(2)));
                }
            };

            // Binder stub callbacks may run on a binder thread, hence the post to the main looper
            // in onMessage and the lock in onRequest.
            extensionListener = new IExtensionServiceListener.Stub() {
                @Override
                public void onMessage(int message, Bundle token) {
                    // ExtensionService passes accept, reject, cancel, end and hold as 401 with the
                    // CallAction in "obj"; they take the path of a tap on the call screen.
                    Logger.debug(LOG_TAG, "extension onMessage: " + message);
                    // Any message code other than 401 is ignored.
                    if (message == MSG_UI_OPERATION_EMULATE) {
                        sendMessage(obtainMessage(MSG_UI_OPERATION_EMULATE,
                                SdkCompat.getSerializableExtraBundle(token, "obj", CallAction.class)));
                    }
                }

                @Override
                public Bundle onRequest(int message, Bundle token) {
                    // Read under the handler's lock, as onBeforeInvite does. No call context, no
                    // answer.
                    synchronized (CallHandler.this) {
                        if (callContext == null) {
                            return null;
                        }
                        // State codes: 02xx outgoing, 04xx incoming, 06xx active, 07xx hold.
                        String code = callContext.getState().getStateCode();
                        // An unknown request id still gets an empty, non-null Bundle.
                        Bundle answer = new Bundle();
                        if (message == CommandType.GET_CALL_STATE.getId()) {
                            CallInfo call = new CallInfo();
                            // The mode comes from the state-code prefix: a code starting "02"
                            // gives 3, "04" gives 4, "06" or "07" gives 5, and any other prefix
                            // gives 0.
                            call.setMode(code.startsWith("02") ? 3 : code.startsWith("04") ? 4
                                    : code.startsWith("06") || code.startsWith("07") ? 5 : 0);
                            call.setNumber(callContext.getRemoteNumber());
                            call.setState(callContext.getState().getStateDescription());
                            answer.putSerializable("call_state", call);
                        } else if (message == CommandType.GET_HOLD_STATE.getId()) {
                            // True only for the "07" prefix, which also counts as mode 5 above.
                            answer.putBoolean("hold", code.startsWith("07"));
                        }
                        return answer;
                    }
                }
            };
        }
    }

    /**
     * Codes are grouped by hundreds: 100s start and timeout, 200s bus, 300s session, 400s UI, 500s
     * registration and 600s activity. dispatchTransition and messageName both switch on them, and
     * the public ones are visible outside the package.
     */
    public static final int MSG_BUS_CONNECTED       = 200;
    public static final int MSG_BUS_DISCONNECTED    = 201;

    protected static final int MSG_START_INCOMING   = 100;
    protected static final int MSG_START_GROUP_INCOMING = 101;
    protected static final int MSG_START_OUTGOING       = 102;
    protected static final int MSG_TIMEOUT          = 103;

    protected static final int MSG_SESSION_STARTING     = 300;
    protected static final int MSG_SESSION_ESTABLISHED  = 302;
    protected static final int MSG_SESSION_FAILED       = 303;
    protected static final int MSG_SESSION_TERMINATED   = 304;
    protected static final int MSG_SESSION_STOPPED      = 305;
    protected static final int MSG_SESSION_HOLD         = 306;
    protected static final int MSG_SESSION_HOLD_FAILED  = 307;
    protected static final int MSG_SESSION_UNHOLD       = 308;
    protected static final int MSG_SESSION_UNHOLD_FAILED = 309;
    protected static final int MSG_SESSION_HELD         = 310;
    protected static final int MSG_SESSION_UNHELD       = 311;
    public static final int MSG_SESSION_ROUTE_CHANGED   = 312;
    protected static final int MSG_SESSION_SENDING_TRANSFER = 313;
    protected static final int MSG_SESSION_TRANSFER_DONE    = 314;
    protected static final int MSG_SESSION_TRANSFER_FAILED  = 315;
    public static final int MSG_SESSION_BLUETOOTH_CONNECTED    = 316;

    public static final int MSG_RTP_SESSION_ESTABLISHED = 317;

    protected static final int MSG_STATE_CALLABLE = 500;
    protected static final int MSG_STATE_ACTIVE = 501;
    protected static final int MSG_STATE_UNREGISTERED = 502;
    // call action
    protected static final int MSG_UI_OPERATION = 400;
    /**
     * Replays a CallAction by clicking the matching button when a UI exists; otherwise it is
     * handled like MSG_UI_OPERATION.
     */
    protected static final int MSG_UI_OPERATION_EMULATE = 401;

    // activity
    protected static final int MSG_ACTIVITY_BIND        = 600;
    protected static final int MSG_ACTIVITY_BINDED      = 601;
    protected static final int MSG_ACTIVITY_FINISHING   = 602;

    /**
     * Shares the value 10000 with REQUEST_RECORD_AUDIO_PERMISSION, but one is a Message.what and
     * the other a permission request code, so they are compared in different places.
     */
    public static final int MSG_MIC_PERMISSION_RESULT               = 10000;

    /**
     * Builds the controller and starts its wait timer, which the outgoing-start, invite and
     * accepted-call callbacks cancel.
     */
    public CallHandler(Service service) {
        // Bound to the main looper, so handleMessage runs on the main thread whatever thread
        // posted the message.
        super(Looper.getMainLooper());
        Logger.debug(LOG_TAG, "create");
        callContext = createCallContext(service);
        callContext.startWaitTimer();
    }

    /**
     * Overridable factory that gives the controller this handler and a fresh CallListeners, so its
     * events route back here.
     */
    protected CallController createCallContext(Service service) {
        return new CallController(service, this, new CallListeners());
    }

    /**
     * Not synchronized; forwards orientation and configuration only when both the controller and
     * its UI exist.
     */
    public void onConfigChanged(boolean portrait, @NonNull Configuration configuration) {
        if(callContext!=null && callContext.getUi()!=null) {
            callContext.getUi().onModeChanged(portrait,configuration);
        }
    }

    /**
     * The intent argument is not read; the bind is posted so that state.onPause runs in queue
     * order.
     */
    public synchronized  void bindActivity(Intent intent) {
        sendEmptyMessage(MSG_ACTIVITY_BIND);
    }

    /**
     * attachUi runs before resumeCall or suspendCall so they see the new UI, and
     * MSG_ACTIVITY_BINDED is posted last with the activity's intent for state.onServiceBound.
     */
    public synchronized  void onActivityReady(Activity activity, boolean resumed) {
        if(callContext!=null) {
            callContext.attachUi(activity);
        }
        if (resumed) {
            resumeCall();
        } else {
            suspendCall();
        }
        sendMessage(obtainMessage(MSG_ACTIVITY_BINDED, activity.getIntent()));
    }

    /**
     * Hides the UI at once and lets state.onEnter run later from the queue; it reads callContext
     * without a null test.
     */
    public synchronized void finishActivity() {
        callContext.setUiVisible(false);
        sendEmptyMessage(MSG_ACTIVITY_FINISHING);
    }

    /**
     * Afterwards, handleMessage drops every queued message and the null-checked methods return
     * without effect.
     */
    public synchronized void destroy() {
        if (callContext != null) {
            callContext.cleanupCall();
        }
        callContext = null;
    }

    public synchronized  void releaseCall() {
        if(callContext!=null) {
            callContext.releaseUiSafely();
        }
    }

    /**
     * Detaches call control from the controller; called by onActivityReady when the activity is
     * not resumed.
     */
    public synchronized  void suspendCall() {
        if(callContext!=null) {
            callContext.detachCallControl();
        }
    }

    /**
     * stopCallUi runs whenever a controller exists; what follows depends on the microphone
     * permission and pendingResume.
     */
    public synchronized  void resumeCall() {
        Logger.debug(LOG_TAG, "onResume");
        if(callContext!=null) {
            callContext.stopCallUi();
            // With permission, the pending flag clears and the event dispatcher enters. Without
            // it, onExit runs only if a resume was pending; otherwise nothing more happens.
            if (hasMicPermission()) {
                pendingResume = false;
                callContext.getEventDispatcher().onEnter(callContext);
                Intent intent = callContext.getIntent();
                // The online notification is set only when an intent exists, the notifier does not
                // treat it as a call intent, and the foreground was not already started.
                if(intent!=null && !callContext.getNotifier().isCallIntent(intent) && !callContext.isForegroundStarted()) {
                    callContext.setOnlineNotification();
                }
            } else if(pendingResume) {
                // microphone permission still missing while a resume is pending
                callContext.getEventDispatcher().onExit(callContext);
            }
        }
    }

    public synchronized void startCallUi() {
        if(callContext!=null) {
            callContext.onCallReady();
        }
    }

    /**
     * Public flag written outside this class; resumeCall clears it once the permission is present
     * and, while it is set, calls onExit for a resume that still lacks the permission.
     */
    public boolean pendingResume = false;

    /**
     * Always returns true and expects getUi to be non-null whenever a controller exists.
     */
    public synchronized boolean prepareOptionsMenu(Menu menu) {
        if(callContext!=null) {
            CallUi callUi = callContext.getUi();
            callUi.createOptionsMenu(menu);
        }
        return true;
    }

    /**
     * The current state decides the return value; with no controller it is true.
     */
    public synchronized boolean onCreateMenu(Menu menu) {
        boolean stopPropagation = true;
        if(callContext!=null) {
            CallState state = callContext.getState();
            stopPropagation = state.hasVisibleMenu(callContext, menu);
        }
        return stopPropagation;
    }

    public synchronized boolean onMenuItemSelected(MenuItem item) {
        boolean stopPropagation = true;
        if(callContext!=null) {
            CallState state = callContext.getState();
            stopPropagation = state.onMenuItemSelected(callContext, item);
        }
        return stopPropagation;
    }

    /**
     * The UI gets the key first and the state only if the UI declines; false means neither took it
     * or no controller exists.
     */
    public synchronized boolean onKeyEvent(KeyEvent keyEvent) {
        if(callContext!=null) {
            CallUi callUi = callContext.getUi();
            if (callUi.handleKeyEvent(callContext, keyEvent)) {
                return true;
            }
            CallState state = callContext.getState();
            if (state.onKeyDown(callContext, keyEvent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only the first entry of CallConstants.PERMISSIONS against the controller's parent
     * context, so it needs a live controller.
     */
    public boolean hasMicPermission() {
        return PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(callContext.getParent(), CallConstants.PERMISSIONS[0]);
    }

    /**
     * Other request codes are ignored. The result is not applied here but posted as
     * MSG_MIC_PERMISSION_RESULT, so state.onMicPermissionChanged runs from the main-looper queue.
     */
    public synchronized void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (REQUEST_RECORD_AUDIO_PERMISSION == requestCode) {
            boolean isPermissionGranted = false;
            if (permissions != null) {
                String[] required = CallConstants.PERMISSIONS;
                // A grant needs equal array lengths, the same first name and a granted first
                // result. An interrupted request delivers empty arrays, and the length check fails
                // first, because PERMISSIONS has at least one entry, so no index is read and the
                // result is false.
                if (permissions.length == required.length
                        && required[0].equals(permissions[0])
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isPermissionGranted = true;
                }
            }

            Logger.notice(LOG_TAG, "onRequestPermissionsResult isMicPermissionGranted: " + isPermissionGranted);

            sendMessage(obtainMessage(MSG_MIC_PERMISSION_RESULT, isPermissionGranted));
        }
    }

    /**
     * Asks only when the UI has an activity in the foreground; otherwise nothing is requested and
     * no result message will follow.
     */
    public void requestMicPermission() {
        CallUi activityUi = callContext.getUi();
        Activity activity = null;
        if(activityUi != null) {
            activity = activityUi.getActivity();
        }
        // permission is requested only while the activity is in foreground
        if(activity!=null && activityUi.isForeground()) {
            ActivityCompat.requestPermissions(activity,
                    CallConstants.PERMISSIONS, REQUEST_RECORD_AUDIO_PERMISSION);
        }
    }
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_RECORD_AUDIO_PERMISSION = 10000;

    public  synchronized void handleNewIntent(Intent intent) {
        if(callContext != null) {
            callContext.forwardIntentToUi(intent);
        }
    }

    /**
     * A null intent, or one whose action is null or empty, is logged and dropped; anything else
     * goes to handleIntent and then to the controller's start.
     */
    public  synchronized void onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent!=null) ? intent.getAction() : null;
        if(TextUtils.isEmpty(action)) {
            Logger.info(LOG_TAG, "onStartCommand ignore: no action");
        } else {
            handleIntent(intent);
        }
    }

    public synchronized void setMuted(boolean muted) {
        if(callContext != null) {
            callContext.setUiMuted(muted);
        }
    }

    /**
     * Ends the call directly through finish2, not through the message queue.
     */
    public synchronized void stopCall() {
        if(callContext != null) {
            callContext.finish2();
        }
    }

    public synchronized void handleIntent(Intent intent) {
        if(callContext != null) {
            callContext.start(intent);
        }
    }

    /**
     * Not synchronized; returns null after destroy.
     */
    public Intent getCallIntent() {
        return (callContext!=null) ? callContext.getIntent() : null;
    }

    /**
     * Returns null after destroy; otherwise the UI builds the dialog, so it must exist.
     */
    public synchronized Dialog onCreateDialog(int id, Bundle args, final CommonDialogFragment dialog) {
        return (callContext!=null) ?
                callContext.getUi().createDialog(id, args, dialog) : null;
    }

    public synchronized void prepareDialog(int id, Dialog dialog, final CommonDialogFragment commonDialogFragment) {
        if(callContext!=null) {
            callContext.getUi().prepareDialog(id, dialog, commonDialogFragment);
        }
    }

    /**
     * The state is read once before dispatch, and the second log shows the state the transition
     * left, so each pair of log lines traces one step.
     */
    @Override
    public synchronized void handleMessage(Message message) {
        if (callContext == null) {
            Logger.debug(LOG_TAG, "call context is null: E=" + messageName(message.what));
            return;
        }
        CallState state = callContext.getState();
        Logger.debug(LOG_TAG, "transition: S=" + state + " E=" + messageName(message.what));
        dispatchTransition(state, message);
        Logger.debug(LOG_TAG, "transition: S=" + callContext.getState());
    }

    /**
     * Gives names for logging only; codes without a case, such as 315, return "Unknown".
     */
    public String messageName(int event) {
        String eventName = "Unknown";
        switch (event) {
            case MSG_BUS_CONNECTED:
                eventName = "BUS_CONNECTED";
                break;
            case MSG_BUS_DISCONNECTED:
                eventName = "BUS_DISCONNECTED";
                break;
            case MSG_START_INCOMING:
                eventName = "START_INCOMING";
                break;
            case MSG_START_OUTGOING:
                eventName = "START_OUTGOING";
                break;
            case MSG_START_GROUP_INCOMING:
                eventName = "MSG_START_GROUP_INCOMING";
                break;
            case MSG_TIMEOUT:
                eventName = "TIMEOUT";
                break;
            case MSG_SESSION_STARTING:
                eventName = "SESSION_STARTING";
                break;
            case MSG_SESSION_TERMINATED:
                eventName = "SESSION_TERMINATED";
                break;
            case MSG_SESSION_FAILED:
                eventName = "SESSION_FAILED";
                break;
            case MSG_SESSION_ESTABLISHED:
                eventName = "SESSION_ESTABLISHED";
                break;
            case MSG_SESSION_HOLD:
                eventName = "SESSION_HOLD";
                break;
            case MSG_SESSION_UNHOLD:
                eventName = "SESSION_UNHOLD";
                break;
            case MSG_SESSION_HOLD_FAILED:
                eventName = "SESSION_HOLD_FAILED";
                break;
            case MSG_SESSION_UNHOLD_FAILED:
                eventName = "SESSION_UNHOLD_FAILED";
                break;
            case MSG_SESSION_HELD:
                eventName = "SESSION_HELD";
                break;
            case MSG_SESSION_UNHELD:
                eventName = "SESSION_UNHELD";
                break;
            case MSG_SESSION_ROUTE_CHANGED:
                eventName = "MSG_SESSION_ROUTE_CHANGED";
                break;
            case MSG_SESSION_STOPPED:
                eventName = "SESSION_STOPPED";
                break;
            case MSG_UI_OPERATION:
                eventName = "UI_OPERATION";
                break;
            case MSG_UI_OPERATION_EMULATE:
                eventName = "MSG_UI_OPERATION_EMULATE";
                break;
            case MSG_STATE_CALLABLE:
                eventName = "STATE_CALLABLE";
                break;
            case MSG_STATE_ACTIVE:
                eventName = "STATE_ACTIVE";
                break;
            case MSG_STATE_UNREGISTERED:
                eventName = "STATE_UNREGISTERED";
                break;
            case MSG_ACTIVITY_BIND:
                eventName = "MSG_ACTIVITY_BIND";
                break;
            case MSG_ACTIVITY_BINDED:
                eventName = "MSG_ACTIVITY_BINDED";
                break;
            case MSG_SESSION_SENDING_TRANSFER:
                eventName = "SESSION_SENDING_TRANSFER";
                break;
            case MSG_SESSION_TRANSFER_DONE:
                eventName = "SESSION_TRANSFER_DONE";
                break;
            case MSG_RTP_SESSION_ESTABLISHED:
                eventName = "MSG_RTP_SESSION_ESTABLISHED";
                break;
            case MSG_MIC_PERMISSION_RESULT:
                eventName = "MSG_MIC_PERMISSION_RESULT";
                break;
            case MSG_SESSION_BLUETOOTH_CONNECTED:
                eventName = "MSG_SESSION_BLUETOOTH_CONNECTED";
                break;
            case MSG_ACTIVITY_FINISHING:
                eventName = "MSG_ACTIVITY_FINISHING";
                break;
        }
        return eventName;
    }

    /**
     * Returns false only when there is no UI, which makes dispatchTransition fall back to
     * handleUiEvent; for every other action, including unlisted codes, it returns true. Listed
     * codes click the matching button if it exists, so the click handler drives the transition.
     */
    protected boolean handleUiEmulate(CallAction action) {
        if (callContext.getUi() == null) {
            return false;
        }
        Logger.debug(LOG_TAG, "handleUiEmulate : " + action.toString());
        switch (action.getAction()) {
            case 2:
                if(callContext != null && callContext.getUi().views.acceptButton!=null) {
                    callContext.getUi().views.acceptButton.performClick();
                }
                break;
            case 3:
                if(callContext != null && callContext.getUi().views.rejectButton!=null) {
                    callContext.getUi().views.rejectButton.performClick();
                }
                break;
            case 9:
                if(callContext != null && callContext.getUi().views.bluetoothButton != null) {
                    callContext.getUi().views.bluetoothButton.performClick();
                }
                break;
            case 8:
                if(callContext != null && callContext.getUi().views.holdButton != null) {
                    callContext.getUi().views.holdButton.performClick();
                }
                break;
            case 7:
                if(callContext != null && callContext.getUi().views.muteButton != null) {
                    callContext.getUi().views.muteButton.performClick();
                }
                break;
            case 5:
                if(callContext != null && callContext.getUi().views.extraButton != null) {
                    callContext.getUi().views.extraButton.performClick();
                }
                break;
            case 6:
                if(callContext != null && callContext.getUi().views.speakerButton != null) {
                    callContext.getUi().views.speakerButton.performClick();
                }
                break;
            // Cancel and terminate go through UI methods rather than a button field.
            case 1:
                callContext.getUi().clickCancelButton();
                break;
            case 4:
                callContext.getUi().clickTerminateButton();
                break;
        }
        return true;
    }

    /**
     * Maps each message code to one CallState callback, passing the channel index and causes from
     * arg1, arg2 and obj. Codes with no case, or with only a break (stopped, sending-transfer and
     * transfer-done), change nothing.
     */
    protected void dispatchTransition(CallState state, Message message) {
        switch (message.what) {
            // With no UI, handleUiEmulate returns false and the case falls through into
            // MSG_UI_OPERATION with the same CallAction.
            case MSG_UI_OPERATION_EMULATE:
                if(handleUiEmulate((CallAction)message.obj)) {
                    break;
                }
                Logger.warn(LOG_TAG, "CallUi is null. Fallback to handleUiEvent.");
                // fall through
            case MSG_UI_OPERATION:
                CallAction action = (CallAction) message.obj;
                Logger.debug(LOG_TAG, "transition: OP=" + action);
                handleUiEvent(state, action.getAction(), action.getPhase());
                break;
            // Only a true value acts: active leads to onCancel and unregistered to onTerminate;
            // false is ignored.
            case MSG_STATE_ACTIVE:
            {
                boolean active = (boolean) message.obj;
                if (active) {
                    state.onCancel(callContext);
                }
            }
            break;
            case MSG_STATE_UNREGISTERED:
            {
                boolean unregistered = (boolean) message.obj;
                if (unregistered) {
                    state.onTerminate(callContext);
                }
            }
            break;
            case MSG_SESSION_STARTING:
                state.onCallFailed(callContext, message.arg1, message.arg2, (String) message.obj);
                break;
            case MSG_SESSION_ESTABLISHED:
                state.onTimerCleared(callContext, message.arg1);
                break;
            case MSG_SESSION_ROUTE_CHANGED:
                state.onCallRejected(callContext, message.arg1);
                break;
            case MSG_SESSION_FAILED:
                state.onMessage(callContext, message.arg1, message.arg2, (String) message.obj);
                break;
            // Two callbacks run in order: onChannelEvent with channel and cause, then onRtpError
            // with the boxed detail cause as well.
            case MSG_SESSION_TERMINATED:
                state.onChannelEvent(callContext, message.arg1, message.arg2);
                state.onRtpError(callContext, message.arg1, message.arg2, (Integer) message.obj);
                break;
            case MSG_SESSION_STOPPED:
                break;
            case MSG_BUS_CONNECTED:
                // Needs a non-null controller intent; its data string is passed to the state.
                state.onBusConnected(callContext, callContext.getIntent().getDataString());
                break;
            case MSG_BUS_DISCONNECTED:
                state.onStop(callContext);
                break;
            // The event dispatcher hears of the hold change only after the state callback has run,
            // with true here and false for unhold.
            case MSG_SESSION_HOLD:
                state.onTimeout(callContext, message.arg1);
                if (callContext!=null) {
                    callContext.getEventDispatcher().onHoldStateChanged(callContext, true);
                }
                break;
            case MSG_SESSION_UNHOLD:
                state.onUnhold(callContext, message.arg1);
                if (callContext!=null) {
                    callContext.getEventDispatcher().onHoldStateChanged(callContext, false);
                }
                break;
            case MSG_SESSION_HOLD_FAILED:
                state.onCallAnswered(callContext, message.arg1);
                break;
            case MSG_SESSION_UNHOLD_FAILED:
                state.onHoldRequest(callContext, message.arg1);
                break;
            case MSG_SESSION_HELD:
                state.onCallHold(callContext, message.arg1, (Boolean) message.obj);
                break;
            case MSG_SESSION_UNHELD:
                state.onRingStarted(callContext, message.arg1);
                break;
            case MSG_TIMEOUT:
                state.onTimerFired(callContext, message.arg1, message.arg2);
                break;
            case MSG_ACTIVITY_BIND:
                state.onPause(callContext);
                break;
            case MSG_ACTIVITY_BINDED:
                state.onServiceBound(callContext, (Intent) message.obj);
                break;
            case MSG_ACTIVITY_FINISHING:
                state.onEnter(callContext);
                break;
            // The data string of the intent posted by onStartOutgoing becomes the state's target.
            case MSG_START_OUTGOING:
                state.onOutgoing(callContext, ((Intent) message.obj).getDataString());
                break;
            case MSG_START_INCOMING:
                state.onIncomingCall(callContext, (CallHandle) message.obj);
                break;
            case MSG_START_GROUP_INCOMING:
                state.onEvent(callContext, (CallHandle) message.obj);
                break;
            case MSG_SESSION_SENDING_TRANSFER:
                break;
            case MSG_SESSION_TRANSFER_DONE:
                break;
            case MSG_RTP_SESSION_ESTABLISHED:
                state.onRtpSessionEstablished(callContext, message.arg1);
                break;
            case MSG_SESSION_BLUETOOTH_CONNECTED:
                state.onBluetoothConnected(callContext, (Boolean)message.obj);
                break;
            case MSG_MIC_PERMISSION_RESULT:
                state.onMicPermissionChanged(callContext, (Boolean)message.obj);
                break;
        }
    }

    // phase 1 is the start of an action
    protected void handleUiEvent(CallState state, int operation, int phase) {
        // For operations 6 to 9 and 11, phase 1 passes true and any other phase false; for
        // example, operation 7 in phase 1 calls onAudioRouteChanged(true), and in any other phase
        // onAudioRouteChanged(false). Unknown operations are ignored.
        switch (operation) {
            case 1:
                state.onBackPressed(callContext);
                break;
            case 6:
                if (phase == 1) {
                    state.onSpeakerChanged(callContext, true);
                } else {
                    state.onSpeakerChanged(callContext, false);
                }
                break;
            case 7:
                if (phase == 1) {
                    state.onAudioRouteChanged(callContext, true);
                } else {
                    state.onAudioRouteChanged(callContext, false);
                }
                break;
            case 8:
                if (phase == 1) {
                    state.onFocusChanged(callContext, true);
                } else {
                    state.onFocusChanged(callContext, false);
                }
                break;
            case 9:
                if (phase == 1) {
                    state.onConnectionChanged(callContext, true);
                } else {
                    state.onConnectionChanged(callContext, false);
                }
                break;
            // Operation 5 calls onAcceptCall without setting the online notification, unlike
            // operation 2.
            case 5:
                state.onAcceptCall(callContext);
                break;
            case 2: // accept call
                callContext.setOnlineNotification();
                state.onAcceptCall(callContext);
                break;
            // Operations 1, 3 and 4 all end in onBackPressed; only 3 sets the online notification
            // first.
            case 3: // decline call
                callContext.setOnlineNotification();
                state.onBackPressed(callContext);
                break;
            case 4:
                state.onBackPressed(callContext);
                break;
            // Operation 10 ignores the phase and always passes true to onSpeakerChanged.
            case 10:
                Logger.debug(LOG_TAG, "handleUiEvent: OPCODE_SPEAKER_DEFAULT_ROUTE_SPEAKER");
                Logger.debug(LOG_TAG, "handleUiEvent: OPCODE_SPEAKER_DEFAULT_ROUTE_SPEAKER::" + state.getStateCode());
                state.onSpeakerChanged(callContext, true);
                break;
            case 11:
                if (phase == 1) {
                    Logger.debug(LOG_TAG, "handleUiEvent: OPCODE_SPEAKER_DEFAULT_ROUTE_SPEAKER :: ACTION_START");
                    state.onConnectionChanged(callContext, true);
                } else {
                    Logger.debug(LOG_TAG, "handleUiEvent: OPCODE_SPEAKER_DEFAULT_ROUTE_SPEAKER :: NOT ACTION_START");
                    state.onConnectionChanged(callContext, false);
                    // Outside phase 1, operation 11 turns the connection off first and then turns
                    // the speaker on, in that order.
                    state.onSpeakerChanged(callContext, true);
                }
                break;
        }
    }

}
