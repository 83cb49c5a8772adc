package p11;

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
import org.robolectric.annotation.Config;

import app.call.dialog.ImsActions;
import app.call.extension.CallInfo;
import app.call.extension.CommandType;
import app.call.extension.ExtensionServiceBinder;
import app.call.extension.IExtensionService;
import app.call.extension.IExtensionServiceListener;
import com.garrebex.voip.android.extension.ExtensionService;

/** A bound client of ExtensionService starts a call and asks for the call's state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExtensionServiceTest {
    static final String ACTION = "com.garrebex.voip.android.extension.IExtensionService";

    /** Does the system's part of bindService: ExtensionService is created and its binder handed out. */
    static void serveExtensionService(Application app) {
        Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
        ExtensionService service = Robolectric.buildService(ExtensionService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ExtensionService.class), service.onBind(intent));
    }

    @Test
    public void clientStartsCallAndGetsItsState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        serveExtensionService(app);

        // the call screen's side: answers state requests for the call in progress
        CallInfo outgoing = new CallInfo();
        outgoing.setMode(3); // MODE_OUTGOING
        ExtensionServiceBinder callScreen = new ExtensionServiceBinder(app);
        callScreen.setListener(new IExtensionServiceListener.Stub() {
            @Override public void onMessage(int message, Bundle token) { }
            @Override public Bundle onRequest(int message, Bundle token) {
                Bundle b = new Bundle();
                if (message == CommandType.GET_CALL_STATE.getId()) b.putSerializable("call_state", outgoing);
                return b;
            }
        });
        callScreen.bind();

        IExtensionService[] client = new IExtensionService[1];
        app.bindService(new Intent(ACTION).setPackage(app.getPackageName()), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                client[0] = IExtensionService.Stub.asInterface(binder);
            }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();

        Bundle call = new Bundle();
        call.putString("number", "05012345678");
        call.putString("name", "Taro");
        client[0].sendMessage(CommandType.START_CALL.getId(), call);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ImsActions.CALL_ACTION, started.getAction());
        assertEquals("tel:05012345678", started.getDataString());
        assertEquals("com.altaria.android.ims.call.client.CallActivity", started.getComponent().getClassName());
        assertEquals("Taro", started.getStringExtra("phone.name"));

        Bundle state = client[0].request(CommandType.GET_CALL_STATE.getId(), null);
        assertEquals(3, ((CallInfo) state.getSerializable("call_state")).getMode());
    }
}
