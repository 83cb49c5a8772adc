package p5;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ims.SettingsHandler;
import com.altaria.android.ims.settings.ImsSettingsItem;
import com.altaria.android.ims.settings.ImsSettingsUtils;
import com.altaria.android.ims.settings.SettingsContract;

/** The settings provider stores an item, updates and resets it by its URIs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsProviderTest {

    @Test
    public void storesUpdatesAndResetsByUri() {
        Context context = P5.setUp();
        SettingsHandler settings = new SettingsHandler(context);
        settings.saveSetting(new ImsSettingsItem("framework", 2, 65555, "I_PCSCF_PORT", 1, false, "5060"));
        assertEquals(5060, settings.getIntSettingValue("framework", 65555));

        ContentValues values = new ContentValues();
        values.put(SettingsContract.IS_VALUE, ImsSettingsUtils.encryptValue("15060"));
        Uri update = Uri.withAppendedPath(SettingsContract.CONTENT_URI, "update/framework/65555");
        assertEquals(1, context.getContentResolver().update(update, values, null, null));
        ImsSettingsUtils.removeCachedItem("framework", 65555);
        assertEquals(15060, settings.getIntSettingValue("framework", 65555));

        Uri reset = Uri.withAppendedPath(SettingsContract.CONTENT_URI, "reset/framework/65555");
        assertEquals(1, context.getContentResolver().update(reset, new ContentValues(), null, null));
        ImsSettingsUtils.removeCachedItem("framework", 65555);
        assertEquals(5060, settings.getIntSettingValue("framework", 65555));
    }
}
