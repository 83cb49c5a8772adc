/*
 * Runs two TestStacks on loopback. The subscriber holds a SubscribeHandler for the reg package,
 * and the notifier's handler answers the SUBSCRIBE with 200 and then sends one NOTIFY. The
 * subscription's listener puts everything it is told into a queue, which the test drains until the
 * NOTIFY body appears. Framework and RegEnabler give the handler the framework and enabler it
 * needs, with every member doing nothing or returning a fixed value.
 */
package sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bus.Enabler;
import bus.FrameworkApi;
import bus.FrameworkCore;
import bus.MessageEvent;
import bus.Setting;
import bus.TransactionHandler;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import sip.SipRequest;
import sip.SipResponse;
import sip.TransactionLayer;
import sip.uri.SipUri;
import sip.uri.SipUri2;
import subscription.MessageBody;
import subscription.SubscribeHandler;
import subscription.SubscriptionEvent;
import subscription.SubscriptionListener;
import subscription.SubscriptionSession;
import subscription.TerminatedEvent;

/** SUBSCRIBE (Event: reg) answered 200 and followed by a NOTIFY, which reaches the listener. */
public class SubscriptionTest {

    /** The framework the handler's timers run on; it holds no settings. */
    static class Framework extends FrameworkCore {
        /**
         * The FrameworkApi passed up is a dynamic proxy whose every method returns null. Any of
         * its methods with a primitive return type would therefore throw NullPointerException when
         * called.
         */
        Framework() {
            super((FrameworkApi) Proxy.newProxyInstance(FrameworkApi.class.getClassLoader(),
                    new Class<?>[] { FrameworkApi.class }, (p, m, a) -> null), null);
        }
        public void deliverNotice(MessageEvent m) { }
        public void setLocalAddress(int i, InetAddress a) { }
        public void setLocalFlag(int i, boolean b) { }
        public void setLocalIntValue(int i, int v) { }
        public void setLocalStringValue(int i, String s) { }
        public void setLocalObject(int i, SipUri2 u) { }
        protected void onDestroy() { }
        public InetAddress getLocalAddress(int i) { return null; }
        public boolean isLocalFlag(int s) { return false; }
        public int getLocalInt(int i) { return 0; }
        public Object getLocalObject(int i) { return null; }
        public TransactionLayer getEventSink() { return null; }
        public String getLocalString(int i) { return null; }
        public SipUri2 getLocalQuality(int i) { return null; }
        public boolean isStarted() { return true; }
    }

    static class RegEnabler extends Enabler {
        /**
         * Named reg and built on a fresh Framework. All its lifecycle steps are no-ops, and it
         * offers no transaction handlers.
         */
        RegEnabler() { super("reg", new Framework(), null); }
        public void doStart() { }
        public void doStop(long tout) { }
        public void release() { }
        public Setting getStatusInfo() { return null; }
        public TransactionHandler[] getCapabilities() { return new TransactionHandler[0]; }
        public void doRelease() { }
        public void handleNotice(MessageEvent msg) { }
        public void doImmediateStop() { }
    }

    @Test
    public void subscribeAndNotify() throws Exception {
        TestStack notifier = new TestStack();
        TestStack subscriber = new TestStack();
        try {
            // Both stacks listen on UDP (transport 1, going by TransportTest's name table). The
            // subscriber is pointed at the notifier's port.
            int port = notifier.listen(1);
            subscriber.listen(1);
            subscriber.register((SipUri) SipUri2.parse("sip:127.0.0.1:" + port)); // the P-CSCF
            SubscribeHandler handler = new SubscribeHandler("reg", new RegEnabler(), 1, "reg", 600);
            // Added to the subscriber's transaction layer so that messages arriving at the
            // subscriber can reach the subscription.
            subscriber.layer().addTransaction(handler);
            // The last URI carries the notifier's port, which is where the SUBSCRIBE must go for
            // the notifier's handler to see it.
            SubscriptionSession sub = handler.createSubscription(SipUri2.parse("sip:alice@127.0.0.1"),
                    SipUri2.parse("sip:alice@127.0.0.1"), SipUri2.parse("sip:alice@127.0.0.1:" + port), null);
            final BlockingQueue<Object> seen = new LinkedBlockingQueue<Object>();
            sub.setListener(new SubscriptionListener() {
                public void onSubscribed() { seen.add("subscribed"); }
                public void onUnsubscribed() { seen.add("unsubscribed"); }
                public void onNotify(MessageBody body) { seen.add(body); }
                public void onTerminated(TerminatedEvent event) { seen.add(event); }
                public void onEvent(SubscriptionEvent event) { }
                public void onSendingRequest(SipRequest request) { }
                public void onSendingResponse(SipResponse response) { }
            });
            sub.start(null);

            // The first entry in the notifier's queue is the SUBSCRIBE itself. By now its handler
            // has already answered it and is sending the NOTIFY.
            SipRequest subscribe = (SipRequest) notifier.handler.got.poll(5, TimeUnit.SECONDS);
            assertTrue(subscribe.isSubscribe());
            assertEquals("reg", subscribe.getHeaderByName("Event"));
            Object o;
            // The listener may report onSubscribed or other events before the NOTIFY, and those
            // are skipped. The loop ends on the first MessageBody, or after five seconds with
            // nothing, leaving o null.
            do {
                o = seen.poll(5, TimeUnit.SECONDS);
            } while (o != null && !(o instanceof MessageBody));
            MessageBody notified = (MessageBody) o;
            assertEquals("<reginfo/>", new String(notified.getBody().getData()));
            // The next entry on the notifier is the subscriber's 200 to the NOTIFY, which
            // Handler.onResponse queued.
            SipResponse notifyOk = (SipResponse) notifier.handler.got.poll(5, TimeUnit.SECONDS);
            assertEquals(200, notifyOk.getStatusCode3());
            assertTrue(notifyOk.isNotify());
        } finally {
            // Both stacks stop even when an assertion fails, which frees their ports.
            subscriber.stop();
            notifier.stop();
        }
    }
}
