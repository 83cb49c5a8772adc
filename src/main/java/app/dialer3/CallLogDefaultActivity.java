/*
 * Call-log fragment whose only job is to return CallLogDefaultItemActivity from getItemActivity to
 * its CommonCallLogFragment base.
 */
package app.dialer3;

import com.altaria.android.ims.call.client.CallLogDefaultItemActivity;

import com.garrebex.voip.android.client.CommonCallLogFragment;

public class CallLogDefaultActivity extends CommonCallLogFragment {

    @Override
    protected Class<?> getItemActivity() {
        return CallLogDefaultItemActivity.class;
    }

}
