/*
 * Sends RTP packets and runs a receive thread that puts incoming RTP datagrams into a small jitter
 * buffer and releases them in sequence order. Sending goes through RtpSender, which stamps each
 * packet with the time and the next sequence number before writing it to the socket. Receiving
 * goes through JitterBufferThread: each datagram is copied, its 16-bit sequence is extended past
 * wrap-around, it is stored in a ring of slots indexed by that sequence, and every packet that
 * becomes readable is passed to the listener. setBufferControl must run before start(), and stop()
 * closes the shared socket, which also ends sending.
 */
package media.rtp;

import app.util2.LoggerFactory;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;
import log.Logger;
import lombok.SneakyThrows;

public class RtpTransport {
    private static final Logger log = LoggerFactory.forClass(RtpTransport.class);

    private DatagramSocket socket;

    private RtpSender sender;
    private JitterBufferThread receiver;
    private RtpListener listener;

    private InetSocketAddress remoteAddress;

    public RtpTransport(DatagramSocket socket) {
        this.socket = socket;
        this.sender = new RtpSender();
        this.receiver = new JitterBufferThread();
    }

    /**
     * Exceptions are logged, not thrown; 0 signals failure, since the counter is incremented
     * before every send and so a successful call returns at least 1.
     */
    public long sendPacket(RtpPacket packet, int count) {
        try {
            return sender.transmit(packet, count);
        } catch (Exception ex) {
            log.warn("failed to send UDP packet", ex);
        }

        return 0L;
    }

    public void setBufferControl(int samplesPerPacket, int bufferPackets) {
        // The slot count is fixed at 10, so reordering happens within a window of ten sequence
        // numbers.
        receiver.setBufferControl(samplesPerPacket, bufferPackets, 10);
    }

    public void setListener(RtpListener listener) {
        this.listener = listener;
    }

    @SneakyThrows
    public void connect(InetSocketAddress remoteAddress) {
        // RtpSender reads this address when it builds its DatagramPacket on the first send.
        this.remoteAddress = remoteAddress;
        this.socket.connect(remoteAddress);
    }

    public void start() {
        log.debug("start");

        // receiver is null after stop(), so a stopped transport cannot be started again, and a
        // second start() without stop() makes Thread.start throw IllegalThreadStateException.
        if (receiver != null) {
            receiver.start();
        }
    }

