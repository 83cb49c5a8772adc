/*
 * Reads the app name through R and resolves the launcher intent through the package manager, and
 * both succeed only if Robolectric loaded the built manifest and resources. @Config puts a plain
 * Application in place, so the app's own application class does not run for this check.
 */
package start;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.garrebex.voip.android.sdk050voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The manifest and the resource apk that aapt makes reach Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManifestResourcesTest {

    @Test
    public void launcherAndResourcesComeFromTheBuild() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("050 VoIP", app.getString(R.string.app_name));
        // setPackage limits the query to this app, so launcher activities of other packages on the
        // test device cannot satisfy it.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        assertFalse(found.isEmpty());
        assertEquals("com.garrebex.voip.android.sdk050voip.client.ConfirmPermissionActivity", found.get(0).activityInfo.name);
    }
}
