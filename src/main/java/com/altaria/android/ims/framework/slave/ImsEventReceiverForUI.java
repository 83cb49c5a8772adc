/*
 * Forwards the notice broadcast to the receiver owned by the SlaveBusMgr stored as the extra of
 * the AppConfig in SessionCache entry 10, where SlaveBusMgr.start3 places itself on SDK 34 and
 * later instead of registering a receiver.
 */
package com.altaria.android.ims.framework.slave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.enabler.NoticeIntents;

import app.locator.AppConfig;
import app.locator.SessionCache;

public class ImsEventReceiverForUI extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Other actions are ignored. With no AppConfig, or an extra that is not a SlaveBusMgr, the
        // intent is dropped without any logging.
        if (NoticeIntents.action.equals(action)) {
            AppConfig appConfig = (AppConfig) SessionCache.getEntry(10);

            if (appConfig != null) {
                Object obj = appConfig.getExtra();

                if (obj instanceof SlaveBusMgr) {
                    SlaveBusMgr slaveMgr = (SlaveBusMgr) obj;

                    if (slaveMgr != null) {
                        SlaveBusMgr.SlaveBroadcastReceiver receiver = slaveMgr.getReceiver();

                        if (receiver != null) {
                            receiver.onReceive(context, intent);
                        }
                    }
                }
            }
        }
    }
}
