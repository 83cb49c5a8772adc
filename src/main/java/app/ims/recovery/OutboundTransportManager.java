/*
 * Extends OutboundFlowManager so that, for certain spec types read from config.getLocalInt(65537),
 * flow and connector endpoints, default host and port, response routes and response connectors are
 * built from locally stored host and port values. Any other case falls through to the superclass.
 * It also keeps one UDP keep-alive task per remote address in keepAliveTasks, guarded by that
 * map's monitor. Each task is a one-shot timer that sends CRLF_CRLF and then schedules its
 * successor while its map entry is still live, so the chain ends when stopAllUdpKeepAlives clears
 * the map. Framework flag 131096 decides whether timers go to config.getApi().schedule or to the
 * superclass scheduler, and whether that scheduler is created and shut down at all.
 */
package app.ims.recovery;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.util2.LoggerFactory;
import bus.SessionInfo;
import bus.SpecTable;
import log.Logger;
import net.dravelix.Connector;
import net.dravelix.TransportTypes;
import sip.Address;
import sip.OutboundFlowManager;
import sip.SipRequest;
import sip.SipResponse;
import sip.header.GenericHeader;
import sip.header.HeaderValue;
import sip.header.ViaHeader;
import sip.uri.SipUri;

/**
 * {@link OutboundFlowManager} implementation with NCOM and access VoIP specific routing.
 */
public class OutboundTransportManager extends OutboundFlowManager {
    private static final Logger log = LoggerFactory.forClass(OutboundTransportManager.class);
    /**
     * Maps each remote address to its latest pending ping. All reads and writes lock the map
     * itself, because tasks reschedule from timer threads while callers start and stop
     * keep-alives.
     */
    private Map<InetSocketAddress, ScheduledFuture<?>> keepAliveTasks = new HashMap<InetSocketAddress, ScheduledFuture<?>>();
    private RecoveryFramework config;

    /**
     * Creates new OutboundTransportManager
     * 
     * @param config Framework configuration
     * @param cfi Session info
     */
    public OutboundTransportManager(RecoveryFramework config, SessionInfo cfi) {
        super(cfi);
        this.config = config;
        // Called again here because config is only set after super(cfi) returns; createScheduler
        // does nothing while config is still null.
        createScheduler();
    }

    private long getUdpPingInterval() {
        // Used as the delay in milliseconds between one ping and the next; the value is passed on
        // unchecked.
        long timeout = config.getInt("framework", 65562);
        if (log.isDebugEnabled())
            log.debug("udp ping interval=[" + timeout + "]");
        return timeout;
    }

    /**
     * Sends a ping over UDP to a particular host.
     * 
     * @param address UDP address
     * @throws IOException on failure
     */
    private void sendUdpKeepAlive(InetSocketAddress address) throws IOException {
        // The connector is fetched or created for the address with transport type 1.
        Connector conn = getOrCreateConnector(address.getHostName(), address.getPort(), 1);
        OutputStream os = conn.getOutputStream();
        // The write and flush are done while holding the stream's lock, so the four ping bytes are
        // not interleaved with other writers that lock the same stream.
        synchronized (os) {
            os.write(CRLF_CRLF);
            os.flush();
        }
    }

    /**
     * Schedules UDP ping task for a specified remote destination for further execution with interval specified by
     * configuration. If there are UDP ping task scheduled with same address as argument, it will be replaced.
     * 
     * @param address Destination that will be ping
     */
    private void scheduleUdpKeepAlive(InetSocketAddress address) {
        // When this flag is off no task is created or replaced, so startUdpKeepAlive has no
        // effect.
        if (!config.getBoolean("framework", 131097))
            return;
        if (log.isDebugEnabled())
            log.debug("starting UDP keep alive task,remote=[" + address + "]");
        synchronized (keepAliveTasks) {
            ScheduledFuture<?> task = keepAliveTasks.get(address);
            // Any still-pending task for the same address is cancelled before the new one is
            // stored, so at most one entry per address is in the map.
            if (task != null) {
                if (!task.isCancelled() && !task.isDone()) {
                    task.cancel(true);
                }
            }
            task = schedule2(new UdpKeepAliveTask(address), getUdpPingInterval(), TimeUnit.MILLISECONDS);
            keepAliveTasks.put(address, task);
        }
    }

