package media.sdp;

import java.io.Serializable;

/**
 * One SDP "k=" line: a method with an optional key after the first colon.
 */
public class EncryptionField implements Serializable
{

    /**
     * Method.
     */
    private String method;

    /**
     * Key.
     */
    private String key;

    public EncryptionField()
    {
    }

    /**
     * Build a new field.
     *
     * @param line the line to parse
     *
     * @throws IllegalArgumentException
     *             If the line is malformed
     */
    public EncryptionField(String line)
    {
        if (line == null || !line.startsWith("k="))
        {
            throw new IllegalArgumentException("illegal encryption (\"" + line + "\")");
        }

        // "k=prompt" gives a method and a null key. "k=clear:abc" gives method "clear" and key
        // "abc". "k=:abc" is rejected.
        int pos = line.indexOf(":", 2);

        if (pos > 2)
        {
            this.method = line.substring(2, pos).trim();
            // The key keeps any surrounding spaces.
            this.key = line.substring(pos+1);
        }
        else
        {
            if (2 == pos)
            {
                throw new IllegalArgumentException("illegal encryption (\"" + line + "\")");
            }

            this.method = line.substring(2).trim();
        }

        // Rejects methods that are only whitespace.
        if (this.method == null || this.method.length() == 0)
        {
            throw new IllegalArgumentException("illegal encryption (\"" + line + "\")");
        }
    }

    /**
     * Return SDB line for this object.
     *
     * @return the SDP line
     */
    public String toSdpLine()
    {
        return "k=" + this.toString() + "\r\n";
    }

    /**
     * Check if two objects are the same.
     *
     * @param object the other field
     */
    @Override
    public boolean equals(Object object)
    {
        if (object == this)
        {
            return true;
        }
        if (object != null && (object instanceof EncryptionField))
        {
            EncryptionField other = (EncryptionField)object;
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
        // Without a key the colon is left out, so "k=prompt" round-trips.
        if (this.key == null)
        {
            return this.method;
        }
        else
        {
            return this.method + ":" + this.key;
        }
    }
}
