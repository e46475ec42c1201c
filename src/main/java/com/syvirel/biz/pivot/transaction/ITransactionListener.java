package com.syvirel.biz.pivot.transaction;

/**
 * This listener interface allows any application, such as an IActivePivotManager or a GraphQl engine, to register listeners on an {@link ITransactionManager}
 *
 * @param <InfoT> the type of information sent to the listener along with the notification.
 */
public interface ITransactionListener<InfoT extends ITransactionInfo> {


	/**
	 * This method is called when a transaction starts.
	 * Any commit in that transaction will be tagged with the same dynamic filtering.
	 *
	 * @param managerId id of the {@link ITransactionManager transaction manager} initiating the transaction
	 * @param transactionId id of the transaction
	 */
	void transactionStarted(String managerId, long transactionId);

	/**
	 * This method is invoked when a transaction is rolled back.
	 * <p>
	 * Rollback means data is removed from the pending version, so basically {@link #transactionCommitted}
	 * will not be called for this transaction.
	 *
	 * @param managerId id of the {@link ITransactionManager transaction manager} initiating the transaction
	 * @param transactionId id of the transaction
	 */
	void transactionRolledBack(String managerId, long transactionId);

	/**
	 * This method is called when a transaction is committed in the datastore.
	 * The commit may not yet be published.
	 * 
	 * @param managerId id of the {@link ITransactionManager transaction manager} initiating the transaction
	 * @param transactionId id of the transaction
	 * @param information related to the committed transaction
	 */
	void transactionCommitted(String managerId, long transactionId, InfoT information);

}
