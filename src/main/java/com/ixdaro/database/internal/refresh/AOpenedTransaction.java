package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class of {@link IOpenedTransaction}. Deals with the commit/rollback state of the transaction.
 *
 * @param <V>
 */
public abstract class AOpenedTransaction<V extends IInternalDatabaseVersion> implements IOpenedTransaction<V> {

	/**
	 * Error message indicating that a transaction is already completed
	 */
	private static final String TRANSACTION_ALREADY_COMPLETED = "Transaction is already completed";

	/**
	 * The reference to the transaction manager, from which new versions will be created.
	 */
	protected final IDataTransactionManager<?> transactionManager;

	/** Boolean indicating if the current transaction was completed */
	protected final AtomicBoolean isTransactionCompleted = new AtomicBoolean(false);

	protected void ensureTransactionOpen() {
		// Only a check: the transaction can still be completed by another thread right after it
		// returns.
		if (this.isTransactionCompleted.get()) {
			throw new IllegalStateException(TRANSACTION_ALREADY_COMPLETED);
		}
	}

	/**
	 * Complete state means COMMITTED OR ROLLED BACK
	 */
	protected void toCompleteState() {
		// compareAndSet lets exactly one commit or rollback win, even under a race; any later
		// completion attempt throws.
		if (!this.isTransactionCompleted.compareAndSet(false, true)) {
			throw new IllegalStateException(TRANSACTION_ALREADY_COMPLETED);
		}
	}

	/**
	 * Parametrized constructor
	 *
	 * @param transactionManager The reference to the transaction manager, from which new versions will be created.
	 */
	public AOpenedTransaction(final IDataTransactionManager<?> transactionManager) {
		this.transactionManager = transactionManager;
	}

	@Override
	public String toString() {
		// Prints the AtomicBoolean, whose toString is its current value.
		return "AOpenedTransaction(" +
				"isTransactionCompleted=" + this.isTransactionCompleted +
				')';
	}
}
