/*
 * Key for a SIP dialog. Its equality ignores which tag is stored as local and which as remote.
 * Setters change the fields in place, and clone gives a copy whose setters leave the source
 * untouched.
 */
package sip;

/**
 * Identifies a dialog by Call-ID and the two tags. The session keeps its own tag as the local tag
 * and the peer's as the remote tag, while keys built from incoming messages hold the same two tags
 * the other way round; so two ids are equal when the Call-IDs are equal and they hold the same
 * pair of tags in either order.
 */
public class DialogId implements Cloneable {

	private String callId;

	private String localTag;

	private String remoteTag;

	public DialogId(String callId, String localTag, String remoteTag) {
		this.callId = callId;
		this.localTag = localTag;
		this.remoteTag = remoteTag;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getLocalTag() {
		return localTag;
	}

	public String getRemoteTag() {
		return remoteTag;
	}

	public void setRemoteTag(String remoteTag) {
		this.remoteTag = remoteTag;
	}

	/**
	 * Sets the first tag (the local tag); a key with it cleared finds a session that has no remote
	 * tag yet.
	 */
	public void setLocalTag(String localTag) {
		this.localTag = localTag;
	}

	/**
	 * Null-tolerant comparison: two nulls match, but a null and a value do not.
	 */
	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof DialogId)) {
			return false;
		}
		DialogId other = (DialogId) obj;
		if (!same(callId, other.callId)) {
			return false;
		}
		// Either pairing of the tags matches. For example, (c, t1, t2) equals (c, t2, t1), but (c,
		// t1, t2) does not equal (c, t1, null).
		return (same(localTag, other.localTag) && same(remoteTag, other.remoteTag))
				|| (same(localTag, other.remoteTag) && same(remoteTag, other.localTag));
	}

	@Override
	public int hashCode() {
		// Only callId is hashed, because equals accepts swapped tags. Hashing the tags in their
		// slots would give equal ids different hashes.
		return callId == null ? 0 : callId.hashCode();
	}

	@Override
	public Object clone() {
		try {
			// All fields are immutable strings, so the shallow copy's setters never touch the
			// original. The catch only turns the checked exception into an unchecked one, since
			// this class implements Cloneable.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// Prints the tags in stored order, so two equal ids can print differently.
		return callId + ":" + localTag + ":" + remoteTag;
	}
}
