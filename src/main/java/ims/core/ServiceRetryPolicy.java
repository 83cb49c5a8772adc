/*
 * Retry policy that passes timing to the shared RetryTimer obtained from BasicIpphoneService
 * instead of computing delays itself. It decides which errors stop retries from the UICC type held
 * in the settings, so setSettings must be called before shouldRetry reads that type.
 */
package ims.core;

import bus.ErrorInfo;
import bus.FrameworkCore;
import bus.SpecTable;
import com.altaria.android.ims.core.service.BasicIpphoneService;
import app.notification.RetryTimer;

/**
 * SPEC別の再試行タイミング制御クラス。
 */
public class ServiceRetryPolicy implements RetryPolicy {
    private FrameworkCore settings = null;

    private int readUiccType(){
        return settings.getIntValue("framework",65537);
    }

    /**
     * リトライタイマーを制御します。<br>
     */
    private void notifyService(int event){
        final RetryTimer ctrl= BasicIpphoneService.getRetryController();

        // Event -3 switches the timer mode using an error of code -2; every other event clears the
        // mode with null.
        if(-3 == event){
            ctrl.updateTimerMode(new ErrorInfo("framework.core",-2));
        }
        else{
            ctrl.updateTimerMode(null);
        }
    }

    @Override
    public void setSettings(FrameworkCore settings) {
        this.settings= settings;
    }
    
    @Override
    public boolean isRetryable(int error) {
        // Every error is treated as retryable by this policy.
        return true;
    }

    @Override
    public long nextRetryAt(long current) {
        final RetryTimer ctrl= BasicIpphoneService.getRetryController();
        ctrl.scheduleRetry(1, current);

        // The returned time is whatever the controller computed during scheduleRetry.
        return ctrl.getRetryAt();
    }

    @Override
    public void onResult(int error, long delta) {
        BasicIpphoneService.getRetryController().scheduleRetry(error,delta);
    }

    @Override
    public final long halfInterval(long original) {
        return original / 2;
    }

    @Override
    public boolean shouldRetry(int event) {
        final int uicctype= readUiccType();

        // When SpecTable reports the type as FMC with a spec index above 2, 404 becomes retryable
        // and only 401 stops retries.
        if(SpecTable.isFmc(uicctype) && SpecTable.getSpecIndex(uicctype) > 2){
            return (event != 401);
        }

        return (event != 401) && (event != 404);
    }

    @Override
    public final long remainingTime(long current, long target) {
        final long delta= target - current;

        if(delta <= halfInterval(target)){
            return -1;
        }

        return delta;
    }

    @Override
    public long nextRetryDelay(int event, long current) {
        // The timer mode is updated before scheduling. current is not used; the controller decides
        // the delay.
        notifyService(event);

        final RetryTimer ctrl= BasicIpphoneService.getRetryController();
        ctrl.scheduleRetry(2, -1);

        return ctrl.getRetryAt();
    }
}
