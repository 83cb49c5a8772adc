/*
 * Singleton state 0200 that switches to idle as soon as it is entered. A bound service intent is
 * handed to the context, and a URI moves to outgoing bind wait. A call-ID change acquires the
 * keyguard and moves to bus connecting.
 */
package app.call.state;

import android.content.Intent;
import android.view.KeyEvent;

import app.call.resolver.SettingsHelper;
import bus.SpecTable;
import util.Logger;

// State 0200
public class OutgoingBindState extends CallState {
	private static OutgoingBindState instance;

	public static CallState getInstance() {
		if (instance == null) {
			instance = new OutgoingBindState();
			Logger.debug("CallActivity#State0200", "create");
		}
		return instance;
	}

	@Override
	public boolean onKeyDown(CallContext context, KeyEvent event) {
		// Returning true consumes the key. Back is always consumed, and search only when the spec
		// check on the current settings value reports true.
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				return true;
			case KeyEvent.KEYCODE_SEARCH:
				return SpecTable.isNcomFmc(SettingsHelper.getSettingValue(context.getParent()));
			default:
				return false;
		}
	}

	@Override
	public String getStateCode() {
		return "0200";
	}

	@Override
	public String getStateDescription() {
		return "Outgoing - BindWating";
	}

	@Override
	public String getStateTag() {
		return "CallActivity#State" + getStateCode();
	}

	/* 状態をIdleにする */
	@Override
	public void onEnter(CallContext context) {
		context.changeState(IdleState.getInstance());
	}

	@Override
	public void onServiceBound(CallContext context, Intent intent) {
		context.handleIntent(intent);
	}

	@Override
	public void onUriReceived(CallContext context, String data) {
		context.changeState(OutgoingBindWaitState.getInstance());
	}

	@Override
	public void onCallIdChanged(CallContext context, String num) {
		context.getActivity().acquireKeyGuard();
		context.changeState(OutgoingBusConnectingState.getInstance());
	}

}
