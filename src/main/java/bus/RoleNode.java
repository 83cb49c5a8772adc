package bus;

import sip.SipMessageRouter;
import sip.SipSessionBase;
import sip.header.IdSetHeader;

public abstract class RoleNode extends SipMessageRouter {

	private int role;
	
	protected RoleNode(int role, SessionInfo config) {
		super(config);
		this.role = role;
	}

	@Override
	public String getLabel() {
		// role must be a valid ROLE_NAMES index, 0 to 2.
		return NodeRole.ROLE_NAMES[role];
	}
	
	/**
	 * @return merged allowed methods of all transactions
	 */
	public IdSetHeader getAllowedMethods() {
		final IdSetHeader ids = new IdSetHeader();
		
		// Transactions without allowed methods are skipped; with no transactions at all the result
		// is an empty header.
		for (SipSessionBase txn: getTransactions()) {
			IdSetHeader id = txn.getAllowedMethods();
			if (id != null) {
				ids.addAllCodes(id);
			}
		}
		
		return ids;
	}
}
