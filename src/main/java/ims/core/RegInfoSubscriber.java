/*
 * Subscribes to registration-state information and turns received application/reginfo+xml bodies
 * into integer event codes for one Listener. Each session is created by replaceSubscription and
 * wrapped in a GuardedListener, so callbacks from a session that has since been replaced are
 * dropped. A notify body passes through parseDocument (SAX via ReginfoParser), acceptVersion,
 * extractContacts and mergeReginfo, in that order. The merged ServiceRegistry in reginfo is the
 * state these steps share, and resetRegistration clears it so that the next document counts as the
 * first. Most state-changing methods synchronize on this instance, which is also the lock
 * GuardedListener takes before forwarding a callback.
 */
package ims.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import sip.SipRequest;
import sip.SipResponse;

import sip.header.IdSetHeader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.content.Content;
import app.util2.LoggerFactory;
import callback.IoFailureException;
import log.Logger;
import sip.uri.SipUri2;
import subscription.MessageBody;
import subscription.SubscribeHandler;
import subscription.SubscriptionEvent;
import subscription.SubscriptionListener;
import subscription.SubscriptionSession;
import subscription.TerminatedEvent;

public class RegInfoSubscriber extends SubscribeHandler
  implements SubscriptionListener
{
  private static final Logger log5 = LoggerFactory.forClass(RegInfoSubscriber.class);
  private FrameworkEnabler engine;
  private SAXParserFactory parserFactory;
  /**
   * Set by the first onSubscribed after a start so that code 1 reaches the listener only once;
   * every stop, restart, reset and release clears it.
   */
  private boolean subscribed;
  private Listener listener;
  /**
   * Session currently owned; GuardedListener compares its own session against this by identity to
   * decide whether a callback still counts.
   */
  private SubscriptionSession subscription;
  /**
   * Merged state of all accepted documents; null until the first document is accepted, and again
   * after resetRegistration.
   */
  private ServiceRegistry reginfo;

  public RegInfoSubscriber(FrameworkEnabler eng, Listener adapter)
  {
    super("framework.core.reginfomgr", eng, 900, "reg", 3761L);
    this.subscribed = false;

    this.subscription = null;

    this.reginfo = null;

    this.engine = eng;
    this.listener = adapter;

    this.parserFactory = SAXParserFactory.newInstance();

    // ReginfoParser matches elements by namespace URI and local name, so without namespace
    // awareness no element would carry the reginfo namespace and every element would be skipped.
    this.parserFactory.setNamespaceAware(true);

    // Received documents must not pull in external entities
    for (String feature : new String[] {
        "http://xml.org/sax/features/external-general-entities",
        "http://xml.org/sax/features/external-parameter-entities" }) {
      // A parser that rejects a feature only logs it; construction continues with that feature
      // left at its default.
      try {
        this.parserFactory.setFeature(feature, false);
      } catch (ParserConfigurationException | SAXException e) {
        log5.debug("XML parser feature not supported: " + feature);
      }
    }
  }

  /**
   * Decides whether a parsed document may be applied; rejecting an out-of-order document restarts
   * the subscription and sends -3 if the restart fails. Example with current version 5: a received
   * 5 or lower is ignored; 6 is accepted; 7 is accepted only when isEnabled is true, otherwise the
   * gap of two forces a restart.
   */
  private synchronized boolean acceptVersion(ServiceRegistry st)
  {
    // With no state held yet, only a document whose isEnabled is true can serve as the base; any
    // other document forces a fresh subscription.
    if (this.reginfo == null) {
      if (!st.isEnabled()) {
        if (log5.isDebugEnabled()) {
          log5.debug("Unexpected partial state reginfo received,version=[" + st.getVersion() + "]");
        }

        try
        {
          restartSubscription();
        }
        catch (IOException ae) {
          log5.warn("Failed to re-create subscription", ae);
          notifyListener(-3, null);
        }

        return false;
      }

    }
    else {
      if (st.getVersion() <= this.reginfo.getVersion()) {
        if (log5.isDebugEnabled()) {
          log5.debug("ignore old version reginfo,current=[" + this.reginfo.getVersion() + "],received=[" + st.getVersion() + "]");
        }

        return false;
      }

      if ((st.getVersion() - 1 > this.reginfo.getVersion()) && (!st.isEnabled())) {
        if (log5.isDebugEnabled()) {
          log5.debug("Unexpected versioned reginfo received,version=[" + st.getVersion() + "]");
        }

        try
        {
          restartSubscription();
        }
        catch (IOException ae) {
          log5.warn("Failed to re-create subscription", ae);
          notifyListener(-3, null);
        }

        return false;
      }
    }

    return true;
  }

  /**
   * Detaches and removes the current session before creating a new one, so the old session's
   * GuardedListener stops matching and its late callbacks are dropped. The same local URI is
   * passed as all four createSubscription arguments.
   */
  private synchronized SubscriptionSession replaceSubscription()
  {
    SubscriptionSession t = this.subscription;
    if (t != null) {
      t.setListener(null);
      removeSubscription(this.subscription);
    }

    SipUri2 use = null;
    try {
      // The framework's value is preferred; if that call throws or returns null, the parent
      // handler's value is used instead.
      use = this.engine.getFramework().getLocalQuality(327681);
    } catch (IoFailureException ioe) {
      log5.warn("Failed to get default public udi", ioe);
    }

    if (use == null)
    {
      use = getParent().getHandler().getUri(327681);
    }

    this.subscription = createSubscription(use, use, use, 
      use);
    // Binding the wrapper to this exact session is what lets isCurrent tell older sessions apart
    // from this one.
    this.subscription.setListener(new GuardedListener(this, this.subscription));

    return this.subscription;
  }

  /**
   * Delivers an event code to the listener, if one is set; any Throwable the listener throws is
   * logged and swallowed so it never propagates into the subscription callbacks.
   */
  private void notifyListener(int action, SipResponse e) {
    if (this.listener != null)
      try
      {
        this.listener.onEvent(action, e);
      }
      catch (Throwable t)
      {
        log5.error("failed to notify event", t);
      }
  }

  private synchronized SubscriptionSession getSubscription()
  {
    return this.subscription; } 
  /**
   * Looks up the group keyed by the local URI string and derives the list that onNotify checks.
   * With isEnabled true: group found with no prior state gives its entries, group found with prior
   * state gives null, and no group gives an empty list. With isEnabled false: no group gives null,
   * a group of kind terminated gives an empty list, and any other group gives its entries.
   */
  private synchronized List<ServiceRegistry.ServiceEntry> extractContacts(ServiceRegistry st) { SipUri2 use = null;
    try {
      use = this.engine.getFramework().getLocalQuality(327681);
    } catch (IoFailureException ioe) {
      log5.warn("Failed to get default public udi", ioe);
    }

    if (use == null)
    {
      use = getParent().getHandler().getUri(327681);
    }

    ServiceRegistry.ServiceGroup p = st.getGroup(use.toString());
    if (st.isEnabled()) {
      if (p != null) {
        if (this.reginfo == null)
        {
          List<ServiceRegistry.ServiceEntry> q = new ArrayList<>();

          for (String id : p.getEntryNames()) {
            ServiceRegistry.ServiceEntry c = p.getEntry(id);

            if (isContactValid(c)) {
              q.add(c);
            }
          }
          return q;
        }
      } else return Collections.emptyList(); 
    } else {
      if (p == null) {
        return null;
      }
      // A terminated group counts as empty whatever entries it holds.
      if ("terminated".equals(p.getKind())) {
        return Collections.emptyList();
      }

      List<ServiceRegistry.ServiceEntry> q = new ArrayList<>();

      for (String id : p.getEntryNames()) {
        ServiceRegistry.ServiceEntry c = p.getEntry(id);

        if (isContactValid(c)) {
          q.add(c);
        }
      }
      return q;
    }

    // Reached only when isEnabled is true, the group exists and state is already held.
    return null; }

  /**
   * Accepts every entry, so both loops in extractContacts keep all entries of the group.
   */
  private boolean isContactValid(ServiceRegistry.ServiceEntry c) {
    return true;
  }

  /**
   * The first accepted document becomes the state as it is. Each later one moves the version
   * forward, adds unknown groups as whole objects, and adds each received entry into the existing
   * group object, whose own attributes are kept.
   */
  private synchronized void mergeReginfo(ServiceRegistry ste) {
    if (this.reginfo == null)
    {
      this.reginfo = ste;
    }
    else
    {
      this.reginfo.setVersion(ste.getVersion());

      for (String id : ste.getGroupNames()) {
        ServiceRegistry.ServiceGroup ep = this.reginfo.getGroup(id);

        if (ep == null) {
          // registration not known yet: take it over as a whole
          this.reginfo.addGroup(ste.getGroup(id));
        }
        else
        {
          ServiceRegistry.ServiceGroup new_ep = ste.getGroup(id);

          for (String u : new_ep.getEntryNames()) {
            ServiceRegistry.ServiceEntry c = new_ep.getEntry(u);

            ep.addEntry(c);
          }
        }
      }
    }
  }

  /**
   * Builds a new SAXParser from the shared factory on each call. Configuration, parse and read
   * failures are logged and return null, so onNotify drops the body. A document without a reginfo
   * element in the namespace also yields null, because the handler's registry is never set.
   */
  private ServiceRegistry parseDocument(byte[] content)
  {
    try
    {
      SAXParser parser = this.parserFactory.newSAXParser();
      ReginfoParser handler = new ReginfoParser();

      parser.parse(new ByteArrayInputStream(content), handler);

      return handler.getReginfo();
    }
    catch (ParserConfigurationException e)
    {
      log5.error("Failed to parse application/reginfo+xml document", e);
    }
    catch (SAXException e)
    {
      log5.error("Failed to parse application/reginfo+xml document", e);
    }
    catch (IOException e)
    {
      log5.error("Failed to parse application/reginfo+xml document", e);
    }

    return null;
  }

  /**
   * The three stop methods differ only in the session call they make: terminate here, quickStop
   * and stopNormally below. None of them clears the current session or the stored state.
   */
  @Override
  public synchronized void release()
  {
    this.subscribed = false;

    SubscriptionSession sub = getSubscription();
    if (sub != null)
      sub.terminate();
  }

  public synchronized void stopSubscription()
  {
    this.subscribed = false;

    SubscriptionSession sub = getSubscription();
    if (sub != null)
      sub.quickStop();
  }

  /**
   * Stops the current session normally, then clears the state and starts a replacement;
   * acceptVersion calls this for documents it cannot apply.
   */
  public synchronized void restartSubscription() throws IOException
  {
    terminateSubscription();

    resetRegistration();
  }

  /**
   * Clearing reginfo makes the next accepted document the new base, which acceptVersion then
   * requires to have isEnabled true.
   */
  public synchronized void resetRegistration() throws IOException
  {
    this.subscribed = false;

    this.reginfo = null;
    // A positive handler value overrides the expiry; zero or a negative value keeps whatever
    // expiry is already set.
    int ex = getParent().getHandler().getInt(65540);

    if (ex > 0) {
      setExpires(ex);
    }

    // The new session's callbacks reach this object only through its new GuardedListener.
    replaceSubscription().start(null);
  }

  public synchronized void terminateSubscription() throws IOException
  {
    this.subscribed = false;

    SubscriptionSession sub = getSubscription();
    if (sub != null)
      sub.stopNormally();
  }

  @Override
  public void onSendingResponse(SipResponse s)
  {
    if (log5.isInfoEnabled())
      log5.info("onSendingResponse");
  }

  @Override
  public void onSendingRequest(SipRequest s)
  {
    if (log5.isInfoEnabled())
      log5.info("onSendingRequest");
  }

  @Override
  public void onTerminated(TerminatedEvent s)
  {
    if (log5.isInfoEnabled()) {
      log5.info("onTerminated");
    }

    notifyListener(3, null);
  }

  @Override
  public synchronized void onNotify(MessageBody s) {
    if (log5.isDebugEnabled()) {
      log5.debug("onNotify");
    }

    Content body = s.getBody();

    // A missing body, or one of any other content type, is logged and ignored.
    if ((body == null) || (!body.getType().equals("application/reginfo+xml")))
    {
      log5.warn("Unexpected reginfo contents received");

      return;
    }

    ServiceRegistry st = parseDocument(body.getData());

    if (st == null) {
      return;
    }
    if (!acceptVersion(st)) {
      return;
    }
    // Must run before mergeReginfo, because extractContacts reads whether reginfo is still null
    // and the merge changes that.
    List<ServiceRegistry.ServiceEntry> q = extractContacts(st);

    mergeReginfo(st);

    // A null result reports nothing and a non-empty list reports nothing; only an empty list sends
    // code 4.
    if ((q != null) && (q.isEmpty()))
    {
      notifyListener(4, null);
    }
  }
  @Override
  public void onUnsubscribed() {
    if (log5.isInfoEnabled()) {
      log5.info("onUnsubscribed");
    }
    notifyListener(2, null);
  }

  @Override
  public void onEvent(SubscriptionEvent e) {
    if (log5.isInfoEnabled()) {
      log5.info("onSubscriptionEvent");
    }

    int type = e.getType();

    // Types 6, 13 and 8 are reported as -3 with no response. Type 9 is reported as -1 carrying the
    // event data, which the cast requires to be a SipResponse. Any other type is only logged.
    if ((type == 6) || (type == 13) || 
      (type == 8)) {
      notifyListener(-3, null);
    }
    else if (type == 9) {
      notifyListener(-1, 
        (SipResponse)e.getData());
    }
  }

  @Override
  public synchronized void onSubscribed() {
    if (log5.isInfoEnabled()) {
      log5.info("onSubscribed");
    }
    // Only the first subscribed callback after a start reaches the listener; later ones are
    // ignored until a stop or reset clears the flag.
    if (!this.subscribed) {
      this.subscribed = true;

      if (this.listener != null)
        try {
          this.listener.onEvent(1, null);
        }
        catch (Throwable t) {
          log5.error("failed to notify event", t);
        }
    }
  }

  /**
   * Returns the parent's allowed methods only while the engine has an active registration, and an
   * empty set otherwise.
   */
  @Override
  public IdSetHeader getAllowedMethods()
  {
    if (this.engine.hasActiveRegistration()) {
      return super.getAllowedMethods();
    }

    return new IdSetHeader();
  }

  /**
   * Sits between one session and the owner, forwarding each callback only while that session is
   * still the owner's current one. The check and the forwarded call both run under the owner's
   * lock, so a callback cannot run while replaceSubscription is swapping the session.
   */
  private static final class GuardedListener
    implements SubscriptionListener
  {
    private RegInfoSubscriber owner;
    private SubscriptionSession subscription;

    private GuardedListener(RegInfoSubscriber rs, SubscriptionSession su)
    {
      this.owner = rs;
      this.subscription = su;
    }

    /**
     * Compares by identity, so an older wrapper never matches a session created after it.
     */
    private boolean isCurrent(SubscriptionSession su)
    {
      return this.owner.getSubscription() == su;
    }

    @Override
    public void onSendingResponse(SipResponse s)
    {
      synchronized (this.owner) {
        if (isCurrent(this.subscription))
          this.owner.onSendingResponse(s);
      }
    }

    @Override
    public void onSendingRequest(SipRequest s)
    {
      synchronized (this.owner) {
        if (isCurrent(this.subscription))
          this.owner.onSendingRequest(s);
      }
    }

    @Override
    public void onTerminated(TerminatedEvent s)
    {
      synchronized (this.owner) {
        if (isCurrent(this.subscription))
          this.owner.onTerminated(s);
      }
    }

    @Override
    public void onNotify(MessageBody s)
    {
      synchronized (this.owner) {
        if (isCurrent(this.subscription))
          this.owner.onNotify(s);
      }
    }

    @Override
    public void onUnsubscribed() {
      synchronized (this.owner) {
        if (isCurrent(this.subscription))
          this.owner.onUnsubscribed();
      }
    }

    @Override
    public void onEvent(SubscriptionEvent e) {
      synchronized (this.owner) {
        if (isCurrent(this.subscription))
          this.owner.onEvent(e);
      }
    }

    @Override
    public void onSubscribed() {
      synchronized (this.owner) {
        if (isCurrent(this.subscription))
          this.owner.onSubscribed();
      }
    }
  }

  /**
   * SAX handler that builds one ServiceRegistry per document. The reginfo, registration and
   * contact start tags open a registry, a group and an entry. End tags attach a finished entry to
   * the open group and a finished group to the registry. A contact outside an open registration,
   * or a registration seen before the reginfo element, is dropped at its end tag. Elements from
   * other namespaces are skipped.
   */
  public class ReginfoParser extends DefaultHandler
  {
    private ServiceRegistry reginfo;
    private ServiceRegistry.ServiceGroup registration;
    private ServiceRegistry.ServiceEntry contact;
    private boolean inUri;
    /**
     * Collects uri text across characters calls; cleared at each uri start tag.
     */
    private final StringBuilder uriText = new StringBuilder();

    /**
     * A missing id, state or event attribute throws IllegalArgumentException. Numeric attributes
     * that fail to parse are logged and left unset on the entry.
     */
    private ServiceRegistry.ServiceEntry parseContact(Attributes atts)
    {
      String id = atts.getValue("id");
      if (id == null) {
        throw new IllegalArgumentException("id attribute of contact element not exist");
      }
      String state = atts.getValue("state");
      if (state == null) {
        throw new IllegalArgumentException("state attribute of contact element not exist");
      }
      String value = atts.getValue("event");
      if (value == null) {
        throw new IllegalArgumentException("event attribute of contact element not exist");
      }
      ServiceRegistry.ServiceEntry result = new ServiceRegistry.ServiceEntry(id.trim(), state.trim(), value.trim());

      long l = 0L;
      value = atts.getValue("duration-registered");
      if (value != null) {
        try {
          l = Long.parseLong(value.trim());
          result.setCreatedAt(l);
        } catch (NumberFormatException nfe) {
          RegInfoSubscriber.log5.warn("Illegal duration-registered attribute of contact");
        }
      }
      value = atts.getValue("expires");
      if (value != null) {
        try {
          l = Long.parseLong(value.trim());
          result.setUpdatedAt(l);
        } catch (NumberFormatException nfe) {
          RegInfoSubscriber.log5.warn("Illegal expires attribute of contact");
        }
      }

      // Uses setUpdatedAt just as expires does, so when both attributes parse, the retry-after
      // value is the one kept.
      value = atts.getValue("retry-after");
      if (value != null) {
        try {
          l = Long.parseLong(value.trim());
          result.setUpdatedAt(l);
        } catch (NumberFormatException nfe) {
          RegInfoSubscriber.log5.warn("Illegal retry-after attribute of contact");
        }
      }

      value = atts.getValue("cseq");
      if (value != null) {
        try {
          l = Long.parseLong(value.trim());
          result.setDeadline(l);
        } catch (NumberFormatException nfe) {
          RegInfoSubscriber.log5.warn("Illegal cseq attribute of contact");
        }
      }

      value = atts.getValue("q");
      if (value != null) {
        result.setUri(value.trim());
      }
      value = atts.getValue("callid");
      if (value != null) {
        result.setHost(value.trim());
      }
      return result;
    }

    /**
     * A missing version becomes -1, while a malformed one throws. For example, state " partial "
     * with version "3" yields version 3 and isFull false.
     */
    private ServiceRegistry parseReginfo(Attributes atts) {
      String value = atts.getValue("version");
      int version = 0;
      if (value != null) {
        try {
          version = Integer.parseInt(value.trim());
        }
        catch (NumberFormatException ne) {
          throw new IllegalArgumentException("Illegal version attribute in reginfo element");
        }
      }
      else
      {
        version = -1;
      }
      String st = atts.getValue("state");
      // Because && binds tighter than ||, this rejects a null state and any value that trims to
      // neither full nor partial.
      if ((st == null) || (!("full".equals(st.trim()))) && (!("partial".equals(st.trim()))))
      {
        throw new IllegalArgumentException("Illegal state attribute in reginfo element");
      }

      boolean isFull = "full".equals(st.trim());

      return new ServiceRegistry(version, isFull);
    }

    /**
     * All three attributes, aor, id and state, are required; their values are stored trimmed.
     */
    private ServiceRegistry.ServiceGroup parseRegistration(Attributes atts) {
      String aor = atts.getValue("aor");
      if (aor == null) {
        throw new IllegalArgumentException("aor attribute of registration element not exist");
      }
      String id = atts.getValue("id");
      if (id == null) {
        throw new IllegalArgumentException("id attribute of registration element not exist");
      }
      String state = atts.getValue("state");
      if (state == null) {
        throw new IllegalArgumentException("state attribute of registration element not exist");
      }

      ServiceRegistry.ServiceGroup p = new ServiceRegistry.ServiceGroup(aor.trim(), id.trim(), state.trim());

      return p;
    }

    private ServiceRegistry.ServiceEntry getContact()
    {
      return this.contact; } 
    private ServiceRegistry getReginfo() { return this.reginfo; } 
    private ServiceRegistry.ServiceGroup getRegistration() { return this.registration; }

    private void setContact(ServiceRegistry.ServiceEntry c) {
      this.contact = c; } 
    private void setReginfo(ServiceRegistry st) { this.reginfo = st; } 
    private void setRegistration(ServiceRegistry.ServiceGroup p) { this.registration = p; }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (this.inUri) {
        ServiceRegistry.ServiceEntry c = getContact();

        if (c != null) {
          this.uriText.append(ch, start, length);
          String uri = this.uriText.toString();

          c.setPath(uri);
        }
      }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
    {
      if (!("urn:ietf:params:xml:ns:reginfo".equals(namespaceURI))) {
        return;
      }
      if ("registration".equals(localName)) {
        ServiceRegistry st = getReginfo();
        if (st != null) {
          ServiceRegistry.ServiceGroup p = getRegistration();
          if (p != null) {
            st.addGroup(p);
          }
        }
        // Cleared even when nothing was added, so later contacts cannot attach to a registration
        // that has already closed.
        setRegistration(null);
      } else if ("contact".equals(localName)) {
        ServiceRegistry.ServiceGroup p = getRegistration();
        if (p != null) {
          ServiceRegistry.ServiceEntry c = getContact();
          if (c != null) {
            p.addEntry(c);
          }
        }
        // Cleared so that uri text after this point has no contact to update.
        setContact(null);
      } else if ("uri".equals(localName)) {
        this.inUri = false;
      }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
    {
      if (!("urn:ietf:params:xml:ns:reginfo".equals(namespaceURI))) {
        return;
      }
      if ("reginfo".equals(localName)) {
        ServiceRegistry st = parseReginfo(atts);

        setReginfo(st);
      } else if ("registration".equals(localName)) {
        ServiceRegistry.ServiceGroup p = parseRegistration(atts);
        setRegistration(p);
      } else if ("contact".equals(localName)) {
        ServiceRegistry.ServiceEntry c = parseContact(atts);
        setContact(c);
      } else if ("uri".equals(localName)) {
        this.inUri = true;
        // Reset so that a second uri element in the same contact replaces the first path instead
        // of extending it.
        this.uriText.setLength(0);
      }
    }
  }

  /**
   * Receives the codes this class sends: 1 first subscribed, 2 unsubscribed, 3 terminated, 4 empty
   * contact list, -1 event type 9 with its SipResponse, and -3 for event types 6, 8 and 13 or a
   * failed restart. The response is null for every code except -1.
   */
  public static abstract interface Listener
  {
    public abstract void onEvent(int event, SipResponse response);
  }
}
