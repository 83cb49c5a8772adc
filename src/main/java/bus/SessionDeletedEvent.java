package bus;

import sip.DialogId;

public class SessionDeletedEvent extends MessageEvent {
	
	private int code;
	
	private DialogId sessionId;
	
	/**
	 * @param source
	 * @param destination
	 * @param code
	 * @param sessionId
	 */
	public SessionDeletedEvent(String source, String destination, int code, DialogId sessionId) {
		// Sent as SESSION_STATE_UPDATE; CODE_DELETED (1) is the only named code.
		super(MessageType.SESSION_STATE_UPDATE, source, destination);
		
		this.code = code;
		this.sessionId = sessionId;
	}

	/**
	 * 
	 * @param code
	 * @return String
	 */
	public final static String codeName(int code) {
		switch (code) {
		case CODE_DELETED: return "CODE_DELETED";
		default: break;
		}
		return "<UNKNOWN>";
	}

	public static final int CODE_DELETED = 1;

	/**
	 * get the code
	 *
	 * @return int
	 */
	public int getCode() {
		return code;
	}

	/**
	 * get DialogId
	 *
	 * @return DialogId
	 */
	public DialogId getSessionId() {
		return sessionId;
	}

	@Override
	public String toString() {
		// Unlike the other events, this omits the base type, source and destination.
		return "code=[" + codeName(code) + "],sessionId=[" + sessionId + "]";
	}
}
