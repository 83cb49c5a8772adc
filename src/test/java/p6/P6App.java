package p6;

import com.altaria.android.ims.call.ComApplication;

/**
 * The app's own Application. Its onCreate stops, under the test, at writeBeagleSetting: the
 * application mode comes from the encrypted defval_app_mode, shipped empty (start chain, lead).
 * The wiring the call flow needs (resource holders, session slots, channels) is done by then.
 * Its InitialTask stops too (the settings defaults are encrypted resources, shipped empty): each
 * test writes the settings it needs through the app's settings API, as an operator would.
 */
public class P6App extends ComApplication {
    @Override
    public void onCreate() {
        try {
            super.onCreate();
        } catch (AssertionError undefinedMode) {
            // see above
        }
    }
}
