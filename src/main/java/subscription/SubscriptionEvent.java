package subscription;

import java.util.EventObject;

/**
 * The source is always the SubscriptionSession that raised the event. Listeners receive it
 * synchronously through onEvent.
 */
public class SubscriptionEvent extends EventObject {

	/**
	 * Event type for subscription session
	 *
	 */
	public static final class EventType {

		// main events
		public static final int SUBSCRIBED = 1;
		public static final int UNSUBSCRIBED = 2;
		public static final int RECV_NOTIFY = 3;
		public static final int TERMINATED = 4;

		// errors
		public static final int SEND_RESPONSE = 5;
		public static final int UNSUB_NOTIFY_TIMEOUT = 6;
		public static final int ERROR_NOLINK = 7;
		public static final int ERROR_TIMEOUT = 8;
		public static final int ERROR_RESPONSE = 9;
		public static final int ERROR_DNS = 10;
		public static final int ERROR_NOMEM = 11;
		public static final int ERROR_INTERNAL = 12;
		public static final int SUBSCRIPTION_EXPIRED = 13;

		/**
		 * get corresponding named string of given event type value
		 *
		 * @param eventType
		 * @return
		 */
		public static final String name(int eventType) {

			// Must list every constant above; any value left out prints as "<UNKNOWN>".
			switch (eventType) {
			case SUBSCRIBED:
				return "SUBSCRIBED";
			case UNSUBSCRIBED:
				return "UNSUBSCRIBED";
			case RECV_NOTIFY:
				return "RECV_NOTIFY";
			case TERMINATED:
				return "TERMINATED";
			case SEND_RESPONSE:
				return "SEND_RESPONSE";
			case UNSUB_NOTIFY_TIMEOUT:
				return "UNSUB_NOTIFY_TIMEOUT";
			case ERROR_DNS:
				return "ERROR_DNS";
			case ERROR_NOLINK:
				return "ERROR_NOLINK";
			case ERROR_RESPONSE:
				return "ERROR_RESPONSE";
			case ERROR_TIMEOUT:
				return "ERROR_TIMEOUT";
			case ERROR_NOMEM:
				return "ERROR_NOMEM";
			case ERROR_INTERNAL:
				return "ERROR_INTERNAL";
			case SUBSCRIPTION_EXPIRED:
				return "SUBSCRIPTION_EXPIRED";
			default:
				return "<UNKNOWN>";
			}

		}
	}; // end of class


	/***
	 * fields
	 */
	private final int type; // internal code number
	/**
	 * Holds the SipResponse for ERROR_RESPONSE events raised by the session. It is null for state
	 * events such as timeouts and expiry.
	 */
	private final Object data; // extra data to SubscriptionEvent

	/**
	 * constructor
	 * @param source
	 * @param eventType
	 */
	public SubscriptionEvent(SubscriptionSession source, int eventType) {
		super(source);
		this.type = eventType;
		this.data = null;
	}

	/**
	 * constructor
	 * @param source
	 * @param eventType
	 * @param data
	 */
	public SubscriptionEvent(SubscriptionSession source, int eventType, Object data) {
		super(source);
		this.type = eventType;
		this.data = data;
	}


	/**
	 * @return the response of SUBSCRIBE error
	 */
	public Object getData() {
		return data;
	}


	/**
	 * get current event type
	 *
	 * @return
	 */
	public int getType() {
		return this.type;
	}


	/**
	 * conver all event params into string
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("type=[");
		builder.append(EventType.name(this.type));
		builder.append("]");

		// The data part is appended only when data is set.
		if (this.data != null) {
			builder.append(", data=[");
			builder.append(this.data);
		}

		return builder.toString();
	}

}
