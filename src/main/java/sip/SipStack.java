/*
 * Builds a layered SIP stack from an OutboundFlowManager (clientTransactions), a
 * TransactionManager (serverTransactions) and a TransactionLayer (registrations), all linked
 * through one TransactionContext, the inner DefaultRouter. The router passes requests and events
 * up from the client layer to the server layer to registrations, and passes responses down in the
 * reverse order. Opening or closing transports, and clearing transactions, push the client layer's
 * current local URIs to every registration session. The protected create* factories let a subclass
 * replace any layer, the router or the config.
 */
package sip;

import app.util2.LoggerFactory;
import java.io.IOException;
import java.net.Socket;
import java.util.Set;
import java.util.Timer;
import log.Logger;
import net.dravelix.Acceptor;
import net.dravelix.Connector;
import net.dravelix.ConnectorId;
import sip.uri.SipUri;

public class SipStack
{
  private static Logger LOG                = LoggerFactory.forClass(SipStack.class);
  /**
   * Runs as a daemon thread, so it does not keep the JVM alive.
   */
  private static Timer  timer              = new Timer("sipstacktimer", true);

  private StackConfig   config             = null;
  private OutboundFlowManager clientTransactions;
  private TransactionManager    serverTransactions;
  private TransactionLayer      registrations;
  private TransactionContext           router;

  public SipStack()
  {
    LOG.info("creating SIP stack");
    // Each layer factory calls getConfig, which creates the config on first use, so all three
    // layers get the same StackConfig instance. The router is created last and set on each layer
    // afterwards.
    this.clientTransactions = createClientTransactions();
    this.serverTransactions = createServerTransactions();
    this.registrations = createRegistrations();
    this.router = createRouter();

    // All three layers share the one router, whose getMessageHandler and getEventHandler map each
    // layer to its neighbour.
    this.clientTransactions.setContext(this.router);
    this.serverTransactions.setContext(this.router);
    this.registrations.setContext(this.router);
  }

  /**
   * Hands every registration session the current set of local URIs from the client layer.
   */
  private synchronized void notifyRegistrations()
  {
    for (SipSessionBase registration : registrations.getTransactions())
      registration.setListeners(clientTransactions.getLocalUris());
  }

  protected TransactionLayer createRegistrations()
  {
    return new SipMessageRouter(getConfig());
  }

  protected TransactionManager createServerTransactions()
  {
    return new TransactionManager(getConfig());
  }

  /**
   * An IOException from addTransport propagates before anything starts. On success the acceptor is
   * started and registrations are refreshed, and the caller's id is paired with the acceptor in
   * the returned ProxyParams.
   */
  public synchronized ProxyParams openConnection(int id, String host, int port, int transport) throws IOException
  {
      Acceptor acceptor = clientTransactions.addTransport(host, port, transport);
      acceptor.start();
      notifyRegistrations();
      return new ProxyParams(id, acceptor);
  }

  protected OutboundFlowManager createClientTransactions()
  {
    return new OutboundFlowManager(getConfig());
  }

  /**
   * Not synchronized; creates the config on the first call and returns that same instance
   * afterwards.
   */
  public StackConfig getConfig()
  {
    if (config == null)
      config = createConfig();
    return config;
  }

  protected synchronized TransactionLayer getRegistrations()
  {
    return registrations;
  }

  protected synchronized TransactionManager getServerTransactions()
  {
    return serverTransactions;
  }

  protected synchronized OutboundFlowManager getClientTransactions()
  {
    return clientTransactions;
  }

  /**
   * transport == -1 removes every connector and acceptor. Otherwise only connectors whose getMode,
   * and acceptors whose getBacklog, equal transport are removed. Every socket from getOpenSockets
   * is then closed whatever its transport, close errors are ignored, and registrations are
   * refreshed.
   */
  public synchronized void closeConnections(int transport)
  {
    for (Connector connector : this.clientTransactions.getConnectors())
    {
      if ((transport != -1) && (connector.getMode() != transport))
        continue;
      this.clientTransactions.removeConnector(connector);
    }
    for (Acceptor acceptor : this.clientTransactions.getAcceptors())
    {
      if ((transport != -1) && (acceptor.getBacklog() != transport))
        continue;
      this.clientTransactions.removeAcceptor(acceptor);
    }
    for (Socket socket : this.clientTransactions.getOpenSockets())
    {
      if (LOG.isDebugEnabled())
        LOG.debug("closing socket,socket=[" + socket + "]");
      try
      {
        socket.close();
      } catch (Exception localException)
      {
      }
    }
    notifyRegistrations();
  }

