/*
 * Default retry policy that hands timing to a BackoffTimer built from the current settings, and
 * falls back to fixed delays when no settings are present. setSettings must be called first
 * because it creates the timer, and a success result resets the timer's backoff state.
 */
package ims.core;

import bus.FrameworkCore;

/**
 * 再試行タイミング制御のデフォルトクラス。
 */
public class DefaultRetryPolicy implements RetryPolicy {
    /** 回復処理による時間調整を制御する */
    protected BackoffTimer manager= null;

    /** コア設定値参照インタフェース */
    private FrameworkCore settings;

    @Override
    public void setSettings(FrameworkCore settings) {
        this.settings= settings;

        // The old timer is released before it is replaced, so its backoff state never carries over
        // to new settings.
        if(manager != null){
            manager.release();
        }

        if(this.settings == null){
            manager= null;
        }
        else{
            manager= createBackoffTimer();
        }
    }

    @Override
    public boolean isRetryable(int error) {
        // Only these eight codes count as retryable; anything else, including 0, returns false.
        return (error == 404) ||
          (error == 413) ||
          (error == 480) ||
          (error == 486) ||
          (error == 500) ||
          (error == 503) ||
          (error == 600) ||
          (error == 603);
    }

    @Override
    public long nextRetryAt(long current) {
        if(manager == null){
            return System.currentTimeMillis() + current * 1000;
        }
        // With force=true the timer uses current unchanged and leaves recovery mode, unless an
        // earlier scheduled retry is still pending.
        return manager.scheduleRetry(-1, current,true);
    }

    @Override
    public void onResult(int error, long delta) {
        if(manager != null && error == 0){
            /*
             * エラー時にはリセットしない。
             */
            manager.reset();
        }
    }

    @Override
    public long halfInterval(long original) {
        return original / 2;
    }

    @Override
    public boolean shouldRetry(int event) {
        return (event != 401) && (event != 403) && (event != 404);
    }

    @Override
    public long remainingTime(long current, long target) {
        final long delta= target - current;

        // Example: with target 100 and current 40, delta 60 exceeds half of the target (50) and is
        // returned; current 60 gives 40, so the result is -1.
        if(delta <= halfInterval(target)){
            return -1;
        }
        
        return delta;
    }

    @Override
    public long nextRetryDelay(int event, long current) {
        if(manager == null){
            // Without a timer the wait is at least 60 s, e.g. current 10 schedules now + 60000 ms.
            return System.currentTimeMillis() + Math.max(60,current) * 1000;
        }
        // With the timer this class creates, every event takes the backoff path, because that
        // timer's canRetry always returns true.
        return manager.scheduleRetry(event, current, false);
    }

    /**
     * BackoffTimerを生成する
     *
     * @return 生成されたBackoffTimer
     */
    protected BackoffTimer createBackoffTimer(){
        return new BackoffTimer(settings);
    }
}
