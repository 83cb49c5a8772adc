/*
 * Runs ReferenceSoundManager against a plain UDP peer on loopback. The resource holders the real
 * application would install are installed by hand, because @Config supplies a bare Application.
 * The test opens the manager's sockets on a free even port and starts media toward the peer. It
 * checks one outgoing A-law RTP packet, then sends RTP back until the receiver's log line shows
 * that a packet was decoded and played. tearDown stops media and resets the logger level for later
 * tests.
 */
package extension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import app.carrier.CarrierProvider;
import app.notification.ServiceLocator;
import app.screen.AppResources;
import app.screen.VoipResourceProvider;
import app.sdp.MediaEngine;
import com.altaria.android.ims.call.NetworkInfo2;
import app.zaldavan.ReferenceSoundManager;

/** The all-Java media path: G.711 A-law over RTP between ReferenceSoundManager and a peer on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReferenceSoundManagerTest {
    private static final byte ALAW_SILENCE = (byte) 0xD5; // A-law code of linear 0

    private ReferenceSoundManager manager;

    @After
    public void tearDown() {
        // manager stays null if the test fails before construction, and stopMedia is then skipped.
        if (manager != null) manager.stopMedia();
        util.Logger.setLevel(10);
    }

    @Test
    public void exchangesAlawRtpWithPeer() throws Exception {
        // the resource holders, as BaseComApplication/ComApplication.resetStates install them
        ServiceLocator.install(new CarrierProvider());
        ServiceLocator.install(new VoipResourceProvider());
        NetworkInfo2.setAppResources(new AppResources());
        Application app = RuntimeEnvironment.getApplication();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress(loopback, 0))) {
            // A 5 s timeout makes receive throw instead of hanging when the app sends nothing.
            peer.setSoTimeout(5000);
            util.Logger.setLevel(Log.VERBOSE); // the receiver reports each 100th packet it plays

            manager = new ReferenceSoundManager(app);
            MediaEngine.MediaParams params = new MediaEngine.MediaParams();
            // RTP uses an even port with RTCP on the next one, so the port must be even.
            int appPort = freeEvenPort();
            params.setPort(appPort);
            manager.prepareSocket(params); // opens the RTP/RTCP sockets
            MediaEngine.MediaConfig config = new MediaEngine.MediaConfig();
            config.setEncoding(1); // A-law
            config.setRemoteAddress(loopback);
            config.setRemotePort(peer.getLocalPort());
            config.setPtime(20); // ptime
            manager.startMedia(config);

            // app -> peer: the microphone (silent under Robolectric) as 160 A-law bytes, payload type 8
            DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
            peer.receive(in);
            // 172 bytes is the 12-byte RTP header plus 160 payload bytes: 20 ms at 8000 samples
            // per second, one A-law byte per sample.
            assertEquals(172, in.getLength());
            // The mask drops the marker bit; payload type 8 is PCMA in the RTP audio profile.
            assertEquals(8, in.getData()[1] & 0x7f);
            byte[] silence = new byte[160];
            Arrays.fill(silence, ALAW_SILENCE);
            assertArrayEquals(silence, Arrays.copyOfRange(in.getData(), 12, 172));

            // peer -> app: A-law packets, decoded and written to the call's AudioTrack
            byte[] rtp = new byte[172];
            // 0x80 sets RTP version 2 with no padding, extension or CSRCs, so the payload starts
            // at byte 12.
            rtp[0] = (byte) 0x80;
            rtp[1] = 8;
            Arrays.fill(rtp, 12, 172, ALAW_SILENCE);
            InetSocketAddress appAddress = new InetSocketAddress(loopback, appPort);
            // Sends up to 200 packets, about 4 s at 20 ms apart; the receiver logs only every
            // 100th packet it plays, so at least that many may be needed.
            for (int seq = 1; seq <= 200 && !played(); seq++) {
                // Bytes 2 and 3 carry the sequence number big-endian; bytes 6 and 7 carry the low
                // 16 bits of the timestamp, seq × 160. For seq 2 that is 320, giving 0x01 and
                // 0x40.
                rtp[2] = (byte) (seq >> 8);
                rtp[3] = (byte) seq;
                rtp[7] = (byte) (seq * 160);
                rtp[6] = (byte) ((seq * 160) >> 8);
                peer.send(new DatagramPacket(rtp, rtp.length, appAddress));
                Thread.sleep(20);
            }
        }
        assertTrue("the app played no RTP audio", played());
    }

    /** The receiver decoded a packet and wrote it to the call's AudioTrack. */
    private static boolean played() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The prefix of the receiver's log line; it only appears because the test set the
            // logger to verbose.
            if (item.msg.startsWith("RtpReceiver: track.play:")) return true;
        }
        return false;
    }

    private static int freeEvenPort() throws Exception {
        while (true) {
            try (DatagramSocket s = new DatagramSocket(0)) {
                int p = s.getLocalPort();
                // The socket closes on leaving the try, freeing the port for the manager; p <
                // 65534 keeps the port above it, p + 1, within range.
                if (p % 2 == 0 && p < 65534) return p;
            }
        }
    }
}
