package p5;

import android.content.Context;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.carrier.CarrierProvider;
import app.locator.AppConfig;
import app.notification.ServiceLocator;
import app.screen.AppResources;
import app.screen.VoipResourceProvider;
import com.altaria.android.ims.call.NetworkInfo2;

/** What ComApplication sets up before the IMS parts run (config, resource providers), and the settings provider. */
final class P5 {
    static final String AUTHORITY = "com.garrebex.voip.android.sdk050voip.provider.settings";

    static Context setUp() {
        AppConfig.setConfig("com.garrebex.voip.android.sdk050voip", "com.garrebex.voip.android.sdk050voip.action.",
                "com.garrebex.voip.android.sdk050voip.provider.", "com.garrebex.voip.android.sdk050voip.permission.",
                "com.garrebex.voip.android.sdk050voip.provider.app_data", "com.garrebex.voip.android.sdk050voip.FileProvider",
                "nttcom-fmc-whitelabel");
        // the resource providers the application's resetStates installs
        ServiceLocator.install(new CarrierProvider());
        ServiceLocator.install(new VoipResourceProvider());
        NetworkInfo2.setAppResources(new AppResources());
        Robolectric.setupContentProvider(
                com.garrebex.voip.android.sdk050voip.provider.ImsSettingsProvider.class, AUTHORITY);
        return RuntimeEnvironment.getApplication();
    }

    private P5() {
    }
}
