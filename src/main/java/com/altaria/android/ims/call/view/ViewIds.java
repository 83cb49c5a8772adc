/*
 * Gives the test-call screen the ids of its cancel and terminate buttons, read from ImsTypeHolder
 * on every call.
 */
package com.altaria.android.ims.call.view;

import com.altaria.android.ims.call.ImsTypeHolder;

/** View ids of the test-call screen's end buttons, read from the provider groups in ImsTypeHolder. */
public final class ViewIds {
    public static int cancelButton() { return ImsTypeHolder.errorCodes.sp51BtnCancel(); }
    public static int terminateButton() { return ImsTypeHolder.errorCodes.sp53BtnTerminate(); }
}
