/*
 * Configures leading RTP through the framework and call settings, then drives LeadingRtp against a
 * subclassed ReferenceSoundManager that records each engine call as a string in a queue instead of
 * opening media. The test checks the intervals read back, the endpoints and port range handed to
 * the engine for a caller, and that stopping twice releases only once.
 */
package callflow;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.agc.SettingUtils;
import app.call.dialog.LeadingRtp;
import app.sdp.CallConfig;
import app.zaldavan.ReferenceSoundManager;

/** Leading RTP as the admin screen Com9917 configures it: its intervals, and the endpoints handed to the media engine. */
@RunWith(RobolectricTestRunner.class)
public class LeadingRtpTest {

    @Test
    public void callerSendsFromTheTxRangeToTheConfiguredHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new SettingUtils(app, "framework", 1).putBoolean(131098, CallConfig.describeKey(131098), false, false);
        // Hosts and ports are written before LeadingRtp is built, since its getters are checked
        // right after construction.
        SettingUtils call = new SettingUtils(app, "spitz.call", 1);
        call.putString(1245186, "remote host", false, "127.0.0.1");
        call.putString(1245187, "local host", false, "127.0.0.1");
        // Key and value pairs written in order through putInt; the assertion below expects local
        // port 40010, remote 40000 and range 30000-30100 from them, and the 31000 and 31100 values
        // do not appear in it.
        int[][] numbers = {{1114119, 40000}, {1114120, 40010}, {1114121, 30000}, {1114122, 30100},
                {1114125, 31000}, {1114126, 31100}, {1114123, 1000}, {1114124, 2000}, {1114127, 3000}, {1114128, -1}};
        for (int[] n : numbers) {
            call.putInt(n[0], CallConfig.describeKey(n[0]), false, n[1]);
        }
        // Capacity 4 is enough for one start and one release; add throws if the queue is full.
        BlockingQueue<String> engine = new ArrayBlockingQueue<>(4);
        // A one-element array lets the anonymous subclass record the thread that called the
        // engine.
        Thread[] worker = new Thread[1];
        LeadingRtp rtp = new LeadingRtp(app, new ReferenceSoundManager(app) {
            @Override
            public boolean startLeadingRtp(InetAddress local, int localPort, InetAddress remote, int remotePort, int min, int max) {
                worker[0] = Thread.currentThread();
                // Encodes local:port>remote:port min-max so that one string comparison checks
                // every argument.
                return engine.add(local.getHostAddress() + ":" + localPort + ">" + remote.getHostAddress() + ":" + remotePort + " " + min + "-" + max);
            }

            @Override
            public void stopLeadingRtp() {
                engine.add("release");
            }
        });

        // None of the configured values is 0, yet the fourth interval must read 0.
        assertEquals("1000 2000 3000 0", rtp.getIntervalA() + " " + rtp.getIntervalB() + " " + rtp.getIntervalC() + " " + rtp.getIntervalD());
        rtp.startLeadingRtp(true, null);
        // poll waits up to 5 s because the start hands the endpoints to the engine from a worker
        // thread.
        assertEquals("127.0.0.1:40010>127.0.0.1:40000 30000-30100", engine.poll(5, TimeUnit.SECONDS));
        worker[0].join(5000); // the start's worker marks leading RTP started after the endpoints
        rtp.stopLeadingRtp();
        // The second stop must not reach the engine: exactly one release, then an empty queue.
        rtp.stopLeadingRtp();
        assertEquals("release", engine.poll());
        assertEquals(null, engine.poll());
    }
}
