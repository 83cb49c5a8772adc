/*
 * Reads and writes RTP fixed-header fields in place, big-endian, starting at offset: flags in byte
 * 0, payload type in byte 1, sequence in bytes 2 and 3, timestamp in 4 to 7 and SSRC in 8 to 11.
 * setHeader fills the fixed fields once, while the sender sets sequence and timestamp on each
 * send. The region must hold at least 12 bytes from offset.
 */
package media.rtp;

public class RtpPacket extends PacketBuffer {

    public RtpPacket(byte[] data) {
        super(data);
    }

    public RtpPacket(byte[] data, int offset, int length) {
        super(data, offset, length);
    }

    private void setFlags(boolean padding, boolean extension, int csrcCount, boolean marker) {
        int data = 0;

        if (padding) {
            // 1010 0000
            data |= 0xa0;
        } else {
            // 1000 0000
            data |= 0x80;
        }

        if (extension) {
            // 0001 0000
            data |= 16;
        }

        // Limit to 4 bits
        csrcCount = csrcCount & 15;

        // With the count masked to 4 bits the addition cannot carry into the extension bit; a
        // count of 3 turns 0x80 into 0x83.
        data += (csrcCount & 0xff);

        this.data[offset] = (byte) (data & 0xff);

        if(marker) {
            this.data[offset] |= 0x80;
        }
    }

    private void setPayloadType(long payloadType) {
        // Only the low 7 bits are ORed in, so 96 adds 0x60, and the byte's top bit is left as it
        // was.
        this.data[offset + 1] |= payloadType & 0x7f;
    }

    private void setSsrc(long ssrc) {
        this.data[offset + 8] = (byte) ((ssrc >> 24) & 0xff);
        this.data[offset + 9] = (byte) ((ssrc >> 16) & 0xff);
        this.data[offset + 10] = (byte) ((ssrc >> 8) & 0xff);
        this.data[offset + 11] = (byte) (ssrc & 0xff);
    }

    /**
     * Bytes 0x12 0x34 give 4660; the result always lies between 0 and 65535.
     */
    public long getSequenceNumber() {
        long seqNo = 0;

        seqNo |= (this.data[offset + 2] & 0xff);
        seqNo = seqNo << 8;

        seqNo += (this.data[offset + 3] & 0xff);

        return seqNo;
    }

    public void setHeader(int payloadType, long ssrc) {
        setFlags(false, false, 0, false);
        setPayloadType(payloadType);
        setSsrc(ssrc);
        setSsrc(ssrc);
    }

    /**
     * Only the low 16 bits are stored, so 65537 is written as 1.
     */
    public void setSequenceNumber(long seqNo) {
        this.data[offset + 2] = (byte) ((seqNo >> 8) & 0xff);
        this.data[offset + 3] = (byte) (seqNo & 0xff);
    }

    public void setTimestamp(long ts) {
        this.data[offset + 4] = (byte) ((ts >> 24) & 0xff);
        this.data[offset + 5] = (byte) ((ts >> 16) & 0xff);
        this.data[offset + 6] = (byte) ((ts >> 8) & 0xff);
        this.data[offset + 7] = (byte) (ts & 0xff);
    }

    /**
     * The header gets the low 32 bits of the wall clock in milliseconds.
     */
    public void setTimestampToNow() {
        long ts = System.currentTimeMillis();
        setTimestamp(ts);
    }
}
