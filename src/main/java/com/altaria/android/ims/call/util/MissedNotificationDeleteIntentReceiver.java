/*
 * On each broadcast, clears missed-call notification state through NotificationUtil, choosing the
 * clearing mode the call service reports.
 */
package com.altaria.android.ims.call.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.call.resolver.CallServiceResolver;

import app.agc.NotificationUtil;

import util.Logger;

import app.locator.SessionCache;

public class MissedNotificationDeleteIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ( Logger.isVerboseEnabled() ) {
            Logger.verbose("MissedNotificationDeleteIntentReceiver", "onReceive");
        }

        CallServiceResolver imsService = (CallServiceResolver) SessionCache.getEntry(2);
        // In individual mode, the call_log_id extra picks the notification to clear, and a null
        // intent or missing extra passes -1. Otherwise, the whole grouped missed count is reset.
        if ( imsService.isIndividualNotification() ) {
            // Individual notification 対応
            NotificationUtil.clearMissedNotificationById(context, intent != null ? intent.getLongExtra("call_log_id", -1L) : -1L);
        } else {
            // グルーピング通知 対応
        	NotificationUtil.resetMissedCount(context);
        }
    }
}
