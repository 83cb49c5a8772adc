/*
 * Drives ZaldaVanManager end to end under Robolectric. The manager is initialized with a handler
 * on the main looper and its engine is activated. A session aimed at loopback is created and
 * started. A playback listener is then added for an empty temporary file, and the main looper's
 * clock is advanced so the listener's callbacks can run. Teardown runs in the reverse order of
 * setup: the session stops, then the engine is inactivated, then shut down.
 */
package extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.sdp.MediaEngine;
import app.zaldavan.ZaldaVanManager;

/** The media engine (stubs/esclient) through ZaldaVanManager: session start and a local sound to its end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZaldaVanManagerTest {

    @Test
    public void sessionStartsAndLocalSoundPlaysToFinish() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ZaldaVanManager manager = new ZaldaVanManager(0);
        // The handler is bound to the main looper, so callbacks the manager posts through it run
        // only when the test idles that looper.
        manager.initialize(app, new Handler(Looper.getMainLooper()));
        manager.activateEngine(new MediaEngine.MediaParams());

        InetAddress loopback = InetAddress.getLoopbackAddress();
        ZaldaVanManager.Session session = manager.createSession(loopback, 40000, true, null, 0, null, 100,
                new MediaEngine.CodecInfo(null, 0, 0, null, 0, 0));
        MediaEngine.MediaConfig config = new MediaEngine.MediaConfig();
        config.setEncoding(2); // G.711 u-law
        config.setRemoteAddress(loopback);
        config.setRemotePort(40010);
        session.startSession(config);
        assertTrue(session.isStarted());

        List<String> events = new ArrayList<>();
        File tone = File.createTempFile("ringback", ".wav");
        manager.addPlaybackListener(tone, false, false, new ZaldaVanManager.SessionListener() {
            @Override public void onPlayFinish() { events.add("finish"); }
            @Override public void onPlayError() { events.add("error"); }
        });
        // Advances the paused main looper by one second and runs every callback due in that span;
        // the assertion below then requires exactly one finish and no error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("finish"), events);

        session.stopSession();
        manager.inactivateEngine();
        manager.shutdownEngine();
    }
}
