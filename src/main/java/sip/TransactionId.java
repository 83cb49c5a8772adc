/*
 * Immutable key that TransactionManager uses in its transaction maps. createServerId builds it
 * from any message, and equals and hashCode agree by using only branch and method.
 */
package sip;

import sip.header.ViaHeader;

/**
 * Transaction key of RFC 3261 17.1.3/17.2.3: branch of the top Via plus the CSeq method (the
 * sent-by is kept for display only, because the transport rewrites a request's Via while sending
 * it). A request and the responses to it give the same id, so one form serves client and server
 * transactions; withMethod gives the id of the INVITE an ACK or CANCEL belongs to.
 */
public class TransactionId {

	private final String branch;

	private final String sentBy;

	private final int method;

	public TransactionId(String branch, String sentBy, int method) {
		this.branch = branch;
		this.sentBy = sentBy;
		this.method = method;
	}

	public static TransactionId createServerId(SipMessage message) {
		ViaHeader via = message.getViaHeader();
		String branch = null;
		String sentBy = null;
		// A message without a Via gets a null branch and sentBy, so all such messages with the
		// same method share one id.
		if (via != null) {
			branch = via.getBranch();
			// sentBy is host and port joined by a colon; host h with port 5060 gives h:5060.
			sentBy = via.getHost() + ":" + via.getPort();
		}
		return new TransactionId(branch, sentBy, message.getMethodType());
	}

	public TransactionId withMethod(int method) {
		return new TransactionId(branch, sentBy, method);
	}

	public int getMethod() {
		return method;
	}

	public String getBranch() {
		return branch;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof TransactionId)) {
			return false;
		}
		TransactionId other = (TransactionId) obj;
		// The branch comparison tolerates null. sentBy plays no part, so the same branch and
		// method from two different senders match.
		return method == other.method && (branch == null ? other.branch == null : branch.equals(other.branch));
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals: branch b with method m hashes to b.hashCode()*31+m, and
		// a null branch counts as 0.
		return (branch == null ? 0 : branch.hashCode()) * 31 + method;
	}

	@Override
	public String toString() {
		return branch + "/" + sentBy + "/" + SipMethods.methodName(method);
	}
}
