/*
 * Exposes three notification channel ids under short accessor names. Each one is read from
 * ServiceLocator.clock on every call and never cached.
 */
package app.notification;

/** Notification channel ids of NotificationFactory, read from the installed string accessor. */
final class ResourceIds {

    /**
     * Static helpers only, with no state, so a change behind ServiceLocator.clock shows up on the
     * next call.
     */
    static final class strings {
        /** Channel of the service's own (foreground) notices. */
        static int getX1() { return ServiceLocator.clock.getImsChannelId(); }
        /** Channel of the notices that sound. */
        static int getUpperB1() { return ServiceLocator.clock.getSoundChannelId(); }
        /** Channel of the missed-call notices. */
        static int getUpperD1() { return ServiceLocator.clock.getMissedCallChannelId(); }
    }
}
