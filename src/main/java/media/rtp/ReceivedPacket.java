/*
 * Plain view over one received datagram region, with no field accessors.
 */
package media.rtp;

public class ReceivedPacket extends PacketBuffer {

    public ReceivedPacket(byte[] data, int offset, int length) {
        super(data, offset, length);
    }
}
