/*
 * Drives a SIP REGISTER client through a numeric state machine: startRegister sends the first
 * request, and onResponse and onFailure route each outcome to success, unauthorized, Min-Expires
 * or error handlers, which change state through updateState and send any follow-up request. Four
 * timer slots hold refresh, expiry, skew and retry tasks scheduled on the inherited session
 * scheduler; the refresh task re-sends REGISTER, the expiry task drops the registration, and retry
 * tasks resend only while a skew task is still pending. A RegisterListener receives registration
 * changes and per-request result codes. A stop requested while a request is in flight is recorded
 * in stopRequested and carried out when the final response arrives. ContactKeeper remembers the
 * address learned from the Via header so stale bindings at that address can be removed in later
 * requests.
 */
package ims.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.TimerTask;

import app.util2.LoggerFactory;
import bus.ConfigBase;
import bus.KeyedException;
import bus.SpecTable;
import bus.TransactionHandler;
import callback.IoFailureException;
import log.Logger;
import net.dravelix.Connector;
import net.dravelix.ConnectorException;
import random.RandomUtil;
import sip.Address;
import sip.EventHandler;
import sip.SipMessage;
import sip.SipMethods;
import sip.SipRequest;
import sip.SipResponse;
import sip.SipSession;
import sip.TransactionEvent;
import sip.header.GenericHeader;
import sip.header.HeaderField;
import sip.header.HeaderValue;
import sip.header.IdSetHeader;
import sip.header.RetryAfter;
import sip.header.TokenListHeader;
import sip.header.ViaHeader;
import sip.uri.SipUri;
import sip.uri.SipUri2;

public class RegisterHandler extends TransactionHandler
{
    private static final Logger log = LoggerFactory.forClass(RegisterHandler.class);

    /**
     * Maps state constants to log labels; S_RECOVER is logged as PSD_RECOVER and any value not
     * listed as <UNKNOWN>.
     */
    protected static final class StateNames
    {
        static final String nameOf(int state)
        {
            switch (state)
            {
                case RegisterHandler.S_IDLE: return "IDLE";
                case RegisterHandler.S_REGISTERED: return "REGISTERED";
                case RegisterHandler.S_PEND_INITIAL: return "PEND_INITIAL";
                case RegisterHandler.S_PEND_CLEAR: return "PEND_CLEAR";
                case RegisterHandler.S_PEND_REFRESH: return "PEND_REFRESH";
                case RegisterHandler.S_PEND_REMOVE: return "PEND_REMOVE";
                case RegisterHandler.S_PEND_DEREG: return "PEND_DEREG";
                case RegisterHandler.S_WAIT_DEREG: return "WAIT_DEREG";
                case RegisterHandler.S_WAIT_REMOVE: return "WAIT_REMOVE";
                case RegisterHandler.S_WAIT_REFRESH: return "WAIT_REFRESH";
                case RegisterHandler.S_RECOVER: return "PSD_RECOVER";
                case RegisterHandler.S_INVALID: return "INVALID";
                default: return "<UNKNOWN>";
            }
        }
    }

    /**
     * Turns a timer slot index into a log label, so the four T_* constants read as REFRESH,
     * EXPIRES, SKEW and RETRY and anything else as <UNKNOWN>.
     */
    private static final class TimerNames
    {
        static final String nameOf(int timer)
        {
            switch (timer)
            {
                case RegisterHandler.T_REFRESH: return "REFRESH";
                case RegisterHandler.T_EXPIRES: return "EXPIRES";
                case RegisterHandler.T_SKEW: return "SKEW";
                case RegisterHandler.T_RETRY: return "RETRY";
                default: return "<UNKNOWN>";
            }
        }
    }

    /**
     * Callback for the owner: onRegistrationChanged receives 2 when REGISTERED is first reached
     * and 3 when IDLE follows that report, while onRegisterResult carries a per-request code plus
     * either the response or an error string, whichever the calling helper supplies.
     */
    public interface RegisterListener
    {
        void onRegistrationChanged(int state);
        void onRegisterResult(int ecode, SipResponse res, String errstr);
    };

