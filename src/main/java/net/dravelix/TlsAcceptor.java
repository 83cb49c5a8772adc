/*
 * Listens for TLS connections on a server socket and hands each accepted socket, wrapped as a
 * TlsConnector, to the listener kept by the base class. open picks a socket factory (the platform
 * default, or one built from a key store by createFactory), bind creates and binds the server
 * socket, and start launches one thread running AcceptLoop. The open and accepting flags are read
 * and written only under the instance lock, which start, close, isClosed and isAccepting share
 * with the loop. close clears both flags and closes the socket, which makes a blocked accept fail
 * so the loop exits.
 */
package net.dravelix;

import app.util2.LoggerFactory;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import log.Logger;

public class TlsAcceptor extends AbstractAcceptor {

  private static Logger log = LoggerFactory.forClass(TlsAcceptor.class);
  private Thread acceptorThread;
  /**
   * True from construction until the first close; once false the accept loop stops and later close
   * calls only log.
   */
  private boolean open = true;
  /**
   * Set by start after the thread is launched; while false the loop polls once a second instead of
   * accepting.
   */
  private boolean accepting = false;
  private AcceptLoop acceptor = new AcceptLoop();
  private ServerSocket serverSocket;

  protected TlsAcceptor(ServerSocket serverSocket, InetAddress address, int port) {
    super(address, port, "tls");
    this.serverSocket = serverSocket;
  }

  /**
   * Close failures are only logged at debug level, so this never throws.
   */
  private static void closeSocket(ServerSocket socket) {
    if (socket != null) {
      try {
        socket.close();
      } catch (Exception e) {
        if (log.isDebugEnabled()) {
          log.debug("Failed to close server socket", e);
        }
      }
    }
  }

  private static ServerSocketFactory createServerSocketFactory(boolean trustAllCertificates)
      throws IOException {
    if (trustAllCertificates) {
      return TlsAcceptor.createTrustAllFactory();
    } else {
      return SSLServerSocketFactory.getDefault();
    }
  }

