/*
 * Static helpers that forward media-button presses and call-mode changes to RemoteControlService
 * by starting it with an Intent, plus a mode-to-name lookup used in logs. handleMediaButton
 * retargets the incoming intent at the service, while notifyEvent builds a new intent whose action
 * tells the service to start or stop.
 */
package app.extension;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.garrebex.voip.android.extension.control.RemoteControlService;

import util.Logger;
import util.SdkCompat;
import app.call.extension.CallInfo;

public class ExtensionUtils {
    public static void handleMediaButton(Context context, Intent intent, String info) {
        String action = intent == null ? null : intent.getAction();

        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent keyEvent = SdkCompat.getParcelableExtra(intent, Intent.EXTRA_KEY_EVENT, KeyEvent.class);
            // Only key-down events pass, so a press that delivers both down and up starts the
            // service once.
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                Logger.debug("ExtensionUtils", "handle " + info + " action: " + action + " KeyEvent: " + keyEvent);
                // The caller's intent is changed and sent on, so its existing extras travel along
                // with the added key code.
                intent.setClass(context, RemoteControlService.class);
                intent.putExtra("key_code", keyEvent.getKeyCode());
                context.startService(intent);
            }
        }
    }

    /**
     * Modes 1 to 5 have names; 0 and any other value give MODE_NONE.
     */
    public static String modeName(int mode) {
        switch (mode) {
            case 5:
                return "MODE_TALKING";
            case 4:
                return "MODE_INCOMING";
            case 3:
                return "MODE_OUTGOING";
            case 2:
                return "MODE_PRE_OUTGOING";
            case 1:
                return "MODE_FAVORITE";

            default:
                return "MODE_NONE";
        }
    }

    public static void notifyEvent(Context context, int mode, CallInfo info) {
        String pkgname = context == null ? null : context.getPackageName();
        Logger.info("ExtensionUtils", "notifyEvent mode: " + modeName(mode) + " pkgName: " + pkgname);

        if (context == null)
            return;

        Intent intent = new Intent(context, RemoteControlService.class);
        // Mode 0 sends the stop action without call info; every other mode sends the start action
        // with info attached.
        if (mode == 0) {
            intent.setAction("com.garrebex.voip.android.extension.action.STOP");
        } else {
            intent.setAction("com.garrebex.voip.android.extension.action.START");
            intent.putExtra("call_state", info);
        }
        context.startService(intent);
    }
}
