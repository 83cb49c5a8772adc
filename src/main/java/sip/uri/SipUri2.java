/*
 * Parses URI text into the subclass that fits its scheme and gives all kinds the same scheme and
 * parameter handling. parse reads the scheme name before the first colon and turns it into an id.
 * The id then chooses the subclass; a name UriScheme does not know gives an opaque URI. Parameters
 * sit in a map that is made the first time it is used, and clone gives each copy its own map.
 */
package sip.uri;

import java.util.Iterator;
import net.dravelix.ConfigurationException;
import net.dravelix.ParameterMap;

/**
 * Base of the URI kinds: sip/sips (SipUri), tel (TelUri), msrp/msrps (MsrpUri) and any other
 * scheme (OpaqueUri, kept as text). The scheme is the id UriScheme gives; parameters live in the
 * map the subclass creates.
 */
public abstract class SipUri2 implements Cloneable
{
    /**
     * Scheme id as UriScheme gives it; getSchemeName turns it back into text. Subclasses may
     * change it through setScheme.
     */
    private int scheme;

    private ParameterMap parameters;

    protected SipUri2(int scheme)
    {
        this.scheme = scheme;
    }

    /**
     * Picks the kind by the scheme before the first ":". A scheme UriScheme does not know yields an
     * OpaqueUri that keeps the name; text without ":" fails.
     */
    public static SipUri2 parse(String uri) throws ConfigurationException
    {
        if (uri == null)
        {
            throw new IllegalArgumentException("uri is null");
        }
        int index = uri.indexOf(":");
        // A missing colon gives -1 and a leading colon gives 0, so an empty scheme, as in ":x",
        // fails here the same way as no scheme at all.
        if (index <= 0)
        {
            throw new ConfigurationException("no scheme : " + uri);
        }
        String name = uri.substring(0, index);
        int scheme;
        try
        {
            scheme = UriScheme.parseScheme(name);
        }
        catch (ConfigurationException e)
        {
            // An unknown scheme is not an error: the name that was read is kept in the OpaqueUri
            // together with the whole text.
            return new OpaqueUri(name, uri);
        }
        // Only the ids listed here have their own parser; the whole text, scheme included, goes to
        // the constructor.
        switch (scheme)
        {
            case 1 :
            case 4097 :
                return new SipUri(scheme, uri);
            case 2 :
                return new TelUri(uri);
            case 8 :
            case 4104 :
                return new MsrpUri(scheme, uri);
            default :
                // A scheme UriScheme knows but that has no case here still ends up opaque, built
                // from the id rather than from the name.
                return new OpaqueUri(scheme, uri);
        }
    }

    public int getScheme()
    {
        return scheme;
    }

    protected void setScheme(int scheme)
    {
        this.scheme = scheme;
    }

    public String getSchemeName()
    {
        return UriScheme.schemeName(scheme);
    }

    public boolean isSipUri()
    {
        return false;
    }

    /**
     * The user part; only sip/sips URIs have one, so this base gives null.
     */
    public String getUser()
    {
        return null;
    }

    public boolean isTelUri()
    {
        return false;
    }

    protected ParameterMap createParameters()
    {
        return new ParameterMap();
    }

    /**
     * Made on first use through the createParameters hook, so a subclass can supply its own map
     * type. The lock stops two threads from each making a map at the same time.
     */
    private synchronized ParameterMap parameters()
    {
        if (parameters == null)
        {
            parameters = createParameters();
        }
        return parameters;
    }

    public Iterator getParameterNames()
    {
        return parameters().parameterIterator();
    }

    public String getParameterValue(String pname)
    {
        return parameters().getParameter(pname);
    }

    public synchronized void setParameterValue(String pname, String pvalue)
    {
        parameters().setParameter(pname, pvalue);
    }

    public String getParameter(String pname)
    {
        return getParameterValue(pname);
    }

    public void setParameter(String pname, String pvalue)
    {
        setParameterValue(pname, pvalue);
    }

    /**
     * Field-by-field copy, followed by a copy of the parameter map, so that changing the clone's
     * parameters leaves the original's as they were. If no map exists yet, the clone makes its own
     * the first time it needs one.
     */
    public synchronized Object clone()
    {
        try
        {
            SipUri2 copy = (SipUri2) super.clone();
            if (parameters != null)
            {
                copy.parameters = (ParameterMap) parameters.clone();
            }
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // The class implements Cloneable, so super.clone does not throw here.
            throw new IllegalStateException(e);
        }
    }
}
