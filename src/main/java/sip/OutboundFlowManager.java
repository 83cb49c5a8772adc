/*
 * Manages SIP connections and the SIP Outbound flows that run over them. Each connector's input is
 * read by a MessageParser, which hands SIP messages to MessageListener; MessageListener stamps the
 * connector on each message and routes it through processMessage to the MessageHandler that the
 * TransactionContext chooses. Outgoing requests and responses go through processMessage too: they
 * are sent on reused or new connectors after the "_dummy_" placeholders in Via and Contact values
 * are filled. In outbound mode, reg-id strings map to connectors in flowsByRegId. A flow that gets
 * a response is given a PingTask on a single-thread scheduler, which writes CRLFCRLF and arms a
 * PongTask; handlePong cancels that timer and reschedules the ping. An expired pong or a failed
 * ping removes the connector, and removeFlow then fires CLOSED, IOERROR or STOPPED events.
 * flowsByRegId and keepAliveTasks each use their own monitor, and startedCount uses this, so only
 * the first start and the last stop are reported.
 */
package sip;

import log.Logger;
import app.util2.LoggerFactory;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import lombok.SneakyThrows;
import net.dravelix.AbstractConnectionManager;
import net.dravelix.Acceptor;
import net.dravelix.Connector;
import net.dravelix.ConnectorId;
import net.dravelix.HandlerFactory;
import net.dravelix.MessageParseException;
import net.dravelix.TransportTypes;
import sip.header.GenericHeader;
import sip.header.HeaderField;
import sip.header.HeaderValue;
import sip.header.TokenValue;
import sip.header.ViaHeader;
import parser.SipParser;
import sip.uri.SipUri;
import sip.uri.SipUri2;

/**
 * SIP connection manager with SIP Outbound keep alive support.
 * <br>
 * 
 * This class requires an implementation of {@link TransactionContext} to dispatch messages. It is
 * passed through setContext.
 */
public class OutboundFlowManager extends AbstractConnectionManager implements MessageHandler {

    /** sip access logger */
    private static final Logger accessLogger = LoggerFactory.forTag("SipAccessLog");

    /**
     * Written back by MessageParser, outside outbound mode, for every second bare keep alive it
     * reads.
     */
    private static final byte[] CRLF = "\r\n".getBytes();

    /**
     * Double newline byte sequence, sent as keep alive ping.
     */
    public static final byte[] CRLF_CRLF = "\r\n\r\n".getBytes();

    private static Logger log = LoggerFactory.forClass(OutboundFlowManager.class);

    /** randomizes the ping interval. */
    private static Random random = new Random();

    /** a listener to receive SIP messages. */
    private MessageHandler2 listener;

    /** a listener to receive connection close notifications. */
    private ConnectionListener connectionListener;

    /** provider of message parsers. */
    private ProcessorProvider processorProvider;

    /** transaction context. */
    private TransactionContext context;

    /** callbacks for keep alive and flow events. */
    private EventHandler callbacks;

    /** keep alive task scheduler. */
    private ScheduledExecutorService scheduler = null;

    /**
     * a public IP address that is used instead of the local one.
     * {@link #setLocalEndpoint(String, int, int)} sets it.
     */
    private String publicHost = null;

    /** public UDP port. */
    private int udpPort = -1;

    /** public TLS port. */
    private int tlsPort = -1;

    /**
     * the connector set by {@link #setOutboundTarget(ConnectorId, String, int)}.
     */
    private Connector outboundConnector = null;

    /** outbound target information. */
    private Destination outboundTarget = null;

    /**
     * a set of SIP URIs that the acceptors of this host provide. Updated when an acceptor is added
     * or removed.
     */
    private HashSet<SipUri> localUris = new HashSet<SipUri>();

    /**
     * Maps a reg-id string to the connector of its flow; the key "-1" stands for a flow used
     * without a real reg-id. One connector can sit under several keys, e.g. under "-1" and "2"
     * after findExistingFlow adopts it, so every lookup by connector scans all entries. All access
     * is synchronized on the map itself.
     */
    private Map<String, Connector> flowsByRegId = new HashMap<String, Connector>();

    /**
     * PingTask of each SIP Outbound flow. a PingTask contains a PongTask that checks the pong
     * message response to the sent ping message.
     */
    private Map<Connector, PingTask> keepAliveTasks = new HashMap<Connector, PingTask>();

    /**
     * number of started flow notifications not yet matched by a stopped one.
     */
    private int startedCount = 0;

    /**
     * Every tuning value is read from here again on each use rather than being cached in fields.
     * This covers the ping base, pong timeout, size threshold, refresh mode and connect settings.
     */
    private StackConfig config;

    /**
     * Sized from config: core size getQueueSize(), maximum getLocalPort(), keep alive getTimerB()
     * seconds. clear() shuts it down with shutdownNow() and nothing recreates it.
     */
    private SipExecutor threadPool;

    /**
     * Constructs a new SIP Outbound flow manager.
     * <ul>
     * <li>{@link #addTransport(String, int, int)} to add a local transport</li>
     * <li>{@link #setLocalEndpoint(String, int, int)} to set a static IP and ports, useful behind
     * a NAT.</li>
     * </ul>
     */
    public OutboundFlowManager(StackConfig config) {
        // The scheduler exists before any ping can be scheduled; clear() replaces it rather than
        // leaving it null.
        this.config = config;
        createScheduler();
        int maxRetries = this.config.getMaxRetries();
        // A negative getMaxRetries() selects the constructor with an unbounded queue; any other
        // value becomes the queue capacity. A capacity of 0 makes the LinkedBlockingQueue
        // constructor throw IllegalArgumentException.
        if (maxRetries < 0) {
            threadPool = new SipExecutor(this.config.getQueueSize(), this.config.getLocalPort(), this.config.getTimerB());
        } else {
            threadPool = new SipExecutor(this.config.getQueueSize(), this.config.getLocalPort(),
                    maxRetries, this.config.getTimerB());
        }

    }

    private Set<SipUri> toSipUris(Acceptor locator, Set<InetAddress> allLocalAddresses) {
        Set<SipUri> sipUris = new HashSet<SipUri>();
        try {
            // getByName may resolve a host name through DNS, so this call can block.
            InetAddress addr = InetAddress.getByName(locator.getHost());
            int port = locator.getPort();
            String transport = locator.getTransportName();
            if (addr.isAnyLocalAddress()) {
                for (InetAddress addr0 : allLocalAddresses) {
                    sipUris.add((SipUri) SipUri2.parse("sip:" + addr0.getHostAddress() + ":" + port
                            + ";transport=" + transport));
                }
            } else {
                sipUris.add((SipUri) SipUri2.parse("sip:" + addr.getHostAddress() + ":" + port
                        + ";transport=" + transport));
            }
        } catch (UnknownHostException uhe) {
            log.warn("Unknown host : " + locator.getHost());
        } catch (MessageParseException ce) {
            log.error("Failed to parse SIP URI", ce);
        }
        return sipUris;
    }

    /**
     * Reverse lookup of a connector's reg-id by an identity scan over all entries. A real reg-id
     * wins over "-1" when the connector is stored under both; "-1" is returned only when it is the
     * connector's sole key; null means the connector carries no flow. With several real keys for
     * one connector, the last one iterated wins, in HashMap order.
     */
    private String getRegId(Connector conn) {
        String regId = null;
        synchronized (flowsByRegId) {
            boolean detect = false;
            for (Map.Entry<String, Connector> entry : flowsByRegId.entrySet()) {
                if (entry.getValue() == conn) {
                    if (entry.getKey().equals("-1"))
                        detect = true;
                    else
                        regId = entry.getKey();
                }
            }
            if (regId == null && detect)
                regId = "-1";
        }
        return regId;
    }

    @SneakyThrows
    private String extractRegId(SipRequest req) {
        if (isRegIdDisabled())
            return "-1";

        // Contact headers
        HeaderValue[] hvs = req.getHeaders(235274253);
        if (hvs == null || hvs.length == 0) {
            throw new SipException("No Contact header on REGISTRE message");
        }

        Address contact = ((GenericHeader) hvs[0]).getInner();
        if (contact.isWildcard())
            return "-1";

        String regId = contact.getParameter("reg-id");
        if (regId == null)
            throw new SipException("Contact header has no reg-id parameter");

        return regId;
    }

    private String describeRemote(Connector conn) {
        if (conn.getRemoteAddress() == null) {
            return "0.0.0.0:" + conn.getRemotePort();
        } else {
            return conn.getRemoteAddress().getHostAddress() + ":" + conn.getRemotePort();
        }
    }

    /**
     * Delay in milliseconds, since scheduleTask schedules in MILLISECONDS. The base is
     * config.getThreadPoolSize(), or 112000 when that is zero or negative, scaled to 80 to 99
     * percent. With base 112000, nextInt returning 0 gives 89600 and 19 gives 110880. The product
     * is computed as long and then cast to int.
     */
    private int getPingInterval() {
        long t1 = config.getThreadPoolSize();
        long t2 = t1 > 0 ? t1 : 112000L;

        return (int) (t2 * (80 + random.nextInt(20)) / 100);
    }

    /**
     * Milliseconds from config.getPort(); zero or negative becomes 0, and PingTask arms no pong
     * timer for 0.
     */
    private int getPongTimeout() {
        int t1 = config.getPort();
        return t1 <= 0 ? 0 : t1;
    }

    /**
     * Serialized request size, in bytes, above which sendRequest first tries transport 0 before
     * transport 1.
     */
    private int getMtuThreshold() {
        return config.getMaxRetransmissions();
    }

    /**
     * Gets a connector for transport 1 by asking the first acceptor that findTransport(1) returns
     * to create a connection to the remote endpoint. Returns null when no such acceptor exists or
     * it returns no connection. A traffic class failure is only logged and the connector is still
     * returned.
     */
    private Connector findUdpConnector(String remoteHost, int remotePort) {
        Connector conn;
        Acceptor locator;
        locator = findTransport(1);
        if (locator == null)
            return null;

        if ((conn = locator.createConnection(remoteHost, remotePort)) == null)
            return null;

        if (config.isTrafficClassEnabled()) {
            try {
                conn.setTrafficClass(config.getTrafficClass());
            } catch (SocketException se) {
                log.error("Failed to set traffic class", se);
            }
        }

        return conn;
    }

