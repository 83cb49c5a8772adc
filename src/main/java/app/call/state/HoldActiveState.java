/*
 * A singleton call state for a held call: it inherits every event handler of ActiveState and
 * overrides only two. Releasing the hold button sets the mic mute from the focus flag and moves to
 * HoldFinishingState. A ring-start event re-enables the hold control, updates the notification and
 * returns to ActiveState.
 */
package app.call.state;

import util.Logger;

/**
 * The call is on hold ("0720"), put there by this side through HoldingState or by the far end
 * through ActiveState.onCallHold. All other events are handled as in ActiveState.
 */
public class HoldActiveState extends ActiveState {

    private static HoldActiveState heldInstance;

    /**
     * Creates and logs the single instance on the first call, and returns that same object on
     * every later call.
     */
    public static CallState getInstance() {
        if (null == heldInstance) {
            heldInstance = new HoldActiveState();
            Logger.debug("CallActivity#State0720", "create");
        }
        return heldInstance;
    }

    @Override
    public String getStateCode() {
        return "0720";
    }

    @Override
    public String getStateDescription() {
        return "Hold - Active";
    }

    @Override
    public String getStateTag() {
        return "CallActivity#State0720";
    }

    /**
     * The hold button was released: the resume is requested and confirmed in HoldFinishingState.
     */
    @Override
    public void onFocusChanged(CallContext theActivity, boolean hasFocus) {
        // The mute is applied to the handle of the context's current channel before the state
        // changes, so the mic follows hasFocus even while the resume is still waiting for
        // confirmation.
        theActivity.getCallHandle(theActivity.getChannelId()).setMicMuted(hasFocus);
        theActivity.setState(HoldFinishingState.getInstance());
    }

    /**
     * The far end took the call off hold.
     */
    @Override
    public void onRingStarted(CallContext theActivity, int channelId) {
        final CallUi ui = theActivity.getCallUi();
        if (null != ui) {
            ui.updateNotification(4099, false);
            ui.setHoldEnabled(true);
        }
        theActivity.setState(ActiveState.getInstance());
    }
}
