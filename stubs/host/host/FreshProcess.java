/*
 * restore() uses reflection to clear every static Map field of ImsSettingsUtils, whatever the
 * field is named. It puts a new ServiceIntentProvider in SessionCache slot 10 only when that slot
 * is empty.
 */
package host;

/*
 * Host-side fill for Robolectric, which runs every test in one JVM class loader: the app's static
 * state lives on from test to test, and Robolectric calls Application.onTerminate after each one,
 * where SpitzApplication clears the SessionCache. On a device each test's app would be a new
 * process: ComApplication's static initializer puts the intent provider in SessionCache slot 10,
 * and ImsSettingsUtils starts with empty caches (here they hold items of the previous test's
 * settings database, so a new database looks already seeded). This puts both back that way.
 */

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import app.locator.SessionCache;
import app.screen.ServiceIntentProvider;
import com.altaria.android.ims.settings.ImsSettingsUtils;

public final class FreshProcess {

    public static void restore() throws IllegalAccessException {
        for (Field f : ImsSettingsUtils.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && Map.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                ((Map<?, ?>) f.get(null)).clear();
            }
        }
        if (SessionCache.getEntry(10) == null) {
            SessionCache.putEntry(10, new ServiceIntentProvider());
        }
    }

    private FreshProcess() {
    }
}
