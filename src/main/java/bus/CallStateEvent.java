/*
 * Carries a call id and a numeric call state as a bus message of type DIALOG_STATE_UPDATE. The
 * nested table turns state codes 0 to 3 into names for toString.
 */
package bus;

public class CallStateEvent extends MessageEvent {
	
	public final static class CallState {

		/**
		 * @param state int
		 * @return String
		 */
		public final static String callStateName(int state) {
			// Codes outside 0 to 3 fall to the default case, so 7 prints as <UNKNWON(7)> rather
			// than failing.
			switch (state) {
			case IDLE: return "IDLE";
			case RINGING: return "RINGING";
			case ALERTING: return "ALERTING";
			case ESTABLISHED: return "ESTABLISHED";
			default: return "<UNKNWON(" + state + ")>";
			}
		}

		public static final int IDLE = 0x00;

		public static final int RINGING = 0x01;

		public static final int ALERTING = 0x02;

		public static final int ESTABLISHED = 0x03;
	}
	
	private String id;
	
	private int state;

	/**
	 * @param source
	 * @param destination
	 * @param id
	 * @param state
	 */
	public CallStateEvent(String source, String destination, String id, int state) {
		// The message type is fixed here, so every instance reports DIALOG_STATE_UPDATE whatever
		// its state.
		super(MessageType.DIALOG_STATE_UPDATE, source, destination);
		
		this.id = id;
		this.state = state;
	}

	/**
	 * @return String
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return int
	 */
	public int getState() {
		return state;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Appends to the base text, which already ends in ';', giving for example
		// ...];,id=[x],state=[RINGING].
		sb.append(super.toString()).append(",");
		sb.append("id=[").append(getId()).append("],");
		sb.append("state=[").append(CallState.callStateName(state)).append("]");
		
		return sb.toString();
	}
}
