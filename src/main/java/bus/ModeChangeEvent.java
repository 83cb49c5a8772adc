/*
 * Carries a requested mode change as an ENABLER_CONTROL bus message, with an optional maximum
 * wait. The plain constructor is for most modes and the one taking maxWait is for STOP. Each
 * constructor logs a warning when used with the other kind of mode, but still builds the event.
 */
package bus;

import app.util2.LoggerFactory;
import log.Logger;

public class ModeChangeEvent extends MessageEvent {

	public final static class ModeType {
		
		/**
		 * @param value int
		 * @return String
		 */
		public final static String modeName(int value) {
			// Mode values are not in declaration order (ENABLE is 4, REFRESH is 100). An unknown
			// value prints as <UNKNWON> without its number.
			switch (value) {
			case START: return "START";
			case ENABLE: return "ENABLE";
			case STOP: return "STOP";
			case QUICK_STOP: return "QUICK_STOP";
			case REFRESH: return "REFRESH";
			case DISABLE: return "DISABLE";
			case HALT: return "HALT";
			default: return "<UNKNWON>";
			}
		}

		public static final int START = 0;

		public static final int ENABLE = 4;

		public static final int STOP = 1;
		
		public static final int QUICK_STOP = 2;

		public static final int REFRESH = 100;
		
		public static final int DISABLE = 5;
		
		public static final int HALT = 3;
	}
	
	protected final static Logger LOG = LoggerFactory.forClass(ModeChangeEvent.class);
	
	private int mode;
	private long maxWait;
	
	/**
	 * @param source
	 * @param destination
	 * @param mode
	 */
	public ModeChangeEvent(String source, String destination, int mode) {
		super(MessageType.ENABLER_CONTROL, source, destination);
		// A STOP built through this constructor keeps maxWait at 0, the field default. Only a
		// warning is logged.
		if (mode == ModeType.STOP) {
			LOG.warn("Contructor with maxWiat should be used for Mode.STOP");
		}
		this.mode = mode;
	}
	
	/**
	 * @param source
	 * @param destination
	 * @param mode
	 * @param maxWait
	 */
	public ModeChangeEvent(String source, String destination, int mode, long maxWait) {
		super(MessageType.ENABLER_CONTROL, source, destination);
		if (mode != ModeType.STOP) {
			LOG.warn("Contructor with maxWiat is prepared for Mode.STOP");
		}
		this.mode = mode;
		this.maxWait = maxWait;
	}

	/**
	 * @return long
	 */
	public long getMaxWait() {
		return maxWait;
	}

	/**
	 * @return int
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Only the mode is appended to the base text; maxWait never appears in the output.
	 */
	public String toString() {
		final StringBuffer sb = new StringBuffer(super.toString());
		sb.append(" mode=[").append(ModeType.modeName(mode)).append("]");
		return sb.toString();
	}
}
