/*
 * Wraps a TLS socket, either accepted by TlsAcceptor through wrap or opened by connect, as a
 * connector whose streams are the socket's own. The constructor runs the TLS handshake at once, so
 * a connector exists only after its handshake has succeeded. While a handshake is in progress the
 * socket sits in the shared activeSockets list, which getActiveSockets copies. Failures from
 * socket calls are rethrown unchanged through rethrow, even where the method does not declare
 * them.
 */
package net.dravelix;

import app.util2.LoggerFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import log.Logger;

public class TlsConnector extends AbstractConnector {

  private static final Logger log = LoggerFactory.forClass(TlsConnector.class);
  private Socket socket;
  /**
   * True for sockets opened by connect, false for those wrapped after accept.
   */
  private boolean outbound;
  /**
   * Shared by all instances and guarded by synchronizing on the list itself.
   */
  private static List<Socket> activeSockets = new ArrayList<Socket>();

  protected TlsConnector(Socket socket, InetAddress localAddress, int localPort,
      InetAddress remoteAddress, int remotePort, boolean outbound) throws IOException {
    super("tls", localAddress, localPort, remoteAddress, remotePort);
    this.socket = socket;
    this.outbound = outbound;

    // The socket is listed only while its handshake runs: added before startHandshake and removed
    // in finally, whether the handshake succeeds or throws.
    try {
      synchronized(activeSockets) {
        activeSockets.add(socket);
      }
      // Sockets from a plain factory skip the handshake and are wrapped as they are.
      if (socket instanceof SSLSocket) {
       ((SSLSocket)socket).startHandshake();
      }

      if (log.isDebugEnabled() && socket instanceof SSLSocket) {
        SSLSession session = ((SSLSocket) socket).getSession();
        log.debug(new StringBuilder().append("tls connector created,cipher_suite=[").append(session.getCipherSuite()).append("],")
                .append("peer_host=[").append(session.getPeerHost()).append("],").append("peer_port=[").append(session.getPeerPort()).append("]")
                .append(",protocol=[").append(session.getProtocol()).append("]").toString());
      }
    }
    finally {
      synchronized(activeSockets) {
        activeSockets.remove(socket);
      }
    }
  }

  /**
   * Reads both endpoints from an already connected socket, as returned by accept.
   */
  public static TlsConnector wrap(Socket socket) throws IOException {
    InetAddress localAddress = socket.getLocalAddress();
    int localPort = socket.getLocalPort();
    InetAddress remoteAddress = socket.getInetAddress();
    int remotePort = socket.getPort();

    return new TlsConnector(socket, localAddress, localPort, remoteAddress, remotePort, false);
  }

