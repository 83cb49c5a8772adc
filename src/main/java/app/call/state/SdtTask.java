/*
 * Timer task that posts an SdtRunnable to the CallUi handler, so the work runs on that handler's
 * thread.
 */
package app.call.state;

import java.util.TimerTask;

class SdtTask extends TimerTask{
    final CallUi ui;
    final int callHandleId;

    SdtTask(CallUi ui, int callHandleId) {
        super();
        this.ui = ui;
        this.callHandleId = callHandleId;
    }

    @Override
    public void run() {
        ui.handler.post(new SdtRunnable(this));
    }

}
