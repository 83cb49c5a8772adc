/*
 * Runs a TransactionManager with shortened timers between a stub that records what goes down to
 * the wire and what comes up to the dialog layer, then counts the recorded messages after real
 * sleeps. The client case checks that OPTIONS and INVITE are retransmitted, that a provisional
 * response stops INVITE retransmission, that a final error is acknowledged once, and that an
 * unanswered OPTIONS ends in TXN_TIMEOUT. The server case checks the delayed 100 Trying,
 * retransmission of a final response until the ACK arrives, and absorption of a repeated INVITE. A
 * last test feeds a TXN_TERMINATED event straight to a TransactionHandler.
 */
package sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import bus.TransactionHandler;
import org.junit.Test;
import parser.SipParser;
import sip.MessageHandler;
import sip.SipMessage;
import sip.SipRequest;
import sip.SipResponse;
import sip.TransactionConfig;
import sip.TransactionContext;
import sip.TransactionEvent;
import sip.TransactionManager;
import sip.uri.SipUri;

/** Client and server transactions with their retransmission and timeout timers (T1 = 20 ms). */
public class TransactionTest {

    /**
     * Short values keep the test near a second; the 640 ms timeouts fall inside the 200 ms and 900
     * ms sleeps that follow the OPTIONS.
     */
    static class FastTimers extends TransactionConfig {
        @Override public long getTimerD() { return 20; }    // T1
        @Override public long getTimerE() { return 80; }    // T2
        @Override public long getTimerT1() { return 10; }   // 100 Trying delay
        @Override public long getTimerT4() { return 100; }  // T4
        @Override public long getTimerM() { return 640; }   // F
        @Override public long getTimerT3() { return 640; }  // B
        @Override public long getTimerT2() { return 640; }  // H
        @Override public long getTimeout() { return 640; }  // J
        @Override public long getTimerT5() { return 640; }  // D
    }

    /** Stands for the transport below and the dialog layer above the transaction layer. */
    static class Layers implements MessageHandler, TransactionContext {
        /**
         * Each Layers owns its manager, so client and server transaction state never mix.
         */
        final TransactionManager tm = new TransactionManager(new FastTimers());
        /**
         * Synchronized so that messages added by the manager's timers and reads from the test
         * thread do not race.
         */
        final List<Object> wire = Collections.synchronizedList(new ArrayList<Object>());
        final List<Object> up = Collections.synchronizedList(new ArrayList<Object>());
        Layers() { tm.setContext(this); }
        /**
         * Outgoing messages go to wire and incoming ones to up, keeping whichever of req or res is
         * non-null.
         */
        public void processMessage(boolean incoming, SipRequest req, SipResponse res) {
            (incoming ? up : wire).add(req != null ? (Object) req : res);
        }
        public void handleEvent(TransactionEvent event) { up.add(event); }
        public void setContext(TransactionContext context) { }
        public TransactionContext getContext() { return this; }
        public Set<SipUri> getTransportTypes() { return null; }
        public MessageHandler getMessageHandler(boolean incoming, SipMessage m, MessageHandler r) { return this; }
        public MessageHandler getEventHandler(TransactionEvent e, MessageHandler r) { return this; }
        int count(String startLine) {
            int n = 0;
            // Iterating a synchronizedList requires holding its lock; otherwise a concurrent add
            // can throw ConcurrentModificationException.
            synchronized (wire) {
                for (Object m : wire) {
                    // Each message is serialized and matched on its start line, so "INVITE " does
                    // not match the ACK sent for that INVITE.
                    if (new String(((SipMessage) m).toByteArray(), StandardCharsets.UTF_8).startsWith(startLine)) n++;
                }
            }
            return n;
        }
    }

