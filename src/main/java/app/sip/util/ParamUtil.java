package app.sip.util;

import java.io.ByteArrayOutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;

/**
 * Provides utility methods related to SIP parameters.
 */
public final class ParamUtil
{

	/** Set to contain alpha chars */
	private final static BitSet alphaSet = new BitSet(256);

	/** Set containing characters from the reserved path production rule */
	private final static BitSet reservedPathSet = new BitSet(256);

	/** Set containing characters from the user production rule */
	private final static BitSet userSet = new BitSet(256);

    /** Set containing characters from the password production rule */
    private final static BitSet passwordSet = new BitSet(256);

    /** Set containing characters from the param production rule */
    private final static BitSet paramSet = new BitSet(256);

    /** Set containing characters from the scheme production rule */
    private final static BitSet schemeSet = new BitSet(256);

    /** Set containing characters from the header production rule */
    private final static BitSet headerSet = new BitSet(256);

    /** Set containing characters from the host production rule */
    private final static BitSet hostSet = new BitSet(256);

    /** Set containing characters from the IPv6 production rule */
    private final static BitSet ipv6Set = new BitSet(256);

    /** Set containing token chars */
    private final static BitSet tokenSet = new BitSet(256);

    /** Set containing the qdtext chars */
    private final static BitSet qdtextSet = new BitSet(256);

    /** Set for unreserved characters */
    private final static BitSet unreservedSet = new BitSet(256);

    /** Set for extra characters */
    private final static BitSet extraSet = new BitSet(256);

        /** Set containing the q chars */
    private final static BitSet qSet = new BitSet(256);

    /**
     * Every set holds only ASCII code points, so a char above 0x7F fails every membership test.
     * The 256 is only the initial BitSet size.
     */
    static
    {
        // static initializer construction of the bitsets
        setAlphaChars( alphaSet );
    	setChars( ParamUtil.reservedPathSet, "[]/?:+$" );
    	setAlphaChars( ParamUtil.reservedPathSet );
        setDigits( ParamUtil.reservedPathSet );
        setChars( ParamUtil.reservedPathSet, "-_.!~*'()" );

        // user items
        setChars( ParamUtil.userSet, "[]/:&+$" );
        setAlphaChars( ParamUtil.userSet );
        setDigits( ParamUtil.userSet );
    	setChars( ParamUtil.userSet, "-_.!~*'()" );

        // password chars
        setAlphaChars( passwordSet );
        setDigits( passwordSet );
        setChars( passwordSet, "-_.!~*'()" );
        setChars( passwordSet, "&=+$,;?/" );

        // param chars
        setAlphaChars( paramSet );
        setDigits( paramSet );
    	setChars( paramSet, "-_.!~*'()" );
        setChars( paramSet, "&=+$," );

        // scheme items
        setAlphaChars( schemeSet );
        setDigits( schemeSet );
        setChars( schemeSet, "+-." );

        // unreserved items
        setAlphaChars( unreservedSet );
        setDigits( unreservedSet );
        setChars( unreservedSet, "-_.!~*'()" );
        // also allow these, including %
        setChars( unreservedSet, "&=+$,%" );

        // header items
        setAlphaChars( headerSet );
        setDigits( headerSet );
        setChars( headerSet, "-_.!~*'()" );
        setChars( headerSet, "&=+$,;?/" );
        setChars( headerSet, ":\"%;+-.()*#ABCDpw" );

        // host items
        setAlphaChars( hostSet );
        setDigits( hostSet );
        // [ ] are for IPv6 references, . for DNS names, : for port
        setChars( hostSet, "[]:.-" );

        // ipv6 chars - includes hex digits as well
        setHexDigits( ipv6Set );
        setChars( ipv6Set, ":" );

        // token chars
        setAlphaChars(tokenSet);
        setDigits(tokenSet);
        setChars(tokenSet, "-.!%*_+`'~");

        // qdtext chars
        setAlphaChars(qdtextSet);
        setDigits(qdtextSet);
        setChars(qdtextSet, "-.!%*_+`'~()<>:\\\"/[]?{}");
        setChars(qdtextSet, "@");

        // qChars

        setAlphaChars(qSet);
        setDigits(qSet);
        setChars(qSet, "-.!%*_+`'~");

        // host items
        setChars(qSet, "[]:.-");
        // port separator
        setChars(qSet, ":");
        
        // extraChars
        setChars(extraSet, ",;?" );
    }