    /**
     * Wraps the address and port and hands them to the same scheduling path that the tasks use to
     * reschedule themselves.
     */
    public void startUdpKeepAlive(InetAddress address, int port) {
        scheduleUdpKeepAlive(new InetSocketAddress(address, port));
    }

    public void stopAllUdpKeepAlives() {
        synchronized (keepAliveTasks) {
            if (keepAliveTasks.size() > 0) {
                if (log.isDebugEnabled())
                    log.debug("stopping all UDP keep alive tasks");
                for (ScheduledFuture<?> task : keepAliveTasks.values()) {
                    if (task != null && !task.isCancelled() && !task.isDone())
                        task.cancel(true);
                }
                // Clearing the map is what ends each chain: a running task finds no entry for its
                // address in its finally block and does not reschedule.
                keepAliveTasks.clear();
            }
        }
    }

    @Override
    protected void createScheduler() {
        // A null config means this ran before the constructor assigned it, and nothing is created.
        // When flag 131096 is set the superclass scheduler is never created, because schedule2
        // then uses the framework's scheduler.
        if (config != null) {
            log.info("initializing task scheduler");
            if (!config.getBoolean("framework", 131096))
                super.createScheduler();
        }
    }

    @Override
    public void clear() {
        super.clear();
        stopAllUdpKeepAlives();
    }

    @Override
    protected ScheduledFuture<?> schedule2(Runnable target, long delay, TimeUnit unit) {
        log.info("scheduling sip outbound timer");
        // The same flag as in createScheduler and shutdownScheduler, so timers always go to
        // whichever scheduler the flag selects.
        if (config.getBoolean("framework", 131096))
            return config.getApi().schedule(target, delay, unit);
        return super.schedule2(target, delay, unit);
    }

    @Override
    protected Destination getFlowEndpoint(SipRequest msg, Connector connector) {
        int specType = config.getLocalInt(65537);
        // Checked before the general NCOM test, so a spec type that passes both takes this branch
        // with the stored local port. The other branch uses -1 as the port.
        if (SpecTable.isNcomFmcB(specType) && SpecTable.getSpecIndex(specType) <= 2) {
            String host = config.getLocalString(196612);
            int port = config.getLocalInt(65538);
            int transport = getTransportOf(msg.getRequestUri());
            // In outbound mode the transport is forced to 0; otherwise it is taken from the
            // request URI.
            return new Destination(host, port, !isOutboundMode() ? transport : 0);
        } else if (SpecTable.isNcomFmc(specType)) {
            String host = config.getLocalString(196612);
            int transport = getTransportOf(msg.getRequestUri());
            return new Destination(host, -1, !isOutboundMode() ? transport : 0);
        }

        return super.getFlowEndpoint(msg, connector);
    }

    @Override
    protected Destination getConnectorEndpoint(SipRequest msg, Connector connector) {
        int specType = config.getLocalInt(65537);
        if (SpecTable.isNcomFmcB(specType) && SpecTable.getSpecIndex(specType) <= 2) {
            String host = config.getLocalString(196612);
            int port = config.getLocalInt(65538);
            int transport = getTransportOf(msg.getRequestUri());
            // Unlike getFlowEndpoint, only transport 1 is changed to 0 in outbound mode; for
            // example, an outbound request with transport 2 keeps 2.
            return new Destination(host, port, isOutboundMode() && transport == 1 ? 0
                    : transport);
        } else if (SpecTable.isNcomFmc(specType)) {
            String host = config.getLocalString(196612);
            int transport = getTransportOf(msg.getRequestUri());
            return new Destination(host, -1, isOutboundMode() && transport == 1 ? 0
                    : transport);
        }

        return super.getConnectorEndpoint(msg, connector);
    }

