package p9;

import android.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.carrier.CarrierProvider;
import app.locator.AppConfig;
import app.locator.SessionCache;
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
 * and every app setting stored through the settings provider with the app's own defaults (VoipConfig),
 * the way an operator sets them: the shipped default resources are encrypted, empty here.
 */
final class P9 {
    static Application setUp() throws Exception {
        AppConfig.setConfig("com.garrebex.voip.android.sdk050voip", "com.garrebex.voip.android.sdk050voip.action.",
                "com.garrebex.voip.android.sdk050voip.provider.", "com.garrebex.voip.android.sdk050voip.permission.",
                "com.garrebex.voip.android.sdk050voip.provider.app_data", "com.garrebex.voip.android.sdk050voip.FileProvider",
                "nttcom-fmc-whitelabel");
        ServiceLocator.install(new CarrierProvider());
        ServiceLocator.install(new VoipResourceProvider());
        NetworkInfo2.setAppResources(new AppResources());
        app.screen.VoipConfig defaults = new app.screen.VoipConfig(DefaultKeys.DEFAULT_KEY, null);
        SessionCache.putEntry(11, defaults);
        Robolectric.setupContentProvider(com.garrebex.voip.android.sdk050voip.provider.ImsSettingsProvider.class,
                "com.garrebex.voip.android.sdk050voip.provider.settings");
        Application app = RuntimeEnvironment.getApplication();
        for (Field f : VoipConfig.class.getFields()) {
            String name = f.getName();
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class || !name.matches("[BILS]_.*")) {
                continue;
            }
            int key = f.getInt(null);
            ImsSettingsItem.ImsSettingsItemBuilder b = new ImsSettingsItem.ImsSettingsItemBuilder(DefaultKeys.DEFAULT_KEY, 1,
                    key, VoipConfig.getConfigKey(key), new int[] {3, 1, 2, 11}["BILS".indexOf(name.charAt(0))]);
            try {
                switch (name.charAt(0)) {
                    case 'B': b.setDefaultBool(defaults.getBoolean(key)); break;
                    case 'I': b.setDefaultInt(defaults.getInt(key)); break;
                    case 'L': b.setDefaultLong(defaults.getLong(key)); break;
                    default: b.setDefaultString(defaults.getString(key));
                }
            } catch (RuntimeException noDefault) {
                switch (name.charAt(0)) {
                    case 'B': b.setDefaultBool(false); break;
                    case 'I': b.setDefaultInt(0); break;
                    case 'L': b.setDefaultLong(0L); break;
                    default: b.setDefaultString("");
                }
            }
            ImsSettingsUtils.saveItem(app, b.build());
        }
        return app;
    }

    private P9() {
    }
}
