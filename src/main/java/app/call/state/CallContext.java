/*
 * Defines the call environment that the CallState hooks receive and act through; the shown states
 * keep only a static singleton and read all call data from here. The abstract methods cover the
 * remote party, call handles per line, the screen, notifications, timers keyed by an int id, audio
 * routing, the current CallRecord, the CallResult and the shared CallStateCommon helper. States
 * change the active state with setState and end the call flow with done(). The default methods are
 * extra names: all but hasPendingEvent forward to a single other method, so they add no behavior
 * of their own.
 */
package app.call.state;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;

import app.call.dialog.LeadingRtp;
import app.call.resolver.CallServiceResolver;
import app.zaldavan.CallControl;
import app.zaldavan.CallHandle;
import com.altaria.android.ims.call.provider.CallLog2.CallRecord;
import sip.uri.SipUri2;

public interface CallContext {

String getRemoteNumber();

  LeadingRtp getAudioRouter();

  Handler getHandler();

  CallHandler.CallListeners getCallbackObject();

  void setRemoteNumber(String phoneNumber);

  int getCallType();

  void setCallType(int type);

  boolean isMuted();

  void setMuted(boolean isMuted);

  boolean isAlerting();

  boolean isRunning();

  /**
   * The shown states switch the flow through this; for example DisconnectingState.onEnter moves to
   * IdleState and then calls done().
   */
  void setState(CallState s);

  CallState getState();

  void timeKeep();

  boolean isTimeKeeped();

  void clearTimeKeep();

  /**
   * Builds a record for the given type; CallResult.computeResult later branches on that record's
   * getType() and getDuration().
   */
  CallRecord createCallInfo(int type);

  CallRecord getCurrentCallInfo();

  void setCallInfo(CallRecord callRecord);

  void isBackgroundCall(boolean isBackgroundCall);

  boolean isMicPermissionRequested();

  void setMicPermissionRequested(boolean requested);

void setAlerting(boolean a);


void setSessionType(int type);


int getIncomingId();

public void removeOnGoingNotification();

public void postNotification(int id, Notification info);

public void cancelNotification(int id);

public boolean checkMicPermission();

boolean isUiActive();

void setUiActive(boolean b);

Intent getIntent2();

Intent getIntent();

void showCallActivity();

/**
 * DisconnectingState and EndCardState dereference getConnection(ch) for timer 1 without a null
 * check, so any line that fires timer 1 needs a handle set through setConnection.
 */
CallHandle getConnection(int line);

void setConnection(CallHandle mConnection, int line);

CallUi getUi();

void schedule(int id, int line, long time);

void reschedule(int id, int line, long time);

boolean has(int id);

/**
 * Cancels by id alone, with no line; the terminate states cancel ids 1, 2 and 5 through this.
 */
void cancel(int id);

/**
 * Reached from DisconnectingState.onEnter, from timers 2 or 5 in the terminate states, and when a
 * service bind finds the context no longer running.
 */
void done();

boolean isActive();


void setCallActivityLaunchType(int type);

void restart(Intent intent);

public void start(Intent intent);

/**
 * The CallStateCommon helper the states use to start and answer incoming calls, send route
 * changes, get the close delay and run the end-call action.
 */
CallStateCommon getEvent();

void setConnected(boolean isConnected);

void setIntent2(Intent intent);

CpuWakeControl getWake();

 
public void setSpeakerphone(boolean speakerOn);


 
void registerCallInfo(CallRecord record);

 
void unregisterCallInfo(CallRecord record);

 
 
Service getParent();

 
 
/**
 * The terminate states pass this result both to the screen's cause text and to getCloseDelay.
 */
CallResult getResult();

 
 
long getBindTimeoutInterval();

 
 
boolean hasMessages(int id);

 
 
boolean isLineActive(int line);

 
 
boolean isSpeakerOn();

 
 
CallControl getCallControl();

 
 
CallServiceResolver getServiceResolver();

 
 
SipUri2 getRemoteUri();

 
 
void setRemoteUri(SipUri2 uri);

 /*
  * The states, the screens and the resolver reach the same parts under the names below.
  */

 default void changeState(CallState s) { setState(s); }

 default void transitionTo(CallState s) { setState(s); }

 default CallUi getCallUi() { return getUi(); }

 default CallUi getActivity() { return getUi(); }

 /**
  * Compiles only because CallUi is assignable to CallScreen, so whatever getUi returns also serves
  * as the CallScreen view.
  */
 default CallScreen getScreen() { return getUi(); }

 default CallHandle getCall(int line) { return getConnection(line); }

 default CallHandle getCallHandle(int line) { return getConnection(line); }

 default void setCall(CallHandle handle, int line) { setConnection(handle, line); }

 default CallRecord getCallRecord() { return getCurrentCallInfo(); }

 default CallRecord getCallStatus() { return getCurrentCallInfo(); }

 /**
  * Distinct from setCallInfo; the update, set and setAccessMode aliases write through
  * setCallRecord, while getCallRecord, getCallStatus and getAccessMode read getCurrentCallInfo.
  */
 void setCallRecord(CallRecord record);

 default void updateCallRecord(CallRecord record) { setCallRecord(record); }

 default void updateCallStatus(CallRecord record) { setCallRecord(record); }

 default void setRecord(CallRecord record) { setCallRecord(record); }

 default void setDefaultRecord(CallRecord record) { setCallRecord(record); }

 default CallRecord createCallRecord(int type) { return createCallInfo(type); }

 default CallResult getCallResult() { return getResult(); }

 default CallResult getEndReason() { return getResult(); }

 default CallStateCommon getStateCommon() { return getEvent(); }

