/*
 * Shows the detail of one call-log entry, either an app record through the superclass or, when the
 * intent extra "extra_device_call_log" is true, a device call-log record. In device mode the
 * activity finishes unless both call-log permissions are granted. It also chooses the record id
 * and the icons from the raw call type.
 */
package com.garrebex.voip.android.client;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.altaria.android.ims.call.ImsTypeHolder.CallControlIds;
import com.altaria.android.ims.call.ImsTypeHolder.CallDrawables;
import com.altaria.android.ims.call.client.CallLogItemActivity;

import util.Logger;

import app.carrier.ActivityHost;

public class CommonCallLogItemActivity extends CallLogItemActivity {

	private static final String TAG = "CommonCallLogItemActivity";

	/**
	 * Set from the intent in `onCreate`, before `super.onCreate`, so the overrides below already
	 * see it.
	 */
	private boolean deviceCallLogMode;

	private boolean hasPermissionReadCallLogs() {
		// Both of the first two entries of `CALL_LOG_PERMISSIONS` must be granted.
		String[] parmissions = ActivityHost.CALL_LOG_PERMISSIONS;
		boolean ret = ContextCompat.checkSelfPermission(this, 
				parmissions[0]) == PackageManager.PERMISSION_GRANTED
			&& ContextCompat.checkSelfPermission(this, 
				parmissions[1]) == PackageManager.PERMISSION_GRANTED;
		Logger.debug(TAG, "hasPermissionReadCallLogs: granted=[" + ret + "]");

		return ret;
	}

	@Override
	protected long getRecordId() {
		long ret;
		if (false == deviceCallLogMode) {
			ret = super.getRecordId();
		} else {
			// In device mode, only types 1, 2 and 3 return the item's id; any other type gives 0.
			switch (callItem.getType()) {
			case 1:
			case 2:
			case 3:
				ret = callItem.getId();
				break;
			default:
				ret = 0;
				break;
			}

		}

		return ret;
	}

	@Override
	protected void updateIcons()
	{
		if (false == deviceCallLogMode) {
			super.updateIcons();
			return;
		}

		ImageView ivCallState = (ImageView)findViewById(CallControlIds.detailCallStateIcon());
		ImageView ivCallType = (ImageView)findViewById(CallControlIds.detailCallTypeIcon());
		LinearLayout llCallType = (LinearLayout)findViewById(CallControlIds.detailCallTypeLayout());

		int callType = callItem.getType();
		switch(callType) {
		// 1, 2 and 3 match the platform `CallLog.Calls` incoming, outgoing and missed type values.
		// Any other type is drawn like an incoming call.
		case 1:
			ivCallState.setImageResource(CallDrawables.incomingCall());
			ivCallType.setImageResource(CallDrawables.callTypeBadge());
			llCallType.setVisibility(View.VISIBLE);
			break;
		case 2:
			ivCallState.setImageResource(CallDrawables.outgoingCall());
			ivCallType.setImageResource(CallDrawables.callTypeBadge());
			llCallType.setVisibility(View.VISIBLE);
			break;
		case 3:
			// Missed calls hide the type badge and the extra type view, but keep the layout
			// visible.
			ivCallState.setImageResource(CallDrawables.missedCall());
			ivCallType.setVisibility(View.INVISIBLE);
			llCallType.setVisibility(View.VISIBLE);
			findViewById(CallControlIds.detailCallTypeExtra()).setVisibility(View.INVISIBLE);
			break;
		default:
			ivCallState.setImageResource(CallDrawables.incomingCall());
			ivCallType.setImageResource(CallDrawables.callTypeBadge());
			llCallType.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		deviceCallLogMode = intent.getBooleanExtra("extra_device_call_log", false);

		if (deviceCallLogMode) {
			boolean isCallLogPermissionGranted = hasPermissionReadCallLogs();
			if (!isCallLogPermissionGranted) {
				// `finish` only marks the activity to close, so `super.onCreate` below still runs
				// as `onCreate` requires.
				finish();
			}
		}

		super.onCreate(savedInstanceState);
	}

}
