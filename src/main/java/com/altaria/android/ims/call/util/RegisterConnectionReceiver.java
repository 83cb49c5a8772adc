/*
 * A relay with no handling of its own: each matching broadcast is passed unchanged, with the same
 * context, to whatever receiver the tracker currently holds.
 */
package com.altaria.android.ims.call.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.agc.CallStateTracker;

import app.ims.ServiceActions;

import util.Logger;

/**
 * Forwards registration and connection state broadcasts to the receiver
 * held by the call state tracker.
 */

public class RegisterConnectionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Logger.debug("RegisterConnectionReceiver", "onReceive");
		
		// Only these two actions are relayed. Any other action, a missing tracker instance or a
		// null receiver ends the call without doing anything.
		if (ServiceActions.UPDATE_REGISTERING_ACTION.equals(intent.getAction())
				|| ServiceActions.CONNECTION_STATE_UPDATED_ACTION.equals(intent.getAction())) {

			CallStateTracker sch = CallStateTracker.getInstance();

			if (sch != null) {
				BroadcastReceiver r = sch.getConnectionReceiver();
				if (r != null) {
					r.onReceive(context, intent);
				}
			}
		}
	}
}
