/*
 * Presents one UDP exchange as a connector with stream access: the input stream replays the bytes
 * of one received datagram, and the output stream collects written bytes until flush sends them as
 * one datagram to the remote address. Instances come from wrapReceived for datagrams the acceptor
 * received, from UdpAcceptor.createConnection, or from connect, which opens its own channel
 * connected to the remote.
 */
package net.dravelix;

import app.util2.LoggerFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import log.Logger;

public class UdpConnector extends AbstractConnector {

  private static Logger log = LoggerFactory.forClass(UdpConnector.class);
  private DatagramChannel channel;
  private OutputStream output;
  private InputStream input;

  protected UdpConnector(DatagramChannel channel, InetAddress localAddress, int localPort,
      InetAddress remoteAddress, int remotePort) {
    // With no received data, the input stream reports end of stream on its first read.
    this(channel, localAddress, localPort, remoteAddress, remotePort, new byte[0]);
  }

  protected UdpConnector(DatagramChannel channel, InetAddress localAddress, int localPort,
      InetAddress remoteAddress, int remotePort, byte[] receivedData) {
    super("udp", localAddress, localPort, remoteAddress, remotePort);
    this.channel = channel;

    this.input = new DatagramInputStream(receivedData);

    // Without a remote address no output stream is built, so getOutputStream returns null.
    if (remoteAddress != null) {
      // Built from the literal IP text, so no name lookup happens here.
      SocketAddress remote = new InetSocketAddress(remoteAddress.getHostAddress(), remotePort);
      this.output = new DatagramOutputStream(channel, remote);
    }
  }

  static UdpConnector wrapReceived(DatagramChannel socketChannel, SocketAddress remote,
      byte[] receivedData) {
    // Only an InetSocketAddress carries the address and port the connector needs.
    if (!(remote instanceof InetSocketAddress)) {
      throw new IllegalArgumentException("remote must be InetSocketAddress");
    }
    InetAddress remoteAddress = ((InetSocketAddress) remote).getAddress();
    int remotePort = ((InetSocketAddress) remote).getPort();
    return new UdpConnector(socketChannel, socketChannel.socket().getLocalAddress(),
        socketChannel.socket().getLocalPort(), remoteAddress, remotePort, receivedData);
  }

  /**
   * Opens a blocking channel; with a null local address, connect binds it to an automatically
   * assigned address first. A traffic class outside 0 to 255, such as -1, is left unset, and any
   * failure is rethrown unchanged.
   */
  public static UdpConnector connect(SocketAddress local, SocketAddress remote, int trafficClass) {

    DatagramChannel channel = null;
    try {
      channel = DatagramChannel.open();

      if (local != null) {
        channel.socket().bind(local);
      }

      if (trafficClass >= 0x00 && trafficClass <= 0xFF) {
        channel.socket().setTrafficClass(trafficClass);
      }

      channel.connect(remote);

      InetAddress localAddr = channel.socket().getLocalAddress();
      int localPort = channel.socket().getLocalPort();

      // After connect the socket reports the connected peer as its address and port.
      InetAddress remoteAddr = channel.socket().getInetAddress();
      int remotePort = channel.socket().getPort();

      return new UdpConnector(channel, localAddr, localPort, remoteAddr, remotePort);

    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  @Override
  public String getTransport() {
    return "udp";
  }

  @Override
  public int getMode() {
    // The same number that TransportTypes.parseTransport returns for "UDP".
    return 1;
  }

  @Override
  public void close(){
    if (log.isDebugEnabled()) {
      log.debug("closing connector,local=[" + getLocalEndpoint() + "],remote=["
          + getRemoteEndpoint() + "]");
    }
    try{
      if (this.channel != null) {
        this.channel.close();
      }
    }
    catch(Exception e){
      if (log.isDebugEnabled()) {
        log.debug("Failed to close datagram channel", e);
      }
    }
    finally {
      // super.close runs even if closing the channel failed.
      super.close();
    }
  }

  @Override
  public void setTrafficClass(int trafficClass) throws SocketException {
    if (log.isDebugEnabled()) {
      log.debug(new StringBuilder().append("setting traffic class,tc=[")
          .append(trafficClass).append("]").toString());
    }
    this.channel.socket().setTrafficClass(trafficClass);
  }

  @Override
  public OutputStream getOutputStream() {
    return this.output;
  }

  @Override
  public InputStream getInputStream() {
    return this.input;
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static class DatagramInputStream extends InputStream {

    private int position = 0;
    private byte[] data;

    public DatagramInputStream(byte[] data) {
      this.data = data;
    }

    @Override
    public int read() {
      if (position < data.length) {
        // Masking turns the signed byte into 0 to 255, so byte -16 reads as 240 and -1 stays free
        // to mean end of data.
        return data[position++] & 0xFF;
      } else {
        return -1;
      }
    }
  }

  private static class DatagramOutputStream extends OutputStream {

    private DatagramChannel channel;
    private SocketAddress remote;
    private ByteBuffer buffer;

    public DatagramOutputStream(DatagramChannel channel, SocketAddress remote) {
      this.buffer = ByteBuffer.allocate(65535);
      this.channel = channel;
      this.remote = remote;
    }

    @Override
    public void flush() throws IOException {
      ((Buffer) buffer).flip();
      // The flip limits the send to bytes written since the last flush, so three writes then flush
      // send one 3-byte datagram, and clear starts the next one; a flush with nothing written
      // sends an empty datagram.
      this.channel.send(buffer, remote);
      ((Buffer) buffer).clear();
    }

    @Override
    public void write(int b) {
      // Bytes stay in the buffer until flush; writing more than 65535 without a flush overflows
      // it, and ByteBuffer.put throws BufferOverflowException.
      buffer.put((byte) b);
    }
  }
}