    @Override
    protected Connector createConnectorFor(SipResponse response, ViaHeader via) {
        int specType = config.getLocalInt(65537);
        int specId = SpecTable.getSpecIndex(specType);
        // Applies only to NCOM FMC B types whose index is at or beyond the offset of
        // SPEC_NCOM_FMC_B_5; the route checks use the host, port and lower-case transport name
        // from the Via header.
        if (SpecTable.isNcomFmcB(specType) && SpecTable.SPEC_NCOM_FMC_B_5 - SpecTable.SPEC_NCOM_FMC_B <= specId) {
            String host = via.getHost();
            int port = via.getPort();
            String protocol = TransportTypes.transportName(via.getTransport()).toLowerCase();
            String net = config.getLocalString(196617);
            // The network name is compared case-insensitively by prefix, so "VPN-x" counts as vpn,
            // while a null name goes to the internet check.
            if (net != null && net.toLowerCase().startsWith("vpn")) {
                if (config.isRouteAllowed("vpn", host, port, protocol)) {
                    boolean smartPbx = false;
                    try {
                        smartPbx = config.isLocalFlag(131078);
                    } catch (Exception ex) {
                        log.warn("failed to get smart-pbx mode");
                    }

                    // If reading the smart-pbx flag throws, the warning is logged and the flag is
                    // taken as false, which selects createRecoveryPolicy.
                    SipUri pcscfUri = smartPbx ? config.createRecoveryPolicyWithOffset() : config.createRecoveryPolicy();
                    String hostName = pcscfUri.getHost();
                    int portNum = pcscfUri.getPort();

                    // From the SPEC_NCOM_FMC_B_7 offset on, the transport is 2 with smart-pbx and
                    // 0 without; earlier indexes use transport 1.
                    if (SpecTable.SPEC_NCOM_FMC_B_7 - SpecTable.SPEC_NCOM_FMC_B <= specId) {
                        int transportType = smartPbx ? 2 : 0;
                        log.debug("[ncom b] network mode change found (vpn mode),response is sent using "
                                + TransportTypes.transportName(transportType) + ",pcscf=[" + pcscfUri + "]");
                        return sendMessageOn(response, getOrCreateConnector(hostName, portNum, transportType));
                    } else {
                        log.debug("[ncom b] network mode change found (vpn mode),response is sent using UDP,pcscf=["
                                + pcscfUri + "]");
                        return sendMessageOn(response, getOrCreateConnector(hostName, portNum, 1));
                    }
                }
            } else if (config.isRouteAllowed("internet", host, port, protocol)) {
                SipUri pcscfUri = config.createRecoveryPolicyWithOffset();
                String hostName = pcscfUri.getHost();
                int portNum = pcscfUri.getPort();
                log.debug("[ncom b] network mode change found (internet mode),response is sent using TLS" + ",pcscf=["
                        + pcscfUri + "]");
                return sendMessageOn(response, getOrCreateConnector(hostName, portNum, 2));
            }
        }

        return super.createConnectorFor(response, via);
    }

