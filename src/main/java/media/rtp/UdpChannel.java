/*
 * Receives datagrams on the RTCP socket in a background thread and passes each one, unparsed, to a
 * PacketListener. connect() fixes the peer address, start() begins the thread, and stop() closes
 * the socket and waits for the thread to end, after which the channel cannot be started again.
 * Nothing is sent from this class.
 */
package media.rtp;

import app.util2.LoggerFactory;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import log.Logger;
import lombok.SneakyThrows;

public class UdpChannel {

    private static final Logger log = LoggerFactory.forClass(UdpChannel.class);

    private DatagramSocket socket;
    private SeqCounter counter;
    private PacketListener listener;
    private ReceiveThread receiver;
    private InetSocketAddress remoteAddress;

    public UdpChannel(DatagramSocket socket) {
        this.socket = socket;
        this.counter = new SeqCounter();

        this.receiver = new ReceiveThread();
    }

    public void setListener(PacketListener listener) {
        this.listener = listener;
    }

    @SneakyThrows
    public void connect(InetSocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
        this.socket.connect(remoteAddress);
    }

    public void start() {
        log.debug("start");

        if (receiver != null) {
            receiver.start();
        }
    }

    public void stop() {
        log.debug("stop");

        if (receiver != null) {
            log.debug("stopping udp");

            // Closing the socket through shutdown() unblocks receive(), and join() waits until
            // run() has finished.
            synchronized (receiver) {
                try {
                    receiver.shutdown();
                    receiver.join();
                } catch (Exception ex) {
                    log.error("got exception", ex);
                }
            }

            receiver = null;
        }
    }

    private class SeqCounter {
        private long count = 0;

        public SeqCounter() {
        }
    }

    private class ReceiveThread extends Thread {
        public void shutdown() {
            // close alone: on a NIO-backed DatagramSocket, disconnect() waits for the receive()
            // blocked in run(), while close() makes that receive() throw.
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        }

        @Override
        public void run() {
            log.debug("UdpHandler.run");

            // Datagrams longer than 8192 bytes are truncated by receive().
            byte[] buf = new byte[8 * 1024];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);

            try {
                while (true) {
                    socket.receive(packet);

                    if (socket.isClosed()) {
                        log.debug("UdpHandler.run: closed");
                        break;
                    }

                    // The packet wraps buf itself, not a copy, so the listener must finish with or
                    // copy the bytes before returning, because the next receive() overwrites them.
                    ReceivedPacket receivedPacket = new ReceivedPacket(
                            packet.getData(), packet.getOffset(), packet.getLength());

                    // The listener is called without a null check, so it has to be set before
                    // start().
                    listener.onRtcpPacket(receivedPacket);
                }
            } catch (IOException ex) {
                // Closing the socket in shutdown() surfaces here as an IOException, which is how
                // the loop normally ends.
                log.error("ioe", ex);
            }

            log.debug("UdpHandler.run: done");
        }
    }

    public interface PacketListener {
        void onRtcpPacket(ReceivedPacket packet);
    }
}
