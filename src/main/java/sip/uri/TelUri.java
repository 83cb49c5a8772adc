/*
 * Represents a URI of the form tel:number[;name[=value]]... as a number plus parameters. The
 * constructor fixes the scheme id, and parseUri strips "tel:", takes the number up to the first
 * ";" and parses the rest as parameters. createParameters supplies TelParameters, which
 * lower-cases names and values. toString returns the parsed text until setNumber sets dirty, and
 * after that it rebuilds from scheme name, number and parameters.
 */
package sip.uri;

import net.dravelix.ConfigurationException;
import net.dravelix.ParameterMap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class TelUri extends SipUri2
{
    private String number;
    private boolean dirty = false;
    private String uri;

    TelUri(String uri) throws ConfigurationException
    {
        // The id UriScheme maps to "tel".
        super(2);

        if (uri == null)
        {
            throw new IllegalArgumentException("uri is null");
        }

        this.uri = uri;

        parseUri();
    }

    /**
     * Null matches only null; otherwise letter case is ignored.
     */
    private boolean equalsIgnoreCaseNullSafe(String s1, String s2)
    {
        boolean result = false;
        if (s1 == null)
        {
            result = (s2 == null);
        }
        else
        {
            if (s2 == null)
            {
                result = false;
            }
            else
            {
                result = s1.equalsIgnoreCase(s2);
            }
        }
        return result;
    }

    /**
     * Every name from either URI must pass equalsIgnoreCaseNullSafe, without the exemption
     * SipUri.paramEquals grants to parameters missing on one side.
     */
    private boolean paramsEqual(TelUri uri)
    {
        Set names = new HashSet();

        Iterator iterator = uri.getParameterNames();
        while (iterator.hasNext())
        {
            names.add(iterator.next());
        }

        iterator = getParameterNames();
        while (iterator.hasNext())
        {
            names.add(iterator.next());
        }

        for (Iterator i = names.iterator(); i.hasNext();)
        {
            String pname = (String) i.next();
            String pvalue1 = getParameterValue(pname);
            String pvalue2 = uri.getParameterValue(pname);
            if (!equalsIgnoreCaseNullSafe(pvalue1, pvalue2))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * An exact, case-sensitive comparison of the numbers.
     */
    private boolean numberEquals(String number)
    {
        return number.equals(getNumber());
    }

    /**
     * The number runs up to the first ";", so "+1234;ext=5" gives "+1234". A ";" right after
     * "tel:" leaves no number and is rejected, while "tel:" alone gives an empty number.
     */
    private String extractNumber(String text) throws ConfigurationException
    {

        int pindex = text.indexOf(";");

        if (pindex == -1)
        {
            return text;
        }

        if (pindex == 0)
        {
            throw new ConfigurationException("No number");
        }

        return text.substring(0, pindex);
    }

    private synchronized String encodeParameters()
    {
        StringBuffer buffer = new StringBuffer();

        Iterator iterator = getParameterNames();

        while (iterator.hasNext())
        {
            buffer.append(";");
            String pname = (String) iterator.next();
            String pvalue = getParameterValue(pname);
            if (pvalue != null)
            {
                if ("".equals(pvalue))
                {
                    buffer.append(pname);
                }
                else
                {
                    buffer.append(pname);
                    buffer.append("=");
                    buffer.append(pvalue);
                }
            }
        }

        return buffer.toString();
    }

    private void parseUri() throws ConfigurationException
    {
        // The check is case-sensitive, so "TEL:1234" is rejected.
        if (uri.indexOf("tel:") == -1)
        {
            throw new ConfigurationException("Invalid scheme : " + uri);
        }

        String start = uri.substring("tel:".length());
        String number = extractNumber(start);
        assignNumber(number);

        // The rest begins at the first ";" and holds only parameters.
        start = start.substring(number.length());

        if (start.length() > 0)
        {
            parseParameters(start);
        }
    }

    /**
     * Unlike setNumber, this does not set dirty, so a freshly parsed URI still returns its
     * original text.
     */
    private synchronized void assignNumber(String number)
    {
        this.number = number;
    }

    /**
     * A bare name is stored with an empty value, "=x" and "a=" are rejected, and the split uses
     * the first "=".
     */
    private void parseParameters(String parameters)
            throws ConfigurationException
    {
        StringTokenizer tokenizer = new StringTokenizer(parameters, ";");
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken().trim();
            if (token.length() > 0)
            {
                int eqindex = token.indexOf("=");
                if (eqindex == 0)
                {
                    throw new ConfigurationException("token has no pname");
                }
                else if (eqindex == -1)
                {
                    super.setParameterValue(token, "");
                }
                else
                {
                    if (token.length() - 1 <= eqindex)
                    {
                        throw new ConfigurationException("token has no pvalue");
                    }
                    String pname = token.substring(0, eqindex);
                    String pvalue = token.substring(eqindex + 1);
                    super.setParameterValue(pname, pvalue);
                }
            }
        }
    }

    protected ParameterMap createParameters()
    {
        return new TelParameters();
    }

    public Object clone()
    {
        return super.clone();
    }

    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof TelUri))
        {
            return false;
        }

        if (obj == this)
        {
            return true;
        }

        TelUri uri = (TelUri) obj;

        if (uri.getScheme() != getScheme())
        {
            return false;
        }

        if (!numberEquals(uri.getNumber()))
        {
            return false;
        }

        if (!paramsEqual(uri))
        {
            return false;
        }

        return true;
    }

    /**
     * Hashes only the number, which equals compares exactly.
     */
    public int hashCode()
    {
        return getNumber().hashCode();
    }

    public boolean isTelUri()
    {
        return true;
    }

    public synchronized String getNumber()
    {
        return number;
    }

    /**
     * The scheme name comes from UriScheme.schemeName, which gives "tel" for the id set in the
     * constructor.
     */
    public synchronized String toString()
    {
        if (dirty)
        {
            dirty = false;
            StringBuffer buffer = new StringBuffer();
            buffer.append(UriScheme.schemeName(getScheme())).append(":");
            buffer.append(getNumber());
            buffer.append(encodeParameters());
            uri = buffer.toString();
            return uri;
        }

        return uri;
    }

    public synchronized void setNumber(String number)
    {
        this.number = number;
        dirty = true;
    }

    /**
     * Parameter map that keeps names and values in lower case.
     */
    protected static class TelParameters extends ParameterMap
    {
        public String getParameter(String name)
        {
            return super.getParameter(name.toLowerCase());
        }

        public void setParameter(String pname, String pvalue)
        {
            // Values are lower-cased as well, so "ext=ABC" is stored as "abc".
            super.setParameter(pname.toLowerCase(), pvalue.toLowerCase());
        }
    }
}
