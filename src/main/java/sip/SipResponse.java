package sip;

import app.util2.LoggerFactory;
import java.io.IOException;
import java.io.Writer;
import log.Logger;
import sip.header.CSeq;
import sip.header.HeaderField;
import sip.header.NumericHeader;
import sip.uri.SipUri;
import siputil.ReasonPhrases;

/**
 * SIP response tied to the request that elicited it. The method type is read from the CSeq header,
 * so that header must exist before getMethodType() or toString() is used.
 */
public class SipResponse extends SipMessage {
	private static Logger LOG = LoggerFactory.forClass(SipResponse.class);
	private SipRequest request;
	private boolean prackGenerated = false;
	private int statusCode2;
	private String reasonPhrase;

	public SipResponse() {
		super();
	}

	public SipResponse(SipRequest request, int statusCode, String reasonPhrase) {
		// request must be non-null and carry From and To.
		super(request.getSession(), (Address) request.getFrom().clone(), (Address) request.getTo().clone());
		statusCode2 = statusCode;
		// A null reason is replaced by ReasonPhrases.get(statusCode).
		if (reasonPhrase == null) {
			this.reasonPhrase = ReasonPhrases.get(statusCode);
		} else {
			this.reasonPhrase = reasonPhrase;
		}
		setRequest(request);
		setTransaction(request.getTransaction());
		setCredentials(request.getCredentials());
		setProcessor(request.getProcessor());
		// CSeq must be copied before the tag check below, because getMethodType() reads this copy.
		copyHeader(request, 16842771);
		copyHeader(request, 100728920);
		copyHeader(request, 50462731);
		copyHeader(request, 201785402);
		if (getSession() != null) {
			// Without a session, To keeps whatever tag the request had. With one, the tag is
			// skipped for method type 4 and for a 100 to method type 2.
			if ((4 != getMethodType()) && !((2 == getMethodType()) && (100 == getStatusCode3())))
				getTo().setTag(getSession().getLocalTag());
		}
	}

	/**
	 * Absent headers are skipped. Present ones are cloned, not shared.
	 */
	private void copyHeader(SipRequest req, int headerId) {
		HeaderField header = req.getHeaderEntry(headerId);
		if (header != null) {
			putHeaderEntry((HeaderField) header.clone());
		}
	}

	/**
	 * copies ACK request from the original request.
	 *
	 * @return the ACK request.
	 */
	private SipRequest copyAck() {
		// Used for 300–699 responses. It reuses the original request's Call-ID, Via, Max-Forwards
		// and Route, and its CSeq number.
		if (getRequest() == null) {
			throw new IllegalStateException("No original request");
		}
		SipRequest ack = new SipRequest(getRequest(), 3, (Address) getFrom().clone(), (Address) getTo().clone());
		ack.setProcessor(getProcessor());
		return ack;
	}

	private SipRequest buildAck() {
		// Used for 2xx responses. The CSeq number comes from getExpires(), and createRequest(int,
		// long) does not advance the session's nextSeq.
		SipRequest req = getSession().createRequest(3, getExpires());
		req.setProcessor(getProcessor());
		return req;
	}

	/**
	 * Checks the 100rel option tag.
	 *
	 * @return true if the response has a 100rel option tag.
	 */
	private boolean is100RelSupported() {
		return hasOptionTag(201457730, "100rel");
	}

	@Override
	protected void writeStartLine(Writer out) throws IOException {
		// Produces "SIP/2.0 <code> <reason>" plus CRLF. With a null reason the space is dropped
		// too, e.g. "SIP/2.0 180\r\n".
		StringBuffer line = new StringBuffer();
		line.append("SIP/2.0");
		line.append(" ");
		line.append(statusCode2);
		if (reasonPhrase != null) {
			line.append(" ");
			line.append(reasonPhrase);
		}
		line.append("\r\n");
		out.write(line.toString());
	}

	/**
	 * gets the method type from the CSeq header field.
	 *
	 * @return the method type for this response.
	 */
	@Override
	public int getMethodType() {
		CSeq cseq = (CSeq) getHeader(16842771);
		return cseq.getMethod();
	}

	/**
	 * generates an ACK request for this response, SIP servlet spec
	 *
	 * @return the generated ACK method.
	 */
	public synchronized SipRequest createAck() {
		// The committed flag allows only one ACK per response. Codes below 200 or at or above 700
		// throw.
		if (!isInvite())
			throw new IllegalStateException("The original request is not an INVITE");
		if (isCommitted())
			throw new IllegalStateException("ACK has already been generated");
		if ((200 <= getStatusCode3()) && (getStatusCode3() < 300)) {
			setCommitted(true);
			return buildAck();
		} else if ((300 <= getStatusCode3()) && (getStatusCode3() < 700)) {
			setCommitted(true);
			return copyAck();
		} else
			throw new IllegalStateException("Final response is not received");
	}

