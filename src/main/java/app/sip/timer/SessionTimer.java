/*
 * Negotiates a SIP session refresh interval and runs the timers that enforce it.
 * handleRefreshRequest, onRefreshResponse2xx and onRefreshResponse422 adjust the shared
 * sessionExpires, minSe, refresherMode, valid and updateAllowed from what the peer sent.
 * onOutgoingRequest and onResponse write the resulting timer headers out. startRefresher reads
 * that state to schedule either a refresh task plus an expiry task (SENDER) or one watch task
 * (RECEIVER) through the TimerHost, which does all scheduling, cancelling and sending. Negotiation
 * must come first: refresherMode starts as NONE, which schedules nothing.
 */
package app.sip.timer;

import bus.HeaderRequirement;
import bus.RefresherRole;
import net.dravelix.ConnectorException;
import sip.header.DeltaParamHeader;
import sip.header.HeaderField;
import log.Logger;
import parser.ParseException2;
import sip.SipMessage;
import sip.SipRequest;
import sip.SipResponse;
import app.util2.LoggerFactory;

import java.util.TimerTask;

public class SessionTimer {
    private static final Logger LOG = LoggerFactory.forClass(SessionTimer.class);


    /**
     * Set once by the constructor; every task is scheduled and cancelled through it.
     */
    private TimerHost host;

    /**
     * Holds the refresh task in SENDER mode or the watch task in RECEIVER mode; null when nothing
     * is scheduled.
     */
    private TimerTask refreshTask;
    /**
     * Only assigned in SENDER mode, so RECEIVER mode leaves it null.
     */
    private TimerTask expiryTask;
    /**
     * Set by parseAllowHeader; picks method code 10 over 2 when the refresh task fires.
     */
    private boolean updateAllowed;
    /**
     * When false, header writing and start, stop and terminate all return early;
     * onRefreshResponse2xx resets it to true.
     */
    private boolean valid = true;
    /**
     * Option-tag level from the constructor: 0 turns the timer off, 1 adds Require: timer to every
     * message that gets timer headers. handleRefreshRequest can drop it to 0.
     */
    private int level = 0;
    /**
     * Holds one of the RefresherMode constants and is set only by the two negotiation handlers.
     */
    private int refresherMode = RefresherMode.NONE;

    // session timer
    private long sessionExpires = -1;
    /**
     * Kept as the constructor value before the min-se clamp; handleRefreshRequest uses it as an
     * upper bound when the host supports UPDATE.
     */
    private long originalSessionExpires = -1;
    /**
     * -1 means not configured, and then no Min-SE header is written. A 422 response can only raise
     * it.
     */
    private long minSe = -1;

    public interface TimerHost {
        /**
         * A result of zero or less makes startRefresher fall back to its own watch delay.
         */
        long computeWatchDelay(long sessionExpires);

        boolean isUpdateSupported();

        void onTimerExpired();

        /**
         * The result is read as seconds and multiplied by 1000 before scheduling.
         */
        long computeExpiryDelay(long sessionExpires);

        void cancelTask(TimerTask task);

        void scheduleTask(TimerTask task, long delayMs);

        void sendRefresh(int method);
    }

    /**
     * sessionExpires is raised to minSe when not strictly larger, e.g. 60 with min-se 90 becomes
     * 90, while originalSessionExpires stays 60.
     */
    public SessionTimer(TimerHost host, int optionTags, long sessionExpires, long minSe) {
        LOG.debug("option-tag=[" + HeaderRequirement.format(optionTags) + "], session-expires=[" + sessionExpires + "], min-se=[" + minSe + "]");
        this.host = host;

        this.level = optionTags;
        this.sessionExpires = sessionExpires;
        this.minSe = minSe;
        this.originalSessionExpires = sessionExpires;

        if (sessionExpires <= minSe) {
            LOG.warn("illegal session-timer parameter: session-expires=[" + sessionExpires + "] must be bigger than min-se=[" + minSe + "]");
            this.sessionExpires = minSe;
        }
    }

