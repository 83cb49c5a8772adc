/*
 * Extends SipStack for the tests. The constructor registers a single Handler with the
 * registrations layer, listen opens a loopback listener on a given transport and reports its port,
 * and the TLS server socket factory comes from the serverTls field. Handler queues every request
 * and response it sees and answers each request with 200; for a SUBSCRIBE it also sends the first
 * NOTIFY. keyStore and tls build the SSLContext that TransportTest gives to both ends.
 */
package sipstack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import app.content.Content;
import net.dravelix.Acceptor;
import sip.Address;
import sip.OutboundFlowManager;
import sip.SipMessage;
import sip.SipRequest;
import sip.SipResponse;
import sip.SipSessionBase;
import sip.SipStack;
import sip.TransactionLayer;
import sip.uri.SipUri2;

/**
 * A SipStack as the IMS service builds one (subclassed, its layers reached through the protected
 * accessors), with one message handler that answers requests 200 and queues what it sees.
 */
class TestStack extends SipStack {
    SSLServerSocketFactory serverTls;
    final Handler handler = new Handler();

    TestStack() {
        getRegistrations().addTransaction(handler);
    }

    @Override
    protected OutboundFlowManager createClientTransactions() {
        // The factory is read from serverTls on each call. Setting the field after the stack is
        // built therefore still applies to listeners opened later.
        return new OutboundFlowManager(getConfig()) {
            @Override
            public SSLServerSocketFactory getSslServerSocketFactory() {
                return serverTls;
            }
        };
    }

    OutboundFlowManager transport() {
        return getClientTransactions();
    }

    TransactionLayer layer() {
        return getRegistrations();
    }

    /** Listens on 127.0.0.1 with an ephemeral port; returns the port. */
    int listen(int transport) throws IOException {
        // Port 0 asks for an ephemeral port. The first acceptor whose getBacklog equals the
        // transport supplies the returned port, and if none matches, IOException is thrown.
        openConnection(1, "127.0.0.1", 0, transport);
        for (Acceptor a : transport().getAcceptors()) {
            if (a.getBacklog() == transport) return a.getPort();
        }
        throw new IOException("no acceptor");
    }

    static class Handler extends SipSessionBase {
        final BlockingQueue<SipMessage> got = new LinkedBlockingQueue<SipMessage>();

        Handler() {
            super("p4", 1);
        }

        @Override
        protected void onPendingMessage(SipRequest request) {
            // The request is queued before it is answered, so a test polling got sees it even if
            // building or sending the 200 fails.
            got.add(request);
            try {
                SipResponse ok = request.createResponse(200);
                if (request.isSubscribe()) {
                    ok.setHeader("Expires", "600");
                }
                ok.send();
                if (request.isSubscribe()) {
                    // the notifier's part: the first NOTIFY of the subscription, in its dialog,
                    // once the 200 has had time to arrive
                    Thread.sleep(50);
                    SipRequest notify = request.getSession().createRequest(9);
                    // Event is copied from the SUBSCRIBE, so the NOTIFY names the same package,
                    // reg in SubscriptionTest.
                    notify.setHeader("Event", request.getHeaderByName("Event"));
                    notify.setHeader("Subscription-State", "active;expires=600");
                    notify.setContent(Content.create("application/reginfo+xml", null, 10, "<reginfo/>".getBytes()));
                    notify.send();
                }
            } catch (IOException | InterruptedException e) {
                // The override cannot throw checked exceptions, so failures are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void onResponse(SipResponse response) {
            // Responses share the queue with requests, in the order they arrive.
            got.add(response);
        }

        SipRequest request(int method, String uri, String from, String to) throws Exception {
            return createMessage(method, SipUri2.parse(uri), new Address(from), new Address(to));
        }
    }

    /** A PKCS12 key store with a self-signed key for 127.0.0.1, made with the JDK's keytool. */
    static KeyStore keyStore(File dir) throws Exception {
        File ks = new File(dir, "sip.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "sip",
                "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", "changeit", "-dname", "CN=127.0.0.1", "-validity", "2")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A nonzero exit means no usable store was written.
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "changeit".toCharArray());
        }
        return store;
    }

    static SSLContext tls(KeyStore store) throws Exception {
        // The same store serves as key material and as trust store, so each side trusts the
        // other's self-signed certificate. The key password is the store password.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }
}
