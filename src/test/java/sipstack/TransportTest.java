/*
 * Builds one TLS context from a throwaway key store, giving the UAS its server factory and the UAC
 * its client factory. The UAC listens on UDP. For each transport the UAS opens a new listener, the
 * UAC sends a request to a URI naming that port and transport, and both sides' handlers must see
 * the request and the 200 respectively.
 */
package sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import sip.SipMessage;
import sip.SipRequest;
import sip.SipResponse;

/** OPTIONS and its 200 between two stacks over UDP, TCP and TLS on loopback. */
public class TransportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void udpTcpTls() throws Exception {
        SSLContext tls = TestStack.tls(TestStack.keyStore(tmp.getRoot()));
        TestStack uas = new TestStack();
        TestStack uac = new TestStack();
        try {
            uas.serverTls = tls.getServerSocketFactory();
            uac.transport().setSslSocketFactory(tls.getSocketFactory());
            uac.listen(1);
            String[] names = { "tcp", "udp", "tls" };
            // Transport numbers index names (0 tcp, 1 udp, 2 tls) and are tried in the order udp,
            // tcp, tls.
            for (int transport : new int[] { 1, 0, 2 }) {
                int port = uas.listen(transport);
                String uri = "sip:uas@127.0.0.1:" + port + ";transport=" + names[transport];
                SipRequest req = uac.handler.request(6, uri, "<sip:uac@127.0.0.1>", "<" + uri + ">");
                req.send();
                SipMessage in = uas.handler.got.poll(5, TimeUnit.SECONDS);
                assertTrue(names[transport], in instanceof SipRequest && in.isRequest());
                assertEquals(req.getCallId(), in.getCallId());
                SipMessage out = uac.handler.got.poll(5, TimeUnit.SECONDS);
                assertEquals(names[transport], 200, ((SipResponse) out).getStatusCode3());
                assertEquals(names[transport].toUpperCase(), ((SipResponse) out).getViaHeader().toString().split("[/ ]")[2]);
            }
        } finally {
            uac.stop();
            uas.stop();
        }
    }
}
