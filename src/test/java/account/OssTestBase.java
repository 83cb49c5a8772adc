/*
 * Base for the account tests. Before each test it starts a local OSS server on a free port and
 * points the app's OSS settings at it; after each test it stops the app's services and the server.
 * Subclasses launch the app with launch() and move between screens with open, back and await,
 * which all hand control to AppStart.follow() and return whatever activity is then on top. type,
 * click, text and alert read and drive views directly, and click fails the test on a missing or
 * disabled view. The server's request log and contracts let tests check what the screens sent.
 */
package account;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.agc.SettingsUtil;
import app.screen.ImsServiceResolver;
import app.voip.settings.VoipConfig;
import com.altaria.android.ims.call.SpitzApplication;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.com050plus.setting.AdministrationMenuActivity;
import com.garrebex.voip.android.com050plus.setting.Pw1Activity;
import com.garrebex.voip.android.com050plus.setting.SettingIndexActivity;
import com.garrebex.voip.android.sdk050voip.R;
import host.OssServer;
import start.AppStart;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the OSS stand-in and points the operator's OSS settings (address, port, secure flag) at
 * it; the app then starts from its launcher (start.AppStart), and the tests drive its screens the
 * way a user does.
 */
@Config(application = AccountApp.class)
public abstract class OssTestBase {
    protected OssServer oss;
    protected Application app;

    @Before
    public void startOss() throws Exception {
        app = RuntimeEnvironment.getApplication();
        product.ProductStart.awaitInitialTask(app); // the app's start writes its settings
        // Port 0 lets the server take any free port; oss.port() then reports the one it actually
        // bound.
        oss = new OssServer().start(0);
        // These writes come after the initial task so the app's own start cannot overwrite them;
        // they set the defaults under the VoipConfig keys.
        SettingsUtil.setDefaultStringSetting(app, VoipConfig.S_OSS_SERVER_ADDRESS, "127.0.0.1");
        SettingsUtil.setDefaultIntSetting(app, VoipConfig.I_OSS_SERVER_PORT, oss.port());
        SettingsUtil.setDefaultBooleanSetting(app, VoipConfig.B_OSS_IS_SECURE, false);
    }

    @After
    public void stopOss() {
        // The service threads would outlive the test otherwise. ImsService.onDestroy stops on a
        // null event bus (MasterBusMgr.stop, IMS service part) after they are stopped.
        try {
            AppStart.stopServices();
        } catch (NullPointerException ignored) {
        }
        // The catch above sits around the services only, so the server is stopped even when
        // stopping them threw.
        oss.stop();
    }

    /**
     * The app from its launcher; the start brings up the IMS service. Robolectric gives bindService
     * no binder by itself: the screens get that service's own. The IMS home domain is the
     * operator's setting (admin screen Com9903), which ships empty.
     */
    protected Activity launch() throws Exception {
        // launch(null) returns the first screen on top; the IMS service it started is fetched so
        // its own binder can answer the screens' bind intent.
        Activity top = AppStart.launch(null);
        IpphoneService ims = AppStart.service(IpphoneService.class);
        Intent bind = ((ImsServiceResolver) SpitzApplication.getServiceObject(1)).createServiceIntent(app);
        // Registering ims.onBind(bind) for that intent makes every bindService for it connect to
        // the running service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), ims.onBind(bind));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on Android
        // The predicate is the setter's own boolean result, so await keeps running the app and
        // retrying the write of the home domain until it succeeds, within await's 20 s limit.
        await("IMS settings", a -> SettingsUtil.setStringSetting(app, "framework", 327681, "sip:127.0.0.1"));
        return top;
    }

    /**
     * A user sets up the number of a verified contract (Welcome → "set up my number" → notice →
     * InitSet); the set-up screens store the contract's settings. Returns the screen shown after.
     */
    protected Activity setUpNumber(Activity welcome, String no050, String pw050) throws Exception {
        Activity login = open(welcome, R.id.com0201_btn04);
        type(login, R.id.com0607_etxt01, no050);
        type(login, R.id.com0607_etxt02, pw050);
        Activity notice = open(login, R.id.com0607_btn02);
        ((CheckBox) notice.findViewById(R.id.com0607d_checkbox01)).setChecked(true);
        // The checkbox is ticked before btn02 is tapped; click fails the test if the button is
        // still disabled at that point.
        open(notice, R.id.com0607d_btn02);
        // Returns the top screen once the server has logged exactly one InitSet request; a second
        // request would keep the condition false until await times out.
        return await("InitSet", top -> oss.requestsTo("InitSet").size() == 1);
    }

    /** The settings index, as the menu of the app's main screens opens it. */
    protected static Activity settingsIndex(Activity top) throws Exception {
        // With CLEAR_TOP, an index already in the task is brought forward and the activities above
        // it are finished.
        top.startActivity(new Intent(top, SettingIndexActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        Activity index = AppStart.follow();
        assertEquals(SettingIndexActivity.class, index.getClass());
        return index;
    }

    /** From the settings index, the contract administration logs in (Pw1, StartKnrMnu). */
    protected static AdministrationMenuActivity logIn(Activity index, String pw050) throws Exception {
        // Each step asserts the expected screen class, so a refused password fails here rather
        // than in a later step.
        Activity pw1 = open(index, R.id.com0601_btn02, Pw1Activity.class);
        type(pw1, R.id.com_pw1_etxt01, pw050);
        return open(pw1, R.id.com_pw1_btn02, AdministrationMenuActivity.class);
    }

    /** The user leaves the screen (back); returns the screen on top after. */
    protected static Activity back(Activity a) throws Exception {
        // finish() only requests the close; follow() runs the app so the screen below comes back
        // on top.
        a.finish();
        return AppStart.follow();
    }

    /** Taps the view and runs the app until it settles; returns the screen on top. */
    protected static Activity open(Activity a, int id) throws Exception {
        click(a, id);
        return AppStart.follow();
    }

    protected static <T extends Activity> T open(Activity a, int id, Class<T> expected) throws Exception {
        // Fails unless the top screen's class is exactly expected (a subclass does not match),
        // then casts to it.
        Activity top = open(a, id);
        assertEquals(expected, top.getClass());
        return expected.cast(top);
    }

    /** Runs the app until the condition holds for it and its screen on top (requests run on a worker thread). */
    protected static Activity await(String what, Predicate<Activity> condition) throws Exception {
        // A 20 s wall-clock deadline; each pass calls follow() once, so the app keeps running
        // between checks instead of sleeping.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Activity top = AppStart.follow();
            if (condition.test(top)) {
                return top;
            }
        }
        // Reached only when the condition never held; the message names what was awaited.
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * The id must name a TextView or subclass on that screen; a missing view throws on setText and
     * another view type fails the cast.
     */
    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        // The failure message carries the id's resource entry name, so the disabled view is named
        // in the test output.
        assertTrue("enabled " + a.getResources().getResourceEntryName(id), v.isEnabled());
        v.performClick();
    }

    protected static String text(Activity a, int id) {
        // Same cast rules as type; returns the text as a plain String.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog the app showed, or null. */
    protected static String alert() {
        // ShadowDialog keeps the latest dialog shown; with none, or with one lacking the standard
        // message view, the result is null.
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : (TextView) d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
