package com.selsaren.store.transaction.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.NoTransactionException;
import com.selsaren.store.query.ITransactionQueryRunner;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.IOpenedTransaction;
import com.selsaren.store.transaction.ITransactionExceptionHandler;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.Collection;

/**
 * Delegating {@link IOpenedTransaction}.
 * <p>
 * This implementation is not thread safe.
 */
public class DelegatingOpenedTransaction implements IOpenedTransaction {

	/** The delegate that really runs the operations */
	protected final ITransactionManager transactionManager;

	/**
	 * Set when the first rollback starts. Any later rollback call returns at once without reaching
	 * the transaction manager.
	 */
	protected boolean rolledback;

	/**
	 * Set by every write method and by forceCommit. TransactionPerformer.close uses it to choose
	 * between a commit and a rollback.
	 */
	protected boolean wrote;

	/**
	 *
	 * Constructor
	 *
	 * @param transactionManager the transaction manager
	 * @param exceptionsHandler the exception handler
	 */
	public DelegatingOpenedTransaction(
			ITransactionManager transactionManager,
			ITransactionExceptionHandler exceptionsHandler
	) {
		super();
		this.transactionManager = transactionManager;
		this.rolledback = false;
		this.wrote = false;
	}

	protected boolean hasRolledBack() { return this.rolledback; }

	protected boolean hasWrittenSomething() { return this.wrote; }

	@Override
	public void rollback() throws DatastoreTransactionException {
		// a transaction cannot be rolled back if it was previously rolled back
		if(this.rolledback) {
			return;
		}

		try {
			// flag the transaction as rolled back
			// we do this before the actual rollback because if errors happen in the rollback, and the exception handler does not throw them, we prefer to assume that the rollback took place
			this.rolledback = true;
			// If this throws a DatastoreTransactionException, the flag is already set, so the
			// error reaches the caller and a second rollback call does nothing.
			this.transactionManager.rollbackTransaction();
		} catch(@SuppressWarnings("unused") NoTransactionException exception) {
			// the transaction is unknown to the transaction manager, it has already been forgotten. Consider this rollback successful, as the transaction is gone from memory anyway.
		}
	}

	@Override
	public void removeWhere(String storeName, ICondition condition) throws DatastoreTransactionException {
		// The flag is set before delegating, so a write that fails still counts as written. Every
		// write method below follows the same order.
		this.wrote = true;
		this.transactionManager.removeWhere(storeName, condition);
	}

	@Override
	public void updateWhere(ISelection selection, ICondition condition, ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException {
		this.wrote = true;
		this.transactionManager.updateWhere(selection, condition, updateWhereProcedure);
	}

	@Override
	public ITransactionQueryRunner getQueryRunner() {
		// Reads do not touch the written flag, so a transaction that only queries is rolled back
		// on close.
		return this.transactionManager.getDatastoreQueryRunner();
	}

	@Override
	public void forceCommit() {
		// This does not call the manager. It only marks the transaction as written, so that close
		// commits even when no data was changed.
		this.wrote = true;
	}

	@Override
	public IDatastoreSchemaMetadata getMetadata() {
		return this.transactionManager.getMetadata();
	}

	@Override
	public void addAll(int storeId, Collection<Object[]> tuples) throws NoTransactionException {
		this.wrote = true;
		this.transactionManager.addAll(storeId, tuples);
	}

	@Override
	public void removeAll(int storeId, Collection<Object[]> keys) throws DatastoreTransactionException {
		this.wrote = true;
		this.transactionManager.removeAll(storeId, keys);
	}

	@Override
	public ITransactionManager asTransactionManager() throws UnsupportedOperationException {
		// This always throws, whatever state the transaction is in.
		throw new UnsupportedOperationException("This simple representation of an open transaction cannot be converted to a full-fledged transaction manager. You can have a full-fledged transaction manager via a call to IDatastore.getTransactionManager().");
	}

}