    /**
     * Fires at the refresh point chosen in handleRegisterSuccess and empties its slot before
     * acting. In WAIT_REMOVE it repeats the wildcard removal; in any other state it attempts a
     * refresh, which sendRefreshRegister itself accepts only in REGISTERED, PEND_REMOVE,
     * WAIT_REFRESH or RECOVER.
     */
    private class RefreshTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            timers[T_REFRESH] = null;
            if (state == S_WAIT_REMOVE)
            {
                // refresh timer expired (start recovery)
                log.info("restart recovery");
                sendRemoveRegister();
            }
            else
            {   // refresh timer expired (start refresh)
                log.info("start refresh");
                if (isRandomUinfoEnabled()) {generateRandomUinfo();}
                sendRefreshRegister();
            }
        }
    }

    /**
     * Runs only when a full expires interval passes with no later success, because
     * handleRegisterSuccess cancels and restarts it on each 2xx. The listener gets result 3 before
     * clearRegistrationState cancels the other timers and ends the session; moving to IDLE then
     * reports onRegistrationChanged(3) if REGISTERED had been reported.
     */
    private class ExpiryTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Expiry timer expired
            log.info("registration expired");
            timers[T_EXPIRES] = null;
            notifyListener(3);
            clearRegistrationState();
            updateState(S_IDLE);

            // We don't have to send DEREG here, because the registration
            // has already expired before this timer firing.
        }
    }

    /**
     * Only empties its slot. A pending skew task is what hasSkewTimer tests, so while it is
     * scheduled, failures arm retry timers and RetryTimerTask resends; once it has fired, those
     * paths stop retrying.
     */
    private class SkewTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Skew timer expired
            log.info("skew timer expired");
            timers[T_SKEW] = null;
        }
    }

    /**
     * Resends whichever request failed, choosing removal or refresh from the waiting state the
     * failure left behind.
     */
    private class RetryTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            log.info("retry timer expired");
            timers[T_RETRY] = null;
            int mode = getNetworkMode();
            // In SpecTable.isFmc modes with a spec index above 2 the retry is abandoned when
            // session integer 65540 reads 2; if that value cannot be read, the failure is logged
            // and the retry continues.
            if (SpecTable.isFmc(mode) &&
                SpecTable.getSpecIndex(mode) > 2)
            {
                try
                {
                    if (2 == getSession().getInt(65540))
                    {
                        log.verbose("stop retry task");
                        return;
                    }
                }
                catch (Exception e)
                {
                    log.warn("getInfInfo: failed to get "
                            + "CONNECTION_STATE", e);
                }
            }
            // Nothing is resent once the skew task has fired, so retries are bounded by the skew
            // window; exceptions from either send, including IllegalStateException, are logged and
            // swallowed here.
            if (hasSkewTimer())
            {
                try
                {
                    if (state == S_WAIT_REMOVE) {sendRemoveRegister();}
                    else if (state == S_WAIT_REFRESH)
                    {
                        if (isRandomUinfoEnabled()) {generateRandomUinfo();}
                        sendRefreshRegister();
                    }
                    else
                    {
                        log.warn("unexpected internal state. state=[" +
                                RegisterHandler.StateNames.nameOf(state) + "]");
                    }
                }
                catch (Exception e)
                {
                    log.warn("retry failed", e);
                }
            }
        }
    }

    /**
     * Holds the host and port this terminal is known by, set from Via processing, and clones of
     * response contacts bound to exactly that host and port, so a later request can carry them
     * again with expires=0.
     */
    private static class ContactKeeper
    {
        private HashSet<Address> keptContacts = new HashSet<Address>();
        private String address;
        private int port;

        ContactKeeper()
        {
        }

        /**
         * Sets expires to 0 on each kept clone and appends it under the same header key the
         * contacts were read from, so every binding kept from the last success is removed next to
         * the new one. The clones themselves are changed and stay at 0 afterwards.
         */
        void addRemovingContacts(SipRequest req)
        {
            if (keptContacts.isEmpty()) {return;}
            for (Address addr : keptContacts)
            {
                addr.setIntParameter("expires", 0);
                log.info("add removing contact. location=[" + addr + "]");
                req.addHeaderValue(235274253, new GenericHeader(addr));
            }
        }

        String getAddress() {return address;}

        int getPort() {return port;}

        /**
         * Rebuilds the kept set from a 2xx response. With no known address it returns before
         * clearing and keeps the old set; with no contacts it returns after clearing. Example:
         * known address H with port 5070 keeps entries at H:5070 and skips H:5060 and every other
         * host. Entries are cloned so later expires edits leave the response untouched.
         */
        void keepKnownContacts(SipResponse res)
        {
            if (address == null) {return;}
            keptContacts.clear();
            HeaderValue[] contacts = res.getHeaders(235274253);
            if (contacts == null || contacts.length == 0)
            {
                log.warn("keepContacts: no contact header found");
                return;
            }
            for (HeaderValue sh : contacts)
            {
                Address addr = ((GenericHeader)sh).getInner();
                String taddr = ((SipUri)addr.getURI()).getHost();
                int tport = ((SipUri)addr.getURI()).getPort();
                if (!address.equals(taddr) || port != tport)
                {
                    log.info("keepContacts: skip unknown contact. addr=" +
                            "[" + addr + "]");
                    continue;
                }
                log.info("keepContacts: keep known contact. addr=[" + addr + "]");
                keptContacts.add((Address)addr.clone());
            }
        }

        void setKnownAddress(String address, int port)
        {
            this.address = address;
            this.port = port;
        }
    };

    /**
     * State codes whose numeric values are not in flow order, so they are only compared for
     * equality. PEND_* states wait for a REGISTER response, WAIT_REFRESH and WAIT_REMOVE wait for
     * a timer, recover sets S_RECOVER before resending, and S_INVALID lasts only until the
     * constructor's first updateState.
     */
    static final int S_INVALID = -1;
    static final int S_IDLE = 0;             // Not registered (initial)
    static final int S_REGISTERED = 1;       // Registered
    static final int S_PEND_INITIAL = 3;     // Pending initial REGISTER
    static final int S_PEND_CLEAR = 2;       // Pending initial removing REG
    static final int S_PEND_REFRESH = 5;     // Pending refresh REGISTER
    static final int S_PEND_REMOVE = 4;      // Pending refresh removing REG
    static final int S_PEND_DEREG = 6;       // Pending DEREGISTER
    static final int S_WAIT_REFRESH = 8;     // Refresh waiting state
    static final int S_WAIT_REMOVE = 7;      // Removing waiting status
    static final int S_WAIT_DEREG = 9;       // Waiting for DEREG
	static final int S_RECOVER = 10;         // Releasing the PSD

    /**
     * Indexes into timers; the array has one slot per constant, so a new timer type needs the
     * array size and TimerNames changed together.
     */
    static final int T_REFRESH = 0;          // Refresh timer
    static final int T_EXPIRES = 1;          // Expires timer
    static final int T_SKEW = 2;             // Skew timer
    static final int T_RETRY = 3;            // Retry timer

    /**
     * Request shapes for decorateRequest: DEREGISTER always sends a wildcard Contact with Expires
     * 0, REMOVE does so only when unregister-all is enabled and otherwise sends the own contact
     * with expires 0, and INITIAL and REFRESH carry expiresValue. sendRemoveRegister uses
     * DEREGISTER, while sendDeregister uses REMOVE.
     */
    private static final int MODE_REG_INITIAL = 0;     // Initial REGISTER
    private static final int MODE_REG_REFRESH = 1;     // Refresh REGISTER
    private static final int MODE_REG_REMOVE = 2;      // Removing own contacts
    private static final int MODE_REG_DEREGISTER = 3;  // Wildcard removal (Contact: *)

    /**
     * Session from which every follow-up REGISTER is built with createRequest; setSession replaces
     * it when a first request is created, and clearRegistrationState and sendNetworkRegister set
     * it to null. getSession(), used for configuration and timers, is a different object.
     */
    private SipSession session;

    // data members
    private int state = S_INVALID;
    /**
     * Set by normalStop while a REGISTER is pending; handleSuccessResponse then ends or
     * deregisters instead of continuing. Each first request and clearRegistrationState reset it.
     */
    private boolean stopRequested = false;
    /**
     * One slot per T_* constant; null means no task is scheduled, and each task nulls its own slot
     * when it runs.
     */
    private TimerTask[] timers = new TimerTask[4];

	private FrameworkEnabler enabler;
    private RegisterListener listener;

    // if listener was called after state changed to S_REGISTERED, set to true.
    private boolean listenerNotified = false;

    /**
     * Requested lifetime in seconds: loaded from configuration 65539 by sendInitialRegister,
     * raised by handleMinExpires after a 423, and also passed to the retry policy for backoff.
     */
    private long expiresValue;
    /**
     * Supplies refresh, skew and retry delays and is told of each counted 2xx through onResult.
     */
    private RetryPolicy timing;
    private ContactKeeper contactKeeper = new ContactKeeper();

    /**
     * updateState(S_IDLE) runs before enabler and listener are assigned. This works because
     * INVALID and IDLE are both outside isInRegisterFlow and the listener branch skips an INVALID
     * old state, so neither field is read.
     */
    public RegisterHandler(FrameworkEnabler agent, RegisterListener listener,
                           RetryPolicy timing)
    {
        super("framework.core.regmgr", agent, 900);
        updateState(S_IDLE);
        this.enabler = agent;
        this.listener = listener;
        this.timing = timing;
        setHandler(new SessionAdapter());
    }

    // Returns re-registered contact expires in seconds. If -1 returns,
    // the contact wasn't found as intended.
    private long pickRegisteredContact(SipResponse res)
    {
        // Among contacts whose user part equals the random user info, picks the largest expires
        // parameter, later entries winning ties, and stores that URI at session key 327683.
        // Example: matches with expires 300 and 600 return 600; a match without an expires
        // parameter reads -1, still passes the >= test and is stored, but -1 is returned, so the
        // caller falls back to parseExpiresHeader. Errors are logged and the value reached so far
        // is returned.
        long expires = -1;
        try
        {
            String uinfo = getSession().getString(196616);
            if (uinfo == null || uinfo.length() == 0)
            {
                log.warn("parseRegisteringContact: no random usrinfo");
                return -1;
            }

            // Now usrinfo is a valid value.
            HeaderValue[] contacts = res.getHeaders(235274253);
            if (contacts == null || contacts.length == 0)
            {
                log.warn("parseRegisteringContact: no contact header found");
                return -1;
            }
            SipUri contact = null;
            for (HeaderValue sh : contacts)
            {
                Address addr = ((GenericHeader)sh).getInner();
                long contactExpires = addr.getIntParameter(
                        "expires", -1);
                SipUri uri = (SipUri)addr.getURI();
                String user = uri.getUser();
                if (uinfo.equals(user) && contactExpires >= expires)
                {
                    contact = uri;
                    expires = contactExpires;
                }
            }
            if (contact != null)
            {
                log.info("parseRegisteringContact: uri=[" + contact +
                      "], expires=[" + expires + "]");
                getSession().setUri(
                    327683, contact);
            }
            else
            {
                log.warn("parseRegisteringContact: no matching contacts are " +
                        "found. uinfo=[" + uinfo + "]");
            }
        }
        catch (KeyedException e)
        {
            log.error("unexpected config exception", e);
        }
        catch (IoFailureException e)
        {
            log.error("unexpected bus error", e);
        }
        return expires;
    }

    /**
     * Refills the session's associated-URI list in place from header 201785384 when present. When
     * absent and configuration 65537 is 0, the list becomes only the configured URI 327681;
     * otherwise the list keeps its earlier contents. The first entry, or null for an empty list,
     * is then written to framework key 327681.
     */
    private void updateAssociatedUris(SipResponse res)
    {
        ConfigBase cfg = enabler.getHandler();

        try
        {
            ArrayList<SipUri2> associatedUris = (ArrayList<SipUri2>)
                getSession().getObject(393217);

            HeaderValue[] puids = res.getHeaders(201785384);
            if (puids != null && puids.length > 0)
            {
                associatedUris.clear();
                for (HeaderValue sh : puids)
                {
                    Address puid = ((GenericHeader)sh).getInner();
                    // Cloned so the stored list does not share the URI object held by the
                    // response.
                    SipUri2 associatedUri = (SipUri2)puid.getURI().clone();
                    log.verbose("adding PUID=[" + associatedUri + "]");
                    associatedUris.add(associatedUri);
                }
            }
            else if (cfg.getInt(65537) == 0)
            {
                log.info("P-Associated-URIs are NOT found in the " +
                        "response. Disclose PUBLIC_UID.");
                if (associatedUris == null)
                {
                    log.error("P-Associated-URIs is null.");
                    return;
                }
                associatedUris.clear();
                associatedUris.add(cfg.getUri(327681));
            }
            else
            {
                log.warn("P-Associated-URIs are NOT found in the " +
                        "response. No P-A-URIs are set");
            }
            try
            {
                if (associatedUris.size() > 0)
                {
                    enabler.getFramework().setUri(
                        327681,
                        (SipUri2)associatedUris.get(0));
                }
                else
                {
                    enabler.getFramework().setUri(
                        327681, null);
                }
            }
            catch (KeyedException e)
            {
                log.warn("unexpected config exception", e);
            }
        }
        catch (IoFailureException e)
        {
            log.warn("unexpected bus exception", e);
        }
    }

    /**
     * A missing header 201785420 yields null, which setServiceRoute treats as clearing the route
     * set.
     */
    private void refreshServiceRoute(SipResponse res)
    {
        log.debug("refreshing service route");
        HeaderField h = res.getHeaderEntry(201785420);
        setServiceRoute(h);
    }

    /**
     * First step when unregister-all is enabled: discards any current session, builds a fresh
     * request with createMessage from configured URI 327681, and sends a wildcard removal in
     * PEND_CLEAR. The PEND_CLEAR success path then calls sendInitialRegister, which reuses the
     * session created here.
     */
    private synchronized void sendNetworkRegister() throws IOException
    {
        session = null;
        stopRequested = false;

        Address toAddr = new Address(
            null, enabler.getHandler().getUri(327681));
        SipRequest req = createMessage(1,
            getSession().getUri("framework", 327681),
            toAddr, toAddr);
        setSession(req.getSession());
        decorateRequest(req, MODE_REG_DEREGISTER);
        req.send();
        updateState(S_PEND_CLEAR);
    }

    /**
     * Sends a REMOVE-mode request on the existing session: a wildcard when unregister-all is
     * enabled, otherwise the own contact with expires 0. On a send failure it moves to
     * WAIT_REFRESH before rethrowing, so the caller still sees the error.
     */
    private synchronized void sendDeregister() throws IOException
    {
        if (session == null)
        {
            log.error("missin SIP session");
            throw new IOException("missing SIP session");
        }

        SipRequest req = session.createRequest(1);

        decorateRequest(req, MODE_REG_REMOVE);
        try
        {
            req.send();
            updateState(S_PEND_DEREG);
        }
        catch (IOException e)
        {
            updateState(S_WAIT_REFRESH);
            throw e;
        }
    }

    /**
     * Reloads expiresValue from configuration so a value raised by an earlier 423 does not carry
     * into a new registration, and reuses the session left by sendNetworkRegister when one exists.
     * A send IOException propagates before the state changes.
     */
    private synchronized void sendInitialRegister() throws IOException
    {
        stopRequested = false;
        expiresValue = enabler.getHandler().getInt(65539);

        SipRequest req;
        if (session == null)
        {
            Address toAddr = new Address(
                null, enabler.getHandler().getUri(327681));
            req = createMessage(1,
                getSession().getUri("framework", 327681),
                toAddr, toAddr);
            setSession(req.getSession());
        }
        else {req = session.createRequest(1);}

        decorateRequest(req, MODE_REG_INITIAL);
        req.send();
        updateState(S_PEND_INITIAL);
    }

    /**
     * Called by recover once state is REGISTERED or RECOVER. In refresh-only mode it sends the
     * wildcard removal, whose PEND_REMOVE success branch then sends the refresh; otherwise it
     * refreshes directly with a new random user info when enabled. IllegalStateException stops
     * here and does not reach recover.
     */
    private void recoverRegistration() throws IOException
    {
        try
        {
            if (isRefreshOnlyMode())
            {
                sendRemoveRegister();
            }
            else
            {
                if (isRandomUinfoEnabled()) {generateRandomUinfo();}
                sendRefreshRegister();
            }
        }
        catch (IllegalStateException e)
        {
            log.warn("refresh request is ignored", e);
        }
    }

    // refresh register
    private synchronized void sendRefreshRegister()
    {
        // Accepted states: REGISTERED for an ordinary refresh, PEND_REMOVE after a removal
        // succeeded, WAIT_REFRESH for retries and Min-Expires resends, and RECOVER from recover.
        // Any other state throws IllegalStateException, which the public callers log and ignore.
        if (state != S_REGISTERED && state != S_PEND_REMOVE &&
            state != S_WAIT_REFRESH && state != S_RECOVER)
        {
            String msg = "illegal state. " + "state=[" +
                RegisterHandler.StateNames.nameOf(state) + "]";
            log.warn(msg);
            throw new IllegalStateException(msg);
        }
        if (this.session == null)
        {
            log.error("missing SIP session");
            throw new IllegalStateException("missing SIP session");
        }

        SipRequest req = this.session.createRequest(1);

        decorateRequest(req, MODE_REG_REFRESH);
        try
        {
            // In SpecTable.isFmc modes with a spec index above 2, the listener gets code 101 with
            // resultName(0) just before the send.
            int spec = getNetworkMode();
            if (SpecTable.isFmc(spec) &&
                SpecTable.getSpecIndex(spec) > 2)
            {
                notifyListenerWithText(101,
                    TransactionResult.resultName(0));
            }
            req.send();
            updateState(S_PEND_REFRESH);
        }
        catch (IOException e)
        {
            // A send failure cancels the refresh timer and schedules a retry with a backoff for
            // code -3, but only while the skew task is pending. State becomes WAIT_REFRESH either
            // way, the listener gets 101 with resultName(-3), and the exception is not rethrown.
            log.warn("failed to send re-REG", e);
            if (hasSkewTimer())
            {
                cancelTimer(T_REFRESH);
                startRetryTimer(T_SKEW, computeBackoff(
                        -3));
            }
            updateState(S_WAIT_REFRESH);
            notifyListenerWithText(101,
                TransactionResult.resultName(-3));
        }
    }

    /**
     * Sends a wildcard removal in DEREGISTER mode on the existing session from REGISTERED,
     * WAIT_REMOVE or RECOVER. Its success is handled in the PEND_REMOVE branch of
     * handleSuccessResponse, which follows with a refresh, so the pair clears all bindings and
     * then registers this terminal again.
     */
    private synchronized void sendRemoveRegister()
    {
        if (state != S_REGISTERED && state != S_WAIT_REMOVE &&
            state != S_RECOVER)
        {
            String msg = "illegal state. " + "state=[" +
                RegisterHandler.StateNames.nameOf(state) + "]";
            log.warn(msg);
            throw new IllegalStateException(msg);
        }
        if (session == null)
        {
            log.error("missing SIP session");
            throw new IllegalStateException("missing SIP session");
        }
        SipRequest req = session.createRequest(1);

        decorateRequest(req, MODE_REG_DEREGISTER);
        try
        {
            req.send();
            updateState(S_PEND_REMOVE);
        }
        catch (IOException e)
        {
            // Mirrors the refresh failure path but uses the default backoff and enters
            // WAIT_REMOVE, so RetryTimerTask or, without a skew task, RefreshTimerTask repeats the
            // removal.
            log.warn("failed to send rm-REG", e);
            if (hasSkewTimer())
            {
                cancelTimer(T_REFRESH);
                startRetryTimer(T_SKEW, computeDefaultBackoff());
            }
            updateState(S_WAIT_REMOVE);
            notifyListener(101);
        }
    }

    private void setContactParams(SipRequest req, int mode)
    {
        // mode can be one of INITIAL/REFRESH/REMOVE/DEREGISTER
        // we can assume header must be found.
        HeaderValue sh = req.getHeader(235274253);
        Address contact = ((GenericHeader)sh).getInner();

        // random user info
        if (mode == MODE_REG_INITIAL || mode == MODE_REG_REFRESH ||
            mode == MODE_REG_REMOVE)
        {
            // For every mode except DEREGISTER, the contact's user part is replaced with the
            // random user info at session key 196616; a failure is logged and the contact keeps
            // its user.
            if (isRandomUinfoEnabled())
            {
                String ruid = null;
                try
                {
                    ruid = getSession().getString(196616);
                    SipUri uri = (SipUri)contact.getURI();
                    uri.setUser(ruid);
                }
                catch (Exception e)
                {
                    log.error("failed to set random uinfo. uinfo=[" + ruid + "]", e);
                }
            }
        }

        // contact parameters
        if (!isMethodsHeaderEnabled())
        {
            // When methods are not sent as a separate header, framework string 196609 becomes a
            // methods parameter on the contact; a null or empty string adds nothing.
            try
            {
                String methods = enabler.getFramework().getString(
                    196609);

                if (methods != null && methods.length() > 0)
                {
                    contact.addParameter("methods", methods);
                }
            }
            catch (IoFailureException e)
            {
                log.warn("unexpected bus error", e);
            }
        }
        try
        {
            int spec = getNetworkMode();
            // Only SpecTable.isIms modes add these flags. Framework string 196611 is split on ';':
            // with "x;y=1", x becomes a parameter with an empty value and y becomes parameter y
            // with value 1 through addParameterFlagged. A token starting with '=' has idx 0, so it
            // is added whole as a name.
            if (SpecTable.isIms(spec))
            {
                String fflags = enabler.getFramework().getString(
                    196611);
                if (fflags != null)
                {
                    StringTokenizer stk = new StringTokenizer(fflags, ";");
                    while (stk.hasMoreTokens())
                    {
                        String token = stk.nextToken();
                        int idx = token.indexOf("=");
                        if (idx > 0)
                        {
                            String fname = token.substring(0, idx);
                            String fvalue = token.substring(idx + 1, token.length());
                            log.verbose("setContactHeader: fname=[" + fname + "], fvalue=[" + fvalue + "]");
                            contact.addParameterFlagged(fname, fvalue, false);
                        }
                        else
                        {
                            log.verbose("setContactHeader: token=[" + token + "]");
                            contact.addParameter(token, "");
                        }
                    }
                }
            }
        }
        catch (IoFailureException e)
        {
            log.warn("unexpected bus error", e);
        }

        // expires can be set either Contact parameter or
        // Expires header so we set the param if the header is not
        // supported.
        if (!isExpiresParamEnabled())
        {
            // INITIAL and REFRESH carry expiresValue cast to int, while REMOVE and DEREGISTER
            // carry 0; when the flag is true, decorateRequest puts the value into an Expires
            // header instead.
            if (mode == MODE_REG_INITIAL || mode == MODE_REG_REFRESH)
            {
                contact.setIntParameter("expires", (int)expiresValue);
            }
            else if (mode == MODE_REG_REMOVE || mode == MODE_REG_DEREGISTER)
            {
                contact.setIntParameter("expires", 0);
            }
        }

        // With reg-id enabled, every decorated contact gets reg-id=1, and decorateRequest also
        // adds rport to the Via.
        if (isRegIdEnabled())
        {
            contact.setParameter(
                "reg-id", "1");
        }
    }

	/**
	 * Configuration 65541 and 65542 each select where a token goes: value 1 puts pref or path into
	 * header 201457730 here, value 2 puts it into header 235012178 in addPrefPathWhen2, and other
	 * values place it nowhere. Example: 65541=1 and 65542=2 give this header pref and the other
	 * path; an empty token list adds no header.
	 */
	private void addPrefPathWhen1(SipRequest req)
	{
		TokenListHeader tlh = new TokenListHeader();

        if (enabler.getHandler().getInt(65541) == 1)
		{
			tlh.addToken("pref");
		}
		if (enabler.getHandler().getInt(65542) == 1)
		{
			tlh.addToken("path");
		}

		if (tlh.size() > 0)
		{
			req.putHeaderValue(201457730, tlh.toHeader());
		}
	}

	/**
	 * Counterpart of addPrefPathWhen1 for setting value 2, so a token appears in at most one of
	 * the two headers.
	 */
	private void addPrefPathWhen2(SipRequest req)
	{
		TokenListHeader tlh = new TokenListHeader();

        if (enabler.getHandler().getInt(65541) == 2)
		{
			tlh.addToken("pref");
		}
		if (enabler.getHandler().getInt(65542) == 2)
		{
			tlh.addToken("path");
		}

		if (tlh.size() > 0)
		{
			req.putHeaderValue(235012178, tlh.toHeader());
		}
	}

    /**
     * Hands the route list to sendAll, or null when the field is missing or empty;
     * clearRegistrationState passes null to clear it. Each value is unwrapped from its
     * GenericHeader in header order.
     */
    private void setServiceRoute(HeaderField h)
    {
        if (h == null || h.isEmpty())
        {
            log.debug("setting service-route=[null]");
            sendAll(null);
        }
        else
        {
            ArrayList<Address> routes = new ArrayList<Address>();
            for (int i = 0; i < h.size(); ++i)
            {
                routes.add(((GenericHeader)h.getValueAt(i)).getInner());
            }

            log.debug("setting service-route=[" + routes + "]");
            sendAll(routes);
        }
    }


    /**
     * Stores the session first, then, when configuration flag 131077 is set, points its local
     * target at configured host 196621 and port 65552.
     */
    private void setSession(SipSession session)
    {
        this.session = session;
        if (enabler.getHandler().getBoolean(131077))
        {
            String targetHost = enabler.getHandler().getString(196621);
            int port = enabler.getHandler().getInt(65552);
            session.setLocalTarget(new SipUri(1, targetHost, port));
        }
    }

    // Called when state is changed
    private void updateState(int newState)
    {
        // A call with the current state only logs. Otherwise the register-flow test is taken
        // before and after the change: entering the PEND_* set calls the framework API's
        // isEnabled("register") and leaving it calls isReachable("register"). Example: REGISTERED
        // to PEND_REFRESH enters, PEND_REFRESH to REGISTERED leaves, and PEND_REMOVE to
        // PEND_REFRESH does neither.
        if (this.state != newState)
        {
            log.verbose("update state. " + "[" + StateNames.nameOf(state) + "] " +
                  "-> [" + StateNames.nameOf(newState) + "]");
            boolean registrationStateOld = isInRegisterFlow();
            int oldState = this.state;
            this.state = newState;
            boolean registrationStateNew = isInRegisterFlow();
            
            if ((registrationStateOld == false)
                    && (registrationStateNew == true))
            {
                if (enabler.getFramework().getApi() != null)
                {
                    enabler.getFramework().getApi().isEnabled("register");
                }
            }
            else if ((registrationStateOld == true)
                    && (registrationStateNew == false))
            {
                if (enabler.getFramework().getApi() != null)
                {
                    enabler.getFramework().getApi().isReachable("register");
                }
            }

            // Listener is called only when the state is changed between
            // REGISTERED and IDLE.
            if (S_INVALID != oldState && listener != null)
            {
                // listenerNotified pairs the callbacks, so REGISTERED reached again after a
                // refresh does not repeat 2, and IDLE after an attempt that never registered does
                // not send 3.
                if (!listenerNotified && S_REGISTERED == newState)
                {
                    listenerNotified = true;
                    listener.onRegistrationChanged(2);
                }
                else if (listenerNotified && S_IDLE == newState)
                {
                    listenerNotified = false;
                    listener.onRegistrationChanged(3);
                }
            }
        }
        else
        {
            log.debug("ignore update state. state=[" +
                    RegisterHandler.StateNames.nameOf(state) + "]");
        }
    }

    private void cancelAllTimers()
    {
        for (int i = 0; i < timers.length; i++) {cancelTimer(i);}
    }

    /**
     * Applies a 2xx to a first or refresh request. Order matters: keepKnownContacts relies on the
     * address processViaHeader set in onResponse, and expires must be known before the timers
     * start. The random-user-info match is tried first, and parseExpiresHeader is used when that
     * yields -1.
     */
    private void handleRegisterSuccess(SipResponse res)
    {
        // RouteSet (Service-Route header)
        refreshServiceRoute(res);

        // Contact
        contactKeeper.keepKnownContacts(res);

        // Expires
        long expires = -1;
        if (isRandomUinfoEnabled()) {expires = pickRegisteredContact(res);}
        if (expires == -1) {expires = parseExpiresHeader(res);}

        // Starts REFRESH/EXPIRE/SKEW timer
        cancelAllTimers();
        // All four slots are cleared first, including retry and skew; then refresh is set to
        // timing.halfInterval(expires) and expiry to expires, both in seconds.
        startTimer(T_REFRESH, timing.halfInterval(expires));
        startTimer(T_EXPIRES, expires);
        // Framework integer 65539 is divided by 1000, so 30000 becomes 30 seconds, and
        // timing.remainingTime derives the skew delay from it and expires. A non-positive result
        // leaves no skew task, which turns off every retry path for this registration.
        long linkResumeTime = getSession().getInt(
            "framework", 65539);
        long skewSeconds = linkResumeTime / 1000;
        long skewTime = timing.remainingTime(skewSeconds, expires);
        if (skewTime > 0) {startTimer(T_SKEW, skewTime);}
        else {log.verbose("expires value is too short to start skew "
                    + "timer.");}

        // Associated URIs
        updateAssociatedUris(res);

        // State transition
        updateState(S_REGISTERED);
    }

    private void cancelTimer(int timer)
    {
        if (timers[timer] != null)
        {
            log.verbose("cancel timer. type=[" +
                  RegisterHandler.TimerNames.nameOf(timer) + "]");
            getSession().cancelTask(timers[timer]);
            timers[timer] = null;
        }
    }

    /**
     * rtime is an absolute time in milliseconds compared with System.currentTimeMillis, and the
     * delay scheduled is the difference: rtime equal to now plus 4000 waits 4000 ms. A past or
     * current rtime schedules nothing and leaves any existing retry task alone. The type argument
     * appears only in log lines; every retry runs RetryTimerTask in the T_RETRY slot.
     */
    private void startRetryTimer(int type, long rtime)
    {
        long ctime = System.currentTimeMillis();
        if (rtime > ctime)
        {
            cancelTimer(T_RETRY);
            timers[T_RETRY] = new RetryTimerTask();
            long seconds = rtime - ctime;
            log.verbose("start retry timer. mode=[" + type + "], " +
                    "msec=[" + seconds + "]");
            getSession().scheduleTask(timers[T_RETRY], seconds, true);
        }
        else
        {
            log.warn("failed to start retry timer. " +
                  "mode=[" + type + "], rtime=[" + rtime + "], ctime=" +
                  "[" + ctime + "]");
        }
    }

    /**
     * Decides whether a response contact belongs to this terminal. In SpecTable.isFmc modes with a
     * spec index above 2 the host must match, and a missing port (-1) counts as 5060 for a
     * non-secure URI or 5061 for a secure one: local port 5060 matches sip:host but not sips:host.
     * Elsewhere host and port must both match exactly.
     */
    private boolean matchesContact(String host, int port, SipUri addr)
    {
        String taddr = addr.getHost();
        int tport = addr.getPort();

        int spec = getNetworkMode();
        if (SpecTable.isFmc(spec) &&
            SpecTable.getSpecIndex(spec) > 2)
        {
            if (!taddr.equals(host)) {return false;}

            // SC uses port=5060 as SIP and port=5061 as SIPS.
            // Port can be omitted when udp/tcp/tls.
            if (tport == port ||
                (port == 5060 && tport == -1 && !addr.isSecure()) ||
                (port == 5061 && tport == -1 && addr.isSecure()))
            {
                return true;
            }
            return false;
        }
        else
        {
            if (taddr.equals(host) && tport == port) {return true;}

            return false;
        }
    }

    /**
     * Schedules a refresh, expiry or skew task after a delay given in seconds and multiplied by
     * 1000 for scheduleTask, cancelling any earlier task in the slot. Retry timers go through
     * startRetryTimer because they take an absolute time.
     */
    private void startTimer(int type, long lsec)
    {
        cancelTimer(type);
        switch (type)
        {
            case T_REFRESH:
            {
                timers[type] = new RefreshTimerTask();
                break;
            }
            case T_EXPIRES:
            {
                timers[type] = new ExpiryTimerTask();
                break;
            }
            case T_SKEW:
            {
                timers[type] = new SkewTimerTask();
                break;
            }
            case T_RETRY:
            {
                log.error("unexpected timer task. use startRetryTimer");
                return;
            }
            default:
            {
                log.error("unknown timer task. " + "type=[" +
                      RegisterHandler.TimerNames.nameOf(type) + "]");
                return;
            }
        }
        log.verbose("start timer. type=[" +
              RegisterHandler.TimerNames.nameOf(type) + "], secs=[" + lsec +
              "]");
        getSession().scheduleTask(timers[type], lsec * 1000, true);
    }

    /**
     * Only a failed refresh is retried; an error in any other pending state ends the registration
     * through handleFatalErrorResponse.
     */
    private void handleErrorResponse(SipResponse res)
    {
        log.warn("doErrorResponse,res=[" + res + "]");

        if (state != S_PEND_REFRESH)
        {
            handleFatalErrorResponse(res);
        }
        else
        {
            int ec = res.getStatusCode3();
            // A Retry-After is used only while the skew task runs, timing.isRetryable accepts the
            // status, and the header gives a positive number of seconds; the retry time then comes
            // from timing.nextRetryAt and no listener call is made. Otherwise timing.shouldRetry
            // chooses between WAIT_REFRESH and a fatal end; without a skew task, WAIT_REFRESH
            // schedules no retry and the refresh or expiry timer acts next.
            if (hasSkewTimer())
            {
                long ra = -1;
                RetryAfter raheader = (RetryAfter)res.getHeader(65605);
                if (raheader != null && timing.isRetryable(ec) &&
                    (ra = raheader.getSeconds()) > 0)
                {
                    startRetryTimer(T_EXPIRES, computeRetryAfterDelay(ra));
                    updateState(S_WAIT_REFRESH);
                    return;
                }
            }
            if (timing.shouldRetry(ec))
            {
                // Starts retry timer.
                if (hasSkewTimer()) {startRetryTimer(
                        T_SKEW, computeDefaultBackoff());}
                updateState(S_WAIT_REFRESH);
            }
            else {handleFatalErrorResponse(res);}
        }
    }

    /**
     * Local failure path: clears everything, returns to IDLE and reports the given code with no
     * response object.
     */
    private void handleFatalError(int ecode)
    {
        log.warn("doFatalError");
        clearRegistrationState();
        updateState(S_IDLE);
        notifyListener(ecode);
    }

    /**
     * Called from onResponse when rport is enabled, before dispatch, and reads only the first Via.
     * Without received and rport, the Via's own host and port are recorded; otherwise received, or
     * the Via host, is paired with the parsed rport, so received=H and rport=40000 record H:40000.
     * A missing or unparsable rport records port -1.
     */
    private void processViaHeader(SipResponse res)
    {
        HeaderField h = res.getHeaderEntry(100728920);
        if (h == null || h.size() == 0) {return;}

        // check the first Via header field
        ViaHeader via = (ViaHeader)h.getValueAt(0);
        String addr = via.getHost();
        int port = via.getPort();
        String received = via.getReceived();
        String rport = via.getParam("rport");
        if (received != null) {received = received.trim();}
        if (rport != null) {rport = rport.trim();}

        if ((received == null || received.length() == 0) &&
            (rport == null || rport.length() == 0))
        {
            if (log.isDebugEnabled())
            {
                log.debug("this terminal has a global contact address," +
                        "host=[" + addr + "]," +
                        "port=[" + port + "]," +
                        "connector=[" + res.getCredentials() + "]");
            }
            contactKeeper.setKnownAddress(addr, port);
        }
        else
        {
            if (log.isDebugEnabled())
            {
                log.debug("contact address will be replaced on using the " +
                        "connector,received=[" + received + "],rport=[" + rport +
                        "],connector=[" + res.getCredentials() + "]");
            }
            int port2 = -1;
            if (rport != null)
            {
                try
                {
                    port2 = Integer.parseInt(rport);
                }
                catch (NumberFormatException e)
                {
                    log.warn("failed to parse rport parameter in Via header. " +
                            "rport=[" + rport + "]", e);
                }
            }

            if (received != null && received.length() != 0)
            {
                contactKeeper.setKnownAddress(received, port2);
            }
            else
            {
                contactKeeper.setKnownAddress(addr, port2);
                received = null;
            }

            // The stack receives the response's credentials together with the received host, null
            // when only rport was present, and the rport value.
            enabler.getStack().sendRaw(
                res.getCredentials(), received, port2);
        }
    }

    /**
     * Clears state before reporting -3 with the response, so the listener can inspect the status;
     * handleErrorResponse and handleMinExpires end here.
     */
    private void handleFatalErrorResponse(SipResponse res)
    {
        log.warn("doFatalErrorResponse,res=[" + res + "]");
        clearRegistrationState();
        updateState(S_IDLE);
        notifyListenerWithResponse(-3, res);
    }

    /**
     * Draws from RandomUtil.randomString until the value starts with a letter and has 10 to 20
     * characters, then stores it at session key 196616, where setContactParams and
     * pickRegisteredContact read it.
     */
    private void generateRandomUinfo()
    {
        String uinfo;
        do {
            uinfo = RandomUtil.randomString();
        } while (!Character.isLetter(uinfo.charAt(0))
               || uinfo.length() < 10 || uinfo.length() > 20);

        try
        {
            getSession().setString(196616, uinfo);
            log.info("generated random usrinfo. uinfo=[" + uinfo + "]");
        }
        catch (Exception e)
        {
            log.error("failed to set random uinfo. uinfo=[" + uinfo + "]", e);
        }
    }

    /**
     * Handles a 423 by adopting the server's minimum. A missing or unparsable value, or one not
     * above the current expiresValue, ends the registration. Example: expiresValue 600 with
     * Min-Expires 1800 sets 1800 and resends as a refresh, while Min-Expires 600 is fatal. The
     * raised value lasts until sendInitialRegister reloads configuration.
     */
    private void handleMinExpires(SipResponse res)
    {
        // parse 423 response's Min-Expires header
        long minExpires;
        try
        {
            minExpires = res.getLongHeader(17301538);
            log.info("Min-Expires header value=[" + minExpires + "]");
        }
        catch (ConnectorException e)
        {
            log.error("failed to parse Min-Expires header");
            handleFatalErrorResponse(res);
            return;
        }
        if (minExpires <= this.expiresValue)
        {
            log.error("illegal Min-Expires header. " +
                    "expires=[" + this.expiresValue + "], " +
                    "min-expires=[" + minExpires + "]");
            handleFatalErrorResponse(res);
            return;
        }

        log.error("overrides expires value. " +
              "current=[" + this.expiresValue + "], " +
              "min-expires=[" + minExpires + "]");

        this.expiresValue = minExpires;

        // re-sending register request (refresh)
        try
        {
            // 1) update state (because following method checks the state)
            updateState(S_WAIT_REFRESH);
            // 2) send
            sendRefreshRegister();
        }
        catch (IllegalStateException e)
        {
            // this must not happen.
            log.error("assertion error. sendRefreshRegister should accept "
                    + "WAIT_REFRESH", e);
        }
    }

    /**
     * Common teardown: resets stopRequested, cancels all four timers, clears the service route and
     * random user info, and ends and drops the session so the next start builds a new one. State
     * is not changed here; callers set IDLE themselves.
     */
    private void clearRegistrationState()
    {
        stopRequested = false;

        cancelAllTimers();

        setServiceRoute(null);

        try
        {
            getSession().setString(196616, null);
        }
        catch (Exception e)
        {
            RegisterHandler.log.info("failed to clear random uinfo",e);
        }

        if (session != null) {session.terminate();}
        session = null;
    }

    /**
     * Dispatches a 2xx by pending state. Each branch checks stopRequested first: a stop that
     * arrived mid-request either ends locally (PEND_CLEAR, PEND_REMOVE) or moves to REGISTERED and
     * deregisters (PEND_INITIAL, PEND_REFRESH).
     */
    private void handleSuccessResponse(SipResponse res)
    {
        // check Registered-Mode header
        if (SpecTable.isDocomoPbx(getNetworkMode()))
        {
            // In the SpecTable.isDocomoPbx mode the presence of this response header is only
            // logged; framework flag 131076 is set to true either way.
            if (hasRegisteredModeHeader(res))
            {
                log.verbose("X-Registered-Mode header found");
            }
            else
            {
                log.info("X-Registered-Mode header not found");
            }
            try
            {
                enabler.getFramework().setBoolean(131076, true);
            }
            catch (Exception e)
            {
                RegisterHandler.log.warn("failed to update SharedInfo.B_VENDOR_PBX", e);
            }
        }

        switch (state)
        {
            case S_PEND_CLEAR:
            {
                if (stopRequested)
                {
                    // transit S_IDLE and call onRegisterResult(SUCCESS_TERMINATED)
                    updateState(S_IDLE);
                    notifyListener(2);
                }
                // normal flow
                else
                {
                    // Normal PEND_CLEAR success: the wildcard clear is done and the first real
                    // REGISTER follows on the same session; any failure ends in IDLE with code
                    // -100.
                    try
                    {
                        sendInitialRegister();
                    }
                    catch (Exception e)
                    {
                        log.error("failed to parse 2xx response.", e);
                        // transit S_IDLE and call onRegisterResult(FatalError)
                        updateState(S_IDLE);
                        notifyListener(-100);
                    }
                }
                break;
            }
            case S_PEND_INITIAL:
            {
                if (stopRequested)
                {
                    // transit S_REGISTERED and send DEREG
                    try
                    {
                        // REGISTERED is set first because sendDeregister moves to PEND_DEREG on
                        // success; if sending fails, the stop is treated as complete and reported
                        // with code 2.
                        updateState(S_REGISTERED);
                        sendDeregister();
                    }
                    catch (IOException e)
                    {
                        log.warn("failed to send de-REGISTER.", e);
                        // transit S_IDLE and call onRegisterResult(SUCCESS_TERMINATED)
                        updateState(S_IDLE);
                        notifyListener(2);
                    }
                }
                else
                {
                    // normal flow
                    try
                    {
                        // Timers and state are updated before the listener gets 1, so
                        // onRegistrationChanged(2) arrives before the result; any exception during
                        // parsing ends in IDLE with -100.
                        handleRegisterSuccess(res);
                        notifyListener(1);
                    }
                    catch (Exception e)
                    {
                        log.error("failed to parse initial 2xx response.", e);
                        // transit S_IDLE and call onRegisterResult(FatalError)
                        updateState(S_IDLE);
                        notifyListener(-100);
                    }
                }
                break;
            }
            case S_PEND_REMOVE:
            {
                if (stopRequested)
                {
                    // transit S_IDLE and call onRegisterResult(SUCCESS_TERMINATED)
                    updateState(S_IDLE);
                    // The listener hears 2 while timers and the session still exist;
                    // clearRegistrationState runs afterwards, as in the PEND_DEREG branch.
                    notifyListener(2);
                    clearRegistrationState();
                }
                // normal flow
                else
                {
                    try
                    {
                        // After a successful wildcard removal, the own binding is registered again
                        // with a refresh; if that throws, the removal is retried as after a send
                        // failure.
                        if (isRandomUinfoEnabled()) {generateRandomUinfo();}
                        sendRefreshRegister();
                    }
                    catch (Exception e)
                    {
                        log.error("failed to parse removing 2xx response.", e);
                        // transit S_WAIT_REMOVE and call onRegisterResult(ERROR_RECOVERABLE)
                        if (hasSkewTimer())
                        {
                            cancelTimer(T_REFRESH);
                            startRetryTimer(T_SKEW, computeDefaultBackoff());
                        }
                        updateState(S_WAIT_REMOVE);
                        notifyListener(101);
                    }
                }
                break;
            }
            case S_PEND_REFRESH:
            {
                if (stopRequested)
                {
                    // transit S_REGISTERED and send DEREG
                    try
                    {
                        // 1) update state (because following method checks the state)
                        updateState(S_REGISTERED);
                        // 2) send DEREG
                        sendDeregister();
                    }
                    catch (IOException e)
                    {
                        log.warn("failed to send re-REGISTER.", e);
                        // transit S_IDLE and call onRegisterResult(SUCCESS_TERMINATED)
                        updateState(S_IDLE);
                        notifyListener(2);
                    }
                }
                // normal flow
                else
                {
                    try
                    {
                        handleRegisterSuccess(res);
                        notifyListener(1);
                    }
                    catch (Exception e)
                    {
                        // A 2xx that cannot be applied keeps the registration: state goes to
                        // WAIT_REFRESH, with a retry only if the skew task is still pending.
                        log.error("failed to parse refreshing 2xx response.", e);
                        // transit S_WAIT_REFRESH
                        if (hasSkewTimer()) {startRetryTimer(
                                T_SKEW, computeDefaultBackoff());}
                        updateState(S_WAIT_REFRESH);
                    }
                }
                break;
            }
            // Deregistration confirmed: the listener gets 2, then moving to IDLE reports
            // onRegistrationChanged(3) if REGISTERED had been reported, and teardown follows.
            case S_PEND_DEREG:
            {
                // transit S_IDLE and call onRegisterResult(SUCCESS_TERMINATED)
                updateState(S_IDLE);
                notifyListener(2);
                clearRegistrationState();
                break;
            }
            default:
            {
                log.warn("unexpected internal state. " + "state=[" +
                      StateNames.nameOf(state) + "]");
                break;
            }
        }
    }

    /**
     * 401 and 407 are not answered with credentials here; the registration ends and the listener
     * receives -4 with the response.
     */
    private void handleUnauthorized(SipResponse res)
    {
        log.warn("doUnauthorizedResp,res=[" + res + "]");

        // state transition AND
        // notification
        clearRegistrationState();
        updateState(S_IDLE);
        notifyListenerWithResponse(-4, res);
    }

    /**
     * The three notify helpers differ only in which of response and error text they pass as
     * non-null; all do nothing when no listener is set.
     */
    private void notifyListener(int ecode)
    {
        if (listener != null)
        {
            listener.onRegisterResult(ecode, null, null);
        }
    }

    private void notifyListenerWithText(int ecode, String errstr)
    {
        if (listener != null)
        {
            listener.onRegisterResult(ecode, null, errstr);
        }
    }

    private void notifyListenerWithResponse(int ecode, SipResponse res)
    {
        if (listener != null)
        {
            listener.onRegisterResult(ecode, res, null);
        }
    }

    /**
     * Shapes a request for its mode. The wildcard branches skip contact parameters, kept contacts
     * and the methods header entirely. For other modes the lifetime goes either into an Expires
     * header (isExpiresParamEnabled true) or into the contact parameter set by setContactParams,
     * never both.
     */
    private void decorateRequest(SipRequest req, int mode)
    {
        // Contact (incl. removing binding)
        if (mode == MODE_REG_DEREGISTER)
        {
            // mandatory
            req.setHeader("Contact", "*");
            req.setHeader("Expires", "0");
        }
        else if (isUnregisterAllEnabled() && mode == MODE_REG_REMOVE)
        {
            // If this request is for unregistring all contact
            // bindings, regardless isExpiresParamEnabled is true or
            // false, it sets wildcard 'Contact' header.
            req.setHeader("Contact", "*");
            req.setHeader("Expires", "0");
        }
        else
        {
            setContactParams(req, mode);
            if (shouldAddRemovingContacts()) {contactKeeper.addRemovingContacts(req);}
            if (isExpiresParamEnabled())
            {
                if (mode == MODE_REG_REMOVE)
                {
                    req.setHeader("Expires", "0");
                }
                else
                {
                    req.setHeader("Expires", Long.toString(this.expiresValue));
                }
            }

            if (isMethodsHeaderEnabled())
            {
                try
                {
                    String methods = enabler.getFramework().getString(
                        196609);
                    if (methods != null && methods.length() > 0)
                    {
                        req.setHeader("Allow", methods);
                    }
                }
                catch (IoFailureException e)
                {
                    log.warn("unexpected bus error", e);
                }
            }
        }

        if (mode == MODE_REG_INITIAL || mode == MODE_REG_REFRESH)
        {
			// Add Supported: or Require: header.
			addPrefPathWhen1(req);
			addPrefPathWhen2(req);
        }

        // rport is added when either rport or reg-id is enabled, for every mode including wildcard
        // removals.
        if (isRportEnabled() || isRegIdEnabled())
        {
            // set 'rport' header parameter.
            ViaHeader viah = req.getViaHeader();
            viah.setParam("rport", "");
        }

        // Network-mode extras apply to every request: an X-Register-Supported header in the
        // SpecTable.isDocomoPbx mode, and a push Call-Info header in SpecTable.isFmc modes when
        // the framework flag allows it.
        int spec = getNetworkMode();
        if (SpecTable.isDocomoPbx(spec))
        {
            // add X-Register-Supported header
            req.setHeader("X-Register-Supported",
                          "PBXSIPUA/1.0");
        }

        if (SpecTable.isFmc(spec) && isCallInfoPushEnabled())
        {
            req.setHeader("Call-Info",
                          "<http://www.carrier.example>;purpose=push_on");
        }
    }

    private long computeDefaultBackoff()
    {
        return computeBackoff(0);
    }

    /**
     * Both backoff helpers delegate to RetryPolicy; nextRetryDelay receives the error code and the
     * current expiresValue. Their results go to startRetryTimer, which treats them as absolute
     * times.
     */
    private long computeBackoff(int ecode)
    {
        return timing.nextRetryDelay(ecode, this.expiresValue);
    }

    private long computeRetryAfterDelay(long retryAfter)
    {
        return timing.nextRetryAt(retryAfter);
    }

    /*
     *   getters and utilities
     */
    private int getNetworkMode()
    {
        // Framework integer 65537 is the mode code that every SpecTable check in this class takes.
        return getSession().getInt(
            "framework", 65537);
    }

    /**
     * Kept contacts are re-sent with expires 0 only when unregister-all is enabled and the
     * lifetime goes in the contact parameter, and never in SpecTable.isFmc modes with a spec index
     * above 1.
     */
    private boolean shouldAddRemovingContacts()
    {
        int mode = getNetworkMode();
        if (SpecTable.isFmc(mode) &&
            SpecTable.getSpecIndex(mode) > 1)
        {
            return false;
        }
        return (isUnregisterAllEnabled() && !isExpiresParamEnabled());
    }

    private boolean isUnregisterAllEnabled()
    {
        return enabler.getHandler().getBoolean(131073);
    }

    private boolean hasRegisteredModeHeader(SipResponse res)
    {
        String h = res.getHeaderByName("X-Registered-Mode");
        if (h == null) {return false;}
        return h.equals("PBXSIPUA/1.0");
    }

    private boolean isCallInfoPushEnabled()
    {
        return getSession().getBoolean(
            "framework", 131098);
    }

    private boolean hasSkewTimer()
    {
        return timers[T_SKEW] != null;
    }

    private boolean isRegIdEnabled()
    {
        return getSession().getBoolean(
            "framework", 131084);
    }

    private boolean isMethodsHeaderEnabled()
    {
        return enabler.getHandler().getBoolean(131074);
    }

    private boolean isExpiresParamEnabled()
    {
        return enabler.getHandler().getBoolean(131075);
    }

    private boolean isRportEnabled()
    {
        return getSession().getBoolean(
            "framework", 131092);
    }

    private boolean isRandomUinfoEnabled()
    {
        return getSession().getBoolean(
            "framework", 131091);
    }

    /**
     * True only when unregister-all and the Expires-header setting are both on, outside
     * SpecTable.isAccessVoip modes and SpecTable.isFmc modes with a spec index above 1;
     * recoverRegistration then removes all bindings before refreshing.
     */
    private boolean isRefreshOnlyMode()
    {
        int mode = getNetworkMode();
        if (SpecTable.isFmc(mode))
        {
            if (SpecTable.getSpecIndex(mode) > 1)
            {
                return false;
            }
        }
        if (SpecTable.isAccessVoip(mode))
        {
            return false;
        }
        return (isUnregisterAllEnabled() && isExpiresParamEnabled());
    }

    /**
     * Starts from the response's expires header value, 0 when absent, and lets the first matching
     * contact with a positive expires parameter override it. A contact matches through
     * matchesContact on local address 196612 and port 65538, or, with rport enabled, by exact
     * equality with the ContactKeeper address. Non-SIP URIs are skipped. Example: header 3600 and
     * a matching contact with expires=1200 give 1200; 0 or less falls back to configuration 65539.
     * A bus error returns -1.
     */
    private long parseExpiresHeader(SipResponse res)
    {
        long expires = 0;
        String local;
        int localPort;
        String received = null;
        int receivedPort = -1;

        try
        {
            local = getSession().getString(196612);
            localPort = getSession().getInt(65538);
            if (isRportEnabled())
            {
                received = contactKeeper.getAddress();
                receivedPort = contactKeeper.getPort();
            }
            if (log.isDebugEnabled())
            {
                log.debug("parseExpires: local=[" + local + ":" + localPort + "], " +
                        "received=[" + received + ":" + receivedPort + "]");
            }
            try
            {
                expires = res.getLongHeader(17301528);
                log.debug("Expires header value=[" + expires + "]");
            }
            catch (ConnectorException e)
            {
                log.debug("Expires header not found");
            }

            HeaderValue[] contacts = res.getHeaders(235274253);
            for (HeaderValue sh : (contacts != null ? contacts : new HeaderValue[0]))
            {
                Address contact = ((GenericHeader)sh).getInner();
                SipUri2 uri = contact.getURI();
                if (!uri.isSipUri())
                {
                    continue;
                }
                SipUri addr = (SipUri)uri;
                String taddr = addr.getHost();
                int tport = addr.getPort();
                if (!matchesContact(local, localPort, addr) &&
                    !(taddr.equals(received) && tport == receivedPort))
                {
                    log.debug("skip expires param. address=[" + taddr + ":" + tport + "]");
                    continue;
                }
                try
                {
                    long expires2 = contact.getIntParameter("expires", -1);
                    if (0 < expires2)
                    {
                        log.debug("found expires param value=[" + expires2 + "], address=[" + taddr + ":" + tport + "]");
                        expires = expires2;
                        break;
                    }
                }
                catch (Exception e)
                {
                    log.warn("failed to parse expires param", e);
                }
            }
            if (expires <= 0)
            {
                log.error("failed to retrieve expires value. use default " + "value.");
                expires = enabler.getHandler().getInt(65539);
            }
            return expires;
        }
        catch (IoFailureException e)
        {
            log.error("unexpected bus error", e);
            return -1;
        }
    }

    boolean hasRetryTimer() {return timers[T_RETRY] != null;}


    /**
     * Counts PEND_* states only; RECOVER, WAIT_* and REGISTERED are outside, and updateState keys
     * its API calls on this.
     */
    boolean isInRegisterFlow()
    {
        switch (state)
        {
            case S_PEND_INITIAL:
            case S_PEND_CLEAR:
            case S_PEND_REFRESH:
            case S_PEND_REMOVE:
            case S_PEND_DEREG:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns whether a retry task was pending, so the owner can tell whether it cancelled one.
     */
    boolean cancelRetryTimer()
    {
        if (timers[T_RETRY] == null) {return false;}
        cancelTimer(T_RETRY);
        return true;
    }

    /**
     * Drops everything locally without sending a deregister.
     */
    @Override
    public void release()
    {
        clearRegistrationState();
        updateState(S_IDLE);
    }

    @Override
    public void onPendingMessage(SipRequest req) throws ConnectorException
    {
        throw new ConnectorException("RegisterHandler never receives requests");
    }

    @Override
    public void onMessage(SipRequest req) throws ConnectorException
    {
        throw new ConnectorException("RegisterHandler never receives requests");
    }

    /**
     * Synchronized like the send methods, so responses do not interleave with state checks and
     * transitions. Provisional REGISTER responses are dropped before Via processing.
     */
    @Override
    public synchronized void onResponse(SipResponse res)
    {
        log.info("doResponse,res=[" + res + "]");
        int ec = res.getStatusCode3();
        if (ec < 200 && res.isRegister())
        {
            return;
        }
        // Via handling runs before dispatch so handleRegisterSuccess and parseExpiresHeader see
        // the current known address.
        if (isRportEnabled()) {processViaHeader(res);}
        try
        {
            if (1 != res.getMethodType())
            {
                String msg = "unexpected response. method=[" + res.getMethodType() + "]";
                log.warn(msg);
                throw new ConnectorException(msg);
            }
            else if (200 <= ec && ec < 300)
            {
                // Every 2xx except the one for the initial clear resets the retry policy with
                // onResult(0, -1).
                if (state != S_PEND_CLEAR)
                {
                    timing.onResult(0, -1);
                }
                handleSuccessResponse(res);
            }
            else if (ec == 401 || ec == 407)
            {
                handleUnauthorized(res);
            }
            else if (ec == 423)
            {
                handleMinExpires(res);
            }
            else {handleErrorResponse(res);}
        }
        catch (Exception e)
        {
            // Exceptions, including the one thrown for a non-REGISTER response, are only logged,
            // and state stays as it was.
            log.warn("Failed to process response", e);
        }
    }

    /**
     * Handles a send or transaction failure of a REGISTER. A failed first request or clear ends
     * the registration, with -3 reported as -5 and any other code as -2; a failed deregister ends
     * with -2. Removal and refresh failures keep the binding and wait for a retry, with the
     * refresh backoff derived from the failure code and the removal using the default.
     */
    @Override
    public void onFailure(int ecode, SipMessage msg)
    {
        if (msg.isResponse())
        {
            log.verbose("doSendError: unexpected message (response)");
            return;
        }

        SipRequest req = (SipRequest)msg;
        log.verbose("doSendError: ecode=[" + TransactionResult.resultName(ecode) + "], req=[" + req + "]");

        // state transition (first, second or final REGISTER)
        if (1 != req.getMethodType())
        {
            log.info("Unexpected request. method=[" + SipMethods.methodName(req.getMethodType()) + "]");
            return;
        }
        switch (state)
        {
            case S_PEND_INITIAL:
            case S_PEND_CLEAR:
            {
                if (ecode == -3)
                {
                    handleFatalError(-5);
                }
                else
                {
                    handleFatalError(-2);
                }
                break;
            }
            case S_PEND_DEREG:
            {
                handleFatalError(-2);
                break;
            }
            case S_PEND_REMOVE:
            {
                if (hasSkewTimer())
                {
                    cancelTimer(T_REFRESH);
                    startRetryTimer(T_SKEW, computeDefaultBackoff());
                }
                updateState(S_WAIT_REMOVE);
                notifyListener(101);
                break;
            }
            case S_PEND_REFRESH:
            {
                if (hasSkewTimer()) {startRetryTimer(T_SKEW, computeBackoff(ecode));}
                updateState(S_WAIT_REFRESH);
                notifyListenerWithText(101,
                    TransactionResult.resultName(ecode));
                break;
            }
            default:
            {
                log.info("Unexpected state. state=[" + state + "]");
                break;
            }
        }
    }

    /**
     * Accepts remove/deregister request for unregistering terminal.
     */
    protected void normalStop() throws IOException
    {
        // From REGISTERED a deregister is sent and its response finishes the stop; the WAIT states
        // have nothing in flight and end locally. PEND states only set stopRequested, so
        // handleSuccessResponse completes the stop. RECOVER falls to the unknown-state branch.
        switch (state)
        {
            case S_WAIT_REMOVE:
            case S_REGISTERED:
            case S_WAIT_REFRESH:
            {
                if (state == S_REGISTERED)
                {
                    sendDeregister();
                }
                else
                {
                    clearRegistrationState();
                    updateState(S_IDLE);
                }
                break;
            }
            case S_PEND_INITIAL:
            case S_PEND_CLEAR:
            case S_PEND_REFRESH:
            case S_PEND_REMOVE:
            {
                stopRequested = true;
                break;
            }
            case S_IDLE:
            case S_PEND_DEREG:
            case S_WAIT_DEREG:
            case S_INVALID:
            {
                log.info("normal stop is ignored. state=[" + StateNames.nameOf(state) + "]");
                break;
            }
            default:
            {
                log.error("unknown state. " + "state=[" + StateNames.nameOf(state) + "]");
                break;
            }
        }
    }

    /*
     * Refresh REGISTERED state
     */
    protected void refresh()
    {
        try
        {
            if (isRandomUinfoEnabled()) {generateRandomUinfo();}
            sendRefreshRegister();
        }
        catch (IllegalStateException e)
        {
            log.warn("refresh request is ignored", e);
        }
    }

    /*
     * Deregister immediately
     */
    protected void quickStop()
    {
        // Unlike normalStop, nothing waits for a response: in REGISTERED the deregister is sent
        // and teardown happens at once, and in pending or waiting states the request in flight is
        // abandoned. If the deregister cannot be sent, the state stays as sendDeregister left it,
        // WAIT_REFRESH.
        switch (state)
        {
            case S_IDLE:
            case S_INVALID:
                log.info("quick stop is ignored. state=[" + StateNames.nameOf(state) + "]");
                break;
            case S_REGISTERED:
                try
                {
                    sendDeregister();
                    clearRegistrationState();
                    updateState(S_IDLE);
                }
                catch (IOException e)
                {
                    log.warn("failed to send de-REGISTER");
                }
                break;
            case S_PEND_DEREG:
            case S_PEND_INITIAL:
            case S_PEND_CLEAR:
            case S_PEND_REFRESH:
            case S_PEND_REMOVE:
            case S_WAIT_DEREG:
            case S_WAIT_REFRESH:
            case S_WAIT_REMOVE:
            {
                clearRegistrationState();
                updateState(S_IDLE);
                break;
            }
            default:
            {
                log.error("unknown state. state=[" + StateNames.nameOf(state) + "]");
                break;
            }
        }
    }

    /**
     * recover the connection on trouble occurrence
     */
    protected void recover() throws IOException
    {
        // Pending and waiting states move to RECOVER and fall through to the REGISTERED branch,
        // because sendRefreshRegister and sendRemoveRegister both accept RECOVER. A first request
        // or clear in flight cannot be recovered here and only logs an error; RECOVER itself
        // reaches the default branch.
        switch (state) {
            case S_PEND_DEREG:
            case S_WAIT_DEREG:
            case S_INVALID:
            case S_IDLE:
                log.info("recover is ignored. state=[" + StateNames.nameOf(state) + "]");
                break;
            case S_WAIT_REMOVE:
            case S_WAIT_REFRESH:
            case S_PEND_REMOVE:
            case S_PEND_REFRESH:
            {
                updateState(S_RECOVER);
                // ~ fall-through
            }
            case S_REGISTERED:
            {
                try
                {
                    recoverRegistration();
                }
                catch (IOException e)
                {
                    log.warn("failed to recover. state=[" + StateNames.nameOf(state) + "]", e);
                    throw e;
                }
                break;
            }
            case S_PEND_INITIAL:
            case S_PEND_CLEAR:
            {
                log.error("CoreEnabler should stop/start RegHandler to "
                        + "recover. state=[" + StateNames.nameOf(state) + "]");
                break;
            }
            default:
            {
                log.error("unknown state. state=[" + StateNames.nameOf(state) + "]");
                break;
            }
        }
    }

    @Override
    public boolean accepts(SipRequest req)
    {
        return false;
    }

    /**
     * Valid only from IDLE. With unregister-all enabled, the first request is a wildcard clear in
     * PEND_CLEAR whose 2xx triggers sendInitialRegister; otherwise the initial REGISTER goes out
     * directly.
     */
    protected void startRegister() throws IOException
    {
        if (state != S_IDLE)
        {
            String msg = "illegal state. " + "state=[" + StateNames.nameOf(state) + "]";
            log.warn(msg);
            throw new IllegalStateException(msg);
        }
        if (isRandomUinfoEnabled()) {generateRandomUinfo();}
        if (isUnregisterAllEnabled())
        {
            // If the VoIP server supports removing multiple contact
            // binding feature, we removes all registered contacts
            // firstly.
            sendNetworkRegister();
        }
        else {sendInitialRegister();}
    }

    /**
     * With reg-id enabled, transaction-terminated error events are withheld from the base handler;
     * every other event is passed on.
     */
    @Override
    public void handleEvent(TransactionEvent ev)
    {
        boolean shouldNotify = true;
        if (isRegIdEnabled())
        {
            if (ev.getEventType() == TransactionEvent.EventType.Error)
            {
                TransactionEvent.ErrorSubType subType =
                    (TransactionEvent.ErrorSubType)ev.getSubType();
                if (subType == TransactionEvent.ErrorSubType.TXN_TERMINATED)
                {
                    shouldNotify = false;
                }
            }
        }
        if (shouldNotify)
        {
            super.handleEvent(ev);
        }
    }

    /**
     * Turns stack events into listener codes: 11 when a connector is added, and 12 when one is
     * removed or the stack stops. Removing a connector also cancels the refresh timer while a skew
     * task runs, leaving expiry and skew scheduled.
     */
    private class SessionAdapter implements EventHandler
    {
        @Override
        public void onSipOutboundStarted() {}

        @Override
        public void onSipOutboundStopped() {}

        @Override
        public void onStackStarted() {}

        @Override
        public void beforePingTask() {}

        @Override
        public void onStackStopped()
        {
            notifyListener(12);
        }

        @Override
        public void afterPingTask() {}

        @Override
        public void onPingFailed() {}

        @Override
        public void beforePongTimeoutTask() {}

        @Override
        public void afterPongTimeout() {}

        @Override
        public void onNoPongReceived() {}

        @Override
        public void beforeReceivingPong() {}

        @Override
        public void onConnectorAdded(String host, String address, Connector conn)
        {
            notifyListener(11);
        }

        @Override
        public void onConnectorRemoved(String controlSoc, String xmlStr, Connector conn)
        {
            // notify that the network is lost
            if (hasSkewTimer()) {cancelTimer(T_REFRESH);}
            notifyListener(12);
        }

        @Override
        public void afterReceivingPong() {}
    }

    SipSession getSipSession() {return session;}

    @Override
    public IdSetHeader getAllowedMethods() {return null;}
}
