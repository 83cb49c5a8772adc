/*
 * Bundles the RTP and RTCP sockets of one media session behind a single object. RTP goes through
 * RtpTransport, which numbers and timestamps outgoing packets and reorders incoming ones in a
 * jitter buffer; RTCP goes through UdpChannel, which hands up each datagram as received. The
 * object registers itself as listener on both and forwards every received packet to its own
 * MediaListener, if one is set. Buffering and the remote party are set before start(), and
 * incoming packets arrive on the two receiver threads.
 */
package media.rtp;

import app.util2.LoggerFactory;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import log.Logger;

/**
 * Sends RTP packets and receives RTP and RTCP packets over a pair of sockets.
 */
public class MediaTransport implements RtpTransport.RtpListener, UdpChannel.PacketListener {
    private static final Logger log = LoggerFactory.forClass(MediaTransport.class);

    private RtpTransport rtpTransport;
    private UdpChannel rtcpTransport;

    private MediaListener listener;

    public MediaTransport(
            DatagramSocket rtpSocket, DatagramSocket rtcpSocket) {

        // Both listeners are wired here, before any thread runs, because the receiver threads call
        // their listener without a null check.
        this.rtpTransport = new RtpTransport(rtpSocket);
        this.rtpTransport.setListener(this);

        this.rtcpTransport = new UdpChannel(rtcpSocket);
        this.rtcpTransport.setListener(this);
    }

    @Override
    public void onRtcpPacket(ReceivedPacket packet) {
        // Runs on the RTCP receiver thread; with no MediaListener set, the packet is dropped.
        if (listener != null) {
            listener.onRtcpPacket(packet);
        }
    }

    @Override
    public void onRtpPacket(RtpPacket packet) {
        if (listener != null) {
            listener.onRtpPacket(packet);
        }
    }

    /**
     * Returns the sender's sequence counter for this packet, or 0 if sending failed; resend is the
     * total number of copies sent.
     */
    public long sendRtp(RtpPacket packet, int resend) {
        return rtpTransport.sendPacket(packet, resend);
    }

    /**
     * Must run before start(), since the RTP receiver sizes its receive buffer and jitter slots
     * from these values when its thread begins.
     */
    public void setBufferControl(int samplesPerPacket, int bufferPackets) {
        log.trace("setBufferControl: samples/packet=[" + samplesPerPacket + "], # of packets=[" + bufferPackets + "]");

        rtpTransport.setBufferControl(samplesPerPacket, bufferPackets);
    }

    public void setListener(MediaListener listener) {
        this.listener = listener;
    }

    /**
     * Connects both sockets to one host so each only exchanges datagrams with that peer; call
     * before the first sendRtp, which fixes its destination at that point.
     */
    public void setRemoteParty(InetAddress remoteAddress, int rtpPort, int rtcpPort) {
        log.trace("setRemoteParty: addr=[" + remoteAddress + "], " +
                "rtp=[" + rtpPort + "], rtcp=[" + rtcpPort + "]");

        this.rtpTransport.connect(new InetSocketAddress(remoteAddress, rtpPort));
        this.rtcpTransport.connect(new InetSocketAddress(remoteAddress, rtcpPort));
    }

    public void start() {
        log.trace("start");

        rtpTransport.start();
        rtcpTransport.start();
    }

    public void stop() {
        log.trace("stop");

        rtpTransport.stop();
        rtcpTransport.stop();
    }

    public interface MediaListener {
        void onRtcpPacket(ReceivedPacket packet);

        void onRtpPacket(RtpPacket packet);
    }
}