    static SipMessage msg(String start, String method, String branch, String extra) throws Exception {
        // extra is appended to the To header, which is how responses and the ACK get a To tag;
        // Call-ID and CSeq number are shared, so only the Via branch tells transactions apart.
        String text = start + "\r\nVia: SIP/2.0/UDP 127.0.0.1:5060;branch=" + branch
                + "\r\nFrom: <sip:a@127.0.0.1>;tag=1\r\nTo: <sip:b@127.0.0.1>" + extra
                + "\r\nCall-ID: c1\r\nCSeq: 1 " + method + "\r\nContent-Length: 0\r\n\r\n";
        return SipParser.parse(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void retransmitsAndTimesOut() throws Exception {
        Layers client = new Layers();
        // non-INVITE: timer E retransmits, timer F ends the transaction with TXN_TIMEOUT
        client.tm.processMessage(false, (SipRequest) msg("OPTIONS sip:b@127.0.0.1 SIP/2.0", "OPTIONS", "z9hG4bKo1", ""), null);
        // INVITE: timer A retransmits until the 180; the 486 is acknowledged by the transaction
        client.tm.processMessage(false, (SipRequest) msg("INVITE sip:b@127.0.0.1 SIP/2.0", "INVITE", "z9hG4bKi1", ""), null);
        // Gives the INVITE time to be resent several times before the 180 arrives.
        Thread.sleep(200);
        client.tm.processMessage(true, null, (SipResponse) msg("SIP/2.0 180 Ringing", "INVITE", "z9hG4bKi1", ";tag=2"));
        // Counted straight after the 180, so the later equality shows no INVITE went out after it.
        int invites = client.count("INVITE ");
        client.tm.processMessage(true, null, (SipResponse) msg("SIP/2.0 486 Busy Here", "INVITE", "z9hG4bKi1", ";tag=2"));
        // 900 ms on top of the earlier 200 ms passes the 640 ms timeout for the unanswered
        // OPTIONS.
        Thread.sleep(900);
        assertTrue("OPTIONS retransmitted", client.count("OPTIONS ") >= 4);
        assertTrue("INVITE retransmitted before the 180", invites >= 3);
        assertEquals("no INVITE retransmission after the 180", invites, client.count("INVITE "));
        assertEquals(1, client.count("ACK "));
        TransactionEvent timeout = null;
        // The loop keeps the last event seen, and that event must be the OPTIONS timeout.
        for (Object o : client.up) if (o instanceof TransactionEvent) timeout = (TransactionEvent) o;
        assertEquals(TransactionEvent.ErrorSubType.TXN_TIMEOUT, timeout.getSubType());
        // The request's text starts with its method, so the first space-separated token names the
        // request that timed out.
        assertEquals("OPTIONS", ((SipRequest) timeout.getRequest()).toString().split(" ")[0]);

        Layers server = new Layers();
        SipRequest invite = (SipRequest) msg("INVITE sip:b@127.0.0.1 SIP/2.0", "INVITE", "z9hG4bKs1", "");
        server.tm.processMessage(true, invite, null);
        // 60 ms is longer than the 10 ms delay before the automatic 100 Trying.
        Thread.sleep(60);
        assertEquals("100 Trying sent by timer X", 1, server.count("SIP/2.0 100 "));
        server.tm.processMessage(false, null, invite.createResponse(486));
        // A repeated INVITE with the same branch matches the existing server transaction; it
        // triggers a 486 resend and does not reach the dialog layer.
        server.tm.processMessage(true, (SipRequest) msg("INVITE sip:b@127.0.0.1 SIP/2.0", "INVITE", "z9hG4bKs1", ""), null);
        Thread.sleep(150);
        server.tm.processMessage(true, (SipRequest) msg("ACK sip:b@127.0.0.1 SIP/2.0", "ACK", "z9hG4bKs1", ";tag=2"), null);
        // Counted right after the ACK; the following 200 ms sleep must add no further 486.
        int busy = server.count("SIP/2.0 486 ");
        Thread.sleep(200);
        assertTrue("486 retransmitted by timer G and for the repeated INVITE", busy >= 3);
        assertEquals("no retransmission after the ACK", busy, server.count("SIP/2.0 486 "));
        int requests = 0;
        for (Object o : server.up) if (o instanceof SipRequest) requests++;
        assertEquals("only the first INVITE reaches the dialog layer", 1, requests);
    }

    /** A terminated-transaction event for a request other than CANCEL reaches the handler as TXN_TERMINATED, not as an I/O failure. */
    @Test
    public void terminatedInviteIsReportedAsTerminated() throws Exception {
        // An array, so the anonymous handler can store the result that the test then reads.
        final int[] result = {0};
        TransactionHandler handler = new TransactionHandler("t", new SubscriptionTest.RegEnabler(), 1) {
            public void onFailure(int r, SipMessage m) { result[0] = r; }
        };
        handler.handleEvent(new TransactionEvent(TransactionEvent.EventType.Error, TransactionEvent.ErrorSubType.TXN_TERMINATED,
                (SipRequest) msg("INVITE sip:b@127.0.0.1 SIP/2.0", "INVITE", "z9hG4bKt1", ""), null));
        assertEquals(TransactionHandler.TransactionResult.TXN_TERMINATED, result[0]);
    }
}
