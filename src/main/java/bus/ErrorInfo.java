/*
 * Describes a failure by a source name, a negative internal error code and an optional SIP
 * response. The code can be turned into a name or into a four-digit numeric code for reporting.
 */
package bus;

import sip.SipResponse;

public class ErrorInfo {
	private String source;
	
	private int code;
	
	private SipResponse cause;
	
	/**
	 * @param source
	 * @param code
	 */
	public ErrorInfo(String source, int code) {
		super();
		this.source = source;
		this.code = code;
	}

	/**
	 * @param source
	 * @param code
	 * @param cause
	 */
	public ErrorInfo(String source, int code, SipResponse cause) {
		super();
		this.source = source;
		this.code = code;
		this.cause = cause;
	}

	/**
	 * 
	 * @param code
	 * @return String
	 */
	public static String errorName(int code) {
		// Known codes are -1 to -9 plus -99 for the generic case; anything else, such as 0, prints
		// as E_<UNKNOWN(0)>.
		switch (code) {
		case -9: return "E_OUTBOUND_FLOW";
		case -8: return "E_SECURE_CONNECTION";
		case -7: return "E_RESOLVE";
		case -6: return "E_SECURITY";
		case -5: return "E_EXPIRED";
		case -4: return "E_TIMEOUT";
		case -3: return "E_NOLINK";
		case -2: return "E_NETWORK";
		case -1: return "E_RESPONSE";
		case -99: return "E_GENERIC";
		default: return "E_<UNKNOWN(" + code + ")>";
		}
	}
	
	/**
	 * @return SipResponse
	 */
	public SipResponse getCause() {
		return cause;
	}

	/**
	 * @return int
	 */
	public int getCode() {
		return code;
	}
	
	/**
	 * @return int
	 */
	public int getSipCode() {
		// The mapping is not sequential: -2 gives 9908 while -3 gives 9902. Every unlisted code,
		// including 0 and positive values, gives 9913.
		switch (code) {
		case -9: return 9912;
		case -8: return 9911;
		case -7: return 9910;
		case -6: return 9909;
		case -5: return 9904;
		case -4: return 9903;
		case -3: return 9902;
		case -2: return 9908;
		case -1: return 9905;
		case -99: return 9900;
		default: return 9913;
		}
	}

	/**
	 * @return String
	 */
	public String getSource() {
		return source;
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("src=[").append(getSource()).append("], ");
		sb.append("type=[").append(errorName(code)).append("]");
		// The res part appears only when a non-null cause was given; the two-argument constructor
		// leaves cause null.
		if (cause != null)
			sb.append(", res=[").append(cause).append("]");
		return sb.toString();
	}
}
