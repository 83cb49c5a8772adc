/*
 * Static lookups of notification resource ids, grouped as Icons and Strings. Most of them read the
 * scheduler or clock field on each call, so they follow whatever ServiceLocator holds at that
 * moment and need it set before use. appName, restartToast and setupFailedTitle are fixed R
 * constants instead.
 */
package notification;

import static app.notification.ServiceLocator.clock;
import static app.notification.ServiceLocator.scheduler;

import com.garrebex.voip.android.sdk050voip.R;

/**
 * Icons and texts of the IMS service's notices, read from the accessors that ServiceLocator.install
 * stored (the app's VoipResourceProvider); the few it has no entry for are the app's own strings.
 */
public final class ResourceIds {

    public static final class Icons {
        /**
         * Icon getter names differ from the state names: available maps to getUpIcon, connecting
         * to getRegIcon, failed to getDownIcon and offline to getDisconnectedIcon.
         */
        public static int availableIcon() { return scheduler.getUpIcon(); }
        public static int connectingIcon() { return scheduler.getRegIcon(); }
        public static int failedIcon() { return scheduler.getDownIcon(); }
        public static int offlineIcon() { return scheduler.getDisconnectedIcon(); }
    }

    public static final class Strings {
        public static int appName() { return R.string.app_name; }
        /**
         * Titles come from the getTick getters and texts from the getText getters. The state names
         * differ from the getters: closed maps to Stopped, loadFailed to Stopping, event to
         * Recovering, offline to NetBlocked and disconnected to NetDisconnected.
         */
        public static int closedText() { return clock.getTextStopped(); }
        public static int closedTitle() { return clock.getTickStopped(); }
        public static int connectedText() { return clock.getTextStarted(); }
        public static int connectedTitle() { return clock.getTickStarted(); }
        public static int connectingText() { return clock.getTextStarting(); }
        public static int connectingTitle() { return clock.getTickStarting(); }
        public static int disconnectedText() { return clock.getTextNetDisconnected(); }
        public static int disconnectedTitle() { return clock.getTickNetDisconnected(); }
        public static int errorText() { return clock.getTextSettingError(); }
        public static int errorTitle() { return clock.getTickSettingError(); }
        public static int eventText() { return clock.getTextRecovering(); }
        public static int eventTitle() { return clock.getTickRecovering(); }
        public static int loadFailedText() { return clock.getTextStopping(); }
        public static int loadFailedTitle() { return clock.getTickStopping(); }
        public static int offlineText() { return clock.getTextNetBlocked(); }
        public static int offlineTitle() { return clock.getTickNetBlocked(); }
        public static int restartToast() { return R.string.ims_restart_toast; }
        /**
         * The text comes from getTextTerminated, while the matching title is a fixed app string.
         */
        public static int setupFailedText() { return clock.getTextTerminated(); }
        public static int setupFailedTitle() { return R.string.ims_setup_failed_title; }
        /**
         * Despite its name, startDelay returns the value of getPushCallTimeoutOffset.
         */
        public static int startDelay() { return clock.getPushCallTimeoutOffset(); }
    }
}
