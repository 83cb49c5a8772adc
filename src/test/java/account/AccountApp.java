/*
 * Test Application that resets static state before the normal app start up.
 */
package account;

import com.altaria.android.ims.call.ComApplication;

/**
 * The app's own Application. Each test is a new start of the app, but Robolectric keeps static
 * fields from the test before in the same class: host.FreshProcess puts them back as in a new
 * process before the app starts.
 */
public class AccountApp extends ComApplication {
    @Override
    public void onCreate() {
        try {
            // This has to run before super.onCreate so the app's start-up code sees static fields
            // at their fresh-process values. The checked reflection error is rethrown unchecked,
            // because onCreate cannot declare it.
            host.FreshProcess.restore();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
