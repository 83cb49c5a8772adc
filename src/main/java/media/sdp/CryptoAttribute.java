package media.sdp;

import java.security.SecureRandom;
import codec.ByteCodec;

/**
 * Parses the value into tag, suite, key method, key and session parameters. buildValue writes the
 * fields back into value, which equality relies on.
 */
public class CryptoAttribute extends Attribute
{

    // //////////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    // //////////////////////////////////////////////////////////////////////////

    /** The random number generator. */
    private static final SecureRandom random = new SecureRandom();

    /** crypto-suite tag */
    private int tag;

    /** crypto-suite */
    private int suite;

    /** key-method */
    private String keyMethod;

    /** key-value */
    private String keyValue;

    /** session-parameters */
    private String sessionParams;

    // //////////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Build a new crypto attribute.
     */
    public CryptoAttribute()
    {
        super();
        setName("crypto");
    }

    /**
     * Build a new crypto attribute.
     *
     * @param line the line to parse
     *
     * @throws IllegalArgumentException
     *             If the line is malformed
     */
    public CryptoAttribute(String line)
    {
        super(line);
        // Runs after super has split name and value, and also rejects names other than "crypto".
        parseValue();
    }

    /**
     * Build a new crypto attribute, with a random key.
     *
     * @param suite the suite to use
     */
    public CryptoAttribute(int suite)
    {
        super();
        setName("crypto");

        // A generated attribute always uses tag 1, the inline method and no session parameters.
        this.tag = 1;
        this.suite = suite;
        this.keyMethod = "inline";
        // The suite must already be set, because the key length depends on it.
        this.keyValue = generateKey();
        this.sessionParams = null;

        // Must run last so that value, and with it equals and hashCode, reflects the fields.
        buildValue();
    }

