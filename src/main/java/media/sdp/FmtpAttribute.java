package media.sdp;

// 	a=fmtp:<payload type> <format specific parameters>
public class FmtpAttribute extends Attribute
{

    /**
     * Format.
     */
    private String format;

    /**
     * Parameters.
     */
    private String parameters;

    // //////////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Build a new Fmtp attribute.
     */
    public FmtpAttribute()
    {
        super();
        setName("fmtp");
    }

    /**
     * Build a new Fmtp attribute.
     *
     * @param line the line to parse
     *
     * @throws IllegalArgumentException
     *             If the line is malformed
     */
    public FmtpAttribute(String line)
    {
        // super validates the "a=" prefix, then parse rejects any name other than "fmtp".
        super(line);
        parse();
    }

    // //////////////////////////////////////////////////////////////////////////
    //
    // Private Methods
    //
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Parse fmtp attribute value.
     *
     */
    private void parse()
    {
        if (this.value == null)
        {
            throw new IllegalArgumentException("invalid attribute value (" + this.value + ")");
        }

        if (!"fmtp".equals(name))
        {
            throw new IllegalArgumentException("invalid attribute value (" + this.value + ")");
        }

        int pos1 = 0;
        // Splits at the first space. "96 mode=1;x=2" gives format "96" and parameters
        // "mode=1;x=2". Without a space the whole value is the format and the parameters are
        // empty.
        int pos2 = this.value.indexOf(" ", pos1);

        if (pos2 < pos1)
        {
            format = this.value;
            parameters = "";
        }
        else
        {
            format = this.value.substring(0, pos2);
            // The parameters are not trimmed and may contain further spaces.
            parameters = this.value.substring(pos2+1);
        }
    }

    /**
     * Build attribute value given current fields.
     */
    private void build()
    {
        StringBuffer buff = new StringBuffer();

        buff.append(this.format);

        // Empty parameters leave out the space, so a bare format like "96" round-trips.
        if (this.parameters != null && this.parameters.length() > 0)
        {
            buff.append(" ");
            buff.append(this.parameters);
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
        // Yields "null" when no format is set.
        return "" + this.format;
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
        // The value is stored and reparsed; a malformed value throws after being stored.
        parse();
    }

    /**
     * @return the parameters
     */
    public String getParameters()
    {
        return parameters;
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
     * @param parameters the parameters to set
     */
    public void setParameters(String parameters)
    {
        this.parameters = parameters;
        // Rebuilds the value so that equality and the SDP line reflect the change.
        build();
    }

    /**
     * @param format the format to set
     */
    public void setFormat(String format)
    {
        this.format = format;
        // Rebuilds the value; with no parameters set, only the format is written.
        build();
    }
}
