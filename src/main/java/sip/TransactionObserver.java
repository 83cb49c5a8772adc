/*
 * Callbacks for watching the transaction table: creating and removing a transaction, client or
 * server, each brings a notice before and a notice after the change. Both notices carry only the
 * TransactionId.
 */
package sip;

/**
 * Told by the TransactionManager before and after it adds or removes a client or server
 * transaction.
 */
public interface TransactionObserver {

	public void onClientTransactionCreating(TransactionId id);

	public void onClientTransactionCreated(TransactionId id);

	public void onClientTransactionRemoving(TransactionId id);

	public void onClientTransactionRemoved(TransactionId id);

	public void onServerTransactionCreating(TransactionId id);

	public void onServerTransactionCreated(TransactionId id);

	public void onServerTransactionRemoving(TransactionId id);

	public void onServerTransactionRemoved(TransactionId id);
}