    // scan "ALLOW" header of the response
    private void parseAllowHeader(SipMessage response) {
        // Reset first so that a missing Allow header or a parse failure leaves UPDATE disallowed.
        updateAllowed = false;
        try {
            HeaderField allowHeader = response.getHeaderEntry(201457671); // Allow
            if ((allowHeader != null) && (allowHeader.toMethodSet().containsCode(10))) { // 10: UPDATE
                updateAllowed = true;
            }
        } catch (ParseException2 e) {
            LOG.error("failed to parse ALLOW header", e);
        }

        LOG.info("UPDATE allowed=[" + updateAllowed + "]");
    }

    private void logState(String tag) {
        // Returning here avoids building the log strings when debug output is off.
        if (!LOG.isDebugEnabled()) return;

        LOG.debug(tag + ": level=[" + HeaderRequirement.format(level) + "]");
        LOG.debug(tag + ": valid=[" + ((valid) ? ("true") : ("false")) + "]");
        LOG.debug(tag + ": mode=[" + RefresherMode.modeName(refresherMode) + "]");
        LOG.debug(tag + ": delta=[" + sessionExpires + "]");
        LOG.debug(tag + ": minSe=[" + minSe + "]");
        LOG.debug(tag + ": allowUpd=[" + ((updateAllowed) ? ("true") : ("false")) + "]");
    }

    /**
     * Writes Supported, optional Require, Session-Expires and, for requests, Min-SE. The refresher
     * parameter depends on both refresherMode and whether msg is a request.
     */
    private void addSessionTimerHeaders(SipMessage msg) {
        if (level == 0) { // not support
            LOG.info("session-timer is disabled by config");
            return;
        }

        if (!valid) {
            LOG.info("session-timer is disabled by invalid request");
            return;
        }

        msg.addStringHeader(235012178, "timer"); // Supported: timer
        if (level == 1) {
            msg.addStringHeader(201457730, "timer"); // Require: timer
        }

        // Carries the current negotiated interval in seconds.
        DeltaParamHeader session = new DeltaParamHeader();
        session.setSeconds(sessionExpires);

        switch (refresherMode) {
            case RefresherMode.SENDER:
                if (msg.isRequest()) {
                    // mode sender
                    session.addParam("refresher", "uac");
                } else {
                    // we refresh as UAS
                    session.addParam("refresher", "uas");
                    // At level 1, Require: timer has already been added above, so it is skipped
                    // here to avoid a second copy.
                    if (level != 1) {
                        //  => add Require:timer if the request supports timer
                        SipResponse resp = (SipResponse) msg;
                        SipMessage request = resp.getRequest();
                        // Require is added only when the originating request listed timer in
                        // Supported. A response with no linked request gets no Require.
                        if (request != null) {
                            if (request.hasOptionTag(235012178, "timer")) {
                                msg.addStringHeader(201457730, "timer");
                            }
                        }
                    }
                }
                break;

            case RefresherMode.RECEIVER:
                if (msg.isRequest()) {
                    // mode receiver
                    session.addParam("refresher", "uas");
                } else {
                    // the UAC refreshes
                    session.addParam("refresher", "uac");
                    if (level != 1) {
                        //  => add Require:timer
                        msg.addStringHeader(201457730, "timer");
                    }
                }
                break;

            // In NONE mode the Session-Expires header is written with no refresher parameter.
            default:
        }

        msg.putHeaderValue(50921549, session); // Session-Expires

        // Min-SE is written on requests only, and only once a positive minimum is set.
        if ((minSe > 0) && (msg.isRequest())) {
            DeltaParamHeader minSE = new DeltaParamHeader();
            minSE.setSeconds(minSe);
            msg.putHeaderValue(17367075, minSE); // Min-SE
        }
    }

    /**
     * Matches case-insensitively: "UAC" gives 1 and "uas" gives 2. Null or any other text gives 0.
     */
    private static int parseRefresherParam(String table) {
        int refresher = 0;
        if (table != null) {
            if ("uac".equalsIgnoreCase(table)) {
                refresher = 1;
            } else if ("uas".equalsIgnoreCase(table)) {
                refresher = 2;
            } else {
                LOG.warn("unknown refresher param. param=[" + table + "]");
            }
        }
        LOG.trace("parseRefresherParam: param=[" + table + "], refresher=[" + RefresherRole.name(refresher) + "]");
        return refresher;
    }

