/*
 * Gives the launcher the ids of its permission and privacy-policy pages. Each getter reads a
 * provider group in ImsTypeHolder on every call.
 */
package com.altaria.android.ims.call;

/**
 * Ids of the permission and privacy-policy pages under the names the launcher uses, read from the
 * provider groups in ImsTypeHolder.
 */
public final class SdkResources {

    public static final class Layout {
        public static int explainPermission() { return ImsTypeHolder.qualityCounters.explainPermission(); }
        public static int privacyPolicy() { return ImsTypeHolder.qualityCounters.privacyPolicy(); }
    }

    public static final class Strings {
        /**
         * Same string id as CallResources.StringIds.unhookDelayedMessage.
         */
        public static int callHookModeUnhook() { return ImsTypeHolder.mediaStats.com0616CallHookModeValUnhook(); }
        /**
         * The force-unhook and privacy-update buttons share one OK string id.
         */
        public static int forceUnhookButton() { return ImsTypeHolder.mediaStats.commonOk(); }
        public static int privacyUpdateButton() { return ImsTypeHolder.mediaStats.commonOk(); }
    }
}
