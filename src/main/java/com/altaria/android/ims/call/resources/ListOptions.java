/*
 * Gives list screens their empty-message text size id; same value as ResIds.prefs.addGroup.
 */
package com.altaria.android.ims.call.resources;

import com.altaria.android.ims.call.ImsTypeHolder;

/** Options of the list screens: the text size of the empty-list message. */
public final class ListOptions {
    public static int getDefault() { return ImsTypeHolder.deviceInfo.commonListEmptyTextSize(); }
}
