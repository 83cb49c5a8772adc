package sip.uri;

import net.dravelix.ConfigurationException;
import net.dravelix.TransportTypes;

import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

public class MsrpUri extends SipUri2
{
    private String user;
    private String password;
    private String host;
    /**
     * Session ID as parsed: the text from the first "/" up to the transport's ";", trimmed, with
     * its leading slash kept.
     */
    private String sessionId;
    /**
     * Transport code from TransportTypes.parseTransport; encodeTransport turns it back into a
     * lower-case name.
     */
    private int transport;
    /**
     * While false, toString returns uri as stored, which for a parsed URI is the constructor's
     * input.
     */
    private boolean dirty = false;
    private boolean hostIpv6 = false;
    /**
     * -1 marks no port; encodeHostPort writes a port only when it is above zero.
     */
    private int port = -1;
    private String uri;

    /**
     * The scheme argument only holds until parseUri runs, because parseScheme then calls setScheme
     * with the id read from the text.
     */
    public MsrpUri(int scheme, String uri) throws ConfigurationException
    {
        super(scheme);
        this.uri = uri;
        parseUri();
    }

    /**
     * Every parameter adds a ";" first, so a null value leaves a bare ";", an empty value gives
     * ";name", and only a non-empty value gets "=value".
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
                buffer.append(pname);
                if (!"".equals(pvalue))
                {
                    buffer.append("=");
                    buffer.append(pvalue);
                }
            }
        }

        return buffer.toString();
    }

    private static String extractUserInfo(String text)
    {
        // Returns everything before the first "@", without the "@", or null when there is none;
        // parseUri skips the "@" itself.
        int atIndex = text.indexOf("@");

        if (atIndex == -1)
        {
            return null;
        }

        return text.substring(0, atIndex);
    }

    /**
     * A password is written only together with a user; without a user the result is empty.
     */
    private synchronized String encodeUserInfo()
    {
        if (user != null)
        {
            if (password == null)
            {
                return user + "@";
            }

            return user + ":" + password + "@";
        }

        return "";
    }

    private synchronized void parseUri() throws ConfigurationException
    {
        String uri = this.uri;

        String scheme = extractScheme(uri);

        parseScheme(scheme);

        // extractScheme has already confirmed that "://" follows the scheme, so skipping its
        // length lands on the first authority character.
        String authority = uri.substring(scheme.length() + "://".length());

        String userInfo = extractUserInfo(authority);
        if (userInfo != null)
        {
            parseUserInfo(userInfo);
            // Drops the user info and its "@" so that the host-port search starts at the host.
            authority = authority.substring(userInfo.length() + "@".length());
        }

        String hostPort = extractHostPort(authority);
        parseHostPort(hostPort);

        // The rest starts with "/" when a session ID follows, or otherwise with the transport's
        // ";".
        String sessionIdStart = authority.substring(hostPort.length());
        String sessionId = extractSessionId(sessionIdStart);
        if (sessionId != null)
        {
            parseSessionId(sessionId);
            // Leaves the text starting at the transport's ";" for extractTransport.
            sessionIdStart = sessionIdStart.substring(sessionId.length());
        }

        String transport = extractTransport(sessionIdStart);
        parseTransport(transport);

        // With ";tcp;x=y" the trimmed remainder is 8 long and ";tcp" is 4, so ";x=y" is parsed; if
        // the transport is the whole remainder, the lengths match and no parameters are read.
        int sindex = sessionIdStart.trim().length();
        int eindex = transport.trim().length();

        // anything after the transport token is a parameter list
        if (eindex < sindex)
        {
            parseParameters(sessionIdStart.substring(transport.length()));
        }
    }

