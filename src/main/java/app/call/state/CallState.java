/*
 * Base of the call state machine: each hook receives the CallContext and, unless a subclass
 * overrides it, only logs that nothing was done, so a state reacts just to the events it
 * overrides. Subclasses supply a code, description and log tag, and toString joins code and
 * description. A few hooks work by default: onRtpSessionEstablished asks the shared
 * CallStateCommon for a route change, onBluetoothConnected switches routing, and several alias
 * hooks forward to another hook so that overriding the target also covers the alias.
 */
package app.call.state;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import app.zaldavan.CallHandle;
import com.altaria.android.ims.call.SpitzApplication;
import util.Logger;

public abstract class CallState 
{

public abstract String getStateCode();

public abstract String getStateDescription();

public abstract String getStateTag();

public void onInitialize(CallContext context){

Logger.warn(getStateTag(), "do nothing");

}

public void onMicPermissionChanged(CallContext context, boolean isMicPermissionGranted){

Logger.warn(getStateTag(), "onMicPermissionChanged do nothing. isMicPermissionGranted: " + isMicPermissionGranted);

}

public void onServiceBound(CallContext context, Intent intent){

Logger.warn(getStateTag(), "do nothing");

}

public void onEnter(CallContext context){

Logger.warn(getStateTag(), "do nothing");

}

public void onAcceptCall(CallContext context){

Logger.warn(getStateTag(), "do nothing");

}

public void onResume(CallContext context){

Logger.warn(getStateTag(), "do nothing");

}

public void onPause(CallContext context){

Logger.warn(getStateTag(), "do nothing");

}

public void onStop(CallContext context){

Logger.warn(getStateTag(), "do nothing");

}

public void onRetry(CallContext context){

Logger.warn(getStateTag(), "do nothing");

}

public void onDestroy(CallContext context){

Logger.warn(getStateTag(), "do nothing");

}

public void onEvent(CallContext context, CallHandle connection){

Logger.warn(getStateTag(), "do nothing");

}

/**
 * The default false leaves the key unhandled; DisconnectingState overrides this and returns true
 * to consume the search key.
 */
public boolean onKeyDown(CallContext context, KeyEvent key){

Logger.warn(getStateTag(), "do nothing");

return false;

}

/**
 * Both menu hooks default to false, and hasVisibleMenu returns whatever this gives.
 */
public boolean onCreateMenu(CallContext context, Menu menu){

Logger.warn(getStateTag(), "do nothing");

return false;

}

public boolean onMenuItemSelected(CallContext context, MenuItem item){

Logger.warn(getStateTag(), "do nothing");

return false;

}

public void onBackPressed(CallContext context){

Logger.warn(getStateTag(), "do nothing");

}

public void onFocusChanged(CallContext context, boolean isFocused){

Logger.warn(getStateTag(), "do nothing");

}


public void onIncomingCall(CallContext context, CallHandle connection){

Logger.warn(getStateTag(), "do nothing");

}
public void onConnectionChanged(CallContext context, boolean isConnected){

Logger.warn(getStateTag(), "do nothing");

}
public void onCallHold(CallContext context, int line, boolean isHeld){

Logger.warn(getStateTag(), "do nothing");

}

public void onAudioRouteChanged(CallContext context, boolean isSpeakerOn){

Logger.warn(getStateTag(), "do nothing");

}

/**
 * Logs at debug level, unlike the other no-op hooks, which log at warn.
 */
public void onRtpError(CallContext context, int line, int stog, int type){

Logger.debug(getStateTag(), "do nothing");

}

public void onUriReceived(CallContext context, String uri){

Logger.warn(getStateTag(), "do nothing");

}

public void onCallIdChanged(CallContext context, String callId){

Logger.warn(getStateTag(), "do nothing");

}

public void onCallRejected(CallContext context, int stog){

Logger.warn(getStateTag(), "do nothing");

}

public void onRingStarted(CallContext context, int mediaType){

Logger.warn(getStateTag(), "do nothing");

}

public void onRingStopped(CallContext context, int mediaType){

Logger.warn(getStateTag(), "do nothing");

}

public void onHoldRequest(CallContext context, int type){

Logger.warn(getStateTag(), "do nothing");

}

public void onSpeakerChanged(CallContext context, boolean isSpeakerOn){

Logger.warn(getStateTag(), "do nothing");

}

public void onChannelEvent(CallContext context, int what, int arg){

Logger.warn(getStateTag(), "do nothing");

}

public void onSessionClosed(CallContext context, int line){

Logger.warn(getStateTag(), "do nothing");

}

public void onCallAnswered(final CallContext context, int mediaType){

Logger.warn(getStateTag(), "do nothing");

}

public void onCallFailed(CallContext context, int reason, int cause, String reasonString){

Logger.warn(getStateTag(), "do nothing");

}

/**
 * Three-argument timeout, also reached through onTimerFired; the two-argument onTimeout below is a
 * separate hook and does not forward here.
 */
public void onTimeout(CallContext context, int id, int ch)
{
Logger.warn(getStateTag(), "do nothing");
}

/**
 * For example, DisconnectingState prints as "0910 Terminate - Disconnecting".
 */
@Override
public String toString(){

return getStateCode() 
+ " " 
+ getStateDescription();

}

/**
 * Runs for every state that does not override it, passing the line on to
 * CallStateCommon.sendRouteChange.
 */
public void onRtpSessionEstablished(CallContext context, int line){

Logger.info(getStateTag(),
"onRTPSessionEstablished ch=[" 
+ line 
+ "]");

context
	.getEvent()
	.sendRouteChange(context, line);

}

public void onBluetoothConnected(CallContext context, boolean isConnected){

// The service object under key 14 is unboxed as a Boolean; when it is false the event is only
// logged and routing stays as it is.
if(!(Boolean) SpitzApplication.getServiceObject(14)){

Logger.warn(getStateTag(), "do nothing");

}else{

Logger.warn(getStateTag(),
"onSessionBluetoothConnected connected=[" 
+ isConnected 
+ "], isSpeakerOn=[" 
+ context.isSpeakerOn() 
+ "]");

// Connected selects routing 3 and disconnected routing 2 on the CallControl; the speaker flag is
// logged but plays no part in picking the route.
if(isConnected){

context
	.getCallControl()
	.setRouting(3);

}else{

context
	.getCallControl()
	.setRouting(2);

}

}


}

