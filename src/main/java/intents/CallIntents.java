package intents;

import app.call.dialog.ImsActions;
import app.locator.AppConfig;

/**
 * Actions the account screen sends and listens for.
 */
public interface CallIntents {

    /** The phone's call state changed; extra "phone.state" is true while a call is active. */
    String PHONE_STATE_CHANGED = ImsActions.ACTION_PHONE_STATE;

    /** Main screen opened after an initial-setting URI was applied. */
    String INITSET_URI = AppConfig.apiKey + "INITSET_URI";
}