    /**
     * Checks if given SIP message contains given string in the header value of given header name.
     * 
     * @param msg the SIP message
     * @param headerName the numeric id of the targeting header
     * @param tag the check string
     * @return <tt>true</tt> if contains given string
     */
    private boolean hasOptionTag(SipMessage msg, int headerName, String tag) {
        HeaderValue[] hvs = msg.getHeaders(headerName);
        if (hvs == null || hvs.length == 0)
            return false;

        TokenValue tokenVal;
        String val;
        // Each value is cast to TokenValue, so a header with another value type would throw
        // ClassCastException. Values match after trimming and case-sensitively: " outbound "
        // matches "outbound" but "Outbound" does not.
        for (int i = 0; i < hvs.length; i++) {
            tokenVal = (TokenValue) hvs[i];
            val = tokenVal.getValue();
            if (val != null && val.trim().equals(tag))
                return true;
        }
        return false;
    }

    /**
     * handles a received pong: cancels the pong timeout and reschedules the next ping.
     */
    private void handlePong(CrlfLineEnd sipEnd) {
        if (log.isTraceEnabled())
            log.trace("message processor invoked with CRLF");

        try {
            ScheduledFuture<?> future;
            // Paired with notifyMessageEnd in the finally block, so the callbacks bracket every
            // pong, even one on an unknown connector.
            notifyMessageStart();
            // findConnector returns null for unknown and closed connectors alike, so a pong on
            // either is dropped.
            Connector connector = this.findConnector(sipEnd.getCredentials());
            if (connector == null)
                return;

            PingTask pingTask;
            // The check, cancel and reschedule all run under keepAliveTasks, so refreshKeepAlive
            // or removeFlow cannot replace or drop the PingTask in between.
            synchronized (this.keepAliveTasks) {
                pingTask = keepAliveTasks.get(connector);
                if (pingTask != null) {
                    future = pingTask.getPongTask().getFuture();
                    // An armed pong timer means this pong answers an outstanding ping, which is
                    // reported through notifyPingPending.
                    if (future != null && !future.isDone() && !future.isCancelled()) {
                        notifyPingPending();
                    }
                }
                // cancel PONG task
                PongTask pongTask = getPongTaskFor(connector);
                // getPongTaskFor yields the same PongTask as pingTask above. Its future is null
                // until a ping has armed it, and then nothing is rescheduled.
                if (pongTask != null) {
                    future = pongTask.getFuture();
                    if (future != null) {
                        if (!future.isDone() && !future.isCancelled()) {
                            // Cancelling stops the timer from closing the flow. A pong that
                            // arrives after the timer has fired finds the future done and skips
                            // the cancel, but the ping is still rescheduled.
                            future.cancel(true);
                        }
                        pingTask = pongTask.getPingTask();
                        // rtt is the time since the last ping was written, so the next ping falls
                        // one interval after that ping. With interval 95000 and rtt 40 the delay
                        // is 94960. A delay made negative by a long rtt runs at once, as
                        // ScheduledExecutorService treats it as zero.
                        int rtt = (int) (System.currentTimeMillis() - pingTask.getLastPingTime());
                        int pingInterval = getPingInterval();
                        if (log.isTraceEnabled())
                            log.trace("ping/pong tat=[" + rtt + "], ping interval=[" + pingInterval
                                    + "]");

                        scheduleTask(pingTask, pingInterval - rtt);
                    }
                }
            }
        } finally {
            notifyMessageEnd();
        }
    }

    /**
     * Decides whether addOutboundRoute or addResponseRoute must add a Contact. This holds only for
     * method types 2, 8 and 10, a status from 101 to 299, and no Contact header. A 200 to method
     * type 2 without Contact qualifies; a 100, a 302, or any response to method type 1 does not.
     */
    private boolean isFlowFailure(SipResponse res) {
        int method = res.getMethodType();
        if (2 != method && 8 != method && 10 != method) {
            return false;
        }

        int code = res.getStatusCode3();
        // Contact header
        if (code <= 100 || code >= 300 || res.getHeader(235274253) != null) {
            return false;
        }

        return true;
    }

    /**
     * is outbound-mode enabled.
     * 
     * @return <tt>true</tt> if outbound-mode is enabled.
     */
    private boolean isOutboundEnabled() {
        // Read from config.isSecure(). When false, processOutboundResponse ends a flow whose 2xx
        // answer to method type 1 lacks "outbound" in header 201457730.
        return config.isSecure();
    }

    /**
     * returns if TCP fallback is enabled.
     * 
     * @return <tt>true</tt> if TCP fallback is enabled.
     */
    private boolean isTcpFallbackEnabled() {
        // Read from config.isReliable(); it gates the transport-0-first attempt for oversized
        // requests in sendRequest.
        return config.isReliable();
    }

    /**
     * notification of an expired pong timer.
     */
    private void notifyPongLost() {
        // Fired when a pong timer expires with no newer ping pending, and when removeFlow cancels
        // a pong timer that is still armed.
        if (callbacks != null)
            callbacks.onNoPongReceived();
    }

    /**
     * Returns if the reg-id parameter is left out of the Contact header.
     * 
     * @return <tt>true</tt> when reg-id is disabled
     */
    private boolean isRegIdDisabled() {
        // Read from config.isDebug(). When true, every reg-id lookup uses the key "-1" and
        // addOutboundHeaders strips reg-id from the first Contact.
        return config.isDebug();
    }

    /**
     * notification of detected failure while sending ping.
     */
    private void notifyPingFailed() {
        // Fired from PingTask when the write or anything around it throws, just before the
        // connector is removed.
        if (callbacks != null)
            callbacks.onPingFailed();
    }

    /**
     * notification of ping pending.
     */
    private void notifyPingPending() {
        // Fires onStackStarted on the callbacks; handlePong calls it when a pong arrives while its
        // timer is still armed.
        if (callbacks != null)
            callbacks.onStackStarted();
    }

    /**
     * Notification of ping end.
     */
    private void notifyPingEnd() {
        // Runs once per PingTask run, whether the ping succeeded or failed.
        if (callbacks != null)
            callbacks.afterPingTask();
    }

    private void notifyPongEnd() {
        // The field is copied to a local, so a concurrent setCallbacks(null) cannot clear it
        // between the null check and the call.
        EventHandler callbacks = this.callbacks;
        if (callbacks != null)
            callbacks.afterPongTimeout();
    }

    /**
     * Closes the bracket that notifyMessageStart opens in handlePong.
     */
    private void notifyMessageEnd() {
        EventHandler callbacks = this.callbacks;
        if (callbacks != null)
            callbacks.afterReceivingPong();
    }

    /**
     * Opens the PingTask bracket that notifyPingEnd closes.
     */
    private void notifyPingStart() {
        EventHandler callbacks = this.callbacks;
        if (callbacks != null)
            callbacks.beforePingTask();
    }

    /**
     * Opens the PongTask bracket that notifyPongEnd closes in its finally block.
     */
    private void notifyPongStart() {
        EventHandler callbacks = this.callbacks;
        if (callbacks != null)
            callbacks.beforePongTimeoutTask();
    }

    private void notifyMessageStart() {
        EventHandler callbacks = this.callbacks;
        if (callbacks != null)
            callbacks.beforeReceivingPong();
    }

    /**
     * For an incoming request in outbound mode, restarts the keep alive of its flow when refresh
     * mode 1 is configured through config.getMaxConnections(). Requests not marked outbound return
     * at once, and a connector with no reg-id is logged and skipped.
     */
    private void processOutboundRequest(SipRequest req) {
        if (log.isTraceEnabled())
            log.trace("process incoming sip outbound request");
        if (!req.isOutbound())
            return;

        Connector conn = findConnector(req.getCredentials());
        String regId = getRegId(conn);
        if (regId == null) {
            log.warn("Failed to get registration ID");
            return;
        }
        // The containsKey test and the refresh run under one lock, so the task cannot be removed
        // in between. refreshKeepAlive then takes the same monitor again, which Java's reentrant
        // locks allow.
        synchronized (keepAliveTasks) {
            int refreshMode = getConfig().getMaxConnections();
            if (keepAliveTasks.containsKey(conn) && 1 == refreshMode)
                refreshKeepAlive(regId, conn);
        }
    }

    /**
     * Starts keep alive on the first response that reaches a flow with a reg-id, and may refresh
     * it on later responses.
     */
    private void processOutboundResponse(SipResponse res) {
        if (log.isTraceEnabled())
            log.trace("process incoming sip outbound response");
        Connector conn = findConnector(res.getCredentials());
        // a successful REGISTER response that does not carry the "outbound" option tag
        if (!isOutboundEnabled() && 1 == res.getMethodType() && 200 <= res.getStatusCode3()
                && res.getStatusCode3() < 300 && !hasOptionTag(res, 201457730, "outbound")) {
            // Outbound is not enabled and a 2xx to method type 1 lacks the "outbound" tag in
            // header 201457730. The connector is removed, removeFlow drops its reg-id entries, and
            // no keep alive starts.
            removeConnector(conn);
            return;
        }
        String regId = getRegId(conn);
        if (regId == null) {
            log.warn("No reg id");
            return;
        }
        // The first response on a flow starts a task whatever its status code, e.g. even a 401.
        // Later responses from 100 upward refresh the running task only in refresh mode 1.
        synchronized (keepAliveTasks) {
            if (keepAliveTasks.containsKey(conn)) {
                int refreshMode = getConfig().getMaxConnections();
                if (res.getStatusCode3() >= 100 && 1 == refreshMode)
                    refreshKeepAlive(regId, conn);
            } else {
                // startKeepAlive fires its CREATED event while this method still holds the
                // keepAliveTasks lock.
                startKeepAlive(regId, conn);
            }
        }
    }

