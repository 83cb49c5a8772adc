package media.sdp;

import java.io.Serializable;

/**
 * One SDP "c=" line of network type, address type and address; equality and hash use this text.
 */
public class ConnectionField implements Serializable
{

    /**
     * Network type.
     */
    private String netType;

    /**
     * Address type. (IP4/IP6)
     */
    private String addrType;

    /**
     * Address (FQDN).
     */
    private String address;

    public ConnectionField()
    {
    }

    /**
     * Build a new connection field.
     * @param nettype Network type ("IN")
     * @param addrtype Address type ("IP4" or "IP6")
     * @param address Network address (FQDN or IP literal)
     *
     */
    public ConnectionField(String nettype, String addrtype, String address)
    {
        this.netType = nettype;
        this.addrType = addrtype;
        this.address = address;
    }

    /**
     * Build a new connection field.
     *
     * @param line the line to parse
     *
     * @throws IllegalArgumentException
     *             If the line is malformed
     */
    public ConnectionField(String line)
    {
        if (line == null || !line.startsWith("c="))
        {
            throw new IllegalArgumentException("illegal connection line (\"" + line + "\")");
        }

        // The first two spaces split the three tokens.
        int pos = line.indexOf(" ", 2);

        if (pos < 0)
        {
            throw new IllegalArgumentException("illegal connection line (\"" + line + "\")");
        }

        int pos2 = line.indexOf(" ", pos+1);

        if (pos2 < 0)
        {
            throw new IllegalArgumentException("illegal connection line (\"" + line + "\")");
        }

        this.netType = line.substring(2, pos).trim();
        this.addrType = line.substring(pos+1, pos2).trim();
        // The address is everything after the second space, including any further spaces or slash
        // suffixes.
        this.address = line.substring(pos2+1).trim();

        // The length checks reject doubled spaces; "c=IN  IP4 x" leaves an empty address type. The
        // null checks cannot fail after substring.
        if (this.netType == null || this.netType.length() == 0
                || this.addrType == null || this.addrType.length() == 0
                || address == null || address.length() == 0)
        {
            throw new IllegalArgumentException("illegal connection line (\"" + line + "\")");
        }
    }

    /**
     * Create a connection field.
     *
     * @param address
     * @param isIPv6
     */
    public static ConnectionField createAddress(String address, boolean isIPv6)
    {
        String addrType = isIPv6 ? "IP6" : "IP4";
        // The network type is always "IN".
        return new ConnectionField("IN", addrType, address);
    }

    /**
     * Create a connection field with unspecified address.
     *
     */
    public static ConnectionField createUnspecified(boolean isIPv6)
    {
        return createAddress(isIPv6 ? "::" : "0.0.0.0", isIPv6);
    }

    /**
     * Get address type.
     *
     * @return the type (IP4 or IP6)
     */
    public String getAddrType()
    {
        return this.addrType;
    }

    /**
     * Get address.
     *
     * @return the address.
     */
    public String getAddress()
    {
        return this.address;
    }

    /**
     * Return SDB line for this object.
     *
     * @return the SDP line
     */
    public String toSdpLine()
    {
        return "c=" + this.toString() + "\r\n";
    }

    /**
     * Check if two objects are the same.
     *
     * @param object the other ConnectionField
     */
    @Override
    public boolean equals(Object object)
    {
        if (object == this)
        {
            return true;
        }
        if (object != null && (object instanceof ConnectionField))
        {
            ConnectionField other = (ConnectionField)object;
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
        // Renders the line without "c=", in the same token order that the parser reads.
        return this.netType + " " + this.addrType + " " + this.address;
    }
}