    public void stop() {
        log.debug("stop");

        if (receiver != null) {
            log.debug("stopping udp");

            // shutdown() closes the socket so the blocked receive() throws and run() ends; join()
            // then waits for that thread before the reference is dropped.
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

    /**
     * Holds the outgoing sequence counter and one reusable DatagramPacket; transmit is
     * synchronized because both change on every call.
     */
    private class RtpSender {
        private long sequence = 0;
        private DatagramPacket packet;

        public RtpSender() {
            randomizeSequence();
        }

        private void randomizeSequence() {
            Random r = new Random(System.currentTimeMillis());

            // Ensures sequence is < 2^16
            sequence = (r.nextLong() & 0xffff);
        }

        public synchronized long transmit(RtpPacket rtpPacket, int resend)
                throws IOException {
            // The timestamp is rewritten on every call, so a packet object sent again carries its
            // new send time.
            rtpPacket.setTimestampToNow();

            // The counter is never wrapped, so it can pass 65535; only its low 16 bits reach the
            // header, so 65536 is written as 0, while the full value is returned.
            sequence++;
            rtpPacket.setSequenceNumber(sequence);

            // The DatagramPacket is built once with the destination from connect(); later calls
            // only swap its data, so that destination stays fixed.
            if (packet == null) {
                packet = new DatagramPacket(rtpPacket.getData(),
                        rtpPacket.getOffset(),
                        rtpPacket.getLength(),
                        remoteAddress);
            } else {
                packet.setData(rtpPacket.getData(),
                        rtpPacket.getOffset(),
                        rtpPacket.getLength());
            }

            socket.send(packet);

            // resend counts total copies: 3 sends the same datagram three times, while 0 or 1
            // sends it once.
            if(resend > 1) {
                for (int i = 1; i < resend; i++) {
                    socket.send(packet);
                }
            }

            return sequence;
        }
    }

    /**
     * One ring entry: ready marks a packet not yet handed to the listener, and seq records which
     * extended sequence it holds.
     */
    private static final class JitterSlot {
        private long seq;
        private boolean ready;
        private RtpPacket packet;
    }

    /**
     * Receive loop plus jitter buffer; its state is used only by its own thread once started,
     * which is why setBufferControl has to be called before start().
     */
    private class JitterBufferThread extends Thread {

        private JitterSlot[] slots;

        private int samplesPerPacket;

        /**
         * seqCycles is the multiple of 65536 added to wire sequences, lastSeq the highest extended
         * sequence seen, and writeSeq and readSeq the newest stored and the next sequence to
         * deliver; all cursors are -1 until the first packet.
         */
        private long seqCycles = 0;
        private long lastSeq = -1;
        private long writeSeq = -1;
        private long readSeq = -1;

        private int totalCount = 0;
        private int skipCount = 0;
        private int writeCount = 0;

        private int slotCount;

        private int packetSize = 2048;  // in bytes
        private int bufferCount = 1;    // # of packets to buffer

        public JitterBufferThread() {
        }

        // Extends the 16-bit sequence number with a wrap-around counter.
        private long extendSeq(RtpPacket packet) {
            // With lastSeq 65530 and seqCycles 0, wire sequence 3 gives 3; the gap of 65527
            // exceeds half the range, so it counts as a wrap and becomes 65539, with seqCycles now
            // 65536.
            long extendedSeq = seqCycles + packet.getSequenceNumber();

            if (lastSeq - extendedSeq > 32768L) {
                log.trace("increment upper seq: orig=[" + packet.getSequenceNumber() + "]");
                seqCycles += 65536L;
                extendedSeq += 65536L;
            } else if (extendedSeq - lastSeq > 32768L && extendedSeq >= 65536L) {
                extendedSeq -= 65536L;
            }

            // lastSeq only moves forward, so late or duplicate packets never move the wrap
            // reference back.
            if (extendedSeq > lastSeq) {
                lastSeq = extendedSeq;
            }

            return extendedSeq;
        }

        /**
         * If the slot at readSeq is empty but writeSeq is more than two ahead, that packet counts
         * as lost and readSeq advances by one; readSeq 10 empty with writeSeq 13 moves on to 11.
         * Only one sequence is skipped per call, and the loop in run() calls again.
         */
        private boolean isReadable() {
            int readIndex = (int) (readSeq % slotCount);

            if (slots[readIndex].ready) {
                return true;
            } else {
                if (writeSeq - readSeq > 2) {
                    // skip lost packet in sequence
                    log.trace("isReadable: skip lost packet. lost=[" + readSeq +
                            "], wseq=[" + writeSeq +
                            "], rseq=[" + (readSeq + 1L) +
                            "]");
                    readSeq += 1L;
                    return slots[(int) (readSeq % slotCount)].ready;
                }
            }

            return false;
        }

        private RtpPacket readPacket() {
            int i = (int) (readSeq % slotCount);
            RtpPacket packet = slots[i].packet;
            // Clearing ready keeps the slot from being delivered again when a sequence slotCount
            // later maps to the same index.
            slots[i].ready = false;
            readSeq++;
            return packet;
        }

        private void writePacket(RtpPacket packet) {
            long thisSeq = extendSeq(packet);

            if (writeSeq < 0) {
                // Initial packet.
                log.trace("writePacket: initial packet. seq=[" + thisSeq + "]");

                // The first packet only anchors both cursors at its sequence.
                writeSeq = thisSeq;
                readSeq = thisSeq;
            } else {

                // Anything below the read cursor was already delivered or skipped, so it is
                // counted and dropped.
                if (thisSeq < readSeq) {
                    // skip packet
                    skipCount++;

                    log.trace("writePacket: skip write packet. " +
                            "seq=[" + thisSeq +
                            "], rseq=[" + readSeq +
                            "], wseq=[" + writeSeq + "]");
                } else {
                    writeCount++;

                    writeSeq = thisSeq;

                    // write slot and set
                    int writeIndex = (int) (writeSeq % slotCount);
                    slots[writeIndex].packet = packet;
                    slots[writeIndex].ready = true;
                    slots[writeIndex].seq = writeSeq;
                }
            }

            // The counters are logged and reset every 100 packets, so each log line covers only
            // the latest window.
            if (++totalCount >= 100) {
                log.trace("writePacket: " +
                        "ntotal=[" + totalCount +
                        "], nskip=[" + skipCount +
                        "], nwrite=[" + writeCount + "]");
                totalCount = 0;
                skipCount = 0;
                writeCount = 0;
            }
        }

        public void shutdown() {
            // close alone: on a NIO-backed DatagramSocket, disconnect() waits for the receive()
            // blocked in run(), while close() makes that receive() throw.
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        }

        public void setBufferControl(
                int samplesPerPacket,
                int bufferPackets,
                int slotCount) {

            log.info("setBufferControl: samples=[" + samplesPerPacket +
                    "], buffers=[" + bufferPackets + "], nslots=[" + slotCount + "]");

            this.samplesPerPacket = samplesPerPacket;
            // 12 bytes are added for the fixed RTP header, so 160 samples give a packetSize of 172
            // and a receive buffer of 188 bytes in run().
            this.packetSize = samplesPerPacket + 12;
            this.bufferCount = bufferPackets;

            this.slotCount = slotCount;
            // The ring is replaced by fresh empty slots.
            this.slots = new JitterSlot[slotCount];
            for (int i = 0; i < slotCount; i++) {
                this.slots[i] = new JitterSlot();
                this.slots[i].ready = false;
            }
        }

        @Override
        public void run() {
            log.debug("UdpReceiver.run");

            // The buffer size is read once when the thread begins; longer datagrams are truncated
            // by receive().
            byte[] buf = new byte[packetSize + 16];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);

            try {
                while (true) {
                    socket.receive(packet);

                    // Covers a close that lands after receive() returned; a close during receive()
                    // instead throws and leaves through the catch.
                    if (socket.isClosed()) {
                        log.debug("UdpReceiver.run: closed");
                        break;
                    }

                    // Each RtpPacket gets its own copy of the datagram, because buf is reused by
                    // the next receive().
                    byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(),
                            packet.getOffset() + packet.getLength());
                    RtpPacket rtpPacket = new RtpPacket(data, 0, data.length);

                    writePacket(rtpPacket);

                    // One arrival can release several buffered packets, so the loop drains until
                    // the next sequence is missing.
                    while (isReadable()) {
                        RtpPacket readPacket = readPacket();

                        // Packets reach the listener on this thread in extended-sequence order.
                        listener.onRtpPacket(readPacket);
                    }
                }
            } catch (IOException ex) {
                // The SocketException raised when shutdown() closes the socket lands here, so this
                // is also the normal exit path.
                log.error("ioe", ex);
            }

            log.debug("UdpReceiver.run: done");
        }
    }

    public interface RtpListener {
        void onRtpPacket(RtpPacket packet);
    }
}