	/**
	 * generates an PRACK request for this response, SIP servlet spec
	 *
	 * @return the generated PRACK method.
	 */
	public synchronized SipRequest createPrack() throws ProxyException {
		if (!isInvite())
			throw new ProxyException("The original request is not an INVITE");
		if (isPrackGenerated())
			throw new IllegalStateException("PRACK has already been generated");
		if (isCommitted())
			throw new IllegalStateException("ACK has already been generated");
		// Only 101–199 qualify, so a 100 response is rejected.
		if ((101 <= getStatusCode3()) && (getStatusCode3() < 200)) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("creating prack");
			}
			// The flag is set before the request is built, so a failure in createRequest still
			// blocks a second attempt.
			if (is100RelSupported()) {
				setPrackGenerated(true);
				// createRequest(int) consumes the session's next CSeq number.
				SipRequest req = getSession().createRequest(7);

				// The RAck value is getRetryAfter(), getExpires() and the method name joined by
				// single spaces. getRetryAfter() contributes -1 when its header is absent.
				req.setHeader("RAck", this.getRetryAfter() + " " + this.getExpires() + " " + SipMethods.methodName(getMethodType()));

				req.setProcessor(getProcessor());
				return req;
			} else {
				throw new ProxyException("The response is not a reliable provisional response");
			}
		} else {
			throw new ProxyException("The response is not a provisional response");
		}
	}

	/**
	 * creates a request as a sub-sequent request of the SIP session.
	 * 
	 * @return the created SIP request.
	 */
	public SipRequest createSubsequentRequest() {
		// Without an eliciting request, the bare session request is returned. Otherwise all of
		// that request's headers are copied except the four ids skipped below, which keep the
		// values createRequest set.
		SipRequest req = getSession().createRequest(getMethodType());
		SipRequest elicitingRequest = getRequest();
		if (elicitingRequest == null) {
			LOG.info("failed to get original request");
			return req;
		}
		int[] ids = elicitingRequest.getHeaderIds();
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			if ((id == 16842771) || (id == 50724889) || (id == 50724949) || (id == 50462731))
				continue;
			if (id == 100728920) {
				// Only rport crosses over from the original Via. The new Via keeps its own branch
				// and other parameters.
				String rport = elicitingRequest.getViaHeader().getParam("rport");
				if (rport != null) {
					req.getViaHeader().setParam("rport", rport);
				}
				continue;
			}
			HeaderField entry = elicitingRequest.getHeaderEntry(id);
			if (entry != null) {
				req.putHeaderEntry((HeaderField) entry.clone());
			}
		}
		// The body is copied only when its length is positive.
		if (elicitingRequest.getContentLength() > 0) {
			req.setContent(elicitingRequest.getContent());
		}
		req.copyAttributesFrom(elicitingRequest);
		// The eliciting request must have a request URI, or clone() on null throws.
		req.setRequestUri((SipUri) elicitingRequest.getRequestUri().clone());
		return req;
	}

	/**
	 * gets the proxy of the original request. Returns null unless the session
	 * is in proxy mode.
	 *
	 * @return the corespondent proxy.
	 */
	public Proxy getProxy() {
		// A proxy is returned only when the session's mode is 3 (Proxy). Without a session, a
		// request or that mode, the result is null.
		SipSession session = getSession();
		if ((session != null) && session.isTerminated()) {
			SipRequest req = getRequest();
			if (req == null)
				return null;
			try {
				// keeps the catch clause valid
				if (false) {
					throw (SipException) null;
				}
				return req.getProxy();
			} catch (SipException e) {
				LOG.error("Failed to get proxy", e);
			}
		}
		return null;
	}

	/**
	 * gets the ReasonPhrase attribute of the SipResponse class
	 *
	 * @return The reasonPhrase value
	 */
	public String getReasonPhrase() {
		return reasonPhrase;
	}

	/**
	 * gets the original request.
	 *
	 * @return the original request.
	 */
	public SipRequest getRequest() {
		return request;
	}

	/**
	 * Gets the RetryAfter attribute of the SipResponse object
	 *
	 * @return The retryAfter value
	 */
	public long getRetryAfter() {
		NumericHeader retryAfterHeader = (NumericHeader) getHeader(17301575);
		// -1 when the header is absent.
		return ((retryAfterHeader == null) ? -1 : retryAfterHeader.getValue());
	}

	/**
	 * gets the status code for this response.
	 *
	 * @return the status code.
	 */
	public int getStatusCode3() {
		return statusCode2;
	}

	/** The status code too: on a received message SipMessage's field holds the remote port. */
	@Override
	public int getStatusCode() {
		return statusCode2;
	}

	/**
	 * Determines if the prackGenerated attribute of the SipResponse class
	 *
	 * @return true prack generated.
	 */
	public boolean isPrackGenerated() {
		return prackGenerated;
	}

	/**
	 * sets the prack generated. default false
	 *
	 * @param prackGenerated
	 *            generated
	 */
	public void setPrackGenerated(boolean prackGenerated) {
		this.prackGenerated = prackGenerated;
	}

	/**
	 * sets the reason phrase for this response.
	 *
	 * @param reasonPhrase
	 *            reasonPhrase to be set
	 */
	public void setReasonPhrase(String reasonPhrase) {
		this.reasonPhrase = reasonPhrase;
	}

	/**
	 * sets the request associated with this response.
	 *
	 * @param request
	 *            request to be set
	 */
	public void setRequest(SipRequest request) {
		this.request = request;
	}

	/**
	 * sets the status code.
	 *
	 * @param statusCode
	 *            the status code.
	 */
	public void setStatusCode(int statusCode) {
		statusCode2 = statusCode;
	}

	/**
	 * returns false because this is a response.
	 *
	 * @return false
	 */
	@Override
	public boolean isRequest() {
		return false;
	}

	/**
	 * returns true because this is a response.
	 *
	 * @return true
	 */
	@Override
	public boolean isResponse() {
		return true;
	}

	/**
	 * gets the clone of this object.
	 */
	@Override
	public Object clone() {
		return super.clone();
	}

	@Override
	public String toString() {
		return getStatusCode3() + "/" + SipMethods.methodName(getMethodType());
	}
}
