package p8;

import com.altaria.android.ims.call.ComApplication;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The app's own Application. Each test is a new start of the app, but Robolectric keeps static fields from the tests before:
 * the settings reader's per-thread provider clients and its item cache would still point at the
 * previous test's settings, so they start empty as in a new process.
 */
public class P8App extends ComApplication {
    @Override
    public void onCreate() {
        for (String field : new String[] {"items", "clients", "cacheFlags", "cacheItems"}) {
            ((Map<?, ?>) ReflectionHelpers.getStaticField(ImsSettingsUtils.class, field)).clear();
        }
        super.onCreate();
    }
}