  private static ServerSocketFactory createTrustAllFactory() throws IOException {
    try {
      TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return null;
        }
      } };

      return createFactory(trustManagers);

    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug("Failed to initialize TLS socket for debugging", e);
      }
      if (e instanceof IOException) {
        throw (IOException) e;
      }

      log.error("Failed to initialize TLS socket", e);
      throw new IOException("Failed to initialize TLS socket");
    }
  }

  /**
   * Builds key managers from a BKS store when the platform's default key store type is BKS,
   * otherwise from a JKS store with the SunX509 algorithm, and combines them with the given trust
   * managers in a TLS context. The same password both loads the store and unlocks its keys, so the
   * store and its keys must share it.
   */
  private static ServerSocketFactory createFactory(TrustManager[] trustManagers) throws IOException {
    try {

      KeyManagerFactory kmf;
      if ("BKS".equals(KeyStore.getDefaultType())) {
        KeyStore keyStore = KeyStore.getInstance("BKS");
        keyStore.load(KeyStoreHolder.openKeyStore(), KeyStoreHolder.getPassword());
        kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KeyStoreHolder.getPassword());
      } else {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(KeyStoreResource.openKeyStream(),
            KeyStoreResource.getPassword());
        kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, KeyStoreResource.getPassword());

      }
      SSLContext ctx = SSLContext.getInstance("TLS");

      // A null random source makes the context use the default SecureRandom.
      ctx.init(kmf.getKeyManagers(), trustManagers, null);
      return ctx.getServerSocketFactory();
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug("Failed to initialize TLS socket for debugging", e);
      }
      // An IOException, such as one from loading the store, passes through unchanged; any other
      // failure is logged and replaced by an IOException that carries only a message.
      if (e instanceof IOException) {
        throw (IOException) e;
      }

      log.error("Failed to initialize TLS socket", e);
      throw new IOException("Failed to initialize TLS socket");
    }
  }

  private synchronized boolean isAccepting() {
    return accepting;
  }

  /**
   * A null host binds to every local address, and port 0 asks the system for a free port; either
   * way the acceptor is built from the address and port read back after binding.
   */
  public static TlsAcceptor bind(ServerSocketFactory factory, String host, int port)
      throws IOException {

    log.info(
        new StringBuilder().append("opening server socket, IP address = \"").append(host)
            .append("\", port = \"").append(port).append("\"").toString());

    ServerSocket socket = null;

    if (host == null) {
      // A backlog below 1 lets the socket implementation choose its own queue length.
      socket = factory.createServerSocket(port, -1, null);
    } else {
      socket = factory.createServerSocket(port, -1, InetAddress.getByName(host));
    }

    // Read from the bound socket so the acceptor records the real address and port rather than the
    // requested ones.
    InetAddress localAddress = socket.getInetAddress();
    int localPort = socket.getLocalPort();

    log.info(
        new StringBuilder().append("server socket bound, IP address = \"").append(localAddress)
            .append("\", port = \"").append(localPort).append("\"").toString());

    return new TlsAcceptor(socket, localAddress, localPort);
  }

  public static TlsAcceptor open(boolean trustAllCertificates, String host, int port)
      throws IOException {
    return bind(createServerSocketFactory(trustAllCertificates), host, port);
  }

  /**
   * The thread name includes toString() so logs and thread dumps show which acceptor the thread
   * serves.
   */
  private synchronized void startAcceptor() {
    acceptorThread = new Thread(acceptor,
        new StringBuilder().append("TLS Acceptor[").append(toString()).append("]").toString());
    acceptorThread.start();
  }

  @Override
  public String getTransportName() {
    return "tls";
  }

  @Override
  public int getBacklog() {
    return 2;
  }

  /**
   * Runs under the instance lock, so it cannot interleave with start; a second call only logs.
   */
  @Override
  public synchronized void close() {
    log.info(
        new StringBuilder().append("closing server socket, IP address = \"").append(getHost())
            .append("\", port = \"").append(getPort()).append("\"").toString());
    if (open) {
      accepting = false;
      open = false;
      // Closing the socket is what unblocks a thread waiting in accept; clearing the flags alone
      // would leave it blocked until the next client arrived.
      closeSocket(serverSocket);
    } else if (log.isDebugEnabled()) {
      log.debug(new StringBuilder().append("server socket already closed,address=[").append(toString())
          .append("]").toString());
    }
  }

  public synchronized boolean isClosed() {
    return !open;
  }

  @Override
  public synchronized void start() {
    // acceptorThread is never reset, so any later start, even after close, only logs.
    if (acceptorThread == null) {
      startAcceptor();
      if (log.isDebugEnabled()) {
        log.debug(new StringBuilder().append("acceptor started,socket=[").append(toString())
            .append("] ").toString());
      }

      // Set after the thread is started, so the loop may see false first and sleep up to one
      // second before its first accept.
      accepting = true;
    } else {
      if (log.isDebugEnabled()) {
        log.debug(new StringBuilder().append("acceptor already started,address=[").append(toString())
            .append("]").toString());
      }
    }
  }

  private class AcceptLoop implements Runnable {

    @Override
    public void run() {
      log.info("Accepting TLS connection [" + TlsAcceptor.this.getHost() + ":"
          + TlsAcceptor.this.getPort() + "]");
      // Each flag check takes the lock briefly; accept itself runs without it, so close can
      // proceed while this thread waits.
      while (!TlsAcceptor.this.isClosed()) {
        if (TlsAcceptor.this.isAccepting()) {
          Socket message = null;
          try {
            // Blocks until a client connects or the server socket is closed.
            message = TlsAcceptor.this.serverSocket.accept();
            SocketAddress remote = message.getRemoteSocketAddress();

            if (TlsAcceptor.log.isDebugEnabled()) {
              TlsAcceptor.log.debug("accept TLS connection,address=[" + remote + "]");
            }

            ConnectorListener listener = TlsAcceptor.this.getListener();

            if (listener != null) {
              // wrap performs the TLS handshake on this thread, so the next accept waits until
              // that handshake finishes or fails.
              listener.onConnector(TlsConnector.wrap(message));
            }

          } catch (Throwable e) {
            // If the failure came after accept, only that client socket is closed and the loop
            // goes on; if accept itself failed while the acceptor is still open, the whole
            // acceptor is closed, which ends the loop.
            TlsAcceptor.log.warn("Connection interrupted", e);
            if (message != null) {
              try {
                message.close();
              } catch (IOException ignored) {
              }
            } else if (!TlsAcceptor.this.isClosed()) {
              TlsAcceptor.this.close();
            }
          }
        } else {
          TlsAcceptor.this.sleepQuietly(1000L);
        }
      }
      TlsAcceptor.log.info(
          "TLS acceptor terminated,socket=[" + TlsAcceptor.this + "]");
    }
  }

}