    public void onOutgoingRequest(SipRequest request) {
        // add SESSION-EXPIRES, MIN-SE, SUPPORTED: timer, REQUIRE: timer headers
        addSessionTimerHeaders(request);
    }

    public void onResponse(SipResponse response) {
        int statusCode = response.getStatusCode3();
        // Integer division puts 200–299 into class 2.
        int statusClass = statusCode / 100;

        if (statusCode == 422) {
            try {
                // The ConnectorException is swallowed, so onResponse never fails here. Statuses
                // other than 422 and 2xx are left untouched.
                response.addLongHeader(17367075, minSe);
            } catch (ConnectorException ex) {
                // ignored
            }
        } else if (statusClass == 2) {
            // add SESSION-EXPIRES, MIN-SE, SUPPORTED: timer, REQUIRE: timer headers
            addSessionTimerHeaders(response);
        }
    }

    protected long getMinSe() {
        return minSe;
    }

    /**
     * Adopts the interval and refresher role from a 2xx answer to our refresh. A refresher of
     * "uas" means the peer refreshes, making us RECEIVER. A refresher of "uac", or none at all,
     * makes us SENDER.
     */
    public void onRefreshResponse2xx(SipResponse response) {
        boolean timerRequired = response.hasOptionTag(201457730, "timer");
        boolean timerSupported = response.hasOptionTag(235012178, "timer");

        DeltaParamHeader session = (DeltaParamHeader) response.getHeader(50921549);

        if (!timerSupported) {
            LOG.info("UAS does not support session-timer.");
        }

        // Re-enables the timer before the checks below, so an earlier invalidation is undone
        // unless this response invalidates it again.
        valid = true;

        if (session != null) {
            // => found session-expires header
            long delta = session.getSeconds();
            LOG.info("update session-expires value. from=[" + sessionExpires + "] -> to=[" + delta + "]");
            // The peer's value is taken as-is, with no comparison against minSe.
            sessionExpires = delta;

            String refreshParam = session.getText("refresher");
            int refresher = parseRefresherParam(refreshParam);
            switch (refresher) {
                case 2: // uas
                    // the UAS refreshes: we are the receiver
                    refresherMode = RefresherMode.RECEIVER;
                    break;

                case 1: // uac
                    refresherMode = RefresherMode.SENDER;
                    break;

                default:
                    LOG.warn("illegal 2xx response. No refresher param in Session-Expires. value=[" + session + "]");
                    // for rfc4028 unaware UAS.
                    refresherMode = RefresherMode.SENDER;
            }
        } else { // Session-Expires absent
            if (timerRequired) {
                // => No-Refresh
                LOG.info("No Session-Expires header. session-timer will be turned off.");
                valid = false;
            } else {
                // => override REMOTE_REFRESH mode
                LOG.info("No Session-Expires nor timer tag in Require. overriding refresher=uac");
                LOG.info("update refmode. from=[" + RefresherMode.modeName(this.refresherMode) + "] -> to=[SENDER]");
                refresherMode = RefresherMode.SENDER;
            }
        }

        // Allow is read only on INVITE responses; for other methods updateAllowed keeps its
        // previous value.
        if (response.isInvite()) parseAllowHeader(response);

        logState("on2xxRefreshResponse");
    }

    /**
     * Returns false and changes nothing if Min-SE is negative. Otherwise it raises minSe and
     * sessionExpires to at least Min-SE and returns true. Example: minSe 90, sessionExpires 90,
     * Min-SE 120 gives both values 120.
     */
    public boolean onRefreshResponse422(SipResponse response) {
        long delta;
        try {
            delta = response.getLongHeader(17367075);
        } catch (ConnectorException ex) {
            LOG.error("Illegal Min-SE header value or Min-SE is missing", ex);
            // retry w/ default setting (90s)
            delta = 90;
        }

        if (delta < 0) {
            LOG.info("Illegal Min-SE header value. value=[" + delta + "]");
            return false;
        } else {
            if (delta > minSe) {
                LOG.info("Min-SE header is updated: prev=[" + minSe + "] -> new=[" + delta + "]");
                this.minSe = delta;
            }

            if (delta > sessionExpires) {
                LOG.info("Session-Expires value is updated: prev=[" + sessionExpires + "] -> new=[" + delta + "]");
                this.sessionExpires = delta;
            }

            logState("on422RefreshResponse");

            return true;
        }
    }

