package media.sdp;

// 	a=rtpmap:<payload type> <encoding name>/<clock rate> [/<encoding parameters>]
public class RtpmapAttribute extends Attribute
{

    /**
     * Payload type;
     */
    private int payloadType;

    /**
     * Encoding.
     */
    private String encodingName;

    /**
     * Clock rate.
     */
    private String clockRate;

    /**
     * encoding parameters.
     */
    private String encodingParams;

    // //////////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Build a new rtpmap attribute.
     */
    public RtpmapAttribute()
    {
        super();
        // All fields start unset, and build would write "null" for an unset encoding name or clock
        // rate.
        setName("rtpmap");
    }

    /**
     * Build a new rtpmap attribute.
     *
     * @param line the line to parse
     *
     * @throws IllegalArgumentException
     *             If the line is malformed
     */
    public RtpmapAttribute(String line)
    {
        super(line);
        parse();
    }

    // //////////////////////////////////////////////////////////////////////////
    //
    // Private Methods
    //
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Parse rtpmap attribute value.
     *
     */
    private void parse()
    {
        if (this.value == null)
        {
            throw new IllegalArgumentException("invalid attribute value (" + this.value + ")");
        }

        if (!"rtpmap".equals(name))
        {
            throw new IllegalArgumentException("invalid attribute value (" + this.value + ")");
        }

        // "97 opus/48000/2" gives payload type 97, encoding "opus", clock rate "48000" and
        // parameters "2". "0 PCMU/8000" has no second slash and no parameters.
        int pos1 = this.value.indexOf(" ");
        int pos2 = this.value.indexOf("/", pos1 + 1);
        int pos3 = this.value.indexOf("/", pos2 + 1);

        // Both the space and the first slash are required; the checks on pos3 rely on pos2 having
        // been validated here.
        if (pos1 < 0 || pos2 < 0)
        {
            throw new IllegalArgumentException("invalid attribute value (" + this.value + ")");
        }

        // The payload type must be a bare integer. Otherwise a NumberFormatException is thrown,
        // which is an IllegalArgumentException.
        this.payloadType = Integer.parseInt(this.value.substring(0, pos1));
        // The encoding name is not trimmed.
        this.encodingName = this.value.substring(pos1 + 1, pos2);

        // A second slash is used only if it comes after the first.
        if (pos3 > pos2)
        {
            this.clockRate = this.value.substring(pos2 + 1, pos3).trim();
            this.encodingParams = this.value.substring(pos3 + 1);
        }
        else
        {
            this.clockRate = this.value.substring(pos2 + 1).trim();
        }
    }

    /**
     * Build attribute value given current fields.
     */
    private void build()
    {
        StringBuffer buff = new StringBuffer();

        buff.append(payloadType);
        buff.append(" ");
        buff.append(encodingName);
        buff.append("/");
        buff.append(clockRate);

        // An empty parameter string still adds a trailing "/".
        if (encodingParams != null)
        {
            buff.append("/");
            buff.append(encodingParams);
        }

        this.value = buff.toString();
    }

    // //////////////////////////////////////////////////////////////////////////
    //
    // Public Methods
    //
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Get attribute label
     *
     * @return the label
     */
    public String getLabel()
    {
        // The label is the payload type in decimal.
        return "" + this.payloadType;
    }

    /**
     * Check if other object equals this one.
     *
     * @param object the other object.
     */
    @Override
    public boolean equals(Object object)
    {
        return super.equals(object);
    }

    /**
     * Set attribute value, and parse it.
     *
     *
     * @param value the value to set
     */
    @Override
    public void setValue(String value)
    {
        super.setValue(value);
        parse();
    }

    /**
     * @return the clock rate
     */
    public String getClockRate()
    {
        return clockRate;
    }

    /**
     * Return the hash code for this object.
     *
     * @return the hash code
     */
    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    /**
     * @return the encoding
     */
    public String getEncodingName()
    {
        return encodingName;
    }

    /**
     * @param clockRate the clockRate to set
     */
    public void setClockRate(String clockRate)
    {
        this.clockRate = clockRate;
        build();
    }

    /**
     * @param encodingName the encodingName to set
     */
    public void setEncodingName(String encodingName)
    {
        this.encodingName = encodingName;
        build();
    }

    /**
     * @param payloadType the payloadType to set
     */
    public void setPayloadType(int payloadType)
    {
        this.payloadType = payloadType;
        // Every setter rebuilds the value, so the attribute text always matches the fields.
        build();
    }
}
