/*
 * Hook called with each outgoing SIP request or response just before the session sends it.
 */
package intercept;

import sip.SipRequest;
import sip.SipResponse;

/**
 * Sees each request and response a session is about to send, before it goes out.
 */
public interface MessageInterceptor {

	public void onSendingRequest(SipRequest request);

	public void onSendingResponse(SipResponse response);
}
