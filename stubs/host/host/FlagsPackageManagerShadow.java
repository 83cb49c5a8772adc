/*
 * Forwards the ComponentInfoFlags form to the int form by narrowing the long flag value to int.
 * Flag bits above the low 32 are therefore dropped, whereas the real API 33 method keeps all 64.
 */
package host;

/*
 * Host-side fill for Robolectric 4.18.1, the app's host here: its package manager answers
 * getActivityInfo(ComponentName, int) but not the API 33 form with ComponentInfoFlags, which
 * util.SdkCompat calls on SDK 35. This shadow hands that form on to the int one.
 * Registered for every test in robolectric.properties.
 */

import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class FlagsPackageManagerShadow extends ShadowApplicationPackageManager {

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    protected ActivityInfo getActivityInfo(ComponentName component, PackageManager.ComponentInfoFlags flags)
            throws PackageManager.NameNotFoundException {
        return getActivityInfo(component, (int) flags.getValue());
    }
}
