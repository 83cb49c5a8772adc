package bus;

/**
 * Always sent as MessageType.QUICK_RECOVERY.
 */
public class RetryEvent extends MessageEvent {
	
	public final static class RetryType {
		
		/**
		 * To String representation of the value
		 *
		 * @param value
		 * @return String
		 */
		public final static String retryTypeName(int value) {
			switch (value) {
			case INITIAL: return "INITIAL";
			case RETRY: return "RETRY";
			// An unknown value keeps its number in the name.
			default: return "<UNKNWON(" + value + ")>";
			}
		}
		
		public static final int INITIAL = 0;

		public static final int RETRY = 1;

	}
	
	private int retryType;
	
	private int cause;

	/**
	 * Constructor
	 *
	 * @param source
	 * @param destination
	 * @param retryType 
	 * @param cause
	 */
	public RetryEvent(String source, String destination, int retryType, int cause) {
		super(MessageType.QUICK_RECOVERY, source, destination);
		
		this.retryType = retryType;
		this.cause = cause;
	}

	/**
	 * get cause
	 *
	 * @return int
	 */
	public int getCause() {
		return cause;
	}

	/**
	 * get retry type
	 *
	 * @return int
	 */
	public int getRetryType() {
		return retryType;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString()).append(",");
		sb.append("type=[").append(RetryType.retryTypeName(retryType)).append("],");
		// cause is named through CauseNames, not through the ErrorInfo or TransactionResult names.
		sb.append("cause=[").append(CauseNames.describeCause(cause)).append("]");
		
		return sb.toString();
	}
}
