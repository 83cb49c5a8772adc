package callflow;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.lang.reflect.Proxy;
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
import app.call.resolver.CallServiceResolver;
import app.call.state.CallContext;
import app.call.state.CallStateCommon;
import app.call.state.EndCardState;
import app.call.state.OutgoingBusConnectingState;
import app.sdp.CallConfig;
import app.zaldavan.ReferenceSoundManager;
import com.altaria.android.ims.call.SpitzApplication;

/** Leading RTP as the admin screen Com9917 configures it: its intervals, and the endpoints handed to the media engine. */
@RunWith(RobolectricTestRunner.class)
public class LeadingRtpTest {
    /** What the engine was asked: the endpoints of a start, then "release". */
    private final BlockingQueue<String> engine = new ArrayBlockingQueue<>(4);
    /** The start's worker thread. */
    private final Thread[] worker = new Thread[1];

    @Test
    public void callerSendsFromTheTxRangeToTheConfiguredHost() throws Exception {
        LeadingRtp rtp = configured(1000);

        assertEquals("1000 2000 3000 0", rtp.getIntervalA() + " " + rtp.getIntervalB() + " " + rtp.getIntervalC() + " " + rtp.getIntervalD());
        rtp.startLeadingRtp(true, null);
        assertEquals("127.0.0.1:40010>127.0.0.1:40000 30000-30100", engine.poll(5, TimeUnit.SECONDS));
        worker[0].join(5000); // the start's worker marks leading RTP started after the endpoints
        rtp.stopLeadingRtp();
        rtp.stopLeadingRtp();
        assertEquals("release", engine.poll());
        assertEquals(null, engine.poll());
    }

    /** With interval A at zero the bus-connected state places the call at once; when that fails, the leading RTP it started stops. */
    @Test
    public void failedCallAtZeroIntervalStopsLeadingRtp() throws Exception {
        LeadingRtp rtp = configured(0);
        CallStateCommon common = new CallStateCommon() {
            @Override
            public boolean startOutgoingCall(CallContext context, String data) {
                return true;
            }

            @Override
            public boolean outgoingCall(CallContext context) { // fails, after the start's worker is done
                try {
                    engine.poll(5, TimeUnit.SECONDS);
                    worker[0].join(5000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return false;
            }
        };
        Object[] state = new Object[1];
        CallContext ctx = (CallContext) Proxy.newProxyInstance(CallContext.class.getClassLoader(), new Class<?>[] {CallContext.class},
                (proxy, m, a) -> m.getName().equals("setState") ? state[0] = a[0] : m.getReturnType() == CallStateCommon.class ? common
                        : m.getReturnType() == LeadingRtp.class ? rtp : m.getReturnType() == CallServiceResolver.class ? SpitzApplication.getServiceObject(2) : null);
        OutgoingBusConnectingState.getInstance().onUriReceived(ctx, "tel:0312345678");
        assertEquals(EndCardState.getInstance(), state[0]);
        assertEquals("release", engine.poll());
    }

    /** Leading RTP as Com9917 stores it, towards 127.0.0.1, on an engine that reports its start and release. */
    private LeadingRtp configured(int intervalA) {
        Application app = RuntimeEnvironment.getApplication();
        new SettingUtils(app, "framework", 1).putBoolean(131098, CallConfig.describeKey(131098), false, false);
        SettingUtils call = new SettingUtils(app, "spitz.call", 1);
        call.putString(1245186, "remote host", false, "127.0.0.1");
        call.putString(1245187, "local host", false, "127.0.0.1");
        int[][] numbers = {{1114119, 40000}, {1114120, 40010}, {1114121, 30000}, {1114122, 30100},
                {1114125, 31000}, {1114126, 31100}, {1114123, intervalA}, {1114124, 2000}, {1114127, 3000}, {1114128, -1}};
        for (int[] n : numbers) {
            call.putInt(n[0], CallConfig.describeKey(n[0]), false, n[1]);
        }
        return new LeadingRtp(app, new ReferenceSoundManager(app) {
            @Override
            public boolean startLeadingRtp(InetAddress local, int localPort, InetAddress remote, int remotePort, int min, int max) {
                worker[0] = Thread.currentThread();
                return engine.add(local.getHostAddress() + ":" + localPort + ">" + remote.getHostAddress() + ":" + remotePort + " " + min + "-" + max);
            }

            @Override
            public void stopLeadingRtp() {
                engine.add("release");
            }
        });
    }
}
