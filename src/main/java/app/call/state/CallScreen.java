/*
 * Lets a caller reach the Android Activity that hosts a call screen.
 */
package app.call.state;

import android.app.Activity;

/**
 * The call screen as the call service resolver sees it.
 */
public interface CallScreen {

    Activity getActivity();
}
