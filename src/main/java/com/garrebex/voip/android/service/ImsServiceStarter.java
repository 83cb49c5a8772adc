/*
 * Pairs the shared IMS service starter with ServiceRecovery: the recovery alarm is scheduled or
 * cancelled alongside each start decision, and intents carrying the recovery action go to recovery
 * instead of the parent receiver.
 */
package com.garrebex.voip.android.service;

import android.content.Context;
import android.content.Intent;

import app.locator.AppConfig;
import recovery.ServiceRecovery;

public class ImsServiceStarter extends com.altaria.android.ims.core.service.ImsServiceStarter {

    private static final String recoveryAction = AppConfig.permissionBase + "SERVICE_RECOVERY";

    /**
     * Builds an explicit intent aimed at this receiver, which onReceive recognises by its action.
     */
    public static Intent createRecoveryIntent(Context context) {
        return new Intent(recoveryAction, null, context, ImsServiceStarter.class);
    }

    @Override
    protected void startOrSkip(Context context, boolean startService) {
        super.startOrSkip(context, startService);

        if (startService) {
            ServiceRecovery.scheduleAlarm(context);
        } else {
            ServiceRecovery.cancelAlarm(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (recoveryAction.equals(intent.getAction()))
            ServiceRecovery.startRecovery(context);
        else
            super.onReceive(context, intent);
    }
}