    /**
     * Returns false only when the offered Session-Expires is below our minSe; every other path
     * returns true. At level 0 it returns before touching any state, Allow included.
     */
    public boolean handleRefreshRequest(SipRequest request) {
        LOG.debug("onRefreshRequest");

        if (level == 0) { // not support
            LOG.info("session-timer is disabled by config. skip parse");
            return true;
        }

        int refresher = 0;
        boolean sessionTimerSupported = request.hasOptionTag(235012178, "timer");
        if (sessionTimerSupported) {
            LOG.debug("onRefreshRequest: found timer option-tag");
        } else {
            LOG.info("onRefreshRequest: timer tag not found in Support");
        }

        if (sessionTimerSupported) {
            // the peer supports session-timer
            DeltaParamHeader session = (DeltaParamHeader) request.getHeader(50921549);
            DeltaParamHeader minSE = (DeltaParamHeader) request.getHeader(17367075);
            if (session != null) {
                // found Session-Expires
                LOG.debug("onRefreshRequest: Session-Expires header found");
                long delta = session.getSeconds();

                // With minSe at -1 any offered value passes this check.
                if (this.minSe > delta) {
                    // => too short session-expires value
                    LOG.info("too small session-expires: session-expires=[" + delta + "], min-se=[" + this.minSe + "]");
                    // 422: Unacceptable session interval
                    LOG.info("session-timer setting is not acceptable here. reply 422.");
                    return false;
                } else {
                    String refreshParam = session.getText("refresher");
                    refresher = parseRefresherParam(refreshParam);
                    LOG.debug("onRefreshRequest: session-timer setting is acceptable");

                    // A zero value is accepted but leaves sessionExpires unchanged.
                    if (delta > 0) {
                        // => update session-expires value
                        LOG.debug("onRefreshRequest: session-expires=[" + delta + "], refDelta=[" + sessionExpires + "], refMinSe=[" + minSe + "]");
                        sessionExpires = delta;

                        // check original session-expires value
                        if (host.isUpdateSupported()) {
                            // Example: original 1800, offered 3600 and UPDATE supported gives
                            // 1800. A request Min-SE of 120 then does not raise it.
                            if (originalSessionExpires < delta) {
                                // use original session-expires value
                                sessionExpires = originalSessionExpires;
                            }
                        }

                        // check Min-SE value
                        if (minSE != null) {
                            if (minSE.getSeconds() > sessionExpires) {
                                sessionExpires = minSE.getSeconds();
                            }
                        }
                    }
                }
            } else { // no Session-Expires
                LOG.info("onRefreshRequest: Session-Expires header not found");
                if (minSE != null) {
                    // update session-expires
                    if (minSE.getSeconds() > sessionExpires) {
                        LOG.info("shortening session-expires value. prev=[" + sessionExpires + "] -> new=[" + minSE.getSeconds() + "]");
                        sessionExpires = minSE.getSeconds();
                    }
                }
            }
        }

        // The role is mirrored from our side: the peer naming uac (itself) makes us RECEIVER, and
        // uas (us) makes us SENDER.
        if (sessionTimerSupported) {
            switch (refresher) {
                case 1: // uac
                    refresherMode = RefresherMode.RECEIVER;
                    break;

                case 2: // uas
                    refresherMode = RefresherMode.SENDER;
                    break;

                default:
                    // for rfc4028 unaware UAC
                    refresherMode = RefresherMode.SENDER;
            }
        } else {
            if (refresher == 1 || refresher == 2) {
                // illegal session-timer setting
                LOG.warn("illegal session-expires settings. disable refresher");
                valid = false;
                level = 0;
            } else {
                // healthy caller w/o session-timer
                refresherMode = RefresherMode.SENDER;
            }
        }

        if (request.isInvite()) parseAllowHeader(request);

        logState("onRefreshRequest");

        return true;
    }