    /**
     * Return percent hex string for a character.
     *
     * @param ch is the char to convert
     */
    private static String toHex(char ch)
    {
    	// Radix 16 gives lowercase digits with no padding, so one zero is added below 0x10. For
    	// example, 0x9 gives "09", 0x20 gives "20" and 0x20AC gives "20ac".
    	String hexStr = Integer.toString(ch, 16);
    	if (ch > 0xF)
    	{
    	    return hexStr;
    	}
    	else
    	{
    	    return '0'+hexStr;
    	}
    }

    /**
     * Convert the passed string into one that has all characters
     * in a given dict percent encoded for transmition.
     * If no encoding needs to take place, the parameter is returned unchanged.
     *
     * @param set is the subset of characters that do not need encoding
     * @param param is the character strong to possibly perform encoding on.
     * Note: param is assumed to NOT have any characters already encoded.
     */
    private static String percentEncode(BitSet set, String param)
    {
        if (param == null)
        {
            return param;
        }

        // Allocated lazily, so a string that needs no encoding is returned as the same instance.
        CharBuffer buf = null;
    	char[] chars = param.toCharArray();
        int i, j, max;
        max = chars.length;

        // j marks the start of the run of chars not yet copied into buf.
        j = 0;
        for (i=0; i<max; i++)
        {
            // With userSet, "a b" becomes "a%20b". '%' is in none of the user, param or password
            // sets, so an already encoded "%20" would become "%2520".
            if (!set.get(chars[i]))
            {
                if (buf == null)
                {
                    // up to three UTF-8 octets per char, each written as "%" and two hex digits
                    buf = CharBuffer.allocate(max*9);
                }
                // append current up to now
                if (i != j)
                {
                    buf.put(param.substring(j, i));
                }
                int n = Character.charCount(param.codePointAt(i));
                for (byte b : param.substring(i, i+n).getBytes(StandardCharsets.UTF_8))
                {
                    buf.put("%").put(toHex((char) (b & 0xFF)));
                }
                i += n-1;
                j = i+1;
            }
        }

        // no encoding required if buf is null
        // otherwise, get the rest if needed
        if ((buf != null) && (j != max))
        {
            buf.put(param.substring(j));
        }

        // flip sets the limit to the written length, so toString returns only the encoded text.
        // Calling it through Buffer binds to the Buffer method rather than the covariant
        // CharBuffer override.
        if (buf != null)
        {
            // flip & output
            ((Buffer) buf).flip();
            return buf.toString();
        }
        return param;
    }

    /**
     * Convert user string to one that has all invalid characters
     * encoded for transmission.
     *
     * @param param is the string to convert
     */
    public static String encodeUser(String param)
    {
        return percentEncode(userSet, param);
    }

    /**
     * Convert parameter to one that has all invalid characters encoded for transmission.
     *
     * @param param is the string to convert
     */
    public static String encodeParam(String param)
    {
        return percentEncode(paramSet, param);
    }

    /**
     * Convert password to one that has all invalid characters encoded for transmission.
     *
     * @param param is the string to convert
     */
    public static String encodePassword(String param)
    {
        return percentEncode(passwordSet, param);
    }

    /**
     * Convert a header parameter value to one that can be written after "name=". A quoted value
     * is returned as it is; otherwise every character outside the token and host characters is
     * percent encoded.
     *
     * @param param is the string to convert
     */
    public static String encode(String param)
    {
        if (isQuoted(param))
        {
            return param;
        }
        return percentEncode(qSet, param);
    }

