/*
 * Hold-starting state, code "0710", that inherits ActiveState's handlers and changes only three
 * events. A timeout finishes the hold by moving to HoldActiveState, an answer returns to
 * ActiveState, and focus changes are ignored.
 */
package app.call.state;

import util.Logger;

public class HoldingState extends ActiveState {

    private static HoldingState holdInstance;

    public static CallState getInstance() {
        if (null == holdInstance) {
            holdInstance = new HoldingState();
            Logger.debug("CallActivity#State0710", "create");
        }
        return holdInstance;
    }

    @Override
    public String getStateCode() {
        return "0710";
    }

    @Override
    public String getStateDescription() {
        return "Hold - Starting";
    }


    @Override
    public String getStateTag() {
        return "CallActivity#State0710";
    }


    /**********************************
     * Event notification
     **********************************/
    @Override
    public void onTimeout(CallContext theActivity, int timerId) {
        // The timer id is not checked, so any timeout completes the hold.
        final CallUi ui = theActivity.getCallUi();
        ui.updateNotification(4099, true);
        ui.setHoldEnabled(true);

        theActivity.setState(HoldActiveState.getInstance());
    }

    @Override
    public void onCallAnswered(CallContext theActivity, int channelId) {
        final CallUi ui = theActivity.getCallUi();
        // The hold checkbox is cleared and the button enabled again before returning to the active
        // state.
        ui.setHoldChecked(false);
        ui.setHoldEnabled(true);
        theActivity.setState(ActiveState.getInstance());
    }

    @Override
    public void onFocusChanged(CallContext theActivity, boolean hasFocus) {
        // Overrides ActiveState, which would otherwise switch back to this same state.
        Logger.warn(getStateTag(), "do nothing");
    }

}