    @Override
    protected void applyRoute(SipRequest request, Destination flow, Destination defVal, int defaultTransport) {
        super.applyRoute(request, flow, defVal, defaultTransport);

        // in access VoIP, copy the From user into the URI of each header 235274253
        int specType = config.getLocalInt(65537);
        // This runs after super.applyRoute, so it changes the headers as the superclass left them,
        // and only for REGISTER and INVITE requests.
        if (SpecTable.isAccessVoip(specType)) {
            if (request.isRegister() || request.isInvite()) {
                HeaderValue[] headers = request.getHeaders(235274253);
                if (headers != null) {
                    for (int i = 0; i < headers.length; i++) {
                        GenericHeader route = (GenericHeader) headers[i];
                        SipUri uri = (SipUri) route.getInner().getURI();
                        // Headers whose URI is null are skipped. Each header is cast to
                        // GenericHeader and its URI and the From URI to SipUri.
                        if (uri != null) {
                            uri.setUser(((SipUri) request.getFrom().getURI()).getUser());
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String defaultHost(String def) {
        int specType = config.getLocalInt(65537);
        // For NCOM FMC B at index 2 or below, the stored local address replaces whatever the
        // caller passed as def.
        if (SpecTable.isNcomFmcB(specType) && SpecTable.getSpecIndex(specType) <= 2) {
            String localAddress = config.getLocalString(196612);
            log.info("getDefaultLocalAddress,localAddress=[" + localAddress + "]");
            return localAddress;
        }

        return super.defaultHost(def);
    }

    @Override
    protected int defaultPort(int def, int defPort) {
        String net = config.getLocalString(196617);
        int specType = config.getLocalInt(65537);
        // The stored local port is used for NCOM FMC B at index 5 or 6 on a vpn network, or at
        // index 2 or below on any network. For example, index 7 on vpn does not match and goes on
        // to the later checks.
        if ((SpecTable.isNcomFmcB(specType) && 5 <= SpecTable.getSpecIndex(specType)
                && SpecTable.getSpecIndex(specType) <= 6 && net != null && net.toLowerCase().startsWith("vpn"))
                || (SpecTable.isNcomFmcB(specType) && SpecTable.getSpecIndex(specType) <= 2)) {
            int local = config.getLocalInt(65538);
            log.info("getDefaultLocalPort,localPort=[" + local + "]");
            return local;
        } else if (SpecTable.isNcomFmc(specType)) {
            // Other NCOM FMC types get -1 instead of a port.
            return -1;
        }

        return super.defaultPort(def, defPort);
    }

    @Override
    protected void addResponseRoute(SipResponse response) {
        int specType = config.getLocalInt(65537);
        // Each branch adds a header 235274253 built from the stored local host: NCOM FMC B at
        // index 2 or below uses the stored port, and the later branches use -1.
        if (SpecTable.isNcomFmcB(specType) && SpecTable.getSpecIndex(specType) <= 2) {
            Address rt = newMessage(false, config.getLocalString(196612), config.getLocalInt(65538), response
                    .getViaHeader().getTransport());
            response.putHeaderValue(235274253, new GenericHeader(rt));
        } else if (SpecTable.isNcomFmc(specType)) {
            String host = config.getLocalString(196612);
            int t = response.getViaHeader().getTransport();
            // For other NCOM FMC types, a Via transport of 2 is written as 0; every other
            // transport is kept.
            Address rt = newMessage(false, host, -1, t == 2 ? 0 : t);
            response.putHeaderValue(235274253, new GenericHeader(rt));
        } else if (SpecTable.isAccessVoip(specType)) {
            // Access VoIP keeps the Via transport unchanged.
            int transport = response.getViaHeader().getTransport();
            Address rt = newMessage(false, config.getLocalString(196612), -1, transport);
            response.putHeaderValue(235274253, new GenericHeader(rt));
        } else {
            super.addResponseRoute(response);
        }
    }

    @Override
    protected void shutdownScheduler() {
        log.info("terminating task scheduler");
        // Mirrors createScheduler: when the framework scheduler is in use, the superclass
        // scheduler was never created and is not shut down.
        if (!config.getBoolean("framework", 131096))
            super.shutdownScheduler();
    }

    /**
     * One-shot ping for a single address; each run schedules the next one, so the interval applies
     * between the end of one send and the next.
     */
    private class UdpKeepAliveTask implements Runnable {
        private InetSocketAddress address;

        private UdpKeepAliveTask(InetSocketAddress address) {
            this.address = address;
        }

        @Override
        public void run() {
            try {
                // Throwable is caught so that the finally block reschedules unless the keep-alive
                // was stopped, keeping the ping chain alive after send failures.
                sendUdpKeepAlive(address);
            } catch (Throwable thr) {
                log.warn("Failed to send UDP keep alive", thr);
            } finally {
                synchronized (keepAliveTasks) {
                    // A missing entry means stopAllUdpKeepAlives cleared the map, and a cancelled
                    // one means it was stopped; in both cases the chain ends here.
                    ScheduledFuture<?> own = keepAliveTasks.get(address);
                    if (own != null && !own.isCancelled())
                        scheduleUdpKeepAlive(address);
                }
            }
        }
    }
}