    /**
     * check to see if a string holds a percent-encoded octet ("%" and two hex digits).
     */
    public static boolean isEncoded(final String aStr)
    {
        if (aStr == null)
        {
            return false;
        }
        for (int i = aStr.indexOf('%'); (i >= 0) && (i + 2 < aStr.length()); i = aStr.indexOf('%', i + 1))
        {
            if ((Character.digit(aStr.charAt(i + 1), 16) >= 0) && (Character.digit(aStr.charAt(i + 2), 16) >= 0))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Replace each percent-encoded octet with its byte and read the bytes as UTF-8, so
     * "urn%3Aurn-7" becomes "urn:urn-7". A "%" not followed by two hex digits stays as it is.
     *
     * @param param is the string to convert
     */
    public static String decode(String param)
    {
        if (param == null)
        {
            return param;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(param.length());
        int i = 0;
        while (i < param.length())
        {
            char ch = param.charAt(i);
            if ((ch == '%') && (i + 2 < param.length()) && (Character.digit(param.charAt(i + 1), 16) >= 0)
                    && (Character.digit(param.charAt(i + 2), 16) >= 0))
            {
                out.write((Character.digit(param.charAt(i + 1), 16) << 4) | Character.digit(param.charAt(i + 2), 16));
                i += 3;
            }
            else
            {
                int end = i + 1;
                while ((end < param.length()) && (param.charAt(end) != '%'))
                {
                    end++;
                }
                byte[] bytes = param.substring(i, end).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
                i = end;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * check to see if a string is quoted.
     */
    public static boolean isQuoted(final String aStr)
    {
        // At least two chars are required, so a lone '"' is not quoted. Quotes and escapes inside
        // are not checked.
        return ((aStr != null) &&
                (aStr.length() >= 2) &&
                (aStr.startsWith("\"")) &&
                (aStr.endsWith("\"")));
    }

    /**
     * check to see if a value is a token.
     */
    public static boolean isToken(final String aStr)
    {
    	return allInSet(ParamUtil.tokenSet, aStr);
    }
    
    /**
     * Null fails, but an empty string passes, so isToken("") is true.
     */
    private static boolean allInSet(BitSet aSet, String aStr)
    {
        if (aStr == null)
        {
        	return false;
        }
        
        for (int i = 0; i < (aStr.length()); i++)
        {
        	if (!aSet.get(aStr.charAt(i)))
            {
        		return false;
            }
        }
        
        return true;
    }

    /**
     * check to see if a value is an IPv6.
     */
    public static boolean isIpv6(final String aStr)
    {
        if (aStr == null)
        {
        	return false;
        }

        String str = aStr;
        // Brackets are stripped only as a matched outer pair.
        if ((str.startsWith("[")) && (str.endsWith("]")))
        {
        	// strip the [ & ]
            str = str.substring(1, str.length() 
                    - 1);
        }

        // check for non address chars
    	if (!allInSet(ParamUtil.ipv6Set, str))
        {
        	return false;
        }
    	
    	// The earlier filter admits only hex digits and ':', so dotted or zone-suffixed forms fail
    	// before parsing. Both a parse failure and an IPv4 result return false.
    	try
    	{
    		InetAddress address = InetAddress.getByName(str);
            if (address instanceof Inet6Address)
            {
            	return true;
            }
    	}
    	catch (Exception e)
    	{
    		//don't care
    	}

    	
    	return false;
    }

    /**
     * Optionally quote a string if necessary.
     * <p/>
     * The string is not quoted if either:
     * <p>The string is already quoted, or</p>
     * <br><p>The string contains no characters outside of the token set.
     * <p/>
     * If the string is not already quoted, and contains characters that are not in the token set,
     * then the string is quoted.
     *
     * @param str String to check/quote
     * @return the quoted string if the original string was not already quoted and contained
     * characters that were outside of the token set, the original string otherwise
     */
    public static String quoteIfNeeded(String str)
    {
        // An empty string counts as a token and stays unquoted. Null fails both checks and becomes
        // the text "null" inside quotes through string concatenation.
        if (isQuoted(str)) // no change
        {
            return str;
        }

        if (isToken(str)) // no change
        {
            return str;
        }

        return "\"" + str + "\""; // quote this
    }

    /**
     * set alphabetic chars
     */
    private static void setAlphaChars(BitSet aSet)
    {
        // lowercase
        for (int i=0x61; i<=0x7A; i++)
        {
        	aSet.set(i);
        }

        // uppercase
        for (int i=0x41; i<=0x5A; i++)
        {
        	aSet.set(i);
        }

    }

    /**
     * set the specified values in the set
     */
    private static void setChars(BitSet aSet, String aStr)
    {
        for (int i=0; i<aStr.length(); i++)
        {
        	aSet.set(aStr.charAt(i));
        }

    }

    /**
     * set decimal digits
     */
    private static void setDigits(BitSet aSet)
    {
        // numerics
        for (int i=0x30; i<=0x39; i++)
        {
            aSet.set(i);
        }

    }

    /**
     * set hex digits
     */
    private static void setHexDigits(BitSet aSet)
    {
        // numerics
        for (int i=0x30; i<=0x39; i++)
        {
        	aSet.set(i);
        }

        // lowercase
        for (int i=0x61; i<=0x66; i++)
        {
        	aSet.set(i);
        }

        // uppercase
        for (int i=0x41; i<=0x46; i++)
        {
        	aSet.set(i);
        }

    }

    /**
     * unquote a string
     */
    public static String unquote(String aStr)
    {
    	// Removes one outer pair only. Escapes inside are left as they are.
    	return (isQuoted(aStr)) ? aStr.substring(1, aStr.length()-1) : aStr;
    }

}
