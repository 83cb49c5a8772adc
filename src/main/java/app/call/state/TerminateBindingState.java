/*
 * Terminate state that waits for the service binding: once bound, it shows the end cause, drops
 * the ongoing notification and starts the end-call action after a delay computed from the
 * CallResult, while timer 5 finishes the context if it fires before the bind. A new incoming call
 * instead cancels timer 5 and moves to IncomingBindWaitState.
 */
package app.call.state;

import android.content.Intent;

import app.zaldavan.CallHandle;
import util.DeviceProfile;
import util.Logger;

public class TerminateBindingState
	extends CallState
{

	private static TerminateBindingState instance = null;

	public static CallState getInstance(){

		if(instance == null){

			instance = new TerminateBindingState();

			Logger.info("CallActivity#State0900", "create");

		}

		return instance;

	}

	@Override
	public String getStateCode(){

		return "0900";

	}

	@Override
	public String getStateDescription(){

		return "Terminate - BindWating";

	}

	@Override
	public String getStateTag(){

		return "CallActivity#State0900";

	}

	@Override
	public void onServiceBound(CallContext context, Intent intent){

		context.cancel(5);

		CallUi ui = context.getUi();

		// getUi() is dereferenced without a check, so the screen must exist by the time the
		// service binds.
		ui.updateCauseText(context.getResult(), context.getCurrentCallInfo());

		context.removeOnGoingNotification();

		ui.wakeupScreen(false);

		ui.allowTurnOffScreen();

		CallStateCommon event = context.getEvent();

		int delay = event.getCloseDelay(context,
		                           context.getResult());

		event.endCallAction(context,
		           context.getCallType(),
		           delay,
		           0);

	}

	@Override
	public void onIncomingCall(final CallContext context, CallHandle connection){

		context.cancel(5);

		CallStateCommon event = context.getEvent();

		if(!event.startIncomingCall(context,
		                            connection)){

			Logger.warn("CallActivity#State0900", "failed to incoming call");

			context.setState(IdleState.getInstance());

			return;

		}

		// On SDK 29 or later the activity is shown and the call answered at once; earlier versions
		// only record launch type 0 before waiting for the bind.
		if(DeviceProfile.isSdk29OrLater(context.getParent())){

			context.showCallActivity();

			event.onAnswer(context, 0);

		}else{

			context.setCallActivityLaunchType(0);

		}

		context.setState(IncomingBindWaitState.getInstance());

	}

	@Override
	public void onTimeout(CallContext context, int id, int ch){

		if(id == 5){

			context.done();

		}

	}

}
