/*
 * Runs as a WorkManager job that fetches version information, passes it to the trigger named in
 * the input data, and schedules the next check, holding a wake lock while it works.
 */
package com.garrebex.voip.android.com050plus.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.version.VersionInfo;

import util.Logger;
import util.WakeLockManager;

public class VersionCheckService extends Worker {

    public VersionCheckService(@NonNull Context context,
                               @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Held only during doWork; the null checks make acquire and release each act at most once per
     * hold.
     */
    private WakeLockManager wakeLock = null;

    private void acquireWakeLock(Context context) {
        if (wakeLock != null) {
            return;
        }
        wakeLock = WakeLockManager.createInstance(context);
        wakeLock.acquire("VersionCheckService", 0);
        Logger.debug("VersionCheckService", "acquired PARTIAL_WAKE_LOCK");
    }

    private void releaseWakeLock() {
        if (wakeLock == null) {
            return;
        }
        wakeLock.release("VersionCheckService", 0);
        wakeLock = null;
        Logger.debug("VersionCheckService", "released PARTIAL_WAKE_LOCK");
    }

    @Override
    public Result doWork() {
        Logger.debug("VersionCheckService", "doWork");
        Context context = getApplicationContext();
        acquireWakeLock(context);

        final Data inputData = getInputData();
        // A missing action reads as Integer.MIN_VALUE, which matches no case, so the job only
        // releases the lock and reports success.
        final int action = inputData.getInt("action", Integer.MIN_VALUE);

        switch (action) {
            // Run a version check
            case 1:
                VersionChecker checker = new VersionChecker(context);

                final VersionInfo info = checker.fetchVersionInfo();

                if (info != null) {
                    Logger.debug("VersionCheckService", info.toString());

                    String trigger = inputData.getString("trigger");

                    // The trigger string must name a CheckTrigger constant, or valueOf throws.
                    VersionChecker.CheckTrigger t =
                            VersionChecker.CheckTrigger.valueOf(trigger);

                    t.evaluate(getApplicationContext(), info);
                }

                // The next check is scheduled even when the fetch returned null, so one failed
                // fetch does not end the cycle.
                VersionChecker.scheduleNextCheck(context);
                break;

            default:
        }

        releaseWakeLock();

        // Always reports success, so WorkManager never retries a failed fetch on its own.
        return Result.success();
    }
}
