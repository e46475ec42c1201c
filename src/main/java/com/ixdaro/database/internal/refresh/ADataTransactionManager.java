package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class of {@link IDataTransactionManager}. Keeps track of the current transaction.
 *
 * @param <V>
 */
public abstract class ADataTransactionManager<V extends IInternalDatabaseVersion>
		implements IDataTransactionManager<V> {

	/**
	 * Error message saying that the opened transaction is empty
	 */
	protected static final String MISSING_OPENED_TRANSACTION = "No open transaction to work on";

	/** Keep track of the current transaction. */
	protected final AtomicReference<IOpenedTransaction<V>> currentTransaction;

	/** Constructor. */
	protected ADataTransactionManager() {
		// Starts empty, so getCurrentTransaction returns null until a transaction is set.
		this.currentTransaction = new AtomicReference<>();
	}

	@Override
	public IOpenedTransaction<V> getCurrentTransaction() {
		return this.currentTransaction.get();
	}

	/**
	 * Assigns a new transaction. Only one transaction can be registered at a time.
	 *
	 * @param transaction The transaction to register.
	 *
	 * @throws IxdaRoRuntimeException If another transaction is already registered.
	 */
	protected void setCurrentTransaction(IOpenedTransaction<V> transaction) {
		// compareAndSet from null makes registration atomic: of two concurrent calls only one
		// succeeds. A new transaction can be set only once the reference is back to null.
		if (!this.currentTransaction.compareAndSet(null, transaction)) {
			throw new IxdaRoRuntimeException("Transaction already in progress");
		}
	}

}
