/*
 * Reads the VoipConfig.B_SLIDE_END_CALL_BUTTON_ENABLED boolean from default settings through
 * SettingsUtil for any caller holding a Context.
 */
package app.dialer;

import android.content.Context;

import app.agc.SettingsUtil;
import app.voip.settings.VoipConfig;

public class CallFeatures {

    public static boolean isEnabled(final Context context) {
        return SettingsUtil.getDefaultBooleanSetting(context, VoipConfig.B_SLIDE_END_CALL_BUTTON_ENABLED);
    }

}
