/*
 * Listens on a ServerSocket and passes each accepted socket, wrapped by TcpConnection.wrap, to the
 * listener from AbstractAcceptor. start launches one daemon thread running AcceptLoop. close stops
 * that thread by clearing the flags and closing the socket, which makes a blocked accept throw.
 * The open and accepting flags are read and written only under the instance lock.
 */
package net.dravelix;

import app.util2.LoggerFactory;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import log.Logger;

/**
 * TCP acceptor: a plain server socket whose accepted connections go to the listener as
 * TcpConnection connectors. Its backlog id is TransportTypes' TCP (0).
 */
public class TcpServer extends AbstractAcceptor {

  private static Logger log = LoggerFactory.forClass(TcpServer.class);
  private Thread acceptorThread;
  /**
   * Only close sets this to false, and nothing sets it back; the loop exits once it is false.
   */
  private boolean open = true;
  /**
   * Only start sets this to true; while it is false the loop polls once a second.
   */
  private boolean accepting = false;
  private ServerSocket serverSocket;

  protected TcpServer(ServerSocket serverSocket, InetAddress address, int port) {
    super(address, port, "tcp");
    this.serverSocket = serverSocket;
  }

  public static TcpServer open(String host, int port) throws IOException {
    log.info("opening server socket, IP address = \"" + host + "\", port = \"" + port + "\"");
    ServerSocket socket;
    if (host == null) {
      // A backlog of -1 asks for the default queue length, and a null address binds all local
      // interfaces. With port 0 a free port is chosen, and it is read back below.
      socket = new ServerSocket(port, -1, null);
    } else {
      socket = new ServerSocket(port, -1, InetAddress.getByName(host));
    }
    return new TcpServer(socket, socket.getInetAddress(), socket.getLocalPort());
  }

  @Override
  public String getTransportName() {
    return "tcp";
  }

  @Override
  public int getBacklog() {
    return 0;
  }

  private synchronized boolean isAccepting() {
    return accepting;
  }

  public synchronized boolean isClosed() {
    return !open;
  }

  @Override
  public synchronized void start() {
    // Only the first call creates a thread; later calls, even after close, do nothing.
    if (acceptorThread == null) {
      acceptorThread = new Thread(new AcceptLoop(), "TCP Acceptor[" + toString() + "]");
      acceptorThread.setDaemon(true);
      acceptorThread.start();
      // This is set after the thread starts; if the loop checks first, it just sleeps one second
      // and looks again.
      accepting = true;
    }
  }

  @Override
  public synchronized void close() {
    if (open) {
      accepting = false;
      open = false;
      try {
        // Closing the socket makes the loop's pending accept throw; open is already false, so the
        // loop ends without logging a warning.
        serverSocket.close();
      } catch (IOException e) {
        if (log.isDebugEnabled()) {
          log.debug("Failed to close server socket", e);
        }
      }
    }
  }

  private class AcceptLoop implements Runnable {
    @Override
    public void run() {
      while (!isClosed()) {
        if (isAccepting()) {
          Socket socket = null;
          try {
            socket = serverSocket.accept();
            ConnectorListener listener = getListener();
            if (listener != null) {
              listener.onConnector(TcpConnection.wrap(socket));
            }
          } catch (Throwable e) {
            // Holding a socket means that wrap or the listener failed, so only that connection is
            // closed and accepting goes on.
            if (socket != null) {
              log.warn("Connection interrupted", e);
              try {
                socket.close();
              } catch (IOException ignored) {
              }
            } else if (!isClosed()) {
              log.warn("Connection interrupted", e);
              close();
            }
          }
        } else {
          // Polls once a second until start sets accepting.
          sleepQuietly(1000L);
        }
      }
      log.info("TCP acceptor terminated,socket=[" + TcpServer.this + "]");
    }
  }
}