 default CallStateCommon getCommon() { return getEvent(); }

 default CallStateCommon getCommonState() { return getEvent(); }

 default CallStateCommon getScreenManager() { return getEvent(); }

 default LeadingRtp getLeadingRtp() { return getAudioRouter(); }

 default CallServiceResolver getResolver() { return getServiceResolver(); }

 default CallServiceResolver getCallServiceResolver() { return getServiceResolver(); }

 default CallServiceResolver getNetworkHelper() { return getServiceResolver(); }

 default CallServiceResolver getNotifier() { return getServiceResolver(); }

 default CallStateCommon getEventDispatcher() { return getEvent(); }

 /**
  * Goes to handleActionIntent, not handleIntent; deferIntent takes the same route.
  */
 default void handleAcceptIntent(Intent intent) { handleActionIntent(intent); }

 default CallControl getConfig() { return getCallControl(); }

 default CallControl getCallSession() { return getCallControl(); }

 default CallHandler.CallListeners getCallOptions() { return getCallbackObject(); }

 default SipUri2 getCalleeUri() { return getRemoteUri(); }

 default void setCalleeUri(SipUri2 uri) { setRemoteUri(uri); }

 default CpuWakeControl getCpuWakeControl() { return getWake(); }

 default CpuWakeControl getCpuWakeLock() { return getWake(); }

 /**
  * Both names read the second intent slot that setIntent2 or launchIntent fills, separate from
  * getIntent.
  */
 default Intent getPendingIntent() { return getIntent2(); }

 default Intent getWaitingIntent() { return getIntent2(); }

 default void launchIntent(Intent intent) { setIntent2(intent); }

 default void deferIntent(Intent intent) { handleActionIntent(intent); }

 default void prepareIncoming() { showIncomingNotification(); }

 default void setCallStage(int stage) { setSessionType(stage); }

 default void setStartOperation(int type) { setCallActivityLaunchType(type); }

 /**
  * Both this and setOutgoingFailed feed setConnected, so setOutgoingFailed(true) records the same
  * flag as setSessionActive(true).
  */
 default void setSessionActive(boolean active) { setConnected(active); }

 default void setOutgoingFailed(boolean active) { setConnected(active); }

 default void setPending(boolean pending) { setAlerting(pending); }

 default void setSpeakerOn(boolean on) { setSpeakerphone(on); }

 /**
  * Reports the speaker flag, exactly as isSpeakerMode does.
  */
 default boolean hasAudioSession() { return isSpeakerOn(); }

 default boolean isSpeakerMode() { return isSpeakerOn(); }

 /**
  * Passes its argument to setMuted, so true mutes; no route is changed.
  */
 default void setAudioRoute(boolean muted) { setMuted(muted); }

 /**
  * The int time widens to the long that schedule takes, so startTimer(3, 0, 2000) is the same call
  * as schedule(3, 0, 2000L); sendChannelMessage does the same.
  */
 default void startTimer(int id, int line, int time) { schedule(id, line, time); }

 default void sendChannelMessage(int id, int line, int time) { schedule(id, line, time); }

 default void cancelTimer(int id) { cancel(id); }

 /**
  * True when either has(id) or hasMessages(id) reports the id; isModeActive returns this same
  * answer.
  */
 default boolean hasPendingEvent(int id) { return has(id) || hasMessages(id); }

 default boolean isModeActive(int id) { return hasPendingEvent(id); }

 default void showCallScreen() { showCallActivity(); }

 /**
  * Like showCallScreen, this only calls showCallActivity and stores nothing.
  */
 default void commitState() { showCallActivity(); }

 default void clearCall() { releaseCall(); }

 /**
  * Only removes the ongoing notification.
  */
 default void refresh() { removeOnGoingNotification(); }

 default int getActiveCallHandleId() { return getChannelId(); }

 default String getTargetNumber() { return getRemoteNumber(); }

 default void showIncomingScreen(int launchType) { startIncomingCallActivity(launchType); }

 int getChannelId();

 void setActiveChannel(int line);

 void stopTimers();

 void releaseCall();

 void startRinging(int line);

 void stopRingtone();

 void showIncomingNotification();

 void startIncomingCallActivity(int launchType);

 void handleIntent(Intent intent);

 void handleActionIntent(Intent intent);

 void ignoreEvent();

 boolean isBusy();

 void notifyBusy();

 boolean isCancelled();

 boolean isEventIgnored(int line);

 void clearSession();

 void finishSession();

 void setLocalHeld(boolean held);

 void setBluetoothConnected(boolean connected);

 boolean isBluetoothAvailable();

 boolean isBluetoothOn();

 void setSpeakerRouting(boolean on);

 void setBluetoothRouting(boolean on);

 void setHeadsetRouting(boolean on);

 void setHoldRouting(boolean on);

 void setRingingRouting(boolean on);

 boolean isRouting(int route);

 boolean isSpeakerRouted();

 default void setAccessMode(CallRecord record) { setCallRecord(record); }

 default CallRecord getAccessMode() { return getCurrentCallInfo(); }

 void sendMessage(int what, int arg, Object obj);

 Object getMessageObject();

 int getCurrentScreen();

 void setCurrentScreen(int screen);

 /**
  * Sets the current screen at once; nothing is held back for later.
  */
 default void setPendingScreen(int screen) { setCurrentScreen(screen); }

 void onDialogClosed();

 boolean isVisitor();

 void setSubscriberNumber(String number);

 void setPermissionDialogShowing(boolean showing);

 boolean isCallServiceActive();

 boolean isServiceActive();

 void setCallServiceFlag(boolean flag);

 default void showNotification(int id, Notification notification) { postNotification(id, notification); }
}
