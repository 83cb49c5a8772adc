/*
 * Runs push-token work in the background through WorkManager. enqueueCallTiming packs a timing
 * string into the work input and queues a single unique request. doWork later reads that string
 * and asks PushCallHelper for the push token. When the token arrives, it saves the token and
 * either starts the push call or starts the settings service with the timing. WorkManager creates
 * the worker through the two-argument constructor.
 */
package com.garrebex.voip.android.sdk050voip.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.garrebex.voip.android.client.push.call.PushCallHelper;

import util.Logger;

/**
 * Push service for FCM
 */
public class FCMPushCallService extends Worker {

    private static final String TAG = "FCMPushCallService";

    /**
     * Key that enqueueCallTiming and doWork share for the timing string in the work input.
     */
    private static final String INPUT_DATA_KEY_PUSH_CALL_TIMING = "push_call_timing";

    /**
     * Constructor
     *
     * @param context The application context
     * @param params Worker parameters
     */
    public FCMPushCallService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Uses the application context for the WorkManager instance; because of REPLACE, only the most
     * recently queued timing is processed while earlier work is still pending.
     */
    public static void enqueueCallTiming(Context context, String timing) {
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        Data input = new Data.Builder()
                .putString(INPUT_DATA_KEY_PUSH_CALL_TIMING, timing)
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(FCMPushCallService.class)
                .setInputData(input)
                .addTag(TAG)
                .build();

		// When work is performed multiple times, replace old work with new work
        workManager.enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        if (input == null) {
            Logger.warn(TAG, "Error on handleWork: intent is null.");
            return Result.failure();
        }

        String timing = input.getString(INPUT_DATA_KEY_PUSH_CALL_TIMING);
        Logger.info(TAG, "doWork timing=[" + timing + "]");
        // The token arrives asynchronously, so doWork reports success as soon as the request is
        // made, and a failure inside the callback is only logged.
        PushCallHelper.fetchToken(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.getException() != null) {
                    // task failed with an exception
                    Logger.warn(TAG, "Failed to getToken: " + task.getException().getMessage());
                } else {
                    String token = task.getResult();
                    PushCallHelper.saveToken(getApplicationContext(), token);

                    // If it is possible to register push, perform registerPushToken.
                    Context context = getApplicationContext();
                    // The push call starts directly only when it is enabled and an account is
                    // stored; otherwise the timing string is passed on so the settings service can
                    // act on it.
                    if (PushCallHelper.isPushCallEnabled(context) && PushCallHelper.hasStoredAccount(context)) {
                        PushCallHelper.startPushCall(context);
                    } else {
                        PushCallHelper.startSendPushCallSettingService(context, timing);
                    }
                }
            }
        });

        return Result.success();
    }
}