 public void onTimerCleared(CallContext context, int id){

  Logger.warn(getStateTag(), "do nothing");
  
  }
 
 public void onMessage(CallContext context, 
		 int what, 
		 int arg,
		 String remote){
	  
	 Logger.warn(getStateTag(), "do nothing");
	  
 }

 public void onTimeout(CallContext context, int ch){
  Logger.warn(getStateTag(), "do nothing");
 }

 public void onUnhold(CallContext context, int ch){
  Logger.warn(getStateTag(), "do nothing");
 }

 /**
  * Overriding the three-argument onTimeout is enough to handle timers that arrive here.
  */
 public void onTimerFired(CallContext context, int id, int ch){
  onTimeout(context, id, ch);
 }

 /**
  * Forwards the uri to onUriReceived; onOutgoing likewise passes its argument to onCallIdChanged
  * as the call id.
  */
 public void onBusConnected(CallContext context, String uri){
  onUriReceived(context, uri);
 }

 public void onOutgoing(CallContext context, String uri){
  onCallIdChanged(context, uri);
 }

 public boolean hasVisibleMenu(CallContext context, Menu menu){
  return onCreateMenu(context, menu);
 }

 public void onRegistered(CallContext context){
  Logger.warn(getStateTag(), "do nothing");
 }

 public void onTerminate(CallContext context){
  Logger.warn(getStateTag(), "do nothing");
 }

 public void onCancel(CallContext context){
  Logger.warn(getStateTag(), "do nothing");
 }

 public void onReleased(CallContext context){
  Logger.warn(getStateTag(), "do nothing");
 }

}
