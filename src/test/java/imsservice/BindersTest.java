/*
 * Starts the IMS service under Robolectric, binds a client to it with each action the app's
 * clients use, and checks that each binder reports the service's own state. start waits for the
 * app's initial task, then builds and starts the service from the resolver's start intent.
 * awaitCreated then polls until the TimingA receiver is registered. bind maps each intent to the
 * binder that the service's onBind returns for that same intent, so bindService hands that binder
 * to the connection once the main looper idles. The test calls start before any bind and destroys
 * the service in a finally block.
 */
package imsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import app.ims.ServiceActions;
import app.locator.AppConfig;
import app.locator.SessionCache;
import app.screen.ImsServiceResolver;
import com.altaria.android.ims.core.service.IBeagle;
import com.altaria.android.ims.core.service.IPugService;
import com.altaria.android.ims.core.service.IUserInterface;
import com.altaria.android.ims.framework.master.MasterBus;
import com.garrebex.voip.android.com050plus.service.IpphoneService;

/**
 * A client bound with each action the app's own clients use (ImsStatusActivity/CallControl:
 * IBeagle, SpitzApplication: IUserInterface, SlaveBusMgr: IMasterBus, LogPrefs: IPugService) gets
 * the running IMS service's binder, and its answers are the service's state.
 */
@RunWith(RobolectricTestRunner.class)
public class BindersTest {

    private static IBinder bind(Application app, ServiceController<IpphoneService> service, Intent intent) {
        // Robolectric does no real binding, so the shadow application is told which component and
        // binder to deliver for this exact intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, IpphoneService.class), service.get().onBind(intent));
        // A one-element array lets the anonymous connection store the binder, because it can only
        // capture effectively final locals.
        IBinder[] got = new IBinder[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                got[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // The connection callback is delivered through the main looper, so got[0] stays null until
        // the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        // The intent's action is the failure message, which names the binding that got no binder.
        assertNotNull(intent.getAction(), got[0]);
        return got[0];
    }

    /** Starts the service by the app's start intent; waits until its handler thread ran onCreateProcess. */
    static ServiceController<IpphoneService> start(Application app) throws InterruptedException {
        product.ProductStart.awaitInitialTask(app); // the app's defaults, which the service reads, are written
        ImsServiceResolver resolver = (ImsServiceResolver) SessionCache.getEntry(1);
        ServiceController<IpphoneService> service =
                Robolectric.buildService(IpphoneService.class, resolver.createStartIntent(app)).create().startCommand(0, 1);
        awaitCreated(app);
        return service;
    }

    /** Waits until the service's handler thread ran onCreateProcess (ended by the TimingA receiver). */
    static void awaitCreated(Application app) throws InterruptedException {
        // 200 rounds of 50 ms give the service thread about 10 seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
                if (w.getBroadcastReceiver().getClass().getName().endsWith("$TimingAReceiver")) {
                    return;
                }
            }
            // Idling between checks lets main-thread work posted by the service, such as the
            // receiver registration, run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        throw new AssertionError("service not created");
    }

    @Test
    public void bindersAnswerABoundClient() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ImsServiceResolver resolver = (ImsServiceResolver) SessionCache.getEntry(1);
        ServiceController<IpphoneService> service = start(app);
        try {
            IBeagle beagle = IBeagle.Stub.asInterface(bind(app, service, resolver.createBeagleIntent(app)));
            assertEquals(service.get().getEnablerState("framework"), beagle.queryState("framework"));
            assertFalse(beagle.isRunning());

            IUserInterface ui = IUserInterface.IUserInterfaceStub.asInterface(
                    bind(app, service, resolver.createUserInterfaceIntent(app)));
            assertFalse("not registered", ui.isLocked());
            // The newest broadcast sent so far must be the registering update, so no other
            // broadcast may follow it.
            Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
            assertEquals(ServiceActions.UPDATE_REGISTERING_ACTION, sent.getAction());

            // The enablerId extra is added before binding, so onBind receives this same intent
            // with it.
            Intent login = ((AppConfig) SessionCache.getEntry(10)).createLoginIntent(app);
            login.putExtra("enablerId", "p5.test");
            MasterBus bus = MasterBus.MasterBusStub.asInterface(bind(app, service, login));
            assertEquals(service.get().getEnablerState("framework.core"), bus.getEnablerState("framework.core"));

            // The IPugService intent is built here from the config's apiKey plus the interface
            // name, with the service class set explicitly.
            Intent pug = new Intent(AppConfig.apiKey + "IPugService").setClass(app, IpphoneService.class);
            IPugService recorder = IPugService.PugServiceStub.asInterface(bind(app, service, pug));
            assertFalse("not recording", recorder.isRunning());
        } finally {
            // Destroying the service in finally stops it even when an assertion fails.
            service.destroy();
        }
    }
}
