/*
 * Tests ExtensionService through its AIDL interface as a bound client sees it.
 * serveExtensionService stands in for the system: it creates the service and registers its binder
 * with Robolectric for the action intent. client then binds with the same intent and returns the
 * proxy delivered to onServiceConnected. One test sends START_CALL and checks the activity intent
 * the service starts. The other rings the app from sipp, reads the call state, and rejects the
 * call.
 */
package extension;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.call.dialog.ImsActions;
import app.call.extension.CallInfo;
import app.call.extension.CommandType;
import app.call.extension.IExtensionService;
import com.garrebex.voip.android.extension.ExtensionService;

/**
 * A bound client of ExtensionService starts a call; during a call from sipp's caller
 * (stubs/sip/caller_decline.xml) it reads the call's state from the listener that the running call
 * registered, and rejects the call (603 to sipp).
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionServiceTest {
    /**
     * Action string shared by the intent registered for binding and the intent the client binds
     * with; the two must match for the registered binder to be handed out.
     */
    static final String ACTION = "com.garrebex.voip.android.extension.IExtensionService";

    /** Does the system's part of bindService: ExtensionService is created and its binder handed out. */
    static void serveExtensionService(Application app) {
        Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
        ExtensionService service = Robolectric.buildService(ExtensionService.class, intent).create().get();
        // After this call, bindService for an equal intent connects to this service instance's
        // binder; it must run before client is called.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ExtensionService.class), service.onBind(intent));
    }

    /** An extension client bound to the service. */
    static IExtensionService client(Application app) {
        // A one-element array lets the anonymous connection store the proxy in a variable the
        // method can return.
        IExtensionService[] client = new IExtensionService[1];
        app.bindService(new Intent(ACTION).setPackage(app.getPackageName()), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                client[0] = IExtensionService.Stub.asInterface(binder);
            }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected; if no binder was registered, client[0] stays null
        // and callers fail on first use.
        shadowOf(Looper.getMainLooper()).idle();
        return client[0];
    }

    @Test
    public void clientStartsCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        serveExtensionService(app);
        Bundle call = new Bundle();
        call.putString("number", "05012345678");
        call.putString("name", "Taro");
        // START_CALL takes the number and the display name from the bundle.
        client(app).sendMessage(CommandType.START_CALL.getId(), call);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ImsActions.CALL_ACTION, started.getAction());
        // The number becomes a tel: URI and the name the phone.name extra of a CALL_ACTION intent
        // addressed to CallActivity.
        assertEquals("tel:05012345678", started.getDataString());
        assertEquals("com.altaria.android.ims.call.client.CallActivity", started.getComponent().getClassName());
        assertEquals("Taro", started.getStringExtra("phone.name"));
    }

    @Test
    public void clientReadsTheRingingCallAndRejectsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        serveExtensionService(app);
        callflow.IncomingCallTest call = new callflow.IncomingCallTest();
        try {
            // The call must be ringing before the client asks, so the state read below is the
            // incoming call's.
            call.ring("stubs/sip/caller_decline.xml");
            IExtensionService client = client(app);
            // The state comes back as a Serializable CallInfo under call_state; mode 4 is what the
            // test expects for an incoming call.
            CallInfo state = (CallInfo) client.request(CommandType.GET_CALL_STATE.getId(), null).getSerializable("call_state");
            assertEquals("MODE_INCOMING", 4, state.getMode());
            assertEquals("0312345678", state.getNumber());
            // REJECT_CALL takes no bundle; callerExit returning 0 means sipp's scenario received
            // its expected reply.
            client.sendMessage(CommandType.REJECT_CALL.getId(), null);
            assertEquals("sipp got 603 for its INVITE", 0, call.callerExit());
        } finally {
            call.tearDown();
        }
    }
}
