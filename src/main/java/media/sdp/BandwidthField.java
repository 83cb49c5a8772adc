package media.sdp;

import java.io.Serializable;

/**
 * One SDP "b=" line of the form type:value; equality and hash use this text.
 */
public class BandwidthField implements Serializable
{

    /**
     * Type.
     */
    private String type;

    /**
     * Bandwidth value.
     */
    private long bandwidth;

    public BandwidthField()
    {
    }

    /**
     * Build a new BandwidthField field.
     *
     * @param line the line to parse
     *
     * @throws IllegalArgumentException
     *             If the line is malformed
     */
    public BandwidthField(String line)
    {
        if (line == null || !line.startsWith("b="))
        {
            throw new IllegalArgumentException("illegal bandwidth line (\"b=\")");
        }

        // "b=AS:64" gives type "AS" and bandwidth 64. A colon directly after "b=" gives an empty
        // type, which is accepted.
        int pos = line.indexOf(":", 2);

        if (pos < 0)
        {
            throw new IllegalArgumentException("illegal bandwidth line (\"b=\")");
        }

        this.type = line.substring(2, pos);
        // The number is not trimmed, so "b=AS: 64" or a trailing CR throws a
        // NumberFormatException.
        this.bandwidth = Long.parseLong(line.substring(pos + 1));
    }

    /**
     * Return SDB line for this object.
     *
     * @return the SDP line
     */
    public String toSdpLine()
    {
        return "b=" + this.toString() + "\r\n";
    }

    /**
     * Check if two objects are the same.
     *
     * @param object
     *            the other BandwidthField
     */
    @Override
    public boolean equals(Object object)
    {
        if (object == this)
        {
            return true;
        }
        if (object != null && (object instanceof BandwidthField))
        {
            BandwidthField other = (BandwidthField)object;
            return this.toString().equals(other.toString());
        }
        return false;
    }

    /**
     * Return the hash code for this object.
     *
     * @return the hash code
     */
    @Override
    public int hashCode()
    {
        return this.toString().hashCode();
    }

    /**
     * Return the string representation for this object.
     *
     * @return the string
     */
    @Override
    public String toString()
    {
        // A default-constructed field renders as "null:0".
        return this.type + ":" + this.bandwidth;
    }
}
