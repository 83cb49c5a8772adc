/*
 * Runs sipp as a separate process, playing a registrar on a free loopback UDP port. A TestStack is
 * pointed at that port and sends the first request. The 401 is handed to a DigestAuthManager, and
 * the retry built from the challenge carries its authentication headers. The test passes when the
 * retry gets 200 and sipp exits 0 after its one call.
 */
package sipstack;

import static org.junit.Assert.assertEquals;

import aka.AkaAuthenticator;
import aka.DigestAuthManager;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import sip.SipRequest;
import sip.SipResponse;
import sip.uri.SipUri;
import sip.uri.SipUri2;

/**
 * A REGISTER through this stack to Debian's sipp playing the registrar of stubs/sip/registrar.xml,
 * which challenges with digest (MD5, qop=auth) and checks the answer: 401, then 200 OK.
 */
public class SippRegisterTest {

    @Test
    public void registersThroughDigestChallenge() throws Exception {
        // Binding port 0 lets the OS choose a free UDP port. The socket is closed at once so that
        // sipp can bind the same port.
        int port;
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        File log = File.createTempFile("sipp", ".log");
        log.deleteOnExit();
        Process sipp = new ProcessBuilder("sipp", "-sf", "stubs/sip/registrar.xml", "-i", "127.0.0.1", "-p", "" + port,
                "-m", "1", "-nostdin", "-timeout", "30s", "-key", "user", "alice", "-key", "password", "secret",
                "-key", "realm", "p4.test").redirectErrorStream(true).redirectOutput(log).start();
        TestStack ua = new TestStack();
        try {
            ua.listen(1);
            ua.register((SipUri) SipUri2.parse("sip:127.0.0.1:" + port));
            AkaAuthenticator isim = new AkaAuthenticator();
            isim.setUserId("alice");
            isim.setRealm("secret");
            DigestAuthManager auth = AuthTest.manager(isim);

            ua.handler.request(1, "sip:p4.test", "<sip:alice@p4.test>", "<sip:alice@p4.test>").send();
            // The stack's handler queues every response it receives, and poll waits up to ten
            // seconds for the challenge.
            SipResponse challenge = (SipResponse) ua.handler.got.poll(10, TimeUnit.SECONDS);
            assertEquals(401, challenge.getStatusCode3());

            auth.handleChallenge(challenge);
            // The retry is built from the challenge and gets the auth headers before it is sent.
            SipRequest retry = challenge.createSubsequentRequest();
            auth.addAuthHeaders(retry);
            retry.send();
            SipResponse ok = (SipResponse) ua.handler.got.poll(10, TimeUnit.SECONDS);
            assertEquals(200, ok.getStatusCode3());
            assertEquals("sipp exit code", 0, sipp.waitFor());
        } finally {
            // sipp is destroyed even when an assertion fails, and the stack is stopped so that its
            // sockets close.
            sipp.destroy();
            ua.stop();
        }
    }
}
