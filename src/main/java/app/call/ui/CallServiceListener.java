/*
 * Adds to the call context an incoming-call flag with contact name, an active-call check, and two
 * timer hooks that act on a passed context.
 */
package app.call.ui;

import app.call.state.CallContext;

public interface CallServiceListener extends CallContext {

	boolean isIncomingCall();

	boolean hasNoActiveCall();

	String getContactName();

	void setIncomingCall(boolean isIncomingCall, String contactName);

	void setOutgoingReadyTimer(CallServiceListener callServiceContext);

	void setRingTimeout(CallServiceListener callServiceContext);
}