    /**
     * Generate random bytes.
     *
     * @param count the number of bytes
     *
     * @return the bytes
     */
    public final static byte[] randomBytes(int count)
    {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    // //////////////////////////////////////////////////////////////////////////
    //
    // Public Methods
    //
    // //////////////////////////////////////////////////////////////////////////

    /**
     * @return Returns the suite.
     */
    public int getSuite()
    {
        return this.suite;
    }

    // //////////////////////////////////////////////////////////////////////////
    //
    // Private Methods
    //
    // //////////////////////////////////////////////////////////////////////////

    /**
     * @return the number of random bytes needed for the current suite.
     */
    private int getKeyLength()
    {
        switch (getSuite())
        {
            case CryptoSuite.AES_CM_256_HMAC_SHA1_80:
            case CryptoSuite.AES_CM_256_HMAC_SHA1_32:
                // A 32-byte key plus a 14-byte salt gives 46.
                return 46; // 256 bit key + 112-bit salt value

            case CryptoSuite.AES_CM_128_HMAC_SHA1_32:
            case CryptoSuite.AES_CM_128_HMAC_SHA1_80:
            case CryptoSuite.F8_128_HMAC_SHA1_80:
            // Unknown suites, including NONE, also get the 30-byte length.
            default:

                // A 16-byte key plus a 14-byte salt gives 30.
                return 30; // 128 bit key + 112-bit salt value
        }
    }

    /**
     * Get the key as plain text.
     *
     * @return the key
     */
    public byte[] getKeyBytes()
    {
        // Only key strings of exactly 40 or 64 characters are decoded; any other length, or no
        // key, gives null.
        if(keyValue == null || !(keyValue.length() == 40 || keyValue.length() == 64))
            return null;
        else
            return ByteCodec.decode(keyValue.getBytes());
    }

    /**
     * Parse the attribute value.
     *
     *
     */
    private void parseValue()
    {
        // a=crypto:tag AES_CM_128_HMAC_SHA1_32 key method:value params
        // a=crypto:1 AES_CM_128_HMAC_SHA1_32 inline:XUjGvMfvWsLf3HEw/gj06OSblmhSRCBHGQm8bQOk|2^48|1:32

        if (this.value == null)
        {
            throw new IllegalArgumentException("invalid attribute value (" + this.value + ")");
        }

        if (!"crypto".equals(name))
        {
            throw new IllegalArgumentException("invalid attribute value (" + this.value + ")");
        }

        int pos1 = 0;
        // The tag ends at the first space; a value with no space is rejected.
        int pos2 = this.value.indexOf(" ", pos1);

        if (pos2 < 0)
        {
            throw new IllegalArgumentException("invalid attribute format (" + this.value + ")");
        }

        // Put tag
        try
        {
            // Any failure to read the tag, including a non-numeric tag, becomes an
            // IllegalArgumentException.
            this.tag = Integer.parseInt(this.value.substring(pos1, pos2).trim());
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("invalid attribute format (" + this.value + ")");
        }

        // Put crypto-suite
        pos1 = (pos2 + 1);
        // The suite must be followed by a space, so a value without key parameters is rejected.
        pos2 = this.value.indexOf(" ", pos1);

        if (pos2 < 0)
        {
            throw new IllegalArgumentException("invalid attribute format (" + this.value + ")");
        }

        this.suite = CryptoSuite.fromName(this.value.substring(pos1, pos2).trim());

        // fromName returns NONE for unknown names, so unknown suites are rejected here.
        if (this.suite <= 0)
        {
            throw new IllegalArgumentException("invalid attribute format (" + this.value + ")");
        }

        // Parse key params
        String keyParams = null;

        pos1 = (pos2 + 1);
        pos2 = this.value.indexOf(" ", pos1);

        if (pos2 < 0)
        {
            // The key parameters run to the next space, or to the end of the value.
            keyParams = this.value.substring(pos1).trim();
        }
        else
        {
            keyParams = this.value.substring(pos1, pos2).trim();
        }

        if (keyParams == null)
        {
            throw new IllegalArgumentException("invalid attribute format (" + this.value + ")");
        }

        // Extract key and params
        pos1 = keyParams.indexOf(":");

        if (pos1 < 0)
        {
            throw new IllegalArgumentException("invalid attribute format (" + this.value + ")");
        }

        // Splits at the first colon only. "inline:abc|2^20" gives method "inline" and key
        // "abc|2^20", so any "|" suffix stays in the key.
        this.keyMethod = keyParams.substring(0, pos1).trim();
        this.keyValue = keyParams.substring(pos1+1).trim();

        this.sessionParams = null;
        if (pos2 > 0)
        {
            // Everything after the key parameters, including further spaces, becomes the session
            // parameters.
            this.sessionParams = this.value.substring(pos2+1).trim();
        }
    }
    /**
     * Build attribute value given current fields.
     */
    private void buildValue()
    {
        StringBuffer buff = new StringBuffer();

        buff.append(this.tag);
        buff.append(" ");
        // toName writes "<UNKNOWN>" for a suite outside the known constants.
        buff.append(CryptoSuite.toName(this.suite));
        buff.append(" ");
        buff.append(this.keyMethod);
        buff.append(":");
        buff.append(this.keyValue);

        // Null or empty session parameters leave out the separating space.
        if (sessionParams != null && sessionParams.length() > 0)
        {
            buff.append(" ");
            buff.append(this.sessionParams);
        }

        this.value = buff.toString();
    }

    // //////////////////////////////////////////////////////////////////////////
    //
    // Object Methods
    //
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Check if two objects are the same.
     *
     * @param object the other Attribute
     */
    public boolean equals(Object object)
    {
        return super.equals(object);
    }

    /**
     * Define the attribute value.
     *
     * @param value the value to set
     *
     *
     */
    public void setValue(String value)
    {
        // The new value is stored before it is parsed, so a malformed value throws after the text
        // has already been replaced.
        super.setValue(value);
        parseValue();
    }

    /**
     * Generate a new random key.
     *
     * @return the key created.
     */
    public final String generateKey()
    {
        // The key length follows the current suite.
        return new String(ByteCodec.encode(randomBytes(getKeyLength())));
    }

    /**
     * Generate a new random key for this object and remember it.
     */
    public void regenerateKey(){
        // Replaces only the key; tag, suite and method stay as they are.
        setKeyValue(generateKey());
    }

    /**
     *	Set the value of the key and rebuild the attribute value.
     *    	@param keyValue The value of the key
     */

    public void setKeyValue(String keyValue){
        // The key is stored without a length check and the value is rebuilt.
        this.keyValue = keyValue;
        buildValue();
    }


    /**
     * Return the hash code for this object.
     *
     * @return the hash code
     */
    public int hashCode()
    {
        return super.hashCode();
    }



    // //////////////////////////////////////////////////////////////////////////
    //
    // Inner Classes
    //
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Crypto suite.
     */
    public final static class CryptoSuite
    {

        // //////////////////////////////////////////////////////////////////////////
        //
        // Constants
        //
        // //////////////////////////////////////////////////////////////////////////

        /**
         * Null suite, we can use it for "no encryption"
         */
        public final static int NONE = 0;

        /**
         * Value for crypto-suite AES_CM_128_HMAC_SHA1_32.
         */
        public final static int AES_CM_128_HMAC_SHA1_32 = 1;

        /**
         * value for crypto-suite F8_128_HMAC_SHA1_80.
         */
        public final static int F8_128_HMAC_SHA1_80 = 2;

        /**
         * Value for crypto-suite AES_CM_128_HMAC_SHA1_80.
         */
        public final static int AES_CM_128_HMAC_SHA1_80 = 3;

        /**
         * Value for crypto-suite AES_CM_256_HMAC_SHA1_32.
         */
        public final static int AES_CM_256_HMAC_SHA1_32 = 4;

        /**
         * Value for crypto-suite AES_CM_256_HMAC_SHA1_80.
         */
        public final static int AES_CM_256_HMAC_SHA1_80 = 5;

        // //////////////////////////////////////////////////////////////////////////
        //
        // Public Methods
        //
        // //////////////////////////////////////////////////////////////////////////

        /**
         * Convert crypto-suite name to int value.
         *
         * @param name the name
         *
         * @return the value or NONE if input name is null or unknown
         */
        public static final int fromName(String name)
        {
            if (name == null)
            {
                return NONE;
            }
            if ("AES_CM_128_HMAC_SHA1_32".equals(name))
            {
                return AES_CM_128_HMAC_SHA1_32;
            }
            else if ("AES_CM_128_HMAC_SHA1_80".equals(name))
            {
                return AES_CM_128_HMAC_SHA1_80;
            }
            else if ("AES_CM_256_HMAC_SHA1_80".equals(name))
            {
                return AES_CM_256_HMAC_SHA1_80;
            }
            else if ("AES_CM_256_HMAC_SHA1_32".equals(name))
            {
                return AES_CM_256_HMAC_SHA1_32;
            }
            else if ("F8_128_HMAC_SHA1_80".equals(name))
            {
                return F8_128_HMAC_SHA1_80;
            }
            else
            {
                return NONE;
            }
        }

        /**
         * Convert crypto-suite value to a string name.
         *
         * @param value the value
         *
         * @return the name
         */
        public final static String toName(int value)
        {
            switch (value)
            {
                case AES_CM_128_HMAC_SHA1_32:
                    return "AES_CM_128_HMAC_SHA1_32";

                case AES_CM_128_HMAC_SHA1_80:
                    return "AES_CM_128_HMAC_SHA1_80";

                case AES_CM_256_HMAC_SHA1_32:
                    return "AES_CM_256_HMAC_SHA1_32";

                case AES_CM_256_HMAC_SHA1_80:
                    return "AES_CM_256_HMAC_SHA1_80";

                case F8_128_HMAC_SHA1_80:
                    return "F8_128_HMAC_SHA1_80";

                case NONE:
                    return "NONE";

                default:
                    return "<UNKNOWN>";
            }
        }
    }
}
