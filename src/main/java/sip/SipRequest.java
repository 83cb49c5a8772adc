package sip;

import app.util2.LoggerFactory;
import java.io.IOException;
import java.io.Writer;
import log.Logger;
import net.dravelix.ConnectorException;
import sip.header.CSeq;
import sip.header.GenericHeader;
import sip.header.HeaderField;
import sip.header.HeaderValue;
import sip.header.NumericHeader;
import sip.header.ViaHeader;
import sip.uri.SipUri;
import sip.uri.SipUri2;

/**
 * SIP request message. uri2 is what the start line prints. requestUri is a separate SipUri, filled
 * from the session's destination. clone() copies both and never carries the tag over.
 */
public class SipRequest extends SipMessage {
	private static Logger LOG = LoggerFactory.forClass(SipRequest.class);
	private SipUri requestUri;
	private String tag;
	private SipUri targetUri;
	private Proxy proxy;
	private int method;
	private SipUri2 uri2;

	public SipRequest() {
		super();
	}

	/**
	 * Creates a new SipRequest.
	 *
	 * @param session
	 *            SipSession of this message
	 * @param method
	 *            method type in integer value.
	 * @param uri
	 *            URI of this request
	 * @param from
	 *            From address
	 * @param to
	 *            To address
	 */
	public SipRequest(SipSession session, int method, SipUri2 uri, Address from, Address to) {
		super(session, from, to);
		this.method = method;
		this.uri2 = uri;
		// The From tag comes from the session's local tag, so the superclass must have set a
		// non-null session.
		getFrom().setTag(getSession().getLocalTag());
	}

	/**
	 * Creates a request of the given method from an existing request of the
	 * same session.
	 * 
	 * @param req
	 *            non-sub-sequent request.
	 * @param method
	 *            method type
	 * @param from
	 *            From address
	 * @param to
	 *            To address
	 */
	SipRequest(SipRequest req, int method, Address from, Address to) {
		// Copies the dialog identity of req: its credentials, request URI, URI, Call-ID, Via,
		// Max-Forwards and Route. CSeq is rebuilt with this method, and its number is taken from
		// req.getExpires().
		super(req.getSession(), from, to);
		this.method = method;
		setCredentials(req.getCredentials());
		setRequestUri(req.getRequestUri());
		// req must have a non-null uri2, a Call-ID and a Via, or the clone() calls below fail on
		// null.
		setUri((SipUri2) req.getUri2().clone());
		// Call-ID
		putHeaderValue(50462731, (HeaderValue) req.getHeader(50462731).clone());
		// CSeq
		CSeq cseq = new CSeq(req.getExpires(), this.method);
		putHeaderValue(16842771, cseq);
		// Via
		ViaHeader via = (ViaHeader) req.getViaHeader().clone();
		putHeaderValue(100728920, via);
		// Max-Forwards
		HeaderValue mf = req.getHeader(17301536);
		// Max-Forwards and Route are optional and are copied only when present.
		if (mf != null) {
			putHeaderValue(17301536, (HeaderValue) mf.clone());
		}
		// Route
		HeaderField route = req.getHeaderEntry(201785414);
		if (route != null) {
			putHeaderEntry((HeaderField) route.clone());
		}
	}

	@Override
	protected void writeStartLine(Writer out) throws IOException {
		// Produces "METHOD <uri2> SIP/2.0" plus CRLF. A null uri2 is printed as the text "null".
		StringBuffer line = new StringBuffer();
		line.append(SipMethods.methodName(getMethodType()));
		line.append(" ");
		line.append(uri2);
		line.append(" ");
		line.append("SIP/2.0");
		line.append("\r\n");
		out.write(line.toString());
	}

	/**
	 * Creates an SIP request as the result of in session request.
	 *
	 * @return an in session request
	 */
	public SipRequest forkInSession() {
		// The session also checks that this request belongs to it.
		SipSession session = getSession();
		if (session == null)
			throw new IllegalStateException("No SIP session");
		return session.createInSessionRequest(this);
	}

	/**
	 * returns the method type of this request.
	 *
	 * @return the method type of this request.
	 */
	public int getMethodType() {
		return method;
	}

	/**
	 * Creates a response for this request.
	 *
	 * @param code
	 *            status code
	 * @return SIP response
	 */
	public SipResponse createResponse(int code) {
		return createResponseWithReason(code, null);
	}

	/**
	 * Creates a response for this request with the reason phrase.
	 *
	 * @param code
	 *            status code
	 * @param reason
	 *            reason phrase for this code
	 * @return SIP response
	 */
	public SipResponse createResponseWithReason(int code, String reason) {
		// Only final responses (200 and above) commit the request. A 1xx leaves it open so that
		// more responses can still be created.
		if (code >= 200) {
			setCommitted(true);
		}
		return new SipResponse(this, code, reason);
	}

