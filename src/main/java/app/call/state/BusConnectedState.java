/*
 * Lazily created singleton for state 0100, which an idle context enters when it receives a URI.
 * Pausing moves it to outgoing bind wait. An incoming call goes to incoming bind wait when it
 * starts, or back to idle when it does not.
 */
package app.call.state;

import app.zaldavan.CallHandle;
import util.DeviceProfile;
import util.Logger;

// State 0100
public class BusConnectedState extends CallState {
	private static BusConnectedState instance;

	/**
	 * The instance is created and logged only on the first call, and later calls return the same
	 * object.
	 */
	public static CallState getInstance() {
		if (instance == null) {
			instance = new BusConnectedState();
			Logger.debug("CallActivity#State0100", "create");
		}
		return instance;
	}

	@Override
	public String getStateCode() {
		return "0100";
	}

	@Override
	public String getStateDescription() {
		return "Bus connected";
	}

	@Override
	public String getStateTag() {
		return "CallActivity#State" + getStateCode();
	}

	@Override
	public void onPause(CallContext context) {
		context.changeState(OutgoingBindWaitState.getInstance());
	}

	//
	// 着信
	//
	@Override
	public void onIncomingCall(CallContext context, CallHandle handle) {
		CallStateCommon common = context.getCommon();
		if (common.startIncomingCall(context, handle)) {
			// 着信成功
			context.setPending(false);

			// On SDK 29 or later, a notification is shown and ringing begins at once through
			// onAnswer on channel 0. Older devices show the full incoming screen instead.
			if (DeviceProfile.isSdk29OrLater(context.getParent())) {
				context.showIncomingNotification();
				common.onAnswer(context, 0);
			} else {
				context.showIncomingScreen(0);
			}

			context.changeState(IncomingBindWaitState.getInstance());
		} else {
			// 着信失敗
			Logger.warn("CallActivity#State0100", "failed to incoming call");
			context.setPending(false);
			context.changeState(IdleState.getInstance());
		}
	}

}
