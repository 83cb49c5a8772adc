package media.sdp;

import java.io.Serializable;

/**
 * One SDP "a=" line, held as a name and an optional value. Equality and hash use the rendered
 * text.
 */
public class Attribute implements Serializable
{
    /** Name. */
    protected String name;

    /** Value. */
    protected String value;

    /**
     * Attribute.
     *
     */
    public Attribute()
    {
    }

    /**
     * Attribute.
     *
     * @param name attribute name
     * @param value attribute value
     */
    public Attribute(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * Attribute.
     *
     * @param line the line
     *
     *
     */
    public Attribute(String line)
    {
        // A null line, or one without the "a=" prefix, is rejected.
        if (line == null || !line.startsWith("a="))
        {
            throw new IllegalArgumentException("illegal attribute line (\"" + line + "\")");
        }

        // The search starts after "a=". "a=rtpmap:0 PCMU/8000" gives name "rtpmap" and value "0
        // PCMU/8000". "a=sendrecv" gives name "sendrecv" and a null value.
        int pos = line.indexOf(":", 2);

        if (pos > 2)
        {
            this.name = line.substring(2, pos).trim();
            // Only the name is trimmed; the value keeps any leading spaces.
            this.value = line.substring(pos+1);
        }
        else
        {
            // A colon right after "a=" means an empty name.
            if (2 == pos)
            {
                throw new IllegalArgumentException("illegal attribute line (\"" + line + "\")");
            }

            this.name = line.substring(2).trim();
            this.value = null;
        }
        // Catches whitespace-only names; "a= :x" trims to an empty name.
        if (this.name.length() == 0)
        {
            throw new IllegalArgumentException("illegal attribute line (\"" + line + "\")");
        }
    }

    /**
     * Get attribute name.
     *
     * @return the attribute name
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Return SDB line for this object.
     *
     * @return the SDP line
     */
    public String toSdpLine()
    {
        // Each SDP line ends with CRLF.
        return "a=" + this.toString() + "\r\n";
    }

    /**
     * Get label
     *
     * @return the label
     */
    public String getLabel()
    {
        return null;
    }

    /**
     * Get value.
     *
     * @return the value
     */
    public String getValue()
    {
        return this.value;
    }

    /**
     * Check if two objects are the same.
     *
     * @param object the other Attribute
     */
    @Override
    public boolean equals(Object object)
    {
        if (object == this)
        {
            return true;
        }
        if (object != null && (object instanceof Attribute))
        {
            Attribute other = (Attribute)object;
            // Attributes compare by their "name:value" text, so subclasses must keep value in sync
            // with their fields.
            return this.toString().equals(other.toString());
        }
        return false;
    }

    /**
     * Set attribute name.
     *
     * @param name the attribute name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Set value.
     *
     * @param value the value
     */
    public void setValue(String value)
    {
        this.value = value;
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
        if (this.value == null)
        {
            return this.name;
        }
        else
        {
            return this.name + ":" + this.value;
        }
    }
}