    /**
     * Sends a request outside flow handling. The transport comes from the Request-URI unless a
     * reusable connector exists, whose mode then wins. The Contact source is outboundTarget only
     * when that connector is outboundConnector; otherwise it is the same endpoint as the Via.
     */
    private void sendRequest(SipRequest req) {
        SipUri dest = req.getRequestUri();
        int transport = getTransportOf(dest);
        // A flow token in the request's tag, or the connector already bound through its
        // credentials, selects the connector to reuse.
        Connector flow = findFlowFor(req);
        if (flow != null)
            transport = flow.getMode();
        Destination src;
        if (flow != null && flow == outboundConnector)
            src = outboundTarget;
        else
            src = getEndpointFor(req);
        // The Via endpoint always comes from getEndpointFor, even when an existing connector is
        // reused.
        Destination via = getEndpointFor(req);
        if (flow == null) {
            // large UDP requests go over TCP first when fallback is enabled
            if (req.toByteArray().length > getMtuThreshold() && isTcpFallbackEnabled() && 1 == transport) {
                // A request for transport 1 that exceeds the threshold goes first on a new
                // transport 0 connector, e.g. 1500 bytes against a threshold of 1300. The size is
                // measured before applyRoute fills the placeholders.
                try {
                    applyRoute(req, src, via, 0);
                    sendOnNewConnector(req, dest, 0);
                } catch (Exception e) {
                    // sending may fail with an undeclared IOException
                    if (!(e instanceof IOException))
                        throw e;
                    // Only an IOException falls back; anything else is rethrown. applyRoute
                    // removed the Via marker on the first try, so it is put back first to let the
                    // Via be rewritten for transport 1.
                    log.verbose("Failed to send request on TCP transport. Retrying on UDP: " + e.getMessage());
                    req.getViaHeader().setParam("_dummy_", "");
                    applyRoute(req, src, via, 1);
                    sendRequestTo(req, dest, 1);
                }
            } else {
                applyRoute(req, src, via, transport);
                sendRequestTo(req, dest, transport);
            }
        } else {
            try {
                applyRoute(req, src, via, flow.getMode());
                sendMessageOn(req, flow);
            } catch (Exception e) {
                // sending may fail with an undeclared IOException
                if (!(e instanceof IOException))
                    throw e;
                if (log.isDebugEnabled())
                    log.debug("Failed to reuse connector to send request.", e);
                // The reused connector failed, so the request goes through sendRequestTo with that
                // connector's mode. The Via already holds that connector's values because
                // applyRoute ran first.
                sendRequestTo(req, dest, transport);
            }
        }
    }

    /**
     * Entry point for outgoing requests from processMessage. A request with exactly one Via value
     * uses flow handling in outbound mode; more Via values, or no outbound mode, take sendRequest.
     * With no destination or no Via, a warning is logged and nothing is sent.
     */
    private void sendOutgoingRequest(SipRequest req) throws IOException {
        SipUri dest = req.getRequestUri();
        if (dest == null) {
            log.warn("Failed to send request : No destination");
            return;
        }
        // Via headers
        HeaderField vias = req.getHeaderEntry(100728920);
        if (vias != null && vias.size() != 0) {
            if (vias.size() == 1) {
                if (isOutboundMode())
                    sendRequestOnFlow(req);
                else
                    sendRequest(req);
            } else {
                sendRequest(req);
            }
            // sendMessageOn stores the connector id in the request's credentials, so this lookup
            // names the connection actually used in the access log.
            Connector conn = findConnector(req.getCredentials());
            if (conn == null) {
                accessLogger.verbose("<<<< outgoing local=[unknown] -> remote=[" + dest.getHost() + ":"
                        + dest.getPort() + "]");
            } else {
                accessLogger.verbose("<<<< outgoing transport=[" + conn.getTransport() + "],local=["
                        + describeLocal(conn) + "] -> remote=[" + describeRemote(conn) + "]");
            }
            accessLogger.verbose("\n" + req.toHeaderString());
            accessLogger.verbose("\n" + req.getPrintableBody());
            return;
        }
        log.warn("No Via header field");
    }

    /**
     * Reuses the flow found for the request's reg-id or creates one, then adds the outbound
     * headers, fills the placeholders and writes on that flow. An IOException removes the
     * connector, which also drops its flow and keep alive, and is rethrown to the caller.
     */
    private void sendRequestOnFlow(SipRequest req) throws IOException {
        Connector flow = findExistingFlow(req);
        if (flow == null)
            flow = createFlow(req);
        try {
            Destination src = flow != null && flow == outboundConnector ? outboundTarget
                    : getFlowEndpoint(req, flow);
            Destination via = getConnectorEndpoint(req, flow);
            addOutboundHeaders(req);
            applyRoute(req, src, via, flow.getMode());
            sendMessageOn(req, flow);
        } catch (Exception e) {
            // sending may fail with an undeclared IOException
            if (!(e instanceof IOException))
                throw e;
            if (log.isDebugEnabled())
                log.debug("Failed to send request using flow,flow=[" + flow.getId().getFlowToken() + "]");
            // Removing the connector also runs removeFlow, so the next request for this reg-id
            // creates a fresh flow.
            removeConnector(flow);
            throw e;
        }
    }

    /**
     * Cancels the running ping and its pong timer, then schedules a new PingTask one full
     * randomized interval from now. Nothing happens when no task exists or the ping future is
     * already done, as it is between a ping's run and the arrival of its pong.
     */
    private void refreshKeepAlive(String regId, Connector conn) {
        synchronized (keepAliveTasks) {
            PingTask pingTask = keepAliveTasks.get(conn);
            if (pingTask != null) {
                Future<?> future = pingTask.getFuture();
                if (future != null && !future.isDone() && !future.isCancelled()) {
                    if (log.isDebugEnabled())
                        log.debug("refreshing keep alive task for sip outbound,regId=[" + regId + "],flowId=["
                                + conn.getId() + "],flowToken=[" + conn.getId().getFlowToken() + "]");
                    future.cancel(true);
                    if (pingTask.getPongTask().getFuture() != null)
                        pingTask.getPongTask().getFuture().cancel(true);
                    keepAliveTasks.remove(conn);
                    // A new PingTask is built rather than reusing the old one, so its PongTask and
                    // last ping time start fresh.
                    PingTask newTask = new PingTask(conn);
                    scheduleTask(newTask, getPingInterval());
                    keepAliveTasks.put(conn, newTask);
                }
            }
        }
    }

    /**
     * A URI port of -1 is turned into the transport default inside createConnector.
     */
    private Connector connectorFor(SipUri dest, int transport) {
        return getOrCreateConnector(dest.getHost(), dest.getPort(), transport);
    }

    /**
     * removes the flow of given connector and stops its keep alive tasks. Only TCP and TLS
     * connectors carry flows.
     */
    private void removeFlow(Connector connector) {
        // Only modes 0 and 2 carry flows; connectors of any other mode return here without events.
        if (connector.getMode() != 0 && connector.getMode() != 2)
            return;
        if (log.isDebugEnabled())
            log.debug("removing flow,id=[" + connector.getId().getFlowToken() + "]");

        String regId;
        boolean wildcard;
        int size;
        synchronized (flowsByRegId) {
            boolean removed = false;
            regId = null;
            wildcard = false;
            // Every key pointing at the connector is removed, since findExistingFlow can store one
            // connector under both "-1" and a real reg-id.
            for (Iterator<Map.Entry<String, Connector>> it = flowsByRegId.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, Connector> entry = it.next();
                if (connector == entry.getValue()) {
                    if (entry.getKey().equals("-1"))
                        wildcard = true;
                    else
                        regId = entry.getKey();
                    it.remove();
                    removed = true;
                }
            }
            // A connector with no entries returns here, so no CLOSED, IOERROR or STOPPED event
            // fires for it.
            if (!removed)
                return;
            // The size is read under the same lock as the removal, so the STOPPED check below sees
            // the count right after it.
            size = flowsByRegId.size();
        }
        if (regId == null && wildcard)
            regId = "-1";

        // A pong timer still armed is cancelled and reported as lost, since the flow ends before
        // its pong could arrive.
        synchronized (keepAliveTasks) {
            PingTask pingTask = keepAliveTasks.get(connector);
            if (pingTask != null) {
                Future<?> future = pingTask.getPongTask().getFuture();
                if (future != null && !future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                    notifyPongLost();
                }
            }
        }
        // stopKeepAlive fires CLOSED if a ping task existed and IOERROR otherwise, e.g. for a flow
        // from createFlow whose response never came.
        stopKeepAlive(regId, connector);
        // STOPPED is raised only when the map becomes empty, and notifyFlowState passes it on only
        // when its count falls from 1 to 0.
        if (size == 0 && regId != null)
            notifyFlowState(OutboundEvent.OutboundEventType.STOPPED);
    }

    /**
     * A still-pending future of the task is cancelled before the new one is stored, so a task
     * rescheduled from handlePong or refreshKeepAlive never runs twice.
     */
    private void scheduleTask(KeepAliveTask task, int delay) {
        if (log.isTraceEnabled()) {
            if (task instanceof PingTask)
                log.trace("scheduling ping task for sip outbound,interval=[" + delay + "]");
            else
                log.trace("scheduling pong timeout task for sip outbound,expires=[" + delay + "]");
        }
        Future<?> future = task.getFuture();
        if (future != null && !future.isDone() && !future.isCancelled())
            future.cancel(true);
        task.setFuture(schedule2(task, delay, TimeUnit.MILLISECONDS));
    }

    /**
     * Opens or reuses a connector to the Request-URI and records it as a flow under the request's
     * reg-id, or under "-1" for method types other than 1. An existing entry under the same key is
     * overwritten without closing its old connector. A map of size one after the put fires
     * STARTED.
     */
    private Connector createFlow(SipRequest req) {
        Connector conn;
        int size;
        synchronized (flowsByRegId) {
            // The transport code passed to connectorFor is the value of getConnectTimeout().
            int transport = getConnectTimeout();
            conn = connectorFor(req.getRequestUri(), transport);
            String regId = 1 == req.getMethodType() ? extractRegId(req) : "-1";
            flowsByRegId.put(regId, conn);
            size = flowsByRegId.size();
        }
        if (size == 1)
            notifyFlowState(OutboundEvent.OutboundEventType.STARTED);
        return conn;
    }

    /**
     * Locks the output stream's monitor, the same one sendMessageOn holds, so the four ping bytes
     * never land inside a SIP message on the stream.
     */
    private void sendCrlfPing(Connector connector) throws IOException {
        log.verbose("sending ping");
        synchronized (connector.getOutputStream()) {
            connector.getOutputStream().write(CRLF_CRLF);
            connector.getOutputStream().flush();
        }
    }

    private Connector sendOnNewConnector(SipMessage msg, SipUri dest, int transport) {
        return sendMessageOn(msg, connectorFor(dest, transport));
    }

    private SipUri2 buildSipUri(boolean isSips, String host, int port, int transport) {
        StringBuffer buffer = new StringBuffer();
        if (isSips)
            buffer.append("sips:");
        else
            buffer.append("sip:");
        buffer.append(host);
        if (port > 0) {
            buffer.append(":");
            buffer.append(port);
        }
        if (isSips) {
            if (2 != transport) {
                buffer.append(";transport=");
                buffer.append(TransportTypes.transportName(transport).toLowerCase());
            }
        } else if (1 != transport) {
            buffer.append(";transport=");
            buffer.append(TransportTypes.transportName(transport).toLowerCase());
        }
        try {
            return SipUri2.parse(buffer.toString());
        } catch (MessageParseException e) {
            throw new RuntimeException("parse error", e);
        }
    }

