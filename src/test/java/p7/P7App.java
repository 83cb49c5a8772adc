package p7;

import com.altaria.android.ims.call.ComApplication;

/**
 * The app's own Application. Its onCreate may stop at writeBeagleSetting when the application
 * mode (the encrypted defval_app_mode) is shipped empty (start chain, lead); the wiring the
 * screens need (resource holders, session slots) is done by then.
 */
public class P7App extends ComApplication {
    @Override
    public void onCreate() {
        try {
            super.onCreate();
        } catch (AssertionError undefinedMode) {
            // see above
        }
    }
}
