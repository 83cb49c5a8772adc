/*
 * Base view over a region of a byte array, given as data, offset and length; it keeps the caller's
 * array rather than copying it, so writes through subclasses and changes by the array's owner are
 * shared.
 */
package media.rtp;

/**
 * Holder for byte data in a network frame.
 */
public abstract class PacketBuffer {
    protected byte[] data;
    protected int offset;
    protected int length;

    public PacketBuffer(byte[] data) {
        this.data = data;
        this.offset = 0;
        this.length = data.length;
    }

    public PacketBuffer(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "length=[" + getLength() + "]";
    }
}