  private static SocketFactory createSocketFactory(boolean trustAllCertificates) {
    if (trustAllCertificates) {
      return TlsConnector.createTrustAllSocketFactory();
    }
    else {
      return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
  }

  private static SSLSocketFactory createTrustAllSocketFactory() {
    try {
      TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {

        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] arg0, String arg1) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return null;
        }
      } };

      SSLContext sslcontext = SSLContext.getInstance("TLS");
      sslcontext.init(null, trustManagers, null);

      return sslcontext.getSocketFactory();
    } catch(Exception e) {
      if (log.isDebugEnabled()) {
        log.debug("Failed to initialize TLS socket", e);
      }
      if (e instanceof IOException) {
        throw rethrow(e);
      }
      else {
        throw rethrow(new IOException("Failed to initialize TLS socket"));
      }
    }
  }

  /**
   * Returns a copy taken under the lock, so callers can iterate it while handshakes add and remove
   * entries.
   */
  public static List<Socket> getActiveSockets() {
    synchronized(activeSockets) {
      return new ArrayList(activeSockets);
    }
  }

  /**
   * Creates an unconnected socket so cipher suites and traffic class can be set before connecting.
   * A null or empty cipher list keeps the factory defaults, and a traffic class outside 0 to 255,
   * such as -1, is left unset. A negative timeout connects with no limit; otherwise the value in
   * milliseconds bounds the connect.
   */
  public static TlsConnector connect(SocketFactory sf, String[] enabledCipherSuites,
      SocketAddress localAddress, SocketAddress remoteAddress, int timeout, int trafficClass) {
    Socket socket = null;
    try {
      socket = sf.createSocket();

      if (socket instanceof SSLSocket && enabledCipherSuites != null
          && enabledCipherSuites.length > 0) {
        ((SSLSocket) socket).setEnabledCipherSuites(enabledCipherSuites);

      }

      if (trafficClass >= 0x00 && trafficClass <= 0xFF) {
        socket.setTrafficClass(trafficClass);
      }

      // Binding to a null address picks an ephemeral port and a local address chosen by the
      // system.
      socket.bind(localAddress);
      if (timeout < 0) {
        socket.connect(remoteAddress);
      } else {
        socket.connect(remoteAddress, timeout);
      }

      InetAddress localAddr = socket.getLocalAddress();
      int localPort = socket.getLocalPort();

      InetAddress remoteAddr = socket.getInetAddress();
      int remotePort = socket.getPort();

      // The current read timeout is saved so the timeout given here applies only to the handshake
      // in the constructor and is restored afterwards.
      int soTimeout = socket.getSoTimeout();
      try {
        // a negative timeout means no timeout
        socket.setSoTimeout(Math.max(timeout, 0));

        // For example, timeout 5000 lets each handshake read wait 5 seconds, while -1 becomes 0,
        // which means reads wait without limit.
        return new TlsConnector(socket, localAddr, localPort, remoteAddr, remotePort, true);
      }
      finally {
        socket.setSoTimeout(soTimeout);
      }
    }
    catch (Throwable e) {
      // Any failure, including a failed handshake, closes the socket before the original exception
      // is rethrown.
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException ignored) {
        }
      }
      throw rethrow(e);
    }
  }

  public static TlsConnector createConnector(boolean trustAllCertificates,
      String[] enabledCipherSuites, SocketAddress localAddress, SocketAddress remoteAddress,
      int timeout, int trafficClass) {

    return connect(createSocketFactory(trustAllCertificates), enabledCipherSuites, localAddress,
        remoteAddress, timeout, trafficClass);
  }

  @Override
  public String getTransport() {
    return "tls";
  }

  @Override
  public int getMode() {
    // The same number that TransportTypes.parseTransport returns for "TLS".
    return 2;
  }

  @Override
  public void close() {
    if (log.isDebugEnabled()) {
      log.debug("closing connector,local=[" + getLocalEndpoint() + "],remote=["
          + getRemoteEndpoint() + "]");
    }
    if (this.socket != null) {
      try {
        this.socket.close();
      } catch (Exception e) {
        if (log.isDebugEnabled()) {
          log.debug("Failed to close socket", e);
        }
      }
    }
    // The base class close runs even if closing the socket failed, since that failure is only
    // logged.
    super.close();
  }

  @Override
  public void setTrafficClass(int trafficClass) throws SocketException {
    if (log.isDebugEnabled()) {
      log.debug(new StringBuilder().append("setting traffic class,tc=[").append(trafficClass).append("]").toString());
    }
    // The value is not range-checked here; Socket.setTrafficClass rejects values outside 0 to 255
    // with IllegalArgumentException.
    this.socket.setTrafficClass(trafficClass);

  }

  @Override
  public OutputStream getOutputStream() {
    try {
      // The socket's IOException is rethrown unchecked because this override declares none.
      return this.socket.getOutputStream();
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return this.socket.getInputStream();
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // At each call T is inferred as RuntimeException and the cast is erased, so the original
    // throwable propagates unchanged; the RuntimeException return type only lets callers write
    // throw rethrow(e) so the compiler sees the path end.
    throw (T) thrown;
  }

}
