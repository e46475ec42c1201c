package com.selsaren.store.transaction;

import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.store.query.ITransactionQueryRunner;
import com.selsaren.store.selection.ISelection;

/**
 * An opened transaction that allows read/write operations on the datastore.
 *
 */
public interface IOpenedTransaction extends ITransactionalWriter {

	/**
	 * Deletes records from a store matching the given condition.
	 *
	 * <p>The store must be involved in this current transaction.
	 *
	 * @param storeName   The name of the store in which to delete records.
	 * @param condition   The condition to test on records in the store.
	 *
	 * @throws DatastoreTransactionException If the records cannot be deleted.
	 */
	void removeWhere(String storeName, ICondition condition) throws DatastoreTransactionException;

	/**
	 * Removes all records for the store.
	 *
	 * <p>The store must be involved in this current transaction.
	 *
	 * @param storeName The name of the store from which the records will be removed.
	 * @throws DatastoreTransactionException If the records cannot be removed.
	 */
	default void truncate(String storeName) throws DatastoreTransactionException {
		// Truncation is removeWhere with the always-true condition, so it follows the same rules:
		// the store must be part of this transaction, and failures surface as
		// DatastoreTransactionException. An override of removeWhere also changes truncate.
		this.removeWhere(storeName, BaseConditions.TRUE);
	}

	/**
	 * Updates records following a UpdateWhereTrigger logic.
	 *
	 * @param selection The selection on which to test records to update.
	 * @param condition The condition to test on records to update.
	 * @param procedure The procedure that will actually change the values of the fields.
	 *
	 * @throws DatastoreTransactionException If the records cannot be updated.
	 */
	void updateWhere(ISelection selection, ICondition condition, ITransactionManager.IUpdateWhereProcedure procedure) throws DatastoreTransactionException;

	/**
	 * Returns a query runner which can run queries on the current opened transaction.
	 *
	 * @return The query runner that will allow to run queries on the datastore state.
	 */
	ITransactionQueryRunner getQueryRunner();

	/**
	 * Rollback the current transaction.
	 *
	 * @see ITransactionManager#rollbackTransaction()
	 *
	 * @throws DatastoreTransactionException if the open transaction fails to roll back
	 */
	void rollback() throws DatastoreTransactionException;

	/**
	 * Forces this transaction to commit.
	 */
	void forceCommit();

}
