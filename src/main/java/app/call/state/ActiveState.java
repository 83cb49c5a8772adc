/*
 * Singleton call state for an active, online call, code "0610", in a state machine where the
 * CallContext holds the current CallState and forwards events to it. Some handlers only change
 * audio routing or UI controls. Focus and hold events move the context to HoldingState or
 * HoldActiveState. Ending events write a cause, and sometimes a reason, into the shared
 * CallResult, then call resetCallUi, read a close delay from CallStateCommon for that result, and
 * pass it to CallStateCommon's onEndCall or endCallAction.
 */
package app.call.state;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import app.call.resolver.SettingsHelper;
import app.zaldavan.CallControl;
import app.zaldavan.CallHandle;
import bus.SpecTable;
import com.altaria.android.ims.call.res.ResourceIds;
import util.AppUtils;
import util.Logger;

import java.io.IOException;

public class ActiveState extends CallState {

    /**
     * Created on the first getInstance call and then reused for every context; the class has no
     * instance fields, so all per-call data comes from the CallContext argument.
     */
    private static ActiveState activeInstance;

    public static CallState getInstance() {
        if (null == activeInstance) {
            activeInstance = new ActiveState();
            Logger.debug("CallActivity#State0610", "create");
        }
        return activeInstance;
    }

    /**
     * A menu without this id is skipped quietly rather than throwing.
     */
    protected void setMenuItemVisible(Menu menu, int id, boolean flag) {
        MenuItem mi = menu.findItem(id);
        if (mi != null) {
            mi.setVisible(flag);
        }
    }

    @Override
    public boolean onCreateMenu(CallContext theActivity, Menu menu) {
        boolean retVal = true;

        // Only the settings item is shown here, and the method always returns true.
        setMenuItemVisible(menu, ResourceIds.getSettingsMenuId(), true);
        return retVal;
    }

    @Override
    public boolean onMenuItemSelected(CallContext theActivity, MenuItem menuItem) {
        boolean retVal = true;

        int itemId = menuItem.getItemId();
        if (itemId == ResourceIds.getSettingsMenuId()) {
            // Opens the main class given by the service resolver, with the parent as the context;
            // other item ids do nothing but still return true.
            Intent settingIntent = new Intent(theActivity.getParent(), theActivity.getServiceResolver().getMainClass());
            AppUtils.startActivitySafely(theActivity.getParent(), settingIntent);
        }
        return retVal;
    }

