/*
 * Represents a URI of the form scheme:[user[:password]@]host[:port][;params], built either from
 * parts through the public constructors or from text through the package constructor. Parsing
 * starts after the first ":" and takes user info, host-port and parameters off the front in turn,
 * passing user info through ParamUtil.decode; the ParamUtil encoders apply when the text is
 * rebuilt. setUser, setHost, setPort and setParameterValue set dirty, and toString then rebuilds
 * and caches the text, while a parsed URI keeps its original text until one of them runs. equals
 * compares scheme, user, password, host, port and parameters, with looser rules for most
 * parameters.
 */
package sip.uri;

import app.sip.util.ParamUtil;
import net.dravelix.ConfigurationException;
import net.dravelix.ParameterMap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class SipUri extends SipUri2
{
    /**
     * Stored decoded when parsed from text; setUser stores its argument as given.
     */
    private String user;
    private String password;
    private String host;
    private boolean dirty = false;
    private boolean hostIpv6 = false;
    private int port = -1;
    /**
     * Null for a URI built from parts until toString first builds it; the setters called by those
     * constructors leave dirty set, so that build happens on the first call.
     */
    private String uri;
    
    public SipUri(int scheme, String host, int port)
    {
        this(scheme, null, host, port);
    }
    
    public SipUri(int scheme, String user, String host, int port)
    {
        super(scheme);
        setUser(user);
        setHost(host);
        setPort(port);
    }
    
    /**
     * The scheme id comes only from the caller, because parseUri skips the scheme text without
     * reading it.
     */
    SipUri(int scheme, String uri) throws ConfigurationException
    {
        super(scheme);
        if (uri == null)
        {
            throw new IllegalArgumentException("uri is null");
        }
        this.uri = uri;
        parseUri();
    }

    /**
     * Called with text that starts at ";" or "?". ";lr;transport=tcp?h=1" gives
     * ";lr;transport=tcp", text without "?" is returned whole, and text without ";" gives null.
     */
    private String extractParameters(String text) throws ConfigurationException
    {
        int pindex = text.indexOf(";");
        int hindex = text.indexOf("?");
        
        if (pindex == -1)
        {
            return null;
        }

        if (hindex == -1)
        {
            return text;
        }

        if (pindex >= hindex)
        {
            throw new ConfigurationException("Illegal uri-parameters and " + 
                    "headers");
        }

        return text.substring(0, hindex);
    }
    
    /**
     * Names and values go through ParamUtil.encodeParam; a parameter with an empty value is
     * written as ";name" with no "=".
     */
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
                buffer.append(ParamUtil.encodeParam(pname));
                if (!"".equals(pvalue))
                {
                    buffer.append("=");
                    buffer.append(ParamUtil.encodeParam(pvalue));
                }
            }
        }
        return buffer.toString();
    }

    /**
     * The "@" is kept in the result, so parseUri can strip the user info by its length and
     * parseUserInfo can find where the password ends.
     */
    private String extractUser(String text)
    {
        int index = text.indexOf("@");
        
        if (index == -1)
        {
            return null;
        }
        
        return text.substring(0, index + 1);
    }

    /**
     * The password is written only together with a user; each part goes through its own ParamUtil
     * encoder.
     */
    private synchronized String encodeUserInfo()
    {
        if (user != null)
        {
            if (password == null)
            {
                return ParamUtil.encodeUser(user) + "@";
            }
            
            return ParamUtil.encodeUser(user) + ":" + 
                    ParamUtil.encodePassword(password) + "@";
        }
        
        return "";
    }
    
    /**
     * Example "sip:alice:pw@[::1]:5060;lr?x=y": the user info is "alice:pw@", the host-port is
     * "[::1]:5060" and the parameters are ";lr"; the text from "?" on is not stored in any field.
     */
    private void parseUri() throws ConfigurationException
    {
        String uri = this.uri;
        // Everything after the first ":" is kept, so the scheme name in the text is never checked
        // against the id.
        String start = uri.substring(uri.indexOf(":") + 1);
        
        String userInfo = extractUser(start);
        if (userInfo != null)
        {
            parseUserInfo(userInfo);
            start = start.substring(userInfo.length());
        }
        
        String hostPort = extractHostPort(start);
        parseHostPort(hostPort);
        start = start.substring(hostPort.length());
        
        // Nothing is left to parse when the host-port ends the text.
        if (start.length() > 0)
        {
            String parameters = extractParameters(start);
            if (parameters != null)
            {
                parseParameters(parameters);
                start = start.substring(parameters.length());
            }
        }
    }

    /**
     * Same bracket rules as in MsrpUri: no brackets means a plain host, a proper "[...]" pair
     * means IPv6, and anything else is rejected.
     */
    private void parseHostPort(String hostport) throws ConfigurationException
    {
        int lindex = hostport.indexOf("[");
        int rindex = hostport.indexOf("]");
        int cindex = hostport.lastIndexOf(":");
        
        if (lindex == -1 && rindex == -1)
        {
            parsePlainHost(hostport, cindex);
        }
        else if (lindex < 0 || rindex < 0 || lindex >= rindex)
        {
            throw new ConfigurationException("Illegal hostport part : " + 
                    hostport);
        }
        else
        {
            parseIpv6Host(hostport, lindex, rindex, cindex);
        }
    }
    
    private synchronized void parsePlainHost(String plainHost, int cindex)
            throws ConfigurationException
    {
        final int HOST_ONLY = -1;
        
        if (cindex == HOST_ONLY)
        {
            this.host = plainHost;
            this.port = -1;
        }
        else if (plainHost.length()- 1 <= cindex)
        {
            // A trailing colon such as "host:" leaves no port digits.
            throw new ConfigurationException("No port number : " + plainHost);
        }
        else
        {
            this.host = plainHost.substring(0, cindex);
            String portNumberPart = plainHost.substring(cindex + 1);
            
            try
            {
                this.port = Integer.parseInt(portNumberPart);
            }
            catch (NumberFormatException e)
            {
                throw new ConfigurationException("Illegal port : " + plainHost);
            }
        }
    }
    
    private synchronized void parseIpv6Host(String ipv6host, int lindex, 
            int rindex, int cindex) throws ConfigurationException
    {
        hostIpv6 = true;
        
        // "[::1]" has its last colon before "]" and keeps only the host; "[::1]:5060" gives host
        // "::1" and port 5060.
        if (cindex == -1 || cindex < rindex)
        {
            host = ipv6host.substring(lindex + 1, rindex);
        }
        else
        {
            if (ipv6host.length() - 1 <= cindex)
            {
                throw new ConfigurationException("No port number : " + 
                        ipv6host);
            }
            
            host = ipv6host.substring(lindex + 1, rindex);
            String portNumberPart = ipv6host.substring(cindex + 1);
            
            try
            {
                this.port = Integer.parseInt(portNumberPart);
            }
            catch (NumberFormatException e)
            {
                throw new ConfigurationException("Illegal port : " + ipv6host);
            }
        }
    }
    
    /**
     * Any negative value, such as -5, is stored as -1, the no-port marker; encodeHostPort also
     * leaves out port 0.
     */
    public synchronized void setPort(int port)
    {
        dirty = true;
        
        if (port < 0)
        {
            this.port = -1;
        }
        else
        {
            this.port = port;
        }
    }
    
    private void parseParameters(String parameters)
        throws ConfigurationException
    {
        // A bare name gets an empty value, a leading "=" or a trailing "=" is rejected, and the
        // split uses the first "=".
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
                    // Calls the superclass setter and not this class's override, so parsing does
                    // not set dirty and toString keeps returning the original text.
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
    
    public synchronized void setUser(String user)
    {
        dirty = true;
        this.user = user;
    }
    
    /**
     * Splits at the first colon and decodes both parts with ParamUtil.decode, without trimming. aindex
     * is always found because extractUser keeps the "@".
     */
    private synchronized void parseUserInfo(String userInfo)
    {
        int cindex = userInfo.indexOf(":");
        int aindex = userInfo.indexOf("@");
        
        if (cindex == -1)
        {
            this.user = decode(userInfo.substring(0, aindex));
            return;
        }
        
        this.user = decode(userInfo.substring(0, cindex));
        this.password = decode(userInfo.substring(cindex + 1, aindex));
    }

    /**
     * ParamUtil.decode is applied to parsed user info and to both sides in userEquals and
     * passwordEquals.
     */
    private String decode(String str)
    {
        return ParamUtil.decode(str);
    }

    private boolean hostEquals(String host)
    {
        // Host comparison ignores letter case.
        return host.equalsIgnoreCase(this.host);
    }
    
    /**
     * For user, ttl, method and maddr both sides must be present and equal ignoring case, or both
     * absent. For any other name, a value missing on one side still counts as a match.
     */
    private boolean paramEquals(String name, String value1, String value2)
    {
        boolean result = false;
        
        if ("user".equals(name) || "ttl".equals(name) ||
                "method".equals(name) || "maddr".equals(name))
        {
            if (value1 == null)
            {
                result = (value2 == null);
            }
            else if (value2 == null)
            {
                result = false;
            }
            else
            {
                result = value1.equalsIgnoreCase(value2);
            }
        }
        else if (value1 == null || value2 == null)
        {
            // So ";transport=tcp" on one URI and no transport on the other does not make them
            // differ.
            result = true;
        }
        else
        {
            result = value1.equalsIgnoreCase(value2);
        }
        return result;
    }
    
    /**
     * Builds the union of both URIs' parameter names, so a name present on only one side is still
     * checked by paramEquals.
     */
    private boolean paramsEqual(SipUri uri)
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
            if (!paramEquals(pname, pvalue1, pvalue2))
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Both sides are decoded and then compared exactly, so case matters; null matches only null.
     */
    private synchronized boolean passwordEquals(String password)
    {
        if (password == null && this.password == null)
        {
            return true;
        }
        else if (password == null || this.password == null)
        {
            return false;
        }
        else
        {
            return decode(password).equals(decode(this.password));
        }
    }

    /**
     * Same rule as passwordEquals: both sides are decoded and compared case-sensitively, and null
     * matches only null.
     */
    private synchronized boolean userEquals(String user2)
    {
        if (user2 == null && this.user == null)
        {
            return true;
        }
        else if (user2 == null || this.user == null)
        {
            return false;
        }
        else
        {
            return decode(user2).equals(decode(this.user));
        }
    }
    
    /**
     * The host-port ends at the first ";" or "?", so "host:5060;lr" gives "host:5060". When both
     * appear and "?" comes first, the URI is rejected.
     */
    private String extractHostPort(String text) throws ConfigurationException
    {
        int pindex = text.indexOf(";");
        int hindex = text.indexOf("?");
        
        if (pindex == -1)
        {
            if (hindex == -1)
            {
                return text;
            }
            return text.substring(0, hindex);
        }
        
        if (hindex != -1 && pindex >= hindex)
        {
            throw new ConfigurationException("Illegal uri-parameters and " + 
                    "headers");
        }
        
        return text.substring(0, pindex);
    }

    /**
     * IPv6 hosts are wrapped in brackets, and the port is appended only when above zero.
     */
    private synchronized String encodeHostPort()
    {
        StringBuffer buffer = new StringBuffer();
        if (hostIpv6)
        {
            buffer.append("[");
            buffer.append(host);
            buffer.append("]");
        }
        else
        {
            buffer.append(host);
        }
        
        if (port > 0)
        {
            buffer.append(":");
            buffer.append(port);
        }
        
        return buffer.toString();
    }
    
    public synchronized int getPort()
    {
        return port;
    }
    
    public synchronized String getUser()
    {
        return user;
    }
    
    /**
     * True only for the id UriScheme gives "sips".
     */
    public boolean isSecure()
    {
        return 4097 == getScheme();
    }
    
    public synchronized void setHost(String host)
    {
        dirty = true;
        this.host = host;
    }

    /**
     * Supplies SipParameters instead of a plain ParameterMap.
     */
    protected ParameterMap createParameters()
    {
        return new SipParameters();
    }

    public Object clone()
    {
        return super.clone();
    }
    
    /**
     * Values such as uri.getUser() are fetched, releasing uri's lock, before userEquals and
     * passwordEquals lock this, so those steps never hold both monitors.
     */
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof SipUri))
        {
            return false;
        }

        if (obj == this)
        {
            return true;
        }

        SipUri uri = (SipUri) obj;

        if (uri.getScheme() != getScheme())
        {
            return false;
        }

        if (!userEquals(uri.getUser()))
        {
            return false;
        }

        if (!passwordEquals(uri.getPassword()))
        {
            return false;
        }
        
        if (!hostEquals(uri.getHost()))
        {
            return false;
        }

        if (uri.getPort() != this.port)
        {
            return false;
        }

        if (!paramsEqual(uri))
        {
            return false;
        }

        return true;
    }

    public boolean isSipUri() 
    {
        return true;
    }

    /**
     * Only the lower-cased host feeds the hash, so URIs that differ only in port or parameters
     * share a hash.
     */
    public int hashCode()
    {
        return getHost().toLowerCase().hashCode();
    }

    /**
     * Marks dirty after storing so that the next toString includes the change.
     */
    public synchronized void setParameterValue(String pname, String pvalue)
    {
        super.setParameterValue(pname, pvalue);
        dirty = true;
    }
    
    /**
     * The rebuilt text has scheme, ":", user info, host-port and parameters; the part after "?" in
     * parsed text is not part of a rebuild.
     */
    public synchronized String toString()
    {
        if (dirty)
        {
            dirty = false;

            StringBuffer buffer = new StringBuffer();
            buffer.append(getSchemeName());
            buffer.append(":");
            buffer.append(encodeUserInfo());
            buffer.append(encodeHostPort());
            buffer.append(encodeParameters());
            uri = buffer.toString();
            return uri;
        }

        return uri;
    } 
    
    public synchronized String getHost()
    {
        return host;
    }
    
    /**
     * True only for a flag-style lr stored with an empty value: ";lr" gives true and ";lr=on"
     * gives false.
     */
    public synchronized boolean isLrParam()
    {
        return "".equals(getParameterValue("lr"));
    }
    
    public synchronized String getPassword()
    {
        return password;
    }

    /**
     * Parameter map that decodes names and values and keeps names in lower
     * case.
     */
    protected static class SipParameters extends ParameterMap
    {
        /**
         * Uses the same decode-then-lower-case step as setParameter, so lookups and stores agree
         * on the key.
         */
        public String getParameter(String name)
        {
            return super.getParameter(ParamUtil.decode(name).
                    toLowerCase());
        }

        /**
         * Only the name is lower-cased; the value keeps its case after decoding.
         */
        public void setParameter(String pname, String pvalue)
        {
            super.setParameter(
                ParamUtil.decode(pname).toLowerCase(), 
                ParamUtil.decode(pvalue));
        }
    }    
}