    /**
     * counts flow start and stop notifications and reports the first start and the last stop.
     */
    private void notifyFlowState(OutboundEvent.OutboundEventType state) {
        // Keeps startedCount as a balance of STARTED and STOPPED notifications under this monitor
        // and reports only the transitions 0 to 1 and 1 to 0. STARTED, STARTED, STOPPED gives
        // counts 1, 2, 1, and only the first call notifies. Other event types change nothing. The
        // callbacks and handleEvent run after the lock is released.
        OutboundEvent.OutboundEventType started;
        boolean changed;
        synchronized (this) {
            started = OutboundEvent.OutboundEventType.STARTED;
            changed = false;
            if (started == state) {
                int count = this.startedCount;
                if (count == 0)
                    changed = true;
                this.startedCount = count + 1;
            } else if (OutboundEvent.OutboundEventType.STOPPED == state) {
                int count = this.startedCount;
                if (count == 1)
                    changed = true;
                this.startedCount = count - 1;
            }
        }
        if (changed) {
            EventHandler callbacks = this.callbacks;
            if (callbacks != null) {
                if (started == state)
                    callbacks.onSipOutboundStarted();
                else if (OutboundEvent.OutboundEventType.STOPPED == state)
                    callbacks.onSipOutboundStopped();
            }
            handleEvent(new OutboundEvent(state));
        }
    }

    /**
     * Prefers a connection from the acceptor whose generated URIs contain the request's target
     * URI, and falls back to createConnector. On the acceptor path a port of -1 becomes the
     * transport default, e.g. 5061 for code 2.
     */
    private Connector sendRequestTo(SipRequest req, SipUri dest, int transport) {
        String host = dest.getHost();
        int port = dest.getPort();
        if (port == -1)
            port = getDefaultPort(transport);
        Acceptor acceptor = findTransportFor(req.getTargetUri());
        if (acceptor != null) {
            Connector conn = acceptor.createConnection(host, port);
            if (conn != null)
                return sendMessageOn(req, conn);
        }
        return sendOnNewConnector(req, dest, transport);
    }

    /** transport codes: 0 = TCP, 1 = UDP, 2 = TLS */
    private int getDefaultPort(int transport) {
        if (1 == transport)
            return 5060;
        if (transport == 0)
            return 5060;
        if (2 == transport)
            return 5061;
        // Codes other than 2 end up at 5060.
        return 5060;
    }

    /**
     * Schedules the first ping one randomized interval from now and records it. The CREATED event
     * carries the connector and reg-id and is fired after this method's own lock is released.
     */
    private void startKeepAlive(String regId, Connector conn) {
        synchronized (keepAliveTasks) {
            if (log.isDebugEnabled())
                log.debug("starting keep alive task for sip outbound,regId=[" + regId + "],flowId=["
                        + conn.getId() + "],flowToken=[" + conn.getId().getFlowToken() + "]");
            PingTask pingTask = new PingTask(conn);
            scheduleTask(pingTask, getPingInterval());
            keepAliveTasks.put(conn, pingTask);
        }
        handleEvent(new OutboundEvent(OutboundEvent.OutboundEventType.CREATED, conn, regId));
    }

    /**
     * Returns config.getMaxForwards(); createFlow uses the result as its transport code.
     */
    private int getConnectTimeout() {
        return config.getMaxForwards();
    }

    /**
     * Cancels and forgets a connector's ping task. The pong timer is not touched here; removeFlow
     * cancels it before calling this. The event is CLOSED when a task existed and IOERROR when
     * none did.
     */
    private void stopKeepAlive(String regId, Connector conn) {
        boolean exists;
        synchronized (keepAliveTasks) {
            exists = keepAliveTasks.containsKey(conn);
            if (exists) {
                if (log.isDebugEnabled())
                    log.debug("stopping keep alive task for sip outbound,regId=[" + regId + "],flowId=["
                            + conn.getId() + "],flowToken=[" + conn.getId().getFlowToken() + "]");
                Future<?> future = keepAliveTasks.get(conn).getFuture();
                if (future != null && !future.isDone() && !future.isCancelled())
                    future.cancel(true);
                keepAliveTasks.remove(conn);
            }
        }
        if (exists)
            handleEvent(new OutboundEvent(OutboundEvent.OutboundEventType.CLOSED, conn, regId));
        else
            handleEvent(new OutboundEvent(OutboundEvent.OutboundEventType.IOERROR, conn, regId));
    }

    /**
     * For method type 1, looks the flow up by reg-id. For other types, uses the "-1" flow, or else
     * the first value in HashMap iteration order, which is then also stored under "-1". For
     * example, a map of {"1": A} and a request of another type gives A and adds "-1": A.
     */
    private Connector findExistingFlow(SipRequest req) {
        if (log.isTraceEnabled())
            log.trace("looking up the existing flow");
        Connector conn;
        synchronized (flowsByRegId) {
            String regId;
            if (1 == req.getMethodType()) {
                regId = extractRegId(req);
                conn = flowsByRegId.get(regId);
                // Adoption needs exactly one entry. With {"-1": A}, reg-id 2 gets A and "2": A is
                // added; with {"-1": A, "1": B}, reg-id 2 gets null and createFlow opens a new
                // flow.
                if (conn == null && flowsByRegId.size() == 1) {
                    conn = flowsByRegId.get("-1");
                    if (conn != null)
                        flowsByRegId.put(regId, conn);
                }
            } else {
                conn = flowsByRegId.get("-1");
                regId = null;
                if (conn == null && flowsByRegId.size() > 0) {
                    conn = flowsByRegId.values().iterator().next();
                    flowsByRegId.put("-1", conn);
                }
            }
            if (log.isTraceEnabled()) {
                String flowToken = conn == null ? "null" : conn.getId().getFlowToken();
                log.trace("flow=[" + flowToken + "],reg-id=[" + regId + "],method=["
                        + SipMethods.methodName(req.getMethodType()) + "]");
            }
        }
        return conn;
    }

    /**
     * Returns the PongTask attached to the connector's current PingTask, or null when it has no
     * keep alive. The future is only logged, not checked, so callers must test it.
     */
    private PongTask getPongTaskFor(Connector conn) {
        PongTask pongTask;
        synchronized (keepAliveTasks) {
            if (log.isTraceEnabled())
                log.trace("stopping pong timeout task for sip outbound");
            PingTask pingTask = keepAliveTasks.get(conn);
            if (pingTask != null) {
                pongTask = pingTask.getPongTask();
                ScheduledFuture<?> future = pongTask.getFuture();
                if (log.isTraceEnabled())
                    log.trace("future=[" + future + "]");
            } else {
                pongTask = null;
            }
        }
        return pongTask;
    }

    private String describeLocal(Connector conn) {
        if (conn.getLocalAddress() == null) {
            return "0.0.0.0:" + conn.getLocalPort();
        }
        return conn.getLocalAddress().getHostAddress() + ":" + conn.getLocalPort();
    }

    /**
     * Asks the TransactionContext for the next handler. Without a context from setContext it
     * returns null, and dispatchMessage then drops the message.
     */
    private MessageHandler getNextHandler(boolean incoming, SipMessage msg) {
        TransactionContext cxt = getContext();
        if (cxt == null)
            return null;
        return cxt.getMessageHandler(incoming, msg, this);
    }

    /**
     * Rebuilds localUris from all acceptors, reading the local address set before taking the lock.
     */
    private void refreshLocalUris() {
        Set<InetAddress> allLocalAddresses = AbstractConnectionManager.getAllAddresses();
        synchronized (localUris) {
            localUris.clear();
            for (Acceptor acceptor : getAcceptors()) {
                localUris.addAll(toSipUris(acceptor, allLocalAddresses));
            }
        }
    }

    @Override
    public void removeAcceptor(Acceptor acceptor) {
        // localUris is rebuilt after the superclass drops the acceptor, so getLocalUris no longer
        // lists it.
        super.removeAcceptor(acceptor);
        refreshLocalUris();
    }

    @Override
    public void removeConnector(Connector connector) {
        // Flow and keep alive state is cleaned up after the superclass removes the connector;
        // removeFlow ignores connectors without a flow.
        super.removeConnector(connector);
        removeFlow(connector);
    }

    protected void handleIncomingRequest(SipRequest req) throws IOException, SipException {
        if (log.isTraceEnabled()) {
            log.trace("incoming request received");
        }

        String localHost = req.getUri();
        String remoteHost = req.getHost();
        int remotePort = req.getStatusCode();

        ViaHeader topmostViaHeader = req.getViaHeader();

        String via = topmostViaHeader.getHost();

        accessLogger.verbose(">>>> incoming remote=[" + remoteHost + "] -> local=[" + localHost
                + "]");
        accessLogger.verbose("\n" + req.toHeaderString());
        accessLogger.verbose("\n" + req.getPrintableBody());

        if (!remoteHost.equals(via)) {
            topmostViaHeader.setParam("received", remoteHost);
        }
        if (topmostViaHeader.getParam("rport") != null) {
            topmostViaHeader.setParam("rport", "" + remotePort);
        }

        // Outbound processing runs before dispatch, so keep alive is refreshed even if no handler
        // takes the request.
        if (isOutboundMode())
            processOutboundRequest(req);

        dispatchMessage(true, req, null);
    }

    /**
     * Follows the request path without any Via rewriting; in outbound mode processOutboundResponse
     * may start, refresh or end the flow before dispatch.
     */
    protected void handleIncomingResponse(SipResponse res) throws IOException, SipException {
        if (log.isTraceEnabled()) {
            log.trace("incoming response received");
        }
        String localHost = res.getUri();
        String remoteHost = res.getHost();

        accessLogger.verbose(">>>> incoming remote=[" + remoteHost + "] -> local=[" + localHost
                + "]");
        accessLogger.verbose("\n" + res.toHeaderString());
        accessLogger.verbose("\n" + res.getPrintableBody());

        if (isOutboundMode())
            processOutboundResponse(res);

        dispatchMessage(true, null, res);
    }

    @Override
    public void setContext(TransactionContext context) {
        // Must be set before messages arrive; dispatchMessage and dispatchEvent do nothing while
        // it is null.
        this.context = context;
    }

