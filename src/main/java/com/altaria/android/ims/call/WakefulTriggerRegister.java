/*
 * A TriggerRegister subclass that holds wake locks around the registration attempt.
 * startWakefulWork enqueues this worker and acquires the "WakefulService" lock unless a run is
 * already executing, and doWork releases that lock after the parent's work finishes. When
 * tryRegister sends an intent, a second "TryRegistering" lock is held for five seconds and
 * released by a timer, covering the service start that follows.
 */
package com.altaria.android.ims.call;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.util.Timer;
import java.util.TimerTask;

import util.Logger;
import util.WakeLockManager;

public class WakefulTriggerRegister extends TriggerRegister {

    /**
     * Releases the lock that startWakefulWork acquired, so the two calls are meant to come in
     * pairs.
     */
    public static void completeWakefulWork() {
        Logger.debug("WakefulTriggerRegister", "completeWakefulService");
        WakeLockManager.getInstance().release("WakefulTriggerRegister:WakefulService", 0);
    }

    public static void startWakefulWork(Context context) {
        Logger.debug("WakefulTriggerRegister", "startWakefulService");
        // Only a run that is already executing blocks a new one. A request that is queued but not
        // yet running does not set the flag, so back-to-back calls can enqueue twice.
        if (!TriggerRegister.registering) {
            TriggerRegister.enqueueWorker(context, WakefulTriggerRegister.class);
            WakeLockManager.createInstance(context).acquire("WakefulTriggerRegister:WakefulService", 0);
        }

    }

    public WakefulTriggerRegister(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    protected void doRegisterWork() {
        Logger.debug("WakefulTriggerRegister", "handleWork");
        // The extra lock is taken only after tryRegister returns true, that is, after a start or
        // restart intent was sent.
        if (this.tryRegister()) {
            WakeLockManager.createInstance(this.getApplicationContext()).acquire("WakefulTriggerRegister:TryRegistering", 0);
            (new Timer()).schedule(new TimerTask() {
                @Override
                public void run() {
                    WakeLockManager.getInstance().release("WakefulTriggerRegister:TryRegistering", 0);
                }
            }, 5000L);
        }

    }

    @Override
    public ListenableWorker.Result doWork() {
        Logger.debug("WakefulTriggerRegister", "doWork");
        // The release runs after the parent's work, including its one-second wait, so the device
        // stays awake for the whole attempt.
        ListenableWorker.Result result = super.doWork();
        completeWakefulWork();
        return result;
    }
}
