/*
 * Seeds the settings through ServiceRegisterTest.seed, then changes framework item 65555 through
 * the provider's update URI and restores it through the reset URI. After each step the value is
 * read back through SettingsHandler. Its default is 5060, it becomes 15060 and then 5060 again.
 */
package imsservice;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ims.SettingsHandler;
import com.altaria.android.ims.settings.ImsSettingsUtils;
import com.altaria.android.ims.settings.SettingsContract;

/** The settings provider, seeded by the IMS service's first run, updates an item and resets it to its default by their URIs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest {

    @Test
    public void updatesAndResetsByUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsHandler settings = ServiceRegisterTest.seed(app);
        assertEquals(5060, settings.getIntSettingValue("framework", 65555));

        ContentValues values = new ContentValues();
        // The provider stores values in their encrypted form, so the new value is written through
        // encryptValue.
        values.put(SettingsContract.IS_VALUE, ImsSettingsUtils.encryptValue("15060"));
        Uri update = Uri.withAppendedPath(SettingsContract.CONTENT_URI, "update/framework/65555");
        // update returns the number of rows changed, and exactly one item is addressed by the URI
        // path.
        assertEquals(1, app.getContentResolver().update(update, values, null, null));
        // Removing the cached item makes the next read go to the provider. Without it the cached
        // 5060 would be returned.
        ImsSettingsUtils.removeCachedItem("framework", 65555);
        assertEquals(15060, settings.getIntSettingValue("framework", 65555));

        Uri reset = Uri.withAppendedPath(SettingsContract.CONTENT_URI, "reset/framework/65555");
        // A reset needs no values, because the URI alone names the item whose default is restored.
        assertEquals(1, app.getContentResolver().update(reset, new ContentValues(), null, null));
        ImsSettingsUtils.removeCachedItem("framework", 65555);
        assertEquals(5060, settings.getIntSettingValue("framework", 65555));
    }
}
