/*
 * Gives the SRTP admin screen its default string id, read from ImsTypeHolder on every call.
 */
package com.altaria.android.ims.call.res;

import com.altaria.android.ims.call.ImsTypeHolder;

/** String ids of the SRTP admin screen, read from the provider groups in ImsTypeHolder. */
public final class StringIds {
    public static int defaultTlsSrtp() { return ImsTypeHolder.mediaStats.defvalTlsSrtp(); }
}
