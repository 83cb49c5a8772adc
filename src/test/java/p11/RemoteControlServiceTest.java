package p11;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import app.call.extension.CallInfo;
import app.call.extension.ExtensionServiceBinder;
import app.call.extension.IExtensionServiceListener;
import app.call.state.CallAction;
import app.extension.ExtensionUtils;
import com.garrebex.voip.android.extension.control.MediaActionReceiver;
import com.garrebex.voip.android.extension.control.RemoteControlService;

/** A headset button, through MediaActionReceiver and RemoteControlService, answers and then ends a call. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteControlServiceTest {
    private Application app;
    private ServiceController<RemoteControlService> remote;

    @Test
    public void mediaButtonAnswersAndEndsCall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ExtensionServiceTest.serveExtensionService(app);
        List<Integer> actions = new ArrayList<>();
        ExtensionServiceBinder callScreen = new ExtensionServiceBinder(app);
        callScreen.setListener(new IExtensionServiceListener.Stub() {
            @Override public void onMessage(int message, Bundle token) {
                if (message == 401) actions.add(((CallAction) token.getSerializable("obj")).getAction());
            }
            @Override public Bundle onRequest(int message, Bundle token) { return null; }
        });
        callScreen.bind();
        remote = Robolectric.buildService(RemoteControlService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices(); // the binds above

        notifyMode(4); // incoming
        pressButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        notifyMode(5); // talking
        pressButton(KeyEvent.KEYCODE_MEDIA_NEXT);

        assertEquals(List.of(2, 4), actions); // accept, end
        remote.destroy();
    }

    private void notifyMode(int mode) {
        CallInfo call = new CallInfo();
        call.setMode(mode);
        ExtensionUtils.notifyEvent(app, mode, call);
        deliverStartedService();
    }

    private void pressButton(int keyCode) {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
        button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        new MediaActionReceiver().onReceive(app, button);
        deliverStartedService();
    }

    /** The system's part of startService: the intent reaches the running service. */
    private void deliverStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RemoteControlService.class.getName(), intent.getComponent().getClassName());
        remote.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
