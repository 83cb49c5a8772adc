/*
 * Lazily created singleton state for a call that is ending: entering it cancels timers 1 and 2,
 * hands over to IdleState and finishes through done(). Its other hooks still act if the context
 * calls them: timer 1 re-enables noise suppression on its line, timers 2 and 5 finish, a service
 * bind updates the end screen, and a new incoming call restarts the incoming path.
 */
package app.call.state;

import android.content.Intent;
import android.view.KeyEvent;

import app.call.dialog.LeadingRtp;
import app.call.resolver.SettingsHelper;
import app.zaldavan.CallHandle;
import bus.SpecTable;
import util.DeviceProfile;
import util.Logger;

public class DisconnectingState
	extends CallState
{

	private static DisconnectingState instance = null;

	public static CallState getInstance(){

		if(instance == null){

			instance = new DisconnectingState();

			Logger.info("CallActivity#State0910", "create");

		}

		return instance;

	}

	@Override
	public String getStateCode(){

		return "0910";


	}

	@Override
	public String getStateDescription(){

		return "Terminate - Disconnecting";

	}

	@Override
	public String getStateTag(){

		return "CallActivity#State0910";

	}

	/**
	 * Timers 1 and 2 are cancelled first, so neither fires after the hand-over to IdleState.
	 */
	@Override
	public void onEnter(CallContext context){

		context.cancel(2);
		context.cancel(1);

		context.setState(IdleState.getInstance());

		context.done();

	}

	@Override
	public void onTimeout(CallContext context, int id, int ch){

		if(id == 1){
			context.getConnection(ch).enableNoiseSuppress();
		}else if(id == 2){
			context.done();
		}else if(id == 5){
			context.done();
		}
	}

	@Override
	public void onServiceBound(CallContext context, Intent intent){

		CallUi ui = context.getUi();

		if(ui != null){

			ui.syncCurrentScreen();

			ui.updateCauseText(context.getResult(),
			                   context.getCurrentCallInfo());

			ui.wakeupScreen(false);

			ui.allowTurnOffScreen();

		}

		// Timer 5 is cancelled only after the screen update, and done() follows only when
		// isRunning() is false.
		context.cancel(5);

		context.removeOnGoingNotification();

		if(!context.isRunning()){

			Logger.warn("CallActivity#State0910", "onBinded context is finished. finish CallActivity");

			context
				.done();

		}

	}

	@Override
	public void onIncomingCall(final CallContext context,
	                           CallHandle connection){

		// Clearing timers 1 and 2 first keeps timer 2 from finishing the context while the new
		// call is set up.
		context.cancel(2);
		context.cancel(1);

		CallStateCommon dispatcher = context.getEvent();

		if(!dispatcher.startIncomingCall(context, connection)){

			Logger.warn("CallActivity#State0910", "failed to incoming call");

			context.setState(IdleState.getInstance());

			return;

		}

		if(context.getUi() != null){

			context.getUi().bringToFront();

		}

		dispatcher.incomingCall(context);

		if(DeviceProfile.isSdk29OrLater(context.getParent())){

			context.showCallActivity();

		}

		LeadingRtp p = context.getAudioRouter();
		p.startLeadingRtp(false, context.getServiceResolver().getLocalAddress(context.getParent()));

		long d = p.getIntervalC();

		if(d > 0){

			if(DeviceProfile.isSdk29OrLater(context.getParent())){

				dispatcher.onAnswer(context, 0);

			}

			context.schedule(3,
			                 0,
			                 context.getAudioRouter().getIntervalC());

			context.setState(IncomingWaitSessionState.getInstance());

		}else{

			dispatcher.onAnswer(context, 0);

			context.setState(IncomingAnswerWaitingState.getInstance());

		}

	}

	@Override
	public boolean onKeyDown(CallContext context, KeyEvent key){

		if(key.getKeyCode() != KeyEvent.KEYCODE_SEARCH){

			return false;

		}

		// the search key is consumed when the settings restrict it
		if(SpecTable.isNcomFmc(SettingsHelper.getSettingValue(context.getParent()))){

			return true;

		}

		return false;

	}

}
