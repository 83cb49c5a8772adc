/*
 * A singleton state that waits for the answer to a resume request. onUnhold clears the hold
 * notification and returns to ActiveState. onHoldRequest re-checks the hold control and falls back
 * to HoldActiveState. Focus changes that arrive meanwhile are only logged, so the resume is not
 * requested twice.
 */
package app.call.state;

import util.Logger;

/**
 * Resume has been requested but not yet confirmed ("0730"). All other events are handled as in
 * HoldActiveState.
 */
public class HoldFinishingState extends HoldActiveState {

    private static HoldFinishingState resumeInstance;

    public static CallState getInstance() {
        if (null == resumeInstance) {
            resumeInstance = new HoldFinishingState();
            Logger.debug("CallActivity#State0730", "create");
        }
        return resumeInstance;
    }

    @Override
    public String getStateCode() {
        return "0730";
    }

    @Override
    public String getStateDescription() {
        return "Hold - Finishing";
    }

    @Override
    public String getStateTag() {
        return "CallActivity#State0730";
    }

    /**
     * The resume was confirmed: the hold notice goes away and the call is active again.
     */
    @Override
    public void onUnhold(CallContext theActivity, int channelId) {
        final CallUi ui = theActivity.getCallUi();
        if (null != ui) {
            // This mirrors HoldActiveState.onRingStarted: notification 4099 is updated with false
            // and the hold control is re-enabled, so both ways off hold leave the same UI.
            ui.updateNotification(4099, false);
            ui.setHoldEnabled(true);
        }
        theActivity.setState(ActiveState.getInstance());
    }

    /**
     * The resume failed: the call stays on hold.
     */
    @Override
    public void onHoldRequest(CallContext theActivity, int channelId) {
        final CallUi ui = theActivity.getCallUi();
        if (null != ui) {
            // The hold control is checked again so that the UI matches the held state this method
            // returns to.
            ui.setHoldChecked(true);
            ui.setHoldEnabled(true);
        }
        theActivity.setState(HoldActiveState.getInstance());
    }

    @Override
    public void onFocusChanged(CallContext theActivity, boolean hasFocus) {
        // A resume is already in progress.
        Logger.warn(getStateTag(), "do nothing");
    }
}