  public synchronized void sendRaw(ConnectorId connectorId, String host, int port)
  {
    this.clientTransactions.setOutboundTarget(connectorId, host, port);
  }

  public synchronized void sendTo(String host, int port, int ttl)
  {
    clientTransactions.setLocalEndpoint(host, port, ttl);
  }

  /**
   * Works on a clone, adds an empty "lr" parameter, and for a secure URI sets transport=tcp before
   * the clone becomes the outbound proxy.
   */
  public synchronized void register(SipUri uri)
  {
    SipUri fixedUri = (SipUri) uri.clone();
    fixedUri.setParameter("lr", "");
    if (uri.isSecure())
      fixedUri.setParameter("transport", "tcp");
    this.registrations.setOutboundProxy(fixedUri);
  }

  /**
   * Like register, but adds transport=tls only when the URI is not already secure, and sets the
   * secure outbound proxy instead.
   */
  public synchronized void registerTls(SipUri uri)
  {
    SipUri fixedUri = (SipUri) uri.clone();
    fixedUri.setParameter("lr", "");
    if (!uri.isSecure())
      fixedUri.setParameter("transport", "tls");
    this.registrations.setSecureOutboundProxy(fixedUri);
  }

  public void addSipListener(EventHandler handler)
  {
    this.clientTransactions.setCallbacks(handler);
  }

  public void setListener(TransactionObserver transactionObserver)
  {
    this.serverTransactions.setTransactionObserver(transactionObserver);
  }

  /**
   * Transactions are cleared first; then the registration and server layers are stopped and the
   * client layer closes everything it holds.
   */
  public void stop()
  {
    clearTransactions();
    getRegistrations().stop();
    getServerTransactions().stop();
    getClientTransactions().closeAll();
  }

  /**
   * A layer whose factory returned null is skipped here. The registrations are refreshed
   * afterwards with the client layer's local URIs.
   */
  public void clearTransactions()
  {
    TransactionLayer theRegistrations = getRegistrations();
    if (theRegistrations != null)
      theRegistrations.clear();

    clearServerTransactions();

    OutboundFlowManager theClientTransactions = getClientTransactions();
    if (theClientTransactions != null)
      theClientTransactions.clear();
    notifyRegistrations();
  }

  public void clearServerTransactions()
  {
    TransactionManager theServerTransactions = getServerTransactions();
    if (theServerTransactions != null)
      theServerTransactions.clear();
  }

  protected StackConfig createConfig()
  {
    return new TransactionConfig();
  }

  protected TransactionContext createRouter()
  {
    return new DefaultRouter();
  }

  private class DefaultRouter implements TransactionContext {
    @Override
    public Set<SipUri> getTransportTypes() {
      // The transport types reported are the client layer's local URIs.
      return getClientTransactions().getLocalUris();
    }

    @Override
    public MessageHandler getEventHandler(TransactionEvent event, MessageHandler receiver)
    {
      if (receiver == SipStack.this.getClientTransactions())
        return SipStack.this.getServerTransactions();
      if (receiver == SipStack.this.getServerTransactions())
        return SipStack.this.getRegistrations();
      return null;
    }

    @Override
    public MessageHandler getMessageHandler(boolean request, SipMessage message, MessageHandler receiver) {
      if (request) {
        if (receiver == SipStack.this.getClientTransactions())
          return SipStack.this.getServerTransactions();
        if (receiver == SipStack.this.getServerTransactions())
          return SipStack.this.getRegistrations();
      } else {
        if (receiver == SipStack.this.getRegistrations())
          return SipStack.this.getServerTransactions();
        if (receiver == SipStack.this.getServerTransactions()) {
          return SipStack.this.getClientTransactions();
        }
      }
      return null;
    }
  }
}
