/*
 * Carries a registration status code as a REGISTRATION_STATE_UPDATE bus message. Codes 100 to 104
 * get names when the event is printed.
 */
package bus;

public class RegistrationEvent extends MessageEvent {
	
	private int regStatus;
	
	/**
	 * @param source
	 * @param destination
	 * @param reg_status 
	 */
	public RegistrationEvent(String source, String destination, int reg_status) {
		super(MessageType.REGISTRATION_STATE_UPDATE, source, destination);
		this.regStatus = reg_status;
	}

	/**
	 * @param reg_stat
	 * @return String
	 */
	public final static String registrationStatusName(int reg_stat) {
		// Any other code, for example 0, prints as <UNKNOWN> without the value, so the number is
		// lost from the log text.
		switch (reg_stat) {
		case 100 : return "REGISTERED"; 
		case 101 : return "UPDATED"; 
		case 102: return "DEREG_USR";
		case 103: return "DEREG_NW"; 
		case 104: return "DEREG_ERROR"; 
		default: return "<UNKNOWN>"; 
		}
	}
	
	/**
	 * @return the reg_status
	 */
	public int getRegStatus() {
		return regStatus;
	}

	public String toString() {
		final StringBuffer sb = new StringBuffer(super.toString());
		sb.append(" reg_stat=[").append(registrationStatusName(regStatus)).append("]");
		return sb.toString();
	}
}