    /**
     * Registers a transport to this connection manager.
     * 
     * @param host an IP address to bind.
     * @param port a listening socket port
     * @param transport a transport type code.
     * @return return acceptor to handle the named transport
     * @throws IOException thrown when fails to set-up a transport to handle.
     */
    public Acceptor addTransport(String host, int port, int transport) throws IOException {
        // The code is turned into a transport name for createAcceptor, and localUris is rebuilt so
        // getLocalUris lists the new acceptor.
        Acceptor ret;
        ret = createAcceptor(host, port, TransportTypes.transportName(transport));
        refreshLocalUris();
        return ret;
    }

    /**
     * Sends given response to the originator of request. The connection of the request is reused
     * unless it is UDP or closed; otherwise a connection is created from the Via header.
     * 
     * @param res the sip response
     */
    protected void sendResponse(SipResponse res) {
        if (log.isTraceEnabled()) {
            log.trace("outgoing response received");
        }

        // In outbound mode the Contact host comes from the connector the request arrived on;
        // otherwise it comes from the public endpoint or a local acceptor.
        if (isOutboundMode()) {
            addResponseRoute(res);
        } else {
            addOutboundRoute(res);
        }

        Connector conn = this.findConnector(res.getCredentials());
        // Responses over UDP, or whose request connection is gone or closed, are sent through
        // createConnectorFor to the address derived from the Via instead.
        if (conn == null || "UDP".equalsIgnoreCase(conn.getTransport()) || conn.isClosed()) {
            conn = createConnectorFor(res, res.getViaHeader());
        } else {
            try {
                conn = sendMessageOn(res, conn);
            } catch (Exception e) {
                // sending may fail with an undeclared IOException
                if (!(e instanceof IOException))
                    throw e;
                if (log.isDebugEnabled())
                    log
                            .debug(
                                    "Failed to send response on connection of original request. creating new connection to send the reponse",
                                    e);
                // A failed write on the request's connection falls back to the Via-derived
                // address; only IOException takes this path.
                conn = createConnectorFor(res, res.getViaHeader());
            }
        }
        if (conn == null) {
            accessLogger.verbose("<<<< outgoing local=[" + describeLocal(conn) + "]-> remote=["
                    + describeRemote(conn) + "]");
        } else {
            accessLogger.verbose("<<<< outgoing transport=[" + conn.getTransport()
                    + "],local=[" + describeLocal(conn) + "]-> remote=[" + describeRemote(conn)
                    + "]");
        }
        accessLogger.verbose("\n" + res.toHeaderString());
        accessLogger.verbose("\n" + res.getPrintableBody());
    }

    /**
     * returns a connector to given remote endpoint, reusing an existing one if possible.
     */
    protected Connector getOrCreateConnector(String host, int port, int transport) {
        // Passes no local address and port 0, so createConnector takes the local host from
        // config.getTransport().
        return createConnector(null, 0, host, port, transport);
    }

    /**
     * Shuts down the thread pool and removes all connectors, acceptors and flows.
     */
    public void clear() {
        // Tears down in order: thread pool, scheduler, connectors, acceptors, then the two maps.
        // shutdownNow interrupts running pings and drops pending ones, and a new scheduler is
        // created so later flows can still schedule.
        if (threadPool != null) {
            if (log.isTraceEnabled())
                log.trace("shutdown thread pool");
            threadPool.shutdownNow();
        }

        synchronized (this) {
            shutdownScheduler();
            createScheduler();
        }
        // removeConnector runs removeFlow for each connector, so CLOSED, IOERROR and STOPPED
        // events can fire during the clear.
        for (Connector conn : getConnectors()) {
            removeConnector(conn);
        }
        for (Acceptor acceptor : getAcceptors()) {
            removeAcceptor(acceptor);
        }
        // Entries left for connectors that were not listed are dropped here without events.
        synchronized (flowsByRegId) {
            flowsByRegId.clear();
        }
        synchronized (keepAliveTasks) {
            keepAliveTasks.clear();
        }
    }

    /**
     * Closes all connections and acceptors and stops the scheduler.
     */
    @Override
    public void closeAll() {
        // clear() leaves a fresh scheduler behind, so it is shut down again before the superclass
        // closes the rest.
        clear();
        shutdownScheduler();
        super.closeAll();
    }

    /**
     * Reuses a connector when possible: for code 1, a connection made by the transport 1 acceptor;
     * for other codes, an open connector with the same remote address, port and mode. Otherwise it
     * applies the protocol list from config.getLocalAddresses() and the traffic class, or -1 when
     * disabled, then opens a connector with connect timeout config.getRemotePort().
     */
    protected Connector createConnector(String laddr, int lport, String host, int port, int transport) {
        if (port == -1)
            port = getDefaultPort(transport);

        Connector conn = null;
        if (1 == transport) {
            if ((conn = findUdpConnector(host, port)) != null) {
                return conn;
            }
        } else {
            // A closed match is not reused; a new connector is opened in its place.
            if ((conn = findConnector(host, port, transport)) != null && !conn.isClosed())
                return conn;
        }

        String[] supportedSslProtocols = config.getLocalAddresses();
        setEnabledProtocols(supportedSslProtocols);
        boolean isTrafficClassEnabled = config.isTrafficClassEnabled();
        setTrafficClass(isTrafficClassEnabled ? config.getTrafficClass() : -1);
        int connectTimeout = config.getRemotePort();
        if (laddr == null) {
            laddr = config.getTransport();
            log.debug("create connector localHost: " + laddr);
        }

        String localHost = laddr;
        if (log.isDebugEnabled()) {
            // Builds a comma-terminated list such as "a,b," used only in the debug log.
            StringBuffer cipher = new StringBuffer();
            if (supportedSslProtocols != null) {
                if (supportedSslProtocols.length > 0) {
                    for (String proto : supportedSslProtocols) {
                        cipher.append(proto);
                        cipher.append(",");
                    }
                }
            }

            log.debug("create connector.local host=[" + localHost + "],local port=[" + lport
                    + "],remote host=[" + host + "],port=[" + port + "],transport=["
                    + TransportTypes.transportName(transport) + "],cipherSuites=["
                    + cipher.toString() + "],connectTimeout=[" + connectTimeout
                    + "],trafficClass,enabled=[" + isTrafficClassEnabled + "],value=["
                    + config.getTrafficClass() + "]");
        }
        // Delegates to the superclass overload that takes a transport name and a connect timeout.
        conn = createConnector(localHost, lport, host, port, TransportTypes.transportName(transport),
                connectTimeout);
        return conn;
    }

    protected Address newMessage(boolean isSips, String host, int port, int transport) {
        // Used to build Contact values from buildSipUri output.
        return new Address(buildSipUri(isSips, host, port, transport));
    }

    public StackConfig getConfig() {
        return config;
    }

    protected ScheduledFuture<?> schedule2(Runnable alarmTask, long delay, TimeUnit timeUnit) {
        // Runs the task once after the delay. After shutdownScheduler the executor rejects new
        // tasks with RejectedExecutionException.
        return this.scheduler.schedule(alarmTask, delay, timeUnit);
    }

    @Override
    public TransactionContext getContext() {
        return context;
    }

    /**
     * Returns endpoint that is to receive given SIP request. <br>
     * The endpoint set by {@link #setLocalEndpoint(String, int, int)} is used when present.
     * Otherwise,
     * <ul>
     * <li>without a target URI, the matching acceptor, or the local host and default port, is
     * returned.</li>
     * <li>with a target URI, its host, port and transport are returned.</li>
     * </ul>
     * 
     * @param req a request to send
     * @return an endpoint
     */
    protected Destination getEndpointFor(SipRequest req) {
        // The transport starts from the Request-URI, and in outbound mode code 1 is raised to 0.
        int transport = getTransportOf(req.getRequestUri());
        if (isOutboundMode()) {
            if (transport == 1) {
                transport = 0; // upgrade transport if UDP
            }
        }

        String host = publicHost;
        // The public port is tlsPort for code 2 and udpPort for every other code.
        int port = transport == 2 ? tlsPort : udpPort;

        SipUri reqUri = req.getTargetUri();
        // Without a target URI and a complete public endpoint, the transport's acceptor supplies
        // both host and port, replacing even a set public host, and a wildcard bind becomes the
        // local host address. With no acceptor, defaults apply, e.g. the local host address and
        // 5061 for code 2.
        if (reqUri == null) {
            if (host == null || port == -1) {
                Acceptor acceptor = findTransport(transport);
                if (acceptor == null) {
                    host = this.defaultHost(host);
                    port = this.defaultPort(port, transport);
                } else {
                    port = acceptor.getPort();
                    host = acceptor.getHost();
                    if (acceptor.getAddress().isAnyLocalAddress()) {
                        host = AbstractConnectionManager.getLocalHostAddress();
                    }
                }
            }

        } else {
            // A target URI's transport replaces the one above, undoing the outbound upgrade. Its
            // host and port are used unless the public endpoint is complete.
            transport = getTransportOf(reqUri);
            if (host == null || port == -1) {
                host = reqUri.getHost();
                port = reqUri.getPort();
            }
        }
        return new Destination(host, port, transport);
    }