	/**
	 * gets the SIP URI of this request.
	 *
	 * @return SIP URI of this request.
	 */
	public SipUri getRequestUri() {
		return requestUri;
	}

	/**
	 * gets the tag.
	 *
	 * @return the tag.
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * gets the value of Max-Forward header field.
	 *
	 * @return the value of Max-Forward header field, or -1 if there is none.
	 */
	public int getMaxForwards() {
		HeaderField h = getHeaderEntry(17301536);
		// Returns -1 both when the header is missing and when it has no values.
		if ((h == null) || (h.size() <= 0)) {
			return -1;
		}
		return (int) ((NumericHeader) h.resolveValueAt(0)).getValue();
	}

	/**
	 * gets the target SIP URI of this request.
	 *
	 * @return the target SIP URI.
	 */
	public SipUri getTargetUri() {
		return targetUri;
	}

	/**
	 * Returns a SipProxy for this request.
	 *
	 * @return the SipProxy.
	 */
	public synchronized Proxy getProxy() {
		// Created lazily, once per request, under the request's lock. A dirty request switches the
		// session to mode 3 (Proxy) first. setMode throws if the session already has a mode.
		if (proxy == null) {
			SipSession session = getSession();
			if (session == null)
				throw new IllegalStateException("No SIP session");
			if (isDirty()) {
				session.setMode(3);
			}
			proxy = new Proxy(this);
		}
		return proxy;
	}

	/**
	 * Returns the Request URI
	 *
	 * @return the Request URI
	 */
	public SipUri2 getUri2() {
		return uri2;
	}

	/**
	 * gets the Route header field URL.
	 *
	 * @return the Route header field URL.
	 */
	public SipUri getRouteUri() {
		// Only the first Route value is examined. A missing header or a non-SIP URI gives null.
		GenericHeader urlHeader = (GenericHeader) getHeader(201785414);
		if (urlHeader == null)
			return null;
		SipUri2 url = urlHeader.getInner().getURI();
		if (url.isSipUri()) {
			return (SipUri) url;
		} else {
			return null;
		}
	}

	/**
	 * sets the Request URI.
	 *
	 * @param uri
	 *            Request URI.
	 */
	public void setRequestUri(SipUri uri) {
		requestUri = uri;
	}

	/**
	 * sets the tag.
	 *
	 * @param tag
	 *            tag.
	 */
	/**
	 * True when the request announces SIP outbound (RFC 5626): "outbound" in Supported or Require.
	 */
	public boolean isOutbound() {
		return hasOptionTag(235012178, "outbound") || hasOptionTag(201457730, "outbound");
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * sets an integer as the value of Max-Forward header.
	 *
	 * @param maxForwards
	 *            max-forwards value
	 */
	public void setMaxForwards(int maxForwards) {
		// The range check runs before any header change, so a rejected value leaves the existing
		// Max-Forwards untouched.
		if ((maxForwards < 0) || (maxForwards > 255))
			throw new IllegalArgumentException("Max-Forwards must be with 0 and 255. value=[" + maxForwards + "]");
		try {
			// keeps the catch clause valid
			if (false) {
				throw (ConnectorException) null;
			}
			addLongHeader(17301536, maxForwards);
		} catch (ConnectorException e) {
			LOG.warn("Failed to set Max-Forwards header field", e);
		}
	}

	/**
	 * sets the method type.
	 *
	 * @param method
	 *            method type.
	 */
	public void setMethod(int method) {
		this.method = method;
	}

	/**
	 * sets the target URI of this request which differs from Request URI.
	 *
	 * @param uri
	 *            Target URI.
	 */
	void setTargetUri(SipUri uri) {
		targetUri = uri;
	}

	/**
	 * Sets the Request URI
	 *
	 * @param uri
	 *            Request URI
	 */
	public void setUri(SipUri2 uri) {
		uri2 = uri;
	}

	/**
	 * returns if this is a request or not.
	 *
	 * @return true if this is a request.
	 */
	@Override
	public boolean isRequest() {
		return true;
	}

	/**
	 * returns if this is a response or not.
	 *
	 * @return true if this is a response.
	 */
	@Override
	public boolean isResponse() {
		return false;
	}

	/**
	 * Makes a clone of this object.
	 *
	 * @return a clone of this object.
	 */
	@Override
	public Object clone() {
		// uri2 is cloned without a null check, so it must be set. requestUri is optional.
		SipRequest message = (SipRequest) super.clone();
		message.setUri((SipUri2) uri2.clone());
		if (getRequestUri() != null) {
			message.setRequestUri((SipUri) getRequestUri().clone());
		}
		message.setTag(null); // do not clone tag.
		return message;
	}

	@Override
	public String toString() {
		return SipMethods.methodName(getMethodType()) + " " + getUri2();
	}
}
