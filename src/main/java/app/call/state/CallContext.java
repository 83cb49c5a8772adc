package app.call.state;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;

import app.call.dialog.LeadingRtp;
import app.call.resolver.CallServiceResolver;
import app.zaldavan.CallConnection;
import app.zaldavan.CallControl;
import com.altaria.android.ims.call.provider.CallLog2.CallRecord;
import sip.uri.SipUri2;

/**
 * State objects are shared singletons, so all per-call data lives behind this interface and is
 * passed into every state handler.
 */
public interface CallContext {

String getRemoteNumber();

  LeadingRtp getAudioRouter();

  Handler getHandler();

  Caller.Callback getCallbackObject();

  void setRemoteNumber(String phoneNumber);

  int getCallType();

  void setCallType(int type);

  boolean isMuted();

  void setMuted(boolean isMuted);

  boolean isAlerting();

  boolean isRunning();

  /**
   * State handlers call this themselves. Some keep using the context afterwards, such as
   * DisconnectingState calling done() right after.
   */
  void setState(CallState s);

  CallState getState();

  void timeKeep();

  boolean isTimeKeeped();

  void clearTimeKeep();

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
 * The line number is the same channel number that timeouts deliver as ch. DisconnectingState and
 * EndCardState look up the connection with it.
 */
CallConnection getConnection(int line);

void setConnection(CallConnection mConnection, int line);

CallUi getUi();

/**
 * The ids are the ones that come back through CallState.onTimeout. The states here use 1, 2, 3 and
 * 5.
 */
void schedule(int id, int line, long time);

void reschedule(int id, int line, long time);

boolean has(int id);

void cancel(int id);

void done();

boolean isActive();


void setCallActivityLaunchType(int type);

void restart(Intent intent);

public void start(Intent intent);

CallEventDispatcher getEvent();

void setConnected(boolean isConnected);

void setIntent2(Intent intent);

CpuWakeControl getWake();

 
public void setSpeakerphone(boolean speakerOn);


 
void registerCallInfo(CallRecord record);

 
void unregisterCallInfo(CallRecord record);

 
 
Service getParent();

 
 
CallResult getResult();

 
 
long getBindTimeoutInterval();

 
 
boolean hasMessages(int id);

 
 
boolean isLineActive(int line);

 
 
boolean isSpeakerOn();

 
 
CallControl getCallControl();

 
 
CallServiceResolver getServiceResolver();

 
 
SipUri2 getRemoteUri();

 
 
void setRemoteUri(SipUri2 uri);
}
