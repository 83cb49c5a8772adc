/*
 * Receives UDP datagrams on a bound, non-blocking channel and hands each one, with its sender, to
 * the listener as a UdpConnector. open builds the address, bind opens the channel and registers it
 * with a selector for reads, and start launches one thread running UdpAcceptLoop, which waits on
 * the selector in two-second slices. The open and started flags are guarded by the instance lock,
 * while receiveBuffer is touched only by that one thread. close clears the flags and closes
 * channel and selector, and the loop leaves at its next check of isOpen.
 */
package net.dravelix;

import app.util2.LoggerFactory;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import log.Logger;

public class UdpAcceptor extends AbstractAcceptor {

  private static Logger log = LoggerFactory.forClass(UdpAcceptor.class);
  private Thread acceptorThread;
  /**
   * One buffer reused for every datagram; 65535 bytes covers the largest UDP payload, and receive
   * drops any bytes beyond the buffer's remaining space.
   */
  private ByteBuffer receiveBuffer = ByteBuffer.allocate(65535);
  private boolean open = true;
  /**
   * Set by start after the thread is launched; while false the loop sleeps a second at a time
   * instead of selecting.
   */
  private boolean started = false;
  private UdpAcceptLoop acceptor = new UdpAcceptLoop();
  private DatagramChannel channel;
  private Selector selector;

  protected UdpAcceptor(DatagramChannel channel, Selector selector, InetAddress address, int port) {
    super(address, port, "udp");
    this.channel = channel;
    this.selector = selector;
  }

  private static void closeChannel(DatagramChannel channel) {
    if (channel != null) {
      try {
        channel.close();
      } catch (Exception e) {
        if (log.isDebugEnabled()) {
          log.debug("Failed to close datagram channel", e);
        }
      }
    }
  }

  private static void closeSelector(Selector selector) {
    if (selector != null) {
      try {
        selector.close();
      } catch (Exception e) {
        if (log.isDebugEnabled()) {
          log.debug("Failed to close selector", e);
        }
      }
    }
  }

  /**
   * A null host gives the wildcard address, so the channel receives on every local interface.
   */
  private static InetSocketAddress createAddress(String host, int port) {
    if (host == null) {
      return new InetSocketAddress(port);
    } else {
      return new InetSocketAddress(host, port);
    }
  }

  private String localHostAddress() {
    return AbstractConnectionManager.getLocalHostAddress();
  }

  private synchronized boolean isStarted() {
    return started;
  }

  public static UdpAcceptor open(String host, int port) throws IOException {
    return bind(createAddress(host, port));
  }

  public static UdpAcceptor bind(InetSocketAddress address) throws IOException {

    log.info(
        new StringBuilder().append("opening datagram channel, IP address = \"").append(
            address.getAddress().getHostAddress()).append("\", port = \"").append(address.getPort())
            .append("\"").toString());

    DatagramChannel channel = DatagramChannel.open();
    // Non-blocking mode must be set before registering with a selector, or register throws
    // IllegalBlockingModeException.
    channel.configureBlocking(false);

    channel.socket().bind(address);

    Selector selector = Selector.open();
    channel.register(selector, SelectionKey.OP_READ);

    // Read back after binding, so a requested port 0 is reported as the port the system actually
    // assigned.
    InetAddress localAddress = channel.socket().getLocalAddress();
    int localPort = channel.socket().getLocalPort();

    log.info(
        new StringBuilder().append("datagram channel bound,IP address = \"").append(localAddress)
            .append("\", port = \"").append(localPort).append("\"").toString());

    return new UdpAcceptor(channel, selector, localAddress, localPort);
  }

  private synchronized void startAcceptor() {
    if (acceptorThread == null) {
      acceptorThread = new Thread(acceptor,
          new StringBuilder().append("UDP Acceptor[").append(toString()).append("]").toString());

      acceptorThread.start();
    }
  }

  @Override
  public String getTransportName() {
    return "udp";
  }

  @Override
  public int getBacklog() {
    return 1;
  }

  /**
   * Closing the selector also wakes a thread blocked in select, so the loop sees the closed state
   * without waiting out its two-second timeout.
   */
  @Override
  public synchronized void close() {

    log.info(
        new StringBuilder().append("closing datagram channel").append("IP address = \"").append(
            getHost()).append("\", port = \"").append(getPort()).append("\"").toString());
    if (open) {
      started = false;
      open = false;
      closeChannel(channel);
      closeSelector(selector);
    } else if (log.isDebugEnabled()) {
      log.debug(
          new StringBuilder().append("datagram channel already closed,address=[").append(toString())
              .append("]").toString());
    }
  }

