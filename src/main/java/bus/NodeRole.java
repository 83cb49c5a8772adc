package bus;

import sip.Address;
import sip.SipSession;
import sip.uri.SipUri2;

public abstract class NodeRole extends SipSession {
	
	/**
	 * Indexed by role, so role must be 0 to 2; any other value makes getStateName and
	 * RoleNode.getLabel throw ArrayIndexOutOfBoundsException.
	 */
	static final String[] ROLE_NAMES = { "Master", "Slave", "Bridge" };

	private int role;
	
	public NodeRole(int role, SipUri2 remoteUri, String module, Address contact, Address contactAlt, RoleNode node) {
		super(remoteUri, module, contact, contactAlt, node);
		this.role = role;
	}

	public NodeRole(int role, SipUri2 remoteUri, String module, Address contact, long localExpires, Address contactAlt,
			long remoteExpires, RoleNode node) {
		super(remoteUri, module, contact, localExpires, contactAlt, remoteExpires, node);
		this.role = role;
	}

	@Override
	protected String getName() {
		return "ktag-";
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality uses getDialogId only, matching hashCode, so any two SipSessions with the same id
		// are equal whatever their role or class.
		if (o != null && o instanceof SipSession) {
			if (this == o) 
				return true;
			
			Object otherId = ((SipSession) o).getDialogId();
			// getDialogId must not be null here or in hashCode.
			return getDialogId().equals(otherId);
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return getDialogId().hashCode();
	}

	/**
	 * To be used in the getStateName method
	 */
	int roleIndex() {
		return role;
	}
	
	@Override
	public String getStateName() {
		return ROLE_NAMES[roleIndex()];
	}

}
