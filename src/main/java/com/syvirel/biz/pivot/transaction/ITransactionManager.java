package com.syvirel.biz.pivot.transaction;

import com.selsaren.multiversion.IEpoch;

import java.util.List;
import java.util.Properties;

/**
 * This is the main interface of the "transaction manager" component of ActivePivot.
 * <p>
 * A transaction manager represents an abstraction level at which data is injected into the application.
 * <p>
 * Most of the time it will match the datastore, as the datastore will be the only source of data.
 * In some cases, however, the application can inject data out of the main datastore.
 * <p>
 * A Transaction Manager is responsible for committing data, and for sending {@link ITransactionListener listeners}
 * information about these commits.
 *
 * @param <InfoT> type of information sent by the transaction manager to the listeners
 */
public interface ITransactionManager<InfoT extends ITransactionInfo> {


	/**
	 * @return identifier of the manager, to be passed to notifications.
	 */
	public String getId();


	/**
	 * Starts a new transactions.
	 * 
	 * @return Transaction Id
	 * @throws ActivePivotTransactionException exception
	 */
	long startTransaction() throws ActivePivotTransactionException;

	/**
	 * Command to start a transaction with properties.
	 * These properties can represent extra dynamic filtering, identifiers to ease monitoring,
	 * or anything related to that transaction.
	 * 
	 * @param properties the properties related to the given transaction.
	 * 
	 * @return Transaction Id
	 * @throws ActivePivotTransactionException exception
	 */
	long startTransaction(Properties properties) throws ActivePivotTransactionException;

	/**
	 * Method manually calling a commit.
	 * If the commit is successful, all listeners will be notified of the contents of the commit,
	 * by methods depending on the type of manager.
	 * 
	 * @param epoch the committed datastore epoch.  The epoch id i will be i of the IActivePivot published version id
	 * @return {@link ITransactionInfo}. The {@link ITransactionInfo} is empty if no data was currently stored.
	 * @throws ActivePivotTransactionException exception
	 */
	InfoT commit(IEpoch epoch) throws ActivePivotTransactionException;

	/**
	 * Rollbacks a transaction.
	 * <p>
	 * When this method is called, the data stored in the pending datastore version id (i.e. the data stored using this transaction manager)
	 * will be removed.
	 * <p>
	 * Depending on the implementation this method may throw an {@link ActivePivotTransactionException} or do nothing.
	 * See sub-classes or bus implementation for more details.
	 * 
	 * @throws ActivePivotTransactionException exception
	 */
	void rollback() throws ActivePivotTransactionException;

	/**
	 * @return a read only view of the {@link ITransactionListener}  listening to this {@link ITransactionManager}.
	 */
	List<ITransactionListener<? super InfoT>> getListeners();
}
