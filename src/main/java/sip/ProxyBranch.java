package sip;

import java.util.concurrent.ScheduledFuture;

/**
 * Proxy branch for tracking branches of proxied requests; each forwarded request has unique Via
 * branch.
 */
public class ProxyBranch {

	private boolean completed;
	private SipResponse response;
	private SipRequest request;
	private SipSession requestSession;
	private Proxy proxy;
	private SipSession branchSession;
	private ScheduledFuture<?> timerFuture;
	/**
	 * Timer C timeout in seconds.
	 */
	private int timeoutSeconds = 180;

	/**
	 * Creates proxy branch.
	 * 
	 * @param proxy proxying instance.
	 * @param request forwarding request.
	 */
	public ProxyBranch(Proxy proxy, SipRequest request) {
		this.proxy = proxy;
		this.request = request;
		this.requestSession = request.getSession();
	}

	/**
	 * Stops branch transaction processing.
	 */
	public void cancel() {
		// Requires the timer future set by startTimerC; false lets a running expiry task finish.
		timerFuture.cancel(false);
		setCompleted(true);
	}

	/**
	 * Returns branch transaction status.
	 * 
	 * @return <code>true</code> if branch transaction is completed.
	 */
	public boolean isCompleted() {
		return completed;
	}

	/**
	 * Sets branch processing status.
	 * 
	 * @param completed <code>true</code> if branch is completed.
	 */
	void setCompleted(boolean completed) {
		this.completed = completed;
	}

	/**
	 * Sets branch session.
	 * 
	 * @param branchSession branch session to set.
	 */
	void setBranchSession(SipSession branchSession) {
		this.branchSession = branchSession;
	}

	/**
	 * Returns session, created for this branch.
	 * 
	 * @return branch session.
	 */
	SipSession getBranchSession() {
		return this.branchSession;
	}

	/**
	 * Returns forwarding request of this branch.
	 * 
	 * @return request of branch.
	 */
	public SipRequest getRequest() {
		return request;
	}

	/**
	 * Sets branch response.
	 * 
	 * @param response response to set.
	 */
	void setResponse(SipResponse response) {
		this.response = response;
		// Completed only for final codes: 180 leaves it open, 200 or 486 completes it.
		setCompleted(200 <= response.getStatusCode3());
	}

	/**
	 * Returns branch response.
	 * 
	 * @return branch response.
	 */
	public SipResponse getResponse() {
		return response;
	}

	public int getTimeout() {
		return timeoutSeconds;
	}

	void setTimerFuture(ScheduledFuture<?> timerFuture) {
		this.timerFuture = timerFuture;
	}

	SipSession getRequestSession() {
		return requestSession;
	}
}
