package sip;

/**
 * Transaction key. Represented compound key, which consists of small session's id, transaction
 * type, timestamp and sequence.
 */
public class TransactionKey {
	private DialogId key;
	private int type;
	private long timestamp;
	private long sequence;

	/**
	 * Constructs transaction key.
	 * 
	 * @param key session id used as key for this transaction key.
	 * @param type transaction type, {@link sip.SipMethods} values.
	 * @param timestamp transaction timestamp.
	 * @param sequence request sequence number.
	 */
	public TransactionKey(DialogId key, int type, long timestamp, long sequence) {
		this.key = key;
		this.type = type;
		this.timestamp = timestamp;
		this.sequence = sequence;
	}

	/**
	 * Returns transaction timestamp.
	 * 
	 * @return transaction creation timestamp.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns transaction operation code.
	 * 
	 * @return transaction operation type.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Returns a new key and leaves this one unchanged; the same holds for decrementSequence.
	 */
	public TransactionKey incrementSequence() {
		return new TransactionKey(key, type, timestamp, sequence + 1);
	}

	public TransactionKey decrementSequence() {
		return new TransactionKey(key, type, timestamp, sequence - 1);
	}

	/**
	 * Returns small session id.
	 * 
	 * @return session id.
	 */
	public DialogId getKey() {
		return key;
	}

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		boolean result = false;
		// Null and other types give false; all four fields must match.
		if ((o != null) && (o instanceof TransactionKey)) {
			if (o == this) {
				return true;
			}
			TransactionKey other = (TransactionKey) o;
			if (other.key.equals(key) && (other.type == type) && (other.timestamp == timestamp) && (other.sequence == sequence)) {
				result = true;
			}
		}
		return result;
	}

	/*
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Uses only the session key, so keys differing in type, timestamp or sequence share a
		// bucket but stay unequal.
		return key.hashCode();
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Format is key:method:timestamp:sequence.
		return key + ":" + SipMethods.methodName(type) + ":" + timestamp + ":" + sequence;
	}
}
