/*
 * Gives the call-log and network-mode screens resource ids through static getters. Each getter is
 * one call into a provider group held by ImsTypeHolder, read at call time and never cached. The
 * holder is filled by NetworkInfo2.setAppResources.
 */
package com.altaria.android.ims.call;

/**
 * Ids of the call-log tab and the network-mode dialog under the names the product screens use,
 * read from the provider groups in ImsTypeHolder.
 */
public final class CallResources {

    /** View ids of the call-log filter and history tabs. */
    public static final class Ids {
        public static int allFilterButton() { return ImsTypeHolder.errorCodes.com0301BtnCalllogAll(); }
        public static int filterRadioGroup() { return ImsTypeHolder.errorCodes.com0301GroupFilter(); }
        /**
         * The hdx filter maps to the dialed button id, while the missed filter maps to the called
         * button id.
         */
        public static int hdxFilterButton() { return ImsTypeHolder.errorCodes.com0301BtnCalllogDialed(); }
        public static int missedFilterButton() { return ImsTypeHolder.errorCodes.com0301BtnCalllogCalled(); }
        /**
         * The tab group reuses the contact radio group's id.
         */
        public static int tabRadioGroup() { return ImsTypeHolder.errorCodes.contactRadioGroup(); }
    }

    /** String ids of the network-mode dialog and the unhook notice. */
    public static final class StringIds {
        /**
         * The auto and manual buttons use the monitor dialog's positive and negative strings
         * respectively.
         */
        public static int networkModeAutoButton() { return ImsTypeHolder.mediaStats.monitorDialogPositive(); }
        public static int networkModeDialogMessage() { return ImsTypeHolder.mediaStats.monitorDialogMessage(); }
        public static int networkModeDialogTitle() { return ImsTypeHolder.mediaStats.monitorDialogTitle(); }
        public static int networkModeManualButton() { return ImsTypeHolder.mediaStats.monitorDialogNegative(); }
        /**
         * Same string id as SdkResources.Strings.callHookModeUnhook.
         */
        public static int unhookDelayedMessage() { return ImsTypeHolder.mediaStats.com0616CallHookModeValUnhook(); }
    }

    /** String ids of the call-log context menu. */
    public static final class Strings {
        public static int addContactMenu() { return ImsTypeHolder.mediaStats.sp31MenuAddContact(); }
        public static int deleteMenu() { return ImsTypeHolder.mediaStats.sp31MenuClear(); }
        /**
         * The keypad entries for all and for missed return the same edit string id.
         */
        public static int keyPadMenuForAll() { return ImsTypeHolder.mediaStats.sp31MenuEdit(); }
        public static int keyPadMenuForMissed() { return ImsTypeHolder.mediaStats.sp31MenuEdit(); }
        public static int otherNumberTypeLabel() { return ImsTypeHolder.mediaStats.sp31UnknownLabel(); }
    }
}
