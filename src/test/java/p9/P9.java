package p9;

import android.app.Application;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.carrier.CarrierProvider;
import app.locator.AppConfig;
import app.notification.ServiceLocator;
import app.screen.AppResources;
import app.screen.VoipResourceProvider;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;
import com.altaria.android.ims.call.NetworkInfo2;
import com.altaria.android.ims.settings.ImsSettingsItem;
import com.altaria.android.ims.settings.ImsSettingsUtils;

/**
 * What ComApplication sets up before these parts run (config, resource providers, settings provider),
 * and the setting items a job reads, stored through the settings provider the way an operator sets them
 * (the shipped defaults are encrypted resources, empty here).
 */
final class P9 {
    static Application setUp() {
        AppConfig.setConfig("com.garrebex.voip.android.sdk050voip", "com.garrebex.voip.android.sdk050voip.action.",
                "com.garrebex.voip.android.sdk050voip.provider.", "com.garrebex.voip.android.sdk050voip.permission.",
                "com.garrebex.voip.android.sdk050voip.provider.app_data", "com.garrebex.voip.android.sdk050voip.FileProvider",
                "nttcom-fmc-whitelabel");
        ServiceLocator.install(new CarrierProvider());
        ServiceLocator.install(new VoipResourceProvider());
        NetworkInfo2.setAppResources(new AppResources());
        Robolectric.setupContentProvider(com.garrebex.voip.android.sdk050voip.provider.ImsSettingsProvider.class,
                "com.garrebex.voip.android.sdk050voip.provider.settings");
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a setting item: data type 1 int, 2 long, 3 boolean, 11 string (as VoipSettingsAdapter does). */
    static void setting(int key, int type, Object value) {
        ImsSettingsItem.ImsSettingsItemBuilder b = new ImsSettingsItem.ImsSettingsItemBuilder(DefaultKeys.DEFAULT_KEY, 1,
                key, VoipConfig.getConfigKey(key), type);
        if (type == 1) b.setDefaultInt((Integer) value);
        else if (type == 2) b.setDefaultLong((Long) value);
        else if (type == 3) b.setDefaultBool((Boolean) value);
        else b.setDefaultString((String) value);
        ImsSettingsUtils.saveItem(RuntimeEnvironment.getApplication(), b.build());
    }

    private P9() {
    }
}
