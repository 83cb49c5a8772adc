package p8;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Host gap: Robolectric 4.18.1 answers PackageManager.getActivityInfo(ComponentName, int) but not
 * the API 33 form with ComponentInfoFlags, which the app's resume hook (TriggerRegister, through
 * util.SdkCompat) uses on SDK 35. This passes the flags on to the int form.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ComponentInfoFlagsShadow extends ShadowApplicationPackageManager {

    @Implementation
    protected ActivityInfo getActivityInfo(ComponentName component, PackageManager.ComponentInfoFlags flags)
            throws PackageManager.NameNotFoundException {
        return getActivityInfo(component, (int) flags.getValue());
    }
}