    /**
     * Cancels both existing tasks first, so restarting after a renegotiation never leaves an old
     * task scheduled beside the new one. In NONE mode both stay null afterwards.
     */
    public void startRefresher() {
        if (!valid) {
            LOG.warn("refresher is turned off. ignore start");
            return;
        }

        LOG.info("start refresher. mode=[" + RefresherMode.modeName(this.refresherMode) + "]");

        // cancel refresh-task
        if (this.refreshTask != null) {
            host.cancelTask(refreshTask);
            this.refreshTask = null;
        }

        // cancel refresh-expire-task(transaction timer-i)
        if (this.expiryTask != null) {
            host.cancelTask(this.expiryTask);
            this.expiryTask = null;
        }

        switch (this.refresherMode) {
            case RefresherMode.SENDER:
                this.refreshTask = new TimerTask() {
                    public void run() {
                        // Uses the UPDATE code when Allow listed it, and code 2 otherwise.
                        host.sendRefresh((updateAllowed) ? 10 : 2); // 10: UPDATE
                    }
                };

                // start local-refresher
                host.scheduleTask(this.refreshTask, sessionExpires * 500); // session-expires * (1/2 * 1000)

                LOG.info("started refresh sender. interval=[" + (sessionExpires / 2) + "]");

                this.expiryTask = new TimerTask() {
                    public void run() {
                        host.onTimerExpired();
                    }
                };

                long delay = host.computeExpiryDelay(sessionExpires);

                // start expires transaction-timer-i
                host.scheduleTask(this.expiryTask, delay * 1000);

                LOG.info("started session expire task. delta=[" + sessionExpires + "],interval=[" + delay + "]");
                break;

            case RefresherMode.RECEIVER:
                this.refreshTask = new TimerTask() {
                    public void run() {
                        host.onTimerExpired();
                    }
                };

                long watchDelay = host.computeWatchDelay(sessionExpires);

                // The fallback delay is sessionExpires minus the smaller of 32 and a third of it.
                // For example, 1800 gives 1800 − 32 = 1768 s, and 60 gives 60 − 20 = 40 s.
                if (watchDelay <= 0) {
                    // start expire detection timer with sessionExpires - min(32, sessionExpires * (1/3))
                    long value = sessionExpires / 3;
                    if (value >= 32) value = 32;

                    // watch refresh arrival
                    watchDelay = sessionExpires - value;
                }
                host.scheduleTask(refreshTask, watchDelay * 1000);

                LOG.info("started watcher timer. expires=[" + watchDelay + "]");
                break;
        }
    }

    /**
     * Cancels only the refresh or watch task; a SENDER expiry task stays scheduled.
     */
    public void stopRefresher() {
        if (!valid) {
            LOG.warn("refresher is turned off. ignore stop");
            return;
        }

        LOG.info("stop refresher. mode=[" + RefresherMode.modeName(this.refresherMode) + "]");

        if (this.refreshTask != null) {
            host.cancelTask(refreshTask);
            refreshTask = null;
        }
    }

    /**
     * Cancels both tasks, unlike stopRefresher. It returns without cancelling anything while valid
     * is false.
     */
    public void terminateRefresher() {
        if (!valid) {
            LOG.warn("refresher is turned off. ignore terminate");
            return;
        }

        LOG.info("terminate refresher. mode=[" + RefresherMode.modeName(this.refresherMode) + "]");
        // cancel refresh-task
        if (this.refreshTask != null) {
            host.cancelTask(refreshTask);
            refreshTask = null;
        }

        // cancel refresh-expire-task(transaction timer-i)
        if (this.expiryTask != null) {
            host.cancelTask(this.expiryTask);
            this.expiryTask = null;
        }
    }

    /**
     * Plain int constants stored in refresherMode; modeName is used only in log text and maps any
     * other value to "<undefined>".
     */
    public static final class RefresherMode {
        public static final int NONE = 0;
        public static final int SENDER = 1;
        public static final int RECEIVER = 2;

        public static final String modeName(int mode) {
            String res;
            switch (mode) {
                case NONE:
                    res = "NONE";
                    break;

                case SENDER:
                    res = "SENDER";
                    break;

                case RECEIVER:
                    res = "RECEIVER";
                    break;

                default:
                    res = "<undefined>";
            }
            return res;
        }
    }
}
