/*
 * Wraps a URI's raw text without parsing it; toString returns that text as given.
 */
package sip.uri;

public class OpaqueUri extends SipUri2
{
    private String uri;
    private String scheme;
    
    OpaqueUri(String scheme, String uri)
    {
        // this(...) must be the first statement, so the scheme name is null-checked only after the
        // integer constructor has run with id 0.
        this(0, uri);
        
        if (scheme == null)
        {
            throw new IllegalArgumentException("scheme is null");
        }
        
        this.scheme = scheme;
    }
    
    OpaqueUri(int scheme, String uri)
    {
        super(scheme);
        
        if (uri == null)
        {
            throw new IllegalArgumentException("uri is null");
        }
        
        this.uri = uri;
    }
    
    public String toString()
    {
        return this.uri;
    }
}
