/*
 * Base for bus messages: each event fixes an integer message type, a source and a destination when
 * it is built. The nested table names types 1 to 10 for logging. Subclasses pass their own type
 * constant to this constructor and add their fields to the base toString text.
 */
package bus;

import java.io.Serializable;

public abstract class MessageEvent implements Serializable {
	
	public final static class MessageType {

		/**
		 * @param mtype int
		 * @return String
		 */
		public final static String messageTypeName(int mtype) {
			// An unlisted type, for example 11, prints as <UNKNOWN(11)> instead of throwing.
			switch (mtype) {
			case FRAMEWORK_UPDATE: return "FRAMEWORK_UPDATE";
			case ENABLER_STATE_UPDATE: return "ENABLER_STATE_UPDATE";
			case REGISTRATION_STATE_UPDATE: return "REGISTRATION_STATE_UPDATE";
			case ENABLER_CONTROL: return "ENABLER_CONTROL";
			case SESSION_STATE_UPDATE: return "SESSION_STATE_UPDATE";
			case SIP_ERROR: return "SIP_ERROR";
			case SIP_OUTBOUND: return "SIP_OUTBOUND";
			case DIALOG_STATE_UPDATE: return "DIALOG_STATE_UPDATE";
			case FRAMEWORK_ERROR: return "FRAMEWORK_ERROR";
			case QUICK_RECOVERY: return "QUICK_RECOVERY";
			default: return "<UNKNOWN(" + mtype + ")>";			
			}
		}
		
		public static final int FRAMEWORK_UPDATE = 0x0001;

		public static final int ENABLER_STATE_UPDATE = 0x0002;

		public static final int REGISTRATION_STATE_UPDATE = 0x0003;
		
		public static final int ENABLER_CONTROL = 0x0004;
		
		public static final int SESSION_STATE_UPDATE = 0x0005;
		
		public static final int SIP_ERROR = 0x0006;
		
		public static final int SIP_OUTBOUND = 0x0007;
		
		public static final int DIALOG_STATE_UPDATE = 0x0008;
		
		public static final int FRAMEWORK_ERROR = 0x0009;
		
		public static final int QUICK_RECOVERY = 0x000A;
	}

	/**
	 * All three fields are final, so an event's type and routing cannot change after construction.
	 */
	protected final int type;
	
	protected final String source;
	
	protected final String destination;

	/**
	 * 
	 * @param mtype int
	 * @param source String
	 * @param destination String
	 */
	public MessageEvent(int mtype, String source, String destination) {
		super();
		this.type = mtype;
		this.source = source;
		this.destination = destination;
	}

	public String getDestination() {
		return destination;
	}

	public String getSource() {
		return source;
	}

	public int getType() {
		return type;
	}

	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("mtype=[").append(MessageType.messageTypeName(type));
		sb.append("], src=[").append(source);
		sb.append("], dst=[");
		// A null destination prints as BROADCAST, for example mtype=[SIP_ERROR], src=[a],
		// dst=[BROADCAST];
		if (destination == null)
			sb.append("BROADCAST");
		else
			sb.append(destination);
		sb.append("];");
		return sb.toString();
	}
}
