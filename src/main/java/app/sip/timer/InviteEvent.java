/*
 * Value object for an INVITE session event: a type code plus, depending on the constructor, a
 * response and timeout, a retry count, or an error code and message. Type codes 1 to 4 have names
 * from EventTypeNames. Constructors that take a response leave the type at its default 1.
 */
package app.sip.timer;

import sip.SipResponse;

/**
 * INVITEセッションのイベント<br>
 * 
 */
public class InviteEvent {
	public static final class EventTypeNames {
	    public static String describe(int type) {
	    	switch (type) {
	    	case 1:	return "FATAL_RESPONSE";
	    	case 2:	return "SESSION_DONE";
	    	case 3:	return "CANCEL_DONE";
	    	case 4:	return "NETWORK_IO";
	    	default:
	    		// Codes outside 1 to 4 get a generated label, e.g. describe(9) returns
	    		// "<UNKNOWN_INVITE_EVENT(9)>".
	    		return "<UNKNOWN_INVITE_EVENT("+ type + ")>";
	    	}
	    }
	}

	/**
	 * -1 is kept when no timeout is given; the one-argument response constructor passes -1
	 * explicitly.
	 */
	private long timeoutMillis = -1;
	private int retryCount = 0;
	private int errorCode = -1;
	private String errorMessage = null;
	/**
	 * Defaults to 1, so any event built from a response reports FATAL_RESPONSE.
	 */
	private int type = 1;
	private SipResponse response;
	
	public InviteEvent(SipResponse res) {
		this(res, -1);
	}
	
	public InviteEvent(SipResponse res, long timeout){
		this.response = res;
		this.timeoutMillis = timeout;
	}
	
	public InviteEvent(int type) {
		this.type = type;
	}
	
	public InviteEvent(int type, int retryCount) {
		this.type = type;
		this.retryCount = retryCount;
	}
	
	public InviteEvent(int type, int retryCount, int errorCode, String errorMessage) {
		this.type = type;
		this.retryCount = retryCount;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
	
	public int getRetryCount(){
		return retryCount;
	}
	
	public SipResponse getResponse(){
		return response;
	}
	
	public long getTimeoutMillis(){
		return timeoutMillis;
	}
	
	public int getType() {
		return type;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new  StringBuffer();
		switch (type) {
		default:
			// Non-1 types print only the name, e.g. type 3 gives "type=[CANCEL_DONE]".
			sb.append("type=[" + EventTypeNames.describe(type)+ "]");
			break;
		case 1:
			// Type 1 also prints the response's own text after the name.
			sb.append("type=[FATAL_RESPONSE], res=[").append(response.toString()).append("]");
			break;
		}
		return sb.toString();
	}
}
