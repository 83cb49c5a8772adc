/*
 * Forwards notice broadcasts to the running MasterBusMgr when that manager has published itself
 * instead of registering a dynamic receiver. It takes the AppConfig in session-cache entry 10,
 * treats its payload as a MasterBusMgr (set by start on SDK 34 and later), and passes the intent
 * to that manager's receiver. Any missing link in that chain silently drops the broadcast.
 */
package com.altaria.android.ims.framework.master;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.enabler.NoticeIntents;

import app.locator.AppConfig;
import app.locator.SessionCache;

public class ImsEventReceiverForService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (NoticeIntents.action.equals(action)) {
            AppConfig appConfig = (AppConfig)SessionCache.getEntry(10);
            if (appConfig == null) {
                return;
            }
            Object obj = appConfig.getPayload();
            // A payload of any other type, or the null that stop leaves behind, counts as no
            // manager.
            MasterBusMgr busMgr = (obj instanceof MasterBusMgr)
                    ? (MasterBusMgr)obj : null;
            if (busMgr == null) {
                return;
            }
            MasterBusMgr.MasterBroadcastReceiver receiver
                    = busMgr.getReceiver();
            if (receiver == null) {
                return;
            } else {
                receiver.onReceive(context, intent);
            }
        }
    }

}
