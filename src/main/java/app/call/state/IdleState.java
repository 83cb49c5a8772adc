/*
 * Singleton idle state 0000. Pausing moves to outgoing bind, a received URI moves to bus
 * connected, and an incoming call is started through the shared common steps.
 */
package app.call.state;

import app.zaldavan.CallHandle;
import util.DeviceProfile;
import util.Logger;

// State 0000
public class IdleState extends CallState {
	private static IdleState instance;

	public static CallState getInstance() {
		if (instance == null) {
			instance = new IdleState();
			Logger.debug("CallActivity#State0000", "create");
		}
		return instance;
	}

	@Override
	public String getStateCode() {
		return "0000";
	}

	@Override
	public String getStateDescription() {
		return "Idle";
	}

	@Override
	public String getStateTag() {
		return "CallActivity#State" + getStateCode();
	}

	@Override
	public void onPause(CallContext context) {
		context.changeState(OutgoingBindState.getInstance());
	}

	@Override
	public void onUriReceived(CallContext context, String data){
		context.changeState(BusConnectedState.getInstance());
	}

	@Override
	public void onIncomingCall(CallContext context, CallHandle handle) {
		CallStateCommon common = context.getCommon();
		if (common.startIncomingCall(context, handle)) {
			// 着信成功
			context.setPending(false);

			// Unlike in BusConnectedState, ringing through onAnswer starts before the notification
			// is shown on SDK 29 or later.
			if (DeviceProfile.isSdk29OrLater(context.getParent())) {
				common.onAnswer(context, 0);
				context.showIncomingNotification();
			} else {
				context.showIncomingScreen(0);
			}

			context.changeState(IncomingBindWaitState.getInstance());
		} else {
			// 着信失敗
			Logger.warn("CallActivity#State0000", "failed to incoming call");
			context.setPending(false);
			// A failed start leaves the context in this same idle state.
			context.changeState(getInstance());
		}
	}

}
