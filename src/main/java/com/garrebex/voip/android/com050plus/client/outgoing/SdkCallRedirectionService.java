/*
 * Call-redirection hook (API 29 and up) that the system calls for every outgoing call. The dialled
 * number is offered to the same handling used by the broadcast receiver, with no delay. If the app
 * consumes the call, the system call is cancelled; otherwise it goes ahead unchanged. One of the
 * two helpers is called on every path.
 */
package com.garrebex.voip.android.com050plus.client.outgoing;

import android.annotation.TargetApi;
import android.net.Uri;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;

import androidx.annotation.NonNull;

import app.prefs.CallCancelHelper;
import app.prefs.OutgoingCallUtils;
import app.prefs.CallPlacer;

import util.Logger;

@TargetApi(29)
public class SdkCallRedirectionService extends CallRedirectionService {

	@Override
	public void onPlaceCall(@NonNull Uri handle, @NonNull PhoneAccountHandle initialPhoneAccount,
			boolean allowInteractiveResponse)
	{
		// Example: "tel:0312" gives "0312". The same value is passed as both the result number and
		// the phone-number extra.
		String numberToCall = (handle != null)? handle.getSchemeSpecificPart(): null;
		Logger.trace("SdkCallRedirectionService", "onPlaceCall uri: " + handle);

		boolean wasConsumed = OutgoingCallUtils.handleNewOutgoingCall(this, numberToCall, numberToCall, 0L);
		if (wasConsumed) {
			Logger.trace("SdkCallRedirectionService", "cancelCall");
			CallCancelHelper.cancelCall(this);
		}
		else {
			Logger.trace("SdkCallRedirectionService", "placeCallUnmodified");
			CallPlacer.placeCallUnmodified(this);
		}
	}

}
