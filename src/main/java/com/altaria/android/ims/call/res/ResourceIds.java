package com.altaria.android.ims.call.res;

import com.altaria.android.ims.call.ImsTypeHolder;

/** Ids of the in-call screen's menu, read from the provider groups in ImsTypeHolder. */
public final class ResourceIds {

    /** The call screen adds its one menu item under this string id (see CallUi). */
    public static int getSettingsMenuId() { return ImsTypeHolder.mediaStats.sp50MenuContact(); }
}
