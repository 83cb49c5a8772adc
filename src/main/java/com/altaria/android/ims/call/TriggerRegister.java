/*
 * A WorkManager worker that tries to get the IMS service to register by checking a series of
 * conditions and starting the service when they all pass. enqueueWorker schedules one run, and
 * doWork sets the static registering flag around doRegisterWork, which calls tryRegister and then
 * waits one second. tryRegister reads the call and service resolvers from SessionCache keys 2 and
 * 1 through SpitzApplication. It also casts the application context, so the app must run as
 * SpitzApplication.
 */
package com.altaria.android.ims.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garrebex.voip.android.client.push.call.PushCallHelper;
import app.ims.ServiceActions;
import app.ims.ServiceResolver;
import app.ims.SettingsHandler;
import app.call.resolver.CallServiceResolver;
import util.Logger;
import util.SdkCompat;

public class TriggerRegister extends Worker implements ServiceActions {

    /**
     * Volatile so the check in WakefulTriggerRegister.startWakefulWork, which may run on another
     * thread, sees the current value. It is true only while doWork runs, not while a request is
     * only queued.
     */
    public static volatile boolean registering;

    public TriggerRegister(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Returns false when the activity's manifest entry has no meta-data, lacks that boolean key,
     * or cannot be found.
     */
    public static boolean isTriggerRegisterEnabled(Activity activity) {
        try {
            Bundle metaData = SdkCompat.getActivityInfo(activity.getPackageManager(), activity.getComponentName(), PackageManager.GET_META_DATA)
                    .metaData;
            return metaData != null && metaData.getBoolean("com.garrebex.voip.android.trigger_registring");
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("TriggerRegister", "This Activity name is not found.", e);
            return false;
        }

    }

    /**
     * Each call enqueues a new, separate one-time request with no unique name, so repeated calls
     * can queue several runs. The class parameter lets subclasses schedule themselves.
     */
    public static void enqueueWorker(Context context, Class<? extends Worker> workerClass) {
        WorkRequest workRequest = OneTimeWorkRequest.from(workerClass);
        WorkManager.getInstance(context).enqueue(workRequest);

    }

    /**
     * The one-second wait runs after the attempt whatever its result, and an interrupt just ends
     * the wait early.
     */
    protected void doRegisterWork() {
        tryRegister();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns true only when a restart or start intent was actually sent. The checks run in order
     * (call permission, push call, the integer setting, binding, readiness, finishing flag), and
     * the first one that fails logs and returns false.
     */
    protected boolean tryRegister() {
        Context context = this.getApplicationContext();
        SpitzApplication application = (SpitzApplication) context;
        CallServiceResolver callServiceResolver = (CallServiceResolver) SpitzApplication.getServiceObject(2);
        ServiceResolver serviceResolver = (ServiceResolver) SpitzApplication.getServiceObject(1);
        if (!callServiceResolver.isCallPermitted(context)) {
            Logger.warn("TriggerRegister", "Not contracted.");
            return false;
        } else if (PushCallHelper.isPushCallEnabled(context)) {
            Logger.warn("TriggerRegister", "Push call is enabled.");
            return false;
        } else {
            int flagTryRegisterTimer = SettingsHandler.getIntSettingStatic(context, "beagle", 0x110014);
            // A negative setting stops the attempt. Zero, which is also the default when the
            // setting is absent, and any positive value let it continue.
            if (flagTryRegisterTimer < 0) {
                Logger.warn("TriggerRegister", flagTryRegisterTimer + " is illegal value.");
                return false;
            } else if (!application.isImsServiceBound()) {
                Logger.warn("TriggerRegister", "ImsService is unbound.");
                Intent intent = serviceResolver.createRestartIntent(context);
                if (intent != null) {
                    serviceResolver.startForegroundServiceCompat(context, intent);
                    application.bindIms();
                    return true;
                }
                return false;
            } else if (!application.isReadyToRegister()) {
                Logger.warn("TriggerRegister", "ImsService is Busy, ignore Try Register");
                return false;
            } else if ((Boolean) SpitzApplication.getServiceObject(7)) {
                Logger.warn("TriggerRegister", "Application is finishing.");
                return false;
            } else {
                Intent intent = serviceResolver.createStartIntent(context);
                serviceResolver.startForegroundServiceCompat(context, intent);
                return true;
            }
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        Logger.debug("TriggerRegister", "doWork");
        registering = true;
        this.doRegisterWork();
        registering = false;
        return ListenableWorker.Result.success();
    }
}
