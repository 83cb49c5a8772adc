/*
 * Computes how long to wait before the next resend by combining a still-pending retry time, an
 * exponential backoff with random jitter, and a delay supplied by the caller. scheduleRetry is the
 * entry point: it asks computeDelay for a number of seconds and stores the resulting absolute time
 * in retryAt, which later calls reuse while it lies in the future. retryCount and recovering carry
 * the backoff progress from call to call until reset or release clears them. Timing values are
 * read from the FrameworkCore backend, with fixed fallbacks once settings is null.
 */
package ims.core;

import bus.FrameworkCore;
import java.util.Random;
import log.Logger;
import app.util2.LoggerFactory;

/**
 * BackOff制御管理クラス
 */
public class BackoffTimer {
    private static final Logger LOG= LoggerFactory.forClass(BackoffTimer.class);
    
    /** 再送回数 */
    private int retryCount= 0;

    /**
     * 次回の再送時刻をミリ秒で保持する
     *
     * @see System#currentTimeMillis()
     */
    private long retryAt= -1;

    /** 再送を実行中か示す */
    private boolean recovering= false;

    /**
     * BACKOFF値の取得に使用
     *
     */
    private FrameworkCore settings;

    public BackoffTimer(FrameworkCore settings){
        this.settings= settings;
    }

    /**
     * 次回の再送までの待機時間(秒)を計算する。
     */
    private long computeDelay(int event,long current,boolean force){
        long delta= 0;

        // 既に設定した未来の再送時刻がある場合、
        // その残り時間を再送までの待機時間とする。
        if(retryAt > 0){
            final long now= System.currentTimeMillis();

            if(retryAt > now){
                LOG.info("start remaining retry timer,duration=["+(retryAt - now)+"](msec)");

                // msec timer will be remapped into seconds value,not truncated
                return (retryAt - now)/1000 + ((retryAt - now)%1000 >= 500 ? 1 : 0);
            }
        }

        // 回復処理を行わない場合
        if((force || !canRetry(event))){
            // Leaving recovery restarts the count, so the next backoff sequence begins again from
            // its first step.
            if(recovering){ // normal operation for new request
                recovering= false;
                retryCount= 0;
            }
            delta= current;
            LOG.info("nextRetry,retry=["+retryCount+"],delta=["+delta+"]");
        }
        else{
            if(recovering == false){ // mark as recovery state
                recovering= true;
                retryCount= 0;
            }

            // skip the initial delay unless the event is -3
            if(retryCount == 0 && event != -3){
                // A fresh recovery started by any other event therefore begins with the
                // exponential step, not with initialDelay.
                ++retryCount;
            }

            // nextRetry
            if(retryCount == 0){ // first retry uses the initial delay
                delta= initialDelay();
                LOG.info("nextRetry,retry=["+retryCount+"],delta=["+delta+"]");
            }
            else{
                final long base= getBaseDelay();
                final long max= maxDelay();

                // The base doubles on each retry and is capped at max. For example, base 30 with
                // retryCount 3 gives 30*4=120, while retryCount 8 gives 3840, which a max of 1800
                // caps to 1800.
                delta= (long)Math.min(max,base * Math.pow(2,retryCount - 1));
                // Jitter keeps between 50 and 99 percent of the capped value, so 120 becomes a
                // delay between 60 and 118 seconds.
                delta= (delta * (50 + RANDOM.nextInt(50)))/100;

                LOG.info("nextRetry,base=["+base+"],max=["+max+"],retry=["+retryCount+"],delta=["+delta+"]");
            }
        }

        // The count advances on the non-recovery path as well, but it is set back to 0 the next
        // time recovery starts.
        ++retryCount;

        return delta;
    }

    /** 
     * 初回再試行の待機時間
     * 
     * @return 待機時間(秒)
     */
    private long initialDelay(){
        // These fallbacks apply whenever no settings are held, as after release: 3 s initial
        // delay, 30 s base and a 30 min cap.
        if(settings == null){
            return 3;
        }
        return settings.getBackend().getInt(65564);
    }

    /**
     * 基点値を取得する。
     *
     * @return 遅延時間(秒)
     */
    private long getBaseDelay(){
        if(settings == null){
            return 30;
        }
        return settings.getBackend().getInt(65560);
    }

    /**
     * 最大遅延時間を取得する。
     *
     * @return 遅延時間(秒)
     */
    private long maxDelay(){
        if(settings == null){
            return 30 * 60;
        }
        return settings.getBackend().getInt(65561);
    }

    /**
     * 回復処理(バックオフ)を行うエラーの場合に、trueを返す。
     * 具体的な再送可能エラーコードは、サブクラスで設定する。
     */
    protected boolean canRetry(int reason){
        // The base timer treats every reason as recoverable, so without an override only force
        // skips the backoff.
        return true;
    }

    public void reset(){
        if(LOG.isDebugEnabled()){
            LOG.debug("reseting recovery manager");
        }

        // Clearing retryAt as well means the next computeDelay no longer waits out an earlier
        // schedule.
        retryCount= 0;
        retryAt= -1;
        recovering= false;
    }

    public void release(){
        reset();
        
        // After this, later calls use the built-in fallback delays instead of reading settings.
        settings= null;
    }

    /**
     * <p>次回の再試行時刻を計算します。</p>
     *
     * @param reason エラー種別
     * @param current 待機時間(秒)
     * @param force trueの場合は回復処理を行わない
     * @return 再試行時刻(ミリ秒)
     */
    public long scheduleRetry(int reason,long current,boolean force){
        // computeDelay works in seconds. The result becomes an absolute millisecond time and is
        // kept, so a repeated call before that time passes returns roughly the same moment.
        retryAt= System.currentTimeMillis() + computeDelay(reason, current,force) * 1000;

        return retryAt;
    }

    /** 再送間隔のばらつき用(擬似乱数使用) */
    private static Random RANDOM= new Random();
}
