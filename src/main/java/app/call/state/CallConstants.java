package app.call.state;

import app.carrier.ActivityHost;

/**
 * Values the call screen and its handler share.
 */
public interface CallConstants {

    /**
     * Asked for before a call is placed or answered; only entry 0 is checked.
     */
    String[] PERMISSIONS = ActivityHost.MICROPHONE_PERMISSIONS;
}
