/*
 * Copies a received cookie into the library's basic cookie class so it can be written to a file.
 * Name and value go to the super constructor; comment, domain, path, expiry, secure flag and
 * version are copied one by one. Attributes other than these are not carried over.
 */
package com.garrebex.voip.android.client.http;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * A copy of a received cookie that PersistentCookieStore can write to its file (the library's
 * basic cookie is serializable).
 */
public class SerializableCookie extends BasicClientCookie {
    /**
     * Fixed so that a cookie written earlier can still be read back while the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    public SerializableCookie(Cookie cookie) {
        super(cookie.getName(), cookie.getValue());
        setComment(cookie.getComment());
        setDomain(cookie.getDomain());
        setPath(cookie.getPath());
        setExpiryDate(cookie.getExpiryDate());
        setSecure(cookie.isSecure());
        setVersion(cookie.getVersion());
    }
}
