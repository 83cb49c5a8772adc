package sip;

/**
 * The interface represents an object where the transaction id is to be consistent.
 */
public interface TransactionIdentifiable {

    /**
     * Gets the transaction id.
     *
     * @return the unique identifier corresponding to an object.
     */
    public TransactionId getId();
}
