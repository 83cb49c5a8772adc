/*
 * Handles outgoing-call broadcasts. It logs the current result data and the EXTRA_PHONE_NUMBER,
 * then asks OutgoingCallUtils whether the app takes over the call, passing the configured delay
 * timeout. When the app takes the call, clearing the result data removes the number that the rest
 * of the ordered broadcast would dial.
 */
package com.garrebex.voip.android.com050plus.client.outgoing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.prefs.OutgoingCallUtils;

import util.Logger;

public class OutgoingCallReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String numberToCall = getResultData();
        String phoneNumber = intent.getStringExtra(
                    Intent.EXTRA_PHONE_NUMBER);
        Logger.info("OutgoingCallReceiver",
                "Received [" + action + "]. getResultData()=[" + numberToCall
                        + "], EXTRA_PHONE_NUMBER=[" + phoneNumber + "]");

        if (OutgoingCallUtils.handleNewOutgoingCall(context, numberToCall, phoneNumber,
                OutgoingCallUtils.getCallDelayTimeout(context))) {
            setResultData(null);
        }
    }
}