    private synchronized void parseHostPort(String hostport)
            throws ConfigurationException
    {
        // Brackets choose the branch. No brackets means a plain host, a "[" before a "]" means an
        // IPv6 literal, and a lone or reversed bracket is rejected. The last colon is used, so the
        // colons inside an IPv6 address do not count as a port separator.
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
        // Reset so that a plain host is written without brackets.
        hostIpv6 = false;

        final int HOST_ONLY = -1;

        if (cindex == HOST_ONLY)
        {
            this.host = plainHost;
            this.port = -1;
        }
        else if (plainHost.length() - 1 <= cindex)
        {
            // A colon as the last character leaves no digits: for "host:" the length 5 minus 1 is
            // not above the colon index 4.
            throw new ConfigurationException("No port number : " + plainHost);
        }
        else
        {
            // "host:1234" gives host "host" and port 1234; "host:ab" fails parseInt and is
            // reported as ConfigurationException.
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
        // A colon before the "]" is part of the address, so "[::1]" sets only the host and leaves
        // port as it was; in "[::1]:5060" the last colon at 5 is past "]" at 4, which gives port
        // 5060.
        if (cindex == -1 || cindex < rindex)
        {
            // Stored without brackets; encodeHostPort adds them back because hostIpv6 is set.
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

    private synchronized void parseScheme(String scheme)
            throws ConfigurationException
    {
        // Only the ids UriScheme returns for "msrps" and "msrp" pass; sip, tel and the other known
        // schemes are rejected here.
        int schemeId = UriScheme.parseScheme(scheme);
        if (schemeId != 4104 && schemeId != 8)
        {
            throw new ConfigurationException("Illegal scheme");
        }
        setScheme(schemeId);
    }

    private synchronized void parseSessionId(String sessionId)
            throws ConfigurationException
    {
        // The text passed in starts with "/", so the stored ID keeps that slash; input without any
        // "/" is rejected.
        int txindex = sessionId.indexOf("/");
        if (txindex == -1)
        {
            throw new ConfigurationException("Illegal session ID :" + sessionId);
        }
        this.sessionId = sessionId.substring(txindex).trim();
    }

    private synchronized void parseTransport(String transport)
            throws ConfigurationException
    {
        // The token starts with ";", and the trimmed name after it goes to
        // TransportTypes.parseTransport, so ";tcp" is looked up as "tcp".
        int txindex = transport.indexOf(";");
        if (txindex == -1)
        {
            throw new ConfigurationException("Illegal transport :" + transport);
        }
        this.transport =
                TransportTypes.parseTransport(transport.substring(txindex + 1).trim());
    }

    /**
     * Splits on ";", trims each piece and skips empty ones, so ";;a" yields only "a". A bare name
     * is stored with an empty value, while "=x" and "a=" are rejected. The split uses the first
     * "=", so "a=b=c" stores a with the value "b=c".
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

    private synchronized void parseUserInfo(String userInfo)
    {
        // Splits at the first colon and trims both sides; without a colon only the user is set and
        // password stays null.
        int cindex = userInfo.indexOf(":");

        if (cindex == -1)
        {
            this.user = userInfo.trim();
            return;
        }

        this.user = userInfo.substring(0, cindex).trim();
        this.password = userInfo.substring(cindex + 1).trim();
    }

    private boolean hostEquals(String host)
    {
        // A missing host on either side counts as unequal, so two URIs without hosts never match;
        // otherwise letter case is ignored.
        if (host == null || this.host == null)
        {
            return false;
        }
        return host.equalsIgnoreCase(this.host);
    }

    private static String extractHostPort(String text)
            throws ConfigurationException
    {
        // The host-port ends at the first "/" when a session ID follows, or else at the first ";"
        // where the transport starts; text with neither has no transport.
        int index = text.indexOf("/");
        if (index == -1)
        {
            index = text.indexOf(";");
            if (index == -1)
            {
                throw new ConfigurationException("No transport");
            }
            else
            {
                return text.substring(0, index);
            }
        }
        else
        {
            return text.substring(0, index);
        }
    }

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

    private static String extractScheme(String text) throws ConfigurationException
    {
        // The scheme is the text before the first "://".
        int index = text.indexOf("://");
        if (index == -1)
        {
            throw new ConfigurationException("no scheme");
        }
        else
        {
            return text.substring(0, index);
        }
    }

    private static String extractSessionId(String text)
            throws ConfigurationException
    {
        // A "/" starts a session ID only if it comes before the first ";", and the ID then runs up
        // to that ";"; a later "/" belongs to the parameters.
        int index = text.indexOf("/");
        int transportStartIndex = text.indexOf(";");

        if (transportStartIndex == -1)
        {
            throw new ConfigurationException("No transport");
        }

        if (index == -1 || index > transportStartIndex)
        {
            return null;
        }

        return text.substring(0, transportStartIndex);
    }

    private synchronized String encodeSessionId()
    {
        if (sessionId == null)
        {
            return "";
        }

        return "/" + this.sessionId;
    }

    private static String extractTransport(String text)
            throws ConfigurationException
    {
        // The token runs from the first ";" to the next one, so ";tcp;x=y" gives ";tcp"; with no
        // second ";" the whole text is returned.
        int transportStartIndex = text.indexOf(";");

        if (transportStartIndex == -1)
        {
            throw new ConfigurationException("No transport");
        }

        int transportEndIndex = text.indexOf(";", transportStartIndex + 1);

        if (transportEndIndex == -1)
        {
            return text;
        }

        return text.substring(0, transportEndIndex);
    }

    private synchronized String encodeTransport()
    {
        return ";" + TransportTypes.transportName(transport).toLowerCase();
    }

    public Object clone()
    {
        return super.clone();
    }

    /**
     * Compares scheme, host (ignoring case), port, session ID and transport, reading each
     * object's fields under its own lock. User, password and parameters are not compared.
     */
    public boolean equals(Object object)
    {
        if (object == null || !(object instanceof MsrpUri))
        {
            return false;
        }

        if (object == this)
        {
            return true;
        }

        MsrpUri uri = (MsrpUri) object;

        // Copying under the other URI's lock and releasing it before locking this one means no
        // thread holds both monitors, so comparing a with b and b with a at the same time cannot
        // deadlock.
        int uriScheme;
        String uriHost;
        int uriPort;
        String uriSessionId;
        int uriTransport;
        synchronized (uri)
        {
            uriScheme = uri.getScheme();
            uriHost = uri.host;
            uriPort = uri.port;
            uriSessionId = uri.sessionId;
            uriTransport = uri.transport;
        }

        synchronized (this)
        {
            if (uriScheme != getScheme())
            {
                return false;
            }

            if (!hostEquals(uriHost))
            {
                return false;
            }

            if (uriPort != port)
            {
                return false;
            }

            // Null session IDs match only each other.
            if (uriSessionId == null ? sessionId != null : !uriSessionId.equals(sessionId))
            {
                return false;
            }

            if (uriTransport != transport)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Locale.ENGLISH keeps the hash the same whatever the default locale is; port is added so that
     * hosts with different ports usually get different hashes.
     */
    public synchronized int hashCode()
    {
        return getHost().toLowerCase(Locale.ENGLISH).hashCode() + getPort();
    }

    public synchronized String getHost()
    {
        return host;
    }

    public synchronized int getPort()
    {
        return port;
    }

    /**
     * When dirty, rebuilds in URI order (scheme, "://", user info, host-port, session ID,
     * transport, parameters), caches the result in uri and clears the flag.
     */
    public synchronized String toString()
    {
        if (dirty)
        {
            dirty = false;

            StringBuffer buffer = new StringBuffer();
            buffer.append(getSchemeName());
            buffer.append("://");
            buffer.append(encodeUserInfo());
            buffer.append(encodeHostPort());
            buffer.append(encodeSessionId());
            buffer.append(encodeTransport());
            buffer.append(encodeParameters());
            uri = buffer.toString();
            return uri;
        }

        return uri;
    }
}
