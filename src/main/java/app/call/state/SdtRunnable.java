/*
 * Runs on the CallUi handler after an SdtTask fires; if the timer is still set, it sets routing 2
 * in speaker mode and stops an unmuted call.
 */
package app.call.state;

import app.zaldavan.CallHandle;
import util.Logger;

class SdtRunnable implements Runnable {
    final SdtTask task;

    SdtRunnable(SdtTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Logger.info("", "Play SDT: run");
        if(task.ui.sdtTimer != null) {
            Logger.info("", "");
            CallHandle callHandle = task.ui.callHost.getCallHandle(task.callHandleId);
            if (task.ui.callHost.isSpeakerMode()) {
                task.ui.config.setRouting(2);
            }
            if(callHandle != null && callHandle.isMuted() == false) {
                callHandle.stopCall();
            }
        }
        Logger.info("", "Play SDT: end");
    }
}
