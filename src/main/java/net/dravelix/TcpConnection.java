/*
 * Wraps a java.net.Socket as an AbstractConnector with transport "tcp" and mode 0, taking its
 * endpoints from the socket at construction. connect2 creates, binds and connects a socket itself
 * and closes it on any failure; wrap adopts a socket that is already connected, as TcpServer does
 * for accepted ones. Both streams come straight from the socket, and close shuts the socket before
 * the base class cleanup runs.
 */
package net.dravelix;

import app.util2.LoggerFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import log.Logger;

/**
 * TCP connector over a plain socket (outgoing through connect2, incoming through wrap).
 */
public class TcpConnection extends AbstractConnector {

  private static final Logger log = LoggerFactory.forClass(TcpConnection.class);
  private Socket socket;

  protected TcpConnection(Socket socket) {
    // Endpoints are read only once, here. On an unconnected socket the remote address would be
    // null and the remote port 0.
    super("tcp", socket.getLocalAddress(), socket.getLocalPort(), socket.getInetAddress(), socket.getPort());
    this.socket = socket;
  }

  public static TcpConnection wrap(Socket socket) {
    return new TcpConnection(socket);
  }

  /**
   * A negative timeout connects without limit; a trafficClass outside 0..255 is not set.
   */
  public static TcpConnection connect2(SocketAddress localAddress, SocketAddress remoteAddress, int timeout,
      int trafficClass) {
    Socket socket = new Socket();
    try {
      // Only values 0..255 reach setTrafficClass; for example -1 or 256 skip the call entirely.
      if (trafficClass >= 0x00 && trafficClass <= 0xFF) {
        socket.setTrafficClass(trafficClass);
      }
      // A null localAddress lets the system choose an ephemeral port and a local address.
      socket.bind(localAddress);
      if (timeout < 0) {
        socket.connect(remoteAddress);
      } else {
        // Timeout is in milliseconds; 0 means wait without limit, the same as the negative case.
        socket.connect(remoteAddress, timeout);
      }
      return new TcpConnection(socket);
    } catch (Throwable e) {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
      // rethrow throws the original throwable unchanged, so an IOException from connect reaches
      // the caller even though connect2 declares none.
      throw TcpConnection.<RuntimeException>rethrow(e);
    }
  }

  @Override
  public String getTransport() {
    return "tcp";
  }

  @Override
  public int getMode() {
    return 0;
  }

  @Override
  public void close() {
    try {
      socket.close();
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug("Failed to close socket", e);
      }
    }
    super.close();
  }

  @Override
  public void setTrafficClass(int trafficClass) throws SocketException {
    this.socket.setTrafficClass(trafficClass);
  }

  @Override
  public OutputStream getOutputStream() {
    try {
      return socket.getOutputStream();
    } catch (Throwable e) {
      // A failure here propagates as the original exception, unwrapped.
      throw TcpConnection.<RuntimeException>rethrow(e);
    }
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return socket.getInputStream();
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