  private class UdpAcceptLoop implements Runnable {

    /**
     * Errors for a single datagram are logged and dropped, so one bad packet does not stop the
     * loop.
     */
    private void handleKey(SelectionKey key) {
      try {
        DatagramChannel socketChannel = ((DatagramChannel) key.channel());
        SocketAddress remote = socketChannel.receive(UdpAcceptor.this.receiveBuffer);
        // A non-blocking receive returns null when no datagram is waiting, for example after a
        // wakeup with nothing to read.
        if (remote == null) {
          return;
        } else {
          if(log.isDebugEnabled()){
            log.debug("UDP connection received,remote=["+remote+"]");
          }
        }
        // copy the received datagram into its own array
        byte[] receivedData = new byte[UdpAcceptor.this.receiveBuffer.position()];
        ((Buffer) UdpAcceptor.this.receiveBuffer).flip();
        // For example, a 120-byte datagram leaves the position at 120, so a 120-byte array is
        // filled after flip, and clear then readies the buffer for the next receive.
        UdpAcceptor.this.receiveBuffer.get(receivedData);

        ((Buffer) UdpAcceptor.this.receiveBuffer).clear();

        ConnectorListener listener = UdpAcceptor.this.getListener();

        if(listener!=null){
          // The connector shares this channel, so replies written through it leave from the
          // acceptor's own port.
          listener.onConnector(UdpConnector.wrapReceived(socketChannel, remote, receivedData));
        }
      } catch (Throwable e) {
        log.warn("Failed to reveive data from connection", e);
      }
    }

    private void selectAndDispatch() throws IOException {
      // The two-second timeout bounds how long the loop waits before rechecking isOpen and
      // isStarted.
      if (UdpAcceptor.this.selector.select(2000) > 0) {
        Iterator<SelectionKey> keys = UdpAcceptor.this.selector.selectedKeys().iterator();

        while (keys.hasNext()) {
          SelectionKey key = (SelectionKey) keys.next();

          // The selector never clears selected keys itself, so a key left in the set would be
          // handled again after the next select.
          keys.remove();

          handleKey(key);
        }
      }
    }

    @Override
    public void run() {
      log.info("Accepting UDP connection on [" + UdpAcceptor.this + "]");
      while (UdpAcceptor.this.isOpen()) {
        if (UdpAcceptor.this.isStarted()) {
          try {
            selectAndDispatch();
          } catch (Throwable e) {
            // A failure of select itself, including one after the selector is closed, closes the
            // whole acceptor unless it is already closed, which ends the loop.
            log.warn("Connection interrupted", e);
            if (UdpAcceptor.this.isOpen()) {
              UdpAcceptor.this.close();
            }
          }
        } else {
          UdpAcceptor.this.sleepQuietly(1000);
        }
      }

      log.info("UDP acceptor terminated,datagram=[" + UdpAcceptor.this + "]");
    }
  }

  /**
   * When the channel is bound to the wildcard address, the local address given to the connector
   * comes from AbstractConnectionManager.getLocalHostAddress instead. The connector sends through
   * this acceptor's channel, and an unresolvable ip logs a warning and returns null.
   */
  @Override
  public Connector createConnection(String ip, int port) {
    try {
      InetAddress localHost = super.getAddress();

      if (localHost.isAnyLocalAddress()) {
        return new UdpConnector(channel, InetAddress.getByName(localHostAddress()), super.getPort(),
            InetAddress.getByName(ip), port);
      } else {
        return new UdpConnector(channel, localHost, super.getPort(), InetAddress
            .getByName(ip), port);
      }
    } catch (UnknownHostException e) {
      log.warn("Failed to get UDP connector", e);
    }
    return null;
  }

  @Override
  public synchronized void start() {
    if (acceptorThread == null) {
      startAcceptor();

      if (log.isDebugEnabled()) {
        log.debug(new StringBuilder().append("acceptor started,address=[").append(toString()).append(
            "] ").toString());
      }
      // Set after the thread starts, so the first loop pass may sleep up to one second before
      // selecting; acceptorThread is never cleared, so later calls only log.
      started = true;
    } else {
      if (log.isDebugEnabled()) {
        log.debug(
            new StringBuilder().append("acceptor already started,address=[").append(toString())
                .append("]").toString());
      }
    }
  }

  public synchronized boolean isOpen() {
    return open;
  }
}