    @Override
    public boolean onKeyDown(CallContext theActivity, KeyEvent event) {
        // Keys other than back and search return false.
        boolean retVal = false;

        int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is always consumed here: it closes the keypad if it is open, and the
                // back-press handling is not reached through this path.
                theActivity.getCallUi().closeKeypadIfOpen();
                retVal = true;
                break;
            case KeyEvent.KEYCODE_SEARCH:
                // The search key is only passed to the call UI for the matching spec
                retVal = SpecTable.isNcomFmc(SettingsHelper.getSettingValue(theActivity.getParent()))
                        && theActivity.getCallUi().isKeypadOpen();
                break;
            default:
                // do nothing
        }
        return retVal;
    }

    @Override
    public void onBackPressed(CallContext theActivity) {
        final int channelId = theActivity.getChannelId();
        final CallResult result = theActivity.getCallResult();
        final CallHandle oStk = theActivity.getCallHandle(channelId);

        try {
            // Cause 0 is set before unholdCall, so a successful unhold leaves 0; an IOException
            // replaces it with -2 and stores the exception message as the reason.
            result.setCause(0);
            oStk.unholdCall();
        } catch (IOException iex) {
            result.setCause(-2);
            result.setReason(iex.getMessage());
        }

        resetCallUi(theActivity);
        CallStateCommon common = theActivity.getStateCommon();
        final int duration = common.getCloseDelay(theActivity, result);
        // Ends through onEndCall with the computed delay and 0 as the last argument.
        common.onEndCall(theActivity, channelId, duration, 0);
    }

    @Override
    public void onResume(CallContext theActivity) {
        final int channelId = theActivity.getChannelId();
        final CallResult result = theActivity.getCallResult();
        final CallHandle oStk = theActivity.getCallHandle(channelId);

        try {
            // Resuming while in this state also ends the call, but the starting cause is -3
            // instead of 0.
            result.setCause(-3);
            oStk.unholdCall();
        } catch (IOException iex) {
            result.setCause(-2);
            result.setReason(iex.getMessage());
        }

        resetCallUi(theActivity);
        CallStateCommon common = theActivity.getStateCommon();
        final int duration = common.getCloseDelay(theActivity, result);
        // Uses endCallAction and passes the delay as both timing arguments, unlike onBackPressed.
        common.endCallAction(theActivity, channelId, duration, duration);
    }

    @Override
    public String getStateCode() {
        return "0610";
    }

    @Override
    public String getStateDescription() {
        return "Online - Active";
    }


    @Override
    public String getStateTag() {
        // Same tag as the creation log in getInstance, so this state's log lines can be grouped.
        return "CallActivity#State0610";
    }


    /**********************************
     * Event notification
     **********************************/

    @Override
    public void onInitialize(CallContext theActivity) {
        theActivity.getCallUi().syncCurrentScreen();
    }

    @Override
    public void onServiceBound(CallContext theActivity, Intent intent) {
        final CallUi ui = theActivity.getCallUi();

        // The UI can be null when the service binds, so it is checked before the screen is synced
        // and the menu is rebuilt.
        if (null != ui) {
            ui.syncCurrentScreen();
            ui.invalidateMenu();
        }
    }

    @Override
    public void onAudioRouteChanged(CallContext theActivity, boolean isSpeakerOn) {
        CallHandle oStk = theActivity.getCallHandle(theActivity.getChannelId());
        // The speaker flag goes straight to setSpeakerMuted, and the mute control is enabled again
        // whatever the flag is.
        oStk.setSpeakerMuted(isSpeakerOn);
        theActivity.getCallUi().setMuteEnabled(true);
    }

    @Override
    public void onSpeakerChanged(CallContext theActivity, boolean isSpeakerOn) {
        CallControl control = theActivity.getCallControl();
        // Speaker on selects routing 2; off selects 1, the same value onConnectionChanged uses on
        // disconnect.
        if (isSpeakerOn) {
            control.setRouting(2);
        } else {
            control.setRouting(1);
        }
    }

    @Override
    public void onConnectionChanged(CallContext theActivity, boolean connState) {
        CallControl control = theActivity.getCallControl();
        // Connected selects routing 3; disconnected falls back to 1.
        if (connState) {
            control.setRouting(3);
        } else {
            control.setRouting(1);
        }
    }

    @Override
    public void onBluetoothConnected(CallContext theActivity, boolean connState) {
        if (connState) {
            // The connected flag is stored and shown in the UI before the base class handles the
            // event.
            theActivity.setBluetoothConnected(connState);
            CallUi ui = theActivity.getCallUi();
            if (null != ui) {
                ui.setBluetoothChecked(connState);
            }

            super.onBluetoothConnected(theActivity, connState);
        } else {
            // While mode 6 is active, a disconnect is only logged; otherwise it ends the call
            // along the same path as onBackPressed, but through endCallAction with 0 as the last
            // argument.
            if (theActivity.isModeActive(6)) {
                Logger.debug("CallActivity#State0610", "Ignore Bluetooth SCO disconnected event.");
            } else {
                final int channelId = theActivity.getChannelId();
                final CallResult result = theActivity.getCallResult();
                final CallHandle oStk = theActivity.getCallHandle(channelId);

                try {
                    result.setCause(0);
                    oStk.unholdCall();
                } catch (IOException iex) {
                    result.setCause(-2);
                    result.setReason(iex.getMessage());
                }

                resetCallUi(theActivity);
                CallStateCommon common = theActivity.getStateCommon();
                final int duration = common.getCloseDelay(theActivity, result);
                common.endCallAction(theActivity, channelId, duration, 0);
            }
        }
    }

    @Override
    public void onFocusChanged(CallContext theActivity, boolean hasFocus) {
        // Without echo, the mic mute is set to the focus flag and the state moves to HoldingState;
        // with echo, only a log line is written and the state stays the same.
        if (!theActivity.getCallHandle(theActivity.getChannelId()).isEchoActive()) {
            theActivity.getCallHandle(theActivity.getChannelId()).setMicMuted(hasFocus);
            theActivity.setState(HoldingState.getInstance());
        } else {
            Logger.info("CallActivity#State0610", "has been held");
        }

    }


    @Override
    public void onMicPermissionChanged(CallContext theActivity, boolean isGranted) {
        // Handled the same way in every state that uses CallStateCommon.onResumeCall.
        theActivity.getStateCommon().onResumeCall(theActivity, isGranted);
    }

    @Override
    public void onCallHold(CallContext theActivity, int channelId, boolean isHeld) {
        final int setting = SettingsHelper.getSettingValue(theActivity.getParent());
        // Only for the spec that isNcomFmcB matches, with an index above 4: index 5 and isHeld
        // true posts notification 4099, disables the hold button and moves to HoldActiveState;
        // index 4, or isHeld false, changes nothing.
        if (SpecTable.isNcomFmcB(setting)) {
            final int ind = SpecTable.getSpecIndex(setting);
            if (ind > 4) {
                if (isHeld) {
                    CallUi ui = theActivity.getCallUi();
                    if (null != ui) {
                        ui.updateNotification(4099, true);
                        ui.setHoldEnabled(false);
                    }
                    theActivity.setState(HoldActiveState.getInstance());
                }
            }
        }
    }

    @Override
    public void onChannelEvent(CallContext theActivity, int channelId, int event) {
        final CallResult result = theActivity.getCallResult();

        // The event code becomes the cause; setReason is not called, so any reason already in the
        // result stays there.
        result.setCause(event);

        resetCallUi(theActivity);
        CallStateCommon common = theActivity.getStateCommon();
        final int duration = common.getCloseDelay(theActivity, result);
        // Unlike onBackPressed, the delay is passed to onEndCall as both timing arguments.
        common.onEndCall(theActivity, channelId, duration, duration);
    }

    @Override
    public void onCallRejected(CallContext theActivity, int rejectType) {
        CallUi ui = theActivity.getCallUi();

        // Type 1 turns both routes off, 2 selects the speaker and 3 selects the headset, with the
        // UI checkboxes set to match; any other type is logged and leaves routing as it was.
        switch (rejectType) {
            case 1:
                theActivity.setSpeakerRouting(false);
                theActivity.setHeadsetRouting(false);
                if (null != ui) {
                    ui.setSpeakerChecked(false);
                    ui.setBluetoothChecked(false);
                }
                break;
            case 2:
                theActivity.setSpeakerRouting(true);
                theActivity.setHeadsetRouting(false);
                if (null != ui) {
                    ui.setSpeakerChecked(true);
                    ui.setBluetoothChecked(false);
                }
                break;
            case 3:
                theActivity.setSpeakerRouting(false);
                theActivity.setHeadsetRouting(true);
                if (null != ui) {
                    ui.setSpeakerChecked(false);
                    ui.setBluetoothChecked(true);
                }
                break;
            default:
                Logger.warn(getStateTag(), "Unknown Routing type");
        }

        // Runs after every type: both buttons are enabled again, and an available Bluetooth device
        // checks that box anyway, so type 2 with Bluetooth available ends with both speaker and
        // Bluetooth checked.
        if (null != ui) {
            ui.setSpeakerEnabled(true);
            ui.setBluetoothEnabled(true);
            if (theActivity.isBluetoothAvailable()) {
                ui.setBluetoothEnabled(true);
                ui.setBluetoothChecked(true);
            }
        }

    }

    @Override
    public void onMessage(CallContext theActivity, int channelId, int type, String message) {
        final CallResult result = theActivity.getCallResult();

        // The message type becomes the cause and the message text the reason, so the cause text
        // shown by resetCallUi reflects them.
        result.setCause(type);
        result.setReason(message);

        resetCallUi(theActivity);
        CallStateCommon common = theActivity.getStateCommon();
        final int duration = common.getCloseDelay(theActivity, result);
        common.endCallAction(theActivity, channelId, duration, 0);
    }

    @Override
    public void onDestroy(CallContext theActivity) {
        // Destroying the activity ends the call exactly as a back press does: cause 0, unhold,
        // reset, then onEndCall.
        onBackPressed(theActivity);
    }

    /**
     * Do some common updating to UI elements after relevant events occur.
     *
     * @param theActivity
     */
    protected void resetCallUi(CallContext theActivity) {
        final CallUi ui = theActivity.getCallUi();

        // The status is pushed before the UI reads it, so the cause text below uses the current
        // status together with the cause that callers set beforehand.
        theActivity.updateCallStatus(theActivity.getCallStatus());

        if (null != ui) {
            ui.updateCauseText(theActivity.getCallResult(), theActivity.getCallStatus());
            ui.invalidateMenu();
            ui.stopCountUp();
            ui.closeKeypadIfOpen();
            // Call controls are shut down: the count-up stops, the keypad closes and is disabled,
            // and mute is disabled, because each caller is ending the call.
            ui.setKeypadButtonEnabled(false);
            ui.setMuteEnabled(false);
        }


        theActivity.refresh();
        CallHandle oStk = theActivity.getCallHandle(theActivity.getChannelId());
        // AGC is enabled on the handle for the current channel after the refresh, and
        // CallStateCommon.onStart runs last.
        oStk.enableAgc();

        theActivity.getStateCommon().onStart(theActivity);
    }
}
