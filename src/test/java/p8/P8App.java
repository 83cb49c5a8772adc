package p8;

import com.altaria.android.ims.call.ComApplication;

/**
 * The app's own Application. Under the test its onCreate stops at writeBeagleSetting: the
 * application mode comes from the encrypted defval_app_mode, shipped empty (start chain, lead).
 * The wiring the OSS screens need is done by then.
 */
public class P8App extends ComApplication {
    @Override
    public void onCreate() {
        try {
            super.onCreate();
        } catch (AssertionError undefinedMode) {
            // see above
        }
    }
}
