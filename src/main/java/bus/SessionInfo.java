/*
 * Adds a display name, a description, an identifier and an enabled check for integer feature codes
 * to the stack configuration.
 */
package bus;

import sip.StackConfig;

public interface SessionInfo extends StackConfig {

	public abstract String getDisplayName();

	public abstract String getDescription();

	public abstract String getIdentifier();
	
	/**
	 * 
	 * @param feature int
	 * @return boolean
	 */
	public abstract boolean isEnabled(int feature);
}