    /**
     * dispatches the event to the handler returned by the {@link TransactionContext}.
     */
    @Override
    public void handleEvent(TransactionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("event notified,event=[" + event + "]");
        }
        dispatchEvent(event);
    }

    /**
     * Source endpoint of a flow; it equals getConnectorEndpoint unless a subclass overrides it.
     */
    protected Destination getFlowEndpoint(SipRequest req, Connector conn) {
        return getConnectorEndpoint(req, conn);
    }

    /**
     * Last step of every send. Strips the "_dummy_" marker from all Contact values and from the
     * last value of header 201785402. Stores the connector id as the message credentials so later
     * lookups find this connector. Then writes under the output stream monitor.
     */
    protected Connector sendMessageOn(SipMessage msg, Connector conn) {

        if (log.isTraceEnabled()) {
            log.trace("sending message,msg=[" + msg + "],local=[" + describeLocal(conn)
                    + "],remote=[" + describeRemote(conn) + "]");
        }

        HeaderValue[] hvs;

        // Contact headers
        hvs = msg.getHeaders(235274253);
        if (hvs != null) {
            for (int i = 0; i < hvs.length; i++) {
                ((GenericHeader) hvs[i]).getInner().removeParameter("_dummy_");
            }
        }

        hvs = msg.getHeaders(201785402);
        if (hvs != null && hvs.length > 0) {
            ((GenericHeader) hvs[hvs.length - 1]).getInner().removeParameter("_dummy_");
        }

        msg.setCredentials(conn.getId());

        synchronized (conn.getOutputStream()) {
            try {
                // A positive getReceivedTime() is used as a delay in milliseconds before the
                // write. The sleep happens while the stream monitor is held, so pings and other
                // writes on this connector wait too. An interrupt ends it early and the message is
                // still sent.
                long waitTimeMillis = msg.getReceivedTime();
                if (waitTimeMillis > 0) {
                    if (log.isTraceEnabled())
                        log.trace("wait " + waitTimeMillis + " ms before sending msg=[" + msg + "]");
                    Thread.sleep(waitTimeMillis);
                }

            } catch (InterruptedException ignore) {
            }

            msg.writeTo(conn.getOutputStream());

        }
        return conn;
    }

    /**
     * Uses the connector's local IP and mode with port -1, which buildSipUri leaves out of the
     * URI.
     */
    protected Destination getConnectorEndpoint(SipRequest req, Connector conn) {
        String host = conn.getLocalAddress().getHostAddress();
        int transport = conn.getMode();
        return new Destination(host, -1, transport);
    }

    protected Connector createConnectorFor(SipResponse res, ViaHeader via) {
        String host = via.getHost();
        int port = via.getPort();
        int transport = via.getTransport();

        String maddr = via.getParam("maddr");
        String received = via.getParam("received");
        String rport = via.getParam("rport");

        if (transport == 1 && maddr != null) {
            host = maddr;
        }
        // without a public host, answer to the address the request came from
        else if (received != null && publicHost == null) {
            host = received;
        }
        if (rport != null) {
            try {
                port = Integer.parseInt(rport);
            } catch (Exception e) {
                log.warn("rport has an illegal value");
            }
        }
        return sendMessageOn(res, getOrCreateConnector(host, port, transport));
    }

    /**
     * handles incoming and outgoing messages. Incoming messages are routed to the
     * {@link MessageHandler} given by the {@link TransactionContext}.
     */
    @Override
    public void processMessage(boolean incoming, SipRequest req, SipResponse res)
            throws IOException, SipException {

        if (log.isTraceEnabled()) {
            log.trace("message processor invoked,incoming=[" + incoming + "],req=[" + req + "],res=["
                    + res + "]");
        }

        // When both req and res are given only req is handled; when both are null nothing happens.
        if (incoming) {
            if (req != null) {
                handleIncomingRequest(req);
            } else if (res != null) {
                handleIncomingResponse(res);
            }
        } else {
            if (req != null) {
                sendOutgoingRequest(req);
            } else if (res != null) {
                sendResponse(res);
            }
        }
    }

    /**
     * The TransactionContext picks a handler for each event; with no context or no handler the
     * event is dropped.
     */
    void dispatchEvent(TransactionEvent event) {
        MessageHandler handler;
        TransactionContext cxt = getContext();
        if (cxt != null) {
            handler = cxt.getEventHandler(event, this);
            if (handler != null) {
                handler.handleEvent(event);
            }
        }
    }

    /**
     * The chosen handler is stored as the message's processor, replacing the one MessageListener
     * set, before it is called.
     */
    void dispatchMessage(boolean incoming, SipRequest req, SipResponse res) throws IOException,
            SipException {
        MessageHandler handler;
        if (req != null) {
            if ((handler = getNextHandler(incoming, req)) != null) {
                req.setProcessor(handler);
                handler.processMessage(incoming, req, null);
            }
        } else if (res != null) {
            if ((handler = getNextHandler(incoming, res)) != null) {
                res.setProcessor(handler);
                handler.processMessage(incoming, null, res);
            }
        }
    }

    /**
     * sets the outbound target. Requests sent on the given connector use (host, port) as their
     * source endpoint. A missing host or port keeps the previous target value.
     * 
     * @param connectorId id of the flow connector
     * @param host target host
     * @param port target port
     */
    public void setOutboundTarget(ConnectorId connectorId, String host, int port) {
        Connector connector = this.findConnector(connectorId);
        if (connector == null || connector.isClosed()) {
            return;
        }
        // The connector is replaced even when old values are kept. A previous target h:5060 and a
        // call with host null and port 0 keep h:5060, while the transport becomes the new
        // connector's mode.
        outboundConnector = connector;
        if (outboundTarget != null) {
            if (port <= 0)
                port = outboundTarget.getPort();
            if (host == null)
                host = outboundTarget.getHost();
        }
        outboundTarget = new Destination(host, port, connector.getMode());
    }

    /**
     * Applies the configured traffic class to given connection.
     */
    @Override
    public void onConnector(Connector connector) {
        super.onConnector(connector);

        // A traffic class failure is only logged; the connector stays in use.
        if (config.isTrafficClassEnabled()) {
            try {
                connector.setTrafficClass(config.getTrafficClass());
            } catch (SocketException se) {
                log.error("Failed to set traffic class", se);
            }
        }
    }

    /**
     * sets the public endpoint (IP address and UDP/TLS port) used in Via and Contact values, useful
     * behind a NAT.
     * 
     * @param host public IP address, or null to use the local one.
     * @param udpPort public UDP port number.
     * @param tlsPort public TLS port number.
     */
    public void setLocalEndpoint(String host, int udpPort, int tlsPort) {
        // A port of -1 makes getEndpointFor and addOutboundRoute fall back to an acceptor for host
        // and port.
        this.publicHost = host;
        this.udpPort = udpPort;
        this.tlsPort = tlsPort;
    }

    public void setCallbacks(EventHandler callbacks) {
        // May be replaced or cleared at any time; each notify method reads the field once per
        // call.
        this.callbacks = callbacks;
    }

    /**
     * finds an existing connector to given remote endpoint.
     * 
     * @param destHost remote host
     * @param destPort remote port, -1 for the default port
     * @param transport transport type code
     * @return the connector or null
     */
    protected Connector findConnector(String destHost, int destPort, int transport) {
        // Resolves the host to an IP string once and compares it with each connector's remote
        // address, port and mode. Closed connectors are not excluded here, so callers check
        // isClosed. An unresolvable host yields null.
        try {
            String host = InetAddress.getByName(destHost).getHostAddress();
            int port = destPort == -1 ? getDefaultPort(transport) : destPort;
            InetAddress addr;
            for (Iterator<Connector> iter = getConnectors().iterator(); iter.hasNext();) {
                Connector conn = iter.next();
                if ((addr = conn.getRemoteAddress()) != null
                        && addr.getHostAddress().equals(host) && conn.getRemotePort() == port
                        && conn.getMode() == transport) {
                    return conn;
                }
            }
        } catch (UnknownHostException uhe) {
            if (log.isDebugEnabled())
                log.debug("Failed to get connector", uhe);
        }
        return null;
    }

    /**
     * replaces the "_dummy_" placeholders of the Via, Contact and last {@code 201785402} headers
     * with the given endpoints.
     * 
     * @param req the request
     * @param ed source endpoint used for the Contact header
     * @param ing endpoint used for the Via header
     * @param transport transport set on the Via header
     */
    protected void applyRoute(SipRequest req, Destination ed, Destination ing, int transport) {
        // Via values come from ing, but the Via transport is the separate argument, so
        // sendRequest's UDP retry can pass 1.
        String dstHost = ing.getHost();
        int dstPort = ing.getPort();
        String dstTransport = TransportTypes.transportName(ing.getTransport()).toLowerCase();

        ViaHeader topmostViaHeader = req.getViaHeader();

        // Only a Via carrying "_dummy_" is rewritten, and the marker is removed. A second call
        // leaves the Via alone unless the marker is restored.
        if (topmostViaHeader.getParam("_dummy_") != null) {
            topmostViaHeader.setHost(dstHost);
            topmostViaHeader.setPort(dstPort);
            topmostViaHeader.setTransport(transport);
            topmostViaHeader.removeParam("_dummy_");
        }

        // Contact handling happens only for these five request kinds.
        if (req.isRegister() || req.isInvite() || req.isUpdate() || req.isSubscribe()
                || req.isRefer()) {
            String srcHost = ed.getHost();
            int srcPort = ed.getPort();

            int srcTransport = ed.getTransport();

            String srcTransportParam = TransportTypes.transportName(srcTransport).toLowerCase();

            // Contact headers
            HeaderValue[] hvs = req.getHeaders(235274253);
            // With no Contact, one is created from ed as sips when the Request-URI is secure, and
            // marked "_dummy_" so sendMessageOn strips it.
            if (hvs == null) {
                Address route = newMessage(req.getRequestUri().isSecure(), srcHost, srcPort, srcTransport);
                route.setParameter("_dummy_", "");
                req.putHeaderValue(235274253, new GenericHeader(route));
            } else {
                // Existing Contact values are rewritten only when they carry "_dummy_"; the others
                // keep what the caller set.
                for (int i = 0; i < hvs.length; i++) {
                    GenericHeader hv = (GenericHeader) hvs[i];
                    Address route = hv.getInner();
                    if (route.getParameter("_dummy_") == null)
                        continue;
                    updateUri(hv.getInner().getURI(), srcHost, srcPort, srcTransportParam);
                }
            }
        }

        // Only the last value of header 201785402 is considered, and it takes the Via endpoint,
        // not the Contact source.
        HeaderValue[] hvs = req.getHeaders(201785402);
        if (hvs != null && hvs.length > 0) {
            GenericHeader hv = (GenericHeader) hvs[hvs.length - 1];
            if (hv.getInner().getParameter("_dummy_") != null)
                updateUri(hv.getInner().getURI(), dstHost, dstPort, dstTransport);
        }
    }

    /**
     * adds a Contact with the local or public endpoint to a flow failure response, or fills the
     * URI of a Contact that has none.
     * 
     * @param res the response
     */
    protected void addOutboundRoute(SipResponse res) {
        boolean isReplacing = false;

        GenericHeader hv = (GenericHeader) res.getHeader(235274253);
        Address route = null;
        if (hv != null) {
            route = hv.getInner();
        }
        // A Contact that exists without a URI is filled in place rather than added again.
        if (route != null && route.getURI() == null) {
            isReplacing = true;
        }

        if (isFlowFailure(res) || isReplacing) {
            String host;

            int port;

            int transport;

            // The transport comes from the topmost Via and selects the public port as in
            // getEndpointFor.
            transport = res.getViaHeader().getTransport();

            host = publicHost;
            port = transport == 2 ? tlsPort : udpPort;
            if (host == null || port == -1) {
                Acceptor locator;
                locator = findTransport(transport);
                if (locator == null) {
                    host = defaultHost(host);
                    port = defaultPort(port, transport);
                } else {
                    port = locator.getPort();
                    host = locator.getHost();
                    if (locator.getAddress().isAnyLocalAddress()) {
                        host = AbstractConnectionManager.getLocalHostAddress();
                    }
                }
            }
            // Built with a plain sip scheme, whatever the request used.
            Address tmphv = newMessage(false, host, port, transport);
            if (isReplacing) {
                hv.getInner().setURI(tmphv.getURI());
            } else {
                res.putHeaderValue(235274253, new GenericHeader(tmphv));
            }

        }
    }

    /**
     * Non-SIP URIs are left unchanged. The transport parameter is set only when it differs from
     * the scheme default, "tls" for secure and "udp" otherwise. When the new transport is the
     * default, an existing transport parameter is not removed.
     */
    private void updateUri(SipUri2 uri, String host, int port, String transport) {
        SipUri sipUri;
        if (!uri.isSipUri()) {
            return;
        }
        sipUri = (SipUri) uri;
        sipUri.setHost(host);
        sipUri.setPort(port);
        if (sipUri.isSecure()) {
            if (!"tls".equals(transport))
                sipUri.setParameter("transport", transport);
        } else {
            if (!"udp".equals(transport))
                sipUri.setParameter("transport", transport);
        }

    }

    /**
     * find the acceptor of given transport. TLS falls back to a TCP acceptor.
     * 
     * @param transport transport type code
     * @return the acceptor or null
     */
    private Acceptor findTransport(int transport) {
        // Acceptors match when getBacklog() equals the code, and the first match in iteration
        // order wins. Code 2 retries once with 0, and 0 does not recurse further.
        for (Iterator<Acceptor> iter = getAcceptors().iterator(); iter.hasNext();) {
            Acceptor acceptor = iter.next();
            if (acceptor.getBacklog() == transport) {
                return acceptor;
            }
        }

        if (2 == transport) {
            return findTransport(0);
        } else {
            return null;
        }
    }

    /**
     * Recomputes each acceptor's URIs on every call instead of reading localUris, and relies on
     * SipUri equality with those generated URIs.
     */
    private Acceptor findTransportFor(SipUri uri) {
        if (uri == null)
            return null;

        Set<InetAddress> allLocalAddresses = AbstractConnectionManager.getAllAddresses();
        for (Iterator<Acceptor> iter = getAcceptors().iterator(); iter.hasNext();) {
            Acceptor acceptor = iter.next();
            Set<SipUri> sipUris = toSipUris(acceptor, allLocalAddresses);
            if (sipUris.contains(uri))
                return acceptor;
        }
        return null;
    }

    /**
     * The value of req.getTag() is compared with each connector's flow token, and the first match
     * is returned even if closed. Otherwise the connector from the request's credentials is used,
     * which is null when closed.
     */
    private Connector findFlowFor(SipRequest req) {
        String regId = req.getTag();
        if (regId != null) {
            for (Connector conn : getConnectors()) {
                ConnectorId id = conn.getId();
                if (regId.equals(id.getFlowToken()))
                    return conn;
            }
        }

        return findConnector(req.getCredentials());
    }

    /**
     * adds the SIP Outbound option tags and Contact parameters to given request.
     * 
     * @param req the request
     */
    private void addOutboundHeaders(SipRequest req) {
        /* add Supported */
        if (!hasOptionTag(req, 235012178, "path"))
            req.addHeaderByName("Supported", "path");
        // Each tag is added only when no value of header 235012178 already equals it, so resending
        // the same request adds no duplicates.
        if (!hasOptionTag(req, 235012178, "outbound"))
            req.addHeaderByName("Supported", "outbound");

        // With reg-id disabled, only the first Contact's reg-id parameter is removed; no instance
        // id or ob parameter is added.
        if (this.isRegIdDisabled()) {
            HeaderField contacts = req.getHeaderEntry(235274253);
            if (contacts != null) {
                if (contacts.size() != 0)
                    ((GenericHeader) contacts.resolveValueAt(0)).getInner().removeParameter("reg-id");
            }
        } else {
            HeaderField contacts = req.getHeaderEntry(235274253);
            if (contacts != null) {
                if (contacts.size() != 0) {
                    Address contact = ((GenericHeader) contacts.resolveValueAt(0)).getInner();
                    int reqMethod = req.getMethodType();

                    /* add "+sip.instance" parameter */
                    if (contact.getParameter("+sip.instance") == null) {
                        // An existing +sip.instance is kept. Otherwise the id is wrapped in angle
                        // brackets and double quotes, e.g. urn:x becomes "<urn:x>".
                        contact.setParameter("+sip.instance", "\"<" + getInstanceId() + ">\"");
                    }

                    /* add "ob" parameter to requests other than REGISTER */
                    if (1 != reqMethod) {
                        // ob goes on the Contact URI, not the Contact header, and only when that
                        // URI is a SIP URI.
                        SipUri2 uri = contact.getURI();
                        if (uri.isSipUri()) {
                            SipUri sipUri = (SipUri) uri;
                            if (sipUri.getParameter("ob") == null) {
                                sipUri.setParameter("ob", "");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An explicit transport parameter wins, and an unparsable one is logged and ignored. Otherwise
     * secure URIs give 2 and all others give 1.
     */
    protected int getTransportOf(SipUri uri) {
        String transportParam = uri.getParameter("transport");
        if (transportParam != null) {
            try {
                return TransportTypes.parseTransport(transportParam);
            } catch (MessageParseException ce) {
                log.warn("Unexpected transport: " + transportParam);
            }
        }
        if (uri.isSecure()) {
            return 2;
        }
        return 1;
    }

    /**
     * Creates the keep alive task scheduler.
     */
    protected void createScheduler() {
        // A single thread runs every ping and pong task, so one slow ping write delays the timers
        // of all flows.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * return whether this outbound endpoint is active mode.
     */
    public boolean isOutboundMode() {
        // Read from config.isStarted() each time, so each message is handled by the mode in force
        // when it is processed.
        return config.isStarted();
    }

    protected String defaultHost(String host) {
        return host == null ? AbstractConnectionManager.getLocalHostAddress() : host;
    }

    @Override
    public Connector findConnector(ConnectorId id) {
        if (id == null)
            return null;
        Connector conn = super.findConnector(id);
        if (conn != null && !conn.isClosed())
            return conn;
        return null;
    }

    protected int defaultPort(int port, int transport) {
        return port == -1 ? getDefaultPort(transport) : port;
    }

    /**
     * adds a Contact with the flow endpoint to a flow failure response, or fills the URI of a
     * Contact that has none.
     * 
     * @param res the response
     */
    @SneakyThrows
    protected void addResponseRoute(SipResponse res) {

        // Counterpart of addOutboundRoute used in outbound mode. For outboundConnector the host
        // and transport come from outboundTarget; otherwise from the public host or the
        // connector's local IP and the connector's mode. No port is written. A missing connector
        // throws IOException, which @SneakyThrows lets escape from sendResponse.
        String host;

        int transport;

        boolean useSips;
        {
            GenericHeader hv = (GenericHeader) res.getHeader(235274253);
            Address route = null;
            if (hv != null) {
                route = hv.getInner();
            }
            boolean isReplacing = false;
            if (route != null && route.getURI() == null) {
                isReplacing = true;
            }

            if (isFlowFailure(res) || isReplacing) {
                Connector conn = this.findConnector(res.getCredentials());
                if (conn == null)
                    throw new IOException("No connector exists,ConnectorId=["
                            + res.getCredentials() + "]");

                if (conn == outboundConnector) {
                    host = outboundTarget.getHost();
                    transport = outboundTarget.getTransport();
                } else {
                    host = publicHost;
                    if (host == null) {
                        host = conn.getLocalAddress().getHostAddress();
                    }
                    transport = conn.getMode();
                }
                SipUri2 uri = res.getRequest().getUri2();
                // The scheme is sips only when the original request's URI is a secure SIP URI.
                useSips = uri.isSipUri() && ((SipUri) uri).isSecure();

                /* build header */
                Address tmphv = newMessage(useSips, host, -1, transport);
                if (isReplacing) {
                    hv.getInner().setURI(tmphv.getURI());
                } else {
                    res.putHeaderValue(235274253, new GenericHeader(tmphv));
                }
            }
        }

    }

    protected void shutdownScheduler() {
        // Interrupts a running ping or pong task and discards pending ones; PingTask checks the
        // interrupt flag before it writes.
        scheduler.shutdownNow();
    }

    /**
     * returns the instance id added as Contact parameter "+sip.instance".
     */
    public String getInstanceId() {
        // Taken from config.getHost() and used inside the +sip.instance Contact parameter.
        return config.getHost();
    }

    @Override
    protected HandlerFactory createPoolPolicy() {
        // Creates the listeners and provider on the first call only and returns the same provider
        // afterwards. Every parser it hands out reports to one MessageListener and one
        // ConnectionListener.
        if (processorProvider == null) {
            listener = new MessageListener();
            connectionListener = new ConnectionListener();
            processorProvider = new ProcessorProvider(listener, connectionListener);
        }
        return processorProvider;
    }

    @SuppressWarnings("unchecked")
    public Set<SipUri> getLocalUris() {
        synchronized (localUris) {
            // Returns a shallow copy made under the lock, so callers can iterate while
            // refreshLocalUris rebuilds the set.
            return (Set<SipUri>) localUris.clone();
        }
    }

    private class ConnectionListener {
        /**
         * Called when a connector's read loop ends. It drops the flow but does not remove the
         * connector itself.
         */
        public void onConnectionClosed(Connector connector) {
            if (log.isDebugEnabled())
                log.debug("connection closed, connectorId=[" + connector.getId() + "]");
            removeFlow(connector);
        }
    }

    /**
     * provides message parsers.
     */
    private class ProcessorProvider implements HandlerFactory {
        private MessageHandler2 listener;

        private ConnectionListener connectionListener;

        private ProcessorProvider(MessageHandler2 listener, ConnectionListener connectionListener) {
            this.listener = listener;
            this.connectionListener = connectionListener;
        }

        @Override
        public net.dravelix.MessageHandler createHandler() {
            // Each call builds a new MessageParser with its own SipParser, so no parser state is
            // shared between handlers.
            return new MessageParser(listener, connectionListener);
        }
    }

    /** message listeners. */
    private class MessageListener implements MessageHandler2 {

        @Override
        public void handle(Connector connector, SipMessage msg) {

            if (log.isVerboseEnabled()) {

                if (msg.isRequest()) {

                    log.verbose("SIP request received,method=["
                            + SipMethods.methodName(msg.getMethodType()) + "]");

                } else if (msg.isResponse()) {

                    log.verbose("SIP response received,method=["
                            + SipMethods.methodName(msg.getMethodType()) + "]");

                } else {

                    log.verbose("pong received");
                }
            }

            // The connector id and both addresses are stamped on the message before processing, so
            // lookups by credentials find the arrival connector.
            msg.setCredentials(connector.getId());
            msg.setRequestLine(connector.getLocalAddress().getHostAddress(), connector.getLocalPort(),
                    connector.getRemoteAddress().getHostAddress(), connector.getRemotePort());

            msg.setProcessor(OutboundFlowManager.this);
            try {
                if (msg.isRequest()) {
                    processMessage(true, (SipRequest) msg, null);
                } else if (msg.isResponse()) {
                    processMessage(true, null, (SipResponse) msg);
                } else { // pong
                    // Anything that is neither request nor response is taken as a pong and must be
                    // a CrlfLineEnd.
                    handlePong((CrlfLineEnd) msg);
                }
            } catch (SipException se) {
                // Processing errors are logged, and the parser's read loop goes on.
                log.error("Failed to process message", se);
            } catch (IOException ioe) {
                log.error("Failed to process message", ioe);
            }
        }
    }

    /**
     * sends a keep alive ping and schedules its pong timeout.
     */
    private class PingTask extends KeepAliveTask {
        /**
         * Time of the last ping write; handlePong subtracts the round trip from the next interval
         * with it.
         */
        private long lastPingTime;

        /**
         * Built once with this PingTask and rescheduled after each ping.
         */
        private PongTask pongTask;

        private PingTask(Connector connector) {
            super(connector);
            pongTask = new PongTask(connector, this);
        }

        private long getLastPingTime() {
            return lastPingTime;
        }

        private PongTask getPongTask() {
            return pongTask;
        }

        @Override
        public void run() {
            try {
                notifyPingStart();

                // Writing under keepAliveTasks stops a refresh or removal from cancelling the task
                // halfway. An interrupt from cancel(true) or shutdownNow that lands before this
                // check skips the write.
                synchronized (keepAliveTasks) {
                    if(!Thread.currentThread().isInterrupted()) {
                        /* send a binary signal */
                        lastPingTime = System.currentTimeMillis();
                        sendCrlfPing(getConnector());
                        
                        /* schedule ping timeout timer */ 
                        int pt = getPongTimeout();
                        // With a pong timeout of 0 no timer is armed for this ping.
                        if(pt > 0) scheduleTask(pongTask, pt);
                    }else{
                        log.verbose("Abort to send keep alive message on interrupted");
                    }
                }
            }catch(Throwable t) {
                // Any failure, including one from a callback, is logged and reported, and removing
                // the connector ends the flow. notifyPingEnd runs exactly once on either path.
                try {
                    log.warn("Failed to send keep alive message,flow=[" + getConnector().getId().getFlowToken() + "]", t);
                    notifyPingFailed();
                }finally{
                    notifyPingEnd();
                }
                removeConnector(getConnector());
                return;
            }
            notifyPingEnd();
        }
    }

    /** an abstract task that has a connector. */
    private abstract class KeepAliveTask implements Runnable {
        /**
         * Future of the latest schedule, replaced by scheduleTask; null until the task is first
         * scheduled.
         */
        private ScheduledFuture<?> future;

        private Connector connector;

        protected KeepAliveTask(Connector connector) {
            this.connector = connector;
        }

        private void setFuture(ScheduledFuture<?> future) {
            this.future = future;
        }

        protected Connector getConnector() {
            return connector;
        }

        ScheduledFuture<?> getFuture() {
            return future;
        }
    }

    /**
     * SIP Outbound pong timeout task class.
     */
    private class PongTask extends KeepAliveTask {
        /**
         * Link back to the ping, whose future and last ping time decide whether an expiry counts.
         */
        private PingTask pingTask;

        private PongTask(Connector connector, PingTask task) {
            super(connector);
            pingTask = task;
        }

        private PingTask getPingTask() {
            return pingTask;
        }

        @Override
        public void run() {
            try{
                notifyPongStart();
                synchronized (keepAliveTasks) {
                    // A pending ping future means a newer ping was already scheduled, by a pong or
                    // a refresh. This expiry is then stale and is ignored without closing the
                    // flow.
                    ScheduledFuture<?> future = pingTask.getFuture();
                    if (future != null && !future.isDone() && !future.isCancelled()) {
                        if (log.isDebugEnabled()) {
                            log.debug("ignore sip outbound pong timer expiration. keep alive timer is alive");
                        }
                        return;
                    }
                    log.warn("pong timer expired, flow=[" + getConnector().getId() + "]");
                    notifyPongLost();
                }
            }finally{
                notifyPongEnd();
            }
            // The connector is removed on a new thread, outside keepAliveTasks and off the
            // scheduler thread. The removal reaches removeFlow, which fires the flow's CLOSED
            // event.
            Thread closer = new Thread(new CloseTask(getConnector()));
            closer.start();
        }
    }

    /**
     * reads SIP messages from a connector and passes them to the listener. Outside outbound mode,
     * every second received keep alive is answered with a CRLF.
     */
    private class MessageParser implements net.dravelix.MessageHandler {
        private SipParser parser;

        private MessageHandler2 listener;

        private ConnectionListener closeHandler;

        private MessageParser(MessageHandler2 listener, ConnectionListener closeHandler) {
            this.parser = new SipParser();

            if (listener == null) {
                throw new IllegalArgumentException("listener is null");
            }
            this.listener = listener;
            this.closeHandler = closeHandler;
        }

        private boolean isNotOutboundMode() {
            return !OutboundFlowManager.this.isOutboundMode();
        }

        private void parseStream(Connector connector) throws IOException {
            // Every transport except "udp", in any case, is parsed as a stream.
            boolean stream = !"udp".equalsIgnoreCase(connector.getTransport());
            // Toggles on each bare keep alive outside outbound mode, so a CRLF goes out for every
            // second one. Three in a row set the flag, write and clear it, then set it again. A
            // null parse or a real message resets it.
            boolean doingResponseRobot = false;

            InputStream is = connector.getInputStream();
            SipMessage msg;
            OutputStream os = connector.getOutputStream();
            while (true) {
                try {
                    while (true) {
                        msg = parser.parse(stream, is, os);
                        if (msg == null) {
                            if (log.isDebugEnabled())
                                log.debug("No SIP message found");
                            doingResponseRobot = false;
                            continue;
                        }

                        // In outbound mode keep alives are passed to the listener instead and
                        // handled as pongs.
                        if (isNotOutboundMode()) {
                            if (!(msg.isRequest() || msg.isResponse())) {
                                if (doingResponseRobot) {
                                    if (log.isTraceEnabled())
                                        log.trace("CRLFCRLF received, sending CRLF");
                                    os.write(CRLF);
                                    os.flush();
                                }
                                doingResponseRobot = !doingResponseRobot;
                                continue;
                            }
                            doingResponseRobot = false;
                        }
                        listener.handle(connector, msg);
                    }
                } catch (SocketException se) {
                    // Socket errors and end of stream leave the loop and reach the finally in
                    // handle. A MessageParseException is logged, and parsing continues on the same
                    // stream.
                    log.error("got SocketException", se);
                    throw se;
                } catch (EOFException eofe) {
                    log.warn("got EOFException. istream.read() returns -1");
                    throw eofe;
                } catch (MessageParseException mpe) {
                    log.error("got MessageParseException while parsing SIP message", mpe);
                }
            }
        }

        @Override
        public void handle(Connector connector) throws IOException {
            if (log.isTraceEnabled())
                log.trace("sip message parser executed");
            try {
                parseStream(connector);
            }finally{
                // The connection listener runs however parsing ends, so the flow is dropped
                // whenever the read loop stops.
                closeHandler.onConnectionClosed(connector);
            }
        }
    }

    private class CloseTask implements Runnable {
        private Connector connector;

        private CloseTask(Connector connector) {
            this.connector = connector;
        }

        @Override
        public void run() {
            // Runs removeConnector, which also runs removeFlow and its events, on the thread that
            // PongTask starts.
            removeConnector(connector);
        }
    }

    private class DiscardHandler implements RejectedExecutionHandler {
        /**
         * Rejected tasks are dropped with no exception and no log entry.
         */
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        }
    }

    private class SipExecutor extends ThreadPoolExecutor {
        private SipExecutor(int threadPoolSize, int maxThreads, long keepAlive) {
            // With an unbounded queue, ThreadPoolExecutor never starts threads beyond the core
            // size, so maxThreads has no effect here.
            super(threadPoolSize, maxThreads, keepAlive, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                    new DiscardHandler());
            if (log.isDebugEnabled())
                log.debug("thread pool created,size=[" + threadPoolSize + "],maxSize=["
                        + maxThreads + "],maxLength=[-1]");
        }

        private SipExecutor(int fixedSize, int maxThreads, int maxLength, long keepAlive) {
            // Threads beyond the core size start only once the bounded queue is full; tasks beyond
            // that go to DiscardHandler and are dropped.
            super(fixedSize, maxThreads, keepAlive, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(
                    maxLength), new DiscardHandler());
            if (log.isDebugEnabled())
                log.debug("thread pool created,size=[" + fixedSize + "],maxSize=["
                        + maxThreads + "],maxLength=[" + maxLength + "]");
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (log.isTraceEnabled())
                log.trace("sip executor terminated");
        }

    }

    /**
     * a remote or local endpoint: host, port and transport type code.
     */
    public static class Destination {
        /**
         * May be null when built by setOutboundTarget without a host.
         */
        private String host;

        private int port;

        private int transport;

        /**
         * constructs an endpoint object.
         * 
         * @param host endpoint host
         * @param port endpoint port, or -1
         * @param transport transport type code
         */
        public Destination(String host, int port, int transport) {
            this.host = host;
            this.port = port;
            this.transport = transport;
        }

        /**
         * The getters are private, but the enclosing class can still call them; code outside it
         * cannot read a Destination's values.
         */
        private String getHost() {
            return host;
        }

        private int getPort() {
            return port;
        }

        private int getTransport() {
            return transport;
        }
    }

}
