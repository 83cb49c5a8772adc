package p8;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.agc.SettingsUtil;
import app.locator.SessionCache;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;
import com.altaria.android.ims.call.ComApplication;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceConstants;
import com.altaria.android.ims.settings.ImsSettingsItem;
import com.altaria.android.ims.settings.ImsSettingsUtils;
import host.OssServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the OSS stand-in and points the app's own OSS settings (address, port, secure flag) at
 * it; helpers to drive the screens the way a user does.
 */
@Config(application = P8App.class)
public abstract class OssTestBase {
    protected OssServer oss;
    protected Application app;

    @Before
    public void startOss() throws Exception {
        app = RuntimeEnvironment.getApplication();
        oss = new OssServer().start(0);
        seedSettings();
        SettingsUtil.setDefaultStringSetting(app, VoipConfig.S_OSS_SERVER_ADDRESS, "127.0.0.1");
        SettingsUtil.setDefaultIntSetting(app, VoipConfig.I_OSS_SERVER_PORT, oss.port());
        SettingsUtil.setDefaultBooleanSetting(app, VoipConfig.B_OSS_IS_SECURE, false);
    }

    @After
    public void stopOss() {
        if (service != null) {
            // Its threads would outlive the test otherwise. ImsService.onDestroy stops on a null
            // event bus (MasterBusMgr.stop, IMS service part) after they are stopped.
            try {
                service.destroy();
            } catch (NullPointerException ignored) {
            }
        }
        oss.stop();
        controllers.clear();
    }

    /** The app's IpphoneService, started as the app starts it; it runs the contract watch. */
    protected ServiceController<IpphoneService> service;

    protected ServiceController<IpphoneService> startService() throws InterruptedException {
        // as the splash (MainActivityStarter) does: the settings first, then the service
        ComApplication.initSettings("MainActivityStarter", app);
        service = Robolectric.buildService(IpphoneService.class).create();
        setHomeDomain();
        // Robolectric gives bindService no binder by itself: the screens get the service's own
        Intent bind = new Intent(IpphoneServiceConstants.SERVICE_DESCRIPTOR).setClass(app, IpphoneService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, IpphoneService.class), service.get().onBind(bind));
        // as on Android, unbinding does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    /**
     * The settings defaults ship as encrypted resources, left empty, so the provider starts with no
     * items: each setting of the app's VoipConfig is written into the settings provider with the
     * default VoipConfig gives it, the way VoipSettingsAdapter seeds them at first start.
     */
    private void seedSettings() {
        Map<Integer, Object> defaults = ReflectionHelpers.getField(SessionCache.getEntry(11), "values");
        for (Map.Entry<Integer, Object> e : defaults.entrySet()) {
            int key = e.getKey();
            ImsSettingsItem.ImsSettingsItemBuilder item;
            switch (key & 0x0f0000) {
                case 0x010000: item = builder(key, 1).setDefaultInt((Integer) e.getValue()); break;
                case 0x020000: item = builder(key, 3).setDefaultBool((Boolean) e.getValue()); break;
                case 0x030000: item = builder(key, 11).setDefaultString((String) e.getValue()); break;
                case 0x070000: item = builder(key, 2).setDefaultLong((Long) e.getValue()); break;
                default: continue;
            }
            ImsSettingsUtils.saveItem(app, item.build());
        }
    }

    private static ImsSettingsItem.ImsSettingsItemBuilder builder(int key, int type) {
        return new ImsSettingsItem.ImsSettingsItemBuilder(DefaultKeys.DEFAULT_KEY, 1, key, VoipConfig.getConfigKey(key), type);
    }

    /** The app settings of an installed contract (what the set-up screens store). */
    protected void installContract(String no050, String pw050) {
        SettingsUtil.setDefaultStringSetting(app, VoipConfig.S_TELNO, no050);
        SettingsUtil.setDefaultStringSetting(app, VoipConfig.S_OSS_PW, pw050);
        SettingsUtil.setDefaultStringSetting(app, VoipConfig.S_AUTH_ID, oss.contracts.get(no050).distingId);
        SettingsUtil.setDefaultStringSetting(app, VoipConfig.S_CONTRACT_STATE, "CONTRACTED");
        SettingsUtil.setDefaultStringSetting(app, VoipConfig.S_CURRENT_SCREEN, "NONE");
    }

    /**
     * The IMS home domain, as the operator sets it (admin screen Com9903): its default ships empty,
     * and the IMS service reads it on every settings change. The IMS service makes its item as it
     * starts.
     */
    private void setHomeDomain() throws InterruptedException {
        await("IMS settings", () -> SettingsUtil.setStringSetting(app, "framework", 327681, "sip:127.0.0.1"));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (requests run on a worker thread). */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** The user comes back to the screen (the one above it closed), as Android resumes it. */
    protected static void returnTo(Activity a) {
        controllers.get(a).restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Waits for the activity to start the given screen and starts it with the intent it sent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent[] sent = new Intent[1];
        await(type.getSimpleName(), () -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(type.getName()))) {
                i = shadowOf(from).getNextStartedActivity();
            }
            sent[0] = i;
            return i != null;
        });
        T next = start(type, sent[0]);
        controllers.get(from).pause().stop(); // covered by the new screen
        return next;
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        assertTrue("enabled " + a.getResources().getResourceEntryName(id), v.isEnabled());
        v.performClick();
        idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog the app showed, or null. */
    protected static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : (TextView) d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
